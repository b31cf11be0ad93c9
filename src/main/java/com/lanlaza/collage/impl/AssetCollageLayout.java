/*
 * Fits a collage template, chosen from an asset's set, onto an editing project and lets the user
 * place, move, scale and rotate media in its draw areas. reloadCollage and the private list-based
 * reloadCollage pick the variant whose source count is nearest the number of clips and apply it to
 * the project. They then rebuild mapFrame and assetTexts, giving each draw area back the Source
 * its bound clip came from. Touches go through onTouch: a down hit-tests via setFocus, a drag past
 * touch slop moves the focused frame, and two fingers scale and rotate it, with results reported
 * through notify. updateView pushes a changed template aspect ratio to the engine once per change.
 * setFocus, getFrame(float, float) and onTouch dereference mCurCollage, so a template must have
 * been applied before they run.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.collage.AssetCollageManager;
import com.lanlaza.collage.CollageLayout;
import com.lanlaza.collage.CollageView;
import com.lanlaza.collage.Config;
import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.Source;
import com.lanlaza.collage.utils.LayerDrawUtils;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.kminternal.nexvideoeditor.NexThemeView;
import com.lanlaza.nexeditorsdk.exception.ExpiredTimeException;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexCollageInfo;
import com.lanlaza.nexeditorsdk.nexCollageInfoDraw;
import com.lanlaza.nexeditorsdk.nexCollageInfoTitle;
import com.lanlaza.nexeditorsdk.nexCollageManager;
import com.lanlaza.nexeditorsdk.nexProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetCollageLayout extends CollageLayout {
    private static final String LOG_TAG = "AssetCollageLayout";
    /**
     * Colour of the solid placeholder clip that is put in the project whenever it would otherwise
     * hold no clips, so a template can still be applied to an empty collage.
     */
    public static final int blankColor = 0x80d3d3d3;
    String assetId;
    /**
     * Project the template is applied to; its clip count decides which variant is chosen, and both
     * constructors hand it to the engine.
     */
    nexProject project = new nexProject();
    /**
     * All template variants for the current asset id; getCollage chooses among them by source
     * count.
     */
    List<nexCollageManager.Collage> collages;
    /**
     * Smallest and largest source count among the variants, recomputed on every
     * reloadCollage(String); maxFrameCount caps addSource(Source). The start values hold only
     * until the first reload, which both constructors perform.
     */
    int minFrameCount = 0;
    int maxFrameCount = 9;
    /**
     * Draw areas of the applied template keyed by collage info id. The map is rebuilt from scratch
     * after every successful application, so AssetFrame references kept elsewhere no longer belong
     * to it afterwards.
     */
    Map<String, AssetFrame> mapFrame = new HashMap<>();
    /**
     * Title areas of the applied template, rebuilt together with mapFrame; setFocus looks up hits
     * here by identity.
     */
    List<AssetText> assetTexts = new ArrayList<>();
    /**
     * Template currently applied to project; null when no variant was found, in which case the
     * ratio and time getters return 0.
     */
    nexCollageManager.Collage mCurCollage;
    AssetText focusTitle = null;
    AssetFrame focusFrame = null;
    private nexCollageManager mKmCollageManager;
    /**
     * Raised when the applied template's ratio mode differs from lastScreenRatioMode; updateView
     * consumes it to reconfigure the engine once. It starts true so the first updateView always
     * sets the screen up.
     */
    private boolean changeScreenRatio = true;
    private int lastScreenRatioMode = 0;
    /**
     * Gesture state: Hit after a down on a frame, Move once the finger passes touch slop, Zoom
     * while two pointers are down on a focused frame, None otherwise.
     */
    private TouchMode touchMode = TouchMode.None;
    /**
     * Finger spacing at pinch start and at the latest move; the pinch scale is newDist * baseScale
     * / oldDist.
     */
    private float oldDist = 1f;
    private float newDist = 1f;
    /**
     * Position at the previous move event, so each move applies only the step since then.
     */
    private float baseX;
    private float baseY;
    /**
     * Position of the first finger at ACTION_DOWN, used to measure the distance against touch
     * slop.
     */
    private float downX;
    private float downY;
    /**
     * Scale and rotation of the focused frame captured when the pinch starts; pinch results are
     * relative to these.
     */
    private float baseScale = 1.0f;
    private float baseOrient = 0;
    /**
     * Angle in degrees from the view centre to the first pointer at pinch start and at the latest
     * move; their difference is the rotation applied.
     */
    private double oldDegree;
    private double newDegree;

    /**
     * reloadCollage runs before setProject, so the engine receives a project that already holds
     * the placeholder clip and, if a variant was found, an applied template.
     */
    public AssetCollageLayout(Config config, String assetId, OnNotifyCollageLayoutListener listener) {
        super(kStyle_nexAsset, config, 1, 1, listener);
        Log.d(LOG_TAG,"AssetCollageLayout() assetId="+assetId);
        reloadCollage(assetId);
        getNexEngine().setProject(project);
    }

    /**
     * Only the saved asset id is used; mapFrame is still empty here, so the layout starts from the
     * placeholder like a new one.
     */
    public AssetCollageLayout(SaveDataFormat loadData, OnNotifyCollageLayoutListener listener) {
        super(kStyle_nexAsset, Config.getInstance(), 1, 1, listener);
        Log.d(LOG_TAG,"AssetCollageLayout() saved");
        reloadCollage(loadData.collageLayoutOf.assetId);
        getNexEngine().setProject(project);
    }

    /**
     * Switches to another asset's template set while keeping sources already placed. The Sources
     * of current frames are remembered by their bound clips, the variants are reloaded, min and
     * max counts recomputed, and the closest variant applied again.
     */
    public void reloadCollage(String assetId)  {
        Log.d(LOG_TAG,"reloadCollage() assetId="+assetId);
        Map<nexClip, Source> mapInstance;
        mapInstance = new HashMap<>();
        // Remembers which Source each bound clip came from, so a frame whose info binds the same
        // clip after re-application gets its Source back.
        for (AssetFrame frame : mapFrame.values()) {
            nexClip clip = (nexClip) ((nexCollageInfoDraw)frame.info).getBindSource();
            if (clip != null) {
                mapInstance.put(clip, frame.getSource());
            }
        }
        mapFrame.clear();
        mKmCollageManager = nexCollageManager.getCollageManager(KineMasterSingleTon.getApplicationInstance().getApplicationContext(),KineMasterSingleTon.getApplicationInstance().getApplicationContext());
        mKmCollageManager.loadCollage();
        this.assetId = assetId;
        collages = mKmCollageManager.getCollages(assetId);
        // Starting min at 100 and max at 0 lets the first variant set both; with counts 2, 4 and 6
        // the result is min 2 and max 6, and with no variants they stay 100 and 0.
        int min = 100;
        int max = 0;
        for (nexCollageManager.Collage collage : collages) {
            int n = collage.getSourceCount();
            if (min > n) {
                min = n;
            }
            if (max < n) {
                max = n;
            }
        }
        minFrameCount = min;
        maxFrameCount = max;

        // With no remembered sources the project is reset to a single placeholder; otherwise the
        // existing clips are kept as they are.
        if (mapInstance.size() == 0) {
            project.allClear(true);
            project.add(nexClip.getSolidClip(blankColor));
        }
        assetTexts.clear();
        if (project.getTotalClipCount(true) > 0) {
            // The variant is chosen by the number of remembered sources, not by clip count; with
            // none the count is 0, so the variant nearest zero sources is taken.
            mCurCollage = getCollage(mapInstance.size());
            if (mCurCollage != null) {
                try {
                    // Applying has to come first, because the loop below reads each draw info's
                    // bound clip, and that clip is the only link back to a remembered Source.
                    mCurCollage.applyCollage2Project(project, getNexEngine(), mCurCollage.getDuration(), KineMasterSingleTon.getApplicationInstance().getApplicationContext());
                    for (nexCollageInfo info : mCurCollage.getCollageInfos()) {
                        if (info instanceof nexCollageInfoDraw) {
                            // A draw info whose bound clip was remembered gets that Source; one
                            // with no bound clip, or a clip not in the map such as the
                            // placeholder, becomes an empty frame.
                            nexClip key = (nexClip) ((nexCollageInfoDraw) info).getBindSource();
                            if (key != null) {
                                Source source = mapInstance.get(key);
                                if (source != null) {
                                    mapFrame.put(info.getId(), new AssetFrame(info, source, viewWidth, viewHeight));
                                } else {
                                    mapFrame.put(info.getId(), new AssetFrame(info, viewWidth, viewHeight));
                                }
                            } else {
                                mapFrame.put(info.getId(), new AssetFrame(info, viewWidth, viewHeight));
                            }
                        } else if (info instanceof nexCollageInfoTitle) {
                            assetTexts.add(new AssetText((nexCollageInfoTitle) info));
                        }
                    }
                    // Only a change of ratio mode raises changeScreenRatio, so switching between
                    // variants with the same mode does not reconfigure the engine.
                    if (lastScreenRatioMode != mCurCollage.getRatioMode()) {
                        lastScreenRatioMode = mCurCollage.getRatioMode();
                        changeScreenRatio = true;
                    }
                } catch (ExpiredTimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first variant whose source count equals size, otherwise the one nearest to it,
     * keeping the earlier one on ties because only a strictly smaller distance replaces it. With
     * counts 2, 4, 6 and size 5 the result is 4, since 6 only ties; size 9 gives 6. Returns null
     * for a null or empty list.
     */
    private nexCollageManager.Collage getCollage(int size)  {
        nexCollageManager.Collage find = null;
        if (collages == null) {
            return find;
        }
        if (collages.size() == 0) {
            return find;
        }
        for (nexCollageManager.Collage collage : collages) {
            int n = collage.getSourceCount();
            if (n == size) {
                return collage;
            }
            if (find == null) {
                find = collage;
            } else if (Math.abs(find.getSourceCount()-size) > Math.abs(n-size)) {
                find = collage;
            }
        }
        return find;
    }

    @Override
    public int OnLayerRenderer(LayerRenderer layer) {
        if (touchMode != TouchMode.None && focusFrame != null) {
            LayerDrawUtils.getInstance().drawStrokeLine(layer, focusFrame.info.getPositions(), NexEditor.getLayerWidth(), NexEditor.getLayerHeight(), true, true,0xFF00FF00);
            return 1;
        } else if (focusedElement == 0x00100000 && focusTitle != null) {
            LayerDrawUtils.getInstance().drawStrokeLine(layer, ((nexCollageInfo)focusTitle.titleInfo).getPositions(), NexEditor.getLayerWidth(), NexEditor.getLayerHeight(), true, true,0xFF00FF00);
        }
        return 0;
    }

    @Override
    public void onDrawThumbnail(Canvas canvas, boolean isFocus) {
        if (assetId != null) {
            AssetCollageManager.AssetCollage asset = AssetCollageManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getAssetCollage(assetId);
            if (asset != null) {
                Bitmap bm = asset.icon();
                if (bm != null) {
                    canvas.drawBitmap(bm, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            }
        }
    }

    @Override
    public void clear() {
        Log.d(LOG_TAG,"clear() focusFrame=null");
        focusFrame = null;
        focusedFrameId = 0;
        focusedElement = 0;
    }


    @Override
    public void loadData(SaveDataFormat loadData) {
        Log.d(LOG_TAG,"loadData() SaveDataFormat="+loadData.collageLayoutOf.style);
        if (loadData.collageLayoutOf.style == kStyle_nexAsset) {
            reloadCollage(assetId = loadData.collageLayoutOf.assetId);
        }
    }

    @Override
    public void loadLayout(LayoutFormat format) {
        Log.d(LOG_TAG,"loadData() SaveDataFormat="+format.style);
        if (format.style == kStyle_nexAsset) {
            // The same asset id leaves the current template and frames untouched. assetId must be
            // non-null here, as compareTo is called on it.
            if (assetId.compareTo(format.assetId) != 0) {
                reloadCollage(format.assetId);
            }
        }
    }

    @Override
    public SaveDataFormat.CollageLayoutOf getSaveData() {
        SaveDataFormat.CollageLayoutOf ret = new SaveDataFormat.CollageLayoutOf();
        ret.assetId = assetId;
        // Stores the applied template's source count, which can differ from the number of frames
        // that actually hold a Source.
        ret.sourceCount = mCurCollage.getSourceCount();
        ret.style = kStyle_nexAsset;
        return ret;
    }

    @Override
    public void saveLayout(LayoutFormat format) {
        format.assetId = assetId;
        if (mCurCollage != null) {
            // The variant id is written only when a template is applied; otherwise itemId keeps
            // whatever format already had.
            format.itemId = mCurCollage.id();
        }
        format.style = kStyle_nexAsset;
    }

    @Override
    public void changeConfig(Config config) {

    }

    @Override
    public int[] getSupportedAspectRatio() {
        // A single ratio value, 0, is reported; the real ratio comes from the template through
        // getAspectRatio.
        return new int[] { 0 };
    }

    @Override
    public boolean addSource(long frameId, Source source) {
        boolean ret = false;
        AssetFrame frame = (AssetFrame) getFrame(frameId);
        if (frame != null) {
            frame.setSource(source);
            nexClip clip = nexClip.getSupportedClip(source.getPath());
            ((nexCollageInfoDraw)frame.info).changeSource(clip);
            ret = true;
        }
        return ret;
    }

    /**
     * Rebuilds the project and template after sources are removed (remove true) or added (remove
     * false). Removal takes the clips of frames whose Source is listed out of the project and
     * remembers the rest; adding remembers every current frame and adds a clip for each new Source
     * whose path getSupportedClip accepts. The variant is then chosen by the resulting clip count.
     */
    private void reloadCollage(List<Source> sources, boolean remove) {
        Log.d(LOG_TAG,"reloadCollage() sources cout("+sources.size()+") remove="+remove);
        Map<nexClip, Source> mapSource = new HashMap<>();
        for (AssetFrame frame : mapFrame.values()) {
            nexClip clip = (nexClip) ((nexCollageInfoDraw)frame.info).getBindSource();
            if (remove) {
                if (sources.contains(frame.getSource())) {
                    project.remove(clip);
                } else {
                    if (clip != null) {
                        mapSource.put(clip, frame.getSource());
                    }
                }
            } else {
                if (clip != null) {
                    mapSource.put(clip, frame.getSource());
                }
            }
        }
        if (!remove) {
            for (Source source : sources) {
                nexClip clip = nexClip.getSupportedClip(source.getPath());
                if (clip != null) {
                    project.add(clip);
                    mapSource.put(clip, source);
                }
            }
        }
        // An empty project gets the placeholder, and n is set to 1 to match; removing the only
        // source therefore picks the variant nearest one source.
        int n = project.getTotalClipCount(true);
        if (n == 0) {
            project.add(nexClip.getSolidClip(blankColor));
            n = 1;
        }
        mCurCollage = getCollage(n);
        if (mCurCollage != null) {
            try {
                mCurCollage.applyCollage2Project(project, getNexEngine(), mCurCollage.getDuration(), KineMasterSingleTon.getApplicationInstance().getApplicationContext());

                // Frames and titles are cleared only after a successful apply, so when applying
                // throws the previous frames remain.
                assetTexts.clear();
                mapFrame.clear();
                for (nexCollageInfo info : mCurCollage.getCollageInfos()) {
                    if (info instanceof nexCollageInfoDraw) {
                        nexClip key = (nexClip) ((nexCollageInfoDraw) info).getBindSource();
                        if (key != null) {
                            Source source = mapSource.get(key);
                            if (source != null) {
                                mapFrame.put(info.getId(), new AssetFrame(info, source, viewWidth, viewHeight));
                            } else {
                                mapFrame.put(info.getId(), new AssetFrame(info, viewWidth, viewHeight));
                            }
                        } else {
                            mapFrame.put(info.getId(), new AssetFrame(info, viewWidth, viewHeight));
                        }
                    } else if (info instanceof nexCollageInfoTitle) {
                        assetTexts.add(new AssetText((nexCollageInfoTitle) info));
                    }
                }
                if (lastScreenRatioMode != mCurCollage.getRatioMode()) {
                    lastScreenRatioMode = mCurCollage.getRatioMode();
                    changeScreenRatio = true;
                }
            } catch (ExpiredTimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long addSource(Source source) {
        // The placeholder at index 0 is removed first, so it neither counts against maxFrameCount
        // nor remains as a frame. With maxFrameCount 6 and six clips the call returns 0; otherwise
        // it returns the id of the frame now holding the Source, or 0 if none does.
        if (project.getTotalClipCount(true) > 0 && project.getClip(0,true).isSolid()) {
            project.remove(project.getClip(0,true));
        }
        if (project.getTotalClipCount(true) >= maxFrameCount) {
            return 0;
        }
        List<Source> sources = new ArrayList<>();
        sources.add(source);
        reloadCollage(sources, false);
        AssetFrame frame = (AssetFrame) getFrameBySource(source);
        long id = 0;
        if (frame != null) {
            id = frame.getId();
        }
        Log.d(LOG_TAG,"addSource() id="+id);
        return id;
    }

    @Override
    public int addSource(List<Source> sources) {
        // Same placeholder removal as the single-source version. The batch is refused when
        // existing clips plus new sources exceed 9, e.g. 7 plus 3; the result is 0 in every case.
        if (project.getTotalClipCount(true) > 0 && project.getClip(0,true).isSolid()) {
            project.remove(project.getClip(0,true));
        }
        if (project.getTotalClipCount(true) + sources.size() > 9) {
            return 0;
        }
        reloadCollage(sources, false);
        return 0;
    }

    @Override
    public int removeSource(Source source) {
        List<Source> sources = new ArrayList<>();
        sources.add(source);
        reloadCollage(sources, true);
        return 0;
    }

    @Override
    public AssetFrame getFocusedFrame() {
        return focusFrame;
    }

    @Override
    public int getFrameCount() {
        return mapFrame.size();
    }

    @Override
    public boolean changeStyleLayout(CollageLayout layout) {

        boolean ret = false;
        if (layout.getStyle() != kStyle_nexAsset) {
            int n = layout.getFrameCount();
            project.allClear(true);
            Map<nexClip, Source> mapSource = new HashMap<>();
            for (int i = 0; i < n; i++) {
                FrameEdit frame = layout.getFrame(i);
                if (frame != null && frame.getSource() != null) {
                    Source source = frame.getSource();
                    nexClip clip = nexClip.getSupportedClip(source.getPath());
                    if (clip != null) {
                        project.add(clip);
                        mapSource.put(clip, source);
                    }
                }
            }

            mCurCollage = getCollage(project.getTotalClipCount(true));
            if (mCurCollage != null) {
                try {
                    mCurCollage.applyCollage2Project(project, getNexEngine(), mCurCollage.getDuration(), KineMasterSingleTon.getApplicationInstance().getApplicationContext());
                    mapFrame.clear();
                    for (nexCollageInfo info : mCurCollage.getCollageInfos()) {
                        if (info instanceof nexCollageInfoDraw) {
                            nexClip key = (nexClip) ((nexCollageInfoDraw) info).getBindSource();
                            if (key != null) {
                                Source source = mapSource.get(key);
                                if (source != null) {
                                    mapFrame.put(info.getId(), new AssetFrame(info, source, viewWidth ,viewHeight));
                                } else {
                                    mapFrame.put(info.getId(), new AssetFrame(info, viewWidth, viewHeight));
                                }
                            } else {
                                mapFrame.put(info.getId(), new AssetFrame(info,viewWidth,  viewHeight));
                            }
                        }
                    }
                    ret = true;

                } catch (ExpiredTimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public void getSources(List<Source> sources) {
        for (AssetFrame frame : mapFrame.values()) {
            if (frame.getSource() != null) {
                sources.add(frame.getSource());
            }
        }
    }

    @Override
    public void drawScaleUp(Canvas canvas) {

    }

    @Override
    public void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener listener) {
        this.notify = listener;
    }

    @Override
    public void updateView(CollageView view) {
        Log.d(LOG_TAG,"updateView");

        if (mCurCollage != null) {

            if (getNexEngine() != null && changeScreenRatio) {
                nexApplicationConfig.setAspectMode(lastScreenRatioMode);
                NexEditor.setLayerScreen(nexApplicationConfig.getAspectProfile().getWidth(),nexApplicationConfig.getAspectProfile().getHeight(),nexApplicationConfig.getOverlayCoordinateMode());
                NexThemeView.setAspectRatio(nexApplicationConfig.getAspectRatio());
                changeScreenRatio = false;
                if (view != null) {
                    view.requestLayout();
                }
            }
            if (view != null) {
                view.seek(mCurCollage.getEditTime());
            }

        }

    }

    @Override
    public float getAspectRatio() {

        return mCurCollage == null ? 0 : mCurCollage.getRatio();
    }

    @Override
    public int editableUpdateTime() {
        return mCurCollage == null ? 0 : mCurCollage.getEditTime();
    }

    @Override
    public int totalPlayTime() {
        // A static collage reports 0 play time; any other type reports the template duration.
        return mCurCollage == null ? 0 : mCurCollage.getType() == nexCollageManager.CollageType.StaticCollage ? 0 : mCurCollage.getDuration();
    }

    @Override
    public int setFocus(float viewWidth, float viewHeight, float touchX, float touchY, float deltaLimit) {
        nexCollageInfo info = mCurCollage.getCollageInfos(touchX/viewWidth, touchY/viewHeight);
        if (info != null) {
            if (info instanceof nexCollageInfoDraw) {
                AssetFrame frame = mapFrame.get(info.getId());
                if (frame != null) {
                    focusedFrameId = frame.getId();
                    focusedElement = 1;
                    focusFrame = frame;
                    Log.d(LOG_TAG,"setFocus focusedFrameId="+focusedFrameId);
                    return 1;
                }
            } else if (info instanceof nexCollageInfoTitle) {
                Log.d(LOG_TAG,"AssetText hit");
                for (AssetText text : assetTexts) {
                    if (text.titleInfo == info) {
                        Log.d(LOG_TAG,"AssetText get Title");
                        focusTitle = text;
                        focusedElement = 0x00100000;
                        return focusedElement;
                    }
                }
                // A title hit with no matching AssetText clears the title focus and falls through
                // to the miss path.
                focusTitle = null;
            }
        }

        Log.d(LOG_TAG,"setFocus() focusFrame=null");
        focusFrame = null;
        return 0;
    }

    @Override
    public int setFocus(long id) {
        for (AssetFrame frame : mapFrame.values()) {
            if (frame.getId() == id) {
                focusedFrameId = frame.getId();
                focusedElement = 1;
                focusFrame = frame;
                return focusedElement;
            }
        }
        Log.d(LOG_TAG,"setFocus(long) focusFrame=null");
        focusFrame = null;
        return 0;
    }

    @Override
    public AssetFrame getFrame(long frameId) {
        AssetFrame find = null;
        for (AssetFrame frame : mapFrame.values()) {
            if (frame.getId() == frameId) {
                find = frame;
                break;
            }
        }
        return find;
    }

    @Override
    public AssetFrame getFrame(float touchX, float touchY) {
        // Uses the view size stored by setViewSize, not a size passed by the caller; touchX is a
        // float, so the division keeps fractions even though viewWidth is an int.
        nexCollageInfo info = mCurCollage.getCollageInfos(touchX / viewWidth , touchY / viewHeight);
        if (info == null) {
            return null;
        }
        return info instanceof nexCollageInfoDraw ? mapFrame.get(info.getId()) : null;
    }

    @Override
    public AssetFrame getFrame(int index) {
        // The index follows HashMap iteration order, not template order, and it stays stable only
        // while mapFrame is left unchanged.
        if (mapFrame.values().size() <= index) {
            return null;
        }
        int i = 0;
        for (AssetFrame frame : mapFrame.values()) {
            if (i == index) {
                return frame;
            }
            i++;
        }
        return null;
    }

    @Override
    public void setViewSize(int layerWidth, int layerHeight, int viewWidth, int viewHeight, float density) {
        // Only the new size is kept; the layer size and density are ignored.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    @Override
    public AssetFrame getFrameBySource(Source source) {
        AssetFrame find = null;
        for (AssetFrame frame : mapFrame.values()) {
            // Matches by reference, so an equal but distinct Source object is not found.
            if (frame.getSource() == source) {
                find = frame;
                break;
            }
        }
        return find;
    }

    /**
     * Straight-line distance between the first two pointers, e.g. offsets 3 and 4 give 5; the
     * event must hold at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Move reports code 2 with the frame's translation; Zoom reports code 3 with rotation, scale
     * and translation; any other mode reports nothing.
     */
    void notifyEvent(TouchMode mode) {
        if (notify == null) {
            return;
        }
        if (mode == TouchMode.Move) {
             if (focusFrame != null) {
                 notify.onChangedState(focusFrame.getId(), 2, focusFrame.getTranslateX(), focusFrame.getTranslateY(), 0, 0, null);
             }
        } else if (mode == TouchMode.Zoom) {
            if (focusFrame != null) {
                notify.onChangedState(focusFrame.getId(), 3, focusFrame.getRotate(), focusFrame.getScaleX(), focusFrame.getTranslateX(),focusFrame.getTranslateY(), null );
            }
        }
    }

    @Override
    public void setFrameEditMode(boolean enable) {
        // Enabling needs focusFrame to be set, since its id is read, and starts in Hit so that a
        // drag can move the frame. Disabling drops frame focus and any gesture.
        if (enable) {
            focusedFrameId = focusFrame.getId();
            touchMode = TouchMode.Hit;
        } else {
            focusedFrameId = 0;
            Log.d(LOG_TAG,"setFrameEditMode(long) focusFrame=null");
            focusFrame = null;
            touchMode = TouchMode.None;
        }
        super.setFrameEditMode(enable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int pointerCnt = event.getPointerCount();
        int action = event.getAction();
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        final int action_code = action & MotionEvent.ACTION_MASK;
        float currentX = event.getX();
        float currentY = event.getY();

        switch (action_code) {
            case MotionEvent.ACTION_DOWN :
                downX = currentX;
                downY = currentY;
                // The focus id from before the hit-test, compared afterwards to detect a change.
                long before = focusedFrameId;
                nexCollageManager.CollageType collageType = mCurCollage.getType();
                boolean staticCollage = collageType == nexCollageManager.CollageType.StaticCollage;
                int hit = setFocus(v.getWidth(), v.getHeight(), currentX, currentY, 20);

                if (hit == 1) {
                    Log.d(LOG_TAG,"Hit...id="+before);
                    touchMode = TouchMode.Hit;
                    // Code 6 is sent only when focus moves to a different frame, together with the
                    // frame's position rectangle.
                    if (before != focusedFrameId) {
                        if (notify != null) {
                            Log.d(LOG_TAG,"kAction_FocusChanged focusedFrameId="+focusedFrameId);
                            RectF rcPos = focusFrame.getPosition();
                            notify.onChangedState(focusedFrameId, 6, focusFrame.getRotate(), focusFrame.getScaleX(), focusFrame.getTranslateX(), focusFrame.getTranslateY(), rcPos);
                        }
                    }
                } else if (hit == 0x00100000) {
                    Log.d(LOG_TAG,"set Text");
                    touchMode = TouchMode.None;
                    if (notify != null) {
                        RectF rc = ((nexCollageInfo)focusTitle.titleInfo).getRectangle();
                        notify.onChangedState(0, CollageView.kAction_Title_Effect,rc.left, rc.top, rc.right, rc.bottom, focusTitle );
                    }
                } else {
                    Log.d(LOG_TAG,"None...");
                    touchMode = TouchMode.None;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(LOG_TAG,"ACTION_POINTER_DOWN ="+event.getPointerCount());
                // A pinch starts only with exactly two pointers, a focused frame and no title
                // focus. Both distances start equal, so the first scale equals baseScale. The
                // angle is measured from the view centre to pointer 0, and setRotate(1, …) is
                // called here while moves call setRotate(0, …).
                if (focusedElement != 0x00100000) {
                    if (pointerCnt == 2 && focusFrame != null) {
                        Log.d(LOG_TAG,"TouchMode.Zoom");
                        touchMode = TouchMode.Zoom;
                        newDist = spacing(event);
                        oldDist = spacing(event);
                        baseScale = focusFrame.getScaleX();
                        baseOrient = focusFrame.getRotate();
                        int centerX = viewWidth/2;
                        int centerY = viewHeight/2;
                        oldDegree = Math.atan2(event.getY()-centerY,event.getX()-centerX) * 180/Math.PI;
                        newDegree = oldDegree;
                        focusFrame.setRotate(1,(int)focusFrame.getRotate());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The finished gesture is reported, then the mode returns to Hit so the next drag
                // moves the focused frame again; Hit itself reports nothing.
                if (touchMode != TouchMode.None) {
                    notifyEvent(touchMode);
                    touchMode = TouchMode.Hit;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Commits the final rotation without wrapping, e.g. base 30 and angle change 45
                // give 75, then reports it as a Zoom.
                if (focusedElement != 0x00100000) {
                    if (focusFrame != null) {
                        focusFrame.setRotate(baseOrient+(float)(newDegree-oldDegree));
                        notifyEvent(TouchMode.Zoom);
                    }
                    touchMode = TouchMode.Hit;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.Move) {
                    // Delta is previous minus current, so a finger moving right by 10 px gives
                    // deltaX -10; setTranslate also receives the view's measured size.
                    float deltaX = baseX - currentX;
                    float deltaY = baseY - currentY;
                    Log.d(LOG_TAG,"move X="+deltaX+", Y="+deltaY);
                    if (focusFrame != null) {
                        focusFrame.setTranslate(deltaX, deltaY, v.getMeasuredWidth(), v.getMeasuredHeight());
                    }
                    baseX = currentX;
                    baseY = currentY;
                } else if (touchMode == TouchMode.Hit) {
                    int dx = (int)(downX - currentX);
                    int dy = (int)(downY - currentY);
                    int abs_dx = Math.abs(dx);
                    int abs_dy = Math.abs(dy);
                    // Switches to Move once either axis passes touch slop, e.g. slop 8 and a 10 px
                    // horizontal drag; the base is reset here so the first move step starts from
                    // this point.
                    if (abs_dx >= config.view.touchSlop || abs_dy >= config.view.touchSlop) {
                        touchMode = TouchMode.Move;
                        baseX = currentX;
                        baseY = currentY;
                    }
                } else if (touchMode == TouchMode.Zoom && pointerCnt == 2 && focusFrame != null) {
                    newDist = spacing(event);
                    // The scale is capped only from above: oldDist 200, newDist 300 and baseScale
                    // 1.2 give 1.8, which is cut to 1.5.
                    float scale = newDist*baseScale/oldDist;
                    if (scale > 1.5f) {
                        scale = 1.5f;
                    }
                    if (focusFrame != null) {
                        focusFrame.setScale(scale, scale);
                    }
                    int centerX = viewWidth/2;
                    int centerY = viewHeight/2;
                    newDegree = Math.atan2(event.getY()-centerY,event.getX()-centerX) * 180/Math.PI;
                    float ratate = (baseOrient+(float) (newDegree - oldDegree)) ;
                    // Wraps the angle into the 0 to 360 range for small negatives and overshoots:
                    // base 350 plus 20 gives 10, and base 10 minus 30 gives 340.
                    ratate =  ((ratate < 0) ? 360.0f+ratate : ratate)%360.0f;
                    Log.d("collage","ratate="+ratate);
                    if (focusFrame != null) {
                        focusFrame.setRotate(0, (int)ratate);
                    }
                }
                break;
        }
        return true;
    }

}
