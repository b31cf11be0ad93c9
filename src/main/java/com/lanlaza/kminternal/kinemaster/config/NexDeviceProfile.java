/*
 * Declares the per-device limits and capability flags that a concrete subclass must supply as int
 * and boolean answers, and defines a small immutable width/height pair returned by getCaptureSize.
 * The class holds no state of its own, so every value comes from the subclass.
 */
package com.lanlaza.kminternal.kinemaster.config;

abstract public class NexDeviceProfile {


    /**
     * Value type with final fields, so a Size can serve as a map key or set member.
     */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode() {
            // Mixes both dimensions so that swapped sizes usually differ, e.g. 1920x1080 gives
            // 1920*31+1080 = 60600, while 1080x1920 gives 35400.
            return width * 31 + height;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses the same two fields as hashCode, which keeps the two consistent; null
            // or any non-Size object yields false through instanceof.
            return obj instanceof Size && ((Size) obj).width == width && ((Size) obj).height == height;
        }
    }

    abstract public boolean IsHDRSupported();
    abstract public int getForceDirectExport();

    abstract public int getDeviceMaxGamma();
    abstract public int getDeviceMaxLightLevel();

    abstract public int getMaxSupportedAudioChannels(int codecType);
    abstract public int getMaxSupportedAudioSamplingRate(int codecType);
    abstract public int getMaxSupportedVideoBitrate(int codecType);
    /**
     * Overload that takes a frame size, beside the size-independent getMaxSupportedFPS below.
     */
    abstract public int getMaxSupportedFPS(int width, int height);
    abstract public int getMaxSupportedFPS();

    abstract public int getHardwareCodecMemSize();

    abstract public Size getCaptureSize();

    abstract public int getMCHWAVCDecBaselineSize();

    abstract public int getMCHWAVCDecMainSize();

    abstract public int getMCHWAVCDecHighSize();

    abstract public int getMCSWAVCDecBaselineSize();

    abstract public int getMCSWAVCDecMainSize();

    abstract public int getMCSWAVCDecHighSize();

    abstract public int getNXSWAVCDecBaselineSize();

    abstract public int getNXSWAVCDecMainSize();

    abstract public int getNXSWAVCDecHighSize();

    abstract public int getHardwareDecMaxCount();

    abstract public int getHardwareEncMaxCount();

    abstract public int getIntProperty(String property, int default_value);

    abstract public int getNativeLogLevel();

    abstract public boolean getIsHevcSupported();

    abstract public int getMaxImportSize(boolean forDrawTex);

    abstract public boolean isUnknownDevice();

    abstract public boolean getWaitToGLFinish();

    abstract public int     getGLDepthBufferBits();

    abstract public boolean getGLMultisample();

    abstract public boolean getUseAndroidJPEGDecoder();

    abstract public boolean getNeedsColorFormatCheck();

    abstract public boolean getUserConfigSettings();

    abstract public boolean getSupportFrameTimeChecker();

    abstract public int getSupportedTimeCheker();

    abstract public int getMaxCamcorderProfileSizeForUnknownDevice();

    abstract public boolean getSupportsVideoLayers(boolean isHEVCDecoder);
}
