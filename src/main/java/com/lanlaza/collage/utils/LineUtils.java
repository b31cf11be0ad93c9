/*
 * Plane-geometry helpers: intersection of two infinite lines (int and float) and of a line with a
 * segment's range, distance and angle between points, rotation of points and rectangles about a
 * pivot, circle-segment and point hit tests, and orientation and collinearity tests for three
 * points. The outer methods are static and keep no state. Point2D and RectD are small value
 * holders whose rotate methods return new objects instead of changing their own fields.
 * RectD.rotate builds on Point2D.rotate, and intersection2 builds on the float intersection.
 */
package com.lanlaza.collage.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

public class LineUtils {

    /**
     *
     * @param p1_x the x coordinate of point 1 of line 1
     * @param p1_y the y coordinate of point 1 of line 1
     * @param p2_x the x coordinate of point 2 of line 1
     * @param p2_y the y coordinate of point 2 of line 1
     * @param p3_x the x coordinate of point 1 of line 2
     * @param p3_y the y coordinate of point 1 of line 2
     * @param p4_x the x coordinate of point 2 of line 2
     * @param p4_y the y coordinate of point 2 of line 2
     * @param p receives the intersection point
     * @return return true if intersects in certain point.
     *         return false if parallel.
     */

    public static boolean intersection(int p1_x, int p1_y, int p2_x, int p2_y,
                                       int p3_x, int p3_y, int p4_x, int p4_y, Point p)
    {
        // Both overloads solve the two infinite lines with Cramer's rule: d and e are the cross
        // products of each line's endpoints, and denom is the cross product of the two direction
        // vectors. Example: (0,0)-(2,2) and (0,2)-(2,0) give d=0, e=-4 and denom=-8, so
        // x=(0-8)/-8=1 and y=1.
        int bx = p1_x - p2_x;
        int by = p1_y - p2_y;
        int dx = p3_x - p4_x;
        int dy = p3_y - p4_y;
        int d = p1_x * p2_y - p1_y * p2_x;
        int e = p3_x * p4_y - p3_y * p4_x;

        int denom = bx * dy - by * dx;
        // parallel
        if(denom == 0)
            return false;
        // Integer division truncates toward zero, so a crossing at 2.5 is reported as 2. p is
        // written only when denom is nonzero and is left untouched for parallel or coincident
        // lines.
        int x = (d * dx - bx * e) / denom;
        int y = (d * dy - by * e) / denom;

        p.x = x;
        p.y = y;
        return true;
    }

    public static boolean intersection(float p1_x, float p1_y, float p2_x, float p2_y,
                                       float p3_x, float p3_y, float p4_x, float p4_y, PointF p)
    {
        // Same formula in float. The endpoints define infinite lines, so the point may lie outside
        // both segments.
        float bx = p1_x - p2_x;
        float by = p1_y - p2_y;
        float dx = p3_x - p4_x;
        float dy = p3_y - p4_y;
        float d = p1_x * p2_y - p1_y * p2_x;
        float e = p3_x * p4_y - p3_y * p4_x;

        // The comparison with zero is exact, so nearly parallel lines give a very large but finite
        // point.
        float denom = bx * dy - by * dx;
        // parallel
        if(denom == 0)
            return false;
        float x = (d * dx - bx * e) / denom;
        float y = (d * dy - by * e) / denom;

        p.x = x;
        p.y = y;
        return true;
    }

    public static boolean intersection2(float p1_x, float p1_y, float p2_x, float p2_y,
                                       float p3_x, float p3_y, float p4_x, float p4_y, PointF p)
    {
        if( !intersection(p1_x, p1_y, p2_x, p2_y, p3_x, p3_y, p4_x, p4_y, p) )
            return false;

        // The point on the infinite lines is then checked against the x and y range of the first
        // segment only. The second segment's range is not checked, and p still holds the point
        // even when false is returned.
        if( p1_x < p2_x )
        {
            if( !(p.x >= p1_x) ||
                !(p.x <= p2_x) )
                return false;
        }
        else
        {
            if( !(p.x >= p2_x) ||
                !(p.x <= p1_x) )
                return false;
        }

        if( p1_y < p2_y )
        {
            if( !(p.y >= p1_y) ||
                    !(p.y <= p2_y) )
                return false;
        }
        else
        {
            if( !(p.y >= p2_y) ||
                    !(p.y <= p1_y) )
                return false;
        }

        return true;
    }

