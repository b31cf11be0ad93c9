/*
 * Draws a timed tutorial animation of splitting a layout by dragging: a finger appears, cuts the
 * frame horizontally across the middle, returns to the top, then cuts the upper half vertically,
 * with a scissor and a fading touch circle along each cut. Each layoutMaker call draws one frame
 * whose phase comes from the time since startTime, which the first call sets and reset clears;
 * maskLayoutMaker reads the same clock. setIcon must supply both bitmaps before any frame that
 * draws them, since drawing reads their widths directly.
 */
package com.lanlaza.collage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;

import com.lanlaza.collage.Config;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;

public class Tutorial {
    private static final String LOG_TAG = "Tutorial";

    /**
     * The default AccelerateInterpolator returns t squared to speed up each cut, and the
     * BounceInterpolator drives the fade of the touch circle.
     */
    AccelerateInterpolator Interpolator;
    BounceInterpolator touchInterpolator;
    Paint paintLayoutMaker;
    long startTime = 0;
    /**
     * These points carry over between frames; the return phase that starts at 1800 ms reads
     * endPoint as the last horizontal-cut frame left it.
     */
    PointF startPoint = new PointF();
    PointF endPoint = new PointF();
    Bitmap scissor;
    Bitmap finger;
    public Tutorial() {
        paintLayoutMaker = new Paint();
        paintLayoutMaker.setStyle(Paint.Style.FILL);
        paintLayoutMaker.setAntiAlias(true);
        paintLayoutMaker.setColor(Color.RED);

        Interpolator = new AccelerateInterpolator();
        touchInterpolator = new BounceInterpolator();
    }

