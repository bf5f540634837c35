/*
 * Input field whose typeface is set right after construction, from code or from XML, so any font
 * attribute in the layout is replaced by the shared regular one.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fenlemex.newebsfm.common.S;

/**
 * EditText in the regular font (NanumSquareR). The Typeface is cached in S.
 */
public class EditTextR extends EditText {

    public EditTextR(Context context) {
        super(context);
        setTypeface(S.getTypeface(context, false));
    }

    public EditTextR(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypeface(context, false));
    }
}
