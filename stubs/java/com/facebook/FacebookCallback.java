// Part of the Facebook sign-in stand-in (see login.LoginManager): a callback the app implements.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
