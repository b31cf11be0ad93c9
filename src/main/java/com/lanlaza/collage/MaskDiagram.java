/*
 * Contract for an editable mask shape. It covers the shape's translate, scale and rotation state,
 * and its MaskPoint list, reachable by id, index or touch position. It also covers hit-testing
 * against a view size and building a Path from the points. The kStyle constants are the shape
 * kinds getStyle returns.
 */
package com.lanlaza.collage;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

public interface MaskDiagram {
    public static final int kStyle_FreeNLineTo = 0;
    public static final int kStyle_Oval = 1;
    public static final int kStyle_Preset = 2;
    public static final int kStyle_Triangle = 3;
    public static final int kStyle_Rect = 4;
    public static final int kStyle_Pentagon = 5;
    public static final int kStyle_Hexagon = 6;
    public static final int kStyle_Image = 1000;
    public static final int kStyle_RoundBox = 2000;

    @Deprecated
    public static final int kStyle_Free = 9001;
    @Deprecated
    public static final int kStyle_LineTo = 9000;

    void setDiagram(MaskDiagram maskPath);
    float getTranslateX();
    float getTranslateY();
    void setTranslateX(float dx);
    void setTranslateY(float dy);

    void setScale(float s);
    float getScaleX();
    float getScaleY();
    void setScaleX(float sx);
    void setScaleY(float sy);
    float getRotateDegree();
    void setRotateDegree(float degree);
    void setTranslateX(float dx, float dy);

    /**
     * getPoint(long) and getPoint(int) are overloads. A plain int argument selects the index
     * version, so pass a long such as 5L to look up by id.
     */
    MaskPoint getPoint(long id);
    MaskPoint getPoint(int index);
    List<MaskPoint> getPoints();
    int getPointCount();

    void setPointPosition(MaskPoint point, float x, float y);

    boolean getBound(RectF rectf);
    boolean hit(float x, float y, int width, int height);
    void reset();
    void setViewSize(int width, int height);
    MaskPoint getPoint(float x, float y, int width, int height, int handleRadius);
    Path getPath();
    Path getPath(int width, int height);
    int getStyle();
}
