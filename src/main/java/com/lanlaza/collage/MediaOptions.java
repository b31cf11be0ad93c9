/*
 * Holds the settings for one encode: output size, video and audio bitrates and codecs, duration,
 * frame rate, sampling rate, profile, level, flags and orientation. Instances come only from
 * getEncodeOptions, which fills in defaults. Each setter stores its argument unchecked and returns
 * the same object, so calls can be chained. The getters read the fields back, and toString prints
 * them all.
 */
package com.lanlaza.collage;

public class MediaOptions {
	/**
	 * Codec identifiers for the videoCodec field; the constructor selects Codec_AVC.
	 */
	public static final int Codec_AVC = 268501760;
	public static final int Codec_HEVC = 268502016;
	public static final int Codec_MPEG4V = 268566784;

	/**
	 * Profile values are unique only within one codec, since AVC Baseline and HEVC Main are both
	 * 1, so a profile has to be read together with videoCodec.
	 */
	public static final int Profile_AVCBaseline = 1;
	public static final int Profile_AVCMain = 2;
	public static final int Profile_AVCExtended = 3;
	public static final int Profile_AVCHigh = 4;
	public static final int Profile_AVCHigh10 = 5;
	public static final int Profile_AVCHigh422 = 6;
	public static final int Profile_AVCHigh444 = 7;

	public static final int Profile_HEVCMain = 1;
	public static final int Profile_HEVCMain10 = 2;

	public static final int Profile_MPEG4VSimple = 1;
	public static final int Profile_MPEG4VASP   = 1<<15;

	//AudioSampleRate
	public static final Integer[] audioSamplingRates =  new Integer[]{8000, 16000, 22050, 24000, 32000, 44100, 48000};
	/**
	 * These use the same scale as frameRate, whose default 30*100 equals the 3000 entry.
	 */
	public static final Integer[] videoFPSs =  new Integer[]{2400, 3000};

	/**
	 * Package-private, so code in this package can read them directly; the setters write them
	 * without range checks.
	 */
	int outputWidth;
	int outputHeight;
	int videoBitrate;
	int audioBitrate;
	int audioCodec;
	int videoCodec;
	int duration;
	int frameRate;
	int samplingRate;
	int profile;
	int level;
	int flags;
	/**
	 * The constructor does not set orient, so it stays 0 until setOrient is called.
	 */
	int orient;

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public int getDuration() {
		return duration;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public int getFlags() {
		return flags;
	}

	public int getOrient() {
		return orient;
	}

	private MediaOptions(int width, int height, int duration) {
		outputWidth = width;
		outputHeight = height;
		// 6*1024*1024 evaluates to 6291456.
		videoBitrate = 6*1024*1024;
		audioBitrate = 1;
		this.duration = duration;
		frameRate = 30*100;
		samplingRate = 44100;
		flags = 0;
		videoCodec = Codec_AVC;
		audioCodec = 1;
		profile = Profile_AVCBaseline;
		level = 256;
	}
    /**
     * Since the constructor is private, this is the only way to obtain an instance. Every call
     * returns a new object with the constructor's defaults plus the given size and duration.
     */
    public static MediaOptions getEncodeOptions(int width, int height, int duration) {
        return new MediaOptions(width, height, duration);
    }
    /**
     * Setters assign without validation and return this, so getEncodeOptions(w, h,
     * d).setVideoBitrate(b).setFrameRate(r) configures one object in a single chain.
     */
    public MediaOptions setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
        return this;
    }
    public MediaOptions setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
        return this;
    }
    public MediaOptions setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
        return this;
    }
    public MediaOptions setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
        return this;
    }
    public MediaOptions setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
        return this;
    }
    public MediaOptions setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
        return this;
    }
    public MediaOptions setDuration(int duration) {
        this.duration = duration;
        return this;
    }
    public MediaOptions setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }
    public MediaOptions setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
        return this;
    }
    public MediaOptions setProfile(int profile) {
        this.profile = profile;
        return this;
    }
    public MediaOptions setLevel(int level) {
        this.level = level;
        return this;
    }
    public MediaOptions setFlags(int flags) {
        this.flags = flags;
        return this;
    }
    public MediaOptions setOrient(int orient) {
    	this.orient = orient;
    	return this;
    }

    /**
     * Prints the raw integer codes; codec and profile values are not translated to names.
     */
    public String toString() {
        return "MediaOptions{"+
				"outputWidth="+outputWidth+
				", outputHeight="+outputHeight+
				", videoBitrate="+videoBitrate+
				", audioBitrate="+audioBitrate+
				", videoCodec="+videoCodec+
				", audioCodec="+audioCodec+
				", duration="+duration+
				", frameRate="+frameRate+
				", samplingRate="+samplingRate+
				", profile="+profile+
				", level="+level+
				", flags="+flags+
				", orient="+orient+
				"}";
	}
}
