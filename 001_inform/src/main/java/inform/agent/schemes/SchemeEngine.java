package inform.agent.schemes;

import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.ConnectionManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Geometry of scheme objects and the drawing state used to paint (tiles of SchemeServlet) and
 * export them (the writers).
 *
 * The scheme plane has y down. An object's local coordinates are mapped to its parent's by
 * GenTransform; GTM accumulates these transforms while nested objects are walked, tmpAngle their
 * angles (degrees) and tmpLayer is the layer that supplies the pen, brush and font of shapes
 * that leave them unset (-1 or null).
 */
public class SchemeEngine
{
	/** Side of a raster tile, pixels */
	public static final int TILE_SIZE = 256;

	// pen pattern without a line and brush pattern without a fill
	private static final int PEN_NULL = 5;
	/**
	 * With this brush pattern isNeedFill() is false.
	 */
	private static final int BRUSH_NULL = 1;

	// dashes of pen patterns 1..4, in line widths (as SvgWriter has them)
	private static final float[][] DASHES = {
		{7, 3},
		{2, 2},
		{6, 3, 2, 3},
		{6, 2, 2, 2, 2, 2}
	};

	/**
	 * May be null, in which case setTmpLayer() leaves no layer.
	 */
	public final Scheme s;

	/** Global transform: local coordinates of the object being handled to the output */
	public AffineTransform GTM = new AffineTransform();
	/** Sum of the angles of the objects being handled, degrees */
	public double tmpAngle = 0;
	/** Layer of the object being handled; null when unknown */
	public PhxLayer tmpLayer = null;
	/** Painting the children of an insert, of a primitive along a polyline, of a dimension */
	public boolean tmpInsertPaint = false;
	public boolean tmpPrimPolylinePaint = false;
	public boolean tmpDimPaint = false;
	/** Points are mapped by GTM before drawing (otherwise the Graphics2D transform is changed) */
	public boolean UseGTM = true;
	/** Outlines are drawn as Path2D shapes in doubles (otherwise as int polygons) */
	public boolean UseJavaShapes = true;

	private String layersConfig = "";
	// the tile being painted; text takes its colour here
	private Graphics2D graphics = null;

	public SchemeEngine(Scheme s)
	{
		this.s = s;
	}

	/**
	 * Resets the drawing state: identity transform, no angle, no layer, no nested painting.
	 */
	public void InitTmpProps()
	{
		GTM.setToIdentity();
		tmpAngle = 0;
		tmpLayer = null;
		tmpInsertPaint = false;
		tmpPrimPolylinePaint = false;
		tmpDimPaint = false;
	}

	/**
	 * Layers visibility string of the tile being painted (see PhxLayer.getConfigVisible).
	 */
	public String getLayersConfig()
	{
		return layersConfig;
	}

	/**
	 * Makes the layer with this ID current; null when the scheme has no such (parsed) layer.
	 */
	public void setTmpLayer(double layerId)
	{
		tmpLayer = null;
		if (s == null)
			return;
		SchemeObject layer = s.schemeObjects.get(layerId);
		if (layer != null)
		{
			// Locked like the shapes in Raster, since the object may be changed concurrently.
			synchronized (layer)
			{
				if (!layer.isDeleted() && layer.BG instanceof PhxLayer)
					tmpLayer = (PhxLayer) layer.BG;
			}
		}
	}

	// ---- geometry ----

	/**
	 * Transform from the object's local coordinates to its parent's:
	 * translate(Org) * rotate(Angle) * scale(Scale) * skew(Skew) * translate(Center), so the local
	 * point -Center is put at Org and the object turns, flips and stretches around it.
	 */
	public static AffineTransform GenTransform(BaseGraphic bg)
	{
		// Each call post-multiplies, so a point is moved by Center first and by Org last. Example:
		// Center (-10, 0), Org (100, 50), no other props: local (10, 0) goes to (100, 50). Without
		// TransProps this is a plain shift to Org.
		AffineTransform tm = AffineTransform.getTranslateInstance(bg.OrgX, bg.OrgY);
		TransformProps tp = bg.TransProps;
		if (tp != null)
		{
			if (tp.Angle != 0)
				tm.rotate(Math.toRadians(tp.Angle));
			tm.scale(tp.ScaleX, tp.ScaleY);
			if (tp.SkewX != 0 || tp.SkewY != 0)
				tm.shear(Math.tan(Math.toRadians(tp.SkewX)), Math.tan(Math.toRadians(tp.SkewY)));
			tm.translate(tp.CenterX, tp.CenterY);
		}
		return tm;
	}

