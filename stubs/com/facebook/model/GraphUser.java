// Stand-in for the Facebook SDK 3's GraphUser (com.facebook.model): a Graph user as the Graph
// stand-in (GraphRequest) answers "me".
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }
}
