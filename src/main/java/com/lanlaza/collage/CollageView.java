/*
 * Hosts the editor's preview on a TextureView and connects it to a collage layout, overlay items,
 * touch input, keyboard text entry, playback and still or video capture. The surface callbacks
 * create or resize collageLayout, hand the Surface to mEditor and set start, which play, stop,
 * rewind, updateView and onTouch need before they do anything. Every change to the layout's
 * sources, and every swap of the layout itself, runs under m_layerRenderLock, the same lock the
 * render callback holds while it draws layers. After video sources change, loadBG rebuilds the
 * editor's clip timeline, update seeks to the layout's editable time, and updateView asks for a
 * fast preview redraw. Layout, overlay and editor events are passed on to
 * onCollageViewStateChangeListener, mostly by posting to the main looper through uiThreadHandler.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.task.Task;
import com.lanlaza.collage.impl.FrameCollageLayout;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.collage.utils.Tutorial;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.kinemaster.utils.facedetect.FaceInfo;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.kminternal.nexvideoeditor.NexEditorListener;
import com.lanlaza.kminternal.nexvideoeditor.NexRectangle;
import com.lanlaza.kminternal.nexvideoeditor.NexVisualClip;
import com.lanlaza.nexeditorsdk.module.nexFaceDetectionProvider;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexAspectProfile;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexExternalModuleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself in init as its own surface texture and touch listener. It also receives
 * callbacks from the layout (onChangedState, onChangedLayout, onError, updateView) and from the
 * overlay manager (onOverlayItemStateChanged).
 */
public class CollageView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener, OnNotifyCollageLayoutListener, OverlayItemManager.OnOverlayItemStateChangeListener {
    private static final String LOG_TAG = "CollageView";

    /**
     * Taken from the application singleton in init and shared with other users of the same editor.
     * For that reason init saves the previous render callback in backupLayerCallback, so that
     * restoreLayerSetting can hand it back.
     */
    private NexEditor mEditor = null;

    /**
     * Starts as the shared Config instance. loadFromSaveString and setCollageLayout replace it
     * with the layout's own config, so it may no longer be the singleton.
     */
    private Config config = Config.getInstance();
    /**
     * getConfig creates it lazily as a duplicate of the current config. applyConfig compares the
     * live config with it to detect a change of layer size, and cancelConfig restores it. All
     * three set it back to null, so the next getConfig takes a fresh snapshot.
     */
    private Config backupConfig; // Setting 메뉴 및 config 변경을 위한 임시 backup용

    //
    // CollageLayout
    //
    private CollageLayout collageLayout;
    /**
     * Surface size in view pixels, recorded by the surface callbacks and zero until the first one.
     * It maps touch coordinates to layer coordinates in the debug overlay and supplies the view
     * ratio that the resize checks compare against.
     */
    private int m_width = 0;
    private int m_height = 0;
    /**
     * Held by the render callback for the whole draw, and by every method that adds or removes
     * sources, loads data or replaces collageLayout. Because of this, a frame is never drawn from
     * a layout that is only half changed.
     */
    private Object m_layerRenderLock = new Object();


    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed. While it is false,
     * play, stop, rewind and updateView return without touching the editor, and onTouch refuses
     * events.
     */
    private boolean start = false;

    private NexEditor.LayerRenderCallback backupLayerCallback;

    /**
     * Last touch action and position from onTouch. The render callback reads them only when
     * Config.Debug.touchRectShow is on and the action is not ACTION_UP.
     */
    private float debugTouchPosX = 0;
    private float debugTouchPosY = 0;
    private int debugTouchAct = MotionEvent.ACTION_UP;
    private Rect debugTouchRect = new Rect();
    private Paint debugTouchPaint = new Paint();
    private Handler uiThreadHandler = null;

    /**
     * Screen mode reported by the last rendered frame. The render callback compares each new
     * frame's mode against it to decide when to send onScreenModeChanged.
     */
    private int currentViewMode = kScreenMode_CollageView;

