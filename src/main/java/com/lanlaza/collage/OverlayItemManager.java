/*
 * Keeps the shared list of overlay items (text layers, preset stickers and user image stickers)
 * placed over an editor layer. It edits them from touch input and draws them both through the
 * editor's layer renderer and onto plain Canvas previews. Callers reach one instance through
 * getInstance and hand it a list with setOverlayItems; touch handling, the create and focus
 * methods and the save and load methods then all read and change that list and the current
 * selection. List changes are made under m_overlayRenderLock, the lock the render pass holds, and
 * each change sets a dirty flag that drawCurrentOverlaysThumbnail uses to rebuild its cached
 * bitmap.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanlaza.collage.impl.FrameCollageLayout;
import com.lanlaza.collage.impl.FreeFrame;
import com.lanlaza.collage.impl.OverlayText;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.nexeditorsdk.nexOverlayImage;
import com.lanlaza.nexeditorsdk.nexOverlayItem;
import com.lanlaza.nexeditorsdk.nexOverlayPreset;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OverlayItemManager
{
    /**
     * Prefix for ids of user image stickers. createUserSticker appends a running number, and
     * saveData and saveLayout keep the file path only for ids that start with it, because those
     * images are not in the preset.
     */
    private static final String USER_Sticker_tag = "usrSticker";
    private static final String LOG_TAG = "OverlayManager";

    /**
     * Every item built in this class receives 0 and this value as its two timing arguments.
     */
    private static final int maxDuration = 45000;   // 45 sec

    /**
     * Type filter bits: text, sticker and user image are single bits, so kOverlayType_All (0x07)
     * is their OR, while kOverlayType_OverlayFrame (0x08) lies outside All. filterFlags holds one
     * of these, and OnLayerRenderer returns it.
     */
    public static final int kOverlayType_Text = 0x01;
    public static final int kOverlayType_Sticker = 0x02;
    public static final int kOverlayType_UserImage = 0x04;
    public static final int kOverlayType_All = 0x07;
    public static final int kOverlayType_OverlayFrame = 0x08;
    /**
     * Keys under which the icon setters record resources in externalResourceIds; getIconResourceID
     * returns 0 for a key never set. These are not the hit positions: the rotate, scale and delete
     * setters pass 2, 4 and 1 to nexOverlayItem, the same values onTouch reads from
     * getHitInPosition.
     */
    public static final int kIcon_OutLineRotate       = 0x01;
    public static final int kIcon_OutLineScale        = 0x02;
    public static final int kIcon_OutLineDelete       = 0x03;
    public static final int kIcon_SplitStart          = 0x04;
    public static final int kIcon_Hand                = 0x05;

    public static final int kIcon_USER_Start        = 1000;

    /**
     * Called directly from onTouch, setFocus and the create methods. change is a code: 0 scale, 1
     * rotate, 2 move, 4 delete, 6 selection changed, 7 created. The four parameters carry
     * rotation, scale or position depending on the code, and unused ones are 0.
     */
    public interface OnOverlayItemStateChangeListener {
        void onOverlayItemStateChanged(int overlayItemId, int filter, int change, float parameter1, float parameter2, float parameter3, float parameter4);
    }

    /**
     * Singleton set by the first getInstance(Context) call; getInstance() returns null until then.
     */
    static OverlayItemManager inst = null;

    /**
     * Caller-owned list adopted by setOverlayItems, and null until then; most methods return early
     * while it is null. addOverlay keeps it sorted by start time with the latest first, while
     * getOverlayHitPoint moves a hit item to the end, and the end of the list is tested first for
     * touches.
     */
    private List<nexOverlayItem> mOverlayItems;
    private List<nexOverlayItem> m_externalView_overlayItems = null;
    /**
     * Items for which onRenderAwake has run and onRenderAsleep has not yet. OnLayerRenderer uses
     * it to call each hook once per entry into, and exit from, the item's time window.
     */
    private Set<nexOverlayItem> mActiveRenderLayers = new HashSet<nexOverlayItem>();
    /**
     * Scratch list refilled on each render pass with the items visible at the renderer time, then
     * sorted by z order.
     */
    private List<nexOverlayItem> mRenderInCurrentPass = new ArrayList<>();

    /**
     * Replaced in the constructor by the device's scaled touch slop. This is the drag distance in
     * pixels, on either axis, that turns a HIT press into a MOVE.
     */
    private int touchSlop = 10;
    private boolean captureMode;
    /**
     * Time set by setCurrentTime and copied into the touch-down point; getOverlayHitPoint tests it
     * against each item's start and end time.
     */
    private int cts;
    /**
     * Snapshot of the touch-down: time, view coordinates and view size. The hit test fills in the
     * hit item id and hit position, and ROTATE stores the starting rotation in mRotate, so later
     * move events measure from this point.
     */
    nexOverlayItem.HitPoint mPosition = new nexOverlayItem.HitPoint();
    private double mScaleAtTouchDown;

    /**
     * Dirty flag set by every change to items or frame. drawCurrentOverlaysThumbnail clears it and
     * redraws its cached bitmap when it is set.
     */
    private boolean updateOverlays;
    private OverlayFrame overlayFrame;
    /**
     * Item with the outline shown and the target of touch edits; filterFlags is set to match its
     * type when it is chosen.
     */
    private nexOverlayItem selectedItem;
    private boolean isEditMode;
    private OnOverlayItemStateChangeListener listener;
    /**
     * Sorts ascending by z order, so OnLayerRenderer renders lower values first and higher ones
     * over them. The difference is turned into -1, 0 or 1.
     */
    private static Comparator<nexOverlayItem> layerZOrderComparator = new Comparator<nexOverlayItem>() {
        @Override
        public int compare(nexOverlayItem lhs, nexOverlayItem rhs) {
            int diff = lhs.getZOrder()-rhs.getZOrder();
            if(diff<0) return -1;
            if(diff>0) return 1;
            return 0;
        }
    };

    public void setOnOverlayItemStateChangeListener(OnOverlayItemStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Icon resource ids keyed by the kIcon constants, created on the first setIconResourceID.
     */
    private SparseArray<Integer> externalResourceIds;
    private Context context;
    /**
     * Directory for user image files (.uic); the constructor creates it under the app files
     * directory.
     */
    private File storagePathOfUserSticker;

    public File getUserStickerStoragePath() {
        return storagePathOfUserSticker;
    }

    /**
     * Only changes where later user image files go. The folder is not created here, unlike in the
     * constructor.
     */
    public void setUserStickerStoragePath(File storagePath)
    {
        storagePathOfUserSticker = storagePath;
    }

    /**
     * Private so instances come only from getInstance. mkdir does nothing when the directory
     * already exists, so repeated starts reuse it.
     */
    private OverlayItemManager(Context context)
    {
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        this.context = context;
        storagePathOfUserSticker = new File(context.getFilesDir().getAbsolutePath()+File.pathSeparator+".ncus");
        storagePathOfUserSticker.mkdir();
    }

    /**
     * The first call also sets nexOverlayItem's static outline options, once, before any item is
     * made. Later calls ignore the context and return the same instance.
     */
    public static OverlayItemManager getInstance(Context context)
    {
        if (inst == null)
        {
            nexOverlayItem.setOutLine();
            nexOverlayItem.setOutlineRelativeMode(true);
            inst = new OverlayItemManager(context);
        }
        return inst;
    }

    public static OverlayItemManager getInstance()
    {
        return inst;
    }

    /**
     * Used only as the time for the next touch-down hit test; rendering uses the renderer's own
     * time.
     */
    public void setCurrentTime(int time)
    {
        cts = time;
    }

    /**
     * Takes the caller's list itself, not a copy, so changes made here are seen by the caller. The
     * cached read-only view is dropped so getOverlayItems wraps the new list, and the active
     * render set is emptied so items of the new list are woken afresh on the next render pass.
     */
    public void setOverlayItems(List<nexOverlayItem> overlays)
    {
        mOverlayItems = overlays;
        m_externalView_overlayItems = null;
        mActiveRenderLayers.clear();
        updateOverlays = true;
    }

    /**
     * The frame is drawn after the items in each render and preview, so it appears above them; it
     * may be null.
     */
    public void setOverlayFrame(OverlayFrame frame)
    {
        Log.d(LOG_TAG,"setOverlayFrame.");
        overlayFrame = frame;
        updateOverlays = true;
    }

    /**
     * Returns false when no list is set or when the item's id is 0. The resort by descending start
     * time runs under the render lock, so a render pass never sees the list half-changed.
     */
    public boolean addOverlay(nexOverlayItem overlay)
    {
        synchronized (m_overlayRenderLock) {
            if (mOverlayItems == null) {
                return false;
            }
            if (overlay.getId() == 0)
                return false;
            mOverlayItems.add(overlay);
            updateOverlays = true;
            Collections.sort(mOverlayItems, new StartTimeDesCompare());
        }
        return true;
    }


    /**
     * Linear search returning the first item with the id, or null when none matches or no list is
     * set.
     */
    public nexOverlayItem getOverlay(int overlayId)
    {
        if (mOverlayItems == null) {
            return null;
        }
        for (nexOverlayItem overlays : mOverlayItems) {
            if (overlays.getId() == overlayId) {
                return overlays;
            }
        }
        return null;
    }

    /**
     * Removes only the first item with that id. The loop stops right after remove, which is needed
     * because continuing a for-each over a list just changed would throw
     * ConcurrentModificationException.
     */
    public boolean removeOverlay(int overlayId)
    {
        synchronized (m_overlayRenderLock) {
            if (mOverlayItems == null) {
                return false;
            }
            boolean res = false;
            for(nexOverlayItem ni:mOverlayItems) {
                if(ni.getId() == overlayId) {
                    mOverlayItems.remove(ni);
                    res = true;
                    updateOverlays = true;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Empties the list in place, so the caller's list and the view from getOverlayItems become
     * empty too.
     */
    public void clearOverlay() {
        synchronized (m_overlayRenderLock) {
            if (mOverlayItems == null)
                return;
            mOverlayItems.clear();
            updateOverlays = true;
        }
    }

    public List<nexOverlayItem> getOverlayItems() {
        // The read-only view is cached until setOverlayItems swaps the list. It shows later changes
        // made to the list it wraps.
        if (mOverlayItems == null)
            return null;
        if(m_externalView_overlayItems == null) {
            m_externalView_overlayItems = Collections.unmodifiableList(mOverlayItems);
        }
        return m_externalView_overlayItems;
    }

    /**
     * Searches from the end of the list for an item whose start time is at or before point.mTime,
     * whose end time is after it, and that contains the point. A hit item is moved to the end so
     * the next touch tests it first. The list must be set; onTouch checks that before calling.
     */
    public boolean getOverlayHitPoint(nexOverlayItem.HitPoint point) {
        int len = mOverlayItems.size();
        nexOverlayItem selectedOverlayItem = null;

        for (int i = len - 1; i >= 0; i--) {
            if ((mOverlayItems.get(i).getStartTime() <= point.mTime) &&
                    mOverlayItems.get(i).getEndTime() > point.mTime) {
                Log.d(LOG_TAG, "getOverlayHitPoint() 1st");
                if (mOverlayItems.get(i).isPointInOverlayItem(point))
                {
                    selectedOverlayItem = mOverlayItems.get(i);
                    break;
                }
            }
        }

        if (selectedOverlayItem != null)
        {
            // last selected item
            synchronized (m_overlayRenderLock) {
                mOverlayItems.remove(selectedOverlayItem);
                mOverlayItems.add(selectedOverlayItem);
                updateOverlays = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the type filter. Turning edit mode off returns the touch state to NONE and hides the
     * outline, but selectedItem is kept, so setFocus or a later touch can reuse it.
     */
    public void setEditMode(int filter, boolean mode) {
        filterFlags = filter;
        isEditMode = mode;
        if(!mode) {
            this.mode = TouchMode.NONE;
            if(selectedItem != null) selectedItem.showOutline(false);
        }
    }

    /**
     * (x,y) is the center. Each angle is that of the vector from a point to the center, from atan
     * of its slope, brought into [0, 360) by adding 180 or 360 depending on the quadrant. The
     * difference is wrapped into [0, 360). Example: center (0,0), first point (10,0) gives 180,
     * second point (0,10) gives atan of minus infinity, -90, plus 360 = 270, so the result is 90.
     */
    public double getAngle(int x, int y, int x1, int y1, int x2, int y2) {
        double T1 = (y-y1)/(double)(x-x1);
        double angle1 = Math.atan(T1)*(180/Math.PI);
        if((x-x1) < 0)
        {
            angle1 += 180;
        }
        else if((y-y1) < 0)
        {
            angle1 += 360;
        }

        double T2 = (y-y2)/(double)(x-x2);
        double angle2 = Math.atan(T2)*(180/Math.PI);
        if((x-x2) < 0)
        {
            angle2 += 180;
        }
        else if((y-y2) < 0)
        {
            angle2 += 360;
        }

        double resultAngle = angle2 - angle1;
        if (resultAngle < 0)
            resultAngle += 360;
        if (resultAngle > 360)
            resultAngle -= 360;
        return resultAngle;
    }

    /**
     * Difference of the two points' distances from the center, positive when the second point lies
     * farther out than the first.
     */
    public double getDistance(int cx,int cy,int x1,int y1,int x2,int y2){
        double a = Math.abs(cx-x1);
        double b = Math.abs(cy-y1);
        double r1 = Math.sqrt(Math.pow(a, 2.0)+Math.pow(b, 2.0));

        a = Math.abs(cx-x2);
        b = Math.abs(cy-y2);
        double r2 = Math.sqrt(Math.pow(a, 2.0)+Math.pow(b, 2.0));

        return (r2-r1);
    }
    /**
     * Ratio of the second point's distance from the center to the first's; SCALE mode multiplies
     * the scale at touch-down by it. Example: center (0,0), touch-down at (30,40) is 50 away and
     * the current point (60,80) is 100 away, so the ratio is 2.0 and a scale of 0.8 becomes 1.6.
     */
    public double getDistance2(int cx,int cy,int x1,int y1,int x2,int y2){
        double a = Math.abs(cx-x1);
        double b = Math.abs(cy-y1);
        double r1 = Math.sqrt(Math.pow(a, 2.0)+Math.pow(b, 2.0));

        a = Math.abs(cx-x2);
        b = Math.abs(cy-y2);
        double r2 = Math.sqrt(Math.pow(a, 2.0)+Math.pow(b, 2.0));

        r2 /= r1;

        return r2;
    }

    /**
     * Returns the length between the points, negated when the second point is both left of and
     * above the first. When the second point is right and above, or left and below, it returns 1.0
     * instead of a length.
     */
    public double getDistance(int x1, int y1, int x2, int y2) {
        double a = Math.abs(x2-x1);
        double b = Math.abs(y2-y1);
        double r = Math.sqrt( Math.pow(a, 2.0) + Math.pow(b, 2.0) );
        if (x1 < x2 && y1 > y2)
            return 1.0;
        if (x1 > x2 && y1 < y2)
            return 1.0;
        if (x1 > x2 && y1 > y2)
            return -1.0 * r;
        return r;
    }

    /**
     * Current touch state, kept between gestures. After a gesture on an item it stays HIT, so the
     * next touch-down first checks the selected item.
     */
    TouchMode mode = TouchMode.NONE;
    private int filterFlags = kOverlayType_All;
    /**
     * Last scale sent in SCALE mode. It is reset to -1 at each touch-down, so the first scale move
     * always notifies the listener.
     */
    double beforeScale = -1;
    /**
     * Set when a touch-down selected nothing, so ACTION_UP then returns false.
     */
    private boolean isExit;
    /**
     * While set, onTouch ignores all events and OnLayerRenderer draws items at 0.4 alpha.
     */
    private boolean disableMode;
    public void setEnable(boolean enable) {
        disableMode = !enable;
    }

    /**
     * Drives the touch state machine for a view showing the layer. Positions arrive in view
     * pixels, and moves are passed on normalized by the view size. Returns false for all events
     * while disabled, and for a touch-down, and its release, that hit nothing. Without a list it
     * consumes every event except ACTION_UP.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits, so secondary-pointer actions arrive as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP, which no case handles, and those return true.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float eventX = event.getX();
        float eventY = event.getY();
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();

        if (disableMode) return false;

        Log.d(LOG_TAG, "onTouch=" + action + ", mode=" + mode + ", cts=" + cts + ",viewWidth=" + viewWidth + ", viewHeight=" + viewHeight);
        if (mOverlayItems == null)
            return !(action == MotionEvent.ACTION_UP);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                isExit = false;
                beforeScale = -1;
                mPosition.mTime = cts;
                mPosition.mViewX = eventX;
                mPosition.mViewY = eventY;
                mPosition.mViewWidth = viewWidth;
                mPosition.mViewHeight = viewHeight;

                // A touch-down on the selected item keeps the selection. A touch-down elsewhere
                // drops to NONE, so the block below runs a fresh hit test in the same event and
                // may select another item.
                if( mode == TouchMode.HIT )
                {
                    if (selectedItem != null) {
                        if (selectedItem.isPointInOverlayItem(mPosition)) {
                            // mScaleAtTouchDown holds the item's scale at touch down. The SCALE branch
                            // multiplies it by the distance ratio.
                            mScaleAtTouchDown = selectedItem.getScaledX();
                        } else {
                            mode = TouchMode.NONE;
                            selectedItem.showOutline(false);
                        }
                    }
                }

                // A hit selects the item, shows its outline, sets filterFlags by whether the image
                // id starts with "TextLayer", and reports code 6 only when the selection changed.
                // A touch-down in HIT mode on the selected item skips this block and falls to the
                // branch below, which picks the action from the hit position.
                if( mode == TouchMode.NONE )
                {
                    if(getOverlayHitPoint(mPosition))
                    {
                        mode = TouchMode.HIT;
                        boolean selectedChange = false;
                        Log.d(LOG_TAG, "onTouch=" + action + ", mPosition id()=" + mPosition.getID());
                        nexOverlayItem oi = getOverlay(mPosition.getID());
                        if (selectedItem != oi) {
                            selectedChange = true;
                            selectedItem = oi;
                        }
                        mScaleAtTouchDown = selectedItem.getScaledX();
                        selectedItem.showOutline( true );

                        if (selectedItem.getOverlayImage().getId().startsWith("TextLayer"))
                            filterFlags = kOverlayType_Text;
                        else
                            filterFlags = kOverlayType_Sticker;

                        if (selectedChange && listener != null)
                            listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags, 6, selectedItem.getRotate(), selectedItem.getScaledX(), selectedItem.getPositionX(), selectedItem.getPositionY());
                        return true;
                    }

                    // Nothing was hit, so the gesture is marked as missed and left unconsumed;
                    // selectedItem keeps its old value.
                    isExit = true;
                    return  false;
                }
                else if( mode == TouchMode.HIT )
                {
                    // Hit positions 2, 4 and 1 are the areas that got the rotate, scale and delete
                    // icons through setOutLineIcon, as recorded in mPosition by the check above.
                    // Anywhere else inside the item starts a move.
                    if( mPosition.getHitInPosition() == 2 )
                    {
                       mode = TouchMode.ROTATE;
                       // Starting rotation; the ROTATE move adds the drag angle to it.
                       mPosition.mRotate = selectedItem.getRotate();
                    }
                    else if( mPosition.getHitInPosition() == 4 )
                    {
                        mode = TouchMode.SCALE;
                    }
                    else if( mPosition.getHitInPosition() == 1 )
                    {
                        mode = TouchMode.DELETE;
                    }
                    else
                    {
                       mode = TouchMode.MOVE;
                    }
                }
                else if( mode == TouchMode.NONE )
                {
                    if (selectedItem != null) selectedItem.showOutline(false);
                    selectedItem = null;
                    isExit = true;
                    return false;
                }
            }
                break;

            case MotionEvent.ACTION_MOVE: {
                // Keeps the finger's offset from the item center measured at touch-down, so the
                // item does not jump under the finger; moves are ignored while the finger is
                // outside the view. Example: view 1000x500, center (400,200) and touch-down
                // (450,220) give an offset of (50,20). A move to (600,300) puts the center at
                // (550,280), sent as (0.55, 0.56).
                if( mode == TouchMode.MOVE )
                {
                    selectedItem.showOutline( true );
                    if(eventX >= 0 && eventX <= viewWidth &&
                            eventY >= 0 && eventY <= viewHeight) {
                        float offsetX = mPosition.mViewX - mPosition.getCenterX();
                        float offsetY = mPosition.mViewY - mPosition.getCenterY();
                        selectedItem.movePosition((eventX - offsetX) / viewWidth, (eventY - offsetY) / viewHeight);
                        if (listener != null) {
                            listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags
                                    , 2, selectedItem.getPositionX(), selectedItem.getPositionY(), 0f, 0f);
                        }
                        updateOverlays = true;
                    }
                }
                else if( mode == TouchMode.ROTATE )
                {
                    // Angle the finger has turned around the item center since touch-down,
                    // truncated to whole degrees.
                    int angle =  (int) getAngle(mPosition.getCenterX(), mPosition.getCenterY(), (int)mPosition.mViewX, (int)mPosition.mViewY, (int)eventX, (int)eventY );
                    Log.d(LOG_TAG, "View XY("+mPosition.mViewX+", "+mPosition.mViewY+"), Event XY ("+eventX+", "+eventY+") -> getAngle("+angle+")");

                    // Example: a start rotation of 300 and a 90 degree drag give 390, which wraps
                    // to 30. When both parts are below 360 their sum is below 720, so one
                    // subtraction is enough.
                    angle = (int)(angle + mPosition.mRotate);

                    if( angle >= 360 )
                        angle -= 360;

                    selectedItem.setRotate( angle );
                    if (listener != null) {
                        listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags
                                , 1, selectedItem.getRotate(), 0f, 0f, 0f);
                    }
                    updateOverlays = true;
                }
                else if( mode == TouchMode.SCALE )
                {

                    // The scale follows the ratio of the finger's distance from the center now to
                    // its distance at touch-down, clamped to at least 0.25 and at most the item's
                    // maxScale.
                    double dis = getDistance2(mPosition.getCenterX(), mPosition.getCenterY(),(int)mPosition.mViewX, (int)mPosition.mViewY, (int)eventX, (int)eventY);
                    float newScale = (float) (mScaleAtTouchDown * dis);
                    if (newScale <= 0.25f) newScale = 0.25f;
                    float maxScale = selectedItem.maxScale();
                    if (newScale > maxScale) newScale = maxScale;

                    // The listener gets code 0 only when the clamped scale changed, so drags
                    // pinned at a limit do not repeat it; updateOverlays is still set on every
                    // move.
                    if (beforeScale != newScale) {
                        Log.d(LOG_TAG, "TouchMode.SCALE -> View XY(" + mPosition.mViewX + ", " + mPosition.mViewY + "), Event XY (" + eventX + ", " + eventY + ") -> getDistance(" + dis + "), scale(" + newScale + ")");
                        selectedItem.showOutline(true);
                        selectedItem.setScale(newScale, newScale);
                        if (listener != null) {
                            listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags
                                    , 0, selectedItem.getScaledX(), 0f, 0f, 0f);
                        }
                    }
                    beforeScale = newScale;
                    updateOverlays = true;
                }
                else if( mode == TouchMode.HIT )
                {
                    // After the touch-down that selected an item, a drag turns into a move only
                    // once the finger travels touchSlop pixels on either axis, so a tap does not
                    // shift the item.
                    int moveX = Math.abs((int)(mPosition.mViewX - eventX));
                    int moveY = Math.abs((int)(mPosition.mViewY - eventY));
                    if (moveX >= touchSlop || moveY >= touchSlop)
                        mode = TouchMode.MOVE;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // A tap that only selected ends here with the selection kept.
                if( mode == TouchMode.HIT )
                {
                    break;
                }
                else if( mode == TouchMode.DELETE )
                {
                    Log.d(LOG_TAG, "ACTION_UP = ("+selectedItem.getId()+") delete." );
                    if (selectedItem != null) selectedItem.showOutline(false);
                    removeOverlay(selectedItem.getId());
                    mActiveRenderLayers.remove(selectedItem);

                    if( listener != null ) {
                        listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags
                                , 4, selectedItem.getRotate(), selectedItem.getScaledX(), selectedItem.getPositionX(), selectedItem.getPositionY());
                    }

                    if( getOverlayItems().size() > 0 )
                    {
                        selectedItem = getOverlayItems().get(0);
                        mode = TouchMode.HIT;
                        mScaleAtTouchDown = selectedItem.getScaledX();
                        selectedItem.showOutline( true );
                        if( listener != null ) {
                            listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags
                                    , 6, selectedItem.getRotate(), selectedItem.getScaledX(), selectedItem.getPositionX(), selectedItem.getPositionY());
                        }
                    }
                    else
                    {
                        selectedItem = null;
                        mode = TouchMode.NONE;
                    }
                }
                else if( mode != TouchMode.NONE )
                    mode = TouchMode.HIT;

                // False only when the touch-down hit nothing.
                return !isExit;
            }
        }
        return true;
    }

    /**
     * Called by the layer renderer for each frame. Under the render lock it wakes items whose
     * [start, end) window contains the renderer time and puts to sleep active items that left it.
     * It then renders the visible ones in ascending z order, with the frame over them. Returns 0
     * when no list is set or nothing is visible, else the current filterFlags.
     */
    public int OnLayerRenderer(LayerRenderer renderer)
    {
        Log.d(LOG_TAG, "OnLayerRenderer start isEditMode=" + isEditMode);

        if (mOverlayItems == null) {
            if (overlayFrame != null) overlayFrame.OnLayerRendererOverlayResource(renderer, NexEditor.getLayerWidth(), NexEditor.getLayerHeight());
            return 0;
        }

        synchronized (this.m_overlayRenderLock)
        {
            mRenderInCurrentPass.clear();
            if (mOverlayItems.size() > 0)
            {
                final int time = renderer.getCurrentTime();
                for (nexOverlayItem overlays : mOverlayItems) {
                    final int displayStartMs = overlays.getStartTime();
                    final int displayEndMs = overlays.getEndTime();
                    // Capture mode hides outlines on every item, so captured frames show no edit
                    // handles.
                    if (captureMode)
                        overlays.showOutline(false);

                    final boolean isActive = mActiveRenderLayers.contains(overlays);
                    Log.d(LOG_TAG, "[" + overlays.getId() + "]LayerRenderCallback getStartTime()=" + overlays.getStartTime() + ", time=" + time + ", getEndTime()=" + overlays.getEndTime());
                    // Start is inclusive and end exclusive: with start 0 and end 45000, time 45000
                    // is already outside.
                    if (displayStartMs <= time
                            && displayEndMs > time) {
                        // Display
                        if (!isActive) {
                            mActiveRenderLayers.add(overlays);
                            overlays.onRenderAwake(renderer);
                        }
                        mRenderInCurrentPass.add(overlays);
                    } else if (isActive) {
                        mActiveRenderLayers.remove(overlays);
                        overlays.onRenderAsleep(renderer);
                    }
                }
            }
            Collections.sort(mRenderInCurrentPass,layerZOrderComparator);
            int count = mRenderInCurrentPass.size();
            if( count == 0 )
            {
                if( overlayFrame != null )
                    overlayFrame.OnLayerRendererOverlayResource(renderer, NexEditor.getLayerWidth(), NexEditor.getLayerHeight());
                return 0;
            }
            else
            {
                for (int i = 0; i< count; i++ )
                {
                    nexOverlayItem oi = mRenderInCurrentPass.get(i);
                    Log.d(LOG_TAG, "[" + oi.getId() + "]mRenderInCurrentPass getStartTime()=" + oi.getStartTime() + ", time=" + cts + ", getEndTime()=" + oi.getEndTime());
                    // Alpha is set on every pass, so after setEnable(true) items return to full
                    // opacity on the next frame.
                    if (disableMode)
                        oi.setAlpha(0.4f);
                    else
                        oi.setAlpha(1.0f);
                    oi.onRender(renderer);
                }
            }

            if( overlayFrame != null )
                overlayFrame.OnLayerRendererOverlayResource(renderer, NexEditor.getLayerWidth(), NexEditor.getLayerHeight());

            return filterFlags;
        }
    }

    /**
     * Sets the same icon for the overlay outline at hit position 2 and for the FreeFrame rotate
     * handle, and records it under kIcon_OutLineRotate. The scale and delete setters below follow
     * the same pattern with positions 4 and 1.
     */
    public void setOutLineRotateIcon(int resId)
    {
        nexOverlayItem.setOutLineIcon(context, 2, resId);
        setIconResourceID(kIcon_OutLineRotate, resId);
        FreeFrame.setRotateIcon(context, resId);
    }

    public void setOutLineScaleIcon(int resId)
    {
        nexOverlayItem.setOutLineIcon(context, 4, resId);
        setIconResourceID(kIcon_OutLineScale, resId);
        FreeFrame.setScaleIcon(context, resId);
    }

    public void setOutLineDeleteIcon(int resId)
    {
        nexOverlayItem.setOutLineIcon(context, 1, resId);
        setIconResourceID(kIcon_OutLineDelete, resId);
        FreeFrame.setDeleteIcon(context, resId);
    }

    /**
     * The split icon goes only to FrameCollageLayout; it has no outline position.
     */
    public void setSplitStartIcon(int resId)
    {
        FrameCollageLayout.setSplitIcon(context, resId);
        setIconResourceID(kIcon_SplitStart, resId);
    }

    /**
     * SparseArray.append replaces the value when the key is already present, so the latest
     * resource for an icon id wins.
     */
    public void setIconResourceID(int id, int resId)
    {
        if (externalResourceIds == null)
            externalResourceIds = new SparseArray<Integer>();
        externalResourceIds.append(id, resId);
    }

    public int getIconResourceID(int id)
    {
        if (externalResourceIds == null)
            return 0;
        return externalResourceIds.get(id, 0);
    }

    static class OverlayResource {
        String path;
    }

    /**
     * Builds a sticker item from a preset image without adding it to the list or selecting it;
     * returns null when the preset has no such id.
     */
    public nexOverlayItem createStickerItem(String id, float transX, float transY)
    {
        nexOverlayImage overlayImage = nexOverlayPreset.getOverlayPreset(context).getOverlayImage(id);
        if (overlayImage == null) return null;
        return new nexOverlayItem(overlayImage, 0, true, transX, transY, 0, maxDuration);
    }

    /**
     * Like createStickerItem but for text; it always returns an item and does not add it to the
     * list.
     */
    public nexOverlayItem createTextLayerItem(String str, int textSize, float posx, float posy)
    {
        OverlayText overlayImage = new OverlayText(context, str, textSize);
        return new nexOverlayItem(overlayImage, 0, true, posx, posy, 0, maxDuration);
    }

    /**
     * Creates a text layer at the view center with text size 50, adds it, and makes it the
     * selected item in HIT mode so the next drag edits it. Reports code 7 with the center
     * position. Returns the new item's id, or 0 when no list is set.
     */
    public int createTextLayer(String str)
    {
        if (mOverlayItems == null) return 0;
        OverlayText overlayImage = new OverlayText(context, str, 50);
        nexOverlayItem tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
        addOverlay(tempItem);

        if (selectedItem != null) selectedItem.showOutline(false);
        selectedItem = tempItem;
        mode = TouchMode.HIT;
        mScaleAtTouchDown = selectedItem.getScaledX();
        selectedItem.showOutline(true);
        filterFlags = kOverlayType_Text;

        if( listener != null ) { // Text Layer
            listener.onOverlayItemStateChanged(tempItem.getId(), kOverlayType_Text
                    , 7, 0.5f, 0.5f, 0f, 0f);
        }
        Log.d(LOG_TAG, "createTextLayer image id=" + tempItem.getOverlayImage().getId());
        return tempItem.getId();
    }

    /**
     * Rebuilds an item from saved data: type 1 is text, and type 2 is a sticker loaded from its
     * external path if one was saved, else from the preset. Position, rotation and scale are then
     * applied, and a nonzero specificId replaces the generated id so saved ids stay valid. Returns
     * 0 for an unknown type, a missing preset image or no list; the new item is not selected.
     */
    public int createLayer(SaveDataFormat.OverlaysOf overlaysOf, int specificId)
    {
        if (mOverlayItems == null) return 0;
        nexOverlayItem tempItem = null;
        if (overlaysOf.type == 1) {
            OverlayText overlayImage = new OverlayText(context, overlaysOf);
            tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
        } else if (overlaysOf.type == 2) {
            nexOverlayImage overlayImage;
            if (overlaysOf.externalPath != null) {
                overlayImage = new nexOverlayImage(overlaysOf.id, overlaysOf.externalPath);
            } else {
                overlayImage = nexOverlayPreset.getOverlayPreset(context).getOverlayImage(overlaysOf.id);
            }

            if (overlayImage != null) {
                tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
            }
        }
        if (tempItem != null) {
            Log.d(LOG_TAG, "createLayer image pos=" + overlaysOf.translateX + "," + overlaysOf.translateY);
            tempItem.movePosition(overlaysOf.translateX, overlaysOf.translateY);
            tempItem.setRotate(overlaysOf.rotateDegree);
            tempItem.setScale(overlaysOf.scaleX, overlaysOf.scaleY);
            if (specificId != 0) {
                tempItem.setId(specificId);
            }
            addOverlay(tempItem);
            Log.d(LOG_TAG,"createLayer image id="+tempItem.getOverlayImage().getId());
            return tempItem.getId();
        }
        return 0;
    }

    /**
     * Selects an existing item as if touched: hides the previous outline, switches to HIT, and
     * sets the filter to text only when the image id equals "TextLayer" exactly. Code 6 is
     * reported only if the selection changed. Returns false for an unknown id.
     */
    public boolean setFocus(int overlayId)
    {
        nexOverlayItem tempItem = getOverlay(overlayId);
        if (tempItem == null) return false;

        int newFilter;
        if( tempItem.getOverlayImage().getId().compareTo("TextLayer") != 0 )
        {
            newFilter = kOverlayType_Sticker;
        }
        else
        {
            newFilter = kOverlayType_Text;
        }

        filterFlags = newFilter;
        boolean selectedChange = false;
        if (selectedItem != tempItem) {
            selectedChange = true;
        }
        if (selectedItem != null) selectedItem.showOutline(false);
        selectedItem = tempItem;
        mode = TouchMode.HIT;
        mScaleAtTouchDown = selectedItem.getScaledX();
        selectedItem.showOutline(true);

        if (selectedChange && listener != null)
            listener.onOverlayItemStateChanged(selectedItem.getId(), filterFlags, 6, selectedItem.getRotate(), selectedItem.getScaledX(), selectedItem.getPositionX(), selectedItem.getPositionY());

        return true;
    }

    /**
     * Static, so numbering continues across calls and starts again at 1 in a new process; ids
     * become "usrSticker1", "usrSticker2" and so on.
     */
    private static int s_usr_id = 1;
    /**
     * Same flow as createTextLayer but for an image file, with filter kOverlayType_UserImage. The
     * id prefix lets saveData keep filePath for reloading.
     */
    public int createUserSticker(String filePath)
    {
        if (mOverlayItems == null) return 0;
        nexOverlayImage overlayImage = new nexOverlayImage(USER_Sticker_tag + s_usr_id, filePath);
        s_usr_id++;

        nexOverlayItem tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
        addOverlay(tempItem);

        if (selectedItem != null) selectedItem.showOutline(false);
        selectedItem = tempItem;
        mode = TouchMode.HIT;
        mScaleAtTouchDown = selectedItem.getScaledX();
        selectedItem.showOutline(true);
        filterFlags = kOverlayType_UserImage;

        if( listener != null ) {
            listener.onOverlayItemStateChanged(tempItem.getId(), kOverlayType_UserImage
                    , 7, 0.5f, 0.5f, 0f, 0f);
        }
        Log.d(LOG_TAG, "createSticker user image id=" + tempItem.getOverlayImage().getId());
        return tempItem.getId();
    }

    /**
     * Preset sticker version of the same flow; returns 0 if the preset has no image with that id.
     */
    public int createSticker(String id)
    {
        if (mOverlayItems == null) return 0;
        nexOverlayImage overlayImage = nexOverlayPreset.getOverlayPreset(context).getOverlayImage(id);
        if (overlayImage == null) return 0;
        Log.d(LOG_TAG, "overlayImage duration="+overlayImage.getDefaultDuration());

        nexOverlayItem tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
        addOverlay(tempItem);

        if (selectedItem != null) selectedItem.showOutline(false);
        selectedItem = tempItem;
        mode = TouchMode.HIT;
        mScaleAtTouchDown = selectedItem.getScaledX();
        selectedItem.showOutline(true);
        filterFlags = kOverlayType_Sticker;

        if( listener != null ) {
            listener.onOverlayItemStateChanged(tempItem.getId(), kOverlayType_Sticker
                    , 7, 0.5f, 0.5f, 0f, 0f);
        }
        Log.d(LOG_TAG,"createSticker image id="+tempItem.getOverlayImage().getId());
        return tempItem.getId();
    }

    public int getFilter()
    {
        return filterFlags;
    }

    /**
     * Returns 0 when nothing is selected, 1 when the selected image id is exactly "TextLayer", and
     * otherwise 2.
     */
    public int getFocusedOverlayItemType()
    {
        if (selectedItem == null)
            return 0;
        if(selectedItem.getOverlayImage().getId().compareTo("TextLayer")==0)
            return 1;
        return 2;
    }

    public int getFocusedOverlayItemId() {
        if (selectedItem == null)
            return 0;
        return selectedItem.getId();
    }

    /**
     * Returns an item's text image for editing; null for an unknown id, no list, or a non-text
     * item.
     */
    public TextLayer getTextImage(int overlayId)
    {
        if (mOverlayItems == null) return null;
        nexOverlayItem tempItem = getOverlay(overlayId);
        if (tempItem == null) return null;
        if(tempItem.getOverlayImage().getId().compareTo("TextLayer")==0)
        {
            return (TextLayer)tempItem.getOverlayImage();
        }
        return null;
    }

    /**
     * Appends one entry per item to format.overlayTextOf without clearing it. Text items write
     * their own fields through getData; other items save the image id, plus the file path for user
     * stickers. Positions are stored as fractions of the layer size: x 640 on a 1280 wide layer is
     * saved as 0.5, the form createLayer feeds back to movePosition.
     */
    public void saveData(SaveDataFormat format) {
        if (format.overlayTextOf == null)
            format.overlayTextOf = new ArrayList<SaveDataFormat.OverlaysOf>();
        for (nexOverlayItem overlay : mOverlayItems) {
            SaveDataFormat.OverlaysOf od = new SaveDataFormat.OverlaysOf();
            if (overlay.getOverlayImage().getId().compareTo("TextLayer") == 0) {
                ((TextLayer)overlay.getOverlayImage()).getData(od);
                od.type = 1;
            } else {
                od.id = overlay.getOverlayImage().getId();
                od.type = 2;
                if (od.id.startsWith(USER_Sticker_tag))
                    od.externalPath = overlay.getOverlayImage().getPath();
            }
            od.translateX = overlay.getPositionX() / (float)NexEditor.getLayerWidth();
            od.translateY = overlay.getPositionY() / (float)NexEditor.getLayerHeight();
            od.rotateDegree = overlay.getRotate();
            od.scaleX = overlay.getScaledX();
            od.scaleY = overlay.getScaledY();
            format.overlayTextOf.add(od);
        }
    }

    /**
     * Replaces the list in format with a full snapshot that includes each item's id, so
     * loadData(LayoutFormat) can match items back. format.bgColor is written from each text item
     * in turn, so the last text item in the list sets it.
     */
    void saveLayout( LayoutFormat format )
    {

        if (format.overlayTextOf == null)
            format.overlayTextOf = new ArrayList<LayoutFormat.OverlaysFormat>();
        else
            format.overlayTextOf.clear();
        Log.d(LOG_TAG, "saveLayout start");
        format.command = LayoutFormat.kCommand_OverlayWhole;

        for (nexOverlayItem overlay : mOverlayItems) {
            LayoutFormat.OverlaysFormat od = new LayoutFormat.OverlaysFormat();
            od.overlayId = overlay.getId();
            if (overlay.getOverlayImage().getId().compareTo("TextLayer") == 0) {
                SaveDataFormat.OverlaysOf _od = new SaveDataFormat.OverlaysOf();
                ((TextLayer)overlay.getOverlayImage()).getData(_od);
                od.type = 1;
                od.text = _od.text;
                od.fontId = _od.fontId;
                od.textSize = _od.textSize;
                od.textColor = _od.textColor;
                od.enableGlow = _od.enableGlow;
                od.enableOutline = _od.enableOutline;
                od.enableShadow = _od.enableShadow;
                od.glowColor = _od.glowColor;
                od.glowRadius = _od.glowRadius;
                od.glowType = _od.glowType;
                od.outlineColor = _od.outlineColor;
                od.outlineWidth = _od.outlineWidth;
                od.shadowColor = _od.shadowColor;
                od.shadowDx = _od.shadowDx;
                od.shadowDy = _od.shadowDy;
                od.shadowRadius = _od.shadowRadius;
                format.bgColor = _od.bgColor;
            } else {
                od.id = overlay.getOverlayImage().getId();
                od.type = 2;
                if (od.id.startsWith(USER_Sticker_tag))
                    od.externalPath = overlay.getOverlayImage().getPath();
            }
            od.translateX = overlay.getPositionX() / (float)NexEditor.getLayerWidth();
            od.translateY = overlay.getPositionY() / (float)NexEditor.getLayerHeight();
            od.rotateDegree = overlay.getRotate();
            od.scaleX = overlay.getScaledX();
            od.scaleY = overlay.getScaledY();
            format.overlayTextOf.add(od);
        }
    }

    /**
     * Replaces all items with new ones built from the data, with newly assigned ids because
     * specificId is 0; then the frame, if any, loads its part.
     */
    public void loadData(SaveDataFormat format) {
        if (format.overlayTextOf == null) {
            Log.d(LOG_TAG,"loadData is null");
            return;
        }
        if (mOverlayItems == null) {
            Log.d(LOG_TAG,"Overlay Queue is null");
            return;
        }

        clearOverlay();
        for (SaveDataFormat.OverlaysOf ov : format.overlayTextOf) {
            createLayer( ov, 0);
        }
        Log.d(LOG_TAG,"loadData overlayFrame set!");
        if (overlayFrame != null) overlayFrame.loadData(format);
    }

    /**
     * Brings the list in line with a layout snapshot by id. Items absent from it are removed,
     * existing ones get the saved position, rotation and scale, and missing ones are recreated
     * with their saved ids. Snapshots with any other command are ignored.
     */
    void loadData(LayoutFormat format)
    {
        if( format.command != LayoutFormat.kCommand_OverlayWhole )
            return;

        if (format.overlayTextOf == null) {
            Log.d(LOG_TAG,"loadData is null");
            return;
        }
        if (mOverlayItems == null) {
            Log.d(LOG_TAG,"Overlay Queue is null");
            return;
        }

        // Ids are gathered first and removed after the loop, because removing while iterating
        // mOverlayItems would throw ConcurrentModificationException.
        ArrayList<Integer> removes = new ArrayList<Integer>();
        for( nexOverlayItem ov : mOverlayItems)
        {
            boolean remove = true;
            for (LayoutFormat.OverlaysFormat formatData: format.overlayTextOf )
            {
                if( ov.getId() == formatData.overlayId )
                {
                    remove = false;
                    break;
                }
            }
            if(remove)
                removes.add(ov.getId());
        }

        Log.d(LOG_TAG,"loadData removes="+removes.size()+", save="+format.overlayTextOf);

        for( Integer overlayId: removes )
            removeOverlay(overlayId);

        for (LayoutFormat.OverlaysFormat ov : format.overlayTextOf) {
            nexOverlayItem overlay = getOverlay(ov.overlayId);
            if (overlay != null) {
                overlay.movePosition(ov.translateX, ov.translateY);
                overlay.setRotate(ov.rotateDegree);
                overlay.setScale(ov.scaleX, ov.scaleY);
                continue;
            }
            SaveDataFormat.OverlaysOf od = new SaveDataFormat.OverlaysOf();
            od.type = ov.type;
            od.id = ov.id;
            od.externalPath = ov.externalPath;
            od.text = ov.text;
            od.fontId = ov.fontId;
            od.textSize = ov.textSize;
            od.textColor = ov.textColor;
            od.enableGlow = ov.enableGlow;
            od.enableOutline = ov.enableOutline;
            od.enableShadow = ov.enableShadow;
            od.glowColor = ov.glowColor;
            od.glowRadius = ov.glowRadius;
            od.glowType = ov.glowType;
            od.outlineColor = ov.outlineColor;
            od.outlineWidth = ov.outlineWidth;
            od.shadowColor = ov.shadowColor;
            od.shadowDx = ov.shadowDx;
            od.shadowDy = ov.shadowDy;
            od.shadowRadius = ov.shadowRadius;
            od.bgColor = ov.bgColor;
            od.translateX = ov.translateX;
            od.translateY = ov.translateY;
            od.rotateDegree = ov.rotateDegree;
            od.scaleX = ov.scaleX;
            od.scaleY = ov.scaleY;
            createLayer( od, ov.overlayId);
        }
    }

    /**
     * Shifts every item's scale by the zoom minus 1, adding rather than multiplying: scale 1.5
     * with zoom 2.0 becomes 2.5, and zoom 1.0 leaves scales unchanged. Both axes get the x scale.
     */
    void reScaleItems( float oriNewZoom )
    {
        for( nexOverlayItem overlay : mOverlayItems )
        {
            float newScale = overlay.getScaledX() - 1.0f + oriNewZoom;
            overlay.setScale(newScale, newScale);
        }
    }

    /**
     * Draws items onto a Canvas. scale converts layer pixels to the draw rect, so a 640 wide rect
     * over a 1280 wide layer gives 0.5. A null list means the manager's own items, and the frame
     * is drawn last, on top.
     */
    void onDrawPreview(Canvas canvas, Rect drawRect, List<nexOverlayItem> overlayItems) {
        float scale = (float)drawRect.width()/(float)NexEditor.getLayerWidth();

        List<nexOverlayItem> drawOverlayItems = overlayItems!=null?overlayItems:mOverlayItems;
        for(nexOverlayItem oi:drawOverlayItems) {
            oi.onDrawPreview(canvas,drawRect,scale);
        }

        if (overlayFrame != null) overlayFrame.OnPreviewOverlayResource(canvas, drawRect, scale);
    }

    /**
     * Renders a layout snapshot without touching the manager's list: each entry becomes a
     * throwaway item that is drawn at once. Scale uses the snapshot's own layerWidth, matching the
     * layer it was saved from. Sticker entries are looked up in the preset by id, and entries
     * whose image is not found are skipped.
     */
    void onDrawOverlays(Canvas canvas, LayoutFormat format)
    {
        if (format.overlayTextOf == null)
            return;
        float scale = (float)canvas.getWidth()/format.layerWidth;
        Rect drawRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());

        for (LayoutFormat.OverlaysFormat ov : format.overlayTextOf) {
            SaveDataFormat.OverlaysOf od = new SaveDataFormat.OverlaysOf();
            od.type = ov.type;
            od.id = ov.id;
            od.text = ov.text;
            od.fontId = ov.fontId;
            od.textSize = ov.textSize;
            od.textColor = ov.textColor;
            od.enableGlow = ov.enableGlow;
            od.enableOutline = ov.enableOutline;
            od.enableShadow = ov.enableShadow;
            od.glowColor = ov.glowColor;
            od.glowRadius = ov.glowRadius;
            od.glowType = ov.glowType;
            od.outlineColor = ov.outlineColor;
            od.outlineWidth = ov.outlineWidth;
            od.shadowColor = ov.shadowColor;
            od.shadowDx = ov.shadowDx;
            od.shadowDy = ov.shadowDy;
            od.shadowRadius = ov.shadowRadius;
            od.bgColor = ov.bgColor;
            od.translateX = ov.translateX;
            od.translateY = ov.translateY;
            od.rotateDegree = ov.rotateDegree;
            od.scaleX = ov.scaleX;
            od.scaleY = ov.scaleY;

            nexOverlayItem tempItem = null;
            if (ov.type == 1) {
                OverlayText overlayImage = new OverlayText(context, od);
                tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
            } else if (ov.type == 2) {
                nexOverlayImage overlayImage = nexOverlayPreset.getOverlayPreset(context).getOverlayImage(od.id);
                if (overlayImage != null) {
                    tempItem = new nexOverlayItem(overlayImage, 0, true, 0.5f, 0.5f, 0, maxDuration);
                }
            }
            if (tempItem == null) continue;
            Log.d(LOG_TAG, "onDrawOverlays image pos=" + od.translateX + "," + od.translateY + ", scale=" + scale + ", type=" + ov.type);
            tempItem.movePosition(od.translateX, od.translateY);
            tempItem.setRotate(od.rotateDegree);
            tempItem.setScale(od.scaleX, od.scaleY);
            tempItem.onDrawPreview(canvas,drawRect,scale);
        }

        if(format.overlayFrame!=null)
            format.overlayFrame.OnPreviewOverlayResource(canvas,drawRect,scale);

    }

    /**
     * Turning capture on drops the selection and the touch state, and OnLayerRenderer hides
     * outlines while it is on. Turning it off restores neither.
     */
    void setCaptureMode(boolean on)
    {
        captureMode = on;
        if( captureMode )
        {
            mode = TouchMode.NONE;
            if( selectedItem != null )
            {
                selectedItem.showOutline(false);
                selectedItem = null;
            }
        }
    }


    /**
     * Guards list changes and the render pass together.
     */
    private Object m_overlayRenderLock = new Object();

    /**
     * Held weakly, so the garbage collector may reclaim the cached thumbnail at any time; a
     * cleared reference just forces a redraw.
     */
    private WeakReference<Bitmap> refThumbnailBitmap;
    /**
     * Draws all items, whatever their time, into a bitmap the size of the canvas and caches it.
     * The cache is reused only when nothing has set updateOverlays since it was built and the
     * canvas size still matches; otherwise it is redrawn. Returns at once when the list is empty,
     * and needs a list to be set.
     */
    public void drawCurrentOverlaysThumbnail(Canvas canvas) {
        if(mOverlayItems.size() == 0) return;
        Bitmap refBitmap = null;

        // Reading the flag clears it, so only the first call after a change rebuilds.
        if(updateOverlays) {
            refBitmap = null;
            updateOverlays = false;
        } else {
            // check thumbnail is available
            if (refThumbnailBitmap != null) {
                refBitmap = refThumbnailBitmap.get();
                if (refBitmap != null) {
                    if (refBitmap.getWidth() == canvas.getWidth() &&
                            refBitmap.getHeight() == canvas.getHeight()) {
                        Log.d(LOG_TAG,"drawOverlaysThumbnail hit!!");
                    } else {
                        refBitmap = null;
                    }
                }
            }
        }
        Rect drawRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
        Bitmap bitmap = refBitmap;

        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            float scale = (float) canvas.getWidth() / (float) NexEditor.getLayerWidth();

            for (nexOverlayItem oi : mOverlayItems) {
                oi.onDrawPreview(bitmapCanvas, drawRect, scale);
            }
            refThumbnailBitmap = new WeakReference<>(bitmap);
        }

        canvas.drawBitmap(bitmap, null, drawRect, null);
    }

    /**
     * createTempFile puts a unique part between "usri_" and ".uic" in the storage folder and
     * creates the file. If that fails, a path named with the current time in milliseconds is
     * returned without creating the file.
     */
    public File createUserImagePath() {
        try {
            return File.createTempFile("usri_", ".uic", storagePathOfUserSticker);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(storagePathOfUserSticker+File.separator+"usri_"+System.currentTimeMillis()+".uic");
    }

    /**
     * Lists only .uic files, the kind createUserImagePath makes.
     */
    public File[] getUserImagePaths() {
        return storagePathOfUserSticker.listFiles(new FileFilter(){
            @Override
            public boolean accept(File file) {
                if(file.getName().endsWith(".uic"))
                    return true;
                else
                    return false;
            }
        });
    }

    /**
     * Adds bare file names, not full paths; each name can be passed to getUserImagePath.
     */
    public void getUserImageIds(List<String> list) {
        File[] paths = storagePathOfUserSticker.listFiles();
        for(File file:paths) {
            if(file.getName().endsWith(".uic"))
                list.add(file.getName());
        }
    }

    /**
     * Returns null when no such file exists.
     */
    public File getUserImagePath(String id) {
        File file = new File(storagePathOfUserSticker+File.separator+id);
        if(file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * NONE becomes HIT when a touch-down hits an item. From HIT, a touch-down on the selected item
     * picks ROTATE, SCALE, DELETE or MOVE by hit position, and a drag past touchSlop picks MOVE.
     * Release returns active modes to HIT, though DELETE may end in NONE. NONE returns when a
     * touch-down misses, in capture mode, or when edit mode is left.
     */
    private enum TouchMode
    {
        HIT,    ///< hit for select or delete or rotate or scale trigger
        ROTATE, ///< rotate
        SCALE,  ///< scale
        MOVE,   ///< move
        DELETE, ///< delete
        NONE,    ///< do nothing
    }

    /**
     * Sorts descending by start time, so the latest start comes first; equal starts keep their
     * order because Collections.sort is stable.
     */
    private class StartTimeDesCompare implements Comparator<nexOverlayItem> {
        public int compare(nexOverlayItem lhs, nexOverlayItem rhs) {
            return (lhs.getStartTime() > rhs.getStartTime()) ? -1 : ((lhs.getStartTime() < rhs.getStartTime() ? 1 : 0));
        }
    }
}
