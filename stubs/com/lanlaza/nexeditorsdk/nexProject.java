// Stand-in for the video-engine SDK's nexProject: a list of clips laid end to end, overlays and a music path.
package com.lanlaza.nexeditorsdk;

import java.util.ArrayList;
import java.util.List;

public class nexProject {
    private final List<nexClip> clips = new ArrayList<>();
    private final List<nexOverlayItem> overlays = new ArrayList<>();
    private String backgroundMusicPath;

    public boolean add(nexClip clip) {
        return clips.add(clip);
    }

    public boolean remove(nexClip clip) {
        return clips.remove(clip);
    }

    public void allClear(boolean primary) {
        clips.clear();
    }

    /**
     * Puts clip where old was (a null clip removes old); a clip with no old one is added at the end.
     */
    void replace(nexClip old, nexClip clip) {
        int i = old == null ? -1 : clips.indexOf(old);
        if (i < 0) {
            if (clip != null) clips.add(clip);
        } else if (clip == null) {
            clips.remove(i);
        } else {
            clips.set(i, clip);
        }
    }

    public nexClip getClip(int index, boolean primary) {
        return index >= 0 && index < clips.size() ? clips.get(index) : null;
    }

    public int getTotalClipCount(boolean primary) {
        return clips.size();
    }

    /** Lays the clips end to end: each lasts its trimmed length at its speed. */
    public int getTotalTime() {
        int t = 0;
        for (nexClip c : clips) {
            int start = t;
            nexVideoClipEdit e = c.getVideoClipEdit();
            t += (int) ((e.getEndTrimTime() - e.getStartTrimTime()) * 100L / e.getSpeedControl());
            c.setProjectTime(start, t);
        }
        return t;
    }

    public int getClipPosition(int timeMs) {
        getTotalTime();
        for (int i = 0; i < clips.size(); i++) {
            nexClip c = clips.get(i);
            if (timeMs >= c.getProjectStartTime() && timeMs < c.getProjectEndTime()) return i;
        }
        return -1;
    }

    public int getProjectTime2ClipTimePosition(int clipIdx, int projectTimeMs) {
        nexClip c = getClip(clipIdx, true);
        if (c == null) return 0;
        getTotalTime();
        nexVideoClipEdit e = c.getVideoClipEdit();
        return e.getStartTrimTime() + (int) ((projectTimeMs - c.getProjectStartTime()) * (long) e.getSpeedControl() / 100);
    }

    public String getBackgroundMusicPath() {
        return backgroundMusicPath;
    }

    public void setBackgroundMusicPath(String path) {
        backgroundMusicPath = path;
    }

    public boolean addOverlay(nexOverlayItem item) {
        return overlays.add(item);
    }

    public boolean removeOverlay(int id) {
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).getId() == id) {
                overlays.remove(i);
                return true;
            }
        }
        return false;
    }
}
