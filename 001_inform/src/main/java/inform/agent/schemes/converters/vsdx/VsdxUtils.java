/*
 * Static helpers for turning VSDX shape data into scheme graphics. They parse numbers, map VSDX
 * line, fill, cap and connection-point codes to the scheme's codes, classify geometry row types,
 * detect rectangles, and build shape transforms. They also lift glue points from nested blocks
 * onto their top block and approximate ellipses with point lists. The helpers share no state:
 * getTransformPropsMM produces the values whose genTransform gives a shape's matrix, and
 * liftGluePoints walks a block tree through addGPOnBlock, composing each level's matrix with its
 * parent's.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.GraphicBlock;
import inform.agent.schemes.GraphicInsert;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.Spline;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.awt.geom.AffineTransform;

public class VsdxUtils {

    public static final int ELLIPSE_POINTS_COUNT = 60;

    /**
     * Null or empty text counts as 0; other non-integer text, such as 1.0, throws
     * NumberFormatException.
     */
    public static int convertInt(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public static double convertDouble(String s) {
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    public static class VsdxShapeStyle {
        public String LinePattern;
        public Color pColor;
        public String lWidth;
        public String LineTransp;
        public String FillPattern;
        public String Transp;
        public Color Color;
        public Color BkColor;
    }

    public static int convertLineStyle(String value) {
        return convertLineStyle(value, false);
    }

    /**
     * noLine overrides the pattern and yields 5, the same code as pattern 0. A null pattern yields
     * 0, as do pattern 1 and any number outside the listed cases. Non-numeric text throws from
     * convertInt.
     */
    public static int convertLineStyle(String value, boolean noLine) {

        if (noLine)
            return 5;

        if (value == null)
            return 0;


        // Several VSDX patterns collapse onto one code, e.g. 3, 10, 17 and 23 all give 2, and the
        // groups starting at 5 and at 6 both give 4.
        switch (convertInt(value)) {

            case 0:
                return 5;

            case 1:
                return 0;

            case 2:
            case 9:
            case 16:
                return 1;

            case 3:
            case 10:
            case 17:
            case 23:
                return 2;

            case 4:
            case 7:
            case 11:
            case 14:
            case 18:
            case 21:
                return 3;

            case 5:
            case 8:
            case 12:
            case 15:
            case 19:
                return 4;

            case 6:
            case 13:
            case 20:
            case 22:
                return 4;

            default:
                return 0;
        }

    }

    public static int convertFillStyle(String value) {
        return convertFillStyle(value, false);
    }

    /**
     * noFill and pattern 0 both give 1, while null, pattern 1 and unlisted numbers give 0.
     * Patterns 25 to 40 map to codes above 10000, and some share one, e.g. 31 and 36 both give
     * 10008.
     */
    public static int convertFillStyle(String value, boolean noFill) {

        if (noFill)
            return 1;

        if (value == null)
            return 0;

        switch (convertInt(value)) {

            case 0:
                return 1;

            case 2:
                return 26;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 31;
            case 6:
                return 7;
            case 7:
                return 6;
            case 8:
                return 10;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 13;
            case 12:
                return 14;
            case 13:
                return 18;
            case 14:
                return 23;
            case 15:
                return 33;
            case 16:
                return 28;
            case 17:
                return 43;
            case 18:
                return 55;
            case 19:
                return 17;
            case 20:
                return 22;
            case 21:
                return 32;
            case 22:
                return 27;
            case 23:
                return 37;
            case 24:
                return 42;

            case 25:
                return 10001;
            case 26:
                return 10011;
            case 27:
                return 10002;
            case 28:
                return 10003;
            case 29:
                return 10013;
            case 30:
                return 10004;
            case 31:
                return 10008;
            case 32:
                return 10005;
            case 33:
                return 10006;
            case 34:
                return 10007;
            case 35:
                return 10019;
            case 36:
                return 10008;
            case 37:
                return 10005;
            case 38:
                return 10006;
            case 39:
                return 10007;
            case 40:
                return 10019;

            default:
                return 0;
        }
    }

    /**
     * Swaps codes 0 and 1 and keeps 2; null and any other number give 0.
     */
    public static int convertLineCap(String value) {

        if (value == null)
            return 0;

        switch (convertInt(value)) {

            case 0:
                return 1;

            case 1:
                return 0;

            case 2:
                return 2;

            default:
                return 0;
        }

    }

    /**
     * Reads the value as a double and truncates it, so 1.7 counts as 1 and gives 2. Code 0 gives
     * 1, code 2 gives 0, and every other number passes through unchanged; null reads as 0 and so
     * gives 1.
     */
    public static int convertContactNumber(String value) {

        int v = (int) convertDouble(value);

        switch (v) {

            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 0;
            default:
                return v;
        }
    }

    /**
     * Row type checks compare exact, case-sensitive names, so a null type is never matched.
     */
    public static boolean isLineRow(String rowType) {
        return "RelLineTo".equals(rowType) || "PolylineTo".equals(rowType) || "LineTo".equals(rowType);
    }

    public static boolean isMoveToRow(String rowType) {
        return "RelMoveTo".equals(rowType) || "MoveTo".equals(rowType);
    }

    public static boolean isRelMoveToRow(String rowType) {
        return "RelMoveTo".equals(rowType);
    }

    public static boolean isRelLineRow(String rowType) {
        return "RelLineTo".equals(rowType);
    }

    /**
     * Relative Bezier, NURBS and relative elliptical arc rows count as splines, while absolute
     * ArcTo and EllipticalArcTo rows are arcs.
     */
    public static boolean isSplineRow(String rowType) {
        return "NURBSTo".equals(rowType) || "RelCubBezTo".equals(rowType) || "RelEllipticalArcTo".equals(rowType) || "RelQuadBezTo".equals(rowType);
    }

    public static boolean isArcRow(String rowType) {
        return "ArcTo".equals(rowType) || "EllipticalArcTo".equals(rowType);
    }

    public static boolean isEllipse(String rowType) {
        return "Ellipse".equals(rowType);
    }

    public static boolean isInfiniteLine(String rowType) {
        return "InfiniteLine".equals(rowType);
    }

    /**
     * Needs exactly five points, of which only the first four are read. It compares the diagonals
     * 0-2 and 1-3, then checks sides 0-1 and 0-3 against size with a relative tolerance of 0.001.
     * For example, a 3 by 4 outline has both squared diagonals equal to 25, so it passes the first
     * test.
     */
    public static boolean isRect(BaseGraphic.RealPoints points, BaseGraphic.RealPoint size) {
        boolean result = false;

        if (points == null || size == null || points.size() != 5)
            return result;

        double SizeTolerance = 0.001;

        double dx1 = ((BaseGraphic.RealPoint) points.get(0)).X - ((BaseGraphic.RealPoint) points.get(2)).X;
        double dy1 = ((BaseGraphic.RealPoint) points.get(0)).Y - ((BaseGraphic.RealPoint) points.get(2)).Y;
        double dx2 = ((BaseGraphic.RealPoint) points.get(1)).X - ((BaseGraphic.RealPoint) points.get(3)).X;
        double dy2 = ((BaseGraphic.RealPoint) points.get(1)).Y - ((BaseGraphic.RealPoint) points.get(3)).Y;

        double d1 = dx1 * dx1 + dy1 * dy1;
        double d2 = dx2 * dx2 + dy2 * dy2;
        // The diagonal test compares squared lengths: d1 and d2 must differ by less than the
        // square of 0.001 times d1.
        double s = SizeTolerance * d1;

        result = Math.abs(d1 - d2) < s * s;

        if (result) {

            dx1 = ((BaseGraphic.RealPoint) points.get(0)).X - ((BaseGraphic.RealPoint) points.get(1)).X;
            dy1 = ((BaseGraphic.RealPoint) points.get(0)).Y - ((BaseGraphic.RealPoint) points.get(1)).Y;
            dx2 = ((BaseGraphic.RealPoint) points.get(0)).X - ((BaseGraphic.RealPoint) points.get(3)).X;
            dy2 = ((BaseGraphic.RealPoint) points.get(0)).Y - ((BaseGraphic.RealPoint) points.get(3)).Y;

            double calcSizeX = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            double calcSizeY = Math.sqrt(dx2 * dx2 + dy2 * dy2);

            // Either pairing is accepted, so a 3 by 4 outline matches size 3,4 or 4,3; a zero size
            // component makes its tolerance 0, so its test fails.
            result = (Math.abs(calcSizeX - size.X) < SizeTolerance * size.X && Math.abs(calcSizeY - size.Y) < SizeTolerance * size.Y)
                    || (Math.abs(calcSizeY - size.X) < SizeTolerance * size.X && Math.abs(calcSizeX - size.Y) < SizeTolerance * size.Y);

        }

        return result;
    }

    public static class VsdxTransformProps {
        public double OrgX;
        public double OrgY;
        public double CenterX;
        public double CenterY;
        public double ScaleX;
        public double ScaleY;
        public double Angle;

        /**
         * Each call appends to the matrix, so points are mapped in reverse order: shifted by
         * Center, scaled for flips, rotated by Angle degrees, then moved to Org. A false flag
         * skips its step, and so do neutral values.
         */
        public AffineTransform genTransform(boolean calcOrg, boolean calcAngle, boolean calcScale, boolean calcCenter) {

            AffineTransform Transform = new AffineTransform();

            double gradToRad = 0.017453292519943295; //M_PI / 180.

            // сместим к начальной точке
            if (calcOrg && (OrgX != 0d || OrgY != 0d))
                Transform.translate(OrgX, OrgY);

            // повернем вокруг центра трансформации
            if (calcAngle && Angle != 0d)
                Transform.rotate(Angle * gradToRad);

            // изменим масштаб трансформации
            if (calcScale && (ScaleX != 1d || ScaleY != 1d))
                Transform.scale(ScaleX, ScaleY);

            // сдвинем к центру с учетом наклоннной плоскости
            if (calcCenter && (CenterX != 0d || CenterY != 0d))
                Transform.translate(CenterX, CenterY);

            return Transform;
        }
    }

    /**
     * Works in millimetres with Y pointing the other way. Org is the pin with Y negated, moved by
     * half the parent size when a parent is given. Center is (-locPin.X, locPin.Y) plus half the
     * shape size with Y negated. E.g. pin (10, 20) in a 100 by 50 parent gives Org (-40, 5), and
     * local pin (5, 3) in a 10 by 6 shape gives Center (0, 0).
     */
    public static VsdxTransformProps getTransformPropsMM(VsdxShape shape, BaseGraphic.RealPoint sizeMM, BaseGraphic.RealPoint parentSizeMM) {

        VsdxTransformProps props = new VsdxTransformProps();
        BaseGraphic.RealPoint pin = shape.getPinMM();
        BaseGraphic.RealPoint locPin = shape.getLocPinMM();

        props.OrgX = pin.X;
        props.OrgY = -pin.Y;

        if (parentSizeMM != null) {
            props.OrgX += -0.5 * parentSizeMM.X;
            props.OrgY += 0.5 * parentSizeMM.Y;
        }

        props.CenterX = -locPin.X;
        props.CenterY = locPin.Y;

        if (sizeMM != null) {
            props.CenterX += 0.5 * sizeMM.X;
            props.CenterY += -0.5 * sizeMM.Y;
        }

        // A flip becomes a scale of -1 on that axis.
        props.ScaleX = shape.isFlipX() ? -1. : 1.;
        props.ScaleY = shape.isFlipY() ? -1. : 1.;
        props.Angle = VsdxReader.convertAngle(shape.getAngle());

        return props;
    }

    /**
     * Recursively copies the glue points of every descendant of currBlock onto topBlock in
     * topBlock's coordinates. TM is the matrix accumulated at the parent level, and the top
     * block's own matrix is replaced by identity so that points stay relative to it.
     */
    private static void addGPOnBlock(GraphicBlock topBlock, GraphicBlock currBlock, AffineTransform TM) {

        assert currBlock != null && topBlock != null && TM != null;

        final AffineTransform lTM = SchemeEngine.GenTransform(currBlock);

        if (currBlock.equals(topBlock))
            lTM.setToIdentity();
        else
            lTM.concatenate(TM);

        final int cnt = currBlock.Objects == null ? 0 : currBlock.Objects.size();
        for (int i = 0; i < cnt; i++) {

            final BaseGraphic child = currBlock.Objects.get(i);
            assert child != null;

            // The point matrix is the child's own transform followed by the accumulated block
            // matrix; lTM, not lTM1, is passed down because a nested block adds its own transform
            // at the next level.
            final AffineTransform lTM1 = SchemeEngine.GenTransform(child);
            lTM1.concatenate(lTM);

            double[] lPt = new double[2];
            final int cntj = child.GluePoints == null ? 0 : child.GluePoints.size();

            for (int j = 0; j < cntj; j++) {

                BaseGraphic.GluePoint point = child.GluePoints.get(j);
                assert point != null;

                lPt[0] = point.ptX;
                lPt[1] = point.ptY;
                lPt = SchemeEngine.MulPointsTM(lTM1, lPt);
                // The code takes the last entry of topBlock's list as the point just added and
                // copies the source point's contact number and flags onto it.
                topBlock.addGluePoint(lPt[0], lPt[1]);

                int gluePointsCount = topBlock.GluePoints == null ? 0 : topBlock.GluePoints.size();
                if (gluePointsCount > 0) {
                    BaseGraphic.GluePoint topBlockPoint = topBlock.GluePoints.get(gluePointsCount - 1);
                    BaseGraphic.GluePoint currBlockPoint = child.GluePoints.get(j);

                    topBlockPoint.contactNumber = currBlockPoint.contactNumber;
                    topBlockPoint.flags = currBlockPoint.flags;
                }
            }

            if (child instanceof GraphicBlock)
                addGPOnBlock(topBlock, (GraphicBlock) child, lTM);
        }
    }

    /**
     * Does nothing for a null or empty block. A non-insert block whose single child is exactly a
     * Polyline or Spline with glue points is left as is. Every other block gets all descendants'
     * glue points appended through addGPOnBlock, starting from an identity matrix.
     */
    static public void liftGluePoints(GraphicBlock block) {

        if (block == null || block.Objects == null || block.Objects.isEmpty())
            return;

        boolean isUnGroup = false;
        if (!(block instanceof GraphicInsert) && block.Objects.size() == 1) {

            BaseGraphic child0 = block.Objects.get(0);
            if (child0 != null && child0.GluePoints != null && child0.GluePoints.size() > 0 &&
                    (child0.getClass().equals(Polyline.class) || child0.getClass().equals(Spline.class)))
                isUnGroup = true;
        }

        if (!isUnGroup) {
            final AffineTransform tm = SchemeEngine.GenTransform(block);
            // set transformMatrix to unity
            tm.setToIdentity();
            // поднимем опорные точки на блок
            addGPOnBlock(block, block, tm);
        }
    }

    /**
     * Returns slices points around the origin, in order of increasing angle from 0, for an ellipse
     * inscribed in a sidesX by sidesY box; a non-positive slices becomes 10.
     */
    static public BaseGraphic.RealPoints sidesToEllipse(double sidesX, double sidesY, int slices) {

        if (slices <= 0)
            slices = 10;

        final BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        final double sliceAngle = 2 * Math.PI / slices;

        // Полустороны описанного прямоугольника
        sidesX = Math.abs(sidesX / 2);
        sidesY = Math.abs(sidesY / 2);

        // Максимальная ось эллипса
        double Axe = sidesX >= sidesY ? sidesX : sidesY;

        // E.g. sides 4 by 2 with 4 slices give half sides 2 and 1, Axe 2 and lDy 0.5, producing
        // about (2,0), (0,1), (-2,0), (0,-1).
        if (sidesX > BaseGraphic.FloatTolerance && sidesY > BaseGraphic.FloatTolerance) {

            double lDx, lDy;
            if (sidesX > sidesY) {
                lDy = sidesY / sidesX;
                lDx = 1d;
            } else {
                lDx = sidesX / sidesY;
                lDy = 1d;
            }

            for (int i = 0; i < slices; i++) {

                double x = Axe * Math.cos(sliceAngle * i);
                double y = Axe * Math.sin(sliceAngle * i);
                result.add(new BaseGraphic.RealPoint(x * lDx, y * lDy));
            }

        } else {
            // Вырожденный эллипс: точки вдоль отрезка
            for (int i = 0; i < slices; i++) {

                // When a half side is within FloatTolerance, the points run along the other axis
                // from minus half in equal steps, and the last one is forced to plus half. For
                // example, width 4, height 0 and 4 slices give x = -2, -1, 0, 2. If both half
                // sides are tiny, every point stays at the origin.
                double x = 0, y = 0;
                if (sidesY > BaseGraphic.FloatTolerance) {
                    y = i == (slices - 1) ? sidesY : -sidesY + i * 2 * sidesY / slices;
                } else if (sidesX > BaseGraphic.FloatTolerance) {
                    x = i == (slices - 1) ? sidesX : -sidesX + i * 2 * sidesX / slices;
                }
                result.add(new BaseGraphic.RealPoint(x, y));
            }
        }

        return result;
    }

}
