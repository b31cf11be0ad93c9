/*
 * Models one polygonal cell of a collage. Its vertices are shared PolyPoint objects held in 0..1
 * layout coordinates, and the cell carries a source image or video with a user transform, color
 * adjustments, a LUT id and flip bits. The source is rendered clipped to the polygon either onto
 * an Android Canvas (save and thumbnail output) or through a LayerRenderer by first drawing the
 * polygon into its mask target. Touch input changes translation, scale and rotation, is optionally
 * clamped by a TransformRect so the source keeps covering the cell, and is reported to a listener
 * when the gesture ends. Setting or swapping a source, or a size change, only raises the
 * resetSource flag; the next call to OnDrawLayerRenderer or OnDrawEditModeLayerRenderer consumes
 * it to choose a load size and an initial fit. The polygon's bounding box and the centred
 * edit-mode outline are cached lazily and rebuilt after their flags are cleared.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.app.common.thememath.NexTheme_Math;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LUTFilterManager;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.collage.utils.TransformRect;
import com.lanlaza.kminternal.kinemaster.config.EditorGlobal;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.List;

public class PolygonFrame implements FrameEdit {
    // 自增的 group id
    private static int s_Id = 1;
    /**
     * Pixel size of the bitmap last loaded for layer rendering, or the video's original size; it
     * feeds TransformRect and the save-time image request width.
     */
    private int applySourceWidth, applySourceHeight;// 当前的 source 选取的width ， height
    /**
     * Requested load box passed to source.getImage; resetSource sets it to half of the layer's
     * long and short sides.
     */
    private int loadBitmapWidth, loadBitmapHeight;// 当前 source 加载 bitmap 的宽高
    /**
     * Fill color used when there is no source or the image fails to load; it is also the paint
     * color for the Canvas paths.
     */
    int ARGBColor;
    /**
     * Touch state: Back after a first finger goes down, Move once it travels past the touch slop,
     * Zoom on a second finger, and None after a finger lifts.
     */
    private TouchMode mode;

    /**
     * User rotation in degrees; touch code keeps it in [0, 360), and the source orientation is
     * added separately by getCombineRotateDegree.
     */
    float rotateDegree = 0.f;
    /**
     * Touch always writes the same value to both axes, so the source scales uniformly.
     */
    float scaleX = 1.f, scaleY = 1.f;

    /**
     * Distance between the first two fingers in view pixels, at pinch start (oldDist) and at the
     * latest move (newDist).
     */
    private float oldDist = 1f;
    private float newDist = 1f;
    /**
     * Rotation and scale captured when the pinch starts; each move applies its change relative to
     * these values rather than accumulating.
     */
    private float baseOrient;// base indicate first touch
    private float baseScale = 1f;
    /**
     * Finger-line angles from LineUtils.rotate at pinch start and at the latest move; their
     * difference is the rotation to add.
     */
    private double oldDegree, newDegree;
    /**
     * Source offset as a fraction of the layer size; for example, 0.1 on a 1000-pixel-wide layer
     * moves the source 100 pixels.
     */
    float translateX, translateY;

    //sourceData
    Source source;
    /**
     * Pending refit request, raised by setSource, swap and OnSizeChanged and consumed once by
     * resetSource().
     */
    private boolean resetSource = false;
    /**
     * Adjustment values kept within -255..255 by their setters; the renderer receives them divided
     * by 255, so the range becomes -1..1.
     */
    private int mBrightness = 0;
    private int mContrast = 0;
    private int mSaturation = 0;
    private int mHue = 0;
    /**
     * When set, OnDrawLayerRenderer applies a fixed darkening color matrix and skips the LUT and
     * the user adjustments.
     */
    boolean darkness = false;

    // transform
    private TransformRect instanceTR = new TransformRect();

    // 多边形的边, 顶点
    private boolean cachePosition = false;
    /**
     * Cached bounding box of the vertices in 0..1 coordinates; it is valid only while
     * cachePosition is true, and onFrameResize clears that flag.
     */
    private RectF positionAABB = new RectF();
    /**
     * Vertices in drawing order; the first one is the base point that getPath starts and ends on.
     */
    List<PolyPoint> points = new ArrayList<PolyPoint>();

    /**
     * Scratch rectangle reused by hitPoint and by the edit-mode guide line, to avoid allocating on
     * each call.
     */
    RectF instanceRect = new RectF();// 方便 new Rect()
    private Paint instancePaint = new Paint();

    /**
     * Raised while a drag (unless onlyMove) or a pinch is active and cleared on ACTION_UP; edit
     * mode draws the source outline only while it is set.
     */
    private boolean showGuideLine = false;

    /**
     * The edit-mode outline list is built once and reused until OnDrawLayerRenderer clears this
     * flag.
     */
    private boolean cacheEditMode = false;
    private List<PointF> cachePointList = new ArrayList<PointF>();

    // 基本的变量
    private float posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0, baseX = 0, baseY = 0;

    /**
     * Zero means no LUT; any other value is looked up through LUTFilterManager.
     */
    private int lutId;
    /**
     * Order value set by setOrder and written into the save data.
     */
    private int priority;

    private OnNotifyCollageLayoutListener listener;
    static final int Inside = 1;
    static final String LOG_TAG = "PPGroup";
    static final int Line = 2;
    static final int Outside = 0;
    static final int Point = 4096;
    int groupId;
    /**
     * Supplies the layer size, frame margin, touch slop and clamp option; the drawing, touch and
     * fit code dereferences it without checks.
     */
    public Config config;

    // constructor
    public PolygonFrame() {
        // The no-argument form leaves config and listener null, so config must be assigned before
        // any drawing, touch or fit method runs.
        groupId = s_Id++;
    }

    /**
     * Keeps the given config and listener and takes the next id, like the no-argument constructor.
     */
    public PolygonFrame(Config cfg, int bgColor, OnNotifyCollageLayoutListener cl) {
        config = cfg;
        groupId = s_Id++;
        this.ARGBColor = bgColor;
        listener = cl;
    }

    // notify changed state (2: move, 3: zoom)
    void notifyEvent(TouchMode tm) {
        // Only Move and Zoom are reported: code 2 carries the translation, and code 3 carries the
        // user rotation (without source orientation), scale and translation. Back and None send
        // nothing.
        if (listener == null)
            return;
        if (tm == TouchMode.Move) {
            listener.onChangedState(groupId, 2, translateX, translateY, 0f, 0f, null);
        } else if (tm == TouchMode.Zoom) {
            listener.onChangedState(groupId, 3, rotateDegree, scaleX, translateX, translateY,
                                    null);
        }

    }

    /**
     * Adds the points in argument order; points already present are skipped by addSubPoint.
     */
    public void addSubPoints(PolyPoint... p) {
        for (int i = 0; i < p.length; i++) {
            Log.d(LOG_TAG, "addSubPoints i=" + i);
            addSubPoint(p[i]);
        }
    }

    /**
     * Duplicates are detected with List.contains, that is, with equals. A new vertex first gets
     * this frame registered on it and is then appended at the end of the ring.
     */
    public void addSubPoint(PolyPoint child) {
        // same one doesn't add.
        if (points.contains(child)) {
            Log.d(LOG_TAG, "addSubPoint exist id=" + child.id);
            return;
        }
        child.addFrame(this);
        points.add(child);
    }

    public int getPolyCount() {
        return points.size();
    }

    /**
     * Throws if no points have been added yet; every path-building and splitting method depends on
     * this point.
     */
    public PolyPoint getBasePoint() {
        return points.get(0);
    }

    /**
     * An index at or past the end gives null; a negative index still throws from List.get.
     */
    public PolyPoint getPoint(int nth) {
        if (nth >= points.size())
            return null;
        return points.get(nth);
    }

    /** x,y -->已被特换为layer 以 0~1 之间的数进行内部运算. */
    public boolean hit(float pointx, float pointy) {
        // Even-odd ray casting: counts the edges whose span straddles the horizontal line through
        // the point and that cross it to the right of the point. For the unit square and the point
        // (0.5, 0.5), only the edge x=1 is counted, so the count is 1 and the point is inside.
        // Horizontal edges have cond1 == cond2 and are never divided by.
        boolean hit = false;
        int crossings = 0;
        for (int i = 0; i < points.size(); i++) {
            int next = (i + 1) % points.size();

            boolean cond1 = (points.get(i).y > pointy);
            boolean cond2 = (points.get(next).y > pointy);

            if (cond1 != cond2) {
                if (pointx < (points.get(next).x - points.get(i).x)
                        * (pointy - points.get(i).y)
                        / (points.get(next).y - points.get(i).y)
                        + points.get(i).x)
                    crossings++;
            }
        }

        if (crossings % 2 > 0)
            hit = true;

        return hit;
    }

    /** 点是否击中 -->转化为狭长的矩形的内含关系 */
    public PolyPoint hitPoint(float pointX, float pointy, float ofs) {
        // Builds a square of half-width ofs around the touch and returns the first vertex in list
        // order that lies inside it; vertices marked fixPoint are never returned.
        instanceRect.set(pointX - ofs, pointy - ofs, pointX + ofs, pointy
                                         + ofs);
        for (PolyPoint p : points) {
            if (!p.fixPoint)
                if (instanceRect.contains(p.x, p.y))
                    return p;
        }
        return null;
    }

    /** 直线的击中 --> 其实就是线段与圆的击中. */
    public static boolean hitLine(float pointx, float pointy, float rd,
                                  float x1, float y1, float x2, float y2) {
        // Compute a, b and c
        float a = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        // Substitutes P1 + u(P2 - P1) into the circle equation to get a u² + b u + c = 0, and
        // reports a hit when a real root lies within the segment's 0..1 range. For the segment
        // (0,0)-(2,0) and a circle at (1,0.5) with radius 1: a=4, b=-4, c=0.25, the discriminant
        // is 12, and u is about 0.93 or 0.07, so it hits.
        float b = 2 * ((x2 - x1) * (x1 - pointx) + (y2 - y1) * (y1 - pointy));
        float c = (x1 - pointx) * (x1 - pointx) + (y1 - pointy)
                  * (y1 - pointy) - rd * rd;
        // Compute discriminant
        float i = b * b - 4 * a * c;
        // No solution
        if (i < 0)
            return false;
        else {
            // Compute the two possible solutions for u
            double u1 = (-b + Math.sqrt(i)) / (2 * a);
            double u2 = (-b - Math.sqrt(i)) / (2 * a);
            // Check possible solutions
            if ((u1 >= 0 && u1 <= 1) || (u2 >= 0 && u2 <= 1))
                return true;
        }
        return false;
    }

    /** 直线转化为两个点. */
    public PolyPoint[] hitLine(float pointx, float pointy, float ofs) {
        // Tests the edges in order, (0,1), (1,2) and so on, and then the closing edge last→0,
        // returning the endpoints of the first one hit. For the closing edge the pair comes back
        // as {first, last}. It needs at least one point.
        PointF p1 = new PointF();
        PointF p2 = new PointF();

        p1.set(points.get(0).x, points.get(0).y);

        for (int i = 1; i < points.size();i++) {
            p2.set(points.get(i).x, points.get(i).y);

            boolean hitResult = hitLine(pointx, pointy, ofs, p1.x, p1.y,
                                        p2.x, p2.y);
            if (hitResult)
                return new PolyPoint[] { points.get(i - 1), points.get(i) };

            p1.set(points.get(i).x,points.get(i).y);
        }
        // post close line.
        p2.set(points.get(0).x, points.get(0).y);

        boolean hitResult = hitLine(pointx, pointy, ofs, p1.x, p1.y,
                                    p2.x, p2.y);
        if (hitResult)
            return new PolyPoint[] { points.get(0),
                                     points.get(points.size() - 1) };
        return null;
    }

    public RectF getAABB() {
        // Returns a copy every time, so callers can change the result without touching the cache.
        if (cachePosition)
            return new RectF(positionAABB);

        // The starting values assume vertices lie within 0..1; with no points, the box stays
        // inverted as (1,1,0,0).
        float left = 1.f, right = 0.f, top = 1.f, bottom = 0.f;
        for (PolyPoint p : points) {
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);
        }
        positionAABB.set(left, top, right, bottom);
        cachePosition = true;

        return new RectF(positionAABB);
    }

    public Rect getAABBCenterReal() {
        // Moves the cell's bounding box so its center sits at the layer center, keeps its size,
        // then converts to layer pixels with truncation. For example, box (0,0,0.5,1) on a
        // 1000×800 layer shifts by +0.25 in x and becomes Rect(250,0,750,800). This matches the
        // layer-centred coordinates given to TransformRect.
        RectF classRF = getAABB();
        float x = 0.5f - classRF.centerX();
        float y = 0.5f - classRF.centerY();
        classRF.left += x;
        classRF.right += x;
        classRF.top += y;
        classRF.bottom += y;
        return new Rect((int) (classRF.left * config.layout.layerWidth),
                                 (int) (classRF.top * config.layout.layerHeight), (int) (classRF.right * config.layout.layerWidth),
                                 (int) (classRF.bottom * config.layout.layerHeight));
    }

    /** 重心点 形心 */
    public PointF getCenter() {
        // Shoelace centroid: each edge adds its cross product to twice the area and weights its
        // endpoint sums by it. For the unit square, the cross products are 0,1,1,0, the area is 1,
        // and cx = 3/(6·1) = 0.5. The winding direction cancels out, but a zero-area polygon
        // divides by zero and yields infinity or NaN.
        PointF c = new PointF();
        // get area of polygon
        double area = 0;
        double cx = 0;
        double cy = 0;
        int numPoints = points.size();

        PointF p1 = new PointF(), p2 = new PointF();
        for (int i = 0; i < numPoints; i++) {
            int next = (i + 1) % numPoints;
            p1.x = points.get(i).x;
            p1.y = points.get(i).y;
            p2.x = points.get(next).x;
            p2.y = points.get(next).y;
            double partValue = (p1.x * p2.y - p2.x * p1.y);
            area = area + partValue;
            cx = cx + (p1.x + p2.x) * partValue;
            cy = cy + (p1.y + p2.y) * partValue;
        }
        area = area / 2;// 由面积的公理得到.
        c.x = (float) (cx * (1 / (6 * area)));
        c.y = (float) (cy * (1 / (6 * area)));

        return c;
    }

    /** 生成 Path( 可以用作路径规划). */
    public Path getPath(float rescaleW, float rescaleH) {
        // Vertices are scaled to the given pixel size and truncated to integers. The path starts
        // at the base point, visits every vertex (including the base again), and ends with a line
        // back to the base to close the outline.
        Point p = new Point();
        Path path = new Path();
        p.x = (int) (getBasePoint().x * rescaleW);
        p.y = (int) (getBasePoint().y * rescaleH);
        path.moveTo(p.x, p.y);

        for (PolyPoint polyPoint : points) {
            p.x = (int) (polyPoint.x * rescaleW);
            p.y = (int) (polyPoint.y * rescaleH);
            path.lineTo(p.x, p.y);
        }

        p.x = (int) (getBasePoint().x * rescaleW);
        p.y = (int) (getBasePoint().y * rescaleH);
        path.lineTo(p.x, p.y);

        return path;
    }

    /**
     * Renders the cell at save size. The path is built in bounds pixels, then shrunk around its
     * own bounds center by (layer − 2·margin)/layer; a 1000-pixel layer with a margin of 10 gives
     * 0.98, which leaves the frame gap. scaleToSave turns the layer-pixel source width into output
     * pixels so the image is requested at about the needed resolution.
     */
    public void drawForUpScaled(Canvas canvas, Rect bounds) {
        // bounds是真实的大小, 要进行放大
        Paint paint = new Paint();
        paint.setColor(ARGBColor);

        float rescaleW = bounds.width();
        float rescaleH = bounds.height();
        float scaleToSave = (float) bounds.width() / (float) config.layout.layerWidth;

        Path path = getPath(rescaleW, rescaleH);
        //math the center
        RectF dst = new RectF();
        path.computeBounds(dst, true);

        Matrix matrixToRight = new Matrix();
        float sX = (float) (config.layout.layerWidth - config.frame.frameMargin * 2) / config.layout.layerWidth;
        float sY = (float) (config.layout.layerHeight - config.frame.frameMargin * 2) / config.layout.layerHeight;
        matrixToRight.postTranslate(bounds.left, bounds.top);
        matrixToRight.setScale(sX, sY, dst.centerX(), dst.centerY());
        path.transform(matrixToRight);

        // The LUT is baked into the bitmap and flips are applied before cropping. The crop gets
        // the translation in bounds pixels and the combined angle, and the result is drawn at the
        // canvas origin with a color filter built from the adjustments, with hue passed as 0. A
        // missing source or a failed load fills the polygon with ARGBColor instead.
        if (source != null) {
            Bitmap src = source.getImage((int) (applySourceWidth * scaleToSave * scaleX), false);

            if (src != null) {
                src = BitmapUtils.flipBitmap(applyLut(src), isFlipVertical(), isFlipHorizontal());
                //crop
                Bitmap dstBitmap = BitmapUtils.cropBitmap(src, path, (int) rescaleW, (int) rescaleH, (int) (translateX * rescaleW), //计算的中心点为目标的释放宽高的同等比例
                                       (int) (translateY * rescaleH), (int) getCombineRotateDegree(),
                                       1f);
                paint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(), getCombinedContrast(), getCombinedSaturation(), 0));
                canvas.drawBitmap(dstBitmap, 0, 0, paint);
            } else
                canvas.drawPath(path, paint);// source 加载损坏, 那显示线条 即可

        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Same geometry as drawForUpScaled, but the image is fetched with getImage's second argument
     * set to true, the LUT is not applied, and scaleX goes to the crop. When thumbnailOrOutOfSave
     * is false, only the colored polygon is drawn.
     */
    public void drawForThumbnail(Canvas canvas, Rect bounds, boolean thumbnailOrOutOfSave) {
        // bounds是真实的大小, 要进行放大
        Paint paint = new Paint();
        paint.setColor(ARGBColor);

        float rescaleW = bounds.width();
        float rescaleH = bounds.height();
        float rescaleX = (float) bounds.width() / (float) config.layout.layerWidth;

        Path path = getPath(rescaleW, rescaleH);//path是相对与整个布局的

        //math the center
        RectF dst = new RectF();
        path.computeBounds(dst, true);

        Matrix matrixToRight = new Matrix();
        float sX = (float) (config.layout.layerWidth - config.frame.frameMargin * 2) / config.layout.layerWidth;
        float sY = (float) (config.layout.layerHeight - config.frame.frameMargin * 2) / config.layout.layerHeight;
        matrixToRight.postTranslate(bounds.left, bounds.top);
        matrixToRight.setScale(sX, sY, dst.centerX(), dst.centerY());
        path.transform(matrixToRight);

        if (thumbnailOrOutOfSave && source != null) {
            Bitmap src = source.getImage((int) (applySourceWidth * rescaleX), true);

            if (src != null) {
                src = BitmapUtils.flipBitmap(src, isFlipVertical(), isFlipHorizontal());
                paint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(), getCombinedContrast(), getCombinedSaturation(), 0));

                //crop
                Bitmap dstBitmap = BitmapUtils.cropBitmap(src, path, (int) rescaleW, (int) rescaleH, (int) (translateX * rescaleW), //计算的中心点为目标的释放宽高的同等比例
                                       (int) (translateY * rescaleH), (int) getCombineRotateDegree(),
                                       scaleX);
                canvas.drawBitmap(dstBitmap, 0, 0, paint);
            } else
                // source 加载损坏, 那显示线条 即可
                canvas.drawPath(path, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Fills the polygon at canvas size, then strokes the same path in white with a width of
     * frameMargin, so the border is centred on the polygon edge.
     */
    public void OnDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(ARGBColor);

        Point p = new Point();
        float rescaleX = canvas.getWidth();
        float rescaleY = canvas.getHeight();
        PointF c = getCenter();
        c.x *= rescaleX;
        c.y *= rescaleY;

        Path path = getPath(rescaleX, rescaleY);
        canvas.drawPath(path, paint);

        // 绘制
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.frame.frameMargin);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    // mask delegate!
    public void OnDrawLayerRenderer(LayerRenderer renderer) {
        // Every exit goes through the matching restore at the end, so transforms and mask state
        // set here do not reach later layers.
        renderer.save();
        Point p = new Point();

        float rescaleX = config.layout.layerWidth;
        float rescaleY = config.layout.layerHeight;
        Path path = getPath(rescaleX, rescaleY);

        // Forces getPointFList to rebuild the edit-mode outline on its next call.
        cacheEditMode = false;

        //center the path to fit the render
        RectF dst = new RectF();
        // dst keeps the path's bounds in layer pixels, while the path itself is shifted so that
        // its top-left corner sits at the origin; drawPolyPathMask receives both.
        path.computeBounds(dst, true);

        Matrix matrixToRight = new Matrix();
        matrixToRight.postTranslate(-dst.left, -dst.top);
        path.transform(matrixToRight);

        // During drag and drop, only the polygon is drawn in black through the mask helper, with
        // no source and no pending reset applied.
        if (dragAndDrop) {
            LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, dst, config.frame.frameMargin, Color.BLACK);
        } else {
            // Applies any pending refit first, so the load and apply sizes read below are current.
            // The polygon is then drawn in white into the Mask target, and the renderer switches
            // back to Normal with the mask enabled for the source drawing that follows.
            resetSource();
            renderer.clearMask();
            //choose target layer stencil
            renderer.setRenderTarget(LayerRenderer.RenderTarget.Mask);//临时的target
            // 可操作的renderer.抠出矩形
            LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, dst,
                    config.frame.frameMargin, Color.WHITE);
            // 重置状态
            renderer.setMaskEnabled(true);
            // 开启 使用 source
            renderer.setRenderTarget(LayerRenderer.RenderTarget.Normal);//临时的target
            // The darkening matrix is set before the transform; when darkness is on, the later LUT
            // and adjustment block is skipped so this matrix stays in effect.
            if (darkness) {
                renderer.setColorMatrix(NexTheme_Math.colorAdjust(-0.1f, -0.3f, -0.5f, 0));
            }
            if (source == null) {//画底色
                renderer.fillRect(ARGBColor, dst.left, dst.top, dst.right, dst.bottom);
            } else {//画图像或者视频
                Log.d(LOG_TAG, "OnLayerRenderer source draw");
                boolean checkImage = true;
                Bitmap bitmap = null;

                // content type 2: 图片, 1: 视频
                if (source.getContentType() == Source.TypeOfImage) {
                    // The third argument is the layer width × height × 4. On failure, checkImage
                    // turns false and the cell falls back to the plain color fill.
                    bitmap = source.getImage(loadBitmapWidth, loadBitmapHeight,
                                             config.layout.layerWidth * config.layout.layerHeight * 4);

                    if (bitmap == null) {
                        checkImage = false;
                    } else {
                        applySourceWidth = bitmap.getWidth();
                        applySourceHeight = bitmap.getHeight();
                    }
                }
                if (checkImage) {
                    // Order matters: the user offset in pixels comes first, then the cell center
                    // is moved to the origin so scale and rotation pivot there, then it is moved
                    // back.
                    renderer.translate(//
                        translateX * config.layout.layerWidth,//
                        translateY * config.layout.layerHeight//
                    );

                    renderer.translate(dst.centerX(), dst.centerY());

                    renderer.scale(//
                        scaleX,//
                        scaleY//
                    );
                    renderer.rotateAroundAxis(//
                        getCombineRotateDegree(), 0, 0, 1);//source提供的朝向+用户直接旋转的角度
                    renderer.translate(dst.centerX() * (-1),//
                                       dst.centerY() * (-1));//移回去,否则左上角显示
                    if (!darkness) {
                        applyLut(renderer);
                        renderer.setColorMatrix(NexTheme_Math.colorAdjust(//
                                             getCombinedBrightness() / 255f,//
                                             getCombinedContrast() / 255f,//
                                             getCombinedSaturation() / 255f,//
                                             getTintColor()));
                    }
                    Log.d(LOG_TAG, "OnLayerRenderer source draw.");
                    // DRAW IMAGE SOURCE HERE:
                    if (source.getContentType() == Source.TypeOfImage) {
                        renderer.drawBitmap(bitmap, dst.centerX(),//
                                            dst.centerY(),//
                                            mFlipMode);
                    } else if (source.getContentType() == Source.TypeOfVideo) {
                        // Before the video's start time, a still frame is drawn and scaled by
                        // originalWidth/bitmap width so it covers the same area as the video
                        // texture. After the start time, the texture for the video layer is drawn
                        // at its original size.
                        if (source.getPlayStartTime() > renderer.getCurrentTime()) {
                            Bitmap b = source.getImage(0, 0, 0);
                            if (b != null) {
                                float scaleW = (float) source.originalWidth() / (float) b.getWidth();
                                renderer.save();
                                renderer.translate(dst.centerX(),//
                                                   dst.centerY());
                                renderer.scale(scaleW, scaleW);
                                renderer.translate(dst.centerX() * (-1),//
                                                   dst.centerY() * (-1));
                                renderer.drawBitmap(b,//
                                                    dst.centerX(),//
                                                    dst.centerY(),//
                                                    mFlipMode);
                                renderer.restore();
                                // 关闭 lut, 如果有的话.
                                renderer.setLUTEnable(false);
                            }
                        } else {
                            renderer.drawDirect(//
                                EditorGlobal.getEditor().getTexNameForVideoLayer(//
                                        renderer.getRenderMode().id, source.getVideoLayerId()), 0,//
                                dst.centerX(),//
                                dst.centerY(),//
                                source.originalWidth(),//
                                source.originalHeight(),//
                                mFlipMode);
                        }
                    }
                } else {
                    renderer.fillRect(ARGBColor, dst.left, dst.top, dst.right, dst.bottom);
                }
            }
        }
        // 关闭 lut, 如果有的话.
        renderer.setLUTEnable(false);

        // 恢复之前保存的.这里要和 save 在一块
        renderer.restore();
    }

    /** layer 映射到 0~1之间. */
    private List<PointF> getPointFList() {
        // Built once per cacheEditMode cycle. The vertices are shifted so their bounding-box
        // center lands on (0.5, 0.5), matching getAABBCenterReal. Vertex moves do not clear this
        // cache; only OnDrawLayerRenderer does.
        if (!cacheEditMode) {// once
            cacheEditMode = true;
            cachePointList.clear();

            Path path = new Path();
            // 此处绘制的是 [0~1] 之间的 点和线
            path.moveTo(getBasePoint().x,//
                        getBasePoint().y);//
            for (PolyPoint p : points)
                path.lineTo(p.x, p.y);

            path.lineTo(getBasePoint().x,//
                        getBasePoint().y);

            RectF dst = new RectF();
            path.computeBounds(dst, true);
            // direction
            float x = 0.5f - dst.centerX();
            float y = 0.5f - dst.centerY();

            // 将多边形平移到中心
            for (PolyPoint p : points) {
                cachePointList.add(new PointF(p.x + x,//
                                              p.y + y));
            }

        }
        return cachePointList;
    }

    /**
     * Edit mode draws the whole source unclipped, transformed around the layer center rather than
     * the cell center, and then overlays the centred polygon outline. source must be non-null here
     * because its content type is read without a check.
     */
    public void OnDrawEditModeLayerRenderer(LayerRenderer renderer) {
        float px = config.layout.layerWidth * 0.5f;
        float py = config.layout.layerHeight * 0.5f;
        resetSource();
        renderer.save();
        {
            renderer.translate(translateX * config.layout.layerWidth, translateY
                               * config.layout.layerHeight);

            renderer.translate(px, py);
            renderer.scale(scaleX, scaleY);
            renderer.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1f);

            renderer.translate(px * (-1), py * (-1));

            Bitmap lutSource = null;
            if (source.getContentType() == Source.TypeOfImage) {
                lutSource = source.getImage(loadBitmapWidth,
                                            loadBitmapHeight, config.layout.layerWidth
                                            * config.layout.layerHeight * 4);
                if (lutSource != null) {
                    applySourceWidth = lutSource.getWidth();
                    applySourceHeight = lutSource.getHeight();
                    applyLut(renderer);
                    renderer.setColorMatrix(NexTheme_Math.colorAdjust(//
                                         getCombinedBrightness() / 255f,//
                                         getCombinedContrast() / 255f,//
                                         getCombinedSaturation() / 255f,//
                                         getTintColor()));
                    renderer.drawBitmap(lutSource, px, py, mFlipMode);
                }
            } else {
                renderer.drawDirect(EditorGlobal.getEditor().getTexNameForVideoLayer(//
                                        renderer.getRenderMode().id, source.getVideoLayerId()), 0, px,//
                                    py,//
                                    source.originalWidth(),//
                                    source.originalHeight(),//
                                    mFlipMode);
            }

            // The rectangle is the loaded source size centred on the pivot and is drawn inside the
            // transformed space, so the guide follows the source's scale and rotation; the halves
            // use integer division.
            if (showGuideLine) {// 绘制导线
                instanceRect.set(//
                    px - applySourceWidth / 2, py - applySourceHeight
                    / 2,//
                    px + applySourceWidth / 2, py + applySourceHeight
                    / 2);
                LayerDrawUtils.getInstance().drawRectGuideLine(renderer,
                        instanceRect, 2, 2);
            }

            // 关闭 lut, 如果有的话.
            renderer.setLUTEnable(false);

        }
        // 恢复之前保存的.这里要和 save 在一块
        renderer.restore();

        // draw Layer Stroke line
        LayerDrawUtils.getInstance().drawStrokeLine(renderer, getPointFList(),//
                config.layout.layerWidth, config.layout.layerHeight, false//
                , true//
                , 0// color setting.
        );

        // Debug-only overlay: the TransformRect margin rectangle in red and its bounding box in
        // green.
        if (Config.Debug.frameEditModeShowAABBRect) {
            renderer.save();
            LayerDrawUtils.getInstance().drawRectOutLine(renderer, instanceTR.marginRect(),
                    0xffff0000, 6, false, false, false, false);//
            LayerDrawUtils.getInstance().drawRectOutLine(renderer, instanceTR.getAABB(), 0xff00ff00,
                    6, false, false, false, false);//
            renderer.restore();
        }
    }

    /** 拖放时 绘制. */
    public void OnDragDrawLayerRenderer(LayerRenderer renderer, float x, float y) {
        // x and y are the drop position as fractions of the layer. mx and my move the cell center
        // under it; for example, a 1000-pixel layer, x=0.3 and a cell center at 600 give mx=-300.
        // The mask and source transform then match OnDrawLayerRenderer, without a pending reset
        // and without darkness.
        renderer.save();
        float rescaleX = config.layout.layerWidth;
        float rescaleY = config.layout.layerHeight;
        Path path = getPath(rescaleX, rescaleY);
        RectF dst = new RectF();
        path.computeBounds(dst, true);
        float mx = x * config.layout.layerWidth - dst.centerX();
        float my = y * config.layout.layerHeight - dst.centerY();
        renderer.translate(mx, my);
        renderer.clearMask();
        // choose target layer stencil
        renderer.setRenderTarget(LayerRenderer.RenderTarget.Mask);
        // 抠图,创建遮罩
        Matrix matrixToRight = new Matrix();
        matrixToRight.postTranslate(-dst.left, -dst.top);
        path.transform(matrixToRight);
        LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, dst,
                config.frame.frameMargin, Color.WHITE);
        // 重置状态
        renderer.setMaskEnabled(true);
        // 开启 使用 source
        renderer.setRenderTarget(LayerRenderer.RenderTarget.Normal);

        renderer.translate(translateX * config.layout.layerWidth, translateY * config.layout.layerHeight);
        renderer.translate(dst.centerX(), dst.centerY());

        renderer.scale(scaleX, scaleY);
        renderer.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
        renderer.translate(dst.centerX() * (-1),//
                           dst.centerY() * (-1));

        if (source == null) {
            renderer.fillRect(ARGBColor, dst.left, dst.top, dst.right, dst.bottom);
        } else {
            if (source.getContentType() == Source.TypeOfImage) {
                Bitmap b = source.getImage(loadBitmapWidth, loadBitmapHeight,
                                           config.layout.layerWidth * config.layout.layerHeight * 4);
                if (b != null) {
                    applyLut(renderer);
                    renderer.setColorMatrix(NexTheme_Math.colorAdjust(//
                                         getCombinedBrightness() / 255f,//
                                         getCombinedContrast() / 255f,//
                                         getCombinedSaturation() / 255f,//
                                         getTintColor()));
                    renderer.drawBitmap(b, dst.centerX(),//
                                        dst.centerY(),//
                                        mFlipMode);
                } else
                    renderer.fillRect(ARGBColor, dst.left, dst.top, dst.right, dst.bottom);
            } else {
                renderer.drawDirect(EditorGlobal.getEditor().getTexNameForVideoLayer(//
                                        renderer.getRenderMode().id,//
                                        source.getVideoLayerId()),//
                                    0,//
                                    dst.centerX(),//
                                    dst.centerY(),//
                                    source.originalWidth(),//
                                    source.originalHeight(),//
                                    mFlipMode);
            }
        }
        // 关闭 lut, 如果有的话.
        renderer.setLUTEnable(false);
        renderer.restore();
    }

    /** Determine the space between the first two fingers. */
    private float spacing(MotionEvent event) {
        // Uses pointers 0 and 1 in view pixels; calling it with fewer than two pointers makes
        // getX(1) fail.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 触摸事件的回调函数. 改变 translate scale, rotate 的值
     * @param v 视图
     * @param event 触摸事件
     * @return 单击抬起时返回 false, 其余返回 true
     */
    public boolean onTouch(View v, MotionEvent event, boolean onlyMove) {
        // Touch positions are turned into fractions of the view, so moving a finger across the
        // whole view changes the translation by 1.0, which is one full layer width.
        boolean result = true;
        final int action = event.getAction();

        // Half the layer size in pixels, passed to TransformRect as the pivot used for clamping.
        int haf_w = config.layout.layerWidth / 2;
        int haf_h = config.layout.layerHeight / 2;

        int w = v.getWidth();
        int h = v.getHeight();
        // 每一层的 0~1
        float layerX = event.getX() / w;
        float layerY = event.getY() / h;

        int mskAction = (action & MotionEvent.ACTION_MASK);
        // A first finger makes the gesture a tap candidate (Back) and records the translation the
        // drag will add its delta to.
        if (mskAction == MotionEvent.ACTION_DOWN) {
            posX1 = layerX;
            posY1 = layerY;
            Log.d(LOG_TAG, "ACTION_DOWN layerX=" + layerX + ",layerY=" + layerY + ", translateX=" + translateX + ", translateY="
                  + translateY);
            baseX = translateX;
            baseY = translateY;
            mode = TouchMode.Back;
        } else if (mskAction == MotionEvent.ACTION_POINTER_DOWN) {
            // Pinch starts only when exactly two fingers are down and onlyMove is false. Scale,
            // rotation, finger spacing and finger angle are captured so each move is computed
            // relative to them.
            if (!onlyMove) {
                Log.d(LOG_TAG, "ACTION_POINTER_DOWN =" + event.getPointerCount());
                if (event.getPointerCount() == 2) {
                    mode = TouchMode.Zoom;
                    newDist = spacing(event);
                    oldDist = spacing(event);
                    baseScale = this.scaleX;
                    baseOrient = this.rotateDegree;
                    showGuideLine = true;
                    instanceTR.setEnv(applySourceWidth, applySourceHeight, haf_w, haf_h, getAABBCenterReal());
                    // ================Rotate
                    oldDegree = LineUtils.rotate(event.getX(0), event.getY(0),//
                                                 event.getX(1),//
                                                 event.getY(1));
                }
            }
        } else if (mskAction == MotionEvent.ACTION_MOVE) {
            posX2 = layerX;
            posY2 = layerY;
            Log.d(LOG_TAG, "ACTION_MOVE =" + event.getPointerCount());
            if (mode == TouchMode.Move) {
                // For example, base 0.1, a down position of 0.4 and a current position of 0.55
                // give 0.25. With fixSourceToFrame set, TransformRect may pull the value back so
                // the source still covers the cell.
                translateX = (baseX + (posX2 - posX1));
                translateY = (baseY + (posY2 - posY1));
                if (config.frame.fixSourceToFrame) {// 回弹到边界
                    instanceTR.setTransform(//
                        getCombineRotateDegree(),//
                        translateX * config.layout.layerWidth, //
                        translateY * config.layout.layerHeight,//
                        scaleX);
                    if (!instanceTR.checkMove()) {
                        translateX = instanceTR.translateX / config.layout.layerWidth;
                        translateY = instanceTR.translateY / config.layout.layerHeight;
                    }
                }
                Log.d(LOG_TAG, "ACTION_MOVE after setTransform translateX=" + translateX);
            } else if (mode == TouchMode.Zoom) {
                if (event.getPointerCount() == 2) {
                    newDist = spacing(event);

                    // The scale follows the ratio of finger distances; for example, base 1.2, a
                    // start spacing of 200 and a current spacing of 300 give 1.8.
                    float tmpXY = baseScale * newDist / oldDist;
                    setScale(tmpXY, tmpXY);
                    if (event.getPointerCount() == 2) {
                        newDegree = LineUtils.rotate(event.getX(0),
                                                     event.getY(0), event.getX(1),
                                                     event.getY(1));
                    } else {
                        newDegree = Math.atan2(event.getY() - h / 2, event.getX() - w / 2) * 180d / Math.PI;
                    }

                    // Wraps into [0, 360): for example, 350 + 30 gives 380, which the modulo turns
                    // into 20, and 10 − 30 gives −20, which becomes 340.
                    rotateDegree = baseOrient + (float) (newDegree - oldDegree);
                    if (rotateDegree < 0)
                        rotateDegree = 360f + rotateDegree;
                    rotateDegree %= (360f);

                    // Scale is corrected before the translation check; both checks use the same
                    // transform passed just before.
                    if (config.frame.fixSourceToFrame) {// 不能放到目标框以内
                        // check two action
                        instanceTR.setTransform(//
                            getCombineRotateDegree(),//
                            translateX * config.layout.layerWidth, //
                            translateY * config.layout.layerHeight,//
                            scaleX);
                        // check scale number and rotate
                        if (!instanceTR.checkScaleNRotate()) {
                            scaleX = scaleY = instanceTR.scale;
                        }
                        if (!instanceTR.checkMove()) {
                            translateX = instanceTR.translateX / config.layout.layerWidth;
                            translateY = instanceTR.translateY / config.layout.layerHeight;
                        }
                    }
                }
            } else if (mode != TouchMode.None) {
                // A Back gesture becomes a drag only once the finger moves past touchSlop divided
                // by the layer size; x uses >= and y uses >. In None mode, for example after a
                // pointer lifts, moves are ignored until the next ACTION_DOWN.
                if (Math.abs(posX2 - posX1) >= (float) config.view.touchSlop / config.layout.layerWidth//
                        || Math.abs(posY2 - posY1) > (float) config.view.touchSlop/ config.layout.layerHeight) {

                    instanceTR.setEnv(applySourceWidth,
                                      applySourceHeight, haf_w, haf_h,
                                      getAABBCenterReal());
                    mode = TouchMode.Move;

                    // 显示导向线
                    if (!onlyMove)
                        showGuideLine = true;

                    translateX = (baseX + (posX2 - posX1));
                    translateY = (baseY + (posY2 - posY1));
                    if (config.frame.fixSourceToFrame) {// 超过边界不能再滑动
                        instanceTR.setTransform(//
                            getCombineRotateDegree(),//
                            translateX * config.layout.layerWidth,//
                            translateY * config.layout.layerHeight,//
                            scaleX);
                        if (!instanceTR.checkMove()) {
                            translateX = instanceTR.translateX
                                         / config.layout.layerWidth;
                            translateY = instanceTR.translateY
                                         / config.layout.layerHeight;
                        }
                    }
                }
            }
        } else if (mskAction == MotionEvent.ACTION_UP) {
            // Hides the guide, reports Move or Zoom results, and returns false only when the
            // finger never left Back mode, that is, on a tap.
            Log.d(LOG_TAG, "ACTION_UP =" + event.getPointerCount());

            showGuideLine = false;
            if (listener != null) {
                notifyEvent(mode);
            }
            if (mode == TouchMode.Back) {
                mode = TouchMode.None;
                result = false;
            } else
                mode = TouchMode.None;

        } else if (mskAction == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one finger of a pinch reports the state and sets mode to None, so the
            // remaining finger does not drag the source.
            if (!onlyMove) {
                if (listener != null) {
                    notifyEvent(mode);
                }

                Log.d(LOG_TAG, "ACTION_POINTER_UP =" + event.getPointerCount());
                mode = TouchMode.None;
            }
        }
        return result;

    }

    public void setDragAndDrop(boolean f) {
        dragAndDrop = f;
    }

    /**
     * When true, OnDrawLayerRenderer draws only a black polygon mask and skips the source
     * entirely.
     */
    boolean dragAndDrop;

    public void setDarkness(boolean f) {
        darkness = f;
    }

    public boolean swap(PolygonFrame p) {
        // Swapping a frame with itself does nothing and returns false.
        if (this == p)
            return false;
        //1.source exchange
        Source mSourceOf = this.source;
        int mARGBColor = this.ARGBColor;
        this.source = p.source;
        p.source = mSourceOf;
        //2.original setting
        this.ARGBColor = p.ARGBColor;
        p.ARGBColor = mARGBColor;
        float rD = this.rotateDegree;
        float sx = this.scaleX;
        float sy = this.scaleY;
        int l = this.lutId;
        int brightness = this.mBrightness;
        int saturation = this.mSaturation;
        int contrast = this.mContrast;
        int lWidth = this.loadBitmapWidth;
        int lHeight = this.loadBitmapHeight;
        int aWidth = this.applySourceWidth;
        int aHeight = this.applySourceHeight;
        //3.exchange
        this.rotateDegree = p.rotateDegree;
        this.scaleX = p.scaleX;
        this.scaleY = p.scaleY;
        translateX = translateY = 0;
        this.lutId = p.lutId;
        this.mBrightness = p.mBrightness;
        this.mSaturation = p.mSaturation;
        this.mContrast = p.mContrast;

        this.loadBitmapWidth = p.loadBitmapWidth;
        this.loadBitmapHeight = p.loadBitmapHeight;
        this.applySourceWidth = p.applySourceWidth;
        this.applySourceHeight = p.applySourceHeight;

        //4.
        p.rotateDegree = rD;
        p.scaleX = sx;
        p.scaleY = sy;
        p.translateX = p.translateY = 0;
        p.lutId = l;
        p.mBrightness = brightness;
        p.mSaturation = saturation;
        p.mContrast = contrast;

        p.loadBitmapWidth = lWidth;
        p.loadBitmapHeight = lHeight;
        p.applySourceWidth = aWidth;
        p.applySourceHeight = aHeight;
        //5.reset flag
        this.resetSource = true;
        p.resetSource = true;
        return true;
    }

    @Override
    public RectF getPosition() {
        // Returns a copy of the cached 0..1 bounding box.
        return getAABB(); // forward.
    }

    @Override
    public long getId() {
        return groupId;
    }

    @Override
    public void setSource(Source s) {
        // The comparison is by reference: a different source clears the transform and requests a
        // refit, while setting the same instance again keeps the current transform.
        if (source != s) {
            resetSource = true;
            translateX = translateY = 0f;
            rotateDegree = 0.0f;
            scaleX = scaleY = 1.0f;
        }
        source = s;
    }

    public void OnSizeChanged(int layerWidth, int layerHeight, int viewWidth, int viewHeight,
                              boolean mayTriggerReselectBitmap) {
        // Only raises the refit flag; the next layer render then reloads the image at a size
        // derived from the current layout.
        if (mayTriggerReselectBitmap == true)
            this.resetSource = true;
    }

    // 当透支给source时，要将之前 的重置
    private void resetSource() {
        // The flag is cleared before loading, so a failed image load returns without retrying
        // until something raises the flag again.
        if (resetSource) {
            resetSource = false;
            if (source == null) {
                translateX = 0;
                translateY = 0;
                rotateDegree = 0f;
                scaleX = scaleY = 1.0f;
                return;
            }

            // maxPt and minPt are the layer's longer and shorter sides, swapped for a portrait
            // source so the load box matches its shape. For example, a 1200×800 layer and a
            // 3000×4000 source give a 400×600 load box.
            int maxPt = config.layout.layerWidth < config.layout.layerHeight ? config.layout.layerHeight
                        : config.layout.layerWidth;
            int minPt = config.layout.layerWidth < config.layout.layerHeight ? config.layout.layerWidth
                        : config.layout.layerHeight;

            // rotate
            if (source.originalHeight() > source.originalWidth()) {
                int tmp = maxPt;
                maxPt = minPt;
                minPt = tmp;
            }
            // BITMAP
            if (source.getContentType() == Source.TypeOfImage) {
                int loadWidth = maxPt / 2;
                int loadHeight = minPt / 2;
                Bitmap bitmap = source.getImage(//
                                    loadWidth, loadHeight, config.layout.layerWidth
                                    * config.layout.layerHeight * 4);
                if (bitmap == null) {
                    return;
                }
                loadBitmapWidth = loadWidth;
                loadBitmapHeight = loadHeight;
                int width = bitmap.getWidth();
                applySourceWidth = width;
                int height = bitmap.getHeight();
                applySourceHeight = height;

                // When there is no user rotation, the scale is chosen so the bitmap covers the
                // cell's bounding box, and is never below 1. Width and height are swapped first
                // for sources oriented at 90 or 270 degrees. A rotated source keeps its transform
                // and is only clamped by fitScreen.
                if (rotateDegree == 0) {
                    int orient = source.orient();
                    if (orient == 90 || orient == 270) {
                        width = bitmap.getHeight();
                        height = bitmap.getWidth();
                    }

                    translateX = translateY = 0f;

                    // Refreshes positionAABB, because the code below reads the field directly
                    // rather than the copy.
                    getAABB();
                    Log.d(LOG_TAG, "resetSource() position.width()=" + positionAABB.width() + ", w=" + width);
                    // For example, a cell 0.5 of a 1000-pixel width needs 500 pixels against a
                    // bitmap width of 400, giving 1.25. A height of 0.5 of 800 needs 400 against
                    // 300, giving 1.333. The larger value, 1.333, wins.
                    scaleX = Math.max(//
                                 positionAABB.width() * config.layout.layerWidth <= width ? 1f// 宽度足够放下
                                 : positionAABB.width() * config.layout.layerWidth / width,//
                                 positionAABB.height() * config.layout.layerHeight <= height ? 1f// 高度足够放下
                                 : positionAABB.height() * config.layout.layerHeight / height//
                                         );
                    scaleY = scaleX;
                    int halfScreenW = config.layout.layerWidth/2;
                    int halfScreenH = config.layout.layerHeight/2;
                    instanceTR.setEnv(applySourceWidth,
                                      applySourceHeight, halfScreenW, halfScreenH,
                                      getAABBCenterReal());
                } else {
                    fitScreen();
                }
            } else if (source.getContentType() == Source.TypeOfVideo) {
                applySourceWidth = source.originalWidth();
                applySourceHeight = source.originalHeight();
                fitScreen();
            }

        }
    }

    /**
     * Rebuilds the clamp environment from the current sizes and cell, then corrects scale and
     * rotation before translation. Without a source it leaves everything unchanged.
     */
    public void fitScreen() {
        if (source != null) {
            int halfScreenW = config.layout.layerWidth / 2;
            int halfScreenH = config.layout.layerHeight / 2;
            instanceTR.setEnv(applySourceWidth,
                              applySourceHeight, halfScreenW, halfScreenH,
                              getAABBCenterReal());
            instanceTR.setTransform(//
                getCombineRotateDegree(),//
                translateX * config.layout.layerWidth, //
                translateY * config.layout.layerHeight,//
                scaleX);
            // check scale number or rotate
            if (!instanceTR.checkScaleNRotate()) {
                scaleX = scaleY = instanceTR.scale;
            }
            // check translate
            if (!instanceTR.checkMove()) {
                translateX = instanceTR.translateX / config.layout.layerWidth;
                translateY = instanceTR.translateY / config.layout.layerHeight;
            }
        }
    }

    @Override
    public Source getSource(){
        return this.source;
    }

    @Override
    public boolean isFlipVertical() {
        // Bit 1 means vertical and bit 2 means horizontal; both can be set, giving 3. The combined
        // value goes straight to the renderer as mFlipMode.
        return (mFlipMode & 1) == 1;
    }

    @Override
    public boolean isFlipHorizontal() {
        return (mFlipMode & 2) == 2;
    }

    @Override
    public void flipVertical(boolean v) {
        if (v)
            mFlipMode |= 1;
        else
            mFlipMode &= ~1;
    }

    @Override
    public void flipHorizontal(boolean v) {
        if (v)
            mFlipMode |= 2;
        else
            mFlipMode &= ~2;
    }

    @Override
    public void setLut(int filterID) {
        this.lutId = filterID;
    }

    /**
     * A LUT id of 0 clears the renderer's LUT. When the manager is unavailable, the renderer's
     * current LUT is left as it is.
     */
    public void applyLut(LayerRenderer renderer) {
        if (lutId != 0) {
            if (LUTFilterManager.getInstance() == null)
                return;
            renderer.setLUT(LUTFilterManager.getInstance().getLutBitmap(
                                lutId));
        } else
            renderer.setLUT(null);

    }

    /**
     * Returns the input bitmap unchanged when there is no LUT id, no manager or no filter for the
     * id; otherwise returns the simulated result.
     */
    protected Bitmap applyLut(Bitmap src) {
        if (lutId != 0) {
            if (LUTFilterManager.getInstance() == null)
                return src;
            LUTFilterManager.CollageLUT lut = LUTFilterManager.getInstance().getLutFilter(
                                 lutId);
            if (lut == null)
                return src;

            return lut.simulateLut(src);
        }
        return src;
    }

    /**
     * Every draw path reads the adjustments through these protected accessors rather than the
     * fields, so overriding them changes all rendering at once.
     */
    protected int getCombinedBrightness() {
        return mBrightness;
    }

    protected int getCombinedContrast() {
        return mContrast;
    }

    protected int getCombinedSaturation() {
        return mSaturation;
    }

    int getTintColor() {
        return tintColor;
    }

    int tintColor = 0;
    int mFlipMode = 0;// 默认的情况下, 是不 翻转的

    @Override
    public boolean setBrightness(int num) {
        // Bounds are inclusive; out-of-range values are rejected with false and the stored value
        // is kept.
        if (num < -255 || num > 255)
            return false;
        mBrightness = num;
        return true;
    }

    @Override
    public boolean setContrast(int num) {
        if (num < -255 || num > 255)
            return false;
        mContrast = num;
        return true;
    }

    @Override
    public boolean setSaturation(int num) {
        if (num < -255 || num > 255)
            return false;

        mSaturation = num;
        return true;
    }

    @Override
    public boolean setHue(int num) {
        if (num < -180 || num > 180)
            return false;
        return true;
    }

    @Override
    public int getBrightness() {
        return mBrightness;
    }

    @Override
    public int getContrast() {
        return mContrast;
    }

    @Override
    public int getSaturation() {
        return mSaturation;
    }

    @Override
    public int getHue() {
        return mHue;
    }

    @Override
    public void setTranslate(float mx, float my) {
        // Values are fractions of the layer size and are not clamped here, unlike the touch path.
        this.translateX = mx;
        this.translateY = my;
    }

    @Override
    public void setRotate(float deg) {
        // Unlike the touch path, the angle is stored without wrapping into [0, 360).
        this.rotateDegree = deg;
    }

    @Override
    public float getRotate() {
        return rotateDegree;
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        // Stored as given, without the TransformRect limits that touch and fitScreen apply.
        this.scaleX = scaleX;
        this.scaleY = scaleY;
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
    public void setBGColor(int color) {
        this.ARGBColor = color;
    }

    @Override
    public int getBGColor() {
        return ARGBColor;
    }

    @Override
    public int getLut() {
        return lutId;
    }

    public SaveDataFormat.FrameOf getSaveData() {
        // Vertices are saved as PolyPoint ids rather than coordinates, so loading needs the
        // matching points.
        SaveDataFormat.FrameOf frameOf = new SaveDataFormat.FrameOf();
        frameOf.ARGBColor = ARGBColor;
        frameOf.polyPointIndexs = new ArrayList<Integer>();
        for (PolyPoint p : points)
            frameOf.polyPointIndexs.add(p.id);

        if (source != null) {
            frameOf.source = true;//此处有source
            frameOf.sourceOf = source.getSaveData();
        } else
            frameOf.source = false;//此处无source

        frameOf.mBrightness = mBrightness;
        frameOf.mContrast = mContrast;
        frameOf.mSaturation = mSaturation;
        frameOf.mHue = mHue;

        frameOf.translateX = translateX;
        frameOf.translateY = translateY;
        frameOf.rotateDegree = rotateDegree;
        frameOf.scaleX = scaleX;
        frameOf.scaleY = scaleY;
        frameOf.lutId = lutId;
        frameOf.priority=priority;
        return frameOf;
    }

    // when the group two point position has been changed.
    void onFrameResize(PolyPoint sender) {
        // Marks the bounding box stale so getAABB recomputes it, then refits the source to the
        // changed cell.
        cachePosition = false;// 重新计算多边形的 AABB.

        fitScreen();
    }

    /** 合并角度: source 的朝向 + 用户旋转的角度. */
    @Override
    public float getCombineRotateDegree(){
        // Adds the source orientation and corrects once by 360: for example, 300 + 90 = 390
        // becomes 30. An exact 360 stays 360.
        float mixedRotateDegree =  this.rotateDegree + (this.source == null  ? 0f: this.source.orient());
        if (mixedRotateDegree > 360f)
            mixedRotateDegree -=  360f;
        else if (mixedRotateDegree < 0f)
            mixedRotateDegree +=  360f;
        return mixedRotateDegree;
    }

    @Override
    public void getLayoutFormat(LayoutFormat.FrameFormat mFrameFormat) {
        // Reuses the caller's id list when present. sourcePath is written only when a source
        // exists, so an earlier value can remain.
        if (mFrameFormat.polyPointIndexs == null) {
            mFrameFormat.polyPointIndexs = new ArrayList<Integer>();
        } else {
            mFrameFormat.polyPointIndexs.clear();
        }
        //1.safe id copy
        for (PolyPoint p : points)
            mFrameFormat.polyPointIndexs.add(p.id);
        //2.safe source path
        if (this.source != null) {
            mFrameFormat.sourcePath = source.getPath();
        }
        // 3.safe other variable
        mFrameFormat.id = this.getId();
        mFrameFormat.ARGBColor = this.ARGBColor;
        // translate rotate scale
        mFrameFormat.translateX = this.translateX;
        mFrameFormat.translateY = this.translateY;
        mFrameFormat.rotateDegree = this.rotateDegree;
        mFrameFormat.scaleX = this.scaleX;
        mFrameFormat.scaleY = this.scaleY;
        //flip mode
        mFrameFormat.mFlipMode = this.mFlipMode;
        //beauty
        mFrameFormat.mBrightness = this.getBrightness();
        mFrameFormat.mSaturation = this.getSaturation();
        mFrameFormat.mContrast = this.getContrast();
        mFrameFormat.mHue = this.getHue();
        //lut
        mFrameFormat.lutId = this.getLut();
    }

    void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Walks the edges from vertex 0 and stops at the second one the line intersects. startIndex
     * and endIndex are the first vertices of the two crossed edges. When only one crossing is
     * found, the closing edge last→0 is tried. Fewer than two crossings return false, and at least
     * two vertices are required.
     */
    public boolean split(float lineX, float lineY, float lineX2, float lineY2, int baseId) {
        PointF[] p = new PointF[] {new PointF(), new PointF()};
        //交点个数
        int intersectionCount = 0;

        PointF target = p[0];
        float lastPointX = points.get(0).x;
        float lastPointY = points.get(0).y;

        float pointX = points.get(1).x;
        float pointY = points.get(1).y;

        int startIndex = 0;
        int i = 1;

        int endIndex = 1;
        for (; i < points.size(); i++, lastPointX = pointX, lastPointY = pointY) {
            pointX = points.get(i).x;
            pointY = points.get(i).y;

            boolean Out = LineUtils.intersection2(
                              lastPointX, lastPointY,
                              pointX, pointY,
                              lineX, lineY, lineX2, lineY2, target);

            if (Out) {
                intersectionCount++;
                //the line cross the same one twice.
                if (intersectionCount == 2) {
                    endIndex = i - 1;
                    break;
                }
                if (intersectionCount == 1)
                    startIndex = i - 1;
                target = p[intersectionCount];
            }
        }

        if (intersectionCount == 1) {
            // only one point, check the closing edge
            boolean Out = LineUtils.intersection2(
                      lastPointX, lastPointY,
                      points.get(0).x, points.get(0).y,
                      lineX, lineY, lineX2, lineY2, target);
            if (!Out)
                return false;
            endIndex = points.size() - 1;
        } else if (intersectionCount == 0)
            return false;// no intersection between line and polygon


        Log.d(LOG_TAG, "split(): point1=" + p[0].toString() + ", point2=" + p[1].toString());
        Log.d(LOG_TAG, "split(): startIndex=" + startIndex + ", endIndex=" + endIndex);
        // For the unit square 0(0,0), 1(1,0), 2(1,1), 3(0,1) and the vertical line x=0.5,
        // startIndex is 0 and endIndex is 2, so part1 becomes [0, (0.5,0), (0.5,1), 3], the left
        // half. The new points take ids baseId, baseId+1 and so on.
        List<PolyPoint> part1 = new ArrayList<PolyPoint>();

        int splitId = baseId;
        for (i = 0; i <= startIndex; i++)
            part1.add(points.get(i));
        part1.add(new PolyPoint(splitId++, //
                                p[0].x,//
                                p[0].y));
        part1.add(new PolyPoint(splitId++, //
                                p[1].x,//
                                p[1].y));
        for (i = endIndex + 1; i < points.size(); i++)
            part1.add(points.get(i));

        List<PolyPoint> part2 = new ArrayList<PolyPoint>();
        for (i = 0; i <= startIndex; i++)
            part2.add(points.get(i));

        part2.add(new PolyPoint(splitId++, //
                                p[0].x,//
                                p[0].y));
        part2.add(new PolyPoint(splitId++, //
                                p[1].x,//
                                p[1].y));
        for (i = endIndex + 1; i < points.size(); i++)
            part2.add(points.get(i));

        return true;
    }

    @Override
    public void setOrder(int order) {
        // Stored as the priority that getSaveData writes out.
        priority = order;
    }

    @Override
    public int getOrder(){
        return priority;
    }
}
