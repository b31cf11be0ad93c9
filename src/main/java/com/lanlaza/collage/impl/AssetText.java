/*
 * Adapts a nexCollageInfoTitle to TextLayer. Text, fill color, stroke color, drop-shadow color and
 * font are read and written through the title info. Every other member returns a fixed false, 0 or
 * null, or leaves the title untouched.
 */
package com.lanlaza.collage.impl;

import android.graphics.Bitmap;
import android.text.Layout;

import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.TextBox;
import com.lanlaza.collage.TextLayer;
import com.lanlaza.nexeditorsdk.nexCollageInfoTitle;

import java.util.Locale;

public class AssetText implements TextLayer {

	/**
	 * The only state; every member that does real work goes through this object.
	 */
	nexCollageInfoTitle titleInfo;

	/**
	 * Package-private, so instances are created within impl. A null argument is stored as is, and
	 * the first delegating call then throws NullPointerException.
	 */
	AssetText(nexCollageInfoTitle mCollageInfo) {
		this.titleInfo = mCollageInfo;
	}

	@Override
	public boolean isEnableShadow() {
		return false;
	}

	@Override
	public boolean isEnableGlow() {
		return false;
	}

	@Override
	public boolean isEnableOutline() {
		return false;
	}

	@Override
	public void EnableShadow(boolean enable) {
	}

	@Override
	public void EnableGlow(boolean enable) {
	}

	@Override
	public void EnableOutline(boolean enable) {
	}

	@Override
	public int getTextColor() {
		return this.titleInfo.getTitleFillColor();
	}

	/**
	 * The outline color is the title's stroke color.
	 */
	@Override
	public int getOutlineColor() {
		return this.titleInfo.getTitleStrokeColor();
	}

	/**
	 * The shadow color is the title's drop-shadow color.
	 */
	@Override
	public int getShadowColor() {
		return this.titleInfo.getTitleDropShadowColor();
	}

	@Override
	public int getBackGroundColor() {
		return 0;
	}

	@Override
	public int getGlowColor() {
		return 0;
	}

	@Override
	public void setTextColor(int mColor) {
		this.titleInfo.setTitleFillColor(mColor);
	}

	@Override
	public void setOutlineColor(int mColor_Stroke) {
		this.titleInfo.setTitleStrokeColor(mColor_Stroke);
	}

	@Override
	public void setShadowColor(int mColor) {
		this.titleInfo.setTitleDropShadowColor(mColor);
	}

	@Override
	public void setGlowColor(int color) {
	}

	@Override
	public void setBackGroundColor(int color) {
	}

	@Override
	public void setFontId(String id) {
		this.titleInfo.setTitleFont(id);
	}

	@Override
	public String getFontId() {
		return this.titleInfo.getTitleFont();
	}

	/**
	 * Looks the title up by the default locale's language code, for example "en". This follows
	 * whatever the device locale is when the method is called.
	 */
	@Override
	public String getText() {
		return titleInfo.getTitle(Locale.getDefault().getLanguage());
	}

	@Override
	public int width() {
		return 0;
	}

	@Override
	public int height() {
		return 0;
	}

	@Override
	public float getTextSize() {
		return 0;
	}

	/**
	 * Passes no language, unlike getText.
	 */
	@Override
	public void setText(String text) {
		this.titleInfo.setTitle(text);
	}

	/**
	 * Always null, so callers must handle a missing alignment.
	 */
	@Override
	public Layout.Alignment getLayoutAlignment() {
		return null;
	}

	@Override
	public void getData(SaveDataFormat.OverlaysOf overlaysOf) {
	}

	@Override
	public void loadData(LayoutFormat.OverlaysFormat text) {
	}

	@Override
	public void setTextSize(float textSize) {
	}

	@Override
	public int getFontStyle() {
        return 0;
	}

	@Override
	public void setFontStyle(int fontStyle) {
	}

	@Override
	public void setLayoutAlignment(Layout.Alignment align) {
	}

	@Override
	public boolean getUnderLine() {
		return false;
	}

	@Override
	public void setUnderLine(boolean underLine) {
	}

	/**
	 * The thumb argument is not read, and the result is null.
	 */
	@Override
	public Bitmap getRemarkImage(Bitmap thumb) {
        return null;
	}

	@Override
	public void setRemarkImage(Bitmap renderImage) {
	}

	@Override
	public void setTextBox(TextBox tb) {
	}

	@Override
	public TextBox getTextBox() {
		return null;
	}

}
