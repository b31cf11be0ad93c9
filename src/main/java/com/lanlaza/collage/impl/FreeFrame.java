/*
 * Implements a freely placed collage frame: a base box (size in layer pixels, center stored as a
 * fraction of the layer size, base rotation) with the inherited user translation, scale and
 * rotation layered on top. The getCombine* helpers merge these into one center, size and rotation.
 * Hit testing, layer rendering, export and thumbnail drawing, and the normalized position
 * rectangle all use those merged values. OnDrawLayerRenderer draws the still image, the video
 * texture, or the video's first frame before playback starts, then an optional selection border
 * with static handle icons. hitDetail inverts the same transform to tell body touches from
 * corner-handle touches. getSaveData and getLayoutFormat copy the state out.
 */
package com.lanlaza.collage.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.lanlaza.app.common.thememath.NexTheme_Math;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.RectPosition;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.kminternal.kinemaster.config.EditorGlobal;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.List;

public class FreeFrame extends BasicFrame {

    private static final String TAG = "FreeFrame";
    /**
     * Static, so one set of handle bitmaps serves every FreeFrame instance; a null slot is skipped
     * when drawing.
     */
    static Bitmap[] outLineIcon = new Bitmap[3]; // delete , rotate , scale
    
    /**
     * Unscaled base size in layer pixels; getCombineWidth/Height multiply it by scaleX/scaleY, and
     * replaceSource can overwrite it.
     */
    int frameWidth;
    int frameHeight;
    /**
     * Center as a fraction of the layer width/height, e.g. 0.5 is the middle; getFrameCenterX/Y
     * convert it back to pixels.
     */
    float frameCenterX;
    float frameCenterY;
    /**
     * Base rotation in degrees, added to the user rotation and the source orientation in
     * getCombineRotate.
     */
    int frameRotate;
    
    /**
     * Set only through showOutline; when true, drawing adds the selection border and handle icons.
     */
    boolean showOutLien ; 
    
    public FreeFrame(int frameWidth, int frameHeight, int outX, int outY , int frameRotate
            , final Config config, int color, OnNotifyCollageLayoutListener mFrameListener) {
        super(null, config, color, mFrameListener);
        
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        
        // Dividing by the layer size stores the center as a fraction. It must be set before
        // getAABB below, which reads it through getFrameCenterX/Y.
        frameCenterX = outX / (float)config.layout.layerWidth;
        frameCenterY = outY / (float)config.layout.layerHeight;
        this.frameRotate = frameRotate;
        
        // Field initializers such as polygonPoints run before this constructor body, so getAABB
        // can fill them here.
        position = getAABB();
    }
    
    /**
     * Stored as given, while the getters multiply by the layer size, so callers pass fractions,
     * not pixels.
     */
    public void setFrameMove(float outX, float outY){
        frameCenterX = outX;
        frameCenterY = outY;
    }
    
    /**
     * Converts the stored fraction to layer pixels, truncated to an int.
     */
    public int getFrameCenterX(){
        return (int) (frameCenterX * config.layout.layerWidth);
    }
    
    public int getFrameCenterY(){
        return (int) (frameCenterY * config.layout.layerHeight);
    }
    
    /**
     * Layer-pixel center plus user translation; same value as getCombineCenterX.
     */
    public float getFrameCenterViewX(){
        return getFrameCenterX()+ translateX;
    }
    
    public float getFrameCenterViewY(){
        return getFrameCenterY() + translateY;
    }

    /**
     * Reused by every hitDetail call so a touch does not allocate a new point or matrix.
     */
    private float[] scratchPoint = {0, 0};
    private Matrix scratchMatrix = new Matrix();
    private List<PointF> polygonPoints = new ArrayList<PointF>();


