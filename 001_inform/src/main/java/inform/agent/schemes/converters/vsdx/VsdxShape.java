package inform.agent.schemes.converters.vsdx;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.util.List;

/**
 * One shape of a drawing, as VsdxShapeParser fills it: cell values are kept as the text of the
 * file (lengths in inches, angles in radians), colours already decoded. A field stays null when
 * neither the shape nor its master has the cell.
 */
public class VsdxShape
{
	public String ID;
	public String Type;
	public String Name;
	
	public String Width;
	public String Height;
	public String PinX;
	public String PinY;
	public String LocPinX;
	public String LocPinY;
	public String Angle;
	public String FlipX;
	public String FlipY;
	
	public String BeginX;
	public String BeginY;
	public String EndX;
	public String EndY;
	
	/**
	 * Compared with the layer numbers that VsdxPageParser.getLayerId gives.
	 */
	public String LayerMember;
	
	public Color  LineColor;
	public String LineWeight;
	public String LinePattern;
	public String LineCap;
	public String LineColorTrans;
	
	public Color  FillForegnd;
	public Color  FillBkgnd;
	public String FillPattern;
	public String FillForegndTrans;
	public String FillGradientEnabled;
	
	/**
	 * Group display mode: "1" draws the group's own geometry before its members, "2" (Visio's
	 * default) after them.
	 */
	public String DisplayMode = "2";
	
	/**
	 * Set when the shape's own cells were merged over those of its master.
	 */
	public boolean isMerged = false;
	
	public List<VsdxGeometry> geometries;
	public List<VsdxShape>    shapes;
	public VsdxConnection     connection;
	
	public VsdxGeometry findGeometryById(String id)
	{
		if (id != null && geometries != null)
		{
			for (VsdxGeometry g : geometries)
			{
				if (id.equals(g.ID)) return g;
			}
		}
		return null;
	}
	
	public String getName()
	{
		return Name;
	}
	
	/**
	 * A 1-D shape (a connector or a line) is placed by its begin and end points.
	 */
	public boolean isOneD()
	{
		// All four end cells are needed; a shape with only some of them is treated as 2-D.
		return BeginX != null && BeginY != null && EndX != null && EndY != null;
	}
	
	public boolean isFlipX()
	{
		// Only the text "1" counts; "0", null or any other text gives false.
		return "1".equals(FlipX);
	}
	
	public boolean isFlipY()
	{
		return "1".equals(FlipY);
	}
	
	public boolean isFillGradientEnabled()
	{
		return "1".equals(FillGradientEnabled);
	}
	
	/**
	 * Angle in radians, counter-clockwise.
	 */
	public double getAngle()
	{
		return VsdxUtils.convertDouble(Angle);
	}
	
	public BaseGraphic.RealPoint getShapeSize()
	{
		return new BaseGraphic.RealPoint(VsdxUtils.convertDouble(Width), VsdxUtils.convertDouble(Height));
	}
	
	public BaseGraphic.RealPoint getPin()
	{
		return new BaseGraphic.RealPoint(VsdxUtils.convertDouble(PinX), VsdxUtils.convertDouble(PinY));
	}
	
	public BaseGraphic.RealPoint getLocPin()
	{
		return new BaseGraphic.RealPoint(VsdxUtils.convertDouble(LocPinX), VsdxUtils.convertDouble(LocPinY));
	}
	
	public BaseGraphic.RealPoint getShapeSizeMM()
	{
		return new BaseGraphic.RealPoint(VsdxReader.inchToMM(Width), VsdxReader.inchToMM(Height));
	}
	
	public BaseGraphic.RealPoint getPinMM()
	{
		return new BaseGraphic.RealPoint(VsdxReader.inchToMM(PinX), VsdxReader.inchToMM(PinY));
	}
	
	public BaseGraphic.RealPoint getLocPinMM()
	{
		return new BaseGraphic.RealPoint(VsdxReader.inchToMM(LocPinX), VsdxReader.inchToMM(LocPinY));
	}
	
	/**
	 * The fill is empty with fill pattern 0 or a fully transparent foreground.
	 */
	public boolean checkEmptyFill()
	{
		// A null or empty pattern does not mean no pattern; only a pattern that reads as 0 does.
		boolean noPattern = FillPattern != null && !FillPattern.isEmpty() && VsdxUtils.convertDouble(FillPattern) == 0.0d;
		// FillForegndTrans must be exactly "1"; a partly transparent foreground keeps the fill.
		return noPattern || "1".equals(FillForegndTrans);
	}
	
	/**
	 * Indexes in geometries of the sections that are shown and have rows.
	 */
	public IntegerList getVisiblePaths()
	{
		// The result keeps the order of geometries, so its values are indexes for geometries.get.
		IntegerList result = new IntegerList(2);
		int cnt = geometries == null ? 0 : geometries.size();
		for (int i = 0; i < cnt; i++)
		{
			VsdxGeometry g = geometries.get(i);
			// Null sections, hidden ones and ones without rows are skipped.
			if (g != null && !g.NoShow && g.rows != null && !g.rows.isEmpty()) result.add(i);
		}
		return result;
	}
	
	/**
	 * Visible sections that are filled: not NoFill and with at least one closed path.
	 */
	public IntegerList getFillArr()
	{
		IntegerList result = new IntegerList(2);
		IntegerList visible = getVisiblePaths();
		int cnt = visible.size();
		for (int i = 0; i < cnt; i++)
		{
			int idx = visible.get(i);
			// A visible section lands in getFillArr or getLineArr, never both, and in neither when
			// it is unfilled and NoLine.
			if (isFillPath(geometries.get(idx))) result.add(idx);
		}
		return result;
	}
	
	/**
	 * Visible sections drawn only as lines: not filled and not NoLine.
	 */
	public IntegerList getLineArr()
	{
		IntegerList result = new IntegerList(2);
		IntegerList visible = getVisiblePaths();
		int cnt = visible.size();
		for (int i = 0; i < cnt; i++)
		{
			int idx = visible.get(i);
			VsdxGeometry g = geometries.get(idx);
			if (!isFillPath(g) && !g.NoLine) result.add(idx);
		}
		return result;
	}
	
	private static boolean isFillPath(VsdxGeometry g)
	{
		// An open path is not filled, even without NoFill.
		return !g.NoFill && g.getClosed() > 0;
	}
}
