/*
 * Numeric result codes for collage frame creation: 0 is success, -1 is unknown.
 */
package com.lanlaza.collage;

public enum CollageErrorCode {
	Ok(0),
	NoMoreCreateFrame(1),
	NoCreateFrameForSmallSize(2),
	NoCreateFrameForNoBase(3),
	NoCreateFrameForSource(4),
	Unknown(-1);

	private final int mValue;
	CollageErrorCode(int value) {
		mValue = value;
	}

	int getNumber() { return mValue; };
}