    /**
     * Rotates the four half-extent corners by the base rotation, takes their min/max, and shifts
     * by the pixel center. Only frameRotate is used, not the user scale or rotation. Example: a
     * 200x100 frame at 90 degrees has corners at x ±50 and y ±100, so the box is 100 wide and 200
     * tall.
     */
    private RectF getAABB() {
        float diagLength = frameWidth * 0.5f;
        float diagHeight = frameHeight * 0.5f;

        float angle = -(float) Math.toRadians(frameRotate);
        float cosAngle = (float) Math.cos(angle);
        float sinAngle = (float) Math.sin(angle);

        float x,y;

        x = (cosAngle * -diagLength) - (sinAngle * -diagHeight);
        y = (sinAngle * -diagLength) + (cosAngle * -diagHeight);
        PointF p0 = new PointF(x,y);
        
        x = (cosAngle * diagLength) - (sinAngle * -diagHeight);
        y = (sinAngle * diagLength) + (cosAngle * -diagHeight);
        PointF p1 = new PointF(x,y);
        
        x = (cosAngle * -diagLength) - (sinAngle * diagHeight);
        y = (sinAngle * -diagLength) + (cosAngle * diagHeight);
        PointF p2 = new PointF(x,y);
        
        x = (cosAngle * diagLength) - (sinAngle * diagHeight);
        y = (sinAngle * diagLength) + (cosAngle * diagHeight);
        PointF p3 = new PointF(x,y);
        
        // Keeps the rotated corner offsets relative to the center, in order top-left, top-right,
        // bottom-left, bottom-right before rotation.
        polygonPoints.clear();
        polygonPoints.add(p0);
        polygonPoints.add(p1);
        polygonPoints.add(p2);
        polygonPoints.add(p3);

       float aabbLeft = Math.min(Math.min(Math.min(p0.x, p1.x), p2.x), p3.x);
       float aabbTop = Math.min(Math.min(Math.min(p0.y, p1.y), p2.y), p3.y);
       float aabbRight = Math.max(Math.max(Math.max(p0.x, p1.x), p2.x), p3.x);
       float aabbBottom = Math.max(Math.max(Math.max(p0.y, p1.y), p2.y), p3.y);

        RectF aabb = new RectF();
        // Offsets are relative to the center, so the pixel center is added back; each edge is
        // truncated to a whole pixel.
        aabb.left = (int) (aabbLeft + getFrameCenterX());
        aabb.top = (int) (aabbTop + getFrameCenterY());
        aabb.right = (int) (aabbRight + getFrameCenterX());
        aabb.bottom = (int) (aabbBottom + getFrameCenterY());
    	return aabb;
    }
    
    @Override
    public boolean hit(PointF pos){
        return hit(pos.x, pos.y);
    }
    
    /**
     * Passes a zero handle radius, so the corner zones shrink to the exact corner points and the
     * result is mainly an inside-the-box test.
     */
    @Override
    public boolean hit(float viewX , float viewY){
        return hitDetail(viewX, viewY, 0) != 0;
    }
    
