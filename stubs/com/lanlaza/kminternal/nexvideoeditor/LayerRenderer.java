// Stand-in for the engine's GL layer canvas that a LayerRenderCallback draws on.
package com.lanlaza.kminternal.nexvideoeditor;

public class LayerRenderer {
}
