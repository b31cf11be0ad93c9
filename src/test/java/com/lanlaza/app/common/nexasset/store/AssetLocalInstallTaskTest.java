/*
 * Builds store packages as zips in a per-test temp folder: an outer zip with info.json, thumb.png
 * and a nested pkg.zip whose packageinfo.json lists one item folder. Tests walk
 * AssetLocalInstallTask through prepare, installPackage, installThumbnail and installDB in that
 * order, then query AssetPackageManager for the installed item. Other tests check the error number
 * for each missing or broken part, asset expiry, and packages loaded from plain folders alongside
 * a store package with the same ids.
 */
package com.lanlaza.app.common.nexasset.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.IconHelper;
import com.lanlaza.app.common.nexasset.assetpackage.ItemCategory;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.assetpackage.ItemType;
import com.lanlaza.app.common.nexasset.store.json.AssetStoreAPIData;
import com.lanlaza.app.common.util.ZipUtil;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetLocalInstallTaskTest {
    /**
     * Item descriptor shared by every package: id c1, stored file collage.json and icon icon.png
     * in the same folder, hidden given as the string "False", type nex.lut.
     */
    private static final String ITEM = "{\"id\":\"c1\",\"filename\":\"collage.json\",\"icon\":\"icon.png\",\"hidden\":\"False\",\"type\":\"nex.lut\"}";
    private Application app;
    private File tmp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nexApplicationConfig.createApp(app);
        // A fresh temp folder per test keeps same-named packages of different tests apart.
        tmp = Files.createTempDirectory("pkg").toFile();
    }

    /** Writes name/content pairs under dir; content "PNG" becomes a small PNG image. */
    private File files(String dir, String... nameContent) throws Exception {
        // Pairs are read two at a time, so an odd count throws on the last name. Calling again
        // with the same dir adds files beside earlier ones, which storePackage relies on. Each PNG
        // is 640 by 360.
        File d = new File(tmp, dir);
        for (int i = 0; i < nameContent.length; i += 2) {
            File f = new File(d, nameContent[i]);
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            if (nameContent[i + 1].equals("PNG")) Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(nameContent[i + 1].getBytes());
            out.close();
        }
        return d;
    }

    private File zip(File dir) throws Exception {
        // The zip is named after the folder and placed beside it in the temp folder.
        File z = new File(tmp, dir.getName() + ".zip");
        ZipUtil.zip(dir.getPath(), z.getPath());
        return z;
    }

    /** An outer store package (json, inner package zip, thumbnail) without the part named by leaveOut. */
    private Uri storePackage(String name, String json, String leaveOut) throws Exception {
        // The inner folder is built as name-inner beside the outer one; with leaveOut "" every
        // part is written. The inner zip is moved into the outer folder as pkg.zip, then the outer
        // folder is zipped and its file Uri returned.
        File inner = files(name + "-inner", "overlay/collage/_info.json", ITEM, "overlay/collage/collage.json", "{}", "overlay/collage/icon.png", "PNG");
        if (!leaveOut.equals("packageinfo")) files(name + "-inner", "packageinfo.json", "{\"itemRoots\":[\"overlay/collage\"]}");
        File outer = new File(tmp, name);
        outer.mkdirs();
        if (!leaveOut.equals("json")) files(name, "info.json", json);
        if (!leaveOut.equals("thumb")) files(name, "thumb.png", "PNG");
        if (!leaveOut.equals("zip")) Files.move(zip(inner).toPath(), new File(outer, "pkg.zip").toPath());
        return Uri.fromFile(zip(outer));
    }

    @Test
    public void installsStorePackageAndReadsItsItems() throws Exception {
        // The task reads info.json and the thumbnail when it is built, before prepare: idx 7 and
        // the 640 px PNG.
        AssetLocalInstallTask task = new AssetLocalInstallTask(storePackage("p", "{\"idx\":7,\"assetId\":\"a7\"}", ""));
        assertEquals(7, task.getInfo().idx);
        assertEquals(640, task.getThumbnail().getWidth());
        // The && chain stops at the first failing step, so each step runs only after the one
        // before it succeeded.
        assertTrue(task.prepare() && task.installPackage() && task.installThumbnail() && task.installDB());
        assertEquals(0, task.getErrorNo());
        task.clean();
        // The thumbnail is stored under the files folder as thumb/<idx>.png at 320 px, half the
        // 640 px source.
        assertEquals(320, android.graphics.BitmapFactory.decodeFile(app.getFilesDir() + "/thumb/7.png").getWidth());

        ItemInfo item = AssetPackageManager.getInstance().getInstalledItemById("c1");
        assertEquals(ItemType.lut, item.getType());
        assertFalse(item.isHidden());
        // Reading the item's file back through its package URI and asset id gives the "{}" written
        // for collage.json.
        InputStream in = AssetPackageReader.readerForPackageURI(app, item.getPackageURI(), item.getAssetPackage().getAssetId()).openFile(item.getFilePath());
        assertEquals("{}", new String(in.readAllBytes()));
        assertNotNull(IconHelper.getAssetItemBitmap(app, item));
        // The item's root is overlay/collage, and it is listed under overlay and not under filter
        // even though its type is lut.
        assertEquals(1, AssetPackageManager.getInstance().getInstalledItemsByCategory(ItemCategory.overlay).size());
        assertTrue(AssetPackageManager.getInstance().getInstalledItemsByCategory(ItemCategory.filter).isEmpty());

        AssetLocalInstallTask task2 = new AssetLocalInstallTask(task.getPackageUri());
        // A second task built from the first task's package Uri passes prepare2.
        assertTrue(task2.prepare2());
    }

    /**
     * An AssetInfo left at its defaults is not expired; an expiry one second back is, and one a
     * day (86400000 ms) ahead is not.
     */
    @Test
    public void expiredAssetStaysExpired() throws Exception {
        AssetStoreAPIData.AssetInfo sai = new AssetStoreAPIData.AssetInfo();
        AssetPackageManager m = AssetPackageManager.getInstance(app);
        assertFalse(m.checkExpireAsset(new AssetLocalInstallDB.internalStoreAssetInfo(sai)));
        sai.expireTime = System.currentTimeMillis() - 1000;
        assertTrue(m.checkExpireAsset(new AssetLocalInstallDB.internalStoreAssetInfo(sai)));
        sai.expireTime = System.currentTimeMillis() + 86400000L;
        assertFalse(m.checkExpireAsset(new AssetLocalInstallDB.internalStoreAssetInfo(sai)));
    }

    @Test
    public void installErrorsSetTheErrorNumber() throws Exception {
        String json = "{\"idx\":8}";
        // A file that does not exist fails prepare with error 1.
        AssetLocalInstallTask missing = new AssetLocalInstallTask(Uri.fromFile(new File(tmp, "none.zip")));
        assertFalse(missing.prepare());
        assertEquals(1, missing.getErrorNo());
        String[] leaveOut = {"json", "zip", "thumb"};
        // Each package is named after the part it leaves out so their folders do not clash; no
        // info.json gives 3, no pkg.zip 5, no thumbnail 6.
        for (int i = 0; i < 3; i++) {
            AssetLocalInstallTask t = new AssetLocalInstallTask(storePackage(leaveOut[i], json, leaveOut[i]));
            assertFalse(t.prepare());
            assertEquals(new int[]{3, 5, 6}[i], t.getErrorNo());
        }
        // With a truncated info.json no info is read at construction, and prepare fails with 4.
        AssetLocalInstallTask badJson = new AssetLocalInstallTask(storePackage("e4", "{\"idx\":", ""));
        assertNull(badJson.getInfo());
        assertFalse(badJson.prepare());
        assertEquals(4, badJson.getErrorNo());
        // Without packageinfo.json the first three steps still pass; only installDB fails, with
        // 11.
        AssetLocalInstallTask noInfo = new AssetLocalInstallTask(storePackage("e11", json, "packageinfo"));
        assertTrue(noInfo.prepare() && noInfo.installPackage() && noInfo.installThumbnail());
        assertFalse(noInfo.installDB());
        assertEquals(11, noInfo.getErrorNo());
    }

    @Test
    public void syncsAndUnregistersPackageFolders() throws Exception {
        File root = new File(tmp, "folders");
        // The package folder name u1 becomes the asset id, as the assert after syncing shows.
        files("folders/u1", "packageinfo.json", "{\"assetName\":{\"en\":\"x\"},\"itemRoots\":[\"overlay/collage\"]}", "overlay/collage/_info.json", ITEM, "overlay/collage/collage.json", "{}");
        AssetPackageManager m = AssetPackageManager.getInstance(app);
        m.syncPackagesFromFolder(root);
        ItemInfo item = m.getInstalledItemById("c1");
        assertEquals("u1", item.getAssetPackage().getAssetId());
        assertEquals("overlay/collage/collage.json", item.getFilePath());
        // Unregistering the root removes its items again.
        m.unregisterPackagesLoadedFromFolder(root);
        assertNull(m.getInstalledItemById("c1"));
    }

    /**
     * A store package installed with an expiry one second back shares item c1 with folder u1, and
     * shares both ids with folder a9.
     */
    @Test
    public void expiredStoreItemStaysExpiredAfterFoldersWithItsIdsAreSynced() throws Exception {
        String json = "{\"idx\":9,\"assetId\":\"a9\",\"expireTime\":" + (System.currentTimeMillis() - 1000) + "}";
        AssetLocalInstallTask task = new AssetLocalInstallTask(storePackage("p9", json, ""));
        assertTrue(task.prepare() && task.installPackage() && task.installThumbnail() && task.installDB());
        File root = new File(tmp, "folders");
        // u1 holds the store package's item id; a9 also holds its asset id.
        for (String dir : new String[]{"folders/u1", "folders/a9"}) {
            files(dir, "packageinfo.json", "{\"itemRoots\":[\"overlay/collage\"]}", "overlay/collage/_info.json", ITEM, "overlay/collage/collage.json", "{}");
        }
        AssetPackageManager m = AssetPackageManager.getInstance(app);
        m.syncPackagesFromFolder(root);
        // After syncing, c1 still resolves to a package that checkExpireAsset reports as expired.
        assertTrue(m.checkExpireAsset(m.getInstalledItemById("c1").getAssetPackage()));
        m.unregisterPackagesLoadedFromFolder(root);
        // Once the folders are unregistered, c1 belongs to the store package a9 again.
        assertEquals("a9", m.getInstalledItemById("c1").getAssetPackage().getAssetId());
    }
}
