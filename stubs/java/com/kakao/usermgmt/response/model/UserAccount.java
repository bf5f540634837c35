// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the account part of the user's data.
package com.kakao.usermgmt.response.model;

public class UserAccount {
    private final String email;

    public UserAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public boolean needsScopeAccountEmail() {
        // True here exactly when email is null, not a flag sent by the server.
        return email == null;
    }
}
