// Stand-in for the SDK's asset collage catalogue: reads the collage items of installed packages (plain JSON, see README.md); renders nothing.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.util.CloseUtil;
import com.lanlaza.nexeditorsdk.exception.ExpiredTimeException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class nexCollageManager {
    public enum CollageType { StaticCollage, DynamicCollage }

    /** The aspect modes of nexApplicationConfig.setAspectMode, by their "w:h" ratio. */
    private static final String[] RATIO_MODES = {null, "16:9", "1:1", "9:16", "2:1", "1:2", "4:3", "3:4"};

    /** A collage item's file: its slots and titles in 0..1 of the layer. */
    static class CollageJson {
        String type;
        String ratio;
        int duration;
        int editTime;
        List<SlotJson> draws;
        List<SlotJson> titles;
    }

    static class SlotJson {
        String id;
        /** left, top, right, bottom */
        float[] rect;
        /** [x, y] points; the rectangle's corners when absent */
        float[][] outline;
        Map<String, String> text;
        String font;
        String fill;
        String stroke;
        String shadow;
    }

    public static class Collage {
        private final nexAssetPackageManager.Item item;
        private final CollageJson json;
        private final List<DrawInfo> draws = new ArrayList<DrawInfo>();
        private final List<nexCollageInfo> infos = new ArrayList<nexCollageInfo>();

        Collage(nexAssetPackageManager.Item item, CollageJson json) {
            this.item = item;
            this.json = json;
            if (json.draws != null)
                for (SlotJson s : json.draws)
                    draws.add(new DrawInfo(s));
            infos.addAll(draws);
            if (json.titles != null)
                for (SlotJson s : json.titles)
                    infos.add(new TitleInfo(s));
        }

        public nexAssetPackageManager.Asset packageInfo() {
            return item.packageInfo();
        }

        public String id() {
            return item.id();
        }

        public int getSourceCount() {
            return draws.size();
        }

        /**
         * Binds the project's clips to the draw slots in order; slots past the last clip show none.
         * The engine's exports go to the editor, which draws the collage, for its duration.
         * Refused once the asset's time has run out.
         */
        public void applyCollage2Project(nexProject project, nexEngine engine, int duration, Context context) throws ExpiredTimeException {
            if (nexAssetPackageManager.checkExpireAsset(packageInfo()))
                throw new ExpiredTimeException(packageInfo().assetId());
            engine.collageEditor = com.lanlaza.kminternal.kinemaster.config.EditorGlobal.getEditor();
            engine.collageDuration = duration;
            for (int i = 0; i < draws.size(); i++) {
                draws.get(i).project = project;
                draws.get(i).clip = project.getClip(i, true);
            }
        }

        public List<nexCollageInfo> getCollageInfos() {
            return infos;
        }

        /** The slot or title at (x, y) in 0..1 of the layer, the last listed first, or null. */
        public nexCollageInfo getCollageInfos(float x, float y) {
            for (int i = infos.size() - 1; i >= 0; i--)
                if (((Slot) infos.get(i)).contains(x, y))
                    return infos.get(i);
            return null;
        }

        /** The nexApplicationConfig aspect mode of the ratio, 0 for another ratio. */
        public int getRatioMode() {
            for (int mode = 1; mode < RATIO_MODES.length; mode++)
                if (RATIO_MODES[mode].equals(json.ratio))
                    return mode;
            return 0;
        }

        /** Width over height. */
        public float getRatio() {
            String[] wh = json.ratio.split(":");
            return Float.parseFloat(wh[0]) / Float.parseFloat(wh[1]);
        }

        public int getDuration() {
            return json.duration;
        }

        public int getEditTime() {
            return json.editTime;
        }

        public CollageType getType() {
            return "static".equals(json.type) ? CollageType.StaticCollage : CollageType.DynamicCollage;
        }
    }

    private static class Slot implements nexCollageInfo {
        final SlotJson json;
        final List<PointF> positions = new ArrayList<PointF>();

        Slot(SlotJson json) {
            this.json = json;
            float[] r = json.rect;
            float[][] points = json.outline != null ? json.outline
                    : new float[][]{{r[0], r[1]}, {r[2], r[1]}, {r[2], r[3]}, {r[0], r[3]}};
            for (float[] p : points)
                positions.add(new PointF(p[0], p[1]));
        }

        public String getId() {
            return json.id;
        }

        public RectF getRectangle() {
            return new RectF(json.rect[0], json.rect[1], json.rect[2], json.rect[3]);
        }

        public List<PointF> getPositions() {
            return positions;
        }

        /** Inside the outline (even-odd crossings of a ray to the right). */
        boolean contains(float x, float y) {
            boolean in = false;
            for (int i = 0, j = positions.size() - 1; i < positions.size(); j = i++) {
                PointF a = positions.get(i), b = positions.get(j);
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
                    in = !in;
            }
            return in;
        }
    }

    /** Flip, move and scale go nowhere: the stand-in engine does not draw the collage. */
    private static class DrawInfo extends Slot implements nexCollageInfoDraw {
        nexProject project;
        nexClip clip;
        int lutId;
        float rotate;

        DrawInfo(SlotJson json) {
            super(json);
        }

        public nexClip getBindSource() {
            return clip;
        }

        /** The new clip takes the old one's place in the project. */
        public void changeSource(nexClip clip) {
            if (project != null)
                project.replace(this.clip, clip);
            this.clip = clip;
        }

        public void setFlip(int flip) {
        }

        public void setLutFromLutMan(int lutId) {
            this.lutId = lutId;
        }

        public int getLutFromLutMan() {
            return lutId;
        }

        public void setTranslate(int dx, int dy, int viewWidth, int viewHeight) {
        }

        /** Every mode (1 start, 0 during, 2 end of a turn) sets the angle. */
        public void setRotate(int mode, int degree) {
            rotate = degree;
        }

        public float getRotate() {
            return rotate;
        }

        public void setScale(float scale) {
        }
    }

    private static class TitleInfo extends Slot implements nexCollageInfoTitle {
        String title;
        int fill, stroke, shadow;
        String font;

        TitleInfo(SlotJson json) {
            super(json);
            fill = json.fill != null ? Color.parseColor(json.fill) : Color.WHITE;
            stroke = json.stroke != null ? Color.parseColor(json.stroke) : Color.TRANSPARENT;
            shadow = json.shadow != null ? Color.parseColor(json.shadow) : Color.TRANSPARENT;
            font = json.font;
        }

        public int getTitleFillColor() { return fill; }
        public void setTitleFillColor(int color) { fill = color; }
        public int getTitleStrokeColor() { return stroke; }
        public void setTitleStrokeColor(int color) { stroke = color; }
        public int getTitleDropShadowColor() { return shadow; }
        public void setTitleDropShadowColor(int color) { shadow = color; }
        public String getTitleFont() { return font; }
        public void setTitleFont(String fontId) { font = fontId; }

        /** The text set last, else the asset's text in that language, else in English, else none. */
        public String getTitle(String languageCode) {
            if (title != null || json.text == null)
                return title;
            return json.text.containsKey(languageCode) ? json.text.get(languageCode) : json.text.get("en");
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    private static nexCollageManager sInstance;
    private Context context;
    private final List<Collage> collages = new ArrayList<Collage>();

    public static synchronized nexCollageManager getCollageManager(Context appContext, Context resContext) {
        if (sInstance == null)
            sInstance = new nexCollageManager();
        sInstance.context = appContext.getApplicationContext();
        return sInstance;
    }

    /**
     * Reads the visible collage items of the installed packages; an item whose file cannot be read
     * is left out.
     */
    public void loadCollage() {
        List<Collage> list = new ArrayList<Collage>();
        nexAssetPackageManager packages = nexAssetPackageManager.getAssetPackageManager(context);
        nexAssetPackageManager.Category[] categories = {nexAssetPackageManager.Category.collage,
                nexAssetPackageManager.Category.staticcollage, nexAssetPackageManager.Category.dynamiccollage};
        for (nexAssetPackageManager.Category category : categories) {
            for (nexAssetPackageManager.Item item : packages.getInstalledAssetItems(category)) {
                if (item.hidden() || item.type() != nexAssetPackageManager.ItemMethodType.ItemCollage)
                    continue;
                CollageJson json = read(nexAssetPackageManager.itemInfo(item));
                if (json != null)
                    list.add(new Collage(item, json));
            }
        }
        synchronized (collages) {
            collages.clear();
            collages.addAll(list);
        }
    }

    private CollageJson read(ItemInfo info) {
        AssetPackageReader reader = null;
        Reader in = null;
        try {
            reader = AssetPackageReader.readerForPackageURI(context, info.getPackageURI(), info.getAssetPackage().getAssetId());
            in = new InputStreamReader(reader.openFile(info.getFilePath()), "UTF-8");
            return new Gson().fromJson(in, CollageJson.class);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            CloseUtil.closeSilently(in);
            CloseUtil.closeSilently(reader);
        }
    }

    public List<Collage> getCollages() {
        synchronized (collages) {
            return new ArrayList<Collage>(collages);
        }
    }

    public List<Collage> getCollages(String assetId) {
        List<Collage> list = new ArrayList<Collage>();
        for (Collage c : getCollages())
            if (assetId != null && assetId.equals(c.packageInfo().assetId()))
                list.add(c);
        return list;
    }
}
