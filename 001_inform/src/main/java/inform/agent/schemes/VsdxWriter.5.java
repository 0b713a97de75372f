package inform.agent.schemes;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {

    private final Scheme _scheme;

    private ZipOutputStream _zipOutputStream = null;

    private double    _viewCenterX = 4.1207350731691;
    private double    _viewCenterY = 5.8442697003757;
    private boolean   _useMasterPart = false;
    private boolean   _usePageMasterDefMode = false;
    
    private int _shapeCount = 5;
    private int _pageMasterDefID = 0;
    
    PhxGraphicInsert _curInsert = null;
    GraphicBlock  _primBlock = null;
    
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    
    private final StringBuilder    _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder    _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder    _docPropsAppTemplate = new StringBuilder();

    private final StringBuilder    _contentTypesTemplate = new StringBuilder();

    private final StringBuilder    _relsRelsTemplate = new StringBuilder();

    private final StringBuilder    _visioWindowsTemplate = new StringBuilder();

    private final StringBuilder    _visioDocumentTemplate = new StringBuilder();

    private final StringBuilder    _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
  
    private final StringBuilder    _visioMastersMastersTemplate = new StringBuilder();
  
    private final StringBuilder    _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

    private StringBuilder    _contentTypeMastersPart = new StringBuilder();

    private StringBuilder    _contentTypePagePart   = new StringBuilder();

    private StringBuilder    _visioPagesPagesPart   = new StringBuilder();
    
    private StringBuilder    _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    
    private StringBuilder    _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    
    private StringBuilder    _visioPagesPage1Part = new StringBuilder();
     
    private StringBuilder    _visioMastersMasterPart = new StringBuilder();
    
    private StringBuilder    _visioMastersMastersPart = new StringBuilder();
    
    private StringBuilder    _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    
    private StringBuilder    _pageMasterDef = new StringBuilder();

    private final List<VSDXItem> _pageList = new ArrayList<>();

    private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>();

    private final List<VSDXItem> _mediaList = new ArrayList<>();

    private final List<VSDXItem> _masterList = new ArrayList<>();
          
    private void fillLayerMemberStr(GraphicBlock group, HashSet<Integer> hash, StringBuilder layerMemberStr) {

        if(group == null || group.Objects == null || hash == null || layerMemberStr == null){
            return;
        }
        
        for(int m = 0; m < group.Objects.size(); m++) {
                                
          if(!(group.Objects.get(m) instanceof AttributeRef) && 
             !(group.Objects.get(m) instanceof AttributeDef)){
                                
            int xLayerIndex = getLayerIndex(group.Objects.get(m));
                                
            if(hash.add(xLayerIndex)) {
              layerMemberStr.append(";").append(xLayerIndex);
            }
                                
            if(group.Objects.get(m) instanceof GraphicBlock){
              //used the recursion here
              fillLayerMemberStr((GraphicBlock)group.Objects.get(m), hash, layerMemberStr);
            }
          }
        }
      }
    
    private void writeGraphicBlock(GraphicBlock block, int parentId, double parentWidth, double parentHeight,
                           double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        
        if(block.Objects == null || block.Objects.isEmpty()){
          return;
        }
        
        HashSet<Integer> xHash = new HashSet<>();
                
        int xLayerIndex = getLayerIndex(block);
                
        StringBuilder xLayerMemberStr = new StringBuilder();
                
        xLayerMemberStr.append(xLayerIndex);
                
        SchemeObject xObj = _scheme.layerById(block.LayerID);

        if(xObj == null){
          xObj = _scheme.layerById(_curInsert.LayerID);
        }
        
        BaseGraphic xBG = xObj.BG;
    
        if( !_useMasterPart &&
                xBG != null && xBG instanceof PhxLayer){
          
          xHash.add(xLayerIndex);
          
          fillLayerMemberStr(block, xHash, xLayerMemberStr);
        }
                
        double xAngle = -SchemeEngine.NormAngle(block.TransProps == null ? 0 : block.TransProps.Angle) * Math.PI / 180;
                
        double xCenterX = block.TransProps == null ? 0 : block.TransProps.CenterX;

        double xCenterY = block.TransProps == null ? 0 : block.TransProps.CenterY;
                
                
        double xScaleX = block.TransProps == null ? 1 : block.TransProps.ScaleX;
          
        double xScaleY = block.TransProps == null ? 1 : block.TransProps.ScaleY;
                
        double xSizeX = Math.abs(block.MaxPtX - block.MinPtX);
                
        double xSizeY = Math.abs(block.MaxPtY - block.MinPtY);

        String xCustomTagsContent = "";

        if(_useMasterPart && block == _primBlock){
          
          xCustomTagsContent = getMargnsTemplate();
        }        

        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
                
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);

        double xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
                      
        double xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);
                
        double xLocPinX = xWidth / 2.0 - xLocPinXOffset;
                
        double xLocPinY = xHeight / 2.0 + xLocPinYOffset;
                
        double xPinX = mmToInch(block.OrgX) * parentWidthCoeff + parentWidth / 2.0;
                      
        double xPinY = mmToInch(-block.OrgY) * parentHeightCoeff + parentHeight / 2.0;
                
        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
                        
        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";
                      
        if(Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 0.00001){
          xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
        }
                      
        if(Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 0.00001){
          xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
        }
                      
        String xFlipXStr = xScaleX < 0 ? "1" : "0";
                      
        String xFlipYStr = xScaleY < 0 ? "1" : "0";

        if(parentId != 0){
          if(parentWidth > 0.00001){
            xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
            
            xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));            
          }
          
          if(parentHeight > 0.00001){
            xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
            
            xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
          }
        }
                
        if(getConnPointDef(block, xPinX, xPinY, xLocPinX, xLocPinY)){
          xPinXFStr = _pinXStrDef;
          xPinYFStr = _pinYStrDef;
        }
                      
        //Page master definition mode: children go to _pageMasterDef, optionally wrapped in a group
        if(_curInsert != null && _usePageMasterDefMode){
          
          int xActualParentId = parentId;
                          
          boolean xUseGroup = checkUseGroup(block);
                      
          if(xUseGroup){
            xActualParentId = _shapeCount;
          }
                          
          xCustomTagsContent = getAttribContent(block, xWidth, xHeight);
          
          if(xUseGroup){
            _pageMasterDef.append(String.format(getShapeMasterGroupHeaderTemplate(),
                                              _shapeCount,
                                              _pageMasterDefID,
                                              getTrueFloatValStr(xPinX), xPinXFStr,
                                              getTrueFloatValStr(xPinY), xPinYFStr,

                                              //Width
                                              getTrueFloatValStr(xWidth), xWidthFStr,
                            
                                              //Height
                                              getTrueFloatValStr(xHeight), xHeightFStr,
                
                                              getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                                              getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                                              xCustomTagsContent));
          }                          
                          
          for(int i = 0; i < block.Objects.size(); i++) {
                            
            if( !(block.Objects.get(i) instanceof AttributeRef) && 
                !(block.Objects.get(i) instanceof AttributeDef)){
                
              writeShape(block.Objects.get(i), xActualParentId, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
            }
          }
                          
          if(xUseGroup){
            _pageMasterDef.append("</Shapes></Shape>");  
          }
                          
          return;
        }        

        xCustomTagsContent += getAttribContent(block, xWidth, xHeight) +
        getGluePointsContent(block, xPinX, xPinY, xLocPinX, xLocPinY);
        
        StringBuilder xCurrentPart;
        
        if(_useMasterPart){
          
          xCurrentPart = _visioMastersMasterPart;
                          
          xLayerMemberStr = new StringBuilder();
                          
          xLayerMemberStr.append("0");
                        
        }else{
          xCurrentPart = _visioPagesPage1Part;
        }
        
        xCurrentPart.append(String.format(getVisioPagesPageGroupMainTemplate(),   
                                _shapeCount, 

                                getTrueFloatValStr(xPinX),
                                xPinXFStr,
                                
                                getTrueFloatValStr(xPinY),
                                xPinYFStr,
                                
                                //Width
                                getTrueFloatValStr(xWidth),
                                xWidthFStr,
                                
                                //Height
                                getTrueFloatValStr(xHeight),
                                xHeightFStr,
                    
                                //Local PinX
                                getTrueFloatValStr(xLocPinX),
                                xLocPinXFStr,
                                
                                //Local PinY
                                getTrueFloatValStr(xLocPinY),
                                xLocPinYFStr,                                
                                
                                //FlipX
                                xFlipXStr,
                                
                                //FlipY
                                xFlipYStr,
                                
                                //Angle
                                getTrueFloatValStr(xAngle),
                                
                                xLayerMemberStr.toString(),
                                xCustomTagsContent));

        int xParentId = _shapeCount;
        
        for(int i = 0; i < block.Objects.size(); i++) {
                          
          if( !(block.Objects.get(i) instanceof AttributeRef) && 
              !(block.Objects.get(i) instanceof AttributeDef)){
              
              writeShape(block.Objects.get(i), xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
          }
                          
        }

        ArrayList<BaseGraphic> Attributes = new ArrayList<>();
        
        if (block.Objects != null && !block.Objects.isEmpty()) {
          
          int count = block.Objects.size();
            
          for (int i = 0; i < count; i++) {
           
           BaseGraphic bg = block.Objects.get(i);
              
           if (bg != null && bg instanceof AttributeDef) {
             Attributes.add(bg);
           }
          }
        }
        
        if (!Attributes.isEmpty()) {
            boolean xIsFound = false;
            boolean xIsInscribe = false;
            
            int attrCount = Attributes.size();
            
            for (int i = 0; i < attrCount; i++) {
                
                Attribute attr = (Attribute)Attributes.get(i);

                if (!attr.invisible() && !attr.getText().isEmpty()) {
                    RectTextLine line = (RectTextLine) attr.Lines.get(0);

                    if (!line.FontName.equalsIgnoreCase("symbol") && attr.Inscribe) {
                        xIsInscribe = attr.Inscribe;
                        break;
                    }
                }
            }
            
            for (int i = 0; i < attrCount; i++) {
                
                Attribute attr = (Attribute)Attributes.get(i);
                
                if (!attr.invisible() && !attr.getText().isEmpty()) {
                    
                    RectTextLine line = (RectTextLine) attr.Lines.get(0);
                    
                    if (!line.FontName.equalsIgnoreCase("symbol")) {
                      
                      if(xIsInscribe || xIsFound){
                        writeShape(attr, xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
                      }
                      
                      xIsFound = true;                        
                    }
                }
            }
        }
        
        //finish group
        xCurrentPart.append("</Shapes>");
        
        xCurrentPart.append("</Shape>");
    }
    
    private void makeVSDXFile() throws Exception{
      String buffStr = null;
    
//    Set Content_Types.xml
      _zipOutputStream.putNextEntry(new ZipEntry("[Content_Types].xml"));

      buffStr = String.format(_contentTypesTemplate.toString(), _contentTypeMastersPart.toString(), _contentTypePagePart.toString());
    
      _zipOutputStream.write(buffStr.getBytes("UTF-8"));
    
//    Write docProps folder
      _zipOutputStream.putNextEntry(new ZipEntry("docProps/"));

      //Write core.xml
      _zipOutputStream.putNextEntry(new ZipEntry("docProps/core.xml"));
      
      _zipOutputStream.write(_docPropsCoreTemplate.toString().getBytes("UTF-8"));

      //Write app.xml
      _zipOutputStream.putNextEntry(new ZipEntry("docProps/app.xml"));
      
      _zipOutputStream.write(_docPropsAppTemplate.toString().getBytes("UTF-8"));

      //Write custom.xml
      _zipOutputStream.putNextEntry(new ZipEntry("docProps/custom.xml"));
      
      _zipOutputStream.write(_docPropsCustomTemplate.toString().getBytes("UTF-8"));
  
    //Write _rels folder
      _zipOutputStream.putNextEntry(new ZipEntry("_rels/"));

      //Write .rels
      _zipOutputStream.putNextEntry(new ZipEntry("_rels/.rels"));
      
      _zipOutputStream.write(_relsRelsTemplate.toString().getBytes("UTF-8"));
      
    //Write visio folder
      _zipOutputStream.putNextEntry(new ZipEntry("visio/"));

      //Write windows.xml
      _zipOutputStream.putNextEntry(new ZipEntry("visio/windows.xml"));
      
      buffStr = String.format(_visioWindowsTemplate.toString(),
                                  getTrueFloatValStr(_viewCenterX),
                                  getTrueFloatValStr(_viewCenterY),
                                  _scheme.showGrid ? 1 : 0);
      
      _zipOutputStream.write(buffStr.getBytes("UTF-8"));

      //Write document.xml
      _zipOutputStream.putNextEntry(new ZipEntry("visio/document.xml"));
      
      _zipOutputStream.write(_visioDocumentTemplate.toString().getBytes("UTF-8"));
      
    //Write _rels folder
      _zipOutputStream.putNextEntry(new ZipEntry("visio/_rels/"));

      //Write document.xml.rels
      _zipOutputStream.putNextEntry(new ZipEntry("visio/_rels/document.xml.rels"));
      
      buffStr = String.format(_visioRelsDocumentXmlRelsTemplate.toString(), _visioRelsDocumentXmlRelsMastersPart.toString());
      
      _zipOutputStream.write(buffStr.getBytes("UTF-8"));
      
    //Write pages folder
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/"));

      //Write pages.xml
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/pages.xml"));
      
      _zipOutputStream.write(_visioPagesPagesPart.toString().getBytes("UTF-8"));

      //Write page*.xml parts
      for(int i = 0; i < _pageList.size(); i++){
        
        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + _pageList.get(i)._name));
        
        _zipOutputStream.write(_pageList.get(i)._bytes);
      }

      //Write _rels folder
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/"));

      //Write pages.xml.rels
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/pages.xml.rels"));
      
      _zipOutputStream.write(_visioPagesRelsPagesXmlRelsPart.toString().getBytes("UTF-8"));
      
      //Write page*.xml.rels
      for(int i = 0; i < _pageXmlRelsList.size(); i++){
        
        _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/_rels/" + _pageXmlRelsList.get(i)._name));
        
        _zipOutputStream.write(_pageXmlRelsList.get(i)._bytes);
      }
   
    //Write media folder
      if(_mediaList.size() > 0){
        _zipOutputStream.putNextEntry(new ZipEntry("visio/media/"));

        for(int i = 0; i < _mediaList.size(); i++){

          _zipOutputStream.putNextEntry(new ZipEntry("visio/media/" + _mediaList.get(i)._name));
        
          _zipOutputStream.write(_mediaList.get(i)._bytes);
        }
      }

    //Write masters folder
      if(_masterList.size() > 0){
        
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/"));

        for(int i = 0; i < _masterList.size(); i++){

          _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/" + _masterList.get(i)._name));
        
          _zipOutputStream.write(_masterList.get(i)._bytes);
        }
        
        //Write masters.xml
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/masters.xml"));

        buffStr = String.format(_visioMastersMastersTemplate.toString(), _visioMastersMastersPart.toString());
        
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));
        
        //Write _rels folder
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/_rels/"));

        //Write masters.xml.rels
        _zipOutputStream.putNextEntry(new ZipEntry("visio/masters/_rels/masters.xml.rels"));
      
        buffStr = String.format(_visioMastersRelsMastersXmlRelsTemplate.toString(), _visioMastersRelsMastersXmlRelsPart.toString());
        
        _zipOutputStream.write(buffStr.getBytes("UTF-8"));
      }
      
     
    }
  
    private String getColorCode(Color color) {

      if (color == null) {
        color = Color.BLACK;
      }
    
      return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
    
    private String getTrueFloatValStr(double v) {
    
      return String.valueOf(v).replace(",", ".");
    }

//----------------------------------------LOAD TEMPLATES----------------------------------------------------------
    private void fillDocPropsTemplates() throws Exception{
      
      //Static content for custom.xml
      _docPropsCustomTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");

      _docPropsCustomTemplate.append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");

      _docPropsCustomTemplate.append("	<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\" name=\"_VPID_ALTERNATENAMES\">");

      _docPropsCustomTemplate.append("		<vt:lpwstr></vt:lpwstr>");

      _docPropsCustomTemplate.append("	</property>");

      _docPropsCustomTemplate.append("	<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"3\" name=\"BuildNumberCreated\">");

      _docPropsCustomTemplate.append("		<vt:i4>1008341465</vt:i4>");

      _docPropsCustomTemplate.append("	</property>");

      _docPropsCustomTemplate.append("	<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"4\" name=\"BuildNumberEdited\">");

      _docPropsCustomTemplate.append("		<vt:i4>1008341465</vt:i4>");

      _docPropsCustomTemplate.append("	</property>");

      _docPropsCustomTemplate.append("	<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"5\" name=\"IsMetric\">");

      _docPropsCustomTemplate.append("		<vt:bool>true</vt:bool>");

      _docPropsCustomTemplate.append("	</property>");

      _docPropsCustomTemplate.append("</Properties>");

      //Static content for core.xml

      _docPropsCoreTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");

      _docPropsCoreTemplate.append("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

      _docPropsCoreTemplate.append("	<dc:title></dc:title>");

      _docPropsCoreTemplate.append("	<dc:subject></dc:subject>");

      _docPropsCoreTemplate.append("	<dc:creator> </dc:creator>");

      _docPropsCoreTemplate.append("	<cp:keywords></cp:keywords>");

      _docPropsCoreTemplate.append("	<dc:description></dc:description>");

      _docPropsCoreTemplate.append("	<cp:lastModifiedBy></cp:lastModifiedBy>");

      _docPropsCoreTemplate.append("	<cp:category></cp:category>");

      _docPropsCoreTemplate.append("	<dc:language>ru-RU</dc:language>");

      _docPropsCoreTemplate.append("</cp:coreProperties>");

      //Static content for app.xml

      _docPropsAppTemplate.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");

      _docPropsAppTemplate.append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");

      _docPropsAppTemplate.append("	<Template></Template>");

      _docPropsAppTemplate.append("	<Application>Microsoft Visio</Application>");

      _docPropsAppTemplate.append("	<ScaleCrop>false</ScaleCrop>");

      _docPropsAppTemplate.append("	<HeadingPairs>");

      _docPropsAppTemplate.append("		<vt:vector size=\"2\" baseType=\"variant\">");

      _docPropsAppTemplate.append("			<vt:variant>");

      _docPropsAppTemplate.append("				<vt:lpstr>Страницы</vt:lpstr>");

      _docPropsAppTemplate.append("			</vt:variant>");

      _docPropsAppTemplate.append("			<vt:variant>");

      _docPropsAppTemplate.append("				<vt:i4>1</vt:i4>");

      _docPropsAppTemplate.append("			</vt:variant>");

      _docPropsAppTemplate.append("		</vt:vector>");

      _docPropsAppTemplate.append("	</HeadingPairs>");

      _docPropsAppTemplate.append("	<TitlesOfParts>");

      _docPropsAppTemplate.append("		<vt:vector size=\"1\" baseType=\"lpstr\">");

      _docPropsAppTemplate.append("			<vt:lpstr>Страница-1</vt:lpstr>");

      _docPropsAppTemplate.append("		</vt:vector>");

      _docPropsAppTemplate.append("	</TitlesOfParts>");

      _docPropsAppTemplate.append("	<Manager></Manager>");

      _docPropsAppTemplate.append("	<Company></Company>");

      _docPropsAppTemplate.append("	<LinksUpToDate>false</LinksUpToDate>");

      _docPropsAppTemplate.append("	<SharedDoc>false</SharedDoc>");

      _docPropsAppTemplate.append("	<HyperlinkBase></HyperlinkBase>");

      _docPropsAppTemplate.append("	<HyperlinksChanged>false</HyperlinksChanged>");

      _docPropsAppTemplate.append("	<AppVersion>15.0000</AppVersion>");

      _docPropsAppTemplate.append("</Properties>");
      
    }
}
