/*
 * Tests asset collages under Robolectric: each test writes asset packages into the cache folder,
 * installs them through AssetPackageManager and drives a 540 by 540 CollageView. Layout style 5
 * picks the installed collage and the variant whose slot count fits the sources, and frames and
 * titles are edited by calls and by touch. Captures, video exports, save strings, expiry,
 * AssetCollageManager listing, export and uninstall, asset-item sources, stickers, overlay images
 * and LUTs are also checked. Steps that change the layout or sources are followed by
 * CollageTest.idle before asserting.
 */
package com.lanlaza.collage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.store.AssetLocalInstallDB;
import com.lanlaza.app.common.nexasset.store.json.AssetStoreAPIData;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.kminternal.kinemaster.config.EditorGlobal;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetCollageTest {
    /** Two slots side by side over a title, 1:1; the three-slot variant adds a bottom strip. */
    static final String TWO = "{'type':'static','ratio':'1:1','duration':4000,'editTime':1500,"
            + "'draws':[{'id':'a','rect':[0,0,0.5,0.8]},{'id':'b','rect':[0.5,0,1,0.8]}],"
            + "'titles':[{'id':'t','rect':[0,0.8,1,1],'text':{'en':'Hello'},'font':'sans','fill':'#ffff0000'}]}";
    /**
     * Three slots: two squares on top and a bottom strip c with an outline polygon over its rect,
     * edit time 2000 ms; ratio and duration match TWO.
     */
    static final String THREE = "{'type':'dynamic','ratio':'1:1','duration':4000,'editTime':2000,"
            + "'draws':[{'id':'a','rect':[0,0,0.5,0.5]},{'id':'b','rect':[0.5,0,1,0.5]},"
            + "{'id':'c','rect':[0,0.5,1,1],'outline':[[0,0.5],[1,0.5],[1,1],[0,1]]}]}";
    Application app;
    CollageView view;
    /**
     * Filled by onFrameStateChanged with "frame" plus the action number, in call order.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The title last passed to onTitleEffectEdit, set when a title is touched.
     */
    TextLayer title;

    @Before
    public void setUp() throws Exception {
        // Each test has its own application: singletons made for an earlier one are dropped.
        for (String[] f : new String[][]{{"collage.AssetCollageManager", "sSingleton"}, {"collage.LUTFilterManager", "inst"},
                {"collage.OverlayItemManager", "inst"}, {"nexeditorsdk.nexOverlayPreset", "sInstance"}}) {
            // Each pair is a class name under com.lanlaza and the static field holding its
            // instance, which is set to null here.
            Field field = Class.forName("com.lanlaza." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        nexApplicationConfig.createApp(app);
        OverlayItemManager.getInstance(app);
        view = new CollageView(app);
        view.setOnCollageViewStateChangeListener(new CollageView.OnCollageViewStateChangeListener() {
            public void onLayoutChanged(CollageView v, LayoutFormat old, LayoutFormat cur) { }
            public void onChangedSource(CollageView v, long id, int type, Source s) { }
            public void onFocusSource(CollageView v, long id, RectF f, boolean b) { }
            public void onScreenModeChanged(CollageView v, long id, int mode) { }
            // Only frame state changes and the edited title are recorded; the other callbacks are
            // left empty.
            public void onFrameStateChanged(CollageView v, long id, int act, float a, float b, float c, float d) { events.add("frame" + act); }
            public void onOverlayItemChanged(CollageView v, int t, int i, int act, float a, float b, float c, float d) { }
            public void onNeedSource(CollageView v, long id, RectF pos) { }
            public void onTitleEffectEdit(CollageView v, RectF dst, TextLayer t) { title = t; }
        });
        // Layout and surface are both 540 square, so relative slot rects map to pixels of that
        // size: the title rect 0.8..1 in y covers rows 432 to 540.
        view.layout(0, 0, 540, 540);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 540, 540);
        CollageTest.idle();
    }

    /** Installs a store package of the given files (content "PNG" is a red picture) under assetId. */
    File install(String assetId, long expireTime, String... pathContent) throws Exception {
        // Files go under cache/pkg/<assetId>; PNG contents become red pictures, other contents
        // have single quotes turned into double quotes so the JSON written is valid.
        File dir = new File(app.getCacheDir(), "pkg/" + assetId);
        StringBuilder roots = new StringBuilder();
        for (int i = 0; i < pathContent.length; i += 2) {
            File f = new File(dir, pathContent[i]);
            f.getParentFile().mkdirs();
            if (pathContent[i + 1].equals("PNG"))
                CollageTest.picture(f, Color.RED, Color.RED);
            else
                Files.write(f.toPath(), pathContent[i + 1].replace('\'', '"').getBytes());
            // Each _info.json path with its last 11 characters ("/_info.json") removed becomes an
            // item root: "collage/two/_info.json" gives "collage/two", and later roots are joined
            // with commas.
            if (f.getName().equals("_info.json"))
                roots.append(roots.length() == 0 ? "\"" : ",\"").append(pathContent[i].substring(0, pathContent[i].length() - 11)).append('"');
        }
        Files.write(new File(dir, "packageinfo.json").toPath(), ("{\"itemRoots\":[" + roots + "]}").getBytes());
        AssetStoreAPIData.AssetInfo sai = new AssetStoreAPIData.AssetInfo();
        sai.assetId = assetId;
        sai.expireTime = expireTime;
        // The package folder itself is installed, with its icon.png as icon and the expiry passed
        // in; tests pass 0 for assets that must stay usable.
        AssetPackageManager.getInstance(app).installStorePackage(dir, new File(dir, "icon.png"), new AssetLocalInstallDB.internalStoreAssetInfo(sai));
        return dir;
    }

    static String item(String id, String file) {
        // File names ending in json get type nex.collage, any other file nex.lut; every item uses
        // the icon.png beside it.
        return "{'id':'" + id + "','filename':'" + file + "','icon':'icon.png','type':'nex." + (file.endsWith("json") ? "collage" : "lut") + "'}";
    }

    /** A collage asset with a two-slot and a three-slot variant. */
    void collageAsset(String assetId, long expireTime) throws Exception {
        // The two-slot variant has its own icon; the three-slot one has none.
        install(assetId, expireTime, "icon.png", "PNG",
                "collage/two/_info.json", item(assetId + ".two", "collage.json"), "collage/two/collage.json", TWO, "collage/two/icon.png", "PNG",
                "collage/three/_info.json", item(assetId + ".three", "collage.json"), "collage/three/collage.json", THREE);
    }

    Source image(String name, int color) throws Exception {
        return CollageTest.image(app, name, color);
    }

    /** Applies the asset collage "c" (style 5) and adds a red picture to it. */
    void redPictureInCollageC() throws Exception {
        collageAsset("c", 0);
        view.changeCollageLayout(5);
        CollageTest.idle();
        view.addSource(image("r", Color.RED));
        CollageTest.idle();
    }

    int centreOfCapture() {
        // Captures at 200 by 200 and returns the centre pixel; if no capture arrives before idle
        // ends, result stays null and getPixel throws.
        final Bitmap[] result = new Bitmap[1];
        view.capture(200, 200, new CollageView.OnCaptureListener() {
            public void onCapture(int errno, Bitmap bmp) { result[0] = bmp; }
        });
        CollageTest.idle();
        return result[0].getPixel(100, 100);
    }

    MotionEvent touch(int action, float... xy) {
        // Pairs of coordinates become pointers with ids 0, 1, ... in order; down and event times
        // are 0 and the x and y precision are 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    int editorTime() {
        final int[] time = {-1};
        // Returns the time reported once the editor's seek is done, or -1 if no report comes
        // before idle ends.
        EditorGlobal.getEditor().waitForSeekDone(new NexEditor.OnSetTimeDoneListener() {
            public void onSetTimeDone(int t, int i) { time[0] = t; }
            public void onSetTimeFail(NexEditor.ErrorCode c) { }
            public String getSetTimeLabel() { return null; }
        });
        CollageTest.idle();
        return time[0];
    }

    /**
     * Before anything is installed, style 5 is refused; afterwards the two-slot variant is applied
     * and the editor seeks to its edit time, 1500 ms.
     */
    @Test
    public void styleFiveTakesTheFirstCollageAndTheVariantNearestTheSources() throws Exception {
        assertTrue(!view.changeCollageLayout(5));
        collageAsset("c", 0);
        assertTrue(view.changeCollageLayout(5));
        CollageTest.idle();
        CollageLayout layout = view.getCollageLayout();
        assertEquals(5, layout.getStyle());
        assertEquals(2, view.getFrameCount());
        // The asset is 1:1 (aspect mode 2): the engine's layer becomes square.
        assertEquals(NexEditor.getLayerWidth(), NexEditor.getLayerHeight());
        assertEquals(1500, editorTime());

        Source[] sources = {image("r", Color.RED), image("g", Color.GREEN), image("b", Color.BLUE)};
        for (int i = 0; i < 3; i++) {
            // addSource returns a frame id, 0 when refused; the third source moves the layout to
            // the three-slot variant, whose edit time is 2000 ms.
            assertTrue(view.addSource(sources[i]) != 0);
            CollageTest.idle();
        }
        assertEquals(3, view.getFrameCount());
        for (int i = 0; i < 3; i++)
            assertTrue(view.getFrame(view.getFrameIdBySource(sources[i])).getSource() == sources[i]);
        assertEquals(2000, editorTime());
        // With no four-slot variant, a fourth source is refused, and the play time stays at the
        // 4000 ms duration.
        assertEquals(0, view.addSource(image("x", Color.BLACK)));
        assertEquals(4000, layout.totalPlayTime());
    }

    /**
     * A frame's id comes from addSource; changeSource replaces its source in place, and the flip,
     * LUT, colour and placement setters read back exactly (delta 0).
     */
    @Test
    public void drawSlotsAreFramesWithSourceFlipLutColourAndPlacement() throws Exception {
        collageAsset("c", 0);
        view.changeCollageLayout(5);
        CollageTest.idle();
        FrameEdit frame = view.getFrame(view.addSource(image("r", Color.RED)));
        CollageTest.idle();
        Source blue = image("b", Color.BLUE);
        assertTrue(view.changeSource(frame.getId(), blue));
        CollageTest.idle();
        assertTrue(frame.getSource() == blue);
        frame.flipHorizontal(true);
        frame.flipVertical(true);
        frame.setLut(7);
        frame.setBrightness(30);
        frame.setContrast(-20);
        frame.setSaturation(10);
        frame.setTranslate(0.1f, 0.2f);
        frame.setRotate(45);
        frame.setScale(1.2f, 1.2f);
        assertTrue(frame.isFlipHorizontal() && frame.isFlipVertical());
        assertEquals(7, frame.getLut());
        assertArrayEquals(new int[]{30, -20, 10}, new int[]{frame.getBrightness(), frame.getContrast(), frame.getSaturation()});
        assertArrayEquals(new float[]{0.1f, 0.2f, 45f, 1.2f}, new float[]{frame.getTranslateX(), frame.getTranslateY(), frame.getRotate(), frame.getScaleX()}, 0f);
        // A second source brings the other frame in and keeps the first frame's source.
        view.addSource(image("g", Color.GREEN));
        CollageTest.idle();
        List<Source> sources = new ArrayList<>();
        view.getCollageLayout().getSources(sources);
        assertTrue(sources.contains(blue));
        assertEquals(2, sources.size());
    }

    @Test
    public void touchesFocusMoveZoomAndRotateFramesAndOpenTitles() throws Exception {
        redPictureInCollageC();
        // The first touch at (100, 200) lands in the left slot, 0..270 wide and 0..432 high, and
        // focuses its frame.
        view.onTouch(view, touch(MotionEvent.ACTION_DOWN, 100, 200));
        FrameEdit frame = view.getCollageLayout().getFocusedFrame();
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 150, 200));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 170, 210));
        view.onTouch(view, touch(MotionEvent.ACTION_UP, 170, 210));
        assertEquals(-20f, frame.getTranslateX(), 0f);
        // Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, so this is a
        // second finger going down at (200, 200).
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 80, 200, 200, 200));
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 200, 200, 200));
        // The finger span grows from 100 px (100 to 200) to 120 px (80 to 200), matching the 1.2
        // scale.
        assertEquals(1.2f, frame.getScaleX(), 0.001f);
        assertTrue(frame.getRotate() != 0);
        CollageTest.idle();
        // Idling first lets posted frame events arrive; the actions must come in exactly this
        // order.
        assertEquals(List.of("frame6", "frame2", "frame3"), events);

        // (270, 500) lies in the title rect, rows 432 to 540, which opens its editor with the
        // title's text and fill colour.
        view.onTouch(view, touch(MotionEvent.ACTION_DOWN, 270, 500));
        CollageTest.idle();
        assertEquals("Hello", title.getText());
        assertEquals(0xffff0000, title.getTextColor());
        // In-place editing: the view holds the title's text, and what is typed goes to the title.
        assertEquals("Hello", view.getInputText());
        // commitText appends at the end of the held text.
        view.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
        assertEquals("Hello!", title.getText());
        title.setText("Bye");
        title.setFontId("serif");
        title.setOutlineColor(Color.BLUE);
        title.setShadowColor(Color.GRAY);
        assertEquals("Bye", title.getText());
        assertEquals("serif", title.getFontId());
        assertEquals(Color.BLUE, title.getOutlineColor());
        assertEquals(Color.GRAY, title.getShadowColor());
    }

    @Test
    public void videoCaptureOfAnAssetCollageReportsItsEnd() throws Exception {
        redPictureInCollageC();
        // After a reload the project's first clip is the blank one.
        view.loadFromSaveString(view.saveToString());
        CollageTest.idle();
        File out = new File(app.getCacheDir(), "asset.mp4");
        final int[] result = {-1, 0};
        // captureVideo returns true when the export starts; the result comes later through the
        // listener.
        assertTrue(view.captureVideo(out, MediaOptions.getEncodeOptions(200, 200, 4000), new CollageView.OnVideoCaptureListener() {
            public void onProgress(int current, int total) { result[1] = current; }
            public void onCompleted(int errno) { result[0] = errno; }
        }));
        // One second of main-looper time lets the export run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, result[0]);
        // Progress reaches the asset collage's duration.
        assertEquals(4000, result[1]);
        assertTrue(out.length() > 0);
    }

    @Test
    public void refusedVideoCaptureIsReportedAndAnotherCanStart() throws Exception {
        redPictureInCollageC();
        // A file cannot be a folder: the engine refuses the export.
        File blocker = new File(app.getCacheDir(), "blocker");
        Files.write(blocker.toPath(), new byte[1]);
        final int[] result = {-1};
        CollageView.OnVideoCaptureListener l = new CollageView.OnVideoCaptureListener() {
            public void onProgress(int current, int total) { }
            public void onCompleted(int errno) { result[0] = errno; }
        };
        // Starting still succeeds; the refusal comes as a nonzero errno after idle.
        assertTrue(view.captureVideo(new File(blocker, "out.mp4"), MediaOptions.getEncodeOptions(200, 200, 4000), l));
        CollageTest.idle();
        assertTrue(result[0] > 0);
        File out = new File(app.getCacheDir(), "after.mp4");
        // A failed export does not block the next one, which ends with 0.
        assertTrue(view.captureVideo(out, MediaOptions.getEncodeOptions(200, 200, 4000), l));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, result[0]);
    }

    @Test
    public void hdScaleUpCaptureKeepsAWideCollageWide() throws Exception {
        // Same as TWO but 2:1, so the HD scale-up capture keeps twice the width: 2048 by 1024.
        install("w", 0, "icon.png", "PNG", "collage/wide/_info.json", item("w.wide", "collage.json"),
                "collage/wide/collage.json", TWO.replace("'1:1'", "'2:1'"));
        view.changeCollageLayout(5);
        CollageTest.idle();
        final Bitmap[] hd = new Bitmap[1];
        view.capture(CollageView.kCaptureMode_HDScaleUp, new CollageView.OnCaptureListener() {
            public void onCapture(int errno, Bitmap bmp) { hd[0] = bmp; }
        });
        CollageTest.idle();
        assertEquals(2048, hd[0].getWidth());
        assertEquals(1024, hd[0].getHeight());
    }

    @Test
    public void saveAndLoadKeepTheAssetId() throws Exception {
        collageAsset("c", 0);
        view.changeCollageLayout(5);
        CollageTest.idle();
        // The save string is taken at style 5 and reloaded after switching to style 1.
        String json = view.saveToString();
        view.changeCollageLayout(1);
        CollageTest.idle();
        view.loadFromSaveString(json);
        assertEquals(5, view.getCollageLayout().getStyle());
        assertEquals("c", new Gson().fromJson(view.saveToString(), SaveDataFormat.class).collageLayoutOf.assetId);
        // createLayoutFromSaveData rebuilds a layout from the string alone, for a 540 square, with
        // the two frames of the saved variant.
        CollageLayout loaded = CollageLayout.createLayoutFromSaveData(json, 540, 540);
        assertEquals(5, loaded.getStyle());
        assertEquals(2, loaded.getFrameCount());
    }

    @Test
    public void expiredAssetIsNotApplied() throws Exception {
        collageAsset("old", System.currentTimeMillis() - 1000);
        // The layout catches ExpiredTimeException from applyCollage2Project and builds no frames.
        assertEquals(0, CollageLayout.createNexAssetLayout(view.getConfig(), "old", null).getFrameCount());
        AssetCollageManager manager = AssetCollageManager.getInstance(app);
        manager.loadCollage(true);
        manager.applyCollageView(view, "old");
        // With the expired asset refused, the view stays at style 1.
        assertEquals(1, view.getCollageLayout().getStyle());

        // An asset that runs out while in use keeps the frames it had and takes no more sources.
        redPictureInCollageC();
        // Re-installs c with a past expiry while it is applied.
        collageAsset("c", System.currentTimeMillis() - 1000);
        view.addSource(image("g", Color.GREEN));
        CollageTest.idle();
        // The layout keeps its two frames, but the green source is not placed, so only the red one
        // is there.
        assertEquals(2, view.getFrameCount());
        List<Source> sources = new ArrayList<>();
        view.getCollageLayout().getSources(sources);
        assertEquals(1, sources.size());

        // Expired user collages are left out of the list.
        install("u", System.currentTimeMillis() - 1000, "overlay/collage/_info.json", item("user.x.u", "collage.json"),
                "overlay/collage/collage.json", view.saveToString(), "overlay/collage/icon.png", "PNG");
        manager.loadCollage(true);
        assertNull(manager.getAssetCollage("user.x.u"));
    }

    @Test
    public void managerListsAppliesSavesExportsAndUninstallsCollages() throws Exception {
        collageAsset("c", 0);
        AssetCollageManager manager = AssetCollageManager.getInstance(app);
        manager.loadCollage(true);
        // getAssetCollages(5) lists the asset ids usable as style 5.
        assertArrayEquals(new String[]{"c"}, manager.getAssetCollages(5));
        manager.applyCollageView(view, "c");
        assertEquals(5, view.getCollageLayout().getStyle());

        view.changeCollageLayout(1);
        CollageTest.idle();
        view.addSource(image("r", Color.RED));
        CollageTest.idle();
        // Saves the style 1 layout with one red source as a user collage, with a 100 px thumbnail,
        // under "me".
        AssetCollageManager.AssetCollage saved = manager.installPackageFromInternal(view.getCollageThumbnail(100, false), "me", view.saveToString());
        assertEquals(1, saved.getStyle());
        assertEquals(view.getFrameCount(), saved.getFrameCount());
        assertTrue(saved.isUserSavedData() && saved.isDelete());
        // The saved collage is listed among the style 1 collages by its id.
        assertTrue(List.of(manager.getAssetCollages(1)).contains(saved.id()));
        manager.applyCollageView(view, "c");
        // Applying c first and then the saved collage shows that the saved layout replaces the
        // asset one.
        manager.applyCollageView(view, saved.id());
        assertEquals(saved.getFrameCount(), view.getFrameCount());

        File zip = new File(app.getCacheDir(), "export.zip");
        // The exported zip holds the collage file under overlay/collage and packageinfo.json at
        // the root.
        assertTrue(manager.exportPackage(saved.id(), zip));
        ZipFile z = new ZipFile(zip);
        assertNotNull(z.getEntry("overlay/collage/collage.json"));
        assertNotNull(z.getEntry("packageinfo.json"));
        z.close();
        // A zip that cannot be written is reported as a failed export.
        assertFalse(manager.exportPackage(saved.id(), new File(app.getCacheDir(), "missing/export.zip")));

        // The user collage is gone as soon as it is uninstalled; after uninstalling c and
        // reloading, no style 5 collage is left.
        manager.uninstallPackageById(saved.id());
        assertNull(manager.getAssetCollage(saved.id()));
        manager.uninstallPackageById("c");
        manager.loadCollage(true);
        assertEquals(0, manager.getAssetCollages(5).length);
        // A null asset id yields no layout at all.
        assertNull(CollageLayout.createNexAssetLayout(view.getConfig(), null, null));
    }

    @Test
    public void sourceFromAnAssetItemShowsItsPicture() throws Exception {
        install("pics", 0, "icon.png", "PNG", "overlay/pic/_info.json", item("pic", "pic.png"), "overlay/pic/pic.png", "PNG");
        // createSourceAssetItem finds the item by its id; the two-argument form also names the
        // file inside the item.
        Source source = Source.createSourceAssetItem("pic");
        assertEquals(64, source.originalWidth());
        assertEquals(48, Source.createSourceAssetItem("pic", "pic.png").originalHeight());
        view.addSource(source);
        CollageTest.idle();
        // The source's red picture fills the capture centre.
        assertEquals(Color.RED, centreOfCapture());
    }

    @Test
    public void stickerFromAnInstalledItemShowsAndReloads() throws Exception {
        install("stickers", 0, "icon.png", "PNG", "overlay/star/_info.json",
                "{'id':'star','filename':'star.png','icon':'icon.png','type':'nex.overlay'}", "overlay/star/star.png", "PNG");
        OverlayItemManager overlays = OverlayItemManager.getInstance();
        // An unknown item id gives sticker id 0.
        assertEquals(0, overlays.createSticker("none"));
        int id = overlays.createSticker("star");
        // A new sticker becomes the focused overlay item.
        assertTrue(id != 0 && id == overlays.getFocusedOverlayItemId());
        assertEquals(Color.RED, centreOfCapture());
        // Saved stickers are found again by their item id.
        String json = view.saveToString();
        // Clearing the overlays removes the red from the centre; loading the save string brings
        // the sticker back under its item id "star".
        overlays.clearOverlay();
        assertTrue(centreOfCapture() != Color.RED);
        view.loadFromSaveString(json);
        CollageTest.idle();
        assertEquals("star", overlays.getOverlayItems().get(0).getOverlayImage().getId());
        assertEquals(Color.RED, centreOfCapture());
    }

    @Test
    public void overlayFrameImagesAreReadAsItemIdAtFile() throws Exception {
        // The item deco holds a picture file R0 next to its collage file.
        install("deco", 0, "icon.png", "PNG", "overlay/collage/_info.json", item("deco", "collage.json"),
                "overlay/collage/collage.json", "{}", "overlay/collage/R0", "PNG");
        SaveDataFormat data = new Gson().fromJson(view.saveToString(), SaveDataFormat.class);
        SaveDataFormat.ResourceOf r = new SaveDataFormat.ResourceOf();
        // The path is the item id and file name joined by "@"; placed at the centre (x and y 0.5),
        // the red picture shows in the capture centre.
        r.path = "deco@R0";
        r.type = 4;
        r.x = r.y = 0.5f;
        r.scale = 10;
        data.overlayResources = List.of(r);
        view.loadFromSaveString(new Gson().toJson(data));
        CollageTest.idle();
        assertEquals(Color.RED, centreOfCapture());
    }

    @Test
    public void lutsComeFromInstalledLutItems() throws Exception {
        File dir = install("luts", 0, "icon.png", "PNG", "filter/warm/_info.json", item("warm", "warm.png"), "filter/warm/warm.png", "PNG");
        // After installing, the item file is replaced by a 64 by 4096 strip: 262144 pixels, the
        // same count as the 512 by 512 bitmap getLutBitmap returns.
        Bitmap strip = Bitmap.createBitmap(64, 4096, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(dir, "filter/warm/warm.png"));
        strip.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        LUTFilterManager luts = LUTFilterManager.getInstance(app);
        // The last entry of the list is taken as the newly installed LUT.
        LUTFilterManager.CollageLUT lut = luts.getLutFilters().get(luts.getLutFilters().size() - 1);
        Bitmap bmp = luts.getLutBitmap(lut.getId());
        assertEquals(512, bmp.getWidth());
        assertEquals(512, bmp.getHeight());
    }
}
