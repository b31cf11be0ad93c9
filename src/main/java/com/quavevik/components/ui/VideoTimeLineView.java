/*
 * Draws a row of square thumbnail cells across the view, darkens the parts before the start trim
 * and after the end trim, and draws a 4-pixel play line. Every time is mapped to x through a span:
 * the whole play time in view mode 0, or a DETAIL_SPAN_MS window starting at detailStart in mode
 * 1. Thumbnails come from the callbacks through a runnable posted to the view's queue. The load is
 * retried while cells stay empty and starts over when the total time, mode, callbacks or size
 * change. Touches set and report the play time, and holding still past the long-press timeout
 * centres detailStart on it.
 */
package com.quavevik.components.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A strip of thumbnails with a play-position line and shaded areas outside the trim range. View
 * mode 0 spreads the main thumbnails over the whole play time; mode 1 shows the detail thumbnails
 * of a short span around the position where it was entered. Dragging moves the position; holding
 * still reports a long hold.
 */
public class VideoTimeLineView extends View {
    /**
     * Each callback gets one position in three forms: progress 0..MAX_PROGRESS over the shown
     * span, the same as a 0..1 ratio, and the play time in ms; fromUser is true only for changes
     * made by touch.
     */
    public interface VideoTimeLineViewChangeListener {
        void onProgressChanged(int progressValue, float progressValueRatio, int progressValueTime, boolean fromUser);

        void onStartTrackingTouch(int progressValue, float progressValueRatio, int progressValueTime);

        void onStopTrackingTouch(int progressValue, float progressValueRatio, int progressValueTime);

        void onLongHoldTouch(int progressValue, float progressValueRatio, int progressValueTime);
    }

    public interface VideoTimeLineViewCallbacks {
        /** 0 when thumbnails can be fetched now, else the ms to wait before asking again. */
        int waitTimeMsToLoading();

        /** Null when not available now. */
        Bitmap onGetMainThumbnail(int timeMs);

        /**
         * Used only in view mode 1; a null result counts as an empty cell, just like a null main
         * thumbnail, and that cell is asked again.
         */
        Bitmap onGetDetailThumbnail(int timeMs);
    }

    /** progressValue runs 0..MAX_PROGRESS over the shown span. */
    private static final int MAX_PROGRESS = 1000;
    /** Span of play time shown in view mode 1. */
    private static final int DETAIL_SPAN_MS = 2000;
    /** Cells still without a thumbnail are asked again at most this many times. */
    private static final int MAX_THUMBNAIL_RETRIES = 10;

    private int totalPlayTime = 0;
    private int currentPlayTime = 0;
    private int startTrimTime = 0;
    private int endTrimTime = 0;
    /**
     * Any value other than 1 behaves as mode 0 in every span calculation.
     */
    private int viewMode = 0;
    /**
     * Start of the mode 1 window in ms; written only by the long-hold runnable.
     */
    private int detailStart = 0;
    /**
     * When true, drags no longer move the position, but moving past the slop still cancels the
     * long hold.
     */
    private boolean ignoreTouchMove = false;
    private VideoTimeLineViewChangeListener changeListener;
    private VideoTimeLineViewCallbacks callbacks;

    /**
     * Index i holds the thumbnail of cell i; empty until the first load runs, and kept between
     * retries so only empty cells are asked again.
     */
    private Bitmap[] thumbnails = new Bitmap[0];
    private boolean thumbnailsLoaded = false;
    /**
     * Counts loads that left at least one cell empty; reset together with the thumbnails.
     */
    private int thumbnailRetries = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cell = new Rect();
    private float downX;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the long hold only acts while it is
     * set.
     */
    private boolean tracking = false;

    private final Runnable loadThumbnails = new Runnable() {
        @Override
        public void run() {
            loadThumbnails();
        }
    };

