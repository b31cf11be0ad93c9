/*
 * Gathers editor settings into three mutable groups with public fields: view behaviour, layout and
 * frame. A Config comes only from getInstance, which fills the groups from the static Default
 * values current at that moment, or from dup, which builds new group objects field by field from
 * another Config. Changing a Default field therefore affects only configs made afterwards. The
 * Debug flags are static and shared by every config.
 */
package com.lanlaza.collage;

public class Config {
    /**
     * Non-static inner class with package-private constructors, so instances are made through an
     * enclosing Config, as its constructors do.
     */
    public class CollageView {
        CollageView() {
            touchRadius = Default.touchRadius;
            touchSlop = Default.touchSlop;
            bgColor = Default.bgColor;
            duration = Default.duration;
            touchLongClickDelayTimeMs = Default.touchLongClickDelayTimeMs;
            touchLongClickIgnore = Default.touchLongClickIgnore;
            focusColor = Default.focusColor;
            focusWidth = Default.focusWidth;
            autoVideoPlay = Default.autoVideoPlay;
            repeatVideoPlay = Default.repeatVideoPlay;
            // Starts true with no matching Default field.
            touchClickAssetTextToShowKeyboard = true;
        }

        CollageView(CollageView from) {
            // Must list the same eleven fields as the default constructor, or a dup leaves the
            // missing field at its Java default.
            touchRadius = from.touchRadius;
            touchSlop = from.touchSlop;
            bgColor = from.bgColor;
            duration = from.duration;
            touchLongClickDelayTimeMs = from.touchLongClickDelayTimeMs;
            touchLongClickIgnore = from.touchLongClickIgnore;
            focusColor = from.focusColor;
            focusWidth = from.focusWidth;
            autoVideoPlay = from.autoVideoPlay;
            repeatVideoPlay = from.repeatVideoPlay;
            touchClickAssetTextToShowKeyboard = from.touchClickAssetTextToShowKeyboard;
        }

        public float touchRadius;
        public int touchSlop;
        public int bgColor;
        public int duration; // msec,
        public int touchLongClickDelayTimeMs;
        public boolean touchLongClickIgnore;
        public int focusColor;
        public int focusWidth;
        public boolean autoVideoPlay;
        public boolean repeatVideoPlay;
        public boolean touchClickAssetTextToShowKeyboard;
    }
    public class CollageLayout {

        CollageLayout() {
            // Shares the Default.basicColor array itself, so changing one of its elements changes
            // the colors seen by every config built from it.
            basicColor = Default.basicColor;
            layerWidth = Default.layerWidth;
            layerHeight = Default.layerHeight;
            transparency = Default.transparency;
            // These six flags are fixed here rather than read from Default.
            onTouchFrameAddNRemove = true;
            onTouchFrameMove = true;
            onLongTouchSourceRemove = false;
            autoResizeAspectRatio = true;
            onLongTouchSourceSwap = true;
            onTouchSourceEditOnLayout = true;
        }
        CollageLayout(CollageLayout from) {
            // Copies the array reference, so the copy and its source use the same color array.
            basicColor = from.basicColor;
            layerWidth = from.layerWidth;
            layerHeight = from.layerHeight;
            transparency = from.transparency;
            onTouchFrameAddNRemove = from.onTouchFrameAddNRemove;
            onTouchFrameMove = from.onTouchFrameMove;
            onLongTouchSourceRemove = from.onLongTouchSourceRemove;
            autoResizeAspectRatio = from.autoResizeAspectRatio;
            onLongTouchSourceSwap = from.onLongTouchSourceSwap;
            onTouchSourceEditOnLayout = from.onTouchSourceEditOnLayout;
        }

        public int[] basicColor;
        public int layerWidth;
        public int layerHeight;
        public boolean transparency;
        public boolean onTouchFrameAddNRemove;
        public boolean onTouchFrameMove;
        public boolean onLongTouchSourceRemove;
        public boolean autoResizeAspectRatio;
        public boolean onLongTouchSourceSwap;
        public boolean onTouchSourceEditOnLayout;
    }
    public class Frame {


        Frame() {
            cornerRound = Default.cornerRound;
            frameMargin = Default.frameMargin;
            minWidth = Default.minWidth;
            minHeight = Default.minHeight;
            // The shadow is off with an opaque black color, and fixSourceToFrame starts true; none
            // of these come from Default.
            enableOutShadow = false;
            colorOutShadow = 0xFF000000;
            fixSourceToFrame = true;
        }

        Frame(Frame from) {
            // Copies the same seven fields the default constructor sets, so a new field must be
            // added to both.
            frameMargin = from.frameMargin;
            minWidth = from.minWidth;
            minHeight = from.minHeight;
            cornerRound = from.cornerRound;
            enableOutShadow = from.enableOutShadow;
            colorOutShadow = from.colorOutShadow;
            fixSourceToFrame = from.fixSourceToFrame;
        }

        public int frameMargin;
        public int minWidth;
        public int minHeight;
        public int cornerRound;
        public boolean enableOutShadow;
        public int colorOutShadow;
        public boolean fixSourceToFrame;
    }

    public CollageView view;
    public CollageLayout layout;
    public Frame frame;

    /**
     * Package-private: only classes in this package can read or set it.
     */
    boolean readOnly = false;

    private Config() {
        view = new CollageView();
        layout = new CollageLayout();
        frame = new Frame();
    }

    private Config(Config from) {
        view = new CollageView(from.view);
        layout = new CollageLayout(from.layout);
        frame = new Frame(from.frame);
        // readOnly 는 copy 하지 않음, 사용자가 false 로 복사하도록 한다,
    }

    /**
     * Returns a separate Config whose three groups are new objects, apart from the shared
     * basicColor array.
     */
    public static Config dup(Config original) {
        return new Config(original);
    }

    /**
     * Each call returns a new Config; no instance is kept or shared.
     */
    public static Config getInstance() {
        return new Config();
    }

    /**
     * Global switches shared by all configs in the process, unlike the per-config groups.
     */
    public static class Debug {
        public static boolean frameEditModeShowAABBRect = false;
        public static boolean touchRectShow = false;
        public static boolean splitFrameLineShow = true;
    }

    public static class Default {
        public static float touchRadius = 20;
        public static int touchSlop = 20;
        public static int bgColor = 0xFF000000;
        public static int duration = 6000; // msec,
        public static int touchLongClickDelayTimeMs = 1200;
        public static boolean touchLongClickIgnore = false;

        /**
         * Three colors in this order; the array object is handed on to each new layout group.
         */
        public static int basicColor[] = new int[]{
                0xFFFF0000, // red
                0xFF0000FF, // blue
                0xFFFFFF00  // YELLOW
        };

        //1080 * 1080
        public static int layerWidth = 1080;
        public static int layerHeight = 1080;

        public static boolean transparency = false;
        public static int frameMargin = 10;
        public static int minWidth = 160;
        public static int minHeight = 160;
        public static int cornerRound = 0;

        /**
         * Opaque green as an Android ARGB color int.
         */
        public static int focusColor = 0xFF00FF00;
        public static int focusWidth = 5;
        public static boolean autoVideoPlay = true;
        public static boolean repeatVideoPlay = true;
        public static int onLongTouchMode = 0;
    }
}
