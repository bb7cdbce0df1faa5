/*
 * Stand-in for the maker's common library (component_common): HTTP requests whose results reach
 * the listener on the main thread, parsed into the listener's data type.
 */
package com.allezo.component_common.net;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public interface INetRequest {
    /** Posts the params as a form. */
    <T> void post(String url, Map<String, String> params, OnNetRequestListener<T> listener);

    <T> void get(String url, OnNetRequestListener<T> listener);

    <T> void postJson(String url, Map<String, String> headers, String json, OnNetRequestListener<T> listener);

    interface OnNetRequestListener<T> {
        /**
         * @param success  true for an HTTP 2xx answer
         * @param response the raw body, or the reason the request failed
         * @param t        the body parsed into getDataType(), or null
         * @param code     the HTTP status, -1 when none came
         * @param describe the HTTP status text or the error
         */
        void onCompleted(boolean success, String response, T t, int code, String describe);

        /** The listener's own type argument, e.g. Result<MqttConfig> for OnNetRequestListener<Result<MqttConfig>>. */
        default Type getDataType() {
            for (Type type : getClass().getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == OnNetRequestListener.class) {
                    return ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
            return null;
        }
    }
}
