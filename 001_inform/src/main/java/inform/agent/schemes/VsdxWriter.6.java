package inform.agent.schemes;

import java.awt.Color;

public class VsdxWriter {

private final Scheme _scheme;
private double _schemeScale = 1.0;
private int _fillGradientDir = 0;
private double _fillGradientAngle = 0.0;
private boolean _useMasterPart = false;
private boolean _usePageMasterDefMode = false;
PhxGraphicInsert _curInsert = null;
GraphicBlock _primBlock = null;
private String _pinXStrDef = "";
private String _pinYStrDef = "";

// Bounding box sizes of a point list given as x,y pairs
private class Sides {
    double SideX,SideY;
    public Sides (double[] Points) {
        if (Points == null) {
            SideX = 0.0; SideY = 0.0;
            return;
        } // end if
        int count = Points.length/2;
        if (count < 2) {
            SideX = 0.0; SideY = 0.0;
            return;
        } // end if
        double xmin,ymin,xmax,ymax;
        xmin = Points[0]; ymin = Points[1];
        xmax = Points[0]; ymax = Points[1];
        for (int i = 0; i < count; i++) {
            if (xmin>Points[2*i]) xmin = Points[2*i];
            if (xmax<Points[2*i]) xmax = Points[2*i];
            if (ymin>Points[2*i+1]) ymin = Points[2*i+1];
            if (ymax<Points[2*i+1]) ymax = Points[2*i+1];
        } // end for
        SideX = xmax - xmin; SideY = ymin - ymax;
    } // Sides
} // Sides

// String templates
private String getAttribResAttribTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("%s%s");
    template.append("<Cell V=\"0.01388888888888889\" N=\"LeftMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0.01388888888888889\" N=\"RightMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0\" N=\"TopMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0\" N=\"BottomMargin\" U=\"PT\"/>");
    template.append("<Section N=\"Character\">");
    template.append("%s");
    template.append("</Section>");
    template.append("<Section N=\"Paragraph\">");
    template.append("%s");
    template.append("</Section>");
    template.append("<Text>%s</Text>");
    return template.toString();
} // getAttribResAttribTemplate

private String getGPTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Row IX=\"%d\">");
    template.append("<Cell V=\"%s\" N=\"X\"%s/>");
    template.append("<Cell V=\"%s\" N=\"Y\"%s/>");
    template.append("<Cell V=\"0\" N=\"Type\"/>");
    template.append("</Row>");
    return template.toString();
} // getGPTemplate

private String getMasterTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Master MasterType=\"2\" PatternFlags=\"0\" BaseID=\"%s\" UniqueID=\"%s\" ");
    template.append("Name=\"%s\" NameU=\"%s\" ID=\"%d\" MatchByName=\"0\" AlignName=\"2\">");
    template.append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">");
    template.append("       <Cell V=\"2\" N=\"PageWidth\"/>");
    template.append("       <Cell V=\"1\" N=\"PageHeight\"/>");
    template.append("       <Cell V=\"1\" N=\"PageScale\"/>");
    template.append("       <Cell V=\"1\" N=\"DrawingScale\"/>");
    template.append("       <Section N=\"Layer\">");
    template.append("           <Row IX=\"0\">");
    template.append("               <Cell V=\"Косметический слой\" N=\"Name\"/>");
    template.append("               <Cell V=\"255\" N=\"Color\"/>");
    template.append("               <Cell V=\"0\" N=\"Status\"/>");
    template.append("               <Cell V=\"1\" N=\"Visible\"/>");
    template.append("               <Cell V=\"1\" N=\"Print\"/>");
    template.append("               <Cell V=\"0\" N=\"Active\"/>");
    template.append("               <Cell V=\"0\" N=\"Lock\"/>");
    template.append("               <Cell V=\"1\" N=\"Snap\"/>");
    template.append("               <Cell V=\"1\" N=\"Glue\"/>");
    template.append("               <Cell V=\"Косметический слой\" N=\"NameUniv\"/>");
    template.append("               <Cell V=\"0\" N=\"ColorTrans\"/>");
    template.append("           </Row>");
    template.append("       </Section>");
    template.append("   </PageSheet>");
    template.append("   <Rel r:id=\"rId%d\"/>");
    template.append("</Master>");
    return template.toString();
} // getMasterTemplate

