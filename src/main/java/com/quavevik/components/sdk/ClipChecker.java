/*
 * Checks a clip against the device profile, its total time and its seek-point spacing, and ORs one
 * bit flag into the result for each failed test. getReturn then reduces that flag set to a single
 * code, checking the highest-priority failure first.
 */
package com.quavevik.components.sdk;

import com.lanlaza.nexeditorsdk.nexClip;

public class ClipChecker {
	public static final int NO_ERR = 0;
	public static final int SRC_NOT_FOUND = 1;
	public static final int SRC_HIGH = 2;
	public static final int SHORT_DURATION = 8;
	public static final int BIG_INTERVAL = 4;
	private static final int ERROR = (SRC_HIGH | SHORT_DURATION);
	public static int minDuration = 1000;
	public static int minSeekPointInterval = 3000;
	
	
	/**
	 * A null clip returns SRC_NOT_FOUND on its own. Otherwise each test adds its own bit, so a
	 * clip that fails both the device and duration tests returns 2|8 = 10.
	 */
	public static int check(nexClip clip){
		if(clip == null) return SRC_NOT_FOUND;
		
		
		int result = NO_ERR;
		
		if(!DeviceProfile.getInstance().checkAll(clip.getWidth(), clip.getHeight(), clip.getFramesPerSecond() )){
			result |= SRC_HIGH;
		}
		if(clip.getTotalTime() < minDuration){
			result |= SHORT_DURATION;
		}
		
		
		if(clip.getSeekPointInterval() > minSeekPointInterval){
			result |= BIG_INTERVAL;
		}
		
		
		return result;
		
	}
	
	// maps a check() result to the caller's result code
	public static int getReturn(int checkResult){
		int result;
		
		if(checkResult == NO_ERR){
			result = 0;
		}else if(checkResult == SRC_NOT_FOUND){
			result = 1;
		}else if((checkResult & SRC_HIGH) == SRC_HIGH){
			result = 2;
		}else if((checkResult & SHORT_DURATION) == SHORT_DURATION){
			result = 3;
		}else if((checkResult & BIG_INTERVAL) == BIG_INTERVAL){
			result = 4;
		}else{
			result = 1;
		}
		
		
		return result;
		
	}
	
	public static int[] getSpeedTable(nexClip src){
		return new int[0];
	}
}
