package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A field of a datasource (or of a directory record) as scripts see it: the value of the field in
 * the current row of the rowset accessor, read and written through the properties value, asString,
 * asNumber, asDate, asDateValue, asBoolean and isNull. This class serves the text types (and
 * geometry); numbers, references and blobs have subclasses. A change marks the row modified in the
 * task, which saves it with the task's save().
 */
public class DatasourceField extends ScriptableObject implements DatasetField
{
	/** A rowset accessor whose changed rows are saved by a task. */
	interface RowListener
	{
		void rowModified(Row row);
	}

	private static final String[] jsProps = {"value", "asDate", "asDateValue", "asString", "asNumber", "asBoolean", "isNull"};

	protected final FieldDescriptor desc;
	protected final RowsetAccessor ra;

	protected DatasourceField(FieldDescriptor desc, RowsetAccessor ra)
	{
		this.desc = desc;
		this.ra = ra;
		// Rhino binds each name to getX/setX of this class: "isNull" uses getIsNull, and with no
		// setter it is read-only.
		for (String p : jsProps)
			defineProperty(p, DatasourceField.class, 0);
	}

	/**
	 * The field object for the type of the field.
	 */
	static DatasourceField create(SSContext parentContext, FieldDescriptor desc, Task task, RowsetAccessor ra)
	{
		switch (desc.getType())
		{
			case DIRECTORY:
				return new DirectoryField(parentContext, desc, task, ra);
			case BLOB:
				return new BlobField(desc, ra);
			case FILE:
				return new BlobFileField(desc, ra);
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case DATE_TIME:
			case INTERVAL:
			case BOOLEAN:
			case METATREE_NODE:
				return new NumericField(desc, ra);
			default:
				return new DatasourceField(desc, ra);
		}
	}

	@Override
	public String getClassName()
	{
		return "Field";
	}

	public FieldDescriptor getDescriptor()
	{
		return desc;
	}

	@Override
	public DataType getDataType()
	{
		return desc.getType();
	}

	/** The row the field reads, null when the accessor has none. */
	protected Row currentRow()
	{
		return ra.isCurrentRowAvailable() ? ra.getCurrentRow() : null;
	}

	/** The row a value is written to. */
	protected Row writableRow()
	{
		Row row = currentRow();
		if (row == null)
			throw new InformException("Нет текущей записи для изменения поля " + desc.getIdent());
		return row;
	}

	/** The stored value, null without a current row. */
	protected Object storedValue()
	{
		Row row = currentRow();
		return row == null ? null : row.getValue(desc.getIndex());
	}

	@Override
	public boolean getIsNull()
	{
		Row row = currentRow();
		return row == null || row.getNullFlag(desc.getIndex());
	}

	/**
	 * The value of the current row in the form the type keeps it (Double, Integer, Boolean,
	 * String, byte[]...); there must be a current row.
	 */
	@Override
	public Object getValue()
	{
		if (currentRow() == null)
			throw new InformException("Нет текущей записи для чтения поля " + desc.getIdent());
		return getAvailableValue();
	}

	/** Like getValue, but null without a current row. */
	@Override
	public Object getAvailableValue()
	{
		Object v = storedValue();
		// A geometry is returned as stored; any other value is cast to the field's type.
		return v instanceof Geometry ? v : ValueCaster.getCastedValue(desc.getType(), v);
	}

