package inform.agent.web.utils;

import inform.agent.db.types.DataType;

import java.util.Objects;

/**
 * A value together with its data type: an item of KeyValues, the result of an expression.
 */
public class TypedValue
{
	public TypedValue(DataType dataType, Object value)
	{
		this.dataType = dataType;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Equal when the types are the same and the values are equal (no casting).
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof TypedValue))
			return false;
		TypedValue that = (TypedValue) obj;
		return dataType == that.dataType && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode()
	{
		return 31 * Objects.hashCode(dataType) + Objects.hashCode(value);
	}

	DataType dataType;
	Object value;
}
