// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the signed-in account's data.
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

public class MeV2Response {
    private final long id;
    private final String nickname;
    private final UserAccount kakaoAccount;

    public MeV2Response(long id, String nickname, String email) {
        this.id = id;
        this.nickname = nickname;
        this.kakaoAccount = new UserAccount(email);
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public UserAccount getKakaoAccount() {
        return kakaoAccount;
    }
}
