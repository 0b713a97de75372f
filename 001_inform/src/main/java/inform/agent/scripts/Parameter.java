package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.util.Binding;
import inform.agent.web.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Parameter of a module, search or report (see ParametersList): a value of the declared type, an
 * Object[] of values, or nothing when ignored ("all values"). The value may instead come from a
 * source: a constant, another parameter or a datasource field (Binding), read when the value is
 * read (a Binding when the bindings are applied).
 */
public class Parameter extends ScriptableObject implements ScriptableValue, IntegerHash.Entry, DatasetField
{
	private static final String[] jsProps = {"value", "asString", "asNumber", "asDateValue", "isIgnored", "isNull",
		"id", "name", "caption"};
	private static final String[] jsFunctions = {"clear"};

	private final int id;
	private DataType dataType;
	/** Position in the ParametersList. */
	int parameterIndex;
	private String caption;
	private String name;
	private int formatId;
	private Object value;
	/** A ScriptableValue (constant, parameter) or a Binding the value comes from. */
	private Object source;
	private boolean ignored;
	private boolean modified;
	private boolean hidden;
	private boolean notNull;
	private boolean oneValue;
	private boolean returnValue;
	private int fieldAssoc;
	private int selectedField;
	private int paramBinding;
	private int datasourceBinding;
	private int fieldBinding;
	/** Directory table of the values (the form offers its records). */
	double refTableId;
	/** Node types a METATREE_NODE value may have. */
	IntegerSet metadataFilter;
	/** The parameter is named in a binding stream. */
	boolean binded;
	int souCtrlID;
	/** Id of a bound constant that does not exist, 0 when none. */
	int missingConstantId;
	/** Values are DateTimeInterval. */
	boolean withDateTimeInterval;

	public Parameter(int id, int dataTypeId, int parameterIndex)
	{
		this.id = id;
		this.dataType = DataType.getDataTypeById(dataTypeId);
		this.parameterIndex = parameterIndex;
		// Rhino binds each name to the getX/setX methods of this class. "asNumber" uses
		// getAsNumber, and "isIgnored" uses getIsIgnored/setIsIgnored. Renaming such a method
		// breaks the script property, and a name without a setter cannot be assigned.
		for (String p : jsProps)
			defineProperty(p, Parameter.class, 0);
		defineFunctionProperties(jsFunctions, Parameter.class, 0);
	}

	@Override
	public String getClassName()
	{
		return "Parameter";
	}

