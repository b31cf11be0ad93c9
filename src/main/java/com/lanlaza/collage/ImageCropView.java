/*
 * Lets the user draw a mask shape over a background image, edit it, and cut the image to that
 * shape. Every touch enters onTouch. In background mode it goes to onTouchBGImage, which pans and
 * zooms the image through the ScrollUtils instance su. Otherwise it drives a mask state machine:
 * while touchMode is FrameCreate, drawStart, drawMid and drawEnd (down, move, up) build normalized
 * points plus pixel-space paths. When a shape closes, its points go to the FreeMaskDiagram and
 * touchMode becomes FrameEdit, where getDiagramFocus picks the handle a touch grabs. onDraw paints
 * the image, mask, guides, in-progress paths and an optional 2x magnifier, and getCropBitmap and
 * createOverlaySticker turn the mask into a cropped PNG.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.collage.impl.FreeMaskDiagram;
import com.lanlaza.collage.impl.TouchMode;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.collage.utils.ScrollUtils;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * init registers the view as its own OnTouchListener, so every touch reaches onTouch. Both of its
 * paths return true, which keeps the view receiving the rest of each gesture.
 */
public class ImageCropView extends View implements View.OnTouchListener {

    private static final String LOG_TAG = "ImageCropView";
    /**
     * Pixel distance from the down point that a move must reach before a pending FrameClick is
     * dropped back to None; it is read only in that branch of onTouch.
     */
    private final static int touchSlop = 10;

    /**
     * Focus code from getDiagramFocus, or 1 when a touch lands on the mask body outside edit mode.
     * ACTION_MOVE, ACTION_UP and the magnifier in onDraw read it, and every diagram-mode ACTION_UP
     * resets it to 0.
     */
    int selectMode;

    /**
     * Pixel threshold on either axis. Smaller moves do not turn a background tap into a drag, do
     * not translate the mask, and do not reach drawMid during creation.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Pixel position of the previous drawing sample. It is the control point for quadTo smoothing
     * and, in style 9000, the anchor of the dashed preview line.
     */
    private float mX, mY;
    /**
     * Outline being created, in view pixels. It is reset once the points are handed to the
     * diagram.
     */
    private Path mPath =null;
    /**
     * Paint for the mask outline and in-progress paths. onDraw sets its width to 10 each frame and
     * turns it red while mbEndLine holds.
     */
    private Paint mPaint = null;
    /**
     * Paint for guides, handles and point dots; drawDiagram changes its color, alpha, style and
     * effect and sets them back before returning.
     */
    private Paint mEditPaint = null;

    /**
     * Values for touchEventMode; TouchEventMode_Background sends every touch to the image pan and
     * zoom handler.
     */
    public static final int TouchEventMode_Background = 0;
    public static final int TouchEventMode_Diagram = 1;

    TouchMode touchMode;
    /**
     * Points of the shape being created, stored as fractions of the view size (x / w, y / h); the
     * first one always carries kMethod_moveTo.
     */
    private List<MaskPoint> points;

    /**
     * When true, onDraw renders into an off-screen bitmap so it can show a 2x magnified copy
     * around the relevant point.
     */
    private boolean showPointZoom;
    int touchEventMode = TouchEventMode_Background;

    /**
     * Half-size in pixels of the square hit boxes for handles and points, and also the outward
     * offset of each handle from the mask's bounding box corner.
     */
    private final static int touchRadius = 40;
    /**
     * Current view size in pixels, set by onSizeChanged; it scales normalized points back to
     * pixels.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;
    /**
     * Last result of getDiagramFocus.
     */
    private int focusedElement;


    /**
     * True once a usable mask exists. It gates the crop preview and isEnableCrop, and it stops a
     * touch outside the mask from starting a new drawing.
     */
    private boolean onDiagram = false;
    /**
     * Background gesture state. Hit is a down that has not yet moved past TOUCH_TOLERANCE; if it
     * ends as Hit, the tap toggles scroll bar visibility.
     */
    enum BGMode {None, Hit, TouchMove, VerticalScrollMove, HorizontalScrollMove, Scale};
    BGMode bgEditMode = BGMode.None;
    Source BGSource;
    /**
     * Holds the image translation, scale and rotation and the scroll bars, and does the bitmap
     * drawing and cropping.
     */
    private ScrollUtils su = new ScrollUtils();
    /**
     * lastX and lastY are the previous touch. oldValue1 and oldValue2 are values captured at
     * ACTION_DOWN: translation, point position, scale, or rotation degree and start angle,
     * depending on the gesture.
     */
    float lastX, lastY, oldValue1,oldValue2;
    float downX, downY;

    /**
     * Pinch state: finger spacing at pointer down (oldDist), current spacing (newDist), and the
     * image scale when the pinch began.
     */
    float newDist, oldDist, baseScale;
    float lastRotate;
    /**
     * Geometry cached by editPointDiagram: the mask center and the positions of the delete, rotate
     * and scale handles in pixels.
     */
    float diagramCX, diagramCY;
    float diagramRemoveX,diagramRemoveY;
    float diagramRotateX,diagramRotateY;
    float diagramScaleX,diagramScaleY;

    private MaskDiagram diagrams;
    MaskPoint selectPoint;
    /**
     * Controls how much drawDiagram shows over the mask. No shows only the outline, All adds the
     * dashed box and handles, and the gesture modes draw point dots at half alpha.
     */
    private enum showGuideMode {No,All,Move,Point,Rotate};
    private int lastDiagramStyle;
    showGuideMode diagramGuideDraw;

    /**
     * Dash of 10 px on and 10 px off with phase 2, used for the bounding box and the handle
     * connector lines.
     */
    private DashPathEffect dashPath = new DashPathEffect(new float[] { 10,10 },2);

    /**
     * Width-to-height ratio used by onMeasure when the parent does not fix both sides. The setter
     * does not request a layout, so a change applies at the next measure pass.
     */
    private float aspectRatio = 1;

