package pt.synotor.api.myjson;

/**
 * org.json's JSONStringer under this package's name.
 */
public class JSONStringer extends org.json.JSONStringer {
}
