// Stand-in for the SDK's overlay item: an image placed on the layer that renders through the LayerRenderer and hit-tests touches.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

public class nexOverlayItem {
    /** Handle codes, also the keys of setOutLineIcon: 1 delete, 2 rotate, 4 scale. */
    public static final int kOutLine_Pos_Delete = 1;
    public static final int kOutLine_Pos_Rotate = 2;
    public static final int kOutLine_Pos_Scale = 4;
    private static final int OUTLINE_COLOR = 0xFFFFFFFF;
    private static final float HANDLE_RADIUS = 40f;

    private static int sNextId = 1;
    private static int sNextZOrder = 1;
    private static boolean sOutline;
    private static final SparseArray<Bitmap> sOutlineIcons = new SparseArray<Bitmap>();

    private int id;
    private final int zOrder;
    private final nexOverlayImage overlayImage;
    private final int startTime;
    private final int endTime;
    /** Centre in 0..1 of the layer. */
    private float x, y;
    private float rotate;
    private float scaleX = 1f, scaleY = 1f;
    private float alpha = 1f;
    private boolean showOutline;

    /**
     * With relative set, x and y are fractions of the layer; otherwise layer pixels.
     */
    public nexOverlayItem(nexOverlayImage image, int anchorPoint, boolean relative, float x, float y, int startTime, int endTime) {
        this.id = sNextId++;
        this.zOrder = sNextZOrder++;
        this.overlayImage = image;
        this.startTime = startTime;
        this.endTime = endTime;
        if (relative) {
            this.x = x;
            this.y = y;
        } else {
            this.x = x / NexEditor.getLayerWidth();
            this.y = y / NexEditor.getLayerHeight();
        }
    }

    /**
     * An item centred at (x, y) in layer pixels.
     */
    public nexOverlayItem(nexOverlayImage image, int x, int y, int startTime, int endTime) {
        this(image, 0, false, x, y, startTime, endTime);
    }

    /** The outline is drawn with plain lines and the registered icons, so there is nothing to prepare. */
    public static void getOutLineProperty() {
    }

    public static void setOutLine() {
        sOutline = true;
    }

    /** The outline is always drawn in layer pixels here. */
    public static void setOutlineRelativeMode(boolean relative) {
    }

