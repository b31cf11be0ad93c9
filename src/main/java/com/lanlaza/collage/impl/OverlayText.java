/*
 * Renders a styled text string into an ARGB bitmap that serves as an overlay image, with optional
 * drop shadow, outer glow, outline stroke, and either a flat background color or a TextBox frame.
 * Setters store style values and set the inherited mUpdate flag; those that change text metrics
 * also clear validDimensions. calcDimensions lazily rebuilds the cached StaticLayout from getPaint
 * and stores width and height, which include padding for the effects. getUserBitmap() draws that
 * cached layout, while getUserBitmap(float) builds a separate paint and layout at the requested
 * scale. getData, loadData and the save-data constructor copy the style to and from the save
 * formats.
 */
package com.lanlaza.collage.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.lanlaza.collage.LayoutFormat;
import com.lanlaza.collage.TextBox;
import com.lanlaza.collage.TextLayer;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexFont;
import com.lanlaza.nexeditorsdk.nexOverlayImage;

import java.io.File;
import java.text.Bidi;

public class OverlayText extends nexOverlayImage implements TextLayer {
    private static final String LOG_TAG = "OverlayText";
    private static final int MAX_TEX_SIZE = 2000;
    private String layerText = "";
    /**
     * Cached bitmap size in unscaled pixels: the text layout size plus the effect padding on both
     * sides. It is valid only while validDimensions is true.
     */
    private transient int width;
    private transient int height;
    private float textSize = 50;
    private int textColor = 0xffffffff;
    private boolean enableBackground = false;
    private boolean extendBackground = false;
    private final static int DEFAULT_BACKGROUND_COLOR = 0x88000000;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private boolean enableShadow = true;
    private int shadowColor = 0xff000000;
    private float shadowRadius = 5.0f;
    private float shadowDx = 3;
    private float shadowDy = 3;
    private boolean enableGlow = false;
    private int glowColor = 0xaaffffaa;
    private float glowRadius = 8;
    private int glowType = 0;
    private boolean enableOutline = false;
    private int outlineColor = 0xffcccccc;
    private float outlineWidth = 1.0f;
    private boolean enableGradient = false;
    private int[] gradientColors;
    /**
     * Cleared by every setter that changes glyph metrics (text, size, font, font style,
     * underline), so that the next calcDimensions call rebuilds textLayout.
     */
    private transient boolean validDimensions;
    /**
     * Factor applied to the cached size in makeTextBitmap. Blur radii and stroke width are divided
     * by it because the canvas is scaled by the same factor.
     */
    private float actualScale = 1.0f;
    private transient StaticLayout textLayout;
    private Context mContext;
    private String fontId;
    private boolean bUserFontMode;
    private final static int TEXT_WRAP_WIDTH = 1280;
    private Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;

    public final static String ItemTag = "TextLayer";

    /**
     * Taken from the static counter, so each instance gets a distinct bitmap ID such as
     * "TextLayer-3".
     */
    private int TextId = 0;
    /**
     * Zero means no background fill when there is no TextBox; with a box it becomes the box color.
     */
    private int bgColor = 0;

    private Bitmap remark = null;
    private boolean remarkFront = false;
    private boolean remarkBack = false;

    final boolean serialKMText = true;
    /**
     * Every constructor takes the next value and advances it.
     */
    private static int number = 1;

    public OverlayText(Context context) {
        super(ItemTag);
        this.mContext = context;
        TextId = number++;
    }
    public OverlayText(Context context, String text, int textSize) {
        super(ItemTag);
        this.mContext = context;
        layerText = text;
        this.textSize = textSize;
        TextId = number++;
    }

    /**
     * A font id that starts with '/' restores user-font mode here without the .ttf and file-exists
     * checks that setFontId applies. A box is created only for a nonzero boxStyle.
     */
    public OverlayText( Context context, SaveDataFormat.OverlaysOf saveData) {
        super(ItemTag);
        this.mContext = context;
        this.layerText = saveData.text;
        this.textSize = saveData.textSize;
        this.fontId = saveData.fontId;
        this.bUserFontMode = fontId != null && fontId.startsWith("/");
        this.textSize = saveData.textSize;
        this.textColor = saveData.textColor;

        this.enableGlow = saveData.enableGlow;
        this.enableOutline = saveData.enableOutline;
        this.enableShadow = saveData.enableShadow;
        this.glowColor = saveData.glowColor;
        this.glowRadius = saveData.glowRadius;
        this.glowType = saveData.glowType;
        this.outlineColor = saveData.outlineColor;
        this.outlineWidth = saveData.outlineWidth;
        this.shadowColor = saveData.shadowColor;
        this.shadowDx = saveData.shadowDx;
        this.shadowDy = saveData.shadowDy;
        this.shadowRadius = saveData.shadowRadius;
        this.bgColor = saveData.bgColor;

        TextId = number++;
        if (saveData.boxStyle != 0)
            textBox = TextBox.getTextBox(saveData.boxStyle);
    }

