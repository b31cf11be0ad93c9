// Stand-in for the engine's GL layer renderer: draws onto an android.graphics.Canvas; masks, LUTs, colour matrices, chroma key and video textures do nothing.
package com.lanlaza.kminternal.nexvideoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class LayerRenderer {

    public enum RenderTarget { Normal, Mask }

    public enum RenderMode {
        Preview(0), Export(1);
        public final int id;

        RenderMode(int id) {
            this.id = id;
        }
    }

    private final Canvas canvas;
    private final int currentTime;
    private final RenderMode renderMode;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private RenderTarget renderTarget = RenderTarget.Normal;
    private float alpha = 1f;

    public LayerRenderer(Canvas canvas, int currentTime, RenderMode renderMode) {
        this.canvas = canvas;
        this.currentTime = currentTime;
        this.renderMode = renderMode;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public void save() {
        canvas.save();
    }

    public void restore() {
        canvas.restore();
    }

    public void translate(float x, float y) {
        canvas.translate(x, y);
    }

    public void scale(float x, float y) {
        canvas.scale(x, y);
    }

    public void rotate(float degree, float px, float py) {
        canvas.rotate(degree, px, py);
    }

    /**
     * Only a turn about the z axis shows on a flat canvas.
     */
    public void rotateAroundAxis(float degree, float x, float y, float z) {
        if (z != 0 && x == 0 && y == 0)
            canvas.rotate(z > 0 ? degree : -degree);
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    public float getAlpha() {
        return alpha;
    }

    public void setRenderTarget(RenderTarget target) {
        renderTarget = target;
    }

    private boolean drawable() {
        // Shapes drawn into the mask target would cover the layer here, so they are dropped.
        return renderTarget == RenderTarget.Normal;
    }

    private Paint paint() {
        paint.setColorFilter(null);
        paint.setAlpha((int) (alpha * 255));
        return paint;
    }

    public void fillRect(int color, float left, float top, float right, float bottom) {
        if (!drawable())
            return;
        Paint p = new Paint();
        p.setColor(color);
        p.setAlpha((int) (android.graphics.Color.alpha(color) * alpha));
        canvas.drawRect(left, top, right, bottom, p);
    }

    public void drawBitmap(Bitmap bitmap, float left, float top, float right, float bottom) {
        drawBitmap(bitmap, left, top, right, bottom, 0);
    }

    /**
     * flipMode bit 0 flips vertically, bit 1 horizontally.
     */
    public void drawBitmap(Bitmap bitmap, float left, float top, float right, float bottom, int flipMode) {
        if (bitmap == null || !drawable())
            return;
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL);
        if (flipMode != 0)
            m.postScale((flipMode & 2) != 0 ? -1 : 1, (flipMode & 1) != 0 ? -1 : 1, (left + right) / 2, (top + bottom) / 2);
        canvas.drawBitmap(bitmap, m, paint());
    }

    /**
     * Draws the bitmap at its own size, centred on (cx, cy).
     */
    public void drawBitmap(Bitmap bitmap, float cx, float cy, int flipMode) {
        if (bitmap == null)
            return;
        float hw = bitmap.getWidth() / 2f, hh = bitmap.getHeight() / 2f;
        drawBitmap(bitmap, cx - hw, cy - hh, cx + hw, cy + hh, flipMode);
    }

    /**
     * Draws the bitmap at its own size, centred on (cx, cy), as the outline handles and rounded
     * corners that call it expect.
     */
    public void drawBitmap(Bitmap bitmap, float cx, float cy) {
        drawBitmap(bitmap, cx, cy, 0);
    }

    public void drawDirect(int texName, int type, float cx, float cy, int width, int height, int flipMode) {
    }

    public void clearMask() {
    }

    public void setMaskEnabled(boolean enabled) {
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
    }

    public void setLUT(Bitmap lut) {
    }

    public void setLUTEnable(boolean enabled) {
    }

    public void setChromakeyEnabled(boolean enabled) {
    }
}
