// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): a callback the app implements.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