    public static void setOutLineIcon(Context context, int position, int resId) {
        sOutlineIcons.put(position, BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getZOrder() {
        return zOrder;
    }

    public nexOverlayImage getOverlayImage() {
        return overlayImage;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void showOutline(boolean show) {
        showOutline = show;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float degree) {
        rotate = degree;
    }

    /**
     * Moves the centre to (x, y) in 0..1 of the layer.
     */
    public void movePosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Centre in layer pixels. */
    public float getPositionX() {
        return x * NexEditor.getLayerWidth();
    }

    public float getPositionY() {
        return y * NexEditor.getLayerHeight();
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getScaledX() {
        return scaleX;
    }

    public float getScaledY() {
        return scaleY;
    }

    /**
     * The scale at which the image's longer side is twice the layer's longer side.
     */
    public float maxScale() {
        int w = overlayImage.getWidth(), h = overlayImage.getHeight();
        if (w <= 0 || h <= 0)
            return 1f;
        return 2f * Math.max(NexEditor.getLayerWidth(), NexEditor.getLayerHeight()) / Math.max(w, h);
    }

    public void onRenderAwake(LayerRenderer renderer) {
    }

    public void onRenderAsleep(LayerRenderer renderer) {
    }

    public void onRender(LayerRenderer renderer) {
        Bitmap bitmap = overlayImage.getBitmap();
        if (bitmap == null)
            return;
        float hw = bitmap.getWidth() * scaleX / 2f, hh = bitmap.getHeight() * scaleY / 2f;
        renderer.save();
        renderer.translate(getPositionX(), getPositionY());
        renderer.rotate(rotate, 0, 0);
        renderer.setAlpha(alpha);
        renderer.drawBitmap(bitmap, -hw, -hh, hw, hh);
        renderer.setAlpha(1f);
        if (showOutline && sOutline) {
            renderer.fillRect(OUTLINE_COLOR, -hw, -hh - 2, hw, -hh + 2);
            renderer.fillRect(OUTLINE_COLOR, -hw, hh - 2, hw, hh + 2);
            renderer.fillRect(OUTLINE_COLOR, -hw - 2, -hh, -hw + 2, hh);
            renderer.fillRect(OUTLINE_COLOR, hw - 2, -hh, hw + 2, hh);
            drawIcon(renderer, kOutLine_Pos_Delete, -hw, -hh);
            drawIcon(renderer, kOutLine_Pos_Rotate, hw, -hh);
            drawIcon(renderer, kOutLine_Pos_Scale, hw, hh);
        }
        renderer.restore();
    }

    private static void drawIcon(LayerRenderer renderer, int position, float cx, float cy) {
        Bitmap icon = sOutlineIcons.get(position);
        if (icon != null)
            renderer.drawBitmap(icon, cx - HANDLE_RADIUS, cy - HANDLE_RADIUS, cx + HANDLE_RADIUS, cy + HANDLE_RADIUS);
    }

    /**
     * Draws the item into rect, where scale maps layer pixels to canvas pixels.
     */
    public void onDrawPreview(Canvas canvas, Rect rect, float scale) {
        Bitmap bitmap = overlayImage.getBitmap();
        if (bitmap == null)
            return;
        canvas.save();
        canvas.translate(rect.left + getPositionX() * scale, rect.top + getPositionY() * scale);
        canvas.rotate(rotate);
        canvas.scale(scaleX * scale, scaleY * scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) (alpha * 255));
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }

    /**
     * Tests the view point of hit against this item. On a hit, hit gets the id, the handle (with
     * the outline shown) and the item centre in view pixels.
     */
    public boolean isPointInOverlayItem(HitPoint hit) {
        int layerW = NexEditor.getLayerWidth(), layerH = NexEditor.getLayerHeight();
        float lx = hit.mViewX / hit.mViewWidth * layerW - getPositionX();
        float ly = hit.mViewY / hit.mViewHeight * layerH - getPositionY();
        double a = Math.toRadians(-rotate);
        float dx = (float) (lx * Math.cos(a) - ly * Math.sin(a));
        float dy = (float) (lx * Math.sin(a) + ly * Math.cos(a));
        float hw = overlayImage.getWidth() * scaleX / 2f, hh = overlayImage.getHeight() * scaleY / 2f;

        int position = -1;
        if (showOutline) {
            if (near(dx, dy, -hw, -hh))
                position = kOutLine_Pos_Delete;
            else if (near(dx, dy, hw, -hh))
                position = kOutLine_Pos_Rotate;
            else if (near(dx, dy, hw, hh))
                position = kOutLine_Pos_Scale;
        }
        if (position < 0 && Math.abs(dx) <= hw && Math.abs(dy) <= hh)
            position = 0;
        if (position < 0)
            return false;
        hit.mId = id;
        hit.mHitPosition = position;
        hit.mCenterX = (int) (x * hit.mViewWidth);
        hit.mCenterY = (int) (y * hit.mViewHeight);
        return true;
    }

    private static boolean near(float x, float y, float cx, float cy) {
        return Math.abs(x - cx) <= HANDLE_RADIUS && Math.abs(y - cy) <= HANDLE_RADIUS;
    }

    public static class HitPoint {
        public int mTime;
        public float mViewX;
        public float mViewY;
        public float mViewWidth;
        public float mViewHeight;
        public float mRotate;
        private int mId;
        private int mHitPosition;
        private int mCenterX;
        private int mCenterY;

        public int getID() {
            return mId;
        }

        /** 1 delete, 2 rotate, 4 scale handle; 0 the item's body. */
        public int getHitInPosition() {
            return mHitPosition;
        }

        public int getCenterX() {
            return mCenterX;
        }

        public int getCenterY() {
            return mCenterY;
        }
    }
}
