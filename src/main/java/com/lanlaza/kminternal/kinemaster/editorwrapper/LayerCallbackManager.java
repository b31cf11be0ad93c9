/*
 * Keeps one shared list of layer render callbacks and drives them all through a single editor
 * render callback. Registering a callback gives it a tag, marks it shown and installs the
 * dispatcher on the editor; each render pass then calls every shown callback in the order it was
 * added.
 */
package com.lanlaza.kminternal.kinemaster.editorwrapper;

import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.kminternal.nexvideoeditor.LayerRenderer;
import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

import java.util.ArrayList;
import java.util.List;

public class LayerCallbackManager {
    /**
     * Static counter, so the first tag is 1 and each later add gets the next number.
     */
    private static int nextTag = 1;
    private List<OnRenderLayer> layerCallbacks = new ArrayList();
    private static LayerCallbackManager inst = null;
    private NexEditor.LayerRenderCallback m_layerRenderCallback = new NexEditor.LayerRenderCallback() {
        @Override
        public void renderLayers(LayerRenderer r) {
            for (OnRenderLayer l : LayerCallbackManager.this.layerCallbacks) {
                if (l.showRender) {
                    l.renderLayers(r);
                }
            }
        }
    };

    private LayerCallbackManager() {
    }

    public static LayerCallbackManager getInstance() {
        // Created on the first call; later calls return the same instance.
        if (inst == null) {
            inst = new LayerCallbackManager();
        }
        return inst;
    }

    public int addCallback(OnRenderLayer callback) {
        int tag = nextTag;
        nextTag = tag + 1;
        callback.tag = tag;
        callback.showRender = true;
        callback.zOrder = 1;
        this.layerCallbacks.add(callback);
        // Each add re-installs the same dispatcher object on the editor.
        KineMasterSingleTon.getApplicationInstance().getEditor().setCustomRenderCallback(m_layerRenderCallback);
        return callback.tag;
    }

    public boolean removeCallback(OnRenderLayer callback) {
        // A callback that is not in the list leaves it unchanged, yet true is still returned.
        this.layerCallbacks.remove(callback);
        return true;
    }

    public void onlyShow(OnRenderLayer callback) {
    }

    /**
     * Inner class, so instances are bound to an enclosing manager; its fields are set by
     * addCallback.
     */
    public abstract class OnRenderLayer {
        private int tag;
        private boolean showRender;
        private int zOrder;

        public abstract void renderLayers(LayerRenderer layerRenderer);

        public OnRenderLayer() {
        }
    }
}
