/*
 * Checks that an OverlayText redraws when its style, underline or loaded data change after it was
 * first measured, and that a chosen font file survives a save and restore. Each test builds the
 * text with the application prepared in setUp, then compares rendered bitmaps or measured widths
 * before and after a change.
 */
package com.lanlaza.collage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTextTest {
    /**
     * A font file on the host machine. The second test expects it to give a different width from
     * the default face.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the application with nexApplicationConfig before any OverlayText is built in a
        // test.
        nexApplicationConfig.createApp(app);
    }

    @Test
    public void styleAndDataSetAfterMeasuringReachTheText() {
        OverlayText text = new OverlayText(app, "Hi", 50);
        text.EnableShadow(false);
        Bitmap plain = text.getUserBitmap();
        text.setFontStyle(Typeface.BOLD);
        assertFalse(plain.sameAs(text.getUserBitmap()));

        // The underline keeps the text's edges smooth.
        text.setUnderLine(true);
        Bitmap underlined = text.getUserBitmap();
        // Counts pixels that are neither fully clear nor fully opaque. More than ten of them shows
        // the underlined text is still drawn with blended edges.
        int soft = 0;
        for (int y = 0; y < underlined.getHeight(); y++)
            for (int x = 0; x < underlined.getWidth(); x++) {
                int alpha = Color.alpha(underlined.getPixel(x, y));
                if (alpha > 0 && alpha < 255) soft++;
            }
        assertTrue(soft > 10);

        LayoutFormat.OverlaysFormat data = new LayoutFormat.OverlaysFormat();
        data.text = "Hello world";
        data.textSize = 50;
        // The width measured for "Hi" is kept so that loading the longer "Hello world" at the same
        // size must widen the text.
        int before = text.getWidth();
        text.loadData(data);
        assertTrue(text.getWidth() > before);
    }

    @Test
    public void savedTextKeepsItsFontFile() {
        OverlayText text = new OverlayText(app, "Hello", 50);
        int plain = text.getWidth();
        text.setFontId(FONT);
        assertTrue(text.getWidth() != plain);
        SaveDataFormat.OverlaysOf saved = new SaveDataFormat.OverlaysOf();
        text.getData(saved);
        // Without the font, the width differs from the font-file width. So a text rebuilt from the
        // saved record can only match if the record kept the font.
        assertEquals(text.getWidth(), new OverlayText(app, saved).getWidth());
    }
}
