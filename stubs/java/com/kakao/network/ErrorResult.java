// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the error of a failed request.
package com.kakao.network;

public class ErrorResult {
    private final int errorCode;
    private final String errorMessage;

    public ErrorResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorResult{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
