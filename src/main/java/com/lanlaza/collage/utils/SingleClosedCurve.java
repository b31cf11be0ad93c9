/*
 * Builds a fixed graph over the unit square: four corners plus the midpoints of the top and bottom
 * edges. Each edge is added in both directions, so the links form two unit-height cells joined by
 * the line x = 0.5. The midpoints each have three neighbours and the corners two. The constructor
 * logs every point's neighbour angles and stores only the corners in pointLinks.
 */
package com.lanlaza.collage.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SingleClosedCurve {

    private static final String LOG_TAG = "SCC";

    /**
     * Signed angle in degrees from ray c→1 to ray c→2, in (-360, 360) and not normalised. Example:
     * (1,0), centre (0,0), (0,1) gives 90 - 0 = 90.
     */
    public static double angle(float x1, float y1, float cx, float cy, float x2, float y2) {
        return Math.toDegrees(Math.atan2(y2 - cy, x2 - cx)) - Math.toDegrees(Math.atan2(y1 - cy, x1 - cx));
    }


    /**
     * Inner, non-static class, so each point belongs to an enclosing SingleClosedCurve; link holds
     * neighbour references.
     */
    public class PointLink {
        List<PointLink> link;
        public float x, y;
        private boolean hide;

        public PointLink(float _x, float _y) {
            this.link = new ArrayList<PointLink>();
            this.x = _x;
            this.y = _y;
        }

        /**
         * Duplicates are detected by reference, not coordinates; returns false when p is already
         * linked.
         */
        public boolean addLink(PointLink p) {
            for (PointLink i : link) {
                if (i == p)
                    return false;
            }
            link.add(p);
            return true;
        }

        public boolean removeLink(PointLink p) {
            return link.remove(p);
        }

        public int linkSize() {
            return link.size();
        }

        /**
         * Logs the angle for every ordered pair of distinct neighbours, so each pair appears twice
         * with opposite sign.
         */
        public void debugPrint() {
            Log.d(LOG_TAG, "po(" + x + "," + y + ")");
            for (int k = 0; k < link.size(); k++) {
                for (int i = 0; i < link.size(); i++) {
                    if (link.get(k) == link.get(i))
                        continue;
                    Log.d(LOG_TAG, "[" + k + "] " + "x1=" + link.get(k).x + ",y1=" + link.get(k).y + "x2=" + link.get(i).x + ",y2=" + link.get(i).y + "cx=" + x + ",cy=" + y + ", angle=" + SingleClosedCurve.angle(link.get(k).x, link.get(k).y, x, y, link.get(i).x, link.get(i).y));
                }
            }
        }

        void reset() {
        }

        /**
         * Appends this point to info and logs each neighbour's value from LineUtils.rotate.
         */
        public void getPolyGon(List<PointLink> info) {
            info.add(this);

            int size = link.size();
            if (size == 2) {
                if (link.get(0).x > link.get(1).x) {
                    link.get(0);
                } else if (link.get(0).x < link.get(1).x) {
                    link.get(1);
                }
            }

            for (int k = 0; k < link.size(); k++) {
                Log.d(LOG_TAG, "[" + k + "] " + "x=" + link.get(k).x + ",y=" + link.get(k).y + ", angle=" + LineUtils.rotate(x, y, link.get(k).x, link.get(k).y));
            }
        }
    }

    private List<PointLink> pointLinks;


    public SingleClosedCurve() {
        pointLinks = new ArrayList<PointLink>();

        PointLink p1 = new PointLink(0, 0);
        PointLink p2 = new PointLink(1, 0);
        PointLink p3 = new PointLink(1, 1);
        PointLink p4 = new PointLink(0, 1);

        PointLink p5 = new PointLink(0.5f, 0);
        PointLink p6 = new PointLink(0.5f, 1);

        p1.addLink(p5);
        p5.addLink(p1);
        p5.addLink(p2);
        p5.addLink(p6);
        p2.addLink(p5);
        p2.addLink(p3);
        p3.addLink(p2);
        p3.addLink(p6);
        p6.addLink(p3);
        p6.addLink(p4);
        p6.addLink(p5);
        p4.addLink(p6);
        p4.addLink(p1);
        p1.addLink(p4);

        p1.debugPrint();
        p2.debugPrint();
        p3.debugPrint();
        p4.debugPrint();
        p5.debugPrint();
        p6.debugPrint();

        pointLinks.add(p1);
        pointLinks.add(p2);
        pointLinks.add(p3);
        pointLinks.add(p4);
    }

}
