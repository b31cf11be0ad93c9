/*
 * Outlines a rectangular box on an Android Canvas with square or rounded corners, optionally with
 * a triangular tail on its top or bottom edge, and can fill it with a background color first.
 * getTextBox chooses corners and tail visibility from a style code. The public drawBox overloads
 * and getThumbnail work out where the tail sits and what rectangle the box body gets. They then
 * pass everything to the private drawBox, which rebuilds the outline in the shared dialogPath and
 * paints it. getBound gives callers, for a given content size, the total size including tail and
 * stroke plus the inner content rectangle.
 */
package com.lanlaza.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class TextBox
{
	private static final String LOG_TAG = "TextBox";

	public static final int kStyle_Box = 1;
	public static final int kStyle_Box_Tag = 1001;
	public static final int kStyle_RoundBox = 2;
	public static final int kStyle_RoundBox_tag = 1002;
	
	protected Path dialogPath = new Path();
	protected Paint dialogPaint = new Paint();
	protected int    bgColor = 0;
	/**
	 * Multiplies stroke width and tail size in drawBox(Canvas, Rect) and getBound; drawBox(Canvas)
	 * does not apply it.
	 */
	protected float  scaleUp = 1.0f;
	protected int    cornerRound = 0;
	
	/**
	 * Tail defaults: the tail starts at 0.7 of the box width, its tip is 60 units left of that,
	 * and it is 80 tall and 40 wide. A negative tagHeight moves the tail above the box.
	 */
	private static final float default_tagPositionFromBoX = 0.7f;
	private static final int default_tagTailPositionXDelta = -60;
	private static final int default_tagHeight = 80;
	private static final int default_tagWidth = 40;
	
	protected float  tagPositionFromBoX = default_tagPositionFromBoX;
	protected int    tagTailPositionXDelta = default_tagTailPositionXDelta;
	protected int    tagHeight = default_tagHeight;
	protected int    tagWidth = default_tagWidth;
	protected boolean showTag = false;

	protected int boxStyle;

	private TextBox() {
		
	}

	public static TextBox getTextBox(int dialogStyle) {
		TextBox dialog = new TextBox();
		
		dialog.dialogPaint.setAntiAlias(true);
		dialog.dialogPaint.setColor(0xffffff00);
		dialog.dialogPaint.setStyle(Paint.Style.STROKE);
		dialog.dialogPaint.setStrokeJoin(Paint.Join.MITER);
		dialog.dialogPaint.setStrokeWidth(4);

		dialog.boxStyle = dialogStyle;

		// Unknown codes fall through to kStyle_Box and boxStyle is reset to it; the other styles
		// keep the given code in boxStyle.
		switch(dialogStyle) {
		default:
		case kStyle_Box:
			dialog.boxStyle = kStyle_Box;
			dialog.cornerRound = 0;
			dialog.showTag = false;
			break;
			
		case kStyle_Box_Tag:
			dialog.cornerRound = 0;
			dialog.showTag = true;
			break;
			
		case kStyle_RoundBox:
			// cornerRound is a divisor, so the corner radius becomes the rect width / 10.
			dialog.cornerRound = 10;
			dialog.showTag = false;				
			break;
			
		case kStyle_RoundBox_tag:
			dialog.cornerRound = 10;
			dialog.showTag = true;
			break;
		}

		return dialog;
	}

	public int getBoxStyle() {
		return boxStyle;
	}

	public void setBoxStyle(int boxStyle) {
		this.boxStyle = boxStyle;
	}

	public float getStrokeWidth() {
		return this.dialogPaint.getStrokeWidth();
	}

	public void setStrokeWidth(float width) {
		this.dialogPaint.setStrokeWidth(width);
	}

	public int getStrokeColor() {
		return this.dialogPaint.getColor();
	}

	public void setStrokeColor(int color) {
		this.dialogPaint.setColor(color);
	}
	
	public boolean isShowTag() {
		return showTag;
	}
	
	public void setBackGroundColor(int color) {
		this.bgColor = color;
	}
	
	public int getBgColor() {
		return this.bgColor;
	}
	
	public void setScaleUp(float scaleUp)
	{
		this.scaleUp = scaleUp;
	}

	public void setTagPosition(float fromBox, int tagTailDelta, int height, int width)
	{
		this.tagPositionFromBoX = fromBox;
		this.tagTailPositionXDelta = tagTailDelta;
		this.tagHeight = height;
		this.tagWidth = width;
	}
	
	public void drawBox(Canvas canvas) {
		// Example with defaults on a 300x200 canvas with the tail shown: the tail starts at 210,
		// its tip is at 150, and with tagHeight 80 the body is 0,0,300,120 while the tail hangs
		// below it.
		int   tagPosition = (int) (tagPositionFromBoX * canvas.getWidth());
		int   tagTipX = tagPosition + tagTailPositionXDelta;
		int   height = tagHeight;
		int   width = tagWidth;
		
		Rect canvasRect = new Rect();

		if (showTag) {
			// A negative tagHeight reserves the tail's height at the top of the canvas. In both
			// branches, a canvas shorter than the tail shrinks it to 30%, e.g. 80 becomes 24 on a
			// 60-high canvas.
			if (height < 0) 
			{
				height *= -1;
				if(canvas.getHeight() < height)
				{
					height = (int) (height * 0.3f);
				}
				
				canvasRect.set(0, height, canvas.getWidth() , canvas.getHeight());
			}
			else {
				if(canvas.getHeight() < height)
				{
					height = (int) (height * 0.3f);
				}
				
				canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight() - height);
			}
		} else {
			canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		// The sign is restored from tagHeight so the private drawBox still knows to put the tail
		// above.
		drawBox(canvas, canvasRect, tagPosition, tagTipX, width, tagHeight < 0 ? -height : height, dialogPaint, bgColor);
	}

	/**
	 * Here rect is the body, and the tail is drawn outside it. The stroke width is scaled only for
	 * this draw and then restored, because dialogPaint persists across calls.
	 */
	public void drawBox(Canvas canvas, Rect rect) {
		int   tagPosition = (int) (tagPositionFromBoX * rect.width());
		int   tagTipX = tagPosition + (int)(tagTailPositionXDelta * scaleUp);
		
		float strokeWidth = dialogPaint.getStrokeWidth();
		dialogPaint.setStrokeWidth(scaleUp * strokeWidth);
		drawBox(canvas, rect, tagPosition, tagTipX, (int)(tagWidth * scaleUp), (int)(tagHeight * scaleUp), dialogPaint, bgColor);
		dialogPaint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Example with stroke 4, scaleUp 1 and tagHeight 80, for 200x100 content: origin is
	 * 0,0,208,188 and outRect is 4,4,204,104. With tagHeight -80, outRect moves down to
	 * 4,84,204,184. outRect may be null, but origin is written unconditionally.
	 */
	public void getBound(int width, int height, Rect origin, Rect outRect) {
		int strokeWidth = (int) (getStrokeWidth() * scaleUp);
		int calcHeight = (int) (tagHeight * scaleUp);
		
		if (showTag) {
			if (calcHeight < 0) {
				calcHeight *= -1;
				
				if(outRect!=null) {
					outRect.set(strokeWidth, calcHeight + strokeWidth,width + strokeWidth, height + calcHeight + strokeWidth);
				}
			} else if(outRect!=null){
				outRect.set(strokeWidth, strokeWidth,width + strokeWidth, height + strokeWidth);
			}
			origin.set(0, 0, width + strokeWidth * 2, (height + calcHeight)+ strokeWidth * 2);
		} else {
			if(outRect!=null) {
				outRect.set(strokeWidth, strokeWidth,width + strokeWidth, height + strokeWidth);
			}
			origin.set(0, 0, (width + strokeWidth * 2), (height + strokeWidth * 2));
		}
	}
	
	// tagPosition: x where the tail starts, tagTipX: x of the tail tip,
	// a negative height draws the tail above the box.
	private void drawBox(Canvas canvas, Rect rcIn, int tagPosition, int tagTipX, int width, int height, Paint paint, int bgColor) {
		int rounder = 0;
		int startPt = 0;

		dialogPath.reset();
		
		if(cornerRound > 0)
		{
			// The corner radius is width / cornerRound, e.g. 300 / 10 = 30. It is clamped below
			// half the height so the two corners on one side cannot overlap; height 50 gives 24.
			rounder = rcIn.width() / cornerRound;
		}
		else
		{
			rounder = 0;
		}
		
		if(rounder*2 > rcIn.height())
		{
			rounder = (rcIn.height() / 2) - 1;
		}

		// The tail goes into the top edge only when showTag is set and height is negative;
		// otherwise the bottom-edge branch is taken.
		if (showTag && height < 0) { // 박스 위에 테일 표시
			startPt = 1;
		} else {//-------------------- 박스 아래 테일 표시
			startPt = 3;
		}

		// The four steps trace the outline clockwise from the lower left: left side, top, right
		// side, bottom. Each ends in a cubic corner whose control points are the segment start and
		// the rectangle corner. The last corner ends at the moveTo point, which closes the shape.
		for (int idx = 0; idx < 4; ++idx) {
			switch(idx) {
			default:
			case 0:
				dialogPath.moveTo(rcIn.left + 0, rcIn.bottom - rounder);
				dialogPath.lineTo(rcIn.left + 0, rcIn.top + rounder);
				dialogPath.cubicTo(rcIn.left + 0, rcIn.top + rounder, rcIn.left + 0, rcIn.top + 0, rcIn.left + rounder, rcIn.top + 0);
				break;
				
			case 1:
				if(startPt==1) {
					dialogPath.lineTo(rcIn.left + tagPosition, rcIn.top + 0);
					// height is negative on this path, so the tip lies above the top edge.
					dialogPath.lineTo(rcIn.left + tagTipX, rcIn.top + height);
					dialogPath.lineTo(rcIn.left + tagPosition + width, rcIn.top + 0);			
				}
				dialogPath.lineTo(rcIn.right - rounder, rcIn.top + 0);
				dialogPath.cubicTo(rcIn.right - rounder, rcIn.top + 0, rcIn.right, rcIn.top + 0, rcIn.right, rcIn.top + rounder);
				break;
			
			case 2:
				dialogPath.lineTo(rcIn.right, rcIn.bottom - rounder);
				dialogPath.cubicTo(rcIn.right, rcIn.bottom - rounder, rcIn.right, rcIn.bottom + 0, rcIn.right - rounder, rcIn.bottom + 0);
				break;
				
			case 3:
				if(startPt==3) {
					// The bottom is walked right to left, so the tail's far side (tagPosition +
					// width) comes first.
					dialogPath.lineTo(rcIn.left + tagPosition + width, rcIn.bottom + 0);
					dialogPath.lineTo(rcIn.left + tagTipX, rcIn.bottom + height);
					dialogPath.lineTo(rcIn.left + tagPosition, rcIn.bottom + 0);
				}
				dialogPath.lineTo(rcIn.left + rounder, rcIn.bottom + 0);
				dialogPath.cubicTo(rcIn.left + rounder, rcIn.bottom + 0, rcIn.left, rcIn.bottom + 0, rcIn.left, rcIn.bottom - rounder);				
				break;
			}
		}

		// A non-zero bgColor is filled first, including its own stroke, so the outline drawn next
		// stays on top.
		if(bgColor!=0) {
			Paint bgPaint = new Paint();
			bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			bgPaint.setColor(bgColor);
			canvas.drawPath(dialogPath, bgPaint);
		}
		canvas.drawPath(dialogPath, paint);
	}

	/**
	 * Draws into a new ARGB_8888 bitmap of the given size using the default tail geometry and
	 * dialogPaint. The instance tagHeight is read only to decide whether the tail goes above and
	 * whether it shrinks.
	 */
	public Bitmap getThumbnail(int width, int height, int color) {
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeWidth(8);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Rect canvasRect = new Rect();

		int tagPosition = (int) (canvas.getWidth() * default_tagPositionFromBoX);
		int tagTipX = tagPosition + default_tagTailPositionXDelta;

		int tagHeight = default_tagHeight;
		int tagWidth = default_tagWidth;

		if (showTag) {
			if (this.tagHeight < 0) 
			{
				if(canvas.getHeight() < this.tagHeight)
				{
					tagHeight = (int) (default_tagHeight * 0.3f);
				}
				// The body starts below the tail's reserved height, and the height is negated
				// afterwards so drawBox puts the tail above.
				canvasRect.set(0, tagHeight, canvas.getWidth(), canvas.getHeight());
				tagHeight *= -1;
			}
			else 
			{
				if(canvas.getHeight() < this.tagHeight)
				{
					tagHeight = (int) (default_tagHeight * 0.3f);
				}

				canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight() - tagHeight);
			}
		} else {
			canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		}

		drawBox(canvas, canvasRect, tagPosition, tagTipX, tagWidth, tagHeight, dialogPaint, bgColor);

		return bitmap;
	}
}
