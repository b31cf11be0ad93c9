package com.lanlaza.app.common.nexasset.assetpackage;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlaza.app.common.nexasset.store.AssetLocalInstallDB;
import com.lanlaza.app.common.nexasset.store.json.AssetStoreAPIData;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of installed asset packages: store packages installed by AssetLocalInstallTask and
 * package folders registered from a folder. A package folder holds packageinfo.json, which lists
 * the item roots, and an _info.json in each item root.
 */
public class AssetPackageManager {
    private static AssetPackageManager sInstance;
    private final Context context;
    private final AssetLocalInstallDB db;

    private AssetPackageManager(Context context) {
        this.context = context;
        this.db = AssetLocalInstallDB.getInstance(context);
    }

    /**
     * The manager of the application that nexApplicationConfig.createApp was given.
     */
    public static AssetPackageManager getInstance() {
        return getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext());
    }

    public static synchronized AssetPackageManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) sInstance = new AssetPackageManager(app);
        return sInstance;
    }

    /**
     * Records an extracted store package and its items.
     */
    public void installStorePackage(File packageDir, File thumbPng, AssetInfo info) throws IOException {
        db.putPackage((AssetLocalInstallDB.internalStoreAssetInfo) info, InstallSourceType.STORE, null, packageDir,
                Uri.fromFile(packageDir).toString(), thumbPng.getAbsolutePath(), readItems(packageDir));
    }

    /**
     * Registers each package sub-folder of folder (one holding packageinfo.json) in place of the
     * ones registered from it before. The folder name is the asset id.
     */
    public void syncPackagesFromFolder(File folder) throws IOException {
        unregisterPackagesLoadedFromFolder(folder);
        File[] dirs = folder.listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            File packageInfo = new File(dir, "packageinfo.json");
            if (!packageInfo.isFile()) continue;
            JsonObject info = readJson(packageInfo);
            AssetStoreAPIData.AssetInfo asset = new AssetStoreAPIData.AssetInfo();
            asset.assetId = dir.getName();
            asset.assetName = stringMap(info.get("assetName"));
            asset.packageVersion = info.has("packageContentVersion") ? info.get("packageContentVersion").getAsInt() : 0;
            asset.minVersion = info.has("minVersionCode") ? info.get("minVersionCode").getAsInt() : 0;
            db.putPackage(new AssetLocalInstallDB.internalStoreAssetInfo(asset), InstallSourceType.FOLDER,
                    folder.getAbsolutePath(), dir, Uri.fromFile(dir).toString(), null, readItems(dir));
        }
    }

    public void unregisterPackagesLoadedFromFolder(File folder) {
        db.removePackagesFromFolder(folder.getAbsolutePath());
    }

    /**
     * Removes an installed package and its items; a store install's files are deleted too.
     */
    public void uninstallPackage(String assetId) {
        for (File f : db.removePackage(assetId)) delete(f);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /**
     * Hands the effect items of the installed packages to the editor. The stand-in editor renders
     * no engine effects, so there is nothing to hand it.
     */
    public void loadEffectsInEditor(Set<String> needLocal, NexEditor editor, boolean forExport, boolean force) {
    }

    /**
     * Hands the render items of the installed packages to the editor; as loadEffectsInEditor.
     */
    public void loadRenderItemsInEditor(Set<String> needLocal, NexEditor editor, boolean forExport) {
    }

    /**
     * Returns null when no installed package has the item.
     */
    public ItemInfo getInstalledItemById(String itemId) {
        return db.getItem(itemId);
    }

    public List<ItemInfo> getInstalledItemsByCategory(ItemCategory category) {
        return db.getItems(category);
    }

    /**
     * True when the asset has an expiry time (0 means none) and it has passed.
     */
    public boolean checkExpireAsset(AssetInfo info) {
        long expireTime = info.getExpireTime();
        return expireTime > 0 && expireTime <= System.currentTimeMillis();
    }

    /**
     * Reads the items of a package folder as rows for AssetLocalInstallDB.putPackage.
     */
    private static List<String[]> readItems(File packageDir) throws IOException {
        File packageInfo = new File(packageDir, "packageinfo.json");
        if (!packageInfo.isFile()) throw new FileNotFoundException("No packageinfo.json in " + packageDir);
        List<String[]> items = new ArrayList<>();
        JsonArray roots = readJson(packageInfo).getAsJsonArray("itemRoots");
        if (roots == null) throw new IOException("No itemRoots in " + packageInfo);
        for (JsonElement r : roots) {
            String root = r.getAsString();
            JsonObject item = readJson(new File(packageDir, root + "/_info.json"));
            if (!item.has("id") || !item.has("filename")) throw new IOException("No id or filename in " + root + "/_info.json");
            ItemCategory category = ItemCategory.fromItemRoot(root);
            items.add(new String[]{
                    item.get("id").getAsString(),
                    item.has("type") ? item.get("type").getAsString() : null,
                    category == null ? null : category.name(),
                    item.has("hidden") && Boolean.parseBoolean(item.get("hidden").getAsString()) ? "1" : "0",
                    root + "/" + item.get("filename").getAsString(),
                    item.has("icon") ? root + "/" + item.get("icon").getAsString() : null});
        }
        return items;
    }

    private static JsonObject readJson(File file) throws IOException {
        Reader reader = new FileReader(file);
        try {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad json in " + file, e);
        } finally {
            reader.close();
        }
    }

    private static Map<String, String> stringMap(JsonElement e) {
        Map<String, String> map = new HashMap<>();
        if (e != null && e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                map.put(entry.getKey(), entry.getValue().getAsString());
        }
        return map;
    }
}
