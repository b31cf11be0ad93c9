// Stand-in for the engine's face detector: there is no detector here, so no face is ever found.
package com.lanlaza.kminternal.kinemaster.utils.facedetect;

import android.content.Context;
import android.graphics.RectF;

import com.lanlaza.nexeditorsdk.module.nexFaceDetectionProvider;

import java.util.HashMap;
import java.util.Map;

public class FaceInfo {
    private static nexFaceDetectionProvider sFaceModule;
    private static final Map<String, FaceInfo> sCache = new HashMap<String, FaceInfo>();

    private final RectF bounds = new RectF();

    public FaceInfo(String path, boolean useFilter, Context context) {
        synchronized (sCache) {
            sCache.put(path, this);
        }
    }

    public static void setFaceModule(nexFaceDetectionProvider module) {
        sFaceModule = module;
    }

    public static nexFaceDetectionProvider getFaceModule() {
        return sFaceModule;
    }

    /**
     * The info made earlier for the path, or null.
     */
    public static FaceInfo getFaceInfo(String path) {
        synchronized (sCache) {
            return sCache.get(path);
        }
    }

    /**
     * An empty rect: no face.
     */
    public void getBounds(RectF rect) {
        rect.set(bounds);
    }
}
