/*
 * Defines plain public-field containers for a saved collage, with no logic of their own. The root
 * holds a Config, text overlays, placed resources and one CollageLayoutOf. The layout holds a
 * background source with its crop rectangle, the shared PolyPointOf list and one FrameOf per
 * frame. Each FrameOf carries its transform, bounds, colour adjustments, mask data and its own
 * SourceOf.
 */
package com.lanlaza.collage.impl;

import com.lanlaza.collage.Config;

import java.util.List;

public class SaveDataFormat {

    /**
     * Stays 0 unless whoever fills this object sets it.
     */
    public int nexSaveDataFormatVersion = 0;
    public Config config;
    public List<OverlaysOf> overlayTextOf;
    public List< ResourceOf> overlayResources;
    public CollageLayoutOf collageLayoutOf;

    public static class SourceOf {
        public int sourceType;
        public int contentType;
        public int resId;
        public String path;
        public int rotate;
        public int trimDuration;
        public int trimStartTime;
        public int duration;

        public int originalWidth;
        public int originalHeight;
    }

    /**
     * Rotation 0 and scale 1 are the defaults, so a frame with only bounds set keeps an identity
     * transform; the four colour adjustments and lutId also start at 0.
     */
    public static class FrameOf {
        public int priority;

        public float rotateDegree = 0f;
        public float scaleX = 1f;
        public float scaleY = 1f;

        public float translateX;
        public float translateY;

        public float left;
        public float top;
        public float right;
        public float bottom;

        public float frameCenterX;
        public float frameCenterY;

        public int frameWidth;
        public int frameHeight;
        public int frameRotate;

        public int mBrightness = 0;
        public int mContrast = 0;
        public int mSaturation = 0;
        public int mHue = 0;

        public int ARGBColor;
        public boolean source;
        public int maskStyle;
        public List<Integer> polyPointIndexs;
        public List<PolyPointOf> maskPoints;
        public SourceOf sourceOf;

        public int lutId = 0;
    }

    /**
     * Mirrors the id, x, y and fixPoint fields of PolyPoint, plus a method value.
     */
    public static class PolyPointOf {
        public int id;

        public int method;

        public float x;
        public float y;

        public boolean fixPoint;
    }

    public static class CollageLayoutOf {

        public int sourceCount;

        public String assetId;

        public int style = 1;

        public SourceOf bgSource;

        /**
         * Background crop rectangle as four integer edges.
         */
        public int bgCropLeft;
        public int bgCropTop;
        public int bgCropRight;
        public int bgCropBottom;

        public List<PolyPointOf> polyPointOfList;

        public List<FrameOf> frameOfList;
    }

    public static class OverlaysOf {
        // Text Item
        public String id;
        public String fontId;

        public int type;
        public int textSize;
        public int textColor;
        public String text;


        public float translateX;
        public float translateY;

        public float rotateDegree = 0f;
        public float scaleX = 1f;
        public float scaleY = 1f;

        /**
         * Shadow starts on in opaque black, offset 3 right and 3 down with radius 5, while glow
         * and outline start off.
         */
        public boolean enableShadow = true;
        public int shadowColor = 0xFF000000;
        public float shadowRadius = 5f;
        public float shadowDx = 3f;
        public float shadowDy = 3f;

        public boolean enableGlow = false;
        public int glowColor = 0xAAFFFFAA;
        public float glowRadius = 8f;
        public int glowType = 0;

        public boolean enableOutline = false;
        public int outlineColor = 0xFFCCCCCC;
        public float outlineWidth = 1f;

        /**
         * A bgColor of 0 is fully transparent as an ARGB int.
         */
        public int bgColor = 0;
        public int boxStyle = 0;

        public String externalPath;

    }

    /**
     * A placed resource referenced by path, with position, scale and rotation; only rotateDegree
     * has a default.
     */
    public static class ResourceOf {

        public String path;

        public float x;
        public float y;
        public float scale;
        public int type;
        public float rotateDegree = 0f;
    }
}
