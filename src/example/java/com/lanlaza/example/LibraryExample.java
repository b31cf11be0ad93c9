/*
 * Runs the SDK library inside Robolectric with native graphics. The test sets up the engine's
 * application and builds a local store package with localPackage. It installs that package through
 * AssetLocalInstallTask, then reads back every installed overlay item through AssetPackageManager
 * and AssetPackageReader. It ends by rendering a text-effect overlay and counting its
 * non-transparent pixels. localPackage is public and static because CollageExample uses it to
 * build its own package from another resource folder.
 */
package com.lanlaza.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemCategory;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.store.AssetLocalInstallTask;
import com.lanlaza.app.common.util.ZipUtil;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexOverlayImage;
import com.lanlaza.nexeditorsdk.nexOverlayTextEffectText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Uses the SDK library as a host app would: installs a local store package made from the files in
 * src/example/resources/localpackage, lists its items and renders a text-effect overlay.
 * Run: mvn -q -B test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come first: AssetPackageManager.getInstance() and
        // AssetLocalInstallDB.getInstalledAssetPath take their context from the application given
        // here.
        nexApplicationConfig.createApp(app);

        AssetLocalInstallTask task = new AssetLocalInstallTask(Uri.fromFile(localPackage(app, "localpackage")));
        // Info and thumbnail are read from the package before any install step runs.
        System.out.println("package " + task.getInfo().assetId + " (idx " + task.getInfo().idx + "), thumbnail "
                + task.getThumbnail().getWidth() + "x" + task.getThumbnail().getHeight());
        // && stops at the first step that returns false; getErrorNo is printed below to show why
        // when installed is false.
        boolean installed = task.prepare() && task.installPackage() && task.installThumbnail() && task.installDB();
        task.clean();
        System.out.println("installed: " + installed + ", error " + task.getErrorNo());

        // Items come back ordered by item id; each file path is relative to the package root, so
        // it is read through a reader opened on that item's package URI.
        for (ItemInfo item : AssetPackageManager.getInstance().getInstalledItemsByCategory(ItemCategory.overlay)) {
            AssetPackageReader reader = AssetPackageReader.readerForPackageURI(app, item.getPackageURI(), item.getAssetPackage().getAssetId());
            InputStream in = reader.openFile(item.getFilePath());
            // The whole item file is printed as trimmed text in the default charset.
            // checkExpireAsset treats an expiry time of 0 as none, so such items are never marked
            // expired.
            System.out.println("item " + item.getId() + " type " + item.getType() + ", " + item.getFilePath() + ": "
                    + new String(in.readAllBytes()).trim() + (AssetPackageManager.getInstance().checkExpireAsset(item.getAssetPackage()) ? " (expired)" : ""));
            in.close();
            // Closing does nothing for a folder reader but keeps to the Closeable contract.
            reader.close();
        }

        nexOverlayTextEffectText text = new nexOverlayTextEffectText(app, "Hello", 60);
        text.setTextColor(Color.YELLOW);
        text.EnableOutline(true);
        text.setOutlineColor(Color.BLUE);
        // The engine pulls an overlay's bitmap through nexOverlayImage.getUserBitmap, which is not public.
        Method pull = nexOverlayImage.class.getDeclaredMethod("getUserBitmap");
        pull.setAccessible(true);
        Bitmap bitmap = (Bitmap) pull.invoke(text);
        // Counts pixels with non-zero alpha, that is pixels the text or its outline touched; a
        // bitmap with nothing drawn gives 0.
        int drawn = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) drawn++;
        System.out.println("text effect bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", text area "
                + text.getWidth() + "x" + text.getHeight() + ", " + drawn + " pixels drawn");
    }

    /**
     * A local store package is a zip of the store's json, a thumbnail and the asset package zip:
     * this makes one of the files shipped in src/example/resources/[name].
     */
    public static File localPackage(Application app, String name) throws Exception {
        // The relative path resolves against the working directory, which under Maven is the
        // project root. For name assetcollage, this builds cache/assetcollage holding info.json,
        // thumb.png and package.zip, then zips that folder to cache/assetcollage.zip.
        File shipped = new File("src/example/resources", name);
        File outer = new File(app.getCacheDir(), name);
        outer.mkdirs();
        // Files.copy with no options throws FileAlreadyExistsException when the target exists, so
        // a second call with the same name in one cache folder fails here.
        for (String file : new String[]{"info.json", "thumb.png"})
            Files.copy(new File(shipped, "store/" + file).toPath(), new File(outer, file).toPath());
        ZipUtil.zip(new File(shipped, "package").getPath(), new File(outer, "package.zip").getPath());
        File localPackage = new File(app.getCacheDir(), name + ".zip");
        ZipUtil.zip(outer.getPath(), localPackage.getPath());
        return localPackage;
    }
}
