/*
 * Keeps a collage layout as a list of frames whose positions are rectangles normalized to 0..1
 * over the layer, and lets the user split, merge, resize and swap sources by touch. onTouch runs a
 * TouchMode state machine: ACTION_DOWN hit-tests into selectMode and the focused frame,
 * ACTION_MOVE picks frame move, split, source move or drag-and-drop, and ACTION_UP commits the
 * gesture. Layout edits are bracketed by saveLayout(oldLayout) before and saveLayout(curLayout)
 * after, then reported through notify.onChangedLayout. OnLayerRenderer draws under m_drawLock,
 * which removeLine and makeFrame also hold while they change frames. getSaveData, loadData and
 * loadLayout serialize and restore the frames, and the static onDrawLayout draws a LayoutFormat
 * without any instance.
 */
package com.lanlaza.collage.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanlaza.collage.CollageErrorCode;
import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.RectPosition;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * 개별 CollageLayout 전체의 정보
 */

public class FrameCollageLayout extends CollageLayout {

    /**
     * Default palette of three opaque ARGB colors that addFrame cycles through when
     * config.layout.basicColor is null or empty.
     */
    private static final int[] basicColor =
            {0xFFFF0000,
                    0xFF0000FF,
                    0xFFFFFF00};

    private static final String LOG_TAG = "FrameCLayout";

    /**
     * Index of the next palette entry addFrame hands out. It wraps to 0 after the last entry, and
     * clear and loadData reset it.
     */
    private int selectColor = 0;
    /**
     * All frames of the layout. Order matters: hit tests return the first match, getFrame(int)
     * indexes into it, and getSaveData writes frames in this order.
     */
    List<BasicFrame> frames = new ArrayList<>();
    /**
     * Per-render copy of frames, rebuilt in OnLayerRenderer so the draw loop walks a separate
     * list.
     */
    List<BasicFrame> renderList = new ArrayList<>();
    /**
     * Guide rectangles from getGuideLine while an edge is dragged. Set to null when moveTo had to
     * clamp and on ACTION_UP.
     */
    private RectF[] moveToGuideLines;
    /**
     * Normalized range the dragged edge or corner may move within. moveTo rebuilds it on each call
     * and marginReset restores the full 0..1 layer.
     */
    RectF moveToMargin = new RectF();
    private TouchMode touchMode = TouchMode.None;
    /**
     * RectPosition code hit at ACTION_DOWN. performLongClick and ACTION_MOVE branch on it, and
     * ACTION_UP resets it to 0.
     */
    private int selectMode = 0;
    /**
     * downX/downY hold the touch-down point in view pixels. splitLastX/splitLastY hold the latest
     * point of a split drag.
     */
    private float downX, downY, splitLastX, splitLastY;
    /**
     * Guards frames between rendering in OnLayerRenderer and the merge and split calls made from
     * touch handling.
     */
    private Object m_drawLock = new Object();

    /**
     * Shared by every instance. When it is null, drawSplitLine draws a circle at the split
     * midpoint instead.
     */
    static Bitmap splitIcon = null;

    /**
     * Decodes the icon once from app resources. It must be called before rendering for the icon to
     * appear.
     */
    public static void setSplitIcon(Context context, int resId) {
        splitIcon = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Starts with one frame covering the whole layer and focuses it. With no config palette, the
     * color passed equals palette entry 0, so addFrame gives this frame white and leaves
     * selectColor at 0. Setting enableAddSourceNFrame lets addSource(Source) grow the layout.
     */
    public FrameCollageLayout(int width, int height, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Frame, Config.getInstance(), width, height, notify);
        marginReset();
        focusedFrameId = addFrame(new RectF(0, 0, 1, 1), basicColor[selectColor]);
        enableAddSourceNFrame = true;
    }

    /**
     * Same start as the other constructor, with the supplied Config instead of the shared
     * instance.
     */
    public FrameCollageLayout(Config inConfig, int width, int height, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Frame, inConfig, width, height, notify);
        marginReset();
        focusedFrameId = addFrame(new RectF(0, 0, 1, 1), basicColor[selectColor]);

