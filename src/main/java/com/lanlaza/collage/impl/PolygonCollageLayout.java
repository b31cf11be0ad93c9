/*
 * Lays out a collage as polygon frames built on numbered corner points, and handles their drawing,
 * touch editing, saving and loading. polyPoints owns each point by id and addFrame hands the same
 * point objects to every frame that lists the id. Touches run as a small state machine in onTouch:
 * setFocus picks a point or a frame on down, moves then drag a point, pan a source or start a
 * drag-and-drop, and up reports the change through notify with before and after LayoutFormat
 * records. buildFrames and loadData rebuild both collections together from a record.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.RectPosition;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Collage layout of polygon frames that share their corner points (style 3). Points are kept in
 * 0..1 layer units; moving a shared point reshapes every frame that holds it. The list order of
 * frames is the draw order and the hit-test order.
 */
public class PolygonCollageLayout extends CollageLayout {
    static final String LOG_TAG = "PolygonCollageLayout";
    /**
     * Frames are added only through addFrame; every rebuild clears this list together with
     * polyPoints, so no frame keeps points from an earlier layout.
     */
    List<PolygonFrame> frames = new ArrayList<PolygonFrame>();
    /**
     * Points keyed by id; a frame that names an id missing here skips that corner in addFrame.
     */
    SparseArray<PolyPoint> polyPoints = new SparseArray<PolyPoint>();

    /**
     * The frame last focused; it receives relayed touches, is drawn in the frame editor and is the
     * drag source in endDrop.
     */
    PolygonFrame selectedFrame;
    /**
     * Set only when setFocus hits a point, and cleared at the start of every setFocus call.
     */
    PolyPoint selectedPoint;
    /**
     * View pixels of the last ACTION_DOWN, used for the touch-slop test and as the drag start
     * after a long press.
     */
    float downX, downY;
    /**
     * Result of setFocus on the last down: 0 for nothing, 1 for a frame, RectPosition.PolyPoint
     * for a point; reset to 0 on up.
     */
    int selectMode;
    TouchMode touchMode = TouchMode.None;

