/*
 * Describes what can be read and changed on one collage frame. This covers its identity and
 * stacking order, the placed Source, and color adjustments by LUT index, brightness, contrast and
 * saturation. It also covers geometry by scale, flip, rotation, translation and position. The
 * color setters return a boolean result, while the geometry setters return nothing.
 */
package com.lanlaza.collage;

import android.graphics.RectF;

public interface FrameEdit {

    long getId();
    int getOrder();

    void setSource(Source source);
    Source getSource();
    /**
     * Fills the FrameFormat passed in instead of returning one.
     */
    void getLayoutFormat(LayoutFormat.FrameFormat frameFormat);
    int getBGColor();
    int getLut();
    void setLut(int lutIndex);
    int getSaturation();
    int getBrightness();
    int getContrast();
    boolean setBrightness(int v);
    boolean setContrast(int v);

    @Deprecated
    int getHue();

    @Deprecated
    boolean setHue(int v);

    boolean setSaturation(int v);
    float getScaleX();
    float getScaleY();
    boolean isFlipHorizontal();
    boolean isFlipVertical();
    void flipHorizontal(boolean active);
    void flipVertical(boolean active);
    float getRotate();
    float getTranslateX();
    float getTranslateY();



    void setOrder(int order);
    void setTranslate(float x, float y);
    void setRotate(float degree);
    void setScale(float x, float y);
    void setBGColor(int color);
    float getCombineRotateDegree();
    RectF getPosition();

}
