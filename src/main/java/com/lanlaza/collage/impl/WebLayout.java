/*
 * Edits a collage layout made of polygon frames that share vertices stored in normalized 0..1
 * coordinates. The layout starts as one square frame with four fixed corners; a stroke cuts the
 * frame under its midpoint into two, and non-fixed vertices can then be dragged with snapping.
 * Points live in webPoints keyed by id, and each Frame is an ordered list of those ids, so moving
 * one point reshapes every frame that lists it. Cutting goes through the shared split record:
 * splitLine fills it, Frame.split builds the two new id lists, and the other frames call
 * reloadPoints to pick up vertices added on edges they share. Dragging needs makeMoveGuide for the
 * point first, and neighbour snapping needs showFocusLine(true, id) so that focusNearPoints is
 * filled; onDraw renders everything, and saveLayout and loadLayout copy state to and from a
 * LayoutFormat.
 */
package com.lanlaza.collage.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.util.SparseArray;

import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.collage.utils.SingleClosedCurve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebLayout {

    private static final String LOG_TAG = "WebLayout";
    /**
     * Pixel size of the view, used to scale normalized coordinates for hit regions and move
     * guides; both start at 1 so scaling gives finite values before setViewSize is called.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;

    private Paint linePaint = new Paint();
    private Paint pointPaint = new Paint();
    private Paint gridPaint = new Paint();
    /**
     * Grid divisions per axis for snapping and drawing; 4 puts grid lines every 0.25 in normalized
     * units and every w/4 pixels when drawn.
     */
    private int gridWidthDiv = 4;
    private int gridHeighDiv = 4;

    /**
     * These id counters are static, so every WebLayout instance shares them; reset restarts only
     * the point counter, while the frame counter keeps rising.
     */
    private static int s_frameId = 1;
    private static int s_pointId = 1;

    /**
     * When true, movePoint skips neighbour and grid snapping and uses the requested position as
     * given.
     */
    private boolean freeMove = false;

    public WebLayout() {
        reset();

        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(20);
        linePaint.setStyle(Paint.Style.STROKE);

        pointPaint.setColor(Color.RED);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        gridPaint.setColor(Color.GREEN);
        gridPaint.setStrokeWidth(2);

        new SingleClosedCurve();
    }

    /**
     * A vertex in normalized coordinates. Fixed vertices, such as the four corners from reset, are
     * skipped by hitPoint and refused by movePoint; guide is the pixel region the vertex may move
     * within, and it stays empty until makeMoveGuide fills it.
     */
    class WebPoint {
        public WebPoint(int id, float x, float y, boolean fix) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.fix = fix;
            this.guide = new Region();
        }

        @Override
        public String toString() {
            return "WebPoint{" +
                    "id=" + id +
                    ", x=" + x +
                    ", y=" + y +
                    ", fix=" + fix +
                    '}';
        }

        int id;
        float x;
        float y;
        boolean fix;
        Region guide;
    }

    /**
     * All vertices by id; SparseArray iterates in ascending key order, which sets the order in
     * which points are saved and drawn.
     */
    SparseArray<WebPoint> webPoints = new SparseArray<>();
    List<Frame> frames = new ArrayList<>();

    /**
     * Reused scratch objects; instancePoint is the output of the snapping methods and is read back
     * by movePoint.
     */
    RectF instanceRect = new RectF();
    RectF snapRect = new RectF();
    PointF instancePoint = new PointF();

    /**
     * Returns the id of the first non-fixed vertex inside the square of half-side r centred on (x,
     * y), or 0 when there is none, which reads as "no hit" because ids start at 1.
     */
    public int hitPoint(float x, float y, float r) {
        instanceRect.set(x - r, y - r, x + r, y + r);
        for (int i = 0; i < webPoints.size(); i++) {
            WebPoint p = webPoints.valueAt(i);
            if (p.fix) continue;
            if (instanceRect.contains(p.x, p.y))
                return p.id;

        }
        return 0;
    }

    /**
     * Ids of the edge found by the last Frame.hitLine, also read by removeLinePoint and by the
     * showLineOnly highlight in onDraw.
     */
    private int[] hitLineIds = new int[2];

    /**
     * Tests frames in list order and reports the first edge within r of (x, y) by copying
     * hitLineIds into ids, which must hold at least two entries; ids is left untouched when
     * nothing is hit.
     */
    public boolean hitLine(float x, float y, float r, int[] ids) {
        for (Frame f : frames) {
            if (f.hitLine(x, y, r)) {
                ids[0] = hitLineIds[0];
                ids[1] = hitLineIds[1];
                return true;
            }
        }

        return false;
    }

    /**
     * Snap distance in normalized units, used both for snapping dragged points and for snapping
     * cut points onto existing vertices in splitLine.
     */
    float radius = 0.1f;

    public void setRadius(float r) {
        radius = r;
    }

    /**
     * Snaps to the first grid intersection inside a square of half-side radius around the old
     * position, scanning column by column. Example with 4 divisions and radius 0.1: (0.27, 0.48)
     * gives the square 0.17..0.37 by 0.38..0.58, which holds (0.25, 0.5), so instancePoint becomes
     * (0.25, 0.5) and the method returns true.
     */
    public boolean getNewPosition(float oldX, float oldY) {
        instancePoint.x = oldX;
        instancePoint.y = oldY;
        snapRect.set(oldX - radius, oldY - radius, oldX + radius, oldY + radius);
        float vx = 1.0f / gridWidthDiv;
        float vy = 1.0f / gridHeighDiv;
        for (int x = 0; x <= gridWidthDiv; x++) {
            for (int y = 0; y <= gridHeighDiv; y++) {
                float xx = x * vx;
                float yy = y * vy;
                if (snapRect.contains(xx, yy)) {
                    instancePoint.x = xx;
                    instancePoint.y = yy;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Snaps each axis on its own to the first grid line strictly within radius and returns true if
     * either axis snapped. Example with 4 divisions and radius 0.1: (0.27, 0.6) becomes (0.25,
     * 0.6), because 0.5 is exactly 0.1 away and 0.75 is 0.15 away.
     */
    public boolean getNewPosition2(float oldX, float oldY) {
        instancePoint.x = oldX;
        instancePoint.y = oldY;
        float vx = 1.0f / gridWidthDiv;
        float vy = 1.0f / gridHeighDiv;
        boolean hit = false;
        for (int x = 0; x <= gridWidthDiv; x++) {
            float xx = x * vx;
            if (xx - radius < oldX && xx + radius > oldX) {
                instancePoint.x = xx;
                hit = true;
                break;
            }
        }
        for (int y = 0; y <= gridHeighDiv; y++) {
            float yy = y * vy;
            if (yy - radius < oldY && yy + radius > oldY) {
                instancePoint.y = yy;
                // Returning here skips the hit flag, but true is still right because y snapped.
                return true;
            }
        }

        return hit;
    }

    private float guideLineX = 0;
    private float guideLineY = 0;

    /**
     * Snaps toward the neighbours collected by showFocusLine: each axis locks to the first
     * neighbour whose coordinate on that axis lies strictly within radius, and the locked values
     * go to guideLineX/Y for onDraw. With no neighbours collected it returns false without
     * touching instancePoint.
     */
    public boolean getNearPointPosition(int id, float oldX, float oldY) {
        // Cleared on every call so that onDraw shows guide lines only for axes locked by the
        // latest move.
        guideLineX = 0;
        guideLineY = 0;

        if (focusNearPoints.size() == 0) return false;

        instancePoint.x = oldX;
        instancePoint.y = oldY;

        Log.d(LOG_TAG, "getNearPointPosition()  NearPoints=" + focusNearPoints.size());

        boolean xHit = false;
        boolean yHit = false;
        for (int i = 0; i < focusNearPoints.size(); i++) {
            int pid = focusNearPoints.keyAt(i);
            WebPoint p = webPoints.get(pid);
            // Skips the dragged point itself so it cannot snap to its own old position.
            if (p.id == id) continue;
            if (!xHit) {
                if (p.x - radius < oldX && p.x + radius > oldX) {
                    Log.d(LOG_TAG, "getNearPointPosition() hitX p=" + p.toString());
                    instancePoint.x = p.x;
                    guideLineX = p.x;
                    xHit = true;
                }
            }
            if (!yHit) {
                if (p.y - radius < oldY && p.y + radius > oldY) {
                    Log.d(LOG_TAG, "getNearPointPosition() hitY p=" + p.toString());
                    instancePoint.y = p.y;
                    guideLineY = p.y;
                    yHit = true;
                }
            }
            if (xHit && yHit) break;
        }
        if (xHit && yHit) return true;

        // With one axis locked to a neighbour, the other axis may still snap to the grid; true is
        // returned either way because one axis already has a snapped value.
        if (xHit) {
            float vy = 1.0f / gridHeighDiv;
            for (int y = 0; y <= gridHeighDiv; y++) {
                float yy = y * vy;
                if (yy - radius < oldY && yy + radius > oldY) {
                    instancePoint.y = yy;
                    break;
                }
            }
            return true;
        }

        if (yHit) {
            float vx = 1.0f / gridWidthDiv;
            for (int x = 0; x <= gridWidthDiv; x++) {
                float xx = x * vx;
                if (xx - radius < oldX && xx + radius > oldX) {
                    instancePoint.x = xx;
                    break;
                }
            }
            return true;
        }

        // No neighbour matched on either axis, so fall back to plain grid snapping.
        return getNewPosition2(oldX, oldY);
    }

    public void setFreeMove(boolean enable) {
        freeMove = enable;
    }

    /**
     * @return 1 only y moved, 2 only x moved, 3 both moved, 0 no move.
     */
    public int translate(int id, float dx, float dy) {
        // Expects id to exist; the delta is added to the stored position, so callers pass
        // incremental drag offsets in normalized units.
        WebPoint p = webPoints.get(id);
        Log.d(LOG_TAG, "translate() id=" + id + ", dx=" + dx + ", dy=" + dy
                + ", x=" + p.x + ", y=" + p.y + ", rect=" + p.guide.getBounds().toShortString());
        return movePoint(id, p.x + dx, p.y + dy, true);
    }

    /**
     * @return 1 only y moved, 2 only x moved, 3 both moved, 0 no move.
     */
    public int movePoint(int id, float x, float y, boolean guide) {
        // The target is in normalized units but is tested against the guide region in view pixels,
        // so makeMoveGuide must have run for this point at the current view size; a point whose
        // guide is still empty never moves.
        WebPoint p = webPoints.get(id);
        if (p == null) return 0;

        // Targets outside the polygons that share this point are rejected before any snapping.
        if (!p.guide.contains((int) (x * viewWidth), (int) (y * viewHeight)))
            return 0;

        if (!freeMove && getNearPointPosition(id, x, y)) {
            x = instancePoint.x;
            y = instancePoint.y;
        }


        int moveRet = 0;
        if (p != null) {
            if (p.fix) return 0;
            // Which axes may change depends on where the point sits: interior points move on both
            // axes, points on the top or bottom border (y exactly 0 or 1) slide only along x, and
            // points on the left or right border slide only along y. Example: a point at (0, 0.4)
            // moved to (0.3, 0.5) ends at (0, 0.5) and returns 1.
            if (p.x != 0 && p.x != 1) {
                if (p.y != 0 && p.y != 1) {
                    p.x = x;
                    p.y = y;
                    moveRet = 3;
                    // An exact 0 or 1 is nudged inward so an interior point never lands on a
                    // border, where the next move would treat it as a border point and lock one
                    // axis.
                    if (p.y == 1) {
                        p.y = 0.9999f;
                    } else if (p.y == 0) {
                        p.y = 0.0001f;
                    }
                    if (p.x == 1) {
                        p.x = 0.9999f;
                    } else if (p.x == 0) {
                        p.x = 0.0001f;
                    }


                } else if (p.x > 0 && p.x < 1) {
                    p.x = x;
                    moveRet = 2;
                    if (p.x == 1) {
                        p.x = 0.9999f;
                    } else if (p.x == 0) {
                        p.x = 0.0001f;
                    }
                }
            } else if (p.y > 0 && p.y < 1) {
                p.y = y;
                moveRet = 1;
                if (p.y == 1) {
                    p.y = 0.9999f;
                } else if (p.y == 0) {
                    p.y = 0.0001f;
                }
            }
        }
        return moveRet;
    }


    /**
     * Rebuilds the initial layout: one frame listing the fixed corners (0,0), (1,0), (1,1), (0,1)
     * in that order with ids 1 to 4, which leaves s_pointId at 5 for the next point created.
     */
    private void reset() {
        frames.clear();
        webPoints.clear();
        s_pointId = 1;
        Frame f = new Frame();

        webPoints.put(s_pointId, new WebPoint(s_pointId, 0, 0, true));
        f.insert(s_pointId++);
        webPoints.put(s_pointId, new WebPoint(s_pointId, 1, 0, true));
        f.insert(s_pointId++);
        webPoints.put(s_pointId, new WebPoint(s_pointId, 1, 1, true));
        f.insert(s_pointId++);
        webPoints.put(s_pointId, new WebPoint(s_pointId, 0, 1, true));
        f.insert(s_pointId++);

        frames.add(f);
    }

    /**
     * Holds the two cut points of the current split, one per slot 0 and 1. Each slot keeps the
     * frame edge the cut lies on (startIds to endIds in frame order), its coordinates, the id it
     * will use, and whether that id already names a vertex because the cut snapped onto an edge
     * end. splitLine fills it; Frame.split and reloadPoints read it.
     */
    class Line {
        int[] startIds = new int[2];
        int[] endIds = new int[2];
        float[] x = new float[2];
        float[] y = new float[2];
        int[] newIds = new int[2];
        boolean[] exist = new boolean[2];

        void reset() {
        }

        /**
         * Returns the id of the cut point on edge id1-id2 in either direction, or -1; reloadPoints
         * needs both directions because a neighbouring frame may list the shared edge the other
         * way round.
         */
        int hitId(int id1, int id2) {
            if (startIds[0] == id1 && endIds[0] == id2) return newIds[0];
            if (startIds[1] == id1 && endIds[1] == id2) return newIds[1];
            if (startIds[0] == id2 && endIds[0] == id1) return newIds[0];
            if (startIds[1] == id2 && endIds[1] == id1) return newIds[1];
            return -1;
        }

        /**
         * Same match as hitId, but only in the edge's stored direction, returning the slot instead
         * of the id.
         */
        int hit(int id1, int id2) {
            if (startIds[0] == id1 && endIds[0] == id2) return 0;
            if (startIds[1] == id1 && endIds[1] == id2) return 1;
            return -1;
        }

        /**
         * Returns the slot whose cut edge starts at vertex id, or -1; Frame.split uses it to find
         * where each cut falls in the id list, and slot 0 is checked first.
         */
        int hit(int id) {
            if (startIds[0] == id) return 0;
            if (startIds[1] == id) return 1;
            return -1;
        }

        @Override
        public String toString() {
            return "Line{" +
                    "startIds=" + Arrays.toString(startIds) +
                    ", endIds=" + Arrays.toString(endIds) +
                    ", x=" + Arrays.toString(x) +
                    ", y=" + Arrays.toString(y) +
                    ", newIds=" + Arrays.toString(newIds) +
                    ", exist=" + Arrays.toString(exist) +
                    '}';
        }
    }

    /**
     * A polygon given as vertex ids in drawing order, with an implied closing edge from the last
     * id back to the first.
     */
    class Frame {
        List<Integer> vector;

        long id;

        Frame() {
            vector = new ArrayList<>();
            id = s_frameId++;
        }

        void insert(int id) {
            vector.add(id);
        }


        public boolean containPoint(int id) {
            for (Integer pointId : vector) {
                if (pointId == id) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when id1 and id2 are adjacent in the list in either direction, counting the closing
         * edge, which is checked first.
         */
        public boolean hitLine(int id1, int id2) {
            int p0 = vector.get(0);
            int p1 = vector.get(vector.size() - 1);
            if (p0 == id1 && p1 == id2) return true;
            if (p0 == id2 && p1 == id1) return true;
            for (int i = 1; i < vector.size(); i++) {
                p1 = vector.get(i);
                if (p0 == id1 && p1 == id2) return true;
                if (p0 == id2 && p1 == id1) return true;
                p0 = p1;
            }
            return false;
        }

        /**
         * Walks the edges in order and records the first edge within threshold of (x, y) in the
         * outer hitLineIds, then tries the closing edge; the frame needs at least two ids.
         */
        public boolean hitLine(float x, float y, float threshold) {
            float x1 = webPoints.get(vector.get(0)).x;
            float y1 = webPoints.get(vector.get(0)).y;
            float x2 = webPoints.get(vector.get(1)).x;
            float y2 = webPoints.get(vector.get(1)).y;
            split.reset();
            boolean hit = false;
            for (int i = 1; i < vector.size(); i++) {
                float x3 = webPoints.get(vector.get(i)).x;
                float y3 = webPoints.get(vector.get(i)).y;
                if (hit = LineUtils.hitLine(x, y, threshold, x1, y1, x3, y3)) {
                    hitLineIds[0] = vector.get(i - 1);
                    hitLineIds[1] = vector.get(i);
                    break;
                } else {
                    Log.d(LOG_TAG, "hitLine() no hit id=" + vector.get(i));
                }
                x1 = x3;
                y1 = y3;
            }
            if (!hit) {
                // closing edge from the last point back to the first
                float x3 = webPoints.get(vector.get(0)).x;
                float y3 = webPoints.get(vector.get(0)).y;
                hit = LineUtils.hitLine(x, y, threshold, x1, y1, x3, y3);
                if (hit) {
                    hitLineIds[0] = vector.get(vector.size() - 1);
                    hitLineIds[1] = vector.get(0);
                }
            }
            return hit;
        }

        /**
         * Adds the ids just before and after id in this frame, wrapping at both ends, keyed by id
         * so neighbours shared by several frames appear once. Example: for [1, 5, 6, 4] and id 1
         * it adds 4 and 5; frames without id add nothing.
         */
        public void getNearPoints(int id, SparseArray<Integer> nearPoints) {
            int index = -1;
            for (int i = 0; i < vector.size(); i++) {
                if (vector.get(i) == id) index = i;
            }
            if (index < 0) return;
            int n = index - 1;
            if (n < 0) n = vector.size() - 1;
            nearPoints.put(vector.get(n), vector.get(n));

            n = index + 1;
            if (n >= vector.size()) n = 0;
            nearPoints.put(vector.get(n), vector.get(n));
        }

        /**
         * Builds the polygon in view pixels, turns it into a Region clipped to its bounds and
         * tests the scaled point, so x and y are normalized and setViewSize must already hold the
         * real size.
         */
        public boolean hit(float x, float y) {
            Path hitPath = new Path();
            getPath(hitPath, viewWidth, viewHeight);
            Region hitRegion = new Region();
            RectF r = new RectF();
            hitPath.computeBounds(r, true);
            hitRegion.setPath(hitPath, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
            return hitRegion.contains((int) (x * viewWidth), (int) (y * viewHeight));
        }

        /**
         * Finds where the stroke line crosses this frame's edges, filling slot 0 with the first
         * crossing and slot 1 with the second in edge order; returns false when there are fewer
         * than two. A crossing within radius of an edge end reuses that vertex; otherwise it takes
         * a new id from s_pointId, so even a preview through showSplitGuide uses up ids.
         */
        public boolean splitLine(float x0, float y0, float x1, float y1) {
            PointF jd = new PointF();
            float px0 = webPoints.get(vector.get(0)).x;
            float py0 = webPoints.get(vector.get(0)).y;
            float px1 = webPoints.get(vector.get(1)).x;
            float py1 = webPoints.get(vector.get(1)).y;
            split.reset();
            int n = 0;
            for (int i = 1; i < vector.size(); i++) {
                float px2 = webPoints.get(vector.get(i)).x;
                float py2 = webPoints.get(vector.get(i)).y;
                // LineUtils.intersection2 reports the crossing point in jd.
                if (LineUtils.intersection2(px0, py0, px2, py2, x0, y0, x1, y1, jd)) {
                    ++n;
                    if (n == 2) {
                        split.startIds[1] = vector.get(i - 1);
                        split.endIds[1] = vector.get(i);
                        Log.d(LOG_TAG, "split hit 2 point2=(" + jd.x + "," + jd.y + ")");
                        // The edge start is checked first, so when both ends are within radius the
                        // start vertex is reused.
                        if (LineUtils.hitPoint(px0, py0, jd.x, jd.y, radius)) {
                            split.newIds[1] = split.startIds[1];
                            split.exist[1] = true;
                            split.x[1] = px0;
                            split.y[1] = py0;
                        } else if (LineUtils.hitPoint(px2, py2, jd.x, jd.y, radius)) {
                            split.newIds[1] = split.endIds[1];
                            split.exist[1] = true;
                            split.x[1] = px2;
                            split.y[1] = py2;
                        } else {
                            split.newIds[1] = s_pointId++;
                            split.exist[1] = false;
                            split.x[1] = jd.x;
                            split.y[1] = jd.y;
                        }
                        // Once two crossings are found, the closing edge is not examined.
                        break;
                    } else if (n == 1) {
                        split.startIds[0] = vector.get(i - 1);
                        split.endIds[0] = vector.get(i);
                        if (LineUtils.hitPoint(px0, py0, jd.x, jd.y, radius)) {
                            split.newIds[0] = split.startIds[0];
                            split.exist[0] = true;
                            split.x[0] = px0;
                            split.y[0] = py0;
                        } else if (LineUtils.hitPoint(px2, py2, jd.x, jd.y, radius)) {
                            split.newIds[0] = split.endIds[0];
                            split.exist[0] = true;
                            split.x[0] = px2;
                            split.y[0] = py2;
                        } else {
                            split.newIds[0] = s_pointId++;
                            split.exist[0] = false;
                            split.x[0] = jd.x;
                            split.y[0] = jd.y;
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "split no hit id=" + vector.get(i));
                }
                px0 = px2;
                py0 = py2;
            }

            // With only one crossing on the listed edges, the second one, if any, must lie on the
            // closing edge from the last id back to the first.
            if (n == 1) {
                // second intersection must be on the closing edge
                px0 = webPoints.get(vector.get(vector.size() - 1)).x;
                py0 = webPoints.get(vector.get(vector.size() - 1)).y;
                px1 = webPoints.get(vector.get(0)).x;
                py1 = webPoints.get(vector.get(0)).y;
                if (!LineUtils.intersection2(px0, py0, px1, py1, x0, y0, x1, y1, jd)) {
                    Log.d(LOG_TAG, "splitLine one hit");
                    return false;
                }
                split.startIds[1] = vector.get(vector.size() - 1);
                split.endIds[1] = vector.get(0);
                Log.d(LOG_TAG, "splitLine 1 x=" + jd.x + ", y=" + jd.y
                        + ", x1=" + px0 + ",y1=" + py0 + ",x2=" + px1 + ",y2=" + py1);
                if (LineUtils.hitPoint(px0, py0, jd.x, jd.y, radius)) {
                    split.newIds[1] = split.startIds[1];
                    split.exist[1] = true;
                    split.x[1] = px0;
                    split.y[1] = py0;
                } else if (LineUtils.hitPoint(px1, py1, jd.x, jd.y, radius)) {
                    split.newIds[1] = split.endIds[1];
                    split.exist[1] = true;
                    split.x[1] = px1;
                    split.y[1] = py1;
                } else {
                    split.newIds[1] = s_pointId++;
                    split.exist[1] = false;
                    split.x[1] = jd.x;
                    split.y[1] = jd.y;
                }
            } else if (n == 0) {
                Log.d(LOG_TAG, "splitLine no hit");

                return false;
            }
            Log.d(LOG_TAG, "split point1=(" + split.x[0] + "," + split.y[0] + ")"
                    + ", point2=(" + split.x[1] + "," + split.y[1] + ")");

            return true;
        }

        /**
         * Applies the result of splitLine: new cut points become movable vertices, this frame
         * keeps the part before the first cut edge and after the second, and the part between them
         * becomes a new frame. Example: for [1, 2, 3, 4] cut vertically at x 0.5, slot 0 is 5 on
         * edge 1-2 and slot 1 is 6 on edge 3-4; this frame becomes [1, 5, 6, 4] and the new one
         * [5, 2, 3, 6].
         */
        public boolean split(float x0, float y0, float x1, float y1) {
            if (!splitLine(x0, y0, x1, y1)) return false;
            Log.d(LOG_TAG, "split=" + split.toString());

            if (!split.exist[0])
                webPoints.put(split.newIds[0], new WebPoint(split.newIds[0], split.x[0], split.y[0], false));
            if (!split.exist[1])
                webPoints.put(split.newIds[1], new WebPoint(split.newIds[1], split.x[1], split.y[1], false));

            // v0 collects this frame's new list; pv0 is the last id added, so a cut point that
            // snapped onto a neighbouring vertex is not listed twice.
            List<Integer> v0 = new ArrayList<>();
            int pv0 = -1;
            int hitx = -1;
            int id = -1;
            for (int i = 0; i < vector.size(); i++) {
                id = vector.get(i);
                if (pv0 != id) {
                    v0.add(id);
                    pv0 = id;
                }
                Log.d(LOG_TAG, "split() main i=" + i + ", id=" + id);
                // Stops at the first vertex that starts either cut edge; hitx is that edge's slot.
                if (0 <= (hitx = split.hit(id))) break;
            }

            Log.d(LOG_TAG, "split() main split new1 id=" + split.newIds[hitx]);
            // Unless the cut snapped onto the vertex just added, its id comes next, followed by
            // the other cut point's id.
            if (id != split.newIds[hitx]) {
                v0.add(split.newIds[hitx]);
                pv0 = split.newIds[hitx];
            }

            int hitx2 = hitx == 0 ? 1 : 0;
            Log.d(LOG_TAG, "split() main split new2 id=" + split.newIds[hitx2]);
            if (id != split.newIds[hitx2]) {
                v0.add(split.newIds[hitx2]);
                pv0 = split.newIds[hitx2];
            }

            boolean hit = false;
            // Skips up to and including the vertex that starts the other cut edge, then copies the
            // rest of the list, which the closing edge joins back to the first vertex.
            for (int i = 0; i < vector.size(); i++) {

                id = vector.get(i);
                if (hit) {
                    Log.d(LOG_TAG, "split() main i=" + i + ", id=" + id);
                    if (pv0 != id) {
                        v0.add(id);
                        pv0 = id;
                    }
                } else {
                    hit = split.hit(id) == hitx2;
                }
            }

            // v1 goes the other way round the cut: from the first cut point, through the vertices
            // between the two cut edges, to the second cut point.
            List<Integer> v1 = new ArrayList<>();
            int pv1 = -1;
            hitx2 = hitx2 == 0 ? 1 : 0;
            hit = false;
            Log.d(LOG_TAG, "split() sub split new1 id=" + split.newIds[hitx2]);
            v1.add(split.newIds[hitx2]);
            pv1 = split.newIds[hitx2];
            for (int i = 0; i < vector.size(); i++) {
                id = vector.get(i);
                if (hit) {
                    Log.d(LOG_TAG, "split() sub i=" + i + ", id=" + id);
                    if (pv1 != id) {
                        v1.add(id);
                        pv1 = id;
                    }
                    if (split.hit(id) == hitx2) break;
                } else {
                    // Copying starts after the start of the first cut edge and ends at the start
                    // of the second, whose id is added before the break.
                    if (split.hit(id) == hitx2) {
                        hit = true;
                        hitx2 = hitx2 == 0 ? 1 : 0;
                    }
                }
            }

            Log.d(LOG_TAG, "split() sub split new2 id=" + split.newIds[hitx2]);
            if (pv1 != split.newIds[hitx2]) {
                v1.add(split.newIds[hitx2]);
            }

            // The old list is replaced only now because both loops above read it.
            vector.clear();
            vector.addAll(v0);

            // Other frames are updated before the new frame is added, so only frames that existed
            // before the cut insert the cut points into their edges; this frame is skipped because
            // v0 already holds them.
            for (Frame f : frames) {
                if (f.id != this.id)
                    f.reloadPoints();
            }
            frames.add(new Frame(v1));
            return true;
        }

        Frame(List<Integer> ids) {
            this.vector = new ArrayList<>(ids);
            id = s_frameId++;
        }

        int getIndex(int id) {
            for (int i = 0; i < vector.size(); i++) {
                int m2 = vector.get(i);
                if (m2 == id) return i;

            }
            return -1;
        }

        /**
         * Walks this frame's ids from start, appending each to v2; it returns 0 on reaching id and
         * hands the walk to f3 at the matching index when an id also appears in f3.
         */
        public int merge(Frame f3, List<Integer> v2, int id, int start) {
            int index = -1;
            for (int i = start; i < vector.size(); i++) {
                int m1 = vector.get(i);
                if (id == m1) return 0;
                index = f3.getIndex(m1);
                v2.add(m1);
                if (index >= 0) {
                    return f3.merge(this, v2, id, index);
                }
            }
            return index;
        }

        // inserts the points created by the last split into the edges they lie on
        void reloadPoints() {
            Log.d(LOG_TAG, "reloadPoints() id=" + id);
            List<Integer> v = new ArrayList<>();
            int m1 = vector.get(0);
            int m2 = vector.get(1);
            v.add(m1);
            int last = m1;
            // A cut id from hitId is inserted between the edge's two ends, and last suppresses
            // repeats when a cut point snapped onto an existing end; ids start at 1, so the > 0
            // test keeps only real cut ids.
            for (int i = 1; i < vector.size(); i++) {
                m2 = vector.get(i);
                int hitId = split.hitId(m1, m2);
                if (hitId > 0 && last != hitId) {
                    v.add(hitId);
                    last = hitId;
                }
                if (last != m2) {
                    v.add(m2);
                    last = m2;
                }
                m1 = m2;
            }

            // The closing edge from the last id back to the first may hold a cut point too.
            int hitId = split.hitId(m1, vector.get(0));
            if (hitId > 0 && last != hitId) {
                v.add(hitId);
            }

            vector.clear();
            vector.addAll(v);
        }

        /**
         * Drops from this frame both ids of the last edge found by hitLine, if either is present.
         */
        void removeLinePoint() {
            List<Integer> v = new ArrayList<>();
            int m1;
            boolean remove = false;
            for (int i = 0; i < vector.size(); i++) {
                m1 = vector.get(i);
                if (m1 == hitLineIds[0] || m1 == hitLineIds[1]) {
                    remove = true;
                } else {
                    v.add(m1);
                }
            }

            if (remove) {
                vector.clear();
                vector.addAll(v);
            }
        }

        /**
         * Scales the normalized vertices by width and height; close() adds the closing edge.
         */
        void getPath(Path path, int width, int height) {
            float xx = webPoints.get(vector.get(0)).x * width;
            float yy = webPoints.get(vector.get(0)).y * height;
            path.moveTo(xx, yy);
            for (int i = 1; i < vector.size(); i++) {
                int id = vector.get(i);
                xx = webPoints.get(id).x * width;
                yy = webPoints.get(id).y * height;
                path.lineTo(xx, yy);
            }
            path.close();
        }

        @Override
        public String toString() {
            return "Frame{" +
                    "id=" + id +
                    ", vector=" + vector +
                    '}';
        }

    }

    /**
     * Single shared cut record: showSplitGuide previews and Frame.split applies whatever the
     * latest splitLine wrote here.
     */
    Line split = new Line();

    boolean showPoint = true;
    boolean showCreateLine = false;
    boolean showFocusLine = false;
    boolean showGridLine = false;
    boolean showLineOnly = false;

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Returns the first frame in list order whose polygon contains the normalized point, or null.
     */
    Frame getFrame(float xxx, float yyy) {
        for (Frame f : frames) {
            if (f.hit(xxx, yyy)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The frame to cut is chosen by the stroke's midpoint; returns true whenever such a frame
     * exists, whatever that frame's own split returns.
     */
    public boolean split(float x0, float y0, float x1, float y1) {
        float xx = (x0 + x1) / 2;
        float yy = (y0 + y1) / 2;
        Log.d(LOG_TAG, "split x=" + xx + ", y=" + yy);
        Frame f = getFrame(xx, yy);
        if (f == null) return false;
        Log.d(LOG_TAG, "split start!");
        f.split(x0, y0, x1, y1);
        return true;
    }

    public void showGridLine(boolean show) {
        showGridLine = show;
    }

    public void showPointGuide(boolean show) {
        showPoint = show;
    }

    /**
     * Preview only: runs splitLine so onDraw can draw a dashed line between the two cut points,
     * and keeps the guide on only when the stroke crosses the frame twice; no frame changes.
     */
    public void showSplitGuide(boolean show, float x0, float y0, float x1, float y1) {
        showCreateLine = show;
        if (showCreateLine) {
            float xx = (x0 + x1) / 2;
            float yy = (y0 + y1) / 2;
            Frame f = getFrame(xx, yy);
            if (f != null)
                showCreateLine = f.splitLine(x0, y0, x1, y1);
            else
                showCreateLine = false;
        }
    }

    /**
     * Neighbour ids of the focused point, used as keys; getNearPointPosition reads them for
     * snapping and onDraw for the blue lines.
     */
    SparseArray focusNearPoints = new SparseArray();
    int focusPointId;

    /**
     * Collects neighbours over all frames containing id. The set is rebuilt only when show is true
     * and id exists, so hiding the lines leaves it in place, and movePoint snapping still uses it.
     */
    public void showFocusLine(boolean show, int id) {
        showFocusLine = show;
        if (showFocusLine) {
            WebPoint p = webPoints.get(id);
            if (p != null) {
                focusPointId = id;
                focusNearPoints.clear();
                for (Frame f : frames) {
                    f.getNearPoints(focusPointId, focusNearPoints);
                }

            } else {
                showFocusLine = false;
            }
        }
    }

    public void showLineOnly(boolean show) {
        showLineOnly = show;
    }

    /**
     * Dashes of 20 pixels on and 20 off, with phase 2.
     */
    private DashPathEffect dashPath = new DashPathEffect(new float[]{20, 20}, 2);

    /**
     * Draws at the canvas's own size rather than viewWidth/viewHeight. Paint colour, alpha and
     * path effect are changed for each guide and set back afterwards, so frame outlines stay
     * black, solid and opaque.
     */
    public void onDraw(Canvas c) {
        int w = c.getWidth();
        int h = c.getHeight();

        Path path = new Path();
        Log.d(LOG_TAG, "onDraw frames=" + frames.size());
        for (Frame frame : frames) {
            path.reset();
            frame.getPath(path, w, h);
            c.drawPath(path, linePaint);
            Log.d(LOG_TAG, "onDraw:" + frame.toString());
        }

        if (showPoint) {
            for (int i = 0; i < webPoints.size(); i++) {
                WebPoint point = webPoints.valueAt(i);
                // Fixed corners are not drawn; other points get a 40-pixel circle.
                if (!point.fix)
                    c.drawCircle((int) (point.x * w), (int) (point.y * h), 40, pointPaint);
            }
        }

        if (showCreateLine) {
            linePaint.setAlpha(100);
            linePaint.setPathEffect(dashPath);
            c.drawLine(split.x[0] * w, split.y[0] * h, split.x[1] * w, split.y[1] * h, linePaint);
            linePaint.setAlpha(255);
            linePaint.setPathEffect(null);
        }

        if (showFocusLine && focusNearPoints.size() > 0) {
            WebPoint source = webPoints.get(focusPointId);

            if (source != null) {
                for (int i = 0; i < focusNearPoints.size(); i++) {
                    int pid = focusNearPoints.keyAt(i);
                    WebPoint np = webPoints.get(pid);
                    if (np != null) {
                        linePaint.setColor(Color.BLUE);
                        c.drawLine(source.x * w, source.y * h,
                                np.x * w, np.y * h, linePaint);
                        linePaint.setColor(Color.BLACK);
                    }

                }
            }

            // A guide at 0 is not drawn, because 0 also means no axis was locked.
            if (guideLineX > 0) {
                gridPaint.setColor(Color.RED);
                c.drawLine(guideLineX * w, 0, guideLineX * w, h, gridPaint);
                gridPaint.setColor(Color.GREEN);
            }
            if (guideLineY > 0) {
                gridPaint.setColor(Color.RED);
                c.drawLine(0, guideLineY * h, w, guideLineY * h, gridPaint);
                gridPaint.setColor(Color.GREEN);
            }

        }

        // Uses the ids from the last hitLine, and draws only when both points exist.
        if (showLineOnly) {
            WebPoint p1 = webPoints.get(hitLineIds[0]);
            WebPoint p2 = webPoints.get(hitLineIds[1]);
            if (p1 != null && p2 != null) {
                linePaint.setColor(Color.RED);
                c.drawLine(p1.x * w, p1.y * h, p2.x * w, p2.y * h, linePaint);
                linePaint.setColor(Color.BLACK);
            }

        }

        // Spacing uses integer division, so for w 1002 and 4 divisions the lines fall at 0, 250,
        // ..., 1000.
        if (showGridLine) {
            int sw = w / gridWidthDiv;
            int sh = h / gridHeighDiv;
            for (int x = 0; x <= gridWidthDiv; x++) {
                c.drawLine(x * sw, 0, x * sw, h, gridPaint);
            }
            for (int y = 0; y <= gridHeighDiv; y++) {
                c.drawLine(0, y * sh, w, y * sh, gridPaint);
            }
        }

    }


    /**
     * Overwrites the polygon style, points and frames of layoutFormat, reusing its lists when
     * present; points come out in ascending id order and frames in list order, each as its vertex
     * ids with a white colour.
     */
    public void saveLayout(LayoutFormat layoutFormat) {
        layoutFormat.style = CollageLayout.kStyle_Polygon;

        if (layoutFormat.frameOfList == null) {
            layoutFormat.frameOfList = new ArrayList<>();
        } else {
            layoutFormat.frameOfList.clear();
        }

        if (layoutFormat.polyPointOfList == null) {
            layoutFormat.polyPointOfList = new ArrayList<>();
        } else {
            layoutFormat.polyPointOfList.clear();
        }

        for (int i = 0; i < webPoints.size(); i++) {
            LayoutFormat.PolyPointFormat polyPointFormat = new LayoutFormat.PolyPointFormat();
            WebPoint p = webPoints.valueAt(i);
            polyPointFormat.x = p.x;
            polyPointFormat.y = p.y;
            polyPointFormat.id = p.id;
            polyPointFormat.fixPoint = p.fix;
            layoutFormat.polyPointOfList.add(polyPointFormat);
        }

        for (int i = 0; i < frames.size(); i++) {
            LayoutFormat.FrameFormat frameFormat = new LayoutFormat.FrameFormat();
            frameFormat.polyPointIndexs = new ArrayList<>();
            frameFormat.polyPointIndexs.addAll(frames.get(i).vector);
            frameFormat.id = frames.get(i).id;
            frameFormat.ARGBColor = 0xffffffff;
            layoutFormat.frameOfList.add(frameFormat);
        }

    }

    /**
     * Replaces points and frames only for lists that are present, and moves both static counters
     * past the largest loaded ids so later splits do not reuse them; loaded points have empty
     * guides, so makeMoveGuide must run before any of them can move.
     */
    public void loadLayout(LayoutFormat layoutFormat) {


        if (layoutFormat.polyPointOfList != null) {
            webPoints.clear();
            for (LayoutFormat.PolyPointFormat polyPointFormat : layoutFormat.polyPointOfList) {
                WebPoint p = new WebPoint(polyPointFormat.id,
                        polyPointFormat.x,
                        polyPointFormat.y,
                        polyPointFormat.fixPoint);
                webPoints.put(polyPointFormat.id, p);
                if (polyPointFormat.id >= s_pointId) s_pointId = polyPointFormat.id + 1;
            }
        }

        if (layoutFormat.frameOfList != null) {
            frames.clear();
            for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
                // The constructor takes an id from s_frameId, which is then replaced by the saved
                // id.
                Frame f = new Frame();
                f.id = frameFormat.id;
                if (frameFormat.id >= s_frameId) s_frameId = (int) frameFormat.id + 1;
                f.vector.addAll(frameFormat.polyPointIndexs);
                frames.add(f);
            }
        }

    }

    /**
     * Hides the focus, split, point and grid guides, but not showLineOnly, and returns to the
     * single square frame.
     */
    public void clear() {
        showFocusLine = false;
        showCreateLine = false;
        showPoint = false;
        showGridLine = false;
        reset();
    }

    public int getFrameCount() {
        return frames.size();
    }


    /**
     * Sets the point's guide to the union of all frames that list it, in pixels, so a drag can
     * leave one polygon only into another polygon that shares the point.
     */
    public void makeMoveGuide(int id) {
        WebPoint p = webPoints.get(id);
        if (p == null) return;
        p.guide.setEmpty();
        Path path = new Path();

        for (Frame frame : frames) {
            if (!frame.containPoint(id)) continue;
            Path p1 = new Path();
            // Scaling by one extra pixel keeps a target on the right or bottom border, which
            // movePoint maps to pixel viewWidth or viewHeight, inside the region.
            frame.getPath(p1, viewWidth + 1, viewHeight + 1);
            path.addPath(p1);
        }

        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        path.transform(new Matrix());
        path.computeBounds(rectF, true);
        p.guide.setPath(path, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
    }

    public boolean merge() {
        return false;
    }

}
