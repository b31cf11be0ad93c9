/*
 * Tests two parts of the editor's native bridge under Robolectric. The first test stores a video
 * in an in-process media store. It checks that both ContentPathResolve classes turn its content
 * URI into a sharedfd path ending in the file's byte count. It also checks that asking for a new
 * output item gives a writefd path and adds a media row. The second test registers a layer
 * callback and seeks the shared editor twice, draining the main looper after each seek. It expects
 * exactly one render call, because the callback is removed before the second seek.
 */
package com.lanlaza.kminternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.kinemaster.editorwrapper.LayerCallbackManager;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentPathAndLayerTest {

    @Test
    public void contentUrisBecomeEnginePaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs MediaStoreProvider under the media authority, so the inserts, writes and
        // queries below reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri clip = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = app.getContentResolver().openOutputStream(clip);
        // Writes 1234 bytes, the number both resolved read paths must end with.
        out.write(new byte[1234]);
        out.close();

        String read = com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.getContentPath(app, clip).getNativePath(app);
        assertTrue(read, read.matches("sharedfd://\\d+:0:1234"));
        read = com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.getContentPath(app, clip).getNativePath(app);
        assertTrue(read, read.matches("sharedfd://\\d+:0:1234"));

        // Asks each resolver class to create a new item with description "d". The Video and Image
        // content types differ only to show both classes create rows.
        String write = com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.getCreateContentPath(app,
                com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.ContentType.Video, "video/mp4", "out.mp4", "Movies/x", "d").getNativePath(app);
        assertTrue(write, write.matches("writefd://\\d+"));
        write = com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.getCreateContentPath(app,
                com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.ContentType.Image, "image/png", "out.png", "t", "d").getNativePath(app);
        assertTrue(write, write.matches("writefd://\\d+"));
        // Both create calls passed the description "d", so exactly two rows must carry it: one for
        // each resolver class.
        Cursor rows = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, "description = 'd'", null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void layerCallbacksFireFromTheEditorsRenderCallback() {
        nexApplicationConfig.createApp(RuntimeEnvironment.getApplication());
        LayerCallbackManager m = LayerCallbackManager.getInstance();
        List<LayerRenderer> drawn = new ArrayList<>();
        // An inner-class callback bound to the manager instance. It records every LayerRenderer it
        // is handed.
        LayerCallbackManager.OnRenderLayer cb = m.new OnRenderLayer() {
            @Override
            public void renderLayers(LayerRenderer r) {
                drawn.add(r);
            }
        };
        m.addCallback(cb);
        NexEditor editor = KineMasterSingleTon.getApplicationInstance().getEditor();
        editor.seek(0);
        // Drains the main looper so any work queued by the seek runs before the callback is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        m.removeCallback(cb);
        editor.seek(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first seek, made while the callback was registered, may reach it. The second
        // seek must add nothing.
        assertEquals(1, drawn.size());
    }
}
