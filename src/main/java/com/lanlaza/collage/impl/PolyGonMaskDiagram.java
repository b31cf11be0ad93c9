/*
 * Builds a regular polygon mask of polygonCount vertices on a circle of radius 0.25 around (0.5,
 * 0.5), in unit coordinates. The shape is then rotated half a step about its bounds center.
 */
package com.lanlaza.collage.impl;

import android.graphics.Path;
import android.graphics.RectF;

import com.lanlaza.collage.MaskPoint;

public class PolyGonMaskDiagram extends FreeMaskDiagram {

    int polygonCount = 3;

    public PolyGonMaskDiagram(int count) {
        polygonCount = count;
        // The vertex count doubles as the mask style.
        style = polygonCount;
        reset();
    }

    public void reset() {
        float stepDegrees = 360.f / polygonCount;

        points.clear();
        // The first vertex is angle 0 on the same circle: sin 0 = 0, cos 0 = 1.
        points.add(new MaskPoint(0.5f, 0.75f, false, 0));
        for (int i = 1; i < polygonCount; i++) {
            float x=(float) Math.sin((float) Math.toRadians(i * stepDegrees));
            float y=(float)Math.cos((float) Math.toRadians(i * stepDegrees));
            MaskPoint p = new MaskPoint(0.25f*x+0.5f, 0.25f*y+0.5f);
            points.add(p);
        }
        Path path = new Path();
        getPath(path, 1, 1);
        RectF rf = new RectF();
        path.computeBounds(rf, true);
        transformM.reset();
        // Rotate by half a segment around the polygon's center
        transformM.setRotate(stepDegrees/2, rf.centerX(), rf.centerY());
        for( MaskPoint p : points ) {
            map2P[0] = p.x;
            map2P[1] = p.y;
            transformM.mapPoints( map2P );
            p.x = map2P[0];
            p.y = map2P[1];
        }
        update = true;
    }

}
