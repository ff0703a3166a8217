package pt.synotor.api.myjson;

import java.util.Iterator;

import org.json.JSONException;

/**
 * org.json's JSONObject whose nested objects and arrays are this package's types, so that
 * getJSONObject and getJSONArray hand back pt.synotor.api.myjson values.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        this(new org.json.JSONObject(json));
    }

    JSONObject(org.json.JSONObject from) throws JSONException {
        super();
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, from.opt(key));
        }
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        super.put(name, toMyJson(value));
        return this;
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return (JSONObject) super.getJSONObject(name);
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        return (JSONArray) super.getJSONArray(name);
    }

    /** org.json values become this package's types; anything else stays as it is. */
    static Object toMyJson(Object value) throws JSONException {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }
}
