/*
 * Checks GifHeaderReader on GIF byte streams built in memory: telling one frame from several,
 * ending on a cut-off stream and skipping comment blocks. Also checks IdUtil, Ints and
 * ListenerRegistry.
 */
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilTest {

    /**
     * Writes the GIF89a signature, a screen descriptor and the given number of identical image
     * records, each starting with the image separator 0x2c, then the 0x3b trailer; parsing must
     * succeed before the reader is handed back.
     */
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
        // One frame is still, two are animated, and a stream without the GIF signature fails to
        // parse.
        assertFalse(gif(1).isAnimatedGif());
        assertTrue(gif(2).isAnimatedGif());
        assertFalse(new GifHeaderReader(new ByteArrayInputStream("PNG...".getBytes())).parseHeader());
    }

    @Test
    public void gifHeaderStopsAtStreamEndAndSkipsWholeComments() throws Exception {
        byte[] frame = {0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 0x01, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("GIF89a".getBytes());
        b.writeBytes(new byte[]{1, 0, 1, 0, 0, 0, 0});
        b.writeBytes(frame);
        // Cut off after one frame, with no trailer.
        GifHeaderReader cut = new GifHeaderReader(new ByteArrayInputStream(b.toByteArray()));
        // Parsing runs on a daemon thread with a 10 s limit, so a reader that loops at the end of
        // the stream fails the test instead of hanging it, and the thread cannot keep the JVM
        // alive.
        FutureTask<Boolean> parse = new FutureTask<>(cut::parseHeader);
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        assertTrue(parse.get(10, TimeUnit.SECONDS));
        assertFalse(cut.isAnimatedGif());
        // A comment of two sub-blocks, the second 0x3b bytes long, before the second frame.
        b.writeBytes(new byte[]{0x21, (byte) 0xfe, 1, 'a', 0x3b});
        // The second sub-block's length byte equals the trailer value 0x3b, so only a reader that
        // skips whole sub-blocks reaches the second frame; the last zero byte ends the comment.
        b.writeBytes(new byte[0x3b + 1]);
        b.writeBytes(frame);
        b.write(0x3b);
        GifHeaderReader commented = new GifHeaderReader(new ByteArrayInputStream(b.toByteArray()));
        assertTrue(commented.parseHeader());
        assertTrue(commented.isAnimatedGif());
    }

    @Test
    public void idsIntsAndListeners() {
        assertNotEquals(IdUtil.generateRuntimeResourceId(), IdUtil.generateRuntimeResourceId());
        // A null element becomes 0.
        assertArrayEquals(new int[]{1, 0, 3}, Ints.toInts(Arrays.asList(1, null, 3)));
        assertEquals(Arrays.asList(4, 5), Ints.asList(new int[]{4, 5}));

        ListenerRegistry<List<String>> registry = new ListenerRegistry<>();
        List<String> heard = new java.util.ArrayList<>();
        registry.register(heard);
        registry.notifyListeners(l -> l.add("a"));
        registry.unregister(heard);
        // After unregistering, the second notification reaches no one, so only "a" is recorded.
        registry.notifyListeners(l -> l.add("b"));
        assertEquals(Arrays.asList("a"), heard);
    }
}
