/*
 * Keeps the pan, rotate and zoom state of an image inside a mask rectangle, and computes bounding
 * boxes of the mask rotated by the opposite angle and shrunk by scale. setEnv records the mask and
 * margin rectangles and setTransform stores the transform; both can mark the cached center box
 * stale. getAABBCenter rebuilds that box lazily and getAABB adds the rotated translation.
 * checkMove and checkScaleNRotate clamp the translation or raise the scale against the margin
 * rectangle. setEnv has to run first, because both rectangles start empty at (0,0,0,0).
 */
package com.lanlaza.collage.utils;

import android.graphics.Rect;

public class TransformRect {
	private static final boolean noUse = false;
	/**
	 * The angle is in degrees; every method converts it with Math.toRadians and applies the
	 * negated angle, except for the write-back in checkMove.
	 */
	public float rotate;
	public float translateX;
	public float translateY;
	/**
	 * Scale divides every size and translation in the getters; it starts at 1, so a fresh instance
	 * gives unscaled boxes.
	 */
	public float scale = 1;
	private Rect maskRect = new Rect();
	private Rect imageRect = new Rect();
	/**
	 * The cached box is returned as is by getAABBCenter; the flag starts true so that the first
	 * call computes it.
	 */
	private Rect aabbCenterCache = new Rect();
	private boolean updateAABBCenterCache = true;

	/**
	 * Builds imageRect around the given center from halves truncated to int, so an odd width such
	 * as 101 gives a 100-pixel rect; the cache goes stale only when the size or a mask edge
	 * differs.
	 */
	public void setEnv(int imageWidth, int imageHeight, int imageCenterX,
			int imageCenterY, Rect maskArea) {
		int imageWidth_2 = (int) (0.5f * imageWidth);
		int imageHeight_2 = (int) (0.5f * imageHeight);
		if(noUse == false) {
			if (imageRect.width() != imageWidth
					|| imageRect.height() != imageHeight) {
				updateAABBCenterCache = true;
			}
			imageRect.set(imageCenterX - imageWidth_2, imageCenterY
					- imageHeight_2, imageCenterX + imageWidth_2, imageCenterY
					+ imageHeight_2);
			if (maskRect.left != maskArea.left || maskRect.top != maskArea.top
					|| maskRect.right != maskArea.right
					|| maskRect.bottom != maskArea.bottom) {
				updateAABBCenterCache = true;
			}
			maskRect.set(maskArea);
		}
	}

	// translate
	// - 센터에서 이미지의 센터를 빼준 값이다.
	// (-10, 0) 이면 이미지의 센터보다 10픽셀이 작다는 뜻이다.
	// (10, 0) 이면 이미지의 센터보다 10픽셀이 크다는 뜻이다.
	// rotate
	// - 각도이다.
	// scale
	// - 회전 시킬 때 최소 이미지의 AABB 가 클립보다 크게 만들 수 있도록 하기 위해 1보다 같거나 커야한다.
	public void setTransform(float rotate, float translateX, float translateY,
			float scale) {
		if(this.rotate > rotate) {
			int a = 0;
			a++;
		}
		this.rotate = rotate;
		this.translateX = translateX;
		this.translateY = translateY;
		this.scale = scale;
		// Values are stored without range checks, and the cache is cleared even when nothing
		// changed.
		updateAABBCenterCache = true;
	}