    public static double distance(float x1, float y1, float x2, float y2)
    {
        // Euclidean distance; e.g. (0,0) to (3,4) gives 5.
        float dx = x1-x2;
        float dy = y1-y2;
        return Math.sqrt(dx*dx+dy*dy);
    }

    public static double rotate(float x1, float y1, float x2, float y2) {
        // Angle of the vector from the first point to the second, in degrees from -180 to 180;
        // e.g. (0,0) to (0,1) gives 90, and (0,0) to (-1,0) gives 180.
        return Math.toDegrees(Math.atan2(y2-y1, x2-x1));
    }

    public static class Point2D {
        double x;
        double y;

        public Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Rotates this point about point by applying the rotation matrix to the offset and adding
         * the pivot back. Example: (10,0) about (0,0) by 90 gives about (0,10), with a tiny x
         * error because cos of 90 degrees is not exactly 0 in double.
         */
        Point2D rotate(Point2D point, double degree) {
            double px = x - point.x;
            double py = y - point.y;
            double cos = Math.cos(Math.toRadians(degree));
            double sin = Math.sin(Math.toRadians(degree));

            double xDash = px * cos - py * sin + point.x;
            double yDash = px * sin + py * cos + point.y;

            return new Point2D(xDash,yDash);
        }

        /**
         * Exact variant for right angles, with no rounding from cos and sin. Negative values map
         * to (360 - |degree| % 360) % 360, so -90 becomes 270, and 450 becomes 90. Any other result
         * throws.
         */
        Point2D rotate(Point2D point, int degree) throws UnsupportedOperationException {
            if(degree < 0) {
                degree = (360 - (Math.abs(degree) % 360)) % 360;
            }

            else {
                degree %= 360;
            }


            double cos = 1;
            double sin = 0;
            switch (degree) {
                case 0:
                    cos = 1;
                    sin = 0;
                    break;
                case 90:
                    cos = 0;
                    sin = 1;
                    break;
                case 180:
                    cos = -1;
                    sin = 0;
                    break;
                case 270:
                    cos = 0;
                    sin = -1;
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            // Same matrix as the double overload, but with exact cos and sin values, so (10,0)
            // about (0,0) by 90 gives exactly (0,10).
            double px = x - point.x;
            double py = y - point.y;

            double xDash = px * cos - py * sin + point.x;
            double yDash = px * sin + py * cos + point.y;

            return new Point2D(xDash, yDash);
        }
    }

    public static class RectD {
        float left,top, right, bottom;

        public RectD(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Only the left-top and right-bottom corners are rotated, then normalised with min and
         * max. For 90, 180 or 270 degrees the result is the rotated rectangle. For other angles it
         * spans just those two corners and ignores the other two.
         */
        public RectD rotate(Point2D origin, double degree) {
            Point2D leftTop = new Point2D(this.left, this.top).rotate(origin, degree);
            Point2D rightBottom = new Point2D(this.right, this.bottom).rotate(origin, degree);

            return new RectD((float)Math.min(leftTop.x,rightBottom.x),
                    (float)Math.min(leftTop.y, rightBottom.y),
                    (float)Math.max(leftTop.x,rightBottom.x),
                    (float)Math.max(leftTop.y, rightBottom.y));
        }

        /**
         * An int degree selects Point2D's exact overload, which throws
         * UnsupportedOperationException unless degree is a multiple of 90.
         */
        public RectD rotate(Point2D origin, int degree) {
            Point2D leftTop = new Point2D(this.left, this.top).rotate(origin, degree);
            Point2D rightBottom = new Point2D(this.right, this.bottom).rotate(origin, degree);

            return new RectD((float)Math.min(leftTop.x,rightBottom.x),
                    (float)Math.min(leftTop.y, rightBottom.y),
                    (float)Math.max(leftTop.x,rightBottom.x),
                    (float)Math.max(leftTop.y, rightBottom.y));
        }

        public float centerX() {
            return (right+left)/2f;
        }

        public float centerY() {
            return (bottom+top)/2f;
        }

        /**
         * Width and height are negative if left exceeds right or top exceeds bottom; rectangles
         * returned by rotate have normalised edges.
         */
        public float width() {
            return right-left;
        }

        public float height() {
            return bottom-top;
        }

        @Override
        public String toString() {
            return "RectD{" +
                    "left=" + left +
                    ", top=" + top +
                    ", right=" + right +
                    ", bottom=" + bottom +
                    '}';
        }
    }

