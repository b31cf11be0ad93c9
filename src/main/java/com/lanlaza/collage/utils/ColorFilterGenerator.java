package com.lanlaza.collage.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour filter that the Canvas previews of a frame use for its brightness, contrast,
 * saturation and hue settings.
 */
public class ColorFilterGenerator {

    /**
     * brightness, contrast and saturation run from -255 to 255 with 0 meaning unchanged; hue is in
     * degrees, -180 to 180. Values outside the ranges are clamped.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(hueMatrix(clamp(hue, 180)));

        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(1f + clamp(saturation, 255) / 255f);
        cm.postConcat(sat);

        // Contrast scales around mid grey, brightness shifts every channel.
        float scale = 1f + clamp(contrast, 255) / 255f;
        float offset = 128f * (1f - scale) + clamp(brightness, 255);
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0 }));
        return new ColorMatrixColorFilter(cm);
    }

    private static int clamp(int value, int limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * Rotates colours around the grey axis, keeping luminance.
     */
    private static ColorMatrix hueMatrix(int degree) {
        ColorMatrix cm = new ColorMatrix();
        if (degree == 0)
            return cm;
        double a = Math.toRadians(degree);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        cm.set(new float[] {
                lr + c * (1 - lr) + s * (-lr), lg + c * (-lg) + s * (-lg), lb + c * (-lb) + s * (1 - lb), 0, 0,
                lr + c * (-lr) + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * (-lb) + s * (-0.283f), 0, 0,
                lr + c * (-lr) + s * (-(1 - lr)), lg + c * (-lg) + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
                0, 0, 0, 1, 0 });
        return cm;
    }
}