    @Override
    public int getWidth() {
        // A TextBox reports the outer bound for the raw text size, so the overlay width includes
        // the frame.
        calcDimensions();
        if ( textBox != null ) {
            Rect boxRect = new Rect();
            textBox.getBound(width, height, boxRect, null);
            return boxRect.width();
        }
        return width;
    }

    @Override
    public int getHeight() {
        calcDimensions();
        if ( textBox != null ) {
            Rect boxRect = new Rect();
            textBox.getBound(width, height, boxRect, null);
            return boxRect.height();
        }
        return height;
    }

    @Override
    protected Bitmap getUserBitmap(float scale) {
        // Draws a fresh layout at the requested scale instead of stretching the cached bitmap.
        return scaleUpBitmap(scale);
    }

    @Override
    protected Bitmap getUserBitmap() {
        return makeTextBitmap();
    }

    @Override
    protected String getUserBitmapID() {
        return ItemTag + "-" + TextId;
    }

    @Override
    public String getText() {
        // Never returns null; the Bidi and StaticLayout calls in calcDimensions and scaleUpBitmap
        // depend on that.
        return (layerText != null) ? layerText : "";
    }

    @Override
    public void setText(String text) {
        this.layerText = text;
        validDimensions = false;
        mUpdate = true;
    }

