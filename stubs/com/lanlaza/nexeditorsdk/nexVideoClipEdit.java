// Stand-in for the video-engine SDK's nexVideoClipEdit: a clip's speed (percent) and trim range.
package com.lanlaza.nexeditorsdk;

public class nexVideoClipEdit {
    private final nexClip clip;
    private int speed = 100;
    private int startTrim;
    private int endTrim = -1;

    nexVideoClipEdit(nexClip clip) {
        this.clip = clip;
    }

    public int getSpeedControl() {
        return speed;
    }

    public void setSpeedControl(int speed) {
        this.speed = speed;
    }

    public void setTrim(int startMs, int endMs) {
        startTrim = startMs;
        endTrim = endMs;
    }

    public int getStartTrimTime() {
        return startTrim;
    }

    /** Until a trim is set the clip runs to its end. */
    public int getEndTrimTime() {
        return endTrim < 0 ? clip.getTotalTime() : endTrim;
    }
}
