// Stand-in for the engine's clip record: the fields the collage fills before loadClipsAsync.
package com.lanlaza.kminternal.nexvideoeditor;

public class NexVisualClip {
    public int mClipID;
    public int mClipType;
    public int mTotalTime;
    public int mStartTime;
    public int mEndTime;
    public int mStartTrimTime;
    public int mEndTrimTime;
    public int mWidth;
    public int mHeight;
    public int mExistVideo;
    public int mExistAudio;
    public int mTitleStartTime;
    public int mTitleEndTime;
    public int mBGMVolume;
    public int mAudioOnOff;
    public int mClipVolume;
    public int mEffectDuration;
    public int mEffectOffset;
    public int mEffectOverlap;
    public int mSpeedControl;
    public int mRotateState;
    public String mClipEffectID;
    public String mTitleEffectID;
    public String mClipPath;
    public String mThumbnailPath;
    public NexRectangle mStartRect;
    public NexRectangle mEndRect;
}
