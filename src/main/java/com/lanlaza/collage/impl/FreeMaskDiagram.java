/*
 * Keeps a mask outline as an ordered list of MaskPoints in normalized coordinates, meaning
 * fractions of width and height. From these it builds an android Path at a given pixel size.
 * Scale, translate and rotate move the points themselves around the center of their unit-size
 * bounds, while the scaleX, scaleY, translate and rotate fields record the running totals. Every
 * mutation sets the update flag, and getPath() clears it when it rebuilds the cached path at
 * viewWidth by viewHeight. getInstance builds a subclass from a style or from saved points, and
 * getLayoutFormat and saveDataFormat write the points back out.
 */
package com.lanlaza.collage.impl;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.MaskDiagram;
import com.lanlaza.collage.MaskPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FreeMaskDiagram implements MaskDiagram{
    private static final String LOG_TAG = "FreeMaskDiagram";

    /**
     * Cached path at the view size, rebuilt by getPath() only while update is set.
     */
    protected Path mPath;
    protected RectF bound;
    /**
     * Dirty flag; any change to the points or the view size must set it, or getPath() returns a
     * stale path.
     */
    protected boolean update;
    /**
     * Matrix and two-float buffer reused by every transform so that no objects are allocated per
     * point.
     */
    protected Matrix transformM;
    protected float[] map2P = new float[]{0f, 0f};
    /**
     * Path order follows list order, and coordinates are fractions of the view size.
     */
    protected List<MaskPoint> points = new ArrayList<MaskPoint>();
    protected float translateX;
    protected float translateY;
    /**
     * Running scale totals; the scale setters divide the new value by these to get the step to
     * apply.
     */
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;
    protected float rotate = 0f;
    protected int style = 0;
    /**
     * Starts at 1, so until setViewSize is called getPath() yields a unit-size path.
     */
    protected int viewWidth = 1;
    protected int viewHeight = 1;

    /**
     * Leaves style at 0, for subclasses that assign their own style.
     */
    protected FreeMaskDiagram() {
        this.mPath = new Path();
        this.bound = new RectF();
        this.update = true;
        this.transformM = new Matrix();
    }

    public FreeMaskDiagram(int mask_style) {
        this.style = mask_style;
        this.mPath = new Path();
        this.bound = new RectF();
        this.update = true;
        this.transformM = new Matrix();
    }

    /**
     * Adds the caller's MaskPoint references, not copies, so later transforms move the caller's
     * objects too.
     */
    public void setPoints(Collection<? extends MaskPoint> points) {
        this.points.clear();
        this.points.addAll(points);
        this.update = true;
    }

    /**
     * Oval and round-box styles get their own subclasses, the four polygon styles share
     * PolyGonMaskDiagram, and any other value becomes a free mask that keeps that style number.
     */
    public static MaskDiagram getInstance(int style) {
        switch (style) {
            case kStyle_Oval:
                return new OvalMaskDiagram();
            case kStyle_RoundBox:
                return new RoundBoxMaskDiagram();
            case kStyle_Triangle:
            case kStyle_Rect:
            case kStyle_Pentagon:
            case kStyle_Hexagon:
                return new PolyGonMaskDiagram(style);
            default:
                return new FreeMaskDiagram(style);
        }
    }

    /**
     * Returns null for a null or empty point list. Otherwise the saved points replace the default
     * points the chosen subclass created in its constructor.
     */
    public static MaskDiagram getInstance(SaveDataFormat.FrameOf format) {
        if (format.maskPoints == null)
            return null;
        if (format.maskPoints.size() == 0)
            return null;
        List<MaskPoint> points = new ArrayList<MaskPoint>();
        for (SaveDataFormat.PolyPointOf p : format.maskPoints) {
            points.add(new MaskPoint(p.x, p.y, p.fixPoint, p.method));
        }
        MaskDiagram msk = FreeMaskDiagram.getInstance(format.maskStyle);
        ((FreeMaskDiagram)msk).setPoints(points);
        return msk;
    }

    /**
     * Copies style and point references from msk and discards the cached path. The running scale,
     * translate and rotate totals are kept.
     */
    @Override
    public void setDiagram(MaskDiagram msk) {
        this.style = msk.getStyle();
        this.mPath = new Path();
        this.bound = new RectF();
        this.update = true;
        this.transformM = new Matrix();
        this.points.clear();
        this.points.addAll(msk.getPoints());
    }

    /**
     * Subclasses override this to refill their default points after the list is cleared.
     */
    @Override
    public void reset() {
        points.clear();
        update = true;
    }

    @Override
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        update = true;
    }

    /**
     * Lazily rebuilds the cached path and its bounds the first time it is called after any change.
     */
    @Override
    public Path getPath() {
        if(update)
        {
            update = false;
            mPath.reset();
            this.getPath(mPath, viewWidth, viewHeight);
            mPath.computeBounds(bound, true);

        }
        return mPath;
    }

    // method 0: move, 1: quadratic curve to the midpoint, 2: line
    void getPath(Path path, int w, int h) {
        // The previous point is tracked for every method, including moveTo, because the quadratic
        // branch needs it. A point whose method matches none of the three handled cases adds
        // nothing to the path, but it still becomes the previous point.
        float prev_x = 0;
        float prev_y = 0;
        for (MaskPoint p : this.points) {
            if (p.getMethod() == MaskPoint.kMethod_moveTo) {
                path.moveTo(p.x * w, p.y * h);
            } else if (p.getMethod() == MaskPoint.kMethod_quadTo) {
                // Curves toward the previous point and ends halfway to this one. For example,
                // previous (0.2,0.2) and current (0.6,0.4) at 100 by 100 give control (20,20) and
                // end (40,30).
                path.quadTo(prev_x*w, prev_y*h, (p.x + prev_x)*w / 2, (p.y + prev_y)*h / 2);
            } else if (p.getMethod() == MaskPoint.kMethod_lineTo) {
                path.lineTo(p.x * w, p.y * h);
            } else if (p.getMethod() == MaskPoint.kMethod_ArcTo) {

            }
            prev_x = p.x;
            prev_y = p.y;
        }
        path.close();
    }

    /**
     * Builds a fresh path and leaves the cache and the update flag alone.
     */
    @Override
    public Path getPath(int w, int h) {
        Path path = new Path();
        this.getPath(path, w, h);
        return path;

    }

    @Override
    public int getStyle() {
        return style;
    }

    @Override
    public int getPointCount() {
        return this.points.size();
    }

    /**
     * Returns null for an index at or past the end, while a negative index throws from List.get.
     */
    @Override
    public MaskPoint getPoint(int index) {
        if (this.points.size() <= index)
            return null;
        return this.points.get(index);
    }

    /**
     * Linear search by id; the first match wins.
     */
    @Override
    public MaskPoint getPoint(long id) {
        for (MaskPoint p : points) {
            if (p.getId() == id)
                return p;
        }

        return null;
    }

    /**
     * Fixed points can never be picked, and the first hit in list order wins.
     */
    protected MaskPoint getPointInternal(float x, float y, int size, int width, int height) {
        for (MaskPoint p : this.points) {
            if (!p.isFixPoint() && p.hit(x, y, size, width, height)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public MaskPoint getPoint(float x, float y, int size, int width, int height) {
        // For style 9001, no point is ever returned.
        if (style == 9001)
            return null;
        return getPointInternal(x, y, size, width, height);
    }

    /**
     * Returns the live list; edits made through it do not set update.
     */
    @Override
    public List<MaskPoint> getPoints() {
        return points;
    }

    /**
     * x and y are fractions, scaled to pixels before the test. For example, x 0.5 with width 400
     * tests column 200. The region is clipped to the path bounds truncated to ints.
     */
    @Override
    public boolean hit(float x, float y, int width, int height) {
        Path path = getPath(width, height);
        Region reg = new Region();
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        reg.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        return reg.contains((int) (x * width), (int) (y * height));

    }

    @Override
    public void setScaleX(float scale) {

        // Applies only the ratio between the new scale and the stored one. For example, a stored 2
        // and a new 3 give 1.5. A scale of 0 collapses the points, and the next call divides by
        // that 0.
        float sx = scale / this.scaleX;

        Path path = new Path();
        // Bounds are taken at unit size, so the pivot is in the same normalized space as the
        // points.
        this.getPath(path, 1, 1);
        RectF rc = new RectF();
        path.computeBounds(rc, true);
        transformM.reset();
        transformM.setScale(sx, 1.0f, rc.centerX(), rc.centerY());
        for (MaskPoint p : this.points) {
            map2P[0] = p.x;
            map2P[1] = p.y;
            transformM.mapPoints(map2P);
            p.x = map2P[0];
            p.y = map2P[1];
        }

        this.scaleX = scale;
        update = true;
    }

    @Override
    public void setScaleY(float scale) {
        float sy = scale / this.scaleY;
        Path path = new Path();
        this.getPath(path, 1, 1);
        RectF rc = new RectF();
        path.computeBounds(rc, true);

        transformM.reset();
        transformM.setScale(1.0f, sy, rc.centerX(), rc.centerY());

        for (MaskPoint p : this.points) {
            map2P[0] = p.x;
            map2P[1] = p.y;
            transformM.mapPoints(map2P);
            p.x = map2P[0];
            p.y = map2P[1];
        }
        this.scaleY = scale;
        update = true;
    }

    @Override
    public void setScale(float scale) {
        float sx = scale / this.scaleX;
        float sy = scale / this.scaleY;
        Path path = new Path();
        this.getPath(path, 1, 1);
        RectF rc = new RectF();
        path.computeBounds(rc, true);

        transformM.reset();
        transformM.setScale(sx, sy, rc.centerX(), rc.centerY());

        for (MaskPoint p : this.points) {
            map2P[0] = p.x;
            map2P[1] = p.y;
            transformM.mapPoints(map2P);
            p.x = map2P[0];
            p.y = map2P[1];
        }

        this.scaleX = scale;
        this.scaleY = scale;
        update = true;
    }

    /**
     * Despite its name, this overload moves both axes, with offsets in normalized units.
     */
    @Override
    public void setTranslateX(float offsetX, float offsetY) {
        for (MaskPoint p : this.points) {
            p.x += offsetX;
            p.y += offsetY;
        }
        this.translateX += offsetX;
        this.translateY += offsetY;
        update = true;
    }

    @Override
    public void setTranslateX(float offsetX) {
        for (MaskPoint p : this.points) {
            p.x += offsetX;
        }
        this.translateX += offsetX;
        update = true;
    }

    @Override
    public void setTranslateY(float offsetY) {
        for (MaskPoint p : this.points) {
            p.y += offsetY;
        }
        this.translateY += offsetY;
        update = true;
    }

    /**
     * degree is relative and is applied on top of the current rotation. A negative value gets 360
     * added once, so -90 becomes 270 but -450 becomes -90, and 450 becomes 90.
     */
    @Override
    public void setRotateDegree(float degree) {
        if (degree < 0)
            degree += 360;
        else if (degree > 360)
            degree = degree % 360;
        Path path = new Path();
        this.getPath(path, 1, 1);
        RectF rc = new RectF();
        path.computeBounds(rc, true);

        transformM.reset();
        transformM.setRotate(degree, rc.centerX(), rc.centerY());
        for (MaskPoint p : this.points) {
            map2P[0] = p.x;
            map2P[1] = p.y;
            transformM.mapPoints(map2P);
            p.x = map2P[0];
            p.y = map2P[1];
        }
        // Wraps the running total once in each direction; for example, 300 plus 90 gives 30.
        this.rotate += degree;
        if (this.rotate >= 360)
            this.rotate -= 360;
        if (this.rotate < 0)
            this.rotate += 360;
        update = true;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    @Override
    public float getTranslateX() {
        return translateX;
    }

    @Override
    public float getTranslateY() {
        return translateY;
    }

    @Override
    public float getRotateDegree() {
        return rotate;
    }

    /**
     * Always returns true, with rect filled in normalized coordinates.
     */
    @Override
    public boolean getBound(RectF rect) {
        Path path = this.getPath(1, 1);
        path.computeBounds(rect, true);
        return true;
    }

    @Override
    public void setPointPosition(MaskPoint point, float x, float y) {
        // Points not in the list, as judged by contains, are ignored.
        if (!this.points.contains(point))
            return;
        point.x = x;
        point.y = y;
        update = true;
    }

    /**
     * Writes every point, with its id narrowed to int. The style is not written here.
     */
    void getLayoutFormat(LayoutFormat.FrameFormat format) {
        if (format.maskPoints != null)
            format.maskPoints.clear();
        else
            format.maskPoints = new ArrayList<LayoutFormat.PolyPointFormat>();
        for (MaskPoint p : points) {
            LayoutFormat.PolyPointFormat polyPoint = new LayoutFormat.PolyPointFormat();
            polyPoint.id = (int)p.getId();
            polyPoint.x = p.x;
            polyPoint.y = p.y;
            polyPoint.fixPoint = p.isFixPoint();
            polyPoint.method = p.getMethod();
            format.maskPoints.add(polyPoint);
        }
    }

    void saveDataFormat(SaveDataFormat.FrameOf frame) {
        if (frame.maskPoints != null)
            frame.maskPoints.clear();
        else
            frame.maskPoints = new ArrayList<SaveDataFormat.PolyPointOf>();
        for (MaskPoint p : points) {
            SaveDataFormat.PolyPointOf polyPoint = new SaveDataFormat.PolyPointOf();
            polyPoint.id = (int)p.getId();
            polyPoint.x = p.x;
            polyPoint.y = p.y;
            polyPoint.fixPoint = p.isFixPoint();
            polyPoint.method = p.getMethod();
            frame.maskPoints.add(polyPoint);
        }
        // The style is saved so that getInstance(FrameOf) can recreate the same subclass.
        frame.maskStyle = this.style;
    }
}
