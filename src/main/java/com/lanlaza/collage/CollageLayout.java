/*
 * Abstract base for collage layouts: it holds the configuration, the background and foreground
 * sources, focus and drag state, overlay items and the long-press timer that every concrete style
 * shares, while subclasses supply frame storage, touch handling and drawing. Static factories
 * choose a subclass from a style constant or from a saved JSON snapshot. The background crop is
 * stored as fixed-point fractions of the source's original size, so it survives resolution changes
 * and is written into both the save data and a LayoutFormat. The save helpers read frames back
 * through the subclass's getFrameCount and getFrame.
 */
package com.lanlaza.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lanlaza.collage.impl.ArtCollageLayout;
import com.lanlaza.collage.impl.AssetCollageLayout;
import com.lanlaza.collage.impl.FrameCollageLayout;
import com.lanlaza.collage.impl.FreeCollageLayout;
import com.lanlaza.collage.impl.PolygonCollageLayout;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.nexeditorsdk.nexCollageManager;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexOverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class CollageLayout {
	public static final int kStyle_Frame					= 1;
	public static final int kStyle_Free					= 2;
	public static final int kStyle_Polygon				= 3;
	public static final int kStyle_Art					= 4;
	public static final int kStyle_nexAsset 				= 5;
	
	/**
	 * Fixed-point scale for the background crop: each crop edge is a fraction of the source's
	 * original width or height, expressed in the range 0 to 100000.
	 */
	private final static int ABSTRACT_DIMENSION = 100000;
	
	
	/**
	 * One engine is shared by every layout instance; it is set by setNexEngine or created lazily
	 * by getNexEngine.
	 */
	static private nexEngine sdkEngine = null;

	/**
	 * Listener for layouts rebuilt from a save string, where the caller supplies none; it only
	 * logs state changes and ignores every other callback.
	 */
	static private OnNotifyCollageLayoutListener s_dummy = new OnNotifyCollageLayoutListener() {
		@Override
		public void onChangedState(long frameId, int type, float x, float y, float width, float height, Object obj) {
			Log.d("dummy", "onChangedState()");
		}

		@Override
		public void onChangedLayout(int command, LayoutFormat oldLayout, LayoutFormat newLayout) {
		}

		@Override
		public void onError(CollageErrorCode code, int errCode, int errSubCode, Object obj)  {
		}

		@Override
		public void updateView() {
		}
	};
	
	public static final int MaxFrameCount = 9;
	
	protected Config config;
	protected Source bgSource;
	protected Source fgImage;
	protected int style;
	protected long focusedFrameId = 0;
	protected int focusedElement = 0;
	protected OnNotifyCollageLayoutListener notify;
	protected boolean editMode = false;
	/**
	 * The live overlay list; getOverlayItems hands out this same list, and copyOverlayItems
	 * replaces its contents.
	 */
	protected List<nexOverlayItem> mOverlayItems = new ArrayList<nexOverlayItem>();
	protected boolean drawFocusLine = false;
	protected OverlayFrame mOverlayFrame;
	protected boolean enableAddSourceNFrame = false;
	protected float moveDragViewX,moveDragViewY;
	protected boolean dragAndDrop;
	protected boolean captureMode = false;
	
	protected LayoutFormat oldLayout = new LayoutFormat();
	protected LayoutFormat curLayout = new LayoutFormat();
	protected LayoutFormat sourceOnly = new LayoutFormat();
	protected boolean onlyMove = true;
	protected int oldLayoutWidth;
	protected int oldLayoutHeight;
	protected int viewWidth;
	protected int viewHeight;
	
	/**
	 * Crop edges are fixed-point values; the defaults of left and top 0 with right and bottom
	 * 100000 select the whole background.
	 */
	private int cropPositionLeft = 0;
	private int cropPositionBottom = 100000;
	private int cropPositionRight = 100000;
	private int  cropPositionTop = 0;
	
	/**
	 * The detail levels are ordered, and drawLayoutThumbnail tests them with >=, so each level
	 * also draws everything the lower levels draw.
	 */
	public static final int kDrawDetailLevel_OnlyFrame = 			0;
	public static final int kDrawDetailLevel_FrameNBg = 			1;
	public static final int kDrawDetailLevel_FrameNBgNOverlay = 	2;
	public static final int kDrawDetailLevel_FrameBgOverlayNAdjust = 3;
	
	/////////////////////////////////////////////////////////////////////
	public static final int kTouchEventMode_FrameMove		= 1;
	/**
	 * Each touch mode is a single bit, so they combine with |; kTouchEventMode_All equals 7.
	 */
	public static final int kTouchEventMode_FrameSplit		= 2;
	public static final int kTouchEventMode_SourceMove		= 4;
	public static final int kTouchEventMode_All				= kTouchEventMode_FrameMove | kTouchEventMode_FrameSplit | kTouchEventMode_SourceMove;
	
	protected int touchEventFlags = kTouchEventMode_All;
	protected Handler mHandler = null;
	protected boolean mHasPerformedLongPress;
	protected CheckForLongPress mPendingCheckForLongPress;
	 /**
	  * Runs on mHandler after the delay posted by postCheckForLongClick, and raises
	  * mHasPerformedLongPress only when performLongClick returns true.
	  */
	 public class CheckForLongPress implements Runnable {
	     @Override
	     public void run() {
	    	 if (CollageLayout.this.performLongClick()) {
	    		 mHasPerformedLongPress = true;
	    	 }
	     }
	 }
	/**
	 * new Handler() binds to the looper of the calling thread, so the layout must be built on a
	 * thread that has one, and the long-press checks run on that thread.
	 */
	protected CollageLayout(int style, Config config, int width, int height, 
			OnNotifyCollageLayoutListener noti)
	{
		this.style = style;
		this.config = config;
		this.notify = noti;
		this.viewWidth = width;
		this.viewHeight = height;
		this.mHandler = new Handler();
	}
	
	public int getStyle() { return this.style; }
	
	public static CollageLayout createFrameLayout(Config config, int width, int height,
														OnNotifyCollageLayoutListener noti)
	{
		return new FrameCollageLayout(config, width, height, noti);
	}
	
	public static CollageLayout createFreeLayout(Config config, int width, int height,
														OnNotifyCollageLayoutListener noti)
	{
		return new FreeCollageLayout(config, width, height, noti);
	}
	
	public static CollageLayout createPolygonLayout(Config config, int width, int height, 
													OnNotifyCollageLayoutListener noti)
	{
		return new PolygonCollageLayout(config, width, height, noti);
	}
	
	public static CollageLayout createArtLayout(Config config, int width, int height, 
													OnNotifyCollageLayoutListener noti)
	{
		return new ArtCollageLayout(config, width, height, noti);
	}
	
	/**
	 * With a null assetId, the collage list is loaded and the first collage's asset id is used; an
	 * empty list returns null, and a null list leaves assetId null when it is passed on.
	 */
	public static CollageLayout createNexAssetLayout(Config config, String assetId,
			OnNotifyCollageLayoutListener noti)
	{
		if (assetId == null) {
			nexCollageManager mgr = 
					nexCollageManager.getCollageManager(	KineMasterSingleTon
							.getApplicationInstance().getApplicationContext(),KineMasterSingleTon
							.getApplicationInstance().getApplicationContext());
	
			mgr.loadCollage();
	
			final List<nexCollageManager.Collage> lstCollage = mgr.getCollages();
			if(lstCollage !=null) {
				if (lstCollage.size() == 0)
					return null;
				// The break means only the first collage is ever read.
				for (nexCollageManager.Collage c : lstCollage) {
					assetId = c.packageInfo().assetId();
					break;
				}
			}
		}
		return new AssetCollageLayout(config, assetId, noti);
	}
	
	public static void setNexEngine(nexEngine engine) {
		sdkEngine = engine;
	}
	
	/**
	 * Package-level access that returns the shared engine as it is, without creating one.
	 */
	static nexEngine getNexEngine_internal() {
		return sdkEngine;
	}
	
	/**
	 * Creates the engine on first use and stores it in the static field, so later calls and all
	 * other instances reuse the same engine.
	 */
	protected nexEngine getNexEngine() {
		if (sdkEngine == null)
			sdkEngine = new nexEngine();
		return sdkEngine;
	}
	
	/**
	 * Parses the JSON into a SaveDataFormat, builds the subclass with the logging-only listener,
	 * and then restores the background and crop from the same data.
	 */
	public static CollageLayout createLayoutFromSaveData(String saveData, int width, int height)
	{
		SaveDataFormat saveform = new Gson().fromJson(saveData, SaveDataFormat.class);
		CollageLayout collageLayout = CollageLayout.createLayoutFromSaveData(saveform, width, height, s_dummy);
		collageLayout.loadBGData(saveform);
		return collageLayout;
	}
	
	/**
	 * Dispatches on the saved style constant; any style other than the five known ones returns
	 * null.
	 */
	static CollageLayout createLayoutFromSaveData(SaveDataFormat saveDataFormat, int width, int height,
														OnNotifyCollageLayoutListener noti)
	{
		if (saveDataFormat.collageLayoutOf.style == kStyle_Frame)
			return new FrameCollageLayout(saveDataFormat, width, height, noti);
		else if (saveDataFormat.collageLayoutOf.style == kStyle_Free)
			return new FreeCollageLayout(saveDataFormat, width, height, noti);
		else if (saveDataFormat.collageLayoutOf.style == kStyle_Polygon) 
			return new PolygonCollageLayout(saveDataFormat, width, height, noti);
		else if (saveDataFormat.collageLayoutOf.style == kStyle_Art) 
			return new ArtCollageLayout(saveDataFormat, width, height, noti);
		else if (saveDataFormat.collageLayoutOf.style == kStyle_nexAsset) 
			return new AssetCollageLayout(saveDataFormat, noti);
		return null;
	}
	
	/**
	 * A non-null source gets a crop centred on it that matches the layer aspect ratio. For
	 * example, a 4000x3000 source on a 1000x500 layer keeps rows 500 to 2500, which are stored as
	 * 16666 and 83333. A null source resets the crop to the full range.
	 */
	public void setBackGroundSource(Source source)
	{
		bgSource = source;
		if (bgSource != null) {
			Rect newrect = new Rect(0, 0, bgSource.originalWidth(), bgSource.originalHeight());
			CollageLayout.shrinkToAspect(newrect , (float)config.layout.layerWidth/(float)config.layout.layerHeight);
			setBackgroundCrop(newrect);
		}
		else {
			cropPositionTop = cropPositionLeft = 0;
			cropPositionBottom = cropPositionRight = ABSTRACT_DIMENSION;
		}
	}
	
	public Source getBackGroundSource() {
		return bgSource;
	}
	
	public void setForeGroundSource(Source source)
	{
		fgImage = source;
	}
	
	public Source getForeGroundSource() {
		return fgImage;
	}
	
	/**
	 * add media sources to show 
	 */
	public abstract long addSource(Source source);
	public abstract int addSource(List<Source> sources);
	public abstract boolean addSource(long frameId, Source source);
	public abstract FrameEdit getFrameBySource(Source source);
	
	
	public abstract int setFocus(float x, float y, float dx, float dy, float pressure);
	public abstract int setFocus(long frameId);

	public abstract int removeSource(Source source);
	public abstract void changeConfig(Config config);


	public Config getConfig() {
		return this.config;
	}

	public long getFocusedFrameId() {
		return focusedFrameId;
	}

	public int getFocusedElement() {
		return focusedElement;
	}

	public abstract FrameEdit getFocusedFrame();
	public abstract FrameEdit getFrame(float x, float y);
	public abstract FrameEdit getFrame(long nId);
	public abstract FrameEdit getFrame(int nIndex);
	public abstract int getFrameCount();
	

	
	public int getLayerWidth() {
		return this.config.layout.layerWidth;
	}

	public int getLayerHeight() {
		return this.config.layout.layerHeight;
	}

	public int getViewWidth() {
		return this.viewWidth;
	}
	public int getViewHeight()  {
		return this.viewHeight;
	}

	public void setFrameEditMode(boolean edit) {
		this.editMode = edit;
	}

	/**
	 * With frame moving off and add/remove on, the configured radius is returned, or 0 when long
	 * clicks are ignored. With frame moving on and add/remove off, a quarter of the minimum frame
	 * width is returned. Every other combination returns the configured radius.
	 */
	public float getTouchRadius() 
	{
		if (!this.config.layout.onTouchFrameMove && 
				config.layout.onTouchFrameAddNRemove) 
		{
			if (!config.view.touchLongClickIgnore)
				return this.config.view.touchRadius;
			
			return 0f;
		}
		else if (this.config.layout.onTouchFrameMove && 
				!this.config.layout.onTouchFrameAddNRemove) 
			return (float)this.config.frame.minWidth * 0.25f;
		return this.config.view.touchRadius;
	}
	
	///////////for drag and drop
	protected void startDrag()
	{
		dragAndDrop = true;
	}
	
	protected void moveDrag(float x, float y)
	{
		moveDragViewX = x;
		moveDragViewY = y;
	}
	
	/**
	 * Dragging needs at least two frames and a source in the focused frame; getFocusedFrame must
	 * not return null once two or more frames exist.
	 */
	protected boolean enableDragAndDrop()
	{
		if (getFrameCount() < 2)
			return false;
		return (this.getFocusedFrame().getSource() != null);
	}
	
	/**
	 * Copies item references, not items, so both layouts then share the same overlay objects. With
	 * clear set, the target ends up empty. If from and to are the same layout, the clear runs
	 * first and the layout also ends up empty. The method always returns 0.
	 */
	public static int copyOverlayItems(CollageLayout from, CollageLayout to, boolean clear) {
		to.mOverlayItems.clear();
		
		if (clear == false)
			to.mOverlayItems.addAll(from.mOverlayItems);
		
		return 0;
	}
	
	
	public List<nexOverlayItem> getOverlayItems() {
		return mOverlayItems;
	}
	
	/**
	 * Created lazily, so callers always receive a non-null frame object.
	 */
	public OverlayFrame getOverlayFrame() {
		if (mOverlayFrame == null)
			mOverlayFrame = new OverlayFrame();
			
		return mOverlayFrame;
	}
	
	public void setOverlayFrame(OverlayFrame overlayFrame) {
		mOverlayFrame = overlayFrame;
	}
	
	public void setDrawFocusLine(boolean isShow){
		
		this.drawFocusLine = isShow;
	}
	
	public boolean isShowFocusLine(){
		
		return drawFocusLine;
	}
	
	/**
	 * Scales a frame from layer coordinates to view coordinates, each axis separately. For
	 * example, a left edge of 480 on a 1920-wide layer shown in a 960-wide view becomes 240. A
	 * null frame yields an empty rect at the origin.
	 */
	public RectF getViewPosition(FrameEdit edit)
	{
		RectF viewPos = new RectF();
		if (edit != null) {
			viewPos.left = edit.getPosition().left * viewWidth / config.layout.layerWidth;
			viewPos.right = edit.getPosition().right * viewWidth / config.layout.layerWidth;
			viewPos.top = edit.getPosition().top * viewHeight / config.layout.layerHeight;
			viewPos.bottom = edit.getPosition().bottom * viewHeight / config.layout.layerHeight;
		}
		return viewPos;
	}
	/**
	 * Looks the frame up by id through the subclass and converts it like the FrameEdit overload
	 * does.
	 */
	public RectF getViewPosition(long id) 
	{
		RectF viewPos = new RectF();
		return getViewPosition(getFrame(id));
	}
	
	/**
	 * Keeps the longer layer side and derives the other side from ratio. For example, a 1920x1080
	 * layer with ratio 0.5625 becomes 1080x1920, and with ratio 1.777 it becomes 1920x1080. The background
	 * crop is then recomputed for the new aspect.
	 */
	void setAspectRatio(float ratio) {
		float baseValue = (float)(config.layout.layerWidth);
		
		if( config.layout.layerWidth < config.layout.layerHeight) {
			baseValue = (float)(config.layout.layerHeight);
		}
		
		// A ratio of exactly 1 takes the else branch and makes both sides equal to the longer
		// side.
		if (ratio < 1) {
			config.layout.layerHeight = (int)baseValue;
			config.layout.layerWidth = (int)((baseValue) * ratio);
		}
		else  {
			config.layout.layerWidth = (int)baseValue;
			config.layout.layerHeight = (int)( baseValue / ratio);
		}
		
		if (bgSource != null) {
			Rect newrect = new Rect(0, 0, bgSource.originalWidth(), bgSource.originalHeight());
			CollageLayout.shrinkToAspect(newrect , (float)config.layout.layerWidth/(float)config.layout.layerHeight);
			setBackgroundCrop(newrect);
		}
		else {
			cropPositionTop = cropPositionLeft = 0;
			cropPositionBottom = cropPositionRight = ABSTRACT_DIMENSION;
		}		
		
	}
	
	/**
	 * Width divided by height of the layer, so a value below 1 means portrait; this is the same
	 * ratio used to fit the background crop.
	 */
	public float getAspectRatio() {
		return (float)config.layout.layerWidth/(float)config.layout.layerHeight;
	}
	
	public int[] getSupportedAspectRatio() {
		int[] ratios = {4, 1, 6, 2, 7, 3, 5};
		return ratios;
	}	
	
	public int editableUpdateTime() { return 0; }
	public int totalPlayTime() { return 0; }
	
	public abstract void setViewSize(int layerWidth, int layerHeight, int viewWidth, int viewHeight, float density);
	
	public abstract int OnLayerRenderer(LayerRenderer layerExtRenderer);
	
	public void updateView(CollageView view) {}
	public abstract void drawScaleUp(Canvas canvas);
	
	public abstract void getSources(List<Source> sources);
	public abstract void onDrawThumbnail(Canvas canvas, boolean focus);
	public abstract boolean changeStyleLayout(CollageLayout oldLayoutObj);
	public abstract void clear();
	
	public abstract void loadLayout(LayoutFormat saveForm);
	public abstract void loadData(SaveDataFormat saveData);

	public abstract SaveDataFormat.CollageLayoutOf getSaveData();
	public abstract void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener noti);
	
	/**
	 * The defaults allow a resize anywhere and never report a long click, so CheckForLongPress
	 * only sets its flag when a subclass overrides performLongClick.
	 */
	public boolean enableResize(float x, float y) { return true; }
	public boolean performLongClick()	{ return false; }
	public abstract boolean onTouch(final View v, final MotionEvent event);
	
	/**
	 * Writes the background and its fixed-point crop only when a background exists; otherwise the
	 * fields in saveForm are left untouched.
	 */
	public void saveBGData(SaveDataFormat saveForm) {
		if (bgSource != null) {
			saveForm.collageLayoutOf.bgSource = bgSource.getSaveData();
			saveForm.collageLayoutOf.bgCropBottom = cropPositionBottom;
			saveForm.collageLayoutOf.bgCropLeft = cropPositionLeft;
			saveForm.collageLayoutOf.bgCropRight = cropPositionRight;
			saveForm.collageLayoutOf.bgCropTop = cropPositionTop;
		}
	}
	
	/**
	 * Restores the background only when the rebuilt source reports itself valid; otherwise the
	 * current background and crop stay unchanged.
	 */
	public void loadBGData(SaveDataFormat saveForm) {
		if (saveForm.collageLayoutOf.bgSource != null) {
			Log.d("collagelayout", "loadBGData path="+saveForm.collageLayoutOf.bgSource.path);
			Source source = new Source(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), saveForm.collageLayoutOf.bgSource);
			if (source.isValidSource() == true) {
				bgSource = source;
				cropPositionBottom = saveForm.collageLayoutOf.bgCropBottom;
				cropPositionLeft = saveForm.collageLayoutOf.bgCropLeft;
				cropPositionRight = saveForm.collageLayoutOf.bgCropRight;
				cropPositionTop = saveForm.collageLayoutOf.bgCropTop;
			}
		}
	}
	
	/**
	 * Trims the rect in place around its centre, cutting height when it is too tall for toRatio
	 * and width otherwise. For example, 4000x3000 with ratio 2.0 becomes top 500 and bottom 2500.
	 * When the ratios are equal, the width is recomputed to about the same value.
	 */
	public static void shrinkToAspect(Rect r, float toRatio) {
		float ratio = (float)r.width()/(float)r.height();
		if (ratio < toRatio) {
			int	hei = (int)((float)r.width()/toRatio);
			r.top = r.centerY() - hei/2;
			r.bottom = r.top + hei;
		}
		else {
			int wid = (int)((float)r.height()*toRatio);
			r.left = r.centerX()- wid/2;
			r.right = r.left + wid;
		}
	}
	
	/**
	 * Converts a pixel rect on the source's original size into fixed-point edges. The products are
	 * ints, so each coordinate must stay at or below 21474 for the multiplication by 100000 to
	 * fit. It fails when there is no background or when either dimension is not positive.
	 */
	public boolean setBackgroundCrop(Rect bgRect) {
		if (getBackGroundSource() == null)
			return false;
		final int w = getBackGroundSource().originalWidth();
		final int h = getBackGroundSource().originalHeight();
		if (w <= 0 || h <= 0)
			return false;
		cropPositionBottom = bgRect.bottom*ABSTRACT_DIMENSION/h;
		cropPositionLeft = bgRect.left*ABSTRACT_DIMENSION/w;
		cropPositionRight = bgRect.right*ABSTRACT_DIMENSION/w;
		cropPositionTop = bgRect.top*ABSTRACT_DIMENSION/h;
		return true;
	}
	
	/**
	 * Inverse of setBackgroundCrop. Integer division rounds down, so a round trip can lose a
	 * pixel: a stored top of 16666 on a 3000-high source comes back as 499, not 500.
	 */
	public boolean getBackgroundCrop(Rect bgRect) {
		if (getBackGroundSource() == null)
			return false;
		final int w = getBackGroundSource().originalWidth();
		final int h = getBackGroundSource().originalHeight();
		if (w <= 0 || h <= 0)
			return false;
		bgRect.bottom = cropPositionBottom*h/ABSTRACT_DIMENSION;
		bgRect.left = cropPositionLeft*w/ABSTRACT_DIMENSION;
		bgRect.right = cropPositionRight*w/ABSTRACT_DIMENSION;
		bgRect.top = cropPositionTop*h/ABSTRACT_DIMENSION;
		return true;
	}
	
	/**
	 * Scales the stored crop to any target size instead of the source's original size, and does
	 * not check the size it is given.
	 */
	public boolean getBackgroundCrop(Rect bgRect, int width, int height) {
		if (getBackGroundSource() == null)
			return false;
		
		bgRect.bottom = cropPositionBottom*height/ABSTRACT_DIMENSION;
		bgRect.left = cropPositionLeft*width/ABSTRACT_DIMENSION;
		bgRect.right = cropPositionRight*width/ABSTRACT_DIMENSION;
		bgRect.top = cropPositionTop*height/ABSTRACT_DIMENSION;
		return true;
	}
	
	/**
	 * Hands out the fixed-point values unscaled, each in the range 0 to 100000.
	 */
	void getBackgroundCropRaw(Rect bgRect) {
		bgRect.bottom = cropPositionBottom;
		bgRect.left = cropPositionLeft;
		bgRect.right = cropPositionRight;
		bgRect.top = cropPositionTop;
	}
	
	/**
	 * Also switches the shared overlay manager, so the mode applies to overlay drawing globally
	 * and not only to this layout.
	 */
	void setCaptureMode(boolean captureMode) {
		this.captureMode = captureMode;
		OverlayItemManager.getInstance().setCaptureMode(captureMode);
	}

	/**
	 * Draws the subclass thumbnail, then the overlays inside the largest centred rect of the
	 * layer's aspect ratio. bShowEdit decides whether this layout's items or null are passed to
	 * the overlay manager.
	 */
	public void onDrawPreview(Canvas canvas, boolean bFocusFrame, boolean bDrawOverlayItem, boolean bShowEdit) {
		onDrawThumbnail(canvas, bFocusFrame);
		if (bDrawOverlayItem) {
			Rect newrect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			shrinkToAspect(newrect , (float)config.layout.layerWidth/(float)config.layout.layerHeight);
			
			if (bShowEdit) {
				OverlayItemManager.getInstance().onDrawPreview(canvas, newrect, this.mOverlayItems);
			}
			else {
				OverlayItemManager.getInstance().onDrawPreview(canvas, newrect, null);
			}
			
		}	
	}
	/**
	 * Draws from a saved LayoutFormat without an instance: it fills the background colour first,
	 * then the cropped background image at level 1 or higher, then the style's frames, then
	 * overlays at level 2 or higher. Only the first four styles have a case, so an asset-style
	 * format draws just the colour, background and overlays.
	 */
	public static void drawLayoutThumbnail(Canvas canvas, LayoutFormat layoutFormat, List<Source> sourceList, int drawLevel) {
		Paint paint = new Paint();
		paint.setColor(layoutFormat.bgColor);
		canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);
		
		if (drawLevel >= kDrawDetailLevel_FrameNBg) {
			if (layoutFormat.bgSource != null) {
				Log.d("CaollageLayout", "drawLayoutThumbnail="+layoutFormat.bgSource);
				Source source = Source.createSourceFactory(layoutFormat.bgSource);
				if (source != null) {
					Bitmap bitmap = source.getImage(canvas.getWidth(), canvas.getHeight(), canvas.getWidth()*canvas.getHeight()*4);
					Rect rect = new Rect();
					// The crop is scaled to the decoded bitmap, not to the original size, so it
					// stays proportional whatever size getImage returns.
					rect.bottom = layoutFormat.bgBottom*bitmap.getHeight()/ABSTRACT_DIMENSION;
					rect.left = layoutFormat.bgLeft*bitmap.getWidth()/ABSTRACT_DIMENSION;
					rect.right = layoutFormat.bgRight*bitmap.getWidth()/ABSTRACT_DIMENSION;
					rect.top = layoutFormat.bgTop*bitmap.getHeight()/ABSTRACT_DIMENSION;
					canvas.drawBitmap(bitmap, rect, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
				}
			}
		}
		
		switch (layoutFormat.style) {
		case kStyle_Frame: 
			FrameCollageLayout.onDrawLayout(canvas, layoutFormat, sourceList, drawLevel);
			break;
		case kStyle_Free:
			FreeCollageLayout.onDrawLayout(canvas, layoutFormat, sourceList, drawLevel);
			break;
		case kStyle_Polygon:
			PolygonCollageLayout.onDrawLayout(canvas, layoutFormat, sourceList, drawLevel);
			break;
		case kStyle_Art:
			ArtCollageLayout.onDrawLayout(canvas, layoutFormat, sourceList, drawLevel);
			break;
		}
				
		if (drawLevel >= kDrawDetailLevel_FrameNBgNOverlay) {
			OverlayItemManager.getInstance().onDrawOverlays(canvas, layoutFormat);
		}
	}
	
	/**
	 * Copies the layer size, frame styling and background colour from the config into the
	 * snapshot; saveSource and saveLayout both call it.
	 */
	protected void saveConfig(LayoutFormat saveForm) {
		saveForm.style = this.style;
		saveForm.command = LayoutFormat.kCommand_ConfigChange;

		saveForm.layerWidth = this.config.layout.layerWidth;
		saveForm.layerHeight = this.config.layout.layerHeight;

		saveForm.cornerRound = this.config.frame.cornerRound;
		saveForm.frameMargin = this.config.frame.frameMargin;
		saveForm.minWidth = this.config.frame.minWidth;
		saveForm.minHeight = this.config.frame.minHeight;
		saveForm.enableOutShadow = this.config.frame.enableOutShadow;
		saveForm.colorOutShadow = this.config.frame.colorOutShadow;
		
		saveForm.bgColor = this.config.view.bgColor;
	}
	
	/**
	 * Stores the background path and fixed-point crop; without a background it writes a null path
	 * and the full-range crop.
	 */
	protected void saveBackGround(LayoutFormat saveForm) {
		if (bgSource != null) {
			saveForm.bgSource = bgSource.getPath();
			saveForm.bgLeft = cropPositionLeft;
			saveForm.bgTop = cropPositionTop;
			saveForm.bgBottom = cropPositionBottom;
			saveForm.bgRight = cropPositionRight;
		}
		else {
			saveForm.bgSource = null;
			saveForm.bgLeft = 0;
			saveForm.bgTop = 0;
			saveForm.bgBottom = ABSTRACT_DIMENSION;
			saveForm.bgRight = ABSTRACT_DIMENSION;
		}
	}
	
	/**
	 * Records only the focused frame. With isSwap the frame list is emptied first; without it, the
	 * entry is appended to whatever the list already holds. An id with no matching frame adds no
	 * entry.
	 */
	protected void saveSource(LayoutFormat saveForm, long focusId, boolean isSwap) 
	{
		if (isSwap) {
			if (saveForm.frameOfList == null) {
				saveForm.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
			}else{
				saveForm.frameOfList.clear();
			}
		}
				
		saveForm.style = this.style;
		saveForm.command = LayoutFormat.kCommand_SourceState;

		LayoutFormat.FrameFormat frameFormat = new LayoutFormat.FrameFormat();
		// focusId is a long, so this resolves to getFrame(long), the id lookup, not
		// getFrame(int).
		FrameEdit frame = this.getFrame(focusId);
		if (frame != null) {
			frame.getLayoutFormat(frameFormat);
			if (saveForm.frameOfList == null)
				saveForm.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
			saveForm.frameOfList.add(frameFormat);
		}

		this.saveConfig(saveForm);
	}
	
	/**
	 * Builds a full snapshot: it starts a fresh or cleared frame list, adds the config and
	 * background, then adds one FrameFormat per frame in index order.
	 */
	public void saveLayout(LayoutFormat saveForm)
	{
		if (saveForm.frameOfList == null) 
			saveForm.frameOfList = new ArrayList<LayoutFormat.FrameFormat>();
		else
			saveForm.frameOfList.clear();
		
		saveForm.style = this.style;
		saveForm.command = LayoutFormat.kCommand_Whole;
		
		this.saveConfig(saveForm);
		saveBackGround(saveForm);
		
		int index = 0;
		while (index < this.getFrameCount()) {
			
			LayoutFormat.FrameFormat frameFormat = new LayoutFormat.FrameFormat();
			this.getFrame(index).getLayoutFormat(frameFormat);
			saveForm.frameOfList.add(frameFormat);
			index++;
		}
	}
	
	/**
	 * Counts frames by index; a frame without a source is skipped rather than counted.
	 */
	public int getVideoSourceCount() {
		int videoCount = 0;
		for (int i = 0; i < this.getFrameCount(); i++) {

			Source src = getFrame(i).getSource();
			// content type 1 is video
			if (src != null && src.getContentType() == Source.TypeOfVideo) {
				videoCount++;
			}
		}
		return videoCount;
	}
	
	public void setTouchEventMode(int eventMode) {
		touchEventFlags = eventMode;
	}
	
	/**
	 * Fills the first three slots of the array, which must have room for at least three values.
	 * Single-mode and move-plus-split settings get doubled or zero radii. For example, a radius of
	 * 20 in source-move mode gives 40, 0 and 0. Any other combination, including
	 * kTouchEventMode_All, gets the plain radius in all three slots.
	 */
	public void getTouchRadius(float[] touchRadius) {
		if (touchEventFlags == kTouchEventMode_SourceMove) {
			touchRadius[0] = config.view.touchRadius * 2.f;
			touchRadius[1] = touchRadius[2] = 0.f;
		}
		else if (touchEventFlags == kTouchEventMode_FrameMove) {
			touchRadius[0] = 0.f;
			touchRadius[1] = config.view.touchRadius * 2.f;
			touchRadius[2] = config.view.touchRadius * 2.f;
		}
		else if (touchEventFlags == kTouchEventMode_FrameSplit) {
			touchRadius[0] = config.view.touchRadius * 2.f;
			touchRadius[1] = 0.f;
			touchRadius[2] = 0.f;
		}
		else if (touchEventFlags == (kTouchEventMode_FrameMove | kTouchEventMode_FrameSplit)) {
			touchRadius[0] = config.view.touchRadius * 2.f;
			touchRadius[1] = 0.f;
			touchRadius[2] = config.view.touchRadius * 2.f;
		}
		else {
			touchRadius[0] = config.view.touchRadius;
			touchRadius[1] = config.view.touchRadius;
			touchRadius[2] = config.view.touchRadius;
		}
	}
	
	/**
	 * delayMs is the delay in milliseconds. A single Runnable is reused, and posting again before
	 * removeLongPressCallback queues a second run.
	 */
	protected void postCheckForLongClick(int delayMs) {
		
		mHasPerformedLongPress = false;
		// Reusing one Runnable instance lets removeLongPressCallback cancel it, because
		// removeCallbacks matches by identity.
		if (mPendingCheckForLongPress == null) {
 			mPendingCheckForLongPress = new CheckForLongPress();
		}
		
		mHandler.postDelayed(mPendingCheckForLongPress, delayMs);            
 	}
	
	/**
	 * Cancels every pending run of the check but leaves mHasPerformedLongPress as it is.
	 */
	protected void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}
}
