package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.view.Gravity;

import com.lanlaza.kminternal.nexvideoeditor.NexTextEffect;

import java.io.File;

/**
 * The Class nexOverlayTextEffectText.
 */


public final class  nexOverlayTextEffectText extends nexOverlayImage {
	private static final int DEFAULT_BACKGROUND_COLOR = 0x88000000;
	private static final String LOG_TAG = "nexOverlayTextEffectText";
	private static final int MAX_TEX_SIZE = 2000;
	private static final int TEXT_WRAP_WIDTH = 1280;
	private String layerText = "";
	private float textSize = 50;
	private int textColor = Color.WHITE;
	private boolean enableBackground = false;
	private boolean extendBackground = false;
	private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
	private boolean enableShadow = true;
	private int shadowColor = Color.BLACK;
	private boolean enableGlow = false;
	private int glowColor = 0xAAFFFFAA;
	private boolean enableOutline = false;
	private int outlineColor = 0xFFCCCCCC;
	private float outlineWidth = 2.0f;

	private String fontId;
	private Rect boundRect;
	private transient int width;
	private transient int height;
	private float actualScale = 1.0f;
	private Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;
	private transient boolean validDimensions;
	private int TextId=0;
	private boolean externalTextImage = false;
	
	private static int number=1;
	private Context mContext;
	private NexTextEffect textImage;
	private boolean bUserFontMode;

	DropShadowInfo dropShadow = new DropShadowInfo();
	GlowInfo glow = new GlowInfo();
	OutlineInfo outline = new OutlineInfo();
	
	class DropShadowInfo {
		float distance = 10;
		float size = 10;
		float spread = 20;
		float angle = 225;
		int color = 0xFF7F7F7F;
		boolean used = false;
	}
	
	class GlowInfo {
		int color = 0xFF7F7F7F;
		float size = 10;
		float spread = 20;
		boolean used = false;
	}
	
	class OutlineInfo {
		int color = 0xFF7F7F7F;
		float strokeWidth = 2.0f;
		int strokeColor = 0xFF7F7F7F;
		Paint.Join strokeJoin = Paint.Join.MITER;
		float strokeMiter = 10.0f;
		boolean used = false;
	}
	
	/**
	 * Instantiates a new nex overlay text effect text.
	 *
	 * @param context the context
	 */
	public nexOverlayTextEffectText(Context context) {
		super("nexOverlayStandardText");
		mContext = context;

		// A static counter gives each instance a distinct number, which getUserBitmapID uses to
		// keep bitmap IDs apart.
		TextId=number;
		number++;
		textImage = new NexTextEffect(mContext);
		textImage.setTypeface(null, android.graphics.Typeface.BOLD);
	    textImage.setGravity(Gravity.CENTER);
		textImage.setTextColor(textColor);
		// Any failure in init is ignored, so the object is still constructed.
		try {
			textImage.init();
		} catch (Exception e) {
		};
	}
	
	
	/**
	 * Instantiates a new nex overlay text effect text.
	 *
	 * @param context the context
	 * @param text the text
	 * @param font_size the font_size
	 */
	public nexOverlayTextEffectText(Context context, String text, int font_size) {
		super("nexOverlayStandardText");
		mContext = context;
		
		this.layerText = text;
		this.textSize = font_size;

		TextId=number;
		number++;
		
		textImage = new NexTextEffect(mContext);
		textImage.setTypeface(null, android.graphics.Typeface.BOLD);
	    textImage.setGravity(Gravity.CENTER);
		textImage.setTextColor(textColor);
		try {
			textImage.init();
		} catch (Exception e) {
		};
		textImage.setText(text);
		textImage.setTextSize(font_size);
	}


