// Part of the MuPDF renderer stand-in (see MuPDFCore): the page reader. It shows the adapter's view of the
// current page over the whole space it is given, moves a page on a horizontal swipe (unless
// locked), reports taps and drags to the hooks, and keeps the highlighter mode.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

    public enum Mode { Viewing, Selecting }

    private MuPDFPageAdapter adapter;
    private int current;
    private Mode mode = Mode.Viewing;
    private boolean locked;
    private final int[] lastTouch = new int[4];
    private float downX;
    private float downY;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    public void setAdapter(MuPDFPageAdapter adapter) {
        this.adapter = adapter;
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    public void setDisplayedViewIndex(int index) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        current = index;
        onMoveToChild(index);
        resetupChildren();
    }

    public View getDisplayedView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void resetupChildren() {
        if (adapter == null || current >= adapter.getCount()) {
            return;
        }
        removeAllViews();
        // Only the current page is kept as a child, whereas MuPDF's reader also lays out the pages
        // on either side of it.
        addView(adapter.getView(current, null, this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Like a real reader, it takes all the space it is measured into, whatever its layout params. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Raw x, y where the last touch went down, then where it came up. */
    public int[] getLastTouchPosition() {
        return lastTouch;
    }

    public void setLockPDF(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and finished swipes are handled, with no pinch zoom, fling or scrolling under
        // the finger, and onHit is never called, unlike MuPDF's reader.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastTouch[0] = (int) event.getRawX();
                lastTouch[1] = (int) event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                lastTouch[2] = (int) event.getRawX();
                lastTouch[3] = (int) event.getRawY();
                float dx = event.getX() - downX;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) < slop && Math.abs(event.getY() - downY) < slop) {
                    onTapMainDocArea();
                    return true;
                }
                if (mode == Mode.Viewing && !locked && Math.abs(dx) > getWidth() / 4f) {
                    setDisplayedViewIndex(current + (dx < 0 ? 1 : -1));
                }
                onDocMotion();
                return true;
            default:
                return true;
        }
    }

    protected void onMoveToChild(int index) {
    }

    protected void onDocMotion() {
    }

    protected void onTapMainDocArea() {
    }

    protected void onHit(Hit item) {
    }
}
