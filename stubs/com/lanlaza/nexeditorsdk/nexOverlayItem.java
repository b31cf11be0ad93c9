// Stand-in for the video-engine SDK's nexOverlayItem: an overlay image placed at a point over a time span.
package com.lanlaza.nexeditorsdk;

public class nexOverlayItem {
    private static int lastId = 0;

    private final int id;
    private final nexOverlayImage image;
    private final int x;
    private final int y;
    private final int startTime;
    private final int endTime;
    private float alpha = 1f;

    public nexOverlayItem(nexOverlayImage image, int x, int y, int startTime, int endTime) {
        this.id = ++lastId;
        this.image = image;
        this.x = x;
        this.y = y;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The stand-in draws no outline, so there is nothing to prepare. */
    public static void getOutLineProperty() {
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getId() {
        return id;
    }
}