    /**
     * Decodes the resource on every call and keeps it only for type 4 or 5, so the bitmap for any
     * other type is dropped; a later call for the same type replaces the earlier bitmap.
     */
    public void setIcon(Context context, int iconType, int resid) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resid);
        // 4: scissor icon, 5: finger icon
        if (iconType == 4) {
            scissor = bm;
        } else if (iconType == 5) {
            finger = bm;
        }
    }

    /**
     * A zero startTime makes the next drawing call take the current time as its start, which
     * replays the animation from the first phase.
     */
    public void reset() {
        startTime = 0;
    }

    public void layoutMaker(LayerRenderer renderer, Config option) {
        int progress=0;
        // The first frame always draws at progress 0, since the clock starts on that call.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        } else {
            progress = (int) (System.currentTimeMillis() - startTime);
        }

        // Start Action : 500ms
        // End Action :  animation time (1300ms) + delay time (2300ms)

        int strokeWidth = option.frame.frameMargin;
        int width = option.layout.layerWidth;
        int height = option.layout.layerHeight;

        // This outer save is matched by the final restore, so no phase's scale or alpha carries
        // into the next frame.
        renderer.save();
        renderer.fillRect(option.view.bgColor, 0, 0, width, height);
        // Painting white inside a border of bgColor as wide as the margin gives an empty frame for
        // the cuts to divide.
        renderer.fillRect(Color.WHITE, strokeWidth, strokeWidth, width-strokeWidth, height-strokeWidth);

        // The finger shrinks from 2x to 1x while alpha rises from 0.3 to 1.0, the added part
        // capped at 0.7.
        if (progress >= 0 && progress < 500) {
            float c = progress/500f;
            renderer.save();
            renderer.scale(2-c, 2-c);
            float alpha=c>0.7f?0.7f:c;
            renderer.setAlpha(0.3f+alpha);
            renderer.drawBitmap(finger, 100-finger.getWidth()/2, height/2, 100+finger.getWidth()/2, (height/2+finger.getHeight()));
            renderer.restore();
        }

        else if (progress >= 500 && progress <1800) {
            // The cut runs from x 100 to layerWidth - 100; with layerWidth 1000 at delay 650, t is
            // 0.5, the curve gives 0.25 and endPoint.x is 300.
            int maxWidth = option.layout.layerWidth-200;
            startPoint.x = 100;
            startPoint.y = height/2;

            float durationMs= 1300f; // animation 1300ms.

            int delay = progress-500;
            // delay/durationMs runs from 0 to 1 across the 1300 ms phase.
            float interpolation = Interpolator.getInterpolation(delay/durationMs);
            endPoint.x = startPoint.x+ (int)(maxWidth*interpolation);
            endPoint.y = startPoint.y;

            // The line and scissor appear only once the cut is longer than 100 px, with the
            // scissor at the line's midpoint.
            if (endPoint.x - startPoint.x > 100) {
                LayerDrawUtils.getInstance().drawStrokeLine(renderer, startPoint, endPoint, false, Color.YELLOW);
                renderer.drawBitmap(scissor,(endPoint.x+startPoint.x)/2, startPoint.y);

            }

            float touchInterpolation = touchInterpolator.getInterpolation(delay/durationMs);

            renderer.save();
            // The bounce value climbs to 1, so the red touch mark at the start of the cut fades
            // out.
            renderer.setAlpha(1-touchInterpolation);
            LayerDrawUtils.getInstance().drawCircle(renderer, (int)startPoint.x, (int)startPoint.y, 20, true, paintLayoutMaker);
            renderer.restore();

            renderer.drawBitmap(finger, endPoint.x - finger.getWidth()/2, endPoint.y, endPoint.x+ finger.getWidth()/2, (endPoint.y + finger.getHeight()));
        }

        else if (progress >= 1800 && progress <2300) {
            //top
            renderer.fillRect(option.view.bgColor, 0, height/2-strokeWidth, width, height/2+strokeWidth);

            float c = (progress-1800)/500f; // animation 500ms.
            renderer.save();

            // move the finger from the end of the cut back to the top center
            int centerX = width/2;
            float remain = 1f-c;
            // Both coordinates move linearly from endPoint to (width/2, 50) as remain falls from 1
            // to 0.
            int fingerX = centerX + (int)((endPoint.x-centerX)*remain);
            int fingerY = (int)((endPoint.y-50)*remain) + 50;

            // The finger grows to 1.5x by the midpoint and shrinks back to 1x at the end.
            if (c < 0.5) {
                renderer.scale(c+1, c+1);
                renderer.setAlpha(remain);
            } else {
                renderer.scale(2-c, 2-c);
                renderer.setAlpha(c+0.5f);
            }

            renderer.drawBitmap(finger, fingerX-finger.getWidth()/2, fingerY, fingerX+ finger.getWidth()/2, (fingerY + finger.getHeight()));
            renderer.restore();
        }

        else if (progress >= 2300 && progress <3600) {

            //top
            renderer.fillRect(option.view.bgColor, 0, height/2-strokeWidth, width, height/2+strokeWidth);
            float durationMs= 1300f; // animation 1300ms.

            int delay = progress-2300;
            float interpolation = Interpolator.getInterpolation(delay/durationMs);

            // The vertical cut runs from y 50 to layerHeight/2, ending on the horizontal band, so
            // it splits only the upper half.
            startPoint.x = width/2;
            startPoint.y = 50;

            endPoint.x = width/2;
            int maxHeight= option.layout.layerHeight/2-50;

            endPoint.y = startPoint.y +(int)(maxHeight*interpolation);

            if (endPoint.y - startPoint.y > 100) {
                LayerDrawUtils.getInstance().drawStrokeLine(renderer, startPoint, endPoint, false, Color.YELLOW);
                renderer.save();
                // Rotating 90 degrees about the midpoint turns the scissor to follow the vertical
                // line.
                renderer.rotate(90,startPoint.x,(endPoint.y+startPoint.y)/2);
                renderer.drawBitmap(scissor, startPoint.x, (endPoint.y+startPoint.y)/2);
                renderer.restore();
            }

            float touchInterpolation = touchInterpolator.getInterpolation(delay/durationMs);

            renderer.save();
            renderer.setAlpha(1-touchInterpolation);
            LayerDrawUtils.getInstance().drawCircle(renderer, (int)startPoint.x, (int) startPoint.y, 20, true, paintLayoutMaker);
            renderer.restore();

            renderer.drawBitmap(finger, endPoint.x - finger.getWidth()/2, endPoint.y, endPoint.x+ finger.getWidth()/2, (endPoint.y + finger.getHeight()));
        }

        else if (progress >= 3600) {
            // Every later frame draws both finished cuts and no finger.
            renderer.fillRect(option.view.bgColor, 0, height/2-strokeWidth, width, height/2+strokeWidth);
            renderer.fillRect(option.view.bgColor, width/2-strokeWidth, 0, width/2+strokeWidth, height/2);
        }
        renderer.restore();
    }

    public int getPlayTimeMs() {
        // 4500 ms is the 3600 ms of phases plus 900 ms showing the finished layout.
        return 2300+1000+1200;
    }

    /**
     * Shares startTime with layoutMaker, so whichever runs first starts the clock; it draws only
     * the finger, at a fixed (100,100) and shrinking from 2x, during the first 500 ms, and nothing
     * after that.
     */
    public void maskLayoutMaker(Canvas canvas, final Config option) {
        int progress=0;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        } else {
            progress = (int) (System.currentTimeMillis() - startTime);
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (progress >= 0 && progress < 500) {
            float c = progress/500f;
            canvas.save();
            canvas.scale(2-c, 2-c);
            float alpha=c>0.7f?0.7f:c;
            canvas.drawBitmap(finger, 100, 100, null);
            canvas.restore();
        }
    }
}
