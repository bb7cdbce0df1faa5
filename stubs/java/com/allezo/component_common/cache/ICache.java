/*
 * Stand-in for the maker's common library (component_common): a named cache of single values
 * and of key/value groups. A missing int or long reads as -1, any other missing value as null.
 */
package com.allezo.component_common.cache;

public interface ICache {
    <T> T get(String name, Class<T> clazz);

    <T> T get(String name, String key, Class<T> clazz);

    void put(String name, Object value);

    void put(String name, String key, Object value);

    void remove(String name);

    void remove(String name, String key);

    void clean(String name);

    String[] allKeys(String name);
}
