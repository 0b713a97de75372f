/*
 * Stand-in for Oracle's spatial API (oracle.spatial.geometry.JGeometry of sdoapi), which no
 * package registry serves. It is written from its callers (inform.agent.db.connect.oracle.Geometry)
 * and has only the members they use. It holds an SDO_GEOMETRY as its fields (SDO_GTYPE, SDO_SRID,
 * SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES), reads it from the pickled image of the object that the
 * JDBC driver gives for an SDO_GEOMETRY column, and writes it as an oracle.sql.STRUCT.
 */
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JGeometry {
	public static final int GTYPE_POINT = 1;
	public static final int GTYPE_CURVE = 2;
	public static final int GTYPE_POLYGON = 3;
	public static final int GTYPE_COLLECTION = 4;
	public static final int GTYPE_MULTIPOINT = 5;
	public static final int GTYPE_MULTICURVE = 6;
	public static final int GTYPE_MULTIPOLYGON = 7;

	private static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";
	private static final String SDO_POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
	private static final String SDO_ELEM_INFO_ARRAY = "MDSYS.SDO_ELEM_INFO_ARRAY";
	private static final String SDO_ORDINATE_ARRAY = "MDSYS.SDO_ORDINATE_ARRAY";

	/** Element types of SDO_ELEM_INFO. */
	private static final int ETYPE_POINT = 1;
	private static final int ETYPE_LINE = 2;
	private static final int ETYPE_POLYGON = 3;
	private static final int ETYPE_COMPOUND_LINE = 4;
	private static final int ETYPE_POLYGON_EXTERIOR = 1003;
	private static final int ETYPE_POLYGON_INTERIOR = 2003;
	private static final int ETYPE_COMPOUND_POLYGON_EXTERIOR = 1005;
	private static final int ETYPE_COMPOUND_POLYGON_INTERIOR = 2005;

	/** Flags of the image header: no prefix segment follows the length. */
	private static final int IMAGE_NO_PREFIX_SEG = 0x04;
	private static final int LONG_LENGTH_INDICATOR = 0xFE;
	private static final int NULL_LENGTH_INDICATOR = 0xFF;
	private static final int ATOMIC_NULL = 0xFD;

	private final int gtype;
	private final int srid;
	private final double[] point;
	private final int[] elemInfo;
	private final double[] ordinates;

	/**
	 * gtype is the whole SDO_GTYPE (dltt: dimensions, measure position, type); without the
	 * dimensions digit the geometry is two-dimensional.
	 */
	public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
		this(gtype, srid, null, elemInfo, ordinates);
	}

	/** A geometry with SDO_POINT; elemInfo and ordinates may be null. */
	public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
		this(gtype, srid, new double[] {x, y, z}, elemInfo, ordinates);
	}

	private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype < 1000 ? gtype + 2000 : gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/** The type without dimensions and measure position (GTYPE_...). */
	public int getType() {
		return gtype % 100;
	}

	public int getSRID() {
		return srid;
	}

	/** Number of dimensions, the measure included. */
	public int getDimensions() {
		return gtype / 1000;
	}

	/** Position of the measure among the dimensions (1-based), 0 without a measure. */
	public int getLRMDimension() {
		return (gtype / 100) % 10;
	}

	public boolean isLRSGeometry() {
		return getLRMDimension() > 0;
	}

	/** SDO_POINT, or null when the geometry has none. */
	public double[] getPoint() {
		return point == null ? null : point.clone();
	}

	public int[] getElemInfo() {
		return elemInfo == null ? null : elemInfo.clone();
	}

	/** SDO_ORDINATES; a geometry given by SDO_POINT alone gives the coordinates of the point. */
	public double[] getOrdinatesArray() {
		if (ordinates != null) return ordinates.clone();
		if (point != null) return Arrays.copyOf(point, Math.min(getDimensions(), point.length));
		return null;
	}

	public int getNumPoints() {
		if (ordinates != null) return ordinates.length / getDimensions();
		return point != null ? 1 : 0;
	}

	/**
	 * The parts of the geometry: the points of a multipoint, the lines of a multiline, the
	 * polygons (with their interior rings) of a multipolygon, the members of a collection.
	 */
	public JGeometry[] getElements() {
		ArrayList<JGeometry> result = new ArrayList<JGeometry>();
		if (elemInfo == null || ordinates == null) {
			if (point != null) result.add(new JGeometry(gtype - gtype % 100 + GTYPE_POINT, srid, point, null, null));
			return result.toArray(new JGeometry[result.size()]);
		}
		int dims = getDimensions();
		int base = gtype - gtype % 100;
		int n = elemInfo.length / 3;
		int i = 0;
		while (i < n) {
			int offset = elemInfo[3 * i] - 1;
			int etype = elemInfo[3 * i + 1];
			int interpretation = elemInfo[3 * i + 2];
			switch (etype) {
			case ETYPE_POINT: {
				int end = elementEnd(i + 1);
				// Interpretation above 1 is a cluster of that many points in one element.
				for (int p = offset; p + dims <= end; p += dims)
					result.add(new JGeometry(base + GTYPE_POINT, srid, new int[] {1, ETYPE_POINT, 1}, Arrays.copyOfRange(ordinates, p, p + dims)));
				i++;
				break;
			}
			case ETYPE_LINE:
			case ETYPE_COMPOUND_LINE: {
				// A compound line is followed by its interpretation-many subelements.
				int next = etype == ETYPE_COMPOUND_LINE ? i + 1 + interpretation : i + 1;
				result.add(part(base + GTYPE_CURVE, i, next));
				i = next;
				break;
			}
			case ETYPE_POLYGON:
			case ETYPE_POLYGON_EXTERIOR:
			case ETYPE_COMPOUND_POLYGON_EXTERIOR: {
				// The polygon takes its exterior ring and every interior ring after it.
				int next = i + 1 + (etype == ETYPE_COMPOUND_POLYGON_EXTERIOR ? interpretation : 0);
				while (next < n && (elemInfo[3 * next + 1] == ETYPE_POLYGON_INTERIOR || elemInfo[3 * next + 1] == ETYPE_COMPOUND_POLYGON_INTERIOR)) {
					next += elemInfo[3 * next + 1] == ETYPE_COMPOUND_POLYGON_INTERIOR ? 1 + elemInfo[3 * next + 2] : 1;
				}
				result.add(part(base + GTYPE_POLYGON, i, next));
				i = next;
				break;
			}
			default:
				// An element of another kind (a lone interior ring) is taken as it stands.
				result.add(part(base + getType(), i, i + 1));
				i++;
				break;
			}
		}
		return result.toArray(new JGeometry[result.size()]);
	}

	/** End (exclusive) in the ordinates of the elements before element number e. */
	private int elementEnd(int e) {
		return e < elemInfo.length / 3 ? elemInfo[3 * e] - 1 : ordinates.length;
	}

	/** The geometry of elements from..to-1, with offsets counted from its own ordinates. */
	private JGeometry part(int partGtype, int from, int to) {
		int start = elemInfo[3 * from] - 1;
		int end = elementEnd(to);
		int[] ei = Arrays.copyOfRange(elemInfo, 3 * from, 3 * to);
		for (int k = 0; k < ei.length; k += 3) ei[k] -= start;
		return new JGeometry(partGtype, srid, ei, Arrays.copyOfRange(ordinates, start, end));
	}

	// Creation from coordinates

	private static int lrsGtype(int dim, int type) {
		// The measure is one more dimension, placed last.
		return (dim + 1) * 1000 + (dim + 1) * 100 + type;
	}

	public static JGeometry createPoint(double[] coord, int dim, int srid) {
		return new JGeometry(dim * 1000 + GTYPE_POINT, srid, new int[] {1, ETYPE_POINT, 1}, Arrays.copyOf(coord, dim));
	}

	public static JGeometry createLRSPoint(double[] coord, int dim, int srid) {
		return new JGeometry(lrsGtype(dim, GTYPE_POINT), srid, new int[] {1, ETYPE_POINT, 1}, Arrays.copyOf(coord, dim + 1));
	}

	public static JGeometry createLinearLineString(double[] coords, int dim, int srid) {
		return new JGeometry(dim * 1000 + GTYPE_CURVE, srid, new int[] {1, ETYPE_LINE, 1}, coords.clone());
	}

	public static JGeometry createLRSLinearLineString(double[] coords, int dim, int srid) {
		return new JGeometry(lrsGtype(dim, GTYPE_CURVE), srid, new int[] {1, ETYPE_LINE, 1}, coords.clone());
	}

	/** A polygon of one exterior ring. */
	public static JGeometry createLinearPolygon(double[] coords, int dim, int srid) {
		return new JGeometry(dim * 1000 + GTYPE_POLYGON, srid, new int[] {1, ETYPE_POLYGON_EXTERIOR, 1}, coords.clone());
	}

	/** A polygon: the first array is the exterior ring, the others its interior rings. */
	public static JGeometry createLinearPolygon(Object[] coords, int dim, int srid) {
		return rings(dim * 1000 + GTYPE_POLYGON, srid, coords);
	}

	public static JGeometry createLRSLinearPolygon(double[] coords, int dim, int srid) {
		return new JGeometry(lrsGtype(dim, GTYPE_POLYGON), srid, new int[] {1, ETYPE_POLYGON_EXTERIOR, 1}, coords.clone());
	}

	public static JGeometry createLRSLinearPolygon(Object[] coords, int dim, int srid) {
		return rings(lrsGtype(dim, GTYPE_POLYGON), srid, coords);
	}

	private static JGeometry rings(int gtype, int srid, Object[] coords) {
		return concat(gtype, srid, coords, ETYPE_POLYGON_EXTERIOR, ETYPE_POLYGON_INTERIOR, 1);
	}

	/** Points given one by one: a multipoint of one point cluster. */
	public static JGeometry createMultiPoint(Object[] coords, int dim, int srid) {
		JGeometry g = concat(dim * 1000 + GTYPE_MULTIPOINT, srid, coords, ETYPE_POINT, ETYPE_POINT, 1);
		return new JGeometry(g.gtype, srid, new int[] {1, ETYPE_POINT, coords.length}, g.ordinates);
	}

	public static JGeometry createLinearMultiLineString(Object[] coords, int dim, int srid) {
		return concat(dim * 1000 + GTYPE_MULTICURVE, srid, coords, ETYPE_LINE, ETYPE_LINE, 1);
	}

	public static JGeometry createLRSLinearMultiLineString(Object[] coords, int dim, int srid) {
		return concat(lrsGtype(dim, GTYPE_MULTICURVE), srid, coords, ETYPE_LINE, ETYPE_LINE, 1);
	}

	/** One element per array: the first of etype first, the others of etype rest. */
	private static JGeometry concat(int gtype, int srid, Object[] coords, int first, int rest, int interpretation) {
		int total = 0;
		for (Object o : coords) total += ((double[]) o).length;
		double[] ords = new double[total];
		int[] ei = new int[coords.length * 3];
		int pos = 0;
		for (int k = 0; k < coords.length; k++) {
			double[] c = (double[]) coords[k];
			ei[3 * k] = pos + 1;
			ei[3 * k + 1] = k == 0 ? first : rest;
			ei[3 * k + 2] = interpretation;
			System.arraycopy(c, 0, ords, pos, c.length);
			pos += c.length;
		}
		return new JGeometry(gtype, srid, ei, ords);
	}

	// SDO_GEOMETRY values

	/** The SDO_GEOMETRY object of the geometry, for a statement of that connection. */
	public static STRUCT store(JGeometry g, Connection connection) throws SQLException {
		Object[] attrs = new Object[5];
		attrs[0] = new BigDecimal(g.gtype);
		attrs[1] = g.srid == 0 ? null : new BigDecimal(g.srid);
		if (g.point != null) {
			Object[] p = new Object[3];
			for (int k = 0; k < 3; k++) {
				double v = k < g.point.length ? g.point[k] : Double.NaN;
				p[k] = Double.isNaN(v) ? null : BigDecimal.valueOf(v);
			}
			attrs[2] = new STRUCT(StructDescriptor.createDescriptor(SDO_POINT_TYPE, connection), connection, p);
		}
		if (g.elemInfo != null) {
			BigDecimal[] ei = new BigDecimal[g.elemInfo.length];
			for (int k = 0; k < ei.length; k++) ei[k] = new BigDecimal(g.elemInfo[k]);
			attrs[3] = new ARRAY(ArrayDescriptor.createDescriptor(SDO_ELEM_INFO_ARRAY, connection), connection, ei);
		}
		if (g.ordinates != null) {
			BigDecimal[] oo = new BigDecimal[g.ordinates.length];
			for (int k = 0; k < oo.length; k++) oo[k] = BigDecimal.valueOf(g.ordinates[k]);
			attrs[4] = new ARRAY(ArrayDescriptor.createDescriptor(SDO_ORDINATE_ARRAY, connection), connection, oo);
		}
		return new STRUCT(StructDescriptor.createDescriptor(SDO_GEOMETRY, connection), connection, attrs);
	}

	/**
	 * Reads the pickled image of an SDO_GEOMETRY object as the driver gives it for the column:
	 * a header, then the attributes in order, each NUMBER as a length-prefixed Oracle number, the
	 * embedded SDO_POINT inline (or an atomic null), and each VARRAY as a length-prefixed image of
	 * its own (header, flags, element count, elements).
	 */
	public static JGeometry load(byte[] image) throws SQLException {
		try {
			Image in = new Image(image);
			in.header();
			Double gt = in.number();
			if (gt == null) throw new SQLException("Пустое значение SDO_GTYPE");
			Double sr = in.number();
			double[] point = null;
			if (!in.atomicNull()) {
				Double x = in.number(), y = in.number(), z = in.number();
				point = new double[] {x == null ? Double.NaN : x, y == null ? Double.NaN : y, z == null ? Double.NaN : z};
			}
			double[] ei = in.array();
			double[] oo = in.array();
			int[] elemInfo = null;
			if (ei != null) {
				elemInfo = new int[ei.length];
				for (int k = 0; k < ei.length; k++) elemInfo[k] = (int) ei[k];
			}
			return new JGeometry(gt.intValue(), sr == null ? 0 : sr.intValue(), point, elemInfo, oo);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SQLException("Неверный образ значения SDO_GEOMETRY", e);
		}
	}

	/** Reader of a pickled object image. */
	private static class Image {
		private final byte[] data;
		private int pos;

		Image(byte[] data) {
			this.data = data;
		}

		private int ub1() {
			return data[pos++] & 0xFF;
		}

		private int length() {
			int l = ub1();
			if (l == LONG_LENGTH_INDICATOR) {
				l = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
				pos += 4;
			}
			return l;
		}

		/** Flags, version, length of the image and, unless the flags say none, the prefix segment. */
		void header() {
			int flags = ub1();
			ub1();
			length();
			if ((flags & IMAGE_NO_PREFIX_SEG) == 0) pos += length();
		}

		/** An embedded object that is NULL. */
		boolean atomicNull() {
			int b = data[pos] & 0xFF;
			if (b == ATOMIC_NULL || b == NULL_LENGTH_INDICATOR) {
				pos++;
				return true;
			}
			return false;
		}

		private byte[] bytes() {
			int b = data[pos] & 0xFF;
			if (b == NULL_LENGTH_INDICATOR) {
				pos++;
				return null;
			}
			int l = length();
			byte[] result = Arrays.copyOfRange(data, pos, pos + l);
			pos += l;
			return result;
		}

		Double number() {
			byte[] b = bytes();
			return b == null || b.length == 0 ? null : new NUMBER(b).doubleValue();
		}

		/** A VARRAY of NUMBER, or null. */
		double[] array() {
			if (pos >= data.length) return null;
			byte[] b = bytes();
			if (b == null) return null;
			Image a = new Image(b);
			a.header();
			a.ub1(); // collection flags
			int n = a.length();
			double[] result = new double[n];
			for (int k = 0; k < n; k++) {
				Double v = a.number();
				result[k] = v == null ? Double.NaN : v;
			}
			return result;
		}
	}
}