    @Override
    public int hitDetail(float viewX, float viewY, float handleRadius) {
        float[] pos = scratchPoint;
        Matrix matrix = scratchMatrix;
        matrix.reset();
        // Maps a view point into the frame's unrotated space: move the combined center to the
        // origin, undo the combined rotation, then move to the untranslated center. Example:
        // center (500,300), translation (100,0), no rotation; view (650,300) becomes (50,0), then
        // (550,300).
        matrix.postTranslate(-getCombineCenterX(), -getCombineCenterY());
        matrix.postRotate(-getCombineRotate(), 0, 0);
        matrix.postTranslate(getFrameCenterX(), getFrameCenterY() );
        
        Log.d(TAG, "hitDetail x=" + viewX + ", y=" + viewY);
        pos[0] = viewX;
        pos[1] = viewY;
        
        matrix.mapPoints(pos);
        viewX = pos[0];
        viewY = pos[1];
        
        // The radius is applied on both sides of each corner, so each handle zone is a square
        // 4*handleRadius wide.
        float radius = handleRadius * 2 ;
        int wHalf =  (int) (getCombineWidth() / 2) ;
        int hHalf = (int) (getCombineHeight() / 2);

        Rect rect = new Rect( getFrameCenterX() - wHalf, getFrameCenterY() - hHalf 
                ,getFrameCenterX() + wHalf,getFrameCenterY() + hHalf);
        
        float H_MIN = rect.left - 0.0f;
        float H_MAX = rect.right + 0.0f;
        float V_MIN = rect.top - 0.0f;
        float V_MAX = rect.bottom + 0.0f;
        
        // Number of whole quarter turns in the source orientation, used to shift corner codes.
        int positionDegree = source != null ? (int) (source.orient() / 90.0f) : 0 ;
        Log.d(TAG, "new pos(" + viewX + "," + viewY + ") , Rect(" + H_MIN + "," + V_MIN + "," + H_MAX + "," + V_MAX + ") , handleRadius=" + radius + ", position=" + positionDegree );

        // corner index, clockwise from top left
        int corner;
        // Corners are tested before the body, so a touch in a handle zone wins even inside the
        // box. Where zones overlap on tiny frames, the earlier test wins.
        if(viewX >= H_MIN - radius && viewX <= H_MIN + radius
                && viewY >= V_MIN - radius && viewY <= V_MIN + radius ){//top left 
            corner = 0;
        }else if( viewX >= H_MAX - radius && viewX <= H_MAX + radius
                && viewY >= V_MIN - radius && viewY <= V_MIN + radius ){//top right
            corner = 1;
        }else if( viewX >= H_MIN - radius && viewX <= H_MIN + radius
                && viewY >= V_MAX - radius && viewY <= V_MAX + radius ){//bottom left
            corner = 3;
        }else if( viewX >= H_MAX - radius && viewX <= H_MAX + radius
                && viewY >= V_MAX - radius && viewY <= V_MAX + radius ){//bottom right
            corner = 2;
        }else if( viewX >= H_MIN && viewX <= H_MAX
                && viewY >= V_MIN && viewY <= V_MAX){
            // 1 means inside the body without touching a handle; 0 means a miss.
            return 1;
        }else{
            return 0;
        }

        // corner rotated by the source orientation
        switch ((corner + positionDegree) % 4) {
            case 0:
                return RectPosition.LeftTop;
            case 1:
                return RectPosition.RightTop;
            case 2:
                return RectPosition.RightBottom;
            case 3:
                return RectPosition.LeftBottom;
        }
        
        return 0;
    }
    
    /**
     * A resource id of 0 clears the slot. The setting is static, so it applies to every frame at
     * once.
     */
    public static void setDeleteIcon(Context c, int res) {
    	if (res == 0) {
    		outLineIcon[0] = null;
    	} else {
    		outLineIcon[0] = BitmapFactory.decodeResource(c.getResources(), res);
    	}
	}
	public static void setRotateIcon(Context c, int res) {
		if (res == 0) {
    		outLineIcon[1] = null;
    	} else {
    		outLineIcon[1] = BitmapFactory.decodeResource(c.getResources(), res);
    	}
	}
	public static void setScaleIcon(Context c, int res) {
		if (res == 0) {
    		outLineIcon[2] = null;
    	} else {
    		outLineIcon[2] = BitmapFactory.decodeResource(c.getResources(), res);
    	}
	}
     
    /**
     * Skips drawing when there is no source. Otherwise it sets up one transform (translate, move
     * to center, uniform scale, rotate, move back), draws shadow and content under it, restores
     * it, then draws margin and outline in a second pass without the scale.
     */
    @Override
    public void OnDrawLayerRenderer(LayerRenderer layerRenderer) {
        if( source == null ) {
            Log.d(TAG, "Fatal! . it is zombie frame=" + Id);
            return ;
        }

        Bitmap bitmap = null;
        int res_width;
        int res_height;

        // Videos supply no bitmap here, so the content size comes from the source's original
        // dimensions.
        if ( source.getContentType() == Source.TypeOfVideo) { // video
            res_width = source.originalWidth();
            res_height = source.originalHeight();
        } else {
            res_width = source.originalWidth();
            res_height = source.originalHeight();
            // The last argument is a byte budget the size of the whole layer.
            bitmap = source.getImage(frameWidth, frameHeight, config.layout.layerWidth * config.layout.layerHeight * 4); // 32bit per pixel

            // Falls back to a solid bitmap in the frame color at the combined size, so an unloaded
            // image still shows as a filled box.
            if( bitmap == null ){
                bitmap = Bitmap.createBitmap((int)getCombineWidth(), (int) getCombineHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.drawColor(ARGBColor);
            }
            res_width = bitmap.getWidth();
            res_height = bitmap.getHeight();
        }

        // One factor scales both axes, so the content keeps its aspect. Example: combined width
        // 400 and bitmap width 800 give 0.5.
        float radioW = getCombineWidth() / res_width;

        // Each content branch below ends with restore, which pairs with this save.
        layerRenderer.save();
        layerRenderer.translate(translateX, translateY);
        layerRenderer.translate(getFrameCenterX(), getFrameCenterY());
        layerRenderer.scale(radioW, radioW);
        layerRenderer.rotateAroundAxis(getCombineRotate(), 0, 0, 1);
        layerRenderer.translate(getFrameCenterX() * -1, getFrameCenterY() * -1);

        // shadow , visual FX
        if( config.frame.enableOutShadow  && shadow) {
            // Drawn before the content so it sits behind it, sized in content pixels plus the
            // margin.
            LayerDrawUtils.getInstance().drawShadowRect(layerRenderer,config.frame.colorOutShadow,
                                                        res_width + config.frame.frameMargin, res_height + config.frame.frameMargin, 0,
                                                        getFrameCenterX(), getFrameCenterY());
        }

        // The LUT stays enabled for the content draw; each branch below turns it off again.
        applyLut(layerRenderer);

        // Combined adjustment values are divided by 255 before being passed to colorAdjust.
        layerRenderer.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness() / 255F, getCombinedContrast() / 255F,
                getCombinedSaturation() / 255F, getTintColor()));

