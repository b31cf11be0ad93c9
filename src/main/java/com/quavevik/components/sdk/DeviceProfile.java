/*
 * Keeps one shared record of the device's video encoding limits and answers whether a clip or
 * export fits them. The first getInstance call fills the limits from the platform camcorder
 * profiles. testTransCodingLimit can then run two trial exports on an engine and save the limits
 * plus appendSize to a small binary file, which loadTestResult reads back. checkAll,
 * checkUseHWCodec and getMaxSpeed compare only against these shared fields, which stay 0 until
 * filled.
 */
package com.quavevik.components.sdk;

import android.media.CamcorderProfile;
import android.util.Log;

import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexEngineListener;
import com.lanlaza.nexeditorsdk.nexProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceProfile {
	private static final String LOG_TAG = "nsDP";
	
	/**
	 * The fps-weighted pixel count of the strongest profile, tracked apart from maxResolution. A
	 * smaller high-rate profile can outrank a larger 30 fps one: 1280×720 at 120 fps gives
	 * 3686400, more than 1920×1088 at 30 fps.
	 */
	int	bestCamcorderProfileSize = 0;
	int maxWidth,maxHeight;
	int maxResolution = 0;
	int maxFPS = 0;
	
	
	int[] testHeight = new int[]{2160,1080,720};
	/**
	 * Trial exports still expected by testTransCodingLimit. Each onEncodingDone decrements it: 1
	 * means the first export finished, 0 means the second did.
	 */
	private int testStep = 2;
	/**
	 * Headroom added to bestCamcorderProfileSize in checkUseHWCodec. A passing transcoding test
	 * sets it to 0, and a failing one puts this default back.
	 */
	private int appendSize = 921600; //((1280*720)/2)*2
	
	private final String resultFileName = ".appendsize1";
	
	static DeviceProfile inst;
	
	
	/**
	 * Creates the shared instance and probes the camcorder profiles only once. Later calls return
	 * the same object, so results loaded into it persist.
	 */
	public static DeviceProfile getInstance(){
		if(inst == null){
			inst = new DeviceProfile();
			inst.resolveCamcorder();
		}
			
		return inst;
	}
	
	/**
	 * Scans a fixed list of quality levels and skips any the device lacks. It keeps three
	 * independent maxima: the weighted size, the largest padded frame with its width and height,
	 * and the highest frame rate. Example: 1920×1080 at 30 fps stores 1920×1088 = 2088960 as both
	 * maxResolution and the weighted size.
	 */
	void resolveCamcorder(){
		int h,w,size;
		int profile[] = new int[]{
				CamcorderProfile.QUALITY_HIGH,
				CamcorderProfile.QUALITY_1080P,
				CamcorderProfile.QUALITY_720P,
				CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_2160P,
				CamcorderProfile.QUALITY_HIGH_SPEED_2160P,
				CamcorderProfile.QUALITY_HIGH_SPEED_1080P,
				CamcorderProfile.QUALITY_HIGH_SPEED_720P
		};
		
		for(int i= 0;i< profile.length;i++){
			if(CamcorderProfile.hasProfile(profile[i])){
				CamcorderProfile prof = CamcorderProfile.get(profile[i]);
				if(prof == null)continue;
				
				h = prof.videoFrameHeight;
				// Rounds up to a multiple of 16, e.g. 1080 becomes 1088 and 720 stays
				// 720; the stored maxHeight and every size below use this value.
				h = (h + 15) & ~(16-1);
				
				size = h * prof.videoFrameWidth;
				float fpsFactor = (float)prof.videoFrameRate / 30;	//normalize to 30fps
				if((int)(size * fpsFactor) > bestCamcorderProfileSize){
					// At 60 fps fpsFactor is 2, so the stored size doubles.
					bestCamcorderProfileSize = (int)((h * prof.videoFrameWidth) * fpsFactor);
				}
								
				if(size > maxResolution){
					maxResolution = size;
					maxWidth = prof.videoFrameWidth;
					maxHeight = h;
				}
				
				if(prof.videoFrameRate > maxFPS){
					maxFPS = prof.videoFrameRate;
				}
					
			}
		}
		
		Log.d(LOG_TAG,"resolveCamcorder size="+bestCamcorderProfileSize);
	}
	
	/**
	 * Writes five big-endian ints in the order loadTestResult reads them. I/O errors are only
	 * printed, so the caller gets no signal of failure.
	 */
	void saveTestResult(File path){
		File	resultFile = new File(path,resultFileName);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resultFile);
			DataOutputStream dos = new DataOutputStream(fos);
			
			dos.writeInt(appendSize);	//appendsize
			dos.writeInt(maxWidth);
			dos.writeInt(maxHeight);
			dos.writeInt(maxFPS);
			dos.writeInt(maxResolution);
			
			fos.close();
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos != null) try { fos.close(); } catch (IOException ignored) {}
		}
	}
	
	/**
	 * Returns false when the file is absent or a read throws. bestCamcorderProfileSize is not in
	 * the file, so it keeps the value set by resolveCamcorder.
	 */
	public boolean loadTestResult(File path){
		File	resultFile = new File(path,resultFileName);
		if(!resultFile.isFile())return false;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(resultFile);
			DataInputStream dis = new DataInputStream(fis);
			
			appendSize = dis.readInt();
			
			maxWidth = dis.readInt();
			maxHeight = dis.readInt();
			maxFPS = dis.readInt();
			maxResolution = dis.readInt();
			
			Log.d(LOG_TAG,"loadTestResult appendSize="+appendSize+",maxWidth="+maxWidth+",maxHeight="+maxHeight+",maxFPS="+maxFPS);
			fis.close();
			dis.close();
			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fis != null) try { fis.close(); } catch (IOException ignored) {}
		}
		return false;
		
	}
	
	/**
	 * Runs two exports in sequence through the listener. First it exports a solid clip at
	 * maxWidth×maxHeight to max.mp4 at 6×1024×1024. It then re-imports that file and exports it at
	 * 1280×720, 3×1024×1024, to min.mp4. r runs when an export fails to start, when re-import
	 * fails, on an encoding error, or after both succeed; only the last case saves results and
	 * zeroes appendSize.
	 */
	public void testTransCodingLimit(final nexEngine engine,final File tempFolder,final Runnable r){
		nexClip c = nexClip.getSolidClip(0xFFFF00FF);
		c.setImageClipDuration(2000);
		
		nexProject p= new nexProject();
		p.add(c);
		engine.setProject(p);
		
		
		final String maxPath = tempFolder.getAbsoluteFile()+File.separator+"max.mp4";
		testStep = 2;
		engine.setEventHandler(new nexEngineListener() {
			
			@Override
			public void onTimeChange(int time) {
			}
			
			@Override
			public void onStateChange(int oldState, int newState) {
			}
			
			@Override
			public void onSetTimeIgnored() {
			}
			
			@Override
			public void onSetTimeFail(int time) {
			}
			
			@Override
			public void onSetTimeDone(int time) {
			}
			
			@Override
			public void onSeekStateChanged(boolean isLoading) {
			}
			
			@Override
			public void onPreviewPeakMeter(int ch, int levelL, int levelR) {
			}
			
			@Override
			public void onPlayStart() {
			}
			
			@Override
			public void onPlayFail(int reason, int err) {
			}
			
			@Override
			public void onPlayEnd() {
			}
			
			@Override
			public void onFastPreviewTimeDone(int seq) {
			}
			
			@Override
			public void onFastPreviewStopDone(int resultCode) {
			}
			
			@Override
			public void onFastPreviewStartDone(int resultCode, int seq,
					int expectedTime) {
			}
			
			@Override
			public void onExportingThumbnailFail(int thumbseq) {
			}
			
			@Override
			public void onExportingThumbnail(Object u) {
			}
			
			@Override
			public void onEncodingProgress(int percent) {
			}
			
			@Override
			public void onEncodingDone(boolean isError, int errorCode) {
				testStep--;
				// A callback counts as success when either the error flag is clear or the code is
				// 0.
				if(!isError || errorCode == 0){
					if(testStep == 1){
						engine.stop();
						engine.getProject().allClear(true);
						// Reading back the file just written also tests whether the engine can
						// open output at the maximum size. If it cannot, r runs and nothing is
						// saved.
						nexClip c = nexClip.getSupportedClip(maxPath,false);
						if(c == null){
							r.run();
							return;
						}
						engine.getProject().add(c);
						engine.updateProject();
						final String ouputPath = tempFolder.getAbsoluteFile()+File.separator+"min.mp4";
						if(engine.export(ouputPath, 1280, 720, 3*1024*1024, Long.MAX_VALUE, 0,44100) != 0)
							r.run();
					}else if(testStep == 0){
						engine.stop();
						(new File(tempFolder.getAbsoluteFile()+File.separator+"max.mp4")).deleteOnExit();
						(new File(tempFolder.getAbsoluteFile()+File.separator+"min.mp4")).deleteOnExit();
						
						appendSize = 0;
						saveTestResult(tempFolder);
						Log.d(LOG_TAG,"testTransCodingLimit() success!");
						r.run();
					}
					
					
				
				}else{
					Log.d(LOG_TAG,"testTransCodingLimit() fail! err="+errorCode);
					appendSize = 921600;
					r.run();
				}
				
				
				
			}
			
			@Override
			public void onCheckDirectExport(int arg0) {
			}
			
			@Override
			public void onClipInfoDone() {
			}
			
			@Override
			public void onProgressThumbnailCaching(int arg0, int arg1) {
			}
		});
		
		
		// Starts the first stage. A non-zero return is treated as a failure to start, so r runs at
		// once and no test result is saved.
		if(engine.export(maxPath, maxWidth, maxHeight, 6*1024*1024, Long.MAX_VALUE, 0,44100) != 0)
			r.run();
		
	}
	
	/**
	 * Example: 1920x1080 at 60 fps gives size 2073600 and fpsWeightedSize 4147200. It fails if either value
	 * exceeds the camcorder limits.
	 */
	public boolean checkAll(int width,int height,int fps){
		int size = (width*height);
		int fpsWeightedSize = (int)(size * ((float)fps/30.0f));	//looks like base is 30fps
		
		boolean res = true;
		if(size > maxResolution)
			res = false;
		
		if(fpsWeightedSize > bestCamcorderProfileSize)
			res = false;
		return res;
		
	}
	
	/**
	 * Estimates the load as pixels × quality/100 × fps/30, plus clipCount×ImageBPS. It accepts
	 * when the camcorder budget plus appendSize covers that load. Example: 1920×1080, quality 100,
	 * 30 fps and no clips gives 2073600; a best profile of 1920×1088 at 30 fps gives 2088960,
	 * which passes with appendSize 0.
	 */
	public boolean checkUseHWCodec(int width,int height,int fps,int quality,int clipCount,int ImageBPS){
		int requiredSize = (int)((width*height) * ((float)quality/100) * ((float)fps/30.0f)) + (clipCount* ImageBPS);
		
		Log.d(LOG_TAG, "checkUseHWCodec bestCamcorderProfileSize="+bestCamcorderProfileSize+",total="+requiredSize+",appendSize="+appendSize+",maxFPS="+maxFPS);
		
		return bestCamcorderProfileSize + appendSize >= requiredSize;
	}
	
	/**
	 * Returns 100 when the clip is already at or above the device's top rate, or above 30 fps;
	 * otherwise it returns 200. Width and height are ignored. Example: with maxFPS 60, a 30 fps
	 * clip gives 200 and a 60 fps clip gives 100.
	 */
	public int getMaxSpeed(int width,int height,int fps){
		if(maxFPS <= (fps)){
			return 100;
		}else if(fps > 30){
			return 100;	
		}else{
			return 200;
			
		}
	}
	
	public int getMaxWidth(){
		return maxWidth;
	}
	public int getMaxHeight(){
		return maxHeight;
	}
	public int getMaxFPS(){
		return maxFPS;
	}
	public int getMaxResolution(){
		return maxResolution;
	}
}
