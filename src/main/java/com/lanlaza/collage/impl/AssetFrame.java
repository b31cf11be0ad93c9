/*
 * Adapts a nexCollageInfo to the FrameEdit interface, casting it to nexCollageInfoDraw for every
 * edit. That cast needs the info to really be a nexCollageInfoDraw. The frame keeps the source,
 * flip bits, normalized translation and a single scale in its own fields and forwards each change
 * to the info. Flip, LUT and the brightness, contrast and saturation adjustments take effect only
 * once a source is set. Those color adjustments go through the info's bound source. Each instance
 * takes a process-wide id from a static counter.
 */
package com.lanlaza.collage.impl;

import android.graphics.RectF;
import android.util.Log;

import com.lanlaza.collage.FrameEdit;
import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.OnNotifyCollageLayoutListener;
import com.lanlaza.collage.Source;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexCollageInfo;
import com.lanlaza.nexeditorsdk.nexCollageInfoDraw;

import java.io.File;

public class AssetFrame implements FrameEdit {
	
	/**
	 * Taken from the static counter in both constructors.
	 */
	private long Id;
	Source source;
	int viewWidth;
	int viewHeight;
	// bit 1: horizontal flip, bit 2: vertical flip
	int flipValue = 0;
	float translateX;
	float translateY;
	nexCollageInfo info;
	/**
	 * Next id to hand out; the post-increment gives the first frame id 1.
	 */
	private static long ids = 1;
	private static final String LOG_TAG = "AssetFrame";
	/**
	 * One uniform scale; getScaleX and getScaleY both return it.
	 */
	float scale = 1.0f;
	int lutId;

    private int priority;

    @Override
    public void setOrder(int priority) {
        this.priority = priority;
    }

    @Override
    public int getOrder() {
        return this.priority;
    }

    /**
     * With no source, the flip, LUT and color setters return early until setSource is called.
     */
    public AssetFrame(nexCollageInfo mCollageInfo, int viewWidth, int viewHeight) {
		this.info = mCollageInfo;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		Id = ids++;
	}
	
	public AssetFrame(nexCollageInfo mCollageInfo, Source source, int viewWidth,	int viewHeight) {
		this.info = mCollageInfo;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		Id = ids++;
		this.source = source;
	}

	@Override
	public RectF getPosition() {
		return this.info.getRectangle();
	}
	@Override
	public long getId() {
		return Id;
	}

	/**
	 * A video is shown through its thumbnail file, and any other content through its path. If no
	 * supported clip is found, this.source is still replaced but the info is left showing its
	 * previous clip. A null source clears the info's source.
	 */
	@Override
	public void setSource(Source source) {
		if(this.source != source) {
			Log.d(LOG_TAG,"setSource() change");
		}
		this.source = source;
		if (source != null) {
			nexClip clip = null;
			// content type 1: video, use its thumbnail file
			if (source.getContentType() == Source.TypeOfVideo) {
				File f = source.getVideoThumbFile();
				// A missing thumbnail file leaves clip null, so the info is not changed.
				if (f != null)
					clip = nexClip.getSupportedClip(f.getAbsolutePath());
			} else {
                clip = nexClip.getSupportedClip(source.getPath());
            }
			if(clip != null){
				Log.d(LOG_TAG,"setSource() clip="+clip.getPath());
				((nexCollageInfoDraw)this.info).changeSource(clip);
			}
		}else{
			((nexCollageInfoDraw)this.info).changeSource(null);
		}
	}
	
	@Override
	public Source getSource() {
		return this.source;
	}
	
	@Override
	public boolean isFlipVertical() {
		return (flipValue & 2) == 2;
	}
	@Override
	public boolean isFlipHorizontal() {
		return (flipValue & 1) == 1;
	}

	@Override
	public void flipVertical(boolean enable) {
		if(source == null)
			return;
		
		// Sets or clears bit 2 and keeps bit 1; for example 1 (horizontal only) becomes 3, and
		// clearing it again gives 1.
		if(enable)
			flipValue |= 2;
		else
			flipValue &= ~2;
		((nexCollageInfoDraw)this.info).setFlip(flipValue);
	}

	@Override
	public void flipHorizontal(boolean enable) {
		if(source == null)
			return;
		if( enable )
			flipValue |= 1;
		else
			flipValue &= ~1;
		((nexCollageInfoDraw)this.info).setFlip(flipValue);
	}

