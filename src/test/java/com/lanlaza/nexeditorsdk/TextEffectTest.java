package com.lanlaza.nexeditorsdk;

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
        Bitmap bm = text.getUserBitmap();
        int red = 0, blue = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++) {
                int p = bm.getPixel(x, y);
                if (p == Color.RED) red++;
                else if (Color.alpha(p) > 0 && Color.blue(p) > Color.red(p)) blue++;
            }
        assertTrue(red > 100 && blue > 100);
        assertTrue(text.getWidth() > 0 && text.getWidth() < bm.getWidth());
    }
}
