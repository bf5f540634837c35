// Part of the Facebook sign-in stand-in (see login.LoginManager): the "me" request, answered with the token's account (id, first_name = the name, last_name
// empty, email).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            // Ignores the fields asked for in parameters and calls no server, always answering
            // these four values from the token, whereas the real request fetches the asked fields
            // from the Graph API.
            me.put("id", token.getUserId()).put("first_name", token.name).put("last_name", "").put("email", token.email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