	@Override
	public void setLut(int lutIndex) {
		if(source == null)
			return;
		((nexCollageInfoDraw)this.info).setLutFromLutMan(lutIndex);
	}

	/**
	 * Applies the value through the bound source but returns false on both paths, so the result
	 * does not show whether the value was applied.
	 */
	@Override
	public boolean setBrightness(int values) {
		if(source == null)
			return false;
		((nexCollageInfoDraw)this.info).getBindSource().setBrightness(values);
		return false;
	}

	@Override
	public boolean setContrast(int values) {
		if(source == null)
			return false;
		((nexCollageInfoDraw)this.info).getBindSource().setContrast(values);
		return false;
	}

	@Override
	public boolean setSaturation(int values) {
		if(source == null)
			return false;
		((nexCollageInfoDraw)this.info).getBindSource().setSaturation(values);
		return false;
	}

	/**
	 * Returns 0 while no source is set, without reading the bound source.
	 */
	@Override
	public int getBrightness() {
		if(source == null)
			return 0;
		return ((nexCollageInfoDraw)this.info).getBindSource().getBrightness();
	}

	@Override
	public int getContrast() {
		if(source == null)
			return 0;
		return ((nexCollageInfoDraw)this.info).getBindSource().getContrast();
	}

	@Override
	public int getSaturation() {
		if(source == null)
			return 0;
		return ((nexCollageInfoDraw)this.info).getBindSource().getSaturation();
	}

	/**
	 * x and y are fractions of the view, and the info receives the step from the old position to
	 * the new one in pixels, as old minus new. For example, translateX 0.1 moved to 0.3 on a
	 * 1000-pixel-wide view passes (0.1-0.3)*1000 = -200, with the cast truncating toward zero.
	 */
	@Override
	public void setTranslate(float x, float y) {
		((nexCollageInfoDraw)this.info).setTranslate(
				(int)((this.translateX-x) * viewWidth), 
				(int)((this.translateY-y) * viewHeight), 
				viewWidth, viewHeight);
		// Stored only after the step is computed, because the step needs the previous value.
		this.translateX = x;
		this.translateY = y;
	}

	/**
	 * Unlike the override above, x and y go to the info as given, cast to int, and are added as-is
	 * to the stored translation. They are not divided by the view size.
	 */
	public void setTranslate(float x, float y, int viewWidth, int viewHeight) {
		((nexCollageInfoDraw)this.info).setTranslate((int)x, (int)y, viewWidth, viewHeight);
		this.translateX += x;
		this.translateY += y;
	}

	/**
	 * Always uses mode 2 and drops the fractional part of the degree.
	 */
	@Override
	public void setRotate(float degree) {
		((nexCollageInfoDraw)this.info).setRotate(2, (int)degree);
	}

	public void setRotate(int mode, int degree) {
		((nexCollageInfoDraw)this.info).setRotate(mode, degree);
	}

	@Override
	public float getRotate() {
		return ((nexCollageInfoDraw)this.info).getRotate();
	}

	/**
	 * scaleY is ignored, and scaleX sets both axes.
	 */
	@Override
	public void setScale(float scaleX, float scaleY) {
		this.scale = scaleX;
		((nexCollageInfoDraw)this.info).setScale(scaleX);
	}

	@Override
	public float getScaleX() {
		return this.scale;
	}

	@Override
	public float getScaleY() {
		return this.scale;
	}

	@Override
	public float getTranslateX() {
		return this.translateX;
	}

	@Override
	public float getTranslateY() {
		return this.translateY;
	}

	@Override
	public int getLut() {
		return ((nexCollageInfoDraw)this.info).getLutFromLutMan();
	}

	@Override
	public void setBGColor(int color) {
	}

	@Override
	public int getBGColor() {
		return  0;
	}

	@Override
	public void getLayoutFormat(LayoutFormat.FrameFormat frame) {

	}

	@Override
	public int getHue() {
		return 0;
	}

	/**
	 * Returns the same value as getRotate.
	 */
	@Override
	public float getCombineRotateDegree() {
		return getRotate();
	}

	@Override
	public boolean setHue(int values) {
		return false;
	}

	void setOnNotifyCollageLayoutListener(OnNotifyCollageLayoutListener mNotify) {
	}
}
