// Part of the Facebook sign-in stand-in (see login.LoginManager): the answer of a graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + object + "}";
    }
}
