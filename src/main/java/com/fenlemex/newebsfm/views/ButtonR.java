/*
 * Regular-weight counterpart of the extra-bold button: each constructor calls super first and then
 * sets the shared typeface, overriding any font given in the layout XML.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenlemex.newebsfm.common.S;

/**
 * Button in the regular font (NanumSquareR). The Typeface is cached in S.
 */
public class ButtonR extends Button {

    public ButtonR(Context context) {
        super(context);
        setTypeface(S.getTypeface(context, false));
    }

    public ButtonR(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypeface(context, false));
    }
}