	@Override
	public int key()
	{
		return id;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public DataType getDataType()
	{
		return dataType;
	}

	/**
	 * A parameter without a declared type takes the type of the values a binding gives it.
	 */
	void updateBindingType(DataType type)
	{
		if (dataType == null || dataType == DataType.NONE)
			dataType = type;
	}

	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getFormatId()
	{
		return formatId;
	}

	public void setFormatId(int formatId)
	{
		this.formatId = formatId;
	}

	public boolean hidden()
	{
		return hidden;
	}

	public void hidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean notNull()
	{
		return notNull;
	}

	public void setIsNotNull(boolean notNull)
	{
		this.notNull = notNull;
	}

	/** Only one value may be chosen. */
	public boolean oneValue()
	{
		return oneValue;
	}

	public void setIsOneValue(boolean oneValue)
	{
		this.oneValue = oneValue;
	}

	/** The value is returned to the caller after the script ran. */
	public boolean returnValue()
	{
		return returnValue;
	}

	public void setReturnValue(boolean returnValue)
	{
		this.returnValue = returnValue;
	}

	/** Field of the directory (refTableId) the values are taken from. */
	public int fieldAssoc()
	{
		return fieldAssoc;
	}

	public void fieldAssoc(int fieldId)
	{
		this.fieldAssoc = fieldId;
	}

	/** Field of the directory shown to the user. */
	public int selectedField()
	{
		return selectedField;
	}

	public void selectedField(int fieldId)
	{
		this.selectedField = fieldId;
	}

	public double refTableId()
	{
		return refTableId;
	}

	public IntegerSet metadataFilter()
	{
		return metadataFilter;
	}

	/** Id of the parameter of the calling module this one takes its value from, 0 when none. */
	public int getParamBinding()
	{
		return paramBinding;
	}

	public void setParamBinding(int paramId)
	{
		this.paramBinding = paramId;
	}

	/** Uid of the datasource whose current record gives the value. */
	public void setDatasourceBinding(int uid)
	{
		this.datasourceBinding = uid;
	}

	public void setFieldBinding(int fieldId)
	{
		this.fieldBinding = fieldId;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void clearModified()
	{
		modified = false;
	}

	//-------------------------------------------------------------------------
	// value

	@Override
	public Object getRawValue()
	{
		// Ignored wins over both the source and the own value. A ScriptableValue source is read on
		// every call, so the value follows it until makeWrapUp. A Binding source is not a
		// ScriptableValue, so its own value is used, which stays null until
		// applyDatasourceBindings.
		if (ignored)
			return null;
		if (source instanceof ScriptableValue)
			return ((ScriptableValue)source).getRawValue();
		return value;
	}

	@Override
	public boolean getIsIgnored()
	{
		// The parameter is also ignored when its source is ignored, even though its own flag is
		// false.
		return ignored || (source instanceof ScriptableValue && ((ScriptableValue)source).getIsIgnored());
	}

	public void setIsIgnored(boolean ignored)
	{
		this.ignored = ignored;
		// Turning ignored off keeps the value and the source. Only turning it on drops them.
		if (ignored)
		{
			value = null;
			source = null;
		}
		modified = true;
	}

	public void setIgnore()
	{
		setIsIgnored(true);
	}

	@Override
	public boolean getIsNull()
	{
		// Ignored is not null: an ignored parameter has raw value null, yet this returns false.
		return !getIsIgnored() && getRawValue() == null;
	}

	/**
	 * Sets a value as read from a content: a plain value or a source (constant, parameter,
	 * Binding); the parameter is not marked modified.
	 */
	public void setInitValue(Object v)
	{
		// Neither ignored nor modified is touched. An ignored parameter stays ignored, and
		// getRawValue keeps returning null.
		if (v instanceof ScriptableValue || v instanceof Binding)
		{
			source = v;
			value = null;
		}
		else
		{
			source = null;
			value = v;
		}
	}

	/**
	 * Binds the value to a constant; a missing constant is remembered for
	 * ParametersList.checkSettings.
	 */
	public void setInitConstant(int constId, Constant constant)
	{
		if (constant == null)
		{
			// The earlier value and source are kept.
			missingConstantId = constId;
			return;
		}
		missingConstantId = 0;
		setInitValue(constant);
	}

	public void setInitConstant(int constId, Constants constants)
	{
		setInitConstant(constId, constants != null ? constants.get(constId) : null);
	}

	/** Sets the value as it is, without casting it to the type. */
	public void setRawValue(Object v)
	{
		// Unlike setValue, this does not mark the parameter modified.
		source = null;
		ignored = false;
		value = v;
	}

	/** Sets the value cast to the type of the parameter (an array value element by element). */
	public void setValue(Object v)
	{
		source = null;
		ignored = false;
		modified = true;
		// null is stored without casting. Any other value is cast to dataType, which may still be
		// NONE before updateBindingType.
		value = v == null ? null : ValueCaster.getCastedValue(dataType, v);
	}

	@Override
	public Object getValue()
	{
		return getRawValue();
	}

	/** Null value, not ignored. */
	public void clear()
	{
		setValue(null);
	}

	/** Takes the value (or the ignored state) of another parameter. */
	public void assignParameter(Parameter p)
	{
		// The ignored branch keeps this parameter's own withDateTimeInterval. The flag is copied
		// only together with a value.
		if (p.getIsIgnored())
		{
			setIgnore();
			return;
		}
		// The other parameter's raw value is cast to this parameter's type, not to its own.
		setValue(p.getRawValue());
		withDateTimeInterval = p.withDateTimeInterval;
	}

	/** Takes the value of the parameter of the calling module it is bound to. */
	public void applyParamBinding(Parameter root)
	{
		assignParameter(root);
	}

	/**
	 * A value bound to a datasource field takes the value of that field in the current record of
	 * the datasource, found among the cursor parents first and then among the task components.
	 */
	void applyDatasourceBindings(Task task, CursorParents parents) throws Exception
	{
		// Only a Binding is applied here. A constant or parameter source is read in getRawValue.
		if (!(source instanceof Binding))
			return;
		Binding binding = (Binding)source;
		// A datasource among the cursor parents hides a task component with the same uid.
		Dataset dataset = parents != null ? parents.findDataset(binding.getUid()) : null;
		if (dataset == null)
			dataset = task.getComponents().findDataset(binding.getUid());
		if (dataset == null)
			throw new InformException("Не найден источник данных [" + binding.getUid() + "] для параметра " + this);
		DatasetField field = dataset.findFieldPath(new int[] {binding.getFieldId()});
		if (field == null)
			throw new InformException("Не найдено поле [" + binding.getFieldId() + "] для параметра " + this);
		// A datasource without a current row gives null, not an error. The source stays a Binding,
		// so this can be applied again for the next record.
		value = dataset.isCurrentRowAvailable() ? field.getAvailableValue() : null;
		ignored = false;
		modified = true;
	}

	/** Forgets the source of the value. */
	public void clearBinding()
	{
		source = null;
		binded = false;
	}

	/** Fixes the value read from the source as the own value of the parameter. */
	public void makeWrapUp()
	{
		if (source instanceof ScriptableValue)
		{
			// The ignored state is read before the source is dropped, because getIsIgnored no
			// longer sees the source afterwards. An ignored source leaves the parameter ignored
			// with a null value. A Binding source is left in place.
			boolean wasIgnored = getIsIgnored();
			value = getRawValue();
			source = null;
			ignored = wasIgnored;
		}
	}

	/** The number of values: the length of an array value, otherwise 1. */
	public int getValueCount()
	{
		Object v = getRawValue();
		// A null value counts as one value; an empty array counts as 0.
		return v instanceof Object[] ? ((Object[])v).length : 1;
	}

	public String getAsStringByIndex(int index)
	{
		Object v = getRawValue();
		// For a single value the index is not used. For an array, an index out of range throws
		// ArrayIndexOutOfBoundsException.
		return ValueCaster.toString(v instanceof Object[] ? ((Object[])v)[index] : v);
	}

	@Override
	public Object getAvailableValue()
	{
		return getRawValue();
	}

	@Override
	public double getAsNumber()
	{
		return ValueCaster.toDouble(single());
	}

	public double getAsDateValue()
	{
		Object v = single();
		return v instanceof DateTimeInterval ? ((DateTimeInterval)v).getStartDate() : ValueCaster.toDouble(v);
	}

	@Override
	public String getAsString()
	{
		return ValueCaster.toString(single());
	}

	public void setAsString(String s)
	{
		setValue(s);
	}

	private Object single()
	{
		Object v = getRawValue();
		if (v instanceof Object[])
			return ((Object[])v).length > 0 ? ((Object[])v)[0] : null;
		return v;
	}

	/**
	 * The value for a script: an array for several values, a Date for a date, BinaryObject for
	 * bytes.
	 */
	public Object jsVal(Scriptable scope)
	{
		return toJs(scope, getRawValue());
	}

	private Object toJs(Scriptable scope, Object v)
	{
		if (v instanceof List)
		{
			List<?> list = (List<?>)v;
			// A list of one element becomes that element and an empty list becomes null. A longer
			// list becomes an array converted element by element.
			v = list.isEmpty() ? null : list.size() == 1 ? list.get(0) : list.toArray();
		}
		if (v instanceof Object[])
		{
			Object[] values = (Object[])v;
			Object[] js = new Object[values.length];
			for (int i = 0; i < values.length; i++)
				js[i] = toJs(scope, values[i]);
			return Context.getCurrentContext().newArray(scope, js);
		}
		if (v instanceof byte[])
			return new BinaryObject((byte[])v);
		// A number of a DATE_TIME parameter is turned into a JS Date through DateTime.toUnixTime.
		// This also applies to each element of an array value.
		if (v instanceof Number && dataType == DataType.DATE_TIME)
			return Context.getCurrentContext().newObject(scope, "Date",
				new Object[] {Double.valueOf(DateTime.toUnixTime(((Number)v).doubleValue()))});
		if (v instanceof DateTimeInterval)
			return Context.javaToJS(v, scope);
		return v;
	}

	//-------------------------------------------------------------------------
	// values from the web

	/**
	 * A value given as text in a URL: a number, a boolean ("true", "1"), a date (dd.MM.yyyy
	 * [HH:mm[:ss]] or yyyy-MM-dd[THH:mm[:ss]]) or a text; an empty text gives null.
	 */
	public void setWebValue(String text) throws ParseException
	{
		if (text == null || text.isEmpty())
		{
			clear();
			return;
		}
		switch (dataType)
		{
			case BOOLEAN:
				// Only "true" or "on" (any case) and "1" give true. Any other text gives false,
				// not an error.
				setValue(Boolean.valueOf("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "1".equals(text)));
				break;
			case INTEGER:
			case FLOAT:
			case PRIMARY_KEY:
			case DIRECTORY:
			case METATREE_NODE:
			case INTERVAL:
				try
				{
					// Spaces are trimmed and a decimal comma is accepted: " 12,5 " gives 12.5.
					setValue(Double.valueOf(text.trim().replace(',', '.')));
				}
				catch (NumberFormatException e)
				{
					throw new ParseException("Неверное число \"" + text + "\" для параметра " + this, 0);
				}
				break;
			case DATE_TIME:
				// parseDate gives Unix time in the default time zone, which DateTime.fromUnixTime
				// turns into the stored date number.
				setValue(Double.valueOf(DateTime.fromUnixTime(parseDate(text.trim()).getTime())));
				break;
			default:
				setValue(text);
		}
	}

	/**
	 * A value posted by the parameters form: JSON of the value ({} - ignored) or a text as for
	 * setWebValue; an empty value means ignored.
	 */
	public void setAsmoWebValue(String text) throws ParseException
	{
		if (text == null || text.isEmpty())
		{
			setIgnore();
			return;
		}
		char c = text.charAt(0);
		// Only a text starting with [, { or " is parsed as JSON. A plain number, date or word is
		// handled by setWebValue.
		if (c != '[' && c != '{' && c != '"')
		{
			setWebValue(text);
			return;
		}
		Object v = JSON.parse(text);
		// A JSON object means ignored. Anything else JSON gives becomes the value, cast to the
		// type.
		if (v instanceof Map)
			setIgnore();
		else
			setValue(v);
	}

	private static java.util.Date parseDate(String text) throws ParseException
	{
		// A '-' after the first character selects the yyyy-MM-dd patterns. Patterns run longest
		// first, so a time is not cut off by a shorter pattern.
		String[] patterns = text.indexOf('-') > 0
			? new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}
			: new String[] {"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};
		ParseException error = null;
		for (String pattern : patterns)
		{
			// A new format for each pattern, since SimpleDateFormat is not thread-safe.
			// Non-lenient parsing rejects dates such as 31.02.2020.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try
			{
				java.util.Date d = format.parse(text);
				// parse accepts a prefix, so the text must format back to its own length.
				// "01.02.2020 10:30" parses with "dd.MM.yyyy", but formats back to 10 of its 16
				// characters and is rejected. "1.2.2020" is rejected the same way, so days and
				// months need two digits.
				if (format.format(d).length() == text.length())
					return d;
			}
			catch (ParseException e)
			{
				error = e;
			}
		}
		// This throws the error of the last pattern that failed to parse. If every parse succeeded
		// but failed the length check, a ParseException of the text is thrown.
		throw error != null ? error : new ParseException(text, 0);
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		if (caption != null)
			out.append(caption);
		if (name != null && !name.isEmpty())
			out.append('[').append(name).append(']');
		// The result is caption[name][id]. For example, caption "Period", name "p", id 15 gives
		// "Period[p][15]"; without a name it gives "Period[15]".
		return out.append('[').append(id).append(']').toString();
	}
}
