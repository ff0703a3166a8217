package pt.synotor.api.myjson;

import java.util.Collection;

import org.json.JSONException;

/**
 * org.json's JSONArray holding this package's JSONObject and JSONArray values.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(Collection<?> values) throws JSONException {
        this(new org.json.JSONArray(values));
    }

    public JSONArray(String json) throws JSONException {
        this(new org.json.JSONArray(json));
    }

    JSONArray(org.json.JSONArray from) throws JSONException {
        super();
        for (int i = 0; i < from.length(); i++) {
            put(from.opt(i));
        }
    }

    @Override
    public JSONArray put(Object value) {
        try {
            super.put(JSONObject.toMyJson(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        return (JSONObject) super.getJSONObject(index);
    }

    @Override
    public JSONArray getJSONArray(int index) throws JSONException {
        return (JSONArray) super.getJSONArray(index);
    }
}