    /**
     * The editor calls this to draw custom layers for each frame. While a tutorial runs, only the
     * tutorial draws. Otherwise the layout draws its frames and returns the screen mode it is in,
     * and the overlay manager draws on top in collage and overlay modes. Debug touch markers come
     * next. Finally, a change of mode or overlay type triggers a playback adjustment and a posted
     * notification.
     */
    private NexEditor.LayerRenderCallback m_layerRenderCallback = new NexEditor.LayerRenderCallback() {
        @Override
        public void renderLayers(LayerRenderer layerRenderer) {
            synchronized (m_layerRenderLock) {
                // tutorialStop is false only between startTutorial and the end or stop of its
                // loop. During that time, the layout and overlays are skipped entirely for every
                // frame.
                if (!tutorialStop) {
                    if (tutorial != null) {
                        tutorial.layoutMaker(layerRenderer, config);
                    }
                    return;
                }
                if (collageLayout == null) {
                    return;
                }
                int lastScreenMode = collageLayout.OnLayerRenderer(layerRenderer);
                // overlayEditMode is set by onTouch or changeOverlayEditMode. It forces overlay
                // mode whatever the layout reported, so the overlay manager keeps drawing while
                // its items are being edited.
                if (overlayEditMode) {
                    lastScreenMode = kScreenMode_Overlay;
                }
                // overlayType stays 0 unless the overlay manager draws in overlay or collage mode.
                // In frame edit mode, style 2 layouts still draw overlays, but the returned type
                // is ignored.
                int overlayType = 0;
                if (lastScreenMode == kScreenMode_Overlay
                        || lastScreenMode == kScreenMode_CollageView)
                    overlayType = OverlayItemManager.getInstance().OnLayerRenderer(layerRenderer);
                else if (lastScreenMode == kScreenMode_FrameEditView && collageLayout.getStyle() == CollageLayout.kStyle_Free) {
                    // 프레임 수정 모드인 경우
                    OverlayItemManager.getInstance().OnLayerRenderer(layerRenderer);
                }
                Log.d(LOG_TAG, "LayerRenderCallback called mode=" + lastScreenMode + ", currentViewMode=" + currentViewMode + ", overlayModeType=" + overlayType);
                // Draws two squares of half-size touchRadius in layer coordinates: magenta at the
                // current touch and green at the last ACTION_DOWN. Both are wrapped in save and
                // restore, so the drawing state of later layers is unaffected.
                if (Config.Debug.touchRectShow && debugTouchAct != MotionEvent.ACTION_UP) {
                    layerRenderer.save();
                    // View pixels are scaled to layer units. For example, with layerWidth 1920,
                    // m_width 960 and touch x 100, renderX is 200; with touchRadius 30 the square
                    // spans 170 to 230.
                    float renderX = config.layout.layerWidth * debugTouchPosX / m_width;
                    float renderY = config.layout.layerHeight * debugTouchPosY / m_height;
                    debugTouchRect.set(
                            (int) (renderX - config.view.touchRadius)
                            , (int) (renderY - config.view.touchRadius)
                            , (int) (renderX + config.view.touchRadius)
                            , (int) (renderY + config.view.touchRadius)
                    );
                    debugTouchPaint.setColor(Color.MAGENTA);
                    LayerDrawUtils.getInstance().drawRect(layerRenderer, debugTouchRect, debugTouchPaint);
                    renderX = config.layout.layerWidth * downX / m_width;
                    renderY = config.layout.layerHeight * downY / m_height;
                    debugTouchRect.set(
                            (int) (renderX - config.view.touchRadius)
                            , (int) (renderY - config.view.touchRadius)
                            , (int) (renderX + config.view.touchRadius)
                            , (int) (renderY + config.view.touchRadius));
                    debugTouchPaint.setColor(Color.GREEN);
                    LayerDrawUtils.getInstance().drawRect(layerRenderer, debugTouchRect, debugTouchPaint);
                    layerRenderer.restore();
                }

                // Fires when the mode changed, or when still in overlay mode but the overlay type
                // differs from the previous frame's overlayEditFilter. Frames with the same mode
                // and type send nothing.
                if (currentViewMode != lastScreenMode
                        || (lastScreenMode == kScreenMode_Overlay && overlayEditFilter != overlayType)) {
                    // When moving from frame edit or overlay mode back to the collage view,
                    // playback restarts if repeatVideoPlay is set. Otherwise rewind seeks back to
                    // the layout's editable time.
                    if (currentViewMode == kScreenMode_FrameEditView || currentViewMode == kScreenMode_Overlay) {
                        if (lastScreenMode == kScreenMode_CollageView) {
                            if (collageLayout.config.view.repeatVideoPlay) {
                                play();
                            } else {
                                rewind();
                            }
                        }
                    }
                    // Updated before posting. The posted runnable reads currentViewMode and the
                    // focused frame id when it runs on the main thread, not as they were at this
                    // point.
                    currentViewMode = lastScreenMode;
                    if (onCollageViewStateChangeListener != null) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onCollageViewStateChangeListener != null) {
                                    onCollageViewStateChangeListener.onScreenModeChanged(CollageView.this, collageLayout.getFocusedFrameId(), currentViewMode);
                                }
                            }
                        });
                    }
                }
                // Kept for the next frame's comparison. It is updated on every frame, even when no
                // notification was sent.
                overlayEditFilter = overlayType;
            }
        }
    };
    /**
     * A single watcher that is reused. A kAction_Title_Effect event points it at the text layer
     * that was touched, so typed text goes to that layer.
     */
    private AssetTextWatcher assetTextWatcher = new AssetTextWatcher();

    /**
     * View coordinates of the last ACTION_DOWN that reached the overlay or collage check in
     * onTouch. The debug overlay draws them as the green square.
     */
    private float downX;
    private float downY;

    /**
     * A reused rectangle filled from p1 to p4 of a title event. The posted onTitleEffectEdit reads
     * it when it runs, so a second title event before then would overwrite it.
     */
    private RectF assetTitlePosition = new RectF();

    /**
     * Called from every constructor. It hooks the shared editor to this view: event handler, layer
     * size from config, screen mode 0 and this view's render callback, with the previous callback
     * saved first. It then sets up touch, surface and key input.
     */
    private void init() {
        debugTouchPaint.setAlpha(100);
        debugTouchPaint.setStyle(Paint.Style.FILL);
        debugTouchPaint.setColor(Color.MAGENTA);
        uiThreadHandler = new Handler(Looper.getMainLooper());
        if (mEditor == null) {
            mEditor = KineMasterSingleTon.getApplicationInstance().getEditor();
            mEditor.setEventHandler(s_listener);
            // The layer size comes from config, so the editor draws in collage layer units.
            // updateLayoutSettings resets it whenever config or the aspect profile drift from it.
            NexEditor.setLayerScreen(config.layout.layerWidth, config.layout.layerHeight, 1);
            mEditor.setScreenMode(0);
            // Saved before being replaced so that restoreLayerSetting can put the editor's earlier
            // callback back when the collage screen is left.
            backupLayerCallback = mEditor.getCustomRenderCallback();
            mEditor.setCustomRenderCallback(m_layerRenderCallback);
            // The watermark is on only when getSDKInfo_WM returns exactly 1; any other value turns
            // it off.
            if (mEditor.getSDKInfo_WM() == 1) {
                mEditor.setWatermark(true);
            } else {
                mEditor.setWatermark(false);
            }

        }
        // The aspect profile as it was before any updateLayoutSettings call replaces it.
        // restoreLayerSetting puts it back together with its layer size.
        backupAspectProfile = nexApplicationConfig.getAspectProfile();
        if (mEditor.getCustomRenderCallback() != m_layerRenderCallback) {
            backupLayerCallback = mEditor.getCustomRenderCallback();
        }
        this.setOnTouchListener(this);
        this.setSurfaceTextureListener(this);


        // Without focusability in touch mode, requestFocus in the title edit path could not take
        // focus, and the soft keyboard would not send key events here.
        setFocusableInTouchMode(true);

        mText = new SpannableStringBuilder();

        // Only ACTION_DOWN events are handled. A printable key is appended to mText, Enter hides
        // the soft keyboard without being appended, and Delete removes the last character. Any
        // other key is left to the system by returning false.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Enter also reports a nonzero unicode character, which is why it is tested
                    // inside this branch, before the append.
                    if (event.getUnicodeChar() != 0) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(CollageView.this.getWindowToken(), 0);
                            return true;
                        }
                        mText.append((char) event.getUnicodeChar());
                        Log.i(LOG_TAG, "text: " + mText + " (keycode)");

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (mText.length() > 0) {
                            mText.delete(mText.length() - 1, mText.length());
                            Log.i(LOG_TAG, "text: " + mText + " (keycode)");
                            // The listener is the TextWatcher set through setTextChangedListener,
                            // for example assetTextWatcher during a title edit. It receives the
                            // whole buffer after the deletion.
                            if(maekInputConnection().getListener() != null){
                                maekInputConnection().getListener().afterTextChanged(mText);
                            }
                        }

                        return true;
                    }

                }
                return false;
            }
        });
    }

    /**
     * Each constructor forwards to the matching TextureView constructor and then runs init, so
     * views built in code or inflated from layout get the same editor hookup.
     */
    public CollageView(Context context) {
        super(context);
        init();
    }


    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CollageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Static, so all instances share it. HD scale-up captures from every view run one after
     * another on a single background thread.
     */
    private static final Executor sCaptureHDThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Also static and single-threaded. A new tutorial task waits in the queue until the previous
     * task's loop has returned.
     */
    private static final ExecutorService sTutorialTaskExcutor = Executors.newSingleThreadExecutor();
    /**
     * Set by scaleUpTextureViewSize and cleared by restoreTextureViewSize.
     */
    private boolean scaleUp = false;


    private SurfaceTexture actualSurfaceTexture;
    private Surface actualSurface;

    /**
     * Makes a new Surface only when a different SurfaceTexture object arrives. A size change on
     * the same texture keeps the existing Surface, and a null texture clears it.
     */
    private void updateActualSurface(SurfaceTexture st) {
        if (st == actualSurfaceTexture)
            return;
        actualSurfaceTexture = st;
        if (actualSurfaceTexture != null) {
            actualSurface = new Surface(actualSurfaceTexture);
        } else {
            actualSurface = null;
        }
    }

    /**
     * Overlay type returned by the last rendered frame in overlay or collage mode, and 0
     * otherwise. The render callback compares against it to catch a type change while the mode
     * stays the same.
     */
    private int overlayEditFilter;
    /**
     * While true, onTouch gives every event to the overlay manager and the layout sees none. The
     * render callback also treats the frame as overlay mode.
     */
    private boolean overlayEditMode;
    /**
     * Background chosen before any layout exists. The first surface callback that creates the
     * layout hands it over and clears it.
     */
    private Source tempBGSource;

    @Override
    public void onOverlayItemStateChanged(final int type, final int index, final int state, final float p1, final float p2, final float p3, final float p4) {
        // Overlay events are posted to the main looper. The listener is checked again inside the
        // runnable because it may be unset before the runnable runs.
        if (onCollageViewStateChangeListener != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCollageViewStateChangeListener != null)
                        onCollageViewStateChangeListener.onOverlayItemChanged(CollageView.this, type, index, state, p1, p2, p3, p4);
                }
            });
        }
    }

    /**
     * errno is 0 with a bitmap on success and 1 with null on failure. captureHDScaleUp also
     * reports 2 for an asset-style layout.
     */
    public static abstract class OnCaptureListener {
        public abstract void onCapture(int errno, Bitmap bmp);
    }


    /**
     * The addSource variants pass err 1 when the layout returned zero or less, and put the
     * layout's return value, cast to int, in clipIdx. time is the seek time on success and 0 after
     * a failed seek.
     */
    public abstract static class OnCompletedListener {
        public abstract void onCompleted(int errno, int clipIdx, int time, Object o);
    }

    /**
     * Rebuilds the editor's clip list. Slot 0 is the background; then comes one clip per video
     * source, in frame order. Each video gets at most 4000 ms, with a 500 ms gap before the next,
     * and the background is stretched to the end of the last video. The list is loaded
     * asynchronously, and effect and render item assets are loaded into the editor.
     */
    private void loadBG() {
        // Asset-style layouts leave the editor's clip list as it is.
        if (collageLayout != null && collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            return;
        }

        // Sized for the background plus the layout's video source count. The loop below writes one
        // slot per entry of videoList, starting at index 1.
        int mediaAssetCount = 1;
        if (collageLayout != null) {
            mediaAssetCount += collageLayout.getVideoSourceCount();
        }

        List<Source> videoList = new ArrayList<>();
        // 비디오는 순서대로 정렬한다.
        getVideoList(videoList);
        NexVisualClip[] asset = new NexVisualClip[mediaAssetCount];
        NexVisualClip bg = new NexVisualClip();
        // The background is clip id 1. Videos get 0x002 + i, so the first video is id 3 and the
        // second id 4.
        bg.mClipID = 0x001;

        // A video background keeps its own timing. An image background becomes clip type 1 with a
        // fixed 6000 ms span. In both cases the raw crop is used as both start and end rectangle,
        // so the crop does not move over time.
        if (collageLayout.getBackGroundSource() != null) {
            if (collageLayout.getBackGroundSource().getContentType() == Source.TypeOfVideo) {
                bg.mClipPath = collageLayout.getBackGroundSource().getNativePath(KineMasterSingleTon.getApplicationInstance().getApplicationContext());
                bg.mRotateState = 0;
            } else {
                bg.mClipPath = collageLayout.getBackGroundSource().getNativePath(KineMasterSingleTon.getApplicationInstance().getApplicationContext());
                bg.mRotateState = 0;
                bg.mClipType = 1;
                bg.mStartTime = 0;
                bg.mEndTime = 6000;
                bg.mTotalTime = 6000;
            }

            Rect rect = new Rect();
            collageLayout.getBackgroundCropRaw(rect);
            bg.mStartRect = new NexRectangle(rect.left, rect.top, rect.right, rect.bottom);
            bg.mEndRect = new NexRectangle(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            // With no background source, a solid color clip is used. Its path is built from
            // config.view.bgColor formatted as eight uppercase hex digits, at a small 32x18 size
            // and 6000 ms long.
            bg.mClipPath = String.format("@solid:%08X.jpg", config.view.bgColor);
            bg.mWidth = 32;
            bg.mHeight = 18;
            bg.mClipType = 1;
            bg.mStartTime = 0;
            bg.mEndTime = 6000;
            bg.mTotalTime = 6000;
            bg.mStartRect = new NexRectangle(0, 0, 100000, 100000);
            bg.mEndRect = new NexRectangle(0, 0, 100000, 100000);
        }
        bg.mSpeedControl = 100;
        bg.mClipEffectID = "none";
        bg.mEffectDuration = 0;
        bg.mTitleEffectID = null;
        asset[0] = bg;
        // Only when videos exist are clip times derived from sources. Otherwise the background
        // keeps its 6000 ms span.
        if (mediaAssetCount > 1) {
            int tail = 0;
            int lastTail = 0;
            int i = 1;
            for (Source s : videoList) {
                s.saveVideoThumbnail(null);
                NexVisualClip vc = new NexVisualClip();
                vc.mClipID = 0x002 + i;
                vc.mClipType = 7;
                // Stores the clip id on the source, which ties the source to its clip in the
                // editor.
                s.setVideoLayerId(vc.mClipID);
                vc.mTotalTime = s.getContentDuration();
                int past = 0;
                int duration = s.getPlayDuration();
                // 재생 시간이 없거나 4000을 넘으면 4000으로 자른다.
                if (duration == 0 || duration > 4000) {
                    past = s.getStartTrimDuration();
                    duration = 4000;
                    s.setTrimNDuration(past, duration);
                }
                // Worked timeline: videos of 3000 ms and 0 ms. The second is cut to 4000, so the
                // first runs 0 to 3000 and the second 3500 to 7500, and the background ends at
                // 7500.
                vc.mStartTime = lastTail;
                tail = lastTail + duration;
                vc.mEndTime = tail;
                vc.mStartTrimTime = s.getStartTrimDuration();
                vc.mEndTrimTime = s.getEndTrimDuration();
                vc.mWidth = s.originalWidth();
                vc.mHeight = s.originalHeight();
                vc.mExistVideo = 1;
                vc.mExistAudio = 1;
                vc.mTitleStartTime = lastTail;
                vc.mTitleEndTime = tail;
                vc.mBGMVolume = 100;
                vc.mAudioOnOff = 0;
                vc.mClipVolume = 100;
                vc.mEffectDuration = 0;
                vc.mClipEffectID = "none";
                vc.mTitleEffectID = null;
                vc.mStartRect = new NexRectangle(0, 0, 100000, 100000);
                vc.mEndRect = new NexRectangle(0, 0, 100000, 100000);
                vc.mClipPath = s.getNativePath(KineMasterSingleTon.getApplicationInstance().getApplicationContext());
                vc.mThumbnailPath = null;
                vc.mRotateState = 0;
                vc.mEffectOffset = 0;
                vc.mEffectOverlap = 0;
                vc.mSpeedControl = 100;
                asset[i++] = vc;
                lastTail = tail;
                // Records on the source where its clip starts on the shared timeline.
                s.playStartTime = vc.mStartTime;
                // The gap is added after tail was recorded, so the background's end time never
                // includes a trailing gap after the last video.
                lastTail += 500;
            }
            // The background is stretched to cover the whole video timeline, so it shows behind
            // every clip.
            asset[0].mEndTime = tail;
            asset[0].mTotalTime = tail;
        }
        mEditor.loadClipsAsync(asset, null);
        mEditor.asyncDrawInfoList(null, null);

        HashSet<String> needLocal = new HashSet<>();
        // Both loaders are called with false flags here. captureVideo calls the same loaders with
        // true before an export.
        AssetPackageManager.getInstance().loadEffectsInEditor(needLocal, mEditor, false, false);
        AssetPackageManager.getInstance().loadRenderItemsInEditor(needLocal, mEditor, false);
    }

    /**
     * Re-applies layer settings first. Unless force is set, it then seeks to the layout's editable
     * time, which is 0 when there is no layout, but only while the surface is started. With force
     * set, only the layer settings are applied. Asset-style layouts are skipped entirely.
     */
    private void update(boolean force) {
        if (collageLayout != null && collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            return;
        }
        updateLayoutSettings();
        if (!force) {
            int time=0;
            if(collageLayout != null)
                time= collageLayout.editableUpdateTime();
            if (start) {
                mEditor.seek(time);
            }
        }
    }

    private void update() {
        update(false);
    }


    /**
     * captureVideo fills opt and either uri or path, with the other set to null, before the export
     * starts. Progress and completion arrive through the editor's export listener.
     */
    public abstract static class OnVideoCaptureListener {
        private MediaOptions opt;
        private File path;
        private Uri uri;

        public File getPath() {
            return path;
        }

        public Uri getUri() {
            return uri;
        }

        public MediaOptions getOptions() {
            return opt;
        }

        public abstract void onProgress(int current, int total);

        public abstract void onCompleted(int errno);
    }

    /**
     * Compared with the value returned by collageLayout.OnLayerRenderer, and reported through
     * onScreenModeChanged.
     */
    public static final int kScreenMode_CollageView = 0;
    public static final int kScreenMode_FrameEditView = 1;
    public static final int kScreenMode_SourceDragAndDrop = 2;
    public static final int kScreenMode_Overlay = 3;

    /**
     * Action codes. Values 4, 8, 9 and 17 are routed to their own callbacks by onChangedState, and
     * any other code goes to onFrameStateChanged. Values 13 to 16 are sent through onPlayEvents.
     */
    public static final int kAction_Scale = 0;
    public static final int kAction_Rotate = 1;
    public static final int kAction_Translate = 2;
    public static final int kAction_RotateScaleTranslate = 3;
    public static final int kAction_Source_Remove = 4;
    public static final int kAction_Source_Swap = 5;
    public static final int kAction_FocusChanged = 6;
    public static final int kAction_Add = 7;
    public static final int kAction_NeedSource = 8;
    public static final int kAction_FocusSource = 9;
    public static final int kAction_Frame = 10;
    public static final int kAction_Source_State = 11;
    public static final int kAction_Overlay_State = 12;
    public static final int kAction_Preview_Start = 13;
    public static final int kAction_Preview_End = 14;
    public static final int kAction_PreviewNEncode_CTS = 15;
    public static final int kAction_Encode_End = 16;
    public static final int kAction_Title_Effect = 17;

    /**
     * Capture sizes chosen by capture(int, OnCaptureListener). An unknown value falls back to the
     * screen-sized capture.
     */
    public static final int kCaptureMode_Original = 0;
    public static final int kCaptureMode_LCDScreen = 1;
    public static final int kCaptureMode_HD = 2;
    public static final int kCaptureMode_HDScaleUp = 3;

    /**
     * Most callbacks are posted to the main looper. The exception is onPlayEvents with
     * kAction_PreviewNEncode_CTS, which onTimeChange calls directly on whatever thread the editor
     * uses. Methods that are not abstract default to doing nothing.
     */
    public abstract static class OnCollageViewStateChangeListener {
        public void onError(CollageView v, CollageErrorCode errCode, int lineOfCode, int layerFault, Object o) {
        }

        public abstract void onLayoutChanged(CollageView v, LayoutFormat old, LayoutFormat cur);

        public abstract void onChangedSource(CollageView v, long frame_id, int type, Source source);

        public abstract void onFocusSource(CollageView v, long frame_id, RectF f, boolean b);

        public abstract void onScreenModeChanged(CollageView v, long frame_id, int mode);

        public abstract void onFrameStateChanged(CollageView v, long frame_id, int act, float f1, float f2, float f3, float f4);

        public abstract void onOverlayItemChanged(CollageView v, int type, int index, int act, float f1, float f2, float f3, float f4);

        public abstract void onNeedSource(CollageView v, long frame_id, RectF frame_pos);

        public void onFinished(CollageView v) {
        }

        public void onPlayEvents(CollageView v, int type, int err, Object extra) {
        }

        public void onTitleEffectEdit(CollageView v, RectF dst, TextLayer t) {
        }

        public void onPrepared(CollageView collageView) {
        }
    }

    private String diagString() {
        // Identity hash in hex plus the current view size. It only labels log lines when several
        // views exist.
        return "[0x" + Integer.toHexString(System.identityHashCode(this))
                + " " + this.getWidth() + "x" + this.getHeight()
                + "] ";
    }

    private OnCollageViewStateChangeListener onCollageViewStateChangeListener;

    public void setOnCollageViewStateChangeListener(OnCollageViewStateChangeListener listener) {
        if (listener == null) {
            Log.d(LOG_TAG, "setOnCollageViewStateChangeListener unset");
        } else {
            Log.d(LOG_TAG, "setOnCollageViewStateChangeListener set");
        }
        // Every posted runnable reads this field again when it runs, so setting null also stops
        // deliveries that are already queued.
        onCollageViewStateChangeListener = listener;
    }


    //////////////////////////////////////////
    //////////////////////////////////////////
    ////
    //// Collage Layout Interface
    ////

    ////
    //// Layout 정보
    ////

    public int getFrameCount() {
        return collageLayout.getFrameCount();
    }

    public FrameEdit getFrame(long fId) {
        return collageLayout.getFrame(fId);
    }

    ////
    //// Source 관리 및 Layout 객체 변경에 동기화 필요
    ////

    public void addSource(final Source source, final OnCompletedListener l) {
        // Waits for any pending seek before editing the layout. The done and fail paths do the
        // same work; only the reported time differs, with 0 after a failure. A video source
        // triggers a full timeline rebuild: stop, loadBG, update, then autoplay if configured.
        stopTutorial();
        mEditor.waitForSeekDone(new NexEditor.OnSetTimeDoneListener() {
            @Override
            public void onSetTimeDone(int time, int i1) {
                long rc = 0;
                synchronized (m_layerRenderLock) {
                    // The layout's return value decides the result: zero or less is reported as
                    // err 1, and the value itself is passed on as clipIdx.
                    rc = collageLayout.addSource(source);
                }
                collageLayout.updateView(CollageView.this);
                // Only video sources change the editor's clip list. Images need only the layout
                // redraw requested by updateView.
                if (source.getContentType() == Source.TypeOfVideo) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }
                if (l != null) {
                    int err = 0;
                    if (rc <= 0)
                        err = 1;
                    l.onCompleted(err, (int) rc, time, null);
                }
            }

            @Override
            public void onSetTimeFail(NexEditor.ErrorCode errorCode) {
                long rc = 0;
                synchronized (m_layerRenderLock) {
                    rc = collageLayout.addSource(source);
                }
                collageLayout.updateView(CollageView.this);
                if (source.getContentType() == Source.TypeOfVideo) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }
                if (l != null) {
                    int err = 0;
                    if (rc <= 0)
                        err = 1;
                    l.onCompleted(err, (int) rc, 0, null);
                }
            }

            @Override
            public String getSetTimeLabel() {
                return "collageView-addSource";
            }
        });
    }

    public long addSource(Source source) {
        // Synchronous variant. It returns 0 without adding while the editor is seeking, which is
        // the same value as a failed add.
        stopTutorial();
        if (mEditor.isSeeking()) {
            Log.d(LOG_TAG, "addSources() 1 isSeeking");
            return 0;
        }
        long rc = 0;
        synchronized (m_layerRenderLock) {
            rc = collageLayout.addSource(source);
        }
        collageLayout.updateView(CollageView.this);
        if (source.getContentType() == Source.TypeOfVideo) {
            stop();
            loadBG();
            update();
            if (collageLayout.config.view.autoVideoPlay) {
                play();
            }
        }
        return rc;
    }

    public void addSources(final List<Source> sources, final OnCompletedListener l) {
        // Unlike the single-source add, the timeline is rebuilt when the layout's total play time
        // is positive, whatever the content types are. The listener always receives 0 for err,
        // clipIdx and time.
        stopTutorial();
        mEditor.waitForSeekDone(new NexEditor.OnSetTimeDoneListener() {
            @Override
            public void onSetTimeDone(int i, int i1) {
                synchronized (m_layerRenderLock) {
                    collageLayout.addSource(sources);
                }
                collageLayout.updateView(CollageView.this);
                if (collageLayout.totalPlayTime() > 0) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }
                if (l != null) {
                    l.onCompleted(0, 0, 0, null);
                }
            }

            @Override
            public void onSetTimeFail(NexEditor.ErrorCode errorCode) {
                synchronized (m_layerRenderLock) {
                    collageLayout.addSource(sources);
                }
                collageLayout.updateView(CollageView.this);
                if (collageLayout.totalPlayTime() > 0) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }
                if (l != null) {
                    l.onCompleted(0, 0, 0, null);
                }
            }

            @Override
            public String getSetTimeLabel() {
                return "collageView-addSources";
            }
        });
    }

    public int addSources(List<Source> sources) {
        // Returns -1 while seeking and 0 otherwise. The layout's own result for the batch is not
        // passed on.
        stopTutorial();
        if (mEditor.isSeeking()) {
            Log.d(LOG_TAG, "addSources() fail! isSeeking");
            return -1;
        }
        synchronized (m_layerRenderLock) {
            collageLayout.addSource(sources);
        }
        collageLayout.updateView(CollageView.this);
        if (collageLayout.totalPlayTime() > 0) {
            stop();
            loadBG();
            update();
            if (collageLayout.config.view.autoVideoPlay) {
                play();
            }
        }
        return 0;
    }

    public boolean changeSource(long frameId, Source source) {
        // Places the source into the given frame. Returns false without any change while the
        // editor is seeking; otherwise returns the layout's result.
        if (mEditor.isSeeking()) {
            Log.d(LOG_TAG, "changeSource() 2 isSeeking");
            return false;
        }
        boolean rc = false;
        synchronized (m_layerRenderLock) {
            rc = collageLayout.addSource(frameId, source);
        }
        collageLayout.updateView(this);
        if (source.getContentType() == Source.TypeOfVideo) {
            stop();
            loadBG();
            update();
            if (collageLayout.config.view.autoVideoPlay) {
                play();
            }
        }
        return rc;
    }

    public int removeSource(Source source) {
        // Returns 0 while seeking, which is the same value an unsuccessful removal from the layout
        // could return. Removing a video rebuilds the timeline.
        if (mEditor.isSeeking()) {
            Log.d(LOG_TAG, "removeSource() isSeeking");
            return 0;
        }
        int rc = 0;
        synchronized (m_layerRenderLock) {
            rc = collageLayout.removeSource(source);
        }
        collageLayout.updateView(this);
        if (source.getContentType() == Source.TypeOfVideo) {
            stop();
            loadBG();
            update();
            if (collageLayout.config.view.autoVideoPlay) {
                play();
            }
        }
        return rc;
    }

    public void removeSource(final Source source, final OnCompletedListener l) {
        // Asynchronous removal. The listener always gets err 0, with the layout's result in
        // clipIdx, and time is 0 when the seek failed.
        stopTutorial();
        mEditor.waitForSeekDone(new NexEditor.OnSetTimeDoneListener() {
            @Override
            public void onSetTimeDone(int time, int i1) {
                int rc = 0;
                synchronized (m_layerRenderLock) {
                    rc = collageLayout.removeSource(source);
                }
                collageLayout.updateView(CollageView.this);
                if (source.getContentType() == Source.TypeOfVideo) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }

                if (l != null) {
                    l.onCompleted(0, rc, time, null);
                }
            }

            @Override
            public void onSetTimeFail(NexEditor.ErrorCode errorCode) {
                int rc = 0;
                synchronized (m_layerRenderLock) {
                    rc = collageLayout.removeSource(source);
                }
                collageLayout.updateView(CollageView.this);
                if (source.getContentType() == Source.TypeOfVideo) {
                    stop();
                    loadBG();
                    update();
                    if (collageLayout.config.view.autoVideoPlay) {
                        play();
                    }
                }

                if (l != null) {
                    l.onCompleted(0, rc, 0, null);
                }
            }

            @Override
            public String getSetTimeLabel() {
                return "collageView-removeSource";
            }
        });
    }


    public long getFocusedFrameId() {
        return collageLayout.getFocusedFrameId();
    }

    public long getFrameIdBySource(Source source) {
        FrameEdit frame = collageLayout.getFrameBySource(source);
        if (frame == null)
            return 0;
        return frame.getId();
    }

    public void setFocus(long fid) {
        collageLayout.setFocus(fid);
    }

    public void changeFocusFrameSourceEditMode() {
        // Toggles frame edit mode. Leaving is always allowed; entering needs a source in the
        // focused frame. The new mode is reported later, when the render callback sees it.
        if (currentViewMode == kScreenMode_FrameEditView) {
            collageLayout.setFrameEditMode(false);
            updateView();
        } else {
            if (collageLayout.getFocusedFrame().getSource() != null) {
                collageLayout.setFrameEditMode(true);
                updateView();
            }
        }
    }

    public int getCurrentScreenMode() {
        return currentViewMode;
    }

    public Bitmap getCollageThumbnail(int height, boolean selected) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        // The width keeps the layer aspect. For example, height 180 with a 1920x1080 layer gives a
        // width of 320. The bitmap is filled black, the layout draws, and overlays are drawn into
        // the rectangle shrunk to the layer aspect.
        Bitmap bmp = Bitmap.createBitmap((int) ((float) (config.layout.layerWidth * height) / config.layout.layerHeight), height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), p);
        collageLayout.onDrawThumbnail(c, selected);
        Rect s = new Rect(0, 0, c.getWidth(), c.getHeight());
        CollageLayout.shrinkToAspect(s, (float) config.layout.layerWidth / config.layout.layerHeight);
        OverlayItemManager.getInstance().onDrawPreview(c, s, null);
        Log.d(LOG_TAG, "getCollageThumbnail  bmp w=" + bmp.getWidth() + ", h=" + bmp.getHeight());
        return bmp;
    }

    public void onDrawPreview(Canvas c, boolean selected, boolean currentFocusFrame) {
        if (collageLayout != null) {
            // Passes false for the layout's final flag. Without a layout, nothing is drawn.
            collageLayout.onDrawPreview(c, selected, currentFocusFrame, false);
        }
    }
    //////////////////////////////////////////
    //////////////////////////////////////////

    private PlayState currentState = PlayState.Stopped;
    /**
     * Last playback time in ms from onTimeChange.
     */
    private int currentPlayTime = 0;
    /**
     * Set by updateView when a redraw is asked for while a stop is pending. onStateChange then
     * redraws once the editor reports IDLE.
     */
    private boolean updatefastPreview = false;

    /**
     * Snapshots of overlay layout before and after an overlay drag. toggleOverlayMode is true from
     * the first overlay touch of the drag until its end, when onChangedLayout(12, old, cur) is
     * sent.
     */
    private LayoutFormat oldOverlay = new LayoutFormat();
    private LayoutFormat curOverlay = new LayoutFormat();
    private boolean toggleOverlayMode = false;

    /**
     * Passes export results to the active OnVideoCaptureListener. Done and fail clear
     * internalVideoCaptureListener, which lets captureVideo start the next export.
     */
    NexEditor.OnExportListener videoCaptureListener = new NexEditor.OnExportListener() {
        @Override
        public void onExportFail(NexEditor.ErrorCode c) {
            if (internalVideoCaptureListener != null) {
                internalVideoCaptureListener.onCompleted(c.getValue());
                internalVideoCaptureListener = null;
            }
        }

        @Override
        public void onExportProgress(int current) {
            if (internalVideoCaptureListener != null) {
                Log.d(LOG_TAG, "onExportProgress=" + current);
                // The progress total is the requested duration, or 6000 when it is zero or
                // negative.
                int d = internalVideoCaptureListener.opt.duration;
                if (d <= 0)
                    d = 6000;
                internalVideoCaptureListener.onProgress(current, d);
            }
        }

        @Override
        public void onExportDone() {
            if (internalVideoCaptureListener != null) {
                internalVideoCaptureListener.onCompleted(0);
                internalVideoCaptureListener = null;
            }
        }
    };
    /**
     * Non-null only while an export is in flight. Both captureVideo variants refuse a second
     * export while it is set.
     */
    OnVideoCaptureListener internalVideoCaptureListener;
    /**
     * The last started tutorial task. Its loop compares itself against this field before ending
     * the tutorial.
     */
    private AsyncTask tutorialTask;
    private boolean tutorialStop = true;

    /**
     * The view's view of playback. play sets PlayReady and stop sets StopReady. onStateChange then
     * settles the state as Playing, Stopped or Exporting from the editor's reports.
     */
    private enum PlayState {
        StopReady
        , Stopped
        , PlayReady
        , Playing
        , Seek
        , ExportReady
        , Exporting
    }

    private Tutorial tutorial;

    /**
     * Editor event handler. Besides mapping play states, it implements looping: onPlayEnd seeks to
     * 0 and sets repeat, then onSetTimeDone at time 0 starts play again. Seek failure or ignore
     * clears repeat.
     */
    private NexEditorListener s_listener = new NexEditorListener() {
        private boolean repeat = false;

        @Override
        public void onClipInfoDone() {

        }

        @Override
        public void onReverseProgress(int i, int i1) {

        }

        @Override
        public void onReverseDone(NexEditor.ErrorCode c) {

        }

        @Override
        public void onSetTimeDone(final int i) {
            Log.d(LOG_TAG, "onSetTimeDone currentTime=" + i + ", repeat=" + repeat);
            // Only arriving at time 0 restarts playback. repeat is cleared first, so a second seek
            // completion at 0 does not start playback twice.
            if (repeat && i == 0) {
                repeat = false; //중복 재생 방지
                play();
            }
        }

        @Override
        public void onSetTimeFail(NexEditor.ErrorCode c) {
            repeat = false;
        }

        @Override
        public void onSetTimeIgnored() {
            repeat = false;
        }

        @Override
        public void onSeekStateChanged(boolean b) {

        }

        @Override
        public void onCheckDirectExport(NexEditor.ErrorCode c, int i) {
        }


        @Override
        public void onExportingThumbnail(Object o) {
        }

        @Override
        public void onExportingThumbnailFail(NexEditor.ErrorCode c) {
        }

        @Override
        public void onProgressThumbnailCaching(int i, int i1) {

        }

        @Override
        public void onStateChange(NexEditor.PlayState oldSt, NexEditor.PlayState newSt) {
            // RUN means Playing and RECORD means Exporting. IDLE means Stopped and also runs any
            // redraw that was deferred while stopping.
            if (newSt == NexEditor.PlayState.RUN) {
                currentState = PlayState.Playing;
            } else if (newSt == NexEditor.PlayState.IDLE) {
                currentState = PlayState.Stopped;
                if (updatefastPreview) {
                    updateView();
                }
            } else if (newSt == NexEditor.PlayState.RECORD) {
                currentState = PlayState.Exporting;
            }
            Log.d(LOG_TAG, "onStateChange old=" + oldSt + ", newState=" + newSt);
        }

        @Override
        public void onTimeChange(final int ms) {
            // Called directly, not posted, so the listener sees the time on the editor's calling
            // thread.
            currentPlayTime = ms;
            if (onCollageViewStateChangeListener != null)
                onCollageViewStateChangeListener.onPlayEvents(CollageView.this, kAction_PreviewNEncode_CTS, ms, 0);
        }

        @Override
        public void onPreviewPeakMeter(int i, int i1, int i2) {

        }

        @Override
        public void onStyleTransferDone(NexEditor.ErrorCode c) {

        }

        @Override
        public void onStyleTransferProgress(int style, int i1) {

        }

        @Override
        public void onPlayStart() {
            // Play start is reported only for asset-style layouts.
            if (onCollageViewStateChangeListener != null) {
                if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCollageViewStateChangeListener != null)
                                onCollageViewStateChangeListener.onPlayEvents(CollageView.this, kAction_Preview_Start, 0, 0);
                        }
                    });
                }
            }
        }

        @Override
        public void onFastPreviewTimeDone(NexEditor.ErrorCode c) {

        }

        @Override
        public void onFastPreviewStartDone(NexEditor.ErrorCode c, int i, int i1) {
        }

        @Override
        public void onFastPreviewStopDone(NexEditor.ErrorCode c) {

        }

        @Override
        public void onPlayEnd() {
            Log.d(LOG_TAG, "onPlayEnd() ");
            // Asset-style layouts report Preview_End on the main looper and seek back to the
            // editable time. Other styles loop through seek(0) and the repeat flag when
            // repeatVideoPlay is set.
            if (collageLayout != null) {
                if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                    if (onCollageViewStateChangeListener != null) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onCollageViewStateChangeListener != null)
                                    onCollageViewStateChangeListener.onPlayEvents(CollageView.this, kAction_Preview_End, 0, 0);
                            }
                        });
                    }
                    mEditor.seek(collageLayout.editableUpdateTime());
                } else {
                    if (collageLayout.config.view.repeatVideoPlay) {
                        mEditor.seek(0);
                        repeat = true;
                    } else {
                        repeat = false;
                    }
                }
            }
        }

        @Override
        public void onPlayFail(NexEditor.ErrorCode c, final int flag) {
            // Only asset-style layouts report failures, as Preview_End carrying the editor's error
            // code.
            if (onCollageViewStateChangeListener != null) {
                final int err = c.getValue();
                if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCollageViewStateChangeListener != null)
                                onCollageViewStateChangeListener.onPlayEvents(CollageView.this, kAction_Preview_End, err, 0);
                        }
                    });
                }
            }
        }

        @Override
        public void onEncodingDone(NexEditor.ErrorCode c, final int duration) {
            Log.d(LOG_TAG, "onEncodingDone() result=" + c + ", duration=" + duration);
            // Asset-style layouts report Encode_End with the error code and duration, then seek
            // back to the editable time. Other styles do nothing here.
            if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                if (onCollageViewStateChangeListener != null) {
                    final int err = c.getValue();
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCollageViewStateChangeListener != null)
                                onCollageViewStateChangeListener.onPlayEvents(CollageView.this, kAction_Encode_End, err, duration);
                        }
                    });
                }
                mEditor.seek(collageLayout.editableUpdateTime());
            }
        }

    };

    public void updateLayoutSettings() {

        // Another user of the shared editor may have swapped the render callback or event handler.
        // The foreign callback is saved in backupLayerCallback, and both are put back.
        if (mEditor.getCustomRenderCallback() != m_layerRenderCallback) {
            backupLayerCallback = mEditor.getCustomRenderCallback();
            Log.d(LOG_TAG, "updateLayoutSettings() overlay callback change");
            mEditor.setCustomRenderCallback(m_layerRenderCallback);
        }

        NexEditorListener listener = mEditor.getEventHandler();

        if (listener != s_listener) {
            mEditor.setEventHandler(s_listener);
        }

        boolean update = false;
        int w = NexEditor.getLayerWidth();
        int h = NexEditor.getLayerHeight();

        // A resize is needed when the editor's layer size differs from config, or from the current
        // aspect profile. For example, config 1080x1080 against an editor layer of 1920x1080
        // triggers it.
        if (w != config.layout.layerWidth || h != config.layout.layerHeight)
            update = true;
        if (!update) {
            if (w != nexApplicationConfig.getAspectProfile().getWidth() || h != nexApplicationConfig.getAspectProfile().getHeight())
                update = true;
        }
        // Asset-style layouts stop here, after the callback and handler were reinstalled but
        // before any resize.
        if (collageLayout != null && collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            return;
        }
        if (update) {
            NexEditor.setLayerScreen(config.layout.layerWidth, config.layout.layerHeight, 1);
            nexApplicationConfig.setAspectProfile(new nexAspectProfile(
                    config.layout.layerWidth,
                    config.layout.layerHeight,
                    0));
            Log.d(LOG_TAG, "update aspect w=" + config.layout.layerWidth + ", h=" + config.layout.layerHeight);
            // Makes onMeasure run again, so the view's size follows the new layer ratio.
            requestLayout();
        }
    }

    @Override
    public void onChangedState(final long fid/*frame_id*/, final int action, final float p1, final float p2, final float p3, final float p4, final Object extra) {
        // Sends layout events to the matching listener callbacks on the main looper. Focused frame
        // ids and view rectangles are read when each runnable runs. Nothing is sent without a
        // listener, and that includes the keyboard step of a title edit.
        if (onCollageViewStateChangeListener != null) {
            if (action == kAction_Source_Remove) {
                final Source source = (Source) extra;
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCollageViewStateChangeListener != null)
                            onCollageViewStateChangeListener.onChangedSource(CollageView.this, collageLayout.getFocusedFrameId(), kAction_Source_Remove, source);
                    }
                });
                // A removal also asks for a redraw right away, without waiting for the posted
                // callback.
                updateView();
            } else if (action == kAction_NeedSource) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCollageViewStateChangeListener != null)
                            onCollageViewStateChangeListener.onNeedSource(CollageView.this, collageLayout.getFocusedFrameId(), collageLayout.getViewPosition(collageLayout.getFocusedFrameId()));
                    }
                });
            } else if (action == kAction_FocusSource) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCollageViewStateChangeListener != null)
                            onCollageViewStateChangeListener.onFocusSource(CollageView.this, collageLayout.getFocusedFrameId(), collageLayout.getViewPosition(collageLayout.getFocusedFrameId()), true);
                    }
                });

            } else if (action == kAction_Title_Effect) {
                final TextLayer t = (TextLayer) extra;

                // When the config allows it, the watcher is bound to the touched layer and the
                // layer's text is loaded into mText with the cursor at its end. The view then
                // takes focus and shows the soft keyboard, so typed text reaches textLayer.setText
                // through afterTextChanged.
                if (config.view.touchClickAssetTextToShowKeyboard) {
                    assetTextWatcher.setTextLayer(t);
                    setTextChangedListener(assetTextWatcher);
                    setInputText(t.getText());
                    requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(CollageView.this, 0);
                }
                // p1 to p4 are stored as left, top, right and bottom.
                assetTitlePosition.set(p1, p2, p3, p4);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCollageViewStateChangeListener != null)
                            onCollageViewStateChangeListener.onTitleEffectEdit(CollageView.this, assetTitlePosition, t);
                    }
                });
            } else {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCollageViewStateChangeListener != null)
                            onCollageViewStateChangeListener.onFrameStateChanged(CollageView.this, collageLayout.getFocusedFrameId(), action, p1, p2, p3, p4);
                    }
                });

            }
        }
    }

    @Override
    public void updateView() {
        // Does nothing before the surface starts. When stopped, it asks for a fast preview at
        // once. While a stop is pending, the redraw waits for IDLE. During playback or export, no
        // redraw is requested.
        if (start) {
            if (currentState == PlayState.Stopped) {
                mEditor.fastPreview(NexEditor.FastPreviewOption.normal, 0);
            } else if (currentState == PlayState.StopReady) {
                updatefastPreview = true;
            }
        }
    }

    @Override
    public void onChangedLayout(int command, final LayoutFormat old, final LayoutFormat cur) {
        // The command code is not passed on; only the old and new formats reach onLayoutChanged.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCollageViewStateChangeListener != null)
                    onCollageViewStateChangeListener.onLayoutChanged(CollageView.this, old, cur);
            }
        });
    }

    @Override
    public void onError(final CollageErrorCode errCode, final int lineOfCode, final int layerFault, final Object objRef) {
        // Posted to the main looper so listeners can touch views. It is always posted, and whether
        // a listener exists is checked only when it runs.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCollageViewStateChangeListener != null)
                    onCollageViewStateChangeListener.onError(CollageView.this, errCode, lineOfCode, layerFault, objRef);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Order matters here. Record the surface and size, sync the layer settings, attach the
        // editor to the Surface, create or resize the layout, then set start. Only after that do
        // loadBG and the seek run, so later calls find a started view.
        updateActualSurface(surface);
        m_width = width;
        m_height = height;
        if (
                collageLayout != null && collageLayout.getStyle() != CollageLayout.kStyle_nexAsset
                ) {
            updateLayoutSettings();
        }

        Log.d(LOG_TAG, "onSurfaceTextureAvailable " + diagString() + ((mEditor == null) ? "(editor is null)" : "(editor is SET)"));
        if (mEditor != null) {
            if (m_layerRenderCallback != mEditor.getCustomRenderCallback()) {
                Log.d(LOG_TAG, "onSurfaceTextureAvailable overlay change.");
                backupLayerCallback = mEditor.getCustomRenderCallback();
                mEditor.setCustomRenderCallback(m_layerRenderCallback);
            }
            mEditor.setEventHandler(s_listener);
            mEditor.prepareSurfaceForView(actualSurface);
            mEditor.notifySurfaceChanged();
        }

        OverlayItemManager.getInstance().setOnOverlayItemStateChangeListener(this);
        if (collageLayout == null) {
            // The first surface creates a frame layout sized to this surface and hands over any
            // background that was chosen before the layout existed. It then gives the layout's
            // overlay items to the overlay manager.
            collageLayout = new FrameCollageLayout(config, width, height, this);
            if (tempBGSource != null) {
                collageLayout.setBackGroundSource(tempBGSource);
                tempBGSource = null;
            }
            OverlayItemManager.getInstance().setOverlayItems(collageLayout.getOverlayItems());
        } else {
            // An existing layout is only resized to the new view size, at scale 1.
            collageLayout.setViewSize(config.layout.layerWidth, config.layout.layerHeight, width, height, 1);
        }
        start = true;
        loadBG();

        int time = collageLayout.editableUpdateTime();

        // onPrepared is sent only after the first seek succeeds. A failed seek sends nothing.
        mEditor.seek(time, new NexEditor.OnSetTimeDoneListener() {
            @Override
            public void onSetTimeDone(int i, int i1) {
                if (onCollageViewStateChangeListener != null)
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCollageViewStateChangeListener != null)
                                onCollageViewStateChangeListener.onPrepared(CollageView.this);
                        }
                    });
            }

            @Override
            public void onSetTimeFail(NexEditor.ErrorCode errorCode) {

            }

            @Override
            public String getSetTimeLabel() {
                return null;
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Repeats the editor hookup from onSurfaceTextureAvailable, but afterwards rebuilds the
        // clip list, seeks through update, and never sends onPrepared.
        updateActualSurface(surface);
        m_width = width;
        m_height = height;
        if (collageLayout != null && collageLayout.getStyle() != CollageLayout.kStyle_nexAsset)
            updateLayoutSettings();
        Log.d(LOG_TAG, "onSurfaceTextureSizeChanged " + diagString() + ((mEditor == null) ? "(editor is null)" : "(editor is SET)"));
        if (mEditor != null) {
            if (m_layerRenderCallback != mEditor.getCustomRenderCallback()) {
                Log.d(LOG_TAG, "onSurfaceTextureSizeChanged overlay change.");
                backupLayerCallback = mEditor.getCustomRenderCallback();
                mEditor.setCustomRenderCallback(m_layerRenderCallback);
            }
            mEditor.setEventHandler(s_listener);
            mEditor.prepareSurfaceForView(actualSurface);
            mEditor.notifySurfaceChanged();
        }

        if (collageLayout == null) {
            collageLayout = new FrameCollageLayout(config, width, height, this);
            if (tempBGSource != null) {
                collageLayout.setBackGroundSource(tempBGSource);
                tempBGSource = null;
            }
            OverlayItemManager.getInstance().setOverlayItems(collageLayout.getOverlayItems());
        } else {
            Log.d(LOG_TAG, "onSurfaceTextureSizeChanged collageLayout style=" + collageLayout.getStyle());
            collageLayout.setViewSize(config.layout.layerWidth, config.layout.layerHeight, width, height, 1);
        }
        loadBG();
        update();

        // Asks for a redraw only if no seek is pending; otherwise the pending seek refreshes the
        // picture.
        if (!mEditor.isSeeking()) {
            updateView();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing start makes playback and redraw requests no-ops until a surface is available
        // again.
        start = false;
        if (onCollageViewStateChangeListener != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCollageViewStateChangeListener != null)
                        onCollageViewStateChangeListener.onFinished(CollageView.this);
                }
            });
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are refused before the surface starts. While a tutorial runs, the first touch
        // stops it and is itself not consumed.
        if (!start)
            return false;
        if (!tutorialStop) {
            stopTutorial();
            return false;
        }
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        // The mask strips the pointer index bits, so a second finger reports ACTION_POINTER_DOWN
        // and not ACTION_DOWN. Only the first finger stops playback.
        int act = action & MotionEvent.ACTION_MASK;
        if (act == MotionEvent.ACTION_DOWN) {
            stop();
        }
        debugTouchAct = act;
        debugTouchPosX = x;
        debugTouchPosY = y;
        // During an overlay edit, the overlay manager receives every event. The first event it
        // handles snapshots the old overlay layout. The first event it declines ends the edit and,
        // if anything moved, sends layout command 12 with the before and after snapshots.
        if (overlayEditMode) {
            if (OverlayItemManager.getInstance().onTouch(view, event)) {
                if (!toggleOverlayMode) {
                    // 처음 버튼 누른 상태...
                    toggleOverlayMode = true;
                    OverlayItemManager.getInstance().saveLayout(oldOverlay);
                    Log.d(LOG_TAG, "overlay old save =" + oldOverlay.command);
                }
                updateView();
            } else {
                overlayEditMode = false;

                if (toggleOverlayMode) {
                    OverlayItemManager.getInstance().saveLayout(curOverlay);
                    onChangedLayout(12, oldOverlay, curOverlay);
                    Log.d(LOG_TAG, "overlay cur save =" + curOverlay.command);
                    toggleOverlayMode = false;
                }
            }
            return true;
        }
        boolean touchCheck = false;
        // Overlays can be picked up at any time in free style. In other styles, they cannot be
        // picked up while a frame is being edited.
        if (collageLayout.getStyle() == CollageLayout.kStyle_Free || currentViewMode != kScreenMode_FrameEditView)
            touchCheck = true;
        if (touchCheck) {
            if (act == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;

                // On ACTION_DOWN the overlay manager gets the first chance. If it takes the touch,
                // the gesture becomes an overlay edit and the layout never sees it.
                if (OverlayItemManager.getInstance().onTouch(view, event)) {
                    // 처음 터치시 overlay mode check.
                    overlayEditMode = true;
                    return true;
                }
                // Disabled for the rest of the gesture while the layout handles it. It is enabled
                // again on ACTION_UP.
                OverlayItemManager.getInstance().setEnable(false);
            }
        }

        if (collageLayout.onTouch(view, event)) {
            updateView();
        }

        if (act == MotionEvent.ACTION_UP) {
            OverlayItemManager.getInstance().setEnable(true);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the view to the layout's aspect ratio, or to the layer ratio when the layout
        // reports 0. For example, with width EXACTLY 1080, height 1920 and ratio 16/9, height
        // becomes min(1920, 607.5), so 607, and width becomes 1079.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = wSize;
        int height = hSize;
        float ratio = 0;
        if (collageLayout != null)
            ratio = collageLayout.getAspectRatio();
        if (ratio == 0)
            ratio = (float) config.layout.layerWidth / config.layout.layerHeight;
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            width = wSize;
            height = hSize;
        } else if (widthMode == MeasureSpec.EXACTLY) {
            height = (int) Math.min(hSize, wSize / ratio);
            width = (int) (height * ratio);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            width = (int) Math.min(wSize, hSize * ratio);
            height = (int) (width / ratio);
        } else {
            // With neither side exact, the smaller fit wins. For example, with sizes 1000 by 1000
            // and ratio 2, h1 is 2000, so the width stays 1000 and the height becomes 500.
            float w1 = wSize;
            float h1 = hSize * ratio;
            if (w1 > h1) {
                width = (int) h1;
                height = hSize;
            } else {
                width = wSize;
                height = (int) (w1 / ratio);
            }
        }
        setMeasuredDimension(width, height);
        Log.d("CollageView", String.format("onMeasure(%X %X %d %d %f)", width, height, wSize, hSize, ratio));
    }

    SaveDataFormat getSaveData() {
        // Without a layout, it returns an empty format. Otherwise it collects layout data, config,
        // background and overlay data into one object.
        SaveDataFormat saveDataFormat = new SaveDataFormat();
        if (collageLayout != null) {
            saveDataFormat.collageLayoutOf = collageLayout.getSaveData();
            saveDataFormat.config = collageLayout.getConfig();

            collageLayout.saveBGData(saveDataFormat);
            OverlayItemManager.getInstance().saveData(saveDataFormat);
        }
        return saveDataFormat;
    }

    public String saveToString() {
        if (collageLayout == null) {
            return null;
        }
        // Returns JSON made by Gson, in the shape loadFromSaveString reads back; returns null when
        // there is no layout.
        return new Gson().toJson(getSaveData());
    }

    private void updateTextureViewSize(int pivotPointX, int pivotPointY, float scaleX) {
        Matrix matrix = new Matrix();
        // Scales both axes by the same factor around the pivot, in view pixels.
        matrix.setScale(scaleX, scaleX, pivotPointX, pivotPointY);
        Log.d(LOG_TAG, "updateTextureViewSize scaleX=" + scaleX + ", pivotPointX=" + pivotPointX + " , pivotPointY=" + pivotPointY);
        this.setTransform(matrix);
    }

    private void scaleUpTextureViewSize(RectF rect) {
        Matrix matrix = new Matrix();
        // rect is in fractions of the view, so its center times the view size gives the pivot. The
        // smaller of the two scales is used. For example, a 0.5 by 0.25 rect gives scales 2 and 4;
        // scale 2 fills the width and the height shows half the view.
        float xScaleSize = 1.0f / rect.width();
        float yScaleSize = 1.0f / rect.height();
        float pivotPointX = rect.centerX() * m_width;
        float pivotPointY = rect.centerY() * m_height;
        float scaleX = xScaleSize > yScaleSize ? yScaleSize : xScaleSize;

        matrix.setScale(scaleX, scaleX, pivotPointX, pivotPointY);
        Log.d(LOG_TAG, "updateTextureViewSize scaleX=" + scaleX + ", pivotPointX=" + pivotPointX + " , pivotPointY=" + pivotPointY);
        this.setTransform(matrix);

        scaleUp = true;
    }

    public void restoreTextureViewSize() {
        Matrix matrix = new Matrix();
        // Identity scale, so the texture shows unzoomed again.
        matrix.setScale(1f, 1f, m_width / 2, m_height / 2);
        this.setTransform(matrix);
        scaleUp = false;
    }

    public void loadLayout(LayoutFormat f) {
        boolean layoutSizeChange = false;
        boolean resfresh = false;
        // Data for the whole overlay goes only to the overlay manager, with no layout change or
        // redraw. For other data, the layer size and background color are compared against config
        // before loadLayout runs, and the refresh is chosen from that.
        synchronized (m_layerRenderLock) {
            if (f.command == LayoutFormat.kCommand_OverlayWhole) {
                OverlayItemManager.getInstance().loadData(f);
                return;
            }
            if (config.layout.layerWidth != f.layerWidth || config.layout.layerHeight != f.layerHeight) {
                layoutSizeChange = true;
            }
            if (config.view.bgColor != f.bgColor) {
                resfresh = true;
            }
            collageLayout.loadLayout(f);

            if (layoutSizeChange) {
                updateLayoutSettings();
            }
        }
        // A new background color needs a new clip list. A size change needs only a seek. Anything
        // else needs only a redraw.
        if (resfresh) {
            loadBG();
            update();
            Log.d(LOG_TAG, "loadLayout bg color=" + config.view.bgColor);
        } else if (layoutSizeChange) {
            update();
        } else {
            updateView();
        }
    }

    /**
     * The aspect profile saved in init and put back by restoreLayerSetting.
     */
    nexAspectProfile backupAspectProfile;

    /**
     * Style 5 data replaces the layout directly, skipping layer settings and overlays. Same style:
     * the data loads into the existing layout and its sources stay. Different style: current
     * sources are collected and re-added to the new layout in order, up to its count of frames
     * without a source, and extras are dropped. In every case config follows the layout's config
     * and backupConfig is discarded.
     */
    public void loadFromSaveString(String s) {
        synchronized (m_layerRenderLock) {
            SaveDataFormat saveDataFormat = new Gson().fromJson(s, SaveDataFormat.class);
            if (saveDataFormat.collageLayoutOf.style == CollageLayout.kStyle_nexAsset) {
                collageLayout = CollageLayout.createLayoutFromSaveData(saveDataFormat, m_width, m_height, this);
                backupConfig = null;
                config = collageLayout.config;
                collageLayout.updateView(this);
                return;
            }

            boolean layoutSizeChanged = false;
            // Compared before config is replaced by the loaded layout's config; the result is used
            // only to ask for a new measure.
            if (saveDataFormat.config.layout.layerWidth != config.layout.layerWidth || saveDataFormat.config.layout.layerHeight != config.layout.layerHeight) {
                layoutSizeChanged = true;
            }

            Log.d(LOG_TAG, "loadFromSaveString() style=" + saveDataFormat.collageLayoutOf.style + ")");

            List<Source> list = new ArrayList<Source>();
            if (collageLayout != null) {
                if (collageLayout.getStyle() == saveDataFormat.collageLayoutOf.style) {
                    collageLayout.loadData(saveDataFormat);
                    collageLayout.loadBGData(saveDataFormat);

                    updateLayoutSettings();

                    // Sized from the loaded layer size, not from the current config, at scale 1.
                    collageLayout.setViewSize(saveDataFormat.config.layout.layerWidth, saveDataFormat.config.layout.layerHeight, m_width, m_height, 1);
                    OverlayItemManager.getInstance().setOverlayItems(collageLayout.getOverlayItems());
                    OverlayItemManager.getInstance().setOverlayFrame(collageLayout.getOverlayFrame());
                    OverlayItemManager.getInstance().loadData(saveDataFormat);
                    config = collageLayout.config;
                    backupConfig = null;

                    if (layoutSizeChanged) {
                        requestLayout();
                    }
                    return;
                } else {
                    collageLayout.getSources(list);
                }
            }
            collageLayout = CollageLayout.createLayoutFromSaveData(saveDataFormat, m_width, m_height, this);
            collageLayout.loadBGData(saveDataFormat);
            List<Source> restored = new ArrayList<Source>();
            collageLayout.getSources(restored);
            // For example, a new layout with 4 frames and 1 restored source, plus 5 old sources,
            // gives min(3, 5) = 3. The first three old sources are re-added.
            int count = Math.min(collageLayout.getFrameCount() - restored.size(), list.size());
            for (int i = 0; i < count; i++) {
                collageLayout.addSource(list.get(i));
            }
            OverlayItemManager.getInstance().setOverlayItems(collageLayout.getOverlayItems());
            OverlayItemManager.getInstance().loadData(saveDataFormat);
            config = collageLayout.config;
            updateLayoutSettings();
            backupConfig = null;
            if (layoutSizeChanged) {
                requestLayout();
            }
        }
    }


    public void clearCollageLayout() {
        // Clears under the render lock. No redraw or clip rebuild is requested here.
        synchronized (m_layerRenderLock) {
            if (collageLayout != null)
                collageLayout.clear();
        }
    }

    public Config getConfig() {
        // Takes the snapshot on first call, from the layout's config when one exists. A read-only
        // config returns the copy, so the caller's edits leave the live config alone. An editable
        // one returns the live object, so edits apply at once and applyConfig or cancelConfig
        // later compare against or restore the snapshot.
        if (collageLayout == null) {
            if (backupConfig == null) {
                backupConfig = Config.dup(config);
            }
            if (config.readOnly) {
                return backupConfig;
            } else {
                return config;
            }
        } else {
            if (backupConfig == null) {
                backupConfig = Config.dup(collageLayout.config);
            }
            if (collageLayout.config.readOnly) {
                return backupConfig;
            } else {
                return collageLayout.config;
            }
        }
    }

    /**
     * Setting 1회 적용,
     */
    public void applyConfig() {
        // A read-only config leaves everything, including backupConfig, as it is.
        if (config.readOnly) {
            Log.d(LOG_TAG, "applyConfig() read only config");
            return;
        }
        Log.d(LOG_TAG, "applyConfig = (" + config.layout.layerWidth + ", " + backupConfig.layout.layerWidth);
        if (config.layout.layerWidth != backupConfig.layout.layerWidth ||
                config.layout.layerHeight != backupConfig.layout.layerHeight) {
            // The scale is the new width over the old one. For example, going from 1080 to 2160
            // gives 2.0, and both the layout and the overlay items are rescaled by it.
            float scale = (float) config.layout.layerWidth / backupConfig.layout.layerWidth;
            updateLayoutSettings();
            if (collageLayout != null) {
                collageLayout.setViewSize(config.layout.layerWidth, config.layout.layerHeight, m_width, m_height, scale);
                OverlayItemManager.getInstance().reScaleItems(scale);
            }
        }
        backupConfig = null;
    }

    public void cancelConfig() {
        if (config.readOnly) {
            Log.d(LOG_TAG, "cancelConfig() read only config");
            return;
        }
        // Puts the snapshot back as the live config and pushes it into the layout.
        CollageView.this.config = backupConfig;
        collageLayout.changeConfig(config);
        backupConfig = null;
    }

    public void setCollageLayout(CollageLayout aLayout) {
        // Under the lock, the layout is swapped in. Asset-style layouts are only stored. Others
        // adopt their config, register this view for events, sync layer settings, overlays and the
        // clip list, and refit art layouts. The seek in update runs after the lock is released.
        synchronized (m_layerRenderLock) {
            collageLayout = aLayout;
            if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                return;
            }
            config = collageLayout.getConfig();
            collageLayout.setOnNotifyCollageLayoutListener(this);
            updateLayoutSettings();
            OverlayItemManager.getInstance().setOverlayItems(collageLayout.getOverlayItems());
            loadBG();
            resizeView();
        }
        update();
    }

    public CollageLayout getCollageLayout() {
        return collageLayout;
    }

    /**
     * Shared by every capture path, so a new capture replaces the listener of one still pending.
     */
    OnCaptureListener captureListener;

    public void capture(OnCaptureListener l) {
        captureListener = l;
        // Capture mode stays on in the layout until the editor answers with a bitmap or a failure;
        // errno is 0 or 1.
        collageLayout.setCaptureMode(true);
        mEditor.capture(0, new NexEditor.OnCaptureListener() {
            @Override
            public void onCapture(Bitmap bmp) {
                collageLayout.setCaptureMode(false);
                if (CollageView.this.captureListener != null)
                    CollageView.this.captureListener.onCapture(0, bmp);
            }

            @Override
            public void onCaptureFail(NexEditor.ErrorCode c) {
                collageLayout.setCaptureMode(false);
                if (CollageView.this.captureListener != null)
                    CollageView.this.captureListener.onCapture(1, null);
            }
        });
    }

    public void capture(int w, int h, OnCaptureListener l) {
        captureListener = l;
        collageLayout.setCaptureMode(true);
        // Asset-style layouts seek to their editable time before the JPEG export. Both outcomes
        // call update afterwards, which seeks other styles back as well.
        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            mEditor.seek(collageLayout.editableUpdateTime());
        }
        mEditor.exportJpeg(w, h, 0, new NexEditor.OnCaptureListener() {
            @Override
            public void onCapture(Bitmap bmp) {
                collageLayout.setCaptureMode(false);
                if (CollageView.this.captureListener != null)
                    CollageView.this.captureListener.onCapture(0, bmp);
                update();
            }

            @Override
            public void onCaptureFail(NexEditor.ErrorCode c) {
                collageLayout.setCaptureMode(false);
                if (CollageView.this.captureListener != null)
                    CollageView.this.captureListener.onCapture(1, null);
                update();
            }
        });
    }

    public boolean captureVideo(Uri uri, MediaOptions opt, OnVideoCaptureListener l) {
        // Only one export runs at a time. It reinstalls the event handler, stops playback and
        // stores the options. Asset-style layouts export through the engine, and a nonzero result
        // is reported at once, clearing the listener. Other styles first detect the editor color
        // format, then load assets and export. Returning true only means the export was started.
        if (internalVideoCaptureListener != null) {
            return false;
        }

        NexEditorListener listener = mEditor.getEventHandler();

        if (listener != s_listener) {
            mEditor.setEventHandler(s_listener);
        }

        stop();
        internalVideoCaptureListener = l;
        internalVideoCaptureListener.opt = opt;
        internalVideoCaptureListener.path = null;
        internalVideoCaptureListener.uri = uri;
        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            int rc = CollageLayout.getNexEngine_internal().export(internalVideoCaptureListener.uri
                    , internalVideoCaptureListener.opt.outputWidth
                    , internalVideoCaptureListener.opt.outputHeight
                    , internalVideoCaptureListener.opt.videoBitrate
                    , 268435455L
                    , 0
                    , internalVideoCaptureListener.opt.samplingRate
                    , 0
                    , 0
                    , internalVideoCaptureListener.opt.frameRate
                    , internalVideoCaptureListener.opt.videoCodec
                    , 2000);
            if (rc == 0) {
                mEditor.setExportListener(videoCaptureListener);
            } else {
                internalVideoCaptureListener = null;
                l.onCompleted(rc);
            }
        } else {
            mEditor.detectAndSetEditorColorFormat(KineMasterSingleTon.getApplicationInstance().getApplicationContext())
                    .onComplete(new Task.OnTaskEventListener() {
                        @Override
                        public void onTaskEvent(Task task, Task.Event event) {
                            HashSet<String> localList = new HashSet<>();
                            AssetPackageManager.getInstance().loadEffectsInEditor(localList, mEditor, true, false);
                            AssetPackageManager.getInstance().loadRenderItemsInEditor(localList, mEditor, true);
                            mEditor.setExportListener(videoCaptureListener);
                            mEditor.setExportVideoTrackUUID(0, null);
                            mEditor.export(internalVideoCaptureListener.uri
                                    , internalVideoCaptureListener.opt.outputWidth
                                    , internalVideoCaptureListener.opt.outputHeight
                                    , internalVideoCaptureListener.opt.videoBitrate
                                    , 268435455L
                                    , internalVideoCaptureListener.opt.duration
                                    , false
                                    , internalVideoCaptureListener.opt.samplingRate
                                    , internalVideoCaptureListener.opt.frameRate
                                    , internalVideoCaptureListener.opt.videoCodec
                                    , internalVideoCaptureListener.opt.flags
                            );
                        }
                    });
        }
        return true;
    }


    public boolean captureVideo(File path, MediaOptions opt, OnVideoCaptureListener l) {
        // Same flow as the URI variant, writing to the file's absolute path. The asset-style
        // engine export here takes one argument fewer.
        if (internalVideoCaptureListener != null) {
            return false;
        }

        NexEditorListener listener = mEditor.getEventHandler();

        if (listener != s_listener) {
            mEditor.setEventHandler(s_listener);
        }
        stop();
        internalVideoCaptureListener = l;
        internalVideoCaptureListener.opt = opt;
        internalVideoCaptureListener.path = path;
        internalVideoCaptureListener.uri = null;
        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            int rc = CollageLayout.getNexEngine_internal().export(CollageView.this.internalVideoCaptureListener.path.getAbsolutePath()
                    , CollageView.this.internalVideoCaptureListener.opt.outputWidth
                    , CollageView.this.internalVideoCaptureListener.opt.outputHeight
                    , CollageView.this.internalVideoCaptureListener.opt.videoBitrate
                    , 268435455L
                    , 0
                    , CollageView.this.internalVideoCaptureListener.opt.samplingRate
                    , 0
                    , 0
                    , CollageView.this.internalVideoCaptureListener.opt.frameRate
                    , CollageView.this.internalVideoCaptureListener.opt.videoCodec
            );
            if (rc == 0) {
                mEditor.setExportListener(videoCaptureListener);
            } else {
                internalVideoCaptureListener = null;
                l.onCompleted(rc);
            }
        } else {

            mEditor.detectAndSetEditorColorFormat(KineMasterSingleTon.getApplicationInstance().getApplicationContext())
                    .onComplete(new Task.OnTaskEventListener() {
                        @Override
                        public void onTaskEvent(Task task, Task.Event event) {
                            HashSet<String> localList = new HashSet<>();
                            AssetPackageManager.getInstance().loadEffectsInEditor(localList, mEditor, true, false);
                            AssetPackageManager.getInstance().loadRenderItemsInEditor(localList, mEditor, true);
                            mEditor.setExportListener(videoCaptureListener);
                            mEditor.setExportVideoTrackUUID(0, null);
                            mEditor.export(CollageView.this.internalVideoCaptureListener.path.getAbsolutePath()
                                    , CollageView.this.internalVideoCaptureListener.opt.outputWidth
                                    , CollageView.this.internalVideoCaptureListener.opt.outputHeight
                                    , CollageView.this.internalVideoCaptureListener.opt.videoBitrate
                                    , 268435455L
                                    , CollageView.this.internalVideoCaptureListener.opt.duration
                                    , false
                                    , CollageView.this.internalVideoCaptureListener.opt.samplingRate
                                    , CollageView.this.internalVideoCaptureListener.opt.frameRate
                                    , CollageView.this.internalVideoCaptureListener.opt.videoCodec
                                    , CollageView.this.internalVideoCaptureListener.opt.flags);
                        }
                    });
        }
        return true;
    }

    public void capture(int type, OnCaptureListener l) {
        switch (type) {
            case kCaptureMode_Original:
                capture(config.layout.layerWidth, config.layout.layerHeight, l);
                break;
            case kCaptureMode_LCDScreen:
                capture(l);
                break;
            case kCaptureMode_HD:
                float w = 2048;
                // The longer layer side becomes 2048. For example, 1920x1080 gives 2048x1152, and
                // 1080x1920 gives 1152x2048.
                float h = config.layout.layerHeight * w / config.layout.layerWidth;
                if (config.layout.layerWidth < config.layout.layerHeight) {
                    w = 2048f * config.layout.layerWidth / config.layout.layerHeight;
                    h = 2048;
                }
                capture((int) w, (int) h, l);
                break;
            case kCaptureMode_HDScaleUp:
                // Style 5 sizes from the layout ratio: w is 2048 and h is 2048/ratio. Below 1, h
                // is 2048 and w is 2048*ratio, so a ratio of 0.5 gives 1024x2048.
                if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                    float ratio = collageLayout.getAspectRatio();
                    w = 2048;
                    h = (w / ratio);
                    if (ratio < 1) {
                        w = 2048 * ratio;
                        h = 2048;
                    }
                    capture((int) w, (int) h, l);
                } else {
                    captureHDScaleUp(l);
                }
                break;
            default:
                capture(l);
                break;
        }
    }

    private void captureHDScaleUp(OnCaptureListener l) {
        // Draws the collage on a software Canvas on the shared HD thread, with the longer side at
        // 2048. The result arrives in onPostExecute on the main thread, which ends capture mode.
        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            l.onCapture(2, null);
            return;
        }
        captureListener = l;
        collageLayout.setCaptureMode(true);

        AsyncTask<Integer, Void, Bitmap> task = new AsyncTask<Integer, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Integer... integers) {
                Integer type = integers[0];

                int w = 2048;
                int h = 2048;

                // Integer math. For example, 1920x1080 gives h = 2048*1080/1920 = 1152. A square
                // layer takes the else branch and stays at 2048x2048.
                if (config.layout.layerWidth > config.layout.layerHeight) {
                    w = 2048;
                    h = 2048 * config.layout.layerHeight / config.layout.layerWidth;
                } else {
                    w = 2048 * config.layout.layerWidth / config.layout.layerHeight;
                    h = 2048;
                }

                Paint p = new Paint();
                p.setColor(Color.BLACK);
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                c.drawRect(0, 0, c.getWidth(), c.getHeight(), p);
                collageLayout.drawScaleUp(c);
                Rect s = new Rect(0, 0, c.getWidth(), c.getHeight());

                OverlayItemManager.getInstance().onDrawPreview(c, s, null);
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                int errno = 0;

                // Only a null bitmap counts as a failure.
                if (bmp == null) {
                    errno = 1;
                }

                collageLayout.setCaptureMode(false);
                captureListener.onCapture(errno, bmp);
            }
        };

        task.executeOnExecutor(sCaptureHDThreadPool, kCaptureMode_HDScaleUp);
    }

    public void setBackGroundSource(Source source) {
        // Ignored for a read-only config. Without a layout, the source waits in tempBGSource. The
        // clip list is not rebuilt here; applyBackGround does that.
        if (collageLayout != null) {
            if (collageLayout.config.readOnly) {
                return;
            }

            collageLayout.setBackGroundSource(source);
            tempBGSource = null;
        } else {
            tempBGSource = source;
        }
    }

    public Source getBackGroundSource() {
        if (collageLayout == null)
            return tempBGSource;
        return collageLayout.getBackGroundSource();

    }

    public boolean setBackgroundCrop(Rect crop) {
        // False when there is no layout or the config is read-only; otherwise the layout's own
        // result.
        if (collageLayout == null)
            return false;

        if (collageLayout.config.readOnly) {
            return false;
        }

        return collageLayout.setBackgroundCrop(crop);
    }

    public boolean getBackgroundCrop(Rect crop) {
        if (collageLayout == null)
            return false;

        return collageLayout.getBackgroundCrop(crop);
    }

    public void applyBackGround() {
        // Rebuilds the background clip and seeks, so a background set earlier becomes visible.
        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            return;
        }
        if (mEditor != null) {
            loadBG();
            update();
        }
    }

    public void changeOverlayEditMode(int type, boolean editMode) {
        // Sets the mode and the overlay manager's edit type together, then asks for a redraw.
        overlayEditMode = editMode;
        OverlayItemManager.getInstance().setEditMode(type, overlayEditMode);
        updateView();
    }

    public void restoreLayerSetting() {
        // Gives back the aspect profile, its layer size and the render callback saved earlier.
        // Call this when leaving the collage screen so other editor users get their settings back.
        if (backupAspectProfile != null) {
            nexApplicationConfig.setAspectProfile(backupAspectProfile);
            NexEditor.setLayerScreen(backupAspectProfile.getWidth(), backupAspectProfile.getHeight(), 1);
        }
        if (mEditor != null && backupLayerCallback != null) {
            Log.d(LOG_TAG, "restoreLayerSetting() backup overlay callback change");
            mEditor.setCustomRenderCallback(backupLayerCallback);
        }
    }


    /**
     * 스타일 4 레이아웃의 비율이 뷰 비율과 다르면 레이어 크기를 다시 맞춘다.
     */
    private void resizeView() {
        // Runs only for art layouts with a positive ratio and a measured view height.
        if (collageLayout == null)
            return;
        if (collageLayout.getStyle() != CollageLayout.kStyle_Art)
            return;
        float ratio = collageLayout.getAspectRatio();
        if (ratio <= 0)
            return;
        if (m_height <= 0)
            return;
        // This is an exact float comparison against the view's pixel ratio. For example, ratio 1.0
        // on a 1080x1920 view (0.5625) triggers a reset of the layer to config size, a resize of
        // the layout and overlays at scale 1, and a new measure.
        if (ratio != ((float) m_width / m_height)) {
            // resize...
            NexEditor.setLayerScreen(config.layout.layerWidth, config.layout.layerHeight, 1);
            nexApplicationConfig.setAspectProfile(new nexAspectProfile(
                    config.layout.layerWidth,
                    config.layout.layerHeight,
                    0));
            collageLayout.setViewSize(config.layout.layerWidth, config.layout.layerHeight, m_width, m_height, 1);
            OverlayItemManager.getInstance().reScaleItems(1);
            requestLayout();
        }

    }

    /**
     * 캔버스의 aspect ratio를 변경한다.
     *
     * @param ratio : 캔버스 사이즈 비율
     * @return 캔버스 사이즈 변경 작업요청 성공/실패
     */
    public boolean changeAspectRatio(float ratio) {
        // Asset-style layouts are always refused, as is any ratio the layout says it cannot take
        // at the longer layer side.
        if (collageLayout != null) {
            if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
                return false;
            }
            if (collageLayout.enableResize(ratio, Math.max(config.layout.layerWidth, config.layout.layerHeight))) {
                float before = collageLayout.getAspectRatio();
                LayoutFormat old = new LayoutFormat();
                LayoutFormat cur = new LayoutFormat();

                // The old layout is saved only when the ratio actually changes. An equal ratio is
                // kept as it is.
                if (ratio != before) {
                    collageLayout.saveLayout(old);
                    collageLayout.setAspectRatio(ratio);
                } else {
                    ratio = before;
                }

                if (ratio > 0) {
                    // Returns true only after the resize steps ran, which happens when the ratio
                    // differs from the view's current pixel ratio. In that case command 10 is sent
                    // with the before and after layouts. A ratio that already matches the view
                    // returns false.
                    if (ratio != ((float) m_width / m_height)) {
                        // resize...
                        NexEditor.setLayerScreen(config.layout.layerWidth, config.layout.layerHeight, 1);
                        nexApplicationConfig.setAspectProfile(new nexAspectProfile(
                                config.layout.layerWidth,
                                config.layout.layerHeight,
                                0));
                        collageLayout.setViewSize(config.layout.layerWidth, config.layout.layerHeight, m_width, m_height, 1);
                        OverlayItemManager.getInstance().reScaleItems(1);
                        requestLayout();
                        collageLayout.saveLayout(cur);
                        onChangedLayout(10, old, cur);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public void updateAspectRatio() {
        // Only asks for a new measure when the layout's ratio differs from the view's pixel ratio.
        // onMeasure then fits the view to it.
        if (collageLayout != null) {
            float ratio = collageLayout.getAspectRatio();

            if (ratio > 0) {
                if (ratio != ((float) m_width / m_height)) {
                    // resize...
                    requestLayout();
                }
            }
        }
    }

    public boolean changeCollageLayout(int newLayout) {
        // Asking for the current style returns true with no work. Otherwise playback stops, and
        // leaving an asset-style layout first clears the editor's clips and screen.
        if (collageLayout.getStyle() == newLayout) {
            return true;
        }
        stop();
        CollageLayout aLayout = null;

        if (collageLayout.getStyle() == CollageLayout.kStyle_nexAsset) {
            mEditor.loadClipsAsync(null, null);
            mEditor.asyncDrawInfoList(null, null);
            mEditor.clearScreen();
        }

        Rect rect = new Rect();

        if (newLayout == CollageLayout.kStyle_Free) {
            aLayout = CollageLayout.createFreeLayout(config, m_width, m_height, this);
        } else if (newLayout == CollageLayout.kStyle_Frame) {
            aLayout = CollageLayout.createFrameLayout(config, m_width, m_height, this);
        } else if (newLayout == CollageLayout.kStyle_Polygon) {
            aLayout = CollageLayout.createPolygonLayout(config, m_width, m_height, this);
        } else if (newLayout == CollageLayout.kStyle_Art) {
            aLayout = CollageLayout.createArtLayout(config, m_width, m_height, this);
        } else if (newLayout == CollageLayout.kStyle_nexAsset) {
            aLayout = CollageLayout.createNexAssetLayout(config, null, this);
        }
        // An unknown style returns false, after playback has already been stopped.
        if (aLayout == null)
            return false;
        // The background source and crop carry over to the new layout before changeStyleLayout
        // moves its content from the old one.
        aLayout.bgSource = collageLayout.bgSource;
        collageLayout.getBackgroundCrop(rect);
        aLayout.setBackgroundCrop(rect);
        float ratio = aLayout.getAspectRatio();
        if (ratio > 0) {
            if (ratio != ((float) m_width / m_height)) {
                // resize...
                requestLayout();
            }
        }
        aLayout.changeStyleLayout(collageLayout);
        collageLayout = aLayout;
        // Asset-style layouts redraw through the layout. Other styles rebuild the clip list and
        // seek.
        if (newLayout == CollageLayout.kStyle_nexAsset) {
            collageLayout.updateView(this);
        } else {
            loadBG();
            update();
        }
        return true;
    }

    public void setNexEngine(nexEngine engine) {
        // Static on CollageLayout, so every layout shares the engine.
        CollageLayout.setNexEngine(engine);
    }

    public void showCurrentFocusLine(boolean show) {
        if (collageLayout != null) {
            collageLayout.setDrawFocusLine(show);
        }
    }

    public boolean isShowFocusLine() {
        if (collageLayout != null) {
            return collageLayout.isShowFocusLine();
        }
        return false;
    }

    public int[] getSupportedAspectRatio() {
        if (collageLayout != null) {
            return collageLayout.getSupportedAspectRatio();
        }
        // Empty array when there is no layout.
        return new int[]{};
    }

    public void startTutorial() {
        // The tutorial and its two icons are built once and reset on each start. A background loop
        // then steps the editor's fast preview through the tutorial's play time, and the render
        // callback draws only the tutorial until tutorialStop becomes true.
        if (tutorial == null) {
            tutorial = new Tutorial();
            tutorial.setIcon(KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                    OverlayItemManager.kIcon_Hand,
                    OverlayItemManager.getInstance().getIconResourceID(OverlayItemManager.kIcon_Hand));
            tutorial.setIcon(KineMasterSingleTon.getApplicationInstance().getApplicationContext(),
                    OverlayItemManager.kIcon_SplitStart,
                    OverlayItemManager.getInstance().getIconResourceID(OverlayItemManager.kIcon_SplitStart));
        }
        tutorial.reset();
        tutorialStop = false;
        tutorialTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long startedTimeMs = System.currentTimeMillis();
                int currentPreviewTime = 0;
                while (currentPreviewTime < tutorial.getPlayTimeMs() && !tutorialStop) {
                    mEditor.fastPreview(NexEditor.FastPreviewOption.cts, currentPreviewTime);
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Time comes from the wall clock, not from the loop count. With 33 ms sleeps
                    // that is about 30 previews per second, and slow iterations skip ahead.
                    currentPreviewTime = (int) (System.currentTimeMillis() - startedTimeMs);
                }
                // Only the newest task may end the tutorial. An older task finishing late
                // therefore cannot stop one that started after it.
                if (tutorialTask == this) {
                    tutorialStop = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the loop and redraws the normal layout.
                updateView();
            }
        };
        tutorialTask.executeOnExecutor(sTutorialTaskExcutor);
    }

    public void stopTutorial() {
        if (tutorialStop)
            return;
        // The loop sees the flag at its next check. The render callback switches back to the
        // layout on the next frame.
        tutorialStop = true;
    }

    public void play() {
        // Does nothing before the surface starts or without a layout. It reinstalls the event
        // handler and ignores the call while play or export is already under way. Playback starts
        // from 0 only when the layout has video or play time, and the state becomes Playing when
        // the editor reports RUN.
        if (!start) {
            return;
        }
        if (collageLayout == null)
            return;

        NexEditorListener listener = mEditor.getEventHandler();

        if (listener != s_listener) {
            mEditor.setEventHandler(s_listener);
        }

        if (currentState == PlayState.PlayReady
                || currentState == PlayState.Playing
                || currentState == PlayState.ExportReady
                || currentState == PlayState.Exporting) {
            Log.d(LOG_TAG, "play() currentState=" + currentState);
            return;
        }
        if (collageLayout.getVideoSourceCount() > 0 || collageLayout.totalPlayTime() > 0) {
            currentState = PlayState.PlayReady;
            mEditor.seek(0);
            mEditor.startPlay();
        }
    }

    public void stop() {
        if (!start)
            return;
        if (currentState == PlayState.Stopped || currentState == PlayState.StopReady)
            return;
        // StopReady lasts until the editor reports IDLE, and redraws asked for in between are
        // deferred until then.
        currentState = PlayState.StopReady;
        mEditor.stop();
    }

    public void rewind() {
        if (!start)
            return;
        if (collageLayout == null)
            return;
        // Seeks only when stopped or stopping and the layout has video sources. A running playback
        // is left alone.
        if (currentState == PlayState.Stopped
                || currentState == PlayState.StopReady) {
            if (collageLayout.getVideoSourceCount() > 0)
                mEditor.seek(collageLayout.editableUpdateTime());
        }
    }


    public boolean isAnimatePreview() {
        // True when the layout has play time or video sources.
        if (collageLayout == null)
            return false;
        if (collageLayout.totalPlayTime() > 0)
            return true;
        return (collageLayout.getVideoSourceCount() > 0);
    }

    private static Comparator<FrameEdit> frameOrderComparator = new Comparator<FrameEdit>() {
        @Override
        public int compare(FrameEdit f1, FrameEdit f2) {
            // Ascending by getOrder.
            int d = f1.getOrder() - f2.getOrder();
            if (d < 0)
                return -1;
            if (d > 0)
                return 1;
            return 0;
        }
    };

    private void getVideoList(List<Source> list) {
        // Walks frames by index 0 to count-1 and keeps only those holding video. They are sorted
        // by order; Collections.sort is stable, so frames with equal order keep index order.
        ArrayList<FrameEdit> videoFrames = new ArrayList<FrameEdit>();
        int count = getFrameCount();
        for (int i = 0; i < count; i++) {
            FrameEdit frame = collageLayout.getFrame(i);
            Source source = frame.getSource();
            if (source != null && source.getContentType() == Source.TypeOfVideo) {
                frame.getOrder();
                videoFrames.add(frame);
            }
        }
        if (videoFrames.size() >= 2) {
            Collections.sort(videoFrames, frameOrderComparator);
        }
        for (FrameEdit frame : videoFrames) {
            list.add(frame.getSource());
        }
    }

    /**
     * Text buffer edited by the key listener and read by getInputText. setInputText replaces its
     * content.
     */
    SpannableStringBuilder mText;

    CollageViewInputConnection basicInputConnection;

    private CollageViewInputConnection maekInputConnection() {
        // Created once and reused, so a listener set through setTextChangedListener survives later
        // onCreateInputConnection calls.
        if (basicInputConnection == null) {
            basicInputConnection = new CollageViewInputConnection(this, true);
        }

        return basicInputConnection;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks the keyboard for plain text input with a Done action.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

        return maekInputConnection();
    }

    public void setTextChangedListener(TextWatcher t) {
        maekInputConnection().setListener(t);
    }

    public String getInputText() {
        return mText.toString();
    }

    public void setInputText(String text) {
        // Null gives an empty buffer. Otherwise the text is copied and the cursor is placed at its
        // end.
        mText.clear();
        if (text == null) {
            mText.append("");
        } else {
            mText.append(text.subSequence(0, text.length()));
            Selection.setSelection(mText, text.length());
        }
    }

    private class AssetTextWatcher implements TextWatcher {
        private TextLayer textLayer;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Writes the whole buffer into the bound text layer after each change. Changes with no
            // layer bound are ignored.
            if (textLayer != null) {
                Log.d(LOG_TAG, "afterTextChanged s=" + s.toString() + ",");
                textLayer.setText(s.toString());
            }
        }

        public void setTextLayer(TextLayer t) {
            textLayer = t;
        }
    }

    public void setFaceModule(String uuid) {
        // Null clears the module. The current module's uuid leaves things unchanged. An unknown
        // uuid clears the module. A module that is not a face detection provider leaves the
        // current one in place.
        if (uuid == null) {
            FaceInfo.setFaceModule(null);
            return;
        }
        nexFaceDetectionProvider module = FaceInfo.getFaceModule();
        if (module != null && module.uuid().compareTo(uuid) == 0) {
            return;
        }
        Object ext = nexExternalModuleManager.getInstance().getModule(uuid);
        if (ext == null) {
            FaceInfo.setFaceModule(null);
            return;
        }
        if (nexFaceDetectionProvider.class.isInstance(ext)) {
            module = (nexFaceDetectionProvider) ext;
            FaceInfo.setFaceModule(module);
        }

    }

    public void seek(int msec) {
        // Passes the time straight to the editor, with no check of start or play state.
        mEditor.seek(msec);
    }
}
