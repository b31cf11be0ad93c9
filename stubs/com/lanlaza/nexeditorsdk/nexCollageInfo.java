// Stand-in for the SDK's collage slot or title: its id, bounds and outline in 0..1 of the layer.
package com.lanlaza.nexeditorsdk;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public interface nexCollageInfo {
    String getId();
    RectF getRectangle();
    List<PointF> getPositions();
}
