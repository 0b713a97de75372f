/*
 * Turns the rows of one geometry section into drawable points and row index lists, and tests
 * whether the section forms an ellipse or a rectangle. Every query except findRowById first calls
 * initInfo. initInfo runs only once and sorts row indexes into move, line, arc and spline lists,
 * collects one point per non-ellipse row, counts closed subpaths and approximates each ellipse row
 * with a polygon. getPoints, getMoveArr, isEllipse and isRect then combine that cache with the
 * owning shape's pin, size and transform.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.VsdxReader;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.function.BiPredicate;

public class VsdxGeometry
{
	public static class VsdxGeometryRow
	{
		public String ID   = "";
		public String T;
		public String X;
		public String Y;
		public String A;
		public String B;
		public String C;
		public String D;
	}
	
	public String ID             = "";
	public boolean NoFill        = false;
	public boolean NoLine        = false;
	public boolean NoShow        = false;
	public List<VsdxGeometryRow> rows;
	
	/**
	 * Built by initInfo; a non-null value marks the cache as built, so rows changed afterwards are
	 * not re-read.
	 */
	private BaseGraphic.RealPoints points;
	private IntegerList moveArr;
	private IntegerList lineArr;
	private IntegerList arcArr;
	private IntegerList splineArr;
	
	/**
	 * Ellipse polygons, already passed through inchToMM, stored one after another; ellipseMoveArr
	 * holds each polygon's start offset.
	 */
	private BaseGraphic.RealPoints ellipsePoints;
	private IntegerList ellipseMoveArr;
	
	/**
	 * Ascending indexes of rows whose T, X and Y strings equal the previous row's; isRect skips
	 * these.
	 */
	private IntegerList duplicates;
	/**
	 * One per ellipse row, plus one each time a row comes back to its MoveTo point after having
	 * left it.
	 */
	private int closed;
	
	private final VsdxShape shape;
	
	/**
	 * Absolute tolerance for the coordinate comparisons in isEllipse.
	 */
	private static final double Tolerance = 1.0e-12;
	
	public VsdxGeometry(VsdxShape shape)
	{
		this.shape = shape;
	}
	
	public VsdxGeometryRow findRowById(String id)
	{
		if (id != null && rows != null)
		{
			for (VsdxGeometryRow r : rows)
			{
				if (id.equals(r.ID)) return r;
			}
		}
		return null;
	}
	
	public int getClosed()
	{
		initInfo();
		return closed;
	}
	
	private boolean isInitInfo()
	{
		return points != null;
	}
	
	/**
	 * Needs shape to be set, because relative rows are scaled by its size.
	 */
	private void initInfo()
	{
		if (isInitInfo()) return;
		
		assert shape != null;
		
		points = new BaseGraphic.RealPoints();
		
		moveArr = new IntegerList(2);
		lineArr = new IntegerList(2);
		arcArr  = new IntegerList(2);
		splineArr = new IntegerList(2);
		
		IntegerList ellipseArr = null;
		
		duplicates = new IntegerList(2);
		
		if (rows != null && rows.size() > 0)
		{
			String moveX = null;
			String moveY = null;
			boolean linePoint = false;
			
			String lastT = "";
			String lastX = "";
			String lastY = "";
			
			VsdxGeometryRow row;
			BaseGraphic.RealPoint point;
			
			int cnt = rows.size();
			
			for (int r = 0; r < cnt; r++)
			{
				row = rows.get(r);
				assert row != null;
				
				// Compares the raw strings, so "1" and "1.0" do not count as duplicates.
				if (r > 0 && lastT.equals(row.T) && lastX.equals(row.X) && lastY.equals(row.Y))
				{
					duplicates.add(r);
				}
				lastT = row.T;
				lastX = row.X;
				lastY = row.Y;
				
				point = new BaseGraphic.RealPoint(VsdxUtils.convertDouble(row.X), VsdxUtils.convertDouble(row.Y));
				
				// Ellipse rows add no path point; they are expanded into ellipsePoints after the
				// loop.
				if (VsdxUtils.isEllipse(row.T))
				{
					if (ellipseArr == null)
					{
						ellipseArr = new IntegerList(2);
					}
					ellipseArr.add(r);
					
					++closed;
				}
				else
				{
					if (VsdxUtils.isMoveToRow(row.T))
					{
						moveArr.add(r);
						
						moveX = row.X;
						moveY = row.Y;
						
						linePoint = false;
					}
					else
					{
					    // Example: MoveTo (0,0), LineTo (1,0), LineTo (1,1), LineTo (0,0) sets
					    // linePoint at (1,0) and counts one closure at the last row. linePoint is
					    // not reset afterwards, so a further return to the start counts again.
					    if (moveX != null && moveY != null)
					    {
					    	if (moveX.equals(row.X) && moveY.equals(row.Y))
					    	{
					    		if (linePoint) ++closed;
					    	}
					    	else
					    	{
					    		linePoint = true;
					    	}
					    }

						if (VsdxUtils.isLineRow(row.T))
						{
							lineArr.add(r);
						}
						else if (VsdxUtils.isArcRow(row.T))
						{
							arcArr.add(r);
						}
						else if (VsdxUtils.isSplineRow(row.T))
						{
							splineArr.add(r);
						}
					}
					
					// Scales the stored value by the shape size: for example, X 0.5 with shape
					// width 2 becomes 1.
					if (VsdxUtils.isRelMoveToRow(row.T) || VsdxUtils.isRelLineRow(row.T))
					{
						BaseGraphic.RealPoint shapeSize = shape.getShapeSize();
						
						point.X *= shapeSize.X;
						point.Y *= shapeSize.Y;
					}
					
					points.add(point);
				}
			}
			
			// Each ellipse row carries its centre in X, Y and two axis end points in A, B and C,
			// D, all passed through inchToMM.
			if (ellipseArr != null && rows.size() > 0)
			{
				BaseGraphic.RealPoints sidesToEllipse;
				
				ellipsePoints  = new BaseGraphic.RealPoints();
				ellipseMoveArr = new IntegerList(2);
				
				double ellipseSizeX, ellipseSizeY;
				double deltaMajorX, deltaMinorX;
				
				int cnt1 = ellipseArr.size();
				
				for (int i = 0; i < cnt1; i++)
				{
					row = rows.get(ellipseArr.get(i));
					
					double ellipseCenterX = VsdxReader.inchToMM(row.X);
					double ellipseCenterY = VsdxReader.inchToMM(row.Y);
					double ellipseMajorX  = VsdxReader.inchToMM(row.A);
					double ellipseMajorY  = VsdxReader.inchToMM(row.B);
					double ellipseMinorX  = VsdxReader.inchToMM(row.C);
					double ellipseMinorY  = VsdxReader.inchToMM(row.D);
					
					deltaMajorX = Math.abs(ellipseMajorX - ellipseCenterX);
					deltaMinorX = Math.abs(ellipseMinorX - ellipseCenterX);
					
					// Width comes from whichever axis point lies farther from the centre in X, and
					// height from the other point's Y offset. Example: centre (10,10), major
					// (30,10), minor (10,20) gives width 40 and height 20.
					if (deltaMajorX > deltaMinorX)
					{
						ellipseSizeX = 2.0d * deltaMajorX;
						ellipseSizeY = 2.0d * Math.abs(ellipseMinorY - ellipseCenterY);
					}
					else
					{
						ellipseSizeX = 2.0d * deltaMinorX;
						ellipseSizeY = 2.0d * Math.abs(ellipseMajorY - ellipseCenterY);
					}
					
					sidesToEllipse = VsdxUtils.sidesToEllipse(ellipseSizeX, ellipseSizeY, 60);
					// Repeats the first vertex so the polygon ends where it starts.
					sidesToEllipse.add(new BaseGraphic.RealPoint(sidesToEllipse.get(0)));
					
					// Moves the polygon to the centre; Y is subtracted, matching the Y flip that
					// getPoints applies to path points.
					sidesToEllipse.forEach(p -> {
						p.X += ellipseCenterX;
						p.Y -= ellipseCenterY;
					});
					ellipseMoveArr.add(ellipsePoints.size());
					ellipsePoints.addAll(sidesToEllipse);
				}
			}
		}
	}
	
	/**
	 * Returns path points followed by ellipse points. local skips the pin offset and toMM picks
	 * the output unit.
	 */
	public BaseGraphic.RealPoints getPoints(boolean local, boolean toMM)
	{
		initInfo();

		double deltaX = 0.0d;
		double deltaY = 0.0d;
		
		if (!local)
		{
			BaseGraphic.RealPoint pin    = shape.getPin();
			BaseGraphic.RealPoint locPin = shape.getLocPin();

			// Example: pin (5,5) and locPin (1,1) give delta (4,-4), so path point (2,0.5) becomes
			// (6,-4.5) before any mm conversion.
			deltaX = (pin.X - locPin.X);
			deltaY = (locPin.Y - pin.Y);
		}
		
		double x, y;
		BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
		
		for (BaseGraphic.RealPoint p : points)
		{
			x = deltaX + p.X;
			y = deltaY - p.Y;
			
			if (toMM)
			{
				result.add(new BaseGraphic.RealPoint(VsdxReader.inchToMM(x), VsdxReader.inchToMM(y)));
			}
			else
			{
				result.add(new BaseGraphic.RealPoint(x, y));
			}
		}
		
		// Ellipse points are already in mm, so only the inch output needs mmToInch.
		if (ellipsePoints != null)
		{
			if (local)
			{
				if (toMM)
				{
					result.addAll(ellipsePoints);
				}
				else
				{
					ellipsePoints.forEach(p -> {
						double[] point1 = p.getPoint();
						result.add(new BaseGraphic.RealPoint(
								VsdxReader.mmToInch(point1[0]),
								VsdxReader.mmToInch(point1[1])));
					});
				}
			}
			else
			{
				BaseGraphic.RealPoint pt = new BaseGraphic.RealPoint();
				// Uses a zero point for both point arguments, so the ellipse is placed only
				// through the shape's own transform.
				VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(shape, pt, pt);
				AffineTransform TM = props.genTransform(true, false, true, true);
				
				double[] point;
				
				int cnt = ellipsePoints.size();
				for (int i = 0; i < cnt; i++)
				{
					point = ellipsePoints.get(i).getPoint();
					
					point = SchemeEngine.MulPointsTM(TM, point);

					if (!toMM)
					{
						point[0] = VsdxReader.mmToInch(point[0]);
						point[1] = VsdxReader.mmToInch(point[1]);
					}
					
					result.add(new BaseGraphic.RealPoint(point[0], point[1]));
				}
			}
		}
		return result;
	}
	
	public IntegerList getMoveArr()
	{
		initInfo();

		// Returns a new list. Each ellipse start index is appended after adding the number of path
		// points to it.
		IntegerList result = new IntegerList(moveArr);

		// getPoints puts ellipse points after the path points, so their offsets are shifted.
		// Example: 5 path points and ellipse offsets 0 and 61 give 5 and 66.
		int cntMove = points.size();
		
		if (ellipseMoveArr != null)
		{
			int cnt = ellipseMoveArr.size();
			for (int i = 0; i < cnt; i++)
			{
				result.add(cntMove + ellipseMoveArr.get(i));
			}
		}
		return result;
	}
	
	public IntegerList getArcArr()
	{
		initInfo();
		// Returns the cached list itself, so a caller that changes it changes the cache.
		return arcArr;
	}

	// it is an ellipse
	//
	
	public boolean isEllipse()
	{
		// True for a single ellipse row, or for exactly two arcs of the same type with no lines or
		// splines whose end points mirror each other and whose span equals the shape size.
		initInfo();
		
		if (rows != null && (rows.size() == 1))
		{
			return VsdxUtils.isEllipse(rows.get(0).T);
		}
		
		// ellipse from 2 arcs
		//
		
		if (arcArr.size() == 2 && lineArr.empty() && splineArr.empty())
		{
			BaseGraphic.RealPoint size = shape.getShapeSize();
			
			// A shape with zero or negative size never counts as an ellipse.
			if (size.X <= 0.0d || size.Y <= 0.0d)
			{
				return false;
			}
			
			BiPredicate<Double, Double> IsEqual = (v1, v2) -> Math.abs(v1 - v2) < Tolerance;
			
			VsdxGeometryRow row;
			
			row = rows.get(arcArr.get(0));
			
			String rowType1 = row.T;
			
			double sx1 = VsdxUtils.convertDouble(row.X);
			double sy1 = VsdxUtils.convertDouble(row.Y);
			double sbow1 = VsdxUtils.convertDouble(row.A);
			double scx1 = VsdxUtils.convertDouble(row.A);
			double scy1 = VsdxUtils.convertDouble(row.B);
			double sd1 = VsdxUtils.convertDouble(row.D);

			row = rows.get(arcArr.get(1));

			String rowType2 = row.T;
			
			double sx2 = VsdxUtils.convertDouble(row.X);
			double sy2 = VsdxUtils.convertDouble(row.Y);
			double sbow2 = VsdxUtils.convertDouble(row.A);
			double scx2 = VsdxUtils.convertDouble(row.A);
			double scy2 = VsdxUtils.convertDouble(row.B);
			double sd2 = VsdxUtils.convertDouble(row.D);
			
			// Both arcs must share one non-null row type.
			if (rowType1 == null || !rowType1.equals(rowType2))
			{
				return false;
			}
			
			if ("EllipticalArcTo".equals(rowType1))
			{
				// EllipticalArcTo rows need a positive D. Where an arc's Y differs from its B
				// value, the X-to-Y distance ratio must also equal D within Tolerance.
				if (sd1 <= 0.0d || sd2 <= 0.0d)
				{
					return false;
				}
				
				if (sy1 != scy1 && !IsEqual.test(Math.abs(sx1 - scx1) / Math.abs(sy1 - scy1), sd1))
				{
					return false;
				}
				
				if (sy2 != scy2 && !IsEqual.test(Math.abs(sx2 - scx2) / Math.abs(sy2 - scy2), sd2))
				{
					return false;
				}
			}
			
			boolean result = false;
			
			// Example for ArcTo: X 0 and 0, Y 0 and 2, and A 1 and 1 pass every test, giving width
			// 2 and height 2.
			if (IsEqual.test(sx1, sx2))
			{
				// arc end points share the same X
				//
				
				if ("ArcTo".equals(rowType1))
				{
					result = !IsEqual.test(sy1, sy2) &&
							IsEqual.test(sx1 - sbow1, sx1 - sbow2) &&
							IsEqual.test(sy1 - sbow1, -1.0d * (sy2 - sbow1)) &&
							IsEqual.test(sy1 - sbow2, -1.0d * (sy2 - sbow2));
				}
				else
				{
					result = !IsEqual.test(sy1, sy2) &&
							IsEqual.test(scy1, scy2) &&
							!IsEqual.test(scx1, scx2) &&
							IsEqual.test(scx1 - sx1, -1.0d * (scx2 - sx1));
				}
			}
			else if (IsEqual.test(sy1, sy2))
			{
				// arc end points share the same Y
				//
				
				if ("ArcTo".equals(rowType1))
				{
					result = !IsEqual.test(sx1, sx2) &&
							IsEqual.test(sy1 - sbow1, sy1 - sbow2) &&
							IsEqual.test(sx1 - sbow1, -1.0d * (sx2 - sbow1)) &&
							IsEqual.test(sx1 - sbow2, -1.0d * (sx2 - sbow2));
				}
				else
				{
					result = !IsEqual.test(sx1, sx2) &&
							IsEqual.test(scx1, scx2) &&
							!IsEqual.test(scy1, scy2) &&
							IsEqual.test(scy1 - sy1, -1.0d * (scy2 - sy1));
				}
			}
			
			if (result)
			{
				double newSizeX, newSizeY;
				
				if (IsEqual.test(sx1, sx2))
				{
					// arc end points share the same X
					//
					
					newSizeX = "ArcTo".equals(rowType1) ? (2.0d * sbow1) : Math.abs(scx2 - scx1);
					newSizeY = Math.abs(sy2 - sy1);
				}
				else
				{
					// arc end points share the same Y
					//
					
					newSizeX = Math.abs(sx2 - sx1);
					newSizeY = "ArcTo".equals(rowType1) ? (2.0d * sbow1) : Math.abs(scy2 - scy1);
				}
				
				// Exact comparison: the arc span must equal the shape size with no tolerance.
				if (size.X != newSizeX || size.Y != newSizeY)
				{
					result = false;
				}
			}
			return result;
		}
		return false;
	}

	public boolean isRect()
	{
		initInfo();
		
		// Requires a single MoveTo at row 0, no ellipses and no arcs. Without ellipse rows, each
		// row index is also its point index, so lineArr entries can index points directly.
		if (!(moveArr.size() == 1 && moveArr.get(0) == 0 && ellipsePoints == null && arcArr.empty()))
		{
			return false;
		}
		
		BaseGraphic.RealPoints pts = new BaseGraphic.RealPoints();
		
		pts.add(points.get(0));
		
		int cnti = lineArr.size(),
			j = 0,
			cntj = duplicates.size();
		
		// lineArr and duplicates are both ascending, so one cursor j steps through duplicates
		// while line rows are walked.
		for (int i = 0; i < cnti; i++)
		{
			int idx = lineArr.get(i);
			if (j < cntj && idx == duplicates.get(j))
			{
				++j;
			}
			else pts.add(points.get(idx));
		}
		
		return VsdxUtils.isRect(pts, shape.getShapeSize());
	}
}
