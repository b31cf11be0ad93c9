package com.lanlaza.app.common.thememath;

import android.graphics.Color;
import android.graphics.ColorMatrix;

/**
 * Colour math for the layer renderer.
 */
public class NexTheme_Math {

    /**
     * brightness, contrast and saturation run from -1 to 1 with 0 meaning unchanged. A non-zero
     * tint blends the result toward the tint's colour by the tint's alpha.
     */
    public static ColorMatrix colorAdjust(float brightness, float contrast, float saturation, int tint) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1f + saturation);

        float scale = 1f + contrast;
        float offset = 255f * (0.5f * (1f - scale) + brightness);
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0 }));

        if (tint != 0) {
            float a = Color.alpha(tint) / 255f;
            float k = 1f - a;
            cm.postConcat(new ColorMatrix(new float[] {
                    k, 0, 0, 0, a * Color.red(tint),
                    0, k, 0, 0, a * Color.green(tint),
                    0, 0, k, 0, a * Color.blue(tint),
                    0, 0, 0, 1, 0 }));
        }
        return cm;
    }
}
