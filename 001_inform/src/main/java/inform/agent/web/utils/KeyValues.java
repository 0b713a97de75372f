/*
 * Holds an ordered list of typed values that scripts can read and write by index, used as the
 * value of a key. Two lists are equal when they have the same length and, position by position,
 * the same data type and values that match after being cast to that type through ValueCaster;
 * hashCode casts the same way so it stays consistent with equals.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;

public class KeyValues
    extends SmartScriptableObject
{
	/**
	 * Package-level copy with no parent scope set.
	 */
	KeyValues(KeyValues values)
	{
 		assign(values);
	}

	public KeyValues(Scriptable scope)
	{
		setParentScope(scope);
	}

	public KeyValues(Scriptable scope, KeyValues values)
	{
		setParentScope(scope);
		assign(values);
	}

	public boolean isEqual(KeyValues key)
		throws InformException
	{
		// An empty or null key never matches, so two empty KeyValues are not equal.
		if (key == null || key.isEmpty()) {
			return false;
		}
		if (values.size() != key.values.size())
			return false;
		for (int i = 0; i < values.size(); i++) {
			TypedValue v = values.get(i);
			TypedValue kv = key.values.get(i);
			if (v.dataType != kv.dataType)
				return false;
			if (v.dataType == DataType.NONE) {
				if (!v.equals(kv))
					return false;
			} else {
				// Casting first lets values of different Java classes match when they convert to
				// the same value of the declared type; a failed cast throws.
				Object o = ValueCaster.getCastedValue(v.dataType, v.value);
				Object ko = ValueCaster.getCastedValue(kv.dataType, kv.value);
				if (!o.equals(ko))
					return false;
			}
		}
		return true;
	}

	@Override
    public String getClassName()
	{
		return "KeyValues";
	}

	@Override
	public Object get(int index, Scriptable start)
	{
		// Indexes in range map to the list; any other index falls through to the ordinary
		// scriptable property storage.
		if (index >= 0 && index < values.size())
			return values.get(index).value;
		else
			return super.get(index, start);
	}

	@Override
	public void put(int index, Scriptable start, Object value)
	{
		// Replaces only the value; the data type of that slot is kept.
		if (index >= 0 && index < values.size())
			values.get(index).value = value;
		else
			super.put(index, start, value);
	}

	@Override
	@FunctionTag
	public int size()
	{
		return values.size();
	}

	@FunctionTag
	public void clear()
	{
		values.clear();
	}

	@FunctionTag
	public void add(int dataType, Object value)
	{
		values.add(new TypedValue(DataType.getDataTypeById(dataType), value));
	}

	@FunctionTag
	public void set(int index, int dataType, Object value)
	{
		// An index out of range is silently ignored.
		if (index >= 0 && index < values.size()) {
			TypedValue v = values.get(index);
			v.dataType = DataType.getDataTypeById(dataType);
			v.value = value;
		}
	}

	public void addFieldValue(DataType dataType, Object value)
	{
		values.add(new TypedValue(dataType, value));
	}

	@Override
    public boolean isEmpty()
	{
		return values.isEmpty();
	}

	public void assign(KeyValues key)
	{
		values.clear();
		if (key != null && !key.isEmpty()) {
			// The TypedValue objects are shared, not copied, so a later set or indexed put on
			// either list changes the other too.
			for (TypedValue v : key.values) {
				values.add(v);
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		KeyValues keyValues = (KeyValues) o;
		try {
			return isEqual(keyValues);
		} catch (InformException e) {
			Core.logger.error(null, e);
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		int hashCode = 1;
		for (Iterator<TypedValue> i = values.iterator(); i.hasNext();) {
			TypedValue v = i.next();
			// Hashes values cast to their declared type, as isEqual compares them.
			Object hv = v.value;
			if (v.dataType != DataType.NONE) {
				try {
					hv = ValueCaster.getCastedValue(v.dataType, v.value);
				} catch (InformException e) {
					Core.logger.error(null, e);
				}
			}
			// A null data type contributes 0, like a null value.
			hashCode = 31*hashCode + (v.dataType == null ? 0 : v.dataType.toInt());
			hashCode = 31*hashCode + (hv == null ? 0 : hv.hashCode());
		}
		return hashCode;
	}

	final ArrayList<TypedValue> values = new ArrayList<>();
}
