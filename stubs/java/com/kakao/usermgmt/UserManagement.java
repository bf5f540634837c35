// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the user API (the signed-in account's data, log-out).
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(List<String> propertyKeys, final MeV2ResponseCallback callback) {
        // Ignores propertyKeys and calls no server, so onFailure is never called, whereas the SDK
        // fetches the asked properties.
        final MeV2Response account = Session.getCurrentSession().getAccount();
        post(() -> {
            if (account != null) {
                callback.onSuccess(account);
            } else {
                callback.onSessionClosed(new ErrorResult(-401, "no Kakao account is signed in"));
            }
        });
    }

    public void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        post(callback::onCompleteLogout);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
