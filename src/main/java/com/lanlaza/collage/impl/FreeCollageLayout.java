/*
 * Holds a collage whose photo frames are placed freely, each with its own position, rotation and
 * scale, and lets touch gestures move, rotate, scale, zoom and delete them. The frames list is
 * both the stacking order and the draw order: OnLayerRenderer, drawScaleUp and onDrawThumbnail
 * walk it in list order, and focusing a frame moves it to the end so it is drawn last and is
 * hit-tested first by setFocus. Adding sources arranges the existing frames into a grid until a
 * hand edit sets firstEdit; after that, new frames are placed at the layer center. onTouch drives
 * a TouchMode state machine: a tap on a frame enters Hit, and the next touches resolve Move,
 * Rotate, Scale, Zoom or FrameDelete. Edits are reported to the notify listener with before and
 * after layout snapshots (oldLayout, curLayout), and m_drawLock guards the frames list between
 * rendering and the mutations that also lock it.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.LineUtils;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FreeCollageLayout extends CollageLayout {
    private static final String LOG_TAG = "FreeCollage";
    /**
     * View-space coordinates of the last ACTION_DOWN. Move, Rotate and Scale measure from this
     * fixed point rather than from the previous event, so each ACTION_MOVE computes the total
     * change since the finger went down.
     */
    private float downX;
    private float downY;
    /**
     * Translation the selected frame had when a drag began. Move adds the finger's total offset,
     * converted to layer units, to these values.
     */
    private float baseX;
    private float baseY;
    /**
     * Rotation of the selected frame when a rotate-handle drag began. The angle swept since the
     * down point is added to it.
     */
    private float downRotate;

    /**
     * Frame currently shown with an outline and changed by gestures. It is set from
     * getFocusedFrame on a first tap or by setFrameEditMode, and cleared when focus is dropped or
     * its frame is removed.
     */
    private FreeFrame selectedItem;

    /**
     * Order matters: index 0 is drawn first and the last element is drawn on top. setFocus and
     * setFocus(long) move the chosen frame to the end to raise it.
     */
    List<FreeFrame> frames = new ArrayList<FreeFrame>();
    /**
     * Snapshot of frames that OnLayerRenderer iterates, refilled under m_drawLock on every render
     * call.
     */
    List<FreeFrame> renderList = new ArrayList<FreeFrame>();
    /**
     * Default fill palette, used when config.layout.basicColor is null or empty.
     */
    private static final int[] basicColor = new int[]{Color.RED, Color.BLUE,Color.YELLOW,Color.GREEN,Color.MAGENTA,Color.GRAY,Color.CYAN,Color.GREEN, Color.WHITE};
    /**
     * Static, so the color cycle is shared by every instance. Each new frame takes the next color
     * and the index wraps to 0 before it would run past the palette.
     */
    private static int selectColor = 0;

    /**
     * Stays false until the user moves, rotates, scales or deletes a frame by touch. While false,
     * addSource(Source) rearranges existing frames into a grid, and clear() or emptying the layout
     * through removeFrame sets it back to false.
     */
    private boolean firstEdit = false;
    /**
     * Lock shared by OnLayerRenderer and the calls that add, remove or reorder frames inside a
     * synchronized block, so a render pass copies a consistent list.
     */
    private Object m_drawLock = new Object();

    /**
     * Starts empty; frames come later through addSource.
     */
    public FreeCollageLayout(Config config, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Free, config, viewWidth, viewHeight, notify);
    }

    /**
     * Rebuilds frames from saved data, sizes them for the given view, and focuses the first
     * (bottom-most) frame if any were restored.
     */
    public FreeCollageLayout(SaveDataFormat saveData, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Free, saveData.config, viewWidth, viewHeight, notify);
        loadData(saveData);
        // Runs after loadData so that the layer size stored on the layout differs from the last
        // one seen and every restored frame gets OnSizeChanged with the final view size.
        setViewSize(config.layout.layerWidth,  config.layout.layerHeight, viewWidth, viewHeight, 1.0f);

        if (frames.size() > 0) {
            // 첫번째 프레임을 선택한다.
            FreeFrame focus = frames.get(0);
            focusedFrameId = focus.getId();
        }
    }

    /**
     * Same as the SaveDataFormat constructor, but the data is parsed from JSON with Gson first.
     * The superclass receives a null config, and the parsed config is assigned before loadData
     * reads config.layout.
     */
    public FreeCollageLayout(String json, int viewWidth, int viewHeight, OnNotifyCollageLayoutListener notify) {
        super(kStyle_Free, null, viewWidth, viewHeight, notify);
        SaveDataFormat format = new Gson().fromJson(json, SaveDataFormat.class);
        config = format.config;
        loadData(format);
        setViewSize(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, 1.0f);
        if (frames.size() > 0) {
            // 첫번째 프레임을 선택한다.
            FreeFrame focus = frames.get(0);
            focusedFrameId = focus.getId();
        }
    }

    //======= Render(Draw)에서 호출 함수 ================
    @Override
    public int OnLayerRenderer(LayerRenderer layerRenderer) {
        // Draws every frame that has a source into the renderer in list order, so later frames end
        // up over earlier ones. It returns 0 when there are no frames; otherwise it returns 1
        // whenever a touch mode other than None is active and 0 when none is.
        boolean bIsOK = false;
        synchronized (m_drawLock) {
            if (frames.size() == 0)
                return 0;
            // Copying under the lock keeps the loop from seeing frames added or removed mid-pass
            // by the locked mutators.
            renderList.clear();
            renderList.addAll(frames);
            for (FreeFrame item : renderList) {
                // In capture mode the outline is switched off so it does not appear in the
                // captured output.
                if (captureMode) {
                    item.showOutline(false);
                }
                long selectedFrameId = this.focusedFrameId;
                long id = item.getId();
                if (item.getSource() == null) {
                    Log.d(LOG_TAG, "frame("+ item.getId() + ") no source.");
                    continue;// 적용 실패
                }
                Log.d(LOG_TAG, "frame("+ item.getId() + ") draw.");
                // The shadow is dropped while a frame is actively being moved, scaled, rotated or
                // zoomed, and restored for every other mode.
                if (mode == TouchMode.Move || mode == TouchMode.Scale || mode == TouchMode.Rotate || mode == TouchMode.Zoom) {
                    item.shadow = false;
                } else {
                    item.shadow = true;
                }
                item.OnDrawLayerRenderer(layerRenderer);
            }
            bIsOK = mode == TouchMode.None ? false : true;
        }
        return bIsOK == false ? 0 : 1;
    }

    /**
     * Drops frames whose source is null. addSource(Source) calls it under m_drawLock before
     * counting frames against MaxFrameCount, so empty frames do not use up slots.
     */
    private void garbageFrameRemove() {
        List<FreeFrame> clearList = new ArrayList<FreeFrame>();
        for (FreeFrame frame : frames) {
            if (frame.getSource() == null)
                clearList.add(frame);
        }
        frames.removeAll(clearList);
    }

    /**
     * Replaces the source of the frame with the given id and returns true, or returns false when
     * no frame has that id. A null source instead removes that frame; if it held focus, the
     * selection is cleared and touch mode goes back to None. The call returns true only if the
     * frame existed.
     */
    @Override
    public boolean addSource(long addFrameId, Source source) {
        FreeFrame addOwnerFrame = null;
        for (FreeFrame frame : frames) {
            if (frame.getId() == addFrameId) {
                addOwnerFrame = frame;
                break;
            }
        }

        if (source == null) {
            Log.d(LOG_TAG, "addSource() frameId=" + addFrameId + ", source is null");
            if (addOwnerFrame != null) {
                synchronized (m_drawLock) {
                    // Only the removal takes the lock; the id lookup above reads frames without
                    // it.
                    frames.remove(addOwnerFrame);
                }
                if (focusedFrameId == addFrameId) {
                    focusedFrameId = 0;
                    if (selectedItem != null) selectedItem.showOutline(false);
                    this.selectedItem = null;
                    this.selectMode = 0;
                    mode = TouchMode.None;

                }
                return true;
            }
            return false;
        }
        if (addOwnerFrame == null) {
            return false;                   // 대상 프레임을 찾지 못함
        }
        // The frame keeps its position, rotation and scale; only its source changes.
        addOwnerFrame.replaceSource(source);
        return true;
    }

    private void resetFocus() {
        if (selectedItem != null) selectedItem.showOutline(false);
        focusedFrameId = 0;
        this.selectMode = 0;
        mode = TouchMode.None;
    }

    /**
     * Adds a frame centered on the layer, then translates it by center minus (preFrameX,
     * preFrameY). With a 1920x1080 layer the center is (960, 540), so a previous center of (480,
     * 270) gives setTranslate(480, 270). It is used by loadData and copyFrame, does not notify,
     * does not lock, and returns the new frame's id.
     */
    private long addSource(int preFrameX, int preFrameY, int direction, Source source) {
        int[] useColors = basicColor;
        if (config.layout.basicColor != null && config.layout.basicColor.length > 0)
            useColors = config.layout.basicColor;

        // Wraps the shared color index before use, so a palette shorter than the previous one
        // cannot be indexed past its end.
        selectColor = selectColor >= useColors.length ? 0 : selectColor;
        int newColor = useColors[selectColor++];
        // Frame height is half the layer height and the width follows the source aspect ratio.
        // With layerHeight 1080 and a 4000x3000 source, the frame is 540 high and 540 * 1.333 =
        // 720 wide.
        float sourceWidthHeightRatio = (float)source.originalWidth() / (float)source.originalHeight();
        float frameWidth = config.layout.layerHeight * 0.5f;
        frameWidth *= sourceWidthHeightRatio;
        float frameHeight = config.layout.layerHeight * 0.5f;
        int centerX = config.layout.layerWidth / 2;
        int centerY = config.layout.layerHeight / 2;
        frames.add(new FreeFrame((int)frameWidth, (int)frameHeight, centerX, centerY, direction, config, newColor, notify));

        // The frame is sized for the current layer and view before its source is set and it is
        // positioned.
        frames.get(frames.size() -1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);
        frames.get(frames.size() -1).setSource(source);
        long addFrameId = frames.get(frames.size() -1).getId();
        frames.get(frames.size() -1).setTranslate(centerX - preFrameX, centerY - preFrameY);

        return addFrameId;
    }

    /**
     * Like the four-argument addSource, but the new frame is fitted into the rectangle (left, top,
     * right, bottom) in layer units with rePosition instead of being translated from the center.
     */
    private long addSource(int left, int top, int right, int bottom, int direction, Source source) {
        int[] useColors = basicColor;
        if (config.layout.basicColor != null && config.layout.basicColor.length > 0)
            useColors = config.layout.basicColor;

        selectColor = selectColor >= useColors.length ? 0 : selectColor;
        int newColor = useColors[selectColor++];
        float sourceWidthHeightRatio = (float)source.originalWidth() / (float)source.originalHeight();
        float frameWidth = config.layout.layerHeight * 0.5f;
        frameWidth *= sourceWidthHeightRatio;
        float frameHeight = config.layout.layerHeight * 0.5f;
        int centerX = config.layout.layerWidth / 2;
        int centerY = config.layout.layerHeight / 2;
        frames.add(new FreeFrame((int)frameWidth, (int)frameHeight, centerX, centerY, direction, config, newColor, notify));

        frames.get(frames.size() -1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);
        frames.get(frames.size() -1).setSource(source);
        long addFrameId = frames.get(frames.size() -1).getId();
        frames.get(frames.size() -1).rePosition(left, top, right, bottom);

        return addFrameId;
    }

    /**
     * Adds one frame for the source and returns its id, or 0 when the layout already holds
     * MaxFrameCount frames. While firstEdit is false, existing frames are moved into a grid that
     * depends on how many there are, and the new frame's center is set to the free cell. The whole
     * call runs under m_drawLock, and when a listener is set it reports the old and new layouts.
     */
    @Override
    public long addSource(Source source) {
        synchronized (m_drawLock) {
    	garbageFrameRemove();
    	
        if (frames.size() >= MaxFrameCount)
            return 0;

        // Snapshot taken before any rearranging so the listener receives the layout as it was
        // before this add.
        saveLayout(oldLayout);

        boolean isWide = false;
        if (config.layout.layerWidth > config.layout.layerHeight)
            isWide = true;

        // Default spot for the new frame: the layer center. This is used after a hand edit and in
        // the default case of the switch.
        int curX = config.layout.layerWidth / 2;
        int curY = config.layout.layerHeight / 2;
        if (firstEdit == false) {
            switch (frames.size()) {// 이미 등록된 사진 개수
                // Wide layer 1920x1080: frame 0 goes to the right half (960, 0, 1920, 1080) and
                // the new frame is centered at (480, 540) in the left half. On a tall 1080x1920
                // layer, frame 0 takes the bottom half and the new frame sits at (540, 480) in the
                // top half.
                case 1:// 1장 존재. 2장을 추가
                    if (isWide) {// 16:9, 4:3, 3:2
                        frames.get(0).rePosition(config.layout.layerWidth / 2, 0,
                                config.layout.layerWidth, config.layout.layerHeight);
                        curX = (int) (config.layout.layerWidth / 4.0f);
                        curY = (int) (config.layout.layerHeight / 2.0f);
                    } else {// 9:16, 3:4, 2:3
                        frames.get(0).rePosition(0, config.layout.layerHeight / 2,
                                config.layout.layerWidth, config.layout.layerHeight);
                        curX = (int) (config.layout.layerWidth / 2.0f);
                        curY = (int) (config.layout.layerHeight / 4.0f);
                    }
                    break;
                // Wide layers put the two existing frames in the bottom-left and bottom-right
                // quarters and center the new one at the layer center. Tall layers stack them in
                // the top-right and bottom-right quarters and center the new one at (W/4, H/2) on
                // the left.
                case 2:// 2장 존재. 3장을 추가
                    if (isWide) {// 16:9, 4:3, 3:2
                        frames.get(0).rePosition(0, config.layout.layerHeight / 2,
                                config.layout.layerWidth / 2, config.layout.layerHeight);
                        frames.get(1).rePosition(config.layout.layerWidth / 2, config.layout.layerHeight / 2,
                                config.layout.layerWidth, config.layout.layerHeight);
                        curX = (int) (config.layout.layerWidth / 2.0f);
                        curY = (int) (config.layout.layerHeight / 2.0f);
                    } else {// 9:16, 3:4, 2:3
                        frames.get(0).rePosition(config.layout.layerWidth / 2, 0,
                                config.layout.layerWidth, config.layout.layerHeight / 2);

                        frames.get(1).rePosition(config.layout.layerWidth / 2, config.layout.layerHeight / 2,
                                config.layout.layerWidth, config.layout.layerHeight);

                        curX = (int) (config.layout.layerWidth / 4.0f);
                        curY = (int) (config.layout.layerHeight / 2.0f);
                    }
                    break;
                // Existing frames fill the top-right, bottom-left and bottom-right quadrants, and
                // the new frame is centered at (W/4, H/4), the top-left quadrant, for both
                // orientations.
                case 3:// 3장 존재. 4장을 추가
                    frames.get(0).rePosition(config.layout.layerWidth / 2, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(0, config.layout.layerHeight / 2,
                            config.layout.layerWidth / 2, config.layout.layerHeight);

                    frames.get(2).rePosition(config.layout.layerWidth / 2, config.layout.layerHeight / 2,
                            config.layout.layerWidth, config.layout.layerHeight);

                    curX = (int) (config.layout.layerWidth / 4.0f);
                    curY = (int) (config.layout.layerHeight / 4.0f);
                    break;
                // All four quadrants are filled by existing frames, and the new frame is centered
                // on the layer where the quadrants meet.
                case 4:// 4장 존재. 5장을 추가
                    frames.get(0).rePosition(0, 0,
                            config.layout.layerWidth / 2, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(config.layout.layerWidth / 2, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(2).rePosition(0, config.layout.layerHeight / 2,
                            config.layout.layerWidth / 2, config.layout.layerHeight);

                    frames.get(3).rePosition(config.layout.layerWidth / 2, config.layout.layerHeight / 2,
                            config.layout.layerWidth, config.layout.layerHeight);

                    curX = (int) (config.layout.layerWidth / 2.0f);
                    curY = (int) (config.layout.layerHeight / 2.0f);
                    break;
                // A 3x2 grid of thirds by halves. Five existing frames fill every cell but the
                // bottom-right one, and the new frame is centered in that cell at (5W/6, 3H/4); on
                // 1920x1080 that is (1600, 810).
                case 5:// 5장 존재. 6장을 추가
                    frames.get(0).rePosition(0, 0,
                            config.layout.layerWidth / 3, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(config.layout.layerWidth / 3, 0,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight / 2);

                    frames.get(2).rePosition(config.layout.layerWidth * 2 / 3, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(3).rePosition(0, config.layout.layerHeight / 2,
                            config.layout.layerWidth / 3, config.layout.layerHeight);

                    frames.get(4).rePosition(config.layout.layerWidth / 3, config.layout.layerHeight / 2,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight);

                    curX = (int) (config.layout.layerWidth * 5.0f / 6.0f);
                    curY = (int) (config.layout.layerHeight * 3.0f / 4.0f);
                    break;
                // The top row keeps half-height thirds while the three bottom frames take the
                // lowest third of the height, and the new frame goes to the layer center.
                case 6:// 6장 존재. 7장을 추가
                    frames.get(0).rePosition(0, 0,
                            config.layout.layerWidth / 3, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(config.layout.layerWidth / 3, 0,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight / 2);

                    frames.get(2).rePosition(config.layout.layerWidth * 2 / 3, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(3).rePosition(0, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth / 3, config.layout.layerHeight);

                    frames.get(4).rePosition(config.layout.layerWidth / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight);

                    frames.get(5).rePosition(config.layout.layerWidth * 2 / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth, config.layout.layerHeight);

                    curX = config.layout.layerWidth / 2;
                    curY = config.layout.layerHeight / 2;
                    break;
                case 7:// 7장 존재. 8장을 추가
                    frames.get(0).rePosition(0, 0,
                            config.layout.layerWidth / 3, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(config.layout.layerWidth / 3, 0,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight / 2);

                    frames.get(2).rePosition(config.layout.layerWidth * 2 / 3, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(3).rePosition(0, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth / 3, config.layout.layerHeight);

                    frames.get(4).rePosition(config.layout.layerWidth / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight);

                    frames.get(5).rePosition(config.layout.layerWidth * 2 / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth, config.layout.layerHeight);

                    // The seventh frame is fitted into the left half of the middle third of the
                    // height, and the new frame is centered at (3W/4, H/2) to its right.
                    frames.get(6).rePosition(0, config.layout.layerHeight / 3,
                            config.layout.layerWidth / 2, config.layout.layerHeight * 2 / 3);

                    curX = config.layout.layerWidth * 3 / 4;
                    curY = config.layout.layerHeight / 2;
                    break;
                // The seventh and eighth frames take the left and right thirds of the middle band,
                // leaving the center for the new frame.
                case 8:// 8장 존재. 9장을 추가
                    frames.get(0).rePosition(0, 0,
                            config.layout.layerWidth / 3, config.layout.layerHeight / 2);

                    frames.get(1).rePosition(config.layout.layerWidth / 3, 0,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight / 2);

                    frames.get(2).rePosition(config.layout.layerWidth * 2 / 3, 0,
                            config.layout.layerWidth, config.layout.layerHeight / 2);

                    frames.get(3).rePosition(0, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth / 3, config.layout.layerHeight);

                    frames.get(4).rePosition(config.layout.layerWidth / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth * 2 / 3, config.layout.layerHeight);

                    frames.get(5).rePosition(config.layout.layerWidth * 2 / 3, config.layout.layerHeight * 2 / 3,
                            config.layout.layerWidth, config.layout.layerHeight);

                    frames.get(6).rePosition(0, config.layout.layerHeight / 3,
                            config.layout.layerWidth / 3, config.layout.layerHeight * 2 / 3);

                    frames.get(7).rePosition(config.layout.layerWidth * 2 / 3, config.layout.layerHeight / 3,
                            config.layout.layerWidth, config.layout.layerHeight * 2 / 3);

                    curX = config.layout.layerWidth / 2;
                    curY = config.layout.layerHeight / 2;
                    break;
                // Zero existing frames, or more than eight, leave every frame where it is, and the
                // new frame uses the layer center.
                default:
                    break;
            }
        }

        // 무작위 회전각 (약 -21 ~ 23도)
        int tiltDraw = (int)(Math.random() * 45);
        // tiltDraw is 0..44. Values below 22 map to 360..339 (for example 5 gives 355), and the
        // rest map to 23..1 (for example 30 gives 15). The new frame therefore starts tilted by at
        // most about 21 degrees either way, and a draw of 0 yields 360.
        int direction = 0;
        if (tiltDraw < 22) {
            direction = 360 - tiltDraw;
        } else {
            direction = 45 - tiltDraw;
        }

        // Palette and size logic match the private addSource overloads: the next color in the
        // cycle, a height of half the layer, and a width scaled by the source aspect ratio.
        int[] useColors = basicColor;
        if (config.layout.basicColor != null && config.layout.basicColor.length > 0)
            useColors = config.layout.basicColor;

        selectColor = selectColor >= useColors.length ? 0 : selectColor;
        int newColor = useColors[selectColor++];
        float sourceWidthHeightRatio = (float)source.originalWidth() / (float)source.originalHeight();
        float frameWidth = config.layout.layerHeight * 0.5f;
        frameWidth *= sourceWidthHeightRatio;
        float frameHeight = config.layout.layerHeight * 0.5f;
        frames.add(new FreeFrame((int)frameWidth, (int)frameHeight, curX, curY, direction, config, newColor, notify));

        // The frame is sized for the current layer and view before the source is attached, as in
        // the other add paths.
        frames.get(frames.size() -1).OnSizeChanged(config.layout.layerWidth, config.layout.layerHeight, viewWidth, viewHeight, false);
        frames.get(frames.size() -1).setSource(source);

        // The after-snapshot is only taken when there is a listener to receive it.
        if (notify != null) {
            saveLayout(curLayout);
            notify.onChangedLayout(10, oldLayout, curLayout);
        }
        return frames.get(frames.size() -1).getId();
        }
    }

    /**
     * Adds the sources one at a time through addSource(Source), so each gets its own grid
     * rearrangement and its own layout notification. The per-source ids, including a 0 for one
     * refused at the frame limit, are not returned; the method itself returns 0.
     */
    @Override
    public int addSource(List<Source> hostSelectedSources) {
        for(Source source : hostSelectedSources) {
            addSource(source);
        }
        return 0;
    }

    // 상태 코드: 0 scale, 1 rotate, 2 move, 3 zoom
    void notifyEvent(TouchMode mode) {
        // Sends the values that match the finished gesture: the translation for Move, the rotation
        // for Rotate, scaleX for Scale, and rotation, scale and translation together for Zoom. Any
        // other mode sends nothing. A listener must be set, and selectedItem must be non-null
        // whenever the mode is one of these four.
        if (notify == null)
            return;

        if (mode == TouchMode.Move) {
            notify.onChangedState(selectedItem.getId(), 2,
                    selectedItem.getTranslateX(), selectedItem.getTranslateY(),
                    0, 0, null);
        } else if (mode == TouchMode.Rotate) {
            notify.onChangedState(selectedItem.getId(), 1,
                    selectedItem.getRotate(), 0, 0, 0, null);
        } else if (mode == TouchMode.Scale) {
            notify.onChangedState(selectedItem.getId(), 0,
                    selectedItem.getScaleX(), 0, 0, 0, null);
        }else if (mode == TouchMode.Zoom) {
            notify.onChangedState(selectedItem.getId(), 3,
                    selectedItem.getRotate(), selectedItem.getScaleX(),
                    selectedItem.getTranslateX(), selectedItem.getTranslateY(), null);
        }
    }

    /**
     * Finds the first frame whose source is the same object (identity, not equals), clears the
     * selection if that frame was focused, and removes it under the lock. It returns 1 if a frame
     * was removed and 0 otherwise.
     */
    @Override
    public int removeSource(Source source) {
        boolean result = false;
        FreeFrame removedFrame = null;
        for (FreeFrame frame :frames) {
            if (frame.getSource() == source) {
                result = true;
                removedFrame = frame;
                break;
            }
        }

        if (removedFrame != null) {
            if (focusedFrameId == removedFrame.getId()) {
                focusedFrameId = 0;
                if (selectedItem != null) selectedItem.showOutline(false);
                this.selectedItem = null;
                this.selectMode = 0;
                mode = TouchMode.None;
            }
            synchronized (m_drawLock) {
                frames.remove(removedFrame);
            }
        }
        return result == false ? 0 : 1;
    }

    /**
     * Every frame is pointed at the same Config object the layout now holds, so later changes to
     * that object reach all of them.
     */
    @Override
    public void changeConfig(Config config) {
        this.config = config;
        for (FreeFrame frame : frames) {
            frame.config = config;
        }
    }

    /**
     * A focusedFrameId of 0 means nothing is focused; otherwise the frame is found by a linear
     * search over frames.
     */
    @Override
    public FreeFrame getFocusedFrame() {
        if(focusedFrameId == 0)
            return null;

        for (FreeFrame frame : frames) {
            if (frame.getId() == focusedFrameId)
                return frame;
        }
        return null;
    }

    @Override
    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Returns the first frame in list order whose hit test passes. That is the lowest frame in the
     * stack, unlike setFocus, which searches from the top.
     */
    @Override
    public FreeFrame getFrame(float x, float y) {
        for (FreeFrame frame : frames) {
            if (frame.hit(x, y))
                return frame;
        }

        return null;
    }

    @Override
    public FreeFrame getFrame(long id) {
        for (FreeFrame frame : frames) {
            if (frame.getId() == id)
                return frame;
        }
        return null;
    }

    /**
     * Only the upper bound is checked; a negative index reaches List.get, which throws
     * IndexOutOfBoundsException.
     */
    @Override
    public FreeFrame getFrame(int index) {
        if (index >= frames.size())
            return null;

        return frames.get(index);
    }

    @Override
    public FreeFrame getFrameBySource(Source src) {
        for (FreeFrame frame: frames) {
            if (frame.getSource() == src)
                return frame;
        }
        return null;
    }

    /**
     * Frames receive OnSizeChanged only when the layer size differs from the last one recorded; a
     * change to the view size alone just updates viewWidth and viewHeight. Note that the frames
     * are given the new view size, not the one stored before this call.
     */
    @Override
    public void setViewSize(int layerWidth, int layerHeight, int viewWidth, int viewHeight, float density) {
        boolean isChanged = false;
        if (layerWidth != this.oldLayoutWidth || layerHeight != this.oldLayoutHeight)
            isChanged = true;

        if (isChanged == true) {
            this.oldLayoutWidth = layerWidth;
            this.oldLayoutHeight = layerHeight;

            for (FreeFrame frame : frames) {
                frame.OnSizeChanged(layerWidth, layerHeight, viewWidth, viewHeight, true);
            }
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Empties the layout and resets firstEdit, so the next addSource calls arrange frames in the
     * grid again.
     */
    @Override
    public void clear() {
        frames.clear();
        focusedElement = 0;
        focusedFrameId = 0;
        firstEdit = false;
    }

    /**
     * Rebuilds frames from saved data, reusing the current frames' sources in their list order
     * before creating new ones from saved paths. A saved frame is restored only when its source
     * flag is set and either a reusable source remains or a saved source path exists; otherwise it
     * is skipped. Centers are stored as fractions of the layer, so 0.25 on a 1920-wide layer gives
     * x = 480.
     */
    @Override
    public void loadData(SaveDataFormat data) {
        List<Source> tempSources = new ArrayList<Source>();
        for (FreeFrame frame : frames) {
            if (frame.getSource() != null)
                tempSources.add(frame.getSource());
        }
        frames.clear();
        focusedElement = 0;
        this.config = data.config;

        int sourceIndex = 0;
        for (SaveDataFormat.FrameOf frameOf : data.collageLayoutOf.frameOfList) {
            if (frameOf.source && (tempSources.size() > sourceIndex || frameOf.sourceOf != null)) {
                int curX = (int)(frameOf.frameCenterX * config.layout.layerWidth);
                int curY = (int)(frameOf.frameCenterY * config.layout.layerHeight);
                // The next reusable source is taken first. Only when those run out is a new source
                // created from frameOf.sourceOf.path.
                addSource(curX, curY, frameOf.frameRotate, tempSources.size() > sourceIndex ? tempSources.get(sourceIndex++) : Source.createSourceFactory(frameOf.sourceOf.path));
            }
        }
    }

    /**
     * Applies a layout preset only when it has the free style. Sources are matched to saved frames
     * by exact path string, and a new source is created for any path not already in use. The saved
     * frame size is used as is, while centers are fractions of the current layer size.
     */
    @Override
    public void loadLayout(LayoutFormat data) {
        if (data.style != kStyle_Free)
            return;

        List<Source> tempSources = new ArrayList<Source>();
        for (FreeFrame frame : frames) {
            if (frame.getSource() != null)
                tempSources.add(frame.getSource());
        }
        frames.clear();

        for (LayoutFormat.FrameFormat frame : data.frameOfList) {
            Source source = null;
            for (Source src : tempSources) {
                if (src.getPath().compareTo(frame.sourcePath) == 0) {
                    source = src;
                    break;
                }
            }
            if (source == null) {
                source = Source.createSourceFactory(frame.sourcePath);
            }
            frames.add(new FreeFrame(frame.frameWidth, frame.frameHeight, (int) (frame.frameCenterX * config.layout.layerWidth), (int) (frame.frameCenterY * config.layout.layerHeight), frame.frameRotate, config, frame.ARGBColor, notify));

            FreeFrame addFrame = frames.get(frames.size()-1);
            addFrame.OnSizeChanged(config.layout.layerWidth,config.layout.layerHeight,viewWidth, viewHeight, false);
            addFrame.setSource(source);
            // These fields are copied directly after setSource, so the saved transform and flip
            // replace whatever setSource or the constructor put there.
            addFrame.translateX = frame.translateX;
            addFrame.translateY = frame.translateY;
            addFrame.rotateDegree = frame.rotateDegree;
            addFrame.scaleX = frame.scaleX;
            addFrame.scaleY = frame.scaleY;
            addFrame.mFlipMode = frame.mFlipMode;

            addFrame.setContrast(frame.mContrast);
            addFrame.setSaturation(frame.mSaturation);
            addFrame.setBrightness(frame.mBrightness);

            addFrame.setLut(frame.lutId);

        }
    }

    /**
     * Saves frames in list order, so the stacking order is kept in the saved data.
     */
    @Override
    public SaveDataFormat.CollageLayoutOf getSaveData() {
        SaveDataFormat.CollageLayoutOf collageLayoutOf = new SaveDataFormat.CollageLayoutOf();
        collageLayoutOf.frameOfList = new ArrayList<SaveDataFormat.FrameOf>();
        collageLayoutOf.style = this.style;

        for (FreeFrame frame : frames) {
            collageLayoutOf.frameOfList.add(frame.getSaveData());
            frame.getSource();
        }

        return collageLayoutOf;
    }

    /**
     * Maps the view touch into layer units, then tests frames from the top of the stack down and
     * stops at the first nonzero hitDetail code. With a 1920-wide layer shown in a 960-wide view,
     * a touch at x = 480 becomes 960. The hit frame becomes focused and is moved to the end of the
     * list so it is drawn on top. The return value is the hit code, or 0 when nothing was hit.
     */
    @Override
    public int setFocus(float viewWidth, float viewHeight, float viewTouchX, float viewTouchY, float mTouchSlop) {
        synchronized (m_drawLock) {
            float touchX = (config.layout.layerWidth) * viewTouchX / viewWidth;
            float touchY = (config.layout.layerHeight) * viewTouchY / viewHeight;
            FreeFrame focus = null;
            focusedElement = 0;
            // 최상위 프레임부터 검사
            for (int index = frames.size() - 1; index >= 0; index--) {
                focusedElement = frames.get(index).hitDetail(touchX, touchY, mTouchSlop);
                Log.d("FreeCollage", "setFocus() focusedElement="+focusedElement);
                if (focusedElement != 0) {
                    this.focusedFrameId = frames.get(index).getId();
                    focus = frames.get(index);
                    break;
                }
            }

            if (focus != null) {
                frames.remove(focus);
                frames.add(focus);// focated frame 최상위로 이동
            }
            return focusedElement;
        }
    }

    /**
     * Focuses a frame by id, raises it to the top under the lock, and returns 1. When the id is
     * unknown, it returns 0 and focus is left unchanged.
     */
    @Override
    public int setFocus(long frameId) {
        FreeFrame selectFrame = null;
        for (FreeFrame frame : frames) {
            if (frame.getId() == frameId) {
                selectFrame = frame;
                focusedFrameId = frameId;
                focusedElement = 1;
                break;
            }
        }

        if (selectFrame != null) {
            synchronized (m_drawLock) {
                frames.remove(selectFrame);
                frames.add(selectFrame);
            }
        } else {
            return 0;
        }

        return focusedElement;
    }

    /**
     * Fills the canvas with the background source or, if none is set, with bgColor when that is
     * nonzero. It then draws the frames in list order inside the largest rectangle of the layer's
     * aspect ratio that fits the canvas.
     */
    @Override
    public void drawScaleUp(Canvas canvas) {
        if (bgSource != null) {
            Rect crop = new Rect();
            getBackgroundCrop(crop);
            bgSource.drawImage(canvas, crop);
        } else if (config.view.bgColor != 0) {
            Paint paint = new Paint();
            paint.setColor(config.view.bgColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }

        Rect totalLayoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        CollageLayout.shrinkToAspect(totalLayoutRect, (float) config.layout.layerWidth / (float) config.layout.layerHeight);
        for (FreeFrame frame : frames) {
            frame.drawForUpScaled(canvas, totalLayoutRect);
        }
    }

    /**
     * The background bitmap is requested with a size cap of canvas width times height times 4 and
     * stretched over the whole canvas. Frames are drawn inside the aspect-fitted rectangle, with
     * drawLine passed to each frame.
     */
    @Override
    public void onDrawThumbnail(Canvas canvas, boolean drawLine) {
        if (bgSource != null) {
            Bitmap bm = bgSource.getImage(canvas.getWidth(), canvas.getHeight(), canvas.getWidth() * canvas.getHeight() * 4);
            if (bm != null) {
                Rect crop = new Rect();
                getBackgroundCrop(crop, bm.getWidth(), bm.getHeight());
                canvas.drawBitmap(bm, crop, new RectF(0,0,canvas.getWidth(),canvas.getHeight()), null);
            }
        } else if (config.view.bgColor != 0) {
            Paint paint = new Paint();
            paint.setColor(config.view.bgColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }
        Rect totalLayoutRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        CollageLayout.shrinkToAspect(totalLayoutRect, (float)config.layout.layerWidth/(float)config.layout.layerHeight);

        for (FreeFrame frame : frames) {
            frame.drawForThumbnail(canvas, totalLayoutRect, drawLine);
        }
    }

    /**
     * Removes the frame with the given id without locking; the touch path calls it inside
     * m_drawLock. When the list becomes empty, firstEdit is reset so grid placement resumes. The
     * return value is 0 whether or not a frame was found.
     */
    public int removeFrame(long frameId) {
        FreeFrame removeFrame = null;
        for (FreeFrame frame : frames) {
            if (frame.getId() == frameId) {
                removeFrame = frame;
                break;
            }
        }

        if (removeFrame != null) {
            frames.remove(removeFrame);
        }

        if (frames.size() == 0)
            firstEdit = false;

        return 0;
    }

    /**
     * Returns the clockwise sweep, in degrees from 0 up to 360, from the direction of point s to
     * the direction of point e around the center. Each direction comes from atan of dy/dx plus a
     * quadrant fix: 180 is added when dx is negative, and 360 when the angle is negative. Example:
     * with center (0, 0), s (-10, 0) gives 0 and e (0, -10) gives 90 (10/0 is infinity, and atan
     * gives 90), so the result is 90. A point equal to the center gives 0/0, which is NaN.
     */
    public double getAngle(int centerX, int centerY, int sX, int sY, int eX, int eY) {
        double tmpa = centerY - sY;
        double tmpb = centerX - sX;
        tmpa = Math.atan(tmpa / tmpb) * (180 / Math.PI);
        if (tmpb < 0) {
            tmpa = tmpa + 180;
        } else {
            if (tmpa < 0) tmpa = tmpa + 360;
        }

        double tmpc = centerY - eY;
        double tmpd = centerX - eX;
        tmpc = Math.atan(tmpc / tmpd) * (180 / Math.PI);
        if (tmpd < 0) {
            tmpc = tmpc + 180;
        } else {
            if (tmpc < 0) tmpc = tmpc + 360;
        }

        // Subtracting two values in [0, 360) gives a result in (-360, 360); adding 360 to
        // negatives brings it into [0, 360).
        double tmpe = tmpc - tmpa;// (-360 ~ 360)
        if (tmpe < 0) tmpe = tmpe + 360;//(0 - 360)
        if (tmpe > 360) tmpe = tmpe - 360;

        return tmpe;
    }

    /**
     * Returns how much farther the end point is from the center than the start point; a negative
     * value means the finger moved toward the center. Example: starting 100 away and ending 150
     * away gives 50.
     */
    public double getDistance(int centerX, int centerY, int sX, int sY, int eX, int eY) {
        double startDistance = 0;
        startDistance = Math.sqrt(Math.pow(Math.abs(centerX - sX), 2) + Math.pow(Math.abs(centerY - sY), 2));
        double endLength = 0;
        endLength = Math.sqrt(Math.pow(Math.abs(centerX - eX), 2) + Math.pow(Math.abs(centerY - eY), 2));
        return endLength - startDistance;
    }

    /**
     * Distance between the first two pointers; it is used by the pinch zoom as the ratio base
     * (oldDist) and the current value (newDist).
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private float getAngle(MotionEvent event) {
        double degrees = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        return (float) degrees;
    }

    /**
     * Scale offset from 1 captured when a frame is selected (scaleX - 1), so handle scaling
     * continues from the frame's existing size.
     */
    private double mLastDistance;
    private double newDegree;
    private double oldDegree;

    /**
     * Touch state machine. Expected sequence: None, then Hit after a tap on a frame, then Move,
     * Rotate, Scale, FrameDelete or Zoom chosen by the next touch or by movement. ACTION_UP
     * returns to Hit, and ACTION_POINTER_UP returns to None.
     */
    TouchMode mode = TouchMode.None;
    /**
     * Hit code from the last hit test: nonzero means the touch landed on the frame, and
     * ACTION_DOWN maps 2, 64 and 16 to Rotate, Scale and FrameDelete.
     */
    private int selectMode = 0;
    /**
     * Scale last computed for the handle drag, so setScale runs only when the rounded value
     * actually changes.
     */
    double beforeScale = -1;


    /**
     * Finger spacing when the pinch started, the divisor for the zoom ratio; its starting value of
     * 1 avoids a zero divisor before any pinch.
     */
    private float oldDist = 1f;
    private float newDist = 1f;
    /**
     * Scale and rotation of the frame when the second finger went down; the pinch applies its
     * ratio and angle change to these.
     */
    private float baseScale = 1.0f;
    private float baseOrient = 0.0f;


    /**
     * Handles one touch event. ACTION_DOWN selects or reclassifies the gesture and returns false
     * only when it does not take the touch (nothing hit), so the caller can treat the event as a
     * background tap. Every other action is handled in the switch and returns true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionMode = event.getAction() & MotionEvent.ACTION_MASK;
        float eventX = event.getX();
        float eventY = event.getY();
        float width = v.getWidth();
        float height = v.getHeight();
        if(actionMode ==  MotionEvent.ACTION_DOWN) {// 단일 포인터(손가락) press
            downX = eventX;
            downY = eventY;
            long selected = focusedFrameId;
            // With a frame already selected, only that frame is hit-tested again; a miss clears
            // its outline and drops to None so the search below can pick another frame.
            if (mode == TouchMode.Hit && selectedItem != null) {
                float touchX = (config.layout.layerWidth) * eventX / width;
                float touchY = (config.layout.layerHeight) * eventY / height;
                selectMode = selectedItem.hitDetail(touchX, touchY, config.view.touchRadius);
                if (selectMode == 0) {// 선택된 프레임 밖으로 나감
                    selectedItem.showOutline(false);
                    mode = TouchMode.None;
                }
            }// else.. 그 이외의 모드들은 처리 할 필요가 없음

            // No gesture in progress: search all frames from the top. On a hit the frame becomes
            // selected, and the listener hears code 6 only when the focused id actually changed,
            // so tapping the same frame again sends nothing.
            if (mode == TouchMode.None) {
                if (selectedItem != null)
                    selectedItem.showOutline(false);
                selectMode = setFocus((float) v.getWidth(), (float) v.getHeight(), eventX, eventY, config.view.touchRadius);
                Log.d(LOG_TAG, "ACTION_DOWN=(" + eventX + ", " + eventY + ", " + width + ", " + height + ")" + ",Pos= " + selectMode + ", focusChanged=false");
                if (selectMode != 0) {// 첫 선택.
                    mode = TouchMode.Hit;
                    boolean focusChanged = selected == focusedFrameId ? false : true;
                    selectedItem = getFocusedFrame();
                    if (selectedItem != null) {
                        // Captures the current scale so a later handle drag starts from it rather
                        // than from 1.
                        mLastDistance = selectedItem.getScaleX() - 1;
                        selectedItem.showOutline(true);
                        if (focusChanged == true && notify != null) {
                            notify.onChangedState(selectedItem.getId(), 6,
                                    selectedItem.getRotate(), selectedItem.getScaleX(),
                                    selectedItem.getTranslateX(), selectedItem.getTranslateY(), null);
                        }
                    }
                    return true;// CollageView에서 Event를 그대로 사용하기 위해서 return true(터치 선점) 한다.
                }
                return false;
            } else if (mode == TouchMode.None || selectMode == 0) {// 빈 배경 클릭과 activity 클릭된 것을 구분
                // Reached when a gesture mode other than None is still active and selectMode is 0;
                // the selection is dropped and the touch is not taken.
                Log.d(LOG_TAG, "ACTION_DOWN = (" + eventX + ", " + eventY + ", " + width + ", " + height + ")" + " was not hit.");
                mode = TouchMode.None;
                if (selectedItem != null) selectedItem.showOutline(false);
                selectedItem = null;
                return false;
            } else {// 선택 되어 있는 상태. 터치가 일어난 위치를 갖고 모드 결정을 재 확인 한다.
                // A frame was already selected and this touch hit it; the hit code chooses the
                // gesture. Every branch takes the before-snapshot so ACTION_UP can report old and
                // new layouts.
                if(selectedItem == null) {
                    mode = TouchMode.None;
                    return true;
                } else {
                    selectedItem.showOutline(true);
                    if (selectMode == 2) {// 회전 핸들
                        mode = TouchMode.Rotate;
                        downRotate = selectedItem.getRotate();
                        //noinspection deprecation
                        saveLayout(oldLayout);
                    } else if (selectMode == 64) {// 크기 조절 핸들
                        mode = TouchMode.Scale;
                        //noinspection deprecation
                        saveLayout(oldLayout);
                    } else if (selectMode == 16) {// 삭제 버튼
                        mode = TouchMode.FrameDelete;
                        //noinspection deprecation
                        saveLayout(oldLayout);
                    } else {
                        mode = TouchMode.Move;
                        //noinspection deprecation
                        saveLayout(oldLayout);
                        // Base translation for the drag; ACTION_MOVE adds the finger offset to it.
                        baseX = selectedItem.getTranslateX();
                        baseY = selectedItem.getTranslateY();
                    }
                    // 아이템을 터치해서 기준좌표를 수집 함. 그 후에 이벤트 전달 이동/확대축소/회전 발생
                    return true;// CollageView에서 Event를 그대로 사용하기 위해서 return true(터치 선점) 한다.
                }
            }
        }

        switch (actionMode & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:// 발생:손가락을 이미 한 개가 화면에 대고 있는 상태에서 또 다른 손가락을 화면에 추가로 댔을 때 발생
                Log.d(LOG_TAG, "ACTION_POINTER_DOWN =" + event.getPointerCount());
                // Pinch starts only with exactly two fingers on an already selected frame.
                if (event.getPointerCount() != 2)
                    break;
                if (mode == TouchMode.None || selectedItem == null)
                    break;
                mode = TouchMode.Zoom;
                newDist = spacing(event);
                // Both distances start equal, so the zoom ratio begins at 1 and the frame does not
                // jump when the second finger lands.
                oldDist = spacing(event);
                baseScale = selectedItem.getScaleX();
                baseOrient = selectedItem.getRotate();
                oldDegree = LineUtils.rotate(event.getX(0), event.getY(0),event.getX(1),event.getY(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:// 두 손가락에서 손을 뺄 때 발생
                // Lifting one finger of a pinch reports the gesture, sets mode to None and falls
                // through to the break below.
                notifyEvent(mode);
                Log.d(LOG_TAG, "ACTION_POINTER_UP =" + event.getPointerCount());
                mode = TouchMode.None;
            case MotionEvent.ACTION_OUTSIDE:// 터치를 hit 안했을때 발생
                break;
            case MotionEvent.ACTION_UP:// 손가락을 화면에서 뗐을 때 발생
                // A tap that never moved past touchSlop leaves the frame selected without
                // reporting anything.
                if (mode == TouchMode.Hit)
                    break;

                // The delete button was pressed on the selected frame: the frame is removed under
                // the lock, the listener receives its source with kAction_Source_Remove, and then
                // the layout change. Because mode ends up None, the generic report below is
                // skipped.
                if (mode == TouchMode.FrameDelete) {
                    // 삭제
                    firstEdit = true;
                    Source source = null;
                    Log.d(LOG_TAG, "ACTION_UP = (" + selectedItem.getId() + ") delete.");
                    if (selectedItem != null) {
                        selectedItem.showOutline(false);
                        source = selectedItem.getSource();
                    }
                    synchronized (m_drawLock) {
                        removeFrame(focusedFrameId);
                    }
                    if (notify != null) {
                        notify.onChangedState(selectedItem.getId(), CollageView.kAction_Source_Remove,
                                selectedItem.getRotate(), selectedItem.getScaleX(),
                                selectedItem.getTranslateX(), selectedItem.getTranslateY(), source);
                        saveLayout(curLayout);
                        notify.onChangedLayout(10, oldLayout, curLayout);
                    }
                    mode = TouchMode.None;
                    selectMode = 0;
                    selectedItem = null;
                } else {
                    notifyEvent(mode);
                }

                // After a completed move, rotate, scale or zoom, the layout change is reported and
                // the mode goes back to Hit, so the frame stays selected for the next gesture.
                if (mode != TouchMode.None) {
                    if (notify != null) {
                        saveLayout(curLayout);
                        notify.onChangedLayout(10, oldLayout, curLayout);
                    }
                    mode = TouchMode.Hit;
                }
                return true;// CollageView에서 Event를 그대로 사용하기 위해서 return true(터치 선점) 한다.
            case MotionEvent.ACTION_MOVE:// 손가락이 화면에서 눌린 채 움직일때 발생.
                Log.d(LOG_TAG, "ACTION_MOVE = (" + eventX + "," + eventY + "), mode = " + mode + ", view width: " + width + ", height: " + height);

                // Moves are measured from the down point and converted from view pixels to layer
                // units. With a 1920-wide layer in a 960-wide view, a 50-pixel drag adds 100 to
                // baseX.
                if (mode == TouchMode.Move) {// 드래그 처리.
                    selectedItem.showOutline(true);
                    firstEdit = true;

                    float addX = (eventX - downX) * (config.layout.layerWidth) / width;
                    float addY = (eventY - downY) * (config.layout.layerHeight) / height;

                    float fixedX = baseX + addX;
                    float fixedY = baseY + addY;
                    Log.d(LOG_TAG, "move X=" + fixedX + ", Y=" + fixedY);

                    selectedItem.setTranslate(fixedX, fixedY);
                } else if (mode == TouchMode.Rotate) {
                    // 회전 처리
                    firstEdit = true;
                    // Angle swept around the frame's center from the down point to the current
                    // point, added to the rotation held when the drag began and wrapped once at
                    // 360.
                    int angle = (int) getAngle((int) selectedItem.getFrameCenterViewX(), (int) selectedItem.getFrameCenterViewY(), (int) downX, (int) downY, (int) eventX, (int) eventY);
                    Log.d(LOG_TAG, "View XY(" + downX + ", " + downY + "), Event XY (" + eventX + ", " + eventY + ") -> getAngle(" + angle + ")");
                    // layerRtate 0-360
                    int viewAngle = (int) (angle + downRotate);
                    if (viewAngle >= 360) {
                        viewAngle -= 360;
                    }
                    selectedItem.setRotate(viewAngle);
                } else if (mode == TouchMode.Scale) {
                    firstEdit = true;
                    // Change in distance from the frame center, scaled by about 0.003 per pixel
                    // and added to mLastDistance. Example: starting at scale 1 (mLastDistance 0),
                    // moving 50 pixels farther out gives 0.15 and a scale of 1.15.
                    double distance = getDistance((int) selectedItem.getFrameCenterViewX(), (int) selectedItem.getFrameCenterViewY(), (int) downX, (int) downY, (int) eventX, (int) eventY);

                    double layerDistance = distance * 0.003000000026077032;
                    layerDistance = mLastDistance + layerDistance;
                    // An offset of exactly 0 would mean scale 1, but the event is consumed without
                    // changing the frame.
                    if (layerDistance == 0)
                        return true;

                    // 소수점 2자리로 반올림
                    float scale = Float.parseFloat(String.format(Locale.US, "%.2f", (float) (1.0 + layerDistance)));
                    float maxScale = 1.5f;
                    if (scale <= 0.25f)
                        scale = 0.25f;

                    Log.d(LOG_TAG, "TouchMode.SCALE -> View XY(" + downX + ", " + downY + "), Event XY (" + eventX + ", " + eventY + ") -> maxScale(" + (maxScale) + "), scale(" + (scale) + ")");

                    if (scale > maxScale)
                        scale = maxScale;// 최대 제한 턱걸이 처리

                    if (beforeScale != scale) {
                        Log.d(LOG_TAG, "TouchMode.SCALE -> View XY(" + downX + ", " + downY + "), Event XY (" + eventX + ", " + eventY + ") -> getDistance(" + layerDistance + "), scale(" + scale + ")");
                        selectedItem.showOutline(true);
                        selectedItem.setScale(scale, scale);
                    }
                    beforeScale = scale;
                } else if(mode == TouchMode.Hit) {// touchSlop 이상 움직이면 이동 모드로 전환
                    // Once the finger moves touchSlop or more on either axis, the tap becomes a
                    // drag. Example: with a touchSlop of 8, a move of (5, 9) switches to Move,
                    // while (5, 7) does not.
                    int moveDistanceX = Math.abs((int)(downX - eventX));
                    int moveDistanceY = Math.abs((int)(downY - eventY));
                    if (moveDistanceX < config.view.touchSlop && moveDistanceY < config.view.touchSlop)
                        break;

                    mode = TouchMode.Move;
                    //noinspection deprecation
                    saveLayout(oldLayout);
                    baseX = selectedItem.getTranslateX();
                    baseY = selectedItem.getTranslateY();
                } else if (mode == TouchMode.Zoom) {
                    if (event.getPointerCount() != 2)
                        return true;

                    if (selectedItem != null) {
                        newDist = spacing(event);
                        float scale = 0;
                        {
                            // Pinch scale is the starting scale times the spacing ratio. With
                            // baseScale 1.0 and fingers going from 200 to 300 apart, the result is
                            // 1.5, which is also the upper limit.
                            scale = baseScale * newDist / oldDist;
                            float maxScale = 1.5f;
                            if (scale > maxScale)
                                scale = maxScale;// 최대 제한 턱걸이 처리
                            selectedItem.setScale(scale, scale);
                        }
                        newDegree = LineUtils.rotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        // Rotation is the starting orientation plus the change in the angle of the
                        // finger line, kept in [0, 360). Example: starting at 10 and turning by
                        // -30 gives -20, which becomes 340.
                        float degree = baseOrient + (float) (newDegree - oldDegree);
                        if (degree < 0) {// -degree
                            degree += 360f;
                        }
                        degree %= 360f;

                        {
                            selectedItem.setRotate(degree);
                        }
                    }
                }
            break;

        }

        return true;
    }

    /**
     * Recreates a frame from another layout style at the same relative center, then copies its
     * rotation, LUT, background color, brightness, contrast, saturation and flips. Frames without
     * a source are skipped.
     */
    private void copyFrame(FrameEdit frameEdit) {

        if (frameEdit.getSource() != null) {
            // Starting tilt for the copy: a draw of 0 to 10 gives 360 to 350, and 11 to 21 is used
            // as is.
            int direction = (int) (Math.random() * 22);
            int viewAngle = 0;
            if (direction < 11) {
                viewAngle = 360 - direction;
            } else {
                viewAngle = direction;
            }
            Log.d(LOG_TAG, "copyFrame x=" + frameEdit.getPosition().centerX() + ", y=" + frameEdit.getPosition().centerY());
            addSource((int)(frameEdit.getPosition().centerX() * config.layout.layerWidth),
                    (int)(frameEdit.getPosition().centerY() * config.layout.layerHeight),
                    viewAngle, frameEdit.getSource());

            int changedIndex = frames.size() -1;
            FreeFrame changedFrame = frames.get(changedIndex);
            changedFrame.setRotate(frameEdit.getRotate());
            changedFrame.setLut(frameEdit.getLut());
            changedFrame.setBGColor(frameEdit.getBGColor());
            changedFrame.setBrightness(frameEdit.getBrightness());
            changedFrame.setContrast(frameEdit.getContrast());
            changedFrame.setSaturation(frameEdit.getSaturation());
            changedFrame.flipVertical(frameEdit.isFlipVertical());
            changedFrame.flipHorizontal(frameEdit.isFlipHorizontal());
        }
    }

    /**
     * Turning editing on selects the focused frame, or the last (topmost) one if none is focused,
     * and sets mode to Hit so the next touch is tested against that frame directly. Turning it off
     * clears the selection and returns to None. An empty layout leaves state unchanged in the
     * local fields, and the superclass is still told.
     */
    @Override
    public void setFrameEditMode(boolean editing) {
        if (editing) {
            if (frames.size() <= 0)
                return;

            selectedItem = getFocusedFrame();
            if (selectedItem == null)
                selectedItem = frames.get(frames.size() - 1);// 마지막 프레임
            focusedFrameId = selectedItem.Id;
            selectMode = 1;
            mode = TouchMode.Hit;
            mLastDistance = selectedItem.getScaleX() - 1;
            selectedItem.showOutline(true);
        } else {
            if (selectedItem != null) selectedItem.showOutline(false);
            focusedFrameId = 0;
            selectedItem = null;
            selectMode = 0;
            mode = TouchMode.None;
        }
        super.setFrameEditMode(editing);
    }

    /**
     * Replaces this layout's contents with the frames of another layout and returns true. It
     * returns false, changing nothing, when the other layout has no frames. clear() resets
     * firstEdit, and the background source is carried over.
     */
    @Override
    public boolean changeStyleLayout(CollageLayout prevLayout) {
        int totalFrameCount = prevLayout.getFrameCount();
        if (totalFrameCount == 0) {
            return false;
        }

        clear();
        setBackGroundSource(prevLayout.getBackGroundSource());
        Log.d(LOG_TAG, "changeStyleLayout() style= "+ prevLayout.getStyle());
        for (int index = 0; index < totalFrameCount; index++) {
            FrameEdit frame = prevLayout.getFrame(index);
            if (frame.getSource() != null) {
                copyFrame(frame);
            }
        }

        return true;
    }

    /**
     * Appends the sources of all frames to the caller's list in stacking order without clearing
     * it; a null list is ignored.
     */
    @Override
    public void getSources(List<Source> list) {
        if (list == null)
            return;

        for (FreeFrame frame : frames) {
            if (frame.getSource() != null) {
                list.add(frame.getSource());
            }
        }
    }

    /**
     * The listener is passed down to every frame so the frames report to the same listener as the
     * layout.
     */
    @Override
    public void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener listener) {
        this.notify = listener;
        for (FreeFrame frame : frames) {
            frame.setOnNotifyCollageLayoutListener(listener);
        }
    }

    @Override
    public boolean isShowFocusLine() {
        if (selectedItem == null)
            return false;

        return selectedItem.showOutLien;
    }

    /**
     * Draws a preview of a layout preset. Sources are assigned to frames by list position, not by
     * path, and frames without a source or without a decodable bitmap are filled with their ARGB
     * color. Each frame is translated to its center plus translation, rotated, and drawn centered
     * on that point, with canvas save and restore keeping the transforms separate.
     */
    public static void onDrawLayout(Canvas canvas, LayoutFormat layoutFormat, List<Source> tempSources, int drawLevel) {
        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        shrinkToAspect(rect, (float) layoutFormat.layerWidth / (float) layoutFormat.layerHeight);
        Paint paint = new Paint();

        int tempSourceIndex = 0;
        for (LayoutFormat.FrameFormat frame : layoutFormat.frameOfList) {
            paint.setColor(frame.ARGBColor);
            // Scale from layer units to canvas pixels on each axis. Example: a 1920x1080 layer on
            // a 960x540 canvas gives 0.5 for both.
            float ratioX = (float)canvas.getWidth() / (float)layoutFormat.layerWidth;
            float ratioY = (float)canvas.getHeight() / (float)layoutFormat.layerHeight;

            Source source = null;
            if (tempSources != null && tempSourceIndex < tempSources.size()) {
                source = tempSources.get(tempSourceIndex++);
            }
            // Total rotation is the frame's base angle plus its user rotation plus the source's
            // orientation, reduced once by 360 if it exceeds 360.
            float frameRotate = frame.frameRotate + frame.rotateDegree;
            if (source != null) {
                frameRotate += source.orient();
            }

            if (frameRotate > 360) {
                frameRotate = frameRotate - 360;
            }

            if (source != null) {
                // The bitmap is requested at the frame's on-canvas width. Example: frameWidth 540,
                // scaleX 1.2 and ratioX 0.5 ask for 324 pixels.
                int bitmapImageWidth = (int) (frame.frameWidth * frame.scaleX * ratioX);
                Bitmap bmp = source.getImage(bitmapImageWidth, true);
                if (bmp == null) {
                    // default background 처리
                    canvas.save();// 1. 마지막 저장 시점 백업
                    canvas.translate((frame.frameCenterX + frame.translateX) * ratioX, (frame.frameCenterY + frame.translateY) * ratioY);
                    canvas.rotate(frameRotate);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(frame.frameWidth * -1 * frame.scaleX * 0.5f * ratioX, frame.frameHeight * -1 * frame.scaleY * 0.5f * ratioY, frame.frameWidth * frame.scaleX * 0.5f * ratioX, frame.frameHeight * frame.scaleY * 0.5f * ratioY, paint);
                    canvas.restore();
                    continue;
                } else {
                    int imageWidth = bmp.getWidth();
                    int imageHeight = bmp.getHeight();

                    // The returned bitmap may not have the requested width, so the canvas is
                    // scaled by requested over actual width to make it draw at the intended size.
                    float scale = (float) bitmapImageWidth / (float) imageWidth;

                    canvas.save();
                    canvas.translate((frame.frameCenterX + frame.translateX) * ratioX, (frame.frameCenterY + frame.translateY) * ratioY);
                    canvas.rotate(frameRotate);
                    canvas.scale(scale, scale);
                    // Destination rectangle centered on the translated origin, in bitmap pixels;
                    // the canvas scale above turns it into on-canvas size.
                    Rect srcRect = new Rect(-imageWidth / 2, -imageHeight / 2, imageWidth / 2, imageHeight / 2);
                    canvas.drawBitmap(bmp, null, srcRect, paint);

                    // 테두리를 그려주자! 필요 margin 설정
                    if (layoutFormat.frameMargin > 0) {

                        paint.setStyle(Paint.Style.STROKE);
                        // The border is drawn after canvas.scale, so its stroke width is scaled
                        // along with the bitmap.
                        paint.setStrokeWidth((float)layoutFormat.frameMargin * ratioX);
                        canvas.drawRect(srcRect, paint);
                    }

                    canvas.restore();
                }
            } else {// default background 처리
                // A frame with no assigned source is drawn as a filled rectangle of its scaled
                // size in its ARGB color.
                canvas.save();
                canvas.translate((frame.frameCenterX + frame.translateX) * ratioX, (frame.frameCenterY + frame.translateY) * ratioY);
                canvas.rotate(frameRotate);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(frame.frameWidth * -1 * frame.scaleX * 0.5f * ratioX,
                        frame.frameHeight * -1 * frame.scaleY * 0.5f * ratioY,
                        frame.frameWidth * frame.scaleX * 0.5f * ratioX,
                        frame.frameHeight * frame.scaleY * 0.5f * ratioY, paint);
                canvas.restore();
            }
        }
    }
}