	/**
	 * Rotates the corners of a mask-sized box about its center by -rotate, takes their min and
	 * max, places the box at the mask's top-left plus the truncated translation, then shrinks it
	 * about its center by 1/scale. A 100x50 mask at 90 degrees gives 50x100, and 25x50 with scale
	 * 2; a new Rect is built on each call.
	 */
	public Rect getAABB2() {
		// rotate 를 고려한 이미지의 bound 구하기.
		int x = (int) translateX;
		int y = (int) translateY;
		final Rect bound = maskRect;
		
		float px1 = bound.width() * -0.5f;
		float px2 = bound.width() * 0.5f;
		float py1 = bound.height() * -0.5f;
		float py2 = bound.height() * 0.5f;
		float rotateRadian = -(float) Math.toRadians(rotate);
		float rotCos = (float) Math.cos(rotateRadian);
		float rotSin = (float) Math.sin(rotateRadian);

		float rpx1 = rotCos * px1 - rotSin * py1;
		float rpx2 = rotCos * px2 - rotSin * py1;
		float rpx3 = rotCos * px1 - rotSin * py2;
		float rpx4 = rotCos * px2 - rotSin * py2;

		float rpy1 = rotSin * px1 + rotCos * py1;
		float rpy2 = rotSin * px2 + rotCos * py1;
		float rpy3 = rotSin * px1 + rotCos * py2;
		float rpy4 = rotSin * px2 + rotCos * py2;

		float minx = Math.min(Math.min(Math.min(rpx1, rpx2), rpx3), rpx4);
		float miny = Math.min(Math.min(Math.min(rpy1, rpy2), rpy3), rpy4);
		float maxx = Math.max(Math.max(Math.max(rpx1, rpx2), rpx3), rpx4);
		float maxy = Math.max(Math.max(Math.max(rpy1, rpy2), rpy3), rpy4);

		Rect rotAABB = new Rect();
		// Adding px2/py2 turns offsets from the box center into offsets from the box's top-left
		// before bound.left/top puts them on screen.
		rotAABB.left = ((int) (minx + px2)) + x + bound.left;
		rotAABB.top = ((int) (miny + py2)) + y + bound.top;
		rotAABB.right = ((int) (maxx + px2)) + x + bound.left;
		rotAABB.bottom = ((int) (maxy + py2)) + y + bound.top;

		// scale 을 반영해야 함.
		int halfWidth = (int) (rotAABB.width() * (1.f / scale) * 0.5f);
		int halfHeight = (int) (rotAABB.height() * (1.f / scale) * 0.5f);
		int centerX = rotAABB.centerX();
		int centerY = rotAABB.centerY();
		rotAABB.set(centerX - halfWidth, centerY - halfHeight, centerX
				+ halfWidth, centerY + halfHeight);

		return rotAABB;
	}
	
	/**
	 * Returns the cached Rect itself, not a copy: callers must not change it.
	 */
	public Rect getAABBCenter() {
		// Translation never enters this box, so checkMove can change translateX/Y without clearing
		// the cache.
		if(updateAABBCenterCache == false) {
			return aabbCenterCache;
		}

		// 마지막에 스케일 반영하기 위해서 bound 를 축소 시킨다.
		updateAABBCenterCache = false;
		// Shrinking before rotating gives the same box as scaling at the end: a 200x100 mask with
		// scale 2 gives half sizes 50 and 25, and at 90 degrees the axes swap, so the box spans
		// ±25 by ±50 around the mask center.
		float hwidth = maskRect.width() / this.scale * 0.5f;
		float hheight = maskRect.height() / this.scale * 0.5f;
		
		float px1 = hwidth * -1;
		float px2 = hwidth;
		float py1 = hheight * -1;
		float py2 = hheight;
		float rotateRadian = -(float) Math.toRadians(rotate);
		float rotCos = (float) Math.cos(rotateRadian);
		float rotSin = (float) Math.sin(rotateRadian);

		float rpx1 = rotCos * px1 - rotSin * py1;
		float rpx2 = rotCos * px2 - rotSin * py1;
		float rpx3 = rotCos * px1 - rotSin * py2;
		float rpx4 = rotCos * px2 - rotSin * py2;

		float rpy1 = rotSin * px1 + rotCos * py1;
		float rpy2 = rotSin * px2 + rotCos * py1;
		float rpy3 = rotSin * px1 + rotCos * py2;
		float rpy4 = rotSin * px2 + rotCos * py2;

		float minx = Math.min(Math.min(Math.min(rpx1, rpx2), rpx3), rpx4);
		float miny = Math.min(Math.min(Math.min(rpy1, rpy2), rpy3), rpy4);
		float maxx = Math.max(Math.max(Math.max(rpx1, rpx2), rpx3), rpx4);
		float maxy = Math.max(Math.max(Math.max(rpy1, rpy2), rpy3), rpy4);

		// Casting to int truncates, so edges can sit up to a pixel off the exact float box.
		aabbCenterCache.left = (int) (minx + maskRect.centerX());
		aabbCenterCache.top = (int) (miny + maskRect.centerY());
		aabbCenterCache.right = (int) (maxx + maskRect.centerX());
		aabbCenterCache.bottom = (int) (maxy + maskRect.centerY());
		
		return aabbCenterCache;
	}

