/*
 * Ad-update response that reuses the screen-number payload unchanged and adds no fields.
 */
package com.allezo.yxf.mqtt;

public class ResponseAdUpdate extends ResponseScreenNumber {
}
