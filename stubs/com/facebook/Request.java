// Stand-in for the Facebook SDK 3's Request (com.facebook): the "me" request, answered by the Graph
// stand-in (GraphRequest) for the signed-in profile.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphRequest request;

    private Request(GraphRequest request) {
        this.request = request;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        AccessToken token = session != null && session.isOpened() ? AccessToken.getCurrentAccessToken() : null;
        return new Request(GraphRequest.newMeRequest(token,
                (json, response) -> callback.onCompleted(json == null ? null : new GraphUser(json), new Response(response.getError()))));
    }

    public void executeAsync() {
        request.executeAsync();
    }
}
