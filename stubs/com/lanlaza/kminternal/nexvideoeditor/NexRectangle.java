// Stand-in for the engine's crop rectangle, in 0..100000 units of the clip.
package com.lanlaza.kminternal.nexvideoeditor;

public class NexRectangle {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public NexRectangle(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
