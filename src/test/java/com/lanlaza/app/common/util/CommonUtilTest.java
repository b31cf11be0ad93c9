package com.lanlaza.app.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilTest {

    private static GifHeaderReader gif(int frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("GIF89a".getBytes());
        b.writeBytes(new byte[]{1, 0, 1, 0, 0, 0, 0});
        for (int i = 0; i < frames; i++) b.writeBytes(new byte[]{0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 0x01, 0});
        b.write(0x3b);
        GifHeaderReader r = new GifHeaderReader(new ByteArrayInputStream(b.toByteArray()));
        assertTrue(r.parseHeader());
        return r;
    }

    @Test
    public void gifHeaderTellsAnimatedFromStill() {
        assertFalse(gif(1).isAnimatedGif());
        assertTrue(gif(2).isAnimatedGif());
        assertFalse(new GifHeaderReader(new ByteArrayInputStream("PNG...".getBytes())).parseHeader());
    }

    @Test
    public void idsIntsAndListeners() {
        assertNotEquals(IdUtil.generateRuntimeResourceId(), IdUtil.generateRuntimeResourceId());
        assertArrayEquals(new int[]{1, 0, 3}, Ints.toInts(Arrays.asList(1, null, 3)));
        assertEquals(Arrays.asList(4, 5), Ints.asList(new int[]{4, 5}));

        ListenerRegistry<List<String>> registry = new ListenerRegistry<>();
        List<String> heard = new java.util.ArrayList<>();
        registry.register(heard);
        registry.notifyListeners(l -> l.add("a"));
        registry.unregister(heard);
        registry.notifyListeners(l -> l.add("b"));
        assertEquals(Arrays.asList("a"), heard);
    }
}