        // effect rect , margin
        if( config.frame.cornerRound >=10)
        {
            // The margin is divided by radioW because the bitmap is scaled down later. Example:
            // radioW 0.5 and margin 10 crop 20 bitmap pixels, which show as 10 layer pixels.
            Bitmap bmpRound = BitmapUtils.cropBitmap(bitmap , config.frame.cornerRound, config.frame.frameMargin/radioW, ARGBColor);
            if(  bmpRound != null ) bitmap = bmpRound;
        }

        if( source.getContentType() == Source.TypeOfVideo) { // video
            final int curr_time = layerRenderer.getCurrentTime();
            // Before the clip's start time, a still of the first frame is drawn instead of the
            // live texture.
            if( source.getPlayStartTime() > curr_time  ) {
                Bitmap bmpFirst = source.getImage(0,0,0);
                if( bmpFirst != null ) {
                    // Scales the still up to the video's original width, so it covers the same
                    // area the texture will. Example: original 1920, still 480 gives 4.
                    float photo_scale = (float) source.originalWidth() / bmpFirst.getWidth();
                    layerRenderer.save();
                    layerRenderer.translate(getFrameCenterX(), getFrameCenterY());
                    layerRenderer.scale(photo_scale, photo_scale);
                    layerRenderer.translate(getFrameCenterX() * -1, getFrameCenterY() * -1);
                    layerRenderer.drawBitmap(bmpFirst, getFrameCenterX(), getFrameCenterY(), mFlipMode);
                    layerRenderer.restore();
                }

                layerRenderer.setLUTEnable(false);
                layerRenderer.restore();
            } else {
                // Texture id for this render mode and this source's video layer, drawn directly
                // below.
                int SurfaceId = EditorGlobal.getEditor().getTexNameForVideoLayer(layerRenderer.getRenderMode().id, source.getVideoLayerId());

                // The color matrix is set again just before the direct texture draw.
                layerRenderer.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness() / 255F, getCombinedContrast() / 255F,
                        getCombinedSaturation() / 255F, getTintColor()));

                layerRenderer.drawDirect(SurfaceId, 0,
                        getFrameCenterX(),getFrameCenterY(), source.originalWidth() , source.originalHeight() , mFlipMode);

