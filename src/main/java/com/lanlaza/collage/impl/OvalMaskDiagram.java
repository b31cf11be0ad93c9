/*
 * Oval mask preset made of eight points on the square from 1/4 to 3/4 of the view, alternating
 * edge midpoints and corners. The path is built from cubic curves rather than from each point's
 * method.
 */
package com.lanlaza.collage.impl;

import android.graphics.Path;

import com.lanlaza.collage.MaskPoint;

public class OvalMaskDiagram extends FreeMaskDiagram {

    /**
     * The style is assigned before reset(), and reset() fills the default points.
     */
    public OvalMaskDiagram() {
        super();
        style = kStyle_Oval;
        reset();
    }

    @Override
    public void reset()
	{
		super.reset();
        // Starts at the middle of the right edge and goes clockwise in screen coordinates. The
        // method values stored here are not read by this class's path builder.
        points.add(new MaskPoint(3/4f, 1/2f, false, 0));
        points.add(new MaskPoint(3/4f, 3/4f, false, 0));
        points.add(new MaskPoint(2/4f, 3/4f, false, 1));
        points.add(new MaskPoint(1/4f, 3/4f, false, 0));
        points.add(new MaskPoint(1/4f, 2/4f, false, 1));
        points.add(new MaskPoint(1/4f, 1/4f, false, 1));
        points.add(new MaskPoint(2/4f, 1/4f, false, 1));
        points.add(new MaskPoint(3/4f, 1/4f, false, 1));
	}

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

    // Four cubic segments through the eight control points, closing back at point 0
    @Override
    void getPath(Path path, int vwidth, int vheight) {

        // Needs at least eight points; setPoints with fewer makes points.get throw
        // IndexOutOfBoundsException.
        path.moveTo(points.get(0).x*vwidth,points.get(0).y*vheight);
        // The index takes the values 0, 2 and 4. Each curve uses the current pen point as its
        // first control, so it ends on an even-numbered point.
        for(int index = 0 ; index < 5; index+=2)
            path.cubicTo(points.get(index).x*vwidth,		points.get(index).y*vheight,
                    points.get(index+1).x*vwidth,	points.get(index+1).y*vheight,
                    points.get(index+2).x*vwidth,	points.get(index+2).y*vheight);
        // The last curve ends exactly on point 0 without calling close().
        path.cubicTo(points.get(6).x*vwidth,			points.get(6).y*vheight,
                points.get(7).x*vwidth,			points.get(7).y*vheight,
                points.get(0).x*vwidth,			points.get(0).y*vheight);

    }

    @Override
    public Path getPath(int vwidth, int vheight) {
        Path path = new Path();
        this.getPath(path, vwidth, vheight);
        return path;
    }

}
