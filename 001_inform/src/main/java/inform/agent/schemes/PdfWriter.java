/*
 * Draws a parsed scheme into a PDF with PDFBox. saveToStream parses and sorts the scheme, works
 * out its bounds, opens one page per scheme page (or one page when there are none), and sends each
 * sorted shape through writeShape, which picks a type-specific writer. All writers turn scheme
 * millimetres into PDF points through fx, fy and fs. Around each shape they share the engine's GTM
 * transform and tmpAngle, which are combined and then restored, and the insertMode flag.
 * contentStream always belongs to the page most recently added. The document is saved and closed
 * at the end of saveToStream, so an instance serves one save.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.utils.ImageInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfWriter {
	
	/**
	 * Margin in millimetres around the scheme on every page; fx and fy add it before converting to
	 * points.
	 */
	private static final double PAGE_MARGIN = 10.0;
	/**
	 * Largest page side in millimetres, margins included; 5080/25.4*72 gives 14400 points. Schemes
	 * bigger than this are scaled down in addPage.
	 */
	private static final double PAGE_MAX_SIZE = 5080.0;
	/**
	 * Font sizes in points above this are capped, and the excess is applied as a text-matrix scale
	 * in writeParagraph.
	 */
	private static final double PDF_MAX_FONTSIZE = 300.0;
	/**
	 * Multiplier on the font descent used only for the font named "Txt" (see
	 * fontDescentCorrection).
	 */
	private static final double FONT_DESCENT_CORRECTION_TXT = 1.7;
	
	/**
	 * Dash arrays in points, not scaled by schemeScale; the zero gap in the solid pattern gives a
	 * continuous line.
	 */
	private final static float[] PEN_PATTREN_SOLID = {15.0F, 0.0F};
	private final static float[] PEN_PATTREN_DASH = {21.0F, 9.0F};
	private final static float[] PEN_PATTREN_DOT = {6.0F, 6.0F};
	private final static float[] PEN_PATTREN_DASH_DOT = {18.0F, 9.0F, 6.0F, 9.0F};
	private final static float[] PEN_PATTREN_DASH_DOT2 = {18.0F, 6.0F, 6.0F, 6.0F, 6.0F, 6.0F};
	

	private final Scheme scheme;
	private final SchemeEngine engine;
	
	/**
	 * Mutable coordinate pair; assign copies both coordinates from another instance.
	 */
	public class RealPoint {
		private double x = 0.0;
		private double y = 0.0;
		
		public RealPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
		
		public void assign(RealPoint source) {
			x = source.x;
			y = source.y;
		}
	}
	
	/**
	 * Uniform shrink factor for both axes, so the aspect ratio is kept; addPage resets it to 1 and
	 * recomputes it for each page.
	 */
	private double schemeScale = 1.0;
	/**
	 * Scheme-space origin mapped to the page margin; set in saveToStream before any page is added.
	 */
	private double schemeLeft = 0.0;
	private double schemeBottom = 0.0;
	/**
	 * True only while writeInsert draws a primitive's contents; writePolyline reads it to pick the
	 * pen pattern.
	 */
	private boolean insertMode = false;
	
	private final PDDocument pdf;
	private PDPage page;
	/**
	 * Stream of the current page; addPage replaces it, so saveToStream must close it before adding
	 * the next page.
	 */
	PDPageContentStream contentStream = null;
	
	/**
	 * Font cache filled lazily by getPDFont. A null slot means not yet loaded; each font is tied
	 * to this writer's pdf document.
	 */
	private PDFont arial = null;
	private PDFont arialbd  = null;
	private PDFont arialbi  = null;
	private PDFont ariali = null;
	private PDFont cour = null;
	private PDFont courbd  = null;
	private PDFont courbi  = null;
	private PDFont couri = null;
	private PDFont tahoma = null;
	private PDFont tahomabd  = null;
	
	private PDFont times = null;
	private PDFont timesbd  = null;
	private PDFont timesbi  = null;
	private PDFont timesi = null;
	


	/**
	 * Font-file lookup created on first use by getFontFileNameFromINI.
	 */
	private PdfGenerator.IniFile ini = null;

	

	
	
	
	/**
	 * The temp-file-only memory setting keeps the document's buffers in temporary files rather
	 * than on the heap, which matters for large schemes with images.
	 */
	public PdfWriter(Scheme scheme) {
		this.scheme = scheme;
		engine = new SchemeEngine(this.scheme);		
		engine.InitTmpProps();
		pdf = new PDDocument(MemoryUsageSetting.setupTempFileOnly());
	}
	
	
	/**
	 * Converts millimetres to PDF points; 25.4 mm gives 72 pt, and the 10 mm margin gives about
	 * 28.35 pt.
	 */
	private static double mmTo1_72inch(double mm) {
		return (mm/25.4)*72.0;
	}
	
	
	/**
	 * Maps a scheme x to a page x: shift so schemeLeft lands on the margin, then scale. With
	 * schemeLeft 100, v 150 and scale 1, the result is (50+10) mm, about 170.1 pt.
	 */
	private double fx(double v) {
		return mmTo1_72inch(schemeScale*(v-schemeLeft)+PAGE_MARGIN);
	}
	
	/**
	 * Flips the y axis: scheme y grows downward, PDF y grows upward. Since schemeBottom is top
	 * plus height, v equal to the scheme top maps to height plus margin, which is one margin below
	 * the page's top edge.
	 */
	private double fy(double v) {
		return mmTo1_72inch(schemeScale*(schemeBottom-v)+PAGE_MARGIN);
	}
	
	/**
	 * Scales a length (line width, font size, image size) with no offset.
	 */
	private double fs(double v) {
		return mmTo1_72inch(schemeScale*v);
	}
	
	
	/**
	 * Sizes the next page from the scheme bounds. With sw 10000 and sh 4000, maxPageSpace is 5060
	 * and the scale is 0.506; the width becomes (int)14343.3 plus 2*28 = 14399 pt.
	 */
	private void addPage() throws Exception {
		schemeScale = 1.0;
		double sw = scheme.getSchemeWidth();
		double sh = scheme.getSchemeHeight();
		double maxPageSpace = PAGE_MAX_SIZE - 2*PAGE_MARGIN;
		if (sw > maxPageSpace || sh > maxPageSpace) {
			schemeScale = sw > sh ? maxPageSpace/sw : maxPageSpace/sh;
		}
		// Truncated to whole points, so the page margin is 28 pt while fx and fy offset by about
		// 28.35 pt.
		int m = (int) mmTo1_72inch(PAGE_MARGIN);
		int pw = (int) mmTo1_72inch(schemeScale*sw) + 2*m; 
		int ph = (int) mmTo1_72inch(schemeScale*sh) + 2*m;
		
		page = new PDPage(new PDRectangle(pw, ph));
		pdf.addPage(page);
		// Every draw call after this goes to the new page until contentStream is closed.
		contentStream = new PDPageContentStream(pdf, page);
	}
	

	
	
	/**
	 * Calls run in a fixed order: parse, sort, then bounds, because the origin fields below need
	 * calcSchemeBounds. If no layers remain after sorting, it returns before any page is made and
	 * nothing is written to out.
	 */
	public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
		
		scheme.parse(dbMgr);
		scheme.sortObjects();
		if (scheme.SortLayers.isEmpty()) return; // Empty scheme
		
		scheme.calcSchemeBounds();
		this.schemeLeft = scheme.getSchemeLeft();
		// The bottom edge is derived as top plus height; fy measures downward distances from it.
		this.schemeBottom = scheme.getSchemeTop() + scheme.getSchemeHeight();
		
		// With no scheme pages, all shapes go on one page; passing null to writeShapes turns off
		// the per-page layer filter.
		if (scheme.Pages.empty()) {
			addPage();

				writeShapes(null);
				contentStream.close();
		} else {
			// Each scheme page gets its own PDF page, and writeShapes keeps only layers whose
			// PageId matches it.
			Iterator<SchemePage> it = scheme.Pages.iterator();
			while (it.hasNext()) {
				SchemePage schemePage = it.next();
				addPage();

					writeShapes(schemePage);
					contentStream.close();

			}
		}
		
		
		// The document is closed after saving, so this writer cannot save again.
		pdf.save(out);
		pdf.close();
	}
	
	
	/**
	 * Codes 0 to 4 select a dash array and any other code draws solid. Code 5 (no pen) never
	 * reaches here because callers return first.
	 */
	private void writePenPattern(int pPattern) throws Exception {
		
		switch (pPattern) {
		case 0: contentStream.setLineDashPattern(PEN_PATTREN_SOLID, 0.0F); break;
		case 1: contentStream.setLineDashPattern(PEN_PATTREN_DASH, 0.0F); break;
		case 2: contentStream.setLineDashPattern(PEN_PATTREN_DOT, 0.0F); break;
		case 3: contentStream.setLineDashPattern(PEN_PATTREN_DASH_DOT, 0.0F); break;
		case 4: contentStream.setLineDashPattern(PEN_PATTREN_DASH_DOT2, 0.0F); break;
		default: contentStream.setLineDashPattern(PEN_PATTREN_SOLID, 0.0F);
		}
	}
	
	
	/**
	 * Adds a path of count points taken from interleaved x,y pairs starting at point number index
	 * (not array offset); index 3 starts at pts[6]. The path is only built here; the caller
	 * closes, fills or strokes it.
	 */
	private void writePoints(double[] pts, int index, int count) throws Exception {

		for (int i = 0; i < count; i++) {
			int idx = 2*(index+i);					
			if (i == 0)
				contentStream.moveTo((float)fx(pts[idx]), (float)fy(pts[idx+1]));
			else 
				contentStream.lineTo((float)fx(pts[idx]), (float)fy(pts[idx+1]));
		}

	}
	
	
	/**
	 * Builds a chain of cubic Bezier segments: one start point plus three points per segment, each
	 * segment starting where the previous one ended. With count 7, ns is 2; segment 0 uses points
	 * 0 to 3 and segment 1 uses points 3 to 6.
	 */
	private void writeCurvePoints(double[] pts, int index, int count) throws Exception {
		
		int ns = (count - 1)/3;
		for (int i = 0; i < ns; i++) {
			int i0 = 2*(index + i*3);
			int i1 = i0 + 2;
			int i2 = i0 + 4;
			int i3 = i0 + 6;
			
			if (i == 0)
				contentStream.moveTo((float)fx(pts[i0]), (float)fy(pts[i0+1]));
			
			contentStream.curveTo((float)fx(pts[i1]), (float)fy(pts[i1+1]),
							      (float)fx(pts[i2]), (float)fy(pts[i2+1]),
							      (float)fx(pts[i3]), (float)fy(pts[i3+1]));		
		}
		
	}
	
	
	/**
	 * Walks the globally sorted shape list in order, so paint order follows the sort. Null or
	 * unparsed entries are logged and skipped rather than ending the page.
	 */
	private void writeShapes(SchemePage schemePage) throws Exception {
		List<SchemeObject> sShapes = scheme.SortShapes;
		int shapesCount = sShapes.size();
		for (int i = 0; i < shapesCount; i++) {
			SchemeObject o = sShapes.get(i);
			if (o == null) {
				inform.agent.Core.logger.info(
						"PdfWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).",
						i, scheme.getSchemeId());
				// пропускаем объект i
				continue;
			}
			// The object's lock is held while its graphic is read and drawn.
			synchronized (o) {
				BaseGraphic bg = o.BG;
				if (bg == null) {
					inform.agent.Core.logger.info(
							"PdfWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).",
							o.getID(), scheme.getSchemeId());
					// пропускаем неразобранный объект i
					continue;
				}
				
				// The layer is looked up only when it changes between consecutive shapes, which is
				// cheap when shapes are grouped by layer.
				if (engine.tmpLayer == null || engine.tmpLayer.ID != bg.LayerID) //sets engine.tmpLayer for the element being processed
					engine.setTmpLayer(bg.LayerID);
				// Draws only on existing layers that are both exportable and visible, and, when a
				// page is given, only on that page's layers.
				if (engine.tmpLayer != null && engine.tmpLayer.Exportable && engine.tmpLayer.Visible
						&& (schemePage == null || schemePage.getNormalizeId() == engine.tmpLayer.PageId))
					writeShape(bg);
			}
			
		}
	}
	
	
	/**
	 * Combines the shape's own transform onto the engine's GTM, draws, then restores GTM and
	 * tmpAngle in finally. Nested block children therefore build on their parent's transform
	 * without leaking it into the next sibling.
	 */
	private void writeShape(BaseGraphic bg) throws Exception {
		
		AffineTransform OldGTM = new AffineTransform();
		OldGTM.setTransform(engine.GTM);
		
		double oldAngle = engine.tmpAngle;
		// The angle is tracked separately because images and text are rotated with PDF matrices
		// rather than through point transforms.
		if (bg.TransProps != null && bg.TransProps.Angle != 0.0) engine.tmpAngle = engine.tmpAngle + bg.TransProps.Angle;
		
		try {		
			engine.GTM.concatenate(SchemeEngine.GenTransform(bg));
			
			// The order of these tests matters: AttributeDef and AttributeRef are Paragraphs, and
			// Paragraph and Image are Rectangles (as their writers' calls show), so the subtypes
			// must be tested first.
			if (bg instanceof PhxGraphicInsert) writeInsert((PhxGraphicInsert)bg);
			else if (bg instanceof GraphicBlock) writeBlock((GraphicBlock)bg);
			else if (bg instanceof Polygon) writePolygon((Polygon) bg);
			else if (bg instanceof Region) writeRegion((Region) bg);
			else if (bg instanceof Spline) writeSpline((Spline) bg);
			else if (bg instanceof Polyline) writePolyline((Polyline) bg);
			else if (bg instanceof Pie) writePie((Pie) bg);
			else if (bg instanceof Ellipse) writeEllipse((Ellipse) bg);
			else if (bg instanceof AttributeDef) writeAttributeDef((AttributeDef) bg);
			else if (bg instanceof AttributeRef) writeAttributeRef((AttributeRef) bg);
			else if (bg instanceof Paragraph) writeParagraph((Paragraph) bg);
			else if (bg instanceof Image) writeImage((Image) bg);
			else if (bg instanceof Rectangle) writeRectangle((Rectangle) bg);
			
		}
		finally {		
			engine.GTM.setTransform(OldGTM);
			engine.tmpAngle = oldAngle;
		}
	}
	
	
	/**
	 * Needs at least two points. The pen pattern comes from three rules: inside an insert, -1
	 * becomes solid (0); outside an insert, a positive primitive ID from getActualPrimID forces
	 * solid; otherwise the engine's actual pattern is used.
	 */
	private void writePolyline(Polyline bg) throws Exception {
		
		int pCount = bg.Points != null ? bg.Points.length/2 : 0;
		if (pCount < 2) return;
		
		double[] pts = engine.MulPoints(bg.Points);
		int pPattern = (insertMode && bg.PenPattern == -1)? 0 : bg.PenPattern;
		boolean isSpec = !insertMode && (engine.getActualPrimID(pPattern, bg.PrimID) > 0.0d);
		pPattern = isSpec ? 0 : engine.getActualPenPattern(pPattern);
		writeAsPolyline(bg, pts, 0, pCount, pPattern);
    }
	
	
	private void writeAsPolyline(BaseShape bg, double[] pts, int index, int count, int pPattern) throws Exception {
		// Pattern 5 means no pen, so nothing is drawn.
		if (pPattern == 5) return;

		Color pColor = engine.getActualPColor(bg.pColor);
		double lWidth = engine.getActualLWidth(bg.lWidth);
		contentStream.setStrokingColor(pColor);
		contentStream.setLineWidth((float)fs(lWidth));
		writePenPattern(pPattern);
		writePoints(pts, index, count);
		contentStream.stroke();
	}
	
	
	/**
	 * Same as the overload above, but the pattern is resolved from the shape's own PenPattern.
	 */
	private void writeAsPolyline(BaseShape bg, double[] pts, int index, int count) throws Exception {
		int pPattern = engine.getActualPenPattern(bg.PenPattern);
		writeAsPolyline(bg, pts, index, count, pPattern);
	}
	
	
	private void writeSpline(Spline bg) throws Exception {
		int pCount = bg.Points != null ? bg.Points.length/2 : 0;
		// Valid point counts are 4, 7, 10 and so on. pCount 1 gives (-3)%3 == 0 in Java, so the
		// pCount < 2 test is what rejects it.
		if ((pCount < 2) || ((pCount - 4)%3 != 0)) return;
		
		int pPattern = engine.getActualPenPattern(bg.PenPattern);
		if (pPattern == 5) return;
		
		Color pColor = engine.getActualPColor(bg.pColor);
		double lWidth = engine.getActualLWidth(bg.lWidth);
		contentStream.setStrokingColor(pColor);
		contentStream.setLineWidth((float)fs(lWidth));
		writePenPattern(pPattern);
		double[] pts = engine.MulPoints(bg.Points);
		writeCurvePoints(pts, 0, pCount);
		contentStream.stroke();
	}
	
	
	private void writePolygon(Polygon bg) throws Exception {
		writeAsPolygon(bg, engine.MulPoints(bg.Points), bg.Counts);
	}
	
	
	/**
	 * Brush pattern 1 means no fill and pen pattern 5 means no outline; the fill and stroke
	 * colours are set before the path is built.
	 */
	private void writeAsPolygon(BaseShape bg, double[] pts, int[] counts) throws Exception {
		
		int bPattern = engine.getActualBrushPattern(bg.BrushPattern);
		boolean isFill = bPattern != 1;
		
		if (isFill) {
			Color bColor = engine.getActualBColor(bg.bColor);
			contentStream.setNonStrokingColor(bColor);
		}
		
		int pPattern = engine.getActualPenPattern(bg.PenPattern);
		boolean isPen = pPattern != 5;
		
		if (pPattern != 5) {
			Color pColor = engine.getActualPColor(bg.pColor);
			double lWidth = engine.getActualLWidth(bg.lWidth);
			contentStream.setStrokingColor(pColor);
			contentStream.setLineWidth((float)fs(lWidth));
			writePenPattern(pPattern);
		}
		
		if (!isFill && !isPen) return;
		
		int pCount = (pts == null) ? 0 : pts.length/2;
		if (pCount < 2) return;
		
		// Without counts, all points form one ring. With a single count, vCount stays pCount and
		// counts[0] is ignored.
		int sectCount = (counts == null) ? 1 : counts.length;
		int vCount = pCount;
		int counter = 0;

		for (int i = 0; i < sectCount; i++) {
			// A section that would run past the end is clipped to the remaining points. With
			// pCount 10 and counts {4, 8}, the rings get 4 and 6 points.
			if (sectCount > 1)
				vCount = (counter + counts[i] <= pCount) ? counts[i] : pCount - counter;
			
			writePoints(pts, counter, vCount);
			contentStream.closePath();

			counter += vCount;
		}
		
		// The even-odd rule makes inner rings cut holes in the outer ring.
		if (isFill && isPen)
			contentStream.fillAndStrokeEvenOdd();
		else if (isFill)
			contentStream.fillEvenOdd();
		else
			contentStream.stroke();
	}
	
	
	/**
	 * Works like writeAsPolygon, but each ring is a Bezier chain drawn by writeCurvePoints.
	 */
	private void writeRegion(Region bg) throws Exception {
		
		double[] pts = engine.MulPoints(bg.Points);
		int pCount = (pts == null) ? 0 : pts.length/2;
		if (pCount < 2) return;
		
		int bPattern = engine.getActualBrushPattern(bg.BrushPattern);
		boolean isFill = bPattern != 1;
		
		if (isFill) {
			Color bColor = engine.getActualBColor(bg.bColor);
			contentStream.setNonStrokingColor(bColor);
		}
		
		int pPattern = engine.getActualPenPattern(bg.PenPattern);
		boolean isPen = pPattern != 5;
		
		if (pPattern != 5) {
			Color pColor = engine.getActualPColor(bg.pColor);
			double lWidth = engine.getActualLWidth(bg.lWidth);
			contentStream.setStrokingColor(pColor);
			contentStream.setLineWidth((float)fs(lWidth));
			writePenPattern(pPattern);
		}
		
		if (!isFill && !isPen) return;
		
		int sectCount = (bg.Counts == null) ? 1 : bg.Counts.length;
		int vCount = pCount;
		int counter = 0;

		for (int i = 0; i < sectCount; i++) {
			if (sectCount > 1)
				vCount = (counter + bg.Counts[i] <= pCount) ? bg.Counts[i] : pCount - counter;
			// A ring whose count is not 3k+1 is skipped, but counter still moves past its points
			// so later rings stay aligned.
			if (vCount > 0 && (vCount - 4)%3 == 0) {
				writeCurvePoints(pts, counter, vCount);
				contentStream.closePath();
			}
			counter += vCount;
		}
		
		if (isFill && isPen)
			contentStream.fillAndStrokeEvenOdd();
		else if (isFill)
			contentStream.fillEvenOdd();
		else
			contentStream.stroke();
	}
	
	
	/**
	 * Corners come from getRectPoints and pass through the engine transform, so rotated rectangles
	 * come out as general quadrilaterals.
	 */
	private void writeRectangle(Rectangle bg) throws Exception {

		double[] points = bg.getRectPoints();
		double[] pts = engine.MulPoints(points);
		writeAsPolygon(bg, pts, null);
	}
	
	
	/**
	 * PhxImage keeps its bytes in Content, other images in Bmp. With no bytes, only the
	 * rectangle's fill and outline are drawn.
	 */
	private void writeImage(Image bg) throws Exception {
		
		byte[] content = null;
		boolean isContent = false;
		if (bg instanceof PhxImage)
			content = ((PhxImage)bg).Content;
		else
			content = bg.Bmp;
		isContent = content != null && content.length > 0;
		
		if (!isContent) {
			writeRectangle(bg);
			return;
		}
		
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		ImageInfo ii = new ImageInfo();
		ii.setInput(in);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// When ImageInfo does not recognise a format, the bytes are treated as raw 3-byte BGR
		// pixels of BmpWidth by BmpHeight, so their length must cover width*height*3.
		if (!ii.check()) {
			BufferedImage src = new BufferedImage(bg.BmpWidth, bg.BmpHeight, BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte buf = new DataBufferByte(content, content.length);
			WritableRaster raster = Raster.createWritableRaster(src.getSampleModel(), buf, null);
			src.setData(raster);
			src.flush();
			ImageIO.write(src, "bmp", out);
		}
		else {
			// The decoded image is drawn at its natural size at the origin of a canvas of BmpWidth
			// by BmpHeight, so it is cropped or padded, not resized.
			BufferedImage src = ImageIO.read(in);
			BufferedImage dst = new BufferedImage(bg.BmpWidth, bg.BmpHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = dst.createGraphics();
			g2.drawImage(src, 0, 0, null);
			g2.dispose();
			ImageIO.write(dst, "bmp", out);
		}
		
		// Both branches re-encode to BMP so PDFBox gets a single format to import.
		content = out.toByteArray();
		
		PDImageXObject pdImage = PDImageXObject.createFromByteArray(pdf, content, null);
		
		double[] points = bg.getRectPoints();
		double[] pts = engine.MulPoints(points);
		
		// The drawn width is the distance from corner 0 to corner 1, and the height the distance
		// from corner 0 to corner 3. Using distances keeps the sizes right when the transform
		// rotates the corners.
		double dx = pts[2] - pts[0];
		double dy = pts[3] - pts[1];
		double dstW = Math.sqrt(dx*dx + dy*dy);
		
		dx = pts[6] - pts[0];
		dy = pts[7] - pts[1];
		double dstH = Math.sqrt(dx*dx + dy*dy);
		
		// The image is placed with corner 3 as its lower-left point. When rotated, the matrix
		// turns about that point (translate, rotate, translate back); the angle is negated because
		// fy flips the y direction.
		boolean isAngle = engine.tmpAngle != 0.0;
		try {
			if (isAngle) {
				Matrix pm = new Matrix();
				double tx = fx(pts[6]);
				double ty = fy(pts[7]);
				pm.translate((float)tx, (float)ty);						
				pm.rotate(-engine.tmpAngle*Math.PI/180.0);
				pm.translate((float)-tx, (float)-ty);
				contentStream.saveGraphicsState();
				contentStream.transform(pm);
			}
			contentStream.drawImage(pdImage, (float)fx(pts[6]), (float)fy(pts[7]), (float)fs(dstW), (float)fs(dstH));
		}
		finally {
			// State is restored only when it was saved, which keeps the save and restore calls
			// paired.
			if (isAngle) contentStream.restoreGraphicsState();
		}
	}
	
	
	/**
	 * The ellipse is approximated by a polygon from SidesToEllipse with Slices segments, then
	 * filled and stroked like any polygon.
	 */
	private void writeEllipse(Ellipse bg) throws Exception {

		double[] points = SchemeEngine.SidesToEllipse(bg.SideX, bg.SideY, bg.Slices);
		double[] pts = engine.MulPoints(points);
		writeAsPolygon(bg, pts, null);
	}
	
	
	private void writePie(Pie bg) throws Exception {

		byte pieType = bg.PieType;
		double sideX = Math.abs(bg.SideX);
		double sideY = Math.abs(bg.SideY);
		// Signs are dropped from the sides so a mirrored pie keeps its shape, and Slices+1 is
		// passed to SidesToPie.
		double[] points = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices+1, pieType, bg.StartAngle, bg.EndAngle);
		//инверт оси Y
		int pCount = points.length/2;
		for (int i = 0; i < pCount; i++) {
			int idx = 2*i + 1;
			points[idx] = -points[idx];
		}
		double[] pts = engine.MulPoints(points);
		
		// Pie type 0 is stroked as an open arc; other types are closed and filled as polygons.
		if (pieType == 0)
			writeAsPolyline(bg, pts, 0, pCount);
		else
			writeAsPolygon(bg, pts, null);
	}
	
		
	/**
	 * Skipped when the current layer hides texts. The background is drawn before the empty-lines
	 * check, so a paragraph with no lines still shows its box.
	 */
	private void writeParagraph(Paragraph bg) throws Exception {
		
		if (!engine.tmpLayer.ShowTexts) return;
		
		if (bg.ShowBackground)
			writeRectangle(bg);
		
		if(bg.Lines == null || bg.Lines.isEmpty()){
			return;
		}
			
		
		double w = Math.abs(bg.SideX);
		double h = Math.abs(bg.SideY);
		if (w <= 0.0 || h <= 0.0) return;
		
		double halfW = 0.5*w;
		double halfH = 0.5*h;
		
		
		
		int count = bg.Lines.size();
		
		RectTextLine line0 = (RectTextLine) bg.Lines.get(0);
		
		// The font name, style, colour and line height of the first line apply to every line.
		String fontName = line0.FontName!=null && !line0.FontName.isEmpty()?line0.FontName.trim():"Arial";
		
		int fontStyle = line0.FontStyle;
		Color fontColor = engine.getActualFontColor(line0.FontColor);
		double lineH = line0.SideY;
		// A zero font height falls back to two thirds of the line height; lineH 6 gives 4.
		double lfHeight = (bg.lfHeight < 1e-12) ? 2.0*lineH/3.0 : bg.lfHeight;
		double fontSizeScale = 1.0;
		double fontSize = fs(lfHeight);
		// A computed size of 450 pt becomes 300 pt with a scale of 1.5, which the text matrix
		// applies later.
		if (fontSize > PDF_MAX_FONTSIZE) {
			fontSizeScale = (double) (fontSize/PDF_MAX_FONTSIZE);
			fontSize = PDF_MAX_FONTSIZE;
		}
		
		

		PDFont pdFont = getPDFont(fontName, fontStyle);
		
		PDFontDescriptor pdFontDesc = pdFont.getFontDescriptor();
		// The descriptor gives descent in thousandths of an em and usually as a negative number;
		// -212 gives d 0.212.
		double d = Math.abs(0.001*pdFontDesc.getDescent());
		
		
		
		// The offsets shift the text frame by the descent, scaled by line height, so baselines sit
		// inside the box; my also uses the per-font correction.
		double mx = lineH*d*bg.WidthScale;
		double my = lineH*(1.0 - d*fontDescentCorrection(fontName));
		
		// Three frame points: the origin corner, the point across the height, and the point across
		// the width. After MulPoints they give the transformed height and width directions.
		double[] points = new double[6];
		points[0] = -halfW + mx;
		points[1] = -halfH+my;
		points[2] = -halfW + mx;
		points[3] = halfH+my;
		points[4] = halfW+mx;
		points[5] = -halfH+my;
		
		double[] pts = engine.MulPoints(points);
		
		// Each line gets an equal share of the frame height along the transformed height
		// direction.
		double stepX = (pts[2] - pts[0])/count;
		double stepY = (pts[3] - pts[1])/count;
		
		// The width direction per millimetre of width, used to slide a line by its alignment gap
		// aw.
		double alignX = (pts[4] - pts[0])/w;
		double alignY = (pts[5] - pts[1])/w;
		
		
		
		contentStream.setFont(getPDFont(fontName, fontStyle), (float)fontSize);
		
		contentStream.setNonStrokingColor(fontColor);

		
		for (int i = 0; i < count; i++) {
			RectTextLine line = (RectTextLine) bg.Lines.get(i);
			
			if (line.Text == null || line.Text.isEmpty())
			 continue;

			contentStream.beginText();
			
			double aw;
			// Align 1 pushes the line right by the whole free width, Align 2 by half of it, and
			// any other value leaves it left-aligned.
			if (bg.Align == 1) 
				aw = w - line.SideX;
			else if (bg.Align == 2)
				aw = 0.5*(w - line.SideX);
			else {
				aw = 0.0;
			}
			
			
			double tx = fx(pts[0]+i*stepX+aw*alignX);
			double ty = fy(pts[1]+i*stepY+aw*alignY);
			
			// The matrix rotates and scales about (tx, ty). newLineAtOffset then moves by (tx, ty)
			// in that frame, which puts the glyph origin exactly at (tx, ty). Without this branch,
			// beginText starts from the identity matrix and the offset is absolute.
			if (engine.tmpAngle != 0.0 || bg.WidthScale != 1.0 || fontSizeScale != 1.0) {
				Matrix m = new Matrix();
				
				m.translate((float)tx, (float)ty);						
				m.rotate(-engine.tmpAngle*Math.PI/180.0);
				m.scale((float)(bg.WidthScale*fontSizeScale), (float)fontSizeScale);
				m.translate((float)-tx, (float)-ty);
				contentStream.setTextMatrix(m);

			}

			contentStream.newLineAtOffset((float)tx, (float)ty);
			
			contentStream.showText(line.Text.replaceAll("\u2205", ""));
			contentStream.endText();
						
		}

	}


	/**
	 * Returns FONT_DESCENT_CORRECTION_TXT for "Txt" in any letter case, otherwise 1.
	 */
	private double fontDescentCorrection(String fontName) {
		if (fontName.equalsIgnoreCase("Txt")) return FONT_DESCENT_CORRECTION_TXT;
		else return 1.0;
	}

	/**
	 * Возвращает имя файла шрифта из файла настроек.
	 * @param fontName наименование шрифта
	 * @param isBold жирность шрифта
	 * @param isItalic наклон шрифта
	 * @return имя файла
	 */
	private String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic) throws Exception {
		// Loaded once on first use and reused for later lookups.
		if (ini == null) ini = new PdfGenerator.IniFile();
		return ini.getFontFileNameFromINI(fontName, isBold, isItalic);
	}
	
	
	/**
	 * Style bit 1 is bold and bit 2 italic. Names are matched ignoring case, and any other name
	 * falls back to Arial. Tahoma has only regular and bold, so italic is ignored for it. A font
	 * file is loaded and embedded at most once per document, and later calls return the cached
	 * slot.
	 */
	private PDFont getPDFont(String fontName, int fontStyle) throws Exception {
		// бит 1 - жирный, бит 2 - наклонный
		boolean isBold = (fontStyle & 1) != 0;
		boolean isItalic = (fontStyle & 2) != 0;

		// The flags remember which cache slot to fill once the file has been loaded.
		boolean isArial = false;
		boolean isArialbd  = false;
		boolean  isArialbi  = false;
		boolean isAriali = false;
		boolean isCour = false;
		boolean isCourbd  = false;
		boolean isCourbi  = false;
		boolean isCouri = false;
		boolean isTahoma = false;
		boolean isTahomabd  = false; 
		boolean isTimes = false;
		boolean isTimesbd  = false;
		boolean isTimesbi  = false;
		boolean isTimesi = false;
		
		PDFont font = null;
		
		
		if (fontName.equalsIgnoreCase("Times New Roman")) {
			if (isBold && isItalic) {
				font = timesbi; isTimesbi = true;
			}
			else if (isBold && !isItalic) {
				font = timesbd; isTimesbd = true;
			}
			else if (!isBold && isItalic) {
				font = timesi; isTimesi = true;
			}
			else {
				font = times; isTimes = true;
			}
		}
		else if (fontName.equalsIgnoreCase("Tahoma")) {
			if (isBold) {
				font = tahomabd; isTahomabd = true;
			}
			else {
				font = tahoma; isTahoma = true;
			}
		}
		else if (fontName.equalsIgnoreCase("Courier New")) {
			if (isBold && isItalic) {
				font = courbi; isCourbi = true;
			}
			else if (isBold && !isItalic) {
				font = courbd; isCourbd = true;
			}
			else if (!isBold && isItalic) {
				font = couri; isCouri = true;
			}
			else {
				font = cour; isCour = true;
			}			
		}
		else {  // Arial			
			// The name is reset so the font-file lookup uses "Arial" even for unknown names.
			fontName = "Arial";
			if (isBold && isItalic) {
				font = arialbi; isArialbi = true;
			}
			else if (isBold && !isItalic) {
				font = arialbd; isArialbd = true;
			}
			else if (!isBold && isItalic) {
				font = ariali; isAriali = true;
			}
			else {
				font = arial; isArial = true;
			}
		}
		
		// A missing font file raises InformException, which ends the whole save.
		if (font == null) {
			String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
			File file = new File(fileName);
			
			if (!file.exists())
				throw new InformException("The file doesn't exist: " + fileName);
			
			try (FileInputStream fin = new FileInputStream(file)){
				font = PDType0Font.load(pdf, fin);
				
				if (isArial) arial = font;
				if (isArialbd) arialbd = font;
				if (isArialbi) arialbi = font;
				if (isAriali) ariali = font;
				
				if (isCour) cour = font;
				if (isCourbd) courbd = font;
				if (isCourbi) courbi = font;
				if (isCouri) couri = font;
				
				if (isTahoma) tahoma = font;
				if (isTahomabd) tahomabd = font; 
				
				if (isTimes) times = font;
				if (isTimesbd) timesbd = font;
				if (isTimesbi) timesbi = font;
				if (isTimesi) timesi = font;
			}
		}
	
		return font;
	}
	
	
	/**
	 * Hidden attribute definitions are skipped; visible ones are drawn as paragraphs.
	 */
	private void writeAttributeDef(AttributeDef bg) throws Exception {

		if (bg.invisible()) return;
		
		writeParagraph(bg);
	}
	
	
	/**
	 * Same rule as writeAttributeDef, for attribute references.
	 */
	private void writeAttributeRef(AttributeRef bg) throws Exception {
		
		if (bg.invisible()) return;
		
		writeParagraph(bg);
	}
	
	
	/**
	 * Children go through writeShape, so each one combines its transform onto the block's. Layer
	 * visibility is not checked again for them.
	 */
	private void writeBlock(GraphicBlock block) throws Exception {
		if (block.Objects == null || block.Objects.isEmpty()) return;

		int count = block.Objects.size();
		for (int i = 0; i < count; i++) {
			BaseGraphic bg = block.Objects.get(i);
			if (bg != null) writeShape(bg);
		}
	}
	
	
	private void writeInsert(PhxGraphicInsert insert) throws Exception {
		// Looks up the primitive by source and library first, then by source alone. The result
		// must hold a GraphicBlock, or the cast fails.
		Primitive prim = scheme.primById(insert.SourceID, insert.LibID);
		if (prim == null) prim = scheme.primById(insert.SourceID);
		if (prim == null || prim.BG == null) return;
		
		GraphicBlock block = (GraphicBlock) prim.BG;
		if (block == null || block.Objects == null || block.Objects.isEmpty()) return;

		// Set during both the block and its attributes and cleared in finally, so the flag stays
		// correct after an exception.
		insertMode = true;
		try {
			writeBlock(block);
			
			// Attributes are drawn after the block, under the insert's own transform, which
			// writeShape has already combined onto GTM.
			int attCount = (insert.Attributes == null) ? 0 : insert.Attributes.size();
			for (int i = 0; i < attCount; i++) {
				AttributeRef att = (AttributeRef) insert.Attributes.get(i);
				if (att != null && !att.invisible()) 
					writeShape(att);
			}
		}
		finally {
			insertMode = false;
		}
	}
}
