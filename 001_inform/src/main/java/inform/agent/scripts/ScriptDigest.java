/*
 * Computes a hash of values passed in from scripts. Each update call encodes a value into a byte
 * stream that feeds the MessageDigest; finish flushes that stream and stores the digest; value
 * returns the stored digest as hex. A finished digest can be passed into another one's update, so
 * hashes can be chained. Large binary field contents and geometries are hashed on their own first,
 * and only their digest enters the main stream.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.request.GetMD5;
import inform.agent.db.types.Geometry;
import inform.agent.scripts.libs.MessageDigestOutputStream;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;

public class ScriptDigest extends SmartScriptableObject
{
	/**
	 * Kept so that the nested digests for BLOB, FILE and GEOMETRY fields use the same algorithm as
	 * the main one.
	 */
	private final String algorithm;
	private final MessageDigest md;
	private final LittleEndianDataOutputStream out;
	/**
	 * Result of the last finish. It is null before that and after reset, and both value and
	 * chaining through update check for that.
	 */
	private byte[] finished;

	public ScriptDigest(Scriptable scope, String algorithm) throws NoSuchAlgorithmException
	{
		this.algorithm = algorithm;
		md = MessageDigest.getInstance(algorithm);
		out = new LittleEndianDataOutputStream(new MessageDigestOutputStream(md));
		setParentScope(scope);
	}

	@FunctionTag
	public void reset()
	{
		finished = null;
		md.reset();
	}

	/**
	 * Returns this so calls can be chained from scripts. A value of any type not tested here,
	 * including null, writes nothing and leaves the digest unchanged.
	 */
	@FunctionTag
	public ScriptDigest update(Object value) throws IOException
	{
		if (value instanceof DatasourceField)
			writeField(out, (DatasourceField)value);
		else if (value instanceof Boolean)
			out.writeBoolean((Boolean)value);
		else if (value instanceof Integer)
			out.writeInt((Integer)value);
		else if (value instanceof Double)
			out.writeDouble((Double)value);
		else if (value instanceof String)
			out.writeUTF8((String)value);
		else if (value instanceof ScriptDigest)
		{
			// Only the other digest's stored result is used, so that digest must have been
			// finished first.
			byte[] fin = ((ScriptDigest)value).finished;
			if (fin == null)
				throw new InformException("не завершён расчёт "+algorithm+" для переданного аргумента");
			out.write(fin);
		}
		else if (value instanceof FileSystemLibrary.BinaryReader)
		{
			FileSystemLibrary.BinaryReader r = (FileSystemLibrary.BinaryReader)value;
			byte[] buffer = new byte[4096];
			int l;
			// Copies the reader in 4096-byte chunks until read returns a negative count.
			while ((l = r.read(buffer, 0, buffer.length)) >= 0)
				out.write(buffer, 0, l);
		}
		return this;
	}

	@FunctionTag
	public void finish() throws IOException
	{
		// Flushing first makes sure no bytes held by the stream are left out. digest then also
		// resets md, so later updates start a new hash while finished keeps the old result.
		out.flush();
		finished = md.digest();
	}

	@PropertyTag
	public String value()
	{
		if (finished == null)
			throw new InformException("расчёт не завершён");
		return Strings.bytes2hex(finished);
	}

	/**
	 * Writes a field's value in a form chosen by its data type, and an unlisted type throws. A
	 * null field writes nothing inside the switch and then writes the GetMD5.NULL marker after it.
	 */
	private void writeField(LittleEndianDataOutputStream out, DatasourceField f) throws IOException
	{
		switch (f.getDataType())
		{
			case BOOLEAN:
				if (!f.getIsNull())
					out.writeBoolean(f.getAsBoolean());
				break;
			case INTEGER:
				if (!f.getIsNull())
					out.writeInt((int)f.getAsNumber());
				break;
			case PRIMARY_KEY:
			case FLOAT:
			case DATE_TIME:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				if (!f.getIsNull())
					out.writeDouble(f.getAsNumber());
				break;
			case STRING:
			case BIG_NUMBER:
			case UNICODE:
				if (!f.getIsNull())
				{
					String s = f.getAsString();
					if (s != null)
						out.writeUTF8(s);
				}
				break;
			case BLOB:
				if (!f.getIsNull())
				{
					// A text BLOB is written as its string in the ANSI encoding. Any other BLOB
					// adds only the digest of its bytes.
					if (f.getDescriptor().getBlobRawType() == FieldDescriptor.BlobRawType.TEXT)
					{
						String clob = f.getAsString();
						out.write(clob.getBytes(TaggedWriter.ANSI));
					}
					else
					{
						BinaryObject bo = ((BlobField)f).getAsBinary();
						MessageDigest md;
						try { md = MessageDigest.getInstance(algorithm); } catch (NoSuchAlgorithmException e) { throw InformException.wrap(e); }
						// Only the first getSize bytes of the internal buffer belong to the value.
						md.update(bo.getInternalBuffer(), 0, bo.getSize());
						out.write(md.digest());
					}
				}
				break;
			case FILE:
				if (!f.getIsNull())
				{
					BinaryObject bo = ((BlobFileField)f).getAsBinary();
					MessageDigest md;
					try { md = MessageDigest.getInstance(algorithm); } catch (NoSuchAlgorithmException e) { throw InformException.wrap(e); }
					md.update(bo.getInternalBuffer(), 0, bo.getSize());
					out.write(md.digest());
				}
				break;
			case GEOMETRY:
				if (!f.getIsNull())
				{
					Geometry g = (Geometry)f.getValue();
					if (g != null)
					{
						ByteArrayOutputStream wkb = new ByteArrayOutputStream();
						MessageDigest md;
						try { g.serializeWkb(wkb); md = null; } catch (SQLException e) { throw InformException.wrap(e); }
						try { md = MessageDigest.getInstance(algorithm); } catch (NoSuchAlgorithmException e) { throw InformException.wrap(e); }
						md.update(wkb.internalBuffer(), 0, wkb.size());
						out.write(md.digest());
					}
				}
				break;
			default:
				throw new InformException("тип поля "+f.getDataType()+" не поддерживается");
		}
		if (f.getIsNull())
			out.write(GetMD5.NULL);
	}

}
