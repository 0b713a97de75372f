package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.ValueCaster;
import inform.agent.files.BFS;

import java.io.IOException;
import java.io.InputStream;

/**
 * A FILE field: the column keeps the path of a blob file in the file storage of the field (BFS);
 * the content is read from and written to that file.
 */
public class BlobFileField extends DatasourceField
{
	BlobFileField(FieldDescriptor desc, RowsetAccessor ra)
	{
		super(desc, ra);
	}

	private String path()
	{
		Object v = storedValue();
		return v == null ? null : v.toString();
	}

	/** The content of the file, null for a null value or a missing file. */
	public BinaryObject getAsBinary() throws IOException
	{
		String path = path();
		if (Strings.isVoid(path))
			return null;
		byte[] bytes = BFS.getFileBytes(desc, path);
		return bytes == null ? null : new BinaryObject(bytes);
	}

	/** A stream over the content of the file, null for a null value or a missing file. */
	public InputStream openFileStream() throws IOException
	{
		String path = path();
		return Strings.isVoid(path) ? null : BFS.getFileStream(desc, path);
	}

	/**
	 * Writes the content to a new blob file of the record and keeps its path; null sets null. The
	 * file of the former value is left in the storage.
	 */
	public void setAsBinary(BinaryObject value) throws IOException
	{
		if (value == null)
		{
			clear();
			return;
		}
		Row row = writableRow();
		// Each call writes a new file and keeps its path in the row.
		String path = new BFS().modify(null, ra.getTableDescriptor().getNodeId(), desc, row.getId(), value.toByteArray());
		// notifyModified runs only when setValue reports a change.
		if (row.setValue(desc.getIndex(), path))
			notifyModified();
	}

	@Override
	protected void assignNotNullValue(Object value)
	{
		// Bytes are written to a file; any other value is handled by the base class.
		if (value instanceof BinaryObject || value instanceof byte[])
		{
			try
			{
				setAsBinary(new BinaryObject(ValueCaster.toBytes(value)));
			}
			catch (IOException e)
			{
				// Rethrown unchecked, since assignNotNullValue declares no IOException.
				throw InformException.wrap(e);
			}
		}
		else
			super.assignNotNullValue(value);
	}

	@Override
	public boolean isCompatibleValue(Object value)
	{
		// Unlike BlobField, text is refused: only bytes can become a file.
		return value instanceof BinaryObject || value instanceof byte[];
	}
}
