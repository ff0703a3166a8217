// Stand-in for the Facebook SDK's GraphRequest (com.facebook): answers Graph requests from what
// this stand-in knows, which is only the device's own profile (made at login, see LoginManager):
// "me" is that profile (id, name, email), every "me/..." edge (friends, invitable friends) is an
// empty list, and any other node is just its id. Without the current token the request fails.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;

    private GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", r -> callback.onCompleted(r.getJSONObject(), r));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, final GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends",
                r -> callback.onCompleted(r.getJSONObject() != null ? r.getJSONObject().optJSONArray("data") : null, r));
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(token, graphPath, callback);
    }

    /** The fields and limit asked for make no difference to what this stand-in knows. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final GraphResponse response = answer();
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    private GraphResponse answer() {
        Profile me = Profile.getCurrentProfile();
        if (token == null || token != AccessToken.getCurrentAccessToken() || me == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        JSONObject json = new JSONObject();
        try {
            if (path.equals("me") || path.equals(me.getId())) {
                json.put("id", me.getId());
                json.put("name", me.getName());
                json.put("email", me.getId() + "@example.com");
            } else if (path.startsWith("me/")) {
                json.put("data", new JSONArray());
            } else {
                json.put("id", path);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(json, null);
    }
}
