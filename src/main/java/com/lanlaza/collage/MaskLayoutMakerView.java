package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanlaza.app.common.util.SimplexNoise;
import com.lanlaza.collage.impl.ArtCollageLayout;
import com.lanlaza.collage.impl.FreeMaskDiagram;
import com.lanlaza.collage.impl.MaskFrame;
import com.lanlaza.collage.impl.PolygonCollageLayout;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.collage.impl.TouchMode;
import com.lanlaza.collage.impl.WebLayout;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View that is also its own OnTouchListener; init registers it, so every touch arrives at onTouch
 * with this view as v and the view's current size as vw and vh.
 */
public class MaskLayoutMakerView extends View implements View.OnTouchListener {
    /**
     * Handle positions for the current diagram, in view pixels, refreshed by editPointDiagram: the
     * remove handle sits off the top-left corner of the bounds, rotate off the top-right, scale
     * off the bottom-right, and diagramCX and diagramCY hold the centre that rotate and scale
     * measure from.
     */
    float diagramRemoveX;
    float diagramRemoveY;
    float diagramScaleX;
    float diagramScaleY;
    float diagramRotateX;
    float diagramRotateY;
    float diagramCX;
    float diagramCY;
    /**
     * Pixel bounding box of the current diagram's path; drawDiagram outlines it, and
     * editPointDiagram places the handles from it.
     */
    RectF diagramRect = new RectF();

    /**
     * Shared by every instance, and with a single thread: a second tutorial task waits until the
     * first has finished.
     */
    private static final ExecutorService sTutorialTaskExcutor = Executors.newSingleThreadExecutor();

    private int lastDiagramStyle = MaskDiagram.kStyle_FreeNLineTo;    // 다음 다이어그램 만들때 기억 해둠.
    /**
     * Callbacks from the view; onTouch and notifyLayoutChange reach them through uiThreadHandler,
     * so those calls run on the main thread after the current event has been handled.
     */
    public static abstract class OnMaskLayoutMakerViewStateChangeListener {

        /**
         * fromFormat is null when the history had no earlier snapshot; toFormat is always the
         * newest entry of frameHistory.
         */
        public abstract void onLayoutChanged(MaskLayoutMakerView caller, LayoutFormat fromFormat, LayoutFormat toFormat);

        /**
         * Every call from onTouch passes 0, 0 and null for the last three arguments; only the mode
         * says anything.
         */
        public abstract void onStateChanged(MaskLayoutMakerView caller, TouchMode state, int diagram, int linePoints, Object touch);

        public void onFinished(MaskLayoutMakerView caller) {

        }

        /**
         * Empty default, like onFinished, onPrepared and onTutorial, so a subclass overrides only
         * what it needs.
         */
        public void onError(MaskLayoutMakerView caller, CollageErrorCode msg, int frameCount, int mode, Object obj) {
        }

        public void onPrepared(MaskLayoutMakerView caller) {
        }

        public void onTutorial(MaskLayoutMakerView caller, boolean start, boolean cancel) {
        }
    }

    /**
     * Cap on frameHistory; saveAll, saveBG and redoLayout drop the oldest snapshot before adding a
     * sixteenth.
     */
    private static final int maxHistoryCount = 15;
    /**
     * Last finger position in pixels; the freehand branches use it as the control point of the
     * next quadTo and the lines use it as the anchor of the rubber line.
     */
    private float mX, mY;
    private Paint mPaint;
    private Paint mEditPaint;
    private Path mPath;
    /**
     * Minimum pixel distance from the down point before a FrameCreate move is forwarded to
     * drawMid.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * The shape being drawn or edited; null after its remove handle is used or before any shape
     * exists, and several paths in onTouch check for that.
     */
    private MaskDiagram diagrams;
    /**
     * Vertices of the line being drawn, stored as fractions of the view size (x / vw, y / vh), so
     * resetPath multiplies by the current size to rebuild pixels.
     */
    private List<MaskPoint> points;
    /**
     * Set by setFocus to the first committed frame that contains the touch; removeMaskFrame relies
     * on it.
     */
    private MaskFrame selectedFrame;
    private List<MaskFrame> frames;
    /**
     * Last hit code from setFocus or getDiagramFocus, which both reset it to 0 before testing.
     */
    private int focusedElement = 0;
    private OnMaskLayoutMakerViewStateChangeListener listener;
    private Config config;
    /**
     * Start at 1 rather than 0, so a value divided by them before the first onSizeChanged is
     * finite.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;
    /**
     * Background image source; null means only the bgColor fill is drawn, and undoLayout and clear
     * reset it to null.
     */
    Source BGSource;
    /**
     * When true, onDraw renders to an offscreen bitmap first so it can show a 2x magnifier around
     * the active point.
     */
    private boolean showPointZoom;

    private static final String LOG_TAG = "MaskLayoutView";
    /**
     * Values captured at ACTION_DOWN (translation, point position, scale or rotation) so ACTION_UP
     * can record a DiagramHistory entry from old to new.
     */
    float oldValue1;
    float oldValue2;

    /**
     * Holds all state of polygon mode; art mode only keeps its size and radius current in
     * onSizeChanged.
     */
    private WebLayout webLayout = new WebLayout();
    /**
     * Id returned by webLayout.hitPoint at touch-down; 0 means no point was hit and is tested as
     * such.
     */
    int hitPointId = 0;
    /**
     * Filled by webLayout.hitLine with the ids of the two end points of the line touched, which
     * ACTION_MOVE then translates together.
     */
    int[] hitLinePointIds = new int[2];

    // undo, redo 를 위한 이력관리
    private List<LayoutFormat> frameHistory = new ArrayList<>();
    /**
     * Snapshots removed by undoLayout, newest last; any new saveAll or saveBG clears it, so redo
     * works only straight after undo.
     */
    private List<LayoutFormat> redoHistory = new ArrayList<>();

    private int makerStyle = CollageLayout.kStyle_Art;    // 3: web layout, 4: mask frame

    enum EditMode {
        None,
        ScaleWidth,
        ScaleHeight,
        ScaleRatio,
        Rotate,
        Move,
        PointMove,
        Exit
    }

    MaskPoint selectPoint;

    /**
     * Background crop edges are kept as a fraction of the source's original size scaled to
     * 0..100000, so one stored crop maps onto a bitmap of any decoded size.
     */
    private static final int ABSTRACT_DIMENSION = 100000;

    /**
     * Default crop is the full source: left and top 0, right and bottom at ABSTRACT_DIMENSION.
     */
    private int cropPositionBottom = ABSTRACT_DIMENSION;
    private int cropPositionLeft = 0;
    private int cropPositionRight = ABSTRACT_DIMENSION;
    private int cropPositionTop = 0;

    public MaskLayoutMakerView(Context context) {
        super(context);
        init();
    }