    private final Runnable longHold = new Runnable() {
        @Override
        public void run() {
            if (tracking && changeListener != null) {
                // Centres the window on the position and keeps it inside the clip: with 8000 ms
                // total, a position of 5000 gives min(4000, 6000) = 4000, 7900 gives 6000, and a
                // 1500 ms clip gives max(0, -500) = 0.
                detailStart = Math.max(0, Math.min(currentPlayTime - DETAIL_SPAN_MS / 2, totalPlayTime - DETAIL_SPAN_MS));
                changeListener.onLongHoldTouch(timeToProgress(currentPlayTime), ratio(currentPlayTime), currentPlayTime);
            }
        }
    };

    public VideoTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTotalPlayTime(int ms) {
        totalPlayTime = ms;
        // Cell times depend on the total, so loaded thumbnails are dropped and fetched again.
        resetThumbnails();
    }

    public void setCurrentPlayTime(int ms) {
        currentPlayTime = ms;
        // Reported with fromUser false on every call, even when the time is unchanged; the value
        // is stored unclamped and only clamped when mapped.
        if (changeListener != null) changeListener.onProgressChanged(timeToProgress(ms), ratio(ms), ms, false);
        invalidate();
    }

    public void setStartTrimTime(int ms) {
        startTrimTime = ms;
        invalidate();
    }

    public void setEndTrimTime(int ms) {
        endTrimTime = ms;
        invalidate();
    }

    /** 0 normal (main thumbnails), 1 detail (cache thumbnails around the held position). */
    public void setViewMode(int mode) {
        // Setting the same mode returns early, so the thumbnails are not fetched again.
        if (viewMode == mode) return;
        viewMode = mode;
        resetThumbnails();
    }

    public void setIgnoreTouchMoveEvent(boolean ignore) {
        ignoreTouchMove = ignore;
    }

    public void setVideoTimeLineViewChangeListener(VideoTimeLineViewChangeListener listener) {
        changeListener = listener;
    }

    public void setVideoTimeLineViewCallbacks(VideoTimeLineViewCallbacks callbacks) {
        this.callbacks = callbacks;
        resetThumbnails();
    }

    private int spanStart() {
        return viewMode == 1 ? detailStart : 0;
    }

    private int spanLength() {
        // Capped at the total so a clip shorter than 2000 ms fills the width in mode 1.
        return viewMode == 1 ? Math.min(DETAIL_SPAN_MS, totalPlayTime) : totalPlayTime;
    }

    private float ratio(int ms) {
        int len = spanLength();
        // A zero-length span gives 0 rather than dividing by zero. Example: mode 0, total 10000
        // ms, 2500 ms gives 0.25, which timeToProgress turns into 250.
        return len <= 0 ? 0f : Math.max(0f, Math.min(1f, (ms - spanStart()) / (float) len));
    }

    private int timeToProgress(int ms) {
        return Math.round(ratio(ms) * MAX_PROGRESS);
    }

    private int xToTime(float x) {
        // Example in mode 1 with detailStart 4000 on a 500 px wide view: x 125 gives 0.25 of 2000
        // ms, so 4500 ms; x past either edge clamps to the span's ends.
        float r = getWidth() <= 0 ? 0f : Math.max(0f, Math.min(1f, x / getWidth()));
        return spanStart() + Math.round(r * spanLength());
    }

    private float timeToX(int ms) {
        return ratio(ms) * getWidth();
    }

    private int cellCount() {
        int h = getHeight();
        // Cells are squares as wide as the view is tall, rounded up so the last one may run past
        // the right edge: 540 wide and 100 high gives 639 / 100 = 6 cells.
        return h <= 0 ? 0 : (getWidth() + h - 1) / h;
    }

    private void resetThumbnails() {
        thumbnailsLoaded = false;
        thumbnailRetries = 0;
        thumbnails = new Bitmap[0];
        // Removing first drops any pending or delayed load for the old state, so only one load
        // chain runs after the post.
        removeCallbacks(loadThumbnails);
        post(loadThumbnails);
        invalidate();
    }

