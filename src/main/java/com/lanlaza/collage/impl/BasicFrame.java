/*
 * Models one rectangular cell of a collage layout, whose bounds are kept as fractions (0..1) of
 * the layer size and converted to layer pixels through config.layout whenever geometry or drawing
 * needs them. Layout editing (hit testing, splitting, merging, dragging shared edges) keeps every
 * cell at least config.frame.minWidth/minHeight layer pixels. A source image or video is placed
 * inside the cell with a pan, zoom, rotation, flip, color adjustments and an optional LUT. It can
 * be drawn three ways: Android Canvas for previews and exports, a LayerRenderer with a mask for
 * the editor, and a centred edit-mode view. Setting a source, merging, swapping or resizing only
 * raises the resetSource flag, and the first draw or fitScreen call after that loads the bitmap
 * and computes the starting fit. onTouch runs a small gesture state machine that pans or
 * pinch-zooms the source, keeps it constrained through instanceTR, and reports results to the
 * listener.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.lanlaza.app.common.thememath.NexTheme_Math;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LUTFilterManager;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.RectPosition;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.collage.utils.TransformRect;
import com.lanlaza.kminternal.kinemaster.config.EditorGlobal;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

/**
 * Each instance takes its Id from the static counter ids, so ids increase per instance across the
 * whole process, starting at 1.
 */
public class BasicFrame implements FrameEdit {
    private static final String LOG_TAG = "BasicFrame";
	/**
	 * Bounds applied by setScale to pinch zoom and to setScale(float, float); the automatic fit in
	 * resetSource uses its own floor.
	 */
	public static final float maxScale = 4.0f;
	public static final float minScale = 0.5f;
	/**
	 * Assigned once in the constructor and reported to the listener and layout format; loadData
	 * does not restore it.
	 */
	long Id;
	public Config config;
	/**
	 * Fractions of the layer size. The constructor stores the caller's RectF without copying it
	 * and getPosition returns that same object, so split, merge and the moveTo methods change the
	 * caller's rectangle too.
	 */
	public RectF position;
	/**
	 * Fill color used whenever no source image is drawn; swap exchanges it along with the source.
	 */
	public int ARGBColor = 0xFF000000;
	/**
	 * Scratch objects reused by the renderer paths; getRealPosition(boolean) returns instanceRect
	 * itself, so each call overwrites what the previous caller read.
	 */
	private Paint instancePaint = new Paint();
	private Rect instanceRect = new Rect();
	/**
	 * Pending-refit flag, consumed by resetSource() on the next draw or fitScreen.
	 */
	private boolean resetSource = false;
	float rotateDegree = 0.0f;
	/**
	 * translateX/Y are fractions of the layer size (multiplied by layerWidth/layerHeight before
	 * use); scaleX and scaleY are kept equal by every setter shown.
	 */
	float scaleX = 1.0f, scaleY = 1.0f, translateX, translateY;
	/**
	 * Target values computed when a pinch ends, read by runAnimation as the end state of its
	 * bounce.
	 */
	float animationTranslateY, animationTranslateX, animationScaleX, animationScaleY;
	/**
	 * Brightness, contrast and saturation are accepted in -255..255 by their setters and divided
	 * by 255 before reaching the renderer.
	 */
	private int mBrightness = 0;
	private int mContrast = 0;
	private int mSaturation = 0;
	private int mHue = 0;
	/**
	 * Size requested from the source when resetSource loaded the image; the renderer paths reuse
	 * it so they get the same decoded bitmap size.
	 */
	private int loadBitmapWidth, loadBitmapHeight;
	/**
	 * Actual pixel size of the loaded bitmap (or the video's original size); this is what
	 * instanceTR.setEnv receives as the content size.
	 */
	private int applySourceWidth;
	private int applySourceHeight;
	/**
	 * Constraint helper: setEnv gives it the content size, the layer centre and the frame area,
	 * and setTransform gives it the current transform. When its checks return false, its own scale
	 * and translate values are copied back into this frame.
	 */
	private TransformRect instanceTR = new TransformRect();

	boolean update = false;
	/**
	 * Outer shadow in OnDrawLayerRenderer is drawn only when this is true and
	 * config.frame.enableOutShadow is also on.
	 */
	boolean shadow;
	boolean darkness;
	/**
	 * View pixels per layer pixel, set by OnSizeChanged; the Canvas methods OnDraw and OnDragDraw
	 * depend on it.
	 */
	private float widthRatio, heightRatio;
	boolean dragAndDrop;
	/**
	 * Set while panning or pinching and cleared on ACTION_UP; OnDrawEditModeLayerRenderer draws
	 * the source outline only while it is true.
	 */
	private boolean showGuideLine = false;

	/**
	 * Touch coordinates are divided by viewWidth and viewHeight, so OnSizeChanged must run before
	 * onTouch.
	 */
	protected int viewWidth;

	protected int viewHeight;

	private OnNotifyCollageLayoutListener listener;
	private float baseX, baseY;

	/**
	 * Bit 0x01 is vertical flip and bit 0x02 horizontal flip; the whole value is passed unchanged
	 * to the renderer draw calls.
	 */
	int mFlipMode = 0;
	/**
	 * Zero means no LUT, in both applyLut overloads.
	 */
	private int lutId;

	protected int priority;

	/**
	 * A frame can be split across its width only if it is wider than two minimum widths plus one
	 * pixel, so both halves can keep minWidth. Example: layerWidth 1000, minWidth 100, width
	 * fraction 0.2 gives 200 px; 201 < 200 is false, so it cannot be split.
	 */
	public boolean isSplitVertical() {
		float width = position.width() * config.layout.layerWidth;
		if (config.frame.minWidth*2+1 < width)
			return true;

		return false;
	}

	/**
	 * Same test as isSplitVertical on the height, using minHeight and layerHeight.
	 */
	public boolean isSplitHorizontal() {
		float height = position.height() * config.layout.layerHeight;
		if (config.frame.minHeight*2+1 < height)
			return true;

		return false;
	}
	public BasicFrame(RectF position, Config conf,int color, OnNotifyCollageLayoutListener observer) {
		this.config = conf;
		this.position = position;
		Id = ids++;
		this.ARGBColor = color;
		this.listener = observer;
	}

