// Stand-in for the video-engine SDK's nexEngineView: the preview surface; reports its size, shows no frames.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class nexEngineView extends View {
    public interface NexViewListener {
        void onEngineViewAvailable(int w, int h);

        void onEngineViewSizeChanged(int w, int h);

        void onEngineViewDestroyed();
    }

    private NexViewListener listener;
    private boolean available;

    public nexEngineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(NexViewListener listener) {
        this.listener = listener;
        if (available && listener != null) listener.onEngineViewAvailable(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        if (!available) {
            available = true;
            if (listener != null) listener.onEngineViewAvailable(w, h);
        } else if (listener != null) {
            listener.onEngineViewSizeChanged(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (available) {
            available = false;
            if (listener != null) listener.onEngineViewDestroyed();
        }
    }
}
