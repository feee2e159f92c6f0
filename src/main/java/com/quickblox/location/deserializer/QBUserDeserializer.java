/*
 * Converts a JSON element into a QBUser with a new default Gson instance, ignoring the declared
 * type and the deserialization context.
 */
package com.quickblox.location.deserializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quickblox.users.model.QBUser;

import java.lang.reflect.Type;

public class QBUserDeserializer implements JsonDeserializer<QBUser> {
    @Override
    public QBUser deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // A separate Gson, not the context, is used, so this deserializer is not invoked again for
        // the same QBUser.
        Gson gson = new Gson();
        QBUser qbUser = gson.fromJson(jsonElement, QBUser.class);
        return qbUser;
    }
}