private String getEllipseGeomTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Section N=\"Geometry\" IX=\"0\">");
    template.append("   <Row T=\"Ellipse\" IX=\"1\">");
    template.append("       <Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>");
    template.append("       <Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>");
    template.append("       <Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>");
    template.append("       <Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>");
    template.append("       <Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>");
    template.append("       <Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>");
    template.append("   </Row>");
    template.append("</Section>");
    return template.toString();
} // getEllipseGeomTemplate

private String getMargnsTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Cell V=\"0\" N=\"LeftMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0\" N=\"RightMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0\" N=\"TopMargin\" U=\"PT\"/>");
    template.append("<Cell V=\"0\" N=\"BottomMargin\" U=\"PT\"/>");
    return template.toString();
} // getMargnsTemplate

private String getPagesLayerTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Row IX=\"%d\">");
    template.append("   <Cell V=\"%s\" N=\"Name\"/>");
    template.append("   <Cell V=\"255\" N=\"Color\"/>");
    template.append("   <Cell V=\"0\" N=\"Status\"/>");
    template.append("   <Cell V=\"%d\" N=\"Visible\"/>");
    template.append("   <Cell V=\"1\" N=\"Print\"/>");
    template.append("   <Cell V=\"%d\" N=\"Lock\"/>");
    template.append("   <Cell V=\"1\" N=\"Snap\"/>");
    template.append("   <Cell V=\"1\" N=\"Glue\"/>");
    template.append("   <Cell V=\"%s\" N=\"NameUniv\"/>");
    template.append("   <Cell V=\"0\" N=\"ColorTrans\"/>");
    template.append("</Row>");
    return template.toString();
} // getPagesLayerTemplate

private String getPageHeaderTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Page ID=\"%d\" Name=\"%s\" ViewScale=\"-1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\">");
    template.append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">");
    template.append("       <Cell N=\"PageWidth\" V=\"%s\"/>");
    template.append("       <Cell N=\"PageHeight\" V=\"%s\"/>");
    template.append("       %s");
    template.append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>");
    template.append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>");
    template.append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>");
    template.append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\" U=\"MM\"/>");
    template.append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>");
    template.append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>");
    template.append("       <Cell N=\"InhibitSnap\" V=\"0\"/>");
    template.append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>");
    template.append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>");
    template.append("       <Cell N=\"UIVisibility\" V=\"0\"/>");
    template.append("       <Cell N=\"ShdwType\" V=\"0\"/>");
    template.append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>");
    template.append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>");
    template.append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>");
    template.append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>");
    return template.toString();
} // getPageheaderTemplate()

private String getPageFooterTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("   </PageSheet>");
    template.append("   <Rel r:id=\"rId%d\"/>");
    template.append("</Page>");
    return template.toString();
} // getPageFooterTemplate()

private String getPageXmlRelsTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    template.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
    template.append("%s");
    template.append("</Relationships>");
    return template.toString();
} // getPageXmlRelsTemplate()

private String getPrintSettingsTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>");
    template.append("<Cell V=\"%d\" N=\"PagesX\"/>");
    template.append("<Cell V=\"%d\" N=\"PagesY\"/>");
    template.append("<Cell V=\"1\" N=\"OnPage\"/>");
    template.append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>");
    template.append("<Cell V=\"%d\" N=\"PaperKind\"/>");
    template.append("<Cell V=\"15\" N=\"PaperSource\"/>");
    return template.toString();
} // getPrintSettingsTemplate()

