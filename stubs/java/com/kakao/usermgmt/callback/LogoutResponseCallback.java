// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): a callback the app implements.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
