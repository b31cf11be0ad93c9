/*
 * Builds an eight-point rounded-box mask: four straight edges joined by curved corners. The
 * corners come from MaskPoint coordinates in the 0..1 range, scaled to a pixel size when the path
 * is built. reset fills the points and raises update. getPath() rebuilds the cached mPath and its
 * bound at the view size only while that flag is set, and getPath(int, int) builds an uncached
 * copy at any size.
 */
package com.lanlaza.collage.impl;

import android.graphics.Path;
import android.graphics.PointF;

import com.lanlaza.collage.MaskPoint;
import com.lanlaza.collage.utils.LineUtils;

public class RoundBoxMaskDiagram extends FreeMaskDiagram {

    public RoundBoxMaskDiagram() {
        super();

        style = kStyle_RoundBox;

        reset();
    }

    @Override
    public void reset() {
        // Points go clockwise in pairs, each pair one straight edge: 0-1 top, 2-3 right, 4-5
        // bottom, 6-7 left, each edge ending 0.05 short of the box corners at 0.25 and 0.75.
        points.clear();
        points.add(new MaskPoint(0.3f, 0.25f, false, 0));

        points.add(new MaskPoint(0.7f, 0.25f, false, 0));

        points.add(new MaskPoint(0.75f, 0.3f, false, 1));

        points.add(new MaskPoint(0.75f, 0.7f, false, 0));

        points.add(new MaskPoint(0.7f, 0.75f, false, 1));

        points.add(new MaskPoint(0.3f, 0.75f, false, 1));

        points.add(new MaskPoint(0.25f, 0.7f, false, 1));

        points.add(new MaskPoint(0.25f, 0.3f, false, 1));
        update = true;
    }

    @Override
    public Path getPath() {

        // Anything that changes the points or the view size must set update again, or this keeps
        // returning the old path.
        if (update) {
            update = false;
            mPath.reset();
            getPath(mPath, viewWidth, viewHeight);

            mPath.computeBounds(bound, true);
        }

        return mPath;
    }

    @Override
    void getPath(Path d, int width, int height) {
        // Each corner is a cubic from the end of one edge to the start of the next. Its first
        // control point sits on the start point and its second at target, the value
        // LineUtils.intersection writes for the lines through the two edges. In the reset layout
        // at 100x100 those lines are y = 25 and x = 75, which cross at (75, 25), the square corner
        // the curve bends toward.
        PointF target = new PointF();

        d.moveTo(points.get(0).x * width, points.get(0).y * height);
        d.lineTo(points.get(1).x * width, points.get(1).y * height);
        LineUtils.intersection(points.get(0).x * width, points.get(0).y * height, points.get(1).x * width, points.get(1).y * height,
                points.get(2).x * width, points.get(2).y * height, points.get(3).x * width, points.get(3).y * height, target);
        d.cubicTo(points.get(1).x * width, points.get(1).y * height, target.x, target.y, points.get(2).x * width, points.get(2).y * height);
        d.lineTo(points.get(3).x * width, points.get(3).y * height);

        LineUtils.intersection(points.get(2).x * width, points.get(2).y * height, points.get(3).x * width, points.get(3).y * height,
                points.get(4).x * width, points.get(4).y * height, points.get(5).x * width, points.get(5).y * height, target);
        d.cubicTo(points.get(3).x * width, points.get(3).y * height, target.x, target.y, points.get(4).x * width, points.get(4).y * height);
        d.lineTo(points.get(5).x * width, points.get(5).y * height);

        LineUtils.intersection(points.get(4).x * width, points.get(4).y * height, points.get(5).x * width, points.get(5).y * height,
                points.get(6).x * width, points.get(6).y * height, points.get(7).x * width, points.get(7).y * height, target);
        d.cubicTo(points.get(5).x * width, points.get(5).y * height, target.x, target.y, points.get(6).x * width, points.get(6).y * height);
        d.lineTo(points.get(7).x * width, points.get(7).y * height);

        LineUtils.intersection(points.get(6).x * width, points.get(6).y * height, points.get(7).x * width, points.get(7).y * height,
                points.get(0).x * width, points.get(0).y * height, points.get(1).x * width, points.get(1).y * height, target);
        // The last corner ends on point 0, so the outline returns to where moveTo began.
        d.cubicTo(points.get(7).x * width, points.get(7).y * height, target.x, target.y, points.get(0).x * width, points.get(0).y * height);
    }

    @Override
    public Path getPath(int width, int height) {
        // Leaves mPath, bound and update untouched.
        Path _path = new Path();
        getPath(_path, width, height);
        return _path;
    }
}
