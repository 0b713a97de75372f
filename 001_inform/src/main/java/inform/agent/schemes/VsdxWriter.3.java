package inform.agent.schemes;
import inform.agent.web.utils.HtmlUtils;
import java.util.ArrayList;

public class VsdxWriter
{
    //-------------------
    //fields
    private double _schemeScale = 1.0;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 5;
    private int _pageMasterDefID = 0;

    PhxGraphicInsert _curInsert = null;

    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();

    private String getShapeMasterShapeFontTemplate()
    {
        StringBuilder result = new StringBuilder();
        result
        .append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">")
        .append("  <Cell V=\"%s\" N=\"PinX\"/>")
        .append("  <Cell V=\"%s\" N=\"PinY\"/>")
        .append("  <Cell N=\"Width\" V=\"%s\"%s/>")
        .append("  <Cell N=\"Height\" V=\"%s\"%s/>")
        .append("  <Cell N=\"LocPinX\" V=\"%s\"%s/>")
        .append("  <Cell N=\"LocPinY\" V=\"%s\"%s/>")
        .append("  <Section N=\"Character\">")
        .append("    <Row IX=\"0\">")
        .append("      <Cell V=\"%s\" N=\"Size\"/>")
        .append("    </Row>")
        .append("  </Section>")
        .append("</Shape>");
        return result.toString();
    }

    private static byte getVisioHAlign(byte align)
    {
        switch (align)
        {
            case 0: return 0;
            case 1: return 2;//right
            case 2: return 1;//center
            default:
                return 0;
        }
    }

    private static String repairFontName(String fontName)
    {
        String result = fontName.trim().replaceAll(" Cyr", "");
        if (result.length() == 0 || result.equalsIgnoreCase("txt")) result = "Arial";
        return result;
    }

    private String getAttribContent(GraphicBlock block, double width, double height) throws Exception
    {
        if(block == null) return "";
        double xSchemeScale = _useMasterPart ? 1.0 : _schemeScale ;
        
        String xTextTransform = "";
        boolean xIsText = false;
        double xTxtWidth = 0.0;
        double xTxtHeight = 0.0;
        double xTxtLocPinX = 0.0;
        double xTxtLocPinY = 0.0;
        double xTxtPinX = 0.0;
        double xTxtPinY = 0.0;
        double xTxtAngle = 0.0;
        double xLocPinXOffset = 0.0;
        double xLocPinYOffset = 0.0;
        StringBuilder xChrBuilder = new StringBuilder();
        StringBuilder xParBuilder = new StringBuilder();
        StringBuilder xTextBuilder = new StringBuilder();

        ArrayList<BaseGraphic> Attributes = null;
        if(block == _curInsert) Attributes = ((PhxGraphicInsert)block).Attributes;
        else
        {
            if(block.Objects == null || block.Objects.isEmpty()) return "";
            Attributes = new ArrayList<>();
            for(int i = 0, count = block.Objects.size(); i < count; i++)
            {
                BaseGraphic bg = block.Objects.get(i);
                if(bg == null || !(bg instanceof AttributeDef))continue;

                Attributes.add(bg);
            }
        }


        if(Attributes == null || Attributes.isEmpty()) return "";
        String xTxtAngleStr = "";
        int index = 0;
        boolean xIsFound = false;
        boolean xIsInscribe = false;
        for(int i = 0, attrCount = Attributes.size(); i < attrCount; i++)
        {
            Attribute attr = (Attribute)(Attributes.get(i));
            if(attr.invisible() || attr.getText().isEmpty()) continue;
            RectTextLine line = (RectTextLine)attr.Lines.get(0);
            if (line.FontName.equalsIgnoreCase("symbol")) continue;

            if(attr.Inscribe)
            {
                xIsInscribe = attr.Inscribe;
                break;
            }
        }

        for(int i = 0, attrCount = Attributes.size(); i < attrCount; i++)
        {
            Attribute attr = (Attribute)(Attributes.get(i));
            if(attr.invisible() || attr.getText().isEmpty()) continue;
            RectTextLine line = (RectTextLine)attr.Lines.get(0);
            if (line.FontName.equalsIgnoreCase("symbol")) continue;

            // without inscribed attributes only the first one is taken, otherwise only inscribed ones
            if(!((!xIsInscribe && !xIsFound) || attr.Inscribe)) continue;
            if(!attr.Inscribe) xIsFound = true;
            xIsText = true;

            xTxtAngle = -( SchemeEngine.NormAngle(attr.TransProps == null ? 0.0 : attr.TransProps.Angle)*Math.PI)/180;

            double xBuff = mmToInch((attr.SideX + 2));
            if(xBuff > xTxtWidth) xTxtWidth = xBuff;
            xTxtHeight += mmToInch(attr.SideY);


            if(xIsFound)
            {
                xLocPinXOffset = -mmToInch(attr.TransProps == null ? 0.0 : attr.TransProps.CenterX);
                xLocPinYOffset = mmToInch(attr.TransProps == null ? 0.0 : attr.TransProps.CenterY);
                xTxtPinX = mmToInch(attr.OrgX) + width/2;
                xTxtPinY = mmToInch(-attr.OrgY) + height/2;

                xTxtLocPinX = xTxtWidth/2 + xLocPinXOffset;
                xTxtLocPinY = xTxtHeight/2 + xLocPinYOffset;
            }


            String xFontName = repairFontName(line.FontName);
            String xFontColor = getColorCode(attr.getFontColor());
            String xFontSize = getTrueFloatValStr(mmToInch(attr.lfHeight < 1e-12 ? (2.0*line.SideY/3)/(attr.Lines.size()) : attr.lfHeight)*xSchemeScale);

            int xBuffInt = 0;
            if( (line.FontStyle & 1) != 0 ) xBuffInt = xBuffInt | 1;
            if( (line.FontStyle & 2) != 0 ) xBuffInt = xBuffInt | 2;
            if( (line.FontStyle & 4) != 0 ) xBuffInt = xBuffInt | 4;
            String xFontStyle = String.valueOf(xBuffInt);
            String xFontStrikethru = "0";
            if( (line.FontStyle & 8) != 0 ) xFontStrikethru = "1";
            String xFontScale = getTrueFloatValStr(attr.WidthScale);

            xChrBuilder.append( String.format(getAttribChrSectnTemplate(), 0,
                  xFontName, xFontColor, xFontStyle, xFontSize, xFontStrikethru, xFontScale ));


            xParBuilder.append( String.format("<Row IX=\"%d\"><Cell V=\"-1.2\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row>", index, getVisioHAlign(attr.Align)) );


            String xText = "";
            if(attr.Lines.size() > 1)
            {
                for(int j = 0; j < attr.Lines.size(); j++)
                {
                    if(j == 0) xText = ((RectTextLine)attr.Lines.get(j)).Text;
                    else xText =  xText + "\n" + ((RectTextLine)attr.Lines.get(j)).Text;
                }
            }
            else xText = ((RectTextLine)attr.Lines.get(0)).Text;

            xText = HtmlUtils.htmlEnquote(xText);
            xTextBuilder.append( String.format(getAttribTextCellTemplate(), index, index, xText) );


            index++;
        }


        if(xIsInscribe)
        {
            if(Math.abs(xTxtAngle) > BaseGraphic.FloatTolerance) xTxtAngleStr = String.format("  <Cell V=\"%s\" N=\"TxtAngle\"/>", getTrueFloatValStr(xTxtAngle));
            if(width > xTxtWidth) xTxtWidth = width;
            xTxtPinX = width/2;xTxtPinY = height/2;xTxtLocPinX = xTxtWidth/2;xTxtLocPinY = xTxtHeight/2;

            xTextTransform = String.format(getAttribTextTransformTemplate(), xTxtAngleStr,
                   getTrueFloatValStr(xTxtPinX), " F=\"Width*0.5\"", getTrueFloatValStr(xTxtPinY), " F=\"Height*0.5\""
                 , getTrueFloatValStr(xTxtWidth), getTrueFloatValStr(xTxtHeight)
                 , getTrueFloatValStr(xTxtLocPinX), " F=\"TxtWidth*0.5\"", getTrueFloatValStr(xTxtLocPinY), " F=\"TxtHeight*0.5\"");
        }
        else xTextTransform = String.format(getAttribTextTransformTemplate(), xTxtAngleStr,
                getTrueFloatValStr(xTxtPinX), "", getTrueFloatValStr(xTxtPinY), ""
                , getTrueFloatValStr(xTxtWidth), getTrueFloatValStr(xTxtHeight)
                , getTrueFloatValStr(xTxtLocPinX), "", getTrueFloatValStr(xTxtLocPinY), "");

        if(xIsText) return String.format(getAttribResAttribTemplate(), "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>"
                                    , xTextTransform, xChrBuilder.toString(), xParBuilder.toString(), xTextBuilder.toString() );
        else return "";
    }

    private void writeParagraph(Paragraph paragraph
           , int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception
    {
        double xSchemeScale = _useMasterPart ? 1.0 : _schemeScale ;
        if(paragraph.Lines == null || paragraph.Lines.isEmpty()) return;


        RectTextLine line = (RectTextLine)paragraph.Lines.get(0);
        if (line.FontName.equalsIgnoreCase("symbol")) return;

        int xLayerIndex = getLayerIndex(paragraph);

        ShapeStyle xShapeStyle = new ShapeStyle();

        String xFontSize = getTrueFloatValStr(mmToInch(paragraph.lfHeight < 1e-12 ? (2.0*line.SideY/3)/(paragraph.Lines.size()) : paragraph.lfHeight)*xSchemeScale);

        double angle = paragraph.TransProps == null ? 0 : paragraph.TransProps.Angle;
        fillShapeStyle(paragraph, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        if(_curInsert != null && _usePageMasterDefMode)
        {
            _pageMasterDef.append( String.format(getShapeMasterShapeFontTemplate(),
                _shapeCount, _pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinY, xShapeStyle.width, xShapeStyle.widthFStr,
                xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr,
                xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xFontSize) );

            if(angle != 0) paragraph.TransProps.Angle = angle;
            return;
        }

        if(!paragraph.ShowBackground)
        {
            xShapeStyle.fillPattern = "0";
            xShapeStyle.linePattern = "0";
        }


        StringBuilder xCurrentPart;
        if(_useMasterPart)
        {
            xCurrentPart =  _visioMastersMasterPart;
            xLayerIndex = 0;
        }
        else if(_curInsert != null) xCurrentPart = _pageMasterDef;
        else xCurrentPart = _visioPagesPage1Part;

        xCurrentPart.append( String.format(getShapePageShapeBaseTemplate(),
                _shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                xShapeStyle.width,  xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.angle,
                xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern ) );

        if(!_useMasterPart && !_usePageMasterDefMode)
        {
            //insert parameters acces "EventDblClick" = "OPENTEXTWIN()"
            BaseGraphic xParent = paragraph.ParentGB;
            if(xParent != null && xParent instanceof GraphicBlock && !(xParent instanceof PhxLayer))
                xCurrentPart.append("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
        }

        if(xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1") && paragraph.ShowBackground)
        {
            xCurrentPart.append( String.format(getShapeFillGradientPartTempalte(),
                    xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle,
                    xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2) );
        }

        //-----margins
        xCurrentPart.append( getMargnsTemplate());

        //-----geometry
        xCurrentPart.append( String.format(getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill));
        xCurrentPart.append( "<Row IX=\"1\" T=\"RelMoveTo\">" +
                                " <Cell V=\"0\" N=\"X\"/>" +
                                " <Cell V=\"0\" N=\"Y\"/>" +
                            "</Row>" +
                            "<Row IX=\"2\" T=\"RelLineTo\">" +
                                " <Cell V=\"1\" N=\"X\"/>" +
                                " <Cell V=\"0\" N=\"Y\"/>" +
                            "</Row>" +
                            "<Row IX=\"3\" T=\"RelLineTo\">" +
                                " <Cell V=\"1\" N=\"X\"/>" +
                                " <Cell V=\"1\" N=\"Y\"/>" +
                            "</Row>" +
                            "<Row IX=\"4\" T=\"RelLineTo\">" +
                                " <Cell V=\"0\" N=\"X\"/>" +
                                " <Cell V=\"1\" N=\"Y\"/>" +
                            "</Row>" +
                            "<Row IX=\"5\" T=\"RelLineTo\">" +
                                " <Cell V=\"0\" N=\"X\"/>" +
                                " <Cell V=\"0\" N=\"Y\"/>" +
                            "</Row>");
        xCurrentPart.append("</Section>");

        //-----text
        String xFontName = repairFontName(line.FontName);
        String xFontColor = xShapeStyle.fontColor;
        int xBuffInt = 0;
        if( (line.FontStyle & 1) != 0 ) xBuffInt = xBuffInt | 1;
        if( (line.FontStyle & 2) != 0 ) xBuffInt = xBuffInt | 2;
        if( (line.FontStyle & 4) != 0 ) xBuffInt = xBuffInt | 4;
        String xFontStyle = String.valueOf(xBuffInt);
        String xFontStrikethru = "0";
        if( (line.FontStyle & 8) != 0 ) xFontStrikethru = "1";
        String xFontScale = getTrueFloatValStr(paragraph.WidthScale);


        xCurrentPart.append("<Section N=\"Character\">");
        xCurrentPart.append( String.format(getAttribChrSectnTemplate(), 0,
               xFontName, xFontColor,  xFontStyle, xFontSize, xFontStrikethru, xFontScale ));
        xCurrentPart.append("</Section>");


        xCurrentPart.append( String.format("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"%d\" N=\"HorzAlign\"/></Row></Section>", getVisioHAlign(paragraph.Align)) );

        xCurrentPart.append("<Text>");
        String xText = "";
        if(paragraph.Lines.size() > 1)
        {
            for(int i = 0; i < paragraph.Lines.size(); i++)
            {
                if(i == 0) xText = ((RectTextLine)paragraph.Lines.get(i)).Text;
                else xText =  xText + "\n" + ((RectTextLine)paragraph.Lines.get(i)).Text;
            }
        }
        else xText = ((RectTextLine)paragraph.Lines.get(0)).Text;

        xText = HtmlUtils.htmlEnquote(xText);
        xCurrentPart.append( String.format(getAttribTextCellTemplate(), 0, 0, xText) );

        xCurrentPart.append("</Text>");
        xCurrentPart.append("</Shape>");

        if(angle != 0) paragraph.TransProps.Angle = angle;
    } //end private void writeParagraph

    private String getRelationshipMediaTemplate() throws Exception
    {
        StringBuilder template = new StringBuilder();
        template
        .append("<Relationship Id=\"rId%d\"")                                                               //image number
        .append(" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"")
        .append(" Target=\"../media/%s\"/>");
        return template.toString();
    }
}//end class
