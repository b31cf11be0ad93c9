/*
 * Renders nexOverlayTextEffectText bitmaps and counts pixels to check text colour, outline, glow,
 * font file and default settings. Each test builds a text of size 60, applies settings, then scans
 * the bitmap from getUserBitmap pixel by pixel. The count helper counts exact colour matches only.
 * The other scans use alpha and channel comparisons so that blended edge pixels count too.
 */
package com.lanlaza.nexeditorsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEffectTest {

    @Test
    public void drawsTextAndOutlineThroughTheNativeEffect() {
        nexOverlayTextEffectText text = new nexOverlayTextEffectText(RuntimeEnvironment.getApplication(), "Hello", 60);
        text.setTextColor(Color.RED);
        text.EnableOutline(true);
        text.setOutlineColor(Color.BLUE);
        text.EnableGlow(true);
        // The size is known before the first bitmap is made.
        assertTrue(text.getWidth() > 0 && text.getHeight() > 0);
        Bitmap bm = text.getUserBitmap();
        int red = 0, blue = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++) {
                int p = bm.getPixel(x, y);
                if (p == Color.RED) red++;
                else if (Color.alpha(p) > 0 && Color.blue(p) > Color.red(p)) blue++;
            }
        assertTrue(red > 100 && blue > 100);
        // The reported width must be positive yet smaller than the bitmap's width.
        assertTrue(text.getWidth() > 0 && text.getWidth() < bm.getWidth());
    }

    /**
     * Counts pixels exactly equal to color. Blended edge pixels don't match and are left out.
     */
    private static int count(Bitmap bm, int color) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (bm.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void drawsInWhiteByDefaultAndWhenSetToWhite() {
        nexOverlayTextEffectText byDefault = new nexOverlayTextEffectText(RuntimeEnvironment.getApplication(), "Hello", 60);
        // Built without text or size, which are then set one at a time. This shows the setters
        // lead to the same white drawing as the full constructor.
        nexOverlayTextEffectText setWhite = new nexOverlayTextEffectText(RuntimeEnvironment.getApplication());
        setWhite.setText("Hello");
        setWhite.setTextSize(60);
        setWhite.setTextColor(Color.WHITE);
        assertTrue(count(byDefault.getUserBitmap(), Color.WHITE) > 100);
        assertTrue(count(setWhite.getUserBitmap(), Color.WHITE) > 100);
    }

    @Test
    public void drawsTheOutlineInTheColourItReports() {
        nexOverlayTextEffectText text = new nexOverlayTextEffectText(RuntimeEnvironment.getApplication(), "Hello", 60);
        text.EnableOutline(true);
        Bitmap bm = text.getUserBitmap();
        int outline = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++) {
                int p = bm.getPixel(x, y);
                // Only the red channel is compared, within 8, against what getOutlineColor
                // reports. The test therefore follows whatever outline colour the text holds by
                // default.
                if (Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(text.getOutlineColor())) < 8) outline++;
            }
        assertTrue(outline > 100);
    }

    @Test
    public void drawsWithTheChosenFontFileAndBackWithNull() {
        nexOverlayTextEffectText text = new nexOverlayTextEffectText(RuntimeEnvironment.getApplication(), "Hello", 60);
        // A copy of the default rendering, kept as bold, is the reference. Setting the font back
        // to null must restore exactly these pixels.
        Bitmap bold = text.getUserBitmap().copy(Bitmap.Config.ARGB_8888, false);
        text.setFontId("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf");
        assertFalse(bold.sameAs(text.getUserBitmap()));
        text.setFontId(null);
        assertTrue(bold.sameAs(text.getUserBitmap()));
    }
}
