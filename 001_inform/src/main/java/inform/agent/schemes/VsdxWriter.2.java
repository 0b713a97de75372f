package inform.agent.schemes;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public class VsdxWriter {

    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 5;
    private int _pageMasterDefID = 0;
    PhxGraphicInsert _curInsert = null;

    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();


    private String getGluePointsContent(BaseGraphic shape, double pinX, double pinY, double locPinX, double locPinY) throws Exception {
        StringBuilder result = new StringBuilder();

        if (shape.ParentGB != null && shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer)) {
            return result.toString();
        }

        if (shape.GluePoints == null) {
            return result.toString();
        }
        int count = shape.GluePoints.size();
        if (count == 0) {
            return result.toString();
        }

        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);
        double[] gpss = new double[2];

        result.append(String.format("<Section N=\"Connection\">"));
        for (int i = 0; i < count; i++){
            BaseGraphic.GluePoint xGP = shape.GluePoints.get(i);
            if (xGP == null) continue;
            gpss[0] = xGP.ptX;
            gpss[1] = xGP.ptY;
            double[] gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);

            double x = mmToInch(gpts[0]) + locPinX - pinX;
            double y = -mmToInch(gpts[1]) + locPinY - pinY;
            String xXFStr = "";
            String xYFStr = "";
            if (locPinX > BaseGraphic.FloatTolerance && locPinY > BaseGraphic.FloatTolerance) {
                xXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(x / (locPinX + locPinX)));
                xYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(y / (locPinY + locPinY)));
            }
            result.append(String.format(getGPTemplate(), i, getTrueFloatValStr(x), xXFStr, getTrueFloatValStr(y), xYFStr));
        }
        result.append(String.format("</Section>"));

        return result.toString();
    }

    private void writeAsPolygon(BaseShape shape, double[] pts, int[] counts, int parentId, double parentWidth, double parentHeight,
                                double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/, double orgAngle)
            throws Exception {
        int xLayerIndex = getLayerIndex(shape);

        ShapeStyle xShapeStyle = new ShapeStyle();
        fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, orgAngle, pts);

        boolean xIsLine = false;
        if (shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon)) {
            xIsLine = true;
        }

        if (_curInsert != null && _usePageMasterDefMode) {
            _pageMasterDef.append(
                    String.format(
                            getShapeMasterShapeBaseTemplate(),
                            _shapeCount, _pageMasterDefID,
                            xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                            xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                            xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                            xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                            xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern
                    )
            );

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    _pageMasterDef.append(String.format(getShapeLineGradientPartTemplate(),
                            xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                            xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
                else {
                    _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(),
                            xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                            xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }

            _pageMasterDef.append("</Shape>");

            return;
        }

        String xCustomTagsContent = "";
        if (xIsLine) {
            xCustomTagsContent = getArrowsContent((Polyline) shape);
        }
        xCustomTagsContent = xCustomTagsContent + getGluePointsContent(shape, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);


        StringBuilder xCurrentPart = null;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        }
        else {
            xCurrentPart = _visioPagesPage1Part;
        }
        xCurrentPart.append(
                String.format(
                        getShapePageShapeBaseTemplate(),
                        _shapeCount,
                        xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                        xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                        xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                        xShapeStyle.angle, xLayerIndex,
                        xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                        xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern
                )
        );


        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            if (xIsLine) {
                xCurrentPart.append(String.format(getShapeLineGradientPartTemplate(),
                        xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                        xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }
            else {
                xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
                        xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                        xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }
        }

        xCurrentPart.append(xCustomTagsContent);

        int pCount = pts != null ? pts.length / 2 : 0;
        if (pCount < 2) {
            return;
        }

        double x, y;
        double mx=0, my=0;
        double xWidth = xShapeStyle.widthN;
        double xHeight = xShapeStyle.heightN;
        int sectCount = counts != null ? counts.length : 1;
        int vCount = pCount;
        int counter = 0;
        int idx=0;



        for (int i = 0; i < sectCount; i++) {
            if (sectCount > 1) {
                vCount = counter + counts[i] <= pCount ? counts[i] : pCount - counter;
            }

            xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), i, xShapeStyle.noFill));
            for (int j=0; j<=vCount; j++) {
                if (j==vCount && xShapeStyle.noFill.equalsIgnoreCase("1")) continue;

                idx = 2*(counter+j);

                // the extra last row closes the section back to its first point
                if (j == vCount) {
                    x = -xShapeStyle.pinXN  + xWidth / 2f - xShapeStyle.locPinXOffsetN + mmToInch(mx) * parentWidthCoeff + parentWidth / 2f;
                    y = -xShapeStyle.pinYN +  xHeight / 2f + xShapeStyle.locPinYOffsetN + mmToInch(my) * parentHeightCoeff + parentHeight / 2f;
                }
                else {
                    x = -xShapeStyle.pinXN + xWidth / 2f - xShapeStyle.locPinXOffsetN + mmToInch(pts[idx]) * parentWidthCoeff + parentWidth / 2f;
                    y = -xShapeStyle.pinYN + xHeight / 2f + xShapeStyle.locPinYOffsetN + mmToInch(pts[idx + 1]) * parentHeightCoeff + parentHeight / 2f;
                }

                if (j == 0) {
                    mx = pts[2 * counter];
                    my = pts[2 * counter + 1];
                    xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", j+1));
                } else {
                    xCurrentPart.append(String.format("<Row T=\"RelLineTo\" IX=\"%d\">", j+1));
                }

                if (xWidth > 0.00001) x = x / xWidth;
                if (xHeight > 0.00001) y = y / xHeight;

                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", getTrueFloatValStr(x)))
                        .append(String.format("<Cell N=\"Y\" V=\"%s\"/>", getTrueFloatValStr(y)))
                        .append("</Row>");
            }
            xCurrentPart.append("</Section>");
            counter += vCount;
        }

        xCurrentPart.append("</Shape>");
    }

    private void writePolygon(Polygon polygon, int parentId, double parentWidth, double parentHeight,
                              double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)   throws Exception {
        double[] points = polygon.Points;
        double angle = polygon.TransProps == null ? 0 : polygon.TransProps.Angle;
        if (angle != 0) {
            polygon.TransProps.Angle = 0;
        }

        AffineTransform xMatrix = SchemeEngine.GenTransform(polygon);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        writeAsPolygon(
                polygon, pts, polygon.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
        );
        if (angle != 0) {
            polygon.TransProps.Angle = angle;
        }
    }

    private void writeRegion(Region region, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)  throws Exception {
        if (region.Points == null || region.Points.length <= 2)
            return;

        int sectCount = region.Counts != null ? region.Counts.length : 1;
        int point_count = 0;
        List<double[]> pa = new ArrayList<double[]>();
        for (int i = 0; i < sectCount; i++) {
            double[] buff = region.calcPoints(i);
            int count = buff != null ? buff.length / 2 : 0;
            if (count >= 2) {
                point_count += buff.length;
                pa.add(buff);
            }
        }
        if (point_count == 0) return;

        double[] points = new double[point_count];
        int idx = 0;
        for (double[] next : pa) {
            System.arraycopy(next, 0, points, idx, next.length);
            idx += next.length;
        }

        double angle = region.TransProps == null ? 0 : region.TransProps.Angle;
        if (angle != 0) {
            region.TransProps.Angle = 0;
        }

        AffineTransform xMatrix = SchemeEngine.GenTransform(region);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        writeAsPolygon(
                region, pts, region.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
        );
        if (angle != 0) {
            region.TransProps.Angle = angle;
        }
    }

    private void writeSpline(Spline spline, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)  throws Exception   {
        double[] points = spline.calcPoints();
        int count = points != null ? points.length / 2 : 0;
        if (count < 2) return;

        double angle = spline.TransProps == null ? 0 : spline.TransProps.Angle;
        if (angle != 0) {
            spline.TransProps.Angle = 0;
        }
        AffineTransform xMatrix = SchemeEngine.GenTransform(spline);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        this.writeAsPolygon(
                spline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
        );
        if (angle != 0) {
            spline.TransProps.Angle = angle;
        }
    }

    private void writePolyline(Polyline polyline, int parentId, double parentWidth, double parentHeight,
                               double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)  throws Exception   {
        double[] points = polyline.Points;
        double angle = polyline.TransProps == null ? 0 : polyline.TransProps.Angle;
        if (angle != 0) {
            polyline.TransProps.Angle = 0;
        }

        AffineTransform xMatrix = SchemeEngine.GenTransform(polyline);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        this.writeAsPolygon(
                polyline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
        );
        if (angle != 0) {
            polyline.TransProps.Angle = angle;
        }
    }

    private void writePie(Pie pie, int parentId, double parentWidth, double parentHeight,
                          double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)   throws Exception   {
        byte pieType = pie.PieType;
        double sideX = Math.abs(pie.SideX);
        double sideY = Math.abs(pie.SideY);
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, pie.Slices + 1, pieType, -pie.EndAngle, -pie.StartAngle);


        double angle = pie.TransProps == null ? 0 : pie.TransProps.Angle;
        if (angle != 0) {
            pie.TransProps.Angle = 0;
        }
        AffineTransform xMatrix = SchemeEngine.GenTransform(pie);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        this.writeAsPolygon(
                pie, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
        );
        if (angle != 0) {
            pie.TransProps.Angle = angle;
        }
    }

    private boolean isNeedWriteEllipseAsPolygon(Ellipse ellipse) {
        double skewX = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewX;
        double skewY = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewY;
        double scaleX = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleX;
        double scaleY = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleY;
        double cx = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterX;
        double cy = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterY;
        return scaleX != 1 || scaleY != 1 || skewX != 0 || skewY != 0 || cx != 0 || cy != 0;
    }

    private void writeEllipse(Ellipse ellipse, int parentId, double parentWidth, double parentHeight,
                              double parentWidthCoeff /*relation*/, double parentHeightCoeff /*relation*/)   throws Exception {
        double[] points = SchemeEngine.SidesToEllipse(ellipse.SideX, ellipse.SideY, ellipse.Slices);

        double angle = ellipse.TransProps == null ? 0 : ellipse.TransProps.Angle;
        if (angle != 0) {
            ellipse.TransProps.Angle = 0;
        }

        AffineTransform xMatrix = SchemeEngine.GenTransform(ellipse);
        double[] pts = SchemeEngine.MulPointsTM(xMatrix, points);
        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        if (isNeedWriteEllipseAsPolygon(ellipse)) {
            writeAsPolygon(
                    ellipse, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle
            );
            if (angle != 0) {
                ellipse.TransProps.Angle = angle;
            }
            return;
        }

        int xLayerIndex = getLayerIndex(ellipse);

        ShapeStyle xShapeStyle = new ShapeStyle();
        fillShapeStyle(ellipse, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        if (_curInsert != null && _usePageMasterDefMode) {
            _pageMasterDef.append(
                    String.format(
                            getShapeMasterShapeBaseTemplate(),
                            _shapeCount, _pageMasterDefID,
                            xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                            xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                            xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                            xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                            xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern
                    )
            );

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(),
                        xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                        xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }

            _pageMasterDef.append(String.format(getEllipseGeomTemplate(),
                    xShapeStyle.locPinX, xShapeStyle.locPinY,
                    xShapeStyle.width, xShapeStyle.locPinY,
                    xShapeStyle.locPinX, xShapeStyle.height));

            _pageMasterDef.append("</Shape>");
            if (angle != 0) {
                ellipse.TransProps.Angle = angle;
            }

            return;
        }

        String xCustomTagsContent = getGluePointsContent(ellipse, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);


        StringBuilder xCurrentPart = null;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        }
        else {
            xCurrentPart = _visioPagesPage1Part;
        }
        xCurrentPart.append(
                String.format(
                        getShapePageShapeBaseTemplate(),
                        _shapeCount,
                        xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                        xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                        xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                        xShapeStyle.angle, xLayerIndex,
                        xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                        xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern
                )
        );

        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
                    xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                    xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
        }

        xCurrentPart.append(xCustomTagsContent);

        xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill));
        xCurrentPart.append("<Row T=\"Ellipse\" IX=\"1\">")
                .append(String.format("<Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>", xShapeStyle.width))
                .append(String.format("<Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>", xShapeStyle.height))
                .append("</Row>")
                .append("</Section>")
                .append("</Shape>");

        if (angle != 0) {
            ellipse.TransProps.Angle = angle;
        }
    }

}
