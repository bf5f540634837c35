// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): a callback the app implements.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response response);
}
