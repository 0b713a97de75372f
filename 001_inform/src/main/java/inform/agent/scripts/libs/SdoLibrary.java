/*
 * Builds geometries for scripts from Oracle Spatial parts and turns them into WKB geometries. Both
 * factory methods make a JGeometry, convert it to WKB through Geometry.Old and wrap the bytes in
 * GeoLibrary.WkbGeometry, the same kind of value GeoLibrary produces. doubles reads script arrays
 * into double arrays, and the constructor exposes the JGeometry type codes as script constants.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.agent.db.connect.oracle.Geometry;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import oracle.spatial.geometry.JGeometry;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Script library "SDO": geometries given as Oracle Spatial SDO_GEOMETRY parts (SDO_GTYPE,
 * SDO_SRID, SDO_ELEM_INFO, SDO_ORDINATES), usable as values of geometry fields of any database.
 */
public class SdoLibrary extends SmartScriptableObject
{
	public SdoLibrary(Scriptable scope)
	{
		setParentScope(scope);
		putConstProperty(this, "GTYPE_POINT", JGeometry.GTYPE_POINT);
		putConstProperty(this, "GTYPE_CURVE", JGeometry.GTYPE_CURVE);
		putConstProperty(this, "GTYPE_POLYGON", JGeometry.GTYPE_POLYGON);
		putConstProperty(this, "GTYPE_COLLECTION", JGeometry.GTYPE_COLLECTION);
		putConstProperty(this, "GTYPE_MULTIPOINT", JGeometry.GTYPE_MULTIPOINT);
		putConstProperty(this, "GTYPE_MULTICURVE", JGeometry.GTYPE_MULTICURVE);
		putConstProperty(this, "GTYPE_MULTIPOLYGON", JGeometry.GTYPE_MULTIPOLYGON);
	}

	@Override
	public String getClassName()
	{
		return "SDO";
	}

	/**
	 * A geometry of SDO_GTYPE (e.g. 2003, or 3 for two dimensions), SDO_SRID (0 for none),
	 * SDO_ELEM_INFO and SDO_ORDINATES arrays.
	 */
	@FunctionTag
	public Object createGeometry(int gtype, int srid, Object elemInfo, Object ordinates) throws Exception
	{
		double[] e = doubles(elemInfo);
		int[] ei = new int[e.length];
		// Element info entries are truncated to int by the cast, so 1.9 becomes 1.
		for (int i = 0; i < e.length; i++)
			ei[i] = (int)e[i];
		return toGeometry(new JGeometry(gtype, srid, ei, doubles(ordinates)));
	}

	/**
	 * A two-dimensional point (SDO_POINT).
	 */
	@FunctionTag
	public Object createPoint(double x, double y, int srid) throws Exception
	{
		// The point is created with dimension 2 from its two coordinates.
		return toGeometry(JGeometry.createPoint(new double[] {x, y}, 2, srid));
	}

	private static Object toGeometry(JGeometry g) throws Exception
	{
		return new GeoLibrary.WkbGeometry(new Geometry.Old(g).toWKB());
	}

	private static double[] doubles(Object value)
	{
		// Only a script array is accepted, and its length sets the result length. Each element
		// goes through ValueCaster.toNumber before being stored as a double.
		if (!(value instanceof NativeArray))
			throw new InformException("Ожидается массив чисел");
		NativeArray a = (NativeArray)value;
		double[] result = new double[(int)a.getLength()];
		for (int i = 0; i < result.length; i++)
			result[i] = ValueCaster.toNumber(a.get(i)).doubleValue();
		return result;
	}
}
