// Stand-in for the engine's editor: holds the custom layer-render callback that the engine calls on each frame it draws.
package com.lanlaza.kminternal.nexvideoeditor;

public class NexEditor {
    private LayerRenderCallback mCustomRenderCallback;

    public interface LayerRenderCallback {
        void renderLayers(LayerRenderer renderer);
    }

    public void setCustomRenderCallback(LayerRenderCallback callback) {
        mCustomRenderCallback = callback;
    }

    public LayerRenderCallback getCustomRenderCallback() {
        return mCustomRenderCallback;
    }
}
