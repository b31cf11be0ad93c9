/*
 * Declares the contract for a text overlay in a collage. It covers on/off switches for shadow,
 * glow and outline, the colors for each, font, text, size, style, alignment and underline. It also
 * exchanges its state with the save and layout formats, and carries an optional remark bitmap and
 * a TextBox.
 */
package com.lanlaza.collage;

import android.graphics.Bitmap;
import android.text.Layout;

import com.lanlaza.collage.impl.SaveDataFormat;

public interface TextLayer {
    boolean isEnableShadow();
    boolean isEnableGlow();
    boolean isEnableOutline();
    void EnableShadow(boolean enable);
    void EnableGlow(boolean enable);
    void EnableOutline(boolean enable);

    int getTextColor();
    int getOutlineColor();
    int getShadowColor();
    int getBackGroundColor();
    int getGlowColor();
    void setTextColor(int mColor);
    void setOutlineColor(int mColor_Stroke);
    void setShadowColor(int mColor);
    void setGlowColor(int color);
    void setBackGroundColor(int color);
    void setFontId(String font_name);
    String getFontId();
    String getText();
    int width();
    int height();
    float getTextSize();
    Layout.Alignment getLayoutAlignment();

    void setText(String old);
    /**
     * Returns nothing, so anything this method produces has to be written into the passed
     * SaveDataFormat.OverlaysOf.
     */
    void getData(SaveDataFormat.OverlaysOf data);
    void loadData(LayoutFormat.OverlaysFormat text);
    void setTextSize(float mTextSize);
    int getFontStyle();
    void setFontStyle(int fitFonStyle);
    void setLayoutAlignment(Layout.Alignment alignment);
    boolean getUnderLine();
    void setUnderLine(boolean undeline);

    /**
     * Takes a thumbnail bitmap and returns a bitmap; implementations may return null.
     */
    Bitmap getRemarkImage(Bitmap thumb);
    void setRemarkImage(Bitmap remark);
    void setTextBox(TextBox mTextRemark2TB);
    TextBox getTextBox();
}