	/**
	 * Returns a copy of the center AABB shifted by the translation, divided by scale and rotated
	 * by -rotate.
	 */
	public Rect getAABB() {
		// maskRect 의 중심 기준 AABB 에 회전된 translate 를 더한다.
		Rect aabb = new Rect(getAABBCenter());

		// 회전후에 translate 값이 틀어진다. 이걸 반영해야한다.
		float rotateRadian = -(float) Math.toRadians(rotate);
		// Rotating the scale-divided translation by the same -rotate turns it into an offset in
		// the box's frame: translate (20,0), scale 2 and rotate 90 give an offset of about
		// (0,-10).
		float rotCos = (float) Math.cos(rotateRadian);
		float rotSin = (float) Math.sin(rotateRadian);

		float translateX2 = translateX / this.scale;
		float translateY2 = translateY / this.scale;
		int aabb_offsetX = (int) (translateX2 * rotCos - translateY2 * rotSin);
		int aabb_offsetY = (int) (translateX2 * rotSin + translateY2 * rotCos);
		aabb.left += aabb_offsetX;
		aabb.top += aabb_offsetY;
		aabb.right += aabb_offsetX;
		aabb.bottom += aabb_offsetY;

		return aabb;
	}

	/**
	 * Returns the live imageRect from setEnv, not a copy, so writing to it changes what both check
	 * methods compare against.
	 */
	public Rect marginRect() {
		return imageRect;
	}

	/**
	 * Moves the translation into the rotated, scale-divided frame and clamps each axis so the
	 * center box shifted by it stays inside marginRect. On any clamp it writes the translation
	 * back, and it returns true only when nothing was clamped. If the box is wider or taller than
	 * marginRect, both checks on that axis fire and the right or bottom edge wins because it is
	 * tested second.
	 */
	public boolean checkMove() {
		Rect aabb = getAABBCenter();
		Rect marginRect = marginRect();

		// translate 를 회전된 좌표계로 변환한다.
		float rotateXY = -(float) Math.toRadians(rotate);
		float rotXYCos = (float) Math.cos(rotateXY);
		float rotXYSin = (float) Math.sin(rotateXY);
		float translateX = this.translateX;
		float scale = this.scale;
		float translateY = this.translateY;
		float checkX = translateX / scale * rotXYCos - translateY / scale * rotXYSin;
		float checkY = rotXYSin * (translateX / scale) + rotXYCos * (translateY / scale);

		// AABB 가 marginRect 밖으로 나가면 경계에 맞춘다.
		boolean inBounds = true;
		if (marginRect.left > aabb.left + checkX) {
			// Example: marginRect.left 0, aabb.left 10 and checkX -15 put the edge at -5, so
			// checkX becomes -10 and the left edge lands exactly on 0.
			checkX = marginRect.left - aabb.left;
			inBounds = false;
		}
		if (marginRect.right < aabb.right + checkX) {
			checkX = marginRect.right - aabb.right;
			inBounds = false;
		}
		if (marginRect.top > aabb.top + checkY) {
			checkY = marginRect.top - aabb.top;
			inBounds = false;
		}
		if (marginRect.bottom < aabb.bottom + checkY) {
			checkY = marginRect.bottom - aabb.bottom;
			inBounds = false;
		}
		
		// 보정된 값을 원래 좌표계의 translate 로 되돌린다.
		if (!inBounds) {
			// The positive angle undoes the -rotate used above, and multiplying by scale undoes
			// the earlier division.
			float rotateXY2 = (float) Math.toRadians(rotate);
			float rotXYCos2 = (float) Math.cos(rotateXY2);
			float rotXYSin2 = (float) Math.sin(rotateXY2);
			this.translateX = (rotXYCos2 * checkX - rotXYSin2 * checkY) * this.scale;
			this.translateY = (rotXYSin2 * checkX + rotXYCos2 * checkY) * this.scale;
		}
		
		return inBounds;
	}

	/**
	 * Raises scale until the rotated box fits marginRect on both axes, and returns true when no
	 * raise was needed. Box sizes shrink as 1/scale, so the ratio times the current scale fits: a
	 * 300-wide box, a 200-wide margin and scale 1 give 1.5, and the next box is 200 wide. The
	 * translation offset moves the box without resizing it, and the translation itself is left
	 * untouched.
	 */
	public boolean checkScaleNRotate() {
		Rect aabb = getAABB();
		Rect marginRect = marginRect();

		// 스케일 검사.
		float scale = this.scale;

		boolean isNoClip = true;
		
		// AABB 가 marginRect 보다 크면 채울 수 있도록 scale 을 키운다.
		if (aabb.width() > marginRect.width()) {
			scale = Math.max(scale, aabb.width() * this.scale / marginRect.width());
			isNoClip = false;
		}
		if (aabb.height() > marginRect.height()) {
			scale = Math.max(scale, aabb.height() * this.scale / marginRect.height());
			isNoClip = false;
		}
		
		// The cache is cleared only on change, so a scale that already fits keeps the cached box.
		if(scale != this.scale) {
			this.scale = scale;
			updateAABBCenterCache = true;
		}
		
		return isNoClip;
	}
}