    public MaskLayoutMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskLayoutMakerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets up the two stroke paints (black for shapes, blue for edit guides), starts with a
     * FreeNLineTo diagram so the first touch can draw, loads the three handle icons and binds the
     * main-thread handler; the same setup runs from all three constructors.
     */
    private void init() {
        frames = new ArrayList<>();
        points = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(20);

        mEditPaint = new Paint();
        mEditPaint.setAntiAlias(true);
        mEditPaint.setDither(true);
        mEditPaint.setColor(0xFF0000FF);
        mEditPaint.setStyle(Paint.Style.STROKE);
        mEditPaint.setStrokeJoin(Paint.Join.ROUND);
        mEditPaint.setStrokeCap(Paint.Cap.ROUND);
        mEditPaint.setStrokeWidth(20);

        mPath = new Path();
        // Runs before the first layout, so the diagram gets view size 1 by 1 here; onSizeChanged
        // passes it the real size later.
        createDiagram(MaskDiagram.kStyle_FreeNLineTo);

        // Creates the shared Config for the current makerStyle before anything reads config
        // fields.
        getConfig();
        setOnTouchListener(this);

        // decodeResource returns null if decoding fails; drawDiagram then draws a circle in place
        // of the missing icon.
        mDeleteIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineDelete));
        mRotateIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineRotate));
        mScaleIcon = BitmapFactory.decodeResource(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), OverlayItemManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getIconResourceID(OverlayItemManager.kIcon_OutLineScale));
        // Bound to the main looper so each post from this view runs listener code on the UI
        // thread.
        uiThreadHandler = new Handler(Looper.getMainLooper());
    }

    private Handler uiThreadHandler = null;

    /**
     * Command 0 reports a forward step whose from-state is the snapshot below the top of
     * frameHistory; command 1 reports an undo whose from-state is the snapshot just moved to
     * redoHistory; other values do nothing. The posted runnables read both lists when they run,
     * not when they are posted.
     */
    void notifyLayoutChange(final int command) {
        // With no snapshot there is no toFormat to report.
        if (frameHistory.size() == 0)
            return;
        if (listener != null) {
            if (command == 0)
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The top of frameHistory is always the state now shown.
                        LayoutFormat toFormat = frameHistory.get(frameHistory.size() - 1);
                        LayoutFormat fromFormat = null;
                        if (frameHistory.size() > 1)
                            fromFormat = frameHistory.get(frameHistory.size() - 2);
                        listener.onLayoutChanged(MaskLayoutMakerView.this, fromFormat, toFormat);
                    }
                });
            else if (command == 1) {
                // After undoLayout the undone snapshot sits on top of redoHistory, so that is the
                // state being left.
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LayoutFormat toFormat = frameHistory.get(frameHistory.size() - 1);
                        LayoutFormat fromFormat = null;
                        if (redoHistory.size() > 0)
                            fromFormat = redoHistory.get(redoHistory.size() - 1);
                        listener.onLayoutChanged(MaskLayoutMakerView.this, fromFormat, toFormat);
                    }
                });
            }
        }
    }


    // 현재 상태를 저장해 둔다. 증가방향으로 상태가 변경될 때 호출
    public void saveAll() {
        // During a tutorial the synthetic edits are not recorded.
        if (tutorialStop == false)
            return;
        // Builds a full snapshot: frames or web layout plus background, with command set to
        // kCommand_Whole.
        LayoutFormat format = new LayoutFormat();
        saveLayout(format);
        int last_i = frameHistory.size() - 1;
        if (last_i >= 0) {
            LayoutFormat last = frameHistory.get(last_i);
            // Relies on LayoutFormat.equals; identical content is not pushed again, so a tap that
            // changes nothing adds no undo step.
            if (format.equals(last)) {
                Log.d(LOG_TAG, "saveAll fail! equals last");    // 내용이 같으면 push 하지 않는다.
                return;
            }
        }

        // With 15 entries stored the oldest is dropped first, so the list never grows past 15.
        if (frameHistory.size() >= maxHistoryCount) {
            frameHistory.remove(0);
        }
        frameHistory.add(format);
        // A new step makes any undone states unreachable.
        redoHistory.clear();
        notifyLayoutChange(0);
    }

    /**
     * Records only background data (colour, source path and crop, command kCommand_BG), with the
     * same tutorial gate, duplicate check and cap as saveAll, but it does not notify the listener.
     */
    public void saveBG() {
        if (tutorialStop == false)
            return;
        LayoutFormat format = new LayoutFormat();
        saveBG(format);

        // 내용이 같으면 push 하지 않는다.
        int last_i = frameHistory.size() - 1;
        if (last_i >= 0) {
            LayoutFormat last = frameHistory.get(last_i);
            if (format.equals(last)) {
                Log.d(LOG_TAG, "saveBG fail! equals last");
                return;
            }
        }
        if (frameHistory.size() >= maxHistoryCount) {
            frameHistory.remove(0);
        }
        frameHistory.add(format);
        redoHistory.clear();
    }

    // undo 기능
    void undoLayout() {
        // The top snapshot is the state now shown; undo moves it to redoHistory and shows the one
        // below.
        int last_i = frameHistory.size() - 1;
        if (last_i >= 0) {
            LayoutFormat last = frameHistory.remove(last_i);
            redoHistory.add(last);
            last_i = frameHistory.size() - 1;
            if (last_i >= 0) {
                LayoutFormat current = frameHistory.get(last_i);
                // loadLayout rebuilds frames and background from the snapshot below.
                loadLayout(current);
                // Command 1 makes the listener see the undone snapshot as the from-state.
                notifyLayoutChange(1);
            } else {
                // 맨처음 상태로 되돌린다.
                webLayout.clear();
                // Nothing is left to show, so both modes go back to empty with no background; no
                // listener call is made in this branch.
                frames.clear();
                BGSource = null;

            }
        }
    }

    // redo 기능
    void redoLayout() {
        // Reloads the newest undone snapshot and puts it back on top of frameHistory, keeping the
        // 15-entry cap.
        int last_i = redoHistory.size() - 1;
        if (last_i >= 0) {
            LayoutFormat last = redoHistory.remove(last_i);
            loadLayout(last);
            if (frameHistory.size() >= maxHistoryCount) {
                frameHistory.remove(0);
            }
            frameHistory.add(last);
            notifyLayoutChange(0);
        }
    }

    // 선그리기 path 를 points 로부터 다시 만든다. CreateLineHistory 의 undo, redo 에서 사용
    private void resetPath() {
        // The rubber line is dropped too, because it only applied to the gesture before the
        // history change.
        pathLine.reset();
        mPath.reset();

        float ox = 0, oy = 0;
        float vw = (float) viewWidth;
        float vh = (float) viewHeight;
        for (MaskPoint pt : points) {
            // method 0: moveTo, 1: quadTo, 2: lineTo
            if (pt.getMethod() == MaskPoint.kMethod_moveTo) {
                mPath.moveTo(pt.x * vw, pt.y * vh);
            } else if (pt.getMethod() == MaskPoint.kMethod_lineTo) {
                mPath.lineTo(pt.x * vw, pt.y * vh);
            } else if (pt.getMethod() == MaskPoint.kMethod_quadTo) {
                // Uses the previous point as control point and the midpoint as end point, the same
                // rule drawMid uses live, so the rebuilt path matches the drawn one. Example with
                // a 1000 by 1000 view, previous (0.2, 0.2) and point (0.4, 0.2): control (200,
                // 200), end (300, 200).
                mPath.quadTo(ox * vw, oy * vh, (pt.x + ox) * vw / 2, (pt.y + oy) * vh / 2);
            }
            // Every point, whatever its method, becomes the reference for the next quadTo.
            ox = pt.x;
            oy = pt.y;
        }
    }

    // listener 설정 모든상태가 바뀔 때 마다 호출 된다.
    public void setOnMaskLayoutMakerViewStateChangeListener(OnMaskLayoutMakerViewStateChangeListener l) {
        this.listener = l;
    }

    // 모든 상태를 clear 한다.
    void clear() {
        // In art mode a shape still being edited is first turned into a frame, yet the frames list
        // is emptied just after, so nothing of it stays; the diagram is reset to a new FreeNLineTo
        // instance for the next drawing.
        if (makerStyle == CollageLayout.kStyle_Art) {
            if (touchMode == TouchMode.FrameEdit)
                addMaskFrame();
            touchMode = TouchMode.None;
            diagramGuideDraw = showGuideMode.No;
            frames.clear();
            diagrams = FreeMaskDiagram.getInstance(MaskDiagram.kStyle_FreeNLineTo);
            lastDiagramStyle = MaskDiagram.kStyle_FreeNLineTo;
            diagrams.setViewSize(viewWidth, viewHeight);
            setLineStart = false;
            mPath = new Path();
            pathLine.close();
            pathLine.reset();

            BGSource = null;
            points.clear();
        } else if (makerStyle == CollageLayout.kStyle_Polygon) {
            webLayout.clear();
            touchMode = TouchMode.None;
        }
        // All three undo stores are cleared in both modes.
        frameHistory.clear();
        redoHistory.clear();
        diagramHistory.reset();
        createLineHistory.reset();
    }

    /**
     * Marker put into the meta state of synthetic tutorial events so onTouch can tell them from
     * real touches.
     */
    private static final int tutorialTouchEventMeta = 0x1234;

    // 다음 다이어그램 스타일로 전환한다.
    public boolean createDiagram(int diagramStyle) {
        // A shape under edit is committed and saved before the switch, and a line still being
        // drawn is thrown away.
        if (touchMode == TouchMode.FrameEdit) {
            touchMode = TouchMode.None;
            diagramGuideDraw = showGuideMode.No;
            addMaskFrame();
            Log.d(LOG_TAG, "createDiagram saveAll");
            saveAll();

            invalidate();
        } else if (touchMode == TouchMode.FrameCreate) {
            resetCreateLine();
            invalidate();
        }
        // Refuses a new shape once nine frames exist; the diagram and style stay as they were.
        if (frames.size() >= 9)
            return false;
        diagrams = FreeMaskDiagram.getInstance(diagramStyle);
        // The preset shapes already have points, so they open straight into FrameEdit with all
        // guides shown; the freehand styles leave touchMode as it is and wait for a touch.
        if (diagramStyle == MaskDiagram.kStyle_Oval ||
                diagramStyle == MaskDiagram.kStyle_RoundBox ||
                diagramStyle == MaskDiagram.kStyle_Triangle ||
                diagramStyle == MaskDiagram.kStyle_Rect ||
                diagramStyle == MaskDiagram.kStyle_Pentagon ||
                diagramStyle == MaskDiagram.kStyle_Hexagon
                ) {
            touchMode = TouchMode.FrameEdit;
        }
        // Stored even if the factory below returns null, so the next touch in onTouch may try this
        // style again.
        lastDiagramStyle = diagramStyle;
        if (diagrams != null) {
            diagrams.setViewSize(viewWidth, viewHeight);
            if (touchMode == TouchMode.FrameEdit) {
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
            }
        } else
            return false;

        return true;
    }

    // config 를 얻는다. makerStyle 에 따라 설정이 달라진다.
    public Config getConfig() {
        // Config.getInstance is shared, and this method sets its fields on every call, so
        // switching makerStyle changes the config seen by all its users. Art mode gets a white
        // background, no frame margin and readOnly true; polygon mode gets black, the default
        // margin and readOnly false.
        if (config == null) {
            config = Config.getInstance();
            config.view.bgColor = 0xFFFFFFFF;
            config.frame.frameMargin = 0;
            config.readOnly = true;
        }
        if (makerStyle == CollageLayout.kStyle_Art) {
            config.view.bgColor = 0xFFFFFFFF;
            config.frame.frameMargin = 0;
            config.readOnly = true;
        } else {
            config.view.bgColor = 0xFF000000;
            config.frame.frameMargin = Config.Default.frameMargin;
            config.readOnly = false;
        }
        return config;
    }

    // 스크린 크기가 변경 될 때 지역 변수 크기를 조절 해준다.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The diagram, the handle positions and the web layout all work in pixels or normalise by
        // the view size, so each is given the new size here.
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(LOG_TAG, "onSizeChanged w=" + w + ", h=" + h);
        viewWidth = w;
        viewHeight = h;
        if (diagrams != null) {
            diagrams.setViewSize(viewWidth, viewHeight);
            if (touchMode == TouchMode.FrameEdit) {
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
            }
        }
        webLayout.setViewSize(viewWidth, viewHeight);
        // Hit radius of 40 px expressed as a fraction of the width; with a 1080 px view this is
        // about 0.037.
        webLayout.setRadius(40.0f / viewWidth);

        // During a tutorial the view rectangle is passed as the crop; setBackgroundCrop reads it
        // in source pixels.
        if (!tutorialStop && BGSource != null) {
            setBackgroundCrop(new Rect(0, 0, viewWidth, viewHeight));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the view to the layer aspect ratio from the config whenever a dimension is not
        // fixed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;
        int wMoed = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        getConfig();
        // Width over height of the target layer, used to derive the free dimension.
        float ratio = (float) config.layout.layerWidth / config.layout.layerHeight;

        float sw, sh;
        // Both fixed: the view takes the given size as is, whatever the ratio.
        if (wMoed == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            width = w;
            height = h;
        } else if (wMoed == MeasureSpec.EXACTLY) {
            // Width fixed: height follows from the ratio but stays within the height given.
            // Example with ratio 0.75, w 1080, h 2000: height = min(2000, 1440) = 1440, width =
            // 1080.
            height = (int) Math.min(h, w / ratio);
            width = (int) (height * ratio);
        } else if (hMode == MeasureSpec.EXACTLY) {
            width = (int) Math.min(w, h * ratio);
            height = (int) (width / ratio);
        } else {
            // Neither fixed: the largest rectangle of the ratio that fits in w by h. Example with
            // ratio 0.75, w 1080, h 1000: 1080 > 750, so sw = 750 and sh = 1000.
            sw = w;
            sh = h;
            if (sw > sh * ratio) {
                sw = sh * ratio;
            } else {
                sh = sw / ratio;
            }
            width = (int) sw;
            height = (int) sh;
        }
        setMeasuredDimension(width, height);
    }


    private Bitmap mDeleteIcon;
    private Bitmap mRotateIcon;
    private Bitmap mScaleIcon;
    /**
     * Dash pattern for the box and connectors drawn around a shape under edit.
     */
    private DashPathEffect dashPath = new DashPathEffect(new float[]{10, 10}, 2);

    /**
     * Recomputes the bounds from the diagram's path and places each handle 2 * touchRadius outside
     * a corner. Example with touchRadius 30: bounds left 100, top 200 put the remove handle at
     * (40, 140). It has to run after any change to the shape, or getDiagramFocus and drawDiagram
     * work from old positions.
     */
    private void editPointDiagram() {
        if (diagrams != null) {
            diagrams.getPath().computeBounds(diagramRect, true);
            diagramCX = diagramRect.centerX();
            diagramCY = diagramRect.centerY();
            int offset = (int) (config.view.touchRadius * 2);

            diagramRemoveX = diagramRect.left - offset;
            diagramRemoveY = diagramRect.top - offset;
            diagramRotateX = diagramRect.right + offset;
            diagramRotateY = diagramRect.top - offset;
            diagramScaleX = diagramRect.right + offset;
            diagramScaleY = diagramRect.bottom + offset;
        }
    }

    /**
     * How much of the edit chrome drawDiagram paints: No shows only the shape, All shows box,
     * connectors and icons, and Move, Point and Rotate show only the half-transparent point dots,
     * with Rotate adding a line from the centre to the finger.
     */
    private enum showGuideMode {
        No,
        All,
        Move,
        Point,
        Rotate
    }

    /**
     * Null until the first assignment; drawDiagram then matches no mode except through its own
     * checks.
     */
    showGuideMode diagramGuideDraw;

    /**
     * Draws the shape under edit and its chrome in FrameEdit, and in FrameCreate a circle on the
     * first point as the target for closing the shape.
     */
    private void drawDiagram(Canvas canvas) {
        if (diagrams != null && touchMode == TouchMode.FrameEdit) {
            canvas.drawPath(diagrams.getPath(), mPaint);
            if (diagramGuideDraw == showGuideMode.No)
                return;

            // Half alpha during a drag so the handles don't hide the shape; restored to opaque at
            // the end.
            if (diagramGuideDraw == showGuideMode.Rotate || diagramGuideDraw == showGuideMode.Point || diagramGuideDraw == showGuideMode.Move)
                mEditPaint.setAlpha(128);

            // Dashed style is set only for the box and connectors, then cleared, so later strokes
            // are solid.
            if (diagramGuideDraw == showGuideMode.All) {
                mEditPaint.setColor(0xFF0000FF);
                mEditPaint.setPathEffect(dashPath);
                mEditPaint.setStrokeWidth(5);
                canvas.drawRect(diagramRect, mEditPaint);
                canvas.drawLine(diagramRemoveX, diagramRemoveY, diagramRect.left, diagramRect.top, mEditPaint);
                canvas.drawLine(diagramRotateX, diagramRotateY, diagramRect.right, diagramRect.top, mEditPaint);
                canvas.drawLine(diagramScaleX, diagramScaleY, diagramRect.right, diagramRect.bottom, mEditPaint);
                mEditPaint.setPathEffect(null);
                mEditPaint.setStrokeWidth(10);
                mEditPaint.setColor(0xFF000000);
            }
            // Each icon is centred on its handle; a null icon is drawn as a circle of touchRadius
            // in its place.
            if (diagramGuideDraw == showGuideMode.All) {
                // draw delete Icon
                if (mDeleteIcon != null) {
                    int w2 = mDeleteIcon.getWidth() / 2;
                    int h2 = mDeleteIcon.getHeight() / 2;
                    canvas.drawBitmap(mDeleteIcon, null, new Rect((int) diagramRemoveX - w2, (int) diagramRemoveY - h2, (int) diagramRemoveX + w2, (int) diagramRemoveY + h2), mEditPaint);
                } else {
                    canvas.drawCircle(diagramRemoveX, diagramRemoveY, config.view.touchRadius, mPaint);
                }
                // draw rotate Icon
                if (mRotateIcon != null) {
                    int w2 = mRotateIcon.getWidth() / 2;
                    int h2 = mRotateIcon.getHeight() / 2;
                    canvas.drawBitmap(mRotateIcon, null, new Rect((int) diagramRotateX - w2, (int) diagramRotateY - h2, (int) diagramRotateX + w2, (int) diagramRotateY + h2), mEditPaint);
                } else {
                    canvas.drawCircle(diagramRotateX, diagramRotateY, config.view.touchRadius, mPaint);
                }
                // draw scale Icon
                if (mScaleIcon != null) {
                    int w2 = mScaleIcon.getWidth() / 2;
                    int h2 = mScaleIcon.getHeight() / 2;
                    canvas.drawBitmap(mScaleIcon, null, new Rect((int) diagramScaleX - w2, (int) diagramScaleY - h2, (int) diagramScaleX + w2, (int) diagramScaleY + h2), mEditPaint);
                } else {
                    canvas.drawCircle(diagramScaleX, diagramScaleY, config.view.touchRadius, mPaint);
                }
            }
            // Shapes of style 9001 show no point dots; for the rest only points whose isFixPoint
            // is false get a red dot, at coordinates scaled from fractions to canvas pixels.
            if (diagrams.getStyle() != 9001) {
                int size = diagrams.getPointCount();
                for (int i = 0; i < size; i++) {
                    MaskPoint p = diagrams.getPoint(i);
                    if (p.isFixPoint() == false) {
                        mEditPaint.setColor(0xFFFF0000);
                        mEditPaint.setStyle(Paint.Style.FILL);
                        // Radius is half the touch radius, so the dot is smaller than the area
                        // that accepts the touch.
                        canvas.drawCircle(p.x * canvas.getWidth(), p.y * canvas.getHeight(), config.view.touchRadius / 2, mEditPaint);
                        mEditPaint.setStyle(Paint.Style.STROKE);
                        mEditPaint.setColor(0xFF000000);
                    }
                }
            }
            // Rotate drags draw a red line from the centre to the last finger position to show the
            // angle.
            if (diagramGuideDraw == showGuideMode.Rotate) {
                mEditPaint.setColor(0xFFFF0000);
                canvas.drawLine(diagramCX, diagramCY, this.lastX, this.lastY, mEditPaint);
                mEditPaint.setColor(0xFF000000);
            }
            mEditPaint.setAlpha(0xFF);
        }
        // Circle of 20 px on the first point of the line marks where a lift will close the shape.
        if (touchMode == TouchMode.FrameCreate && points.size() >= 1) {
            canvas.drawCircle(points.get(0).x * viewWidth, points.get(0).y * viewHeight, 20, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Polygon mode delegates all drawing to webLayout; the tutorial overlay is drawn in both
        // modes at the end.
        if (makerStyle == CollageLayout.kStyle_Polygon) {
            webLayout.onDraw(canvas);
        } else if (makerStyle == CollageLayout.kStyle_Art) {
            Canvas drawCanvas;
            Bitmap backBuf = null;
            // With the magnifier on, the scene is drawn into a bitmap first so a crop of it can be
            // blown up at the end.
            if (showPointZoom) {
                backBuf = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                drawCanvas = new Canvas(backBuf);
            } else
                drawCanvas = canvas;

            int bgColor = config.view.bgColor;
            // Alpha is ignored; for 0xFF000000 this passes 0, 0, 0.
            drawCanvas.drawRGB((bgColor >> 16) & 0xFF, (bgColor >> 8) & 0xFF, (bgColor) & 0xFF);
            if (BGSource != null) {
                final int orient = BGSource.orient();
                int viewW = viewWidth;
                int viewH = viewHeight;
                // Sideways orientations swap the requested width and height, because the canvas is
                // turned by orient below.
                if (orient == 90 || orient == 270) {
                    int t = viewW;
                    viewW = viewH;
                    viewH = t;
                }
                drawCanvas.save();
                // Rotation is about the canvas centre so the turned bitmap still covers the view.
                drawCanvas.rotate(orient, canvas.getWidth() / 2, canvas.getHeight() / 2);
                // The last argument is the view's pixel count times four.
                Bitmap bitmap = BGSource.getImage(viewW, viewH, viewWidth * viewHeight * 4);
                int sourceW = bitmap.getWidth();
                // Ratio of decoded width to original width, so the crop stored against the
                // original is turned into pixels of the decoded bitmap.
                float scale = sourceW / (float) BGSource.originalWidth();
                Rect crop = new Rect();
                getBackgroundCrop(crop, scale);
                drawCanvas.drawBitmap(bitmap, crop, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                drawCanvas.restore();
            }
            // Frames are drawn with a 10 px stroke at alpha 128 under the shape being edited.
            mPaint.setStrokeWidth(10);
            for (MaskFrame frame : frames) {
                frame.OnDraw(drawCanvas, 128);
            }
            drawDiagram(drawCanvas);
            // The line turns red while updateCloseHint says the finger is over the first point,
            // and back to black after the rubber line.
            if (mbEndLine)
                mPaint.setColor(0xFFFF0000);
            drawCanvas.drawPath(mPath, mPaint);
            // draw line

            mPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 2));
            // The dashed rubber line from the last vertex to the finger.
            drawCanvas.drawPath(pathLine, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setColor(0xFF000000);
            // The unscaled scene is copied back first; the magnifier is drawn over it.
            if (showPointZoom && backBuf != null) {
                canvas.drawBitmap(backBuf, 0, 0, null);

                MaskPoint p = null;
                float x = -1, y = -1;
                // The magnifier follows the point being dragged, or during line drawing the first
                // point, to help close the shape exactly.
                if (selectPoint != null && selectMode == RectPosition.PolyPoint) {
                    p = selectPoint;
                    x = p.x;
                    y = p.y;
                } else if (touchMode == TouchMode.FrameCreate) {
                    p = points.get(0);
                    x = p.x;
                    y = p.y;
                }

                // A point at exactly 0 in x or y shows no magnifier.
                if (x > 0 && y > 0) {
                    canvas.save();
                    // Under 2x scaling the 200 px destination rectangles become 400 px on screen.
                    canvas.scale(2, 2);
                    int l = 0, t = 0, r = 0, b = 0;
                    // The magnifier goes to the other half from the point so it doesn't cover it.
                    // Example with a 1080 by 1920 view and the point at (0.3, 0.7): l = 340, r =
                    // 540 and t = 0, b = 200, which after scaling is x 680..1080 and y 0..400, the
                    // top-right corner.
                    if (x < 0.5) {
                        l = viewWidth / 2 - 200;
                        r = viewWidth / 2;
                    } else {
                        l = 0;
                        r = 200;
                    }
                    if (y < 0.5) {
                        t = viewHeight / 2 - 200;
                        b = viewHeight / 2;
                    } else {
                        t = 0;
                        b = 200;
                    }
                    Rect rect = new Rect(l, t, r, b);
                    // Source is a 200 by 200 pixel square around the point, shown at four times
                    // its area.
                    canvas.drawBitmap(backBuf, new Rect((int) (viewWidth * x) - 100, (int) (viewHeight * y) - 100, (int) (viewWidth * x) + 100, (int) (viewHeight * y) + 100), rect, null);
                    canvas.drawRect(rect, mPaint);
                    canvas.restore();
                }
            }
        }
        // Runs in every mode; it draws only while a tutorial is running.
        tutorialDraw(canvas);
    }


    // 이 좌표에 있는 프레임을 찾는다.
    // 이 값으로 실제 모드를 변경할 수 있다.
    public int setFocus(float x, float y, float scale) {
        // Frames test hits in view fractions.
        float fx = x / viewWidth;
        float fy = y / viewHeight;
        focusedElement = 0;
        // The first frame in list order that contains the point wins; the return value is 1 for a
        // hit and 0 otherwise.
        for (MaskFrame f : frames) {
            if (f.hit(fx, fy)) {
                selectedFrame = f;
                focusedElement = 1;
                break;
            }
        }

        Log.d(LOG_TAG, "setFocus() hit el=" + focusedElement);
        return focusedElement;
    }

    // 현재 지정된 프레임을 삭제한다.
    // setFocus 가 실행 된 후에 실행해야 함.
    private void removeMaskFrame() {
        // Takes the frame out of the committed list and makes its diagram the current shape again,
        // so it can be edited and later committed by addMaskFrame.
        if (selectedFrame != null) {
            frames.remove(selectedFrame);
            Log.d(LOG_TAG, "removeMaskFrame");
            diagrams = selectedFrame.getMaskDiagram();
        }
    }

    private boolean addMaskFrame() {
        // A shape needs at least three points to become a frame; fewer returns false and adds
        // nothing.
        if (diagrams != null && diagrams.getPointCount() >= 3) {
            // The frame wraps the current diagram object, and diagrams keeps pointing at it after
            // the call.
            MaskFrame frame = new MaskFrame(config, diagrams, 0xFF000000, null);
            frames.add(frame);
            return true;
        }
        return false;
    }

    // 현재 다이어그램에서 어디를 hit 했는지 알려준다.
    // 18: scale, 66: rotate, 1048576: remove, 131072: point, 1: 몸체
    public int getDiagramFocus(float x, float y, int vw, int vh) {
        // Tests in a fixed order, scale, rotate, remove, then shape points, then the body, and
        // returns the first code matched, or 0.
        focusedElement = 0;
        if (diagrams == null)
            return focusedElement;
        // Handles are recomputed first so a hit test after a drag uses the moved shape.
        editPointDiagram();
        boolean hit = false;
        // Each handle accepts a square of side 2 * touchRadius centred on it, with open bounds.
        if (diagramScaleX - config.view.touchRadius < x && diagramScaleX + config.view.touchRadius > x &&
                diagramScaleY - config.view.touchRadius < y && diagramScaleY + config.view.touchRadius > y) {
            hit = true;
            focusedElement = 18;
        } else if (diagramRotateX - config.view.touchRadius < x && diagramRotateX + config.view.touchRadius > x &&
                diagramRotateY - config.view.touchRadius < y && diagramRotateY + config.view.touchRadius > y) {
            hit = true;
            focusedElement = 66;
        } else {
            Log.d(LOG_TAG, "getDiagramFocus() diagramRemoveX=" + diagramRemoveX + ", diagramRemoveY=" + diagramRemoveY + " , x=" + x + ", y=" + y);
            if (diagramRemoveX - config.view.touchRadius < x && diagramRemoveX + config.view.touchRadius > x &&
                    diagramRemoveY - config.view.touchRadius < y && diagramRemoveY + config.view.touchRadius > y) {
                hit = true;
                focusedElement = 1048576;
            }
        }

        // Points are tested in pixels with getPoint, the body in fractions with hit; a point hit
        // also stores selectPoint for the drag that follows.
        if (hit == false) {
            // Diagram 에서 Point
            MaskPoint p = diagrams.getPoint(x, y, vw, vh, (int) config.view.touchRadius);
            if (p != null) {
                selectPoint = p;
                Log.d(LOG_TAG, "getPoint id=" + p.getId());
                focusedElement = RectPosition.PolyPoint;
            } else {
                // 몸체
                if (diagrams.hit(x / vw, y / vh, vw, vh)) {
                    focusedElement = 1;
                }
            }
        }
        return focusedElement;
    }


    // 드로잉 가능한 상태확인
    boolean isCreateFrameMode() {
        // True when the current style is one drawn by the finger (9000, 9001 or FreeNLineTo) and
        // not a preset shape.
        if (diagrams == null)
            return false;
        return diagrams.getStyle() == 9001
                || diagrams.getStyle() == 9000
                || diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo;
    }

    // 현재 상태를 알려준다.
    public static final int kViewState_Wait = 0;
    /**
     * Values returned by getCurrentViewState.
     */
    public static final int kViewState_WaitAndNoDiagram = 1;
    public static final int kViewState_Create = 2;
    public static final int kViewState_Edit = 3;
    public static final int kViewState_Tutorial = 4;

    /**
     * A running tutorial wins over every touch mode; FrameClick and any other mode report
     * kViewState_Wait.
     */
    public int getCurrentViewState() {
        if (!tutorialStop)
            return kViewState_Tutorial;
        if (touchMode == TouchMode.None) {
            return (diagrams != null ? kViewState_Wait : kViewState_WaitAndNoDiagram);
        }
        if (touchMode == TouchMode.FrameCreate) {
            return kViewState_Create;
        }
        if (touchMode == TouchMode.FrameEdit) {
            return kViewState_Edit;
        }
        return kViewState_Wait;
    }

    /**
     * Dashed preview from the last fixed vertex to the finger; it is never a part of the shape.
     */
    private Path pathLine = new Path();


    /**
     * Kind of stroke chosen for the current FreeNLineTo gesture: -1 means not decided, 9000 a
     * straight segment and 9001 a curve.
     */
    private int lineStyle = -1;
    /**
     * Drops the line being drawn and every close hint, so the next touch starts a new line.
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
     * Segments added to the current FreeNLineTo line; drawEnd closes the shape when it reaches 10.
     */
    private int lineCount = 0;
    // 선그리기 시작
    void drawStart(float x, float y, float vw, float vh) {
        // A new touch starts with no close hint and no magnifier until drawMid or updateCloseHint
        // sets them again.
        mbEndLine = false;
        showPointZoom = false;
        if (diagrams == null)
            return;
        // In style 9000 the first vertex is placed on lift in drawEnd, so a touch-down only
        // redraws the rubber line once the line has started.
        if (diagrams.getStyle() == 9000) {
            if (setLineStart) {
                pathLine.reset();
                pathLine.moveTo(mX, mY);
                pathLine.lineTo(x, y);
                invalidate();
            }
        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            // FreeNLineTo remembers the down position so drawMid can measure the first move from
            // it.
            mX = x;
            mY = y;
            // First touch of a line: the path restarts and the touch becomes the moveTo point,
            // which is also the start of the first undo group.
            if (setLineStart == false) {
                lineCount = 0;
                setLineStart = true;
                mPath.reset();
                mPath.moveTo(x, y);
                points.clear();
                points.add(new MaskPoint(x / vw, y / vh, MaskPoint.kMethod_moveTo));
                lineStyle = -1;
                startPoint = points.get(0);
            } else {
                // Later touches compare with the last vertex in pixels.
                MaskPoint p = points.get(points.size() - 1);
                float dx = Math.abs(p.x * vw - mX);
                float dy = Math.abs(p.y * vh - mY);
                // More than 30 px from the last vertex in x or y means a straight segment to here;
                // the rubber line shows it at once.
                if (dx > 30 || dy > 30) {
                    lineStyle = 9000;
                    pathLine.reset();
                    pathLine.moveTo(p.x * vw, p.y * vh);
                    pathLine.lineTo(x, y);
                    updateCloseHint(x, y, vw, vh);
                    invalidate();
                } else {
                    // A touch within 30 px continues from the last vertex; drawMid picks straight
                    // or curve on the first move.
                    lineStyle = -1;
                    startPoint = null;
                }

            }
        } else {
            // Other styles draw freehand: every touch-down starts a new path and drops the points
            // before it.
            mX = x;
            mY = y;
            mPath.reset();
            mPath.moveTo(x, y);
            Log.d(LOG_TAG, "drawStart() free line ");
            points.clear();
            points.add(new MaskPoint(x / vw, y / vh, MaskPoint.kMethod_moveTo));
        }
        // Any style that reaches here leaves the view in FrameCreate.
        touchMode = TouchMode.FrameCreate;
    }

    /**
     * First point of the stroke now being drawn; drawEnd groups the points from it to the end into
     * one undo entry.
     */
    private MaskPoint startPoint;
    /**
     * True while the finger is over the first point; drawDiagram and onDraw turn the line red.
     */
    private boolean mbEndLine = false;

    /**
     * mbEndLine uses touchRadius; the magnifier uses a wider 100 px radius and needs at least two
     * points.
     */
    private void updateCloseHint(float x, float y, float vw, float vh) {
        if (points.size() == 0) {
            mbEndLine = false;
            showPointZoom = false;
        } else
            mbEndLine = points.get(0).hit(x, y, vw, vh, (int) config.view.touchRadius);
        if (points.size() > 1)
            showPointZoom = points.get(0).hit(x, y, vw, vh, 100);
        else
            showPointZoom = false;

    }

    // return -1 어떤 점에도 걸리지 않음
    // 0 Complete 조건에 맞음.
    private int checkPoint(float x, float y, float vw, float vh) {
        // Ten points count as complete, whatever was touched.
        if (points.size() == 10)
            return 0;
        // Finds the first point, in list order, within touchRadius of the touch.
        boolean b = false;
        int i = 0;
        for (MaskPoint p : points) {
            if (p.hit(x, y, vw, vh, (int) config.view.touchRadius)) {
                b = true;
                break;
            }
            i++;
        }
        if (b == false)
            return -1;
        // Hitting the first point closes the shape only with three or more points. Example: with 5
        // points a hit on the first returns 0 (complete), a hit on the third returns 2, and with 2
        // points a hit on the first returns 1.
        if (i == 0 && points.size() < 3)
            return 1;
        else
            return i;
    }

    // 선그리기 중
    void drawMid(float x, float y, float vw, float vh) {
        // With no diagram there is nothing to draw, and the close hint is turned off.
        if (diagrams == null) {
            mbEndLine = false;
            return;
        }
        // Style 9000 only moves the rubber line from the last vertex to the finger; vertices are
        // added in drawEnd.
        if (diagrams.getStyle() == 9000) {
            if (setLineStart) {
                pathLine.reset();
                pathLine.moveTo(mX, mY);
                pathLine.lineTo(x, y);
                updateCloseHint(x, y, vw, vh);
                invalidate();
            } else {
                mbEndLine = false;
            }
        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            // The first move of a FreeNLineTo gesture fixes its kind for the rest of it. Example:
            // a first move 10 px from the down point makes it a curve; a first move of 40 px makes
            // it a straight segment.
            if (lineStyle == -1) {
                float dx = Math.abs(mX - x);
                float dy = Math.abs(mY - y);
                if (dx > 30 || dy > 30) {
                    lineStyle = 9000;
                } else
                    lineStyle = 9001;
            }
            // Curves store every sampled point as quadTo, so resetPath rebuilds the same path.
            if (lineStyle == 9001) {
                points.add(new MaskPoint(x / vw, y / vh, MaskPoint.kMethod_quadTo));
                // The first curve point becomes the undo group start when drawStart cleared it.
                if (startPoint == null) {
                    startPoint = points.get(points.size() - 1);
                }
                // The previous finger position is the control point and the midpoint the end
                // point, which smooths the line.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                updateCloseHint(x, y, vw, vh);

                invalidate();
            } else if (lineStyle == 9000) {
                // Straight segments only move the rubber line here; drawEnd adds the vertex on
                // lift.
                MaskPoint p = points.get(points.size() - 1);
                pathLine.reset();
                pathLine.moveTo(p.x * vw, p.y * vh);
                pathLine.lineTo(x, y);
                updateCloseHint(x, y, vw, vh);
                invalidate();
            } else
                mbEndLine = false; // line 으로 가는 과도기
            // Updated in every branch so the next quadTo or distance test starts from this
            // position.
            mX = x;
            mY = y;

        } else {
            // Other styles draw freehand by always appending a curve point.
            points.add(new MaskPoint(x / vw, y / vh, MaskPoint.kMethod_quadTo));
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            invalidate();
            updateCloseHint(x, y, vw, vh);
        }

        // Any style that reaches here leaves the view in FrameCreate.
        touchMode = TouchMode.FrameCreate;
    }

    /**
     * True once a line has its first point; clear, resetCreateLine and closing the shape reset it.
     */
    private boolean setLineStart = false;

    // 선그리기 끝
    void drawEnd(float x, float y, float vw, float vh) {
        // Each branch ends in one of three ways: closing the shape and switching to FrameEdit,
        // adding a vertex, or leaving the line as it is.
        if (diagrams == null)
            return;
        mbEndLine = false;
        // Style 9000 builds a polygon one lift at a time.
        if (diagrams.getStyle() == 9000) {
            // The first lift places the starting vertex.
            if (setLineStart == false) {
                setLineStart = true;
                mPath.reset();
                mPath.moveTo(x, y);
                points.clear();
                points.add(new MaskPoint(x / vw, y / vh, false, MaskPoint.kMethod_moveTo));
                mX = x;
                mY = y;
                pathLine.reset();
                invalidate();
            } else {
                // checkPoint decides: 0 closes the shape, a negative result adds a vertex, and any
                // other hit (an existing vertex, or the first one with fewer than three points)
                // changes nothing.
                int hit = checkPoint(x, y, vw, vh);
                if (hit == 0) {
                    mPath.close();
                    RectF bound = new RectF();
                    mPath.computeBounds(bound, false);
                    // The closed shape is kept only if its bounds are more than 100 px both ways;
                    // a smaller one is dropped and the view returns to None.
                    if (bound.width() > 100.0f && bound.height() > 100.0f) {
                        ((FreeMaskDiagram) diagrams).setPoints(points);
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;
                    } else
                        touchMode = TouchMode.None;
                    mPath.reset();
                    pathLine.reset();
                    setLineStart = false;
                    invalidate();
                } else if (hit < 0) {
                    points.add(new MaskPoint(x / vw, y / vh, false, MaskPoint.kMethod_lineTo));
                    mPath.lineTo(x, y);
                    mX = x;
                    mY = y;
                    invalidate();
                }
            }
        } else if (diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo) {
            // A tap with no move: if it was the first touch of the line, its point becomes movable
            // and gets its own undo step.
            if (lineStyle == -1) {
                if (points.size() == 1) {
                    points.get(0).fixPoint = false;
                    createLineHistory.push(new CreateLineHistory(points.get(0)));
                }
            } else if (lineStyle == 9000) {
                // Lifting on the first point closes the shape only with more than three points;
                // with fewer the lift is ignored.
                if (points.get(0).hit(x, y, vw, vh, (int) config.view.touchRadius)) {
                    if (points.size() > 3) {
                        mPath.close();
                        ((FreeMaskDiagram) diagrams).setPoints(points);
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;

                        mPath.reset();
                        pathLine.reset();
                        setLineStart = false;
                        createLineHistory.reset();
                        startPoint = null;
                        lineCount = 0;
                        invalidate();
                    }
                } else {
                    // Lifting elsewhere adds a straight vertex, and each vertex is its own undo
                    // step.
                    points.add(new MaskPoint(x / vw, y / vh, false, MaskPoint.kMethod_lineTo));
                    mPath.lineTo(x, y);
                    mX = x;
                    mY = y;
                    createLineHistory.push(new CreateLineHistory(points.get(points.size() - 1)));
                    lineCount++;
                    invalidate();

                }
            } else if (lineStyle == 9001) {
                // Curves close the same way as straight segments.
                if (points.get(0).hit(x, y, vw, vh, (int) config.view.touchRadius)) {
                    if (points.size() > 3) {
                        mPath.close();
                        ((FreeMaskDiagram) diagrams).setPoints(points);
                        touchMode = TouchMode.FrameEdit;
                        editPointDiagram();
                        diagramGuideDraw = showGuideMode.All;

                        mPath.reset();
                        pathLine.reset();
                        setLineStart = false;
                        createLineHistory.reset();
                        startPoint = null;
                        lineCount = 0;
                        invalidate();
                    }
                } else {
                    // The curve points from startPoint to the end become one undo step, so undo
                    // removes the whole stroke.
                    if (startPoint != null) {
                        int begin = points.indexOf(startPoint);
                        int count = points.size();
                        createLineHistory.push(new CreateLineHistory(points.subList(begin, count)));
                        lineCount++;
                    }
                }
            }
            // Ten segments close the shape automatically, with the same steps as closing on the
            // first point.
            if (lineCount >= 10) {
                mPath.close();
                ((FreeMaskDiagram) diagrams).setPoints(points);
                touchMode = TouchMode.FrameEdit;
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
                mPath.reset();
                pathLine.reset();
                setLineStart = false;
                createLineHistory.reset();
                startPoint = null;
                lineCount = 0;
                invalidate();
            }
        } else {

            // Freehand styles close on every lift and keep the shape only if its bounds exceed 100
            // px both ways.
            mPath.close();
            RectF bound = new RectF();
            mPath.computeBounds(bound, false);
            if (bound.width() > 100.0f && bound.height() > 100.0f) {
                ((FreeMaskDiagram) diagrams).setPoints(points);
                touchMode = TouchMode.FrameEdit;
                editPointDiagram();
                diagramGuideDraw = showGuideMode.All;
            } else
                touchMode = TouchMode.None;
            mPath.reset();
            invalidate();
        }
    }

    /**
     * None, FrameClick, FrameCreate or FrameEdit; null until the first assignment, so comparisons
     * before then match no mode.
     */
    TouchMode touchMode;

    int selectMode;            // 0:none 1:frame 65536 line 131072 point
    /**
     * Undo steps of the line being drawn, active in FrameCreate; reset when the shape closes.
     */
    private CommandManager createLineHistory = new CommandManager();
    /**
     * Undo steps of edits to the current shape, active in FrameEdit; reset when the shape is
     * committed or removed.
     */
    private CommandManager diagramHistory = new CommandManager();

    // WebLayout 편집 모드
    public boolean onTouchWebLayoutMode(View v, MotionEvent event) {
        // Polygon mode works in fractions of v's size, and every grab radius is 40 px turned into
        // a fraction of the width.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        float vw = (float) v.getWidth();
        float vh = (float) v.getHeight();
        float nx = (x) / vw;
        float ny = (y) / vh;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                // A point wins over a line: a grab on a point edits that point alone, a grab on a
                // line edits both of its ends, and anywhere else may become a split.
                hitPointId = webLayout.hitPoint(nx, ny, 40.0f / vw);
                if (hitPointId != 0) {
                    touchMode = TouchMode.FrameEdit;
                    selectMode = RectPosition.PolyPoint;
                    Log.d(LOG_TAG, "onTouchWebLayoutMode ACTION_DOWN= hit point");
                    webLayout.showPointGuide(false);
                    webLayout.showFocusLine(true, hitPointId);
                    webLayout.showGridLine(true);
                    webLayout.makeMoveGuide(hitPointId);
                    invalidate();
                } else if (webLayout.hitLine(nx, ny, 40.0f / vw, hitLinePointIds)) {

                    // Line grabs show move guides for both ends and hide the other lines.
                    Log.d(LOG_TAG, "onTouchWebLayoutMode ACTION_DOWN= hit line");
                    touchMode = TouchMode.FrameEdit;
                    selectMode = RectPosition.PolyLine;
                    webLayout.makeMoveGuide(hitLinePointIds[0]);
                    webLayout.makeMoveGuide(hitLinePointIds[1]);
                    webLayout.showLineOnly(true);

                } else touchMode = TouchMode.FrameClick;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Step since the last event, as a fraction of the view; line moves apply it bit by
                // bit.
                float idx = (x - lastX) / v.getWidth();
                float idy = (y - lastY) / v.getHeight();
                lastX = x;
                lastY = y;
                // Total offset from the down point, used for the 4 px thresholds.
                final float dx = x - downX;
                final float dy = y - downY;

                // A drag of more than 4 px on empty space turns into a split, unless nine frames
                // already exist.
                if (touchMode == TouchMode.FrameClick) {
                    if (webLayout.getFrameCount() < 9 && (Math.abs(dx) > 4 || Math.abs(dy) > 4)) {
                        touchMode = TouchMode.FrameCreate;
                        webLayout.showPointGuide(false);
                        invalidate();
                    }
                } else if (touchMode == TouchMode.FrameEdit) {
                    // The point follows the finger only after it has moved 4 px from the down
                    // point, so a tap doesn't shift it.
                    if (selectMode == RectPosition.PolyPoint) {
                        if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
                            webLayout.movePoint(hitPointId, nx, ny, true);
                            invalidate();
                        }
                    } else if (selectMode == RectPosition.PolyLine) {
                        webLayout.setFreeMove(true);
                        if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
                            // A line moves only along the stronger axis of the drag. Example: dx
                            // 30 and dy 10 move both ends by the x step only.
                            if (Math.abs(dx) > Math.abs(dy)) {
                                webLayout.translate(hitLinePointIds[0], idx, 0);
                                webLayout.translate(hitLinePointIds[1], idx, 0);
                            } else {
                                webLayout.translate(hitLinePointIds[0], 0, idy);
                                webLayout.translate(hitLinePointIds[1], 0, idy);
                            }
                            invalidate();
                        }
                    }
                } else if (touchMode == TouchMode.FrameCreate) {
                    float gdx = Math.abs(downX - x);
                    float gdy = Math.abs(downY - y);
                    // The split guide shows only after the drag covers a quarter of the view width
                    // or height.
                    if (gdx > vw / 4.0f || gdy > vh / 4.0f) {
                        webLayout.showSplitGuide(true, downX / vw, downY / vh, nx, ny);
                        invalidate();
                    } else {
                        webLayout.showSplitGuide(false, downX / vw, downY / vh, nx, ny);
                        invalidate();
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                float adx = Math.abs(downX - x);
                float ady = Math.abs(downY - y);
                Log.d(LOG_TAG, "onTouchWebLayoutMode ACTION_UP=" + "(" + adx + "," + ady + ")");
                // The split needs the same quarter-view drag. Example with a 1080 px wide view: a
                // 300 px horizontal drag exceeds 270 and splits.
                if (touchMode == TouchMode.FrameCreate) {
                    if (adx > vw / 4.0f || ady > vh / 4.0f) {
                        webLayout.split(downX / vw, downY / vh, nx, ny);

                        saveAll();
                    }
                } else if (touchMode == TouchMode.FrameEdit) {
                    saveAll();
                }
                // Every guide goes back to its resting state, whatever the gesture did.
                webLayout.showPointGuide(true);
                webLayout.showSplitGuide(false, 0, 0, 0, 0);
                webLayout.showFocusLine(false, 0);
                webLayout.showGridLine(false);
                webLayout.setFreeMove(false);
                webLayout.showLineOnly(false);
                touchMode = TouchMode.None;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Finger positions in pixels, kept at ACTION_DOWN and at each handled move by both touch
     * handlers.
     */
    float downX;
    float downY;
    float lastX;
    float lastY;
    /**
     * Angle of the finger around the shape centre at the last rotate event, so each move applies
     * only the change since then.
     */
    float lastRotate;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Art mode drives the state machine built on touchMode, and selectMode says which part of
        // the shape a FrameEdit gesture holds.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        float vw = (float) v.getWidth();
        float vh = (float) v.getHeight();
        float fx = (x) / vw;
        float fy = (y) / vh;
        // Synthetic tutorial events carry tutorialTouchEventMeta as their meta state.
        boolean bTutorial = (event.getMetaState() == tutorialTouchEventMeta);
        // While a tutorial runs, real touches are swallowed and a real lift ends it; once stopped,
        // late synthetic events are swallowed.
        if (!tutorialStop) {
            if (!bTutorial) {
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    stopTutorial();
                return true;
            }
        } else if (bTutorial)
            return true;
        // Polygon mode has its own handler, after the tutorial gate.
        if (makerStyle == CollageLayout.kStyle_Polygon)
            return onTouchWebLayoutMode(v, event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                // Under edit, the handle or part touched sets selectMode and the start value to
                // record, and picks the chrome shown during the drag.
                if (touchMode == TouchMode.FrameEdit) {
                    selectMode = getDiagramFocus(x, y, (int) vw, (int) vh);
                    Log.d(LOG_TAG, "ACTION_DOWN FrameEdit selectMode=" + selectMode + ", tutorial=" + bTutorial);
                    // A body grab keeps the translation for the history entry and hides the
                    // chrome.
                    if (selectMode == 1) {
                        oldValue1 = diagrams.getTranslateX();
                        oldValue2 = diagrams.getTranslateY();
                        diagramGuideDraw = showGuideMode.No;
                    } else if (selectMode == RectPosition.PolyPoint) {
                        oldValue1 = selectPoint.x;
                        oldValue2 = selectPoint.y;
                        diagramGuideDraw = showGuideMode.Point;
                    } else {
                        // Code 18 drags scale; only the x scale is kept as the start value.
                        if (selectMode == 18) {
                            oldValue1 = diagrams.getScaleX();
                            diagramGuideDraw = showGuideMode.Rotate;
                        } else if (selectMode == 66) {
                            // The angle of the rotate handle at the down is the base; oldValue1
                            // keeps the shape's rotation and oldValue2 this angle for snapping in
                            // ACTION_MOVE.
                            lastRotate = (float) LineUtils.rotate(diagramCX, diagramCY, diagramRotateX, diagramRotateY);
                            oldValue1 = diagrams.getRotateDegree();
                            oldValue2 = lastRotate;
                            diagramGuideDraw = showGuideMode.Rotate;
                        } else diagramGuideDraw = showGuideMode.All;
                    }
                    invalidate();
                } else if (touchMode == TouchMode.FrameCreate) {
                    // A line in progress continues only for line-based styles; freehand styles
                    // draw a new stroke each time.
                    if (diagrams != null && (diagrams.getStyle() == 9000 || diagrams.getStyle() == MaskDiagram.kStyle_FreeNLineTo)) {
                        drawStart(x, y, vw, vh);
                        invalidate();
                    }
                } else {
                    // From rest, a committed frame under the finger wins; it becomes FrameClick
                    // and is opened on lift only if the finger stays within touchSlop.
                    selectMode = setFocus(x, y, 1.0f);
                    Log.d(LOG_TAG, "ACTION_DOWN setFocus selectMode=" + selectMode + ", tutorial=" + bTutorial);
                    // From here on setFocus found no frame, so selectMode is 0 unless the shape
                    // hit below sets it.
                    if (selectMode == 1) {
                        touchMode = TouchMode.FrameClick;
                    } else if (diagrams != null) {
                        // A touch on the current uncommitted shape opens it for editing.
                        if (diagrams.hit(fx, fy, (int) vw, (int) vh)) {
                            touchMode = TouchMode.FrameEdit;
                            selectMode = 1;
                            if (listener != null) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.FrameEdit, 0, 0, null);
                                    }
                                });
                            }
                        } else if (isCreateFrameMode()) {
                            // A touch on empty space starts a new line of the last freehand style,
                            // after createDiagram commits or resets the current shape.
                            if (lastDiagramStyle == 9000 || lastDiagramStyle == MaskDiagram.kStyle_FreeNLineTo || lastDiagramStyle == 9001)
                                createDiagram(lastDiagramStyle);
                            drawStart(x, y, vw, vh);
                            if (listener != null) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.FrameCreate, 0, 0, null);
                                    }
                                });

                            }
                        }
                    } else {
                        // With no shape at all, a freehand style starts a new line; a preset style
                        // only returns to None.
                        if (lastDiagramStyle == 9000
                                || lastDiagramStyle == MaskDiagram.kStyle_FreeNLineTo
                                || lastDiagramStyle == 9001) {
                            createDiagram(lastDiagramStyle);
                            drawStart(x, y, vw, vh);
                            if (listener != null) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.FrameCreate, 0, 0, null);
                                    }
                                });
                            }
                        } else {
                            // The listener hears of the change only when the mode really changes.
                            if (touchMode != TouchMode.None && listener != null) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.None, 0, 0, null);
                                    }
                                });
                            }
                            touchMode = TouchMode.None;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Offset from the down point, used for the FrameClick slop test.
                final float dx = x - downX;
                final float dy = y - downY;
                if (touchMode == TouchMode.FrameEdit) {
                    // Body drags move by the step since the last applied move, and apply it only
                    // past 4 px, so lastX and lastY lag until then.
                    if (selectMode == 1) {
                        float mdx = x - lastX;
                        float mdy = y - lastY;
                        // The step is in fractions of the view size.
                        if (Math.abs(mdx) > 4 || Math.abs(mdy) > 4) {
                            diagrams.setTranslateX(mdx / vw, mdy / vh);
                            lastX = x;
                            lastY = y;
                        }
                        diagramGuideDraw = showGuideMode.Move;
                    } else if (selectMode == RectPosition.PolyPoint) {
                        // The point goes to the finger's fraction position, and the magnifier
                        // opens.
                        if (selectPoint != null) {
                            diagrams.setPointPosition(selectPoint, fx, fy);
                            showPointZoom = true;
                        }
                    } else if (selectMode == 18) {
                        // Scale is the finger's distance from the centre over the handle's
                        // distance, both measured against handle positions from touch-down.
                        // Example: handle 200 px from the centre, finger at 300 px: scale 1.5.
                        double handleDistance = LineUtils.distance(diagramCX, diagramCY, diagramScaleX, diagramScaleY);
                        double fingerDistance = LineUtils.distance(diagramCX, diagramCY, x, y);
                        double degree = LineUtils.rotate(diagramCX, diagramCY, x, y);
                        // Angles are normalised to 0..360 for the sector tests.
                        if (degree < 0)
                            degree += 360;
                        // Within a fifth of the view width from the centre nothing is scaled,
                        // which keeps a shape from shrinking to nothing.
                        if (fingerDistance > viewWidth / 5) {
                            // Within 30 degrees of horizontal only x scales, within 30 of vertical
                            // only y, and the diagonal sectors scale both.
                            if (degree > 330 || (degree >= 0 && degree <= 30) || (degree >= 150 && degree <= 210)) {
                                diagrams.setScaleX((float) (fingerDistance / handleDistance));
                            } else if ((degree >= 60 && degree <= 120) || (degree >= 240 && degree <= 300)) {
                                diagrams.setScaleY((float) (fingerDistance / handleDistance));
                            } else
                                diagrams.setScale((float) (fingerDistance / handleDistance));
                        }
                        lastX = x;
                        lastY = y;
                    } else if (selectMode == 66) {
                        // setRotateDegree is fed a difference here: normally the angle swept since
                        // the last event.
                        float rotateDegree = (float) LineUtils.rotate(diagramCX, diagramCY, x, y);
                        float diff = rotateDegree - lastRotate;
                        // rotate 0, 90, 180, 270 근접할 경우
                        float degree = rotateDegree - oldValue2 + oldValue1;
                        // degree is the shape's rotation at the down plus the angle swept since
                        // then, normalised to 0..360. Example: rotation 30 at the down, handle
                        // angle -45, finger now at 15: degree = 15 + 45 + 30 = 90.
                        if (degree < 0) degree += 360;
                        // Within 2 degrees of 0, 90, 180 or 270 the difference is replaced so the
                        // rotation lands exactly on that right angle.
                        if (degree > 358 || (degree > 0 && degree < 2))
                            diff = 0 - diagrams.getRotateDegree();
                        else if (degree > 88 && degree < 92)
                            diff = 90 - diagrams.getRotateDegree();
                        else if (degree > 178 && degree < 182)
                            diff = 180 - diagrams.getRotateDegree();
                        else if (degree > 268 && degree < 272)
                            diff = 270 - diagrams.getRotateDegree();
                        // lastRotate follows the finger even when snapping, so leaving the snap
                        // window picks up from the real finger angle.
                        diagrams.setRotateDegree(diff);
                        lastRotate = rotateDegree;
                        lastX = x;
                        lastY = y;
                    }
                    invalidate();
                } else if (touchMode == TouchMode.FrameCreate) {
                    // Moves under TOUCH_TOLERANCE from the down point are not sent to drawMid,
                    // which keeps a tap from adding a stroke.
                    float gdx = Math.abs(x - downX);
                    float gdy = Math.abs(y - downY);
                    if (gdx >= TOUCH_TOLERANCE || gdy >= TOUCH_TOLERANCE)
                        drawMid(x, y, vw, vh);
                } else if ((Math.abs(dx) >= config.view.touchSlop || Math.abs(dy) >= config.view.touchSlop) && touchMode == TouchMode.FrameClick) {
                    // A frame that was dragged beyond touchSlop is no longer opened on lift.
                    touchMode = TouchMode.None;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                // drawEnd may close the shape; the listener hears only when the mode changes.
                if (touchMode == TouchMode.FrameCreate) {
                    drawEnd(x, y, vw, vh);
                    invalidate();
                    // The runnable reads touchMode when it runs, not at this point.
                    if (touchMode != TouchMode.FrameCreate && listener != null) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStateChanged(MaskLayoutMakerView.this, touchMode, 0, 0, null);
                            }
                        });
                    }
                } else if (touchMode == TouchMode.FrameClick) {
                    // A tapped frame becomes the current shape: it leaves the frame list and opens
                    // for editing.
                    touchMode = TouchMode.FrameEdit;
                    removeMaskFrame();
                    editPointDiagram();
                    diagramGuideDraw = showGuideMode.All;
                    invalidate();
                    if (listener != null) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.FrameEdit, 0, 0, null);
                            }
                        });
                    }
                } else if (touchMode == TouchMode.FrameEdit) {
                    // A tap away from the shape commits it as a frame, clears both edit histories
                    // and takes a layout snapshot.
                    if (selectMode == 0) {
                        touchMode = TouchMode.None;
                        diagramGuideDraw = showGuideMode.No;
                        addMaskFrame();
                        diagramHistory.reset();
                        createLineHistory.reset();
                        invalidate();
                        // Synthetic touches commit the frame but record no snapshot and send no
                        // notice.
                        if (!bTutorial) {
                            Log.d(LOG_TAG, "TouchMode.FrameEdit saveAll");
                            saveAll();
                            if (listener != null) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.None, 0, 0, null);
                                    }
                                });
                            }

                        }
                    } else if (selectMode == 1048576) {
                        // The style is kept so the next touch on empty space starts a line of the
                        // same kind.
                        if (diagrams != null)
                            lastDiagramStyle = diagrams.getStyle();
                        diagrams = null;
                        touchMode = TouchMode.None;
                        diagramHistory.reset();
                        createLineHistory.reset();
                        invalidate();
                        saveAll();
                        if (listener != null) {
                            uiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged(MaskLayoutMakerView.this, TouchMode.None, 0, 0, null);
                                }
                            });
                        }
                    } else if (selectMode == RectPosition.PolyPoint) {
                        // Each kind of drag becomes one undo step recording the values from the
                        // down and from now.
                        DiagramHistory d = new DiagramHistory(selectPoint, oldValue1, oldValue2,
                                selectPoint.x, selectPoint.y);
                        diagramHistory.push(d);
                        showPointZoom = false;
                    } else if (selectMode == 66) {
                        float rotate = diagrams.getRotateDegree();
                        // Rotate step keeps the rotation at the down and at the lift.
                        DiagramHistory d = new DiagramHistory(1, oldValue1, rotate);
                        diagramHistory.push(d);
                    } else if (selectMode == 18) {
                        float scale = diagrams.getScaleX();
                        // Scale step keeps the x scale at the down and at the lift.
                        DiagramHistory d = new DiagramHistory(2, oldValue1, scale);
                        diagramHistory.push(d);
                    } else if (selectMode == 1) {
                        float tx = diagrams.getTranslateX();
                        float ty = diagrams.getTranslateY();
                        // Translate step keeps the translation at the down and at the lift.
                        DiagramHistory d = new DiagramHistory(3, oldValue1, oldValue2, tx, ty);
                        diagramHistory.push(d);
                    }
                    diagramGuideDraw = showGuideMode.All;
                    editPointDiagram();
                    invalidate();
                }
                // Reset on every lift so the next gesture starts with no part held.
                selectMode = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stores a crop given in original source pixels as fractions of ABSTRACT_DIMENSION; with no
     * source it returns false and keeps the old crop. Coordinates must stay under about 21474 so
     * crop * 100000 fits in an int.
     */
    public boolean setBackgroundCrop(Rect crop) {
        if (getBackGroundSource() != null) {
            int sw = getBackGroundSource().originalWidth();
            int sh = getBackGroundSource().originalHeight();
            // Example with a source width of 1080: left 270 becomes 270 * 100000 / 1080 = 25000.
            cropPositionBottom = crop.bottom * ABSTRACT_DIMENSION / sh;
            cropPositionLeft = crop.left * ABSTRACT_DIMENSION / sw;
            cropPositionRight = crop.right * ABSTRACT_DIMENSION / sw;
            cropPositionTop = crop.top * ABSTRACT_DIMENSION / sh;
            return true;
        }
        return false;
    }

    /**
     * Same, plus a layout snapshot when save is true.
     */
    public void setBackgroundCrop(Rect crop, boolean save) {
        setBackgroundCrop(crop);
        if (save)
            saveAll();
    }

    /**
     * Turns the stored fractions back into pixels of a bitmap scaled by scale from the original
     * size; returns false with no source. Example: left 25000, width 1080, scale 0.5: 25000 * 540
     * / 100000 = 135.
     */
    public boolean getBackgroundCrop(Rect crop, float scale) {
        if (getBackGroundSource() != null) {
            float sw = getBackGroundSource().originalWidth() * scale;
            float sh = getBackGroundSource().originalHeight() * scale;
            crop.bottom = (int) (cropPositionBottom * sh / ABSTRACT_DIMENSION);
            crop.left = (int) (cropPositionLeft * sw / ABSTRACT_DIMENSION);
            crop.right = (int) (cropPositionRight * sw / ABSTRACT_DIMENSION);
            crop.top = (int) (cropPositionTop * sh / ABSTRACT_DIMENSION);
            return true;
        }
        return false;
    }

    /**
     * Setting a source resets the crop to the largest region with the view's aspect; null clears
     * the source and keeps the old crop values.
     */
    public void setBackGroundSource(Source bgSource) {
        this.BGSource = bgSource;
        if (BGSource != null) {
            int o = BGSource.orient();
            int sourceWidth = BGSource.originalWidth();
            int sourceHeight = BGSource.originalHeight();
            // A sideways source has its width and height swapped so the crop matches the image as
            // shown.
            if (o == 90 || o == 270) {
                sourceWidth = sourceHeight;
                sourceHeight = BGSource.originalWidth();
            }
            Rect crop = new Rect(0, 0, sourceWidth, sourceHeight);
            // The full source rectangle goes through CollageLayout.shrinkToAspect with the view's
            // width over height.
            CollageLayout.shrinkToAspect(crop, ((float) viewWidth / viewHeight));
            setBackgroundCrop(crop);
        }
    }

    public void setBackGroundSource(Source bgSource, boolean save) {
        setBackGroundSource(bgSource);
        if (save)
            saveAll();
    }


    /**
     * Returns what background resource (if any) is currently set.
     *
     * @return the Source of the background
     */
    public Source getBackGroundSource() {
        return BGSource;
    }

    // 현재 설정으로 CollageLayout 를 반환한다.
    public CollageLayout makeLayout() {
        // Polygon mode builds its result from the web layout and background alone.
        if (makerStyle == CollageLayout.kStyle_Polygon) {
            PolygonCollageLayout cl = new PolygonCollageLayout(config, viewWidth, viewHeight, webLayout);
            cl.setBackGroundSource(BGSource);
            return cl;
        } else if (makerStyle == CollageLayout.kStyle_Art) {
            // A shape under edit is committed first, so the result includes it.
            if (touchMode == TouchMode.FrameEdit) {
                touchMode = TouchMode.None;
                diagramGuideDraw = showGuideMode.No;
                addMaskFrame();
                invalidate();
            }
            // Art mode with no frames gives no layout.
            if (frames.size() == 0) {
                return null;
            }

            ArtCollageLayout cl = new ArtCollageLayout(config, frames, viewWidth, viewHeight, null);
            cl.setBackGroundSource(BGSource);
            Rect backgroundCrop = new Rect();
            // Scale 1 gives the crop in original source pixels.
            getBackgroundCrop(backgroundCrop, 1.0f);
            cl.setBackgroundCrop(backgroundCrop);
            return cl;
        }
        return null;
    }

    /**
     * Returns null when there is too little to save: no frames in art mode, or fewer than two
     * regions in polygon mode; otherwise the layout's save data, config and background data turned
     * into JSON by Gson.
     */
    public String makeSaveData() {
        if (makerStyle == CollageLayout.kStyle_Art) {
            if (touchMode == TouchMode.FrameEdit) {
                touchMode = TouchMode.None;
                diagramGuideDraw = showGuideMode.No;
                addMaskFrame();
                invalidate();
            }
            if (frames.size() == 0) {
                return null;
            }
        } else if (makerStyle == CollageLayout.kStyle_Polygon) {
            if (webLayout.getFrameCount() < 2)
                return null;
        }
        // makeLayout runs after the checks, so in art mode the frame list is not empty here.
        SaveDataFormat d = new SaveDataFormat();
        CollageLayout layout = makeLayout();
        d.collageLayoutOf = layout.getSaveData();
        d.config = layout.getConfig();
        layout.saveBGData(d);
        return new Gson().toJson(d);
    }

    /**
     * Undo acts on the history of the current mode and returns how many steps remain in it.
     */
    public int undo() {
        Log.d(LOG_TAG, "undo() touchMode=" + touchMode);
        // In FrameEdit the handles are recomputed, because the undo may have moved or resized the
        // shape.
        if (touchMode == TouchMode.FrameEdit) {
            diagramHistory.undo();
            editPointDiagram();
            invalidate();
            return diagramHistory.undoCount();
        } else if (touchMode == TouchMode.None) {
            undoLayout();
            invalidate();
            // In None the count is the snapshots left, including the one shown.
            return frameHistory.size();
        } else if (touchMode == TouchMode.FrameCreate) {
            createLineHistory.undo();
            invalidate();
            return createLineHistory.undoCount();
        }
        return 0;
    }

    /**
     * Redo mirrors undo and returns how many redo steps remain in the same history.
     */
    public int redo() {
        Log.d(LOG_TAG, "redo() touchMode=" + touchMode);
        if (touchMode == TouchMode.FrameEdit) {
            diagramHistory.redo();
            editPointDiagram();
            invalidate();
            return diagramHistory.redoCount();
        } else if (touchMode == TouchMode.None) {
            redoLayout();
            invalidate();
            // redoLayout has moved one snapshot back, so this is the count still undone.
            return redoHistory.size();
        } else if (touchMode == TouchMode.FrameCreate) {
            createLineHistory.redo();
            invalidate();
            return createLineHistory.redoCount();
        }
        return 0;
    }

    /**
     * Same mode dispatch as undo and redo, read only; 0 for FrameClick or a null mode.
     */
    public int redoRemainCount() {
        if (touchMode == TouchMode.FrameEdit)
            return diagramHistory.redoCount();
        if (touchMode == TouchMode.None)
            return redoHistory.size();
        if (touchMode == TouchMode.FrameCreate)
            return createLineHistory.redoCount();
        return 0;
    }

    public int undoRemainCount() {
        if (touchMode == TouchMode.FrameEdit)
            return diagramHistory.undoCount();
        if (touchMode == TouchMode.None)
            return frameHistory.size();
        if (touchMode == TouchMode.FrameCreate)
            return createLineHistory.undoCount();
        return 0;
    }


    // undo, redo 명령
    interface ICommand {
        void undo();

        void redo();
    }

    // diagram 변경 명령
    class DiagramHistory implements ICommand {
        /**
         * Moved point for command 0; the other commands act on the whole shape and leave it null.
         */
        MaskPoint p;
        float value1;
        float value2;
        float value3;
        float value4;
        /**
         * 0 point move, 1 rotate, 2 scale, 3 translate; the constructors fill value1..value4 to
         * match.
         */
        int command;

        // point move 일때
        DiagramHistory(MaskPoint p, float prev_x, float prev_y, float next_x, float next_y) {
            // value1 and value2 hold the position before, value3 and value4 the position after, in
            // view fractions.
            this.p = p;
            this.command = 0;
            this.value1 = prev_x;
            this.value2 = prev_y;
            this.value3 = next_x;
            this.value4 = next_y;
        }

        // rotate, scale
        DiagramHistory(int command, float prev, float next) {
            this.command = command;
            this.value1 = prev;
            this.value2 = next;
        }

        /**
         * Used for translate (command 3): two translation pairs from the down and from the lift.
         */
        DiagramHistory(int command, float prev_x, float prev_y, float next_x, float next_y) {
            this.command = command;
            this.value1 = prev_x;
            this.value2 = prev_y;
            this.value3 = next_x;
            this.value4 = next_y;
        }

        @Override
        public void undo() {
            // Point and scale restore absolute values, while rotate and translate apply the
            // difference back to the start, since setRotateDegree and setTranslateX take
            // differences as in the drag code.
            switch (command) {
                case 0: // point
                    diagrams.setPointPosition(p, value1, value2);
                    break;
                case 1: { // rotate
                    // Rotation from the down minus rotation at the lift, which turns the shape
                    // back.
                    float degree = value1 - value2;
                    Log.d(LOG_TAG, "undo rotate=" + degree);
                    diagrams.setRotateDegree(degree);
                }
                break;
                case 2: // scale
                    Log.d(LOG_TAG, "undo scale=" + value1);
                    // Absolute scale from the down, applied through setScale.
                    diagrams.setScale(value1);
                    break;
                case 3: { // translate
                    // Translation from the down minus translation at the lift.
                    float tx = value1 - value3;
                    float ty = value2 - value4;
                    Log.d(LOG_TAG, "undo translate=" + tx + "," + ty);
                    diagrams.setTranslateX(tx, ty);
                }
                break;
            }
        }

        @Override
        public void redo() {
            // Redo applies the same changes in the other direction.
            switch (command) {
                case 0: // point
                    diagrams.setPointPosition(p, value3, value4);
                    break;
                case 1: { // rotate
                    float degree = value2 - value1;
                    diagrams.setRotateDegree(degree);
                }
                break;
                case 2: // scale
                    Log.d(LOG_TAG, "redo scale=" + value2);
                    diagrams.setScale(value2);
                    break;
                case 3: { // translate
                    float tx = value3 - value1;
                    float ty = value4 - value2;
                    Log.d(LOG_TAG, "undo translate=" + tx + "," + ty);
                    diagrams.setTranslateX(tx, ty);
                }
                break;
            }
        }

    }

    // 선그리기 명령
    class CreateLineHistory implements ICommand {
        /**
         * Points added by one gesture: a single vertex or a whole curve stroke.
         */
        List<MaskPoint> hPoints;

        CreateLineHistory(MaskPoint p) {
            hPoints = new ArrayList<MaskPoint>();
            hPoints.add(p);
        }

        /**
         * Copies into its own ArrayList, so a subList view of points stays valid after points
         * changes.
         */
        CreateLineHistory(Collection<MaskPoint> p) {
            hPoints = new ArrayList<MaskPoint>();
            hPoints.addAll(p);
        }

        @Override
        public void undo() {
            // Removes the points only if all are still in the line; a partial set leaves points
            // unchanged.
            if (points.containsAll(hPoints))
                points.removeAll(hPoints);
            // With no points left the line is reset; otherwise the path is rebuilt from what
            // remains.
            if (points.size() == 0)
                resetCreateLine();
            else resetPath();
        }

        @Override
        public void redo() {
            // Re-adds the points at the end of the line, where the gesture first put them.
            int pos = points.size();
            points.addAll(pos, hPoints);
            resetPath();
        }
    }

    // undo, redo 명령관리
    class CommandManager {
        /**
         * Two stacks with the newest command last; undo moves a command to redo after running it
         * and redo moves it back.
         */
        private List<ICommand> undo;
        private List<ICommand> redo;

        CommandManager() {
            undo = new ArrayList<ICommand>();
            redo = new ArrayList<ICommand>();
        }

        public void reset() {
            undo.clear();
            redo.clear();
        }

        public int redoCount() {
            return redo.size();
        }

        public int undoCount() {
            return undo.size();
        }

        /**
         * A new command makes every undone one unreachable.
         */
        public void push(ICommand c) {
            undo.add(c);
            redo.clear();
        }

        public void undo() {
            // Does nothing when empty; the command runs before it moves, so the counts change only
            // after it returns.
            int size = undo.size();
            int i = size - 1;
            if (i >= 0) {
                ICommand c = undo.get(i);
                c.undo();
                // remove by object matches the command just taken from the top.
                undo.remove(c);
                redo.add(c);
            }
        }

        public void redo() {
            int size = redo.size();
            int i = size - 1;
            if (i >= 0) {
                ICommand c = redo.get(i);
                c.redo();
                redo.remove(c);
                undo.add(c);
            }
        }
    }

    /**
     * A missing source is written as the full default crop, so two snapshots without a background
     * compare alike.
     */
    void saveBG(LayoutFormat format) {
        format.bgColor = config.view.bgColor;
        if (BGSource != null) {
            format.bgSource = BGSource.getPath();
            format.bgLeft = cropPositionLeft;
            format.bgTop = cropPositionTop;
            format.bgBottom = cropPositionBottom;
            format.bgRight = cropPositionRight;
        } else {
            format.bgSource = null;
            format.bgLeft = 0;
            format.bgTop = 0;
            format.bgBottom = ABSTRACT_DIMENSION;
            format.bgRight = ABSTRACT_DIMENSION;
        }
        // saveLayout overwrites this with kCommand_Whole when it calls this method.
        format.command = LayoutFormat.kCommand_BG;
    }

    // 현재 레이아웃을 포멧에 저장한다.
    void saveLayout(LayoutFormat format) {
        // Writes the layout of the current mode, then the background, into one snapshot.
        if (makerStyle == CollageLayout.kStyle_Polygon) {
            webLayout.saveLayout(format);
            saveBG(format);
        } else if (makerStyle == CollageLayout.kStyle_Art) {
            format.style = CollageLayout.kStyle_Art;
            // An existing frame list is reused and emptied so stale frames don't stay.
            if (format.frameOfList == null)
                format.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
            else format.frameOfList.clear();
            for (MaskFrame m : frames) {
                LayoutFormat.FrameFormat f = new LayoutFormat.FrameFormat();
                m.getLayoutFormat(f);
                format.frameOfList.add(f);
            }
            saveBG(format);
        }
        // Set last so a full snapshot never keeps the kCommand_BG written by saveBG.
        format.command = LayoutFormat.kCommand_Whole;
    }

    // 포멧으로 작업뷰를 설정한다.
    void loadLayout(LayoutFormat format) {
        // A format also switches makerStyle to its own style.
        if (format.style == CollageLayout.kStyle_Art) {
            makerStyle = CollageLayout.kStyle_Art;
            // Only full snapshots replace the frames; a background-only one keeps them.
            if (format.command == LayoutFormat.kCommand_Whole) {
                frames.clear();

                if (format.frameOfList != null) {
                    Log.d(LOG_TAG, "loadLayout() frame count=" + format.frameOfList.size());

                    for (LayoutFormat.FrameFormat data : format.frameOfList) {

                        MaskFrame frame = new MaskFrame(config, data, viewWidth, viewHeight);
                        frames.add(frame);
                    }
                }
                mPath.reset();
                pathLine.reset();
            }
            // Both full and background-only snapshots restore the background.
            if (format.command == LayoutFormat.kCommand_Whole || format.command == LayoutFormat.kCommand_BG) {
                if (format.bgSource != null) {
                    if (BGSource != null) {
                        // A new Source is made only when the path differs, so undoing a crop
                        // change keeps the loaded source.
                        if (format.bgSource.compareTo(BGSource.getPath()) != 0)
                            BGSource = Source.createSourceFactory(format.bgSource);
                    } else
                        BGSource = Source.createSourceFactory(format.bgSource);

                    cropPositionLeft = format.bgLeft;
                    cropPositionTop = format.bgTop;
                    cropPositionBottom = format.bgBottom;
                    cropPositionRight = format.bgRight;
                } else {
                    // No source in the snapshot means no background and the default full crop.
                    BGSource = null;
                    cropPositionLeft = 0;
                    cropPositionTop = 0;
                    cropPositionBottom = ABSTRACT_DIMENSION;
                    cropPositionRight = ABSTRACT_DIMENSION;
                }
                // Restores the background colour into the shared config.
                config.view.bgColor = format.bgColor;
            }
        } else if (format.style == CollageLayout.kStyle_Polygon) {
            // Polygon snapshots go whole to the web layout.
            makerStyle = CollageLayout.kStyle_Polygon;
            webLayout.loadLayout(format);
        } else
            makerStyle = 2;
    }


    private void simulateTouchEvent(int act, float x, float y) {
        // Dispatching through dispatchTouchEvent runs the normal onTouch path; the meta state
        // marks the event as synthetic so onTouch lets it through only during a tutorial.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), act, x, y, tutorialTouchEventMeta);
        dispatchTouchEvent(e);
    }

    // time, motionEvent, x, y
    int[] tutorialLineTo = {0, 0, 200, 130, 100, 1, 200, 130, 1000, 0, 540, 80, 1100, 1, 540, 80, 2000, 0, 540, 550, 2100, 1, 540, 550, 3000, 0, 170, 550, 3100, 1, 170, 550,
            4000, 0, 200, 130, 4100, 1, 200, 130, 4500, 0, 345, 325, 4600, 2, 345, 325, 5600, 2, 335, 335, 5700, 1, 335, 335, 6300, 0, 190, 140, 6400, 2, 190, 140, 6900, 2, 160, 90, 7000, 1, 160, 90};
    /**
     * Rows of four: time in ms from the start of this phase, action, x and y in pixels;
     * tutorialDuration reads the time of the last row.
     */
    int[] tutorialFree = {0, 0, 465, 705, 0, 2, 465, 705, 800, 2, 735, 705, 1500, 2, 735, 1070, 2200, 2, 465, 1070, 2900, 2, 465, 705, 3000, 1, 465, 705, 3100, 0, 0, 0, 3200, 1, 0, 0};

    /**
     * Raw resource id for the tutorial background; 0 means none is set.
     */
    int tutorialBG = 0;

    public void setTutorialBG(int resourceId) {
        this.tutorialBG = resourceId;
    }

    /**
     * Action of the last scripted event, so a down or up is dispatched once even though progress
     * updates arrive about every 33 ms.
     */
    int motionEvent = -1;
    /**
     * Rows of four: end time of the row's window in ms, action, x and y in pixels; each row covers
     * the time from the previous row's end to its own.
     */
    int[] tutorialPolyGon =    // time, motionEvent, x, y
            {
                    200, MotionEvent.ACTION_DOWN, 600, 100,
                    1400, MotionEvent.ACTION_MOVE, 200, 600,
                    1500, MotionEvent.ACTION_UP, 200, 600,
                    2000, 7, 10, 400,
                    2100, MotionEvent.ACTION_DOWN, 10, 400,
                    2600, MotionEvent.ACTION_MOVE, 540, 400,
                    2700, MotionEvent.ACTION_UP, 540, 400,
                    3300, 7, 360, 400,
                    3400, MotionEvent.ACTION_DOWN, 360, 400,
                    4000, MotionEvent.ACTION_MOVE, 500, 550,
                    4100, MotionEvent.ACTION_UP, 500, 550,
                    4200, 7, 500, 550
            };
    /**
     * Position of the drawn hand marker in pixels; negative in both means none.
     */
    int handPositionX = -1;
    int handPositionY = -1;
    float handScale = 1.0f;
    int handAlpha = 0xFF;
    /**
     * Frame counter from 0 to 4 for the blinking marker in tutorialDraw.
     */
    private int spotLevel = 0;


    void tutorialDraw(Canvas canvas) {
        // Draws only while a tutorial runs and the marker has a position.
        if (tutorialStop == false && (handPositionX >= 0 || handPositionY >= 0)) {
            canvas.save();
            Log.d(LOG_TAG, "tutorialDraw() x=" + handPositionX + ", handPositionY=" + handPositionY + ", handScale=" + handScale);
            // The marker is a circle of radius 40 at the hand position, scaled from there: 1.0 and
            // opaque on press, 2.0 and faint after a lift.
            canvas.translate(handPositionX, handPositionY);
            canvas.scale(handScale, handScale, 0, 0);
            Paint p = new Paint();
            p.setColor(0xFF0000FF);
            p.setAntiAlias(true);
            p.setAlpha(handAlpha);
            canvas.drawCircle(0, 0, 40, p);
            canvas.restore();
            p.setColor(0xFFFF0000);
            // The red square is skipped one draw in five, which makes it blink.
            if (spotLevel > 0)
                canvas.drawRect(canvas.getWidth() - 60 - 160, canvas.getHeight() - 60, canvas.getWidth() - 20 - 160, canvas.getHeight() - 20, p);
            p.setTextSize(40);

            canvas.drawText("Tutorial", canvas.getWidth() - 10 - 160, canvas.getHeight() - 25, p);
            // Advances on every draw while the tutorial runs, not on a timer.
            ++spotLevel;
            if (spotLevel >= 5)
                spotLevel = 0;
        }
    }

    /**
     * Finds the row whose window holds cts and acts on that one row.
     */
    void tutorialPolygon(int cts) {
        // Time 0 starts a new run, so the first down is sent again.
        if (cts == 0)
            motionEvent = -1;
        int s = 0;
        int e = 0;
        for (int i = 0; i < tutorialPolyGon.length; i += 4) {
            e = tutorialPolyGon[i];
            int type = tutorialPolyGon[i + 1];

            // Windows are half-open, from s up to but not including e.
            if (cts >= s && cts < e) {

                if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_DOWN) {
                    // A down or up is dispatched once; later updates in the same window only
                    // redraw.
                    if (motionEvent != type) {
                        handPositionX = tutorialPolyGon[i + 2];
                        handPositionY = tutorialPolyGon[i + 3];
                        motionEvent = type;
                        if (motionEvent == MotionEvent.ACTION_DOWN) {
                            handAlpha = 0xFF;
                            handScale = 1.0f;
                        } else if (motionEvent == MotionEvent.ACTION_UP) {
                            handAlpha = 100;
                            handScale = 2.0f;
                        }

                        simulateTouchEvent(type, handPositionX, handPositionY);


                    } else
                        invalidate();
                } else if (type == MotionEvent.ACTION_MOVE || type == 7) {

                    // Moves are placed between the previous row's point and this row's by the
                    // elapsed fraction. Example: cts 800 in the window 200..1400 gives ratio 0.5,
                    // so (600, 100) to (200, 600) gives (400, 350).
                    float ratio = (float) (cts - s) / (float) (e - s);
                    int sx = tutorialPolyGon[i - 4 + 2];
                    int sy = tutorialPolyGon[i - 4 + 3];
                    int ex = tutorialPolyGon[i + 2];
                    int ey = tutorialPolyGon[i + 3];
                    handPositionX = sx + (int) ((ex - sx) * ratio);
                    handPositionY = sy + (int) ((ey - sy) * ratio);
                    motionEvent = type;
                    // Only true moves are dispatched; type 7 rows just move the marker.
                    if (type == MotionEvent.ACTION_MOVE) {
                        simulateTouchEvent(type, handPositionX, handPositionY);
                    }
                    invalidate();
                }
                break;
            }
            // The next row's window starts where this one ends.
            s = e;
        }
    }

    void tutorialLineTo(int cts) {
        // Time 0 switches to style 9000 before any event is sent.
        if (cts == 0)
            createDiagram(9000);
        // Scripted times run from 0 to under 8000 ms.
        if (cts >= 0 && cts < 8000) {
            for (int i = 0; i < tutorialLineTo.length; i += 4) {
                // A row is active for 100 ms after its time.
                if (cts >= tutorialLineTo[i] && cts < tutorialLineTo[i] + 100) {
                    Log.d(LOG_TAG, "cts=" + cts + ", motionEvent=" + motionEvent + ", current=" + tutorialLineTo[i + 1]);
                    // Move rows only set the mode; the motion itself comes from the interpolation
                    // below.
                    if (tutorialLineTo[i + 1] == MotionEvent.ACTION_MOVE)
                        motionEvent = MotionEvent.ACTION_MOVE;
                    else if (motionEvent != tutorialLineTo[i + 1]) {
                        simulateTouchEvent(tutorialLineTo[i + 1], tutorialLineTo[i + 2], tutorialLineTo[i + 3]);
                        motionEvent = tutorialLineTo[i + 1];
                        handPositionX = tutorialLineTo[i + 2];
                        handPositionY = tutorialLineTo[i + 3];
                        if (motionEvent == MotionEvent.ACTION_DOWN) {
                            handAlpha = 0xFF;
                            handScale = 1.0f;
                        } else if (motionEvent == MotionEvent.ACTION_UP) {
                            handAlpha = 100;
                            handScale = 2.0f;
                        }
                        break;
                    }
                } else {

                    // After an up or during a move, the marker glides from this row's point to the
                    // next row's, and a move is dispatched at each step. Example: rows at 1000 and
                    // 2000 with cts 1500 give ratio 0.5.
                    if (motionEvent == MotionEvent.ACTION_UP || motionEvent == MotionEvent.ACTION_MOVE) {
                        if (i + 4 < tutorialLineTo.length) {
                            // The next row's time bounds the glide, so the last row never glides.
                            if (cts >= tutorialLineTo[i] && cts < tutorialLineTo[i + 4]) {
                                float ratio = (float) (cts - tutorialLineTo[i]) / (float) (tutorialLineTo[i + 4] - tutorialLineTo[i]);
                                Log.d(LOG_TAG, "cts=" + cts + ", motionEvent=" + motionEvent + ", ratio=" + ratio);
                                int sx = tutorialLineTo[i + 2];
                                int sy = tutorialLineTo[i + 3];
                                int ex = tutorialLineTo[i + 4 + 2];
                                int ey = tutorialLineTo[i + 4 + 3];
                                handPositionX = sx + (int) ((ex - sx) * ratio);
                                handPositionY = sy + (int) ((ey - sy) * ratio);
                                if (motionEvent == MotionEvent.ACTION_MOVE)
                                    simulateTouchEvent(MotionEvent.ACTION_MOVE, handPositionX, handPositionY);
                                else invalidate();
                                break;
                            }
                        }
                    } else
                        Log.d(LOG_TAG, "miss cts=" + cts + ", i=" + i);
                }
            }
        }
    }

    /**
     * Length of a phase in ms: time of the last row plus 200; 0 for other styles.
     */
    int tutorialDuration(int diagram) {
        int size = tutorialLineTo.length;
        if (diagram == 9001) {
            size = tutorialFree.length - 4;
            return tutorialFree[size] + 200;
        } else if (diagram == 9000)
            return tutorialLineTo[size - 4] + 200;
        else
            return 0;
    }


    /**
     * False while a tutorial runs; saveAll, saveBG and onTouch read it, and the background task
     * polls it to stop early.
     */
    private boolean tutorialStop = true;
    /**
     * Kept so the task is reachable while it runs.
     */
    private AsyncTask tutorialTask;

    public void startTutorial() {
        // A second start while one is running does nothing.
        if (tutorialStop == false)
            return;
        tutorialStop = false;

        // Art mode may put in a tutorial background from resources.
        if (makerStyle == CollageLayout.kStyle_Art) {
            if (tutorialBG != 0)
                BGSource = Source.createSourceRaw(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getResources(), tutorialBG);
        }

        // The task only keeps time; all touch replay runs in onProgressUpdate on the UI thread.
        tutorialTask = new AsyncTask<MaskLayoutMakerView, Integer, Boolean>() {
            MaskLayoutMakerView view;
            int totalTime = 0;
            boolean start = false;

            @Override
            protected void onPreExecute() {

                if (makerStyle == CollageLayout.kStyle_Art) {
                    // Art mode plays the line phase, then the freehand phase, with 200 ms after.
                    totalTime = tutorialDuration(9000) + tutorialDuration(9001) + 200;
                } else if (makerStyle == CollageLayout.kStyle_Polygon) {
                    // Fixed length for the polygon script.
                    totalTime = 5200;
                }
                if (listener != null)
                    listener.onTutorial(MaskLayoutMakerView.this, true, false);
            }

            @Override
            protected Boolean doInBackground(
                    MaskLayoutMakerView... params) {
                view = params[0];
                // Progress is published about every 33 ms, with elapsed time taken from the clock
                // so a late wakeup skips ahead instead of slowing the script.
                int delay = 33;
                Long s = System.currentTimeMillis();
                int clk = 0;
                // Ends when the time runs out or stopTutorial sets the flag.
                while (clk < totalTime) {
                    // An early stop returns false, which onPostExecute treats as cancelled.
                    if (tutorialStop) {
                        return false;
                    }
                    publishProgress(clk);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // clk is wall-clock time since the start, not a count of loops.
                    clk = (int) (System.currentTimeMillis() - s);
                }
                // Finishing sets the flag here, before onPostExecute runs.
                tutorialStop = true;
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int clk = values[0];
                if (makerStyle == CollageLayout.kStyle_Art) {
                    // The line phase runs first for its full length.
                    int delay1 = view.tutorialDuration(9000);
                    // On a view shorter than 1070 px the run is cut to the line phase.
                    if (viewHeight < 1070) {
                        totalTime = tutorialDuration(9000) + 200;
                    }
                    if (clk < delay1) {
                        view.tutorialLineTo(clk);
                    } else {
                        // The freehand phase runs only on views taller than 1070 px; its first
                        // update starts it at time 0.
                        if (viewHeight > 1070) {
                            if (start == false) {
                                view.tutorialFreeLine(0);
                                start = true;
                            } else {
                                int freeLap = clk - delay1;
                                if (freeLap < view.tutorialDuration(9001))
                                    view.tutorialFreeLine(freeLap);
                            }
                        }
                    }
                } else if (makerStyle == CollageLayout.kStyle_Polygon) {
                    view.tutorialPolygon(clk);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A cancelled run clears everything; a finished art run keeps what was drawn and
                // gets a fresh FreeNLineTo diagram, while a finished polygon run is cleared.
                if (result == false) view.clear();
                else {
                    // setLineStart is reset so the next real touch starts a new line.
                    if (makerStyle == CollageLayout.kStyle_Art) {
                        diagrams = FreeMaskDiagram.getInstance(MaskDiagram.kStyle_FreeNLineTo);
                        lastDiagramStyle = MaskDiagram.kStyle_FreeNLineTo;
                        diagrams.setViewSize(viewWidth, viewHeight);
                        setLineStart = false;
                    } else {
                        view.clear();
                    }
                }
                view.invalidate();
                // cancel is true when the run was stopped early.
                if (listener != null)
                    listener.onTutorial(MaskLayoutMakerView.this, false, !result);
            }
        };
        // Executor 에서 최대 작업수는 1개
        tutorialTask.executeOnExecutor(sTutorialTaskExcutor, this);
    }

    /**
     * Only sets the flag; the background loop sees it on its next check and onPostExecute does the
     * cleanup.
     */
    public void stopTutorial() {
        if (tutorialStop)
            return;
        tutorialStop = true;
    }

    void tutorialFreeLine(int cts) {
        // Time 0 switches to style 9001 and dispatches the first row's event at once.
        if (cts == 0) {
            createDiagram(9001);

            simulateTouchEvent(tutorialFree[1], tutorialFree[2], tutorialFree[3]);
            motionEvent = tutorialFree[0];
            handPositionX = tutorialFree[2];
            handPositionY = tutorialFree[3];
            handAlpha = 0xFF;
            handScale = 1.0f;

        }

        // Starts after the first row, already handled at time 0.
        for (int i = 4; i < tutorialFree.length; i += 4) {
            // A move row glides toward the next row's point, so it can't be the last row.
            if (tutorialFree[i + 1] == MotionEvent.ACTION_MOVE) {
                if (cts >= tutorialFree[i] && cts < tutorialFree[i + 4]) {
                    float ratio = (float) (cts - tutorialFree[i]) / (float) (tutorialFree[i + 4] - tutorialFree[i]);
                    int sx = tutorialFree[i + 2];
                    int sy = tutorialFree[i + 3];
                    int ex = tutorialFree[i + 4 + 2];
                    int ey = tutorialFree[i + 4 + 3];
                    // The glide gets simplex noise times 10 px added on each axis, so the
                    // synthetic stroke wobbles like a hand.
                    double noiseX = SimplexNoise.noise(sx, sy, ratio);
                    double noiseY = SimplexNoise.noise(ex, ey, ratio);
                    int tx = sx + (int) ((ex - sx) * ratio) + (int) (noiseX * 10.0);
                    int ty = sy + (int) ((ey - sy) * ratio) + (int) (noiseY * 10.0);
                    handPositionX = tx;
                    handPositionY = ty;
                    simulateTouchEvent(MotionEvent.ACTION_MOVE, tx, ty);
                    motionEvent = MotionEvent.ACTION_MOVE;
                    break;
                }
            } else if (cts >= tutorialFree[i] && cts < tutorialFree[i] + 100 && motionEvent != tutorialFree[i + 1]) {
                // Other rows dispatch once within 100 ms of their time and set the marker for
                // press or lift.
                simulateTouchEvent(tutorialFree[i + 1], tutorialFree[i + 2], tutorialFree[i + 3]);
                motionEvent = tutorialFree[i + 1];
                handPositionX = tutorialFree[i + 2];
                handPositionY = tutorialFree[i + 3];
                if (motionEvent == MotionEvent.ACTION_UP) {
                    handAlpha = 100;
                    handScale = 2.0f;
                } else if (motionEvent == MotionEvent.ACTION_DOWN) {
                    handAlpha = 0xFF;
                    handScale = 1.0f;
                }
                break;
            }
        }
    }

    /**
     * Doing nothing for the same style keeps the work in place.
     */
    public void changeStyle(int style) {
        if (makerStyle == style)
            return;
        // clear runs with the old style, so the old mode's state is what gets reset.
        clear();
        makerStyle = style;
        getConfig();

    }

    public int getStyle() {
        return makerStyle;
    }

    /**
     * Always returns false; no shape is built from the source.
     */
    public boolean createDiagram(Source bg) {
        return false;
    }

    /**
     * Always returns false, like the Source overload.
     */
    public boolean createDiagram(String bg) {
        return false;
    }
}