    /**
     * Pixel bounds of the diagram path, refreshed by editPointDiagram.
     */
    RectF diagramRect = new RectF();

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }
    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Crop preview flag. Together with onDiagram and a non-null diagram, it makes onDraw show only
     * the masked image.
     */
    boolean onCrop;


    public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageCropView(Context context) {
        super(context);
        init();
    }

    /**
     * Paints and the path must exist before createDiagram, and the icons are decoded through the
     * application context. An icon that fails to decode stays null, and drawDiagram then draws a
     * circle in its place.
     */
    private void init() {
		points = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xff000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(20);

        mEditPaint = new Paint();
        mEditPaint.setAntiAlias(true);
        mEditPaint.setDither(true);
        mEditPaint.setColor(0xff0000ff);
        mEditPaint.setStyle(Paint.Style.STROKE);
        mEditPaint.setStrokeJoin(Paint.Join.ROUND);
        mEditPaint.setStrokeCap(Paint.Cap.ROUND);
        mEditPaint.setStrokeWidth(20);

        mPath = new Path();
        // Starts in the kStyle_FreeNLineTo style, which leaves onDiagram false, so the first touch
        // outside any mask begins a new drawing.
        createDiagram(MaskDiagram.kStyle_FreeNLineTo);

        setOnTouchListener(this);

        // icon ids: 3 = delete, 1 = rotate, 2 = scale
        mDeleteIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineDelete));
        mRotateIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineRotate));
        mScaleIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineScale));
        // Resets to a square ratio, which onMeasure uses until setAspectRatio is called.
        aspectRatio = 1;

    }


    /**
     * Replaces the current diagram with the FreeMaskDiagram instance for the style. When no
     * instance comes back, it returns false and leaves diagrams null, and onTouch then falls
     * through to background mode. Only kStyle_FreeNLineTo counts as no shape yet. The view size
     * passed here is 1x1 until onSizeChanged runs, and onSizeChanged passes the real size again.
     */
    public boolean createDiagram(int style) {
        diagrams = FreeMaskDiagram.getInstance(style);
        if (diagrams == null) {
            return false;
        }
        if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            onDiagram = false;
        } else {
            onDiagram = true;
        }
        diagrams.setViewSize(viewWidth, viewHeight);
        lastDiagramStyle = style;
        return true;
    }

    /**
     * Recomputes the mask bounds and pushes each handle 40 px diagonally out from a corner: delete
     * at top-left, rotate at top-right, scale at bottom-right. For bounds (100,100)-(300,200),
     * delete is at (60,60), rotate at (340,60), scale at (340,240) and the center at (200,150).
     * Call it after the diagram changes so that hit tests and guides match.
     */
    private void editPointDiagram() {
        if (diagrams != null) {
            diagrams.getPath().computeBounds(diagramRect,true);
            diagramCX = diagramRect.centerX();
            diagramCY = diagramRect.centerY();

            diagramRemoveX = diagramRect.left - touchRadius;
            diagramRemoveY = diagramRect.top - touchRadius;
            diagramRotateX = diagramRect.right + touchRadius;
            diagramRotateY = diagramRect.top - touchRadius;
            diagramScaleX = diagramRect.right + touchRadius;
            diagramScaleY = diagramRect.bottom + touchRadius;
        }
    }

    private Bitmap mDeleteIcon;
    private Bitmap mRotateIcon;
    private Bitmap mScaleIcon;
    /**
     * Draws the mask and its guides only in FrameEdit; in FrameCreate it draws just the start
     * marker.
     */
    private void drawDiagram(Canvas canvas) {
        if (diagrams != null ) {
            if (touchMode == TouchMode.FrameEdit) {
                canvas.drawPath(diagrams.getPath(), mPaint);
                if (diagramGuideDraw == showGuideMode.No) {
                    return;
                }

                // During a move, point drag or rotate gesture, guides and dots are drawn at half
                // alpha.
                if (
                        diagramGuideDraw == showGuideMode.Rotate ||
                        diagramGuideDraw == showGuideMode.Point||
                        diagramGuideDraw == showGuideMode.Move) {
                    mEditPaint.setAlpha(128);
                }
                // Draws the dashed bounding box and the lines joining each corner to its handle,
                // then sets the paint back to a solid, 10 px, opaque black stroke.
                if (diagramGuideDraw == showGuideMode.All) {
                    mEditPaint.setColor(0xff0000ff);
                    mEditPaint.setPathEffect(dashPath);
                    mEditPaint.setStrokeWidth(5);
                    canvas.drawRect(diagramRect, mEditPaint);

                    canvas.drawLine(diagramRemoveX, diagramRemoveY, diagramRect.left, diagramRect.top, mEditPaint);
                    canvas.drawLine(diagramRotateX, diagramRotateY, diagramRect.right, diagramRect.top, mEditPaint);
                    canvas.drawLine(diagramScaleX, diagramScaleY, diagramRect.right, diagramRect.bottom, mEditPaint);

                    mEditPaint.setPathEffect(null);
                    mEditPaint.setStrokeWidth(10);
                    mEditPaint.setColor(0xff000000);
                }

                if (diagramGuideDraw == showGuideMode.All) {
                    // Each icon is centered on its handle at its own pixel size; a missing icon
                    // becomes a circle of radius touchRadius.
                    if (mDeleteIcon != null) {
                        int halfWdith = mDeleteIcon.getWidth() / 2;
                        int halfHeight = mDeleteIcon.getHeight() / 2;
                        canvas.drawBitmap(mDeleteIcon, null, new Rect((int)diagramRemoveX-halfWdith, (int)diagramRemoveY-halfHeight, (int)diagramRemoveX+halfWdith, (int)diagramRemoveY+halfHeight), mEditPaint);
                    } else {
                        canvas.drawCircle(diagramRemoveX, diagramRemoveY, touchRadius, mPaint);
                    }
                    if (mRotateIcon != null) {
                        int halfWdith = mRotateIcon.getWidth() / 2;
                        int halfHeight = mRotateIcon.getHeight() / 2;
                        canvas.drawBitmap(mRotateIcon, null, new Rect((int) diagramRotateX - halfWdith, (int) diagramRotateY - halfHeight, (int) diagramRotateX + halfWdith, (int) diagramRotateY + halfHeight), mEditPaint);
                    } else {
                        canvas.drawCircle(diagramRotateX, diagramRotateY, touchRadius, mPaint);
                    }
                    if (mScaleIcon != null) {
                        int halfWdith = mScaleIcon.getWidth() / 2;
                        int halfHeight = mScaleIcon.getHeight() / 2;
                        canvas.drawBitmap(mScaleIcon, null, new Rect((int) diagramScaleX - halfWdith, (int) diagramScaleY - halfHeight, (int) diagramScaleX + halfWdith, (int) diagramScaleY + halfHeight), mEditPaint);
                    } else {
                        canvas.drawCircle(diagramScaleX, diagramScaleY, touchRadius, mPaint);
                    }

                }

                // Unless the diagram style is 9001, every point that is not a fix point gets a red
                // 20 px dot. Points are normalized, so they are multiplied by the canvas size.
                if (diagrams.getStyle() != 9001) {
                    for (int index = 0; index < diagrams.getPointCount(); index++) {
                        MaskPoint p = diagrams.getPoint(index);
                        if (p.isFixPoint() == false) {
                            mEditPaint.setColor(0xffff0000);
                            mEditPaint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(p.x * canvas.getWidth(), p.y * canvas.getHeight(), 20, mEditPaint);
                            mEditPaint.setStyle(Paint.Style.STROKE);
                            mEditPaint.setColor(0xff000000);
                        }
                    }
                }
                // While rotating, a red line runs from the mask center to the last touch.
                if (diagramGuideDraw == showGuideMode.Rotate) {
                    mEditPaint.setColor(0xffff0000);
                    canvas.drawLine(diagramCX, diagramCY, lastX, lastY, mEditPaint);
                    mEditPaint.setColor(0xff000000);
                }
                // Restores full alpha, because the half-alpha set above would otherwise carry into
                // the next frame.
                mEditPaint.setAlpha(255);
            }
        }

		// Marks the first point with a 20 px circle, which is the target for closing the shape.
		if (touchMode == TouchMode.FrameCreate && points.size() >= 1) {
			canvas.drawCircle(points.get(0).x * viewWidth,points.get(0).y * viewHeight, 20, mPaint);
		}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the new size to the diagram and to su, so normalized mask points and the image
        // layout follow the view size.
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(LOG_TAG, "onSizeChanged w=" + w + ", h=" + h);
        viewWidth = w;
        viewHeight = h;
        if (diagrams != null) {
            diagrams.setViewSize(w, h);
        }
        su.setViewSize(viewWidth, viewHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example with a ratio of 1.5. If the width is EXACTLY 1000 and the height is AT_MOST 800,
        // the height becomes min(800, 666.67), cast to 666, and the width becomes 999. If neither
        // side is exact, with 1000 by 500: 1000 > 750, so the result is 750 by 500.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int desiredWidth = width;
        int desiredHeight = height;

        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // both sizes are fixed by the parent
        } else if (wMode == MeasureSpec.EXACTLY) {
            desiredHeight = (int) Math.min(height, width / aspectRatio);
            desiredWidth = (int) (desiredHeight * aspectRatio);
        } else if (hMode == MeasureSpec.EXACTLY) {
            desiredWidth = (int) Math.min(width, height * aspectRatio);
            desiredHeight = (int) (desiredWidth / aspectRatio);
        } else {
            if ((float) width > (float) height * aspectRatio) {
                desiredWidth = (int) ((float) height * aspectRatio);
                desiredHeight = height;
            } else {
                desiredWidth = width;
                desiredHeight = (int) ((float) width / aspectRatio);
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    // returns 18 for scale, 66 for rotate, 1048576 for delete, 131072 for a diagram point, 1 for move, 0 for none
    public int getDiagramFocus(float x, float y, int viewWidth, int viewHeight) {
        // Checks run in order: scale, rotate, delete, then points, then the mask body, and the
        // first match wins where boxes overlap. Each handle box is an open 80 x 80 square, so a
        // touch exactly 40 px away misses. The viewWidth and viewHeight parameters shadow the
        // fields of the same name.
        focusedElement = 0;
        if (diagrams == null) {
            return 0;
        }
        // Refreshes the handle positions first, so the tests below always use the current mask
        // geometry.
        editPointDiagram();

        if (diagramScaleX - touchRadius < x && diagramScaleX + touchRadius > x) {
            if (diagramScaleY - touchRadius < y && diagramScaleY + touchRadius > y) {
                focusedElement = 18;
                return focusedElement;
            }
        }
        if (diagramRotateX - touchRadius < x && diagramRotateX + touchRadius > x) {
            if (diagramRotateY - touchRadius < y && diagramRotateY + touchRadius > y) {
                focusedElement = 66;
                return focusedElement;
            }
        }
        Log.d(LOG_TAG, "getDiagramFocus() diagramRemoveX=" +  diagramRemoveX + ", diagramRemoveY="+diagramRemoveY + " , x="+x+", y="+y);
        if (diagramRemoveX - touchRadius < x && diagramRemoveX + touchRadius > x) {
            if (diagramRemoveY - touchRadius < y && diagramRemoveY + touchRadius > y) {
                focusedElement = 1048576;
                return focusedElement;
            }
        }

        // check diagram points
        MaskPoint p = diagrams.getPoint(x, y, viewWidth, viewHeight, touchRadius);
        if (p != null) {
            // The point found here is what ACTION_MOVE later drags and what the magnifier centers
            // on.
            selectPoint = p;
            Log.d(LOG_TAG, "getPoint id=" + p.getId());
            focusedElement = 131072;
            return focusedElement;
        }

        // The body hit test takes normalized coordinates, so the touch is divided by the view
        // size.
        if (diagrams.hit(x / viewWidth, y / viewHeight, viewWidth, viewHeight)) {
            focusedElement = 1;
        }
        return focusedElement;
    }

    /**
     * Dashed rubber-band line from the last fixed point to the finger, drawn in pixels.
     */
    private Path pathLine = new Path();
    /**
     * True once a polyline has its first point, in style 9000 or kStyle_FreeNLineTo.
     */
    private boolean setLineStart = false;
    /**
     * -1 means the current stroke's kind is not decided yet; the values 9000 and 9001 follow the
     * comments in drawMid.
     */
    private int lineStyle = -1;
    /**
     * Segments added to the polyline so far; drawEnd closes the shape when it reaches 10.
     */
    private int lineCount = 0;
    /**
     * True while the finger is within touchRadius of the first point; onDraw then paints the path
     * red as a sign that releasing will close it.
     */
    private boolean mbEndLine = false;
    /**
     * First point of the current stroke, or null when the stroke was not begun as a curve.
     */
    private MaskPoint startPoint;

    /**
     * Clears all creation state: hints, stroke kind, the start flag, both paths and the point
     * list.
     */
    private void resetCreateLine() {
        mbEndLine = false;
		showPointZoom = false;
        lineStyle = -1;
        setLineStart = false;
        mPath.reset();
        points.clear();
        pathLine.reset();
    }
    /**
     * Handles ACTION_DOWN during creation. For kStyle_FreeNLineTo, the first down starts the
     * polyline. A later down is compared with the last stored point: more than 30 px away on
     * either axis previews a straight segment, otherwise it continues as a curve. With the last
     * point at (200,200) in pixels, a down at (250,210) gives fx 50, which selects 9000.
     */
    void drawStart(float x, float y, float w, float h) {
        mbEndLine = false;
        showPointZoom = false;
        if (diagrams == null) {
           return;
        }

        // Style 9000 only refreshes the preview from the last point here; drawEnd is what adds
        // points in this style.
        if (diagrams.getStyle() == 9000) {
            if (setLineStart) {
                pathLine.reset();
                pathLine.moveTo(mX,mY);
                pathLine.lineTo(x,y);
                invalidate();
            }
        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            mX = x;
            mY = y;
            if (setLineStart == false) {
                lineCount = 0;
                setLineStart = true;
                mPath.reset();
                mPath.moveTo(x, y);
                points.clear();
                points.add(new MaskPoint(x/w, y/h, MaskPoint.kMethod_moveTo));
				lineStyle = -1;
                startPoint = points.get(0);
            } else {
                MaskPoint lastPoint = points.get(points.size()-1);

                float fx = Math.abs(lastPoint.x * w - x);
                float fy = Math.abs(lastPoint.y * h - y);

                // 9000: straight segment
                if (fx > 30 || fy > 30) {
                    lineStyle =  9000;
                    pathLine.reset();
                    pathLine.moveTo(lastPoint.x*w,lastPoint.y*h);
                    pathLine.lineTo(x,y);
                    updateCloseHint(x,y, w, h);
                    invalidate();
                } else {
                    lineStyle = -1;
                    startPoint = null;
                }
            }
        } else {
            mX = x;
            mY = y;
            mPath.reset();
            mPath.moveTo(x, y);
            Log.d(LOG_TAG, "drawStart() free line ");
            // free style
            points.clear();
            points.add(new MaskPoint(x/w, y/h, MaskPoint.kMethod_moveTo));
        }
        // Any call that reaches here puts the view in FrameCreate, so that later moves and ups go
        // to drawMid and drawEnd.
        touchMode = TouchMode.FrameCreate;
    }

    /**
     * mbEndLine uses the 40 px radius. The magnifier uses 40 * 10 / 4 = 100 px, and only once more
     * than one point exists, so the first down cannot trigger it on itself.
     */
    private void updateCloseHint(float x, float y, float w, float h) {
        if (points.size() == 0) {
            mbEndLine = false;
			showPointZoom = false;
            return;
        }
        mbEndLine = points.get(0).hit(x,y,w,h,touchRadius);
        if (points.size() >  1) {
			showPointZoom = points.get(0).hit(x, y, w, h, touchRadius*10/4);
		} else {
			showPointZoom = false;
		}
    }

    /**
     * Return codes for the 9000 tap style. Exactly 10 points, or a hit on the first point with at
     * least 3 points, returns 0 and means close. A miss returns -1 and means add a point. A hit on
     * the first point with fewer than 3 points returns 1, and drawEnd ignores positive results, so
     * a two-point shape cannot close. A hit on any other point returns its index.
     */
    private int checkPoint(float x, float y, float w, float h) {
        if (points.size() == 10) {
            return 0;
        }
        boolean hit = false;
        int hitindex=0;
        for (MaskPoint p : points) {
            if (p.hit(x,y,w,h,touchRadius)) {
                hit=true;
                break;
            }
            hitindex++;
        }
        if (hit == false) {
            return -1;
        }
        if ((hitindex == 0) && points.size() < 3) {
            return 1;
        }
        return hitindex;
    }

    /**
     * Handles ACTION_MOVE during creation. For kStyle_FreeNLineTo, an undecided stroke is
     * classified on its first move: more than 30 px from mX, mY is straight, anything closer is
     * curved.
     */
    void drawMid(float x, float y, float w, float h) {
        if (diagrams == null) {
            mbEndLine = false;
            return;
        }
        if (diagrams.getStyle() == 9000) {
            if (setLineStart) {
                pathLine.reset();
                pathLine.moveTo(mX,mY);
                pathLine.lineTo(x,y);
                updateCloseHint(x,y, w, h);
                invalidate();
            } else {
                mbEndLine = false;
            }

        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            if (lineStyle == -1) {
                float fx = Math.abs(mX - x);
                float fy = Math.abs(mY - y);

                // 9000: straight segment, 9001: curved stroke
                if (fx > 30 || fy > 30) {
                    lineStyle =  9000;
                } else {
                    lineStyle = 9001;
                }
            }
            if (lineStyle == 9001) {
                // Curved strokes add a quadTo point on every move, so the polyline's point list
                // grows with the stroke.
                points.add(new MaskPoint(x/w, y/h, MaskPoint.kMethod_quadTo));
                if (startPoint == null) {
					startPoint = points.get(points.size()-1);
				}
                // Smooths by using the previous sample as the control point and the midpoint as
                // the end. For a previous sample at (100,100) and a move to (120,110), it curves
                // to (110,105).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                updateCloseHint(x,y, w, h);
                invalidate();
            } else if (lineStyle == 9000) {
                // A straight stroke only redraws the preview from the last fixed point; the point
                // is committed in drawEnd.
                MaskPoint lastPoint = points.get(points.size() - 1);
                pathLine.reset();
                pathLine.moveTo(lastPoint.x * w,lastPoint.y * h);
                pathLine.lineTo(x,y);
                updateCloseHint(x,y, w, h);
                invalidate();
            } else {
                mbEndLine = false;
            }
            // Updated after both stroke kinds, so the next quadTo control point is always the
            // latest sample.
            mX = x;
            mY = y;
        } else {
            // Free style appends every move as a quadTo point with no distance test.
            points.add(new MaskPoint(x/w, y/h,MaskPoint.kMethod_quadTo));
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            invalidate();
            updateCloseHint(x,y, w, h);
        }
        touchMode = TouchMode.FrameCreate;
    }

    /**
     * Handles ACTION_UP during creation and decides whether the shape is finished. Closing hands
     * the points to the FreeMaskDiagram, sets onDiagram, and switches to FrameEdit with full
     * guides.
     */
    void drawEnd(float x, float y, float w, float h) {
         if (diagrams == null) {
            return;
        }
        mbEndLine = false;
        if (diagrams.getStyle() == 9000) {
            // In style 9000, the first release places the start point; later releases add a point
            // or close the shape, depending on checkPoint.
            if (setLineStart == false) {
                setLineStart = true;
                mPath.reset();
                mPath.moveTo(x, y);
                points.clear();
                points.add(new MaskPoint(x/w, y/h, false, MaskPoint.kMethod_moveTo));
                mX = x;
                mY = y;
                pathLine.reset();
                invalidate();
            } else {
                int ckp = checkPoint(x,y,w,h);
                if (ckp == 0) {
                    mPath.close();

                    RectF region = new RectF();
                    mPath.computeBounds(region, false);
                    // Only shapes whose bounds exceed 100 px on both sides are kept; smaller ones
                    // set touchMode to None, and the path is reset either way.
                    if (region.width() > 100 && region.height() > 100) {
                        ((FreeMaskDiagram) diagrams).setPoints(points);
                        onDiagram = true;
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;
                    } else {
                        touchMode = TouchMode.None;
                    }

                    mPath.reset();
                    pathLine.reset();
                    setLineStart = false;
                    invalidate();
                } else if (ckp < 0) {
                    points.add(new MaskPoint(x/w,y/h, false, MaskPoint.kMethod_lineTo));
                    mPath.lineTo(x,y);
                    mX = x;
                    mY = y;
                    invalidate();
                }
            }
        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
			// A release without any move leaves the stroke undecided. If only the start point
			// exists, its fixPoint flag is cleared.
			if (lineStyle == -1) {
				if (points.size() == 1) {
					points.get(0).fixPoint = false;
				}
			} else if (lineStyle == 9000) {
                // Releasing on the start point closes the shape only when more than 3 points
                // exist; with 3 or fewer nothing happens. A release anywhere else commits a lineTo
                // point and counts a segment.
                if (points.get(0).hit(x,y,w,h,touchRadius)) {
                    if (points.size() > 3) {
                        mPath.close();
                        ((FreeMaskDiagram) diagrams).setPoints(points);

                        onDiagram = true;
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;
                        mPath.reset();
                        pathLine.reset();
                        setLineStart = false;
                        startPoint = null;
                        lineCount = 0;
                        invalidate();
                    }
                } else {
                    points.add(new MaskPoint(x / w, y / h, false, MaskPoint.kMethod_lineTo));
					mPath.lineTo(x, y);
					mX = x;
					mY = y;
                    lineCount++;
					invalidate();
				}
			} else if (lineStyle == 9001) {
                // The points of a curved stroke were already added by drawMid, so a release that
                // is not on the start point only counts a segment.
                if (points.get(0).hit(x,y,w,h,touchRadius)) {
                    if (points.size() > 3) {
                        mPath.close();
                        ((FreeMaskDiagram) diagrams).setPoints(points);
                        onDiagram = true;
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;
                        mPath.reset();
                        pathLine.reset();
                        setLineStart = false;
                        startPoint = null;
                        lineCount = 0;
                        invalidate();
                    }
                } else {
                    if (startPoint != null) {
                        int ds = 0;
                        int de = 0;
                        ds = points.indexOf(startPoint);
                        de = points.size();
                        lineCount++;
                    }
                }
            }
            // After 10 counted segments the shape closes on its own, with the same hand-off as a
            // close on the start point.
            if (lineCount >= 10) {      // close point
                mPath.close();
                ((FreeMaskDiagram) diagrams).setPoints(points);
                onDiagram = true;
                touchMode = TouchMode.FrameEdit;
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
                mPath.reset();
                pathLine.reset();
                setLineStart = false;
                startPoint = null;
                lineCount = 0;
                invalidate();
            }
		} else {
            // Free style closes on every lift, subject to the same 100 px size test as style 9000.
            mPath.close();

            RectF region = new RectF();
            mPath.computeBounds(region, false);
            if (region.width() > 100 && region.height() > 100) {
                ((FreeMaskDiagram) diagrams).setPoints(points);
                onDiagram = true;
                touchMode = TouchMode.FrameEdit;
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
            } else {
                touchMode = TouchMode.None;
            }

		    mPath.reset();
		    invalidate();
		}
	}

    /**
     * Only sets the flag; the caller must invalidate the view to see the change.
     */
    public void previewCrop(boolean enable) {
        onCrop = enable;
    }

    public boolean isPreviewCrop() {
        return onCrop;
    }

    /**
     * Fetches the image at its original width on every draw. In crop preview it draws through the
     * mask path scaled to the view with SRC_IN, so only pixels inside the mask remain; otherwise
     * it draws the image and the scroll bars.
     */
    void onDrawImage(Canvas canvas) {
        if (BGSource == null) {
            Log.d(LOG_TAG, "onDrawImage BGSource is null");
            return;
        }
        int width = BGSource.originalWidth();
        int height = BGSource.originalHeight();

        Bitmap bm = BGSource.getImage(width, false);
        if (onCrop && onDiagram && diagrams != null) {
            su.onDrawBitmap(canvas, bm, diagrams.getPath(viewWidth, viewHeight), PorterDuff.Mode.SRC_IN , 0,0);
        } else {
            su.onDrawBitmap(canvas, bm);
            su.onDrawScroll(canvas);
        }
    }

    public Source getImageSource(){
        return BGSource;
    }

    /**
     * Gives su the source size and orientation, then computes the initial view and scroll bar
     * positions, in that order. A null source leaves su as it was, and onDrawImage then draws
     * nothing.
     */
    public void setImageSource(Source source) {
        BGSource = source;
        if (BGSource != null ) {
            int degree = BGSource.orient();
            int width = BGSource.originalWidth();
            int height = BGSource.originalHeight();

            su.setBGSize(width,height);
            su.setBGRotate(degree);

            su.minView();
            su.scrollBarPosition();
        }
    }

    /**
     * Each setter re-runs fitView and scrollBarPosition after changing su, so the view and scroll
     * bars follow the new value.
     */
    public void setTranslate(int x,int y) {
        su.setTranslate(x,y);
        su.fitView();
        su.scrollBarPosition();
    }
    public void setRotate(int degree) {
        su.setRotate(degree);
        su.fitScale();
        su.fitView();
        su.scrollBarPosition();
    }
    /**
     * Sets only the two scale factors, without the fitView or scrollBarPosition calls the other
     * setters make.
     */
    public void setScale(float p) {
        su.setBGScaleX(p);
        su.setBGScaleY(p);
    }

    /**
     * Distance between the first two pointers; for offsets of 3 and 4 it returns 5. Callers use it
     * only when two pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x*x + y*y);
    }

    public boolean onTouchBGImage(View v, MotionEvent event) {
        // Background gesture machine. A down picks a scroll bar drag or Hit, moves pan or scale, a
        // second finger starts a pinch, and up ends the gesture. It always returns true.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float width = v.getWidth();
        float height = v.getHeight();

        float rx = x / width;
        float ry = y / height;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = x; lastY = y;
                // Captures the translation at down, because a TouchMove sets an absolute value
                // from it rather than adding up steps.
                oldValue1 = su.getTranslateX();
                oldValue2 = su.getTranslateY();

                if (su.hitHorizontalScrollBar(x,y)) {
                    bgEditMode = BGMode.HorizontalScrollMove;
                } else if (su.hitVerticalScrollBar(x,y)) {
                    bgEditMode = BGMode.VerticalScrollMove;
                } else {
                    bgEditMode = BGMode.Hit;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (bgEditMode == BGMode.Hit) {
                    // A touch that never moved past TOUCH_TOLERANCE counts as a tap and toggles
                    // scroll bar visibility.
                    su.setShowScroll(!su.getShowScroll());
                }
                bgEditMode = BGMode.None;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch fits the view again and ends the scale gesture.
                if (bgEditMode == BGMode.Scale) {
                    su.fitView();
                    bgEditMode = BGMode.None;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch starts only when exactly two pointers are down, and both spacings
                // start equal, so the scale ratio begins at 1.
                if (event.getPointerCount()==2) {
                    bgEditMode = BGMode.Scale;
                    newDist = spacing(event);
                    oldDist = spacing(event);
                    baseScale = su.getScaleX();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;

                if (bgEditMode == BGMode.Hit) {
                    if (Math.abs(dx) > TOUCH_TOLERANCE || Math.abs(dy) > TOUCH_TOLERANCE) {
                        bgEditMode = BGMode.TouchMove;
                    }
                } else if (bgEditMode == BGMode.HorizontalScrollMove) {
                    su.setHorizontalScrollBarPosition(rx);
                    su.fitView();
                    su.scrollBarPosition();
                    invalidate();
                } else if (bgEditMode == BGMode.VerticalScrollMove) {
                    su.setVerticalScrollBarPosition(ry);
                    su.fitView();
                    su.scrollBarPosition();
                    invalidate();
                } else if (bgEditMode == BGMode.TouchMove) {
                    su.setShowScroll(true);
                    // The translation is the value at down minus the drag offset, so dragging 50
                    // px right lowers translateX by 50 from where it started.
                    su.setTranslate(oldValue1 - dx,oldValue2 - dy);
                    su.fitView();
                    su.scrollBarPosition();
                    invalidate();
                } else if (bgEditMode == BGMode.Scale) {
                    if (event.getPointerCount()==2) {
                        su.setShowScroll(true);
                        newDist = spacing(event);
                        // Scale is relative to the pinch start. With a base of 1.0 and a spacing
                        // that grows from 200 to 300, the new scale is 1.5.
                        float scale = baseScale * newDist / oldDist;
                        su.setBGScale(scale);
                        su.fitView();
                        su.scrollBarPosition();
                        invalidate();
                    }
                }
                break;
        }
        return true;
    }


    /**
     * Selects where touches go. onTouch also switches to background mode on its own when a down
     * arrives with no diagram.
     */
    public void setTouchEventMode(int mode) {
        touchEventMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Background mode short-circuits everything. In diagram mode, ACTION_DOWN picks what the
        // gesture acts on, ACTION_MOVE applies it, and ACTION_UP commits it. The view size is read
        // from the event's view for every event.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float width = v.getWidth();
        float height = v.getHeight();

        float rx = x / width;
        float ry = y / height;

        if (touchEventMode == TouchEventMode_Background) {
            return onTouchBGImage(v, event);
        }
        switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
                downX = x; downY = y;
                lastX = x; lastY = y;
                // In edit mode the focus code decides which values are captured as the gesture's
                // starting point.
                if (touchMode == TouchMode.FrameEdit) {
                    selectMode = getDiagramFocus(x, y, (int) width, (int) height);
                    if (selectMode == 1) {
                        oldValue1 = diagrams.getTranslateX();
                        oldValue2 = diagrams.getTranslateY();
                        diagramGuideDraw = showGuideMode.No;
                    } else if (selectMode == 131072) {
                        oldValue1 = selectPoint.x;
                        oldValue2 = selectPoint.y;
                        diagramGuideDraw = showGuideMode.Point;
                    } else if (selectMode == 18) {
                        oldValue1 = diagrams.getScaleX();
                        diagramGuideDraw = showGuideMode.Rotate;
                    } else if (selectMode == 66) {
                        // The start angle is measured from the mask center to the rotate handle;
                        // ACTION_MOVE combines it with the current degree in oldValue1.
                        lastRotate = (float) LineUtils.rotate(diagramCX, diagramCY, diagramRotateX, diagramRotateY);
                        oldValue1 = diagrams.getRotateDegree();
                        oldValue2 = lastRotate;
                        diagramGuideDraw = showGuideMode.Rotate;
                    } else {
                        diagramGuideDraw = showGuideMode.All;
                    }
                    invalidate();
                } else if (touchMode == TouchMode.FrameCreate) {
                    // During creation, only the kStyle_FreeNLineTo polyline resumes on a down; the
                    // other styles act on move and up.
                    if (diagrams != null) {
                        if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
                            drawStart(x, y, width, height);
                            invalidate();
                        }
                    }
                } else {
                    // With no diagram, the view switches to background mode and stays there until
                    // setTouchEventMode is called.
                    if (diagrams == null) {
                        touchEventMode = TouchEventMode_Background;
                        return onTouchBGImage(v, event);
                    }
                    // A touch on the mask body enters edit mode ready to move it.
                    if (diagrams.hit(rx, ry, (int) width, (int) height)) {
                        touchMode = TouchMode.FrameEdit;
                        selectMode = 1;
                    } else {
                        // Otherwise a new drawing starts, but only for the kStyle_FreeNLineTo
                        // style and only while no shape exists.
                        if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo ) {
                            if (onDiagram == false) {
                                drawStart(x, y, width, height);
                                invalidate();
                            }
                        }
                    }
                }
                break;
			case MotionEvent.ACTION_UP:
			{
				if (touchMode == TouchMode.FrameCreate) {
					drawEnd(x,y,width,height);
					invalidate();
				} else if (touchMode == TouchMode.FrameClick) {
					touchMode = TouchMode.FrameEdit;
                    editPointDiagram();
                    diagramGuideDraw = showGuideMode.All;

					invalidate();
                } else if (touchMode == TouchMode.FrameEdit) {
                    // A tap that hit nothing leaves edit mode and hides the guides.
                    if (selectMode == 0) {
                        touchMode = TouchMode.None;
                        diagramGuideDraw = showGuideMode.No;
                        invalidate();
                    } else if (selectMode == 1048576) {
                        // Deleting remembers the style and drops the diagram. The next down then
                        // finds diagrams null and switches to background mode.
                        if (diagrams != null) {
                            lastDiagramStyle = diagrams.getStyle();
                        }
                        diagrams = null;
                        touchMode = TouchMode.None;
                        onDiagram = false;
                        invalidate();
                    } else if (selectMode == 131072) {
						showPointZoom = false;
                    } else if (selectMode == 66) {
                        float ff = diagrams.getRotateDegree();
                    } else if (selectMode == 18) {
                        float ff = diagrams.getScaleX();
                    } else if (selectMode == 1) {
                        float ff = diagrams.getTranslateX();
                        float ff2 = diagrams.getTranslateY();
                    }
                    // After any edit gesture, the full guides return and the handles are moved to
                    // match the new shape.
                    diagramGuideDraw = showGuideMode.All;
                    editPointDiagram();
                    invalidate();
                }
				// Reset on every diagram-mode up, so the next down starts with no focus.
				selectMode = 0;
			}
			break;

			case MotionEvent.ACTION_MOVE:
				float fx = x - downX;
				float fy = y - downY;
				if (touchMode == TouchMode.FrameEdit) {
                    // The move is applied in steps as a fraction of the view size. lastX and lastY
                    // advance only when a step passes the tolerance, so slow drags still add up.
                    if (selectMode == 1) {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        if (Math.abs(dx) > TOUCH_TOLERANCE || Math.abs(dy) > TOUCH_TOLERANCE) {
                            diagrams.setTranslateX(dx/width,dy/height);
                            lastX = x;
                            lastY = y;
                        }
                        diagramGuideDraw = showGuideMode.Move;
                    } else if (selectMode == 131072) {
                        if (selectPoint != null) {
                            // The dragged point takes the touch position in normalized units and
                            // turns on the magnifier, which onDraw centers on selectPoint.
                            diagrams.setPointPosition(selectPoint,rx,ry);
							showPointZoom = true;
                        }
                    } else if (selectMode == 66) {
                        // ia is the absolute target degree: the start degree plus how far the
                        // finger has turned since the down. adjustAngle is the step since the last
                        // move.
                        float angle = (float)LineUtils.rotate(diagramCX,diagramCY,x,y);
                        float adjustAngle = angle - lastRotate;
                        float ia = (angle - oldValue2) + oldValue1;
                        if (ia < 0) {
                            ia = ia + 360;
                        }
                        // snap to the nearest right angle within 2 degrees
                        if (ia > 358 || (ia > 0 && ia < 2)) {
                            ia = 0;
                            adjustAngle = ia - diagrams.getRotateDegree();
                        } else if (ia > 88 && ia < 92) {
                            ia = 90;
                            adjustAngle = ia - diagrams.getRotateDegree();
                        } else if (ia > 178 && ia < 182) {
                            ia = 180;
                            adjustAngle = ia - diagrams.getRotateDegree();
                        } else if (ia > 268 && ia <272) {
                            ia = 270;
                            adjustAngle = ia - diagrams.getRotateDegree();
                        }
                        // Example: with a start degree of 30, a start angle of 45 and a current
                        // angle of 104, ia is 89, which snaps to 90, and adjustAngle becomes 90
                        // minus the current degree so the mask lands exactly on 90.
                        diagrams.setRotateDegree(adjustAngle);
                        lastRotate = angle;
                        lastX = x;
                        lastY = y;
                    } else if (selectMode == 18) {
                        // Scale is the distance from the center to the finger divided by the
                        // distance from the center to the scale handle. It applies only beyond
                        // viewWidth / 5 pixels (integer division). Within 30 degrees of horizontal
                        // only X scales, within 30 degrees of vertical only Y, and other angles
                        // scale both. For a handle 100 px out and a finger 150 px out at 10
                        // degrees, setScaleX(1.5).
                        double bd = LineUtils.distance(diagramCX, diagramCY, diagramScaleX, diagramScaleY);
                        double xd = LineUtils.distance(diagramCX, diagramCY, x, y);

                        double angle = LineUtils.rotate(diagramCX,diagramCY,x,y);
                        if (angle < 0) {
                            angle += 360;
                        }
                        if (xd > (viewWidth/5)) {
                            if (angle > 330 || (angle >= 0 && angle <= 30) || (angle >= 150 && angle <= 210)) {
                                diagrams.setScaleX((float)(xd/bd));
                            } else if ((angle >= 60 && angle <= 120) || (angle >= 240 && angle <= 300)) {
                                diagrams.setScaleY((float)(xd/bd));
                            } else {
                                diagrams.setScale((float)(xd/bd));
                            }
                        }
                        lastX = x;
                        lastY = y;
                    }
					invalidate();
				} else if (touchMode == TouchMode.FrameCreate) {
                    // During creation the tolerance is measured from the down point, not from the
                    // previous sample.
                    fx = Math.abs(x - downX);
                    fy = Math.abs(y - downY);
                    if (fx >= TOUCH_TOLERANCE || fy >= TOUCH_TOLERANCE) {
                        drawMid(x, y, width, height);
                    }
                } else if (fx >= touchSlop || fy >= touchSlop) {
					// A drag of touchSlop pixels cancels a pending click.
					if (touchMode == TouchMode.FrameClick) {
                        touchMode = TouchMode.None;
					}
				}
				break;
		}

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The magnifier needs a copy of the finished frame, so when showPointZoom is on, the frame
        // is drawn into a full-size ARGB bitmap and then copied to the screen.
        Bitmap TempBitmap = null;
        Canvas TempCanvas = null;
        if (showPointZoom) {
                TempBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                TempCanvas = new Canvas(TempBitmap);
        } else {
            TempCanvas = canvas;
        }
        // Clears to white first, so areas the image does not cover are white.
        TempCanvas.drawRGB(0xff, 0xff, 0xff);

        // Crop preview draws only the masked image, straight to the screen canvas, and skips the
        // outlines and guides.
        if (onCrop && onDiagram && diagrams != null) {
            onDrawImage(canvas);
            return;
        }

        onDrawImage(TempCanvas);
        // Width 10 is set each frame, replacing the 20 from init.
        mPaint.setStrokeWidth(10);
        drawDiagram(TempCanvas);
		if (mbEndLine) {
			mPaint.setColor(0xffff0000);
		}
		TempCanvas.drawPath(mPath, mPaint);
        // The rubber-band line uses a longer 20/20 dash than the guides.
        DashPathEffect dp = new DashPathEffect(new float[] { 20,20 },2);
        mPaint.setPathEffect(dp);
        TempCanvas.drawPath(pathLine, mPaint);
        mPaint.setPathEffect(null);
		mPaint.setColor(0xff000000);

        if (showPointZoom && TempBitmap != null) {
            canvas.drawBitmap(TempBitmap,0, 0, null);

            // The magnifier centers on the dragged point during a point edit, otherwise on the
            // first point during creation; in any other case the -1 values leave it undrawn.
            float tx = -1,ty = -1;
            if (selectPoint != null && selectMode == 131072) {
                tx = selectPoint.x;
                ty = selectPoint.y;
            } else {
                if (touchMode == TouchMode.FrameCreate) {
                    tx = points.get(0).x;
                    ty = points.get(0).y;
                }
            }
            if (tx > 0 && ty > 0) {
                int zoom = 2;
                int zoomCenter = 200;

                canvas.save();
                canvas.scale((float)zoom, (float)zoom);
                Rect zoomRectS = null;
                // The destination is a 200 x 200 box in the 2x-scaled canvas (400 x 400 screen
                // pixels) on the side away from the point. With viewWidth 1000 and tx 0.3, it
                // spans 300 to 500 scaled units, which is 600 to 1000 on screen. The source is the
                // 200 x 200 pixel square around the point, so it appears at 2x.
                zoomRectS = new Rect((tx < 0.5f ?(viewWidth / zoom - zoomCenter) : 0), (ty < 0.5f ? (viewHeight / zoom - zoomCenter) : 0), (tx < 0.5f ? viewWidth / zoom : zoomCenter), (ty < 0.5f ? viewHeight / zoom : zoomCenter));
                canvas.drawBitmap(TempBitmap, new Rect((int)(viewWidth * tx) - (zoomCenter / zoom), (int)(viewHeight * ty) - (zoomCenter / zoom), (int)(viewWidth * tx) + (zoomCenter / zoom), (int)(viewHeight * ty) + (zoomCenter / zoom)), zoomRectS, null);
                canvas.drawRect(zoomRectS, mPaint);

                canvas.restore();
            }

        }
    }

    /**
     * Crop needs an image, a closed shape and a diagram; callers should check this before
     * getCropBitmap.
     */
    public boolean isEnableCrop() {
        if (BGSource==null) {
            return false;
        }
        if (!onDiagram) {
            return false;
        }
        if (diagrams == null) {
            return false;
        }
        return true;
    }

    /**
     * Cuts the original-size image to the mask path scaled to the view, using SRC_IN. It returns
     * null without a source, and the diagram must not be null.
     */
    public Bitmap getCropBitmap() {
        if (BGSource == null) {
            return null;
        }
        int width = BGSource.originalWidth();
        int height = BGSource.originalHeight();

        Bitmap bm = BGSource.getImage(width,false);
        bm = su.saveCrop(bm, diagrams.getPath(viewWidth,viewHeight), PorterDuff.Mode.SRC_IN , 0, 0);
        return bm;
    }

    /**
     * Writes the cropped image as PNG (the quality argument has no effect on PNG) to a path from
     * OverlayItemManager and registers it as a sticker. It returns the manager's result, or 0 when
     * there is no bitmap or an IOException occurs.
     */
    public int createOverlaySticker() {
        Bitmap bm = getCropBitmap();
        if (bm == null) {
            return 0;
        }
        try {
            File file = OverlayItemManager.getInstance().createUserImagePath();
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG,0,fos);
            fos.close();
            return OverlayItemManager.getInstance().createUserSticker(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists the user image files known to OverlayItemManager, including those written by
     * createOverlaySticker.
     */
    public File[] getUserCropFiles() {
        return OverlayItemManager.getInstance().getUserImagePaths();
    }
}
