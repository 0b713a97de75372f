package inform.agent.db.types;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A geometry value as read from or bound to a database. Each database driver has its own
 * subclass; the version tells which tagged layout store() writes (0 Oracle ordinates, 1 Oracle
 * SDO image, 2 WKB), and every kind can be turned into standard WKB.
 */
public abstract class Geometry
{
	/** Tag of the layout version in the tagged form; the subclass tags follow it. */
	private static final int TAG_VERSION = 1;

	/**
	 * serialize writes this value before the subclass tags, and deserialize reads it to choose the
	 * kind. The codes in the switch there must match the versions the subclasses pass in.
	 */
	private final int version;

	protected Geometry(int version)
	{
		this.version = version;
	}

	/**
	 * Writes the subclass's own tags of the tagged form.
	 */
	protected abstract void store(TaggedWriter out) throws IOException;

	/**
	 * The value as WKB (Well-Known Binary).
	 */
	public abstract byte[] toWKB() throws SQLException;

	/**
	 * Appends the WKB of the value to the stream.
	 */
	public void serializeWkb(ByteArrayOutputStream out) throws SQLException
	{
		byte[] wkb = toWKB();
		out.write(wkb, 0, wkb.length);
	}

	/**
	 * Writes the tagged form: the layout version, then the subclass's tags.
	 */
	public void serialize(TaggedWriter out) throws IOException
	{
		out.putInt32(TAG_VERSION, version);
		store(out);
	}

	/**
	 * A value from its tagged form (serialize), as the record reads hand it out: the layout
	 * version picks the kind that reads the rest.
	 */
	public static Geometry deserialize(TaggedReader in) throws IOException
	{
		// The version is read before anything else because it decides which constructor reads the
		// remaining tags.
		int version = in.getInt(TAG_VERSION);
		switch(version)
		{
		case 0:
			return new inform.agent.db.connect.oracle.Geometry.Old(in);
		case 1:
			return new inform.agent.db.connect.oracle.Geometry.New(in);
		case 2:
			return new inform.agent.db.connect.postgresql.Geometry(in);
		default:
			// An unknown version stops the read instead of guessing a layout.
			throw new InformException("Неизвестный формат геометрии: " + version);
		}
	}
}