	/**
	 * Both coordinates are layer fractions and the tests are strict, so a point exactly on an edge
	 * does not hit.
	 */
	public boolean hit(PointF pos)
	{
		if(position.left < pos.x && position.right > pos.x)
		{
			if(position.top < pos.y && position.bottom > pos.y)
			{
				return true;
			}
		}
		return false;
	}
	public boolean hit(float x, float y)
	{
		if(position.left < x && position.right > x)
		{
			if(position.top < y && position.bottom > y)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * range is in layer pixels and is converted to a fraction on each axis separately. Example:
	 * range 20 on a 1000 px wide layer widens left and right by 0.02.
	 */
	public boolean hit(float x, float y,float range)
	{
		float rangeX = range/config.layout.layerWidth;
		float rangeY = range/config.layout.layerHeight;


		float _Left = position.left-rangeX;
		float _Right = position.right+rangeX;
		float _Top = position.top-rangeY;
		float _Bottom = position.bottom+rangeY;



		if(_Left < x && _Right > x)
		{
			if(_Top < y && _Bottom > y)
			{
				return true;
			}
		}
		return false;
	}

	// hitState corners: 16 top-left, 2 top-right, 3 bottom-left, 64 bottom-right
	private PointF makePoint(int hitState)
	{
		// Returns a new PointF holding the matching corner, or null for any other value, including
		// 0 and the edge and centre codes.
		PointF p = new PointF();

		switch(hitState)
		{
			case RectPosition.LeftTop: p.x = position.left; p.y = position.top; break;
			case RectPosition.RightTop: p.x = position.right; p.y = position.top; break;
			case RectPosition.LeftBottom: p.x = position.left; p.y = position.bottom; break;
			case RectPosition.RightBottom: p.x = position.right; p.y = position.bottom; break;
			default: p = null; break;
		}

		return p;
	}

	/**
	 * Splits hitState into its high nibble and low nibble and resolves each with makePoint.
	 * Corners give one point and edges give their two end points; for example 18 = 0x12 gives the
	 * corners for 0x10 and 0x2. The centre code 256 has both nibbles zero, so the array is empty.
	 */
	public PointF[] getPoint(int hitState) {
		PointF a = makePoint(hitState&0xF0);
		int ret = 0;
		if (a != null) ret++;
		PointF b = makePoint(hitState&0xF);
		if (b != null) ret++;

		PointF[] pr = new PointF[ret];
		if (ret == 2) {
			pr[0] = a;
			pr[1] = b;
		}
		else if (ret == 1) {
			pr[0] = (a != null) ? a : b;
		}
		return pr;

	}

	// Returns a corner (16, 2, 3, 64), an edge (18, 67, 19, 66), the center (256),
	// 1 for inside the frame and 0 for outside.
	public int hitDetail(float x, float y, float centerRange, float edgeRange, float cornerRange){
		// Tests run in priority order: corners with cornerRange, then edges with edgeRange, then
		// the frame body with centerRange. A touch near a corner is therefore never reported as an
		// edge. Each range is in layer pixels and is converted to a fraction per axis.
		int rst = 0;
		float range;
		range = cornerRange/config.layout.layerWidth;
		float rangeY = cornerRange/config.layout.layerHeight;

		float _Left = x - range;
		float _Right = x + range;
		float _Top = y - rangeY;
		float _Bottom = y + rangeY;
		Log.d(LOG_TAG, "hitDetail("+Id+") x="+x+", y="+y+", position="+position.toShortString()+", ");
		
		// A corner hits when it lies strictly inside a ±range box around the touch. Example:
		// cornerRange 30 on a 1000 px layer gives 0.03; a touch at x=0.51 with left=0.5 passes,
		// because 0.48 < 0.5 < 0.54.
		if(position.left > (_Left) && position.top > (_Top) && (position.left < _Right) && (position.top < _Bottom)){
			return RectPosition.LeftTop;
		}if(position.right < _Right && position.top > (_Top) && (position.right > _Left) && (position.top < _Bottom)){
			return RectPosition.RightTop;
		}if(position.left > (_Left) && position.bottom < _Bottom && (position.left < _Right) && (position.bottom > _Top)){
			return RectPosition.LeftBottom;
		}if(position.right < _Right && position.bottom < _Bottom && (position.right > _Left) && (position.bottom > _Top)){
			return RectPosition.RightBottom;
		}

	    range = edgeRange/config.layout.layerWidth;
	    rangeY = edgeRange/config.layout.layerHeight;


	    _Left = x - range;
		_Right = x + range;
		_Top = y - rangeY;
		_Bottom = y + rangeY;

		// An edge hits only when the touch lies more than edgeRange inside the edge's span, so
		// touches near its ends are left to the corner tests. An edge lying exactly on the layer
		// border (top 0, bottom 1, left 0, right 1) reports Inside instead, because there is no
		// neighbouring cell to resize.
		if(position.left < (_Left) && position.right > _Right && position.top > (_Top) && (position.top < _Bottom)){
			if(position.top == 0f){
				rst = RectPosition.Inside;
			}else{
				rst = RectPosition.TopLine;
			}
			
		}else if(position.left < (_Left) && position.right > _Right && position.bottom > (_Top) && (position.bottom < _Bottom)){
			if(position.bottom == 1f){
				rst = RectPosition.Inside;
			}else{
				rst = RectPosition.BottomLine;
			}
		} else if(position.top < (_Top) && position.bottom > _Bottom && position.left > (_Left) && (position.left < _Right)){
			if(position.left == 0f){
				rst = RectPosition.Inside;
			}else{
				rst = RectPosition.LeftLine;
			}
			
		}else if(position.top < (_Top) && position.bottom > _Bottom && position.right > (_Left) && (position.right < _Right)){
			if(position.right == 1f){
				rst = RectPosition.Inside;
			}else{
				rst = RectPosition.RightLine;
			}
			
		}else {
			// The centerRange box only has to overlap the frame, so a touch slightly outside it
			// can still return 1 or Center. isCenter then decides between those two using its own
			// fixed square.
			range = centerRange/config.layout.layerWidth;
			rangeY = centerRange/config.layout.layerHeight;

			_Left = x - range;
			_Right = x + range;
			_Top = y - rangeY;
			_Bottom = y + rangeY;

			if (!(position.left > _Right || position.right < _Left || position.top > _Bottom || position.bottom < _Top)) {
				if (isCenter(x, y)) {
					rst = RectPosition.Center;
				}else {
					rst = 1;
				}
			}
		}
		return rst;
	}

	/**
	 * Uses the same pixel tolerance for corners, edges and the centre.
	 */
	public int hitDetail(float x, float y, float range) {
		return hitDetail(x, y, range, range, range);
	}

	@Override
	public RectF getPosition()
	{
		return position;
	}

	/**
	 * Fractions are truncated to whole layer pixels by the int casts; no margin is applied.
	 */
	public void getRealPosition(Rect rect)
	{
		rect.left = (int)(position.left*config.layout.layerWidth);
		rect.top = (int)(position.top*config.layout.layerHeight);
		rect.right = (int)(position.right*config.layout.layerWidth);
		rect.bottom = (int)(position.bottom*config.layout.layerHeight);
	}

	@Override
	public long getId()
	{
		return Id;
	}

	/**
	 * Grows this frame to the bounding box of both rectangles, writing into the shared position
	 * object; addFrame itself is left unchanged. Only a frame with a source is flagged for a
	 * refit, because the new shape changes how the image must cover it.
	 */
	public void merge(BasicFrame addFrame)
	{
		RectF addFrameMerge = addFrame.getPosition();
		float left, top, right, bottom;

		if ( position.left < addFrameMerge.left )
			left = position.left;
		else
			left = addFrameMerge.left;

		if ( position.top < addFrameMerge.top )
			top = position.top;
		else
			top = addFrameMerge.top;

		if ( position.right > addFrameMerge.right )
			right = position.right;
		else
			right = addFrameMerge.right;

		if ( position.bottom > addFrameMerge.bottom )
			bottom = position.bottom;
		else
			bottom = addFrameMerge.bottom;
		
		position.left = left;
		position.top = top;
		position.right = right;
		position.bottom = bottom;
		if (source != null)
		{
			resetSource = true;
		}
	}

	/**
	 * Cuts along the longer side (a square is cut horizontally). This frame keeps the first part
	 * and the remainder is returned, or null if the frame is too small. If the cut would leave
	 * either side under the minimum, this frame becomes exactly the minimum. Example: layerWidth
	 * 1000, minWidth 100, a 0..0.3 frame and ratio 0.2 give midX 0.06 (60 px < 100), so right
	 * becomes 0.1 and 0.1..0.3 is returned.
	 */
	public RectF split(float ratio){
		if(position.width() > position.height() ){
			if(!isSplitVertical()){
				return null;
			}
			float midX = position.left + position.width()*ratio;
			float right = position.right;

			if((position.left*config.layout.layerWidth+config.frame.minWidth < midX*config.layout.layerWidth)
					&&(position.right*config.layout.layerWidth-config.frame.minWidth > midX*config.layout.layerWidth)) {
				position.right = midX;
			}else {
				position.right = position.left+(float)config.frame.minWidth/(float)config.layout.layerWidth;
			}
			return new RectF(position.right, position.top, right, position.bottom);
		}else{
			if(!isSplitHorizontal()){
				return null;
			}
			float midY = position.top + position.height()*ratio;
			float bottom = position.bottom;
				
			if((position.top*config.layout.layerHeight+config.frame.minHeight < midY*config.layout.layerHeight)
					&&(position.bottom*config.layout.layerHeight-config.frame.minHeight > midY*config.layout.layerHeight)){
				position.bottom = midY;
			}else{
				position.bottom = position.top + (float)config.frame.minHeight/(float)config.layout.layerHeight;
			}
			return new RectF(position.left, position.bottom, position.right, bottom);
		}
	}

	/**
	 * A stroke that is mostly horizontal cuts the height at the stroke's mid y; otherwise the
	 * width is cut at its mid x. A cut too near an edge snaps to the minimum from the nearer edge.
	 * Example: top 0, bottom 0.5, layerHeight 1000, minHeight 100, midY 0.45 gives 450 > 400, so
	 * the cut is invalid; centerY 0.25 is not above 0.45, so bottom becomes 0.4 and 0.4..0.5 is
	 * returned.
	 */
	public RectF split(float x1, float y1, float x2, float y2)
	{
		if(Math.abs(x2- x1) > Math.abs(y2-y1)){
			if(!isSplitHorizontal()){ 
				return null;
			}
			float midY = (y1 + y2) * 0.5f;
			float bottom = position.bottom;
			if((position.top*config.layout.layerHeight+config.frame.minHeight < midY*config.layout.layerHeight)
					&&(position.bottom*config.layout.layerHeight-config.frame.minHeight > midY*config.layout.layerHeight)){
				position.bottom = midY;
			}else if(position.centerY()>midY){
				position.bottom = position.top + (float)config.frame.minHeight/(float)config.layout.layerHeight;
			}else{
				position.bottom = position.bottom - (float)config.frame.minHeight/(float)config.layout.layerHeight; 
			}

			return new RectF(position.left, position.bottom, position.right, bottom);
		}else{
			if(!isSplitVertical() ){
				return null;
			}
			float midX = (x1 + x2) * 0.5f;
			float right = position.right;
			if((position.left*config.layout.layerWidth+config.frame.minWidth < midX*config.layout.layerWidth)
					&&(position.right*config.layout.layerWidth-config.frame.minWidth > midX*config.layout.layerWidth)){
				position.right = midX;
			}else if(position.centerX()>midX){
				position.right = position.left + (float)config.frame.minWidth/(float)config.layout.layerWidth;
			}else{
				position.right = position.right - (float)config.frame.minWidth/(float)config.layout.layerWidth; 
			}
			return new RectF(position.right, position.top, right, position.bottom);
		}
		
	}

	/**
	 * Halves the frame exactly, with no minimum-size check, and returns the right half.
	 */
	public RectF splitVertical()
	{
		float width = position.width()/2.f;
		position.right = position.left+width;

		return new RectF(position.right, position.top, position.right+width, position.bottom);
	}

	public RectF splitHorizontal()
	{
		float height = position.height()/2.f;
		position.bottom = position.top+height;

		return new RectF(position.left, position.bottom, position.right, position.bottom+height);
	}


	/**
	 * Gives the crossed limits for edge dragging. left is how far the left edge may move right
	 * while keeping minWidth, and right is the smallest allowed right edge; top and bottom work
	 * the same way with minHeight.
	 */
	public RectF marginPosition(){
		RectF m = new RectF();
		m.left = position.right-(float)config.frame.minWidth/(float)config.layout.layerWidth;
		m.right = position.left+(float)config.frame.minWidth/(float)config.layout.layerWidth;
		m.top = position.bottom-(float)config.frame.minHeight/(float)config.layout.layerHeight;
		m.bottom = position.top+(float)config.frame.minHeight/(float)config.layout.layerHeight;
		return m;
	}
	/**
	 * The square is 30 layer pixels on each side of the centre, normalized by layerWidth on both
	 * axes.
	 */
	public boolean isCenter(float x, float y) {
		float range = 30f/config.layout.layerWidth;
		
		RectF mid = new RectF(position.centerX()-range,position.centerY()-range, position.centerX()+range, position.centerY()+range);
		if(mid.contains(x, y))
			return true;
		return false;
	}

	/**
	 * x or y selects the shared edge being dragged; a negative value means that axis is not
	 * involved and its range stays 0..1. Example: dragging this frame's right edge (x == right)
	 * with left 0.2, minWidth 100 and layerWidth 1000 allows 0.3..1. The ±0.001 padding keeps
	 * exact boundary values inside the range.
	 */
	public RectF marginPosition(float x, float y ,float layerWidth,float layerHeight)
	{
		RectF margin = new RectF(0f,0f,1f,1f);
		if(x >= 0){
			if(position.right == x){
				margin.left = position.left+(float)config.frame.minWidth/layerWidth;
				margin.right = 1f;
			}else if(position.left == x){
				margin.right = position.right-(float)config.frame.minWidth/layerWidth;
				margin.left = 0f;
			}
			if(y < 0){
				margin.top = 0f;
				margin.bottom = 1f;
			}
		}
		if(y >= 0){
			if(position.top == y){
				margin.top = 0f;
				margin.bottom = position.bottom-(float)config.frame.minHeight/layerHeight;
			}else if(position.bottom == y){
				margin.top = position.top+(float)config.frame.minHeight/layerHeight;
				margin.bottom = 1f;
			}
			if(x < 0){
				margin.left = 0f;
				margin.right = 1f;
			}
		}
		
		margin.left -= 0.001;
		margin.right += 0.001;
		margin.top -= 0.001;
		margin.bottom += 0.001;
		return margin;
	}

	/**
	 * Uses exact float equality, so x and y must be edge coordinates copied from frame positions,
	 * not raw touch points.
	 */
	public boolean isSelect(float x, float y) {
		if(x >= 0 && ((position.right == x) || (position.left == x))){
			return true;
		}
		return y >= 0 && ((position.top == y) || (position.bottom == y));
	}

	/**
	 * Moves whichever edge equals baseX to x. If the frame would fall under minWidth, the edge is
	 * clamped and the clamped coordinate is returned, so the caller can apply the same value to
	 * neighbouring frames. Example: left 0.2, minWidth 0.1, right edge dragged to 0.25 gives width
	 * 0.05, so right becomes 0.3 and 0.3 is returned.
	 */
	public float moveToHorizontal(float baseX, float x)
	{
		float moveX = x;
		float minWidth = (float)config.frame.minWidth/config.layout.layerWidth;
		if(this.position.right == baseX){
			this.position.right = x;
			float width = this.position.width();
			if(width < minWidth){
				this.position.right = this.position.left + minWidth;
				moveX = this.position.right;
			}
		}

		if(this.position.left == baseX){
			this.position.left = x;
			float width = this.position.width();
			if(width < minWidth){
				this.position.left = this.position.right - minWidth;
				moveX = this.position.left;
			}
		}

		return moveX;
	}
	
	/**
	 * Vertical counterpart of moveToHorizontal, clamping to minHeight and returning the coordinate
	 * actually applied.
	 */
	public float moveToVertical(float baseY, float y)
	{
		float moveY = y;
		float minHeight = (float)config.frame.minHeight/config.layout.layerHeight;
		if(this.position.top == baseY){
			this.position.top = y;
			float height = this.position.height();
			if(height < minHeight){
				this.position.top = this.position.bottom - minHeight;
				moveY = this.position.top;
			}
		}

		if(this.position.bottom == baseY){
			this.position.bottom = y;
			float height = this.position.height();
			if(height < minHeight){
				this.position.bottom = this.position.top + minHeight;
				moveY = this.position.bottom;
			}
		}

		return moveY;
	}

	/**
	 * Canvas preview: draws only when there is no source, filled with the cell color, or as a
	 * white outline while dragging. The inset is config.frame.frameMargin in view pixels, without
	 * scaling.
	 */
	public void OnDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		if ( dragAndDrop == true ) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.STROKE);
		} else
			paint.setColor(ARGBColor);

