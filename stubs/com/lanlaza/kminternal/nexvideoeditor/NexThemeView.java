// Stand-in for the engine's preview view: only the aspect ratio it is told to show.
package com.lanlaza.kminternal.nexvideoeditor;

public class NexThemeView {
    private static float sAspectRatio = 16f / 9f;

    public static void setAspectRatio(float aspectRatio) {
        sAspectRatio = aspectRatio;
    }

    public static float getAspectRatio() {
        return sAspectRatio;
    }
}
