/*
 * Converts a VSDX drawing, given as raw bytes, into the binary form of a Scheme. importVsdx first
 * has parseVsdx build a Vsdx model of pages, layers and shapes from the parsers. It then fills a
 * fresh Scheme with property objects, a page object and layers for each page, and the converted
 * shapes, and saves the scheme to bytes. convertVsdxShape walks each shape tree recursively:
 * groups become GraphicBlocks and geometry paths become rectangles, ellipses, polylines and
 * polygons, while applyShapeStyle and convertGluePoints add style and glue points. The conversion
 * shares instance state (scheme, engine, layer ids, startLayer, current style and the order
 * counter), so importVsdx must set it up before any shape is converted, and two imports on one
 * reader would overwrite each other's state.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxConnection;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxMasterParser;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxPageParser;
import inform.agent.schemes.converters.vsdx.VsdxParser;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class VsdxReader 
{
	/**
	 * Parses the text with VsdxUtils.convertDouble and converts inches to millimetres, e.g. "2"
	 * gives 50.8.
	 */
	public static double inchToMM(String val)
	{
		return inchToMM(VsdxUtils.convertDouble(val)); 
	}
	
	public static double inchToMM(double val)
	{
		return 25.4 * val; 
	}
	
	/**
	 * Inverse of inchToMM: 50.8 mm gives 2 inches.
	 */
	public static double mmToInch(double val)
	{
		return val/25.4; 
	}
	
	/**
	 * Uses 72 points per inch, so 0.5 inch gives 36 pt.
	 */
	static double inchToPT(double val)
	{
		return val * 72.0; 
	}
	
	/**
	 * A null or empty string yields black; anything else goes to Color.decode, which accepts forms
	 * such as "#FF0000" and throws NumberFormatException on text it cannot read.
	 */
	public static Color parseColor(String colorStr)
	{
		return colorStr == null || colorStr.isEmpty() ? Color.BLACK : Color.decode(colorStr);
	}
	
	/**
	 * Builds the intermediate model: a VsdxPage for each page the parser returns, each with its
	 * layers and top-level shapes; null or empty content gives null rather than an empty model.
	 * Pages and shapes for which the parser returns null are skipped, so list indices need not
	 * match parser indices.
	 */
	private static Vsdx parseVsdx(byte[] content) throws Exception
	{
		if(content == null || content.length == 0)
			return null;
		
		Vsdx vsdx = new Vsdx();
		VsdxParser parser = new VsdxParser(content);
		
		int cntPages = parser.countPages(); 
		for(int i = 0; i < cntPages; ++i)
		{
			VsdxPageParser page = parser.getPage(i);
			if(page != null){
				VsdxPage vsdxPage = new VsdxPage();
				vsdx.pages.add(vsdxPage);				
				vsdxPage.ID = page.getPageAttribute("ID");				
				vsdxPage.Name = page.getPageAttribute("Name");

				int countLayers = page.countLayers();
				for(int j = 0; j < countLayers; ++j){
					VsdxLayer vsdxLayer = new VsdxLayer();
					if(vsdxPage.layers == null) vsdxPage.layers = new ArrayList();
					vsdxPage.layers.add(vsdxLayer);
					vsdxLayer.ID = page.getLayerId(j);
					vsdxLayer.Name = page.getLayerCellValue(j, "Name");
					// Visible and Lock are numeric cells; any nonzero value counts as true.
					vsdxLayer.Visible = page.getLayerCellNumberValue(j, "Visible") != 0.0;
					vsdxLayer.Lock = page.getLayerCellNumberValue(j, "Lock") != 0.0;
				}
				
				int cnt = page.countShapes();
				for(int j = 0; j < cnt; ++j)
				{
					VsdxShapeParser shape = page.getShape(j);
					if(shape != null){
						VsdxShape vsdxShape = new VsdxShape();
						VsdxMasterParser masterParser = shape.getMasterParser();						
						// Only the first shape of the master is used as the source of inherited
						// values.
						VsdxShapeParser masterShape = masterParser == null ? null : masterParser.getShape(0);
						
						// The theme colour is set first so it is the starting fill colour, which
						// the master parse or the shape parse may replace.
						if(parser.themeColor1 != null)
							vsdxShape.FillForegnd = parser.themeColor1;
						
						// Master values are parsed into the shape first and the instance's own
						// cells second, with the flag telling the second parse that a master was
						// applied.
						if(masterShape != null){
							masterShape.parseShape(vsdxShape, false);
						}
						shape.parseShape(vsdxShape, masterShape != null);						
						if(vsdxPage.shapes == null) vsdxPage.shapes = new ArrayList();
						vsdxPage.shapes.add(vsdxShape);
					}
				}
			}
		}
		
		return vsdx;
	}	
	
	/**
	 * Returns name unchanged if it is free; otherwise appends " 1", " 2" and so on to the original
	 * name until the result is not in names, e.g. with {"A", "A 1"} it returns "A 2". It does not
	 * add the result to the set, so callers must do that to keep later names unique.
	 */
	public static String updateName(String name, Set<String> names)
	{
		assert(name != null);
		assert(names != null);
		String result = name;
		int index = 0;
		
		while(names.contains(result))
			result = name + " " + (++index);
		
		return result;
	}
	
	/**
	 * Returns null for null or empty content, otherwise the saved scheme bytes. Each call replaces
	 * the scheme, engine, layerIDs and startLayer fields that convertVsdxShape and its helpers
	 * read.
	 */
	public byte[] importVsdx(byte[] content) throws Exception
	{
		Vsdx vsdx = parseVsdx(content);
		if(vsdx == null) 
			return null;
		
		scheme = new Scheme();
		engine = new SchemeEngine(scheme);
		engine.InitTmpProps();		
		// A fixed series of property objects, created by code and placed in this sequence before
		// any page content.
		scheme.placeLast(scheme.createPropObject(-6));
		scheme.placeLast(scheme.createPropObject(-30));
		scheme.placeLast(scheme.createPropObject(-34));
		scheme.placeLast(scheme.createPropObject(-7));
		scheme.placeLast(scheme.createPropObject(-26));
		scheme.placeLast(scheme.createPropObject(-4));
		scheme.placeLast(scheme.createPropObject(-22));
		scheme.placeLast(scheme.createPropObject(-5));
		scheme.placeLast(scheme.createPropObject(-18));
		scheme.placeLast(scheme.createPropObject(-3));
		scheme.placeLast(scheme.createPropObject(-15));
		scheme.placeLast(scheme.createPropObject(-31));
		scheme.placeLast(scheme.createPropObject(-32));
		scheme.placeLast(scheme.createPropObject(-13));
		scheme.placeLast(scheme.createPropObject(-27));
		scheme.placeLast(scheme.createPropObject(-2));
		scheme.placeLast(scheme.createPropObject(-11));
		scheme.placeLast(scheme.createPropObject(-1));
		scheme.placeLast(scheme.createPropObject(-23));
		scheme.placeLast(scheme.createPropObject(-9));
		scheme.placeLast(scheme.createPropObject(-33));
		scheme.placeLast(scheme.createPropObject(-19));
		scheme.placeLast(scheme.createPropObject(-28));
		scheme.placeLast(scheme.createPropObject(-24));
		scheme.placeLast(scheme.createPropObject(-20));
		scheme.placeLast(scheme.createPropObject(-16));
		scheme.placeLast(scheme.createPropObject(-29));
		scheme.placeLast(scheme.createPropObject(-14));
		scheme.placeLast(scheme.createPropObject(-25));
		scheme.placeLast(scheme.createPropObject(-12));
		scheme.placeLast(scheme.createPropObject(-21));
		scheme.placeLast(scheme.createPropObject(-10));
		scheme.placeLast(scheme.createPropObject(-8));
    
		// layerIDs collects every layer id in creation order across all pages, and layerNames
		// keeps captions unique across the whole scheme.
		layerIDs = new DoubleList(8);
		Set<String> layerNames = new HashSet();
		startLayer = 0;
		
		int pageIndex = 0; 
		int cntPages = vsdx.pages == null ? 0 : vsdx.pages.size();
		for(int i = 0; i < cntPages; ++i)
		{
			VsdxPage page = vsdx.pages.get(i);
			if(page != null)
			{
				// The first page kept gets id 1.0 and later pages get generated ids. PageId on
				// layers is set only when pageId exceeds 1.0, so layers of the page with id 1.0
				// carry no PageId.
				double pageId = pageIndex == 0 ? 1.0 : Core.generateId();
				SchemeObject pageObject = new SchemeObject(pageId, 116);
				pageObject.setOrder(pageIndex);
				// The page name is stored as tag 1 of a tagged parameter block; a page without a
				// name gets no parameters.
				if(page.Name != null && !page.Name.isEmpty()){
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					TaggedWriter writer = new TaggedWriter(os);
					writer.putString(1, page.Name);
					writer.flush();
					pageObject.setParams(os.toByteArray());
				}				
				scheme.placeLast(pageObject);
				
				double layerId = 0;
				// Only the page at list index 0 gets the extra cosmetic layer, which becomes the
				// first entry of layerIDs.
				if(i == 0){
					layerId = Core.generateId();
					SchemeObject layerObject = new SchemeObject(layerId, 204);
					PhxLayer phxLayer = new PhxLayer();
					phxLayer.ID = layerId;
					phxLayer.Cosmetic = true;
					String name = updateName("Косметический слой", layerNames);
					layerNames.add(name);
					layerIDs.add(layerId);
					phxLayer.setCaption(name);
					if(pageId > 1.0) 
						phxLayer.PageId = pageId;
					layerObject.setParams(phxLayer.asBinary());
					scheme.placeLast(layerObject);
				}
                    
				// Every page gets a layer captioned with its deduplicated page name, placed before
				// the page's own VSDX layers.
				layerId = Core.generateId();
				SchemeObject layerObject = new SchemeObject(layerId, 204);
				PhxLayer phxLayer = new PhxLayer();
				phxLayer.ID = layerId;
				String name = updateName(page.Name, layerNames);
				layerNames.add(name);
				layerIDs.add(layerId);
				phxLayer.setCaption(name);
				if(pageId > 1.0) 
					phxLayer.PageId = pageId;
				layerObject.setParams(phxLayer.asBinary());
				layerObject.setOrder(layerIDs.size());
				scheme.placeLast(layerObject);
                
				// startLayer marks where this page's VSDX layers begin in layerIDs; AddChild maps
				// a shape's 1-based LayerMember to startLayer + LayerMember - 1. On the first page
				// the cosmetic layer is index 0, the page layer is 1 and startLayer is 2, so
				// LayerMember 1 maps to index 2 and a value of 0 maps to the page layer.
				startLayer = layerIDs.size();				
				int countLayers = page.layers == null ? 0 : page.layers.size();
				for(int j = 0; j < countLayers; ++j)
				{
					layerId = Core.generateId();
					layerObject = new SchemeObject(layerId, 204);
					layerObject.setOrder(layerIDs.size());
					phxLayer = new PhxLayer();
					phxLayer.ID = layerId;
					VsdxLayer layer = page.layers.get(j);
					if(pageId > 1.0) 
						phxLayer.PageId = pageId;
                    
					name = updateName(layer.Name, layerNames);
					layerNames.add(name);
					layerIDs.add(layerId);
					phxLayer.setCaption(name);
					if(pageId > 1.0) 
						phxLayer.PageId = pageId;
                    
					layerObject.setOrder(layerIDs.size());                    
					// Locked VSDX layers become non-selectable.
					phxLayer.Visible = layer.Visible;
					phxLayer.Selectable = !layer.Lock;
					layerObject.setParams(phxLayer.asBinary());
					scheme.placeLast(layerObject);                    
				}
				// Top-level shapes go straight into the scheme with no parent block and are
				// treated as root shapes for glue points.
				int cnt = page.shapes == null ? 0 : page.shapes.size();
				for(int j = 0; j < cnt; ++j)
				{
					VsdxShape shape = page.shapes.get(j);
					
					if(shape != null)
						convertVsdxShape(shape, null, true, false, false, 0, new BaseGraphic.RealPoint());
				}
				++pageIndex;
			}
		}
		
		// Everything placed so far is saved in one pass into the returned bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scheme.saveAll(out, null, true, false);
		
		return out.toByteArray();
	}
	  
	/**
	 * Converts radians to degrees with the sign reversed, e.g. pi/2 gives -90 before NormAngle
	 * normalises it; the extra check brings a result of 360 or more back below 360.
	 */
	public static double convertAngle(double angle)
	{
		double res = -angle * 180.0 / Math.PI;
		res = SchemeEngine.NormAngle(res);
		if(res >= 360.0)
		{
			res = res - 360.0;
		}  
		
		return res;
	}
	
	/**
	 * Copies origin, centre (offset by centerShift), mirror scale and angle from the shape's
	 * millimetre transform into bg. A Paragraph is not scaled: a mirrored axis instead moves its
	 * centre to the reflected position, e.g. with centre 10 and shift 0 the X centre becomes -10.
	 */
	private static void transformBG(VsdxShape vsdxShape, BaseGraphic bg, BaseGraphic.RealPoint size, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint centerShift)
	{	
		VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(vsdxShape, size, parentSize);
            
		bg.OrgX = props.OrgX;
		bg.OrgY = props.OrgY;
		
		// TransProps is created only if absent, so values already on bg survive except for the
		// fields assigned below.
		if(bg.TransProps == null) 
			bg.TransProps = new TransformProps();
		bg.TransProps.CenterX = props.CenterX + centerShift.X;
		bg.TransProps.CenterY = props.CenterY + centerShift.Y;
		
		if(props.ScaleX != 1)
		{
			if(bg instanceof Paragraph)
				bg.TransProps.CenterX = bg.TransProps.CenterX - 2.0*props.CenterX;
			else
				bg.TransProps.ScaleX = props.ScaleX;
		}
		if(props.ScaleY != 1)
		{
			if(bg instanceof Paragraph)
				bg.TransProps.CenterY = bg.TransProps.CenterY - 2.0*props.CenterY;
			else
				bg.TransProps.ScaleY = props.ScaleY;
		}
		bg.TransProps.Angle = props.Angle;
	}
	
	private void updateInscribeAttributes(GraphicBlock block)
	{		
		if(block == null || block.Objects == null)
			return;
		
		for(BaseGraphic bg : block.Objects)
		{
			if(bg instanceof AttributeDef)
			{
				AttributeDef att = ((AttributeDef)bg);
				if(att.Inscribe)
				{
				}				
			}
		}			
	}
	
	/**
	 * Arguments for the AddGP lambda. A non-negative vertIdx takes the point from that vertex
	 * instead of ptX and ptY, and a negative vertIdx or contactNumber leaves that glue-point field
	 * unset.
	 */
	private class AddGPParams
	{
		public final boolean polyline; 
		public final int vertIdx; 
		public final int contactNumber;
		public final double ptX, ptY;
		
		public AddGPParams(boolean polyline, int vertIdx, int contactNumber, double ptX, double ptY)
		{
			this.polyline = polyline; 
			this.vertIdx = vertIdx; 
			this.contactNumber = contactNumber;
			this.ptX = ptX; 
			this.ptY = ptY; 
		}
	}

	/**
	 * Root polylines with at most this many vertices get glue points only at their two ends.
	 */
	private static final int MAX_POLY_POINTS_COUNT = 4;
	
	/**
	 * Adds glue points to bg, either at the ends of a short root polyline or from the shape's
	 * connection rows, which are converted from inches and shifted into bg's local coordinates.
	 */
	private void convertGluePoints(VsdxShape vsdxShape, BaseGraphic bg, boolean root, boolean polyline)
	{
		Consumer<AddGPParams> AddGP = (prm) -> {			
			assert(prm != null);					
			double lPtX = prm.ptX;
			double lPtY = prm.ptY;
			
			if(prm.vertIdx >= 0)
			{				
				lPtX = bg.getVertexX(prm.vertIdx);
				lPtY = bg.getVertexY(prm.vertIdx);				
			}
			
			if(prm.polyline && bg instanceof Polyline)
			{
				((Polyline)bg).addGluePointToVertex(lPtX, lPtY, prm.vertIdx);
			}
			else
			{	
				bg.addGluePoint(lPtX, lPtY);
			}
			
			// Relies on both add calls appending to GluePoints, so the last entry is the point
			// just added.
			int gPIdx = bg.GluePoints.size() - 1;
			if(prm.vertIdx >= 0)
				bg.GluePoints.get(gPIdx).vertIdx = prm.vertIdx; 
			
			if(prm.contactNumber >= 0)
				bg.GluePoints.get(gPIdx).contactNumber = prm.contactNumber;
		};
		
		if(root && polyline && bg.getVerticesCount() <= MAX_POLY_POINTS_COUNT)
		{
			// Contact numbers 1 and 2 tag the start and end vertices.
			AddGP.accept(new AddGPParams(true, 0, 1, 0.0, 0.0));
			AddGP.accept(new AddGPParams(true, bg.getVerticesCount() - 1, 2, 0.0, 0.0));
		}
		else
		{
			if(vsdxShape.connection != null)
			{            
				int rowCount = vsdxShape.connection.rows == null ? 0 : vsdxShape.connection.rows.size();
				if(rowCount > 0)
				{
					double shiftX = 0.0;
					double shiftY = 0.0;
					// The shift moves a row position, given relative to the shape's LocPin, into
					// bg's own frame: polylines use the pin and the origin, other shapes the
					// transform centre. E.g. a polyline with locPin (5,3), pin (20,10) and origin
					// (12,-4) gets shift (3,-3). A non-polyline without TransProps gets no shift.
					BaseGraphic.RealPoint locPin = vsdxShape.getLocPinMM();
					if(bg instanceof Polyline)
					{
						BaseGraphic.RealPoint pin = vsdxShape.getPinMM();
						vsdxShape.getShapeSizeMM();
						shiftX = -locPin.X + pin.X - bg.OrgX;
						shiftY = locPin.Y - pin.Y - bg.OrgY;
					}
					else 
					{
						if(bg.TransProps != null)
						{
							shiftX = -locPin.X - bg.TransProps.CenterX;
							shiftY = locPin.Y - bg.TransProps.CenterY;
						}
					}
					for(int i = 0; i < rowCount; ++i)
					{
						VsdxConnection.VsdxConnectionRow row = vsdxShape.connection.rows.get(i);
						if(row == null) continue;
                        
						// Row coordinates are in inches and Y is negated before the shift is
						// added, so with shift (3,-3) a row at (1, 0.5) in lands at (28.4, -15.7)
						// mm.
						double ptX = inchToMM(row.X);
						double ptY = inchToMM(row.Y);
                        
						AddGP.accept(new AddGPParams(false, -1, VsdxUtils.convertContactNumber(row.Type), ptX + shiftX, -ptY + shiftY));
					}
				}
			}
		}                
		if(bg instanceof GraphicBlock)		
			VsdxUtils.liftGluePoints((GraphicBlock)bg);
	}	
	
	private void convertArrows(VsdxShape shape, Polyline poly)
	{
		
	}
	
	/**
	 * Order value for each object that AddChild places at the top level of the scheme, incremented
	 * once per object.
	 */
	private int orderIndex = 0;
	
	private void applyGradientProperties(VsdxShape vsdxShape, BaseShape shape)	{
	}
	
	/**
	 * Style snapshot taken when a shape's first child is styled; later children of the same shape
	 * reuse it.
	 */
	private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();
	private Scheme scheme;
	/**
	 * When true, applyShapeStyle clears the pen and background colours and uses white as the brush
	 * colour for non-pattern fills.
	 */
	private boolean currentLayerColor;
	/**
	 * Multiplies line widths in applyShapeStyle.
	 */
	private double currentPageScale = 1.0;
	private SchemeEngine engine;
	private DoubleList layerIDs;
	private int startLayer;
	/**
	 * Line widths are rounded to multiples of this many millimetres by roundWithTol.
	 */
	private static final double SIZE_STEP = 0.1;
	
	/**
	 * Applies line and fill style to a BaseShape and leaves other graphics alone. With getStyle
	 * true the shape's cells are first copied into currentShapeStyle, and the stored style is then
	 * applied, so a later call with getStyle false reuses the last snapshot. Polylines get only
	 * pen settings and no brush.
	 */
	private void applyShapeStyle(BaseGraphic bg, boolean polyline, boolean getStyle, 
		boolean noFill, boolean noLine, VsdxShape vsdxShape)
	{      
		if(!(bg instanceof BaseShape)) return;
		
		BaseShape shape = (BaseShape)bg;
		if(getStyle)
		{
			currentShapeStyle.LinePattern = vsdxShape.LinePattern;
			if(!currentLayerColor) currentShapeStyle.pColor = vsdxShape.LineColor;
			currentShapeStyle.lWidth = vsdxShape.LineWeight;
			currentShapeStyle.LineTransp = vsdxShape.LineColorTrans;
			currentShapeStyle.FillPattern = vsdxShape.FillPattern;
			currentShapeStyle.Transp = vsdxShape.FillForegndTrans;
			currentShapeStyle.Color = vsdxShape.FillForegnd;
			currentShapeStyle.BkColor = vsdxShape.FillBkgnd;
		}
		
		// A line transparency of "1" is handled like noLine.
		boolean lineTransp = "1".equals(currentShapeStyle.LineTransp);
		shape.PenPattern = VsdxUtils.convertLineStyle(currentShapeStyle.LinePattern, noLine || lineTransp);
		shape.LineCap = VsdxUtils.convertLineCap(vsdxShape.LineCap);
		if(!currentLayerColor)
			shape.pColor = currentShapeStyle.pColor;
		else
			shape.pColor = null;
		// Width is converted from inches, scaled by the page scale and rounded: 0.01 in gives
		// 0.254 mm, which rounds to 0.3 mm, and anything under 0.1 mm becomes 0.
		double d = currentPageScale * inchToMM(VsdxUtils.convertDouble(currentShapeStyle.lWidth));
		shape.lWidth = roundWithTol(Math.abs(d), SIZE_STEP, true);
		if(!polyline)
		{
			if(vsdxShape.isFillGradientEnabled())
			{
				applyGradientProperties(vsdxShape, shape);            
			}
			else
			{
				boolean transp = "1".equals(currentShapeStyle.Transp);
				shape.BrushPattern = VsdxUtils.convertFillStyle(currentShapeStyle.FillPattern, noFill || transp);
				// Fill codes of 10000 and above set both bColor and BkColor; lower codes set only
				// bColor.
				if(shape.BrushPattern >= 10000)
				{
					if(!currentLayerColor)
					{
						shape.bColor = currentShapeStyle.Color;
						shape.BkColor = currentShapeStyle.BkColor;
					}
					else
					{
						shape.BkColor = null;
						shape.bColor = null;
					}
				}
				else
				{
					shape.bColor = !currentLayerColor ? currentShapeStyle.Color : Color.white;
				}
			}
		}
	} 
	
	/**
	 * Mutable state shared by the lambdas of one convertVsdxShape call, held in an object because
	 * lambdas cannot reassign local variables. AddCount counts children added, so zero means the
	 * next child is the first and refreshes the style; GPDone records that a non-polyline already
	 * got glue points.
	 */
	private class ConvertShapeLocal
	{
		int AddCount;
		boolean IsPolylines; 
		boolean GPDone;
	}
	
	/**
	 * Arguments for AddStyleGlueChild; shapeType is the scheme object type, and the value 210
	 * marks a polyline.
	 */
	private class AddStyleGlueChildParams
	{
		public final BaseGraphic shape;
		public final int shapeType;
		public final boolean noFill, noLine;
		
		public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine)
		{
			this.shape = shape;
			this.shapeType = shapeType;
			this.noFill = noFill;
			this.noLine = noLine;
		}
	}
	
	/**
	 * Arguments for AddPoly: the target polyline or polygon, its fill and line suppression flags,
	 * and the points to copy into it.
	 */
	public static class AddPolyParams
	{
		public final Polyline poly;
		public final boolean noFill, noLine;
		public final BaseGraphic.RealPoints pts;
		
		public AddPolyParams(Polyline poly, boolean noFill, boolean noLine, BaseGraphic.RealPoints pts)
		{
			this.poly = poly;
			this.noFill = noFill;
			this.noLine = noLine;
			this.pts = pts;
		}
	}
	
	
	/**
	 * Converts one VSDX shape and its subtree. Groups, shapes with children and 2-D masters become
	 * a GraphicBlock whose children are converted recursively into it; other shapes become a
	 * rectangle, ellipse, polygon or polyline for each visible path. With local true the call
	 * draws the shape's own geometry into its block, with no glue points and no block of its own.
	 * A null parent places results in the scheme as objects; otherwise they go into
	 * parent.Objects.
	 */
	private void convertVsdxShape(VsdxShape shape, GraphicBlock parent, boolean root, boolean inMaster, boolean local, int localCount, 
		BaseGraphic.RealPoint parentSize) throws IOException
	{
		ConvertShapeLocal vars = new ConvertShapeLocal();
		
		vars.AddCount = 0;
		vars.IsPolylines = false;
		vars.GPDone = false;        
		String shapeType = shape.Type;
		boolean oneD = shape.isOneD();        
		int addIdx = -1;	
		  
		double shapeId = 0.0;
		if(!local) shapeId = VsdxUtils.convertDouble(shape.ID);
		
		List<VsdxShape> shapes = shape.shapes; 
		int count = shapes == null ? 0 : shapes.size();
        
		// A library master page ("TypePage") and a merged shape both count as masters, and a
		// master that is not 1-D always becomes a block.
		boolean isLibMaster = "TypePage".equals(shapeType);
        
		boolean isMaster = isLibMaster || shape.isMerged;
        
		// Polylines always get glue points; among other shapes only the first one of this call
		// gets them, and local geometry gets none.
		BiConsumer<BaseGraphic, Boolean> AddGluePoints = (bg, isPoly) -> {
			if(!(bg instanceof BaseShape)) return;
			
			if(local) return;
				
			if(isPoly || !vars.GPDone)				
				convertGluePoints(shape, bg, root, isPoly); 
			
			if(!isPoly)
				vars.GPDone = true;
		};
						
		// Final step for every graphic produced: names it after the shape, gives it an id if it
		// has none and maps its layer, where an index outside layerIDs leaves LayerID unchanged.
		// Top-level graphics are wrapped in scheme objects; IOException is rethrown as
		// InformException because a BiConsumer cannot throw checked exceptions.
		BiConsumer<BaseGraphic, Integer> AddChild = (bg, bgType) -> {
			assert(bg != null && bgType != null);
                        
			if(bg.StringProps == null) bg.StringProps = new TextProps();
			bg.StringProps.Name = shape.getName();
			if(bg.ID == 0.0) bg.ID = Core.generateId();
			int layerIdx = startLayer + VsdxUtils.convertInt(shape.LayerMember) - 1;
			if(layerIdx >= 0 && layerIdx < layerIDs.size())
				bg.LayerID = layerIDs.get(layerIdx);
			++vars.AddCount;
			if(bg instanceof BaseShape)
			{
				VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(shape, null, null);
				// Only a nonzero angle creates TransProps; a zero angle leaves the graphic's
				// transform as it is.
				if(props.Angle != 0.0) 
				{
					if(bg.TransProps == null) bg.TransProps = new TransformProps();
					bg.TransProps.Angle = props.Angle;
				}
			}	
			if(parent != null)
			{				
				if(parent.Objects == null) parent.Objects = new ArrayList();
				parent.Objects.add(bg);
			}
			else
			{
				assert(bgType != 0);
				SchemeObject obj = new SchemeObject(bg.ID, bgType);
				obj.setOrder(orderIndex++);	
				try {					
					obj.setParams(bg.asBinary()); } 
					catch(IOException ex) {
						throw new InformException("Ошибка конвертации VSDX", ex); } 
				
				scheme.placeLast(obj);  
			} 			
		};
				
		// Style must come before AddChild, since AddChild increments AddCount and only the first
		// child, seen at count 0, refreshes currentShapeStyle.
		Consumer<AddStyleGlueChildParams> AddStyleGlueChild = (prm) -> {			
			assert(prm != null && prm.shape != null && prm.shapeType != 0);

            boolean isPolyline = prm.shapeType == 210;
                        
            applyShapeStyle(prm.shape, isPolyline, vars.AddCount == 0, prm.noFill, prm.noLine, shape);
            AddGluePoints.accept(prm.shape, isPolyline);
            AddChild.accept(prm.shape, prm.shapeType);            
		};
		
		// Copies the points, recomputes the origin, then shifts it by half the parent size: with
		// parentSize (40, 20) the origin moves by -20 in X and +10 in Y. Polygon instances use
		// type 211; everything else uses 210 and marks the call as containing polylines.
		Consumer<AddPolyParams> AddPoly = (prm) -> {
			assert(prm != null && prm.poly != null && prm.pts != null);
			
			int type = prm.poly instanceof Polygon ? 211 : 210;
			if(type == 210){				
				vars.IsPolylines = true;
			}
			prm.poly.Points = prm.pts.getPoints();
			prm.poly.calcOrgAndAjust(BaseGraphic.NO_POINT, true);  			
			prm.poly.OrgX = prm.poly.OrgX - 0.5*parentSize.X;
			prm.poly.OrgY = prm.poly.OrgY + 0.5*parentSize.Y;  			
			
			AddStyleGlueChild.accept(new AddStyleGlueChildParams(prm.poly, type, prm.noFill, prm.noLine));
          
			if(type == 210)
				convertArrows(shape, prm.poly);
		};
		
		 //проверка, содержит ли блок графические объекты       
		Predicate<GraphicBlock> CheckIsGeom = (candidate) ->
		{
			// A block with no objects, or with only Attribute objects, counts as having no
			// geometry.
			if(candidate.Objects == null) 
				return false;
			
			for(BaseGraphic g : candidate.Objects)
			{
				if(!(g instanceof Attribute))
					return true;
			}
			return false;
		}; 
            
		BaseGraphic.RealPoint size = shape.getShapeSizeMM();
		BaseGraphic.RealPoint centerShift =  new BaseGraphic.RealPoint(); 
            
		// Blocks are built only when not local, so the recursive local calls below always take the
		// geometry branch.
		if (("TypeGroup".equals(shapeType) 
			|| count > 0 || (isMaster && !oneD)) && !local)
		{
			GraphicBlock block = new GraphicBlock();
			block.setEngine(engine);
			BaseGraphic.RealPoint lSize = new BaseGraphic.RealPoint();
			int groupDisplayMode = 0;
			
			// Library masters keep the default lSize and skip the DisplayMode geometry; mode "1"
			// draws the shape's own geometry into the block before the children, mode "2" after
			// them.
			if(!isLibMaster) 
			{
				lSize = size;
				if("1".equals(shape.DisplayMode))
					convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
			}
			
			for (int i = 0; i < count; ++i)
			{
				VsdxShape childShape = shape.shapes.get(i);
				if (childShape != null)
				{
					// Children of a library master are converted as roots, and children inside any
					// master carry inMaster.
					convertVsdxShape(childShape, block, isLibMaster, isMaster || inMaster, false, 0, lSize);
				}
			}				
            
			boolean isGeom = CheckIsGeom.test(block);
			if(!isLibMaster)
			{
				if("2".equals(shape.DisplayMode))				    
				{
					convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
					isGeom = CheckIsGeom.test(block);
				}
                
				// text is empty here, so only geometry lets the block through.
				String text = "";
				if (isGeom || !text.trim().isEmpty())
				{
					int childrenCount = block.Objects == null ? 0 : block.Objects.size();
					// A block holding nothing, or a single Paragraph, is dropped by the return
					// below; a Paragraph counts as geometry for CheckIsGeom, so this separate test
					// is what catches it.
					boolean onlyTextInBlock = childrenCount == 1 && block.Objects.get(0) instanceof Paragraph 
						&& text.trim().isEmpty();                    
					if (isGeom && !onlyTextInBlock)
					{
						//если содержится графика, пересчитаем границы блока
						block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
					}
					else if (childrenCount == 0 || onlyTextInBlock)
					{
						//пустой текст - не добавляем
						return;
					}
                    
					// The block's origin after calcOrgAndAjust is added to the transform centre.
					transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
					isGeom = isGeom || CheckIsGeom.test(block);
                    
					if (isGeom) //может и не быть графики, например, если только текст
					{
						updateInscribeAttributes(block);
						convertGluePoints(shape, block, root, false);
					}
				}
			}
            
			// A block with no geometry is discarded together with its children.
			if (isGeom)
			{
				AddChild.accept(block, 202);
			}
		}
		else
		{                
			// Leaf geometry: the fill paths listed by getFillArr and the line-only paths listed by
			// getLineArr are turned into shapes.
			int visiblePathsCount = shape.getVisiblePaths().size();
                    
			if (visiblePathsCount > 0)
			{
				boolean singlePath = localCount <= 0 && visiblePathsCount == 1;
				IntegerList fillArr = shape.getFillArr(); 
				int fillCount = fillArr.size(); 
				// Several fill paths are merged into one Polygon whose Counts holds the point
				// count of every subpath. E.g. a path of 10 points with move-to offsets [0, 4, 7]
				// adds counts 4, 3 and 3. Paths with fewer than two points are left out.
				boolean isPolyPolygon = fillCount > 1;
				if (isPolyPolygon)
				{
					BaseGraphic.RealPoints pointList = new BaseGraphic.RealPoints();
					IntegerList cntList = new IntegerList(2);
					for (int i = 0; i < fillCount; ++i)
					{				
						int pathIdx = fillArr.get(i);
						VsdxGeometry geometry = shape.geometries.get(pathIdx);
						BaseGraphic.RealPoints points = geometry.getPoints(local, true);						
						int pointsCount = points.size();                            
						if (pointsCount >= 2)
						{
							pointList.addAll(points);
							IntegerList moveArr = geometry.getMoveArr();
							int lastMove = 0;
							int moveArrSize = moveArr.size();							
							for(int j = 1; j < moveArrSize; ++j){
								int curMove = moveArr.get(j);
								cntList.add(curMove - lastMove);
								lastMove = curMove;
							}	
							cntList.add(pointsCount - lastMove);
						}
					}
					if (!pointList.isEmpty() && !cntList.empty())
					{
						Polygon polygon = new Polygon();
						polygon.setEngine(engine);
						polygon.Counts = cntList.toArray();
						AddPoly.accept(new AddPolyParams(polygon, false, false, pointList));
					}
				}
				int pathIdx = 0;
				IntegerList lineArr = shape.getLineArr(); 
				int lineCount = lineArr.size(); 
				// Index 0 stands for the single fill path and indices 1 to lineCount for the line
				// paths; with zero or several fill paths index 0 is skipped, several having
				// already been drawn as the merged polygon above.
				int pathsCount = lineCount + 1; 
				for(int i = 0; i < pathsCount; ++i){					
					if(i == 0){						
						if(fillCount != 1) continue;
						pathIdx = fillArr.get(0);
					}
					else
						pathIdx = lineArr.get(i-1);
					// Only the fill path may be filled, and only if the shape's fill is not empty;
					// line paths always get noFill, and only the fill path honours the geometry's
					// NoLine.
					boolean noFill = i != 0;
					boolean isFill = !noFill && !shape.checkEmptyFill();					
					VsdxGeometry geometry = shape.geometries.get(pathIdx);
					BaseGraphic.RealPoints points = geometry.getPoints(local, true);                        
					int pointsCount = points.size();
					IntegerList moveToIdxs = geometry.getMoveArr();
					
					boolean closed = geometry.getClosed() > 0;
                    boolean isEllipse = geometry.isEllipse();
					boolean isRect = geometry.isRect();
                        
					if (!(isEllipse || isRect) && pointsCount < 2){						
						continue;
					}                        
					boolean noLine = i == 0 && geometry.NoLine;                    
					                    
					// Ellipses and rectangles take their size from the shape rather than from the
					// path points, so they are kept even with fewer than two points; ellipses use
					// 60 slices.
					if (isEllipse || isRect)
					{
						Rectangle rectangle = null;
						int bsType = 214;
                            
						if (isEllipse)
						{
							rectangle = new Ellipse();
							((Ellipse)rectangle).Slices = 60;
							bsType = 215;
						}
						else
						{
							rectangle = new Rectangle(); 
						}
						rectangle.setEngine(engine);
						rectangle.SideX = size.X; 
						rectangle.SideY = size.Y;
						// Non-local shapes get the full shape transform; local geometry gets only
						// a centre, and only when centerShift is nonzero.
						if (!local)
						{							
							transformBG(shape, rectangle, size, parentSize, centerShift);
						}
						else if(centerShift.X != 0.0 || centerShift.Y != 0.0)
						{
							if(rectangle.TransProps == null) rectangle.TransProps = new TransformProps();
							rectangle.TransProps.CenterX = centerShift.X;
							rectangle.TransProps.CenterY = centerShift.Y;
						}
                            
                        AddStyleGlueChild.accept(new AddStyleGlueChildParams(rectangle, bsType, noFill, noLine));
					}
					else
					{						
						int moveToIdxsCount = moveToIdxs.size();
							int moveToCount = moveToIdxsCount;
							// Returns the points of one move-to subpath, from its start offset up
							// to but not including the next start or the end. E.g. offsets [0, 4]
							// on 7 points give points 0..3 and 4..6. With at most one offset the
							// whole list is returned; an out-of-range index or an empty slice
							// gives null.
							Function<Integer, BaseGraphic.RealPoints> GetPointsByMoveToIdx = (moveToIdx) -> {
							if (moveToCount <= 1)
							{
								return points;
							}
							else if(moveToIdx >= 0 && moveToIdx < moveToCount)
							{								
								int idx1 = moveToIdxs.get(moveToIdx); 
								int idx2 = moveToIdx < moveToCount - 1 ? moveToIdxs.get(moveToIdx+1) : points.size();
								idx2--;
								int cnt = idx2 - idx1 + 1;
								if(cnt <= 0) return null;
								BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
								for(int p = 0; p < cnt; ++p)
									result.add(points.get(idx1+p));
								return result;								
							}
							else 
								return null;
						};
						// Each subpath with at least two points becomes its own graphic; a closed
						// subpath of more than two points becomes a Polygon when the path is
						// filled or has at most one subpath, and a Polyline otherwise.
						for(int j = 0; j < moveToCount; ++j){							
							BaseGraphic.RealPoints pts = GetPointsByMoveToIdx.apply(j);
							int ptsLength = pts == null ? 0 : pts.size();
							if(ptsLength < 2) continue;
							Polyline polyline = null;							
							if(closed && ptsLength > 2 && (isFill || moveToCount <= 1))
							{
								polyline = new Polygon();
								((Polygon)polyline).Counts = new int[]{ pts.size() };
							}
							else
							{
								polyline = new Polyline();
							}
							polyline.setEngine(engine);
							
							AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, pts));
						}
					}
				}
			}                            
        }
    } 
	
	/**
	 * Writes the values as consecutive 8-byte little-endian doubles under one tag, e.g. (1.5, 0.0)
	 * writes 16 bytes. Nothing is written for a null writer, tag 0, no values or all-zero values.
	 */
	public static void writeDoubles(TaggedWriter writer, int tag, double... values) throws IOException
	{
		if(writer == null || tag == 0)
			return;
		
		if(values == null || values.length == 0)
			return;
		
		boolean hasValues = false;
		for(int i = 0; !hasValues && i < values.length; ++i)
			hasValues = values[i] != 0.0;
		
		if(!hasValues)
			return;
		
		byte[] tmpBytes = new byte[8 * values.length];
		
		for(int k = 0; k < values.length; ++k)
			LittleEndian.setDouble(values[k], tmpBytes, k*8);
		
		writer.putRaw(tag, tmpBytes);
	}
		
	/**
	 * Same as writeDoubles but with 4-byte little-endian ints; all zeros again write nothing.
	 */
	public static void writeInts(TaggedWriter writer, int tag, int... values) throws IOException
	{
		if(writer == null || tag == 0)
			return;
		
		if(values == null || values.length == 0)
			return;
		
		boolean hasValues = false;
		for(int i = 0; !hasValues && i < values.length; ++i)
			hasValues = values[i] != 0;
		
		if(!hasValues)
			return;
		
		byte[] tmpBytes = new byte[4 * values.length];
		
		for(int k = 0; k < values.length; ++k)
			LittleEndian.setInteger(values[k], tmpBytes, k*4);
		
		writer.putRaw(tag, tmpBytes);
	}
	
	/**
	 * Writes shapeType and version together as two ints under tag 2, so if both are zero nothing
	 * is written.
	 */
	public static void writeShapeClassInfo(TaggedWriter writer, BaseGraphic.ShapeClassInfo shapeInfo) throws IOException
	{
		if(writer == null || shapeInfo == null)
			return;
		
		writeInts(writer, 2, shapeInfo.shapeType, shapeInfo.version);
	}
	
	/**
	 * Packs the colour as 0x00BBGGRR and drops alpha: pure red (255, 0, 0) is written as 255, pure
	 * blue as 0xFF0000.
	 */
	public static void writeColor(TaggedWriter writer, int tag, Color color) throws IOException
	{
		if(writer == null || color == null) return;
		
		writer.putInt32(tag, (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed());
	}
	
	//округление до кратного tol; толщина линии меньше tol обнуляется
	private double roundWithTol(double value, double tol, boolean isLineWidth)
	{
		// Rounds the absolute value, so the sign is lost: with tol 0.1, 0.26 gives 0.3 and a line
		// width of 0.04 gives 0.
		return isLineWidth && Math.abs(value) < tol ? 0.0 : tol * Math.round(Math.abs(value)/tol);
	}
}
