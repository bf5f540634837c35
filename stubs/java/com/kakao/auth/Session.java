// Stand-in for the Kakao SDK v1 session (sign-in), only the members this app calls. A plain
// stand-in: no Kakao account is signed in, so opening the session fails (onSessionOpenFailed,
// CANCELED_OPERATION) and the user API answers "session closed"; logging out completes. Only a
// test's own call to setTestAccount signs an account in; the session then opens and the user API
// answers that account's id, e-mail and nickname through the same callbacks. Callbacks come
// asynchronously on the main thread.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session current = new Session();
    private static MeV2Response account;

    private final List<ISessionCallback> callbacks = new ArrayList<>();

    /** Test-only hook (nothing in the app calls it): signs this Kakao account in. */
    public static void setTestAccount(long id, String email, String nickname) {
        account = new MeV2Response(id, nickname, email);
    }

    public static Session getCurrentSession() {
        return current;
    }

    /** The signed-in account, or null. */
    public MeV2Response getAccount() {
        return account;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the session without asking the user: only when an account is signed in. */
    public boolean checkAndImplicitOpen() {
        if (account == null) {
            return false;
        }
        open();
        return true;
    }

    /** Opens the session (the login button's sign-in). */
    public void open() {
        // No user is asked, whereas the Kakao SDK's open starts a login screen.
        post(() -> {
            for (ISessionCallback callback : new ArrayList<>(callbacks)) {
                if (account != null) {
                    callback.onSessionOpened();
                } else {
                    callback.onSessionOpenFailed(new KakaoException(KakaoException.ErrorType.CANCELED_OPERATION, "no Kakao account is signed in"));
                }
            }
        });
    }

    /** Signs the account out. */
    public void close() {
        account = null;
    }

    /** No Kakao screen is ever started, so no result is the session's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Ignores activity and scopes and shows no consent screen, answering only from whether an
     * account is signed in, whereas the Kakao SDK asks the user to agree to the new scopes.
     */
    public void updateScopes(Activity activity, List<String> scopes, final AccessTokenCallback callback) {
        final boolean signedIn = account != null;
        post(() -> {
            if (signedIn) {
                callback.onAccessTokenReceived(new AccessToken());
            } else {
                callback.onAccessTokenFailure(new ErrorResult(-401, "no Kakao account is signed in"));
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