    /**
     * Returns true when the arc of the circle intersects the line segment.
     */
    public static boolean hitLine(float circle_x, float circle_y, float radius, float lineStart_x, float lineStart_y, float lineEnd_x, float lineEnd_y) {
//            Circle: (x − x0)2 + (y − y0)2 = r2
//            Line:   (x1 + (x2 − x1)t, y1 + (y2 − y1)t)

        float a = (lineEnd_x - lineStart_x) * (lineEnd_x - lineStart_x) + (lineEnd_y - lineStart_y) * (lineEnd_y - lineStart_y);
        // Substituting the line into the circle gives a t^2 + b t + c = 0. Here a is the squared
        // segment length, b is twice the dot product of the direction with the start's offset from
        // the centre, and c is that squared offset minus radius squared.
        float b = 2 * ((lineEnd_x - lineStart_x) * (lineStart_x - circle_x) + (lineEnd_y - lineStart_y) * (lineStart_y - circle_y));
        float c = (lineStart_x - circle_x) * (lineStart_x - circle_x) + (lineStart_y - circle_y) * (lineStart_y - circle_y) - radius * radius;

        // A negative discriminant means the infinite line misses the circle.
        float discriminant = b*b-4*a*c;
        if( discriminant < 0 ) {
            return false;
        }

        double t1,t2;
        // Only roots t in [0,1] lie on the segment. Example: centre (0,0), radius 1 and segment
        // (-2,0)-(2,0) give a=16, b=-16, c=3 and discriminant 64, so t1=0.75 and t2=0.25, both
        // hits. A segment wholly inside the circle, such as (-0.5,0)-(0.5,0), gives t1=1.5 and
        // t2=-0.5 and returns false.
        t1 = (-b + Math.sqrt(discriminant)) / (double)(2*a);
        t2 = (-b - Math.sqrt(discriminant)) / (double)(2*a);
        if( t1 >= 0 && t1 <= 1 ) {
            return true;
        }

        if( t2 >= 0 && t2 <= 1 ) {
            return true;
        }

        return false;
    }

    public static boolean hitPoint(float pointerPosX, float pointerPosY, float targetX, float targetY,  float hitInflation) {
        // Builds a square of half-side hitInflation around the pointer. RectF.contains excludes
        // the right and bottom edges and any empty rectangle, so a hitInflation of 0 or less never
        // hits.
        if(new RectF(pointerPosX-hitInflation, pointerPosY-hitInflation,
                pointerPosX+hitInflation, pointerPosY+hitInflation).contains(targetX, targetY)) {
            return true;
        }
        return false;
    }

    static int ccw(float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y) {
        // Shoelace formula giving twice the signed triangle area. Example: (0,0),(1,0),(0,1) gives
        // area 1 and returns 1; swapping two of the points flips the sign.
        float area = (p1_x*p2_y+p2_x*p3_y+p3_x*p1_y) - (p1_y*p2_x+p2_y*p3_x+p3_y*p1_x);
        if(area < 0)
            return -1; // 시계방향
        else if(area > 0)
            return 1; // 반시계방향
        return 0; // 일직선
    }

    public static boolean isBeeline(float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y) {
        // x1,y1 and x2,y2 are the offsets of the second and third points from the first.
        float x1 = p2_x - p1_x;
        float x2 = p3_x - p1_x;
        float y1 = p2_y - p1_y;
        float y2 = p3_y - p1_y;

        // When either offset is horizontal, collinearity needs both to be horizontal, which here
        // means all three y values are equal. The vertical branch below mirrors this for x.
        if(y2 == 0 || y1 == 0) {
            if(y1 == y2) {
                if(p1_y == p2_y && p2_y == p3_y) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else if(x1 == 0 || x2 == 0) {
            if(x1 == x2) {
                if(p1_x == p2_x && p2_x == p3_x) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        // The general case compares cross-multiplied slopes without dividing; e.g. offsets (2,4)
        // and (3,6) give 12 == 12. The float comparison is exact, so near-collinear points that
        // pick up rounding give false.
        if (x1 * y2 == y1 * x2) {
            return true;
        }

        return false;
    }
}
