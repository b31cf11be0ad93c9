// Stand-in for the video-engine SDK's nexAspectProfile: a width and height.
package com.lanlaza.nexeditorsdk;

public class nexAspectProfile {
    private final int width;
    private final int height;

    public nexAspectProfile(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * mode is the engine's scaling mode, which the stand-in does not use.
     */
    public nexAspectProfile(int width, int height, int mode) {
        this(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