	/**
	 * finalize
	 * 
	 * @throws Throwable the throwable
	 */

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Only a text effect created by this object is released; one passed to setTextEffect stays
		// with the caller.
		if (!externalTextImage) {
			textImage.release();
		}
	}

	/**
	 * set TextEffect
	 * @param textEffect the textEffect
	 */
	public void setTextEffect(NexTextEffect textEffect) {
		if (!externalTextImage && textImage != null && textImage != textEffect) {
			textImage.release();
		}
		this.textImage = textEffect;
		// Marking it external stops finalize from releasing it and makeTextBitmap from changing
		// its shadow, glow and outline.
		this.externalTextImage = true;
	}

	public NexTextEffect getTextEffect(){
		return textImage;
	}
	
	/**
	 * Refesh forced.
	 */
	public void refeshForced(){
		// Requests a bitmap rebuild even when no setting changed.
		mUpdate = true;
	}
	
	/**
	 * Gets the width.
	 *
	 * @return the width
	 * @see com.lanlaza.nexeditorsdk.nexOverlayImage#getWidth()
	 */
	@Override
	public int getWidth() {
		if (this.boundRect == null) makeTextBitmap();
		width = this.boundRect.width();
		return width;
	}
	
	/**
	 * Gets the height.
	 *
	 * @return the height
	 * @see com.lanlaza.nexeditorsdk.nexOverlayImage#getHeight()
	 */
	@Override
	public int getHeight() {
		if (this.boundRect == null) makeTextBitmap();
		height = this.boundRect.height();
		return height;
	}
	
	/* (non-Javadoc)
	 * @see com.lanlaza.nexeditorsdk.nexOverlayImage#getUserBitmap()
	 */
	@Override
	protected Bitmap getUserBitmap() {
		return makeTextBitmap();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanlaza.nexeditorsdk.nexOverlayImage#getUserBitmapID()
	 */
	@Override
	protected String getUserBitmapID() {
		
		return "KineMasterText-"+TextId;
	}
	
	/**
	 * Gets the text string.
	 *
	 * @return text string
	 */
	public String getText(){
		// Null text reads as an empty string.
		if (layerText == null) {
			return "";
		}
		return layerText;
	}

	/**
	 * Sets the text
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		this.layerText = text;
		this.textImage.setText(this.layerText);
		// New text can change the text size and area, so dimensions are marked stale as well as
		// the image.
		this.validDimensions = false;
		mUpdate = true;
	}

	/**
	 * Sets the text size.
	 *
	 * @param size the new text size
	 */
	public void setTextSize(float size) {
		this.textSize = size;
		this.textImage.setTextSize(size);
		this.validDimensions = false;
		mUpdate = true;
	}

	/**
	 * Sets the text color.
	 *
	 * @param color the new text color
	 */
	public void setTextColor(int color) {
		// Color does not affect dimensions, so only a redraw is requested, and only on an actual
		// change.
		if( this.textColor != color ) {
			this.textColor = color;
			this.textImage.setTextColor(color);
			mUpdate = true;	
		}

	}
	
	/**
	 * Gets the text size.
	 *
	 * @return the text size
	 */
	public float getTextSize() {
		return this.textSize;
	}

	/**
	 * Gets the text color.
	 *
	 * @return the text color
	 */
	public int getTextColor() {
		return this.textColor;
	}
	
	/**
	 * Gets the glow color.
	 *
	 * @return the glow color
	 */
	public int getGlowColor() {
		return getGlowColor(true);
	}
	
	/**
	 * Gets the glow color.
	 *
	 * @return the glow color
	 */
	int getGlowColor(boolean always) {
		// With always false, a disabled glow reports color 0 instead of the stored color.
		if( always ) {
			return this.glowColor;
		} else {
			if( this.enableGlow )
				return this.glowColor;
			return 0;
		}
	}
	
	/**
	 * Sets the glow color.
	 *
	 * @param color the new glow color
	 */
	public void setGlowColor(int color) {
		// glowColor is the value makeTextBitmap draws with. A redraw is requested only while glow
		// is enabled, since a disabled glow is not drawn.
		if( glowColor != color ) {
			glowColor = color;
			glow.color = glowColor;
			if( this.enableGlow ) {
				mUpdate = true;
			}
		}
	}
	
	/**
	 * Gets the outline color.
	 *
	 * @return the outline color
	 */
	public int getOutlineColor() {
		return getOutlineColor(true);
	}
	
	
	/**
	 * Gets the outline color.
	 *
	 * @return the outline color
	 */
	int getOutlineColor(boolean always) {
		if( always ) {
			return this.outlineColor;
		} else {
			if( this.enableOutline )
				return this.outlineColor;
			return 0;
		}
	}
	
	/**
	 * Sets the outline color.
	 *
	 * @param color the new outline color
	 */
	public void setOutlineColor(int color) {
		if( outlineColor != color ) {
			outlineColor = color;
			outline.color = outlineColor;
			if( this.enableOutline ) {
				mUpdate = true;
			}
		}
	}
	
	/**
	 * Gets the shadow color.
	 *
	 * @return the shadow color
	 */
	public int getShadowColor() {
		return getShadowColor(true);
	}
	
	/**
	 * Gets the shadow color.
	 *
	 * @return the shadow color
	 */
	int getShadowColor(boolean always) {
		if( always ) {
			return this.shadowColor;
		} else {
			if( this.enableShadow)
				return this.shadowColor;
			return 0;
		}
	}
	
	/**
	 * Sets the shadow color.
	 *
	 * @param color the new shadow color
	 */
	public void setShadowColor(int color) {
		if( shadowColor != color ) {
			shadowColor = color;
			dropShadow.color = shadowColor;
			if( this.enableShadow ) {
				mUpdate = true;
			}
		}
	}
	
	/**
	 * Checks if is enable shadow.
	 *
	 * @return true, if is enable shadow
	 */
	public boolean isEnableShadow() {
		return this.enableShadow;
	}
	
	/**
	 * Enable shadow.
	 *
	 * @param set the set
	 */
	public void EnableShadow(boolean set) {
		if( this.enableShadow != set ) {
			this.enableShadow = set;
			mUpdate = true;			
		}
	}
	

	/**
	 * Checks if is enable glow.
	 *
	 * @return true, if is enable glow
	 */
	public boolean isEnableGlow() {
		return this.enableGlow;
	}
	
	/**
	 * Enable glow.
	 *
	 * @param set the set
	 */
	public void EnableGlow(boolean set) {
		if( this.enableGlow != set ) {
			this.enableGlow = set;
			mUpdate = true;			
		}
	}
	
	/**
	 * Checks if is enable outline.
	 *
	 * @return true, if is enable outline
	 */
	public boolean isEnableOutline() {
		return this.enableOutline;
	}
	
	/**
	 * Enable outline.
	 *
	 * @param set the set
	 */
	public void EnableOutline(boolean set) {
		if( this.enableOutline != set ) {
			this.enableOutline = set;
			mUpdate = true;			
		}
	}

	/**
	* Sets the fontID.
	*
	* @param fontStr font id, or an absolute path to a .ttf file
	*/
	public void setFontId(String fontStr) {
		// Null returns to the default font and clears user font mode.
		if( fontStr == null ) {
			this.bUserFontMode = false;
			this.fontId = null;
			this.validDimensions = false;
			mUpdate = true;
		} else if( this.fontId != fontStr ) {
			// A leading '/' means an absolute font file path. It is accepted only with a ".ttf"
			// extension in any case and an existing file, so "/fonts/a.TTF" works. Otherwise the
			// call is ignored and the previous font stays.
			if( fontStr.length() > 0 && fontStr.charAt(0) == '/' ) {
				int dotPos = fontStr.lastIndexOf('.');
				if( dotPos != -1 && fontStr.substring(dotPos).compareToIgnoreCase(".ttf") == 0 ) {
					File f = new File(fontStr);
					if( f.isFile() ) {
						this.bUserFontMode = true;
						this.fontId = fontStr;
						this.validDimensions = false;
						mUpdate = true;
					}
				}
			} else if( nexFont.isLoadedFont(fontStr) ) {
				this.bUserFontMode = false;
				this.fontId = fontStr;
				this.validDimensions = false;
				mUpdate = true;
			}
		}
	}
	
	/**
	 * Gets the fontID
	 *
	 * @return font id
	 */
	public String getFontId() {
		return getFontIdInternal(true);
	}
	
	/**
	 * Gets the fontID
	 *
	 * @return font id
	 */
	String getFontIdInternal(boolean always) {
		// With always false, a font given as a file path reads as null, so only loaded font IDs
		// are returned.
		if( always )
			return this.fontId;
		if( !this.bUserFontMode )
			return this.fontId;
		return null;
	}
	
	/**
	 * Builds the bitmap and records its text bounds. When a text effect was supplied through
	 * setTextEffect, its own effect settings are used as they stand and none are applied here.
	 * Synchronized so that applying effects, drawing and reading the bounds happen as one step.
	 */
	private synchronized Bitmap makeTextBitmap(){
		if (!externalTextImage) {
			// Cleared before adding so that repeated builds do not pile up one more shadow each
			// time.
			textImage.clearDropShadows();
			if (enableShadow) {
				textImage.addDropShadow(dropShadow.distance, dropShadow.size, dropShadow.spread, dropShadow.angle, shadowColor);
			}
			// Same reason as for shadows: clear first, then add at most one glow.
			textImage.clearOuterGlows();
			if (enableGlow) {
				textImage.addOuterGlow(glow.size,glow.spread,glowColor);
			}
			if (enableOutline) {
				textImage.setStroke(outline.strokeWidth,outlineColor);

			} else {
				textImage.clearStroke();
			}
			// The chosen font: a .ttf file, a loaded font id, or (null or not found) the default bold.
			Typeface typeface = fontId == null ? null : bUserFontMode ? Typeface.createFromFile(fontId) : nexFont.getTypeface(mContext, fontId);
			if (typeface != null) textImage.setTypeface(typeface);
			else textImage.setTypeface(null, Typeface.BOLD);
		}

		Bitmap bm = textImage.makeTextBitmap();
		// boundRect is assigned only here, so getWidth and getHeight reflect the most recent
		// bitmap, and make the first one when none was made yet.
		this.boundRect = textImage.getTextAreaRect();

		return bm;
	}
	
}
