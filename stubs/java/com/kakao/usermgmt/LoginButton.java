// Part of the Kakao SDK v1 sign-in stand-in (see auth.Session): the Kakao login button; a click opens the session.
package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.auth.Session;

public class LoginButton extends FrameLayout {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> Session.getCurrentSession().open());
    }
}
