/*
 * Keeps the view state for showing a background bitmap inside a fixed-size view: bitmap size,
 * zoom, a rotation of the bitmap, an extra scale and rotation, and a pan offset.
 * calculateBGScaleMinNMax derives a zoom range: the low end fits the whole bitmap in the view and
 * the high end caps it at maxBgWidth by maxBgHeight. fitScale and fitView clamp zoom and pan into
 * that range. The drawing methods turn the same state into one Matrix. scrollBarPosition turns pan
 * and size into scrollbar rectangles, which onDrawScroll and the hit tests read. Call setViewSize
 * and setBGSize before any of these, since they divide by these sizes.
 */
package com.lanlaza.collage.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class ScrollUtils {

    private static final String LOG_TAG = "ScrollUtils";
    /**
     * Zoom applied to the raw bitmap; fitScale keeps X and Y equal.
     */
    private float bgScaleX = 1;
    private float bgScaleY = 1;
    /**
     * Extra scale and rotate, applied about the centre of the rotated, zoomed bitmap after
     * bgRotate; getScaleX and getScaleY return bgScaleX and bgScaleY, not these.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotate;
    /**
     * Pan offset in zoomed pixels; it is subtracted last in the draw matrix.
     */
    private float translateX;
    private float translateY;
    private float bgWidth;
    private float bgHeight;
    private float viewWidth;
    private float viewHeight;
    private float bgRotate;
    private RectF horizontalBar;
    private RectF verticalBar;
    private Paint scrollPaint;
    private boolean showScroll;
    private float maxScale, minScale;
    private float maxBgWidth, maxBgHeight;

    private static final float kScrollThin = 20f;

    public ScrollUtils() {
        horizontalBar = new RectF();
        verticalBar = new RectF();
        scrollPaint = new Paint();
        showScroll = false;
        // Default upper bound for the zoomed bitmap size, used for maxScale.
        maxBgWidth = 4080;
        maxBgHeight = 4080;
    }

    public void setMaxBResolution(float width, float height) {
        maxBgWidth = width;
        maxBgHeight = height;
        invalidateBG = true;
    }

    /**
     * Fills wRect with the zoomed bitmap's on-screen extent from the origin; any angle other than
     * 0 or 180 swaps width and height.
     */
    public void calculateBGWRect(RectF wRect) {
        wRect.left = wRect.top = 0;
        if (bgRotate == 0 || bgRotate == 180) {
            wRect.right = bgWidth * bgScaleX;
            wRect.bottom = bgHeight * bgScaleY;
        } else {
            wRect.right = bgHeight * bgScaleY;
            wRect.bottom = bgWidth * bgScaleX;
        }
    }

    /**
     * minScale is the smaller of the two view-to-bitmap ratios, so the whole bitmap fits. Example:
     * view 1080x1920, bitmap 2000x1000 at 0 degrees gives ratios 0.54 and 1.92, so minScale is
     * 0.54. The caps give 4080/2000 = 2.04 and 4.08, so maxScale is 2.04. A zero bitmap size gives
     * infinite or NaN ratios under float division.
     */
    public void calculateBGScaleMinNMax() {
        if (bgRotate == 0 || bgRotate == 180) {
            float vWidth = (viewWidth / bgWidth);
            float vHeight = (viewHeight / bgHeight);
            float max_vWidth = (maxBgWidth / bgWidth);
            float max_vHeight = (maxBgHeight / bgHeight);
            if (vWidth > vHeight)
                minScale = vHeight;
            else
                minScale = vWidth;
            if (max_vWidth < max_vHeight)
                maxScale = max_vWidth;
            else
                maxScale = max_vHeight;
        } else {
            float vWidth = (viewWidth / bgHeight);
            float vHeight = (viewHeight / bgWidth);
            float max_vWidth = (maxBgWidth / bgHeight);
            float max_vHeight = (maxBgHeight / bgWidth);
            if (vWidth > vHeight)
                minScale = vHeight;
            else
                minScale = vWidth;
            if (max_vWidth < max_vHeight)
                maxScale = max_vWidth;
            else
                maxScale = max_vHeight;
        }
    }

    /**
     * Clamps zoom uniformly into [minScale, maxScale]; the max checks run last, so maxScale wins
     * if the range is inverted.
     */
    public void fitScale() {
        calculateBGScaleMinNMax();

        if (bgScaleX < minScale) {
            bgScaleX = minScale;
            bgScaleY = minScale;
        }
        if (bgScaleY < minScale) {
            bgScaleY = minScale;
            bgScaleX = minScale;
        }

        if (bgScaleX > maxScale) {
            bgScaleX = maxScale;
            bgScaleY = maxScale;
        }
        if (bgScaleY > maxScale) {
            bgScaleX = maxScale;
            bgScaleY = maxScale;
        }
        Log.d(LOG_TAG, "fitScale() bgScaleX=" + bgScaleX + ", minScale=" + minScale + ", maxScale=" + maxScale);
    }

    /**
     * Pulls the pan back when the view would run past the right or bottom edge. Example: width
     * 3000, view 1000, translateX 2500 gives 3500 > 3000, so translateX becomes 2000. A bitmap
     * narrower than the view gives a negative result, which becomes 0. The lower bound is not
     * checked here; the setters keep it.
     */
    public void fitView() {
        RectF rect = new RectF();
        calculateBGWRect(rect);
        float tmpTransX = translateX + viewWidth;
        float tmpTransY = translateY + viewHeight;
        if (tmpTransX > rect.width()) {
            tmpTransX = rect.width() - viewWidth;
            if (tmpTransX < 0)
                translateX = 0;
            else
                translateX = tmpTransX;
        }

        if (tmpTransY > rect.height()) {
            tmpTransY = rect.height() - viewHeight;
            if (tmpTransY < 0)
                translateY = 0;
            else
                translateY = tmpTransY;
        }
    }

    /**
     * Resets to the fit-in-view zoom and the top-left corner.
     */
    public void minView() {
        calculateBGScaleMinNMax();
        bgScaleX = minScale;
        bgScaleY = minScale;

        RectF rect = new RectF();
        calculateBGWRect(rect);
        translateX = 0;
        translateY = 0;
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void setBGSize(int w, int h) {
        bgWidth = w;
        bgHeight = h;
        invalidateBG = true;
    }


    public void setBGScaleX(float scaleX) {
        if (bgScaleX != scaleX) {
            bgScaleX = scaleX;
            invalidateBG = true;
        }
    }

    public void setBGScaleY(float scaleY) {
        if (bgScaleY != scaleY) {
            bgScaleY = scaleY;
            invalidateBG = true;
        }
    }

    public void setBGScale(float scale) {
        calculateBGScaleMinNMax();
        bgScaleX = scale;
        bgScaleY = scale;
        fitScale();
        invalidateBG = true;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScale(float scale) {
        this.scaleX = scale;
        this.scaleY = scale;
    }

    public void setBGRotate(float angle) {
        if (bgRotate != angle) {
            bgRotate = angle;
            invalidateBG = true;
        }
    }

    /**
     * Only negative values are clamped here; the upper limit comes from fitView.
     */
    public void setTranslateX(float x) {
        this.translateX = x;
        if (translateX < 0)
            translateX = 0;
    }

    public void setTranslateY(float y) {
        this.translateY = y;
        if (translateY < 0)
            translateY = 0;
    }

    public void setTranslate(float x, float y) {
        this.translateX = x;
        this.translateY = y;
        if (translateX < 0)
            translateX = 0;
        if (translateY < 0)
            translateY = 0;
    }

    /**
     * Maps a 0..1 ratio onto the scrollable range. Example: height 800 under view height 1000 at
     * ratio 0.5 gives -100; fitView then sees 900 > 800 and, because 800 - 1000 < 0, sets
     * translateY to 0.
     */
    public void setVerticalScrollBarPosition(float ratio) {
        if (ratio > 1)
            ratio = 1;
        else if (ratio < 0)
            ratio = 0;
        RectF bgRect = new RectF();
        calculateBGWRect(bgRect);
        translateY = (bgRect.height() - viewHeight) * ratio;
        fitView();
    }

    public void setHorizontalScrollBarPosition(float ratio) {
        if (ratio > 1)
            ratio = 1;
        else if (ratio < 0)
            ratio = 0;
        RectF bgRect = new RectF();
        calculateBGWRect(bgRect);
        translateX = (bgRect.width() - viewWidth) * ratio;
        fitView();
    }

    public void setRotate(float angle) {
        rotate = angle;
    }

    public float getScaleX() {
        return bgScaleX;
    }

    public float getScaleY() {
        return bgScaleY;
    }

    public float getRotate() {
        return bgRotate;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    /**
     * Swaps to the height only for exactly 90 or 270 degrees, then applies the zoom.
     */
    public float getBgWidth() {
        float width = bgWidth;
        if (bgRotate == 90 || bgRotate == 270)
            width = bgHeight;
        return width * bgScaleX;
    }

    public float getBgHeight() {
        float height = bgHeight;
        if (bgRotate == 90 || bgRotate == 270)
            height = bgWidth;
        return height * bgScaleY;
    }

    /**
     * Pan range along X, never negative.
     */
    public float maxScrollX() {
        float dim = getBgWidth() - viewWidth;
        if (dim < 0) dim = 0;
        return dim;
    }

    public float maxScrollY() {
        float dim = getBgHeight() - viewHeight;
        if (dim < 0) dim = 0;
        return dim;
    }

    boolean invalidateBG;

    public void getBGRect(RectF bgRect) {

    }

    /**
     * Tests the stored bar against a 40x40 square centred on the touch point, and returns false
     * while the bars are hidden.
     */
    public boolean hitHorizontalScrollBar(float x, float y) {
        if (!showScroll)
            return false;
        return horizontalBar.intersect(x - kScrollThin, y - kScrollThin, x + kScrollThin, y + kScrollThin);
    }

    public boolean hitVerticalScrollBar(float x, float y) {
        if (!showScroll)
            return false;
        return verticalBar.intersect(x - kScrollThin, y - kScrollThin, x + kScrollThin, y + kScrollThin);
    }

    /**
     * Bar length is view times view over content, with a minimum of kScrollThin, and its offset
     * follows the pan fraction. Example: view 1000, content 4000 gives bar 250; translateX 1500 of
     * 3000 gives fraction 0.5, so left = 750 * 0.5 = 375 and right is 625. Bars sit in 20-pixel
     * strips on the bottom and right edges. When the content fits, the bar is zeroed, which
     * onDrawScroll skips.
     */
    public void scrollBarPosition() {
        RectF bgRect = new RectF();
        calculateBGWRect(bgRect);

        float bgWidth = bgRect.width();
        float bgHeight = bgRect.height();

        if (bgWidth > viewWidth) {
            float scale = translateX / (bgWidth - viewWidth);
            float barWidth = viewWidth * viewWidth / bgWidth;
            if (barWidth < kScrollThin)
                barWidth = kScrollThin;

            horizontalBar.left = (viewWidth - barWidth) * scale;
            if (horizontalBar.left < 0)
                horizontalBar.left = 0;
            horizontalBar.right = horizontalBar.left + barWidth;

            horizontalBar.top = viewHeight - kScrollThin;
            horizontalBar.bottom = viewHeight;
        } else {
            horizontalBar.set(0, 0, 0, 0);
        }

        if (bgHeight > viewHeight) {
            float scale = translateY / (bgHeight - viewHeight);
            float barHeight = viewHeight * viewHeight / bgHeight;
            if (barHeight < kScrollThin)
                barHeight = kScrollThin;

            verticalBar.left = viewWidth - kScrollThin;
            verticalBar.right = viewWidth;
            verticalBar.top = (viewHeight - barHeight) * scale;
            if (verticalBar.top < 0)
                verticalBar.top = 0;
            verticalBar.bottom = verticalBar.top + barHeight;

        } else {
            verticalBar.set(0, 0, 0, 0);
        }

    }

    /**
     * Renders the masked bitmap at view size, then copies the path's bounding box, widened by
     * strokeWidth on each side, at 1:1. Example: bounds (100,50)-(300,250) with stroke 4 give a
     * 208x208 output from source (96,46)-(304,254). The bounds are truncated by the int casts.
     */
    public Bitmap saveCrop(Bitmap bg, Path path, PorterDuff.Mode mode, int strokeWidth, int strokeColor) {

        Bitmap shapeBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        Canvas b_canvas = new Canvas(shapeBitmap);
        onDrawBitmap(b_canvas, bg, path, mode, strokeWidth, strokeColor);

        RectF retc = new RectF();
        path.computeBounds(retc, true);

        int outputWidth = (int) retc.width() + strokeWidth * 2;
        int outputHeight = (int) retc.height() + strokeWidth * 2;

        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect src = new Rect((int) retc.left - strokeWidth, (int) retc.top - strokeWidth, (int) retc.right + strokeWidth, (int) retc.bottom + strokeWidth);
        Rect dst = new Rect(0, 0, output.getWidth(), output.getHeight());
        canvas.drawBitmap(shapeBitmap, src, dst, null);

        return output;
    }

    /**
     * Paints the path in opaque grey on a transparent layer the size of the canvas, then draws the
     * bitmap with the given Porter-Duff mode, so SRC_IN keeps only pixels inside the path. The
     * layer is then drawn onto the canvas, and the outline is stroked directly there with no
     * transfer mode.
     */
    public void onDrawBitmap(Canvas canvas, Bitmap bg, Path path, PorterDuff.Mode mode, int strokeWidth, int strokeColor) {
        Bitmap shapeBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas b_canvas = new Canvas(shapeBitmap);
        b_canvas.drawARGB(0, 0, 0, 0);
        Paint shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setColor(0xFF424242);
        b_canvas.drawPath(path, shapePaint);
        shapePaint.setXfermode(new PorterDuffXfermode(mode));
        Matrix matrix = new Matrix();
        float w = bgWidth * bgScaleX;
        float h = bgHeight * bgScaleY;
        // Zoom, centre on the origin, rotate, then move so the rotated box starts at (0,0).
        // Example: a 200x100 bitmap at 90 degrees spans x -50..50 and y -100..100 after rotating,
        // and translating by (50,100) gives 0..100 by 0..200. w and h are then swapped so the next
        // steps use the rotated box.
        matrix.postScale(bgScaleX, bgScaleY);
        matrix.postTranslate(-w * 0.5f, -h * 0.5f);
        matrix.postRotate(bgRotate);
        if ((int) bgRotate % 180 == 90) {
            matrix.postTranslate(h * 0.5f, w * 0.5f);
            float t = h;
            h = w;
            w = t;
        } else
            matrix.postTranslate(w * 0.5f, h * 0.5f);
        matrix.postTranslate(-w * 0.5f, -h * 0.5f);
        // The extra scale and rotate pivot on the rotated box's centre; the pan is subtracted
        // last.
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(rotate);
        matrix.postTranslate(w * 0.5f, h * 0.5f);
        matrix.postTranslate(-translateX, -translateY);
        b_canvas.drawBitmap(bg, matrix, shapePaint);

        canvas.drawBitmap(shapeBitmap, 0, 0, null);

        if (strokeWidth > 0) {
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(strokeWidth);
            shapePaint.setColor(strokeColor);
            shapePaint.setXfermode(null);
            canvas.drawPath(path, shapePaint);
        }


    }

    /**
     * Same matrix as the masked overload, drawn straight onto the canvas with no mask or stroke.
     */
    public void onDrawBitmap(Canvas canvas, Bitmap bg) {
        Log.d(LOG_TAG, "onDrawBitmap() bg.wid=" + bg.getWidth() + ", hei=" + bg.getHeight());
        Matrix matrix = new Matrix();
        float w = bgWidth * bgScaleX;
        float h = bgHeight * bgScaleY;
        matrix.postScale(bgScaleX, bgScaleY);
        matrix.postTranslate(-w * 0.5f, -h * 0.5f);
        matrix.postRotate(bgRotate);
        if ((int) bgRotate % 180 == 90) {
            matrix.postTranslate(h * 0.5f, w * 0.5f);
            float t = h;
            h = w;
            w = t;
        } else
            matrix.postTranslate(w * 0.5f, h * 0.5f);

        matrix.postTranslate(-w * 0.5f, -h * 0.5f);
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(rotate);
        matrix.postTranslate(w * 0.5f, h * 0.5f);
        matrix.postTranslate(-translateX, -translateY);
        canvas.drawBitmap(bg, matrix, null);

    }

    public void setShowScroll(boolean b) {
        showScroll = b;
    }

    public boolean getShowScroll() {
        return showScroll;
    }

    private static final float PAD = 10;

    /**
     * Reads the rectangles from the last scrollBarPosition call. Each visible bar gets a 2-pixel
     * grey track PAD pixels into its 20-pixel strip, the strip's centre line, then a
     * half-transparent black rounded bar on top.
     */
    public void onDrawScroll(Canvas canvas) {
        if (!showScroll)
            return;

        float width = canvas.getWidth();
        float height = canvas.getHeight();

        Log.d(LOG_TAG, "onDrawScroll verticalBar=" + verticalBar.toShortString()
                + ", horizontalBar=" + horizontalBar.toShortString()
        );

        if (verticalBar.width() > 0) {
            scrollPaint.setColor(0xFF888888);
            scrollPaint.setAlpha(255);
            canvas.drawRect(verticalBar.left + PAD - 1, 0, verticalBar.left + PAD + 1, viewHeight, scrollPaint);
            scrollPaint.setColor(0xFF000000);
            scrollPaint.setAlpha(128);
            canvas.drawRoundRect(verticalBar, PAD, PAD, scrollPaint);
        }

        if (horizontalBar.height() > 0) {
            scrollPaint.setColor(0xFF888888);
            scrollPaint.setAlpha(255);
            canvas.drawRect(0, horizontalBar.top + PAD - 1, viewWidth, horizontalBar.top + PAD + 1, scrollPaint);

            scrollPaint.setColor(0xFF000000);
            scrollPaint.setAlpha(128);
            canvas.drawRoundRect(horizontalBar, PAD, PAD, scrollPaint);
        }


    }

}