	/**
	 * Sets the value: null or undefined clears the field, another field gives its value, a value
	 * of another kind goes through its text (a script Date through setAsDate).
	 */
	public void setValue(Object value) throws Exception
	{
		// Script wrappers may be nested, so unwrapping repeats until a plain Java value is left.
		while (value instanceof Wrapper)
			value = ((Wrapper)value).unwrap();
		// A null value of the other field clears this one.
		if (value instanceof DatasetField)
			value = ((DatasetField)value).getAvailableValue();
		if (value == null || value == Undefined.instance)
			clear();
		else if (isCompatibleValue(value))
			assignNotNullValue(value);
		else if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName()))
			setAsDate((Scriptable)value);
		else
			setAsString(ValueCaster.toString(value));
	}

	/** Sets null. */
	public void clear()
	{
		// The row is marked modified only when Row.setValue returns true.
		if (writableRow().setValue(desc.getIndex(), null))
			notifyModified();
	}

	@Override
	public String getAsString()
	{
		Object v = storedValue();
		// A null value reads as "" here, but as null in getValue.
		return v == null ? "" : ValueCaster.toString(v);
	}

	public void setAsString(String value)
	{
		if (value == null)
			clear();
		else
			assignNotNullValue(value);
	}

	@Override
	public double getAsNumber()
	{
		return ValueCaster.toDouble(storedValue());
	}

	public void setAsNumber(Double value) throws Exception
	{
		// This runs before the null check, so null passes. For an INTEGER field 2147483648 throws,
		// while 2147483647 is stored.
		checkNumberValue(value);
		if (value == null)
			clear();
		else
			assignNotNullValue(value);
	}

	/** The value as a script Date, null for a null value. */
	public Scriptable getAsDate() throws InformException
	{
		Object v = storedValue();
		if (v == null)
			return null;
		Date d = ValueCaster.toDate(v);
		return Context.getCurrentContext().newObject(this, "Date", new Object[] {Double.valueOf(d.getTime())});
	}

	public void setAsDate(Scriptable value) throws InformException
	{
		if (value == null)
			clear();
		else
			assignNotNullValue(ValueCaster.toNumber(value));
	}

	public double getAsDateValue() throws InformException
	{
		return ValueCaster.toDouble(storedValue());
	}

	public void setAsDateValue(double value) throws InformException
	{
		assignNotNullValue(Double.valueOf(value));
	}

	public boolean getAsBoolean() throws InformException
	{
		return ValueCaster.toBoolean(storedValue());
	}

	public void setAsBoolean(boolean value) throws InformException
	{
		assignNotNullValue(Boolean.valueOf(value));
	}

	/** Stores a value that is not null, cast to the type of the field. */
	protected void assignNotNullValue(Object value)
	{
		// An array is rejected, whatever the type of the field.
		if (value instanceof Object[])
			throw new InformException("Полю " + desc.getIdent() + " нельзя присвоить массив значений");
		Object v = value instanceof Geometry ? value : ValueCaster.getCastedValue(desc.getType(), value);
		if (writableRow().setValue(desc.getIndex(), v))
			notifyModified();
	}

	/** The value can be stored as it is (otherwise setValue goes through its text). */
	public boolean isCompatibleValue(Object value)
	{
		// A text field takes any CharSequence as it is, and a geometry field only a Geometry.
		// Anything else goes through its text in setValue.
		return desc.getType() == DataType.GEOMETRY ? value instanceof Geometry : value instanceof CharSequence;
	}

	/** A number must be finite, and whole numbers must fit an integer column. */
	protected void checkNumberValue(Double value)
	{
		if (value == null)
			return;
		if (value.isNaN() || value.isInfinite()
			|| (desc.getType() == DataType.INTEGER && (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)))
			throw new InformException("Недопустимое значение " + value + " для поля " + desc.getIdent());
	}

	/** The current row was changed: the task must save it. */
	protected void notifyModified()
	{
		// The row is reported only when the accessor is a RowListener; other accessors take the
		// change unrecorded.
		if (ra instanceof RowListener)
			((RowListener)ra).rowModified(ra.getCurrentRow());
	}

	/** In expressions a field stands for its value: its text or its number. */
	@Override
	public Object getDefaultValue(Class<?> typeHint)
	{
		// Given a String hint, or no hint on a non-numeric type, the field gives its text;
		// otherwise it gives a number.
		if (typeHint == String.class || (typeHint == null && !getDataType().isNumeric()))
			return getAsString();
		return Double.valueOf(getAsNumber());
	}
}
