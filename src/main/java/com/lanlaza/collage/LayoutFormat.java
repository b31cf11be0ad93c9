/*
 * Holds an in-memory collage layout (canvas and frame settings, outline points, frames, overlays
 * and a background) and builds it from saved JSON. getLayoutFormatFromSaveData parses the JSON
 * with Gson into SaveDataFormat. It copies the points first, then converts each frame against
 * those points, then adds overlays, optional config values and the background path. The nested
 * PolyPointFormat, FrameFormat and OverlaysFormat types define value equality, and
 * LayoutFormat.equals combines them through the static list helpers, so layouts compare field by
 * field rather than by identity. The copy constructor makes new lists but shares their element
 * objects.
 */
package com.lanlaza.collage;

import android.util.Log;

import com.google.gson.Gson;
import com.lanlaza.collage.impl.SaveDataFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LayoutFormat  {

    /**
     * Null-safe string equality: two nulls are equal and one null is not. Otherwise compareTo
     * decides, which for non-null values agrees with String.equals.
     */
    private static boolean StringEquals(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (b == null && a != null) return false;

        return a.compareTo(b) == 0;
    }

    /**
     * Compares lists element by element, in order, with the same null rules as StringEquals, so
     * [a, b] and [b, a] are unequal. The next two helpers repeat this shape for frames and
     * overlays.
     */
    private static boolean ListPPFEquals(List<PolyPointFormat> a, List<PolyPointFormat> b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (b == null && a != null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i)))
                return false;
        }
        return true;
    }

    private static boolean ListFFEquals(List<FrameFormat> a, List<FrameFormat> b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (b == null && a != null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i)))
                return false;
        }
        return true;
    }

    private static boolean ListOFEquals(List<OverlaysFormat> a, List<OverlaysFormat> b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (b == null && a != null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares integer lists by value after unboxing, so two distinct Integer objects holding 300
     * still match, which a reference comparison with == would not guarantee.
     */
    private static boolean ListIntEquals(List<Integer> a, List<Integer> b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (b == null && a != null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            int v = Integer.compare(a.get(i), b.get(i));
            if (v != 0)
                return false;
        }
        return true;
    }

    class compare<T, E> {
        boolean com(List<T> a, List<E> b) {
            return true;
        }
    }
    /**
     * Codes for the command field. Loading from save data sets kCommand_Whole, and equals compares
     * command, so two otherwise identical layouts with different codes are unequal.
     */
    static public final int kCommand_Whole = 0;
    static public final int kCommand_SourceState = 1;
    static public final int kCommand_SourceRemove = 2;
    static public final int kCommand_SourceAdd = 3;
    static public final int kCommand_SourceChange = 4;
    static public final int kCommand_ConfigChange = 5;
    static public final int kCommand_OverlayWhole = 6;
    static public final int kCommand_BG = 7;
    public String assetId;
    public String itemId;
    public int style;

    /**
     * These start from Config.Default and are overwritten only when the saved data carries a
     * config block.
     */
    public int layerWidth = Config.Default.layerWidth;
    public int layerHeight = Config.Default.layerHeight;
    public int cornerRound = Config.Default.cornerRound;
    public int frameMargin = Config.Default.frameMargin;
    public int minWidth = Config.Default.minWidth;
    public int minHeight = Config.Default.minHeight;
    public boolean enableOutShadow = false;
    public int colorOutShadow = 0xff000000;   //ARGB
    public int bgColor = Config.Default.bgColor;
    public int command;
    public String bgSource;
    /**
     * Crop rectangle for the background. It is set only together with bgSource, so it stays 0 when
     * no background is saved.
     */
    public int bgLeft;
    public int bgTop;
    public int bgRight;
    public int bgBottom;

    /**
     * One outline point, keyed by id. FrameFormat refers to points through these ids.
     */
    public static class PolyPointFormat {
        public int id;
        public float x;
        public float y;
        public boolean fixPoint;
        public int method;

        @Override
        public boolean equals(Object o) {   //必须对equals方法和hashcode方法一起重载
            if (this == o) return true;
            if (!(o instanceof PolyPointFormat)) return false;
            PolyPointFormat that = (PolyPointFormat) o;
            // Float.compare treats NaN as equal to NaN and separates 0.0 from -0.0, which agrees
            // with the boxed Float hashing in hashCode.
            return id == that.id &&
                    Float.compare(that.x, x) == 0 &&
                    Float.compare(that.y, y) == 0 &&
                    fixPoint == that.fixPoint && method == that.method;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, x, y, fixPoint, method);
        }
    }

    /**
     * Point pool for the whole layout. Frames look up their mask points here by id while they are
     * loaded, so this list must be filled before frames are built.
     */
    public List<PolyPointFormat> polyPointOfList;

    /**
     * Saved state of one frame: its bounds, mask, placement transform, color adjustment values,
     * lutId and source path.
     */
    public static class FrameFormat {
        public long id = 0;
        public float left;
        public float top;
        public float right;
        public float bottom;
        public int ARGBColor;
        public List<Integer> polyPointIndexs;
        public List<PolyPointFormat> maskPoints;
        public int maskStyle;
        public int frameWidth;
        public int frameHeight;
        public float frameCenterX;
        public float frameCenterY;
        public int frameRotate;
        public float translateX;
        public float translateY;
        public float rotateDegree;
        public float scaleX;
        public float scaleY;
        public int mFlipMode;
        public int mBrightness;
        public int mContrast;
        public int mSaturation;
        public int mHue;
        public int lutId;
        public int priority;
        public String sourcePath;

        public FrameFormat() {

        }

        /**
         * Converts a saved frame, resolving its point indexes against polyPoints. id and mFlipMode
         * are set to 0 here rather than read from the save.
         */
        public FrameFormat(SaveDataFormat.FrameOf frame, List<PolyPointFormat> polyPoints) {
            id = 0;
            left = frame.left;
            top = frame.top;
            right = frame.right;
            bottom = frame.bottom;
            ARGBColor = frame.ARGBColor;
            // Each index is matched to the first point whose id equals it, and an index with no
            // match adds nothing. With indexes [2, 5] and pool ids 1 to 4, maskPoints holds only
            // point 2. The matched objects are shared with the layout's pool, not copied.
            if (frame.polyPointIndexs != null) {
                polyPointIndexs = new ArrayList<>();
                maskPoints = new ArrayList<>();
                for (Integer i : frame.polyPointIndexs) {
                    polyPointIndexs.add(i);
                    for (PolyPointFormat p : polyPoints) {
                        if (p.id == i) {
                            maskPoints.add(p);
                            break;
                        }
                    }
                }
            }
            maskStyle = frame.maskStyle;
            // Explicit mask points, when present, replace any list built from indexes above. These
            // new points keep the default id 0.
            if (frame.maskPoints != null) {
                maskPoints = new ArrayList<>();
                for (SaveDataFormat.PolyPointOf ppf : frame.maskPoints) {
                    PolyPointFormat nppf = new PolyPointFormat();
                    nppf.x = ppf.x;
                    nppf.y = ppf.y;
                    nppf.fixPoint = ppf.fixPoint;
                    nppf.method = ppf.method;
                    maskPoints.add(nppf);
                }
            }
            frameWidth = frame.frameWidth;
            frameHeight = frame.frameHeight;
            frameCenterX = frame.frameCenterX;
            frameCenterY = frame.frameCenterY;
            frameRotate = frame.frameRotate;
            translateX = frame.translateX;
            translateY = frame.translateY;
            rotateDegree = frame.rotateDegree;
            scaleX = frame.scaleX;
            scaleY = frame.scaleY;
            mFlipMode = 0;
            mBrightness = frame.mBrightness;
            mContrast = frame.mContrast;
            mSaturation = frame.mSaturation;
            mHue = frame.mHue;
            lutId = frame.lutId;
            // sourcePath is read only when the frame is flagged as having a source; otherwise it
            // is null.
            if (frame.source)
                sourcePath = frame.sourceOf.path;
            else
                sourcePath = null;
            priority = frame.priority;
        }


        /**
         * Compares every field except id, so a frame loaded from data (id 0) equals a frame with
         * another id and the same content.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FrameFormat)) return false;
            FrameFormat that = (FrameFormat) o;
            return Float.compare(that.left, left) == 0 &&
                    Float.compare(that.top, top) == 0 &&
                    Float.compare(that.right, right) == 0 &&
                    Float.compare(that.bottom, bottom) == 0 &&
                    ARGBColor == that.ARGBColor &&
                    maskStyle == that.maskStyle &&
                    frameWidth == that.frameWidth &&
                    frameHeight == that.frameHeight &&
                    Float.compare(that.frameCenterX, frameCenterX) == 0 &&
                    Float.compare(that.frameCenterY, frameCenterY) == 0 &&
                    frameRotate == that.frameRotate &&
                    Float.compare(that.translateX, translateX) == 0 &&
                    Float.compare(that.translateY, translateY) == 0 &&
                    Float.compare(that.rotateDegree, rotateDegree) == 0 &&
                    Float.compare(that.scaleX, scaleX) == 0 &&
                    Float.compare(that.scaleY, scaleY) == 0 &&
                    mFlipMode == that.mFlipMode &&
                    mBrightness == that.mBrightness &&
                    mContrast == that.mContrast &&
                    mSaturation == that.mSaturation &&
                    mHue == that.mHue &&
                    lutId == that.lutId &&
                    priority == that.priority &&
                    ListIntEquals(polyPointIndexs, that.polyPointIndexs) &&
                    ListPPFEquals(maskPoints, that.maskPoints) &&
                    StringEquals(sourcePath, that.sourcePath);
        }

        /**
         * Hashes the same fields that equals compares. The list hashes rely on each element's
         * hashCode, which keeps them consistent with element-wise list equality.
         */
        @Override
        public int hashCode() {
            return Objects.hash(left, top, right, bottom, ARGBColor, polyPointIndexs, maskPoints, maskStyle,
                    frameWidth, frameHeight, frameCenterX, frameCenterY, frameRotate, translateX, translateY,
                    rotateDegree, scaleX, scaleY, mFlipMode, mBrightness, mContrast, mSaturation, mHue, lutId,
                    priority, sourcePath);
        }
    }

    /**
     * Saved state of one overlay: its type, text and resource references, transform and text
     * styling. The field defaults give a fresh overlay a shadow and no glow or outline.
     */
    public static class OverlaysFormat {
        public int type;
        public int overlayId = 0;
        public String text;
        public String id;
        public String externalPath;
        public float translateX;
        public float translateY;
        public float rotateDegree = 0f;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public String fontId;
        public int textSize;
        public int textColor;
        public boolean enableShadow = true;
        public int shadowColor = 0xff000000;
        public float shadowRadius = 5;
        public float shadowDx = 3;
        public float shadowDy = 3;
        public boolean enableGlow = false;
        public int glowColor = 0xaaffffaa;
        public float glowRadius = 8;
        public int glowType = 0;
        public boolean enableOutline = false;
        public int outlineColor = 0xffcccccc;
        public float outlineWidth = 1;
        public int bgColor = 0;
        public int boxStyle = 0;

        public OverlaysFormat() {
        }

        /**
         * Copies every styling field from the saved overlay. overlayId is reset to 0, and equals
         * does not compare it.
         */
        OverlaysFormat(SaveDataFormat.OverlaysOf overlays) {
            type = overlays.type;
            overlayId = 0;
            text = overlays.text;
            id = overlays.id;
            externalPath = overlays.externalPath;
            translateX = overlays.translateX;
            translateY = overlays.translateY;
            rotateDegree = overlays.rotateDegree;
            scaleX = overlays.scaleX;
            scaleY = overlays.scaleY;
            fontId = overlays.fontId;
            textSize = overlays.textSize;
            textColor = overlays.textColor;
            enableShadow = overlays.enableShadow;
            shadowColor = overlays.shadowColor;
            shadowRadius = overlays.shadowRadius;
            shadowDx = overlays.shadowDx;
            shadowDy = overlays.shadowDy;
            enableGlow = overlays.enableGlow;
            glowColor = overlays.glowColor;
            glowRadius = overlays.glowRadius;
            glowType = overlays.glowType;
            enableOutline = overlays.enableOutline;
            outlineColor = overlays.outlineColor;
            outlineWidth = overlays.outlineWidth;
            bgColor = overlays.bgColor;
            boxStyle = overlays.boxStyle;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OverlaysFormat)) return false;
            OverlaysFormat that = (OverlaysFormat) o;
            return type == that.type &&
                    Float.compare(that.translateX, translateX) == 0 &&
                    Float.compare(that.translateY, translateY) == 0 &&
                    Float.compare(that.rotateDegree, rotateDegree) == 0 &&
                    Float.compare(that.scaleX, scaleX) == 0 &&
                    Float.compare(that.scaleY, scaleY) == 0 &&
                    textSize == that.textSize &&
                    textColor == that.textColor &&
                    enableShadow == that.enableShadow &&
                    shadowColor == that.shadowColor &&
                    Float.compare(that.shadowRadius, shadowRadius) == 0 &&
                    Float.compare(that.shadowDx, shadowDx) == 0 &&
                    Float.compare(that.shadowDy, shadowDy) == 0 &&
                    enableGlow == that.enableGlow &&
                    glowColor == that.glowColor &&
                    Float.compare(that.glowRadius, glowRadius) == 0 &&
                    glowType == that.glowType &&
                    enableOutline == that.enableOutline &&
                    outlineColor == that.outlineColor &&
                    Float.compare(that.outlineWidth, outlineWidth) == 0 &&
                    bgColor == that.bgColor &&
                    boxStyle == that.boxStyle &&
                    StringEquals(text, that.text) &&
                    StringEquals(id, that.id) &&
                    StringEquals(externalPath, that.externalPath) &&
                    StringEquals(fontId, that.fontId);
        }

        /**
         * Leaves out the four string fields. It hashes only fields that equals also compares, so
         * equal overlays still share a hash, although overlays that differ only in text collide.
         */
        @Override
        public int hashCode() {
            return Objects.hash(type, translateX, translateY, rotateDegree, scaleX, scaleY, textSize, textColor,
                    enableShadow, shadowColor, shadowRadius, shadowDx, shadowDy, enableGlow, glowColor,
                    glowRadius, glowType, enableOutline, outlineColor, outlineWidth, bgColor, boxStyle);
        }
    }

    public List<FrameFormat> frameOfList;
    /**
     * Overlays loaded from save data; null when the save has none.
     */
    public List<OverlaysFormat> overlayTextOf;
    /**
     * Built only when the save has overlay resources, otherwise null. equals and hashCode ignore
     * it.
     */
    OverlayFrame overlayFrame;  //包含overlay相关内容

    public LayoutFormat() {

    }

    /**
     * Copies the scalar settings and makes new lists, but each list holds the same element
     * objects, so editing a PolyPointFormat or FrameFormat through the copy also changes the
     * original. Null lists stay null.
     */
    public LayoutFormat(LayoutFormat layoutFormat) {
        assetId = layoutFormat.assetId;
        itemId = layoutFormat.itemId;
        style = layoutFormat.style;
        command = layoutFormat.command;
        if (layoutFormat.polyPointOfList != null) {
            polyPointOfList = new ArrayList<>();
            for (PolyPointFormat p : layoutFormat.polyPointOfList) {
                polyPointOfList.add(p);
            }
        }
        if (layoutFormat.frameOfList != null) {
            frameOfList = new ArrayList<>();
            for (FrameFormat f : layoutFormat.frameOfList) {
                frameOfList.add(f);
            }
        }
        if (layoutFormat.overlayTextOf != null) {
            overlayTextOf = new ArrayList<>();
            for (OverlaysFormat o : layoutFormat.overlayTextOf) {
                overlayTextOf.add(o);
            }
        }
        layerWidth = layoutFormat.layerWidth;
        layerHeight = layoutFormat.layerHeight;
        cornerRound = layoutFormat.cornerRound;
        frameMargin = layoutFormat.frameMargin;
        minWidth = layoutFormat.minWidth;
        minHeight = layoutFormat.minHeight;
        enableOutShadow = layoutFormat.enableOutShadow;
        colorOutShadow = layoutFormat.colorOutShadow;
        bgColor = layoutFormat.bgColor;
    }

    /**
     * Builds a layout from saved JSON. The steps run in a fixed order: points before frames,
     * because each FrameFormat resolves its indexes against layoutFormat.polyPointOfList.
     */
    public static LayoutFormat getLayoutFormatFromSaveData(final String saveData) {
        SaveDataFormat saveDataFormat = new Gson().fromJson(saveData, SaveDataFormat.class);
        LayoutFormat layoutFormat = new LayoutFormat();
        layoutFormat.style = saveDataFormat.collageLayoutOf.style;
        layoutFormat.command = kCommand_Whole;
        if (saveDataFormat.collageLayoutOf.polyPointOfList != null) {
            layoutFormat.polyPointOfList = new ArrayList<>();
            for (SaveDataFormat.PolyPointOf p : saveDataFormat.collageLayoutOf.polyPointOfList) {
                LayoutFormat.PolyPointFormat pf = new LayoutFormat.PolyPointFormat();
                pf.id = p.id;
                pf.x = p.x;
                pf.y = p.y;
                pf.method = p.method;
                pf.fixPoint = p.fixPoint;
                layoutFormat.polyPointOfList.add(pf);
            }
            Log.d("LayoutFormat", "layoutFormat.polyPointOfList=" + layoutFormat.polyPointOfList.size());
        }
        if (saveDataFormat.collageLayoutOf.frameOfList != null) {
            layoutFormat.frameOfList = new ArrayList<>();
            for (SaveDataFormat.FrameOf f : saveDataFormat.collageLayoutOf.frameOfList) {
                layoutFormat.frameOfList.add(new FrameFormat(f, layoutFormat.polyPointOfList));
            }
        }

        if (saveDataFormat.overlayTextOf != null) {
            layoutFormat.overlayTextOf = new ArrayList<>();
            for (SaveDataFormat.OverlaysOf overlays : saveDataFormat.overlayTextOf) {
                layoutFormat.overlayTextOf.add(new OverlaysFormat(overlays));
            }
        }

        // When config is present, its layout, frame and view sections are all read. Without it,
        // the Config.Default values from the field initializers remain.
        if (saveDataFormat.config != null) {
            layoutFormat.layerWidth = saveDataFormat.config.layout.layerWidth;
            layoutFormat.layerHeight = saveDataFormat.config.layout.layerHeight;
            layoutFormat.cornerRound = saveDataFormat.config.frame.cornerRound;
            layoutFormat.frameMargin = saveDataFormat.config.frame.frameMargin;
            layoutFormat.minWidth = saveDataFormat.config.frame.minWidth;
            layoutFormat.minHeight = saveDataFormat.config.frame.minHeight;
            layoutFormat.enableOutShadow = saveDataFormat.config.frame.enableOutShadow;
            layoutFormat.colorOutShadow = saveDataFormat.config.frame.colorOutShadow;
            layoutFormat.bgColor = saveDataFormat.config.view.bgColor;
        }
        // The background path gets a scheme prefix by source type, added only once. The asset path
        // bg/a.jpg becomes asset:bg/a.jpg, while asset:bg/a.jpg stays as it is. Raw sources get
        // raw: the same way, and other types keep the path unchanged.
        if (saveDataFormat.collageLayoutOf.bgSource != null) {
            String path = saveDataFormat.collageLayoutOf.bgSource.path;
            if (saveDataFormat.collageLayoutOf.bgSource.sourceType == Source.SourceType_ASSET_ITEM) {
                if (!path.startsWith("asset:")) {
                    path = "asset:" + saveDataFormat.collageLayoutOf.bgSource.path;
                }
            } else
            if (saveDataFormat.collageLayoutOf.bgSource.sourceType == Source.SourceType_RESOURCE_RAW) {  //raw source
                if (!path.startsWith("raw:")) {
                    path = "raw:" + saveDataFormat.collageLayoutOf.bgSource.path;
                }
            }

            layoutFormat.bgSource = path;
            layoutFormat.bgLeft = saveDataFormat.collageLayoutOf.bgCropLeft;
            layoutFormat.bgTop = saveDataFormat.collageLayoutOf.bgCropTop;
            layoutFormat.bgRight = saveDataFormat.collageLayoutOf.bgCropRight;
            layoutFormat.bgBottom = saveDataFormat.collageLayoutOf.bgCropBottom;
        }

        if (saveDataFormat.overlayResources != null)
            layoutFormat.overlayFrame = new OverlayFrame(saveDataFormat);
        else
            layoutFormat.overlayFrame = null;
        return layoutFormat;
    }

    /**
     * Compares all layout fields except overlayFrame, handing lists to the element-wise helpers.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LayoutFormat)) return false;
        LayoutFormat that = (LayoutFormat) o;
        return command == that.command &&
                style == that.style &&
                layerWidth == that.layerWidth &&
                layerHeight == that.layerHeight &&
                cornerRound == that.cornerRound &&
                frameMargin == that.frameMargin &&
                minWidth == that.minWidth &&
                minHeight == that.minHeight &&
                enableOutShadow == that.enableOutShadow &&
                colorOutShadow == that.colorOutShadow &&
                bgColor == that.bgColor &&
                bgLeft == that.bgLeft &&
                bgRight == that.bgRight &&
                bgTop == that.bgTop &&
                bgBottom == that.bgBottom &&
                StringEquals(assetId, that.assetId) &&
                StringEquals(itemId, that.itemId) &&
                ListPPFEquals(polyPointOfList, that.polyPointOfList) &&
                ListFFEquals(frameOfList, that.frameOfList) &&
                ListOFEquals(overlayTextOf, that.overlayTextOf) &&
                StringEquals(bgSource, that.bgSource);
    }

    /**
     * Hashes the same fields that equals compares, so equal layouts hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(command, assetId, itemId, polyPointOfList, frameOfList, overlayTextOf, style, layerWidth,
                layerHeight, cornerRound, frameMargin, minWidth, minHeight, enableOutShadow, colorOutShadow, bgColor,
                bgSource, bgLeft, bgRight, bgTop, bgBottom);
    }
}
