// Stand-in for Cloud Firestore's QueryDocumentSnapshot: field reads on one JSON document object.
package com.google.firebase.firestore;

import org.json.JSONObject;

public class QueryDocumentSnapshot {

    private final JSONObject fields;

    QueryDocumentSnapshot(JSONObject fields) {
        this.fields = fields;
    }

    /**
     * Null when the field is missing or null; throws RuntimeException when it is not a string.
     */
    public String getString(String field) {
        return get(field, String.class);
    }

    /**
     * Null when the field is missing or null; throws RuntimeException when it is not a boolean.
     */
    public Boolean getBoolean(String field) {
        return get(field, Boolean.class);
    }

    private <V> V get(String field, Class<V> type) {
        Object value = fields.opt(field);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
