package inform.agent.scripts;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;

/**
 * A BLOB field: its value is kept as bytes (a text blob as its text in the ANSI code page) and
 * given to scripts as a BinaryObject.
 */
public class BlobField extends DatasourceField
{
	BlobField(FieldDescriptor desc, RowsetAccessor ra)
	{
		super(desc, ra);
	}

	/** The content, null for a null value. */
	public BinaryObject getAsBinary()
	{
		Object v = storedValue();
		// The object shares the stored array, since this constructor does not copy it.
		return v == null ? null : new BinaryObject((byte[])v);
	}

	/** Sets the content; null sets null. */
	public void setAsBinary(BinaryObject value)
	{
		if (value == null)
			clear();
		else
			assignNotNullValue(value);
	}

	public void assign(BinaryObject value)
	{
		setAsBinary(value);
	}

	@Override
	public boolean isCompatibleValue(Object value)
	{
		// CharSequence is accepted so that text blobs can be assigned.
		return value instanceof BinaryObject || value instanceof byte[] || value instanceof CharSequence;
	}
}
