/*
 * A press picks the nearer thumb. Each move maps x back to a value and sends it through the same
 * clamping setters that callers use, so the span rule holds however a value arrives. valueToX and
 * xToValue are inverse mappings over the width less one thumb radius at each end, and onDraw uses
 * the same absolute bounds. The listener hears each move only when notify-while-dragging is on,
 * and hears the stop on release or cancel of every press.
 */
package com.quavevik.components.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of ms between an absolute minimum and maximum, kept at
 * least a minimum span apart, plus a mark that shows the play position.
 */
public class RangeSeekBar extends View {
    /** Values are Integer ms; moveStart tells whether the minimum thumb moved. */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, boolean moveStart, Object minValue, Object maxValue);

        void onRangeSeekBarStop(RangeSeekBar bar, boolean moveStart, Object minValue, Object maxValue);
    }

    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int minSpan = 0;
    private int selectedMin = 0;
    private int selectedMax = 100;
    private int indicateMark = -1;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;

    /** 0 none, 1 the minimum thumb, 2 the maximum thumb. */
    private int pressedThumb = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(int min, int max, int minSpan) {
        absoluteMin = min;
        absoluteMax = Math.max(min, max);
        // The span is clamped to between 0 and the full range, so it can never exceed the bar. For
        // example, a range of 0 to 1000 with a span of 5000 becomes 1000, which pins the thumbs at
        // the two ends.
        this.minSpan = Math.max(0, Math.min(minSpan, absoluteMax - absoluteMin));
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        // The upper bound keeps minSpan between the thumbs. Because clamp applies the low bound
        // last, the low bound wins if the two bounds cross.
        selectedMin = clamp(value, absoluteMin, selectedMax - minSpan);
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        selectedMax = clamp(value, selectedMin + minSpan, absoluteMax);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    /** Draws the play-position mark at this value; a negative value hides it. */
    public void setIndicateMarkValue(int value) {
        indicateMark = value;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private float valueToX(int value) {
        // Both ends reserve a thumb radius so the circles drawn at the bounds stay inside the
        // view. For example, a width of 220 px with a radius of 10 leaves 200 px usable, so on a
        // range of 0 to 1000 the value 500 sits at x = 10 + 100 = 110. A zero range puts every
        // value at the left end.
        float usable = getWidth() - 2 * thumbRadius;
        int range = absoluteMax - absoluteMin;
        return thumbRadius + (range == 0 ? 0 : usable * (value - absoluteMin) / range);
    }

    private int xToValue(float x) {
        float usable = getWidth() - 2 * thumbRadius;
        // Before layout the width is 0, so this returns the minimum rather than dividing by a
        // non-positive width.
        if (usable <= 0) return absoluteMin;
        // Touches outside the track clamp to its ends. Rounding maps x = 110 in the example above
        // back to 500.
        float ratio = Math.max(0f, Math.min(1f, (x - thumbRadius) / usable));
        return absoluteMin + Math.round(ratio * (absoluteMax - absoluteMin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to the minimum thumb, so when both thumbs sit at one spot, a press moves
                // the minimum thumb.
                pressedThumb = Math.abs(x - valueToX(selectedMin)) <= Math.abs(x - valueToX(selectedMax)) ? 1 : 2;
                // This keeps a scrolling parent from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    // The final x is applied before the stop callback, so the listener receives
                    // the released position.
                    moveThumb(x);
                    if (listener != null) listener.onRangeSeekBarStop(this, pressedThumb == 1, selectedMin, selectedMax);
                    pressedThumb = 0;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        int value = xToValue(x);
        if (pressedThumb == 1) setSelectedMinValue(value);
        else setSelectedMaxValue(value);
        if (notifyWhileDragging && listener != null) {
            listener.onRangeSeekBarValuesChanged(this, pressedThumb == 1, selectedMin, selectedMax);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        paint.setColor(isEnabled() ? Color.rgb(0x15, 0x65, 0xC0) : Color.DKGRAY);
        canvas.drawLine(minX, cy, maxX, cy, paint);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);
        if (indicateMark >= 0) {
            // The mark is clamped to the absolute range, so it stays on the track even when the
            // play position runs past either end.
            float markX = valueToX(clamp(indicateMark, absoluteMin, absoluteMax));
            paint.setColor(Color.RED);
            paint.setStrokeWidth(thumbRadius / 4);
            canvas.drawLine(markX, 0, markX, getHeight(), paint);
        }
    }
}