                // Chroma key and LUT are reset so the settings do not carry into the next layer
                // drawn on this renderer.
                layerRenderer.setChromakeyEnabled(false);
                layerRenderer.setLUT( null );
                layerRenderer.setLUTEnable(false);
                layerRenderer.restore();
            }

        } else {
            // Still images are drawn centered at the frame center under the scaled, rotated
            // transform.
            layerRenderer.drawBitmap(bitmap, getFrameCenterX(), getFrameCenterY(), mFlipMode);
            layerRenderer.setLUTEnable(false);
            layerRenderer.restore();
        }

        // margin , out LINE
        if(showOutLien  || config.frame.frameMargin > 0){
            // This pass repeats translation and rotation but no scale, so stroke widths and icon
            // sizes stay in layer pixels.
            layerRenderer.save();
            layerRenderer.translate(translateX, translateY);
            layerRenderer.translate(getFrameCenterX(), getFrameCenterY());
            layerRenderer.rotateAroundAxis(getCombineRotate(), 0, 0, 1);
            layerRenderer.translate(getFrameCenterX() * -1, getFrameCenterY() * -1);
            int wHalf =  (int) (getCombineWidth() / 2) ;
            int hHalf = (int) (getCombineHeight() / 2);

            // 1.MARGIN
            Rect rect = new Rect( getFrameCenterX() - wHalf, getFrameCenterY() - hHalf
                                   ,getFrameCenterX() + wHalf,getFrameCenterY() + hHalf);
            // With rounded corners the margin is already part of the cropped bitmap, so the stroke
            // is drawn only for square corners.
            if( config.frame.frameMargin > 0 && config.frame.cornerRound < 10) {
                LayerDrawUtils.getInstance().drawRectStrokeLine(layerRenderer, rect, config.frame.frameMargin, ARGBColor);
            }

            // 2. out Line
            if( showOutLien ) {
                LayerDrawUtils.getInstance().drawRectStrokeLine(layerRenderer, new Rect(getFrameCenterX() - wHalf, getFrameCenterY() - hHalf
                        , getFrameCenterX() + wHalf, getFrameCenterY() + hHalf), true);//selection Line
                // The icon corner is the reverse quarter-turn offset of hitDetail. Example:
                // orientation 90 gives degree 270 and position 3, so icon 0 goes bottom-left, icon
                // 1 top-left and icon 2 top-right.
                int degree;
                int position = 0;

                if (source != null) {
                    degree = source.orient();
                    degree = 360 - degree;
                    position = degree / 90;
                } else {
                    degree = 0;
                }
                position = position % 4;

                for (int i = 0; i < outLineIcon.length; i++) {
                    if (outLineIcon[i] == null)
                        continue;

                    int outX = 0;
                    int outY = 0;

                    // position is at most 3 and i at most 2, so cases 4 and 5 wrap back to the top
                    // corners.
                    switch (position + i) {
                        case 0:
                        case 4:
                            outX = getFrameCenterX() - wHalf;
                            outY = getFrameCenterY() - hHalf;
                            break;
                        case 1:
                        case 5:
                            outX = getFrameCenterX() + wHalf;
                            outY = getFrameCenterY() - hHalf;
                            break;
                        case 2:
                        case 6:
                            outX = getFrameCenterX() + wHalf;
                            outY = getFrameCenterY() + hHalf;
                            break;
                        case 3:
                        case 7:
                            outX = getFrameCenterX() - wHalf;
                            outY = getFrameCenterY() + hHalf;
                            break;
                    }

                    layerRenderer.save();
                    // Turns each icon around its own anchor so it offsets the orientation;
                    // orientation 0 gives a full 360 turn.
                    if (degree != 0) layerRenderer.rotate(degree, outX, outY);
                    layerRenderer.drawBitmap(outLineIcon[i], outX, outY);
                    layerRenderer.restore();
                }
            }

            layerRenderer.restore();
        }
    }

    public void showOutline(boolean show) {
    	this.showOutLien = show;
    }
    
    /**
     * Largest scale at which the frame's diagonal fits the smaller layer side minus 40 pixels, and
     * never below 1. Example: a 300x400 frame has diagonal 500; on a 1920x1080 layer,
     * min(1880,1040)/500 is 2.08.
     */
    public float maxScale(){
         float contentWidth =frameWidth;
         float contentHeight = frameHeight;
         
         float fixWidth = config.layout.layerWidth;
         float fixHeight = config.layout.layerHeight;
         
         double srcSquare = Math.pow(contentWidth, 2) + Math.pow(contentHeight, 2);
         float contentDia = (float) Math.sqrt(srcSquare);
         float fixWidthOut = fixWidth - 40;
         float fixHeightOut = fixHeight - 40;
         float fixSide = Math.min(fixWidthOut, fixHeightOut);
         float scaleMax = fixSide / contentDia ;    
         return scaleMax < 1 ? 1 : scaleMax;
    }
    
    @Override
    public void setTranslate(float x, float y) {
    	
    	// Clamps each axis so the center plus translation stays within 0 and the layer size.
    	// Example: layer width 1920, center 1800, x 200 gives translateX 120.
    	if(getFrameCenterX() + x > config.layout.layerWidth){
    		this.translateX = config.layout.layerWidth - getFrameCenterX();
    	}else if(getFrameCenterX() + x < 0){
    		this.translateX = -getFrameCenterX();
    	}else{
    		this.translateX = x;
    	}
    	
    	if(getFrameCenterY() + y >  config.layout.layerHeight){
    		this.translateY = config.layout.layerHeight - getFrameCenterY();
    	}else if(getFrameCenterY() + y < 0){
    		this.translateY = -getFrameCenterY();
    	}else{
    		this.translateY = y;
    	}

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
    public void setRotate(float z) {
        rotateDegree = z;
    }

    @Override
    public float getRotate() {
        return rotateDegree;
    }

    @Override
    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    /**
     * Sums base rotation, user rotation and source orientation, subtracting 360 once when above
     * 360. Example: 200+100+90 = 390 becomes 30; exactly 360 stays 360, and negative sums are
     * kept.
     */
    protected float getCombineRotate(){
        float Rotate = frameRotate + rotateDegree;
        if (source != null)
        {
            Rotate = Rotate + ((float)source.orient());
        }
        if (Rotate > 360)
            Rotate = Rotate - 360;
    	return Rotate;
    }
    
    /**
     * Base size times the user scale; the same pair drives hit testing, drawing and getPosition.
     */
    protected float getCombineWidth(){
        return frameWidth * scaleX;
    }
    
    protected float getCombineHeight(){
        return frameHeight * scaleY;
    }

    protected float getCombineCenterX(){
        return getFrameCenterX() + translateX;
    }

    protected float getCombineCenterY(){
        return getFrameCenterY() + translateY;
    }
    
    /**
     * Fits the frame into the given rectangle: centers it there and uses the smaller of the two
     * zooms for both axes. Example: rectangle 0,0 to 400,200 with a 200x200 frame gives zooms 2
     * and 1, scale 1 and center (200,100).
     */
    protected void rePosition(int fromX, int fromY , int toX, int toY){
    	int fromW = toX - fromX;
    	int fromH = toY - fromY;
    	
    	int centerX = fromX + (fromW / 2);
    	int centerY = fromY + (fromH / 2);
    	
    	float horiZoom = (float)fromW / (float)frameWidth;
    	float vertZoom = (float)fromH / (float)frameHeight;
    	
    	translateX = centerX - getFrameCenterX();
    	translateY = centerY - getFrameCenterY();

        scaleY = scaleX = Math.min(horiZoom, vertZoom);
    }
    
    /**
     * Square frames count as not landscape.
     */
    public boolean isLandscape() {
    	return frameWidth > frameHeight;
    }
    
    @Override
    public SaveDataFormat.FrameOf getSaveData() {
    	// The source flag is set to true in every case, while sourceOf is filled only when a
    	// source exists.
    	SaveDataFormat.FrameOf frame = super.getSaveData();
    	frame.frameWidth = frameWidth;
    	frame.frameHeight = frameHeight;
    	frame.frameCenterX = frameCenterX;
    	frame.frameCenterY = frameCenterY;
    	frame.frameRotate = frameRotate;
    	
    	frame.translateX = translateX;
    	frame.translateY = translateY;
    	frame.rotateDegree = rotateDegree;
    	frame.scaleX = scaleX;
    	frame.scaleY = scaleY;
    	frame.mBrightness = getBrightness();
    	frame.mSaturation = getSaturation();
    	frame.mContrast = getContrast();
    	frame.mHue = getHue();
    	frame.lutId = getLut();
    	frame.source = true;
    	
    	if(source != null){
    		frame.sourceOf = source.getSaveData();
    	}

    	frame.priority = priority;

    	return frame;
    }

    @Override
    public void drawForUpScaled(Canvas canvas,Rect rect){
    	// Draws the frame onto an output canvas of any size by scaling layer coordinates with
    	// radioW/radioH. It shows a filled box in the frame color when there is no source or no
    	// image.
    	Paint paint = new Paint();
    	paint.setColor(ARGBColor);
    	
    	float radioW = canvas.getWidth() / (float)config.layout.layerWidth;
    	float radioH = canvas.getHeight() / (float)config.layout.layerHeight;
    	
        if (source != null){
        	int width = (int) (getCombineWidth() * radioW);
            int height = (int) (getCombineHeight() * radioW);
            // Asks the source for an image at the frame's on-canvas width.
            Bitmap bmp = source.getImage(width, false);
            if( bmp == null ){
                canvas.save();
                // frameCenterX times the canvas width equals the pixel center times radioW,
                // without the int truncation used by getFrameCenterX.
                canvas.translate(frameCenterX * canvas.getWidth() + translateX * radioW, frameCenterY * canvas.getHeight() + translateY * radioH);
                canvas.rotate(getCombineRotate());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(-1 * getCombineWidth() * 0.5f * radioW, -1 * getCombineHeight() * 0.5f * radioH
                        , getCombineWidth() * 0.5f * radioW, getCombineHeight() * 0.5f * radioH, paint);
                canvas.restore();
            }else {
                // LUT and flips are applied to the bitmap itself, and the destination rectangle
                // takes the bitmap's own size, not the requested one.
                bmp = applyLut(bmp);

                width = bmp.getWidth();
                height = bmp.getHeight();

                bmp = BitmapUtils.flipBitmap(bmp,  isFlipVertical(), isFlipHorizontal());

                canvas.save();
                canvas.translate(frameCenterX * canvas.getWidth() + translateX * radioW, frameCenterY * canvas.getHeight() + translateY * radioH);
                canvas.rotate(getCombineRotate());
                // Unlike the layer renderer, this path passes the combined adjustment values
                // without dividing by 255.
                paint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(), getCombinedContrast(), getCombinedSaturation(), 0));
                Rect bmpPos = new Rect();
                bmpPos.left = - ( width/ 2);
                bmpPos.top = -( height/ 2);
                bmpPos.right = (width/ 2);
                bmpPos.bottom = (height/ 2);

                // Shadow is drawn before the bitmap so it sits behind it.
                if (config.frame.enableOutShadow) {
                    BitmapUtils.drawShadowRect(canvas, config.frame.colorOutShadow, bmp.getWidth() + (int) (config.frame.frameMargin * radioW),
                            bmp.getHeight() + (int) (config.frame.frameMargin * radioW),
                            bmpPos.centerX(), bmpPos.centerY(),
                            radioW);
                }

                // effect rect , margin
                if (config.frame.cornerRound >= 10) {
                    // Corner radius and margin are scaled to canvas pixels before cropping.
                    Bitmap bmpRound = BitmapUtils.cropBitmap(bmp, config.frame.cornerRound * radioW, config.frame.frameMargin * radioW, ARGBColor);
                    canvas.drawBitmap(bmpRound, null, bmpPos, paint);
                } else {
                    canvas.drawBitmap(bmp, null, bmpPos, paint);
                    // margin & frame color
                    if( config.frame.frameMargin > 0 ){
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(config.frame.frameMargin * radioW);
                        canvas.drawRect(bmpPos, paint);
                    }
                }

                canvas.restore();
            }
        }else{
            canvas.save();
            canvas.translate(getCombineCenterX() * radioW, getCombineCenterY() * radioH);
            canvas.rotate(getCombineRotate());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(-1 * getCombineWidth() * 0.5f * radioW, -1 * getCombineHeight() * 0.5f * radioH
                    , getCombineWidth() * 0.5f * radioW, getCombineHeight() * 0.5f * radioH, paint);
            canvas.restore();
        }
    }
    
    /**
     * Like drawForUpScaled, but without shadow, LUT, flip or color filter, and with a filled box
     * whenever isSrc is false.
     */
    @Override
    public void drawForThumbnail(Canvas canvas,Rect rect,boolean isSrc){
    	Paint paint = new Paint();
    	paint.setColor(ARGBColor);
    	
    	float radioW = canvas.getWidth() / (float)config.layout.layerWidth;
    	float radioH = canvas.getHeight() / (float)config.layout.layerHeight;

        // With isSrc false the source image is never requested.
        if (isSrc && source != null){
        	int width = (int) (getCombineWidth() * radioW);
            int height = (int) (getCombineHeight() * radioW);
            Bitmap bmp = source.getImage(width,isSrc);
            if( bmp == null ){//not loaded yet
                canvas.save();
                canvas.translate(getCombineCenterX() * radioW, getCombineCenterY() * radioH);
                canvas.rotate(getCombineRotate());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(-1 * getCombineWidth() * 0.5f * radioW, -1 * getCombineHeight() * 0.5f * radioH
                        , getCombineWidth() * 0.5f * radioW, getCombineHeight() * 0.5f * radioH, paint);
                canvas.restore();
            }else {

                width = bmp.getWidth();
                height = bmp.getHeight();

                // scale from the loaded bitmap width to the requested width
                float scale = (int) (getCombineWidth() * radioW) / (float) width;

                canvas.save();
                canvas.translate(getCombineCenterX() * radioW, getCombineCenterY() * radioH);
                canvas.rotate(getCombineRotate());

                // Example: requested width 200 and loaded width 400 give 0.5, so the bitmap drawn
                // at its own size covers 200 canvas pixels.
                canvas.scale(scale, scale);

                Rect bmpPos = new Rect();
                bmpPos.left = - ( width/ 2);
                bmpPos.top = -( height/ 2);
                bmpPos.right = (width/ 2);
                bmpPos.bottom = (height/ 2);

				// Rounded corners replace the separate margin stroke, as in the other draw paths.
				if (config.frame.cornerRound >= 10){
					bmp = BitmapUtils.cropBitmap(bmp, config.frame.cornerRound * radioW, config.frame.frameMargin * radioW, ARGBColor);
                    canvas.drawBitmap(bmp, null, bmpPos, paint);
				}else {
                    canvas.drawBitmap(bmp, null, bmpPos, paint);
      	            // margin & frame color
                    if (config.frame.frameMargin > 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(config.frame.frameMargin * radioW);
                        canvas.drawRect(bmpPos, paint);
                    }
                }

                canvas.restore();
            }
        }else{
            canvas.save();
            canvas.translate(getCombineCenterX() * radioW, getCombineCenterY() * radioH);
            canvas.rotate(getCombineRotate());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(-1 * getCombineWidth() * 0.5f * radioW, -1 * getCombineHeight() * 0.5f * radioH
                    , getCombineWidth() * 0.5f * radioW, getCombineHeight() * 0.5f * radioH, paint);
            canvas.restore();
        }
    }

    /**
     * Normalized 0..1 box from the combined center and size, ignoring rotation. Example: center
     * (960,540) and size 480x270 on a 1920x1080 layer give 0.375,0.375 to 0.625,0.625.
     */
    @Override
    public RectF getPosition(){
        float centerX = getCombineCenterX() / config.layout.layerWidth;
        float centerY = getCombineCenterY() / config.layout.layerHeight;

        float half_w = (getCombineWidth() / config.layout.layerWidth) * 0.5f;
        float half_h = (getCombineHeight() / config.layout.layerHeight) * 0.5f;

        return new RectF(centerX - half_w, centerY - half_h, centerX + half_w , centerY + half_h);
    }


    /**
     * A null source is ignored. Otherwise the frame height becomes half the layer height and the
     * width follows the source aspect. Example: a 1920x1080 source on a 1080-high layer gives
     * 960x540; center, scale and translation are left unchanged.
     */
    void replaceSource(Source src) {
        if( src == null ) return ;

        float ratio = (float) src.originalWidth() / src.originalHeight();
        float h = config.layout.layerHeight * 0.5f;
        frameWidth = (int) (h * ratio);
        frameHeight = (int) (h) ;

        source = src;
    }

    /**
     * The center is written in its stored fractional form, not in pixels.
     */
    @Override
    public void getLayoutFormat(LayoutFormat.FrameFormat formats){
        super.getLayoutFormat(formats);

        formats.frameRotate = frameRotate;
        formats.frameCenterX = frameCenterX;
        formats.frameCenterY = frameCenterY;
        formats.frameHeight = frameHeight;
        formats.frameWidth = frameWidth;
    }
}
