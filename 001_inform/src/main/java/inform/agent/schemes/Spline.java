/*
 * Draws and samples a chain of cubic Bézier segments stored as flat x,y pairs in Points, where
 * each segment ends where the next begins, so 3n+1 points give n segments. ActualPaint builds a
 * Path2D from the raw or engine-transformed points, but only when the engine reports that a pen is
 * needed. calcPoints asks calcCoefSpline for cached per-segment polynomial coefficients and
 * evaluates them through getSplinePoint at even steps of t, turning the curve into a polyline.
 */
package inform.agent.schemes;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public class Spline extends Polyline {

    /**
     * Power-basis coefficients, four per segment at index 4*s in the order t^3, t^2, t, constant;
     * null until calcCoefSpline first runs.
     */
    protected double[] cx = null;
    protected double[] cy = null;
    /**
     * Полигональное представление: количество точек на отрезок кривой (в том числе на его границах).
     */
    protected int pointsPerSegment = 30;

    @Override
    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        if (Engine.isNeedPen(PenPattern)) {
            Engine.setActualPColor(g2d, pColor);
            Engine.setActualPenStyle(g2d, PenPattern, lWidth);
            double[] Pts = null;
            if (Engine.UseGTM) {
                Pts = Engine.MulPoints(Points);
            } else Pts = Points;
            int pcount = Pts.length/2;
            // Counts the points after the start point in groups of three; e.g. 7 points give
            // (7-1)/3 = 2 segments, and leftover points are ignored.
            int SegmCount = (pcount-1)/3;
            Path2D shape = new Path2D.Double();

            shape.moveTo(Pts[0], Pts[1]);
            int idx = 0;
            for (int i = 0; i < SegmCount; i++) {
                // Segment i uses point indices 3i+1..3i+3 (two control points and the end) after
                // the current path point; for i=1 this starts at array index 8.
                idx = 2*(3*i+1);
                shape.curveTo(Pts[idx], Pts[idx + 1], Pts[idx + 2], Pts[idx + 3], Pts[idx + 4], Pts[idx + 5]);
            }
            g2d.draw(shape);
        }
    }

    /**
     * Количество общих сегментов (для нескольких секций).
     */
    protected int polyCountsCount() {
        return 1;
    }

    protected int getSectionIndex(int segmIdx) {
        return 0;
    }

    protected void calcCoefSpline() {
        // Computed once: while both arrays exist, later calls return at once, so the coefficients
        // reflect Points as of the first call.
        if ((cx!=null) && (cy!=null)) {
            return;
        }
        int count = Points.length/2;
        // With polyCountsCount returning 1 this is (count-1)/3, the same segment count ActualPaint
        // draws.
        int ns = (count - polyCountsCount())/3;
        cx = new double[4*ns];
        cy = new double[4*ns];
        for (int i = 0; i < ns; i++) {
            // idx3, idx2, idx1 and idx0 are the segment's start, two control points and end (point
            // indices 3i..3i+3 here); the lines below turn that Bernstein form into a cubic in t.
            int idx0 = 2*(3*(i+1) + getSectionIndex(i));
            int idx1 = idx0 - 2;
            int idx2 = idx0 - 4;
            int idx3 = idx0 - 6;
            int k = 4*i;
            cx[k]   = Points[idx0] -     3.0*Points[idx1] + 3.0*Points[idx2] -     Points[idx3];
            cy[k]   = Points[idx0+1] - 3.0*Points[idx1+1] + 3.0*Points[idx2+1] - Points[idx3+1];
            cx[k+1] = 3.0*(Points[idx1] + Points[idx3] - 2.0*Points[idx2]);
            cy[k+1] = 3.0*(Points[idx1+1] + Points[idx3+1] - 2.0*Points[idx2+1]);
            cx[k+2] = 3.0*(Points[idx2] -     Points[idx3]);
            cy[k+2] = 3.0*(Points[idx2+1] -     Points[idx3+1]);
            cx[k+3] = Points[idx3];
            cy[k+3] = Points[idx3+1];
        }
    }

    protected void getSplinePoint(int s, double t, double[] pt) {
        int i = 4*s;
        double t2 = t*t;
        double t3 = t2*t;
        // At t=0 only the constant remains, giving the start point; at t=1 the four coefficients
        // sum to the end point.
        pt[0] = cx[i]*t3 + cx[i+1]*t2 + cx[i+2]*t + cx[i+3];
        pt[1] = cy[i]*t3 + cy[i+1]*t2 + cy[i+2]*t + cy[i+3];
    }

    public double[] calcPoints() {
        calcCoefSpline();
        if (cx==null) {
            return null;
        }
        int count = Points.length/2;
        if (count==0) {
            return null;
        }
        int ns = (count - 1)/3;
        if (ns==0) {
            return null;
        }
        // Segments share endpoints, so each contributes pointsPerSegment-1 samples and only the
        // last adds t=1; with the default 30 and 2 segments, nv = 29*2+1 = 59 points.
        double dt = 1.0/(pointsPerSegment - 1);
        int nv = (pointsPerSegment - 1)*ns + 1;
        double[] pts = new double[2*nv];
        int k = 0;
        double[] pt = new double[2];
        for (int i = 0; i < ns; i++) {
            for (int j = 0; j < pointsPerSegment-1; j++) {
                getSplinePoint(i, dt*j, pt);
                int idx = 2*k;
                pts[idx] = pt[0];
                pts[idx+1] = pt[1];
                k++;
            }
            if (i==(ns-1)) {
                getSplinePoint(i, 1.0, pt);
                int idx = 2*k;
                pts[idx] = pt[0];
                pts[idx+1] = pt[1];
            }
        }
        return pts;
    }

    @Override
    public int shapeType() {
        return 216;
    }
}
