// Part of the MuPDF renderer stand-in (see MuPDFCore): one plain view per page, showing "page N".
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    /** filePickerSupport: the demo's file picker hook, unused here (the app passes null). */
    public MuPDFPageAdapter(Context context, Object filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and renders nothing: it builds a new text view on every call,
        // whereas MuPDF's adapter reuses convertView and draws the page.
        return new PageView(context, position);
    }

    /** A plain page: its number, nothing to select or mark. */
    static class PageView extends TextView implements MuPDFView {
        PageView(Context context, int position) {
            super(context);
            setText("page " + (position + 1));
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.BLACK);
        }

        @Override
        public void deselectText() {
        }

        @Override
        public void markupSelection(Annotation.Type type, float red, float green, float blue) {
        }

        @Override
        public RectF getItemSelectBox() {
            return null;
        }

        @Override
        public void deleteSelectedAnnotation() {
        }
    }
}
