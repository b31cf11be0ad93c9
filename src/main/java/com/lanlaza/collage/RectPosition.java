package com.lanlaza.collage;

public final class RectPosition {
	public   static final int Outside		= 0;
	public   static final int Inside		= 1;
	
	public	 static final int RightTop		= 2;
	public	 static final int LeftBottom  	= 3;
	public	 static final int LeftTop		= 16;//0x10;
	public	 static final int RightBottom	= 64;

	public static final int TopLine		 	= 18;
	public static final int LeftLine 		= 19;
	public static final int RightLine 		= 66;
	public static final int BottomLine 		= 67;

	public   static final int Center		= 256;  //0x0100;
	
	public	 static final int Icon1          = 1<<20;
	public   static final int Icon2          = (Icon1 + 1);
	public	 static final int Icon3          = (Icon1 + 2);
	public   static final int PolyLine       = 1 << 16;
	public   static final int PolyPoint      = 1 << 17;

	/**
	 * Only the low byte counts. A corner has bits in exactly one of 0x0f and 0xf0, as RightTop (2),
	 * LeftBottom (3), LeftTop (16) and RightBottom (64) do; Inside (1) is excluded explicitly.
	 */
	public static boolean isCorner(int rectPosition) {
		if(rectPosition == Inside) {
			return false;
		} else if(((rectPosition&0x0f) != 0x00) != ((rectPosition&0xf0) != 0x00)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A line either has the PolyLine bit or has bits in both nibbles of the low byte, for example
	 * TopLine 0x12 and RightLine 0x42.
	 */
	public static boolean isLine(int rectPosition) {
		if((rectPosition & PolyLine) == PolyLine) {
			return true;
		} else if((rectPosition&0x0f) != 0x00 && (rectPosition&0xf0) != 0x00) {
			return true;
		} else {
			return false;
		}
	}
	
}
