// Part of the Facebook sign-in stand-in (see login.LoginManager): the error type of a failed sign-in (the stand-in answers onCancel instead).
package com.facebook;

public class FacebookException extends RuntimeException {
}