	/**
	 * Applies the object's transform to the Graphics2D transform.
	 */
	public static void Transform(Graphics2D g2d, BaseGraphic bg)
	{
		g2d.transform(GenTransform(bg));
	}

	/**
	 * Points (x, y pairs) mapped by tm, as a new array.
	 */
	public static double[] MulPointsTM(AffineTransform tm, double[] pts)
	{
		if (pts == null)
			return null;
		double[] res = new double[pts.length];
		// Only whole x, y pairs are mapped, and an odd trailing value stays 0 in the result.
		tm.transform(pts, 0, res, 0, pts.length / 2);
		return res;
	}

	/**
	 * Points mapped by GTM, as a new array.
	 */
	public double[] MulPoints(double[] pts)
	{
		return MulPointsTM(GTM, pts);
	}

	/**
	 * The angle brought into [0, 360), degrees.
	 */
	public static double NormAngle(double angle)
	{
		// The remainder keeps the sign of the angle, hence the correction. Example: -90 gives 270.
		double res = angle % 360.0;
		if (res < 0)
			res += 360.0;
		return res;
	}

	/**
	 * count points of the ellipse with these sides centred on 0, from the point (sideX / 2, 0) on.
	 */
	public static double[] SidesToEllipse(double sideX, double sideY, int count)
	{
		// Fewer than one point is taken as one, the start point.
		if (count < 1)
			count = 1;
		double[] pts = new double[2 * count];
		double rx = 0.5 * sideX, ry = 0.5 * sideY;
		for (int i = 0; i < count; i++)
		{
			double a = 2.0 * Math.PI * i / count;
			pts[2 * i] = rx * Math.cos(a);
			pts[2 * i + 1] = ry * Math.sin(a);
		}
		return pts;
	}

	/**
	 * count points of the arc of the ellipse with these sides centred on 0, from startAngle to
	 * endAngle (radians, counter-clockwise with y up, as the writers read it); endAngle not after
	 * startAngle goes round once more. pieType 0 is the open arc, 1 a sector (the centre is added
	 * at the end), any other a chord (the arc alone, closed by the caller).
	 */
	public static double[] SidesToPie(double sideX, double sideY, int count, byte pieType, double startAngle, double endAngle)
	{
		// At least two points, so count - 1 is never 0 and the last point lands on endAngle.
		if (count < 2)
			count = 2;
		double sweep = endAngle - startAngle;
		sweep = sweep % (2.0 * Math.PI);
		// Example: start 0 and end 0 give a full turn, and start 3π/2 with end π/2 gives a sweep
		// of π.
		if (sweep <= 0)
			sweep += 2.0 * Math.PI;
		boolean sector = pieType == 1;
		double[] pts = new double[2 * (sector ? count + 1 : count)];
		double rx = 0.5 * sideX, ry = 0.5 * sideY;
		for (int i = 0; i < count; i++)
		{
			double a = startAngle + sweep * i / (count - 1);
			pts[2 * i] = rx * Math.cos(a);
			pts[2 * i + 1] = ry * Math.sin(a);
		}
		// the sector closes through the centre, which the array already holds as 0, 0
		return pts;
	}

	/**
	 * Whether the four corners (in the order of Rectangle.getRectPoints) still make a rectangle
	 * with sides along the axes and the first side horizontal.
	 */
	public static boolean checkRect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
	{
		// The tolerance follows the size of the diagonal. Example: corners 1000 apart give eps
		// 0.001.
		double eps = 1e-6 * Math.max(1.0, Math.max(Math.abs(x3 - x1), Math.abs(y3 - y1)));
		return Math.abs(y1 - y2) <= eps && Math.abs(x2 - x3) <= eps && Math.abs(y3 - y4) <= eps && Math.abs(x4 - x1) <= eps
			&& Math.abs(x2 - x1) > eps && Math.abs(y3 - y2) > eps;
	}

	/**
	 * Whether three points of an ellipse, taken from its centre, lie on one line through the
	 * centre: the ellipse has collapsed to a segment.
	 */
	public static boolean checkEllipseOnLine(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		double len = Math.max(Math.hypot(x1, y1), Math.max(Math.hypot(x2, y2), Math.hypot(x3, y3)));
		// The cross products grow with the square of the length, so the tolerance does too.
		double eps = 1e-9 * Math.max(1.0, len * len);
		return Math.abs(x1 * y2 - y1 * x2) <= eps && Math.abs(x1 * y3 - y1 * x3) <= eps && Math.abs(x2 * y3 - y2 * x3) <= eps;
	}

