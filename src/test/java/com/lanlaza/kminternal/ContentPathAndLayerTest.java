package com.lanlaza.kminternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentPathAndLayerTest {

    /** A media provider whose rows are files in one folder: row n is file "n". */
    public static class Media extends ContentProvider {
        static File dir;
        static String mime;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return mime; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mime = values.getAsString("mime_type");
            return Uri.withAppendedPath(uri, "2");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name", "mime_type"});
            c.addRow(new Object[]{Long.parseLong(uri.getLastPathSegment()), "clip.mp4", mime});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void contentUrisBecomeEnginePaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Media.dir = Files.createTempDirectory("media").toFile();
        Media.mime = "video/mp4";
        Files.write(new File(Media.dir, "1").toPath(), new byte[1234]);
        Robolectric.buildContentProvider(Media.class).create("media");
        Uri clip = Uri.parse("content://media/external/video/media/1");

        String read = com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.getContentPath(app, clip).getNativePath(app);
        assertTrue(read, read.matches("sharedfd://\\d+:0:1234"));
        read = com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.getContentPath(app, clip).getNativePath(app);
        assertTrue(read, read.matches("sharedfd://\\d+:0:1234"));

        String write = com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.getCreateContentPath(app,
                com.lanlaza.kminternal.nexvideoeditor.ContentPathResolve.ContentType.Video, "video/mp4", "out.mp4", "Movies/x", "d").getNativePath(app);
        assertTrue(write, write.matches("writefd://\\d+"));
        write = com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.getCreateContentPath(app,
                com.lanlaza.kminternal.kinemaster.editorwrapper.ContentPathResolve.ContentType.Image, "image/png", "out.png", "t", "d").getNativePath(app);
        assertTrue(write, write.matches("writefd://\\d+"));
        assertTrue(new File(Media.dir, "2").isFile());
    }

    @Test
    public void layerCallbacksFireFromTheEditorsRenderCallback() {
        nexApplicationConfig.createApp(RuntimeEnvironment.getApplication());
        LayerCallbackManager m = LayerCallbackManager.getInstance();
        List<LayerRenderer> drawn = new ArrayList<>();
        LayerCallbackManager.OnRenderLayer cb = m.new OnRenderLayer() {
            @Override
            public void renderLayers(LayerRenderer r) {
                drawn.add(r);
            }
        };
        m.addCallback(cb);
        NexEditor editor = KineMasterSingleTon.getApplicationInstance().getEditor();
        editor.seek(0);
        shadowOf(Looper.getMainLooper()).idle();
        m.removeCallback(cb);
        editor.seek(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, drawn.size());
    }
}