		if( darkness ) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0.3f);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(filter);
		}
		if(source == null)
		{
			canvas.drawRect(position.left*widthRatio+config.frame.frameMargin, position.top*heightRatio+config.frame.frameMargin,
				position.right*widthRatio-config.frame.frameMargin,position.bottom*heightRatio-config.frame.frameMargin,paint);
		}
	}

	/**
	 * Builds the frame outline in target pixels, with margin and corner radius multiplied by
	 * scaleUp. The radius is capped at half the shorter side, e.g. a 200x80 area with radius 50
	 * gets 40. Each corner is a cubic curve whose control points meet at the sharp corner.
	 */
	private Path getRoundPath(int targetWidth, int targetHeight,float scaleUp)
	{
		Path path = new Path();

		int round = (int)((float)config.frame.cornerRound*scaleUp);
		int fm = (int)((float)config.frame.frameMargin*scaleUp);
		int l = (int)(position.left*targetWidth)+fm,t = (int)(position.top*targetHeight)+fm;
		int r = (int)(position.right*targetWidth)-fm,b = (int)(position.bottom*targetHeight)-fm;

		int width = r - l;
		int height = b - t;

		if (width > height) {
			if (round > height / 2)
				round = height / 2;
		} else {
			if (round > width / 2)
				round = width / 2;
		}

		path.moveTo(l, b - round);
		path.lineTo(l, t + round);
		path.cubicTo(l, t + round, l, t, l + round, t);
		path.lineTo(r - round, t);
		path.cubicTo(r - round, t, r, t, r, t + round);
		path.lineTo(r, b - round);
		path.cubicTo(r, b - round, r, b, r - round, b);
		path.lineTo(l + round, b);
		path.cubicTo(l + round, b, l, b, l, b - round);

		return path;
	}

	/**
	 * Renders at export resolution. scaleUp maps layer pixels to render pixels, e.g. 2160/1080 =
	 * 2. The requested image width includes scaleX, so a zoomed source is decoded larger and
	 * cropBitmap gets 1f; drawForThumbnail does the reverse. The LUT is applied to the bitmap,
	 * then flip, then the color adjustments go through the paint's color filter.
	 */
	public void drawForUpScaled(Canvas canvas, Rect renderSize)
	{
		Paint paint = new Paint();
		paint.setColor(ARGBColor);
		float scaleUp = (float)renderSize.width()/(float)config.layout.layerWidth;
		float fm = config.frame.frameMargin*scaleUp;

		float l = position.left*(float)canvas.getWidth() + fm, r = position.right*(float)canvas.getWidth() - fm;
		float t = position.top*(float)canvas.getHeight() + fm, b = position.bottom*(float)canvas.getHeight() - fm;
		float round = config.frame.cornerRound*scaleUp;
		float width = r - l;
		float height = b - t;

		if(width > height)
		{
			if(round > height/2)
				round = height/2;
		} else
		{
			if( round > width/2 )
				round = width/2;
		}

		if (config.frame.enableOutShadow)
		{
			int shadowWidth = (int) (position.width() * canvas.getWidth() - fm * 2.f);
			int shadowHeight= (int) (position.height() * canvas.getHeight() - fm * 2.f);
			int centerX = (int)(position.centerX()*(float)canvas.getWidth());
			int centerY = (int)(position.centerY()*(float)canvas.getHeight());
			BitmapUtils.drawShadowRect(canvas, config.frame.colorOutShadow, shadowWidth, shadowHeight, centerX, centerY, scaleUp);
		}
		if ( source != null )
		{
			resetSource();
			int imageWidth = (int)((float)applySourceWidth*scaleUp * scaleX);
			Bitmap img = source.getImage(imageWidth, false);
			if (img != null) {
				img = applyLut(img);
				Log.d(LOG_TAG, " FV"+isFlipVertical()+", FH"+isFlipHorizontal()+", mBrightness="+mBrightness);
				img = BitmapUtils.flipBitmap(img, isFlipVertical(), isFlipHorizontal());
				paint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(), getCombinedContrast(), getCombinedSaturation(), 0));

				// With rounded corners, the path already holds the frame's place in render
				// coordinates, so the crop has full render size and is drawn at 0,0. Otherwise a
				// frame-sized crop is stretched into a destination rect offset by
				// renderSize.left/top.
				if (config.frame.cornerRound >= 10) {
					canvas.drawBitmap(BitmapUtils.cropBitmap(img, getRoundPath(renderSize.width(), renderSize.height(), scaleUp)
							, renderSize.width(), renderSize.height(), (int) (translateX*renderSize.width()), (int) (translateY*renderSize.height()), (int) (getCombineRotateDegree()), 1f), 0, 0, paint );
				}
				else
				{
					canvas.drawBitmap(BitmapUtils.cropBitmap(img, (int)(position.width()*renderSize.width()), (int)(position.height()*renderSize.height())
							, (int) (translateX*renderSize.width()), (int) (translateY*renderSize.height()), (int) (getCombineRotateDegree()), 1f), null, new Rect((int)(renderSize.left+l),(int)(renderSize.top+t),(int)(renderSize.left+r),(int)(renderSize.top+b)), paint );
				}
			} else {
				canvas.drawRect(l, t, r ,b, paint);
			}

		} else {
			// Canvas.drawRoundRect with float coordinates exists only from API 21, so older
			// devices get square corners.
			if (Build.VERSION.SDK_INT < 21)
			{
				canvas.drawRect(l, t, r ,b, paint);
			} else if( config.frame.cornerRound >= 10 ) {
				canvas.drawRoundRect(l, t, r , b, round, round, paint);
			} else {
				canvas.drawRect(l, t, r ,b, paint);
			}
		}

	}

	/**
	 * Same geometry as drawForUpScaled, but positions come from renderSize rather than the canvas
	 * size, and the source is drawn only when loadThumbnail is true. It asks for the thumbnail
	 * image, applies no LUT, and passes scaleX to cropBitmap.
	 */
	public void drawForThumbnail(Canvas canvas, Rect renderSize, boolean loadThumbnail)
	{
		Paint paint = new Paint();
		paint.setColor(ARGBColor);
		float scaleUp = (float)renderSize.width()/(float)config.layout.layerWidth;
		float fm = config.frame.frameMargin*scaleUp;

		float l = position.left*(float)renderSize.width() + fm, r = position.right*(float)renderSize.width() - fm;
		float t = position.top*(float)renderSize.height() + fm, b = position.bottom*(float)renderSize.height() - fm;
		float round = config.frame.cornerRound*scaleUp;
		float width = r - l;
		float height = b - t;

		if(width > height)
		{
			if(round > height/2)
				round = height/2;
		} else
		{
			if( round > width/2 )
				round = width/2;
		}

		if (loadThumbnail && source != null)
		{
			resetSource();

			int imageWidth = (int)((float)applySourceWidth*scaleUp);
			Bitmap img = source.getImage(imageWidth, true);

			if (img != null) {
				float scale = scaleX;
				Log.d(LOG_TAG, "drawForThumbnail FV"+isFlipVertical()+", FH"+isFlipHorizontal()+", mBrightness="+mBrightness);
				img = BitmapUtils.flipBitmap(img, isFlipVertical(), isFlipHorizontal());
				paint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(), getCombinedContrast(), getCombinedSaturation(), 0));

				if (config.frame.cornerRound >= 10) {
					canvas.drawBitmap(BitmapUtils.cropBitmap(img, getRoundPath(renderSize.width(), renderSize.height(), scaleUp)
							, renderSize.width(), renderSize.height(), (int) (translateX*renderSize.width()), (int) (translateY*renderSize.height()), (int) (getCombineRotateDegree()), scale), 0, 0, paint );
				}
				else
				{
					canvas.drawBitmap(BitmapUtils.cropBitmap(img, (int)(position.width()*renderSize.width()), (int)(position.height()*renderSize.height())
							, (int) (translateX*renderSize.width()), (int) (translateY*renderSize.height()), (int) (getCombineRotateDegree()), scale), null, new Rect((int)(renderSize.left+l),(int)(renderSize.top+t),(int)(renderSize.left+r),(int)(renderSize.top+b)), paint );
				}
			} else {
				canvas.drawRect(l, t, r ,b, paint);
			}

		} else {
			if (Build.VERSION.SDK_INT < 21)
			{
				canvas.drawRect(l, t, r ,b, paint);
			} else if( config.frame.cornerRound >= 10 ) {
				canvas.drawRoundRect(l, t, r , b, round, round, paint);
			} else {
				canvas.drawRect(l, t, r ,b, paint);
			}

		}
	}

	/**
	 * Layer-pixel rectangle of the frame, optionally inset by frameMargin on every side. It
	 * returns the shared instanceRect.
	 */
	private Rect getRealPosition(boolean isMargin){
		instanceRect.set((int)(position.left*config.layout.layerWidth),(int)(position.top*config.layout.layerHeight)
				,(int)(position.right*config.layout.layerWidth),(int)(position.bottom*config.layout.layerHeight));
		if(isMargin){
			instanceRect.left += config.frame.frameMargin;
			instanceRect.top += config.frame.frameMargin;
			instanceRect.right -= config.frame.frameMargin;
			instanceRect.bottom -= config.frame.frameMargin;
		}

		return instanceRect;

	}
	/**
	 * Renderer steps, in order: compute the inset rect, draw the shadow, clear and redraw the mask
	 * (white fill or rounded rect), enable it, then draw the content clipped to it. During drag
	 * and drop only a black placeholder is drawn. The LUT is disabled and the state restored at
	 * the end so these settings do not carry into the next frame's draw.
	 */
	public void OnDrawLayerRenderer(LayerRenderer lr){
		lr.save();
		if ( dragAndDrop == true ) {
			instancePaint.setStyle(Style.FILL);
			instancePaint.setColor(0xFF000000);
			instancePaint.setAlpha(255);
			getRealPosition(false);
			Log.d(LOG_TAG, "OnLayerRenderer dragAndDrop instanceRect="+instanceRect.toString());
			LayerDrawUtils.getInstance().drawRect(lr, instanceRect, instancePaint);
		} else {
			resetSource();
			
			getRealPosition(true);


			if(config.frame.enableOutShadow && shadow){
				LayerDrawUtils.getInstance().drawShadowRect(lr, config.frame.colorOutShadow
						,instanceRect.width(), instanceRect.height()
						, config.frame.cornerRound, instanceRect.centerX(), instanceRect.centerY());
			}
			
			// Clearing first keeps the previous frame's mask from combining with this one.
			lr.clearMask();
		
			lr.setRenderTarget(LayerRenderer.RenderTarget.Mask);
			
			if(config.frame.cornerRound >= 10 )
			{
				LayerDrawUtils.getInstance().drawRoundRect(lr, instanceRect, 0xFFFFFFFF, config.frame.cornerRound);
			} else {
				lr.fillRect(0xFFFFFFFF, instanceRect.left, instanceRect.top, instanceRect.right, instanceRect.bottom);
			}
			
			lr.setMaskEnabled(true);
			lr.setRenderTarget(LayerRenderer.RenderTarget.Normal);

			Bitmap source_bitmap = null;

			boolean isGetSource = false;
			if ( source != null )
			{
				if(source.getContentType() == Source.TypeOfVideo){
					isGetSource = true;
				}else{
					source_bitmap = source.getImage(loadBitmapWidth, loadBitmapHeight, config.layout.layerWidth*config.layout.layerHeight*4);
					if(source_bitmap != null){
						isGetSource = true;
					}
				}
			}
			

			// Moves by the pan offset, then scales and rotates about the frame centre: the origin
			// is shifted to the centre, transformed and shifted back.
			if(isGetSource)
			{
				lr.translate(translateX*config.layout.layerWidth, translateY*config.layout.layerHeight);
				lr.translate((instanceRect.centerX()),(instanceRect.centerY()));
				lr.scale(scaleX, scaleY);
				lr.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
				lr.translate((instanceRect.centerX()*-1),(instanceRect.centerY()*-1));
			}

			// In darkness mode this matrix stays in effect, because the branch below skips the LUT
			// and user adjustments when darkness is set.
			if( darkness ) {
				lr.setColorMatrix(NexTheme_Math.colorAdjust(-0.1f,-0.3f,-0.5f,0));
			}

			if(!isGetSource){ // no source, or its image could not be loaded
				instancePaint.setStyle(Style.FILL);
				instancePaint.setColor(ARGBColor);
				instancePaint.setAlpha(255);
				
				Log.d(LOG_TAG, "OnLayerRenderer instanceRect="+instanceRect.toShortString()+", color="+ARGBColor);
				LayerDrawUtils.getInstance().drawRect(lr, instanceRect, instancePaint);
			}else{
				if( darkness != true){
					applyLut(lr);
					// Dividing by 255 maps the -255..255 setter range to -1..1.
					lr.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness()/255f, getCombinedContrast()/255f, getCombinedSaturation()/255f,getTintColor()));
				}

				if (source.getContentType() == Source.TypeOfVideo)
				{

					int currentTime = lr.getCurrentTime();

					// Before the video's start time a still image is drawn, scaled up to the
					// video's original width. Example: a 480 px still for a 1920 px video is drawn
					// at 4x.
					if (source.getPlayStartTime() > currentTime )
					{
						Bitmap img = source.getImage(0,0,0);

						if (img != null) {
							int orginSourceWidth = source.originalWidth();
							int srcBitmapWidth = img.getWidth();
							float scale = (float) orginSourceWidth / (float) srcBitmapWidth;
							lr.save();
							lr.translate((instanceRect.centerX()),(instanceRect.centerY()));
							lr.scale(scale, scale);
							lr.translate((instanceRect.centerX()*-1),(instanceRect.centerY()*-1));
							lr.drawBitmap(img, instanceRect.centerX(), instanceRect.centerY(), mFlipMode);
							lr.restore();
						}
					}else
					{
						// Once playing, the editor's texture for this video layer is drawn
						// directly at the frame centre at the video's original size.
						int ret  = EditorGlobal.getEditor().getTexNameForVideoLayer(lr.getRenderMode().id, source.getVideoLayerId());
						int vwidth =  config.layout.layerWidth/2;
						int vheight =  config.layout.layerHeight/2;
						lr.drawDirect(ret,0, instanceRect.centerX(), instanceRect.centerY(),source.originalWidth() ,source.originalHeight() ,mFlipMode);
					}
				}else{
					// Records the drawn bitmap's real size for the constraint helper and the guide
					// line.
					applySourceWidth = source_bitmap.getWidth();
					applySourceHeight = source_bitmap.getHeight();
					lr.drawBitmap(source_bitmap, instanceRect.centerX(), instanceRect.centerY(), mFlipMode );
				}
			}

		}
		lr.setLUTEnable(false);
		lr.restore();
	}
	
	/**
	 * Full-screen edit view: the source is drawn around the layer centre (half the layer size)
	 * rather than the frame's own place, and a frame-sized window at that centre is left clear
	 * while the rest is dimmed. source is dereferenced without a null check, so a source must be
	 * set before calling this.
	 */
	public void OnDrawEditModeLayerRenderer(LayerRenderer lr){

		
		int editorWidth = (int)((float)config.layout.layerWidth*0.5f);
		int editorHeight = (int)((float)config.layout.layerHeight*0.5f);
		
		int rectWidth = (int)(position.width()*config.layout.layerWidth*0.5f);
		int rectHeight = (int)(position.height()*config.layout.layerHeight*0.5f);
		resetSource();
		lr.save();


		lr.translate(translateX*config.layout.layerWidth, translateY*config.layout.layerHeight);
		lr.translate(editorWidth,editorHeight);
		lr.scale(scaleX, scaleY);
		lr.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
		lr.translate(-editorWidth,-editorHeight);

		
		if(source.getContentType() == Source.TypeOfImage)
		{
			Bitmap source_bitmap = source.getImage(loadBitmapWidth, loadBitmapHeight, config.layout.layerWidth*config.layout.layerHeight*4);
			if (source_bitmap != null) {
			applySourceWidth = source_bitmap.getWidth();
			applySourceHeight = source_bitmap.getHeight();
			applyLut(lr);
			lr.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness()/255f, getCombinedContrast()/255f, getCombinedSaturation()/255f,getTintColor()));
			if(source.getContentType() == Source.TypeOfImage)
			{
				lr.drawBitmap(source_bitmap, editorWidth, editorHeight, mFlipMode );
			}else
			{
				lr.drawBitmap(source_bitmap, editorWidth - applySourceWidth/2, editorHeight - applySourceHeight/2, editorWidth + applySourceWidth/2, editorHeight + applySourceHeight/2, mFlipMode);
			}
			}
		}else
		{
			int ret  = EditorGlobal.getEditor().getTexNameForVideoLayer(lr.getRenderMode().id, source.getVideoLayerId());
			lr.drawDirect(ret,0, editorWidth, editorHeight,source.originalWidth() ,source.originalHeight() ,mFlipMode);

		}
		
		// Drawn inside the source transform, so the outline of the unscaled bitmap follows the
		// current pan, zoom and rotation.
		if ( showGuideLine ==true )
		{
			instanceRect.set(editorWidth-applySourceWidth/2,editorHeight- applySourceHeight/2, editorWidth+applySourceWidth/2,editorHeight+applySourceHeight/2);
			LayerDrawUtils.getInstance().drawRectGuideLine(lr, instanceRect, 2, 2);
		}

		lr.setLUTEnable(false);
		lr.restore();
		
		lr.save();
		
		// Four black bars at alpha 100/255 (0.39215687): full-width top and bottom, full-height
		// left and right, overlapping at the corners. The window they leave is exactly the
		// frame-sized rectangle outlined afterwards.
		instanceRect.set(0,0, config.layout.layerWidth,editorHeight-rectHeight);
		instancePaint.setColor(0xFF000000);
		instancePaint.setAlpha(100);
		lr.setAlpha(0.39215687f);
		lr.fillRect(0xFF000000, 0, 0, config.layout.layerWidth, editorHeight-rectHeight);	//top
		
		lr.fillRect(0xFF000000, 0, editorHeight+rectHeight, config.layout.layerWidth, config.layout.layerHeight); //bottom

		lr.fillRect(0xFF000000, 0, 0, editorWidth-rectWidth, config.layout.layerHeight); //left

		lr.fillRect(0xFF000000, editorWidth+rectWidth, 0, config.layout.layerWidth, config.layout.layerHeight); //right

		instanceRect.set(editorWidth-rectWidth,editorHeight-rectHeight, editorWidth+rectWidth,editorHeight+rectHeight);
		LayerDrawUtils.getInstance().drawRectStrokeLine(lr, instanceRect, false);
		lr.restore();
		
		if(Config.Debug.frameEditModeShowAABBRect){
			lr.save();
			LayerDrawUtils.getInstance().drawRectOutLine(lr, instanceTR.marginRect(), 0xffff0000, 6, false, false, false, false);
			LayerDrawUtils.getInstance().drawRectOutLine(lr, instanceTR.getAABB(), 0xff00ff00, 6, false, false, false, false);
			lr.restore();
		}
	}
	
	/**
	 * x and y are layer fractions of the drag point. The whole frame, mask included, is shifted so
	 * that its centre follows the finger. Example: centre 0.5, x 0.6 and layerWidth 1000 give a
	 * 100 px shift.
	 */
	public void OnDragDrawLayerRenderer(LayerRenderer lr, float x, float y)
	{
		lr.save();


		float offsetX = (x-position.centerX())*config.layout.layerWidth;
		float offsetY = (y-position.centerY())*config.layout.layerHeight;
		lr.translate(offsetX, offsetY);
		lr.clearMask();

		lr.setRenderTarget(LayerRenderer.RenderTarget.Mask);

		getRealPosition(true);

		if(config.frame.cornerRound >= 10 )
		{
			LayerDrawUtils.getInstance().drawRoundRect(lr, instanceRect, 0xFFFFFFFF, config.frame.cornerRound);
		} else {

			lr.fillRect(0xFFFFFFFF, instanceRect.left, instanceRect.top, instanceRect.right, instanceRect.bottom);
		}

		lr.setMaskEnabled(true);
		lr.setRenderTarget(LayerRenderer.RenderTarget.Normal);

		lr.translate((translateX*config.layout.layerWidth),(translateY*config.layout.layerHeight));
		lr.translate((instanceRect.centerX()),(instanceRect.centerY()));
		lr.scale(scaleX, scaleY);
		lr.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
		lr.translate((instanceRect.centerX()*-1),(instanceRect.centerY()*-1));

		if(source == null)
		{
			lr.fillRect(ARGBColor, instanceRect.left, instanceRect.top,instanceRect.right,instanceRect.bottom);
		}else if(source.getContentType() == Source.TypeOfImage)
		{
			Bitmap source_bitmap = source.getImage(loadBitmapWidth, loadBitmapHeight, config.layout.layerWidth*config.layout.layerHeight*4);

			if (source_bitmap != null)
			{
				applyLut(lr);
				lr.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness()/255f, getCombinedContrast()/255f, getCombinedSaturation()/255f,getTintColor()));
				lr.drawBitmap(source_bitmap, instanceRect.centerX(), instanceRect.centerY(), mFlipMode);
			} else
				lr.fillRect(ARGBColor, instanceRect.left, instanceRect.top,instanceRect.right,instanceRect.bottom);
		}
		else
		{
			int ret  = EditorGlobal.getEditor().getTexNameForVideoLayer(lr.getRenderMode().id, source.getVideoLayerId());
			lr.drawDirect(ret,0, instanceRect.centerX(), instanceRect.centerY(),source.originalWidth() ,source.originalHeight() ,mFlipMode);
		}
		lr.setLUTEnable(false);
		lr.restore();
	}
	
	/**
	 * Canvas drag ghost: drawn only in drag-and-drop mode, with x and y in view pixels and the
	 * size converted through widthRatio/heightRatio.
	 */
	public void OnDragDraw(Canvas canvas, float x, float y)
	{
		Paint paint = new Paint();
		if ( dragAndDrop == true ) {
			paint.setColor(ARGBColor);
			paint.setAntiAlias(true);
			paint.setShadowLayer(5, 10, 10, Color.GRAY);
			float width = (position.width()*widthRatio)/2f;
			float height = (position.height()*heightRatio)/2f;
			canvas.drawRect(x-width, y-height, x+width, y+height, paint);
		}
	}
	
	/**
	 * Shared by all instances and incremented in the constructor without synchronization.
	 */
	private static long ids = 1;
	public void invalidate(){
	}
	/**
	 * refitSource only raises the flag; the refit itself happens on the next draw.
	 */
	public void OnSizeChanged(int layerWidth, int layerHeight, int viewWidth, int viewHeight, boolean refitSource)
	{
		Log.d(LOG_TAG, "OnSizeChanged update="+refitSource);
		if (refitSource)
			resetSource = true;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		widthRatio = (float)viewWidth/layerWidth;
		heightRatio = (float)viewHeight/layerHeight;
	}
	public void setDragAndDrop( boolean flag ) {
		dragAndDrop = flag;
	}

	public void setDarkness( boolean flag ) {
		darkness = flag;
	}

	/**
	 * Exchanges the content of two cells: source, color, rotation, scale, LUT, color adjustments
	 * and loaded-bitmap sizes. Positions, ids, flip mode and hue stay with their cells. Both pans
	 * are set to zero and both cells are flagged so each source is refitted to its new shape.
	 * Swapping a frame with itself returns false and changes nothing.
	 */
	public boolean swap(BasicFrame targetFrame){
		if(this == targetFrame){
			return false;
		}
		Source sourceTMP = source;
		int ARGBColorTMP = ARGBColor;

		float rotateDegreeTMP = rotateDegree;
		float scaleXTMP = scaleX;
		float scaleYTMP = scaleY;

		int lutIdTMP = lutId;
		int mBrightnessTMP = mBrightness;
		int mSaturationTMP = mSaturation;
		int mContrastTMP = mContrast;

		int loadBitmapWidthTMP = loadBitmapWidth;
		int loadBitmapHeightTMP = loadBitmapHeight;
		int applySourceWidthTMP = applySourceWidth;
		int applySourceHeightTMP = applySourceHeight;

		//this SET
		source = targetFrame.source;
		ARGBColor = targetFrame.ARGBColor;

		rotateDegree = targetFrame.rotateDegree;
		scaleX = targetFrame.scaleX;
		scaleY = targetFrame.scaleY;
		translateX = 0;
		translateY = 0;

		lutId = targetFrame.lutId;
		mBrightness = targetFrame.mBrightness;
		mSaturation = targetFrame.mSaturation;
		mContrast = targetFrame.mContrast;


		loadBitmapWidth = targetFrame.loadBitmapWidth;
		loadBitmapHeight = targetFrame.loadBitmapHeight;
		applySourceWidth = targetFrame.applySourceWidth;
		applySourceHeight = targetFrame.applySourceHeight;

		//targetFrame SET
		targetFrame.source = sourceTMP;
		targetFrame.ARGBColor = ARGBColorTMP;

		targetFrame.rotateDegree = rotateDegreeTMP;
		targetFrame.scaleX = scaleXTMP;
		targetFrame.scaleY = scaleYTMP;
		targetFrame.translateX = 0;
		targetFrame.translateY = 0;

		targetFrame.lutId = lutIdTMP;
		targetFrame.mBrightness = mBrightnessTMP;
		targetFrame.mSaturation = mSaturationTMP;
		targetFrame.mContrast = mContrastTMP;

		targetFrame.loadBitmapWidth = loadBitmapWidthTMP;
		targetFrame.loadBitmapHeight = loadBitmapHeightTMP;
		targetFrame.applySourceWidth = applySourceWidthTMP;
		targetFrame.applySourceHeight = applySourceHeightTMP;

		resetSource = true;
		targetFrame.resetSource = true;

		return true;
	}
	Source source;
	@Override
	public void setSource(Source source)
	{
		// Only a different reference resets the transform, so setting the same source again keeps
		// the user's pan and zoom. Setting null also raises the flag, and resetSource() then
		// zeroes the transform.
		if (this.source != source)
		{
			resetSource = true;
			translateY = 0;
			translateX = 0;
			rotateDegree = 0;
			scaleX = 1.0f;
			scaleY = 1.0f;
		}

		this.source = source;
	}

	public SaveDataFormat.FrameOf getSaveData()
	{
		// source only records whether a source exists; the source's own data goes in sourceOf.
		// Flip mode and Id are not written here, whereas getLayoutFormat does carry mFlipMode.
		SaveDataFormat.FrameOf of = new SaveDataFormat.FrameOf();
		of.ARGBColor = ARGBColor;
		of.left = position.left;
		of.right = position.right;
		of.top = position.top;
		of.bottom = position.bottom;
		of.source = source != null;
		of.mBrightness = mBrightness;
		of.mContrast = mContrast;
		of.mSaturation = mSaturation;
		of.mHue = mHue;
		of.translateX = translateX;
		of.translateY = translateY;
		of.rotateDegree = rotateDegree;
		of.scaleX = scaleX;
		of.scaleY = scaleY;
		of.lutId = lutId;
		if (source != null)
		{
			of.sourceOf = source.getSaveData();
		}
		of.priority = priority;
		return of;
	}

	/**
	 * Restores the adjustments, transform and LUT only; position, color, source, flip and priority
	 * are not read from the record.
	 */
	public void loadData(SaveDataFormat.FrameOf of)
	{
		mBrightness = of.mBrightness;
		mContrast = of.mContrast;
		mSaturation = of.mSaturation;
		mHue = of.mHue;
		translateX = of.translateX;
		translateY = of.translateY;
		rotateDegree = of.rotateDegree;
		scaleX = of.scaleX;
		scaleY = of.scaleY;
		lutId = of.lutId;
	}

	/**
	 * Every draw path reads the adjustments through these methods rather than the fields, so a
	 * subclass override changes all renderings at once.
	 */
	protected int getCombinedBrightness()
	{
		return mBrightness;
	}

	protected int getCombinedContrast()
	{
		return mContrast;
	}

	protected int getCombinedSaturation()
	{
		return mSaturation;
	}
	
	@Override
	public boolean setBrightness(int brightness)
	{
		// Values outside -255..255 are rejected with false and the stored value is left unchanged.
		if (brightness < -255 || brightness > 255)
			return false;
		this.mBrightness = brightness;
		return true;
	}

	@Override
	public boolean setContrast(int contrast)
	{
		if (contrast < -255 || contrast > 255)
			return false;
		this.mContrast = contrast;
		return true;
	}

	@Override
	public boolean setSaturation(int saturation)
	{
		if (saturation < -255 || saturation > 255)
			return false;
		this.mSaturation = saturation;
		return true;
	}


	@Override
	public Source getSource()
	{
		return source;
	}

	@Override
	public int getBrightness()
	{
		return mBrightness;
	}

	@Override
	public int getContrast()
	{
		return mContrast;
	}

	@Override
	public int getSaturation()
	{
		return mSaturation;
	}

	/**
	 * fitScreen runs afterwards, so the stored pan may end up differing from x and y if the
	 * constraint helper rejects them.
	 */
	@Override
	public void setTranslate(float x, float y)
	{
		translateX = x;
		translateY = y;
		fitScreen();
	}

	@Override
	public void setRotate(float degree)
	{
		rotateDegree = degree;
		fitScreen();
	}
	

	/**
	 * Only the first argument is used, clamped to 0.5..4, and the result is then constrained by
	 * fitScreen.
	 */
	@Override
	public void setScale(float scaleX, float scaleY 	)
	{
		setScale(scaleX);
		fitScreen();
	}
	
	@Override
	public float getRotate()
	{
		return rotateDegree;
	}
	


	void getDisplayRect(int srcWidth, int srcHeight, int sourceOrientation,RectF face, int viewWidth, int viewHeight, RectF rectD)
    {
    	// Centres a detected face in the frame, and zooms just enough that the frame does not run
    	// past the image edge nearest the face.
    	Log.d(LOG_TAG, "getDisplayRect() image_face="+face.toShortString()+", image_orient="+sourceOrientation);
    	float imageWidth = (float)srcWidth;
    	float imageHeight = (float)srcHeight;

    	// For 90 and 270 degree orientations the displayed width and height are swapped.
    	if(sourceOrientation == 90 || sourceOrientation == 270)
    	{
    		imageWidth = (float)srcHeight;
    		imageHeight = (float)srcWidth;
    	}
    	
    	LineUtils.RectD rect = new LineUtils.RectD(face.left
    			, face.top
    			, face.right
    			, face.bottom);
    	
    	// centre the face in the frame
    	translateX = 0.5f-rect.centerX();
    	translateY = 0.5f-rect.centerY();

    	Log.d(LOG_TAG, "getDisplayRect() rectD="+rectD.toString()+", display_width="+viewWidth+", display_height="+viewHeight);

    	// Half the frame size in layer pixels (the caller passes layerWidth and layerHeight as the
    	// view size and position as rectD).
    	float cropWidth = rectD.width()*viewWidth/2f;
    	float cropHeight = rectD.height()*viewHeight/2f;
    	float presetX = translateX+0.5f;
    	float presetY = translateY+0.5f;
    	float maxUri = 1.0f;
    	// presetX equals 1 minus the face centre x, so this is the image width between the face
    	// centre and the nearer image side. Example: a 1000 px image with the face at x 0.2 leaves
    	// 200 px; a half frame of 270 px then needs scale 1.35, and the larger of the two axes'
    	// factors wins.
    	float presetXMin = imageWidth*((presetX>0.5f)?(1.0f-presetX):(presetX));
    	float presetYMin = imageHeight*((presetY>0.5f)?(1.0f-presetY):(presetY));

    	Log.d(LOG_TAG, "getDisplayRect() cropW="+cropWidth+", cropH="+cropHeight+", imgW="
    			+presetXMin+", imgH="+presetYMin);
    	if(cropWidth > presetXMin){
    		maxUri = cropWidth/presetXMin;
    	}
    	if(cropHeight > presetYMin){
    		float test = cropHeight/presetYMin;
    		if(maxUri < test){
    			maxUri = test;
    		}
    	}

    	scaleY = maxUri;
    	scaleX = maxUri;
    	Log.d(LOG_TAG, "getDisplayRect()  ret translateX="+translateX+", translateY="+translateY+", scaleX="+scaleX);
    }

	int getTintColor() {
		return tintColor;
	}

	int tintColor = 0;

	/**
	 * Runs the pending refit once: the flag is cleared before loading. If no image can be loaded
	 * it returns with the transform unchanged, and nothing is refitted until the flag is raised
	 * again. fitScreen calls this method and this method calls fitScreen; because the flag is
	 * already clear, the nested call returns immediately.
	 */
	private void resetSource()
	{
		if (resetSource == true )
		{
			resetSource = false;
			if (source == null)
			{
				translateY = 0;
				translateX = 0;
				rotateDegree = 0;
				scaleX = 1.0f;
				scaleY = 1.0f;
				return;
			}


			int setWidth = config.layout.layerWidth;
			int setHeight = config.layout.layerHeight;

			// The request box uses the layer's long side as width, then flips to portrait if the
			// source is portrait. Example: a 1080x1920 layer and a 4000x3000 source give
			// 1920x1080, and half of it, 960x540, is requested.
			if (setWidth < setHeight) {
				setWidth = config.layout.layerHeight;
				setHeight = config.layout.layerWidth;
			}

			if (source.originalHeight() > source.originalWidth()) {
				int temp = setWidth;
				setWidth = setHeight;
				setHeight = temp;
			}


			if(source.getContentType() == Source.TypeOfImage)
			{
				Source s = source;
				int sw = setWidth/2;
				int sh  = setHeight/2;
				Bitmap image = s.getImage(sw, sh, config.layout.layerWidth*config.layout.layerHeight*4);

				if (image == null)
				{
					return;
				}else {

					loadBitmapWidth = sw;
					loadBitmapHeight = sh;

					applySourceWidth = image.getWidth();
					applySourceHeight = image.getHeight();


					if (source.existFace())
					{
						RectF face = new RectF();
						s.getFaceRect(face);
						Log.d("BasicFrame", "Face face=" + face.toShortString());
						getDisplayRect(applySourceWidth, applySourceHeight, source.orient(), face, config.layout.layerWidth, config.layout.layerHeight, this.position);
					} else if (rotateDegree == 0) {
						int width = image.getWidth();
						int height = image.getHeight();
						int orient = source.orient();
						if (orient == 90 || orient == 270) {
							width = image.getHeight();
							height = image.getWidth();
						}

						translateY = 0;
						translateX = 0;
						float frameWidth = position.width() * config.layout.layerWidth;
						float frameHeight = position.height() * config.layout.layerHeight;

						float max;
						if  (frameWidth > width)  {
							max = position.width() * config.layout.layerWidth  /(float)width;
						} else {
							max = 1.0f;
						}

						if( (frameHeight > height) )
						{
							float max2 = position.height() * config.layout.layerHeight/(float)(height);
							max = (max>max2)?max:max2;
						}


						scaleY =  max;
						scaleX =  max;
						if (scaleX < 0.5f) {
							scaleX = 0.5f;
							scaleY = 0.5f;
						}


						{
							int cx = config.layout.layerWidth/2;
							int cy = config.layout.layerHeight/2;
							int hw = (int)(position.width() * config.layout.layerWidth*0.5f);
							int hh = (int)(position.height() * config.layout.layerHeight*0.5f);
							Rect area = new Rect(cx - hw, cy - hh, cx + hw, cy + hh);
							instanceTR.setEnv( applySourceWidth, applySourceHeight, cx, cy, area);
						}
					} else {
						// An existing user rotation is kept, and only the scale and pan are
						// constrained.
						fitScreen();
					}

				}
			} else if ( source.getContentType() == Source.TypeOfVideo ) {
				// Video size comes from the source's original dimensions rather than from a
				// decoded bitmap.
				applySourceWidth = source.originalWidth();
				applySourceHeight = source.originalHeight();

				fitScreen();
			}
		}
	}

	/**
	 * Example: 5 becomes 4 and 0.2 becomes 0.5; both axes always get the same value.
	 */
	void setScale(float scale)
	{
		if(scale > maxScale)
			scale = maxScale;
		else if(scale < minScale)
			scale = minScale;

		scaleX = scale;

		scaleY = scaleX;
	}

	private float oldDist = 1f;
	private float newDist = 1f;

	private double oldDegree = 0.f; //회전각 처리를 위해
	private double newDegree = 0.f;

	private TouchMode mode;

	private float posX1 = 0,posX2 = 0,posY1 = 0,posY2 = 0;

	private float baseOrient = 0.0f;
	private float baseScale = 1f;

	boolean newAL = true;
	/**
	 * Gesture state machine. DOWN records the start point and base pan and enters Back, a pending
	 * tap. A second pointer while unlocked enters Zoom. MOVE pans in Move mode, scales and rotates
	 * in Zoom mode, and promotes Back to Move once the touch slop is passed. UP notifies the
	 * listener and returns false only for a tap that never moved; every other event returns true.
	 * bLocked blocks zoom but not panning.
	 */
	public boolean onTouch(View view, MotionEvent event, boolean bLocked)
	{
		int action = event.getAction();
		int hw = (int)(config.layout.layerWidth*0.5f);
		int hh = (int)(config.layout.layerHeight*0.5f);
		int hrw = (int)(position.width() * config.layout.layerWidth*0.5f);
		int hrh = (int)(position.height() * config.layout.layerHeight*0.5f);

		float x = 0,y = 0;

		// Touch points are normalized to 0..1 of the view, so pan deltas are added directly to the
		// fractional translate values.
		x = event.getX()/viewWidth;
		y = event.getY()/viewHeight;

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN://first
				posX1 = x;
				posY1 = y;

				Log.d("BasicFrame", "ACTION_DOWN layerX=" + x + ",layerY=" + y + ", translateX=" + translateX + ", translateY=" + translateY);
				baseX = translateX;
				baseY = translateY;
				mode = TouchMode.Back;
				break;
			case MotionEvent.ACTION_POINTER_DOWN://second
				if (!bLocked) {
					Log.d("BasicFrame", "ACTION_POINTER_DOWN =" + event.getPointerCount());
					if (event.getPointerCount() == 2) {
						mode = TouchMode.Zoom;

						newDist = spacing(event);
						oldDist = spacing(event);

						baseScale = scaleX;
						baseOrient = rotateDegree;
						showGuideLine = true;
						Rect area = new Rect(hw - hrw, hh - hrh, hw + hrw, hh + hrh);
						instanceTR.setEnv( applySourceWidth, applySourceHeight, hw, hh, area);
						// newAL measures the angle of the line through both pointers; otherwise it
						// uses the angle of the primary pointer around the view centre.
						if (newAL) {
							oldDegree = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
						} else {
							oldDegree = Math.atan2(event.getY() - viewHeight / 2, event.getX() - viewWidth / 2) * 180 / Math.PI;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				posX2 = x;
				posY2 = y;
				if (mode == TouchMode.Move) {

					translateX = baseX + (posX2 - posX1);
					translateY = baseY + (posY2 - posY1);

					// With fixSourceToFrame on, a pan rejected by the helper is replaced by the
					// helper's translate values.
					if (config.frame.fixSourceToFrame) {
						instanceTR.setTransform(getCombineRotateDegree(), translateX*config.layout.layerWidth, translateY*config.layout.layerHeight, scaleX);
						if (instanceTR.checkMove() == false) {
							translateX = instanceTR.translateX / config.layout.layerWidth;
							translateY = instanceTR.translateY / config.layout.layerHeight;
						}
					}

				} else if (mode == TouchMode.Zoom) {
					if (event.getPointerCount() == 2) {

						newDist = spacing(event);

						// Scale is relative to the pointer distance at the second touch-down.
						// Example: base 1.2 and a distance going from 200 to 300 px gives 1.8,
						// before clamping to 0.5..4.
						float scale = baseScale*newDist / oldDist;
						setScale(scale);

						if (event.getPointerCount() == 2) {
							if (newAL) {
								newDegree = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
							}
						} else {
							newDegree = Math.atan2(event.getY() - viewHeight / 2, event.getX() - viewWidth / 2) * 180 / Math.PI;
						}

						// The result is kept in 0..360. Example: base 10 with a -30 degree twist
						// gives -20, which becomes 340.
						float projectRotate = baseOrient + (float) (newDegree - oldDegree);
						rotateDegree = projectRotate;
						if( rotateDegree < 0.f )
						{
							rotateDegree = 360.f + projectRotate;
						}
						rotateDegree %= 360.f;
					}

				} else if (mode != TouchMode.None) {

					// touchSlop is in layer pixels and is converted to a fraction per axis; the x
					// test uses >= and the y test uses >.
					if (Math.abs(posX2 - posX1) >= (float) config.view.touchSlop/config.layout.layerWidth
									|| Math.abs(posY2 - posY1) > (float) config.view.touchSlop/config.layout.layerHeight) {

						Rect area = new Rect(hw - hrw, hh - hrh, hw + hrw, hh + hrh);
						instanceTR.setEnv(applySourceWidth, applySourceHeight, hw, hh, area);
						mode = TouchMode.Move;
						if( bLocked != true ) {
							showGuideLine = true;
						}

						translateX = baseX + (posX2 - posX1);
						translateY = baseY + (posY2 - posY1);


						if (config.frame.fixSourceToFrame) {
							instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
							if (instanceTR.checkMove() == false) {
								translateX = instanceTR.translateX / config.layout.layerWidth;
								translateY = instanceTR.translateY / config.layout.layerHeight;
							}
						}

					}
				}
				break;

			// touch 를 떼는 Action
			case MotionEvent.ACTION_UP:
				Log.d("BasicFrame", "ACTION_UP =" + event.getPointerCount());

				showGuideLine = false;

				notifyEvent(mode);
				if (mode == TouchMode.Back) {
					mode = TouchMode.None;
					return false;

				}
				mode = TouchMode.None;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (!bLocked) {
					if (mode == TouchMode.Zoom) {

						// When a pinch ends, the helper's corrected scale and pan become animation
						// targets. The animation runs only if a target scale is larger than the
						// current one, meaning the source was zoomed out too far. When only the
						// pan needs correcting, nothing here applies it.
						if (config.frame.fixSourceToFrame) {
							instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
							animationScaleX = scaleX;
							animationScaleY = scaleY;
							animationTranslateX = translateX;
							animationTranslateY = translateY;
							if (instanceTR.checkScaleNRotate() == false) {
								animationScaleX = instanceTR.scale;
								animationScaleY = instanceTR.scale;
							}
							if (instanceTR.checkMove() == false) {
								animationTranslateX = instanceTR.translateX / config.layout.layerWidth;
								animationTranslateY = instanceTR.translateY / config.layout.layerHeight;
							}
							if (animationScaleX > scaleX || animationScaleY > scaleY) {
								runAnimation();
							}

						}
					}
					notifyEvent(mode);
					Log.d("BasicFrame", "ACTION_POINTER_UP =" + event.getPointerCount());
					mode = TouchMode.None;
				}
				break;

		}

		return true;
	}
	/**
	 * Reports a pan as code 2 with the translate values, and a pinch as code 3 with rotation,
	 * scale and translate; other modes send nothing.
	 */
	void notifyEvent(TouchMode mode){

		if(listener == null){
			return;
		}
		if(mode == TouchMode.Move){
			listener.onChangedState(Id, 2, translateX, translateY, 0 , 0, null);
		}else if(mode == TouchMode.Zoom){
			listener.onChangedState(Id, 3, rotateDegree, scaleX, translateX, translateY, null);
		}
	}

	/**
	 * Distance in view pixels between pointers 0 and 1, so the event must have at least two
	 * pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public float getScaleY() {
		return scaleX;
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
		return this.ARGBColor;
	}

	@Override
	public int getLut() {
		return lutId;
	}

	@Override
	public boolean setHue(int hue) {
		if(hue < -180 || hue > 180){
			return false;
		}
		return true;
	}

	@Override
	public int getHue() {
		return mHue;
	}

	void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener observer) {
		this.listener = observer;
	}

	@Override
	public void setOrder(int order) {
		this.priority = order;
	}

	@Override
	public int getOrder() {
		return priority;
	}

	/**
	 * Applies any pending refit first, then sets up the helper with a frame-sized area at the
	 * layer centre. It then replaces the scale and pan with the helper's values wherever its
	 * checks fail. It does nothing when there is no source.
	 */
	public void fitScreen()
	{
		if(source != null) {
			int vw = config.layout.layerWidth;
			int vh = config.layout.layerHeight;

			int cx = vw / 2;
			int cy = vh / 2;
			{
				int hw = (int) (position.width() * config .layout.layerWidth * 0.5f);
				int hh = (int) (position.height() * config .layout.layerHeight * 0.5f);

				Rect area = new Rect(cx - hw, cy - hh, cx + hw, cy + hh);
				resetSource();
				instanceTR.setEnv(applySourceWidth, applySourceHeight, cx, cy, area);
			}
			instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
			if (instanceTR.checkScaleNRotate() == false) {
				scaleX = instanceTR.scale;
				scaleY = instanceTR.scale;
			}
			if (instanceTR.checkMove() == false) {
				translateX = instanceTR.translateX / config.layout.layerWidth;
				translateY = instanceTR.translateY / config.layout.layerHeight;
			}
		}
	}

	/**
	 * Bounces from the current values to the animation targets over 300 ms, updating about every
	 * 10 ms. The fields are written, and listener.updateView called, from the AsyncTask's
	 * background thread, so the listener must handle calls off the UI thread. The exact targets
	 * are assigned after the loop because the last interpolated step can stop short of t = 1.
	 */
	void runAnimation() {

		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				BounceInterpolator interpolator = new BounceInterpolator();
				long st = System.currentTimeMillis();
				long et = st;
				long dt = st;
				float durate = 300f;

				float minScaleX = scaleX;
				float minScaleY = scaleY;
				float minTranslateX = translateX;
				float minTranslateY = translateY;

				float disScaleX = animationScaleX - minScaleX;
				float disScaleY = animationScaleY - minScaleY;
				float disTranslateX = animationTranslateX - minTranslateX;
				float disTranslateY = animationTranslateY - minTranslateY;

				while(et - st <= durate) {
					dt = et - st;
					float value = interpolator.getInterpolation(dt/durate);
					scaleX = minScaleX + disScaleX*value;
					scaleY = minScaleY + disScaleY*value;

					translateX = minTranslateX + disTranslateX*value;
					translateY = minTranslateY + disTranslateY*value;

					if(listener != null)
						listener.updateView();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					et = System.currentTimeMillis();
				}
				scaleX = animationScaleX;
				scaleY = animationScaleY;
				translateX = animationTranslateX;
				translateY = animationTranslateY;
				if(listener != null) {
					listener.updateView();
				}
				return null;
			}
		}.execute();
	}

	@Override
	public boolean isFlipVertical() {
		// Flip state is read from the two low bits of mFlipMode; the setters below change one bit
		// and leave the other alone.
		return (mFlipMode & 0x01) == 0x01;
	}
	@Override
	public boolean isFlipHorizontal() {
		return (mFlipMode & 0x02) == 0x02;
	}

	@Override
	public void flipVertical(boolean isflip) {
		if (isflip)
			mFlipMode |= 0x01;
		else
			mFlipMode &= ~0x01;
	}
	@Override
	public void flipHorizontal(boolean isFlip) {
		if (isFlip)
			mFlipMode |= 0x02;
		else
			mFlipMode &= ~0x02;
	}

	@Override
	public void setLut(int id) {
		this.lutId = id;
	}

	/**
	 * lutId 0 clears the renderer's LUT. If the manager instance is missing, the method returns
	 * without changing the renderer state at all.
	 */
	public void applyLut(LayerRenderer lr){
		if(lutId != 0){
			if(LUTFilterManager.getInstance() == null)
				return;
			Bitmap lut = LUTFilterManager.getInstance().getLutBitmap(lutId);

			lr.setLUT(lut);

		}else{
			lr.setLUT(null);
		}
	}
	/**
	 * Returns the input bitmap unchanged when there is no LUT, no manager, or no filter for the
	 * id.
	 */
	protected Bitmap applyLut(Bitmap image){
		if(lutId != 0){
			if(LUTFilterManager.getInstance() == null)
				return image;
			LUTFilterManager.CollageLUT lut = LUTFilterManager.getInstance().getLutFilter(lutId);
			if(lut == null){
				return image;
			}
			image = lut.simulateLut(image);
		}

		return image;
	}

	@Override
	public float getCombineRotateDegree() {
		// Adds the source's orientation to the user rotation and wraps the sum once. Example: 300
		// + 90 = 390 becomes 30, while exactly 360 is left as 360.
		float ret = rotateDegree;
		if (source != null)
			ret += source.orient();
		if (ret > 360)
			ret -= 360;
		else if (ret < 0)
			ret += 360;
		return ret;
	}

	@Override
	public void getLayoutFormat(LayoutFormat.FrameFormat sf) {
		// sourcePath is written only when a source exists; otherwise any value already in sf is
		// kept.
		if(this.getSource() != null )
		{
			sf.sourcePath = this.getSource().getPath();
		}
		sf.id = this.getId();
		sf.ARGBColor = this.getBGColor();

		sf.left = this.getPosition().left;
		sf.top = this.getPosition().top;
		sf.right = this.getPosition().right;
		sf.bottom = this.getPosition().bottom;
		sf.translateX = this.getTranslateX();
		sf.translateY = this.getTranslateY();

		sf.rotateDegree = this.getRotate();
		sf.scaleX = this.getScaleX();
		sf.scaleY = this.getScaleY();
		sf.mFlipMode = this.mFlipMode;

		sf.mBrightness = this.getBrightness();
		sf.mSaturation = this.getSaturation();
		sf.mContrast = this.getContrast();
		sf.mHue = this.getHue();

		sf.lutId = this.getLut();
	}
}
