// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): why a session did not open.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public enum ErrorType { CANCELED_OPERATION }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
