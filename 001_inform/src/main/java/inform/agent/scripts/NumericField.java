/*
 * Binds a numeric database column to scripts through the current row of a RowsetAccessor, as a
 * number, string, boolean or date. Reads without a current row return 0, "" or false. Dates are
 * stored as numbers and converted to and from Unix time through DateTime. Writes pass through
 * number checks, optional FLOAT rounding and a rule forbidding changes to an external table's
 * primary key on existing rows. notifyModified runs only when the row accepts a changed value.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NumericField extends DatasourceField {

    /**
     * Computed once, at construction, from the descriptor and its table.
     */
    private final boolean isReadonlyPrimaryKey;
    
    /**
     * True for the primary key of a non-INTERNAL table that has a record id field; checkAssignable
     * lets such a key be set only on new rows.
     */
    private static boolean isReadonlyPrimaryKey(FieldDescriptor desc, RowsetAccessor ra) {
        if (desc.isPrimaryKey()) {
            TableDescriptor table = ra.getTableDescriptor();
            return table.getKind() != TableDescriptor.Kind.INTERNAL
                    && table.getRecordIdField() != null;
        } else {
            return false;
        }
    }

    protected NumericField(FieldDescriptor desc, RowsetAccessor ra) {
        super(desc, ra);
        isReadonlyPrimaryKey = isReadonlyPrimaryKey(desc, ra);
    }

    @Override
    public double getAsDateValue() throws InformException {
        if (!ra.isCurrentRowAvailable()) {
            return 0;
        }
        return ra.getCurrentRow().getNumeric(getDescriptor().getIndex());
    }

    @Override
    public void setAsDateValue(double value) throws InformException {
        setAsNumber(value);
    }

    @Override
    public String getAsString() throws InformException {
        if (!ra.isCurrentRowAvailable()) {
            return "";
        }
        int index = getDescriptor().getIndex();
        Row row = ra.getCurrentRow();
        // A null cell reads as an empty string rather than "0".
        return row.getNullFlag(index) ?"":NumberConverter.doubleToString(row.getNumeric(index));
    }

    @Override
    public void setAsString(String value) throws InformException {
        // Double.parseDouble throws NumberFormatException for text such as "" or "abc".
        setAsNumber(Double.parseDouble(value));
    }

    @Override
    public double getAsNumber() throws InformException {
        if (!ra.isCurrentRowAvailable()) {
            return 0;
        }
        return ra.getCurrentRow().getNumeric(getDescriptor().getIndex());
    }

    @Override
    public void setAsNumber(Double value) throws InformException {
        // Writes to a BLOBSIZE field are dropped silently, before any validation.
        if (desc.getAutoValueGenerator() == FieldDescriptor.AutoValueGenerator.BLOBSIZE) {
            // READ-ONLY SIZE
            return;
        }
        checkNumberValue(value);
        Row row = ra.getCurrentRow();
        checkAssignable(row);
        // Only FLOAT fields with a non-negative precision are rounded; other types store the value
        // as passed.
        if (desc.getType() == DataType.FLOAT && desc.getPrecision() >= 0) {
            value = NumberConverter.simpleRoundTo(value, -desc.getPrecision());
        }
        if (row.setNumeric(getDescriptor().getIndex(), value)) {
            notifyModified();
        }
    }

    @Override
    public Scriptable getAsDate() throws InformException {
        // Without a current row the number 0 is converted. Creating the JS Date needs an active
        // Rhino Context on this thread.
        double dateValue = ra.isCurrentRowAvailable() ? ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) : 0;

        Object[] ctorArgs = {DateTime.toUnixTime(dateValue)};
        return Context.getCurrentContext().newObject(this, "Date", ctorArgs);
    }

    @Override
    public void setAsDate(Scriptable value) throws InformException {
        // The JS Date's milliseconds are converted back into the field's numeric date form and
        // written through setAsNumber.
        setAsNumber(DateTime.fromUnixTime(((Date) Context.jsToJava(value, Date.class)).getTime()));
    }

    @Override
    public boolean getAsBoolean() throws InformException {
        if (!ra.isCurrentRowAvailable()) {
            return false;
        }
        // Any non-zero value, e.g. 0.5 or -1, reads as true.
        return ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) != 0;
    }

    @Override
    public void setAsBoolean(boolean value) throws InformException {
        // Unlike setAsNumber, this skips the BLOBSIZE guard and FLOAT rounding but still enforces
        // the primary-key rule; true stores 1.0 and false stores 0.0.
        Row row = ra.getCurrentRow();
        checkAssignable(row);
        if (row.setNumeric(getDescriptor().getIndex(), value ? 1.0 : 0.0)) {
            notifyModified();
        }
    }

    @Override
    protected void assignNotNullValue(Object value) {
        setAsNumber(ValueCaster.toNumber(value).doubleValue());
    }

    @Override
    public boolean isCompatibleValue(Object value) {
        // Strings are not compatible here, even ones holding a number.
        return value instanceof Number || value instanceof Boolean;
    }

    private void checkAssignable(Row row) {
        // New rows may set an external table's key; existing rows may not change it.
        if(isReadonlyPrimaryKey && !row.isNew()){
            throw new InformException("Невозможно изменить первичный ключ внешней таблицы");
        }
    }

}
