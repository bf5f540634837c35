// Stand-in for the Facebook SDK's sign-in (LoginManager), only the members this app calls. A plain
// stand-in: no Facebook account is signed in, so a sign-in attempt answers onCancel; logging out
// completes. Only a test's own call to setTestAccount signs an account in; a sign-in then answers
// onSuccess and the "me" graph request answers that account's id, e-mail and name. Callbacks come
// asynchronously on the main thread.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static AccessToken current;

    /** Test-only hook (nothing in the app calls it): signs this Facebook account in. */
    public static void setTestAccount(String id, String email, String name) {
        current = new AccessToken(id, email, name);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Runs a sign-in (the login button's click). */
    public void logIn(final FacebookCallback<LoginResult> callback) {
        final AccessToken token = current;
        // Starts no Facebook screen and asks the user nothing, answering from the stored account
        // alone, whereas the SDK's sign-in opens a login screen.
        post(() -> {
            if (token != null) {
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logOut() {
        current = null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
