// Stands in for the QuickBlox SDK (chat): the changes an update of a group dialog makes to its fields.
package com.quickblox.chat.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QBDialogRequestBuilder {
    private final Map<String, List<Object>> push = new LinkedHashMap<>();
    private final Map<String, List<Object>> pull = new LinkedHashMap<>();

    public QBDialogRequestBuilder addUsers(Integer... userIds) {
        push.computeIfAbsent("occupants_ids", k -> new ArrayList<>()).addAll(Arrays.asList(userIds));
        return this;
    }

    public QBDialogRequestBuilder removeUsers(Integer... userIds) {
        pull.computeIfAbsent("occupants_ids", k -> new ArrayList<>()).addAll(Arrays.asList(userIds));
        return this;
    }

    /** Removes a value from an array field, e.g. pull("occupants_ids", id). */
    public QBDialogRequestBuilder pull(String field, Object value) {
        pull.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
        return this;
    }

    public List<Object> getPushed(String field) {
        return push.getOrDefault(field, new ArrayList<>());
    }

    public List<Object> getPulled(String field) {
        return pull.getOrDefault(field, new ArrayList<>());
    }

    @Override
    public String toString() {
        return "QBDialogRequestBuilder{push_all=" + push + ", pull_all=" + pull + '}';
    }
}
