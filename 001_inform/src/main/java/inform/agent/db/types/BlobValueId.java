package inform.agent.db.types;

import inform.adt.InformException;
import inform.adt.LittleEndian;

/**
 * Identifies one blob value: the table, the field and the record that hold it. Its binary form,
 * handed to the client instead of the blob content, is 20 little-endian bytes: table id (double),
 * field id (int), record id (double).
 */
public class BlobValueId
{
	/**
	 * 20 bytes: two doubles of 8 and one int of 4.
	 */
	private static final int SIZE = 8 + 4 + 8;

	private final double tableId;
	private final int fieldId;
	private final double rowId;

	public BlobValueId(double tableId, int fieldId, double rowId)
	{
		this.tableId = tableId;
		this.fieldId = fieldId;
		this.rowId = rowId;
	}

	/**
	 * Reads the binary form made by toBytes.
	 */
	public BlobValueId(byte[] data)
	{
		// Any other length, empty included, is rejected.
		if (data == null || data.length != SIZE)
			throw new InformException("Неверный идентификатор значения BLOB");
		tableId = LittleEndian.getDouble(data, 0);
		fieldId = LittleEndian.getInt(data, 8);
		// The offsets 0, 8 and 12 follow the widths 8 and 4, the same layout toBytes writes.
		rowId = LittleEndian.getDouble(data, 12);
	}

	public double getTableId()
	{
		return tableId;
	}

	public int getFieldId()
	{
		return fieldId;
	}

	public double getRowId()
	{
		return rowId;
	}

	public byte[] toBytes()
	{
		byte[] data = new byte[SIZE];
		LittleEndian.setDouble(tableId, data, 0);
		LittleEndian.setInteger(fieldId, data, 8);
		LittleEndian.setDouble(rowId, data, 12);
		return data;
	}
}
