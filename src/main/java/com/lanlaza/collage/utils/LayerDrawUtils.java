/*
 * Draws selection outlines, guide lines, handles, rounded rectangles, circles, dashed lines and
 * shadows onto a LayerRenderer, mostly by passing small solid-color bitmaps to r.drawBitmap with
 * the edges of the target strip. One lazily created instance holds 16x16 opaque tiles for six
 * colors and a 44x44 ring-and-dot bitmap, and getBasicBitmap hands out a cached tile or builds a
 * new one. The path, circle and shadow helpers instead paint a fresh bitmap with an Android Canvas
 * and give that whole bitmap to the renderer. Outline methods push their edges outward by the
 * space*Pixel fields, which start at 0, so by default outlines sit just inside dest.
 */
package com.lanlaza.collage.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.List;

public class LayerDrawUtils {

	public static final int AMBIENT_SHADOW_ALPHA = 30;
	/**
	 * Alpha out of 255 used by both drawShadowRect overloads; it is set after the color, so it
	 * replaces whatever alpha the passed color had.
	 */
	public static final int KEY_SHADOW_ALPHA = 61;

	/**
	 * Dash length in pixels for the marching-ants loops; each loop steps by twice this, so dashes
	 * and gaps are both 10 px.
	 */
	int marchingAnts_dashSize = 10;
	/**
	 * Thickness of the outline strips drawn by the methods that take no lineSize.
	 */
	int marchingAnts_width = 4;
	/**
	 * Outward offsets subtracted from left/top and added to right/bottom before an outline is
	 * drawn.
	 */
	int spaceTopPixel = 0;
	int spaceLeftPixel = 0;
	int spaceRightPixel = 0;
	int spaceBottomPixel =0;
	
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static LayerDrawUtils inst;
	/**
	 * Each solid tile is filled with one opaque color in the constructor and is only ever used as
	 * a color source for stretched strips.
	 */
	private Bitmap solidBlackBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
	private Bitmap solidWhiteBitmap;
	private Bitmap solidRedBitmap;
	private Bitmap solidBlueBitmap;
	private Bitmap solidYellowBitmap;
	private Bitmap solidGreenBitmap;
	/**
	 * Green ring plus center dot, matching what drawCircle paints for a selected circle of radius
	 * 20.
	 */
	private Bitmap circlePoint;
	
	
	private LayerDrawUtils() {
		Canvas borderCan1 = new Canvas(solidBlackBitmap);
		borderCan1.drawColor(Color.BLACK);
		
		solidWhiteBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
		Canvas borderCan2 = new Canvas(solidWhiteBitmap);
		borderCan2.drawColor(Color.WHITE);
		
		solidRedBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
		Canvas borderCan3 = new Canvas(solidRedBitmap);
		borderCan3.drawColor(Color.RED);
		
		solidBlueBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
		Canvas borderCan4 = new Canvas(solidBlueBitmap);
		borderCan4.drawColor(Color.BLUE);
		
		solidYellowBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
		Canvas borderCan5 = new Canvas(solidYellowBitmap);
		borderCan5.drawColor(Color.YELLOW);
		
		solidGreenBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
		Canvas borderCan6 = new Canvas(solidGreenBitmap);
		borderCan6.drawColor(Color.GREEN);
		
		
		Paint paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setColor(Color.GREEN);
		
		circlePoint = Bitmap.createBitmap(44,44,Config.ARGB_8888);
		Canvas drawCircleCanvas = new Canvas(circlePoint);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);
		// Radius 20 with a 4 px stroke covers radii 18 to 22, so the ring exactly fits the 44 px
		// bitmap.
		drawCircleCanvas.drawCircle(22, 22, 22-2, paint);

