// Stand-in for the engine's event listener interface; NexEditor calls it back.
package com.lanlaza.kminternal.nexvideoeditor;

public interface NexEditorListener {
    void onClipInfoDone();
    void onReverseProgress(int progress, int maxProgress);
    void onReverseDone(NexEditor.ErrorCode result);
    void onSetTimeDone(int currentTime);
    void onSetTimeFail(NexEditor.ErrorCode err);
    void onSetTimeIgnored();
    void onSeekStateChanged(boolean isSeeking);
    void onCheckDirectExport(NexEditor.ErrorCode err, int result);
    void onExportingThumbnail(Object thumbnail);
    void onExportingThumbnailFail(NexEditor.ErrorCode err);
    void onProgressThumbnailCaching(int progress, int maxProgress);
    void onStateChange(NexEditor.PlayState oldState, NexEditor.PlayState newState);
    void onTimeChange(int currentTime);
    void onPreviewPeakMeter(int cts, int left, int right);
    void onPlayStart();
    void onPlayEnd();
    void onPlayFail(NexEditor.ErrorCode err, int clipId);
    void onStyleTransferDone(NexEditor.ErrorCode err);
    void onStyleTransferProgress(int progress, int maxProgress);
    void onFastPreviewTimeDone(NexEditor.ErrorCode err);
    void onFastPreviewStartDone(NexEditor.ErrorCode err, int startTime, int endTime);
    void onFastPreviewStopDone(NexEditor.ErrorCode err);
    void onEncodingDone(NexEditor.ErrorCode err, int duration);
}