        enableAddSourceNFrame = true;

    }

    /**
     * Restores from saved data: loadData rebuilds the frames, setViewSize applies the saved layer
     * size, and the first frame, if any, becomes focused.
     */
    public FrameCollageLayout(SaveDataFormat saveData, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Frame, saveData.config, viewWidth, viewHeight, notify);
        loadData(saveData);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight,viewWidth, viewHeight, 1.0f);
        // An empty saved frame list leaves focusedFrameId as it is.
        if ( frames.size() > 0 )
            focusedFrameId = frames.get(0).getId();
    }

    /**
     * Parses JSON into SaveDataFormat with Gson and then restores it like the SaveDataFormat
     * constructor. super gets a null config, so config is taken from the parsed data before any
     * frame is built.
     */
    public FrameCollageLayout(String saveDataJSon, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Frame, null, viewWidth, viewHeight, notify);

        Gson gson = new Gson();
        SaveDataFormat saveData = gson.fromJson(saveDataJSon, SaveDataFormat.class);

        config = saveData.config;
        loadData(saveData);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight,viewWidth, viewHeight, 1.0f);
        if ( frames.size() > 0 )
            focusedFrameId = frames.get(0).getId();
    }


    /**
     * Appends a frame at a normalized position, sized for the current layer and view, and returns
     * its id. Worked example with the default palette and selectColor 0: passing 0xFFFF0000 yields
     * a white frame and no advance. Passing any other color yields palette entry 0 and selectColor
     * 1. At selectColor 2 the advance wraps back to 0.
     */
    private long addFrame(RectF position, int ARGBColor) {
        int selectColorTemp;

        int[] basicColor = FrameCollageLayout.basicColor;

        // A non-empty config palette replaces the static one, and selectColor indexes whichever
        // palette is active.
        if ( config.layout.basicColor != null && config.layout.basicColor.length > 0 )
            basicColor = config.layout.basicColor;

        // A new frame matching the current palette color turns white and the palette does not
        // advance. Otherwise it takes the current entry and the index moves on, so neighbouring
        // splits differ in color.
        if ( basicColor[selectColor] == ARGBColor ) {
            selectColorTemp = 0xFFFFFFFF;   // default
        }
        else {
            selectColorTemp = basicColor[selectColor];
            selectColor++;
            if ( selectColor >= basicColor.length )
               selectColor = 0;
        }

        frames.add(new BasicFrame(position, config, selectColorTemp, notify));
        // The layer and view sizes are applied at once so the new frame can be drawn and
        // hit-tested right away.
        frames.get(frames.size()-1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);
        return frames.get(frames.size()-1).getId();
    }

    /**
     * Replaces the source of the frame with this id. Returns false when no frame has the id.
     */
    @Override
    public boolean addSource(long id, Source source) {
        for ( BasicFrame f : frames ) {
            if ( f.getId() == id ) {
                f.setSource(source);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the source in the first empty frame and returns its id. When all frames are full and
     * enableAddSourceNFrame is set, it splits the largest frame, gives the new frame the source
     * and reports the layout change. Returns 0 when nothing could take the source. loadData clears
     * enableAddSourceNFrame, so restored layouts only fill existing frames.
     */
    @Override
    public long addSource(Source source) {

        for (BasicFrame f : frames) {
            if (f.getSource() == null) {
                f.setSource(source);
                return f.getId();
            }
        }

        if ( enableAddSourceNFrame ) {
            // The snapshot is taken before the split so the listener receives both the before and
            // after layouts.
            saveLayout(oldLayout);
            if (createRandomFrame()) {
                BasicFrame f = frames.get(frames.size()-1);
                f.setSource(source);
                saveLayout(curLayout);
                if ( notify != null )
                    notify.onChangedLayout(10, oldLayout, curLayout);
                return f.getId();
            }
        }
        return 0;
    }

    /**
     * Places each source in list order through addSource(Source). The return value is 0 no matter
     * how many were placed.
     */
    @Override
    public int addSource(List<Source> source) {
        for ( Source s : source  ) {
            addSource(s);
        }
        return 0;
    }

    /**
     * Same placement as addSource(Source), but it splits regardless of enableAddSourceNFrame and
     * neither snapshots nor notifies. changeStyleLayout uses it while rebuilding.
     */
    long addSource_internal(Source source) {


        for ( BasicFrame f : frames ) {
            if ( f.getSource() == null ) {
                f.setSource(source);
                return f.getId();
            }
        }

        if (createRandomFrame()) {
            BasicFrame f = frames.get(frames.size()-1);
            f.setSource(source);
            return f.getId();
        }

        return 0;
    }

    /**
     * Compares by reference and clears the source from every frame holding it. Frames stay in
     * place. Returns how many frames were cleared.
     */
    @Override
    public int removeSource(Source source) {
        int count = 0;
        for ( BasicFrame f : frames ) {
            if ( f.getSource() == source ) {
                count++;
                f.setSource(null);
            }
        }

        return count;
    }

    /**
     * Points the layout and every existing frame at the same Config object. No resize is
     * triggered.
     */
    @Override
    public void changeConfig(Config config) {
        this.config = config;
        for (BasicFrame frame : frames) {
            frame.config = config;
        }
    }

    /**
     * Returns to the single full-layer frame of a fresh instance. Sources go away with the old
     * frames and the palette restarts.
     */
    @Override
    public void clear() {
        marginReset();
        frames.clear();
        focusedElement = 0;
        selectColor = 0;
        focusedFrameId = addFrame(new RectF(0, 0, 1, 1), basicColor[selectColor]);
        enableAddSourceNFrame = true;
    }

    /**
     * Tests each candidate ratio with enableResize against the longer layer side and returns the
     * codes that pass, in array order. Example: a 1920x1080 layer gives aspect 1920, so ratio 2.0
     * is tested as a 1920x960 layer.
     */
    @Override
    public int[] getSupportedAspectRatio() {
        // Codes returned to callers, paired by index with the ratios below.
        int[] allRatio = new int[] { 4, 1, 6, 2, 7, 3, 5 };

        // Width-to-height ratios tested for the code at the same index.
        float[] ratio = new float[] { 2.0f, 1.7777778f, 1.3333334f, 1.0f, 0.75f, 0.5625f, 0.5f };

        // The longer layer side, not a ratio: the next check swaps in the height when it is
        // larger.
        float aspect = config.layout.layerWidth;

        if ( aspect < config.layout.layerHeight ) {
            aspect = config.layout.layerHeight;
        }

        ArrayList<Integer> support_ratio = new ArrayList<>();

        for (int i = 0; i < allRatio.length; i++) {
            if (enableResize(ratio[i], aspect)) {
                support_ratio.add(allRatio[i]);
            }
        }

        int[] result = new int[support_ratio.size()];

        for ( int i =0 ; i < support_ratio.size() ; i++ )
            result[i] = support_ratio.get(i);

        return result;
    }

    /**
     * Frames are resized only when the layer size differs from the last one seen. A change in view
     * size alone is just stored. With autoResizeAspectRatio, the minimum frame size is
     * recalculated before the frames are resized.
     */
    @Override
    public void setViewSize(int layerWidth, int layerHeight,int viewWidth, int viewHeight, float density) {
        boolean updateFrame;

        if ( layerWidth != oldLayoutWidth || layerHeight != oldLayoutHeight ) {
            updateFrame = true;
            oldLayoutWidth = layerWidth;
            oldLayoutHeight = layerHeight;
        } else
            updateFrame = false;

        // The view size is stored after the frames are updated, so frames receive the new view
        // size through OnSizeChanged while the fields still hold the old one.
        if ( updateFrame) {
            if ( config.layout.autoResizeAspectRatio )
                aspectConfigChange();

            for (BasicFrame frame : frames) {
                frame.OnSizeChanged(layerWidth, layerHeight,viewWidth, viewHeight, true);
            }
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Returns the frame whose id is focusedFrameId. If no frame has that id, the last frame
     * becomes focused and is returned. An empty frame list throws IndexOutOfBoundsException.
     */
    @Override
    public BasicFrame getFocusedFrame() {
        for ( BasicFrame f : frames ) {
            if ( f.getId() == focusedFrameId ) {
                return f;
            }
        }
        focusedFrameId = frames.get(frames.size()-1).getId();
        return frames.get(frames.size()-1);
    }


    /**
     * Normalizes view pixels by the stored view size and returns the first frame in list order
     * that hit accepts, or null when none does.
     */
    @Override
    public BasicFrame getFrame(float x, float y) {
        // view 시작점을 (0,0 ) 으로 하고 , x, y 값이 view 에 맞게 변경되었다.

        x /= viewWidth;
        y /= viewHeight;

        for (BasicFrame frame : frames) {
            if (frame.hit(x, y)) {
                return frame;
            }
        }
        return null;

    }

    /**
     * Normalizes by the given view size. Points on or outside the view border return false.
     * Otherwise returns true when there is no focused frame or the point lies outside it, even
     * with a tolerance of half config.frame.minWidth. Example: with a 1000x1000 view, x = 1000
     * becomes 1.0 and yields false.
     */
    public boolean isOutFocusedFrame(float viewWidth, float viewHeight, float x, float y) {
        x /= viewWidth;
        y /= viewHeight;

        if ( x <= 0.0f || x>= 1.0f || y <= 0.0f || y >= 1.0f)
            return false;

        BasicFrame f = getFrame(focusedFrameId);

        if ( f == null) return true;

        // hit is called with half the minimum frame width as tolerance, so a touch slightly past
        // the edge still counts as inside.
        return !f.hit(x, y, config.frame.minWidth * 0.5f);
    }

    /**
     * Linear search by id. Returns null when the id is unknown.
     */
    @Override
    public BasicFrame getFrame(long id) {
        for (BasicFrame frame : frames) {
            if (frame.getId() == id)
                return frame;
        }
        return null;
    }

    /**
     * Looks up by list index. Returns null at or past the end; a negative index throws.
     */
    @Override
    public FrameEdit getFrame(int count) {
        if (count >= frames.size())
            return null;
        return frames.get(count);
    }

    /**
     * Compares by reference and returns the first frame holding the source, or null.
     */
    @Override
    public BasicFrame getFrameBySource(Source source) {
        for ( BasicFrame f: frames ) {
            if ( f.getSource()== source)
                return f;
        }
        return null;
    }


    @Override
    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Scratch buffer that getTouchRadius fills with the three radii passed to hitDetail. It is
     * reused on every setFocus call.
     */
    private float[]   touchRadius = new float[3];

    /**
     * Normalizes by the given view size and focuses the first frame whose hitDetail is nonzero.
     * The radius parameter is not used; the radii come from getTouchRadius. If no frame is hit, it
     * returns 0 and focusedFrameId keeps its old value.
     */
    @Override
    public int setFocus(float viewWidth, float viewHeight, float x, float y, float radius) {
        x /= viewWidth;
        y /= viewHeight;

        getTouchRadius(touchRadius);

        for (BasicFrame frame : frames) {
            focusedElement = frame.hitDetail(x, y, touchRadius[0], touchRadius[1], touchRadius[2]);
            if (focusedElement != 0) {
                focusedFrameId = frame.getId();
                break;
            }
        }
        return focusedElement;
    }

    /**
     * Focuses a known frame as a whole, marking it Center. For an unknown id it returns 0 and
     * leaves focus unchanged.
     */
    @Override
    public int setFocus(long frameId) {
        for ( BasicFrame f : frames ) {
            if ( f.getId() == frameId ) {
                focusedFrameId = frameId;
                focusedElement = RectPosition.Center;
                return focusedElement;
            }
        }
        return 0;
    }

    /**
     * Chooses the edge or corner to drag. A line hit is recorded and scanning goes on, so a later
     * line hit replaces an earlier one, while the first corner hit wins and stops the scan. It
     * normalizes with the stored view size, not with the size of the view passed to onTouch.
     */
    public int focusedFrameForMoveTo(float x, float y, float radius) {
        int result = 0;
        long id = 0;

        x /= viewWidth;
        y /= viewHeight;

        for (BasicFrame frame : frames) {
            // Only line and corner codes are kept. Inside or Center hits leave id at 0, so focus
            // is left unchanged.
            int hitDetail = frame.hitDetail(x, y, radius);
            if (RectPosition.isLine(hitDetail)) {
                id = frame.getId();
                result = hitDetail;
            } else  if (RectPosition.isCorner(hitDetail)) {
                id = frame.getId();
                result = hitDetail;
                break;
            }
        }

        // 존재하지 않다면 move-to 를 할 이유가 없다
        if ( id == 0 )
            return 0;

        // focusedElement now decides which case moveTo takes.
        focusedElement = result;
        focusedFrameId = id;

        return result;
    }

    /**
     * Drags the focused edge or corner to the touch point. It reads the current coordinate of that
     * edge, builds the allowed range from every frame touching it, clamps the point, and moves the
     * matching edges of all frames. Returns false when it had to clamp, when the element is not an
     * edge or corner, or when the edge lies on the layer border.
     */
    public boolean moveTo(float viewWidth, float viewHeight, float x, float y) {
        x /= viewWidth;
        y /= viewHeight;

        // 경계에 의해 위치가 보정되지 않았을 때만 true 를 반환한다.
        boolean result = true;

        // -1 marks an axis that does not move: a top or bottom line sets only moveToY, and a left
        // or right line sets only moveToX.
        float moveToX = -1, moveToY=-1;

        switch (focusedElement) {
            case RectPosition.RightTop:
                moveToX = getFocusedFrame().getPosition().right;
                moveToY = getFocusedFrame().getPosition().top;
                break;

            case RectPosition.LeftBottom:
                moveToX = getFocusedFrame().getPosition().left;
                moveToY = getFocusedFrame().getPosition().bottom;
                break;

            case RectPosition.LeftTop:
                moveToX = getFocusedFrame().getPosition().left;
                moveToY = getFocusedFrame().getPosition().top;
                break;

            case RectPosition.RightBottom:
                moveToX = getFocusedFrame().getPosition().right;
                moveToY = getFocusedFrame().getPosition().bottom;
                break;

            case RectPosition.TopLine:
                moveToY = getFocusedFrame().getPosition().top;
                break;

            case RectPosition.LeftLine:
                moveToX = getFocusedFrame().getPosition().left;
                break;

            case RectPosition.RightLine:
                moveToX = getFocusedFrame().getPosition().right;
                break;

            case RectPosition.BottomLine:
                moveToY = getFocusedFrame().getPosition().bottom;
                break;

            // Inside, Center or 0 leaves the layout unchanged.
            default:
                return false;
        }

        // Restarts from the full layer on each call, so the range reflects the current frame
        // positions.
        moveToMargin.set(0,0,1,1);

        for (BasicFrame f : frames) {
            if ( f.isSelect(moveToX,moveToY)) {
                // Each frame containing the dragged coordinate contributes its own allowed range.
                // RectF.intersect leaves moveToMargin unchanged when a range does not overlap it.
                RectF v = f.marginPosition(moveToX, moveToY, config.layout.layerWidth, config.layout.layerHeight);
                moveToMargin.intersect(v);
            }
        }

        // Pulls every side in by 0.01 of the layer so the edge stays strictly inside the allowed
        // range. Example: a margin of 0.2..0.7 on x becomes 0.21..0.69.
        moveToMargin.left += 0.01;
        moveToMargin.top += 0.01;
        moveToMargin.right -= 0.01;
        moveToMargin.bottom -= 0.01;

        // Edges on the outer border are never moved. This return comes after the margin is built
        // but before any frame changes.
        if ( moveToX == 0.0f || moveToX == 1.0f || moveToY == 0.0f || moveToY == 1.0f)
            return false;

        // Clamping happens only on active axes. Example: x = 0.1 against left 0.21 becomes 0.21
        // and the result turns false.
        if ( moveToX >= 0.0f ) {
            if (moveToMargin.left > x) {
                result = false;
                x = moveToMargin.left;
            }
            if (moveToMargin.right < x) {
                result = false;
                x = moveToMargin.right;
            }
        }

        if ( moveToY >= 0.0f ) {
            if (moveToMargin.top > y) {
                result = false;
                y = moveToMargin.top;
            }
            if (moveToMargin.bottom < y) {
                result = false;
                y = moveToMargin.bottom;
            }
        }

        // Every frame receives the old and new coordinate for each active axis. All edges are
        // updated even when clamping occurred.
        for (BasicFrame f : frames) {
            if ( moveToX >= 0.0f )
                f.moveToHorizontal(moveToX, x);
            if ( moveToY >= 0.0f )
                f.moveToVertical(moveToY, y);
            // With fixSourceToFrame, each frame refits its source after its edges move.
            if ( config.frame.fixSourceToFrame )
                f.fitScreen();
        }

        return result;
    }

    /**
     * Restores the full 0..1 layer. ACTION_UP calls it so the next drag starts from an
     * unconstrained range.
     */
    public void marginReset() {
        moveToMargin.left = 0.0f;
        moveToMargin.right = 1.0f;
        moveToMargin.top = 0.0f;
        moveToMargin.bottom = 1.0f;
    }

    /**
     * Returns two guide rectangles scaled by view-to-layer size. Index 0 is a vertical guide at
     * the left or right margin and index 1 is a horizontal guide at the top or bottom margin. An
     * empty RectF means no guide. For Inside, Center or 0, both entries stay null.
     */
    public RectF[] getGuideLine(float x, float y) {
        RectF[] result = new RectF[2];
        float scaleX = (float)viewWidth / (float)config.layout.layerWidth;
        float scaleY = (float)viewHeight / (float)config.layout.layerHeight;

        x /= viewWidth;
        y /= viewHeight;

        // Corners and left/right lines compute the vertical guide. Left/right lines then break
        // with an empty horizontal guide, while corners fall through to compute both.
        switch (focusedElement) {
            case RectPosition.RightTop:
            case RectPosition.LeftBottom:
            case RectPosition.LeftTop:
            case RectPosition.RightBottom:
            case RectPosition.LeftLine:
            case RectPosition.RightLine:
                if ( moveToMargin.left + 80 > x ) {
                    result[0] = new RectF(moveToMargin.left * scaleX -1, 0, moveToMargin.left * scaleX + 1 , config.layout.layerHeight * scaleY);
                } else if ( moveToMargin.right - 80 < x ) {
                    result[0] = new RectF(moveToMargin.right * scaleX -1, 0, moveToMargin.right * scaleX + 1 , config.layout.layerHeight * scaleY);
                } else
                    result[0] = new RectF();

                if ( focusedElement == RectPosition.LeftLine || focusedElement == RectPosition.RightLine ) {
                    result[1] = new RectF();
                    break;
                }

            // Reached directly for top and bottom lines, or by fall-through from the corner cases.
            case RectPosition.TopLine:
            case RectPosition.BottomLine:
                if ( moveToMargin.top + 80 > y ) {
                    result[1] = new RectF(0, moveToMargin.top * scaleY - 1, config.layout.layerWidth * scaleX, moveToMargin.top * scaleY +1);
                } else if ( moveToMargin.bottom - 80 < y ) {
                    result[1] = new RectF(0, moveToMargin.bottom * scaleY - 1, config.layout.layerWidth * scaleX, moveToMargin.bottom * scaleY +1);
                } else
                    result[1] = new RectF();

                // Top and bottom lines clear the vertical guide, so only the horizontal one is
                // shown.
                if ( focusedElement == RectPosition.TopLine || focusedElement == RectPosition.BottomLine )
                    result[0] = new RectF();
                break;
        }

        return result;
    }


    /**
     * Long click 시 선택된 위치에 따라 frame 삭제, source swap 또는 source 삭제를 수행한다.
     */
    @Override
    public boolean performLongClick() {
        // Resetting touchMode here keeps the later ACTION_UP from also committing a tap, move or
        // split for this gesture.
        touchMode = TouchMode.None;

        // Returns true without acting, so the long click is consumed but does nothing.
        if ( config.view.touchLongClickIgnore )
            return true;

        // A long press on a border line merges the two frames sharing that line.
        if ( RectPosition.isLine(selectMode) ) {
            // Frame Split 이 enable 된 경우만 frame 삭제기능을 사용할 수 있도록 한다.
            if (config.layout.onTouchFrameAddNRemove) {
                // The snapshot comes before the merge so the listener can compare before and
                // after.
                saveLayout(oldLayout);
                BasicFrame f;
                // removeLine takes a frame out of frames, so it runs under the render lock.
                synchronized (m_drawLock) {
                    f = removeLine(downX, downY);
                }

                // f is the frame removed by the merge. If it held a source, that source is
                // reported as removed, otherwise the view is just redrawn.
                if (f != null) {
                    if (notify != null) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(10, oldLayout, curLayout);
                        if (f.getSource() != null)
                            notify.onChangedState(getFocusedFrameId(), CollageView.kAction_Source_Remove, 0.0f, 0.0f, 0.0f, 0.0f, f.getSource());
                        else
                            notify.updateView();
                    }
                }
            }
        } else if ( selectMode == RectPosition.Inside || selectMode == RectPosition.Center ) {

            // SourceSwap.
            if ( config.layout.onLongTouchSourceSwap ) {

                // The drag starts at the touch-down point. oldLayout is kept so ACTION_UP can
                // report the swap.
                if (enableDragAndDrop()) {
                    saveLayout(oldLayout);
                    startDrag();
                    moveDrag(downX, downY);
                    touchMode = TouchMode.SourceDragAndDrop;
                } else {
                    Log.d(LOG_TAG, "drag n drop fail!");
                }
            }

            // Source Remove.
            else if (config.layout.onLongTouchSourceRemove) {
                // Removes the focused frame's source but keeps the frame, and reports the removed
                // source to the listener.
                FrameEdit frameEdit = getFocusedFrame();
                if (frameEdit != null) {
                    if (frameEdit.getSource() != null) {
                        Source source = frameEdit.getSource();
                        frameEdit.setSource(null);
                        if (notify != null)
                            notify.onChangedState(getFocusedFrameId(), CollageView.kAction_Source_Remove, 0.0f, 0.0f, 0.0f, 0.0f, source);
                    }
                }
            }
        }

        // The long click is always consumed.
        return true;
    }

    /**
     * Reused endpoints of the split line in layer pixels, filled by drawSplitLine.
     */
    PointF startSplit = new PointF();
    PointF endSplit = new PointF();

    Paint paintSplit = new Paint();

    /**
     * Decides whether the current split drag would split a frame. It needs FrameSplit mode, fewer
     * than MaxFrameCount frames, and a drag in layer pixels longer than the minimum frame size on
     * at least one axis. Angles from 15 to 75 degrees count as diagonal and are rejected.
     */
    private boolean isSplit() {
        boolean split = false;
        if (touchMode == TouchMode.FrameSplit) {
            if (frames.size() >= MaxFrameCount)
                return false;
            // View pixels are scaled to layer pixels so the minimum-size check uses the layer's
            // units.
            int w = (int) (Math.abs(splitLastX - downX) * config.layout.layerWidth / viewWidth);
            int h = (int) (Math.abs(splitLastY - downY) * config.layout.layerHeight / viewHeight);
            if (w > config.frame.minWidth || h > config.frame.minHeight) {
                // atan2 of the absolute extents gives 0 for a horizontal drag and 90 for a
                // vertical one. Example: a 200 by 20 drag gives about 5.7 degrees and splits. A
                // 100 by 100 drag gives 45 degrees and is rejected.
                double quadrant = Math.toDegrees(Math.atan2(h, w));
                if (quadrant >= 15 && quadrant <= 75) {
                    return false;
                } else return true;
            }
        }
        return split;
    }

    /**
     * Draws the pending split line in layer pixels from the touch-down point to the latest point.
     * The icon sits at the midpoint, turned along the drag direction.
     */
    private void drawSplitLine(LayerRenderer layerRenderer) {
        // Only drawn when the debug flag is on. ACTION_MOVE records the split endpoint under the
        // same flag.
        if (Config.Debug.splitFrameLineShow == false)
            return;

        if ( isSplit() ) {
            paintSplit.setStyle(Paint.Style.FILL);
            paintSplit.setAntiAlias(true);
            paintSplit.setColor(0xFFFF0000);

            startSplit.x = downX * config.layout.layerWidth/viewWidth;
            startSplit.y = downY * config.layout.layerHeight/viewHeight;
            endSplit.x = splitLastX * config.layout.layerWidth/viewWidth;
            endSplit.y = splitLastY * config.layout.layerHeight/viewHeight;

            // Midpoint of the line, used as both rotation pivot and icon position.
            float x = (endSplit.x + startSplit.x) * 0.5f;
            float y = (endSplit.y + startSplit.y) * 0.5f;

            LayerDrawUtils.getInstance().drawStrokeLine(layerRenderer, startSplit, endSplit, false, 0xFFFFFF00);
            if ( splitIcon != null ) {
                int reverse = 0;

                float horizontal = Math.abs(endSplit.x - startSplit.x);
                float vertical = Math.abs(endSplit.y - startSplit.y);

                // Rotation is bracketed by save and restore so later drawing is not rotated.
                layerRenderer.save();
                // A mostly vertical drag turns the icon 90 degrees when going down and 270 when
                // going up.
                if ( horizontal < vertical ) {
                    if ( startSplit.y < endSplit.y )
                        layerRenderer.rotate(90, x, y);
                    else
                        layerRenderer.rotate(270, x, y);
                } else {
                    // A horizontal drag to the left passes 2 as the drawBitmap flag instead of
                    // rotating.
                    if ( downX > splitLastX )
                        reverse = 2;
                }

                layerRenderer.drawBitmap(splitIcon, x, y, reverse);

                layerRenderer.restore();
            } else {
                // Without an icon, a filled red circle of radius 50 marks the midpoint.
                LayerDrawUtils.getInstance().drawCircle(layerRenderer, (int)x, (int)y, 50, true, paintSplit);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // In frame edit mode, events go only to the focused frame. The source state is saved into
        // sourceOnly once, on the first edit event.
        if (editMode) {
            if (touchMode != TouchMode.SourceEdit) {
                saveSource(sourceOnly, focusedFrameId, true);
            }
            touchMode = TouchMode.SourceEdit;
        } else {
            if ( touchMode == TouchMode.SourceEdit )
                touchMode = TouchMode.None;
        }

        // When the frame stops handling the gesture, edit mode ends and a source-only change is
        // reported from the sourceOnly snapshot.
        if ( touchMode == TouchMode.SourceEdit ) {
            if (!relayTouchEvent(view, event, false)) {
                touchMode = TouchMode.None;
                setFrameEditMode(false);
                saveLayout(curLayout);
                if (notify != null)
                    notify.onChangedLayout(11, sourceOnly, curLayout);
            }
            return true;
        }

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        // The local size copies are only logged; hit tests use view.getWidth and getHeight or the
        // stored view size.
        final int localWidth =viewWidth;
        final int localHeight =viewHeight;

        Log.d(LOG_TAG,"view=("+view.getWidth()+","+view.getHeight() + ") , local=("+localWidth+","+localHeight+") touchMode="+touchMode);

        switch (action & MotionEvent.ACTION_MASK) {

            // Records the down point, hit-tests it into selectMode, forwards the event to the
            // focused frame and arms the long-click timer. The mode becomes FrameClick until a
            // move or up decides what the gesture is.
            case MotionEvent.ACTION_DOWN:
                if ( touchMode == TouchMode.SourceEdit ) {
                    touchMode = TouchMode.None;
                    setFrameEditMode(false);
                    return true;
                }

                downX = x;
                downY = y;
                // setFocus uses the view's real size, which also decides which frame
                // relayTouchEvent forwards to next.
                selectMode = setFocus(view.getWidth(),view.getHeight(), x, y, config.view.touchRadius);
                Log.d(LOG_TAG, "ACTION_DOWN selectMode="+selectMode);

                relayTouchEvent(view, event, onlyMove);

                touchMode = TouchMode.FrameClick;
                setDrawFocusLine(true);

                // ACTION_UP and ACTION_POINTER_DOWN read mHasPerformedLongPress to see whether the
                // long click already fired.
                mHasPerformedLongPress = false;
                if ( !config.view.touchLongClickIgnore )
                    postCheckForLongClick(config.view.touchLongClickDelayTimeMs);
                break;

            // Moves are first routed to the mode already chosen. Otherwise, past touchSlop, the
            // long press is cancelled and a mode is chosen from selectMode: an edge or corner
            // leads to FrameMove, a frame with a source to SourceMove, and an empty frame to
            // FrameSplit.
            case MotionEvent.ACTION_MOVE:
                int dx = Math.abs((int) (downX - x));
                int dy = Math.abs((int) (downY - y));

                // Without the debug flag, the split endpoint is taken only at ACTION_UP.
                if ( touchMode == TouchMode.FrameSplit ) {
                    if ( Config.Debug.splitFrameLineShow ) {
                        splitLastX = x;
                        splitLastY = y;
                        return true;
                    }
                } else if ( touchMode == TouchMode.FrameMove ) {
                    if ( moveTo(view.getWidth(),view.getHeight(), x, y)) {
                        moveToGuideLines = getGuideLine(x,y);
                    } else {
                        moveToGuideLines = null;
                    }
                    return true;
                } else if ( touchMode == TouchMode.SourceDragAndDrop ) {
                    moveDrag(x, y);
                    return true;
                } else if ( touchMode == TouchMode.SourceMove ) {

                    // Leaving the focused frame turns the source move into a drag-and-drop. When
                    // long-touch swap is configured, the swap is left to the long click instead.
                    if ( isOutFocusedFrame(view.getWidth(),view.getHeight(), x, y)) {
                        if ( !config.layout.onLongTouchSourceSwap ) {
                            if (enableDragAndDrop()) {
                                saveLayout(oldLayout);
                                startDrag();
                                moveDrag(x, y);
                                touchMode = TouchMode.SourceDragAndDrop;
                            }
                        }
                    } else {
                        relayTouchEvent(view, event, onlyMove);
                    }
                    return true;
                } else if (dx < config.view.touchSlop && dy < config.view.touchSlop) {
                    return false;
                } else {
                    if (mHasPerformedLongPress == false) {
                        Log.d(LOG_TAG, "ACTION_MOVE performLongClick cancel");
                        if (!config.view.touchLongClickIgnore)
                            removeLongPressCallback();
                    }

                    // Here selectMode is an edge or corner. Moving frames needs both the FrameMove
                    // touch flag and config.layout.onTouchFrameMove, otherwise the gesture is
                    // dropped.
                    if ( touchMode == TouchMode.FrameClick && selectMode != RectPosition.Inside && selectMode != RectPosition.Center) {
                        if ((touchEventFlags & kTouchEventMode_FrameMove)==kTouchEventMode_FrameMove) {
                            if ( config.layout.onTouchFrameMove ) {
                                // focus 된 frame selectmode 의 left, top, right, bottom 을 계산
                                focusedFrameForMoveTo(downX, downY, getTouchRadius());
                                // The edge is picked from the down point, since the finger may
                                // already have left it. oldLayout is saved before moveTo changes
                                // anything.
                                touchMode = TouchMode.FrameMove;
                                saveLayout(oldLayout);
                            } else {
                                touchMode = TouchMode.None;
                                return false;
                            }
                        } else {
                            touchMode = TouchMode.None;
                            return false;
                        }
                    }

                    // Only inside or center touches reach here. A frame with a source moves the
                    // source, and an empty frame may be split.
                    if (touchMode == TouchMode.FrameClick) {
                        boolean move = true;
                        if ( selectMode == RectPosition.Inside || selectMode == RectPosition.Center) {
                            if (getFocusedFrame().getSource() == null) {
                                move = false;
                            }
                        } else {
                            move = false;
                        }

                        if (move) {
                            // The source state is saved before the move is relayed, so ACTION_UP
                            // can report it against sourceOnly.
                            if ((touchEventFlags & kTouchEventMode_SourceMove)==kTouchEventMode_SourceMove ) {
                                touchMode = TouchMode.SourceMove;
                                saveSource(sourceOnly, focusedFrameId, true);
                                relayTouchEvent(view, event, onlyMove);
                            } else {
                                touchMode = TouchMode.None;
                            }
                        } else {
                            if ((touchEventFlags & kTouchEventMode_FrameSplit) == kTouchEventMode_FrameSplit) {
                                // The split starts at downX/downY and follows
                                // splitLastX/splitLastY. The layout is saved now so ACTION_UP can
                                // report the change.
                                if ( config.layout.onTouchFrameAddNRemove ) {
                                    touchMode = TouchMode.FrameSplit;
                                    splitLastX = x;
                                    splitLastY = y;
                                    saveLayout(oldLayout);
                                    return false;
                                }
                            }
                            touchMode = TouchMode.None;
                        }
                    }
                }
                return false;

            // If the long click did not fire and the gesture stayed a tap, the listener learns
            // whether the focused frame needs a source or has one. Then the chosen mode is
            // committed, and the mode, guides and margin are reset.
            case MotionEvent.ACTION_UP:
                setDrawFocusLine(false);
                if ( mHasPerformedLongPress == false) {
                    if ( !config.view.touchLongClickIgnore )
                        removeLongPressCallback();
                    if (touchMode == TouchMode.FrameClick) {
                        setDrawFocusLine(true);
                        if (notify != null) {
                            if (getFocusedFrame().getSource() == null) {
                                notify.onChangedState(getFocusedFrameId(), CollageView.kAction_NeedSource, 0, 0, 0, 0, null);
                            } else {
                                notify.onChangedState(getFocusedFrameId(), CollageView.kAction_FocusSource, 0, 0, 0, 0, null);
                            }
                        }
                    }
                }

                selectMode = 0;

                // The final point becomes the split end. makeFrame runs under the render lock, and
                // its error, or the frame limit, is reported. The layout change is reported even
                // when no frame was added.
                if ( touchMode == TouchMode.FrameSplit ) {

                    splitLastX = x;
                    splitLastY = y;

                    if (isSplit()) {
                        synchronized (m_drawLock) {
                            CollageErrorCode resultErr = makeFrame(downX, downY, x, y);
                            Log.d(LOG_TAG, "ACTION_UP = " + "(" + x + "," + y + ") last(" + downX + "," + downY + ") split=" + resultErr);
                            if (resultErr != CollageErrorCode.Ok && notify != null)
                                notify.onError(resultErr, getFrameCount(), 0, null);
                        }
                    } else if (getFrameCount() >= MaxFrameCount && notify != null) {
                        notify.onError(CollageErrorCode.NoMoreCreateFrame, getFrameCount(), 0, null);
                    }
                    if ( notify != null ) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(10, oldLayout, curLayout);
                    }
                } else if ( touchMode == TouchMode.SourceDragAndDrop ) {
                    // Dropping onto a frame swaps the sources. The change is reported only when
                    // the swap succeeded.
                    if ( endDrop() ) {
                        if ( notify != null ) {
                            saveLayout(curLayout);
                            notify.onChangedLayout( 5, oldLayout, curLayout);
                        }
                    }
                } else if ( touchMode == TouchMode.SourceMove ) {
                    // The up event is relayed so the frame can finish its source gesture before
                    // the source-only change is reported.
                    relayTouchEvent(view, event, onlyMove);
                    if (notify != null) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(11, sourceOnly, curLayout);
                    }
                } else if ( touchMode == TouchMode.FrameMove) {
                    saveLayout(curLayout);
                    if ( notify != null ) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(10, oldLayout, curLayout);
                    }
                }
                touchMode = TouchMode.None;
                moveToGuideLines = null;
                marginReset();
                break;
            // A lifted second finger is relayed, then onlyMove is set so the remaining finger only
            // moves the source.
            case MotionEvent.ACTION_POINTER_UP:
                if ( config.layout.onTouchSourceEditOnLayout ) {
                    relayTouchEvent(view, event, onlyMove);
                    onlyMove = true;
                }
                return false;
            // A second finger switches straight to SourceMove with onlyMove cleared, so relayed
            // events can carry multi-finger gestures. The pending long press is cancelled.
            case MotionEvent.ACTION_POINTER_DOWN:
                if ( config.layout.onTouchSourceEditOnLayout ) {
                    if (mHasPerformedLongPress == false) {
                        Log.d(LOG_TAG, "ACTION_MOVE performLongClick cancel2");
                        if (!config.view.touchLongClickIgnore)
                            removeLongPressCallback();
                    }
                    onlyMove = false;
                    touchMode = TouchMode.SourceMove;
                    relayTouchEvent(view, event, onlyMove);
                }
                return false;
            // Cancel and unhandled actions are not consumed.
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }

        return true;
    }


    /**
     * Splits frame once so it separates the target centers it contains, and returns whether a
     * frame was added. Example: centers (0.25,0.5) and (0.75,0.5) give a box centered at (0.5,0.5)
     * with needW 0.25 and needH 0, so the frame is split vertically at x = 0.5.
     */
    private boolean makeFrameLayout(PointF[] centerPoint, BasicFrame frame) {
        ArrayList<PointF> centerPointExist = new ArrayList<>();

        float minX = 1, minY =1;
        float maxX = 0, maxY =0;

        for (int i = 0 ; i<centerPoint.length; i++ ) {
            if ( frame.hit(centerPoint[i].x, centerPoint[i].y) ) {
                PointF p = new PointF();

                p.x = centerPoint[i].x;
                p.y = centerPoint[i].y;

                // Coordinates above 1 are treated as layer pixels and normalized.
                if ( p.x > 1.0f || p.y > 1.0f ) {
                    p.x /= config.layout.layerWidth;
                    p.y /= config.layout.layerHeight;
                }

                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
                centerPointExist.add(p);
            }
        }

        // A frame holding zero or one target center needs no split.
        if ( centerPointExist.size() <= 1 )
            return false;

        RectF findZone = new RectF(minX, minY, maxX, maxY);
        RectF zone;
        float needW =1, needH=1;

        // needW and needH become the smallest distance of any center from the box center on each
        // axis. The split runs across the axis where the centers lie further from the middle.
        for ( PointF p : centerPointExist ) {
            needW = Math.min(needW, Math.abs(findZone.centerX()-p.x));
            needH = Math.min(needH, Math.abs(findZone.centerY()-p.y));
        }

        if ( needW > needH  ) {
            zone = frame.split(findZone.centerX(), findZone.top, findZone.centerX(), findZone.bottom);
        } else {
            zone = frame.split(findZone.left, findZone.centerY(), findZone.right, findZone.centerY());
        }

        if ( zone == null )
            return false;

        // The new part gets the parent's color, so addFrame gives it white or the next palette
        // entry.
        addFrame(zone, frame.ARGBColor);

        return true;
    }

    /**
     * Reproduces another layout's frame count by repeated splitting. The centers of its frames are
     * the targets, and in each round every current frame holding two or more centers is split. It
     * stops when counts match or after as many rounds as there are centers. A layout with one
     * frame needs no split.
     */
    private void makeFrameLayout(CollageLayout cl) {
        int centerPointCount = cl.getFrameCount();

        if ( centerPointCount == 1 ) {
            return;
        }

        PointF[] centerPoint = new PointF[centerPointCount];

        // layout 을 무시하고 frame 만을 고려한다.
        for ( int i = 0 ; i < centerPointCount ; i++ ) {
            // Only frame positions are used; the other layout's style is ignored.
            PointF p = new PointF();
            p.x = cl.getFrame(i).getPosition().centerX();
            p.y = cl.getFrame(i).getPosition().centerY();

            if ( p.x > 1.0f || p.y > 1.0f ) {
                p.x /= config.layout.layerWidth;
                p.y /= config.layout.layerHeight;
            }
            centerPoint[i] = p;
        }

        for (int i = 0; i < centerPointCount; i++) {
            // addFrame appends to frames during the round. Iterating a copy avoids a
            // ConcurrentModificationException and limits each round to the frames that existed at
            // its start.
            List<BasicFrame> tempFrames = new ArrayList<>();

            Log.d(LOG_TAG, "makeFrameLayout count =" + centerPointCount + ", size="+frames.size());

            if ( centerPointCount == frames.size() )
                break;

            for (BasicFrame frame : frames) {
                tempFrames.add(frame);
            }

            for (BasicFrame frame : tempFrames) {
                makeFrameLayout(centerPoint, frame);
            }
        }
    }

    /**
     * Converts another layout into this frame style. It resets to one frame, splits to match the
     * frame count, copies the background, then places the other layout's sources in frame order
     * and copies each frame's adjustments. Returns false, with nothing changed, when the other
     * layout has no frames.
     */
    @Override
    public boolean changeStyleLayout(CollageLayout collage) {
        int collageSize = collage.getFrameCount();
        if (collageSize == 0)
            return false;

        // clear also resets enableAddSourceNFrame, and addSource_internal below may still split
        // frames if there are more sources than frames.
        clear();

        makeFrameLayout(collage);
        setBackGroundSource(collage.getBackGroundSource());

        for ( int i =0 ; i < collageSize ; i++ ) {
            // A failed placement returns 0. When no frame has that id the lookup yields null and
            // the entry is skipped.
            BasicFrame f = getFrame(addSource_internal(collage.getFrame(i).getSource()));
            if ( f == null )
                continue;

            f.setLut(collage.getFrame(i).getLut());
            f.setBGColor(collage.getFrame(i).getBGColor());
            f.setBrightness(collage.getFrame(i).getBrightness());
            f.setContrast(collage.getFrame(i).getContrast());
            f.setSaturation(collage.getFrame(i).getSaturation());
            f.flipVertical(collage.getFrame(i).isFlipVertical());
            f.flipHorizontal(collage.getFrame(i).isFlipHorizontal());
        }

        return true;
    }
    
    /**
     * Appends the sources of non-empty frames in frame order without clearing the list first. A
     * null list is ignored.
     */
    @Override
    public void getSources(List<Source> sources) {
        if ( sources == null ) return;
        
        for ( BasicFrame bf : frames) {
            if ( bf.getSource() != null ) {
                sources.add(bf.getSource());
            }
        }
    }

    /**
     * Existing frames get the listener here. Frames built later receive notify through their
     * constructor.
     */
    @Override
    public void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener notifyCollageLayoutListener) {
        notify = notifyCollageLayoutListener;
        for (BasicFrame frame : frames ) {
            frame.setOnNotifyCollageLayoutListener(notify);
        }
    }


    /**
     * Returns the live rectangle that moveTo rebuilds, not a copy.
     */
    public RectF getMoveToMargin() {
        return moveToMargin;
    }

    /**
     * The current move margin converted to view pixels, as a new object.
     */
    public RectF getMoveToMarginViewPoint() {
        return new RectF(moveToMargin.left * viewWidth,
                moveToMargin.top * viewHeight,
                moveToMargin.right * viewWidth,
                moveToMargin.bottom * viewHeight);
    }

    /**
     * Merges the two frames whose border lines lie within 0.05 of the touch point. Only the first
     * two line hits in list order count, and they merge only when their widths or their heights
     * are exactly equal. The second frame is merged into the first and removed; it is returned
     * with its source still attached so the caller can report it. Returns null otherwise.
     */
    public BasicFrame removeLine(float x, float y) {
        float gx, gy;
        int count = 0;
        BasicFrame[] fs = new BasicFrame[2];
        int result = 0;

        gx = x / viewWidth;
        gy = y / viewHeight;

        for (BasicFrame f : frames) {

            result = f.hitDetail(gx,gy,0.05f);
            if ( RectPosition.isLine(result) ) {
                fs[count] = f;
                if (++count == 2)
                    break;
            }
        }

        // Zero or one nearby line is not a shared border, so nothing is merged.
        if ( count != 2 ) {
            Log.d(LOG_TAG, "removeLine find linecount=" + count);
            return null;
        }

        // 동일 넓이, 높이의 Frame 만 merge 한다.
        if (fs[0].getPosition().width() == fs[1].getPosition().width() ||
                fs[0].getPosition().height() == fs[1].getPosition().height()) {
            // The first frame absorbs the second's area, and the second leaves the list.
            fs[0].merge(fs[1]);
            frames.remove(fs[1]);
        } else {
            return null;
        }

        return fs[1];
    }

    /**
     * Splits a frame along the drag from the down point to the up point, given in view pixels. The
     * frame under the midpoint is the one split. Returns why no frame was added: the limit was
     * reached, no frame lies under the start or midpoint, the frame already has a source, or the
     * frame is too small. Example: with a 1000x1000 view, a drag from (100,500) to (900,510)
     * samples (0.1,0.5), (0.5,0.505) and (0.9,0.51).
     */
    public CollageErrorCode makeFrame(float downX, float downY, float upX, float upY) {
        RectF newFrame = null;

        // Up 먼저 하나를 찾는다.
        BasicFrame downFrame, midFrame, upFrame = null;

        // Checked before any hit testing, so a full layout fails with NoMoreCreateFrame.
        if ( frames.size() == MaxFrameCount )
            return CollageErrorCode.NoMoreCreateFrame;

        float startX = downX / (float)viewWidth;
        float startY = downY / (float)viewHeight;
        float endX = upX / (float)viewWidth;
        float endY = upY / (float)viewHeight;

        // The midpoint is sampled so the split targets the frame the line mostly crosses, not just
        // its end frames.
        float midX = (upX + downX) * 0.5f / (float)viewWidth;
        float midY = (upY + downY) * 0.5f / (float)viewHeight;

        downFrame = midFrame = upFrame = null;

        // Each sample keeps the first frame in list order that contains it, and the scan stops
        // once all three are found.
        for (BasicFrame frame : frames) {
            if ( downFrame == null) {
                if (frame.hit(startX, startY)) {
                    downFrame = frame;
                }
            }

            if ( midFrame == null ) {
                if (frame.hit(midX, midY)) {
                    midFrame = frame;
                }
            }

            if ( upFrame == null ) {
                if (frame.hit(endX, endY)) {
                    upFrame = frame;
                }
            }

            if ( downFrame != null && midFrame != null && upFrame != null )
                break;
        }

        // When the start point hits no frame, the midpoint frame takes its place. No frame under
        // either point yields NoCreateFrameForNoBase.
        downFrame = downFrame == null ? midFrame : downFrame;
        if ( downFrame == null ) {
            return CollageErrorCode.NoCreateFrameForNoBase;
        }

        midFrame = downFrame == midFrame ? downFrame : midFrame;
        if ( midFrame == null ) {
            return CollageErrorCode.NoCreateFrameForNoBase;
        }

        // Frames that already show a source are never split.
        if ( midFrame.getSource() != null ) {
            return CollageErrorCode.NoCreateFrameForSource;
        }

        // split works in normalized coordinates and returns the new part, or null when it would be
        // too small.
        newFrame = midFrame.split(startX, startY, endX, endY);

        if ( newFrame != null ) {
            addFrame(newFrame, midFrame.ARGBColor);
            return CollageErrorCode.Ok;
        }

        return CollageErrorCode.NoCreateFrameForSmallSize;
    }

    /**
     * Splits the largest frame by area at 0.35 and adds the new part. On equal areas the first
     * frame wins because the comparison is strict. Returns false at MaxFrameCount or when the
     * split fails. At least one frame must exist.
     */
    public boolean createRandomFrame() {
        BasicFrame fw = null;
        float selectAreaSize = 0;
        if ( frames.size() == MaxFrameCount )
            return false;
        for (BasicFrame f : frames) {
            float size = f.getPosition().width()*f.getPosition().height();
            if ( selectAreaSize < size ) {
                selectAreaSize = size;
                fw = f;
            }
        }

        RectF newFrame = fw.split(0.35f);

        if ( newFrame != null ) {
            // addFrame returns the new frame's id, and 0 counts as failure.
            return (addFrame(newFrame, fw.ARGBColor) != 0);
        }

        return false;
    }


    /**
     * Draws the whole layout under m_drawLock and returns the screen mode the view should use.
     * Edit mode draws only the focused frame's editor. Drag-and-drop darkens frames not under the
     * drag point and draws the dragged image on top. Otherwise every frame is drawn, then the
     * focus outline and, if enabled, the split line.
     */
    @Override
    public int OnLayerRenderer(LayerRenderer layerRenderer) {
        float normalDragX = 0, normalDragY =0;

        synchronized (m_drawLock)
        {
            // The drag point is normalized here for the per-frame hit tests below.
            normalDragX = moveDragViewX / (float)viewWidth;
            normalDragY = moveDragViewY / (float)viewHeight;

            if ( editMode ) {
                getFocusedFrame().OnDrawEditModeLayerRenderer(layerRenderer);
                return CollageView.kScreenMode_FrameEditView;
            }

            // During a frame move with no background source, the layer is filled gray behind the
            // frames.
            if ( touchMode == TouchMode.FrameMove && getBackGroundSource() == null) {
                layerRenderer.fillRect(Color.GRAY, 0,0, getLayerWidth(), getLayerHeight());
            }

            Rect focusFrameRealPosition = new Rect(0,0,0,0);
            // Frames are copied first so the draw loop iterates a separate list.
            renderList.clear();
            renderList.addAll(frames);

            for (BasicFrame frame : renderList) {
                Log.d(LOG_TAG, "frame("+frame.getId()+") draw.");
                // The dragged frame is flagged, the frame under the drag point keeps normal
                // brightness, and all others are darkened.
                if ( dragAndDrop ) {
                    if ( focusedFrameId == frame.getId() ) {
                        frame.setDragAndDrop(true);
                    } else if ( frame.hit(normalDragX, normalDragY)) {
                        frame.setDarkness(false);
                    } else {
                        frame.setDarkness(true);
                    }
                } else {
                    frame.setDragAndDrop(false);
                    frame.setDarkness(false);
                }

                // The focused frame's pixel rectangle is collected during the loop for the outline
                // drawn after it.
                if ( focusedFrameId == frame.getId() ) {
                    frame.getRealPosition(focusFrameRealPosition);
                }

                // Shadows are turned off while frames move or a source is dragged.
                if ( touchMode == TouchMode.FrameMove || touchMode == TouchMode.SourceDragAndDrop  )
                    frame.shadow = false;
                else
                    frame.shadow = true;

                frame.OnDrawLayerRenderer(layerRenderer);
            }

            // In drag mode the dragged image is drawn last so it sits above every frame, and no
            // focus outline is drawn.
            if ( dragAndDrop) {
                getFocusedFrame().OnDragDrawLayerRenderer(layerRenderer, normalDragX, normalDragY);
                return CollageView.kScreenMode_SourceDragAndDrop;
            }

            // An empty rectangle means the focused frame was not found or has no size, so no
            // outline is drawn.
            if ( focusFrameRealPosition.width() > 0 && focusFrameRealPosition.height() > 0) {
                boolean drawFocusFrame = drawFocusLine;
                boolean l = false, r= false, t= false, b= false;
                int color = config.view.focusColor;

                // Exact equality means only the FrameMove flag is set. In that case every inner
                // edge of the focused frame, meaning those not on the layer border, is outlined in
                // the inverted color. Example: focusColor 0xFF00FF00 becomes argb(255,255,0,255).
                if ( touchEventFlags == kTouchEventMode_FrameMove && config.layout.onTouchFrameMove ) {
                    l = focusFrameRealPosition.left > 0;
                    t = focusFrameRealPosition.top > 0;
                    r = focusFrameRealPosition.right < config.layout.layerWidth;
                    b = focusFrameRealPosition.bottom < config.layout.layerHeight;
                    color = Color.argb(Color.alpha(config.view.focusColor),
                            255 - Color.red(config.view.focusColor),
                            255 - Color.green(config.view.focusColor),
                            255 - Color.blue(config.view.focusColor));
                    drawFocusFrame = true;
                }

                // Capture mode hides the focus outline so it does not appear in captured output.
                if ( captureMode ) {
                    drawFocusFrame = false;
                }

                // The focused edge or corner always has its sides drawn, on top of any inner edges
                // chosen above.
                if ( drawFocusFrame) {
                    switch (focusedElement) {
                        case RectPosition.TopLine:
                            t = true;
                            break;
                        case RectPosition.LeftLine:
                            l = true;
                            break;
                        case RectPosition.BottomLine:
                            b = true;
                            break;
                        case RectPosition.RightLine:
                            r = true;
                            break;
                        case RectPosition.LeftTop:
                            l = true;
                            t = true;
                            break;
                        case RectPosition.LeftBottom:
                            l = true;
                            b = true;
                            break;
                        case RectPosition.RightBottom:
                            b = true;
                            r = true;
                            break;
                        case RectPosition.RightTop:
                            t = true;
                            r = true;
                            break;
                    }

                    // The outline width is the configured width, capped at 10.
                    int width = config.view.focusWidth < 10 ? config.view.focusWidth : 10;
                    LayerDrawUtils.getInstance().drawRectOutLine(layerRenderer, focusFrameRealPosition, color, width, l,t,r,b);

                }
            }

            drawSplitLine(layerRenderer);

            return CollageView.kScreenMode_CollageView;
        }
    }

    /**
     * Draws a scaled-up copy onto a Canvas. The background comes from the cropped background
     * source, or from a solid bgColor when that is nonzero. The frames are then drawn into the
     * largest area of the canvas with the layer's aspect ratio.
     */
    @Override
    public void drawScaleUp(Canvas canvas) {
        if ( bgSource != null ) {
            Rect crop = new Rect();

            getBackgroundCrop(crop);
            bgSource.drawImage(canvas, crop);

        } else if ( config.view.bgColor != 0 ){
            Paint bgPaint = new Paint();
            bgPaint.setColor(config.view.bgColor);
            canvas.drawRect(0,0, canvas.getWidth(), canvas.getHeight(), bgPaint);
        }

        Rect local = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
        // shrinkToAspect shrinks local to the layer aspect, so frames keep their proportions on
        // canvases of any shape.
        float restoreAspect = (float)config.layout.layerWidth / (float)config.layout.layerHeight;
        shrinkToAspect(local, restoreAspect);

        for (BasicFrame frame : frames) {
            frame.drawForUpScaled(canvas, local);
        }
    }


    /**
     * Draws a thumbnail. The background bitmap is requested at canvas size with a budget of width
     * times height times 4 bytes, that is 4 bytes per pixel. The crop is taken against the size
     * actually returned.
     */
    @Override
    public void onDrawThumbnail(Canvas canvas, boolean select) {
        if ( bgSource != null ) {

            Bitmap bm = bgSource.getImage(canvas.getWidth(),canvas.getHeight(), canvas.getWidth()*canvas.getHeight()*4 );
            if ( bm != null ) {
                Rect crop = new Rect();

                getBackgroundCrop(crop, bm.getWidth(), bm.getHeight());
                RectF clientPosition = new RectF(0,0,canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(bm,crop, clientPosition, null);
            }

        } else if ( config.view.bgColor != 0 ){
            Paint bgPaint = new Paint();
            bgPaint.setColor(config.view.bgColor);
            canvas.drawRect(0,0, canvas.getWidth(), canvas.getHeight(), bgPaint);
        }

        Rect local = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
        float restoreAspect = (float)config.layout.layerWidth / (float)config.layout.layerHeight;
        shrinkToAspect(local, restoreAspect);

        for (BasicFrame frame : frames) {
            frame.drawForThumbnail(canvas, local, select);
        }
    }


    /**
     * Canvas drawing path: it draws each frame with drag and darkness flags, a white dot of radius
     * 30 at the focused frame's center, the move margin outline, and the dragged image last.
     */
    protected void onDraw(Canvas canvas) {
        // Scales from layer coordinates to view pixels for the margin outline.
        float viewScaleX = (float)viewWidth / (float)config.layout.layerWidth;
        float viewScaleY = (float)viewHeight / (float)config.layout.layerHeight;

        for (BasicFrame frame : frames) {
            // Here the drag point is passed to hit in layer pixels.
            if (dragAndDrop) {
                if (focusedFrameId == frame.getId()) {
                    frame.setDragAndDrop(true);
                } else if (frame.hit(config.layout.layerWidth * moveDragViewX / viewWidth,
                        config.layout.layerHeight * moveDragViewY / viewHeight)) {
                    frame.setDarkness(false);
                } else {
                    frame.setDarkness(true);
                }
            } else {
                frame.setDragAndDrop(false);
                frame.setDarkness(false);
            }

            frame.OnDraw(canvas);


            if ( focusedFrameId == frame.getId() ) {
                RectF real = getViewPosition(frame);
                Paint p = new Paint();
                p.setColor(Color.WHITE);
                canvas.drawCircle(real.centerX(), real.centerY(), 30, p);
            }
        }

        // After marginReset, right is 1.0, so the outline is drawn in that state as well.
        if ( moveToMargin.right != 16777215.0f ) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.BLACK);

            canvas.drawRect(moveToMargin.left * viewScaleX, moveToMargin.top * viewScaleY, moveToMargin.right * viewScaleX, moveToMargin.bottom * viewScaleY, p);
        }

        if ( dragAndDrop ) {
            getFocusedFrame().OnDragDraw(canvas,moveDragViewX, moveDragViewY);
        }
    }

    /**
     * Ends drag-and-drop. The flag is cleared first so rendering stops drawing the drag. The
     * focused frame is swapped with the frame under the drop point, given in view pixels. Returns
     * false when either frame is missing, otherwise the swap result.
     */
    protected boolean endDrop() {
        dragAndDrop = false;

        final BasicFrame frameStart = getFocusedFrame();
        final BasicFrame frameEnd = getFrame(moveDragViewX, moveDragViewY);

        if ( frameStart != null && frameEnd != null )
            return frameStart.swap(frameEnd);

        return false;
    }

    /**
     * Forwards the event to the focused frame. In edit mode a false result ends editing.
     */
    public boolean relayTouchEvent(View v, MotionEvent event, boolean onlyMove) {
        return getFocusedFrame().onTouch(v, event, onlyMove);
    }

    /**
     * Builds the save record: the layout style plus one entry per frame, in list order.
     */
    @Override
    public SaveDataFormat.CollageLayoutOf getSaveData() {
        SaveDataFormat.CollageLayoutOf saveData = new SaveDataFormat.CollageLayoutOf();

        saveData.frameOfList = new ArrayList<>();
        saveData.style = style;

        for (BasicFrame frame : frames) {
            saveData.frameOfList.add(frame.getSaveData());
        }

        for (BasicFrame frame : frames) {
            frame.getSource();
        }

        return saveData;
    }

    /**
     * Rebuilds frames from saved positions and colors while keeping the current sources. Sources
     * are collected in frame order and handed to the new frames one each, so extra sources are
     * dropped and extra frames stay empty. Example: old sources A and C with 4 saved frames give
     * A, C, empty, empty. Auto frame creation is disabled afterwards.
     */
    @Override
    public void loadData(SaveDataFormat saveDataFormat) {
        int indexSource =0;
        List<Source> sourceList = new ArrayList<>();

        // Sources are gathered before frames is cleared, otherwise they would be lost.
        for ( BasicFrame f : frames ) {
            if ( f.getSource() != null ) {
                sourceList.add(f.getSource());
            }
        }

        marginReset();
        frames.clear();
        focusedElement=0;
        selectColor = 0;

        // Config is replaced before the frames are built, so the new frames use the saved config.
        config = saveDataFormat.config;
        enableAddSourceNFrame = false;

        for (SaveDataFormat.FrameOf frame : saveDataFormat.collageLayoutOf.frameOfList) {
            RectF position = new RectF(frame.left, frame.top, frame.right, frame.bottom);

            frames.add(new BasicFrame(position, config, frame.ARGBColor, notify));
            // Frames are sized with the current layer and view sizes, before the constructors call
            // setViewSize.
            frames.get(frames.size()-1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);

            if ( sourceList.size() > indexSource ) {
                frames.get(frames.size()-1).setSource(sourceList.get(indexSource++));
            }
        }
    }

    /**
     * Applies a LayoutFormat to this frame layout. Other styles are ignored. A source-state
     * command only updates transforms and adjustments of frames found by id. A full layout syncs
     * frames by id: frames missing from the format are removed, matching ones are moved and
     * recolored, and new ones are added. Each frame's source is matched by path among the sources
     * held before. Finally, layout-wide values are copied into config.
     */
    @Override
    public void loadLayout(LayoutFormat layoutFormat) {

        if ( layoutFormat.style != kStyle_Frame )
            return;

        // 기존 frame 의 transform 및 color 설정만 갱신한다.
        if ( layoutFormat.command == LayoutFormat.kCommand_SourceState ) {
            // Unknown ids are skipped, and frame positions and sources are left as they are.
            for (LayoutFormat.FrameFormat info : layoutFormat.frameOfList) {
                BasicFrame f = getFrame(info.id);
                if ( f != null ) {

                    f.translateX = info.translateX;
                    f.translateY = info.translateY;
                    f.rotateDegree = info.rotateDegree;
                    f.scaleX = info.scaleX;
                    f.scaleY = info.scaleY;
                    f.mFlipMode = info.mFlipMode;
                    f.setContrast(info.mContrast);
                    f.setSaturation(info.mSaturation);
                    f.setBrightness(info.mBrightness);
                    f.setLut(info.lutId);
                }
            }

            return;
        }

        // load 된 layout 정보를 통해서 기존 frame 중에 삭제가 되어야 할 파일을 우선 remove.

        List<Source> remainSource = new ArrayList<>();

        // Sources held before the sync, available for matching by path.
        getSources(remainSource);

        List<BasicFrame> willRemove = new ArrayList<>();

        // A frame is kept only when its id appears in the format. The removals happen after the
        // scan so frames is not changed while it is iterated.
        for( BasicFrame frame : frames ) {
            boolean bFind = false;
            for ( LayoutFormat.FrameFormat info : layoutFormat.frameOfList ) {
                if ( info.id == frame.Id ) {
                    bFind = true;
                    break;
                }
            }
            if ( !bFind ) {
                Log.d(LOG_TAG,"loadLayout() remove id="+frame.getId());
                willRemove.add(frame);
            }
        }

        if ( willRemove.size() > 0 ) {

            for ( BasicFrame f : willRemove ) {
                frames.remove(f);
            }

        }

        Log.d(LOG_TAG, "loadLayout() source find start");

        boolean sourceNeedFind = true; // >> 최초의 경우에만 true, 각 frame 의 설정시 오버라이드 적용.

        // Any pending move margin and focused element are cleared, since edge positions change
        // below.
        marginReset();

        focusedElement=0;

        for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList ) {
            // frame 에 source 가 설정되었었다면
            // layoutFormat 에 설정된 sourcePath 와 frame source 의 값이 같아야한다.
            BasicFrame findFrame = getFrame(frameFormat.id);

            if ( findFrame != null ) {
                Log.d(LOG_TAG, "loadLayout() find frame!!");
                // Existing frames take the saved normalized position and color directly.
                findFrame.position.set(frameFormat.left, frameFormat.top, frameFormat.right, frameFormat.bottom);

                Log.d(LOG_TAG, "loadLayout() frame position=" + findFrame.position.toShortString());
                findFrame.ARGBColor = frameFormat.ARGBColor;

                // A frame with a source keeps it when paths match, switches to a held source with
                // the saved path, or is cleared when the format has no path.
                if (findFrame.source != null ) {
                    if (frameFormat.sourcePath != null) {
                        if (findFrame.source.getPath().compareTo(frameFormat.sourcePath) != 0) {
                            for (Source s: remainSource ) {
                                if (s.getPath().compareTo(frameFormat.sourcePath) == 0) {
                                    findFrame.setSource(s);
                                    sourceNeedFind = false;
                                    break;
                                }
                            }
                        } else
                            sourceNeedFind = false;
                    } else {
                        findFrame.setSource(null);
                        sourceNeedFind = false;
                    }
                } else {
                    // An empty frame takes a held source whose path matches the saved one.
                    if ( frameFormat.sourcePath != null ) {
                        for (Source s: remainSource ) {
                            if ( s.getPath().compareTo(frameFormat.sourcePath) == 0 ) {
                                findFrame.setSource(s);
                                sourceNeedFind = false;
                                break;
                            }
                        }
                    } else {
                        sourceNeedFind = false;
                    }
                }
            } else {
                Log.d(LOG_TAG, "loadLayout() add new frame!");

                RectF position = new RectF(frameFormat.left, frameFormat.top, frameFormat.right, frameFormat.bottom);

                // New frames keep the saved color as given, and the palette index does not move.
                frames.add(new BasicFrame(position, config, frameFormat.ARGBColor, notify));
                frames.get(frames.size() - 1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);

                findFrame = frames.get(frames.size() - 1);
                if ( frameFormat.sourcePath == null )
                    sourceNeedFind = false;
            }

            // When no held source matched, a new source is created from the saved path.
            if ( frameFormat.sourcePath != null && sourceNeedFind ) {
                findFrame.setSource(Source.createSourceFactory(frameFormat.sourcePath));
            }

            // Transforms and color adjustments are applied to every frame in the format, existing
            // or new.
            findFrame.translateX = frameFormat.translateX;
            findFrame.translateY = frameFormat.translateY;
            findFrame.rotateDegree = frameFormat.rotateDegree;
            findFrame.scaleX = frameFormat.scaleX;
            findFrame.scaleY = frameFormat.scaleY;
            findFrame.mFlipMode = frameFormat.mFlipMode;
            findFrame.setContrast(frameFormat.mContrast);
            findFrame.setSaturation(frameFormat.mSaturation);
            findFrame.setBrightness(frameFormat.mBrightness);
            findFrame.setLut(frameFormat.lutId);
        }

        // These values go into the shared config object, so every frame using it sees them.
        config.frame.cornerRound = layoutFormat.cornerRound;
        config.frame.frameMargin = layoutFormat.frameMargin;
        config.frame.minWidth = layoutFormat.minWidth;
        config.frame.minHeight = layoutFormat.minHeight;
        config.frame.enableOutShadow = layoutFormat.enableOutShadow;
        config.frame.colorOutShadow = layoutFormat.colorOutShadow;
        config.layout.layerWidth = layoutFormat.layerWidth;
        config.layout.layerHeight = layoutFormat.layerHeight;
        config.view.bgColor = layoutFormat.bgColor;

        Log.d(LOG_TAG,"loadLayout w="+layoutFormat.layerWidth);
    }

    /**
     * Sets the config's minimum frame size from the smallest frame at the current layer size,
     * capped at the defaults. Example: a 1000-wide layer whose narrowest frame is 0.1 gives 100,
     * which becomes minWidth if the default is larger. With no frames the minimum stays 9000, so
     * the defaults are used.
     */
    private void aspectConfigChange() {
        int minWidth = 9000, minHeight = 9000;
        for ( BasicFrame f : frames ) {
            int w = (int) ((f.getPosition().width()*config.layout.layerWidth));
            int h = (int) ((f.getPosition().height()*config.layout.layerHeight));
            if ( minWidth > w ) minWidth = w;
            if ( minHeight > h ) minHeight = h;
        }

        // config 내부 값을 수정한다.
        if ( minWidth < Config.Default.minWidth )
            config.frame.minWidth = minWidth;
        else
            config.frame.minWidth = Config.Default.minWidth;

        if ( minHeight < Config.Default.minHeight )
            config.frame.minHeight = minHeight;
        else
            config.frame.minHeight = Config.Default.minHeight;
    }

    /**
     * Checks whether every frame would stay large enough if the layer were reshaped to ratio with
     * aspect as its longer side. For ratio 1 or more the width is aspect and the height is aspect
     * divided by ratio. For smaller ratios the height is aspect and the width is aspect times
     * ratio, truncated. Example: aspect 1920 and ratio 0.5625 give a 1080x1920 layer, so a frame
     * 0.25 wide becomes 270 pixels.
     */
    @Override
    public boolean enableResize(float ratio, float aspect) {
        float layerW, layerH;
        layerW = aspect;
        layerH = aspect/ratio;

        if ( ratio < 1.0f ) {
            layerH = (int)aspect;
            layerW = (int)(aspect * ratio);
        }

        // With auto resize, minWidth and minHeight are recalculated later, so only twice the frame
        // margin must fit.
        if ( config.layout.autoResizeAspectRatio ) {
            int minWidth = 9000, minHeight = 9000;
            for (BasicFrame f : frames) {
                int w = (int) ((f.getPosition().width() * layerW));
                int h = (int) ((f.getPosition().height() * layerH));
                if (minWidth > w) minWidth = w;
                if (minHeight > h) minHeight = h;
            }

            // 최소 frame 크기가 frameMargin 의 두 배 이하가 되면 해당 ratio 는 지원하지 않는다.
            if (minWidth <= (config.frame.frameMargin * 2) || minHeight <= (config.frame.frameMargin * 2)) {
                return false;
            }
            return true;

        }

        // Without auto resize, each frame must exceed the configured minimum width and height in
        // layer pixels.
        for ( BasicFrame f : frames ) {
            if ( f.getPosition().width() * layerW <= config.frame.minWidth || f.getPosition().height() * layerH <= config.frame.minHeight )
                return false;
        }


        return true;
    }


    /**
     * Builds a closed rounded-rectangle path in pixels for a normalized position. The rectangle is
     * inset by margin, and margin and radius are scaled by scale and truncated. Example: width
     * 1000, left 0.1, margin 10 and scale 0.5 give m = 5 and a left edge at 105.
     */
    private static Path getRoundPath(int width, int height, RectF position, int round, int margin, float scale) {
        Path path = new Path();
        int left, right, top, bottom, r, m;

        r = (int) (round * scale);
        m = (int)(margin * scale);

        left = (int) (position.left * width) + m;
        top = (int) (position.top * height) + m;
        right = (int) (position.right * width) - m;
        bottom = (int) (position.bottom * height) - m;

        // The path starts on the left side above the bottom-left corner and goes clockwise. Each
        // corner is a cubic curve with both control points at the sharp corner.
        path.moveTo(left, bottom - r);
        path.lineTo(left, top + r);

        path.cubicTo(left, top + r, left, top, left + r, top);
        path.lineTo(right - r, top);
        path.cubicTo(right - r, top, right, top, right, top + r);
        path.lineTo(right, bottom - r);
        path.cubicTo(right, bottom - r, right, bottom, right - r, bottom);
        path.lineTo(left + r, bottom);
        path.cubicTo(left + r, bottom, left, bottom, left, bottom - r);

        return path;
    }


    /**
     * Draws a LayoutFormat onto a canvas without an instance, inside the largest area with the
     * layer's aspect ratio. Sources from sourceList are matched to frames by order. level sets the
     * detail: at kDrawDetailLevel_FrameBgOverlayNAdjust and above, sources are sampled to layer
     * size, flipped and color-adjusted. Above 1, the saved rotation, scale and translation are
     * applied. Frames without a usable image are filled with their color.
     */
    public static void onDrawLayout(Canvas canvas, LayoutFormat layoutFormat, List<Source> sourceList, int level ) {

        Rect local = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
        float restoreAspect = (float)layoutFormat.layerWidth / (float)layoutFormat.layerHeight;
        shrinkToAspect(local, restoreAspect);

        // One Paint is shared by all frames, and its color is reset for each frame.
        Paint paint = new Paint();
        int index = 0;

        RectF framePosition = new RectF();

        for ( LayoutFormat.FrameFormat frame : layoutFormat.frameOfList ) {
            paint.setColor(frame.ARGBColor);

            framePosition.left = frame.left;
            framePosition.right = frame.right;
            framePosition.top = frame.top;
            framePosition.bottom = frame.bottom;

            // Converts layer pixels to local pixels. It scales both the margin and the corner
            // radius.
            float originViewScaleX = (float)local.width() / (float)layoutFormat.layerWidth;

            Source source = null;
            // Sources are consumed in order, so frames past the end of the list draw as color
            // fills.
            if ( sourceList != null && index < sourceList.size() ) {
                source = sourceList.get(index);
                index++;
            } else
                source = null;

            if ( source != null ) {

                int samplingWidth = canvas.getWidth();
                int samplingHeight = canvas.getHeight();

                if (level >= kDrawDetailLevel_FrameBgOverlayNAdjust) {
                    // The sampling factor shrinks the source toward a budget of layer width times
                    // height times 4 bytes. The sampled width is then scaled to the local area.
                    int sampling = BitmapUtils.getSamplingSize(source.originalWidth(), source.originalHeight(), layoutFormat.layerWidth, layoutFormat.layerHeight, layoutFormat.layerWidth * layoutFormat.layerHeight * 4);
                    int maxWidth = source.originalWidth() / sampling;
                    samplingWidth = (int)(maxWidth * originViewScaleX);
                }

                Bitmap sourceBitmap = source.getImage(samplingWidth, true);

                if ( sourceBitmap != null ) {

                    Bitmap frameBitmap = sourceBitmap;

                    // Bits 1 and 2 of mFlipMode are passed to flipBitmap as its two flip flags.
                    if ( level >= kDrawDetailLevel_FrameBgOverlayNAdjust )
                        frameBitmap = BitmapUtils.flipBitmap(sourceBitmap, ((frame.mFlipMode & 1) == 1), (frame.mFlipMode & 2) == 2);

                    float rotate = (float)source.orient() + 0;

                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();

                    // A 90 or 270 degree orientation swaps width and height for the fill-scale
                    // check.
                    if ( rotate == 90 || rotate == 270 ) {
                        height = sourceBitmap.getWidth();
                        width = sourceBitmap.getHeight();
                    }

                    // frame 보다 이미지가 작으면 frame 을 채우도록 확대한다.

                    float scaleMinimum = 1.0f; // default scale;

                    // The scale makes the image at least cover the frame on both axes. Example: a
                    // frame 0.5 of a 1000-pixel canvas is 500 pixels, so a 250-pixel-wide image
                    // needs 2.0, and the height check can only raise it.
                    if ( framePosition.width() * canvas.getWidth() > width )
                        scaleMinimum = framePosition.width() * canvas.getWidth() / (float)width;

                    if ( framePosition.height() * canvas.getHeight() > height )
                        scaleMinimum = Math.max(scaleMinimum, framePosition.height() * canvas.getHeight() / (float)height );

                    float translateX;
                    float translateY;

                    if ( level > 1 ) {
                        rotate = rotate + frame.rotateDegree;
                        // The saved rotation is added to the source orientation and wrapped once
                        // into range. A total of exactly 360 is kept.
                        if (rotate > 360)
                            rotate -= 360;
                        else if (rotate < 0)
                            rotate += 360;
                        // The saved scale is used only when it is larger than the fill scale.
                        if (scaleMinimum < frame.scaleX)
                            scaleMinimum = frame.scaleX;

                        translateX = frame.translateX;
                        translateY = frame.translateY;
                    } else {
                        translateX = translateY = 0;
                    }

                    if ( level >= kDrawDetailLevel_FrameBgOverlayNAdjust )
                        paint.setColorFilter(ColorFilterGenerator.adjustColor(frame.mBrightness, frame.mContrast, frame.mSaturation, 0));

                    // Corner rounds of 10 or more crop through the rounded path at full local size
                    // and draw at the local origin. Smaller rounds crop to the frame size and draw
                    // into the frame rectangle, inset by the scaled margin.
                    if (layoutFormat.cornerRound >= 10) {

                        canvas.drawBitmap(BitmapUtils.cropBitmap(frameBitmap, getRoundPath(local.width(), local.height(), framePosition, layoutFormat.cornerRound, layoutFormat.frameMargin, originViewScaleX),
                                local.width(), local.height(), (int)(translateX * local.width()), (int)(local.height()*translateY), (int)rotate, scaleMinimum ), local.left, local.top, paint);

                    } else {

                        canvas.drawBitmap(BitmapUtils.cropBitmap(frameBitmap, (int)(framePosition.width() * local.width()), (int)(framePosition.height() * local.height()),  (int)(translateX * local.width()), (int)(local.height()*translateY), (int)rotate, scaleMinimum ), null,
                                new Rect((int)(local.left + framePosition.left * local.width() + layoutFormat.frameMargin * originViewScaleX),
                                        (int)(local.top + framePosition.top * local.height() + layoutFormat.frameMargin * originViewScaleX),
                                        (int)(local.left + framePosition.right * local.width() - layoutFormat.frameMargin * originViewScaleX),
                                        (int)(local.top + framePosition.bottom * local.height() -layoutFormat.frameMargin * originViewScaleX)),
                                paint);
                    }

                }
                else {
                    // A source whose bitmap could not be loaded draws as a plain color fill.
                    canvas.drawRect(local.left + local.width() * framePosition.left + layoutFormat.frameMargin * originViewScaleX,  (local.top + local.height()*framePosition.top + layoutFormat.frameMargin* originViewScaleX), local.left + local.width()*framePosition.right -layoutFormat.frameMargin * originViewScaleX, local.top + local.height()*framePosition.bottom - layoutFormat.frameMargin * originViewScaleX, paint);
                }
            } else {
                // The float-coordinate Canvas.drawRoundRect used below needs API 21, so older
                // devices get square fills.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRect(local.left + local.width() * framePosition.left + layoutFormat.frameMargin * originViewScaleX,  (local.top + local.height()*framePosition.top + layoutFormat.frameMargin* originViewScaleX), local.left + local.width()*framePosition.right -layoutFormat.frameMargin * originViewScaleX, local.top + local.height()*framePosition.bottom - layoutFormat.frameMargin * originViewScaleX, paint);
                } else {
                    if (layoutFormat.cornerRound >= 10) {
                        canvas.drawRoundRect(local.left + local.width() * framePosition.left + layoutFormat.frameMargin * originViewScaleX,  (local.top + local.height()*framePosition.top + layoutFormat.frameMargin* originViewScaleX), local.left + local.width()*framePosition.right -layoutFormat.frameMargin * originViewScaleX, local.top + local.height()*framePosition.bottom - layoutFormat.frameMargin * originViewScaleX, layoutFormat.cornerRound * originViewScaleX, layoutFormat.cornerRound * originViewScaleX, paint);
                    } else {
                        canvas.drawRect(local.left + local.width() * framePosition.left + layoutFormat.frameMargin * originViewScaleX,  (local.top + local.height()*framePosition.top + layoutFormat.frameMargin* originViewScaleX), local.left + local.width()*framePosition.right -layoutFormat.frameMargin * originViewScaleX, local.top + local.height()*framePosition.bottom - layoutFormat.frameMargin * originViewScaleX, paint);
                    }
                }
            }
        }
    }

}
