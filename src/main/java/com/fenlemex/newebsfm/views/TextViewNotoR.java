/*
 * Same as the bold Noto text view but passes false to S.getTypefaceNoto. The typeface is set after
 * super in both constructors, which replaces any font from the layout attributes.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlemex.newebsfm.common.S;

/**
 * TextView in the regular Noto font (NotoSansCJKkr-DemiLight). The Typeface is cached in S.
 */
public class TextViewNotoR extends TextView {

    public TextViewNotoR(Context context) {
        super(context);
        setTypeface(S.getTypefaceNoto(context, false));
    }

    public TextViewNotoR(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypefaceNoto(context, false));
    }
}
