// Part of the MuPDF renderer stand-in (see MuPDFCore): the text search; plain pages hold no text, so it finds nothing.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.widget.Toast;

public abstract class SearchTask {
    private final Context context;

    public SearchTask(Context context, MuPDFCore core) {
        this.context = context;
    }

    protected abstract void onTextFound(SearchTaskResult result);

    public void go(String text, int direction, int displayPage, int searchPage) {
        // Never searches or calls onTextFound, whereas MuPDF's task searches in the background.
        Toast.makeText(context, "Text not found", Toast.LENGTH_SHORT).show();
    }
}
