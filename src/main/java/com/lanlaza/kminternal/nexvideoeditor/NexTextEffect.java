/*
 * Renders styled text (optional outline, drop shadows, outer glows and custom letter spacing) into
 * an offscreen ARGB bitmap by laying out a TextView subclass and drawing it several times.
 * calculateTextImageRect sizes and lays out the view with padding reserved for the effects, and
 * makeTextBitmap draws it into a canvas, which reaches onDraw. onDraw binds a shared,
 * reference-counted GLES 2 context and renders each shadow or glow shape into a temporary bitmap.
 * Native code turns that bitmap, uploaded as a texture, into the effect image, which is read back
 * and composited under the final text. init() must run before drawing to acquire the context and
 * size limits, release() gives them back, and freeze() suppresses layout and invalidation while
 * onDraw changes colors and drawables.
 */
package com.lanlaza.kminternal.nexvideoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NexTextEffect extends TextView {
    private static final String LOG_TAG = "NexTextEffect";

    static {
        // StrictMode can flag disk reads on the calling thread and loadLibrary reads the library
        // file, so reads are allowed for this one call and the previous policy is put back in
        // finally, even when loading fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            System.loadLibrary("nexeditorsdk");

        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "[nexUtils.java] nexeditor load failed : " + e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Upper bound for the output bitmap in pixels; init lowers it to GL_MAX_TEXTURE_SIZE because
     * every effect pass uploads the whole bitmap as one texture.
     */
    private int maxTextImageWidth = 4096;
    private int maxTextImageHeight = 4096;
    /**
     * Full-viewport quad in clip space, ordered for GL_TRIANGLE_STRIP: vertices 0-1-2 and 1-2-3
     * form the two triangles that cover the target.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,   // 0 bottom left
            1.0f, -1.0f,   // 1 bottom right
            -1.0f, 1.0f,   // 2 top left
            1.0f, 1.0f,   // 3 top right
    };
    /**
     * Texture coordinates paired vertex for vertex with FULL_RECTANGLE_COORDS, so the whole
     * texture maps onto the quad.
     */
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,     // 0 bottom left
            1.0f, 0.0f,     // 1 bottom right
            0.0f, 1.0f,     // 2 top left
            1.0f, 1.0f      // 3 top right
    };

    /**
     * Caps in percent of text size; the getMaxShadow*Padding methods reserve room for effects this
     * large when useMaxTextImageArea is on.
     */
    private float maxShadowDistance = 50f;
    private float maxShadowSize = 50f;
    private float maxOutlineSize = 50f;

    /**
     * Canvas/bitmap pairs keyed by a "WxH" string, so passes of the same size can reuse one bitmap
     * instead of allocating a new one.
     */
    private WeakHashMap<String, Pair<Canvas, Bitmap>> tempCanvasStore;
    private WeakHashMap<String, Pair<Canvas, Bitmap>> canvasStore;
    /**
     * tempCanvas/tempBitmap receive one effect pass at a time; textCanvas/textBitmap are the final
     * target that makeTextBitmap draws into.
     */
    private Canvas tempCanvas;
    private Bitmap tempBitmap;
    private Canvas textCanvas;
    private Bitmap textBitmap;
    /**
     * Stroke width is a percentage of the text size, not pixels; a null strokeColor means no
     * outline is drawn.
     */
    private float strokeWidth = 0;
    private Paint.Join strokeJoin;
    private float strokeMiter;
    private Integer strokeColor = null;
    /**
     * Each entry costs one GL pass in onDraw; outerGlows reuse DropShadow with zero distance and
     * zero angle.
     */
    private ArrayList<DropShadow> dropShadows;
    private ArrayList<DropShadow> outerGlows;
    private Drawable foregroundDrawable;
    final private int DefaultPadding = 1;

    /**
     * Pass-through shaders: the vertex stage copies position and texture coordinate, the fragment
     * stage samples texture unit 0.
     */
    private final String VERTEX_SHADER = "attribute vec2 vPosition;\nattribute vec2 vTexCoord;\nvarying vec2 texCoord;\nvoid main() {\n  texCoord = vTexCoord;\n  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n}";
    private final String FRAGMENT_SHADER_EXT = "precision mediump float;\nuniform sampler2D sTexture;\nvarying vec2 texCoord;\nvoid main() {\n  gl_FragColor = texture2D(sTexture,texCoord);\n}";

    /**
     * Never reassigned in this class, so it stays 1.0 and every multiply or divide by it below
     * leaves values unchanged.
     */
    private float sizeFactor = 1.0f;

    /**
     * While frozen, invalidate, postInvalidate and requestLayout return at once and the compound
     * padding getters return lockedCompoundPadding; see freeze().
     */
    private boolean frozen = false;
    private int[] lockedCompoundPadding;

    /**
     * Program and quad buffers are created lazily by ShaderBitmap.makeStyledBitmap and then
     * reused; viewportOld holds the viewport it replaces so it can be restored.
     */
    private int shaderProgram = 0;
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer texBuffer = null;
    private int viewportOld[] = new int[4];

    // draw offset used when the text image exceeds the maximum size
    private int drawOffsetX = 0;
    private int drawOffsetY = 0;

    /**
     * Independent copy of the last bitmap produced by makeTextBitmap; makeScaledTextBitmap scales
     * from it and the next makeTextBitmap recycles it.
     */
    private Bitmap lastTextBitmap = null;
    /**
     * Set by calculateTextImageRect and returned by the getters: image bounds, the text body, and
     * the text plus its effect margins, each clamped to the maximum image size.
     */
    private Rect textImageRect = null;
    private Rect textAreaRect = null;
	private Rect textEffectAreaRect = null;

    /**
     * When true, padding is sized for the largest allowed shadow and outline instead of the
     * configured ones, so the image size does not change as effects are added or removed.
     */
    private boolean useMaxTextImageArea = true;

    /**
     * Zero means no native effect state; init and onDraw call initNative only when it is zero.
     */
    private long nativeHandle = 0L;

    /**
     * Process-wide GLES 2 context shared by all instances; count tracks holders so the context is
     * torn down only when the last holder releases it.
     */
    static class TextEGLContext {
        private static TextEGLContext Instance = null;
        private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
        private EGLConfig mEGLConfig = null;
        private static AtomicInteger count = new AtomicInteger(0);;

        private TextEGLContext() {
            eglSetup();
        }

        /**
         * Creates the context on first use and counts every call, so each getInstance must be
         * paired with one release. Example: two views acquire it (count 2); the first release
         * leaves it alive, the second destroys it. If setup throws, Instance stays null and the
         * count is not raised.
         */
        private static synchronized TextEGLContext getInstance() {
            if (Instance == null)
                Instance = new TextEGLContext();

            count.incrementAndGet();
            return Instance;
        }

        protected void release() {
            synchronized (TextEGLContext.class) {
                // Decrement and teardown run under the same class lock as getInstance, so a new
                // caller cannot be handed an instance while it is being destroyed.
                if (count.decrementAndGet() == 0) {
                    eglRelease();
                    Instance = null;
                }
            }
        }

        private void eglSetup() {
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }

            // Initialize the system and identify the EGL version number.  We then use this
            // version number to help determine which functions the system supports.
            int[] version = new int[2];
            // version[0] and version[1] receive the major and minor EGL version; only the success
            // flag is checked.
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            // Build the config attribute list. The type of context we need here is
            // an OpenGL ES 2.0 type.
            int[] fbConfigAttribList = new int[] { EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE };

            EGLConfig[] fbConfigs = new EGLConfig[1];
            int[] numConfigs = { 0 };

            // Only the first matching config is requested and used; numConfigs is not inspected.
            if (!EGL14.eglChooseConfig(mEGLDisplay, fbConfigAttribList, 0, fbConfigs, 0, fbConfigs.length, numConfigs, 0))
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            mEGLConfig = fbConfigs[0];

            int[] contextAttribsI = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };

            // Created without a share context, so textures made here exist only inside this
            // context.
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, fbConfigs[0], EGL14.EGL_NO_CONTEXT, contextAttribsI, 0);
            CHECK_GL_ERROR();

            if (mEGLContext == null)
                throw new RuntimeException("null context");
        }

        /**
         * Destroys the pbuffer if there is one, then the context, and terminates the display;
         * fields are reset so a later eglSetup starts from scratch.
         */
        public void eglRelease() {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                if (mEGLSurface != EGL14.EGL_NO_SURFACE)
                    EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);

                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(mEGLDisplay);

            }

            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            mEGLContext = EGL14.EGL_NO_CONTEXT;
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }

        /**
         * Null selects the stored surface, which is EGL_NO_SURFACE unless createOffscreenSurface
         * made one; binding without a surface needs driver support, which is why callers fall back
         * to a pbuffer.
         */
        public void makeCurrent(EGLSurface eglSurface) {

            if (eglSurface == null)
                eglSurface = mEGLSurface;

            if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }

        }

        /**
         * True when the given context is not this one, meaning the caller has to switch to it and
         * switch back afterwards.
         */
        public boolean isNeedToMakeCurrent(EGLContext eglContext) {
            return (mEGLContext.equals(eglContext)) ? false : true;
        }

        /**
         * Only one pbuffer is kept: if one already exists it is returned as is, whatever size is
         * requested.
         */
        public EGLSurface createOffscreenSurface(int width, int height) {
            if (mEGLSurface != EGL14.EGL_NO_SURFACE)
                return mEGLSurface;

            int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, width,
                    EGL14.EGL_HEIGHT, height,
                    EGL14.EGL_NONE
            };

            EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
            CHECK_GL_ERROR();

            if (eglSurface == null) {
                throw new RuntimeException("surface was null");
            }

            mEGLSurface = eglSurface;
            return eglSurface;
        }

        /**
         * The stored handle is cleared only when it is the surface being destroyed, so the next
         * createOffscreenSurface makes a fresh one.
         */
        public void releaseSurface(EGLSurface eglSurface) {
            EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
            if (mEGLSurface == eglSurface)
                mEGLSurface = EGL14.EGL_NO_SURFACE;
        }

    }

    public NexTextEffect(Context context) {
        super(context);
        initAttr(null);
    }

    public NexTextEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
    }

    public NexTextEffect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(attrs);

    }

    /**
     * Run by every constructor; the effect lists are recreated each time while the canvas caches
     * are kept if already present.
     */
    public void initAttr(AttributeSet attrs) {
        dropShadows = new ArrayList<DropShadow>();
        outerGlows = new ArrayList<DropShadow>();

        if (tempCanvasStore == null)
            tempCanvasStore = new WeakHashMap<String, Pair<Canvas, Bitmap>>();

        if (canvasStore == null)
            canvasStore = new WeakHashMap<String, Pair<Canvas, Bitmap>>();
    }

    private TextEGLContext textEGLContext = null;

    /**
     * Must run before onDraw, which uses textEGLContext directly. Takes a reference on the shared
     * context, makes it current just long enough to query GL_MAX_TEXTURE_SIZE, then restores
     * whatever EGL binding the caller had.
     */
    public void init() throws Exception {

        if (textEGLContext == null)
            textEGLContext = TextEGLContext.getInstance();

        // Snapshot of the caller's EGL binding so it can be put back after the query.
        EGLDisplay preDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext preContext = EGL14.eglGetCurrentContext();
        EGLSurface preSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface preReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLSurface pbSurface = null;

        if (textEGLContext.isNeedToMakeCurrent(preContext)) {
            int boundWidth = 320;
            int boundHeight = 240;
            boolean makeCurrentFail = false;

            // Above Lollipop a surfaceless bind is tried first; on older versions, or if that
            // fails, a 320x240 pbuffer is created and bound, and a failure there is rethrown to
            // the caller.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                try {
                    textEGLContext.makeCurrent(null);
                } catch (Exception e) {
                    makeCurrentFail = true;
                    Log.e(LOG_TAG, "makeCurrent failed with EGL_NO_SURFACE");
                }

            } else {
                makeCurrentFail = true;
            }

            if (makeCurrentFail) {
                try {
                    pbSurface = textEGLContext.createOffscreenSurface(boundWidth, boundHeight);
                    textEGLContext.makeCurrent(pbSurface);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "makeCurrent failed with PBSurface");
                    throw new Exception("makeCurrent failed with PBSurface");
                }
            }

        }

        // GL_MAX_TEXTURE_SIZE writes a single value; only maxSize[0] is read.
        int[] maxSize = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        // A zero result keeps the 4096 default; otherwise the smaller of the GL limit and the
        // current limit wins, e.g. GL 8192 keeps 4096 and GL 2048 lowers it to 2048.
        if (maxSize[0] != 0) {
            maxTextImageWidth = Math.min(maxSize[0], maxTextImageWidth);
        } else {
            maxTextImageWidth = 4096;
        }

        // Height is forced to equal width, replacing any smaller height set earlier through
        // setMaxTextImageLimit.
        maxTextImageHeight = maxTextImageWidth;

        if (textEGLContext.isNeedToMakeCurrent(preContext)) {
            // With no display previously bound, the text display is passed so eglMakeCurrent can
            // unbind with EGL_NO_CONTEXT; the pbuffer is destroyed only after switching away from
            // it, and restoreContext throws if the switch fails.
            restoreContext(preDisplay.equals(EGL14.EGL_NO_DISPLAY) ?  textEGLContext.mEGLDisplay : preDisplay, preSurface, preReadSurface, preContext);

            if (pbSurface != null) {
                textEGLContext.releaseSurface(pbSurface);
            }
        }

        // onDraw also creates native state when it is still zero, but then releases it again after
        // that draw.
        if (nativeHandle == 0L)
            initNative();

    }

    /**
     * Frees native state and drops this instance's reference on the shared EGL context; init must
     * run again before the next onDraw.
     */
    public void release() {
        if (nativeHandle != 0L)
            releaseNative();

        if (textEGLContext != null) {
            textEGLContext.release();
            textEGLContext = null;
        }
    }

    /**
     * widthPercent is a percentage of the text size (see calcStrokeSize), so the outline scales
     * with the font.
     */
    public void setStroke(float widthPercent, int color, Join join, float miter) {
        strokeWidth = widthPercent;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
    }

    public void setStroke(float widthPercent, int color) {
        setStroke(widthPercent, color, Join.ROUND, 2);
    }

    private float getStrokeSize() {
        return calcStrokeSize(strokeWidth);

    }

    /**
     * Negative widths give 0. Example: 10 percent at 200px text is 10 / 100 * 200 = 20px.
     */
    private float calcStrokeSize(float strokeWidth) {
        return Math.max(strokeWidth / 100 * getTextSize() , 0);

    }

    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size * sizeFactor);
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        super.setTextSize(unit, size * sizeFactor);
    }

    /**
     * Reference font size at which calculateTextImageRect measures the layout before scaling it to
     * the real text size.
     */
    private float defaultFontSize = 200f;

    public void setBaseTextSize(float px) {
        defaultFontSize = px;
    }

    /**
     * Can only lower the limits, never raise them; a later init also overwrites height with width.
     */
    public void setMaxTextImageLimit(int width, int height) {
        maxTextImageWidth = Math.min(width, maxTextImageWidth);
        maxTextImageHeight = Math.min(height, maxTextImageHeight);
    }

    public int getMaxTextImageWidth() {
        return maxTextImageWidth;
    }

    public int getMaxTextImageHeight() {
        return maxTextImageHeight;
    }

    /**
     * Chooses between worst-case padding (true) and padding for the configured effects (false) in
     * calculateTextImageRect.
     */
    public void setUseMaxPddingTextImageArea(boolean enable) {
        useMaxTextImageArea = enable;
    }

    /**
     * The outline cap is limited to 100 percent, the shadow distance cap to 50 and the shadow size
     * cap to 100.
     */
    public void setMaxOutlineSize(float maxOutlineSize) {
        this.maxOutlineSize = Math.min(100,maxOutlineSize) ;
    }

    public void setMaxDropShadowDistance(float maxDropShadowDistance) {
        this.maxShadowDistance = Math.min(50,maxDropShadowDistance) ;
    }

    public void setMaxDropShadowSize(float maxDropShadowSize) {
        this.maxShadowSize = Math.min(100,maxDropShadowSize) ;
    }

    /**
     * size and distance are capped by the current maxima; the DropShadow constructor then clamps
     * distance to 50, size to at least 1 and spread to at most 99.
     */
    public void addDropShadow(float distance, float size, float spread, float angle, int color) {
        float textSize = getTextSize();

        size = Math.min(size ,maxShadowSize);
        distance  = Math.min(distance,maxShadowDistance);

        dropShadows.add(new DropShadow(distance,size,spread,angle,color));
    }

    /**
     * A glow is a shadow with no offset; a size at or below zero becomes 1.
     */
    public void addOuterGlow(float size, float spread, int color) {
        float textSize = getTextSize();

        size = Math.min(size ,maxShadowSize);
        size = size<=0?1:size;

        outerGlows.add(new DropShadow(0,size,spread,0,color));
    }

    public void clearStroke() {
        strokeColor = null;
        strokeWidth = 0;
    }

    public void clearDropShadows() {
        dropShadows.clear();
    }

    public void clearOuterGlows() {
        outerGlows.clear();
    }

    public void setForegroundDrawable(Drawable d) {
        foregroundDrawable = d;
    }

    @Override
    public Drawable getForeground() {
        if(foregroundDrawable != null)
            return new ColorDrawable(getCurrentTextColor());

        return foregroundDrawable;
    }

    /**
     * Uploads bmp as a texture, has native code build the effect from it with distance and size
     * scaled to the current text size, reads the result back and paints it on cv at the origin.
     * clear goes to makeEffectResult: shadows pass true, glows false. The texture is deleted after
     * every call, so each pass uploads again.
     */
    private void drawDropShadow(Canvas cv, Bitmap bmp, DropShadow ds, boolean clear) {
        float textSize = getTextSize();

        ShaderBitmap ssb = new ShaderBitmap(bmp);
        {
            setSourceTex(ssb.getTexName(), bmp.getWidth(), bmp.getHeight());
            setDropShadow(ds.getScaledDistance(textSize), ds.getScaledSize(textSize), ds.getSpread(), ds.getAngle(), ds.getColor());
            boolean effectMade = makeEffectResult(clear);
            int resultTex = getResultTex();
            // Nothing is painted when native reports no result or the result texture is negative.
            if (effectMade && resultTex >= 0) {
                // The result is read at the source size, so it lines up pixel for pixel with the
                // canvas at (0, 0).
                Bitmap effectBitmap = makeBitmapFromNativeMemory(bmp.getWidth(), bmp.getHeight());
                Point shadowPos = new Point(0, 0);
                cv.drawBitmap(effectBitmap, shadowPos.x, shadowPos.y, null);
                effectBitmap.recycle();
            }

        }
        ssb.destroy();
    }

    /**
     * Native code fills a tightly packed RGBA buffer of width * height * 4 bytes (100x50 gives
     * 20000), copied straight into an ARGB_8888 bitmap; rewind resets the position so the copy
     * starts at byte 0.
     */
    private  Bitmap makeBitmapFromNativeMemory(int texReadWidth, int texReadHeight){
        ByteBuffer textPixelBuffer = ByteBuffer.allocateDirect(texReadWidth * texReadHeight * 4);
        getResultBuffer(textPixelBuffer);
        Bitmap textBitmap = Bitmap.createBitmap(texReadWidth, texReadHeight, Bitmap.Config.ARGB_8888);
        textPixelBuffer.rewind();
        textBitmap.copyPixelsFromBuffer(textPixelBuffer);
        return textBitmap;
    }

    /**
     * With useNexLetterSpacing on, originalText keeps the caller's text while the view shows a
     * copy with spacer characters; getText and getLetterSpacing then report the caller's values,
     * not what is displayed.
     */
    private float letterSpacing = 0.0f;
    private CharSequence originalText;
    private boolean useNexLetterSpacing = false;

    public void setUseNexLetterSpacing(boolean use){
        this.useNexLetterSpacing = use;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The raw text is stored first in both modes so a later spacing change can rebuild the
        // displayed text; in spacing mode type is ignored and the result is always SPANNABLE.
        originalText = text;

        if(useNexLetterSpacing)
            applyLetterSpacing();
        else
            super.setText(text, type);
    }

    @Override
    public CharSequence getText() {
        if(useNexLetterSpacing)
            return originalText;
        else
            return super.getText();
    }

    @Override
    public float getLetterSpacing() {
        if(useNexLetterSpacing)
            return letterSpacing;
        else
            return super.getLetterSpacing();
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        // In spacing mode this field is the only place the spacing is kept and the text is rebuilt
        // from it; otherwise the platform's letter spacing is used.
        this.letterSpacing = letterSpacing;

        if(useNexLetterSpacing)
            applyLetterSpacing();
        else
            super.setLetterSpacing(letterSpacing);
    }

    /**
     * Decides whether two adjacent pieces render as one merged glyph: measured apart they take
     * more than 10 percent of the first piece's width beyond their combined measure. Example:
     * apart 100 and 50, together 120: 150 > 120 + 10, so they are compound and no spacer goes
     * between them.
     */
    private boolean checkCompoundChars(CharSequence preSeq, CharSequence curSeq) {
        String fullStr = preSeq.toString() + curSeq.toString();
        boolean isCompound = false;
        TextPaint textPaint = getPaint();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getRunAdvance needs API 23; each call measures a range with the whole string as
            // shaping context, so neighbours influence the result.
            float preSeqLen = textPaint.getRunAdvance(fullStr, 0, preSeq.length(), 0, fullStr.length(), false, preSeq.length());
            float curSeqLen = textPaint.getRunAdvance(fullStr, preSeq.length(), preSeq.length() + curSeq.length(), 0, fullStr.length(), false, preSeq.length() + curSeq.length());
            float fullCmpLen = textPaint.getRunAdvance(fullStr, 0, fullStr.length(), 0, fullStr.length(), false, preSeq.length() + curSeq.length());

            if (preSeqLen + curSeqLen > fullCmpLen + preSeqLen * 0.1f) {
                isCompound = true;
            }
        } else {
            // Older versions compare ink-bound widths instead, with the same 10 percent tolerance
            // on the first piece.
            Rect preRect = new Rect();
            Rect curRect = new Rect();
            Rect fullRect = new Rect();

            textPaint.getTextBounds(fullStr, 0, preSeq.length(), preRect);
            textPaint.getTextBounds(fullStr, preSeq.length(), preSeq.length()+curSeq.length(), curRect);
            textPaint.getTextBounds(fullStr, 0, preSeq.length()+curSeq.length(), fullRect);

            float fp = preRect.width()*0.1f;

            if(preRect.width() + curRect.width() > fullRect.width() + fp) {
                isCompound = true;
            } else {
                isCompound = false;
            }
        }

        return isCompound;
    }

    private void applyLetterSpacing() {
        int originCharCount = 0;
        StringBuilder out = new StringBuilder();

        if(originalText != null) {
            originCharCount = originalText.length();
        }

        if(originCharCount > 0) {
            if(letterSpacing != 0.0f) {
                // The character instance splits into user-perceived characters, so a base letter
                // with its combining marks, or a surrogate pair, stays one unit.
                BreakIterator boundary = BreakIterator.getCharacterInstance();
                boundary.setText(originalText.toString());

                int start = boundary.first();
                int end = boundary.next();

                while (end != BreakIterator.DONE) {
                    // Type and Unicode block are both taken from the last char of the cluster.
                    int type = Character.getType(originalText.subSequence(start, end).charAt((end-start)-1));
                    boolean skipSpacer = false;

                    Character.UnicodeBlock block = Character.UnicodeBlock.of(originalText.subSequence(start, end).charAt((end-start)-1));

                    // These scripts join or shape neighbouring letters, so no spacer is added
                    // after a cluster ending in one of these blocks.
                    if(         block == Character.UnicodeBlock.ARABIC ||
                                block == Character.UnicodeBlock.DEVANAGARI ||
                                block == Character.UnicodeBlock.BENGALI ||
                                block == Character.UnicodeBlock.GURMUKHI) {

                        skipSpacer = true;

                    }

                    if(type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK ) {
                        // combining mark: keep the pair together if it renders as a compound glyph
                        int nextEnd = boundary.next();

                        if(nextEnd != BreakIterator.DONE)
                        {
                            CharSequence preSeq = originalText.subSequence(start, end);
                            CharSequence curSeq = originalText.subSequence(end, nextEnd);

                            if(checkCompoundChars(preSeq, curSeq))
                                skipSpacer = true;

                            boundary.previous();
                        }
                    }

                    out.append(originalText.subSequence(start, end));

                    // No spacer after line separators or control chars (a newline is a control
                    // char) and none after the last cluster, where end equals the text length.
                    if(skipSpacer == false && type != Character.LINE_SEPARATOR && type != Character.CONTROL && end != originCharCount)
                        out.append("\u00A0");

                    start = end;
                    end = boundary.next();
                }
            } else {
                out.append(originalText);
            }
        }

        SpannableString s = new SpannableString(out.toString());

        if(out.toString().length() > 1) {
            // Only SpannableString input is checked; an underline anywhere becomes one over the
            // whole output, since spacer insertion shifts every original span position.
            if(originalText instanceof SpannableString) {
                UnderlineSpan[] us = ((SpannableString) originalText).getSpans(0, originalText.length(), UnderlineSpan.class);

                if(us != null && us.length > 0) {
                    s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                }
            }

            // Index 0 is skipped, and idx++ jumps over the char after each spacer. The factor is
            // 1.5 times the spacing: at 0.4 a spacer is drawn at 0.6 of its natural width.
            for(int idx=1; idx<out.toString().length();idx++) {
                if (s.charAt(idx) == '\u00A0') {
                    s.setSpan(new ScaleXSpan(letterSpacing * 1.5f), idx, idx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    idx++;
                }
            }
        }

        super.setText(s, BufferType.SPANNABLE);
    }

    /**
     * Two passes through TextView.onDraw: glyphs are first stroked in strokeColor, then filled in
     * color on top, so an opaque fill covers the inner half of the stroke. Afterwards the paint is
     * back to FILL, the text color is color and the shadow layer is cleared.
     */
    private void drawOutline(Canvas cv, int color) {
        setShadowLayer(getStrokeSize() , 0, 0, 0);
        TextPaint paint = getPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(strokeJoin);
        paint.setStrokeMiter(strokeMiter);
        setTextColor(strokeColor);
        // Paint stroke width is in pixels; getStrokeSize has already converted the percentage.
        paint.setStrokeWidth(getStrokeSize() * sizeFactor);
        try {
            super.onDraw(cv);
        } catch (Exception e) {
            Log.d(LOG_TAG, "onDraw exception : " + e.toString());
        }
        paint.setStyle(Style.FILL);
        setTextColor(color);
        setShadowLayer(0, 0, 0, 0);
        // A fill color with alpha byte 0 is drawn with SRC_OUT: covered pixels become the
        // transparent source times (1 - dest alpha), which erases the stroke inside the glyphs and
        // leaves a hollow outline. The xfermode is removed afterwards because the paint is shared
        // by later draws.
        boolean needTransColor = (color  & 0xFF000000) == 0;
        if (needTransColor)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        try {
            super.onDraw(cv);
        } catch (Exception e) {
            Log.d(LOG_TAG, "onDraw exception : " + e.toString());
        }
        if (needTransColor)
            paint.setXfermode(null);
    }

    private void drawAlphaLineRect(Canvas c) {
        int width = c.getWidth();
        int height = c.getHeight();
        Paint p = new Paint();
        p.setColor(Color.TRANSPARENT);
        p.setStyle(Style.STROKE);
        p.setStrokeWidth(1);
        c.drawRect(0, 0, width, height, p);
    }

    /**
     * Draw order onto cv: every drop shadow, then every outer glow, then the text, with outline
     * when set. Needs init() first for textEGLContext; binds the shared GL context the same way
     * init does and restores the caller's binding at the end.
     */
    public void onDraw(Canvas cv) {
        EGLDisplay preDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext preContext = EGL14.eglGetCurrentContext();
        EGLSurface preSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface preReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLSurface pbSurface = null;

        if (textEGLContext.isNeedToMakeCurrent(preContext)) {
            int boundWidth = Math.min(getWidth(), maxTextImageWidth);
            int boundHeight = Math.min(getHeight(), maxTextImageHeight);
            boolean makeCurrentFail = false;

            if (textEGLContext.isNeedToMakeCurrent(preContext)) {
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        textEGLContext.makeCurrent(null);
                    } catch (Exception e) {
                        makeCurrentFail = true;
                        Log.e(LOG_TAG, "makeCurrent failed with EGL_NO_SURFACE");
                    }
                } else {
                    makeCurrentFail = true;
                }

                // Here the pbuffer matches the view size capped at the maximum image size, and
                // unlike init a failed bind is only logged and drawing continues.
                if (makeCurrentFail) {
                    try {
                        pbSurface = textEGLContext.createOffscreenSurface(boundWidth, boundHeight);
                        textEGLContext.makeCurrent(pbSurface);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "makeCurrent failed with PBSurface");
                    }
                }
            }
        }

        boolean needRelease = false;

        // Native state missing here is created for this draw only and released again near the end.
        if (nativeHandle == 0L) {
            needRelease = true;
            initNative();
        }

        // freeze snapshots compound padding before the drawables are removed, so the text keeps
        // its position, and blocks the layouts and invalidations that setTextColor and
        // setCompoundDrawables would otherwise request.
        freeze();

        Drawable bkDrawable = getBackground();
        Drawable[] drawables = getCompoundDrawables();

        final int originalTextColor = getCurrentTextColor();
        // Alpha byte zero means a fully transparent text color, which takes the layering path
        // further down.
        boolean needTransColor = (originalTextColor & 0xFF000000) == 0;

        // Compound drawables are stripped so only text reaches the effect passes and the final
        // image; they are put back afterwards with their intrinsic bounds.
        setCompoundDrawables(null, null, null, null);

        Log.d(LOG_TAG, "onDraw before shadow ");

        for (DropShadow ds : dropShadows) {

            // Example: angle 90 and distance 10 percent at 200px text give an offset of (0, -20),
            // i.e. 20px up.
            Point shadowOffset = calculateDropShadowOffset(ds);

            // Each pass draws into a cleared temp bitmap as large as cv; drawOffsetX/Y move
            // oversized text to its gravity position inside the maximum image.
            generateTempCanvas(cv);
            tempCanvas.save();
            {
                tempCanvas.translate(shadowOffset.x + drawOffsetX, shadowOffset.y + drawOffsetY);
                try {
                    // With antialiasing off the shape handed to native code has hard edges; it is
                    // switched back on before the final text draw.
                    getPaint().setAntiAlias(false);
                    super.onDraw(tempCanvas);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "onDraw exception : " + e.toString());
                }
                // With an outline set, the shape passed to the effect includes the stroke, so
                // shadows follow the outlined silhouette.
                if (strokeColor != null) {
                    drawOutline(tempCanvas, originalTextColor);
                }

            }
            tempCanvas.restore();

            if ((cv.getWidth() >= maxTextImageWidth || cv.getHeight() >= maxTextImageHeight)) {
                drawAlphaLineRect(tempCanvas);
            }

            // Shadows are composited onto cv in list order, then the temp bitmap is cleared to
            // transparent for the next one.
            drawDropShadow(cv, tempBitmap, ds, true);
            tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        Log.d(LOG_TAG, "onDraw before glow ");

        // Glows use the same shape with no shadow offset, and their temp bitmap is erased by
        // generateTempCanvas on the next pass.
        for (DropShadow ds : outerGlows) {
            generateTempCanvas(cv);
            tempCanvas.save();
            {
                tempCanvas.translate(drawOffsetX, drawOffsetY);
                try {
                    getPaint().setAntiAlias(false);
                    super.onDraw(tempCanvas);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "onDraw exception : " + e.toString());
                }
                if (strokeColor != null) {
                    drawOutline(tempCanvas, originalTextColor);
                }

            }
            tempCanvas.restore();

            if ((cv.getWidth() == maxTextImageWidth || cv.getHeight() == maxTextImageHeight)) {
                drawAlphaLineRect(tempCanvas);
            }

            drawDropShadow(cv, tempBitmap, ds, false);
        }
        Bitmap transTextBk = null;
        Bitmap transStrokeBk = null;

        // For transparent text cv is expected to draw into textBitmap, as when makeTextBitmap
        // passes textCanvas: the effects drawn so far are copied out and cv cleared, so the
        // SRC_OUT cut in drawOutline acts on an empty canvas and cannot erase effect pixels.
        if (needTransColor) {
            transTextBk = textBitmap.copy(textBitmap.getConfig(), true);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        getPaint().setAntiAlias(true);
        if (strokeColor != null) {
            Log.d(LOG_TAG, "onDraw before draw outline ");
            cv.save();
            cv.translate(drawOffsetX, drawOffsetY);
            drawOutline(cv, originalTextColor);
            cv.restore();
        } else {
            Log.d(LOG_TAG, "onDraw before origin text");
            cv.save();
            cv.translate(drawOffsetX, drawOffsetY);
            try {
                super.onDraw(cv);
            } catch (Exception e) {
                Log.d(LOG_TAG, "onDraw exception : " + e.toString());
            }
            cv.restore();
        }

        // The text layer is copied out and cv cleared again; the effects are then drawn back first
        // and the text layer over them.
        if (needTransColor) {
            transStrokeBk = textBitmap.copy(textBitmap.getConfig(), true);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        if (needTransColor) {
            if (transTextBk != null)
                cv.drawBitmap(transTextBk, 0, 0, null);

            cv.drawBitmap(transStrokeBk, 0, 0, null);
            transStrokeBk.recycle();

            if (transTextBk != null)
                transTextBk.recycle();
        }

        if (drawables != null)
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);

        // Background and text color are reapplied because drawOutline leaves the text color
        // changed.
        setBackgroundDrawable(bkDrawable);
        setTextColor(originalTextColor);

        unfreeze();

        if (needRelease)
            releaseNative();


        // Restores the caller's EGL binding; the pbuffer is destroyed only after switching away
        // from it.
        if (textEGLContext.isNeedToMakeCurrent(preContext)) {
            restoreContext(preDisplay == EGL14.EGL_NO_DISPLAY ?  textEGLContext.mEGLDisplay : preDisplay, preSurface, preReadSurface, preContext);
            if (pbSurface != null) {
                textEGLContext.releaseSurface(pbSurface);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int padLeft = 0;
        int padTop = 0;

        setMeasuredDimension(getMeasuredWidth() + padLeft, getMeasuredHeight() + padTop);
    }

    /**
     * Angles are in degrees with 0 pointing left, 90 up, 180 right and 270 down (screen y grows
     * downward). Example: distance 20 at angle 0 gives dx = 20 * cos(180°) = -20; calcShadowDy at
     * 90 gives -20 * sin(90°) = -20, i.e. upward.
     */
    private double calcShadowDx(float angle , float distance) {
        return distance * Math.cos(Math.PI * (180f - angle) / 180.0);
    }
    private double calcShadowDy(float angle , float distance) {
        return -distance * Math.sin(Math.PI * (180f - angle) / 180.0);
    }

    /**
     * Worst-case left margin: a shadow at angle 0 (furthest left) at maxShadowDistance, plus
     * maxShadowSize and half the maximum outline capped at the text size. Example at 200px text
     * with caps 50/50/50: stroke min(100 / 2, 200) = 50, distance 100, size 50; -100 - 50 - 50 =
     * -200, so 200px.
     */
    private int getMaxShadowLeftPadding() {
        float textSize = getTextSize();
        float stroke = Math.min(calcStrokeSize(maxOutlineSize)/2,textSize)* sizeFactor;
        return (int) Math.floor(Math.abs(Math.min(0, (float) (calcShadowDx(0, DropShadow.calcScaledValue(textSize,maxShadowDistance,false)* sizeFactor) - DropShadow.calcScaledValue(textSize,maxShadowSize,true)* sizeFactor - stroke))));
    }

    /**
     * Same as the left margin but with angle 90, where the shadow offset is entirely upward.
     */
    private int getMaxShadowTopPadding() {
        float textSize = getTextSize();
        float stroke = Math.min(calcStrokeSize(maxOutlineSize)/2,textSize)* sizeFactor;
        return (int) Math.floor(Math.abs(Math.min(0, (float) (calcShadowDy(90, DropShadow.calcScaledValue(textSize,maxShadowDistance,false)* sizeFactor) - DropShadow.calcScaledValue(textSize,maxShadowSize,true)* sizeFactor - stroke))));
    }


    /**
     * Right and bottom use angles 180 and 270, where the offsets are positive, so the terms are
     * added and clamped with max(0, ...).
     */
    private int getMaxShadowRightPadding() {
        float textSize = getTextSize();
        float stroke = Math.min(calcStrokeSize(maxOutlineSize)/2,textSize)* sizeFactor;
        return (int) Math.floor(Math.abs(Math.max(0, (float) (calcShadowDx(180, DropShadow.calcScaledValue(textSize,maxShadowDistance,false)* sizeFactor) + DropShadow.calcScaledValue(textSize,maxShadowSize,true)* sizeFactor + stroke))));
    }

    private int getMaxShadowBottomPadding() {
        float textSize = getTextSize();
        float stroke = Math.min(calcStrokeSize(maxOutlineSize)/2,textSize)* sizeFactor;
        return (int) Math.floor(Math.abs(Math.max(0, (float) (calcShadowDy(270, DropShadow.calcScaledValue(textSize,maxShadowDistance,false)* sizeFactor) + DropShadow.calcScaledValue(textSize,maxShadowSize,true)* sizeFactor + stroke))));
    }

    /**
     * Margin for the configured effects: the most negative left extent over all drop shadows
     * (offset minus size minus half stroke) or the widest glow plus half stroke, whichever is
     * larger. minimum drops shadow offsets and all glows. Example at 200px text, stroke 20px:
     * shadow angle 0, distance 10, size 10 gives -20 - 10 - 10 = -40, so 40px.
     */
    private int getShadowLeftPadding(boolean minimum) {
        float textSize = getTextSize();
        float padding = 0;
        float stroke = getStrokeSize()*0.5f* sizeFactor;
        for (DropShadow ds : dropShadows) {
            padding = Math.min(padding,(float) ((minimum? 0 : calcShadowDx(ds.getAngle(),ds.getScaledDistance(textSize)* sizeFactor)) - ds.getScaledSize(textSize)* sizeFactor - stroke));
        }

        float outerPadding = 0;

        if (!minimum) {
            outerPadding = stroke;

            for (DropShadow ds : outerGlows) {
                outerPadding = Math.max(outerPadding, ds.getScaledSize(textSize) * sizeFactor + stroke);
            }
        }

        return (int) Math.floor(Math.max(outerPadding, Math.abs(padding)));
    }

    private int getShadowTopPadding(boolean minimum) {
        float textSize = getTextSize();
        float padding = 0;
        float stroke = getStrokeSize()*0.5f* sizeFactor;
        for (DropShadow ds : dropShadows) {
            float angle = ds.getAngle();
            padding = Math.min(padding, (float)(minimum ? 0 : calcShadowDy(ds.getAngle(), ds.getScaledDistance(textSize)* sizeFactor)) - ds.getScaledSize(textSize)* sizeFactor - stroke);
        }

        float outerPadding = 0;

        if (!minimum) {
            outerPadding = stroke;

            for (DropShadow ds : outerGlows) {
                outerPadding = Math.max(outerPadding, ds.getScaledSize(textSize) * sizeFactor + stroke);
            }
        }

        // Clamping to the negative side means a shadow pointing downward adds no top margin;
        // bottom and right clamp to the positive side in the same way.
        return (int) Math.floor(Math.max(outerPadding, Math.abs(Math.min(0, padding))));
    }

    private int getShadowRightPadding(boolean minimum) {
        float textSize = getTextSize();
        float padding = 0;
        float stroke = getStrokeSize()*0.5f* sizeFactor;
        for (DropShadow ds : dropShadows) {
            float angle = ds.getAngle();
            padding = Math.max(padding, (float) (minimum ? 0 : calcShadowDx(ds.getAngle(), ds.getScaledDistance(textSize)* sizeFactor)) + ds.getScaledSize(textSize)* sizeFactor + stroke);
        }

        float outerPadding = 0;

        if (!minimum) {
            outerPadding = stroke;

            for (DropShadow ds : outerGlows) {
                outerPadding = Math.max(outerPadding, ds.getScaledSize(textSize) * sizeFactor + stroke);
            }
        }


        return (int) Math.floor(Math.max(outerPadding, Math.abs(Math.max(0, padding))));
    }

    private int getShadowBottomPadding(boolean minimum) {
        float textSize = getTextSize();
        float padding = 0;
        float stroke = getStrokeSize()*0.5f* sizeFactor;
        for (DropShadow ds : dropShadows) {
            padding = Math.max(padding, (float) (minimum ? 0 : calcShadowDy(ds.getAngle(), ds.getScaledDistance(textSize)* sizeFactor)) + ds.getScaledSize(textSize)* sizeFactor + stroke);
        }

        float outerPadding = 0;

        if (!minimum) {
            outerPadding = stroke;

            for (DropShadow ds : outerGlows) {
                outerPadding = Math.max(outerPadding, ds.getScaledSize(textSize) * sizeFactor + stroke);
            }
        }

        return (int) Math.floor(Math.max(outerPadding, Math.abs(Math.max(0, padding))));
    }

    /**
     * Effect passes are as large as the target canvas; a cached pair of the same size is reused
     * and erased to transparent so an earlier pass cannot show through.
     */
    private void generateTempCanvas(Canvas c) {
        int width = c.getWidth();
        int height = c.getHeight();
        Canvas cv;
        Bitmap bmp;
        String key = String.format("%dx%d", width, height);
        Pair<Canvas, Bitmap> r = tempCanvasStore.get(key);

        if (r != null) {
            tempCanvas = r.first;
            tempBitmap = r.second;
            tempBitmap.eraseColor(0);
        } else {
            cv = new Canvas();
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cv.setBitmap(bmp);
            tempCanvas = cv;
            tempBitmap = bmp;
            tempCanvasStore.put(key, new Pair<Canvas, Bitmap>(tempCanvas, tempBitmap));
        }
    }

    /**
     * A reused pair is erased to transparent so the new image starts empty.
     */
    private void generateTextCanvas(int width, int height) {
        Canvas cv;
        Bitmap bmp;
        String key = String.format("%dx%d", width, height);
        Pair<Canvas, Bitmap> r = canvasStore.get(key);

        if (r != null) {
            textCanvas = r.first;
            textBitmap = r.second;
            textBitmap.eraseColor(0);
        } else {
            cv = new Canvas();
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cv.setBitmap(bmp);
            textCanvas = cv;
            textBitmap = bmp;
        }
    }

    /**
     * Redraws first when asked or when there is no bitmap yet, and returns null if drawing
     * produced none. Example: a 400x100 last bitmap at displayScaleFactor 0.5 gives a new filtered
     * 200x50 bitmap owned by the caller.
     */
    public Bitmap makeScaledTextBitmap(float displayScaleFactor, boolean requestRedraw) {

        if (requestRedraw || lastTextBitmap == null)
            makeTextBitmap();

        if (lastTextBitmap != null) {

            float scaleWidth = lastTextBitmap.getWidth() * displayScaleFactor;
            float scaleHeight = lastTextBitmap.getHeight() * displayScaleFactor;
            return Bitmap.createScaledBitmap(lastTextBitmap, (int)(scaleWidth/sizeFactor), (int)(scaleHeight/sizeFactor), true);
        } else {
            return null;
        }
    }

    /**
     * Lays out the view through calculateTextImageRect, then draws into a bitmap capped at the
     * maximum image size; oversize is logged and the image is cropped to the part chosen by
     * drawOffsetX/Y. While onDraw holds the freeze it returns lastTextBitmap without drawing. The
     * result can be the internal textBitmap, whereas lastTextBitmap is a separate copy.
     */
    public Bitmap makeTextBitmap() {
        if (frozen) {
            Log.e(LOG_TAG, "error : frozen state");
            return lastTextBitmap;
        }
        Bitmap textBitmap = null;
        Rect textImageRect = calculateTextImageRect();

        if (textImageRect.width() > maxTextImageWidth || textImageRect.height() > maxTextImageHeight) {
            Log.e(LOG_TAG, "text image size exceed the maximum size("+ maxTextImageWidth +
                    "*"+ maxTextImageHeight +")");
        }

        textBitmap = makeTextBitmap(Math.min(textImageRect.width(), maxTextImageWidth), Math.min(textImageRect.height(), maxTextImageHeight));

        if (textBitmap == null) {
            Log.e(LOG_TAG, "error : result bitmap is null");
            return textBitmap;
        }

        if (lastTextBitmap != null && !lastTextBitmap.isRecycled())
            lastTextBitmap.recycle();

        lastTextBitmap = textBitmap.copy(textBitmap.getConfig(), true);
        return textBitmap;
    }

    private Bitmap makeTextBitmap(int width, int height) {

        // Zero or negative sizes, e.g. from an empty layout, give null.
        if (width <= 0 || height <= 0)
            return null;

        Bitmap textBitmap;

        generateTextCanvas(width, height);
        // draw() runs the whole View draw sequence, which reaches onDraw with textCanvas.
        draw(textCanvas);

        if (sizeFactor > 1.0f) {
            textBitmap = Bitmap.createScaledBitmap(this.textBitmap, (int) (width / sizeFactor), (int) (height / sizeFactor), true);
        } else {
            textBitmap = this.textBitmap;
        }

        return textBitmap;
    }

    /**
     * Goes through a temporary DropShadow, so the constructor's clamps apply but not the maxShadow
     * caps that addDropShadow uses.
     */
    public Point calculateDropShadowPosition(float distance, float size, float spread, float angle, int color) {
        DropShadow ds = new DropShadow(distance, size, spread, angle, color);
        return calculateDropShadowPosition(ds);
    }

    /**
     * Top-left of the shadow image relative to the text: the offset moved up and left by the
     * shadow size. Example: offset (-20, 0) with size 10 gives (-30, -10).
     */
    public Point calculateDropShadowPosition(DropShadow ds) {
        float textSize = getTextSize();
        Point r = calculateDropShadowOffset(ds);
        r.x -= ds.getScaledSize(textSize)* sizeFactor;
        r.y -= ds.getScaledSize(textSize)* sizeFactor;
        return r;
    }

    /**
     * Same angle convention as calcShadowDx/Dy; components are truncated toward zero by the int
     * cast, so -20.7 becomes -20.
     */
    private Point calculateDropShadowOffset(DropShadow ds) {
        float textSize = getTextSize();
        double rad = Math.PI * (180f - ds.getAngle()) / 180.0;
        double dx = Math.cos(rad) * ds.getScaledDistance(textSize)* sizeFactor;
        double dy = -Math.sin(rad) * ds.getScaledDistance(textSize)* sizeFactor;
        return new Point((int) (dx), (int) (dy));
        
    }

    /**
     * Sets the text size in pixels, pads the view for effects and measures it unconstrained to get
     * its unwrapped size at that font size; the view keeps this size and padding afterwards.
     * updatePadding adds one pixel per defaultFontSize of text: 400px at a base of 200 gives 2,
     * 100px gives 0.
     */
    private Rect calculateTextImageViewRect(float baseTextSize) {
        int updatePadding = (int) (baseTextSize / defaultFontSize * 1.0f);
        // apply text size in pixels
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        ViewGroup.LayoutParams cp = getLayoutParams();

        if (cp == null) {

            cp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            setLayoutParams(cp);
        }

        setPadding(useMaxTextImageArea ? getMaxShadowLeftPadding() : (getShadowLeftPadding(false) + updatePadding),
                useMaxTextImageArea ? getMaxShadowTopPadding() : (getShadowTopPadding(false) + updatePadding),
                useMaxTextImageArea ? getMaxShadowRightPadding() : (getShadowRightPadding(false) + updatePadding),
                useMaxTextImageArea ? getMaxShadowBottomPadding() : (getShadowBottomPadding(false) + updatePadding));

        // requestLayout is ignored while frozen, but measure below still runs.
        requestLayout();
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = Math.min(getMeasuredWidth(), Integer.MAX_VALUE);
        int height = Math.min(getMeasuredHeight(), Integer.MAX_VALUE);

        return new Rect(0, 0, width, height);
    }

    /**
     * Measures the layout at defaultFontSize and at the real size, scales the former, lays the
     * view out at the result and derives the text and effect rects. Synchronized so concurrent
     * calls don't interleave size and padding changes. Example: default 200, text 100, base width
     * 1000 gives ratio 0.5 and 500px; if the real-size measure is 520, ratio becomes 0.52 and the
     * image 520px.
     */
    public Rect calculateTextImageRect() {

        synchronized(this) {
            float textSize = getTextSize(); //dispaly factor

            TextPaint text = this.getPaint();
            Paint.FontMetricsInt ft = text.getFontMetricsInt();

            // set max lines
            int lines = checkStringLines();
            // Max lines equal to newlines plus one and an unbounded max width keep lines from
            // wrapping, so each source line is exactly one layout line.
            setMaxLines(lines);

            // set the max width as input text
            setMaxWidth(Integer.MAX_VALUE);
            // text image rect as default font size

            Rect baseTextRect = calculateTextImageViewRect(defaultFontSize);

            // The draw pads mirror the padding calculateTextImageViewRect applied at the base
            // size, where updatePadding is 1; the rect pads always follow the configured effects,
            // so the effect rect stays tight when worst-case padding is reserved.
            int drawLeftPad = useMaxTextImageArea ? getMaxShadowLeftPadding() : (getShadowLeftPadding(false) + 1);
            int drawTopPad = useMaxTextImageArea ? getMaxShadowTopPadding() : (getShadowTopPadding(false) + 1);
            int drawRightPad = useMaxTextImageArea ? getMaxShadowRightPadding() : (getShadowRightPadding(false) + 1);
            int drawBottomPad = useMaxTextImageArea ? getMaxShadowBottomPadding() : (getShadowBottomPadding(false) + 1);
            int rectLeftPad = (getShadowLeftPadding(false) + 1);
            int rectTopPad = (getShadowTopPadding(false) + 1);
            int rectRightPad = (getShadowRightPadding(false) + 1);
            int rectBottomPad = (getShadowBottomPadding(false) + 1);

            // Left at zero width when the sizes match, so the ratio check below cannot raise the
            // ratio.
            Rect viewRect = new Rect(0, 0, 0, 0);

            if (textSize != defaultFontSize) {
                viewRect = calculateTextImageViewRect(textSize);
            }

            float ratio = (textSize / defaultFontSize);

            // Raising the ratio keeps the image from being narrower than the layout measured at
            // the real size.
            if (baseTextRect.width() * (ratio) < viewRect.width()) {
                // fit scale ratio
                ratio = (float) viewRect.width() / baseTextRect.width();
            }

            float scaledWidth = baseTextRect.width() * ratio;
            float scaledHeight = baseTextRect.height() * ratio;

            // Text body in base-size pixels, the measured size minus the draw padding on both
            // sides, scaled by ratio below.
            int textWidth = baseTextRect.width() - drawLeftPad - drawRightPad;
            int textHeight = baseTextRect.height() - drawTopPad - drawBottomPad;

            int drawWidth = (int) (ratio * textWidth);
            int drawHeight = (int) (ratio * textHeight);

            int drawOffsetLeft = (int) (ratio * drawLeftPad);
            int drawOffsetTop = (int) (ratio * drawTopPad);

            int rectOffsetLeft = (int) (ratio * rectLeftPad);
            int rectOffsetTop = (int) (ratio * rectTopPad);

            int rectRight = (int) (ratio * rectRightPad);
            int rectBottom = (int) (ratio * rectBottomPad);


            int imageWidth = (int) Math.floor(scaledWidth);
            int imageHeight = (int) Math.floor(scaledHeight);

            Rect textImageRect = new Rect(0, 0, imageWidth, imageHeight);

            // Lays the view out at the full scaled size so draw() covers it; anything beyond the
            // bitmap size is cropped.
            layout(0, 0, imageWidth, imageHeight);


            drawOffsetX = 0;
            drawOffsetY = 0;

            // align the oversized text image inside the maximum image size by gravity
            if (imageWidth > maxTextImageWidth || imageHeight > maxTextImageHeight) {
                int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

                // Anything other than LEFT or RIGHT (TOP or BOTTOM below) is centred. Example:
                // image 5000 wide with max 4096 and centred gravity gives drawOffsetX = (4096 -
                // 5000) / 2 = -452, cropping 452px per side; RIGHT gives -904.
                if (textImageRect.width() > maxTextImageWidth) {
                    if (horizontalGravity == Gravity.LEFT) {
                        drawOffsetX = 0;
                    } else if (horizontalGravity == Gravity.RIGHT) {
                        drawOffsetX = maxTextImageWidth - textImageRect.width();
                    } else {
                        drawOffsetX = (maxTextImageWidth - textImageRect.width()) / 2;
                    }
                }

                if (textImageRect.height() > maxTextImageHeight) {
                    if (verticalGravity == Gravity.TOP) {
                        drawOffsetY = 0;
                    } else if (verticalGravity == Gravity.BOTTOM) {
                        drawOffsetY = maxTextImageHeight - textImageRect.height();
                    } else {
                        drawOffsetY = (maxTextImageHeight - textImageRect.height()) / 2;
                    }
                }
            }

            // The stored rect is clamped while the returned local rect keeps the full size, so
            // callers can tell whether cropping happened.
            this.textImageRect = new Rect(0, 0, Math.min(imageWidth, maxTextImageWidth), Math.min(imageHeight, maxTextImageHeight));

            Rect maxTextImageRect = new Rect(0, 0, maxTextImageWidth, maxTextImageHeight);

            // Text rect in image coordinates, moved by the gravity offset and clipped to the
            // maximum image.
            this.textAreaRect = new Rect(drawOffsetLeft, drawOffsetTop, drawWidth + drawOffsetLeft, drawHeight + drawOffsetTop);
            this.textAreaRect.offset(drawOffsetX, drawOffsetY);
            this.textAreaRect.left = Math.max(this.textAreaRect.left, maxTextImageRect.left);
            this.textAreaRect.top = Math.max(this.textAreaRect.top, maxTextImageRect.top);
            this.textAreaRect.right = Math.min(this.textAreaRect.right, maxTextImageRect.right);
            this.textAreaRect.bottom = Math.min(this.textAreaRect.bottom, maxTextImageRect.bottom);

            // The effect rect starts at the text rect minus the left and top effect margins and
            // grows by both margins on each axis.
            int leftEffectOffset = drawOffsetLeft - rectOffsetLeft;
            int topEffectOffset = drawOffsetTop - rectOffsetTop;

            int widthEffectOffset = rectOffsetLeft+rectRight;
            int heightEffectOffset = rectOffsetTop+rectBottom;

            // With no text width, e.g. empty text, the effect rect is the same object as
            // textAreaRect.
            if (drawWidth > 0) {
                this.textEffectAreaRect = new Rect(leftEffectOffset, topEffectOffset, drawWidth + widthEffectOffset + leftEffectOffset, drawHeight + heightEffectOffset + topEffectOffset);
                this.textEffectAreaRect.offset(drawOffsetX, drawOffsetY);
                this.textEffectAreaRect.left = Math.max(this.textEffectAreaRect.left, maxTextImageRect.left);
                this.textEffectAreaRect.top = Math.max(this.textEffectAreaRect.top, maxTextImageRect.top);
                this.textEffectAreaRect.right = Math.min(this.textEffectAreaRect.right, maxTextImageRect.right);
                this.textEffectAreaRect.bottom = Math.min(this.textEffectAreaRect.bottom, maxTextImageRect.bottom);
            } else {
                this.textEffectAreaRect = this.textAreaRect;
            }

            return textImageRect;
        }

    }

    /**
     * Results of the last calculateTextImageRect, or an empty rect before the first call; the
     * stored objects themselves are returned, so changing them changes the cached values.
     */
    public Rect getTextImageRect() {

        if (textImageRect != null) {
            return textImageRect;
        } else {
            return new Rect(0, 0, 0, 0);
        }

    }

    public Rect getTextAreaRect() {
        Log.d(LOG_TAG, "getTextAreaRect:" + textAreaRect);
        if (textAreaRect != null) {
            return textAreaRect;
        } else {
            return new Rect(0, 0, 0, 0);
        }

    }
	
	public Rect getTextEffectAreaRect() {
        Log.d(LOG_TAG, "getTextEffectAreaRect:" + textEffectAreaRect);
        if (textEffectAreaRect != null) {
            return textEffectAreaRect;
        } else {
            return new Rect(0, 0, 0, 0);
        }

    }

    /**
     * Lines are newline characters plus one: "a\nb" gives 2, empty text 1, and a trailing newline
     * counts an extra empty line.
     */
    private int checkStringLines() {
        CharSequence t = getText();
        int total = 0;
        int next_index = -1;
        int index = -1;
        do {
            total++;
            next_index = index + 1;
            index = t.toString().indexOf('\n', next_index);
        }
        while (index != -1);

        return total;
    }

    /**
     * Snapshot in left, right, top, bottom order, matching the indexes the getters below read.
     */
    public void freeze() {
        lockedCompoundPadding = new int[] {
                getCompoundPaddingLeft(),
                getCompoundPaddingRight(),
                getCompoundPaddingTop(),
                getCompoundPaddingBottom()
        };
        frozen = true;
        Log.d(LOG_TAG, "freeze");
    }

    public void unfreeze() {
        frozen = false;
        Log.d(LOG_TAG, "unfreeze");
    }


    /**
     * Ignoring layout and invalidation while frozen keeps onDraw's temporary color and drawable
     * changes from scheduling another layout or draw.
     */
    @Override
    public void requestLayout() {
        if (frozen) return;
        super.requestLayout();
    }

    @Override
    public void postInvalidate() {
        if (frozen) return;
        super.postInvalidate();
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (frozen) return;
        super.postInvalidate(left, top, right, bottom);
    }

    @Override
    public void invalidate() {
        if (frozen) return;
        super.invalidate();
    }

    @Override
    public void invalidate(Rect dirty) {
        if (frozen) return;
        super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (frozen) return;
        super.invalidate(l, t, r, b);
    }

    @Override
    public int getCompoundPaddingLeft() {
        return frozen ? lockedCompoundPadding[0] : super.getCompoundPaddingLeft();
    }

    @Override
    public int getCompoundPaddingRight() {
        return frozen ? lockedCompoundPadding[1] : super.getCompoundPaddingRight();
    }

    @Override
    public int getCompoundPaddingTop() {
        return frozen ? lockedCompoundPadding[2] : super.getCompoundPaddingTop();
    }

    @Override
    public int getCompoundPaddingBottom() {
        return frozen ? lockedCompoundPadding[3] : super.getCompoundPaddingBottom();
    }

    //for debug
    private static void CHECK_GL_ERROR() {
        // glGetError returns one queued flag per call, so it loops until GL_NO_ERROR; the first
        // five stack frames are logged once, then each error code.
        boolean showTrace = true;

        for (;;) {
            int err = GLES20.glGetError();
            if (err == GLES20.GL_NO_ERROR) break;
            if (showTrace) {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                Log.e(LOG_TAG, "GLError(s) detected at:");
                for (int i = 0; i < stackTrace.length && i < 5; i++) {
                    Log.e(LOG_TAG, "    " + i + ": " + stackTrace[i].getFileName() + ":" + stackTrace[i].getLineNumber() + " (" + stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + ")");
                }
                showTrace = false;
            }
            Log.e(LOG_TAG, "GLError: 0x" + Integer.toHexString(err) + " (" + GLU.gluErrorString(err) + ")");
        }
    }

    /**
     * A shader that fails to compile is deleted and left at 0, which then fails the link, so 0 is
     * returned.
     */
    private int loadShader(String vertexSource, String fragmentSource) {
        int vs = 0;
        int fs = 0;
        int program = 0;

        vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        CHECK_GL_ERROR();
        GLES20.glShaderSource(vs, vertexSource);
        GLES20.glCompileShader(vs);
        int compiled[] = new int[1];
        GLES20.glGetShaderiv(vs, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == GLES20.GL_FALSE) {
            GLES20.glDeleteShader(vs);
            vs = 0;
        }

        fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        CHECK_GL_ERROR();
        GLES20.glShaderSource(fs, fragmentSource);
        GLES20.glCompileShader(fs);
        GLES20.glGetShaderiv(fs, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == GLES20.GL_FALSE) {
            GLES20.glDeleteShader(fs);
            fs = 0;
        }

        // A failed create returns 0, which is only logged; attach and link then run on it.
        program = GLES20.glCreateProgram();
        CHECK_GL_ERROR();
        if (program == 0) {
            Log.e(LOG_TAG, "renderFrame | Could not create program");
        }
        GLES20.glAttachShader(program, vs);
        CHECK_GL_ERROR();
        GLES20.glAttachShader(program, fs);
        CHECK_GL_ERROR();
        GLES20.glLinkProgram(program);
        int linkStatus[] = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(LOG_TAG, "renderFrame | Could not link program: ");
            Log.e(LOG_TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        return program;
    }

    /**
     * Texture wrapper for one effect pass; every method needs a current GL context. destroyed
     * tells destroy() whether the texture still has to be deleted.
     */
    private class ShaderBitmap {
        private int[] texNameHolder = new int[1];

        boolean destroyed = false;
        int texName;
        int generationId;
        int width;
        int height;

        /**
         * @param texName        OpenGL texture name
         * @param width          width of bitmap (if known)
         * @param height         height of bitmap (if known)
         */
        public ShaderBitmap(int texName, int width, int height) {
            CHECK_GL_ERROR();
            this.texName = texName;

            // -1 asks for a new texture; any other name is treated as borrowed, so destroyed is
            // preset and destroy() never deletes it. Storage of width x height RGBA is allocated
            // without contents.
            if (this.texName == -1) {
                texNameHolder[0] = -1;
                GLES20.glGenTextures(1, texNameHolder, 0);
                this.texName = texNameHolder[0];
            } else {
                destroyed = true;
            }

            this.width = width;
            this.height = height;
            Log.d(LOG_TAG, "given layer texture: " + this.texName);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            CHECK_GL_ERROR();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texName);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            CHECK_GL_ERROR();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }

        /**
         * Create a new ShaderBitmap from an Android Bitmap
         *
         * @param bitmap Android Bitmap containing initial data, or null
         */
        public ShaderBitmap(Bitmap bitmap) {
            // A null bitmap leaves a 0x0 texture with no upload; generationId is recorded for
            // updateIfNeeded.
            CHECK_GL_ERROR();

            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                generationId = bitmap.getGenerationId();
            }
            texNameHolder[0] = -1;     // init to an invalid texture name
            GLES20.glGenTextures(1, texNameHolder, 0);
            CHECK_GL_ERROR();
            texName = texNameHolder[0];
            Log.d(LOG_TAG, "Made layer texture: " + texName + " (generation=" + generationId + ")");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            CHECK_GL_ERROR();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            CHECK_GL_ERROR();

            if (bitmap != null) {
                // When GLUtils rejects the bitmap and raises a GL error, the pixels are converted
                // and uploaded by hand instead.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                int err = GLES20.glGetError();
                if (err != GLES20.GL_NO_ERROR) {
                    texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    CHECK_GL_ERROR();
                }
            }
        }

        /**
         * getPixels gives 0xAARRGGBB ints; swapping red and blue yields 0xAABBGGRR, whose bytes in
         * little-endian native order are R, G, B, A as GL_RGBA expects. Example: 0x80FF0000
         * becomes 0x800000FF.
         */
        private void texImage2D (int target, int level, Bitmap bitmap, int border) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            IntBuffer buf = IntBuffer.allocate(width*height);
            bitmap.getPixels(buf.array(), 0, width, 0, 0, width, height);
            int[] pixels = buf.array();
            // swap red and blue channels
            for (int i = 0, n = pixels.length; i < n; i++)
            {
                int p = pixels[i];
                // Each channel is masked before shifting, so the sign bit of p cannot spread into
                // other channels.
                pixels[i] = p & 0xFF00FF00 | ((p & 0x00FF0000) >> 16) | ((p & 0x000000FF) << 16);
            }
            GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height, border, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        }

        /**
         * Update texture content from the specified Bitmap if its generation ID changed.
         * The texture is reallocated when the width or height doesn't match.
         */
        public void updateIfNeeded(Bitmap bitmap) {
            // A bitmap's generation id changes when its pixels change, so an unchanged bitmap
            // skips the upload; a size change reallocates with texImage2D, the same size updates
            // in place with texSubImage2D.
            if (bitmap.getGenerationId() == generationId) {
                return;
            }
            Log.d(LOG_TAG, "Update layer texture: " + texName + " (generation=" + generationId + "->" + bitmap.getGenerationId() + ")");
            generationId = bitmap.getGenerationId();
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                CHECK_GL_ERROR();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
                CHECK_GL_ERROR();
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                CHECK_GL_ERROR();
            } else {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                CHECK_GL_ERROR();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
                CHECK_GL_ERROR();
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                CHECK_GL_ERROR();
            }
        }

        /**
         * Attaches this texture to a new framebuffer, draws the full-viewport quad through the
         * pass-through shader, reads the pixels into a new ARGB_8888 bitmap, then unbinds program,
         * texture and framebuffer, deletes the framebuffer and restores the viewport. Quad buffers
         * and program live in outer fields and are built on first use.
         */
        public Bitmap makeStyledBitmap() {
            int[] frameBuffer = new int[1];

            if (vertexBuffer == null) {
                vertexBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_COORDS.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertexBuffer.put(FULL_RECTANGLE_COORDS);
                vertexBuffer.position(0);

                texBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_TEX_COORDS.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                texBuffer.put(FULL_RECTANGLE_TEX_COORDS);
                texBuffer.position(0);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
            CHECK_GL_ERROR();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            CHECK_GL_ERROR();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            CHECK_GL_ERROR();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            CHECK_GL_ERROR();
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texName, 0);
            CHECK_GL_ERROR();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // initialize shader
            if (shaderProgram == 0)
                shaderProgram = loadShader(VERTEX_SHADER, FRAGMENT_SHADER_EXT);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            CHECK_GL_ERROR();
            // The caller's viewport is saved so it can be restored after drawing at the texture
            // size.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewportOld, 0);
            GLES20.glViewport(0, 0, width, height);
            CHECK_GL_ERROR();
            GLES20.glUseProgram(shaderProgram);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(shaderProgram, "sTexture"), 0);
            CHECK_GL_ERROR();
            int vertexPosition = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
            CHECK_GL_ERROR();
            int vertexTexCoord = GLES20.glGetAttribLocation(shaderProgram, "vTexCoord");
            CHECK_GL_ERROR();

            GLES20.glEnableVertexAttribArray(vertexPosition);
            CHECK_GL_ERROR();
            // Stride of 2 * 4 bytes: two floats per vertex.
            GLES20.glVertexAttribPointer(vertexPosition, 2, GLES20.GL_FLOAT, false, 2*4, vertexBuffer);
            CHECK_GL_ERROR();
            GLES20.glEnableVertexAttribArray(vertexTexCoord);
            CHECK_GL_ERROR();
            GLES20.glVertexAttribPointer(vertexTexCoord, 2, GLES20.GL_FLOAT, false, 2*4, texBuffer);
            CHECK_GL_ERROR();

            // draw to texture
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            ByteBuffer textPixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
            textPixelBuffer.rewind();

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            CHECK_GL_ERROR();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);

            // read to bytebuffer
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, textPixelBuffer);

            // To convert ByteBuffer to Bitmap simply use:
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            textPixelBuffer.rewind();
            byte[] pixels = textPixelBuffer.array();
            b.copyPixelsFromBuffer(textPixelBuffer);

            GLES20.glUseProgram(0);
            CHECK_GL_ERROR();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            CHECK_GL_ERROR();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            CHECK_GL_ERROR();

            if (frameBuffer != null) {
                GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            }

            GLES20.glViewport(viewportOld[0],viewportOld[1],viewportOld[2],viewportOld[3]);

            return b;
        }

        public int getTexName() {
            return texName;
        }

        /**
         * Deletes the texture once; later calls do nothing, and texName is zeroed.
         */
        public void destroy() {
            if (!destroyed) {
                Log.d(LOG_TAG, "Destroy texture: " + texName);
                texNameHolder[0] = texName;
                GLES20.glDeleteTextures(1, texNameHolder, 0);
                CHECK_GL_ERROR();
                texName = 0;
                destroyed = true;
            }
        }
    }

    /**
     * Effect parameters in percent units, converted to pixels against a text size on demand; used
     * for both shadows and glows.
     */
    public static class DropShadow {
        /**
         * Distances and sizes are divided by this and multiplied by the text size.
         */
        static final float BASE_DISTANCE = 100f; // base of percent distance
        static final float SIZE_SCALE_FACTOR = 0.5f; // scale applied to the shadow size

        private float distance;
        private float size;
        private float spread;
        private float angle;
        private int color;

        public DropShadow(float distance, float size, float spread, float angle, int color) {
            this.distance = distance;
            this.size = size;
            this.spread = spread;
            this.angle = angle;
            this.color = color;
            adjustParma();
        }

        /**
         * Clamps distance to at most 50, size to at least 1 and spread to at most 99; distance and
         * spread have no lower bound.
         */
        private void adjustParma() {
            distance = Math.min(distance, 50);
            size = Math.max(size, 1);
            spread = Math.min(spread, 99);
        }

        /**
         * Example: distance 10 at 200px text gives 10 / 100 * 200 = 20px.
         */
        public float getScaledDistance(float textSize) {
            return distance / BASE_DISTANCE * textSize;
        }

        /**
         * Half the percent size, floored, at least 1: size 10 at 200px text gives 10 / 100 * 200 *
         * 0.5 = 10; size 1 at 50px text gives 0.25, raised to 1.
         */
        public float getScaledSize(float textSize) {
            return (float) Math.floor(Math.max((size / BASE_DISTANCE * textSize * SIZE_SCALE_FACTOR), 1));
        }

        public float getAngle() {
            return angle;
        }

        /**
         * Returns the complement, e.g. spread 30 gives 70; the clamp at 99 keeps the result at 1
         * or more.
         */
        public float getSpread() { //reverse
            return 100 - spread;
        }

        public int getColor() {
            return color;
        }

        /**
         * Rounded rather than floored, minimum 1: 50 percent of 200px gives 100, or 50 when
         * halved.
         */
        public static float calcScaledValue(float textSize, float percentSize, boolean isHalf) {
            return Math.round(Math.max((percentSize /BASE_DISTANCE*textSize) * (isHalf ? SIZE_SCALE_FACTOR : 1.0f), 1));
        }
    }

    /**
     * Implemented in the library loaded by the static block, and all need the GL context current.
     * For each pass drawDropShadow calls setSourceTex, setDropShadow, makeEffectResult,
     * getResultTex and then getResultBuffer.
     */
    private native int initNative();
    private native int releaseNative();
    private native int setSourceTex(int sTex, int width, int height);
    private native int setTargetTex(int dTex, int width, int height);
    private native int setDropShadow(float distance, float size, float spread, float angle, int color);
    private native boolean makeEffectResult(boolean clearTarget);
    private native int getResultTex();
    private native long getResultBuffer(ByteBuffer buffer);

    /**
     * Throws RuntimeException when eglMakeCurrent fails, so callers that switch back end with an
     * exception.
     */
    private void restoreContext(EGLDisplay preDisplay, EGLSurface preSurface, EGLSurface preReadSurface, EGLContext preContext) {

        if(!EGL14.eglMakeCurrent(preDisplay, preSurface, preReadSurface, preContext))
        {
            Log.i(LOG_TAG, "restore eglMakeCurrent failed");
            throw new RuntimeException("restore eglMakeCurrent failed");
        }

    }

}
