// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): a callback the app implements.
package com.kakao.auth;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;

public interface AccessTokenCallback {
    void onAccessTokenReceived(AccessToken accessToken);

    void onAccessTokenFailure(ErrorResult errorResult);
}
