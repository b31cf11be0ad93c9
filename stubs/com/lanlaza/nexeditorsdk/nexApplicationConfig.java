// Stand-in for the video-engine SDK's nexApplicationConfig: holds the app-wide settings it is given and hands the application context to the engine singleton; no native engine.
package com.lanlaza.nexeditorsdk;

import android.content.Context;

import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

public class nexApplicationConfig {
    public static final String letterbox_effect_black = "letterbox_effect_black";

    private static Context appContext;
    private static String workspace;
    private static String letterboxEffect;
    /** The engine starts at 16:9. */
    private static nexAspectProfile aspectProfile = new nexAspectProfile(1280, 720);
    private static int overlayCoordinateMode = 1;

    public static void createApp(Context context) {
        appContext = context.getApplicationContext();
        KineMasterSingleTon.create(context);
    }

    public static void init(Context context, String workspaceName) {
        appContext = context.getApplicationContext();
        workspace = workspaceName;
    }

    public static void setDefaultLetterboxEffect(String effect) {
        letterboxEffect = effect;
    }

    /** Frees the native engine; the stand-in has none, and keeps the context for reading clips. */
    public static void releaseApp() {
    }

    static Context getContext() {
        return appContext;
    }

    public static void releaseNativeEngine() {
    }

    public static void setAspectProfile(nexAspectProfile profile) {
        aspectProfile = profile;
    }

    public static nexAspectProfile getAspectProfile() {
        return aspectProfile;
    }

    /**
     * Aspect modes: 1 16:9, 2 1:1, 3 9:16, 4 2:1, 5 1:2, 6 4:3, 7 3:4. The profile follows the mode.
     */
    public static void setAspectMode(int mode) {
        int[][] sizes = {{1280, 720}, {1280, 720}, {1080, 1080}, {720, 1280}, {1440, 720}, {720, 1440}, {960, 720}, {720, 960}};
        int[] size = mode > 0 && mode < sizes.length ? sizes[mode] : sizes[1];
        aspectProfile = new nexAspectProfile(size[0], size[1], 0);
    }

    public static int getOverlayCoordinateMode() {
        return overlayCoordinateMode;
    }

    /**
     * Width over height of the current profile, 16:9 without one.
     */
    public static float getAspectRatio() {
        if (aspectProfile == null || aspectProfile.getHeight() == 0)
            return 16f / 9f;
        return (float) aspectProfile.getWidth() / aspectProfile.getHeight();
    }
}