    @Override
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        validDimensions = false;
        mUpdate = true;
    }

    @Override
    public void setTextColor(int color) {
        // Color does not affect layout size, so only a redraw is requested and validDimensions
        // stays as it is.
        if ( this.textColor != color ) {
            this.textColor = color;
            mUpdate = true;
        }
    }

    @Override
    public float getTextSize() {
        return this.textSize;
    }

    @Override
    public int getTextColor() {
        return this.textColor;
    }

    @Override
    public int getGlowColor() {
        return getGlowColor(true);
    }

    /**
     * With true, the stored color is returned even when glow is off. With false, 0 is returned
     * while glow is disabled. The public getter passes true.
     */
    int getGlowColor(boolean ignoreEnabled) {
        if (ignoreEnabled)
            return glowColor;
        else
            return enableGlow ? glowColor : 0;
    }

    @Override
    public void setGlowColor(int color) {
        if ( this.glowColor != color) {
            this.glowColor = color;
            // A hidden effect's color cannot change the image, so no redraw is requested.
            // EnableGlow sets mUpdate when the effect is turned on later.
            if ( enableGlow ) {
                mUpdate = true;
            }
        }
    }

    @Override
    public int getOutlineColor() {
        return getOutlineColor(true);
    }

    int getOutlineColor(boolean ignoreEnabled) {
        if (ignoreEnabled)
            return outlineColor;
        else
            return enableOutline ? outlineColor : 0;
    }

    @Override
    public void setOutlineColor(int color) {
        if ( this.outlineColor != color ) {
            this.outlineColor = color;
            if ( enableOutline ) {
                mUpdate = true;
            }
        }
    }

    @Override
    public int getShadowColor() {
        return getShadowColor(true);
    }

    int getShadowColor(boolean ignoreEnabled) {
        if (ignoreEnabled)
            return shadowColor;
        else
            return enableShadow ? shadowColor : 0;
    }

    @Override
    public void setShadowColor(int color) {
        if ( this.shadowColor != color) {
            this.shadowColor = color;
            if ( enableShadow ) {
                mUpdate = true;
            }
        }
    }

    @Override
    public boolean isEnableShadow() {
        return this.enableShadow;
    }

    @Override
    public void EnableShadow(boolean shadow) {
        if ( this.enableShadow != shadow ) {
            this.enableShadow = shadow;
            mUpdate = true;
        }
    }

    @Override
    public boolean isEnableGlow() {
        return this.enableGlow;
    }

    @Override
    public void EnableGlow(boolean glow) {
        if ( this.enableGlow != glow ) {
            this.enableGlow = glow;
            mUpdate = true;
        }
    }

    @Override
    public boolean isEnableOutline() {
        return this.enableOutline;
    }

    @Override
    public void EnableOutline(boolean outline) {
        if ( this.enableOutline != outline ) {
            this.enableOutline = outline;
            mUpdate = true;
        }
    }

    @Override
    public void setFontId(String fontId) {
        // Null and empty ids both return to the default typeface and rebuild the layout at once.
        if ( fontId == null ) {
            bUserFontMode = false;
            this.fontId = null;
            validDimensions = false;
            mUpdate = true;
            calcDimensions();
        } else if ( fontId.length() == 0 ) {
            bUserFontMode = false;
            this.fontId = null;
            validDimensions = false;
            mUpdate = true;
            calcDimensions();
        } else {
            if (this.fontId != fontId) {
                // An absolute path is treated as a user-supplied .ttf file
                if (fontId.charAt(0) == '/') {
                    int idx = fontId.lastIndexOf('.');
                    if (idx != -1 && fontId.substring(idx).compareToIgnoreCase(".ttf") == 0) {
                        File fontFile = new File(fontId);
                        if (fontFile.isFile()) {
                            bUserFontMode = true;
                            this.fontId = fontId;
                            validDimensions = false;
                            mUpdate = true;
                            calcDimensions();
                        }
                    }
                } else if (nexFont.isLoadedFont(fontId)) {
                    bUserFontMode = false;
                    this.fontId = fontId;
                    validDimensions = false;
                    mUpdate = true;
                    calcDimensions();
                }
            }
        }
    }

    @Override
    public String getFontId() {
        return getFontIdInternal(true);
    }

    @Override
    public int width() {
        return getWidth();
    }

    @Override
    public int height() {
        return getHeight();
    }

    @Override
    public void setBackGroundColor(int color ) {
        if (bgColor != color) {
            bgColor = color;
            mUpdate = true;
        }
    }

    @Override
    public void setRemarkImage(Bitmap src) {
        remark = src;
    }

    @Override
    public int getBackGroundColor() {
        return bgColor;
    }

    @Override
    public Bitmap getRemarkImage(Bitmap bitmap) {
        return remark;
    }

    /**
     * With userFont false, a user .ttf path is hidden and null is returned, so only built-in font
     * ids come through.
     */
    String getFontIdInternal(boolean userFont) {
        if (userFont) return fontId;
        if (!bUserFontMode) return fontId;
        return null;
    }

    /**
     * Returns null when either scaled size is 0 or less. Example: width 200 at actualScale 1.5
     * gives 300 pixels. A TextBox then replaces that size with its outer bound.
     */
    private synchronized Bitmap makeTextBitmap() {
        Bitmap bitmap;
        Canvas canvas;
        calcDimensions();
        int shadowPadding = getShadowPadding();
        int _width = (int) (width * actualScale);
        int _height = (int) (height * actualScale);
        if ((_width <= 0 || _height <= 0))
        {
            return null;
        }

        Rect boxRect = new Rect();
        Rect boxInnRect = new Rect();
        if (textBox != null) {
            textBox.getBound(_width, _height, boxRect, boxInnRect);
            _width = boxRect.width();
            _height = boxRect.height();
        }

        bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.scale(actualScale, actualScale);
        // Translating after scaling keeps the padding in unscaled units, so glyphs start clear of
        // the blur and stroke margin.
        canvas.translate(shadowPadding, shadowPadding);

        if (textBox != null) {
            textBox.setBackGroundColor( bgColor );
            textBox.drawBox(canvas, boxInnRect);
        } else {
            if (bgColor != 0)
                canvas.drawColor(bgColor);
        }
        // This paint is the shared cachedTextPaint held by the layout, so style changes persist
        // between calls. Each pass therefore sets what it needs: FILL here undoes the STROKE left
        // by an earlier outline pass.
        TextPaint localPaint = textLayout.getPaint();
        localPaint.setTextAlign(Paint.Align.LEFT);
        localPaint.setStyle(Paint.Style.FILL);
        // The passes are drawn from bottom to top: the blurred, offset shadow, then the glow
        // outside the glyph edges, then the solid fill, then the outline stroke on top.
        if (enableShadow) {
            localPaint.setMaskFilter(new BlurMaskFilter(shadowRadius / actualScale, BlurMaskFilter.Blur.NORMAL));
            localPaint.setColor(shadowColor);
            canvas.save();
            canvas.translate(shadowDx, shadowDy);
            textLayout.draw(canvas);
            canvas.restore();
        }
        if (enableGlow) {
            localPaint.setMaskFilter(new BlurMaskFilter(glowRadius / actualScale, BlurMaskFilter.Blur.OUTER));
            localPaint.setColor(glowColor);
            textLayout.draw(canvas);
        }
        // Without clearing the filter, the solid text would inherit the last blur.
        localPaint.setMaskFilter(null);
        localPaint.setColor(textColor);
        textLayout.draw(canvas);
        if (enableOutline) {
            textLayout.getPaint().setStyle(Paint.Style.STROKE);
            localPaint.setColor(outlineColor);
            localPaint.setStrokeWidth(outlineWidth / actualScale);
            textLayout.draw(canvas);
        }

        return bitmap;
    }

    private int typefaceFlags;
    private boolean underLine = false;
    private TextPaint cachedTextPaint;

    /**
     * Reuses one TextPaint and resets it each time. A layout rebuilt from this paint shares the
     * object with the layout it replaces. FILL_AND_STROKE at outlineWidth makes the measured width
     * include the outline.
     */
    private TextPaint getPaint() {
        Typeface typeface = null;
        if (cachedTextPaint == null)
            cachedTextPaint = new TextPaint();
        else
            cachedTextPaint.reset();
        TextPaint textPaint = cachedTextPaint;
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffffffff);
        textPaint.setStrokeWidth(outlineWidth);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A user font is loaded from its file path; other ids are looked up through nexFont. A
        // null typeface falls back to the default, and typefaceFlags applies in both cases.
        if (fontId != null) {
            if (bUserFontMode)
                typeface = Typeface.createFromFile(fontId);
            else
                typeface = nexFont.getTypeface(mContext, fontId);
        }
        if (typeface != null)
            textPaint.setTypeface(Typeface.create(typeface, typefaceFlags));
        else
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typefaceFlags));
        if (underLine)
            textPaint.setUnderlineText(true);
        return textPaint;
    }

    /**
     * Padding is the largest of the outline width, the glow radius, and the shadow radius plus the
     * larger absolute shadow offset, rounded up. The defaults give max(1, 8, 5+3) = 8. Every
     * effect is counted whether it is enabled or not.
     */
    private int getShadowPadding() {
        return (int) Math.ceil(Math.max(outlineWidth, Math.max(glowRadius, shadowRadius + Math.max(Math.abs(shadowDx), Math.abs(shadowDy)))));
    }

    /**
     * Builds its own paint and layout at textSize*scale and leaves the cached textLayout
     * untouched. Its output width is fitted to the cached width times scale. If calcDimensions has
     * never run, width is 0 and this returns null.
     */
    private synchronized Bitmap scaleUpBitmap(float scale) {
        Bitmap bitmap = null;
        Canvas canvas = null;
        TextPaint textPaint = new TextPaint();
        StaticLayout layout = null;
        textPaint.setTextSize(textSize * scale);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffffffff);
        textPaint.setStrokeWidth(outlineWidth * scale);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Typeface typeface = null;
        if (fontId != null) {
            if (bUserFontMode)
                typeface = Typeface.createFromFile(fontId);
            else
                typeface = nexFont.getTypeface(mContext, fontId);
        }
        if (typeface != null)
            textPaint.setTypeface(Typeface.create(typeface, typefaceFlags));
        else
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typefaceFlags));
        textPaint.setUnderlineText(underLine);
        int shadowPadding;
        Bidi bidi = new Bidi(getText(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        // The wrap width is capped at the aspect profile's width. The +1 keeps a single line from
        // wrapping after the width is truncated to int.
        int textWidth = (int) Math.min(nexApplicationConfig.getAspectProfile().getWidth(), StaticLayout.getDesiredWidth(getText(), textPaint) + 1);
        // Right-to-left text swaps the normal and opposite alignments
        if (textAlign.equals(Layout.Alignment.ALIGN_CENTER) || bidi.baseIsLeftToRight())
            layout = new StaticLayout(getText(), 0, getText().length(), textPaint, textWidth, textAlign, 1, 0, true);
        else if (!bidi.baseIsLeftToRight() && textAlign.equals(Layout.Alignment.ALIGN_NORMAL))
            layout = new StaticLayout(getText(), 0, getText().length(), textPaint, textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
        else if (!bidi.baseIsLeftToRight() && textAlign.equals(Layout.Alignment.ALIGN_OPPOSITE))
            layout = new StaticLayout(getText(), 0, getText().length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        // Same formula as getShadowPadding, with every term multiplied by scale.
        shadowPadding = (int) Math.ceil(Math.max(outlineWidth * scale, Math.max(glowRadius * scale, shadowRadius * scale + Math.max(Math.abs(shadowDx * scale), Math.abs(shadowDy * scale)))));

        int w = Math.max(1, layout.getWidth()) + shadowPadding * 2;
        int h = Math.max(1, layout.getHeight()) + shadowPadding * 2;
        int scaledW = (int)(width * scale);
        // newScale maps the scaled layout onto the target width, and the height uses the same
        // factor so the aspect ratio is kept. Example: cached width 216 at scale 2 gives a target
        // of 432. A scaled layout 440 wide gives newScale ≈ 0.982, so scaled_w is about 432 after
        // truncation.
        float newScale = scaledW / (float)w;
        int scaled_w = (int)(w * newScale);
        int scaled_h = (int)(h * newScale);
        Log.d(LOG_TAG, "scaleUpBitmap() scale=" + scale + ", targetWidth=" + scaledW + ", width=" + w + ", scaled_w=" + scaled_w + ", newScale=" + newScale);
        if (scaled_w > 0 && scaled_h > 0)
        {

            Rect boxRect = new Rect();
            Rect boxInnRect = new Rect();
            if (textBox != null) {
                // The box is scaled for bound and draw, then reset to 1 so later unscaled calls
                // use normal box metrics.
                textBox.setScaleUp(scale);
                textBox.getBound(scaled_w, scaled_h, boxRect, boxInnRect);
                scaled_w = boxRect.width();
                scaled_h = boxRect.height();
            }

            Log.d(LOG_TAG, "scaleUpBitmap() scaled_w=" + scaled_w + ", scaled_h=" + scaled_h + ", width=" + w);

            bitmap = Bitmap.createBitmap(scaled_w, scaled_h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);


            canvas.scale(newScale, newScale);
            canvas.translate(shadowPadding, shadowPadding);

            if (textBox != null) {
                textBox.setBackGroundColor( bgColor );
                textBox.drawBox(canvas, boxInnRect);
                textBox.setScaleUp(1);
            } else {
                if (bgColor != 0)
                    canvas.drawColor(bgColor);
            }

            TextPaint localPaint = layout.getPaint();
            localPaint.setTextAlign(Paint.Align.LEFT);
            localPaint.setStyle(Paint.Style.FILL);
            if (enableShadow) {
                // The blur radius is scaled by scale and divided by newScale, matching the canvas
                // factor applied above.
                localPaint.setMaskFilter(new BlurMaskFilter(shadowRadius * scale/newScale, BlurMaskFilter.Blur.NORMAL));
                localPaint.setColor(shadowColor);
                canvas.save();
                canvas.translate(shadowDx, shadowDy);
                layout.draw(canvas);
                canvas.restore();
            }

            if (enableGlow) {
                localPaint.setMaskFilter(new BlurMaskFilter(glowRadius * scale/newScale, BlurMaskFilter.Blur.OUTER));
                localPaint.setColor(glowColor);
                layout.draw(canvas);
            }
            localPaint.setMaskFilter(null);
            localPaint.setColor(textColor);
            layout.draw(canvas);
            if (enableOutline) {
                layout.getPaint().setStyle(Paint.Style.STROKE);
                localPaint.setColor(outlineColor);
                localPaint.setStrokeWidth(outlineWidth * scale/newScale);
                layout.draw(canvas);
            }
            return bitmap;
        } else
            return null;
    }

    /**
     * Returns early while the cached layout is valid. Example: a layout 120x60 with padding 8
     * gives 136x76. Empty text still yields at least 1 pixel plus padding in each dimension.
     */
    private synchronized void calcDimensions() {
        if (validDimensions && textLayout != null) return;
        TextPaint paint = getPaint();
        int textWidth = (int) Math.min(nexApplicationConfig.getAspectProfile().getWidth(), StaticLayout.getDesiredWidth(getText(), paint) + 1);
        Bidi bidi = new Bidi(getText(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        // Right-to-left text swaps the normal and opposite alignments
        if (textAlign.equals(Layout.Alignment.ALIGN_CENTER) || bidi.baseIsLeftToRight())
            textLayout = new StaticLayout(getText(), 0, getText().length(), paint, textWidth, textAlign, 1, 0, true);
        else if (!bidi.baseIsLeftToRight() && textAlign.equals(Layout.Alignment.ALIGN_NORMAL))
            textLayout = new StaticLayout(getText(), 0, getText().length(), paint, textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
        else if (!bidi.baseIsLeftToRight() && textAlign.equals(Layout.Alignment.ALIGN_OPPOSITE))
            textLayout = new StaticLayout(getText(), 0, getText().length(), paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        int shadowPadding = getShadowPadding();
        width = Math.max(1, textLayout.getWidth()) + shadowPadding * 2;
        height = Math.max(1, textLayout.getHeight()) + shadowPadding * 2;
        validDimensions = true;
    }

    public void getData(SaveDataFormat.OverlaysOf txtData) {
        // Type 1 marks a text overlay. textSize is truncated to an int, so 50.7 is saved as 50.
        // Font style, underline and alignment are not written.
        txtData.type = 1;
        txtData.text = this.getText();
        txtData.fontId = this.fontId;
        txtData.textSize = (int)this.textSize;
        txtData.textColor = this.textColor;
        txtData.enableGlow = this.enableGlow;
        txtData.enableOutline = this.enableOutline;
        txtData.enableShadow = this.enableShadow;
        txtData.glowColor = this.glowColor;
        txtData.glowRadius = this.glowRadius;
        txtData.glowType = this.glowType;
        txtData.outlineColor = this.outlineColor;
        txtData.outlineWidth = this.outlineWidth;
        txtData.shadowColor = this.shadowColor;
        txtData.shadowDx = this.shadowDx;
        txtData.shadowDy = this.shadowDy;
        txtData.shadowRadius = this.shadowRadius;
        txtData.bgColor = this.bgColor;
        // A boxStyle of 0 means no frame. The save-data constructor and loadData skip box creation
        // for it.
        txtData.boxStyle = 0;
        if ( textBox != null )
            txtData.boxStyle = textBox.getBoxStyle();
    }

    /**
     * Unlike the constructor, this invalidates the layout and requests a redraw. An existing box
     * is replaced only when its style differs. A boxStyle of 0 leaves the current box as it is.
     */
    public void loadData(LayoutFormat.OverlaysFormat saveData) {
        this.layerText = saveData.text;
        this.fontId = saveData.fontId;
        this.bUserFontMode = fontId != null && fontId.startsWith("/");
        this.textSize = saveData.textSize;
        this.textColor = saveData.textColor;

        this.enableGlow = saveData.enableGlow;
        this.enableOutline = saveData.enableOutline;
        this.enableShadow = saveData.enableShadow;
        this.glowColor = saveData.glowColor;
        this.glowRadius = saveData.glowRadius;
        this.glowType = saveData.glowType;
        this.outlineColor = saveData.outlineColor;
        this.outlineWidth = saveData.outlineWidth;
        this.shadowColor = saveData.shadowColor;
        this.shadowDx = saveData.shadowDx;
        this.shadowDy = saveData.shadowDy;
        this.shadowRadius = saveData.shadowRadius;
        this.bgColor = saveData.bgColor;
        validDimensions = false;
        mUpdate = true;
        if (saveData.boxStyle != 0) {
            if (textBox != null && textBox.getBoxStyle() != saveData.boxStyle) {
                textBox = null;
            }
            if (textBox == null) {
                textBox = TextBox.getTextBox(saveData.boxStyle);
            }
        }
    }

    private TextBox textBox;

    /**
     * Null removes the frame, and getWidth and getHeight then report the raw text size.
     */
    public void setTextBox(TextBox box) {
        textBox = box;
    }

    public TextBox getTextBox() {
        return textBox;
    }
    /**
     * The flags are passed to Typeface.create in both paint builders.
     */
    public void setFontStyle(int flags){
        typefaceFlags = flags;
        validDimensions = false;
        mUpdate = true;
    }
    public int getFontStyle(){
        return typefaceFlags;
    }
    public void setUnderLine(boolean enable){
        underLine = enable;
        validDimensions = false;
        mUpdate = true;
    }
    public boolean getUnderLine(){
        return underLine;
    }
    /**
     * The value is stored only while the current alignment is one of the three Layout.Alignment
     * constants. It is applied when a layout is next built.
     */
    public void setLayoutAlignment(Layout.Alignment align){
        if(textAlign.equals(Layout.Alignment.ALIGN_CENTER)){
            textAlign = align;
        }else if(textAlign.equals(Layout.Alignment.ALIGN_NORMAL)){
            textAlign = align;
        }else if(textAlign.equals(Layout.Alignment.ALIGN_OPPOSITE)){
            textAlign = align;
        }
    }
    public Layout.Alignment getLayoutAlignment(){
        return textAlign;
    }
}
