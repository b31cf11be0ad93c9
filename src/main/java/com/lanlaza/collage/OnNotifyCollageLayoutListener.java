package com.lanlaza.collage;

/**
 * Receives view, layout, state and error notifications from a collage.
 */
public interface OnNotifyCollageLayoutListener {
    void updateView();

    void onChangedLayout(int layerIndex, LayoutFormat oldLayout, LayoutFormat newLayout);

    /**
     * layerIndex names the changed layer. collageClipIndex arrives as an untyped Object.
     */
    void onChangedState(long status, int layerIndex, float centerX, float centerY, float rotate, float scale, Object collageClipIndex);

    void onError(CollageErrorCode error, int layerIndex, int layerId, Object error_userData);
}
