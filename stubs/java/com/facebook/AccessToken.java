// Part of the Facebook sign-in stand-in (see login.LoginManager): the token of the signed-in account.
package com.facebook;

public class AccessToken {
    private final String userId;
    final String email;
    final String name;

    public AccessToken(String userId, String email, String name) {
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }
}
