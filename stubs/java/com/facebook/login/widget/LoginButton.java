// Part of the Facebook sign-in stand-in (see login.LoginManager): the Facebook login button; a click runs a sign-in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback != null) {
                LoginManager.getInstance().logIn(callback);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Ignores callbackManager, whereas the SDK's button registers the callback with it so that
        // sign-in results are routed back.
        this.callback = callback;
    }
}