private String getPrintSettingsLiteTemplate () throws Exception {
    StringBuilder template = new StringBuilder();
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>");
    template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>");
    template.append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>");
    template.append("<Cell V=\"%d\" N=\"PaperKind\"/>");
    template.append("<Cell V=\"15\" N=\"PaperSource\"/>");
    return template.toString();
} // getPrintSettingsLiteTemplate()

// Retrieves the brush pattern for the input inform shape (falls back to its layer)
private int getBrushPattern (BaseShape shape) {
    if (shape.BrushPattern == -1) {
        if (_useMasterPart && _primBlock != null) {
            SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
            if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);
            return ((PhxLayer)(xObj.BG)).BrushPattern;
        } else
        if (_usePageMasterDefMode && _curInsert != null) {
            return ((PhxLayer)(_scheme.layerById(_curInsert.LayerID).BG)).BrushPattern;
        } else
        return ((PhxLayer)(_scheme.layerById(shape.LayerID).BG)).BrushPattern;
    } else
    return shape.BrushPattern;
} // getBrushPattern()

// Retrieves the pen pattern for the input inform shape (falls back to its layer)
private int getPenPattern (BaseShape shape) {
    if (shape.PenPattern == -1) {
        if (_useMasterPart && _primBlock != null) {
            SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
            if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);
            return ((PhxLayer)(xObj.BG)).PenPattern;
            } else
            if (_usePageMasterDefMode && _curInsert != null) {
                return ((PhxLayer)(_scheme.layerById(_curInsert.LayerID).BG)).PenPattern;
            } else
        return ((PhxLayer)(_scheme.layerById(shape.LayerID).BG)).PenPattern;
    } else
    return shape.PenPattern;
} // getPenPattern()

// Converts inform line cap to VSDX line cap
private int convertLineCap (int lineCap) {
    switch (lineCap) {
        case 0:
            return 1;
        case 1:
            return 0;
        case 2:
            return 2;
    } // end switch
    return 1;
} // convertLineCap()

