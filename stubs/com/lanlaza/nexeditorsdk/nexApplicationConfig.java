// Stand-in for the video-engine SDK's nexApplicationConfig: holds the app-wide settings it is given; no native engine.
package com.lanlaza.nexeditorsdk;

import android.content.Context;

import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

public class nexApplicationConfig {
    public static final String letterbox_effect_black = "letterbox_effect_black";

    private static Context appContext;
    private static String workspace;
    private static String letterboxEffect;
    private static nexAspectProfile aspectProfile;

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
}
