// Stands in for the QuickBlox SDK (core): a REST query with JSON answer, sent to the in-memory service.
package com.quickblox.core.query;

import android.os.Bundle;

import com.quickblox.auth.session.BaseService;
import com.quickblox.backend.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.model.QBEntityPaged;
import com.quickblox.core.model.QBEntityWrap;
import com.quickblox.core.parser.QBJsonParser;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class JsonQuery<T> implements Performer<T> {
    private final QBJsonParser parser = new QBJsonParser();
    private Object originalObject;
    private Bundle bundle;

    public QBJsonParser getParser() {
        return parser;
    }

    /** The object the request was made from; the answer's fields are copied into it. */
    public void setOriginalObject(Object originalObject) {
        this.originalObject = originalObject;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Sets the request's method. */
    protected void b(RestRequest restRequest) {
    }

    protected void setParams(RestRequest restRequest) {
    }

    public String getUrl() {
        return a();
    }

    /** The URL of a path under the API endpoint, e.g. a("geodata", 5) for .../geodata/5.json. */
    protected String a(Object... parts) {
        StringBuilder url = new StringBuilder(BaseService.getServiceEndpointURL());
        for (Object part : parts) url.append('/').append(part);
        return url.append(".json").toString();
    }

    /** Puts a parameter unless its value is null. */
    protected void a(Map<String, Object> params, String name, Object value) {
        if (value != null) params.put(name, value);
    }

    @Override
    public T perform() throws QBResponseException {
        return run(null);
    }

    @Override
    public void performAsync(QBEntityCallback<T> callback) {
        // Runs the request at once on the calling thread and only posts the callback to the main
        // thread, whereas the SDK's performAsync returns at once and does the request in the
        // background.
        QBTask.deliver(this::run, bundle != null ? bundle : new Bundle(), callback);
    }

    @SuppressWarnings("unchecked")
    private T run(Bundle out) throws QBResponseException {
        RestRequest request = new RestRequest();
        setParams(request);
        b(request);
        Object parsed = parser.parse(QBBackend.get().rest(request.getMethod(), getUrl(), request.getParameters()));
        if (out != null && parsed instanceof QBEntityPaged) {
            QBEntityPaged<?> page = (QBEntityPaged<?>) parsed;
            out.putInt("current_page", page.getCurrentPage());
            out.putInt("per_page", page.getPerPage());
            out.putInt("total_entries", page.getTotalEntries());
        }
        Object entity = parsed instanceof QBEntityWrap ? ((QBEntityWrap<?>) parsed).getEntity() : parsed;
        if (entity != null && originalObject != null && originalObject.getClass() == entity.getClass()) {
            copyFields(entity, originalObject);
        }
        return (T) entity;
    }

    private static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }
}
