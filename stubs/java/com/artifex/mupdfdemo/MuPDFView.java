// Part of the MuPDF renderer stand-in (see MuPDFCore): what a page view offers the highlighter.
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public interface MuPDFView {
    void deselectText();

    void markupSelection(Annotation.Type type, float red, float green, float blue);

    RectF getItemSelectBox();

    void deleteSelectedAnnotation();
}
