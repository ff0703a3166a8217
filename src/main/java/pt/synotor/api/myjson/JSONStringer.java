package pt.synotor.api.myjson;

import org.json.JSONException;

/**
 * org.json's JSONStringer under this package's name; the chained calls keep this type.
 */
public class JSONStringer extends org.json.JSONStringer {

    @Override
    public JSONStringer object() throws JSONException {
        super.object();
        return this;
    }

    @Override
    public JSONStringer endObject() throws JSONException {
        super.endObject();
        return this;
    }

    @Override
    public JSONStringer array() throws JSONException {
        super.array();
        return this;
    }

    @Override
    public JSONStringer endArray() throws JSONException {
        super.endArray();
        return this;
    }

    @Override
    public JSONStringer key(String name) throws JSONException {
        super.key(name);
        return this;
    }

    @Override
    public JSONStringer value(Object value) throws JSONException {
        super.value(value);
        return this;
    }

    @Override
    public JSONStringer value(boolean value) throws JSONException {
        super.value(value);
        return this;
    }

    @Override
    public JSONStringer value(double value) throws JSONException {
        super.value(value);
        return this;
    }

    @Override
    public JSONStringer value(long value) throws JSONException {
        super.value(value);
        return this;
    }
}
