/*
 * Represents a shared vertex of the collage layout. Coordinates run from 0 to 1 across the layout,
 * and the point keeps a list of the PolygonFrame objects that use it. A drag goes through moveTo,
 * where corner points stay put and edge points slide only along their edge. sendFrameResize then
 * tells the affected frames to react, and makeMoveGuide builds a hit region from the union of
 * those frames' outlines.
 */
package com.lanlaza.collage.impl;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class PolyPoint {

	/**
	 * Frames that use this point, kept free of duplicates by addFrame.
	 */
	List<PolygonFrame> myGroup = new ArrayList<PolygonFrame>();
	Region movePolyGuide = new Region();

	int id;
	float x;
	float y;

    boolean fixPoint;

    public PolyPoint(int id, float x, float y) {
		this.id = id;

		this.x = x;
		this.y = y;

        // Only the four layout corners, where x and y are each 0 or 1, become fixed here.
        if( (x == 0 || x == 1) && (y == 0 || y == 1)){
            fixPoint = true;
        }
	}

    public PolyPoint(int id, float x, float y, boolean lock) {
        this.id = id;
        this.x = x;
        this.y = y;

        this.fixPoint = lock;
    }

    void addFrame(PolygonFrame frame){
		if(!myGroup.contains(frame))
			myGroup.add(frame);
	}
	void removeFrame(PolygonFrame frame){
		myGroup.remove(frame);
	}
	
	/**
	 * Rebuilds and returns the same Region instance on every call, so anyone holding it sees the
	 * new shape; the clip region is the path bounds truncated to ints.
	 */
	public Region makeMoveGuide(float width, float height){
		movePolyGuide.setEmpty();
		Path p = new Path();
		for (PolygonFrame frame : myGroup) {
			p.addPath(frame.getPath(width, height));
		}
		RectF rect = new RectF();
		p.computeBounds(rect, true);
		Matrix matrix = new Matrix();
		p.transform(matrix);
		p.computeBounds(rect, true);
		movePolyGuide.setPath(p, new Region((int)rect.left,(int)rect.top, (int)rect.right, (int)rect.bottom));
		return movePolyGuide;
	}

	public Region getLastMoveGuide(){
		return movePolyGuide;
	}

	public void moveTo(float newX, float newY){
		if(fixPoint)
			return;
		// A coordinate already at 0 or 1 never changes, so a left-edge point such as (0, 0.4) can
		// only move vertically.
		if(x > 0 && x < 1)
			this.x = newX;
		if(y > 0 && y < 1)
			this.y = newY;
	}
	
	public void sendFrameResize(PolyPoint [] others, int count){
		
		// With others given, each distinct frame from the first count entries is notified once;
		// frames found only in this point's own group are skipped in that case.
		if(others != null){
			List<PolygonFrame> replace = new ArrayList<PolygonFrame>();
			for (int i = 0; i < count; i++) {
				PolyPoint pt = others[i];
				for (PolygonFrame frame : pt.myGroup) {
					if(!replace.contains(frame))
						replace.add(frame);
				}			
			}
			for (PolygonFrame frame : replace) {
				frame.onFrameResize(this);
			}			
		} else {
			for (PolygonFrame frame : myGroup) {
				frame.onFrameResize(this);
			}			
		}
	}
	

}
