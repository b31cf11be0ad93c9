// Stand-in for the video-engine SDK's nexCrop: remembers the crop mode it is given.
package com.lanlaza.nexeditorsdk;

public class nexCrop {
    public enum CropMode { FIT }

    private CropMode mode;
    private boolean faceDetect;

    public void randomizeStartEndPosition(boolean faceDetect, CropMode mode) {
        this.faceDetect = faceDetect;
        this.mode = mode;
    }
}
