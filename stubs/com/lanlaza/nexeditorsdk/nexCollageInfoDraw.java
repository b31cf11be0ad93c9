// Stand-in for the SDK's collage draw slot: the clip it shows and that clip's placement.
package com.lanlaza.nexeditorsdk;

public interface nexCollageInfoDraw extends nexCollageInfo {
    nexClip getBindSource();
    void changeSource(nexClip clip);
    /** Bit 1 horizontal, bit 2 vertical. */
    void setFlip(int flip);
    void setLutFromLutMan(int lutId);
    int getLutFromLutMan();
    /** dx, dy in view pixels of a view of the given size. */
    void setTranslate(int dx, int dy, int viewWidth, int viewHeight);
    /** mode 1 starts a turn, 0 continues it, 2 ends it. */
    void setRotate(int mode, int degree);
    float getRotate();
    void setScale(float scale);
}
