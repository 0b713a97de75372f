package inform.agent.schemes;
import inform.agent.web.utils.HtmlUtils;
import inform.agent.web.utils.ImageInfo;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

public class VsdxWriter {

    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private class MasterHashEntry {
        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {         
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }
        
        public int _masterId, _masterIdStart, _relIndex;
        public boolean _used;
        public String _targetName;
    }
    private class VSDXItem {
        public VSDXItem() {}

        public String _name = null;
        public byte[] _bytes = null;
    }
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();    
    
    private void writeRectangle(Rectangle rect, int parentId, double parentWidth,
            double parentHeight, double parentWidthCoeff, double parentHeightCoeff)
            throws Exception {
        double[] points = rect.getRectPoints();
        double angle = rect.TransProps == null ? 0 : rect.TransProps.Angle;
        if (angle != 0) {
            rect.TransProps.Angle = 0;
        }
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(rect), points);
        for (int i = 1; i < pts.length; i += 2) {
            pts[i] = -pts[i];
        }
        writeAsPolygon(rect, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);
        if (angle != 0) {
            rect.TransProps.Angle = angle;
        }
    }
    PhxGraphicInsert _curInsert = null;
    GraphicBlock _primBlock = null;
    private void writeImage(Image shape, int parentId, double parentWidth,
            double parentHeight, double parentWidthCoeff, double parentHeightCoeff)
            throws Exception {
        if (_useMasterPart) {
            return;
        }
        if (_curInsert != null && _usePageMasterDefMode) {
            return;
        }
        boolean isContent = false;
        byte[] content = null;
        if (shape instanceof PhxImage) {
            content = ((PhxImage) shape).Content;
        } else {
            content = shape.Bmp;
        }
        isContent = content != null && content.length > 0;

        if (!isContent) {
            writeRectangle(shape,        parentId, parentWidth,
            parentHeight, parentWidthCoeff, parentHeightCoeff);
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ImageInfo ii = new ImageInfo();
        ii.setInput(in);
        BufferedImage src;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ii.check()) {
            src = new BufferedImage(shape.BmpWidth, shape.BmpHeight, BufferedImage.TYPE_3BYTE_BGR);
            DataBufferByte buf = new DataBufferByte(content, content.length);
            WritableRaster raster = Raster.createWritableRaster(src.getSampleModel(), buf, null);
            src.setData(raster);
            src.flush();                                  
            ImageIO.write(src, "bmp", out);
        } else {            
            src = ImageIO.read(in);
            BufferedImage dst = new BufferedImage(shape.BmpWidth, shape.BmpHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = dst.createGraphics();
            g2.drawImage(src, 0, 0, null);
            g2.dispose();
            ImageIO.write(dst, "bmp", out);
        }
        int xLayerIndex = getLayerIndex(shape);
        VSDXItem xFileStream = addVsdxItem(_mediaList, "image", ".bmp");
        xFileStream._bytes = out.toByteArray();
        int xRelIndex = 100000 + _mediaList.size();
        _visioPagesRelsPage1XmlRelsPart.append(String.format(getRelationshipMediaTemplate(),
                xRelIndex, xFileStream._name));
        double angle = shape.TransProps == null ? 0
                : -SchemeEngine.NormAngle(shape.TransProps.Angle) * Math.PI / 180;
        double xCenterX = shape.TransProps == null ? 0 : shape.TransProps.CenterX;
        double xCenterY = shape.TransProps == null ? 0 : shape.TransProps.CenterY;
        double xScaleX = shape.TransProps == null ? 1 : shape.TransProps.ScaleX;
        double xScaleY = shape.TransProps == null ? 1 : shape.TransProps.ScaleY;
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(shape.SideX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(shape.SideY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = xWidth / 2 - xLocPinXOffset;
        double xLocPinY = xHeight / 2 + xLocPinYOffset;
        double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2;
        double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2;
        String xCustomTagsContent = getGluePointsContent(shape, xPinX, xPinY, xLocPinX, xLocPinY);
        
        StringBuilder xCurrentPart;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }
        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";
        if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 1e-5) {
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
        }
        if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 1e-5) {
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
        }
        if (parentId != 0) {
            if (parentWidth > 1e-5) {
                xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }
            if (parentHeight > 1e-5) {
                xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }
        
        if (getConnPointDef(shape, xPinX, xPinY, xLocPinX, xLocPinY)) {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;
        }
        
        xCurrentPart.append(String.format(getVisioPagesPageImageTemplate(), 
                _shapeCount, getTrueFloatValStr(xPinX),
                xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xWidth), getTrueFloatValStr(xHeight), getTrueFloatValStr(angle), xLayerIndex, xCustomTagsContent, xRelIndex));        
    }
    
    
    private String getMastersXmlContent(PhxGraphicInsert shape, int relIdx) throws Exception {
        String xBaseId = UUID.randomUUID().toString();        
        String xUniqueId = UUID.randomUUID().toString();
        String xName = shape.StringProps == null || shape.StringProps.Caption == null || shape.StringProps.Caption.isEmpty() ?
                shape.SourceName : shape.StringProps.Caption;
        if (xName.isEmpty()) {
            xName = "Примитив" + String.valueOf(relIdx); 
        }
        xName = HtmlUtils.htmlEnquote(xName);
        String xNameU = "Element" + String.valueOf(relIdx);
        return String.format(getMasterTemplate(), xBaseId, xUniqueId, xName, xNameU, relIdx, relIdx);
    }
        
    private void writeGraphicInsert(PhxGraphicInsert graphic, int parentId,
            double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        xRelationshipMasterTemplate         
        .append("<Relationship Id=\"rId%d\"")
        .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
        .append(" Target=\"%s\"/>");
        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        xContentTypeMastersPartTemplate        
        .append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"")
        .append(" PartName=\"/visio/masters/masters.xml\"/>");
        
        StringBuilder xVisioRelsDocumentXmlRelsmasterPartTemplate = new StringBuilder();
        xVisioRelsDocumentXmlRelsmasterPartTemplate         
        .append("<Relationship Id=\"rId3\"")        
        .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
        .append(" Target=\"masters/masters.xml\"/>");

        StringBuilder xShapeTemplate = new StringBuilder();
        xShapeTemplate
                .append("<Shape ID=\"%d\" Type=\"Group\" Master=\"%d\">")
                .append(" <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append(" <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append(" <Cell N=\"Width\" V=\"%s\"%s/>")
                .append(" <Cell N=\"Height\" V=\"%s\"%s/>")
                .append(" <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append(" <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append(" <Cell N=\"Angle\" V=\"%s\"/>")
                .append(" <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append(" <Cell N=\"FlipX\" V=\"%s\"/>")
                .append(" <Cell N=\"FlipY\" V=\"%s\"/>")
                .append("%s")
                .append("</Shape>");
        int xLayerIndex = getLayerIndex(graphic);
        _curInsert = graphic;
        _visioMastersMasterPart = new StringBuilder();
        int xShapeID = _shapeCount + 1;
        MasterHashEntry xMasterHashEntry = _hashTable.get(_curInsert.SourceID);
        if (xMasterHashEntry == null) {
            Primitive prim  = _scheme.primById(_curInsert.SourceID, _curInsert.LibID);
            if (prim == null) {
                prim = _scheme.primById(_curInsert.SourceID);
            }
            if (prim == null || prim.BG == null) {
                return;
            }
            _primBlock = (GraphicBlock) prim.BG;
            if (_primBlock == null || _primBlock.Objects == null || _primBlock.Objects.isEmpty()) {
                return;
            }
            _useMasterPart = true;
            writeShape(_primBlock, 0, 0.0, 0.0, 1.0, 1.0);
            _useMasterPart = false;
            if (_masterList.isEmpty()) {
                _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsmasterPartTemplate);
            }

            VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
            xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(),
                    _visioMastersMasterPart.toString()).getBytes("UTF-8");

            _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\"" + " PartName=\"/visio/masters/%s\"/>", xFileStream._name));                                            
            int xRelIndex = 0 + _masterList.size();

            _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
            _visioMastersMastersPart.append(getMastersXmlContent(_curInsert, xRelIndex));
            xMasterHashEntry = new MasterHashEntry(_masterList.size(), xShapeID, xRelIndex, xFileStream._name);
            _hashTable.put(_curInsert.SourceID, xMasterHashEntry);
        }
        if (!xMasterHashEntry._used) {
            _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
            xMasterHashEntry._used = true;
        }
        double xAngle = -SchemeEngine.NormAngle(_curInsert.TransProps == null ? 0 : _curInsert.TransProps.Angle) * Math.PI / 180;
        double xCenterX = _curInsert.TransProps == null ? 0 : _curInsert.TransProps.CenterX;
        double xCenterY = _curInsert.TransProps == null ? 0 : _curInsert.TransProps.CenterY;
        double xScaleX = _curInsert.TransProps == null ? 1 : _curInsert.TransProps.ScaleX;
        double xScaleY = _curInsert.TransProps == null ? 1 : _curInsert.TransProps.ScaleY;
        double xSizeX = Math.abs(_curInsert.MaxPtX - _curInsert.MinPtX);
        double xSizeY = Math.abs(_curInsert.MaxPtY - _curInsert.MinPtY);
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = xWidth / 2 - xLocPinXOffset;
        double xLocPinY = xHeight / 2 + xLocPinYOffset;
        double xPinX = mmToInch(_curInsert.OrgX) * parentWidthCoeff + parentWidth / 2;
        double xPinY = mmToInch(-_curInsert.OrgY) * parentHeightCoeff + parentHeight / 2;
        String xFlipXStr = xScaleX < 0 ? "1" : "0";
        String xFlipYStr = xScaleY < 0 ? "1" : "0";
        _usePageMasterDefMode = true;
        _pageMasterDef  = new StringBuilder();
        _pageMasterDefID = xMasterHashEntry._masterIdStart;
        _pageMasterDef.append(getAttribContent(_curInsert, xWidth, xHeight));
        _pageMasterDef.append("<Shapes>");
        
        int count = (_primBlock.Objects == null || _primBlock.Objects.isEmpty()) ? 0 : _primBlock.Objects.size();
        for (int i = count - 1; i >= 0; i--) {
            writeShape(_primBlock.Objects.get(i), xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), 
            parentHeightCoeff * Math.abs(xScaleY));
        }
        _primBlock = null;
        _usePageMasterDefMode = false;
        ArrayList<BaseGraphic> Attributes = _curInsert.Attributes;
        if (Attributes != null && !Attributes.isEmpty()) {            
            boolean xIsFound = false;
            boolean xIsInscribe = false;                    
            int attrCount =  Attributes.size();
            for (int i = 0; i < attrCount; i++) {
                Attribute attr = (Attribute) Attributes.get(i);
                if (attr.invisible() || attr.getText().isEmpty()) {
                    continue;
                }
                RectTextLine line = (RectTextLine) attr.Lines.get(0);
                if (!line.FontName.equalsIgnoreCase("symbol") && attr.Inscribe) {
                    xIsInscribe = attr.Inscribe;
                    break;
                }
            }
            for (int i = 0; i < attrCount; i++) {
                Attribute attr = (Attribute) Attributes.get(i);
                if (attr.invisible() || attr.getText().isEmpty()) {
                    continue;
                }
                RectTextLine line = (RectTextLine) attr.Lines.get(0);                
                if (line.FontName.equalsIgnoreCase("symbol")) {
                    continue;   
                }
                if (xIsInscribe || xIsFound) {
                    writeShape(attr, xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), 
                    parentHeightCoeff * Math.abs(xScaleY));
                }
                xIsFound = true;
            }
        }        
        _pageMasterDef.append("</Shapes>");
        
        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";
        if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 1e-5) {
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
        }
        if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 1e-5) {
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
        }
        if (parentId != 0) {
            if (parentWidth > 1e-5) {
                xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }
            if (parentHeight > 1e-5) {
                xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }
        
        int xMasterID = xMasterHashEntry._masterId;
        _visioPagesPage1Part.append(String.format(xShapeTemplate.toString(),
                xShapeID, xMasterID, getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xAngle), xLayerIndex, xFlipXStr, xFlipYStr, _pageMasterDef.toString()));
        
        _curInsert = null;
    }
    
    private boolean checkUseGroup(GraphicBlock block) {
        int xIsGroupPresent = 0;
        boolean xIsNotGroupPresent = false;
        GraphicBlock gb = block;
        if (gb == _primBlock) {
            gb = _curInsert;
        }
        if (gb.ParentGB == null) {
            return true;
        }
        GraphicBlock xParentBlock = (GraphicBlock) gb.ParentGB;
        for (int j = 0; j < xParentBlock.Objects.size(); j++) {
            if (xParentBlock.Objects.get(j) instanceof AttributeRef 
                    || (xParentBlock.Objects.get(j) instanceof AttributeDef
                    && (((AttributeDef) xParentBlock.Objects.get(j)).invisible()
                    || ((AttributeDef) xParentBlock.Objects.get(j)).getText().isEmpty()))) {
                continue;
            }            
            if (xParentBlock.Objects.get(j) instanceof GraphicBlock) {
                xIsGroupPresent++;
            } else {
                xIsNotGroupPresent = true;
            }
        }
        if (xIsGroupPresent > 1) {
            return true;
        } else if (xIsGroupPresent == 1 && xIsNotGroupPresent) {
            return true;
        } else {
            return false;
        }
    }
    
    private final List<VSDXItem> _mediaList = new ArrayList<>();
    private final List<VSDXItem> _masterList = new ArrayList<>();
    private final Scheme _scheme;
    private final SchemeEngine _engine;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 5;
    private int _pageMasterDefID = 0;
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private StringBuilder _contentTypeMastersPart = new StringBuilder();
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();
    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    
}
