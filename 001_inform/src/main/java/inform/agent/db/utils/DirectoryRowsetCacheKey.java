package inform.agent.db.utils;

/**
 * Key under which a script task keeps the rowset of a directory (reference) table: the directory
 * table and the field that refers to it. Equal keys share one rowset.
 */
public class DirectoryRowsetCacheKey
{
	private final double tableId;
	private final int fieldId;

	/**
	 * @param tableId the directory table node
	 * @param fieldId the referring field
	 */
	public DirectoryRowsetCacheKey(double tableId, int fieldId)
	{
		this.tableId = tableId;
		this.fieldId = fieldId;
	}

	public double getTableId()
	{
		return tableId;
	}

	public int getFieldId()
	{
		return fieldId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof DirectoryRowsetCacheKey))
			return false;
		DirectoryRowsetCacheKey k = (DirectoryRowsetCacheKey)o;
		// Double.compare keeps equals in step with Double.hashCode: NaN equals NaN, and 0.0
		// differs from -0.0.
		return Double.compare(tableId, k.tableId) == 0 && fieldId == k.fieldId;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(tableId) + fieldId;
	}
}