    /** Asks for one thumbnail per square cell, at the time of the cell's middle. */
    private void loadThumbnails() {
        // None of these exits posts again; a later reset from a setter or a size change starts
        // loading anew.
        if (callbacks == null || thumbnailsLoaded || totalPlayTime <= 0) return;
        int n = cellCount();
        if (n == 0) return;
        int wait = callbacks.waitTimeMsToLoading();
        // While the callbacks ask to wait, the load is reposted without counting a retry.
        if (wait > 0) {
            postDelayed(loadThumbnails, wait);
            return;
        }
        // The array is kept only when the cell count still matches, so cells already filled are
        // not fetched again.
        Bitmap[] list = thumbnails.length == n ? thumbnails : new Bitmap[n];
        boolean missing = false;
        for (int i = 0; i < n; i++) {
            if (list[i] != null) continue;
            // Time at the middle of cell i: a total of 6000 ms over 6 cells gives 500 ms for cell
            // 0 and 5500 ms for cell 5.
            int t = spanStart() + (int) ((i + 0.5f) * spanLength() / n);
            list[i] = viewMode == 1 ? callbacks.onGetDetailThumbnail(t) : callbacks.onGetMainThumbnail(t);
            if (list[i] == null) missing = true;
        }
        thumbnails = list;
        // The retry count only rises when a cell is empty; the 11th pass that still leaves gaps
        // gives up and stops reposting, keeping the gaps.
        thumbnailsLoaded = !missing || ++thumbnailRetries > MAX_THUMBNAIL_RETRIES;
        if (!thumbnailsLoaded) postDelayed(loadThumbnails, ViewConfiguration.getLongPressTimeout());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cell count depends on width and height, so thumbnails are fetched again for the new
        // size.
        resetThumbnails();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops both pending runnables so neither runs after the view leaves its window.
        removeCallbacks(loadThumbnails);
        removeCallbacks(longHold);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not take the touch, so it goes to the views below.
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downX = x;
                // Keeps the parent from taking the gesture over, for example to scroll, while
                // dragging.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The position jumps to the touch point before start is reported, so
                // onStartTrackingTouch already carries the new time.
                moveTo(x);
                if (changeListener != null)
                    changeListener.onStartTrackingTouch(timeToProgress(currentPlayTime), ratio(currentPlayTime), currentPlayTime);
                postDelayed(longHold, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance from the down point is measured; once past the slop the
                // hold stays cancelled even if the finger returns.
                if (Math.abs(x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    removeCallbacks(longHold);
                if (tracking && !ignoreTouchMove) moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longHold);
                // The flag makes the stop report fire once per gesture.
                if (tracking) {
                    tracking = false;
                    if (changeListener != null)
                        changeListener.onStopTrackingTouch(timeToProgress(currentPlayTime), ratio(currentPlayTime), currentPlayTime);
                }
                return true;
        }
        // Other actions, such as extra pointers, go to the base class.
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        currentPlayTime = xToTime(x);
        if (changeListener != null)
            changeListener.onProgressChanged(timeToProgress(currentPlayTime), ratio(currentPlayTime), currentPlayTime, true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // Until a load has filled a cell, or when its bitmap is recycled, the cell is painted in
        // alternating greys.
        for (int i = 0; i < cellCount(); i++) {
            cell.set(i * h, 0, (i + 1) * h, h);
            Bitmap b = i < thumbnails.length ? thumbnails[i] : null;
            if (b != null && !b.isRecycled()) {
                canvas.drawBitmap(b, null, cell, null);
            } else {
                paint.setColor(i % 2 == 0 ? Color.rgb(0x42, 0x42, 0x42) : Color.rgb(0x61, 0x61, 0x61));
                canvas.drawRect(cell, paint);
            }
        }
        paint.setColor(Color.argb(0x99, 0, 0, 0));
        canvas.drawRect(0, 0, timeToX(startTrimTime), h, paint);
        // Trim times outside the span clamp to the edges; an end trim at or before the span start
        // gives x 0, so the whole width is darkened, the default end trim of 0 included.
        canvas.drawRect(timeToX(endTrimTime), 0, getWidth(), h, paint);
        paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        float px = timeToX(currentPlayTime);
        // The line is 4 px wide, centred on the position.
        canvas.drawRect(px - 2, 0, px + 2, h, paint);
    }
}
