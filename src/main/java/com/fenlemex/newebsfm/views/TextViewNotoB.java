/*
 * Uses S.getTypefaceNoto rather than S.getTypeface, with true for the bold weight. It is set in
 * both constructors after super, so XML font attributes are overridden.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlemex.newebsfm.common.S;

/**
 * TextView in the bold Noto font (NotoSansCJKkr-Bold). The Typeface is cached in S.
 */
public class TextViewNotoB extends TextView {

    public TextViewNotoB(Context context) {
        super(context);
        setTypeface(S.getTypefaceNoto(context, true));
    }

    public TextViewNotoB(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypefaceNoto(context, true));
    }
}