// Styles the VSDX shape according to the input inform shape
private void fillShapeStyle (BaseShape shape, ShapeStyle shapeStyle, int parentId, double parentWidth,
                             double parentHeight, double parentWidthCoeff, double parentHeightCoeff,
                             double orgAngle, double[] pts) throws Exception {
    double xSchemeScale = _schemeScale;
    if (_useMasterPart) xSchemeScale = 1.0;
    PhxLayer xLayer = null;
    if (!_useMasterPart && !_usePageMasterDefMode)
        xLayer = (PhxLayer)(_scheme.layerById(shape.LayerID).BG);
    else
    if (_useMasterPart) {
        SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
        if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);
        xLayer = (PhxLayer)(xObj.BG);
    } else
    xLayer = (PhxLayer)(_scheme.layerById(_curInsert.LayerID).BG);

    Color xPColor = null;
    Color xBkColor = null;
    Color xColor = null;
    Color xFontColor = null;

    if (shape.pColor == null)
        xPColor = xLayer.pColor;
    else
        xPColor = shape.pColor;

    // set fill colors
    int xBrushPattern = getBrushPattern(shape);
    int xNoFill = 0; // do fill by default
    if ((shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon)) ||
       xBrushPattern == 1) { // (poly)lines or brush pattern 1
        if (shape.BrushPattern == -1) {
            xColor = xLayer.bColor;
            xBkColor = xLayer.BkColor;
        } else {
            xColor = shape.bColor;
            xBkColor = shape.BkColor;
        } // end if - else
    } else {
        if (shape.bColor == null && shape.BrushPattern == -1) xColor = xLayer.bColor;
        else xColor = shape.bColor;
        if (shape.BkColor == null && shape.BrushPattern == -1) xBkColor = xLayer.BkColor;
        else xBkColor = shape.BkColor;
    } // end if - else
    if (xColor == null) xColor = Color.WHITE;
    if (xBkColor == null) xBkColor = Color.WHITE;

    // set font color for a paragraph
    xFontColor = Color.BLACK;
    if (shape instanceof Paragraph) {
        xFontColor = ((Paragraph)shape).getFontColor();
        if (xFontColor == null) // may be null
            xFontColor = xLayer.FontColor;
    } // end if

    // check (poly)lines
    if ((shape instanceof Pie && ((Pie)shape).PieType == 0) ||
        (shape instanceof Polyline && !(shape instanceof Polygon) && !(shape instanceof Region)))
        xNoFill = 1; // (no fill)

    int xLinePattern = convertLinePattern(getPenPattern(shape));
    int xLineCap = convertLineCap(shape.LineCap);

    // set VSDX fill pattern
    int xFillPattern = convertFillPattern(xBrushPattern);

    // set VSDX gradient data
    int xFillGradientDir = _fillGradientDir;
    double xFillGradientAngle = _fillGradientAngle;
    int xFillGradientEnabled = 0; // disabled by default
    if (xBrushPattern > 1000) xFillGradientEnabled = 1; // enabled

    // determine gradient color rows and the middle stop position
    Color xColorRowIX0 = null;
    Color xColorRowIX1 = null;
    Color xColorRowIX2 = null;
    String xStopPositionIX1 = null;
    switch (xBrushPattern) {
        case 10011:
        case 10013:
        case 10015:
        case 10017:
            xColorRowIX0 = xBkColor; xColorRowIX1 = xColor; xColorRowIX2 = xBkColor;
            xStopPositionIX1 = "0.5";
            break;
        case 10012:
        case 10014:
        case 10016:
        case 10018:
            xColorRowIX0 = xColor; xColorRowIX1 = xBkColor; xColorRowIX2 = xColor;
            xStopPositionIX1 = "0.5";
            break;
        case 10020:
            xColorRowIX0 = xBkColor; xColorRowIX1 = xColor; xColorRowIX2 = xColor;
            xStopPositionIX1 = "1";
            break;
        default: // the others
            xColorRowIX0 = xColor; xColorRowIX1 = xBkColor; xColorRowIX2 = xBkColor;
            xStopPositionIX1 = "1";
            break;
    }

    // set line width
    double xLineWeight;
    if (shape.lWidth == -1.0)
        xLineWeight = mmToInch(xLayer.lWidth); // in inches
    else
        xLineWeight = mmToInch(shape.lWidth);
    xLineWeight *= xSchemeScale;

    // set transformation data
    double xPropCenterX = shape.TransProps == null? 0.0 : shape.TransProps.CenterX;
    double xPropCenterY = shape.TransProps == null? 0.0 : shape.TransProps.CenterY;
    double xPropScaleX = shape.TransProps == null? 1.0 : shape.TransProps.ScaleX;
    double xPropScaleY = shape.TransProps == null? 1.0 : shape.TransProps.ScaleY;

    // convert the given angle from degrees to radians (negated)
    double xAngle = -SchemeEngine.NormAngle(orgAngle) * Math.PI / 180.0;

    // determine offsets in inches
    double xLocPinXOffset = mmToInch(xPropCenterX) * parentWidthCoeff * Math.abs(xPropScaleX);
    double xLocPinYOffset = mmToInch(xPropCenterY) * parentHeightCoeff * Math.abs(xPropScaleY);

    // determine shape size
    double xWidth = 0, xHeight = 0;
    if (shape instanceof Rectangle) {
        xWidth = ((Rectangle)shape).SideX*Math.abs(xPropScaleX);
        xHeight = ((Rectangle)shape).SideY*Math.abs(xPropScaleY);
    } else {
        Sides sides = new Sides(pts);
        xWidth = sides.SideX;
        xHeight = sides.SideY;
    } // end if - else
    xWidth = Math.abs(mmToInch(xWidth)) * parentWidthCoeff;
    xHeight = Math.abs(mmToInch(xHeight)) * parentHeightCoeff;

    // coordinates of the defined shape's referenced point
    double xLocPinX = xWidth/2.0 - xLocPinXOffset;
    double xLocPinY = xHeight/2.0 + xLocPinYOffset;

    // compute coordinates of the pin point [to the page gauge]
    double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth/2.0;
    double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight/2.0;

    // store offets
    shapeStyle.locPinXOffsetN = xLocPinXOffset;
    shapeStyle.locPinYOffsetN = xLocPinYOffset;

    // reassign the coordinates and styles
    shapeStyle.pinXFStr = "";
    shapeStyle.pinYFStr = "";
    shapeStyle.widthFStr = "";
    shapeStyle.heightFStr = "";
    shapeStyle.locPinXFStr = " F=\"Width*0.5\""; // default values of LocPinX and LocPinY
    shapeStyle.locPinYFStr = " F=\"Height*0.5\"";
    if (Math.abs(xLocPinXOffset) > 1E-12 && xWidth > 1E-5) // values of LocPinX and LocPinY
        shapeStyle.locPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX/xWidth));
    if (Math.abs(xLocPinYOffset) > 1E-12 && xHeight > 1E-5)
        shapeStyle.locPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY/xHeight));
    if (parentId != 0) {
        if (parentWidth > 1E-5) {
            shapeStyle.pinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId,
                                                getTrueFloatValStr(xPinX/parentWidth));
            shapeStyle.widthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId,
                                                 getTrueFloatValStr(xWidth/parentWidth));
        } // end if
        if (parentHeight > 1E-5) {
            shapeStyle.pinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId,
                                                getTrueFloatValStr(xPinY/parentHeight));
            shapeStyle.heightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId,
                                                  getTrueFloatValStr(xHeight/parentHeight));
        } // end if
    } // end if

    // connection point override
    if (getConnPointDef(shape, xPinX, xPinY, xLocPinX, xLocPinY)) {
        shapeStyle.pinXFStr = _pinXStrDef;
        shapeStyle.pinYFStr = _pinYStrDef;
    }

    // store values and strings
    shapeStyle.pinXN = xPinX;
    shapeStyle.pinYN = xPinY;
    shapeStyle.locPinXN = xLocPinX;
    shapeStyle.locPinYN = xLocPinY;
    shapeStyle.widthN = xWidth;
    shapeStyle.heightN = xHeight;
    shapeStyle.pinX = getTrueFloatValStr(xPinX);
    shapeStyle.pinY = getTrueFloatValStr(xPinY);
    shapeStyle.width = getTrueFloatValStr(xWidth);
    shapeStyle.height = getTrueFloatValStr(xHeight);
    shapeStyle.locPinX = getTrueFloatValStr(xLocPinX);
    shapeStyle.locPinY = getTrueFloatValStr(xLocPinY);
    shapeStyle.angle = getTrueFloatValStr(xAngle);
    shapeStyle.color = getColorCode(xColor);
    shapeStyle.bkColor = getColorCode(xBkColor);
    shapeStyle.pColor = getColorCode(xPColor);
    shapeStyle.fontColor = getColorCode(xFontColor);
    shapeStyle.lineWeight = getTrueFloatValStr(xLineWeight);
    shapeStyle.linePattern = String.valueOf(xLinePattern);
    shapeStyle.lineCap = xLineCap;
    shapeStyle.fillPattern = String.valueOf(xFillPattern);
    shapeStyle.fillGradientDir = String.valueOf(xFillGradientDir);
    shapeStyle.fillGradientAngle = getTrueFloatValStr(xFillGradientAngle);
    shapeStyle.fillGradientEnabled = String.valueOf(xFillGradientEnabled);
    shapeStyle.colorRowIX0 = getColorCode(xColorRowIX0);
    shapeStyle.colorRowIX1 = getColorCode(xColorRowIX1);
    shapeStyle.stopPositionIX1 = xStopPositionIX1;
    shapeStyle.colorRowIX2 = getColorCode(xColorRowIX2);
    shapeStyle.noFill = String.valueOf(xNoFill);
} // fillShapeStyle()

} // class VsdxWriter
