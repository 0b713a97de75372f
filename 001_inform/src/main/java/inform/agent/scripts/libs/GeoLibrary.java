package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.Geometry;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.postgis.PGgeometry;
import org.postgis.binary.BinaryParser;
import org.postgis.binary.BinaryWriter;

/**
 * Script library "Geo": geometry values of fields to and from WKT and WKB (PostGIS geometry
 * classes). A geometry made here binds to any database, the connection layer takes it as WKB.
 */
public class GeoLibrary extends SmartScriptableObject
{
	/**
	 * A geometry given by its WKB (the same tagged layout as PostgreSQL geometries).
	 */
	public static class WkbGeometry extends Geometry
	{
		private static final int TAG_WKB = 2;

		private final byte[] wkb;

		public WkbGeometry(byte[] wkb)
		{
			super(2);
			this.wkb = wkb;
		}

		@Override
		protected void store(TaggedWriter out) throws IOException
		{
			// An empty WKB array writes no tag at all.
			if (wkb.length != 0)
				out.putRaw(TAG_WKB, wkb);
		}

		@Override
		public byte[] toWKB()
		{
			// This is the array given to the constructor, not a copy, so changing it changes the
			// geometry.
			return wkb;
		}
	}

	public GeoLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Geo";
	}

	/**
	 * A geometry from WKT or EWKT ("SRID=4326;POINT(37.6 55.7)").
	 */
	@FunctionTag
	public Object fromWKT(String wkt) throws SQLException
	{
		return parseWKT(wkt);
	}

	/**
	 * A geometry from WKT or EWKT, also for the web records.
	 */
	public static Geometry parseWKT(String wkt) throws SQLException
	{
		// The text is parsed by PostGIS and written back as WKB, so geometries made here hold only
		// WKB. Malformed text throws SQLException.
		return new WkbGeometry(new BinaryWriter().writeBinary(new PGgeometry(wkt).getGeometry()));
	}

	/**
	 * The geometry as EWKT, also for the web records.
	 */
	public static String toEWKT(Geometry g) throws SQLException
	{
		// The WKB is parsed again on every call. The PostGIS text form puts "SRID=n;" ahead only
		// when the geometry has a SRID.
		return new BinaryParser().parse(g.toWKB()).toString();
	}

	/**
	 * The geometry as EWKT (WKT with "SRID=n;" ahead when it has a SRID), null for null.
	 */
	@FunctionTag
	public String toWKT(Object geometry) throws SQLException
	{
		Geometry g = geometry(geometry);
		return g == null ? null : toEWKT(g);
	}

	@FunctionTag
	public Object fromWKB(BinaryObject wkb)
	{
		// The bytes are not checked here. Bad WKB shows up only when toWKT parses it.
		return new WkbGeometry(wkb.toByteArray());
	}

	@FunctionTag
	public BinaryObject toWKB(Object geometry) throws SQLException
	{
		Geometry g = geometry(geometry);
		return g == null ? null : new BinaryObject(g.toWKB());
	}

	/**
	 * The geometry of a script value (a field value), null for null or undefined.
	 */
	static Geometry geometry(Object value)
	{
		// Field values can reach the script inside a Rhino wrapper, so they are unwrapped before
		// the Geometry test.
		if (value instanceof Wrapper)
			value = ((Wrapper)value).unwrap();
		if (value == null || value instanceof org.mozilla.javascript.Undefined)
			return null;
		if (value instanceof Geometry)
			return (Geometry)value;
		// Any other value, a string included, is an error rather than being parsed as WKT.
		throw new InformException("Значение не является геометрией");
	}
}
