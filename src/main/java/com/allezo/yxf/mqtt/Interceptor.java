/*
 * Contract for a command handler: which names the command and intercept receives the topic,
 * command and parsed payload. parseData turns JSON into the payload type that getType reports, and
 * ignore defaults to false.
 */
package com.allezo.yxf.mqtt;

import com.allezo.component_log.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface Interceptor<T extends IPayload> {

    String TAG = Interceptor.class.getSimpleName();

    boolean intercept(String topic, Command command, T payload);

    // 获取指令名称
    String which();

    default boolean ignore() {
        return false;
    }

    /**
     * Reads the first generic interface the concrete class declares directly. A class that gets
     * Interceptor only through a superclass finds none and returns null, so such classes must
     * override this method.
     */
    default Type getType() {
        Type[] types;
        try {
            types = getClass().getGenericInterfaces();
            if (types.length == 0) {
                return null;
            }
            Type type = types[0];
            if (type instanceof Class) {
                return null;
            }
            ParameterizedType parameterizedType = (ParameterizedType) type;
            return parameterizedType.getActualTypeArguments()[0];
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "获取解析类型失败", e);
        }
        return null;
    }

    /**
     * Returns null for an unknown type, a null element or a Gson failure, and the failure is
     * logged.
     */
    default T parseData(Gson gson, JsonElement jsonData) {
        Type type = getType();
        if (type == null) {
            return null;
        }
        if (jsonData == null) {
            return null;
        }
        T outData = null;
        try {
            outData = gson.fromJson(jsonData, type);
        } catch (Exception e) {
            Log.e(TAG, "解析" + jsonData + " ,失败", e);
        }
        return outData;
    }
}
