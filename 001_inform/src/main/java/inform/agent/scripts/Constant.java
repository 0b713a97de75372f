/*
 * Represents one typed constant as a Rhino scriptable object whose value is null, a single object
 * or an Object[] of several values. Scripts use it through bean-style properties such as value,
 * asString and asNumber, and through the functions clear, addValue and toString. The script-facing
 * value setters cast their input to the constant's data type through ValueCaster. Flags record
 * whether the value was set here (actual), changed (modified) or hidden (isIgnored). addValue
 * replaces the value on its first call and appends on later calls. The JNI_ methods flatten the
 * value into int, double or String arrays and drop null elements.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.DateFunction;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Constant extends ScriptableObject implements ScriptableValue, IntegerHash.Entry {
    private final int id;
    private DataType dataType;
    /**
     * This field is package-visible so the loader in Constants can keep an in-progress value list
     * here until afterLoad collapses it.
     */
    Object value;
    /**
     * When true the value is hidden: getRawValue and the typed getters see null, and
     * setIsIgnored(true) also drops the stored value.
     */
    private boolean isIgnored;
    private String name;
    /**
     * Scripts see this inverted as isInherited, and clear, setIsIgnored, setValue and addValue all
     * set it to true.
     */
    private boolean actual;
    /**
     * This class only ever sets this to true, through the same mutators that set actual.
     */
    private boolean modified = false;
    /**
     * Stays false until addValue stores its first value, after which later addValue calls append
     * instead of replacing; every other setter resets it.
     */
    private boolean add_multiple = false;

    private static final String[] jsProps = {"value", "asDate", "asDateValue",  "asString", "asNumber", "asBoolean",
        "isIgnored", "isInherited"};
    private static final String[] availJSFunctionsNames = {"clear", "addValue", "toString"};

    Constant(Scriptable parentScope, int id) {
        setParentScope(parentScope);
        this.id = id;
        value = null;
        isIgnored = false;
        name = "";
        actual = false;
        // Rhino binds each name to the matching getX/setX pair of this class, and attribute 0
        // leaves these properties writable.
        for (String s : jsProps) {
            defineProperty(s, Constant.class, 0);
        }
        // Attribute 1 is READONLY in Rhino, so scripts can read id, name and isNull but cannot
        // assign them.
        defineProperty("id", this.getClass(), 1);
        defineProperty("name", this.getClass(), 1);
        defineProperty("isNull", this.getClass(), 1); //readonly
        // Rhino resolves each name to a method of this class; addValue uses Rhino's static
        // variadic signature so that it receives every call argument.
        defineFunctionProperties(availJSFunctionsNames, Constant.class, 0);
    }

    boolean isActual() {
        return actual;
    }
    public boolean isModified() {
        return modified;
    }
    public void setActual() {
        actual = true;
    }

    public boolean getIsInherited() {
        return !actual;
    }

    public void setIsInherited(boolean v) {
        actual = !v;
    }

    public int getId() {
        return id;
    }

    @Override
    public int key() {
        return id;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getSqlTypeId() {
        // Zero stands for a constant with no data type.
        if (dataType == null)
            return 0;
        else
            return dataType.toSqlDataType().toInteger();
    }

    void setDataType(int dataTypeId) {
        dataType = DataType.getDataTypeById(dataTypeId);
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The type is left untouched only when it is NONE; a fresh constant has a null type, which is
     * not NONE, so the first call sets it.
     */
    void updateDataType(DataType type) {
        if (dataType != DataType.NONE)
            dataType = type;
    }

    /**
     * Zero, or an id that maps to sfNone, leaves the constant unchanged; otherwise the date from
     * function.getDate() is stored at this moment as a DATE_TIME value.
     */
    void setFunction(int f) {
        if (f == 0) {
            return;
        }
        DateFunction function = DateFunction.fromID(f);
        if (function == DateFunction.sfNone) {
            return;
        }
        dataType = DataType.DATE_TIME;
        value = function.getDate();
        isIgnored = false;
    }

    @Override
    public Object getRawValue() {
        if (isIgnored) {
            return null;
        }
        return value;
    }
    @Override
    public boolean getIsIgnored() {
        return isIgnored;
    }

    public boolean getIsNull() {
        // An ignored constant does not count as null; only a visible, unset value does.
        return !isIgnored && value == null;
    }

    public void clear() {
        // Resetting add_multiple makes the next addValue replace the value rather than append to
        // it.
        add_multiple = false;
        actual = true;
        modified = true;
        value = null;
        setIsIgnored(false);
    }

    void setIsIgnored(boolean value) {
        add_multiple = false;
        actual = true;
        modified = true;
        isIgnored = value;
        if (isIgnored)
            this.value = null;

    }

    /**
     * This raw setter does no casting and leaves actual and modified unchanged; the loader and the
     * built-in constants use it.
     */
    public void setRawValue(Object newValue) {
        value = newValue;
        add_multiple = false;
        isIgnored = false;
    }

    @Override
    public String getClassName() {
        return "Constant";
    }

    public Object getValue() {
        return getRawValue();
    }
    public void setValue(Object v) throws InformException {
        actual = true;
        modified = true;
        add_multiple = false;
        // A null value skips casting and simply empties the constant.
        if (v == null) {
            setRawValue(null);
            return;
        }
        setRawValue(ValueCaster.getCastedValue(dataType, v));
    }
    private void internalAddValue(Object value) {
        // The first value after a set or clear replaces the content. For example, addValue(null,
        // 3) clears on the null, then appends 3 to give [null, 3].
        if (!add_multiple) {
            if (value == null)
                clear();
            else
                setValue(value);
            add_multiple = true;
            return;
        }
        // isO means the current value is already a visible array, and isN means the added value is
        // an array; the four combinations decide how the new array is built.
        boolean isO = this.value instanceof Object[] && !isIgnored;
        boolean isN = value instanceof Object[];
        Object[] array;
        if (!isO && !isN) {
            value = ValueCaster.getCastedValue(dataType, value);
            // An ignored current value is dropped rather than kept as the first element.
            if (isIgnored) {
                array = new Object[1];
                array[0] = value;
            } else {
                array = new Object[2];
                array[0] = this.value;
                array[1] = value;
            }
        } else if (!isO && isN) {
            if (isIgnored) {
                array = new Object[((Object[]) value).length];
                for (int i = 0; i < ((Object[]) value).length; i++) {
                    Object v = ((Object[]) value)[i];
                    if (v == null)
                        array[i] = null;
                    else
                        array[i] = ValueCaster.getCastedValue(dataType, v);
                }
            } else {
                // The current single value goes first, followed by the cast elements; null
                // elements stay null and are not cast.
                array = new Object[((Object[]) value).length + 1];
                array[0] = this.value;
                for (int i = 0; i < ((Object[]) value).length; i++) {
                    Object v = ((Object[]) value)[i];
                    if (v == null)
                        array[i + 1] = null;
                    else
                        array[i + 1] = ValueCaster.getCastedValue(dataType, v);
                }
            }
        } else if (isO && !isN) {
            // The existing elements are copied as they are and the cast value is appended, so [5,
            // 7] plus 9 gives [5, 7, 9].
            array = new Object[((Object[]) this.value).length + 1];
            for (int i = 0; i < ((Object[]) this.value).length; i++) {
                array[i] = ((Object[]) this.value)[i];
            }
            array[array.length - 1] = ValueCaster.getCastedValue(dataType, value);
        } else {
            // With two arrays, the existing elements come first and each new one is cast, so [5,
            // 7] plus [8, 9] gives [5, 7, 8, 9].
            array = new Object[((Object[]) value).length + ((Object[]) this.value).length];
            int i;
            for (i = 0; i < ((Object[]) this.value).length; i++)
                array[i] = ((Object[]) this.value)[i];
            for (int j = 0; j < ((Object[]) value).length; j++) {
                array[i + j] = ValueCaster.getCastedValue(dataType, ((Object[]) value)[j]);
            }
        }
        // After any append the value is visible and marked as set here and changed.
        isIgnored = false;
        this.value = array;
        actual = true;
        modified = true;
    }

    public static Object addValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
        Constant self = (Constant) thisObj;
        // Each argument is added in turn, so one call with several arguments behaves like several
        // calls.
        for (Object a : args) {
            self.internalAddValue(a);
        }
        return null;
    }

    public Object getAsDate() throws InformException {
        // Only the first element of an array value is used. The JavaScript Date is built through
        // the current Rhino context, so this must run on a thread that has entered one.
        Date d = ValueCaster.toDate(getSingleValue());
        Context cx = Context.getCurrentContext();
        Object[] ctorArgs = {d.getTime()};
        return cx.newObject(this, "Date", ctorArgs);
    }

    public void setAsDate(Object value) throws InformException {
        setValue(value);
    }

    public double getAsDateValue() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public void setAsDateValue(Object value) throws InformException {
        setValue(value);
    }

    public String getAsString() throws InformException {
        return ValueCaster.toString(getSingleValue());
    }

    public void setAsString(Object value) throws InformException {
        setValue(value);
    }

    public double getAsNumber() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public void setAsNumber(Object value) throws InformException {
        setValue(value);
    }

    public boolean getAsBoolean() throws InformException {
        return ValueCaster.toBoolean(getSingleValue());
    }

    public void setAsBoolean(Object value) throws InformException {
        setValue(value);
    }

    /**
     * The typed getters read this: it gives null when the constant is ignored or unset, and
     * otherwise the value or the first array element.
     */
    private Object getSingleValue() {
        if (isIgnored)
            return null;
        if (value == null)
            return null;
        if (value instanceof Object[])
            return ((Object[]) value)[0];
        else
            return value;
    }

    public boolean JNI_isArray() {
        if (isIgnored)
            return false;
        if (value == null)
            return false;
        return (value instanceof Object[]);
    }

    /**
     * Unlike getIsNull, this counts an unset value as having a null, and also any null element of
     * an array.
     */
    public boolean JNI_hasNull() {
        if (isIgnored)
            return false;
        if (value == null)
            return true;
        if (value instanceof Object[])
            for (Object v : (Object[]) value)
                if (v == null) return true;
        return false;
    }

    public int[] JNI_getIntArray() throws InformException {
        if (isIgnored || (value == null))
            return null;
        if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            // Null elements are left out of the result, so [1, null, 3] gives count 2 and the
            // array [1, 3].
            if (JNI_hasNull())
                count--;
            int[] a = new int[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toInt(o);
            }
            return a;
        } else {
            int[] a = {ValueCaster.toInt(value)};
            return a;
        }
    }

    public double[] JNI_getDoubleArray() throws InformException {
        if (isIgnored || (value == null))
            return null;
        if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            // This follows the int version: null elements are skipped and the rest are converted
            // to double.
            if (JNI_hasNull())
                count--;
            double[] a = new double[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toDouble(o);
            }
            return a;
        } else {
            double[] a = {ValueCaster.toDouble(value)};
            return a;
        }
    }

    public String[] JNI_getStringArray() throws InformException {
        if (isIgnored || (value == null))
            return null;
        if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            // This follows the same pattern, converting each non-null element with
            // ValueCaster.toString.
            if (JNI_hasNull())
                count--;
            String[] a = new String[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toString(o);
            }
            return a;
        } else {
            String[] a = {ValueCaster.toString(value)};
            return a;
        }
    }

    @Override
    public String toString() {
        // Only the first value of an array is shown.
        return "constant " + name + " " + getAsString();
    }
}
