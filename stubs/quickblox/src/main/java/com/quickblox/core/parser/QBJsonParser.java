// Stands in for the QuickBlox SDK (core): turns a JSON response into the query's deserializer class.
package com.quickblox.core.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class QBJsonParser {
    /** One Gson for both ends of the in-memory REST service, so dates come back as they were sent. */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").create();

    private Class<?> deserializer;

    public void setDeserializer(Class<?> deserializer) {
        this.deserializer = deserializer;
    }

    public Class<?> getDeserializer() {
        return deserializer;
    }

    public Object parse(String json) {
        return deserializer == null || json == null || json.isEmpty() ? null : GSON.fromJson(json, deserializer);
    }
}