		paint.setStyle(Style.FILL);
		// Filled dot of radius 10 inside the ring.
		drawCircleCanvas.drawCircle(22, 22, 22-12, paint);
		
	}
	
	/**
	 * Matches the full ARGB int, so only the six opaque constants hit the cache; any other value,
	 * including a translucent one, allocates a new 16x16 tile on every call.
	 */
	private Bitmap getBasicBitmap(int color) {
		switch(color) {
		case Color.BLACK:
			return solidBlackBitmap;
		case Color.WHITE:
			return solidWhiteBitmap;
		case Color.RED:
			return solidRedBitmap;
		case Color.BLUE:
			return solidBlueBitmap;
		case Color.YELLOW:
			return solidYellowBitmap;
		case Color.GREEN:
			return solidGreenBitmap;
		default:
			Bitmap solidBitmap = Bitmap.createBitmap(16,16,Config.ARGB_8888);
			Canvas drawSolidCanvas = new Canvas(solidBitmap);
			drawSolidCanvas.drawColor(color);
			return solidBitmap;
		}
	}
	
	public static LayerDrawUtils getInstance() {
		if ( inst == null )
			inst = new LayerDrawUtils();
		return inst;
	}
	
	/**
	 * Forces the color opaque before lookup so that, for example, 0x80FF0000 maps to the cached
	 * red tile; the paint's alpha is sent separately as a fraction, 128/255 ≈ 0.5. FILL stretches
	 * the tile over dest, STROKE draws four edge strips, and any other style draws nothing after
	 * setting the alpha.
	 */
	public void drawRect(LayerRenderer r, Rect dest, Paint paint) {
		// CAUTION!!! 16*16 BITMAP
		Bitmap sBlock = getBasicBitmap(paint.getColor() | 0xFF000000);
		
        r.setAlpha(paint.getAlpha()/255.0f);
		if ( paint.getStyle() == Paint.Style.FILL ) {
			r.drawBitmap(sBlock, (float)dest.left,(float)dest.top, (float)dest.right, (float)dest.bottom);
        } else if ( paint.getStyle() == Paint.Style.STROKE ) {
        	float lt = (float)dest.left - spaceLeftPixel;
	        float r2 = (float)dest.right + spaceRightPixel;
	        float t = (float)dest.top - spaceTopPixel;
	        float b = (float)dest.bottom + spaceBottomPixel;
			
        	// Left, right, top and bottom strips, each marchingAnts_width thick and lying inside
        	// the offset rectangle; the corners overlap.
        	r.drawBitmap(sBlock, lt, t, lt + marchingAnts_width, b);
	        r.drawBitmap(sBlock, r2 - marchingAnts_width, t, r2, b);
	        r.drawBitmap(sBlock, lt, t, r2, t + marchingAnts_width);
	        r.drawBitmap(sBlock, lt, b - marchingAnts_width, r2, b);
        }
    }
	
	/**
	 * Fills the path with strokeColor and, when width > 0, strokes it in black on top; the bitmap
	 * is the path's bounds plus width, and the draw is shifted by width/2 so a path whose bounds
	 * start at (0,0) keeps its half-stroke inside. An empty path with width 0 gives a 0x0 bitmap,
	 * which createBitmap rejects with an exception.
	 */
	public void drawPolyPathMask(LayerRenderer r, Path p, RectF dest, int width, int strokeColor) {
        Paint paint = new Paint();
        
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.FILL);
        
		RectF outRect = new RectF();
        p.computeBounds(outRect, true);
		Bitmap drawBitmap = Bitmap.createBitmap((int)outRect.width() + width, (int)outRect.height() + width, Config.ARGB_8888);
        Canvas drawCan = new Canvas(drawBitmap); 
        drawCan.translate(width/2f, width/2f);
        drawCan.drawPath(p, paint);

        if ( width > 0 ) {
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(width);
	        paint.setColor(Color.BLACK);
	        drawCan.drawPath(p, paint);
        }
        
		r.drawBitmap(drawBitmap, dest.left, dest.top, dest.right, dest.bottom);
    }
	
    /**
     * Widths of 0 or less fall back to 4.
     */
    public void drawPolyPathStrokeLine(LayerRenderer r, Path p, RectF dest, int width, int color) {
        int feltWidth;
        if ( width <= 0 )
        	feltWidth = 4;
        else
        	feltWidth = width;
        
        RectF outRect = new RectF();
        p.computeBounds(outRect, true);
        Bitmap drawBitmap = Bitmap.createBitmap((int)outRect.width() + feltWidth, (int)outRect.height() + feltWidth, Config.ARGB_8888);
        Canvas drawCan = new Canvas(drawBitmap);

        // Intervals of 10 on, 10 off with phase 1.
        PathEffect pe = new DashPathEffect(new float[] {10, 10}, 1);
        Paint paint = new Paint();
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(feltWidth);
        drawCan.translate(feltWidth/2f, feltWidth/2f);
        
        // The solid white pass under the dashed colored pass makes the gaps white, so the line
        // alternates color and white.
        paint.setColor(Color.WHITE);
        drawCan.drawPath(p, paint);

        paint.setPathEffect(pe);
        paint.setColor(color);
        drawCan.drawPath(p, paint);
        
		r.drawBitmap(drawBitmap, dest.left, dest.top, dest.right, dest.bottom);
    }  
	
	/**
	 * Draws a white outline plus a center cross; the vertical bar starts at lt + width/2 using
	 * integer division, so a 101 px wide dest puts it 50 px from lt.
	 */
	public void drawRectGuideLine(LayerRenderer r, Rect dest, int strokeColor, int lineSize) {
	        
	        float lt = (float)dest.left - spaceLeftPixel;
	        float r2 = (float)dest.right + spaceRightPixel;
	        float t = (float)dest.top - spaceTopPixel;
	        float b = (float)dest.bottom + spaceBottomPixel;
	        
	        Bitmap sb = solidWhiteBitmap;
	        
	        r.drawBitmap(sb, lt, t, lt + marchingAnts_width, b);
	        r.drawBitmap(sb, r2 - marchingAnts_width, t, r2, b);
	        r.drawBitmap(sb, lt, t, r2, t + marchingAnts_width);
	        r.drawBitmap(sb, lt, b - marchingAnts_width, r2, b);

	        r.drawBitmap(sb, lt+dest.width()/2, t, lt+dest.width()/2 + marchingAnts_width, b);
	        r.drawBitmap(sb, lt,t+dest.height()/2, r2, t+dest.height()/2 + marchingAnts_width);
	        
	}
	
	
	/**
	 * Same layout as the Rect overload, but width()/2 and height()/2 are float divisions, so the
	 * cross is not rounded.
	 */
	public void drawRectGuideLine(LayerRenderer r, RectF dest, int strokeColor, int lineSize) {
	        
	        float lt = dest.left - spaceLeftPixel;
	        float r2 = dest.right + spaceRightPixel;
	        float t = dest.top - spaceTopPixel;
	        float b = dest.bottom + spaceBottomPixel;
	        
	        Bitmap sb = solidWhiteBitmap;
	        
	        r.drawBitmap(sb, lt, t, lt + marchingAnts_width, b);
	        r.drawBitmap(sb, r2 - marchingAnts_width, t, r2, b);
	        r.drawBitmap(sb, lt, t, r2, t + marchingAnts_width);
	        r.drawBitmap(sb, lt, b - marchingAnts_width, r2, b);

	        r.drawBitmap(sb, lt+dest.width()/2, t, lt+dest.width()/2 + marchingAnts_width, b);
	        r.drawBitmap(sb, lt,t+dest.height()/2, r2, t+dest.height()/2 + marchingAnts_width);
	}
	
	
	/**
	 * Draws a lineSize outline in strokeColor, then for each flagged side a handle bar 3*lineSize
	 * thick straddling that edge, inset 40 px from its ends over a black bar 2 px larger on every
	 * side. For lineSize 4 and left edge 100, the colored bar spans x 96 to 108 and the black one
	 * 94 to 110, leaving a 2 px black rim. Sides shorter than 80 px give bars with reversed ends.
	 */
	public void drawRectOutLine(LayerRenderer r, Rect dest, int strokeColor, int lineSize, boolean left, boolean top, boolean right, boolean bottom) {
	        
        float lt = dest.left-spaceLeftPixel;
        float r2 = dest.right+spaceRightPixel;
        float t = dest.top-spaceTopPixel;
        float b = dest.bottom+spaceBottomPixel;
        
        Bitmap sb = getBasicBitmap(strokeColor);
        
        r.drawBitmap(sb, lt, t, lt+lineSize, b);
        r.drawBitmap(sb, r2-lineSize, t, r2, b);
        r.drawBitmap(sb, lt,t,r2,t+lineSize);
        r.drawBitmap(sb, lt,b-lineSize,r2,b);
        
        if ( left ) {
	        r.drawBitmap(solidBlackBitmap,lt-lineSize-2,t+38,lt+lineSize+lineSize+2,b-38);
	        r.drawBitmap(sb, lt-lineSize,t+40,lt+lineSize+lineSize,b-40);
        }
        
        if ( top ) {
	        r.drawBitmap(solidBlackBitmap,lt+38,t-lineSize-2,r2-38,t+lineSize+lineSize+2);
	        r.drawBitmap(sb, lt+40,t-lineSize,r2-40,t+lineSize+lineSize);
        }
        
        if ( right ) {
	        r.drawBitmap(solidBlackBitmap,r2-lineSize-lineSize-2,t+38,r2+lineSize+2,b-38);
	        r.drawBitmap(sb, r2-lineSize-lineSize,t+40,r2+lineSize,b-40);
        }
        
        if ( bottom ) {
	        r.drawBitmap(solidBlackBitmap,lt+38,b-lineSize-lineSize-2,r2-38,b+lineSize+2);
	        r.drawBitmap(sb, lt+40,b-lineSize-lineSize,r2-40,b+lineSize);
        }
	        
	}
	
	/**
	 * Clamps the radius to half the smaller side, so a 30x100 rect with radius 20 uses 15; a
	 * radius of 0 or less falls back to a plain fill.
	 */
	public void drawRoundRect(LayerRenderer r, Rect rect, int color, int radius) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
        paint.setColor(color);
        
        if (rect.width() < radius*2)
            radius = rect.width()/2;
 
        if (rect.height() < radius*2)
            radius = rect.height()/2;
 
        if (radius <= 0) {
        	r.fillRect(color, rect.left, rect.top, rect.right, rect.bottom);
        	return;
        }
        
		Bitmap bitmap = Bitmap.createBitmap(radius*2,radius*2,Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);
		
        // Two overlapping fills form a cross that covers everything except the four corner squares
        // of size radius.
        r.fillRect(color, rect.left, rect.top+radius, rect.right, rect.bottom-radius);
        r.fillRect(color, rect.left+radius, rect.top, rect.right-radius, rect.bottom);
        
        // Each call passes a corner-arc center, inset by radius from its corner, with the
        // 2r-square circle bitmap that rounds that corner.
        r.drawBitmap(bitmap, rect.left+radius, rect.top+radius);
        r.drawBitmap(bitmap, rect.right-radius, rect.top+radius);
        r.drawBitmap(bitmap, rect.left+radius, rect.bottom-radius);
        r.drawBitmap(bitmap, rect.right-radius, rect.bottom-radius);
	}
	
	/**
	 * The white variant is a plain white outline; the other draws a black outline and then
	 * overlays white dashes on all four edges to form marching ants.
	 */
	public void drawRectStrokeLine(LayerRenderer r, Rect dest, boolean white) {
		
		float lt = (float)dest.left - spaceLeftPixel;
        float r2 = (float)dest.right + spaceRightPixel;
        float t = (float)dest.top - spaceTopPixel;
        float b = (float)dest.bottom + spaceBottomPixel;
        Bitmap sb;
        
        if ( white ) {
        	sb = solidWhiteBitmap;
	        r.drawBitmap(sb, lt, t, lt + marchingAnts_width, b);
	        r.drawBitmap(sb, r2 - marchingAnts_width, t, r2, b);
	        r.drawBitmap(sb, lt, t, r2, t + marchingAnts_width);
	        r.drawBitmap(sb, lt, b - marchingAnts_width, r2, b);
        } else {
        	sb = solidBlackBitmap;
	        
	        r.drawBitmap(sb, lt, t, lt + marchingAnts_width, b);
	        r.drawBitmap(sb, r2 - marchingAnts_width, t, r2, b);
	        r.drawBitmap(sb, lt, t, r2, t + marchingAnts_width);
	        r.drawBitmap(sb, lt, b - marchingAnts_width, r2, b);
	        
		    float jSize = marchingAnts_dashSize*2f;

		    
		    // Horizontal Line 그리기.
		    
		    for ( float xPos = lt - marchingAnts_dashSize*2; xPos < r2; xPos += marchingAnts_dashSize*2 ) {
		    	
		    	// The loop starts one step before lt, so the first dash begins at lt; with lt 0
		    	// and r2 35 it draws dashes 0 to 10 and 20 to 30, then skips xPos 20 because x1Pos
		    	// 40 is past r2.
		    	float x1Pos = Math.max(lt, xPos+jSize);
		    	float x2Pos = Math.min(r2, x1Pos+marchingAnts_dashSize);
		    	
		    	if ( x2Pos< lt || x1Pos > r2) 
		    		continue;
		    	
		    	r.drawBitmap(solidWhiteBitmap, x1Pos, t, x2Pos, t + marchingAnts_width);
		        r.drawBitmap(solidWhiteBitmap, x1Pos, b - marchingAnts_width, x2Pos, b);
		    }
		    
		    
		    // Vertical line 그리기.
		    for ( float yPos = t - marchingAnts_dashSize*2; yPos < b; yPos += marchingAnts_dashSize*2 ) {
		    	// Same clamping as the horizontal loop, applied along the vertical edges.
		    	float y1Pos = Math.max(t, yPos+jSize);
		    	float y2Pos = Math.min(b, y1Pos+marchingAnts_dashSize);
		    	
		    	if ( y2Pos< t || y1Pos > b)
		    		continue;

		    	r.drawBitmap(solidWhiteBitmap, lt, y1Pos, lt + marchingAnts_width, y2Pos);
		        r.drawBitmap(solidWhiteBitmap, (r2 - marchingAnts_width), y1Pos, r2, y2Pos);
		    }
	    }
        
	}
	
	
	/**
	 * Plain four-strip outline in strokeColor with a caller-chosen thickness.
	 */
	public void drawRectStrokeLine(LayerRenderer r, Rect dest, int lineSize, int strokeColor) {
        Bitmap sb = getBasicBitmap(strokeColor);
        
        float lt = (float)dest.left - spaceLeftPixel;
        float r2 = (float)dest.right + spaceRightPixel;
        float t = (float)dest.top - spaceTopPixel;
        float b = (float)dest.bottom + spaceBottomPixel;
        
        r.drawBitmap(sb,lt,t,lt + lineSize,b);
        r.drawBitmap(sb,r2 - lineSize,t,r2,b);
        r.drawBitmap(sb,lt,t,r2,t + lineSize);
        r.drawBitmap(sb,lt,b - lineSize,r2,b);
	}
	
	
	/**
	 * A selected circle of radius exactly 20 reuses circlePoint and ignores the paint. Otherwise
	 * the radius is raised to at least 20 and a new bitmap with a 2 px margin is painted; when
	 * selected, the caller's paint is changed to a 4 px stroke and then to FILL, and stays that
	 * way after return.
	 */
	public void drawCircle(LayerRenderer r, int x, int y, float radius, boolean selected, Paint paint) {
		if ( selected && radius == 20f) {
			r.drawBitmap(circlePoint, x, y);
			return;
		}
		
		if ( radius < 20 )
			radius = 20f;
		Bitmap drawBitmap = Bitmap.createBitmap((int)radius*2+4,(int)radius*2+4,Config.ARGB_8888);
		Canvas drawCircleCanvas = new Canvas(drawBitmap);

		if ( selected ) {// 선택되었으면 원으로
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(4);
		}
		drawCircleCanvas.drawCircle(2+radius, 2+radius, radius, paint);

		if ( selected ) {// 선택되었으면 원으로
			paint.setStyle(Style.FILL);
			drawCircleCanvas.drawCircle(2+radius, 2+radius, radius-10, paint);
		}
		r.drawBitmap(drawBitmap, x, y);
	}
	  
    
	/**
	 * Returns the direction from start to target in degrees in [0, 360), measured from +x toward
	 * +y. atan gives (-90, 90); dx < 0 adds 180, so dx = -1, dy = -1 gives 45 + 180 = 225. With dx
	 * = 0, dy/dx is ±Infinity, giving 90 for dy > 0 and -90 + 360 = 270 for dy < 0.
	 */
	private static double getAngle(PointF start, PointF target) {
	    double dy = target.y - start.y;
	    double dx = target.x - start.x;
	    double angle = Math.atan(dy / dx) * (180 / Math.PI);

	    // Correct the quadrant
	    if (dx < 0) {
	    	angle += 180;
	    } else if (dy < 0) {
	    	angle += 360;
	    }
	    
	    return angle;
	}
	
	
	/**
	 * Rotates the renderer about s by the segment's angle and draws a horizontal strip of the
	 * segment's length from s, so the strip lies along s to e on one side of the line.
	 * save/restore keep the rotation from affecting later draws.
	 */
	public void drawStrokeLine(LayerRenderer r, PointF s, PointF e, boolean sel, int strokeColor) {
		float rotatedAngle = (float) getAngle(s,e);
		float length = (float)Math.sqrt(Math.pow(e.y- s.y,2) + Math.pow(e.x - s.x,2));

		r.save();

		Bitmap sb;
		
		r.rotate(rotatedAngle, s.x, s.y);
		
		if ( sel ) {
			// A transparent stroke color falls back to white, since a transparent tile would draw
			// nothing visible.
			if ( strokeColor != Color.TRANSPARENT) {
				sb = getBasicBitmap(strokeColor);
				r.drawBitmap(sb, s.x,s.y, s.x+length,s.y+marchingAnts_width);
			} else {
				r.drawBitmap(solidWhiteBitmap, s.x,s.y, s.x+length,s.y+marchingAnts_width);
			}
		} else {
	        r.drawBitmap(solidBlackBitmap, s.x,s.y, s.x+length,s.y+marchingAnts_width);

		    // Same dash pattern as drawRectStrokeLine, laid along the unrotated strip.
		    float jSize = marchingAnts_dashSize*2f;

		    // Horizontal Line 그리기.
		    
		    for ( float xPos = s.x - marchingAnts_dashSize*2; xPos < s.x + length; xPos += marchingAnts_dashSize*2 ) {
		    	
		    	float x1Pos = Math.max(s.x, xPos+jSize);
		    	float x2Pos = Math.min(s.x+length, x1Pos+marchingAnts_dashSize);
		    	
		    	if ( x2Pos< s.x || x1Pos > s.x + length) 
		    		continue;
		    	
		    	r.drawBitmap(solidWhiteBitmap, x1Pos, s.y, x2Pos, s.y + marchingAnts_width);
		    }
		}
	        
		r.restore();
	}
	
	/**
	 * Points are fractions scaled by the output size, so (0.5, 0.25) with 800x600 becomes (400,
	 * 150). Consecutive points are joined, and close adds a last-to-first segment. An empty list
	 * throws on get(0), and a single point without close draws nothing.
	 */
	public void drawStrokeLine(final LayerRenderer r, List<PointF> pList, int outsizeWidth, int outsizeHeight, boolean selected, boolean close, int strokeColor) {
		PointF s = new PointF();
        PointF e = new PointF();
        
        s.set(pList.get(0).x*outsizeWidth, pList.get(0).y*outsizeHeight);
        
        for ( int i = 1; i < pList.size(); i++ ) {
            e.set(pList.get(i).x*outsizeWidth,pList.get(i).y*outsizeHeight);
        	drawStrokeLine(r, s, e, selected, strokeColor);
        	// Copies e's coordinates into s, so the same two PointF objects are reused on every
        	// iteration.
        	s.set(e);
        }
        
        if ( close ) {
        	e.set(pList.get(0).x*outsizeWidth,pList.get(0).y*outsizeHeight);
        	drawStrokeLine(r, s, e, selected, strokeColor);
        }
		
	}

	
	
	/**
	 * Paints a blurred rounded rectangle with alpha 61 into a 30x30 tile (pad 10, so 20 + 10),
	 * then stretches it into a band 30 px tall centered on dest's bottom edge and a strip from
	 * right - 10 to right + 10, inset 10 px from the top and bottom.
	 */
	public void drawShadowRect(LayerRenderer r, int color, Rect dest, float radius) {
		Canvas canvas = new Canvas();
	    Paint ambientPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	    ambientPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

	    ambientPaint.setColor(color);
	    
	    float pad = 10; 
	    int ph = (int)(pad*2) + (int)pad;
	    int pw = ph;
	    
	    Bitmap ambientBitmap = Bitmap.createBitmap(pw,ph,Config.ARGB_8888);
	    canvas.setBitmap(ambientBitmap);
	    ambientPaint.setAlpha(KEY_SHADOW_ALPHA);
	    float newRadius = radius;
	    canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), newRadius, newRadius, ambientPaint);
	    
	    r.save();

	    // 아래 그림 
	    r.drawBitmap(ambientBitmap, dest.left, dest.bottom-canvas.getHeight()/2, dest.right, dest.bottom+canvas.getHeight()/2);

	    r.drawBitmap(ambientBitmap, dest.right-10, dest.top+10, dest.right+pad, dest.bottom-10);

	    r.restore();
	    
	}
	
	/**
	 * Makes a square bitmap 2*halfSize wide holding the shadow centered horizontally and shifted
	 * down by pad, then draws it unscaled at (x, y). For width 100 and height 60, halfSize =
	 * max(60, 50) = 60, the bitmap is 120x120, and the rectangle spans x 10 to 110 and y 40 to
	 * 100.
	 */
	public void drawShadowRect(LayerRenderer r, int color, int width, int height, int radius, int x, int y) {
		Canvas canvas = new Canvas();
	    Paint ambientPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	    ambientPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

	    ambientPaint.setColor(color);
	    
	    float pad = 10; 
	    
	    int halfSize = Math.max(Math.round(width/2 + pad), Math.round(height/2 + pad + pad));
	    int ph = halfSize * 2;
	    int pw = ph;
	    
	    Bitmap ambientBitmap = Bitmap.createBitmap(pw,ph,Config.ARGB_8888);
	    canvas.setBitmap(ambientBitmap);
	    ambientPaint.setAlpha(KEY_SHADOW_ALPHA);
	    float newRadius = (float)radius;
	    
	    canvas.drawRoundRect(halfSize-width/2, halfSize-height/2+pad, width/2+halfSize, halfSize+height/2+pad, newRadius, newRadius, ambientPaint);
	    
	    r.save();
	    r.drawBitmap(ambientBitmap, x, y);

	    r.restore();
	    
	}
	
}
