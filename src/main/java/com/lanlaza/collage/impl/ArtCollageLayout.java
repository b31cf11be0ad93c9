/*
 * Lays out a collage as a list of free-form mask frames, each holding at most one source, and maps
 * view touches, drawing and save/restore onto those frames. Touch input flows through onTouch,
 * which keeps a small state machine in touchMode and selectMode, picks a frame with setFocus, and
 * either relays events to the selected frame or runs a drag-and-drop swap that ends in endDrop.
 * Positions are turned into 0..1 ratios of the view size before hit testing, so setViewSize must
 * have set viewWidth and viewHeight first. Layout changes are reported as before/after
 * LayoutFormat snapshots through the notify listener, and the static onDrawLayout renders a
 * LayoutFormat without any instance.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.MaskDiagram;
import com.lanlaza.collage.MaskPoint;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.BitmapUtils;
import com.lanlaza.collage.utils.ColorFilterGenerator;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArtCollageLayout extends CollageLayout {
    static final String LOG_TAG = "ArtCollageLayout";
    /**
     * Frame order matters: hit tests return the first match in this order, and sources without a
     * target frame fill the first empty frame in this order.
     */
    List<MaskFrame> maskFrames;

    /**
     * Frame chosen by the last successful setFocus. It is read without null checks in edit-mode
     * rendering, drag rendering and the ACTION_UP click path, so those paths rely on a prior hit.
     */
    MaskFrame selectedFrame;
    /**
     * Pixel position of the last ACTION_DOWN; the move slop is measured from here, and a
     * long-press drag starts here.
     */
    float downX, downY;
    float lastX, lastY;
    /**
     * 1 when the last ACTION_DOWN hit a frame, else 0; performLongClick and the move-to-SourceMove
     * switch act only when it is 1.
     */
    int selectMode;
    TouchMode touchMode;

    /**
     * The aspectRatio argument is not used, and no listener is attached.
     */
    public ArtCollageLayout(Config config, int aspectRatio, int viewWidth, int viewHeight) {
        super(kStyle_Art, config, viewWidth, viewHeight, null);
        maskFrames = new ArrayList<MaskFrame>();
    }

    public ArtCollageLayout(Config config, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Art, config, viewWidth, viewHeight, notify);
        maskFrames = new ArrayList<MaskFrame>();
    }

    public ArtCollageLayout(Config config, Collection<? extends MaskFrame> frames, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Art, config, viewWidth, viewHeight, notify);
        maskFrames = new ArrayList<MaskFrame>();
        maskFrames.addAll(frames);
    }

    /**
     * loadData builds the frames from the inherited config, so the saved config must already be in
     * place through the super call before the frames are created.
     */
    public ArtCollageLayout(SaveDataFormat saveData, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Art, saveData.config, viewWidth, viewHeight, notify);
        maskFrames = new ArrayList<MaskFrame>();
        loadData(saveData);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, 1.f);
    }

    public ArtCollageLayout(String saveDataJson, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        // config is null until the JSON is parsed, so it is assigned before loadData, which passes
        // it to every new MaskFrame.
        super(kStyle_Art, null, viewWidth, viewHeight, notify);
        maskFrames = new ArrayList<MaskFrame>();
        SaveDataFormat saveData = new Gson().fromJson(saveDataJson, SaveDataFormat.class);
        config = saveData.config;
        loadData(saveData);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, 1.f);
    }

    @Override
    public int OnLayerRenderer(LayerRenderer layerRenderer) {
        int iret = CollageView.kScreenMode_CollageView;
        if (editMode) {
            selectedFrame.OnDrawEditModeLayerRenderer(layerRenderer);
            iret = CollageView.kScreenMode_FrameEditView;
        } else {
            // Drag position in view pixels turned into ratios, e.g. moveDragViewX 540 in a
            // 1080-wide view gives 0.5, matching the space MaskFrame.hit uses.
            float touchRatioX = moveDragViewX / viewWidth;
            float touchRatioY = moveDragViewY / viewHeight;
            for (MaskFrame frame : maskFrames) {
                Log.d(LOG_TAG, "frame(" + frame.getId() + ") draw.");

                if (dragAndDrop) {
                    if (focusedFrameId == frame.getId()) {
                        frame.setDragAndDrop(true);
                    } else {
                        if (frame.hit(touchRatioX, touchRatioY)) {
                            frame.setDarkness(false);
                        } else {
                            frame.setDarkness(true);
                        }
                    }
                } else {
                    frame.setDragAndDrop(false);
                    frame.setDarkness(false);
                }

                // Capture output leaves empty frames undrawn, so placeholders do not appear in the
                // captured image.
                if (captureMode) {
                    if (frame.source != null) {
                        frame.OnDrawLayerRenderer(layerRenderer);
                    }
                } else {
                    frame.OnDrawLayerRenderer(layerRenderer);
                }
            }

            // The dragged image is drawn after all frames so it sits on top of them.
            if (dragAndDrop) {
                getFocusedFrame().OnDragDrawLayerRenderer(layerRenderer, touchRatioX, touchRatioY);
                iret = CollageView.kScreenMode_SourceDragAndDrop;
            }
        }

        return iret;
    }


    /**
     * Clears the selection as well so no reference to the removed frame remains.
     */
    private void removeFrame() {
        maskFrames.remove(selectedFrame);
        selectedFrame = null;
    }

    @Override
    public boolean addSource(long id, Source source) {
        Log.d(LOG_TAG, "addSource() frameId=" + id);

        for (MaskFrame frame : maskFrames) {
            if (frame.getId() == id) {
                frame.setSource(source);
                return true;
            }
        }

        Log.d(LOG_TAG, "addSource() frameId=" + id + " false");
        return false;
    }

    @Override
    public long addSource(Source source) {
        Log.d(LOG_TAG, "addSource() ");

        for (MaskFrame frame : maskFrames) {
            if (frame.getSource() == null) {
                frame.setSource(source);
                return frame.getId();
            }
        }

        Log.d(LOG_TAG, "addSource() false! ");
        return 0;
    }

    @Override
    public int addSource(List<Source> sources) {
        for (Source source : sources) {
            addSource(source);
        }
        return 0;
    }

    @Override
    public int removeSource(Source source) {
        for (MaskFrame frame : maskFrames) {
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
        for (MaskFrame frame : maskFrames) {
            frame.config = _config;
        }
    }

    @Override
    public MaskFrame getFocusedFrame() {
        return selectedFrame;
    }

    @Override
    public int getFrameCount() {
        return maskFrames.size();
    }

    @Override
    public MaskFrame getFrame(float x, float y) {
        float touchRatioX = x / viewWidth;
        float touchRatioY = y / viewHeight;
        for (MaskFrame frame : maskFrames) {
            if (frame.hit(touchRatioX, touchRatioY)) {
                return frame;
            }
        }
        return null;
    }

    @Override
    public MaskFrame getFrame(long id) {
        for (MaskFrame frame : maskFrames)
            if (frame.getId() == id) {
                return frame;
            }
        return null;
    }

    @Override
    public MaskFrame getFrame(int order) {
        if (maskFrames.size() <= order)
            return null;

        return maskFrames.get(order);
    }

    @Override
    public MaskFrame getFrameBySource(Source source) {
        for (MaskFrame frame : maskFrames) {
            if (frame.getSource() == source) {
                return frame;
            }
        }
        return null;
    }

    @Override
    public void setViewSize(int layerWidth, int layerHeight, int viewWidth, int viewHeight, float density) {
        if (layerWidth != this.oldLayoutWidth || layerHeight != this.oldLayoutHeight) {
            this.oldLayoutWidth = layerWidth;
            this.oldLayoutHeight = layerHeight;
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    @Override
    public void clear() {
        for (MaskFrame frame : maskFrames) {
            frame.setSource(null);
        }
    }

    @Override
    public void loadData(SaveDataFormat saveData) {
        maskFrames.clear();

        for (SaveDataFormat.FrameOf frameOf : saveData.collageLayoutOf.frameOfList) {
            MaskDiagram diagram = FreeMaskDiagram.getInstance(frameOf);
            if (diagram != null) {
                MaskFrame frame = new MaskFrame(config, diagram, frameOf.ARGBColor, notify);
                frame.setBGColor(frame.ARGBColor);
                maskFrames.add(frame);
            }
        }
    }

    @Override
    public void loadLayout(LayoutFormat layoutFormat) {
        if (layoutFormat.style != kStyle_Art)
            return;

        // Ids in the snapshot with no matching frame are skipped; no frames are added or removed
        // on this path.
        if (layoutFormat.command == LayoutFormat.kCommand_SourceState) {
            for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
                MaskFrame frame = (MaskFrame) getFrame(frameFormat.id);
                if (frame == null) {
                    continue;
                }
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
            return;
        }
        List<Source> sources;

        //make sources
        sources = new ArrayList<Source>();
        for (MaskFrame frame : maskFrames) {
            if (frame.getSource() != null)
                sources.add(frame.getSource());
        }
        //remove frames
        focusedElement = 0;

        // Removals are gathered first and applied after the loop, because removing from maskFrames
        // while iterating it would throw a ConcurrentModificationException.
        List<MaskFrame> removeFrames = new ArrayList<MaskFrame>();
        for (MaskFrame frame : maskFrames) {
            boolean missing = true;
            long id = frame.getId();
            for (LayoutFormat.FrameFormat frameOf : layoutFormat.frameOfList) {
                if (id == frameOf.id) {
                    missing = false;
                    break;
                }
            }
            if (missing == true)
                removeFrames.add(frame);
        }
        for (MaskFrame frame : removeFrames)
            maskFrames.remove(frame);

        //add frames
        for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
            MaskFrame frame = (MaskFrame) getFrame(frameFormat.id);
            if (frame == null) {
                Log.d(LOG_TAG, "loadLayout new mask frame");
                // Frames created here get a null diagram and take the id from the snapshot.
                frame = new MaskFrame(config, null, frameFormat.ARGBColor, notify);
                frame.Id = frameFormat.id;
                maskFrames.add(frame);
            }

            boolean bFindSource = false;
            // Source resolution by path: an equal path keeps the current source; a different path
            // is looked up among the collected sources; a null path empties the frame.
            if (frame.source != null) {
                if (frameFormat.sourcePath != null) {
                    if (frame.source.getPath().compareTo(frameFormat.sourcePath) != 0) {
                        for (Source source : sources) {
                            if (source.getPath().compareTo(frameFormat.sourcePath) == 0) {
                                bFindSource = true;
                                frame.setSource(source);
                                break;
                            }
                        }
                    } else {
                        bFindSource = true;
                    }
                } else {
                    frame.setSource(null);
                }
            } else {
                if (frameFormat.sourcePath != null) {
                    for (Source source : sources) {
                        if (source.getPath().compareTo(frameFormat.sourcePath) == 0) {
                            bFindSource = true;
                            frame.setSource(source);
                            break;
                        }
                    }
                }
            }

            // A path that matched no existing source is opened as a new Source, so the frame
            // always ends up with the snapshot's path when one is given.
            if (frameFormat.sourcePath != null && bFindSource == false) {
                Source source = Source.createSourceFactory(frameFormat.sourcePath);
                frame.setSource(source);
            }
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
    }

    @Override
    public void saveSource(LayoutFormat savedata, long focusId, boolean bNew) {
        if (bNew == true) {
            if (savedata.frameOfList == null) {
                savedata.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
            } else {
                savedata.frameOfList.clear();
            }
        }
        savedata.style = style;
        // Marks the snapshot so loadLayout takes its per-frame update path and leaves the frame
        // set alone.
        savedata.command = LayoutFormat.kCommand_SourceState;

        LayoutFormat.FrameFormat frameOf = new LayoutFormat.FrameFormat();
        for (MaskFrame frame : maskFrames) {
            if (frame.Id == focusId) {
                frameOf.id = frame.getId();
                frameOf.ARGBColor = frame.ARGBColor;
                frameOf.translateX = frame.translateX;
                frameOf.translateY = frame.translateY;
                frameOf.rotateDegree = frame.rotateDegree;
                frameOf.scaleX = frame.scaleX;
                frameOf.scaleY = frame.scaleY;
                frameOf.mFlipMode = frame.mFlipMode;
                frameOf.mBrightness = frame.getBrightness();
                frameOf.mSaturation = frame.getSaturation();
                frameOf.mContrast = frame.getContrast();
                frameOf.mHue = frame.getHue();
                frameOf.lutId = frame.getLut();
                if (savedata.frameOfList != null)
                    savedata.frameOfList.add(frameOf);
            }
        }
    }

    @Override
    public SaveDataFormat.CollageLayoutOf getSaveData() {
        SaveDataFormat.CollageLayoutOf collageLayoutOf = new SaveDataFormat.CollageLayoutOf();
        collageLayoutOf.style = this.style;
        collageLayoutOf.frameOfList = new ArrayList<>();
        collageLayoutOf.polyPointOfList = new ArrayList<>();
        for (MaskFrame frame : maskFrames) {
            SaveDataFormat.FrameOf frameOf = frame.getSaveData();
            collageLayoutOf.frameOfList.add(frameOf);
        }
        return collageLayoutOf;
    }

    @Override
    public int setFocus(float viewWidth, float viewHeight, float x, float y, float touchSlop) {
        float touchRatioX = x / viewWidth;
        float touchRatioY = y / viewHeight;
        focusedElement = 0;
        for (MaskFrame frame : maskFrames) {
            if (frame.hit(touchRatioX, touchRatioY)) {
                Log.d(LOG_TAG, "setFocus() hit Inside");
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
        for (MaskFrame frame : maskFrames) {
            if (frame.getId() == focusId) {
                focusedFrameId = focusId;
                selectedFrame = frame;
                focusedElement = 1;
                return focusedElement;
            }
        }
        focusedElement = 0;
        return focusedElement;
    }

    @Override
    public void drawScaleUp(Canvas canvas) {
        if (bgSource != null) {
            Rect backgroundCrop = new Rect();
            getBackgroundCrop(backgroundCrop);
            bgSource.drawImage(canvas, backgroundCrop);
        } else if (config.view.bgColor != 0) {
            Paint p = new Paint();
            p.setColor(config.view.bgColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
        }

        Rect layoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        float layoutRatio;
        // Frames are drawn in the largest rectangle of the layer's aspect ratio that fits the
        // canvas, e.g. layer 1080x1920 gives ratio 0.5625.
        layoutRatio = (float) config.layout.layerWidth / config.layout.layerHeight;
        shrinkToAspect(layoutRect, layoutRatio);

        for (MaskFrame frame : maskFrames) {
            frame.drawForUpScaled(canvas, layoutRect);
        }
    }

    @Override
    public void onDrawThumbnail(Canvas canvas, boolean forExport) {
        if (bgSource != null) {
            // The last argument is a byte budget of 4 bytes per pixel of the canvas, matching
            // ARGB_8888; when no image comes back, no background is drawn.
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

        Rect layoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        float layoutRatio;
        layoutRatio = (float) config.layout.layerWidth / config.layout.layerHeight;
        shrinkToAspect(layoutRect, layoutRatio);

        for (MaskFrame frame : maskFrames) {
            frame.drawForThumbnail(canvas, layoutRect, forExport);
        }
    }

    /**
     * Returns false when nothing is selected, which onTouch reads as the end of edit mode.
     */
    public boolean relayTouchEvent(View view, MotionEvent event, boolean onlyMove) {
        if (selectedFrame == null)
            return false;

        return selectedFrame.onTouch(view, event, onlyMove);
    }

    @Override
    public boolean performLongClick() {
        Log.d(LOG_TAG, "performLongClick");
        touchMode = TouchMode.None;

        if (config.view.touchLongClickIgnore) {
            return true;
        }

        if (selectMode == 1) {
            if (config.layout.onLongTouchSourceSwap) {
                //frame and frame if picture exist swap
                if (!enableDragAndDrop()) {
                    Log.d(LOG_TAG, "drag n drop fail!");
                } else {
                    // The pre-drag layout is saved before dragging so ACTION_UP can report it as
                    // the old state next to the new one.
                    saveLayout(oldLayout);
                    startDrag();
                    moveDrag(downX, downY);
                    touchMode = TouchMode.SourceDragAndDrop;
                }
            } else if (config.layout.onLongTouchSourceRemove) {
                MaskFrame frame = (MaskFrame) getFocusedFrame();
                if (frame != null && frame.getSource() != null) {
                    Source source = frame.getSource();
                    frame.setSource(null);
                    if (notify != null) {
                        notify.onChangedState(getFocusedFrameId(), CollageView.kAction_Source_Remove, 0, 0, 0, 0, source);
                    }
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

        if (editMode) {
            // The pre-edit snapshot is taken only on entering SourceEdit, so one edit session
            // reports a single before state.
            if (touchMode != TouchMode.SourceEdit) {
                this.saveSource(sourceOnly, focusedFrameId, true);
            }
            touchMode = TouchMode.SourceEdit;
        } else if (touchMode == TouchMode.SourceEdit) {
            touchMode = TouchMode.None;
        }

        if (touchMode == TouchMode.SourceEdit) {
            // A false result ends the session; the listener gets code 11 with the pre-edit
            // snapshot and the current layout.
            if (relayTouchEvent(view, event, false) == false) {
                touchMode = TouchMode.None;
                this.setFrameEditMode(false);
                if (notify != null) {
                    saveLayout(curLayout);
                    notify.onChangedLayout(11, sourceOnly, curLayout);
                }
            }
        } else {
            switch (eAction & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (touchMode == TouchMode.SourceEdit) {
                        touchMode = TouchMode.None;
                        this.setFrameEditMode(false);
                        break;
                    }

                    downX = eX;
                    downY = eY;
                    lastX = eX;
                    lastY = eY;
                    // The 0.1 slop passed here is ignored by setFocus.
                    selectMode = setFocus(view.getWidth(), view.getHeight(), eX, eY, 0.1f);
                    Log.d(LOG_TAG, "ACTION_DOWN selectMode=" + selectMode);
                    if (selectMode == 1) {
                        relayTouchEvent(view, event, onlyMove);
                        touchMode = TouchMode.FrameClick;
                        setDrawFocusLine(true);
                        mHasPerformedLongPress = false;
                        // Starts the long-press timer; performLongClick runs if no UP or large
                        // move cancels it first.
                        postCheckForLongClick(config.view.touchLongClickDelayTimeMs);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    setDrawFocusLine(false);
                    // A long press that already fired needs no cancel; otherwise the pending one
                    // is dropped so it cannot fire after release.
                    if (!mHasPerformedLongPress) {
                        removeLongPressCallback();
                    }
                    if (touchMode == TouchMode.SourceDragAndDrop) {
                        // Code 5 is reported only when the swap succeeded, with the layout saved
                        // at drag start as the old state.
                        if (endDrop()) {
                            if (notify != null) {
                                saveLayout(curLayout);
                                notify.onChangedLayout(5, oldLayout, curLayout);
                            }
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
                            if (getFocusedFrame().getSource() == null)
                                notify.onChangedState(getFocusedFrameId(), CollageView.kAction_NeedSource, 0, 0, 0, 0, null);
                            else
                                notify.onChangedState(getFocusedFrameId(), CollageView.kAction_FocusSource, 0, 0, 0, 0, null);
                        }
                    }
                    // State is reset after every UP, whatever mode was active.
                    selectMode = 0;
                    touchMode = TouchMode.None;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Deltas are taken from the press point and truncated to whole pixels, e.g.
                    // down at 100 and now at 107.6 gives 7, which stays under a slop of 8.
                    float dX = (int) (eX - downX);
                    float dY = (int) (eY - downY);
                    Log.d(LOG_TAG, "ACTION_MOVE = (" + eX + "," + eY + ") delta(" + dX + "," + dY + ") mode=" + selectMode);
                    if (touchMode == TouchMode.SourceDragAndDrop) {
                        moveDrag(eX, eY);
                    } else if (touchMode == TouchMode.SourceMove) {
                        // When the finger leaves the focused frame while moving its source, and
                        // long-press swapping is off, the move turns into a drag-and-drop of that
                        // source.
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
                    } else {
                        if (Math.abs(dX) >= config.view.touchSlop || Math.abs(dY) >= config.view.touchSlop) {
                            if (!mHasPerformedLongPress) {
                                Log.d(LOG_TAG, "ACTION_MOVE performLongClick cancel");
                                removeLongPressCallback();
                            }

                            Log.d(LOG_TAG, "ACTION_MOVE touchMode=" + touchMode + ", selectMode=" + selectMode);

                            // Only a frame that holds a source can be moved; the before snapshot
                            // is taken just before the first relayed move.
                            if (touchMode == TouchMode.FrameClick && selectMode == 1 && getFocusedFrame().getSource() != null) {
                                touchMode = TouchMode.SourceMove;
                                this.saveSource(sourceOnly, focusedFrameId, true);
                                relayTouchEvent(view, event, true);
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to SourceMove with onlyMove off, so the frame
                    // receives full multi-touch input; lifting it restores onlyMove.
                    if (config.layout.onTouchSourceEditOnLayout) {
                        if (!mHasPerformedLongPress) {
                            Log.d(LOG_TAG, "ACTION_MOVE performLongClick cancel2");
                            if (!config.view.touchLongClickIgnore) {
                                removeLongPressCallback();
                            }
                        }

                        onlyMove = false;
                        touchMode = TouchMode.SourceMove;
                        relayTouchEvent(view, event, onlyMove);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (config.layout.onTouchSourceEditOnLayout) {
                        relayTouchEvent(view, event, onlyMove);
                        onlyMove = true;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * dragAndDrop is cleared first so the renderer stops drawing the drag image. The target is the
     * frame under the last drag position, and the result is the swap's own outcome, or false when
     * either frame is missing; dropping onto the dragged frame itself passes the same frame to
     * swap.
     */
    protected boolean endDrop() {
        dragAndDrop = false;

        boolean iret;
        MaskFrame frame1 = selectedFrame;
        MaskFrame frame2 = getFrame(moveDragViewX, moveDragViewY);

        if (frame1 != null && frame2 != null)
            iret = frame1.swap(frame2);
        else
            iret = false;

        return iret;
    }

    /**
     * Returns false whenever the point is on or past the view's edge, so dragging out of the view
     * never starts a drag; returns true when the focused id no longer matches a frame.
     */
    public boolean isOutFocusedFrame(float x, float y) {
        float touchRatioX = x / viewWidth;
        float touchRatioY = y / viewHeight;

        boolean res = false;

        if (touchRatioX <= 0.f || touchRatioX >= 1.f
                || touchRatioY <= 0.f || touchRatioY >= 1.f) {
            //focus 가 바깥으로 나감.
            res = false;
        } else {
            MaskFrame frame = (MaskFrame) getFrame(focusedFrameId);
            if (frame == null) {
                res = true;
            } else {
                res = !frame.hit(touchRatioX, touchRatioY);
            }
        }
        return res;
    }

    @Override
    public boolean changeStyleLayout(CollageLayout prevLayout) {
        int order;
        int newFrameCount;

        newFrameCount = prevLayout.getFrameCount();
        if (newFrameCount == 0)
            return false;

        // All sources are cleared first, then copied by position. Frames past newFrameCount stay
        // empty, and extra frames in prevLayout are ignored.
        this.clear();

        order = 0;
        for (MaskFrame frame : maskFrames) {
            frame.setSource(prevLayout.getFrame(order).getSource());
            order++;
            if (order >= newFrameCount)
                break;
        }
        return true;
    }

    @Override
    public void getSources(List<Source> sources) {
        if (sources == null)
            return;

        for (MaskFrame frame : maskFrames) {
            Source source = frame.getSource();
            if (source != null)
                sources.add(source);
        }
    }

    @Override
    public void setOnNotifyCollageLayoutListener(
            OnNotifyCollageLayoutListener _notify) {
        this.notify = _notify;
        for (MaskFrame frame : maskFrames) {
            frame.setOnNotifyCollageLayoutListener(_notify);
        }
    }

    /**
     * Builds the frame's mask outline at width x height pixels from the snapshot's points; the
     * instance returned for maskStyle is cast to FreeMaskDiagram.
     */
    private static Path getPath(float width, float height, LayoutFormat.FrameFormat frameFormat) {
        List<MaskPoint> maskPoints;
        maskPoints = new ArrayList<MaskPoint>();
        for (LayoutFormat.PolyPointFormat point : frameFormat.maskPoints) {
            maskPoints.add(new MaskPoint(point.x, point.y, point.fixPoint, point.method));
        }

        FreeMaskDiagram maskDiagram;

        maskDiagram = (FreeMaskDiagram) FreeMaskDiagram.getInstance(frameFormat.maskStyle);
        maskDiagram.setPoints(maskPoints);

        return maskDiagram.getPath((int) width, (int) height);
    }

    /**
     * Renders a LayoutFormat straight to a canvas, with sources matched to frames by position; a
     * frame without a source is left undrawn, and a frame whose source yields no bitmap is filled
     * with its color instead. drawLevel is not read.
     */
    public static void onDrawLayout(Canvas canvas, LayoutFormat layoutFormat, List<Source> sources, int drawLevel) {
        Rect layoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        float layoutRatio;
        layoutRatio = (float) layoutFormat.layerWidth / layoutFormat.layerHeight;
        shrinkToAspect(layoutRect, layoutRatio);

        Paint paint = new Paint();

        int index = 0;
        for (LayoutFormat.FrameFormat frameFormat : layoutFormat.frameOfList) {
            paint.setColor(frameFormat.ARGBColor);

            float width = layoutRect.width();
            float height = layoutRect.height();
            // Canvas pixels per layer unit, e.g. a 540-wide rectangle for a 1080-wide layer gives
            // 0.5; it scales the requested bitmap width.
            float factor = (float) layoutRect.width() / layoutFormat.layerWidth;
            Path path = getPath(width, height, frameFormat);
            RectF boundRect = new RectF();
            path.computeBounds(boundRect, true);

            Matrix matrix = new Matrix();
            // Shrinks each mask so a margin appears between frames, e.g. layer width 1000 and
            // margin 20 give 0.98.
            float scaleFactor = (float) (layoutFormat.layerWidth - layoutFormat.frameMargin) / layoutFormat.layerWidth;
            matrix.postTranslate(layoutRect.left, layoutRect.top);
            // preScale applies the scale before the earlier postTranslate, so the path shrinks
            // about its own center in layout coordinates and is then moved to the layout
            // rectangle's offset.
            matrix.preScale(scaleFactor, scaleFactor, boundRect.centerX(), boundRect.centerY());
            path.transform(matrix);

            Source source = null;
            // index advances only when a source is taken, so the nth frame gets the nth source and
            // later frames get none once the list runs out.
            if (sources != null && index < sources.size()) {
                source = sources.get(index++);
            }
            float rotateDegree = frameFormat.rotateDegree;
            if (source != null) {
                rotateDegree += source.orient();
            }
            // A single wrap: 300 plus an orientation of 90 gives 390, stored as 30, while exactly
            // 360 is kept as is.
            if (rotateDegree > 360.f)
                rotateDegree -= 360.f;
            else if (rotateDegree < 0.f)
                rotateDegree += 360.f;

            if (source != null) {
                // The sample size is chosen against the layer size with a 4-bytes-per-pixel
                // budget, and the requested width is that sampled width scaled into the canvas by
                // factor.
                int sampleSize = BitmapUtils.getSamplingSize(source.originalWidth(), source.originalHeight(), layoutFormat.layerWidth, layoutFormat.layerHeight, layoutFormat.layerWidth * layoutFormat.layerHeight * 4);
                Bitmap bitmap = source.getImage((int)(source.originalWidth() / sampleSize * factor), true);
                if (bitmap != null) {
                    paint.setColorFilter(ColorFilterGenerator.adjustColor(frameFormat.mBrightness, frameFormat.mContrast, frameFormat.mSaturation, 0));
                    // Translations are ratios of the layout size, e.g. translateX 0.1 on a
                    // 500-wide layout moves the image 50 pixels; only scaleX is passed as the
                    // scale.
                    Bitmap cropBitmap = BitmapUtils.cropBitmap(bitmap, path, canvas.getWidth(), canvas.getHeight(), (int) (frameFormat.translateX * width), (int) (frameFormat.translateY * height), (int) rotateDegree, frameFormat.scaleX);
                    canvas.drawBitmap(cropBitmap, 0, 0, paint);
                } else {
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    @Override
    public int[] getSupportedAspectRatio() {
        return new int[] {0};
    }
}
