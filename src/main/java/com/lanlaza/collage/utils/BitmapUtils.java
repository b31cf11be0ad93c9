/*
 * Provides bitmap helpers for the collage: masking images to a shape, flipping, drawing dashed
 * outlines and soft shadows, and choosing a decode sample size. The masking methods share one
 * pattern. They clear a new ARGB_8888 bitmap and paint the mask shape, then draw the source with a
 * SRC_IN transfer mode so its pixels survive only where the mask was drawn. The bitmap-returning
 * methods create a new bitmap, except flipBitmap with both flags off, and toOvalBitmap recycles
 * its input.
 */
package com.lanlaza.collage.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * Rounds the corners by radius and can add a border. The path is shifted by outlineWidth/2 and
     * the result grows by outlineWidth, so a 200x100 source with outlineWidth 4 gives a 204x104
     * bitmap with the image at (2, 2)-(202, 102).
     */
    public static Bitmap cropBitmap(Bitmap sourceBitmap, float radius, float outlineWidth, int roundColor) {
        int rectWidth = sourceBitmap.getWidth()/2;
        int rectHeight = sourceBitmap.getHeight()/2;

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Path mPath = new Path();
        mPath.moveTo(0, height - radius);
        mPath.lineTo(0, 0 + radius);
        // Each corner curve has its first control point on the start point and its second on the
        // square corner.
        mPath.cubicTo(0, 0 + radius, 0, 0, 0 + radius, 0);
        mPath.lineTo(width - radius, 0);
        mPath.cubicTo(width - radius, 0, width, 0, width, 0 + radius);
        mPath.lineTo(width, height - radius);
        mPath.cubicTo(width, height - radius, width, height, width - radius, height);
        mPath.lineTo(0 + radius, height);
        mPath.cubicTo(0 + radius, height, 0, height, 0, height - radius);

        RectF boundPath = new RectF();
        Matrix matrix = new Matrix();
        matrix.setTranslate(outlineWidth/2, outlineWidth/2);
        mPath.transform(matrix);
        mPath.computeBounds(boundPath, true);

        Bitmap cropBitmap = Bitmap.createBitmap(width + (int) outlineWidth, height + (int) outlineWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        canvas.drawPath(mPath, paint);
        canvas.restore();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, null, new RectF(outlineWidth/2, outlineWidth/2, outlineWidth/2+width, outlineWidth/2+height), paint);

        // The paint still carries SRC_IN here, so the stroke only colours pixels the masked image
        // already covers.
        if ( outlineWidth > 0 ) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(roundColor);
            paint.setStrokeWidth(outlineWidth*2);
            canvas.drawPath(mPath, paint);
        }
        return cropBitmap;
    }

    /**
     * Masks the source to cropPath inside a cropWidth x cropHeight bitmap. The source is centred
     * on the path's bounds centre plus the local offset, then rotated in degrees and scaled about
     * that point; a 400x300 source is drawn into (-200, -150)-(200, 150) around it. cropPath must
     * already be in the result's pixel space.
     */
    public static Bitmap cropBitmap(Bitmap sourceBitmap, Path cropPath, int cropWidth, int cropHeight, int localTranslateX, int localTranslateY, int rotation, float scale) {

        int rectWidth = sourceBitmap.getWidth()/2;
        int rectHeight = sourceBitmap.getHeight()/2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        RectF boundPath = new RectF();
        cropPath.computeBounds(boundPath, true);


        Bitmap cropBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        canvas.drawPath(cropPath, paint);
        canvas.save();
        canvas.translate(localTranslateX, localTranslateY);
        canvas.translate(boundPath.centerX(),boundPath.centerY());
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, null, new Rect(-rectWidth, -rectHeight, rectWidth, rectHeight), paint);
        // The two restores pair with the two saves above.
        canvas.restore();
        canvas.restore();

        return cropBitmap;
    }

    /**
     * Does the same placement without a mask: rotate and scale pivot on the crop centre plus the
     * offset, and the translate by minus half the size puts the source's centre back on that
     * pivot. Java division truncates toward zero, so for odd sizes the halves still cancel (101
     * gives 50 and -50).
     */
    public static Bitmap cropBitmap(Bitmap sourceBitmap, int cropWidth, int cropHeight, int localTranslateX, int localTranslateY, int rotation, float scale) {

        int rectWidth = sourceBitmap.getWidth()/2;
        int rectHeight = sourceBitmap.getHeight()/2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap cropBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        canvas.translate(localTranslateX,localTranslateY);
        canvas.translate(cropWidth /2, cropHeight/2);
        canvas.rotate(rotation);
        canvas.scale(scale,scale);
        canvas.translate((-1 *cropWidth) /2, (-1 *cropHeight)/2);
        canvas.drawBitmap(sourceBitmap,null, new Rect((cropWidth/2)-rectWidth,(cropHeight/2)-rectHeight,(cropWidth/2)+rectWidth,(cropHeight/2)+rectHeight),paint);
        canvas.restore();

        return cropBitmap;
    }

    /**
     * Sizes the bitmap to the path's truncated bounds but draws the path at its own coordinates,
     * so only a path whose bounds start at the origin fits fully. A solid white stroke goes down
     * first, then black 10-on, 10-off dashes over it, giving a black-and-white dashed line. Bounds
     * under one pixel wide or high make createBitmap throw.
     */
    public static Bitmap pathStrokeLine(Path path, int thickness, boolean clear) {
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 2));
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Clips to the oval inscribed in the bitmap; only the mask's coverage matters, since SRC_IN
     * keeps the source colours. The input is recycled, so callers must not use it afterwards.
     */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        final int color = 0xff424242;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawOval(new RectF(0, 0, width, height), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        return dest;
    }

    /**
     * Returns the same instance when neither flag is set, otherwise a filtered copy; both flags
     * together turn the image by 180 degrees.
     */
    public static Bitmap flipBitmap(Bitmap source, boolean flipVertical,
                                    boolean flipHorizontal) {
        Matrix matrix = new Matrix();

        if (flipVertical && !flipHorizontal) {
            matrix.preScale(1.0f, -1.0f);
        } else if (!flipVertical && flipHorizontal) {
            matrix.preScale(-1.0f, 1.0f);
        } else if (flipVertical && flipHorizontal) {
            matrix.preScale(-1.0f, -1.0f);
        } else {
            return source;
        }

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Alpha values out of 255; setAlpha after setColor overrides any alpha in ambientColor.
     */
    public static final int AMBIENT_SHADOW_ALPHA = 30;
    public static final int KEY_SHADOW_ALPHA = 61;

    /**
     * left and top are the rectangle's centre, not its corner, and the blur radius is 10 px per
     * density unit, so density 2 gives 20; a corner radius of 0 makes drawRoundRect a plain
     * rectangle.
     */
    public static void drawShadowRect(Canvas canvas, int ambientColor, int width, int height, int left, int top, float density){

        final float ambientShadowSize = 10 * density;

        final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(ambientShadowSize, BlurMaskFilter.Blur.NORMAL));
        mShadowPaint.setColor(ambientColor);

        final float mCornerRadius = 0;

        mShadowPaint.setAlpha(AMBIENT_SHADOW_ALPHA);
        canvas.drawRoundRect(left - (width /2), (top - (height/2)),
                (left + (width /2)), (top + (height/2)), mCornerRadius, mCornerRadius, mShadowPaint);

        // key shadow: same rect shifted down by the shadow size
        mShadowPaint.setAlpha(KEY_SHADOW_ALPHA);
        canvas.drawRoundRect(left - (width /2), (top - (height/2)) + ambientShadowSize,
                (left + (width /2)), (top + (height/2)) + ambientShadowSize, mCornerRadius, mCornerRadius, mShadowPaint);
    }

    /**
     * Tries sample sizes 1, 2 and 4 and takes the first where either sampled side fits its target
     * and the sampled pixel count fits maxPixels; if none passes, the loop ends at 8 and returns
     * that. Example: 4000x3000 toward 1000x1000 with the default fails at 1 and 2, and at 4 gives
     * width 1000 and 1000*3000/4 = 750,000 pixels, so the result is 4.
     */
    public static int getSamplingSize(int inWidth, int inHeight, int targetWidth, int targetHeight, int maxImageSize) {
        int sampleSize;
        int maxPixels;

        // A zero or negative maxImageSize falls back to 1,500,000 pixels.
        if (maxImageSize > 0) {
            maxPixels = maxImageSize;
        } else {
            maxPixels = 1500000;
        }

        for (sampleSize = 1; sampleSize < 8; sampleSize *= 2) {
            int sampledWidth = inWidth / sampleSize;
            if ((sampledWidth <= targetWidth || inHeight / sampleSize <= targetHeight)
                    && sampledWidth * inHeight / sampleSize <= maxPixels) {
                break;
            }
        }
        return sampleSize;
    }
}