	// ---- drawing attributes: a shape's own value, or its layer's when unset ----

	public int getActualPenPattern(int penPattern)
	{
		// -1 takes the layer's value, and 0 is used when there is no layer.
		if (penPattern == -1)
			return tmpLayer == null ? 0 : tmpLayer.PenPattern;
		return penPattern;
	}

	public int getActualBrushPattern(int brushPattern)
	{
		if (brushPattern == -1)
			return tmpLayer == null ? 0 : tmpLayer.BrushPattern;
		return brushPattern;
	}

	public double getActualLWidth(double lWidth)
	{
		// Any negative width is the layer's.
		if (lWidth < 0)
			return tmpLayer == null ? 0 : tmpLayer.lWidth;
		return lWidth;
	}

	/**
	 * Primitive drawn along a line: the shape's own, or its layer's when the pen is the layer's.
	 */
	public double getActualPrimID(int penPattern, double primID)
	{
		if (penPattern == -1)
			return tmpLayer == null ? 0 : tmpLayer.PrimID;
		return primID;
	}

	public Color getActualPColor(Color c)
	{
		if (c != null)
			return c;
		// Without a colour anywhere, pens are black and brushes white.
		return tmpLayer != null && tmpLayer.pColor != null ? tmpLayer.pColor : Color.BLACK;
	}

	public Color getActualBColor(Color c)
	{
		if (c != null)
			return c;
		return tmpLayer != null && tmpLayer.bColor != null ? tmpLayer.bColor : Color.WHITE;
	}

	public Color getActualBkColor(Color c)
	{
		if (c != null)
			return c;
		return tmpLayer != null && tmpLayer.BkColor != null ? tmpLayer.BkColor : Color.WHITE;
	}

	public Color getActualFontColor(Color c)
	{
		if (c != null)
			return c;
		return tmpLayer != null && tmpLayer.FontColor != null ? tmpLayer.FontColor : Color.BLACK;
	}

	public boolean isNeedPen(int penPattern)
	{
		return getActualPenPattern(penPattern) != PEN_NULL;
	}

	public boolean isNeedFill(int brushPattern)
	{
		return getActualBrushPattern(brushPattern) != BRUSH_NULL;
	}

	public void setActualPColor(Graphics2D g2d, Color c)
	{
		g2d.setColor(getActualPColor(c));
	}

	public void setActualBColor(Graphics2D g2d, Color c)
	{
		g2d.setColor(getActualBColor(c));
	}

