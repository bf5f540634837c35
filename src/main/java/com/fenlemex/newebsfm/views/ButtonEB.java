/*
 * Sets the typeface after the super constructor, so it replaces whatever a layout's attributes
 * chose. Both constructors are needed: one for code and one for XML inflation.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenlemex.newebsfm.common.S;

/**
 * Button in the extra-bold font (NanumSquareEB). The Typeface is cached in S.
 */
public class ButtonEB extends Button {

    public ButtonEB(Context context) {
        super(context);
        setTypeface(S.getTypeface(context, true));
    }

    public ButtonEB(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypeface(context, true));
    }
}
