// Stand-in for the video-engine SDK's nexAspectProfile: a width and height.
package com.lanlaza.nexeditorsdk;

public class nexAspectProfile {
    private final int width;
    private final int height;

    public nexAspectProfile(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
