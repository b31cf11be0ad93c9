/*
 * Holds one masked cell of a collage: a mask shape from a MaskDiagram, plus an image or video
 * Source placed inside it. The source has translate, scale, rotate, flip, brightness, contrast,
 * saturation and LUT settings. onTouch turns touch events into changes to those transform fields,
 * which TransformRect keeps within limits, and a gesture reports its result to an
 * OnNotifyCollageLayoutListener when it ends. The OnDraw*LayerRenderer methods draw the mask into
 * the renderer's mask target and then the source through it, while drawForUpScaled and
 * drawForThumbnail crop bitmaps onto a Canvas. A source change or swap only sets a flag, and the
 * next draw that calls resetSource recomputes sizes and fit. State is exported by getLayoutFormat
 * and getSaveData and rebuilt by the FrameFormat constructor.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.lanlaza.app.common.thememath.NexTheme_Math;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LUTFilterManager;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.MaskDiagram;
import com.lanlaza.collage.MaskPoint;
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

public class MaskFrame implements FrameEdit{
    final static String LOG_TAG = "MaskFrame";
    /**
     * Bounds that setScale(float) clamps every requested scale to, so a pinch asking for 5.0 is
     * stored as 4.0 and one asking for 0.2 as 0.5.
     */
    public static final float minScale = 0.5f;
    public static final float maxScale = 4.0f;
    // values of state
    final static int Outside = 0;
    final static int Inside = 1;
    final static int Line = 2;
    final static int Point = 4096;

    /**
     * Mask shape in normalized 0~1 coordinates; most queries return empty results while it is
     * null, but getLayoutFormat and getSaveData read it without a check, so they need a mask.
     */
    MaskDiagram maskDiagram = null;

    /**
     * translateX/Y are fractions of the layer width and height, so 0.1 on a 1000-wide layer is 100
     * pixels; rotateDegree is added to the source orientation; the scale setters keep scaleY equal
     * to scaleX.
     */
    float rotateDegree = 0.0f;
    float scaleX = 1.0f, scaleY = 1.0f;
    float translateX, translateY;

    /**
     * Color adjustments kept in -255..255 by their setters; the renderer paths divide them by 255
     * before passing them to colorAdjust.
     */
    private int mBrightness  = 0;
    private int mContrast    = 0;
    private int mSaturation  = 0;
    private int mHue = 0;

    /**
     * LUT index, where 0 means no LUT in both applyLut methods.
     */
    private int lutId;

    /**
     * loadBitmap* is the size requested from getImage, set in resetSource to half the layer's long
     * and short sides. applySource* is the size the image actually came back at, or the video's
     * original size, and is what TransformRect measures the transform against.
     */
    private int loadBitmapWidth;
    private int loadBitmapHeight;
    private int applySourceWidth;
    private int applySourceHeight;

    /**
     * Given the source size, layer center and mask box through setEnv, it checks a proposed
     * transform from setTransform and exposes corrected scale and translation when a check fails.
     */
    private TransformRect instanceTR = new TransformRect();
    private boolean cachePosition = false;
    /**
     * Reused rectangle for the edit-mode guide line, so no RectF is allocated on each draw.
     */
    RectF instanceRect = new RectF();
    Source source;

    private Paint instancePaint = new Paint();

    public Config config;
    private OnNotifyCollageLayoutListener listener;
    /**
     * Current gesture phase; Back means a finger is down but has not yet moved past touch slop,
     * and None makes later move events do nothing.
     */
    private TouchMode mode;
    private int priority;
    /**
     * Set while the user moves or zooms, so OnDrawEditModeLayerRenderer draws the source bounds;
     * cleared on ACTION_UP.
     */
    private boolean showGuideLine = false;

    /**
     * posX1/Y1 is the normalized touch-down point and posX2/Y2 the latest move point; their
     * difference is added to baseX/Y to get the new translation.
     */
    private float posX1 = 0;
    private float posY1 = 0;
    private float posX2 = 0;
    private float posY2 = 0;
    /**
     * Finger spacing at pinch start and now; the new scale is baseScale * newDist / oldDist.
     */
    private float oldDist = 1;
    private float newDist = 1;
    /**
     * Transform captured at gesture start, so moves and pinches are applied relative to it rather
     * than summed event by event.
     */
    private float baseX, baseY, baseOrient, baseScale = 1;
    private double oldDegree, newDegree;

    /**
     * Dirty flag set by setSource and swap; resetSource clears it on the next draw that calls it
     * and refits the source.
     */
    private boolean resetSource = false;
    /**
     * Counter for frames not built from a FrameFormat; it is static, so each such frame gets the
     * next value.
     */
    private static long s_Id = 1;
    long Id;
    /**
     * Fill color drawn when there is no source or no bitmap to show.
     */
    int ARGBColor;
    // bit 0: vertical flip, bit 1: horizontal flip
    int mFlipMode = 0;

    /**
     * dragAndDrop makes OnDrawLayerRenderer draw only the mask shape in black; darkness applies a
     * fixed dimming color matrix and skips the frame's own LUT and color adjustment.
     */
    boolean dragAndDrop;
    boolean darkness;

    /**
     * Creates a frame with no config, mask or listener; the draw and touch methods read config, so
     * the public field must be set before use.
     */
    public MaskFrame(){
        Id = s_Id++;
    }

    /**
     * Rebuilds a frame from saved layout data. The id comes from the format, not the static
     * counter. The mask is created by FreeMaskDiagram for the saved style, filled with copies of
     * the saved points and given the layer size before it is stored. No listener is attached;
     * setOnNotifyCollageLayoutListener adds one later.
     */
    public MaskFrame(Config config, LayoutFormat.FrameFormat ff, int layerWidth, int layerHeight){

        Id = ff.id;
        this.config = config;
        ARGBColor = ff.ARGBColor;
        this.listener = null;

        MaskDiagram maskDiagram = FreeMaskDiagram.getInstance(ff.maskStyle);

        ArrayList<MaskPoint> maskPoints = new ArrayList<>();
        for (LayoutFormat.PolyPointFormat pff : ff.maskPoints) {
            maskPoints.add(new MaskPoint(pff.x,pff.y,pff.fixPoint,pff.method));
        }
        ((FreeMaskDiagram)maskDiagram).setPoints(maskPoints);

        maskDiagram.setViewSize(layerWidth, layerHeight);
        this.maskDiagram = maskDiagram;

        this.translateX = ff.translateX;
        this.translateY = ff.translateY;
        this.rotateDegree = ff.rotateDegree;
        this.scaleX = ff.scaleX;
        this.scaleY = ff.scaleY;
        this.mFlipMode = ff.mFlipMode;


        this.mBrightness = ff.mBrightness;
        this.mContrast = ff.mContrast;
        this.mSaturation = ff.mSaturation;

        this.mHue = ff.mHue;
        this.lutId = ff.lutId;
    }

    /**
     * Creates a frame for a new mask, taking its id from the static counter and keeping the
     * listener for gesture reports.
     */
    public MaskFrame(Config config, MaskDiagram maskDiagram, int ARGBColor, OnNotifyCollageLayoutListener listener) {
        this.config = config;
        Id = s_Id++;
        this.ARGBColor = ARGBColor;
        this.listener = listener;
        this.maskDiagram = maskDiagram;
    }

    /**
     * Reports the end of a gesture. A move sends code 2 with the translation, and a zoom sends
     * code 3 with rotation, scale and translation. Back and None send nothing, so a tap is not
     * reported.
     */
    void notifyEvent(TouchMode mode){
        if (listener == null) return;
        if(mode == TouchMode.Move) {
            listener.onChangedState(Id, 2, translateX,
                    translateY,0,0,null);
        }
        else if(mode == TouchMode.Zoom) {
            listener.onChangedState(Id, 3, rotateDegree, scaleX, translateX, translateY, null);
        }
    }

    public MaskDiagram getMaskDiagram() {
        return maskDiagram;
    }

    /**
     * Returns the number of points of the mask, or 0 without a mask.
     */
    public int getPolyCount(){
        return maskDiagram==null?0:maskDiagram.getPointCount();
    }

    /**
     * The layer size is passed so the diagram can relate the point to its normalized shape; with
     * no mask nothing is hit.
     */
    public boolean hit(float x, float y){
        if(maskDiagram == null) return false;
        return maskDiagram.hit(x,y,config.layout.layerWidth, config.layout.layerHeight);
    }

    /**
     * fuzzyRadius is a fraction of the layer width; on a 1080-wide layer, 0.02 gives 21.6,
     * truncated to a 21-pixel radius.
     */
    public MaskPoint hitPoint(float x, float y, float fuzzyRadius){
        if(maskDiagram == null) return null;
        return maskDiagram.getPoint(x,y, config.layout.layerWidth, config.layout.layerHeight, (int)(fuzzyRadius*config.layout.layerWidth));
    }

    /**
     * Returns the axis aligned bounding box of the mask (0~1 units).
     */
    public RectF getAABB(){
        RectF r = new RectF();
        if(maskDiagram == null) return r;
        maskDiagram.getBound(r);
        return r;
    }

    /**
     * Returns the mask path scaled to the given size.
     */
    public Path getPath(float width, float height){
        if(maskDiagram == null) return new Path();
        return maskDiagram.getPath((int)width,(int)height);
    }


    /**
     * Returns the bounding box moved to the layer center, in layer pixels.
     */
    public Rect getAABBCenterReal(){
        RectF r = getAABB(); // 0.0f ~ 1.0f;
        // Example: a box of 0.1..0.4 by 0.2..0.6 has center (0.25, 0.4), so it shifts by (0.25,
        // 0.1) to 0.35..0.65 by 0.3..0.7; on a 1000x800 layer that is Rect(350, 240, 650, 560).
        float dx = 0.5f - r.centerX();
        float dy = 0.5f - r.centerY();
        r.left += dx;
        r.right += dx;
        r.top += dy;
        r.bottom += dy;
        return new Rect((int) (r.left * config.layout.layerWidth),
                (int) (r.top * config.layout.layerHeight),
                (int) (r.right * config.layout.layerWidth),
                (int) (r.bottom * config.layout.layerHeight));
    }

    /**
     * Draws the cell at a larger output size onto a Canvas. The image is fetched at a width scaled
     * by frame width over layer width and by scaleX. It then goes through the LUT and flip, is
     * cropped to the mask path with translation in frame pixels and is drawn at the canvas origin
     * with the color filter. Example: layer 1080, frame 2160 gives ratio 2, so a 540-wide source
     * at scaleX 1.5 is fetched 1620 wide. With no source or image nothing is drawn, not even the
     * fill color.
     */
    public void drawForUpScaled(Canvas canvas, Rect rFlame){
        Paint instancePaint = new Paint();
        instancePaint.setColor(ARGBColor);
        int frameWidth = rFlame.width(), frameHeight = rFlame.height();
        Path path = getPath(frameWidth,frameHeight);
        float fWidth = (float)frameWidth;
        float fHeight = (float)frameHeight;
        float ratio =  fWidth / (float)(config.layout.layerWidth);

        if(source != null) {
            resetSource();

            // Scale is already applied through the requested width, which is why cropBitmap below
            // gets a scale of 1.
            Bitmap bitmap = source.getImage((int) (applySourceWidth * ratio * scaleX), false);
            if (bitmap != null) {
                bitmap = BitmapUtils.cropBitmap(BitmapUtils.flipBitmap(applyLut(bitmap), isFlipVertical(), isFlipHorizontal()),
                        path,
                        frameWidth, frameHeight, (int)(fWidth*translateX), (int)(fHeight*translateY), (int)(getCombineRotateDegree()), 1);
                instancePaint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(),
                        getCombinedContrast(), getCombinedSaturation(), 0));
                canvas.drawBitmap(bitmap, 0, 0, instancePaint);
            }
        }
    }

    /**
     * Draws a thumbnail using the canvas size as the frame size. The ratio still comes from
     * rFlame, so the fetched width is applySourceWidth times rFlame width over layer width. scaleX
     * is applied inside cropBitmap instead, and no LUT is applied here. Nothing is drawn when
     * imageBg is false or no image is available.
     */
    public void drawForThumbnail(Canvas canvas, Rect rFlame, boolean imageBg){
        Paint instancePaint = new Paint();
        instancePaint.setColor(ARGBColor);

        float fWidth = (float)canvas.getWidth();
        float fHeight = (float)canvas.getHeight();
        float ratio =  (float)rFlame.width() / (float)(config.layout.layerWidth);
        Path path = getPath(fWidth,fHeight);
        if(imageBg == false) return;
        if(source != null) {resetSource();
            Bitmap bitmap = source.getImage((int) (applySourceWidth * ratio), true);

            if (bitmap != null) {
                bitmap = BitmapUtils.flipBitmap(bitmap, isFlipVertical(), isFlipHorizontal());
                instancePaint.setColorFilter(ColorFilterGenerator.adjustColor(getCombinedBrightness(),
                        getCombinedContrast(), getCombinedSaturation(), 0));

                canvas.drawBitmap(BitmapUtils.cropBitmap(bitmap,
                        path,
                        (int) fWidth, (int) fHeight, (int) (fWidth * translateX), (int) (fHeight * translateY), (int) (getCombineRotateDegree()), scaleX), 0, 0, instancePaint);
            }
        }
    }
    /**
     * Plain Canvas preview: fills the mask path with the background color at the given alpha, then
     * strokes the same path in white with frameMargin width as the cell border; the source is not
     * drawn.
     */
    public void OnDraw(Canvas canvas, int alpha) {
        Paint instancePaint = new Paint();
        instancePaint.setColor(ARGBColor);
        instancePaint.setAlpha(alpha);

        Point tmpP;
        tmpP = new Point();
        float fWidth = (float)canvas.getWidth();
        float fHeight = (float)canvas.getHeight();

        Log.d(LOG_TAG,"OnDraw() id x="+Id);
        Path path = getPath(fWidth, fHeight);
        canvas.drawPath(path,instancePaint);

        // setColor below also replaces the alpha, so the white border is drawn opaque even when
        // alpha is lower.
        instancePaint.setStyle(Paint.Style.STROKE);
        instancePaint.setStrokeWidth(config.frame.frameMargin);
        instancePaint.setColor(Color.WHITE);
        canvas.drawPath(path,instancePaint);
    }

    //====================================================================
    public void OnDrawLayerRenderer(LayerRenderer renderer) {
        renderer.save();

        // The path is built in layer pixels, and rect keeps its original bounds while the path
        // itself is shifted to start at 0,0; both are passed together, so the position comes from
        // rect.
        Path path = getPath(config.layout.layerWidth,config.layout.layerHeight);
        RectF rect = new RectF();
        path.computeBounds(rect,true);
        Matrix matrix1 = new Matrix();
        matrix1.postTranslate(-rect.left, -rect.top);
        path.transform(matrix1);

        if (dragAndDrop) {
            LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, rect, config.frame.frameMargin, Color.BLACK);
        } else {
            resetSource();
            // The mask is cleared first so nothing already in the mask target combines with this
            // cell's shape.
            renderer.clearMask();
            renderer.setRenderTarget(LayerRenderer.RenderTarget.Mask);
            LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, rect, config.frame.frameMargin, Color.WHITE);
            renderer.setMaskEnabled(true);

            renderer.setRenderTarget(LayerRenderer.RenderTarget.Normal);

            // Dimming matrix for darkness; the frame's own LUT and color matrix are skipped below
            // in that case so this one stays in effect.
            if (darkness == true) {
                renderer.setColorMatrix(NexTheme_Math.colorAdjust(-0.1f, -0.3f, -0.5f, 0));
            }

            // With no source, the cell shows its background color at half alpha.
            if (source == null) {
                renderer.setAlpha(0.5f);
                renderer.fillRect(ARGBColor, rect.left, rect.top, rect.right, rect.bottom);
            } else {

                Bitmap bitmap = null;
                boolean bPossibleDraw = false;

                boolean bBitmap = false;

                // content type 2: bitmap, 1: video
                if (source.getContentType() == Source.TypeOfImage) {
                    // Requests the size chosen in resetSource; the third argument is layer width x
                    // height x 4, e.g. 1080x1080x4 = 4,665,600.
                    bitmap = source.getImage(loadBitmapWidth,
                            loadBitmapHeight,
                            config.layout.layerWidth * config.layout.layerHeight * 4);
                    if(bitmap == null) bPossibleDraw = false;
                    else {
                        bPossibleDraw = true;

                        // Remembers the returned size so the guide line and TransformRect limits
                        // match the bitmap actually drawn.
                        applySourceWidth = bitmap.getWidth();
                        applySourceHeight = bitmap.getHeight();
                    }

                    bBitmap = true;

                }
                else if (source.getContentType() == Source.TypeOfVideo) {
                        bPossibleDraw = true;
                    bBitmap = false;

                }

                // Transform order: move by the translation in pixels, then scale and rotate about
                // the mask center. Example: translateX 0.1 on a 1000-wide layer shifts the source
                // 100 pixels right.
                if (bPossibleDraw) {
                    renderer.translate(translateX * config.layout.layerWidth, translateY * config.layout.layerHeight);
                    renderer.translate(rect.centerX(), rect.centerY());
                    renderer.scale(scaleX, scaleY);
                    renderer.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
                    renderer.translate(rect.centerX() * -1, rect.centerY() * -1);
                    if (!darkness) {
                        applyLut(renderer);
                        renderer.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness() / 255f, getCombinedContrast() / 255f, getCombinedSaturation() / 255f, getTintColor()));
                    }

                    if (bBitmap == true)
                        renderer.drawBitmap(bitmap, rect.centerX(), rect.centerY(), mFlipMode);

                    else if (source.getContentType() == Source.TypeOfVideo) {
                        int currentTime = renderer.getCurrentTime();
                        // Before the clip's play start time, a still from getImage(0,0,0) is drawn
                        // instead of the video texture. It is scaled by original width over still
                        // width, e.g. 1920 over a 480-wide still gives 4, so it covers the same
                        // area as the full-size video.
                        if (source.getPlayStartTime() > currentTime) {
                            bitmap = source.getImage(0,0,0);
                            if(bitmap!=null){
                                int orgw = source.originalWidth();
                                int faultw = bitmap.getWidth();
                                float clipRatio = (float)orgw/(float)faultw;
                                renderer.save();
                                renderer.translate(rect.centerX(), rect.centerY());
                                renderer.scale(clipRatio,clipRatio);
                                renderer.translate(rect.centerX() * -1, rect.centerY() * -1);
                                renderer.drawBitmap(bitmap, rect.centerX(), rect.centerY(), mFlipMode);
                                renderer.restore();
                            }
                        } else {
                            // From the start time on, the video is drawn directly from the
                            // editor's texture for this layer at its original size.
                            renderer.drawDirect(EditorGlobal.getEditor().getTexNameForVideoLayer(renderer.getRenderMode().id, source.getVideoLayerId()), 0, rect.centerX(), rect.centerY(), source.originalWidth(), source.originalHeight(), mFlipMode);
                        }

                    }
                }
                else{
                    // The image could not be loaded: the mask box is filled with the background
                    // color at full alpha, unlike the half-alpha no-source case.
                    renderer.fillRect(ARGBColor, rect.left, rect.top, rect.right, rect.bottom);
                }

            }
        }
        // LUT is turned off and renderer state restored on every path, so later layers do not
        // inherit this frame's LUT or transform.
        renderer.setLUTEnable(false);
        renderer.restore();
    }

    /**
     * Draws the full-layer edit view. A black background goes down first, then the whole source
     * transformed about the layer center rather than the mask center, an optional guide rectangle,
     * and last the mask outline centered on the layer. getContentType is called on the source
     * without a check, so a source must be set. The source transform is saved and restored so the
     * outline and debug boxes are drawn untransformed.
     */
    public void OnDrawEditModeLayerRenderer(LayerRenderer renderer){
        float cx = config.layout.layerWidth * 0.5f;
        float cy = config.layout.layerHeight * 0.5f;

        Bitmap bitmap = null;

        // Refits first, so applySource sizes and scale are current before they are used below.
        resetSource();
        renderer.fillRect(Color.BLACK, 0,0, config.layout.layerWidth,config.layout.layerHeight);

        renderer.save();

        renderer.translate(translateX * config.layout.layerWidth, translateY * config.layout.layerHeight);
        renderer.translate(cx, cy);
        renderer.scale(scaleX, scaleY);
        renderer.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
        renderer.translate(-cx, -cy);
        if (source.getContentType() == Source.TypeOfImage) {
            bitmap = source.getImage(loadBitmapWidth,
                    loadBitmapHeight,
                    config.layout.layerWidth * config.layout.layerHeight * 4);

            if(bitmap != null) {

                applySourceWidth = bitmap.getWidth();
                applySourceHeight = bitmap.getHeight();

                applyLut(renderer);
                renderer.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness() / 255f, getCombinedContrast() / 255f, getCombinedSaturation() / 255f, getTintColor()));
                renderer.drawBitmap(bitmap, cx, cy,mFlipMode);
            }
        } else {
            // Any source that is not an image is drawn as video here.
            renderer.drawDirect(EditorGlobal.getEditor().getTexNameForVideoLayer(renderer.getRenderMode().id,source.getVideoLayerId()),0,cx,cy,source.originalWidth(),source.originalHeight(),mFlipMode);
        }

        // The guide rectangle has the source's loaded size centered at cx,cy and is drawn inside
        // the saved transform, so it moves, scales and rotates with the source.
        if (showGuideLine) {
            instanceRect.set(cx - (applySourceWidth / 2), cy - (applySourceHeight / 2),
                    cx + (applySourceWidth / 2), cy + (applySourceHeight / 2));
            LayerDrawUtils.getInstance().drawRectGuideLine(renderer, instanceRect, 2, 2);
        }

        renderer.setLUTEnable(false);
        renderer.restore();

        // The outline is moved to the layer center: the path is shifted to 0,0 and rect is rebuilt
        // around the center with the mask's half-size, the same placement getAABBCenterReal
        // computes.
        Path path = getPath(config.layout.layerWidth,config.layout.layerHeight);

        RectF rect = new RectF();
        path.computeBounds(rect,true);
        Matrix matrix1 = new Matrix();
        matrix1.postTranslate(-rect.left , -rect.top);
        path.transform(matrix1);
        float mw = rect.width()/2;
        float mh = rect.height()/2;
        rect.set(config.layout.layerWidth/2-mw,config.layout.layerHeight/2-mh,config.layout.layerWidth/2+mw,config.layout.layerHeight/2+mh);


        LayerDrawUtils.getInstance().drawPolyPathStrokeLine(renderer, path, rect, 4, Color.BLACK);

        // Debug only: red for instanceTR's margin rect, green for its bounding box.
        if(Config.Debug.frameEditModeShowAABBRect) {
            renderer.save();
            LayerDrawUtils.getInstance().drawRectOutLine(renderer, instanceTR.marginRect(), Color.RED, 6, false, false, false, false);
            LayerDrawUtils.getInstance().drawRectOutLine(renderer, instanceTR.getAABB(), Color.GREEN, 6, false, false, false, false);
            renderer.restore();
        }
    }
    //====================================================================
    //====================================================================
    //====================================================================
    public void OnDragDrawLayerRenderer(LayerRenderer renderer, float lx, float ly) {
        renderer.save();
        Path path = getPath(config.layout.layerWidth,config.layout.layerHeight);
        RectF rect = new RectF();
        path.computeBounds(rect, true);

        renderer.translate(lx*config.layout.layerWidth-rect.centerX(), ly*config.layout.layerHeight-rect.centerY());

        // The shift is applied before the mask is drawn, so the mask moves with the finger as
        // well.
        renderer.clearMask();
        renderer.setRenderTarget(LayerRenderer.RenderTarget.Mask);
        Matrix matrix1 = new Matrix();
        matrix1.postTranslate(-rect.left , -rect.top);
        path.transform(matrix1);

        LayerDrawUtils.getInstance().drawPolyPathMask(renderer, path, rect, config.frame.frameMargin, Color.WHITE);
        renderer.setMaskEnabled(true);

        renderer.setRenderTarget(LayerRenderer.RenderTarget.Normal);
        renderer.translate(translateX * config.layout.layerWidth, translateY * config.layout.layerHeight);
        renderer.translate(rect.centerX(), rect.centerY());
        renderer.scale(scaleX, scaleY);
        renderer.rotateAroundAxis(getCombineRotateDegree(), 0, 0, 1);
        renderer.translate(rect.centerX() * -1, rect.centerY() * -1);

        if (source == null) {
            renderer.fillRect(ARGBColor, rect.left, rect.top, rect.right, rect.bottom);
        } else if (source.getContentType() == Source.TypeOfImage) {
            Bitmap bitmap = source.getImage(loadBitmapWidth,
                    loadBitmapHeight,
                    config.layout.layerWidth * config.layout.layerHeight * 4);

            if(bitmap != null) {
                applyLut(renderer);
                renderer.setColorMatrix(NexTheme_Math.colorAdjust(getCombinedBrightness() / 255f, getCombinedContrast() / 255f, getCombinedSaturation() / 255f, getTintColor()));
                renderer.drawBitmap(bitmap, rect.centerX(), rect.centerY(), mFlipMode);
            }else { renderer.fillRect(ARGBColor, rect.left, rect.top, rect.right, rect.bottom);}
        } else {
            renderer.drawDirect(EditorGlobal.getEditor().getTexNameForVideoLayer(renderer.getRenderMode().id,source.getVideoLayerId()),
                    0,rect.centerX(),rect.centerY(),source.originalWidth(),source.originalHeight(),mFlipMode);
        }

        renderer.setLUTEnable(false);
        renderer.restore();
    }

    //====================================================================
    //====================================================================
    //====================================================================

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Gesture handler. Touch points are normalized by the view size so they are in the same units
     * as translateX/Y. A press enters Back, moving past touch slop switches to Move and drags the
     * source, and a second finger enters Zoom, which sets scale from finger spacing and rotation
     * from the angle of the line between the fingers. Release events report the result and reset
     * to None. disable blocks zoom and the move guide line, not dragging; returns false only for a
     * press released without a drag or zoom.
     */
    public boolean onTouch(View v, MotionEvent event, boolean disable) {
        boolean retVal = true;
        int action = event.getAction();
        float posX;
        float posY;

        int centerX = config.layout.layerWidth / 2;
        int centerY = config.layout.layerHeight / 2;

        final int viewWidth = v.getWidth();
        final int viewHeight = v.getHeight();

        // Example: a touch at x 540 in a 1080-wide view gives posX 0.5.
        posX = event.getX() / viewWidth;
        posY = event.getY() / viewHeight;


        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                posX1 = posX;
                posY1 = posY;
                Log.d(LOG_TAG, "ACTION_DOWN layerX=" + posX + ",layerY=" + posY + ", translateX=" + translateX + ", translateY=" + translateY);
                baseX = translateX;
                baseY = translateY;
                mode = TouchMode.Back;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (disable) break;
                Log.d(LOG_TAG, "ACTION_POINTER_DOWN ="+event.getPointerCount());

                // Zoom starts only at exactly two pointers; a third finger leaves the mode
                // unchanged.
                if (event.getPointerCount() == 2) {
                    mode = TouchMode.Zoom;
                    // Both distances start equal, so the first move gives scale = baseScale.
                    newDist = spacing(event);
                    oldDist = spacing(event);
                    baseScale = scaleX;
                    baseOrient = rotateDegree;
                    showGuideLine = true;

                    // The environment is captured once per pinch from the current source size, the
                    // layer center and the centered mask box.
                    instanceTR.setEnv(applySourceWidth, applySourceHeight, centerX, centerY, getAABBCenterReal());
                    oldDegree = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                posX2 = posX;
                posY2 = posY;

                Log.d(LOG_TAG, "ACTION_MOVE ="+event.getPointerCount());
                 // Move: the translation is the start value plus the finger offset; if
                 // TransformRect rejects it, its corrected pixel translation is converted back to
                 // fractions and used instead.
                 if (mode == TouchMode.Move) {
                    translateX = baseX + (posX2 - posX1);
                    translateY = baseY + (posY2 - posY1);
                     instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
                     if(instanceTR.checkMove() == false ){
                         translateX = (instanceTR.translateX / config.layout.layerWidth);
                         translateY = (instanceTR.translateY / config.layout.layerHeight);
                     }
                    Log.d(LOG_TAG, "ACTION_MOVE after setTransform translateX=" + translateX);
                } else if (mode == TouchMode.Zoom) {
                    if (event.getPointerCount() == 2) {
                        newDist = spacing(event);
                        // Example: baseScale 1.2 and fingers going from 200 to 300 pixels apart
                        // gives 1.8; setScale clamps the result to 0.5..4.0 and fitScreen is not
                        // run until release.
                        setScale((baseScale * newDist) / oldDist);
                        if (event.getPointerCount() == 2) {
                            newDegree = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        } else {
                            newDegree = Math.atan2(event.getY() - (viewHeight / 2), event.getX() - (viewWidth / 2)) * 180 / Math.PI;
                        }
                        // Rotation is the start angle plus the change in the finger line angle,
                        // wrapped to 0..360: 10 + (-30) = -20 becomes 340, and 350 + 30 = 380
                        // becomes 20.
                        rotateDegree = baseOrient + (float) (newDegree - oldDegree);
                        if (rotateDegree < 0) {
                            rotateDegree += 360;
                        }
                        rotateDegree = rotateDegree % 360;
                    }
                } else if (mode != TouchMode.None) {
                    // A drag starts only past touchSlop converted to a fraction of the layer, e.g.
                    // slop 16 on a 1080 layer is about 0.0148; the x test uses >= and the y test
                    // uses >.
                    if ((Math.abs(posX2 - posX1) >= ((float) config.view.touchSlop / (float)config.layout.layerWidth)) ||
                            (Math.abs(posY2 - posY1) > ((float) config.view.touchSlop / (float)config.layout.layerHeight))) {

                        // TransformRect is set up at the moment the press turns into a drag, using
                        // the current source size and centered mask box.
                        instanceTR.setEnv(applySourceWidth, applySourceHeight, centerX, centerY, getAABBCenterReal());

                        mode = TouchMode.Move;

                        if (!disable) showGuideLine = true;

                        translateX = baseX + (posX2 - posX1);
                        translateY = baseY + (posY2 - posY1);

                        instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
                        if(instanceTR.checkMove() == false ){
                            translateX = (instanceTR.translateX / config.layout.layerWidth);
                            translateY = (instanceTR.translateY / config.layout.layerHeight);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(LOG_TAG, "ACTION_UP ="+event.getPointerCount());
                // The guide line is hidden and the final state reported before the mode is reset.
                showGuideLine = false;

                notifyEvent(mode);

                 // A press released without movement returns false at once; Move and Zoom fall
                 // through to return true.
                 if(mode == TouchMode.Back) {
                     mode = TouchMode.None;
                     return false;
                 } else {
                     mode = TouchMode.None;
                 }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (disable) break;



                // When a finger lifts during zoom, the targets start at the current scale and
                // translation. Each is replaced by TransformRect's correction where its check
                // fails. The animation runs only when a correction raises the scale; a correction
                // of translation alone is stored in the targets but not applied.
                if (mode == TouchMode.Zoom) {

                    instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
                    animationScaleX = scaleX;
                    animationScaleY = scaleY;
                    animationTranslateX = translateX;
                    animationTranslateY = translateY;
                    if(instanceTR.checkScaleNRotate() == false) {
                        animationScaleX = instanceTR.scale;
                        animationScaleY = instanceTR.scale;
                    }
                    if(instanceTR.checkMove() == false) {
                        animationTranslateX = instanceTR.translateX / config.layout.layerWidth;
                        animationTranslateY = instanceTR.translateY / config.layout.layerHeight;
                    }
                    if(animationScaleX > scaleX || animationScaleY > scaleY) {
                        runAnimation();
                    }
                }

                // Reached for any mode; notifyEvent sends a report only for Move or Zoom.
                notifyEvent(mode);

                Log.d(LOG_TAG, "ACTION_POINTER_UP ="+event.getPointerCount());
                // Ending in None means the remaining finger cannot keep dragging until a new down
                // event, since ACTION_MOVE ignores None.
                mode = TouchMode.None;
                break;
        }
        return retVal;
    }

    public void setDragAndDrop(boolean dragAndDrop) {
        this.dragAndDrop = dragAndDrop;
    }

    public void setDarkness(boolean darkness) {
        this.darkness = darkness;
    }

    /**
     * Exchanges contents between two cells, while each keeps its own mask, id, flip mode, hue and
     * order. Source, background color, rotation, scale, LUT, color adjustments and cached sizes
     * are swapped, and translation is zeroed on both. Both are marked for resetSource, which may
     * replace the swapped scale on the next draw. Returns false when swapping with itself.
     */
    public boolean swap(MaskFrame frame) {
        if (this == frame) return false;

        float temp_rotateDegree;
        float temp_scaleX, temp_scaleY;
        int temp_lutId;
        int temp_mBrightness;
        int temp_mSaturation;
        int temp_mContrast;

        int temp_loadBitmapWidth;
        int temp_loadBitmapHeight;
        int temp_applySourceWidth;
        int temp_applySourceHeight;

        Source temp_source = source;
        int temp_ARGBColor = ARGBColor;

        source = frame.source;
        frame.source = temp_source;

        ARGBColor = frame.ARGBColor;
        frame.ARGBColor = temp_ARGBColor;

        temp_rotateDegree = rotateDegree;
        temp_scaleX = scaleX;
        temp_scaleY = scaleY;
        temp_lutId = lutId;
        temp_mBrightness = mBrightness;
        temp_mSaturation = mSaturation;
        temp_mContrast  = mContrast;

        temp_loadBitmapWidth  = loadBitmapWidth;
        temp_loadBitmapHeight = loadBitmapHeight;
        temp_applySourceWidth = applySourceWidth;
        temp_applySourceHeight = applySourceHeight;

        rotateDegree = frame.rotateDegree;
        scaleX = frame.scaleX;
        scaleY = frame.scaleY;
        translateX = 0;
        translateY = 0;
        lutId = frame.lutId;
        mBrightness = frame.mBrightness;
        mSaturation = frame.mSaturation;
        mContrast   = frame.mContrast;

        loadBitmapWidth   = frame.loadBitmapWidth;
        loadBitmapHeight  = frame.loadBitmapHeight;
        applySourceWidth  = frame.applySourceWidth;
        applySourceHeight = frame.applySourceHeight;

        frame.rotateDegree = temp_rotateDegree;
        frame.scaleX = temp_scaleX;
        frame.scaleY = temp_scaleY;
        frame.translateX = 0;
        frame.translateY = 0;
        frame.lutId = temp_lutId;
        frame.mBrightness = temp_mBrightness;
        frame.mSaturation = temp_mSaturation;
        frame.mContrast   = temp_mContrast;

        frame.loadBitmapWidth   = temp_loadBitmapWidth;
        frame.loadBitmapHeight  = temp_loadBitmapHeight;
        frame.applySourceWidth  = temp_applySourceWidth;
        frame.applySourceHeight = temp_applySourceHeight;

        // Both frames refit on their next draw that calls resetSource.
        frame.resetSource = true;
        this.resetSource = true;
        return true;
    }

    @Override
    public RectF getPosition() {
        // Position is the mask's normalized bounding box, not the source transform.
        return getAABB();
    }

    @Override
    public long getId() {
        return Id;
    }

    /**
     * A different source resets the transform and marks the frame for refit; setting the same
     * source again changes nothing.
     */
    @Override
    public void setSource(Source source) {
        if (this.source != source) {
            resetSource = true;

            translateX = translateY = 0.0f;
            rotateDegree = 0.0f;
            scaleX = scaleY = 1.0f;
        }
        this.source = source;
    }

    /**
     * Lazy refit after a source change. With no source the transform is cleared. An image is
     * requested at half the layer's long and short sides, swapped for a portrait source. At
     * rotation 0 its scale is chosen to cover the mask box; otherwise fitScreen clamps the
     * existing transform. Video uses its original size and fitScreen. If the image is unavailable
     * the flag is already cleared, so no retry happens until the next source change or swap.
     */
    private void resetSource() {
        if (resetSource) {
            resetSource = false;
            if (source == null) {
                scaleY = scaleX = 1.0f;
                translateX = translateY = 0.0f;
                rotateDegree = 0.0f;
            } else {
                // Example: on a 1080x1920 layer the long side is 1920 and the short side 1080; for
                // a portrait source they swap, so 540x960 is requested.
                int layer_long_length = config.layout.layerWidth < config.layout.layerHeight ? config.layout.layerHeight : config.layout.layerWidth;
                int layer_short_length = config.layout.layerHeight < config.layout.layerWidth ? config.layout.layerHeight : config.layout.layerWidth;

                if (source.originalHeight() > source.originalWidth()) {
                    int temp = layer_long_length;
                    layer_long_length = layer_short_length;
                    layer_short_length = temp;
                }

                if (source.getContentType() == Source.TypeOfImage) {
                    Bitmap bitmap = source.getImage(layer_long_length / 2, layer_short_length / 2, config.layout.layerWidth * config.layout.layerHeight * 4);
                    if (bitmap == null) return;
                    loadBitmapWidth = layer_long_length / 2;
                    loadBitmapHeight = layer_short_length / 2;

                    applySourceWidth = bitmap.getWidth();
                    applySourceHeight = bitmap.getHeight();

                    // Rotation 0 is treated as a fresh placement; a source orientation of 90 or
                    // 270 swaps the width and height used for fitting.
                    if (rotateDegree == 0.0f) {
                        int ori = source.orient();
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        if (ori == 90 || ori == 270) {
                            w = bitmap.getHeight();
                            h = bitmap.getWidth();
                        }
                        RectF position = getAABB();
                        Log.d(LOG_TAG,"resetSource() position.width()="+position.width() +", w="+w);

                        // scale up so the image covers the whole mask area
                        float sW = 1.0f, sH = 1.0f;
                        // Each axis scales up only when the mask is larger than the image, and the
                        // larger factor wins so both axes are covered. Example: 0.5 of a 1080
                        // layer is 540 px over a 360-wide image, giving 1.5; 0.4 of 1920 is 768 px
                        // over 640, giving 1.2; scale becomes 1.5. A factor below 1 never occurs,
                        // so a large image is not shrunk.
                        if(position.width() * config.layout.layerWidth > w ) sW = (position.width() * config.layout.layerWidth) / w;
                        if(position.height() * config.layout.layerHeight > h ) sH = (position.height() * config.layout.layerHeight) / h;

                        scaleX = scaleY = (sW > sH? sW : sH);

                        int cx = config.layout.layerWidth / 2;
                        int cy = config.layout.layerHeight / 2;

                        // The environment is refreshed from the new source size for later
                        // gestures; the cover scale is kept as computed.
                        instanceTR.setEnv(applySourceWidth, applySourceHeight, cx, cy, getAABBCenterReal());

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
    }

    /**
     * Brings the current transform within TransformRect's limits. The environment comes from the
     * source size, layer center and centered mask box, and the transform is then tested. A failing
     * scale or translation is replaced by the corrected value, with translation converted from
     * pixels back to fractions. Does nothing without a source.
     */
    public void fitScreen() {
        if(source == null) return;
        int cx = config.layout.layerWidth / 2;
        int cy = config.layout.layerHeight / 2;

        instanceTR.setEnv(applySourceWidth, applySourceHeight, cx, cy, getAABBCenterReal());
        instanceTR.setTransform(getCombineRotateDegree(), translateX * config.layout.layerWidth, translateY * config.layout.layerHeight, scaleX);
        if(instanceTR.checkScaleNRotate() == false) {
            scaleX = instanceTR.scale;
            scaleY = instanceTR.scale;
        }
        if(instanceTR.checkMove() == false ){
            translateX = (instanceTR.translateX / config.layout.layerWidth);
            translateY = (instanceTR.translateY / config.layout.layerHeight);
        }

    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public boolean isFlipVertical() {
        return ((mFlipMode & 1) == 1);
    }

    @Override
    public boolean isFlipHorizontal() {
        return ((mFlipMode & 2) == 2);
    }

    /**
     * Sets or clears only its own bit and leaves the other flip untouched, e.g. mode 3 with flip
     * false becomes 2.
     */
    @Override
    public void flipVertical(boolean flip){
       if (flip) mFlipMode |= 1;
        else mFlipMode &= (~1);
    }

    @Override
    public void flipHorizontal(boolean flip){
        if (flip) mFlipMode |= 2;
        else mFlipMode &= (~2);
    }

    @Override
    public void setLut(int lutId) {
        this.lutId = lutId;
    }

    /**
     * Sets the renderer's LUT for this frame; every shown renderer draw turns it off again with
     * setLUTEnable(false) after drawing.
     */
    public void applyLut(LayerRenderer renderer) {

        // lutId 0 means no LUT. If the manager is missing, the renderer LUT is left as it was.
        if (lutId != 0) {
            if (LUTFilterManager.getInstance() == null) return;
            renderer.setLUT(LUTFilterManager.getInstance().getLutBitmap(lutId));
        } else {
            renderer.setLUT(null);
        }
    }

    /**
     * Bitmap version for the Canvas path: returns the filter's simulateLut result, or the input
     * unchanged when there is no LUT, no manager or no filter for the id.
     */
    protected Bitmap applyLut(Bitmap bitmap) {
        if (lutId != 0) {
            if (LUTFilterManager.getInstance() == null) return bitmap;
            LUTFilterManager.CollageLUT filter = LUTFilterManager.getInstance().getLutFilter(lutId);
            if (filter == null) return bitmap;
            return filter.simulateLut(bitmap);
        }
        return bitmap;
    }

    /**
     * Draw paths read the adjustments through these protected getters rather than through the
     * fields.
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

    /**
     * Tint passed as the fourth colorAdjust argument in the renderer paths; it starts at 0.
     */
    int getTintColor(){
        return tintColor;
    }

    int tintColor = 0;

    /**
     * Out-of-range values return false and leave the stored value unchanged; setContrast and
     * setSaturation follow the same rule.
     */
    @Override
    public boolean setBrightness(int brightness){
        if(brightness < -255 || brightness > 255) return false;
        mBrightness = brightness;
        return true;
    }
    @Override
    public boolean setContrast(int contrast){
        if(contrast < -255 || contrast > 255) return false;
        mContrast = contrast;
        return true;
    }

    @Override
    public boolean setSaturation(int saturation){
        if(saturation < -255 || saturation > 255) return false;
        mSaturation = saturation;
        return true;
    }

    @Override
    public int getBrightness(){
        return mBrightness;
    }

    @Override
    public int getContrast(){
        return mContrast;
    }

    @Override
    public int getSaturation(){
        return mSaturation;
    }

    @Override
    public boolean setHue(int _hue) {
        // only validates the range; the hue value is not stored
        if(_hue < -180 || _hue > 180) return false;
        return true;
    }

    @Override
    public int getHue() {
        return mHue;
    }

    /**
     * This setter and the rotate and scale setters below store the value and then run fitScreen,
     * so the stored result may differ from the argument.
     */
    @Override
    public void setTranslate(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
        fitScreen();
    }

    @Override
    public void setRotate(float rotateDegree) {
        this.rotateDegree = rotateDegree;
        fitScreen();
    }

    @Override
    public float getRotate() {
        return rotateDegree;
    }

    /**
     * Clamps to minScale..maxScale and sets both axes; the pinch calls this directly, and limits
     * from TransformRect are applied only on finger release.
     */
    void setScale(float scale){
        if (scale > maxScale) {
            scale = maxScale;
        } else if (scale < minScale) {
            scale = minScale;
        }
        scaleX = scaleY = scale;
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        setScale(scaleX);
        fitScreen();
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
    public void setBGColor(int ARGBColor) {
        this.ARGBColor = ARGBColor;
    }

    @Override
    public int getBGColor() {
        return ARGBColor;
    }

    @Override
    public int getLut() {
        return lutId;
    }

    /**
     * Adds the source orientation to the user rotation and wraps once: 300 + 90 = 390 becomes 30,
     * -10 becomes 350, and exactly 360 is kept as 360.
     */
    @Override
    public float getCombineRotateDegree(){
        float rotateTime = rotateDegree;
        if(source != null) rotateTime += source.orient();

        if(rotateTime > 360.0f) rotateTime -= 360.0f;
        else if(rotateTime < 0.0f) rotateTime += 360.0f;

        Log.d(LOG_TAG,"getCombineRotateDegree() rotateDegree="+rotateTime);
        return rotateTime;
    }

    @Override
    public void getLayoutFormat(LayoutFormat.FrameFormat ff) {
        if (source != null) ff.sourcePath = source.getPath();

        if(ff.maskPoints == null) ff.maskPoints = new ArrayList<LayoutFormat.PolyPointFormat>();
        else ff.maskPoints.clear();

        for (int i = 0; i < maskDiagram.getPointCount(); i++){
            LayoutFormat.PolyPointFormat pff = new LayoutFormat.PolyPointFormat();
            MaskPoint mp = maskDiagram.getPoint(i);
            pff.id = (int)mp.getId();
            pff.x = mp.x;
            pff.y = mp.y;
            pff.fixPoint = mp.isFixPoint();
            pff.method = mp.getMethod();
            ff.maskPoints.add(pff);
        }
        ff.maskStyle = maskDiagram.getStyle();
        ff.id = getId();
        ff.ARGBColor = ARGBColor;

        ff.translateX = translateX;
        ff.translateY = translateY;
        ff.rotateDegree = rotateDegree;
        ff.scaleX = scaleX;
        ff.scaleY = scaleY;
        ff.mFlipMode = mFlipMode;
        ff.mBrightness = getBrightness();
        ff.mSaturation = getSaturation();
        ff.mContrast   = getContrast();

        ff.mHue = getHue();
        ff.lutId = getLut();
    }

    /**
     * Builds a new save record; unlike getLayoutFormat it stores the source's own save data and
     * the order, but not the id or flip mode.
     */
    public SaveDataFormat.FrameOf getSaveData() {
        SaveDataFormat.FrameOf ff = new SaveDataFormat.FrameOf();
        ff.ARGBColor = ARGBColor;
        ff.maskPoints = new ArrayList<SaveDataFormat.PolyPointOf>();
        for (int i = 0; i < maskDiagram.getPointCount(); i++){
            SaveDataFormat.PolyPointOf pff = new SaveDataFormat.PolyPointOf();
            MaskPoint mp = maskDiagram.getPoint(i);
            pff.id = (int)mp.getId();
            pff.x = mp.x;
            pff.y = mp.y;
            pff.fixPoint = mp.isFixPoint();
            pff.method = mp.getMethod();
            ff.maskPoints.add(pff);
        }
        ff.maskStyle = maskDiagram.getStyle();
        if (source != null) {
            ff.source=true;
            ff.sourceOf = source.getSaveData();
        } else ff.source=false;

        ff.mBrightness=mBrightness;
        ff.mContrast=mContrast;
        ff.mSaturation=mSaturation;

        ff.mHue=mHue;

        ff.translateX = translateX;
        ff.translateY = translateY;
        ff.rotateDegree = rotateDegree;
        ff.scaleX = scaleX;
        ff.scaleY = scaleY;
        ff.lutId = lutId;
        ff.priority = priority;
        return ff;
    }

    void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Targets for runAnimation, set when a finger lifts during zoom.
     */
    float animationScaleX;
    float animationScaleY;
    float animationTranslateX;
    float animationTranslateY;

    /**
     * Animates scale and translation from their current values to the targets over 300 ms with a
     * bounce curve. It runs in an AsyncTask's background work, writes the fields directly and
     * calls updateView about every 10 ms. Each step sets value = start + delta * r, where r is the
     * curve at elapsed/300; after the loop the exact targets are set and the view is updated once
     * more.
     */
    void runAnimation(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                android.view.animation.Interpolator interpolator = new BounceInterpolator();

                long startTime = System.currentTimeMillis();
                float dx = animationScaleX - scaleX;
                float dy = animationScaleY - scaleY;
                float tx = animationTranslateX - translateX;
                float ty = animationTranslateY - translateY;

                float srcScaleX = scaleX;
                float srcScaleY = scaleY;
                float srcPositionX = translateX;
                float srcPositionY = translateY;

                long currentTime = startTime;

                // The loop covers 0..300 ms elapsed inclusive; time is read after each sleep, so
                // the steps follow real time instead of a fixed count.
                while((currentTime - startTime) <= 300){
                    float r = interpolator.getInterpolation((currentTime - startTime)/(float)300);
                    scaleX = srcScaleX + (dx * r);
                    scaleY = srcScaleY + (dy * r);
                    translateX = srcPositionX + (tx * r);
                    translateY = srcPositionY + (ty * r);

                    if (listener != null) listener.updateView();

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    currentTime = System.currentTimeMillis();
                }
                scaleX = animationScaleX;
                scaleY = animationScaleY;
                translateX = animationTranslateX;
                translateY = animationTranslateY;

                if (listener != null) listener.updateView();

                return null;
            }
        };
        task.execute();
    }

    /**
     * Order is stored as priority and written out by getSaveData.
     */
    @Override
    public void setOrder(int order) {
        priority = order;
    }

    @Override
    public int getOrder() {
        return priority;
    }


}
