/*
 * Robolectric tests for a collage view and its helpers, each driven through public calls and
 * checked by capturing pixels, counting frames or reading recorded listener events. setUp builds a
 * fresh view on a 540x540 surface and records listener callbacks as short strings in events. Most
 * view work is posted to the main looper, so each test calls idle() after a change and before
 * reading state. Shared helpers write solid or two-colour PNGs into the cache directory, wrap them
 * as sources, grab 200x200 captures and replay touches.
 */
package com.lanlaza.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexOverlayImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap and Canvas really draw, so the pixel checks here see rendered
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {
    Application app;
    /**
     * A new view is built for each test in setUp, on the process-wide overlay manager that setUp
     * empties first.
     */
    CollageView view;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; tests look
     * for entries such as "need" followed by a frame id, or "overlay" followed by an action code.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The editor's application config is set up before any view or manager is made.
        nexApplicationConfig.createApp(app);
        // The overlay manager is a process singleton: drop earlier tests' items and selection.
        OverlayItemManager.getInstance(app).clearOverlay();
        // Edit mode left on by a touch test is switched off for every overlay type.
        OverlayItemManager.getInstance().setEditMode(OverlayItemManager.kOverlayType_All, false);
        view = new CollageView(app);
        // Only layout, source, overlay and need-source callbacks are recorded; the others are
        // ignored.
        view.setOnCollageViewStateChangeListener(new CollageView.OnCollageViewStateChangeListener() {
            public void onLayoutChanged(CollageView v, LayoutFormat old, LayoutFormat cur) { events.add("layout" + cur.command); }
            public void onChangedSource(CollageView v, long id, int type, Source s) { events.add("source" + type); }
            public void onFocusSource(CollageView v, long id, RectF f, boolean b) { }
            public void onScreenModeChanged(CollageView v, long id, int mode) { }
            public void onFrameStateChanged(CollageView v, long id, int act, float a, float b, float c, float d) { }
            public void onOverlayItemChanged(CollageView v, int t, int i, int act, float a, float b, float c, float d) { events.add("overlay" + act); }
            public void onNeedSource(CollageView v, long id, RectF pos) { events.add("need" + id); }
        });
        // Handing the view a 540x540 surface gives it a drawing size before any test renders.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 540, 540);
        idle();
    }

    /**
     * Runs every task already queued on the paused main looper, so posted layout, source and
     * capture work is done before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a 64x48 PNG to f, its left half in one colour and its right half in another. */
    static File picture(File f, int left, int right) throws Exception {
        return picture(f, 64, 48, left, right);
    }

    /**
     * clipRect limits drawColor to the right half, e.g. x 32..64 of a 64-wide picture, while
     * eraseColor has already filled the whole bitmap with the left colour.
     */
    static File picture(File f, int width, int height, int left, int right) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(left);
        Canvas c = new Canvas(b);
        c.clipRect(width / 2, 0, width, height);
        c.drawColor(right);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    static Source image(Application app, String name, int color) throws Exception {
        // Both halves get the same colour, giving a one-colour picture named after the source.
        return Source.createSourceFile(picture(new File(app.getCacheDir(), name + ".png"), color, color).getAbsolutePath());
    }

    Source image(String name, int color) throws Exception {
        return image(app, name, color);
    }

    /**
     * A one-element array lets the anonymous listener pass the bitmap out; the result stays null
     * if no capture arrived during idle().
     */
    Bitmap capture() {
        final Bitmap[] result = new Bitmap[1];
        view.capture(200, 200, new CollageView.OnCaptureListener() {
            public void onCapture(int errno, Bitmap bmp) { result[0] = bmp; }
        });
        idle();
        return result[0];
    }

    @Test
    public void eachStyleTakesSourcesAndCaptures() throws Exception {
        // A new art layout (style 4) has no frames until the layout maker draws them (see
        // layoutMakerMakesArtAndPolygonLayouts).
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        Source last = null;
        for (int style = 1; style <= 3; style++) {
            // The previous style's picture goes first, or the new layout would take it over.
            if (last != null)
                view.removeSource(last);
            assertTrue(view.changeCollageLayout(style));
            idle();
            last = image("s" + style, colors[style - 1]);
            assertTrue(view.addSource(last) != 0);
            idle();
            // Free frames (style 2) land at random places, so the picture is looked for all over.
            Bitmap bmp = capture();
            int shown = 0;
            // The 200x200 capture is sampled every 10 px, 400 points in all, and more than 40 of
            // them, over 10%, must show the style's colour.
            for (int y = 0; y < 200; y += 10)
                for (int x = 0; x < 200; x += 10)
                    if (bmp.getPixel(x, y) == colors[style - 1]) shown++;
            assertTrue("style " + style + ": " + shown, shown > 40);
        }
    }

    @Test
    public void sourcesAreAddedChangedAndRemoved() throws Exception {
        Source red = image("red", Color.RED), blue = image("blue", Color.BLUE);
        long id = view.addSource(red);
        idle();
        assertEquals(Color.RED, capture().getPixel(100, 100));
        view.changeSource(id, blue);
        idle();
        assertEquals(Color.BLUE, capture().getPixel(100, 100));
        // removeSource takes the Source object, not the frame id; the frame stays and only its
        // source becomes null.
        view.removeSource(blue);
        idle();
        assertEquals(null, view.getFrame(id).getSource());
    }

    @Test
    public void frameEditChangesTheFocusedFrame() throws Exception {
        long id = view.addSource(Source.createSourceFile(picture(new File(app.getCacheDir(), "halves.png"), Color.RED, Color.BLUE).getAbsolutePath()));
        idle();
        FrameEdit frame = view.getFrame(id);
        // Pixel x 60 lies in the left half of the 200 px capture, so it shows the picture's red
        // half until the horizontal flip brings the blue half there.
        assertEquals(Color.RED, capture().getPixel(60, 100));
        frame.flipHorizontal(true);
        assertEquals(Color.BLUE, capture().getPixel(60, 100));
        frame.setRotate(90);
        assertTrue(frame.setBrightness(40) && frame.setContrast(-20) && frame.setSaturation(10));
        assertTrue(frame.isFlipHorizontal());
        assertEquals(90f, frame.getRotate(), 0f);
        assertEquals(40, frame.getBrightness());
        // 40 is accepted but 300 is refused, and the setter reports that with false.
        assertTrue(!frame.setBrightness(300));
    }

    @Test
    public void overlaysAreCreatedFocusedAndDeleted() throws Exception {
        OverlayItemManager overlays = OverlayItemManager.getInstance();
        int text = overlays.createTextLayer("Hello");
        File sticker = picture(new File(app.getCacheDir(), "sticker.png"), 20, 20, Color.YELLOW, Color.YELLOW);
        int user = overlays.createUserSticker(sticker.getAbsolutePath());
        // Ids are nonzero and distinct, and the sticker, made last, holds the focus.
        assertTrue(text != 0 && user != 0 && text != user);
        assertEquals(2, overlays.getOverlayItems().size());
        assertEquals(user, overlays.getFocusedOverlayItemId());
        assertTrue(overlays.removeOverlay(text));
        assertEquals(1, overlays.getOverlayItems().size());
        idle();
        assertTrue(events.contains("overlay7"));
    }

    @Test
    public void overlaysAreMovedFocusedAndDeletedByTouch() throws Exception {
        view.layout(0, 0, 540, 540);
        // Factor from layer units to view pixels; overlay positions are stored in layer units, so
        // they are multiplied by it before comparing with touch points.
        float toView = 540f / NexEditor.getLayerWidth();
        OverlayItemManager overlays = OverlayItemManager.getInstance();
        int text = overlays.createTextLayer("Hello");
        File file = picture(new File(app.getCacheDir(), "big.png"), 200, 200, Color.YELLOW, Color.YELLOW);
        int sticker = overlays.createUserSticker(file.getAbsolutePath());
        view.changeOverlayEditMode(OverlayItemManager.kOverlayType_All, true);
        // The focused sticker, on top of the text at the centre, is dragged to (400, 400).
        drag(view, 270, 270, 400, 400);
        // One pixel of slack absorbs rounding between view and layer coordinates.
        assertEquals(400, overlays.getOverlay(sticker).getPositionX() * toView, 1);
        assertEquals(400, overlays.getOverlay(sticker).getPositionY() * toView, 1);
        Bitmap shot = capture();
        // At 200x200, view point (400, 400) maps to about (148, 148) in the capture, where the
        // yellow sticker now lies; (100, 100), its old place at the centre, no longer shows it.
        assertEquals(Color.YELLOW, shot.getPixel(148, 148));
        assertTrue(shot.getPixel(100, 100) != Color.YELLOW);
        // A tap on the text focuses it; its delete handle (top left corner) then deletes it.
        touch(view, MotionEvent.ACTION_DOWN, 270, 270);
        touch(view, MotionEvent.ACTION_UP, 270, 270);
        assertEquals(text, overlays.getFocusedOverlayItemId());
        nexOverlayImage image = overlays.getOverlay(text).getOverlayImage();
        // The text's top-left corner in view pixels is the centre minus half its size in layer
        // units, scaled by toView.
        float x = 270 - image.getWidth() / 2f * toView, y = 270 - image.getHeight() / 2f * toView;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        assertEquals(1, overlays.getOverlayItems().size());
        assertEquals(sticker, overlays.getFocusedOverlayItemId());
        // Only the last four recorded events are compared, since text and sticker creation also
        // record events earlier.
        assertEquals(List.of("overlay2", "overlay6", "overlay4", "overlay6"), events.subList(events.size() - 4, events.size()));
    }

    @Test
    public void zoomedFrameMovesByTheAskedAmount() throws Exception {
        File f = picture(new File(app.getCacheDir(), "zoom.png"), 300, 300, Color.RED, Color.BLUE);
        FrameEdit frame = view.getFrame(view.addSource(Source.createSourceFile(f.getAbsolutePath())));
        idle();
        // The first render fits the picture to the frame; at 4x it then covers 1200 px of the
        // 1080 px layer, so x stops at 60 px while y (-54 px) is in range.
        capture();
        frame.setScale(4, 4);
        // 0.1 of the 1080 px layer would be 108 px, beyond the 60 px limit, so X is clamped while
        // Y keeps its asked value.
        frame.setTranslate(0.1f, -0.05f);
        assertEquals(60f / 1080, frame.getTranslateX(), 0.001f);
        assertEquals(-0.05f, frame.getTranslateY(), 0.001f);
    }

    @Test
    public void saveAndLoadKeepEachStyle() throws Exception {
        for (int style = 1; style <= 4; style++) {
            view.changeCollageLayout(style);
            idle();
            view.addSource(image("s" + style, Color.RED));
            // The saved form is parsed now so its frame count can be compared after the round
            // trip.
            String json = view.saveToString();
            LayoutFormat saved = LayoutFormat.getLayoutFormatFromSaveData(json);
            // A different style is set first (3 after style 1, else 1), so loading must really
            // change the layout back.
            view.changeCollageLayout(style == 1 ? 3 : 1);
            idle();
            view.loadFromSaveString(json);
            idle();
            assertEquals(style, view.getCollageLayout().getStyle());
            LayoutFormat loaded = LayoutFormat.getLayoutFormatFromSaveData(view.saveToString());
            assertEquals(saved.frameOfList.size(), loaded.frameOfList.size());
        }
    }

    @Test
    public void freeFrameReloadsAtItsPlaceOnAWideLayer() throws Exception {
        // Ratio 2 makes the layer twice as wide as it is high, which moves the centre used by free
        // frames.
        assertTrue(view.changeAspectRatio(2f));
        view.changeCollageLayout(2);
        idle();
        // The first free frame sits at the layer centre.
        view.addSource(image("wide", Color.RED));
        idle();
        assertEquals(Color.RED, capture().getPixel(100, 100));
        // The save string is loaded straight back; the red picture must still cover the capture's
        // centre.
        view.loadFromSaveString(view.saveToString());
        idle();
        assertEquals(Color.RED, capture().getPixel(100, 100));
    }

    @Test
    public void undoRecordRestoresTheLayout() throws Exception {
        LayoutFormat before = new LayoutFormat();
        // The current layout is copied into a record before the change, for loadLayout to restore
        // later.
        view.getCollageLayout().saveLayout(before);
        view.changeAspectRatio(2f);
        idle();
        // Aspect ratio 2 keeps the layer width and halves its height, e.g. 1080 high becomes 540.
        assertEquals(before.layerHeight / 2, view.getConfig().layout.layerHeight);
        view.loadLayout(before);
        idle();
        assertEquals(before.layerHeight, view.getConfig().layout.layerHeight);
        assertEquals(before.frameOfList.size(), view.getFrameCount());
    }

    @Test
    public void captureVideoWritesAFileAndReportsCompletion() throws Exception {
        view.addSource(image("v", Color.RED));
        File out = new File(app.getCacheDir(), "out.mp4");
        // Slot 0 starts at -1 so it only reads 0 if completion was reported; slot 1 keeps the last
        // progress value.
        final int[] result = {-1, 0};
        assertTrue(view.captureVideo(out, MediaOptions.getEncodeOptions(200, 200, 1000), new CollageView.OnVideoCaptureListener() {
            public void onProgress(int current, int total) { result[1] = current; }
            public void onCompleted(int errno) { result[0] = errno; }
        }));
        idle();
        assertEquals(0, result[0]);
        // The last progress report must reach 1000, the third value passed to getEncodeOptions.
        assertEquals(1000, result[1]);
        assertTrue(out.length() > 0);
        assertNotNull(view.getCollageThumbnail(100, false));
    }

    @Test
    public void eachCaptureModeGivesTheCollageAtItsSize() throws Exception {
        view.addSource(image("c", Color.RED));
        idle();
        // Original and LCDScreen give the layer, HD a long side of 2048 (HDScaleUp: lutsFromAssetsRecolourPictures).
        int[][] expected = {{1080, 540, 1080, 540, 2048, 1024}, {540, 1080, 540, 1080, 1024, 2048}};
        float[] ratios = {2f, 0.5f};
        for (int r = 0; r < 2; r++) {
            assertTrue(view.changeAspectRatio(ratios[r]));
            idle();
            int[] modes = {CollageView.kCaptureMode_Original, CollageView.kCaptureMode_LCDScreen, CollageView.kCaptureMode_HD};
            for (int m = 0; m < 3; m++) {
                final Bitmap[] result = new Bitmap[1];
                view.capture(modes[m], new CollageView.OnCaptureListener() {
                    // A failed capture stores null, so the size checks below fail on it instead of
                    // reading a wrong bitmap.
                    public void onCapture(int errno, Bitmap bmp) { result[0] = errno == 0 ? bmp : null; }
                });
                idle();
                String what = "ratio " + ratios[r] + " mode " + modes[m];
                assertEquals(what, expected[r][2 * m], result[0].getWidth());
                assertEquals(what, expected[r][2 * m + 1], result[0].getHeight());
                assertEquals(what, Color.RED, result[0].getPixel(result[0].getWidth() / 2, result[0].getHeight() / 2));
            }
        }
    }

    @Test
    public void polygonLayoutFromTheMakerSavesItsPoints() throws Exception {
        com.lanlaza.collage.impl.WebLayout web = new com.lanlaza.collage.impl.WebLayout();
        web.setViewSize(540, 540);
        // The cut runs down x 0.5 and past the top and bottom edges, so it divides the square into
        // two frames.
        assertTrue(web.split(0.5f, -0.1f, 0.5f, 1.1f));
        CollageLayout polygon = new com.lanlaza.collage.impl.PolygonCollageLayout(view.getConfig(), 540, 540, web);
        view.setCollageLayout(polygon);
        idle();
        assertEquals(2, view.getFrameCount());
        view.addSource(image("l", Color.RED));
        view.addSource(image("r", Color.BLUE));
        idle();
        Bitmap bmp = capture();
        // The stand-in renderer clips to no mask, so only the outer edges show each frame alone.
        assertEquals(Color.RED, bmp.getPixel(5, 100));
        assertEquals(Color.BLUE, bmp.getPixel(195, 100));
        LayoutFormat saved = LayoutFormat.getLayoutFormatFromSaveData(view.saveToString());
        // The polygon layout saves its split points with the layout data.
        assertEquals(6, saved.polyPointOfList.size());
        Bitmap thumb = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        CollageLayout.drawLayoutThumbnail(new Canvas(thumb), saved, null, 0);
        // Pixel (25, 50) lies in the left half of the thumbnail, which is filled with the first
        // frame's saved colour when no sources are given.
        assertEquals(saved.frameOfList.get(0).ARGBColor, thumb.getPixel(25, 50));
    }

    @Test
    public void loadedPolygonLayoutSplitsWithNewPointIds() {
        com.lanlaza.collage.impl.WebLayout web = new com.lanlaza.collage.impl.WebLayout();
        web.setViewSize(540, 540);
        assertTrue(web.split(0.5f, -0.1f, 0.5f, 1.1f));
        LayoutFormat saved = new LayoutFormat();
        web.saveLayout(saved);
        // A new maker restarts the point ids; the loaded ones must not be handed out again.
        com.lanlaza.collage.impl.WebLayout loaded = new com.lanlaza.collage.impl.WebLayout();
        loaded.setViewSize(540, 540);
        loaded.loadLayout(saved);
        // This cut at y 0.5 runs from past the left edge to x 0.6, crossing only the left frame,
        // which gives three frames and two new points.
        assertTrue(loaded.split(-0.1f, 0.5f, 0.6f, 0.5f));
        LayoutFormat after = new LayoutFormat();
        loaded.saveLayout(after);
        assertEquals(3, after.frameOfList.size());
        assertEquals(saved.polyPointOfList.size() + 2, after.polyPointOfList.size());
    }

    @Test
    public void layoutMakerMakesArtAndPolygonLayouts() throws Exception {
        MaskLayoutMakerView maker = new MaskLayoutMakerView(app);
        maker.layout(0, 0, 540, 540);
        // Two diagrams give two frames of the art style 4.
        assertTrue(maker.createDiagram(1));
        assertTrue(maker.createDiagram(3));
        CollageLayout art = maker.makeLayout();
        assertEquals(4, art.getStyle());
        assertEquals(2, art.getFrameCount());
        assertNotNull(maker.makeSaveData());
        view.setCollageLayout(art);
        idle();
        assertEquals(art.getFrameCount(), view.getFrameCount());
        assertTrue(view.addSource(image("art", Color.RED)) != 0);
        idle();
        assertEquals(Color.RED, capture().getPixel(100, 100));

        maker.changeStyle(3);
        // After changeStyle the maker builds a layout of style 3.
        assertEquals(3, maker.makeLayout().getStyle());
    }

    @Test
    public void artThumbnailIsDrawnInsideTheLetterboxedLayout() throws Exception {
        MaskLayoutMakerView maker = new MaskLayoutMakerView(app);
        maker.layout(0, 0, 540, 540);
        assertTrue(maker.createDiagram(1));
        LayoutFormat saved = LayoutFormat.getLayoutFormatFromSaveData(maker.makeSaveData());
        File f = picture(new File(app.getCacheDir(), "art.png"), 1080, 1080, Color.RED, Color.RED);
        List<Source> sources = new ArrayList<>();
        sources.add(Source.createSourceFile(f.getAbsolutePath()));
        // The square layer fills x 50..150 of a 200x100 thumbnail; the centred mask spans 75..125.
        Bitmap thumb = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        CollageLayout.drawLayoutThumbnail(new Canvas(thumb), saved, sources, 0);
        // x 120 is inside the centred mask, which shows the red source; x 30 is outside the square
        // layer.
        assertEquals(Color.RED, thumb.getPixel(120, 50));
        assertTrue(thumb.getPixel(30, 50) != Color.RED);
    }

    @Test
    public void editModeWithAnUnreadablePictureDoesNotCrash() throws Exception {
        File f = new File(app.getCacheDir(), "broken.png");
        FileOutputStream out = new FileOutputStream(f);
        // Three bytes are not a decodable image, so the source has a path but no readable picture.
        out.write(new byte[] {1, 2, 3});
        out.close();
        view.setFocus(view.addSource(Source.createSourceFile(f.getAbsolutePath())));
        view.changeFocusFrameSourceEditMode();
        idle();
        // Edit mode is still entered for the focused frame, and a capture still returns a bitmap.
        assertEquals(CollageView.kScreenMode_FrameEditView, view.getCurrentScreenMode());
        assertNotNull(capture());
    }

    @Test
    public void imageCropViewCutsAUserSticker() throws Exception {
        ImageCropView crop = new ImageCropView(app);
        crop.layout(0, 0, 300, 300);
        crop.setImageSource(image("photo", Color.MAGENTA));
        // Drawing a diagram over the image turns cropping on, and the sticker made from the cut is
        // saved as one crop file.
        assertTrue(crop.createDiagram(1));
        assertTrue(crop.isEnableCrop());
        int id = crop.createOverlaySticker();
        assertTrue(id != 0);
        assertEquals(1, crop.getUserCropFiles().length);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are 0 and the meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /**
     * A drag is a down, a move to the midpoint, a move to the end and an up, each followed by
     * idle().
     */
    static void drag(View v, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Only the blue, green and red bytes are compared, each within 6, so alpha is ignored; the
     * message shows the actual colour in hex.
     */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 6);
    }

    @Test
    public void lutsFromAssetsRecolourPictures() throws Exception {
        LUTFilterManager luts = LUTFilterManager.getInstance(app);
        int png = luts.resisterBitmapLutFromAsset("lut/invert.png");
        int cube = luts.resisterCubeLutFromAsset("lut/invert.cube");
        int lg = luts.resisterLGLutFromAsset("lut/swap.lg");
        Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xff204080);
        // The invert tables map each channel c to 0xff - c, e.g. 0x20 becomes 0xdf.
        assertColor(0xdfbf7f, luts.getLutFilter(png).simulateLut(src).getPixel(0, 0));
        assertColor(0xdfbf7f, luts.getLutFilter(cube).simulateLut(src).getPixel(0, 0));
        // The swap table exchanges red and blue, so 0x204080 becomes 0x804020.
        assertColor(0x804020, luts.getLutFilter(lg).simulateLut(src).getPixel(0, 0));
        long id = view.addSource(image("lut", 0xff204080));
        view.getFrame(id).setLut(cube);
        final Bitmap[] hd = new Bitmap[1];
        view.capture(CollageView.kCaptureMode_HDScaleUp, new CollageView.OnCaptureListener() {
            public void onCapture(int errno, Bitmap bmp) { hd[0] = bmp; }
        });
        // This capture finishes off the main thread, so the test polls up to 200 times at 50 ms,
        // about 10 s, idling between checks.
        for (int i = 0; i < 200 && hd[0] == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // 1024 is the centre of the 2048 px capture.
        assertColor(0xdfbf7f, hd[0].getPixel(1024, 1024));
    }

    @Test
    public void tapOnAnEmptyFrameAsksForASource() {
        view.layout(0, 0, 540, 540);
        touch(view, MotionEvent.ACTION_DOWN, 270, 270);
        touch(view, MotionEvent.ACTION_UP, 270, 270);
        // A tap on the empty centre frame focuses it and asks for a source with that frame's id;
        // the event list is printed on failure.
        assertTrue(events.toString(), events.contains("need" + view.getFocusedFrameId()));
    }

    @Test
    public void frameGridSplitsAndMergesByTouch() {
        view.layout(0, 0, 540, 540);
        int before = view.getFrameCount();
        // A vertical drag across the middle frame splits it in two.
        drag(view, 270, 100, 270, 440);
        assertEquals(events.toString(), before + 1, view.getFrameCount());
        // A long press on the new dividing line merges the two frames again.
        touch(view, MotionEvent.ACTION_DOWN, 270, 270);
        // The looper clock moves 1.3 s between down and up, so delayed long-press work runs before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        touch(view, MotionEvent.ACTION_UP, 270, 270);
        assertEquals(before, view.getFrameCount());
    }

    @Test
    public void layoutMakerUndoesAndRedoes() {
        MaskLayoutMakerView maker = new MaskLayoutMakerView(app);
        maker.layout(0, 0, 540, 540);
        maker.createDiagram(1);
        maker.createDiagram(3);
        // createDiagram(0) adds no frame here; two frames remain, and a single undo brings the
        // count back to one.
        maker.createDiagram(0);
        assertEquals(2, maker.makeLayout().getFrameCount());
        maker.undo();
        assertEquals(1, maker.makeLayout().getFrameCount());
        assertEquals(1, maker.redoRemainCount());
        maker.redo();
        assertEquals(2, maker.makeLayout().getFrameCount());

        maker.changeStyle(3);
        // In style 3 a drag across the square is recorded as one step for undo and redo.
        drag(maker, 270, 100, 270, 440);
        assertEquals(2, maker.makeLayout().getFrameCount());
        maker.undo();
        assertEquals(1, maker.makeLayout().getFrameCount());
        maker.redo();
        assertEquals(2, maker.makeLayout().getFrameCount());
    }

    @Test
    public void backgroundSourceCropAndAspectRatio() throws Exception {
        view.changeCollageLayout(2);
        idle();
        File f = picture(new File(app.getCacheDir(), "bg.png"), Color.RED, Color.BLUE);
        view.setBackGroundSource(Source.createSourceFile(f.getAbsolutePath()));
        view.applyBackGround();
        idle();
        Bitmap shot = capture();
        // No frame covers x 10, so the capture shows the background, whose left half is red.
        assertEquals(Color.RED, shot.getPixel(10, 100));
        // The crop keeps only x 32..64, the blue right half of the 64x48 picture.
        assertTrue(view.setBackgroundCrop(new Rect(32, 0, 64, 48)));
        view.applyBackGround();
        idle();
        assertEquals(Color.BLUE, capture().getPixel(10, 100));

        assertTrue(view.changeAspectRatio(2f));
        // With the width fixed at 540, ratio 2 asks for 270 px of height, within the 540 px
        // at-most limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.AT_MOST));
        assertEquals(270, view.getMeasuredHeight());
    }

    @Test
    public void savedVideoSourceKeepsItsTrimAndDrawsWithoutAThumbnail() throws Exception {
        SaveDataFormat.SourceOf so = new SaveDataFormat.SourceOf();
        so.sourceType = Source.SourceType_FILE;
        so.contentType = Source.TypeOfVideo;
        so.path = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        so.originalWidth = 64;
        so.originalHeight = 48;
        so.duration = 5000;
        so.trimStartTime = 1000;
        so.trimDuration = 2000;
        // The restored source keeps the saved trim: it starts 1000 ms in and plays 2000 of the
        // 5000 ms.
        Source restored = new Source(app, so);
        assertEquals(1000, restored.getStartTrimDuration());
        assertEquals(2000, restored.getPlayDuration());
        assertEquals(1000, restored.getSaveData().trimStartTime);
        // No MediaStore row and no cached frame: nothing is drawn, and nothing throws.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        restored.drawImage(new Canvas(b), new Rect(0, 0, 64, 48));
        // The bitmap stays fully transparent, as 0 is zero alpha.
        assertEquals(0, b.getPixel(10, 10));
    }

    @Test
    public void textBoxWithTheTailAboveDrawsTheWholeBox() {
        TextBox box = TextBox.getTextBox(TextBox.kStyle_Box_Tag);
        box.setTagPosition(0.7f, -60, -80, 40);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        box.drawBox(new Canvas(b));
        Bitmap thumb = box.getThumbnail(200, 200, Color.RED);
        for (Bitmap shot : new Bitmap[]{b, thumb}) {
            // The box spans y 80..200 below the tail, whose tip is at (80, 0).
            assertEquals(0xffffff00, shot.getPixel(100, 199));
            assertEquals(0xffffff00, shot.getPixel(1, 150));
            assertEquals(0, shot.getPixel(1, 40));
            assertTrue(Color.alpha(shot.getPixel(110, 40)) > 0);
        }
    }
}
