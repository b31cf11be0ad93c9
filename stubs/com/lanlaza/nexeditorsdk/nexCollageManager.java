// Stand-in for the SDK's asset collage catalogue (plain here: no collage asset is read yet).
package com.lanlaza.nexeditorsdk;

import android.content.Context;

import com.lanlaza.nexeditorsdk.exception.ExpiredTimeException;

import java.util.ArrayList;
import java.util.List;

public class nexCollageManager {
    public enum CollageType { StaticCollage, DynamicCollage }

    public static abstract class Collage {
        public abstract nexAssetPackageManager.Asset packageInfo();
        public abstract String id();
        public abstract int getSourceCount();
        public abstract void applyCollage2Project(nexProject project, nexEngine engine, int duration, Context context) throws ExpiredTimeException;
        public abstract List<nexCollageInfo> getCollageInfos();
        /** The slot or title at (x, y) in 0..1 of the layer, or null. */
        public abstract nexCollageInfo getCollageInfos(float x, float y);
        public abstract int getRatioMode();
        public abstract float getRatio();
        public abstract int getDuration();
        public abstract int getEditTime();
        public abstract CollageType getType();
    }

    private static nexCollageManager sInstance;
    private final List<Collage> collages = new ArrayList<Collage>();

    public static synchronized nexCollageManager getCollageManager(Context appContext, Context resContext) {
        if (sInstance == null)
            sInstance = new nexCollageManager();
        return sInstance;
    }

    public void loadCollage() {
    }

    public List<Collage> getCollages() {
        return new ArrayList<Collage>(collages);
    }

    public List<Collage> getCollages(String assetId) {
        List<Collage> list = new ArrayList<Collage>();
        for (Collage c : collages)
            if (assetId != null && assetId.equals(c.packageInfo().assetId()))
                list.add(c);
        return list;
    }
}
