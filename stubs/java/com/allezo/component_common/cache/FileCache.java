/*
 * Stand-in for the maker's common library (component_common): ICache kept as one JSON file per
 * cache name, named exactly that name, directly in the cache folder.
 */
package com.allezo.component_common.cache;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileCache implements ICache {
    private final Gson gson = new Gson();
    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public synchronized <T> T get(String name, Class<T> clazz) {
        return read(load(name), clazz);
    }

    @Override
    public synchronized <T> T get(String name, String key, Class<T> clazz) {
        JsonElement group = load(name);
        return read(group != null && group.isJsonObject() ? group.getAsJsonObject().get(key) : null, clazz);
    }

    @Override
    public synchronized void put(String name, Object value) {
        save(name, gson.toJsonTree(value));
    }

    @Override
    public synchronized void put(String name, String key, Object value) {
        JsonElement group = load(name);
        JsonObject object = group != null && group.isJsonObject() ? group.getAsJsonObject() : new JsonObject();
        object.add(key, gson.toJsonTree(value));
        save(name, object);
    }

    @Override
    public synchronized void remove(String name) {
        new File(dir, name).delete();
    }

    @Override
    public synchronized void remove(String name, String key) {
        JsonElement group = load(name);
        if (group != null && group.isJsonObject() && group.getAsJsonObject().remove(key) != null) {
            save(name, group);
        }
    }

    @Override
    public synchronized void clean(String name) {
        remove(name);
    }

    @Override
    public synchronized String[] allKeys(String name) {
        JsonElement group = load(name);
        if (group == null || !group.isJsonObject()) {
            return new String[0];
        }
        return group.getAsJsonObject().keySet().toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(JsonElement element, Class<T> clazz) {
        if (element == null || element.isJsonNull()) {
            if (clazz == int.class || clazz == Integer.class) {
                return (T) Integer.valueOf(-1);
            }
            if (clazz == long.class || clazz == Long.class) {
                return (T) Long.valueOf(-1);
            }
            return null;
        }
        return gson.fromJson(element, clazz);
    }

    private JsonElement load(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void save(String name, JsonElement element) {
        try {
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), gson.toJson(element).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the value is not kept
        }
    }
}