    public PolygonCollageLayout(Config config, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Polygon, config, viewWidth, viewHeight, notify);
        // A new layout starts as one frame over the whole layer, as the layout maker does.
        addPoint(1, 0, 0, true);
        addPoint(2, 1, 0, true);
        addPoint(3, 1, 1, true);
        addPoint(4, 0, 1, true);
        // Ids 1 to 4 run clockwise from the top left, which is the order the frame's corners are
        // joined in.
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 1; i <= 4; i++)
            ids.add(i);
        // The frame takes the first basic colour of the config, or opaque white when none is set;
        // id 0 keeps the groupId the frame was built with.
        addFrame(0, config.layout.basicColor != null && config.layout.basicColor.length > 0 ? config.layout.basicColor[0] : 0xffffffff, ids);
    }

    public PolygonCollageLayout(SaveDataFormat saveData, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Polygon, saveData.config, viewWidth, viewHeight, notify);
        // loadData rebuilds points, frames and the config, and only then is the saved layer size
        // passed on so the frames fit it.
        loadData(saveData);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, 1.f);
    }

    /**
     * Takes the points and frames drawn in the layout maker.
     */
    public PolygonCollageLayout(Config config, int viewWidth, int viewHeight, WebLayout webLayout) {
        // No listener is attached here; setOnNotifyCollageLayoutListener can add one later and
        // hands it to each frame as well.
        super(kStyle_Polygon, config, viewWidth, viewHeight, null);
        LayoutFormat layoutFormat = new LayoutFormat();
        // The web layout writes its points and frames into a fresh record, which buildFrames reads
        // without sources, so every frame starts empty.
        webLayout.saveLayout(layoutFormat);
        buildFrames(layoutFormat, null);
    }

    /**
     * A later point with the same id replaces the earlier one in the map, while frames already
     * built keep the old object.
     */
    private PolyPoint addPoint(int id, float x, float y, boolean fix) {
        PolyPoint p = new PolyPoint(id, x, y, fix);
        polyPoints.put(id, p);
        return p;
    }

    /**
     * Ids are resolved against polyPoints when the frame is made, so points must be added before
     * the frames that use them; an unknown id is dropped, leaving a polygon with one corner fewer.
     */
    private PolygonFrame addFrame(long id, int color, List<Integer> pointIds) {
        PolygonFrame frame = new PolygonFrame(config, color, notify);
        // A non-zero record id becomes the frame's groupId, narrowed from long to int; 0 means the
        // record had none.
        if (id != 0)
            frame.groupId = (int) id;
        for (Integer pid : pointIds) {
            PolyPoint p = polyPoints.get(pid);
            if (p != null)
                frame.addSubPoint(p);
        }
        frames.add(frame);
        return frame;
    }

    /**
     * Rebuilds points and frames from a record. A frame lists its point ids; a record read from
     * save data carries the resolved points in maskPoints instead. Sources are handed back by path,
     * from the given list or else from a new Source.
     */
    private void buildFrames(LayoutFormat layoutFormat, List<Source> sources) {
        // Points, frames and the selection are cleared together, so nothing focused can refer to a
        // frame from the old layout.
        frames.clear();
        polyPoints.clear();
        selectedFrame = null;
        selectedPoint = null;
        if (layoutFormat.polyPointOfList != null) {
            for (LayoutFormat.PolyPointFormat p : layoutFormat.polyPointOfList)
                addPoint(p.id, p.x, p.y, p.fixPoint);
        }
        if (layoutFormat.frameOfList == null)
            return;
        for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
            PolygonFrame frame = addFrame(frameFormat.id, frameFormat.ARGBColor, pointIds(frameFormat));
            // With no source list, as for layout-maker records, a frame keeps only its shape and
            // colour; transform and colour settings are applied only when sources are given.
            if (sources == null)
                continue;
            if (frameFormat.sourcePath != null) {
                Source found = null;
                // Matching is by path equality and the first match wins; the source is not taken
                // out of the list, so two frames naming one path get the same Source.
                for (Source source : sources) {
                    if (frameFormat.sourcePath.equals(source.getPath())) {
                        found = source;
                        break;
                    }
                }
                // A path with no match gets a new Source built from the path alone.
                frame.setSource(found != null ? found : Source.createSourceFactory(frameFormat.sourcePath));
            }
            applyFormat(frame, frameFormat);
        }
    }

    private static List<Integer> pointIds(LayoutFormat.FrameFormat frameFormat) {
        List<Integer> ids = new ArrayList<Integer>();
        // Prefers the explicit id list; a null or empty one falls back to the ids of maskPoints,
        // and with neither the result is empty. E.g. an empty list with maskPoints of ids 5, 6 and
        // 7 gives [5, 6, 7].
        if (frameFormat.polyPointIndexs != null && !frameFormat.polyPointIndexs.isEmpty()) {
            ids.addAll(frameFormat.polyPointIndexs);
        } else if (frameFormat.maskPoints != null) {
            for (LayoutFormat.PolyPointFormat p : frameFormat.maskPoints)
                ids.add(p.id);
        }
        return ids;
    }

    /**
     * Copies the transform and colour settings of a record onto a frame; its points and source are
     * left as they are.
     */
    private static void applyFormat(PolygonFrame frame, LayoutFormat.FrameFormat frameFormat) {
        frame.translateX = frameFormat.translateX;
        frame.translateY = frameFormat.translateY;
        frame.rotateDegree = frameFormat.rotateDegree;
        frame.scaleX = frameFormat.scaleX;
        frame.scaleY = frameFormat.scaleY;
        frame.mFlipMode = frameFormat.mFlipMode;
        frame.setContrast(frameFormat.mContrast);
        frame.setSaturation(frameFormat.mSaturation);
        frame.setBrightness(frameFormat.mBrightness);
        frame.setLut(frameFormat.lutId);
    }

    @Override
    public int OnLayerRenderer(LayerRenderer layerRenderer) {
        // The return value tells the view which screen to show: the frame editor while editing a
        // selected frame, drag-and-drop while a drag has a source frame, otherwise the collage.
        int iret = CollageView.kScreenMode_CollageView;
        if (editMode && selectedFrame != null) {
            selectedFrame.OnDrawEditModeLayerRenderer(layerRenderer);
            iret = CollageView.kScreenMode_FrameEditView;
        } else {
            // The drag position is turned into 0..1 view ratios, the units hit() takes; e.g. 300
            // on a 600-wide view is 0.5.
            float touchRatioX = moveDragViewX / viewWidth;
            float touchRatioY = moveDragViewY / viewHeight;
            for (PolygonFrame frame : frames) {
                // While dragging, every frame but the one under the pointer is darkened.
                if (dragAndDrop) {
                    // The frame the drag started from is flagged as the drag source instead of
                    // being darkened.
                    if (focusedFrameId == frame.getId()) {
                        frame.setDragAndDrop(true);
                    } else {
                        frame.setDarkness(!frame.hit(touchRatioX, touchRatioY));
                    }
                } else {
                    // Outside a drag both flags are reset on every frame, so none stays darkened
                    // after a drop.
                    frame.setDragAndDrop(false);
                    frame.setDarkness(false);
                }
                // In capture mode, empty frames are left out of the output.
                if (!captureMode || frame.source != null)
                    frame.OnDrawLayerRenderer(layerRenderer);
            }
            // The dragged image is drawn after every frame, so it lies on top, at the pointer.
            if (dragAndDrop && selectedFrame != null) {
                selectedFrame.OnDragDrawLayerRenderer(layerRenderer, touchRatioX, touchRatioY);
                iret = CollageView.kScreenMode_SourceDragAndDrop;
            }
        }
        return iret;
    }

    @Override
    public boolean addSource(long id, Source source) {
        // Replaces any source the frame already has; false only when no frame has that id.
        PolygonFrame frame = getFrame(id);
        if (frame == null)
            return false;
        frame.setSource(source);
        return true;
    }

    @Override
    public long addSource(Source source) {
        // Fills the first empty frame in list order; 0 when every frame has a source.
        for (PolygonFrame frame : frames) {
            if (frame.getSource() == null) {
                frame.setSource(source);
                return frame.getId();
            }
        }
        Log.d(LOG_TAG, "addSource() no empty frame");
        return 0;
    }

    @Override
    public int addSource(List<Source> sources) {
        // Sources beyond the number of empty frames are not placed, each logging a line; the
        // result is 0 in every case.
        for (Source source : sources)
            addSource(source);
        return 0;
    }

    @Override
    public int removeSource(Source source) {
        // Compares by identity and empties only the first frame holding the source, returning how
        // many were emptied, 0 or 1.
        for (PolygonFrame frame : frames) {
            if (frame.getSource() == source) {
                frame.setSource(null);
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void changeConfig(Config _config) {
        this.config = _config;
        // Frames hold their own config reference, so each one is pointed at the new config too.
        for (PolygonFrame frame : frames)
            frame.config = _config;
    }

    @Override
    public PolygonFrame getFocusedFrame() {
        return selectedFrame;
    }

    @Override
    public int getFrameCount() {
        return frames.size();
    }

    @Override
    public PolygonFrame getFrame(float x, float y) {
        for (PolygonFrame frame : frames) {
            // x and y are view pixels, divided by the view size into ratios before the hit test;
            // the first frame in list order that contains the point is returned.
            if (frame.hit(x / viewWidth, y / viewHeight))
                return frame;
        }
        return null;
    }

    @Override
    public PolygonFrame getFrame(long id) {
        for (PolygonFrame frame : frames)
            if (frame.getId() == id)
                return frame;
        return null;
    }

    @Override
    public PolygonFrame getFrame(int order) {
        // order is a list index; anything outside 0 to size-1 gives null.
        if (order < 0 || frames.size() <= order)
            return null;
        return frames.get(order);
    }

    @Override
    public PolygonFrame getFrameBySource(Source source) {
        for (PolygonFrame frame : frames)
            if (frame.getSource() == source)
                return frame;
        return null;
    }

    @Override
    public void setViewSize(int layerWidth, int layerHeight, int viewWidth, int viewHeight, float density) {
        // Frames are told only when the layer size changes; a view size change alone just updates
        // the size used to turn touches into ratios.
        if (layerWidth != this.oldLayoutWidth || layerHeight != this.oldLayoutHeight) {
            this.oldLayoutWidth = layerWidth;
            this.oldLayoutHeight = layerHeight;
            // The frames refit their sources to the new layer size on the next draw.
            for (PolygonFrame frame : frames)
                frame.OnSizeChanged(layerWidth, layerHeight, viewWidth, viewHeight, true);
        }
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    @Override
    public void clear() {
        // Empties every frame while keeping the shapes and points.
        for (PolygonFrame frame : frames)
            frame.setSource(null);
    }

    /**
     * Sources already shown are kept and handed in order to the loaded frames, as the frame
     * layout does.
     */
    @Override
    public void loadData(SaveDataFormat saveData) {
        List<Source> sourceList = new ArrayList<Source>();
        // Sources are collected before the frames are cleared, since clearing the list drops the
        // only references to them here.
        getSources(sourceList);
        config = saveData.config;
        frames.clear();
        polyPoints.clear();
        selectedFrame = null;
        focusedElement = 0;
        // The point list is optional; the frame list below is read without a null check, so save
        // data must carry one.
        if (saveData.collageLayoutOf.polyPointOfList != null) {
            for (SaveDataFormat.PolyPointOf p : saveData.collageLayoutOf.polyPointOfList)
                addPoint(p.id, p.x, p.y, p.fixPoint);
        }
        int indexSource = 0;
        for (SaveDataFormat.FrameOf frameOf : saveData.collageLayoutOf.frameOfList) {
            // A frame without an id list gets no corners.
            List<Integer> ids = frameOf.polyPointIndexs != null ? frameOf.polyPointIndexs : new ArrayList<Integer>();
            PolygonFrame frame = addFrame(0, frameOf.ARGBColor, ids);
            frame.setOrder(frameOf.priority);
            // With 3 kept sources and 5 frames, frames 1 to 3 get them in order and frames 4 and 5
            // stay empty; with more sources than frames the rest are dropped.
            if (sourceList.size() > indexSource)
                frame.setSource(sourceList.get(indexSource++));
        }
    }

    @Override
    public void loadLayout(LayoutFormat layoutFormat) {
        // Records of another style are ignored.
        if (layoutFormat.style != kStyle_Polygon)
            return;

        // Command 1 only reapplies the transform and colour of frames that exist.
        if (layoutFormat.command == LayoutFormat.kCommand_SourceState) {
            for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
                // Frames are looked up by record id, so a record whose frame no longer exists is
                // skipped.
                PolygonFrame frame = getFrame(frameFormat.id);
                if (frame != null)
                    applyFormat(frame, frameFormat);
            }
            return;
        }
        // Any other command rebuilds the whole layout, passing the current sources so buildFrames
        // can hand them back by path.
        List<Source> sources = new ArrayList<Source>();
        getSources(sources);
        focusedElement = 0;
        buildFrames(layoutFormat, sources);
    }

    @Override
    public void saveLayout(LayoutFormat saveForm) {
        // super.saveLayout fills its part of the record first; the point list is then rewritten in
        // full, reusing the record's list when it already has one.
        super.saveLayout(saveForm);
        if (saveForm.polyPointOfList == null)
            saveForm.polyPointOfList = new ArrayList<LayoutFormat.PolyPointFormat>();
        else
            saveForm.polyPointOfList.clear();
        // SparseArray.valueAt walks entries in ascending id order, so points are saved sorted by
        // id.
        for (int i = 0; i < polyPoints.size(); i++) {
            PolyPoint p = polyPoints.valueAt(i);
            LayoutFormat.PolyPointFormat format = new LayoutFormat.PolyPointFormat();
            format.id = p.id;
            format.x = p.x;
            format.y = p.y;
            format.fixPoint = p.fixPoint;
            saveForm.polyPointOfList.add(format);
        }
    }

    @Override
    public void saveSource(LayoutFormat savedata, long focusId, boolean bNew) {
        // Builds the before-record of a source edit holding only the frame with focusId; bNew
        // starts a fresh list, otherwise the frame is appended.
        if (bNew) {
            if (savedata.frameOfList == null)
                savedata.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
            else
                savedata.frameOfList.clear();
        }
        savedata.style = style;
        // Command 1 marks a transform-only record.
        savedata.command = LayoutFormat.kCommand_SourceState;
        PolygonFrame frame = getFrame(focusId);
        // When bNew is false and the record has no list yet, nothing is added.
        if (frame != null && savedata.frameOfList != null) {
            LayoutFormat.FrameFormat frameFormat = new LayoutFormat.FrameFormat();
            frame.getLayoutFormat(frameFormat);
            savedata.frameOfList.add(frameFormat);
        }
    }

    @Override
    public SaveDataFormat.CollageLayoutOf getSaveData() {
        // Unlike saveLayout this makes new lists each call, with every point and one record per
        // frame in list order.
        SaveDataFormat.CollageLayoutOf collageLayoutOf = new SaveDataFormat.CollageLayoutOf();
        collageLayoutOf.style = this.style;
        collageLayoutOf.polyPointOfList = new ArrayList<SaveDataFormat.PolyPointOf>();
        for (int i = 0; i < polyPoints.size(); i++) {
            PolyPoint p = polyPoints.valueAt(i);
            SaveDataFormat.PolyPointOf pointOf = new SaveDataFormat.PolyPointOf();
            pointOf.id = p.id;
            pointOf.x = p.x;
            pointOf.y = p.y;
            pointOf.fixPoint = p.fixPoint;
            collageLayoutOf.polyPointOfList.add(pointOf);
        }
        collageLayoutOf.frameOfList = new ArrayList<SaveDataFormat.FrameOf>();
        for (PolygonFrame frame : frames)
            collageLayoutOf.frameOfList.add(frame.getSaveData());
        return collageLayoutOf;
    }

    /**
     * 1 when a frame is hit, RectPosition.PolyPoint when a movable shared point is hit (only when
     * frames may be moved), 0 on a miss.
     */
    @Override
    public int setFocus(float viewWidth, float viewHeight, float x, float y, float touchSlop) {
        float touchRatioX = x / viewWidth;
        float touchRatioY = y / viewHeight;
        focusedElement = 0;
        selectedPoint = null;
        if (config.layout.onTouchFrameMove) {
            // The pixel radius becomes a width ratio; e.g. a 30-pixel radius on a 600-wide view is
            // 0.05.
            float radius = getTouchRadius() / viewWidth;
            // Points are tested before frames, so a touch near a corner picks the point even
            // inside a frame; the first frame in list order holding such a point wins.
            for (PolygonFrame frame : frames) {
                PolyPoint p = frame.hitPoint(touchRatioX, touchRatioY, radius);
                if (p != null) {
                    selectedPoint = p;
                    focusedElement = RectPosition.PolyPoint;
                    return focusedElement;
                }
            }
        }
        // Only a frame hit changes focusedFrameId and selectedFrame; on a miss focusedElement is 0
        // but the previous frame stays selected.
        for (PolygonFrame frame : frames) {
            if (frame.hit(touchRatioX, touchRatioY)) {
                focusedElement = 1;
                focusedFrameId = frame.getId();
                selectedFrame = frame;
                break;
            }
        }
        return focusedElement;
    }

    @Override
    public int setFocus(long focusId) {
        PolygonFrame frame = getFrame(focusId);
        // An unknown id sets focusedElement to 0 but leaves the previous selection in place.
        if (frame == null) {
            focusedElement = 0;
            return focusedElement;
        }
        focusedFrameId = focusId;
        selectedFrame = frame;
        focusedElement = 1;
        return focusedElement;
    }

    @Override
    public void drawScaleUp(Canvas canvas) {
        // Full-quality drawing: the background source draws its own crop, then the frames in list
        // order.
        drawBackground(canvas, false);
        Rect layoutRect = layoutRect(canvas);
        for (PolygonFrame frame : frames)
            frame.drawForUpScaled(canvas, layoutRect);
    }

    @Override
    public void onDrawThumbnail(Canvas canvas, boolean forExport) {
        drawBackground(canvas, true);
        Rect layoutRect = layoutRect(canvas);
        for (PolygonFrame frame : frames)
            frame.drawForThumbnail(canvas, layoutRect, forExport);
    }

    private Rect layoutRect(Canvas canvas) {
        // The canvas rectangle shrunk by shrinkToAspect to the layer's width-to-height ratio, e.g.
        // 1920 by 1080 gives about 1.78.
        Rect layoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        shrinkToAspect(layoutRect, (float) config.layout.layerWidth / config.layout.layerHeight);
        return layoutRect;
    }

    private void drawBackground(Canvas canvas, boolean thumbnail) {
        if (bgSource != null) {
            if (!thumbnail) {
                Rect backgroundCrop = new Rect();
                getBackgroundCrop(backgroundCrop);
                bgSource.drawImage(canvas, backgroundCrop);
                return;
            }
            // The thumbnail background is fetched at canvas size with a limit of four bytes per
            // canvas pixel, e.g. 80,000 for a 200 by 100 canvas.
            Bitmap bg = bgSource.getImage(canvas.getWidth(), canvas.getHeight(), canvas.getWidth() * canvas.getHeight() * 4);
            if (bg != null) {
                Rect src = new Rect();
                getBackgroundCrop(src, bg.getWidth(), bg.getHeight());
                canvas.drawBitmap(bg, src, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        } else if (config.view.bgColor != 0) {
            Paint p = new Paint();
            p.setColor(config.view.bgColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
        }
    }

    public boolean relayTouchEvent(View view, MotionEvent event, boolean onlyMove) {
        // false when no frame is selected or the frame does not take the event; onTouch reads that
        // as the end of source editing.
        if (selectedFrame == null)
            return false;
        return selectedFrame.onTouch(view, event, onlyMove);
    }

    @Override
    public boolean performLongClick() {
        // Runs after the long-click delay posted on a frame tap, and always consumes the click.
        touchMode = TouchMode.None;
        if (config.view.touchLongClickIgnore)
            return true;
        // Only a down that landed on a frame acts; a down on a point or on nothing does not.
        if (selectMode == 1) {
            if (config.layout.onLongTouchSourceSwap) {
                if (enableDragAndDrop()) {
                    // The layout is saved before the drag starts so the drop can report the old
                    // and new records; the drag begins at the down position.
                    saveLayout(oldLayout);
                    startDrag();
                    moveDrag(downX, downY);
                    touchMode = TouchMode.SourceDragAndDrop;
                }
            } else if (config.layout.onLongTouchSourceRemove) {
                PolygonFrame frame = getFocusedFrame();
                if (frame != null && frame.getSource() != null) {
                    Source source = frame.getSource();
                    frame.setSource(null);
                    if (notify != null)
                        notify.onChangedState(getFocusedFrameId(), CollageView.kAction_Source_Remove, 0, 0, 0, 0, source);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int eAction = event.getAction();
        float eX = event.getX();
        float eY = event.getY();

        // Entering edit mode saves the focused frame once, on the first event, as the
        // before-record for the report sent when editing ends.
        if (editMode) {
            if (touchMode != TouchMode.SourceEdit)
                this.saveSource(sourceOnly, focusedFrameId, true);
            touchMode = TouchMode.SourceEdit;
        } else if (touchMode == TouchMode.SourceEdit) {
            touchMode = TouchMode.None;
        }

        // In source edit every event goes to the frame; once it declines, edit mode ends and the
        // change is reported as 11 with that before-record.
        if (touchMode == TouchMode.SourceEdit) {
            if (!relayTouchEvent(view, event, false)) {
                touchMode = TouchMode.None;
                this.setFrameEditMode(false);
                if (notify != null) {
                    saveLayout(curLayout);
                    notify.onChangedLayout(11, sourceOnly, curLayout);
                }
            }
            return true;
        }

        // The mask drops the pointer index bits, so second-finger down and up events match their
        // cases.
        switch (eAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = eX;
                downY = eY;
                selectMode = setFocus(view.getWidth(), view.getHeight(), eX, eY, 0.1f);
                if (selectMode == RectPosition.PolyPoint) {
                    // A shared point moves inside the union of the frames that hold it.
                    saveLayout(oldLayout);
                    // The guide is built once on down; every later move is checked against it.
                    selectedPoint.makeMoveGuide(view.getWidth(), view.getHeight());
                    touchMode = TouchMode.FrameMove;
                } else if (selectMode == 1) {
                    relayTouchEvent(view, event, onlyMove);
                    touchMode = TouchMode.FrameClick;
                    setDrawFocusLine(true);
                    mHasPerformedLongPress = false;
                    // A long click is armed only for frame taps, using the delay from the config.
                    postCheckForLongClick(config.view.touchLongClickDelayTimeMs);
                }
                break;
            case MotionEvent.ACTION_UP:
                setDrawFocusLine(false);
                // A long click that has not fired yet is cancelled once the finger lifts.
                if (!mHasPerformedLongPress)
                    removeLongPressCallback();
                if (touchMode == TouchMode.FrameMove) {
                    if (notify != null) {
                        saveLayout(curLayout);
                        // 10 is sent for a point move, 5 for a drop that swapped frames and 11 for
                        // a source pan, each with the before and after records.
                        notify.onChangedLayout(10, oldLayout, curLayout);
                    }
                } else if (touchMode == TouchMode.SourceDragAndDrop) {
                    if (endDrop() && notify != null) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(5, oldLayout, curLayout);
                    }
                } else if (touchMode == TouchMode.SourceMove) {
                    relayTouchEvent(view, event, true);
                    if (notify != null) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(11, sourceOnly, curLayout);
                    }
                } else if (touchMode == TouchMode.FrameClick) {
                    setDrawFocusLine(true);
                    if (notify != null) {
                        // State 8 asks for a source for an empty frame, 9 reports a tap on a
                        // filled one.
                        int state = getFocusedFrame().getSource() == null ? CollageView.kAction_NeedSource : CollageView.kAction_FocusSource;
                        notify.onChangedState(getFocusedFrameId(), state, 0, 0, 0, 0, null);
                    }
                }
                // Up always ends the gesture, so the next down starts from no mode.
                selectMode = 0;
                touchMode = TouchMode.None;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.FrameMove) {
                    // The point moves only while the pointer is inside the guide; outside it the
                    // point stays where it was.
                    if (selectedPoint.getLastMoveGuide().contains((int) eX, (int) eY)) {
                        // Pixels become ratios, e.g. 150 on a 600-wide view is 0.25, and every
                        // frame holding the point is then resized.
                        selectedPoint.moveTo(eX / view.getWidth(), eY / view.getHeight());
                        selectedPoint.sendFrameResize(null, 0);
                    }
                } else if (touchMode == TouchMode.SourceDragAndDrop) {
                    moveDrag(eX, eY);
                } else if (touchMode == TouchMode.SourceMove) {
                    // Leaving the frame while panning turns into drag-and-drop, but only when a
                    // long press is not the swap gesture.
                    if (isOutFocusedFrame(eX, eY)) {
                        if (!config.layout.onLongTouchSourceSwap && enableDragAndDrop()) {
                            saveLayout(oldLayout);
                            startDrag();
                            moveDrag(eX, eY);
                            touchMode = TouchMode.SourceDragAndDrop;
                        }
                    } else {
                        relayTouchEvent(view, event, onlyMove);
                    }
                } else if (Math.abs(eX - downX) >= config.view.touchSlop || Math.abs(eY - downY) >= config.view.touchSlop) {
                    if (!mHasPerformedLongPress)
                        removeLongPressCallback();
                    // A frame with a source starts panning it and saves the before-record; an
                    // empty frame stays a click.
                    if (touchMode == TouchMode.FrameClick && selectMode == 1 && getFocusedFrame().getSource() != null) {
                        touchMode = TouchMode.SourceMove;
                        this.saveSource(sourceOnly, focusedFrameId, true);
                        relayTouchEvent(view, event, true);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger on a frame switches to source editing and relays with onlyMove
                // false; it goes back to true when a finger lifts.
                if (config.layout.onTouchSourceEditOnLayout && selectMode == 1) {
                    if (!mHasPerformedLongPress && !config.view.touchLongClickIgnore)
                        removeLongPressCallback();
                    onlyMove = false;
                    touchMode = TouchMode.SourceMove;
                    relayTouchEvent(view, event, onlyMove);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (config.layout.onTouchSourceEditOnLayout && selectMode == 1) {
                    relayTouchEvent(view, event, onlyMove);
                    onlyMove = true;
                }
                break;
        }
        return true;
    }

    protected boolean endDrop() {
        dragAndDrop = false;
        // The drop target is found from the last drag position in view pixels; false when either
        // frame is missing or the swap is not made.
        PolygonFrame frame2 = getFrame(moveDragViewX, moveDragViewY);
        if (selectedFrame == null || frame2 == null)
            return false;
        return selectedFrame.swap(frame2);
    }

    public boolean isOutFocusedFrame(float x, float y) {
        float touchRatioX = x / viewWidth;
        float touchRatioY = y / viewHeight;
        // Leaving the view never counts as leaving the frame.
        if (touchRatioX <= 0.f || touchRatioX >= 1.f || touchRatioY <= 0.f || touchRatioY >= 1.f)
            return false;
        // A focused id with no frame counts as outside.
        PolygonFrame frame = getFrame(focusedFrameId);
        return frame == null || !frame.hit(touchRatioX, touchRatioY);
    }

    @Override
    public boolean changeStyleLayout(CollageLayout oldLayoutObj) {
        // Sources carry over by position up to the smaller count: with 2 old frames and 4 here,
        // frames 0 and 1 are filled and 2 and 3 stay empty.
        int newFrameCount = oldLayoutObj.getFrameCount();
        // An old layout with no frames returns false and leaves the current sources in place.
        if (newFrameCount == 0)
            return false;
        // Clearing first means frames past the old count end up empty.
        this.clear();
        int order = 0;
        for (PolygonFrame frame : frames) {
            frame.setSource(oldLayoutObj.getFrame(order).getSource());
            order++;
            if (order >= newFrameCount)
                break;
        }
        return true;
    }

    @Override
    public void getSources(List<Source> sources) {
        // Appends to the caller's list without clearing it; a null list is ignored.
        if (sources == null)
            return;
        for (PolygonFrame frame : frames) {
            if (frame.getSource() != null)
                sources.add(frame.getSource());
        }
    }

    @Override
    public void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener _notify) {
        this.notify = _notify;
        // Frames send their own notifications, so each one gets the listener too.
        for (PolygonFrame frame : frames)
            frame.setOnNotifyCollageLayoutListener(_notify);
    }

    /**
     * Static preview of a saved layout. Sources are taken in list order, one per frame.
     */
    public static void onDrawLayout(Canvas canvas, LayoutFormat layoutFormat, List<Source> sources, int drawLevel) {
        Rect layoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        shrinkToAspect(layoutRect, (float) layoutFormat.layerWidth / layoutFormat.layerHeight);
        float width = layoutRect.width();
        float height = layoutRect.height();

        // The point map is built from the record alone, so this static preview needs no live
        // layout.
        SparseArray<LayoutFormat.PolyPointFormat> points = new SparseArray<LayoutFormat.PolyPointFormat>();
        if (layoutFormat.polyPointOfList != null) {
            for (LayoutFormat.PolyPointFormat p : layoutFormat.polyPointOfList)
                points.put(p.id, p);
        }

        Paint paint = new Paint();
        int index = 0;
        for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
            Path path = new Path();
            boolean first = true;
            // Corners come first from the shared points, then from the frame's own maskPoints; ids
            // found in neither are skipped.
            for (Integer id : pointIds(frameFormat)) {
                LayoutFormat.PolyPointFormat p = points.get(id);
                // With no break, the last maskPoint with a matching id is the one used.
                if (p == null && frameFormat.maskPoints != null) {
                    for (LayoutFormat.PolyPointFormat mp : frameFormat.maskPoints)
                        if (mp.id == id)
                            p = mp;
                }
                if (p == null)
                    continue;
                if (first)
                    path.moveTo(p.x * width, p.y * height);
                else
                    path.lineTo(p.x * width, p.y * height);
                first = false;
            }
            path.close();

            paint.setColorFilter(null);
            paint.setColor(frameFormat.ARGBColor);
            Source source = null;
            // Sources pair with frames in list order, and a frame takes one only while any remain.
            if (sources != null && index < sources.size())
                source = sources.get(index++);
            Bitmap bitmap = null;
            if (source != null) {
                // factor maps layer pixels to preview pixels, e.g. a 1080-wide layer in a 270-wide
                // rect gives 0.25.
                float factor = width / layoutFormat.layerWidth;
                // The sample size caps decoding at four bytes per layer pixel; the width asked for
                // is the sampled width scaled by factor.
                int sampleSize = BitmapUtils.getSamplingSize(source.originalWidth(), source.originalHeight(), layoutFormat.layerWidth, layoutFormat.layerHeight, layoutFormat.layerWidth * layoutFormat.layerHeight * 4);
                bitmap = source.getImage((int) (source.originalWidth() / sampleSize * factor), true);
            }
            if (bitmap != null) {
                float rotateDegree = frameFormat.rotateDegree + source.orient();
                // Adding the source's orientation can pass 360, so one turn is taken off: 350 plus
                // 90 gives 80.
                if (rotateDegree > 360.f)
                    rotateDegree -= 360.f;
                // Tint 0 leaves only brightness, contrast and saturation in the filter.
                paint.setColorFilter(ColorFilterGenerator.adjustColor(frameFormat.mBrightness, frameFormat.mContrast, frameFormat.mSaturation, 0));
                // Translations are ratios of the rect, so translateX 0.1 on a 400-wide rect moves
                // the image 40 pixels.
                Bitmap cropBitmap = BitmapUtils.cropBitmap(bitmap, path, (int) width, (int) height, (int) (frameFormat.translateX * width), (int) (frameFormat.translateY * height), (int) rotateDegree, frameFormat.scaleX);
                canvas.drawBitmap(cropBitmap, layoutRect.left, layoutRect.top, paint);
            } else {
                // The path was built from 0,0, so it is moved to the rect's corner before being
                // filled with the frame colour.
                path.offset(layoutRect.left, layoutRect.top);
                canvas.drawPath(path, paint);
            }
        }
    }
}
