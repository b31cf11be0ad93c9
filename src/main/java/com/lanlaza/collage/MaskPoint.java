/*
 * One vertex of a mask outline: its coordinates, a fix flag and a kMethod code for how the path
 * reaches it. New points take ids from a static counter that starts at 1, so each construction
 * gets the next number in the process. The copy constructor keeps the source's id instead. hit
 * tests a square handle around the point after scaling.
 */
package com.lanlaza.collage;

import android.graphics.PointF;

public class MaskPoint {

    static long s_id = 1;

    long id;
    public float x;
    public float y;
    boolean fixPoint;
    int method;

    public static final int kMethod_moveTo = 0;
    public static final int kMethod_quadTo = 1;
    public static final int kMethod_lineTo = 2;
    public static final int kMethod_ArcTo = 3;
    public static final int kMethod_cubicTo = 4;

    /**
     * Keeps the source id, so the copy and the original share identity.
     */
    MaskPoint(MaskPoint pt) {
        id = pt.id;
        x = pt.x;
        y = pt.y;
        fixPoint = pt.fixPoint;
        method = pt.method;
    }

    public MaskPoint(float x, float y, boolean isFixPoint, int drawMethod) {
        id = s_id++;
        this.x = x;
        this.y = y;
        this.fixPoint = isFixPoint;
        method = drawMethod;
    }

    /**
     * Makes a point that is not fixed and uses lineTo. The drawMethod overload below marks the
     * point fixed instead.
     */
    public MaskPoint(float x, float y) {
        this.id = s_id++;
        this.x = x;
        this.y = y;
        this.fixPoint = false;
        this.method = kMethod_lineTo;
    }

    public MaskPoint(float x, float y, int drawMethod) {
        this.id = s_id++;
        this.x = x;
        this.y = y;
        this.fixPoint = true;
        this.method = drawMethod;
    }

    public long getId() {
        return id;
    }

    public int getMethod() {
        return method;
    }

    public boolean isFixPoint() {
        return fixPoint;
    }

    public PointF getPoint() {
        return new PointF(x, y);
    }

    /**
     * Scales the stored coordinates to view space and tests a square of half-width handleRadius,
     * with strict bounds. With x=0.5 and scaleX=200, px is 100, and with radius 10 only touch x
     * inside (90, 110) hits, so 90 itself misses.
     */
    public boolean hit(float x, float y, float scaleX, float scaleY, int handleRadius) {
        float px = this.x * scaleX;
        float py = this.y * scaleY;
        return px - handleRadius < x && px + handleRadius > x && py - handleRadius < y && py + handleRadius > y;
    }

    @Override
    public String toString() {
        return "MaskPoint{" +
                "id=" + id +
                ", x=" + x +
                ", y=" + y +
                ", fixPoint=" + fixPoint +
                ", method=" + method +
                '}';
    }

    private static final String LOG_TAG = "MaskPoint";
}
