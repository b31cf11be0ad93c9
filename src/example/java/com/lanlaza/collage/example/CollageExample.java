/*
 * Runs the collage library inside Robolectric with native graphics, as two JUnit tests that share
 * the helpers below. Each test first calls collageView, which does the process-wide engine and
 * overlay setup and hands a new view a surface. It then feeds the view solid-colour PNG pictures
 * made by picture, and drains the main looper with idle so queued work runs before results are
 * read. run builds a free layout and writes its saved string and a 1080x1080 JPEG capture.
 * assetCollage installs a local store package, applies its first style 5 collage and writes the
 * saved string and a thumbnail.
 */
package com.lanlaza.collage.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;

import com.lanlaza.app.common.nexasset.store.AssetLocalInstallTask;
import com.lanlaza.collage.AssetCollageManager;
import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OverlayItemManager;
import com.lanlaza.collage.Source;
import com.lanlaza.example.LibraryExample;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * Drives the collage library as a host app would: sets the library up, builds a collage of three
 * pictures, saves it and writes its capture to an image file, both in target/collage-example.
 * assetCollage installs the collage asset package shipped in src/example/resources/assetcollage
 * and shows it in style 5.
 * Run with: mvn -q -B test -Dtest=CollageExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageExample {
    /**
     * The layout is changed before the pictures are added, and the text layer comes from the
     * overlay manager that collageView initialised with the app.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollageView view = collageView(app);

        // A free collage (style 2) of three pictures, with a text layer.
        view.changeCollageLayout(CollageLayout.kStyle_Free);
        // Three colours give three distinct files, picture0 to picture2 in the app cache; each
        // file's absolute path becomes one source.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++)
            view.addSource(Source.createSourceFile(picture(app, "picture" + i, colors[i]).getAbsolutePath()));
        OverlayItemManager.getInstance().createTextLayer("Collage");
        // Runs whatever the calls above posted to the main looper, so that work is done before
        // saveToString reads the collage.
        idle();

        // Outside Robolectric's temporary app folders, which go when the run ends.
        File outDir = new File("target/collage-example");
        // mkdirs returns false when the folder already exists, and the result is not needed
        // because FileWriter fails on its own if the folder is missing.
        outDir.mkdirs();
        File saved = new File(outDir, "collage.json");
        FileWriter writer = new FileWriter(saved);
        // FileWriter uses the platform default charset for the saved text.
        writer.write(view.saveToString());
        writer.close();
        System.out.println("Saved: " + saved.getAbsolutePath());

        final File image = new File(outDir, "collage.jpg");
        // The result arrives through the listener, not as a return value; this callback uses only
        // the bitmap, writing it as JPEG at quality 90 and printing its size.
        view.capture(1080, 1080, new CollageView.OnCaptureListener() {
            @Override
            public void onCapture(int errno, Bitmap bmp) {
                try {
                    FileOutputStream out = new FileOutputStream(image);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    System.out.println("Capture: " + image.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
                } catch (Exception e) {
                    // onCapture cannot throw checked exceptions, so a file error is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        // The listener may be called from queued looper work, so the looper is drained before the
        // test returns; without this the JPEG might not exist yet.
        idle();
    }

    @Test
    public void assetCollage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollageView view = collageView(app);

        AssetLocalInstallTask task = new AssetLocalInstallTask(Uri.fromFile(LibraryExample.localPackage(app, "assetcollage")));
        // The four steps run in this order and && stops at the first that returns false, so
        // installed is true only if all four succeed.
        boolean installed = task.prepare() && task.installPackage() && task.installThumbnail() && task.installDB();
        // clean is called whatever the result, after the && chain has stopped.
        task.clean();
        System.out.println("installed " + task.getInfo().assetId + ": " + installed);

        // The installed asset collages (style 5), the first one applied, then three pictures.
        AssetCollageManager collages = AssetCollageManager.getInstance(app);
        // ids[0] below needs at least one installed style 5 collage; an empty array ends in
        // ArrayIndexOutOfBoundsException.
        String[] ids = collages.getAssetCollages(CollageLayout.kStyle_nexAsset);
        System.out.println("asset collages: " + Arrays.toString(ids));
        collages.applyCollageView(view, ids[0]);
        // The looper is drained after applying the layout and again after each picture, so each
        // addSource call meets the state the previous one left.
        idle();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            view.addSource(Source.createSourceFile(picture(app, "asset" + i, colors[i]).getAbsolutePath()));
            idle();
        }
        System.out.println("style " + view.getCollageLayout().getStyle() + ", " + view.getFrameCount() + " frames, aspect ratio "
                + nexApplicationConfig.getAspectRatio() + ", edit time " + view.getCollageLayout().editableUpdateTime() + " ms");

        // The engine draws the collage itself; the view's thumbnail of a style 5 layout is the asset's icon.
        File outDir = new File("target/collage-example");
        outDir.mkdirs();
        FileWriter writer = new FileWriter(new File(outDir, "asset-collage.json"));
        writer.write(view.saveToString());
        writer.close();
        File thumb = new File(outDir, "asset-collage-thumbnail.png");
        FileOutputStream out = new FileOutputStream(thumb);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        view.getCollageThumbnail(256, false).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved: " + new File(outDir, "asset-collage.json").getAbsolutePath() + ", thumbnail: " + thumb.getAbsolutePath());
    }

    /**
     * Process-wide setup (the engine's application, then the overlay manager) and a view on the
     * surface a window would hand it.
     */
    private static CollageView collageView(Application app) {
        // Process-wide setup comes before any view is built. run later calls the no-argument
        // OverlayItemManager.getInstance, which follows this call.
        nexApplicationConfig.createApp(app);
        OverlayItemManager.getInstance(app);
        CollageView view = new CollageView(app);
        // Every callback is empty; the listener only gives the view one to call.
        view.setOnCollageViewStateChangeListener(new CollageView.OnCollageViewStateChangeListener() {
            public void onLayoutChanged(CollageView v, LayoutFormat old, LayoutFormat cur) { }
            public void onChangedSource(CollageView v, long id, int type, Source s) { }
            public void onFocusSource(CollageView v, long id, RectF f, boolean b) { }
            public void onScreenModeChanged(CollageView v, long id, int mode) { }
            public void onFrameStateChanged(CollageView v, long id, int act, float a, float b, float c, float d) { }
            public void onOverlayItemChanged(CollageView v, int t, int i, int act, float a, float b, float c, float d) { }
            public void onNeedSource(CollageView v, long id, RectF pos) { }
        });
        // A new SurfaceTexture with texture name 0 is passed at 720x720, as a window would pass
        // one once its surface is ready.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 720);
        return view;
    }

    private static void idle() {
        // Runs the tasks on Robolectric's main looper that are due at the current clock time;
        // tasks posted with a later time stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File picture(Application app, String name, int color) throws Exception {
        File f = new File(app.getCacheDir(), name + ".png");
        // Each picture is a 320x240 ARGB_8888 bitmap filled with one colour and written as PNG,
        // overwriting a file of the same name.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }
}