	/**
	 * Sets the stroke of the pen pattern and width (scheme units; 0 is the thinnest line). With
	 * UseGTM the points are already in pixels, so the width is scaled by GTM.
	 */
	public void setActualPenStyle(Graphics2D g2d, int penPattern, double lWidth)
	{
		int pattern = getActualPenPattern(penPattern);
		float width = (float) (getActualLWidth(lWidth) * (UseGTM ? gtmScale() : 1.0));
		// Dashes are measured in line widths of at least one pixel. Example: width 2 px with
		// pattern 1 gives dashes {14, 6}.
		float unit = UseGTM ? Math.max(width, 1f) : (width > 0 ? width : 1f);
		// With GTM a line is never thinner than a pixel. Without it a width of 0 stays, which
		// BasicStroke draws as the thinnest line.
		if (UseGTM && width < 1f)
			width = 1f;
		float[] dash = null;
		if (pattern >= 1 && pattern <= 4)
		{
			// Cloned so the scaling never changes DASHES.
			dash = DASHES[pattern - 1].clone();
			for (int i = 0; i < dash.length; i++)
				dash[i] *= unit;
		}
		g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dash, 0f));
	}

	/**
	 * Font of a text line: height in scheme units (pixels with UseGTM), style bits 1 bold,
	 * 2 italic, 4 underline, 8 strike out, turned by tmpAngle and stretched by widthScale. The
	 * colour becomes the colour of the tile being painted.
	 */
	public Font getActualFont(String name, byte style, Color color, double height, double widthScale)
	{
		Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
		attrs.put(TextAttribute.FAMILY, name == null || name.isEmpty() ? "Times New Roman" : name);
		// The absolute height is used, so negative heights work too, and a font is at least 1
		// point.
		attrs.put(TextAttribute.SIZE, (float) Math.max(1.0, Math.abs(height) * (UseGTM ? gtmScale() : 1.0)));
		if ((style & 1) != 0)
			attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if ((style & 2) != 0)
			attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if ((style & 4) != 0)
			attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if ((style & 8) != 0)
			attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		AffineTransform ft = new AffineTransform();
		// The angle is applied only when points are mapped by GTM.
		if (UseGTM && tmpAngle != 0)
			ft.rotate(Math.toRadians(tmpAngle));
		if (widthScale > 0 && widthScale != 1.0)
			ft.scale(widthScale, 1.0);
		if (!ft.isIdentity())
			attrs.put(TextAttribute.TRANSFORM, new TransformAttribute(ft));
		// Side effect: the tile's current colour becomes the text colour.
		if (graphics != null)
			graphics.setColor(getActualFontColor(color));
		return new Font(attrs);
	}

	// length scale of GTM
	private double gtmScale()
	{
		// The geometric mean of the two scales. Example: x scale 2 and y scale 8 give 4, and a
		// uniform scale k gives k.
		return Math.sqrt(Math.abs(GTM.getDeterminant()));
	}

	// ---- raster tiles ----

	/**
	 * PNG tile x, y of zoom z: zoom 0 is one tile over the larger side of the scheme, each zoom
	 * halves the tile. Shapes are painted in their Z order, on the scheme's background, with the
	 * layers of layersConfig.
	 */
	public byte[] Raster(ConnectionManager dbMgr, String layersConfig, int x, int y, int z, Integer callCount) throws Exception
	{
		// The objects must be parsed, sorted and bounded before the tile geometry below is used.
		s.parse(dbMgr);
		s.sortObjects();
		s.calcSchemeBounds();

		this.layersConfig = layersConfig == null ? "" : layersConfig;
		InitTmpProps();
		UseGTM = true;
		UseJavaShapes = true;

		// Example: a 1000 x 500 scheme at z = 1 gives tileSide 500, so k = 256 / 500.
		double tileSide = Math.max(s.getSchemeWidth(), s.getSchemeHeight()) / Math.pow(2, z);
		// An empty scheme would give a zero side and a division by zero in k.
		if (tileSide <= 0)
			tileSide = 1;
		double left = s.getSchemeLeft() + x * tileSide;
		double top = s.getSchemeTop() + y * tileSide;
		double k = TILE_SIZE / tileSide;
		AffineTransform tileTM = AffineTransform.getScaleInstance(k, k);
		// Translating after scaling maps the point (left, top) to pixel (0, 0).
		tileTM.translate(-left, -top);

		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		// Kept only while painting so getActualFont() can colour this tile, and cleared in
		// finally.
		graphics = g2d;
		int painted = 0;
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (s.BkColor != null)
			{
				g2d.setColor(s.BkColor);
				g2d.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
			}
			// shapes reaching the tile, with a margin of a tenth of it for line widths and texts
			double margin = 0.1 * tileSide;
			List<SchemeObject> shapes = s.SortShapes;
			for (int i = 0; i < shapes.size(); i++)
			{
				SchemeObject o = shapes.get(i);
				synchronized (o)
				{
					BaseGraphic bg = o.BG;
					if (o.isDeleted() || bg == null)
						continue;
					// Bounds are in scheme units with y down, so Top is the smaller y.
					if (bg.Right < left - margin || bg.Left > left + tileSide + margin
						|| bg.Bottom < top - margin || bg.Top > top + tileSide + margin)
						continue;
					// Reset for every shape so no transform, angle or layer carries over to the
					// next. GTM starts as the tile transform.
					InitTmpProps();
					GTM.setTransform(tileTM);
					setTmpLayer(bg.LayerID);
					try
					{
						bg.Paint(g2d, this);
						painted++;
					}
					catch (RuntimeException e)
					{
						Core.logger.error("SCHEME: фигура " + NumberConverter.doubleToString(o.getID()) + " не нарисована", e);
					}
				}
			}
		}
		finally
		{
			graphics = null;
			g2d.dispose();
		}
		if (Ini.TraceScheme)
			Core.logger.info("SCHEME: tile {}/{}/{} ({}): {} shapes", z, x, y, callCount, painted);
		return toPng(image);
	}

	/**
	 * Debug tile: its frame and its coordinates, without the scheme.
	 */
	public byte[] RasterDbg(double schemeId, int x, int y, int z, Integer callCount) throws Exception
	{
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setColor(Color.RED);
			g2d.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1);
			g2d.setColor(Color.BLACK);
			g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			g2d.drawString("s: " + NumberConverter.doubleToString(schemeId), 8, 20);
			g2d.drawString("x: " + x + ", y: " + y + ", z: " + z, 8, 36);
			g2d.drawString("n: " + callCount, 8, 52);
		}
		finally
		{
			g2d.dispose();
		}
		return toPng(image);
	}

	private static byte[] toPng(BufferedImage image) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
