// Stand-in for the video-engine SDK's nexEngineListener: the engine's event callbacks.
package com.lanlaza.nexeditorsdk;

public interface nexEngineListener {
    void onTimeChange(int time);

    void onStateChange(int oldState, int newState);

    void onSetTimeIgnored();

    void onSetTimeFail(int err);

    void onSetTimeDone(int time);

    void onSeekStateChanged(boolean isSeeking);

    void onPreviewPeakMeter(int ch, int levelL, int levelR);

    void onPlayStart();

    void onPlayFail(int reason, int err);

    void onPlayEnd();

    void onFastPreviewTimeDone(int seq);

    void onFastPreviewStopDone(int resultCode);

    void onFastPreviewStartDone(int resultCode, int seq, int expectedTime);

    void onExportingThumbnailFail(int thumbseq);

    void onExportingThumbnail(Object thumbnail);

    void onEncodingProgress(int percent);

    void onEncodingDone(boolean isError, int errorCode);

    void onCheckDirectExport(int result);

    void onClipInfoDone();

    void onProgressThumbnailCaching(int progress, int max);
}
