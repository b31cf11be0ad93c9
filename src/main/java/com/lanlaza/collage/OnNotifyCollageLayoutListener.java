package com.lanlaza.collage;

/**
 * Receives view, layout, state and error notifications from a collage.
 */
public interface OnNotifyCollageLayoutListener {
    void updateView();

    void onChangedLayout(int command, LayoutFormat oldLayout, LayoutFormat newLayout);

    /**
     * action names the change. extra arrives as an untyped Object.
     */
    void onChangedState(long frameId, int action, float p1, float p2, float p3, float p4, Object extra);

    void onError(CollageErrorCode error, int layerIndex, int layerId, Object error_userData);
}
