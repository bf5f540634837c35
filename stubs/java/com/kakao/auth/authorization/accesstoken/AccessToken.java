// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the token of the signed-in account (carries nothing the app reads).
package com.kakao.auth.authorization.accesstoken;

public class AccessToken {
}
