/*
 * Marker bound for interceptor payloads that adds only Serializable.
 */
package com.allezo.yxf.mqtt;

import java.io.Serializable;

public interface IPayload extends Serializable {
}
