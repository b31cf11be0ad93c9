/*
 * An image view that measures itself square and, when selected, draws a red rounded border on top
 * of its image. setSelected stores the flag that onDraw reads, and init reads the screen density
 * used to scale the border. The single-argument constructor skips init, so there density stays 1
 * and outline clipping is only set later in onDraw.
 */
package com.quavevik.components.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquaredImageView extends ImageView
{
    public SquaredImageView(Context context) {
        super(context);
    }
    public SquaredImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        setClipToOutline(true);
        init(context);
    }
    public SquaredImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setClipToOutline(true);
        init(context);
    }
    public SquaredImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setClipToOutline(true);
        init(context);
    }

    /**
     * One Paint is shared by every instance, so onDraw sets its colour, width and style before
     * each use.
     */
    static Paint paint = new Paint();
    int duration = 0;
    boolean selected;
    public void setSelected(boolean selected) {
        this.selected = selected;
        super.setSelected(selected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width spec is used for both dimensions to keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Kept at 1 or more by init, so the border never gets thinner than at density 1.
     */
    float density = 1;
    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        setClipToOutline(true);
        if (density < 1) density = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setClipToOutline(true);
        super.onDraw(canvas);
        if (selected) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2 * density);
            paint.setStyle(Paint.Style.STROKE);
            // The 2*density stroke is centred on a line inset by 1*density, so its outer edge
            // meets the view edge. At density 2 that means a 4px stroke inset 2px with a 24px
            // corner radius.
            canvas.drawRoundRect(1*density, 1*density, canvas.getWidth()-1*density, canvas.getHeight()-1*density, 12*density, 12*density, paint);
        }
    }
}
