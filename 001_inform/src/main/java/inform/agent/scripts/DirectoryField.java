/*
 * Exposes a table-part field that holds a record number from a reference table to scripts. The
 * number is read and written through the current row of the rowset accessor, and date, string and
 * boolean assignments are rejected. A Directory for the referenced table is built on first need,
 * and only once. That happens when the script asks for "directory", looks up a name the field
 * itself lacks, or calls getDirectoryField or fieldByName. It is then reused for all later
 * lookups, which fall through to it.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;

import org.mozilla.javascript.Scriptable;

/**
 * Представляет поле табличной части (та и другое - справочники), содержащее индекс записи в справочнике. 
 */
public class DirectoryField extends DatasourceField {
    @ObjectSizer.HintShared
    private Task task;
    /**
     * Set by loadDirectory from the descriptor's reference id, so it stays null until the
     * directory is first needed.
     */
    private TableDescriptor referenceTable;
    /**
     * Resolved in loadDirectory and only checked there by the assert; the Directory itself is
     * built from referenceTable.
     */
    private FieldDescriptor referenceField;
    /**
     * Null until loadDirectory runs; every accessor that uses it checks for null first and loads
     * on demand.
     */
    private Directory dir;
    public final SSContext.Component ssContext;
    /**
     * Java methods published as script functions by defineFunctionProperties in the constructor.
     */
    private static final String[] availableJSMethods = {"fieldByName"};

    DirectoryField(SSContext parentContext, FieldDescriptor fieldDesc, Task task, RowsetAccessor ra) throws InformException {
        super(fieldDesc, ra);
        defineFunctionProperties(availableJSMethods, DirectoryField.class, 0);
        // With a null parent there is no context component, so the id set-up below and the
        // script-path set-up in loadDirectory are both skipped.
        this.ssContext = parentContext == null ? null : new SSContext.Component(parentContext, 8);
        this.task = task;
        // Node id and table id both become the reference id of this field's descriptor.
        if (ssContext != null)
            ssContext.nodeId = ssContext.tableId = getDescriptor().getReferenceId();
    }

    @Override
    public Scriptable getAsDate() throws InformException {
        throw new UnsupportedOperationException("Получение значения типа Дата/Время для поля типа Справочник не поддерживается.");
    }

    @Override
    public void setAsDate(Scriptable value) throws InformException {
        throw new UnsupportedOperationException("Присвоение значения типа Дата/Время для поля типа Справочник не поддерживается.");
    }

    @Override
    public double getAsDateValue() throws InformException {
        throw new UnsupportedOperationException("Получение значения типа Дата/Время в виде числа для поля типа Справочник не поддерживается.");
    }

    @Override
    public void setAsDateValue(double value) throws InformException {
        throw new UnsupportedOperationException("Присвоение значения типа Дата/Время в виде числа для поля типа Справочник не поддерживается.");
    }

    @Override
    public String getAsString() throws InformException {
        // Returns an empty string when there is no current row, the row is null or the field's
        // null flag is set; otherwise it returns the stored number formatted by NumberConverter.
        if (!ra.isCurrentRowAvailable()) return "";
        Row row = ra.getCurrentRow();
        if (row == null)
            return "";
        int index = getDescriptor().getIndex();
        return row.getNullFlag(index) ? "" : NumberConverter.doubleToString(row.getNumeric(index));
    }

    @Override
    public void setAsString(String value) throws InformException {
        throw new UnsupportedOperationException("Присвоение значения типа Строка для поля типа Справочник не поддерживается.");
    }

    @Override
    public double getAsNumber() throws InformException {
        // Yields 0 when no current row is available.
        return ra.isCurrentRowAvailable() ? ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) : 0;
    }

    @Override
    public void setAsNumber(Double value) throws Exception {
        Row r = ra.getCurrentRow();
        // notifyModified fires only when setNumeric returns true.
        if (r.setNumeric(getDescriptor().getIndex(), value))
            notifyModified();
    }

    @Override
    public Object get(String name, Scriptable start) {
        try {
            // "directory" returns the Directory object itself, loading it first if needed.
            if (name.equals("directory")) {
                if (dir == null) loadDirectory();
                return dir;
            }
            Object result = NOT_FOUND;
            result = super.get(name, start);
            // Names the field does not know, except "Function", are looked up on the directory;
            // "_name" falls back to the directory's "name" property when the directory has no
            // "_name".
            if (result == NOT_FOUND && !name.equals("Function")) {
                if (dir == null)
                    loadDirectory();
                result = dir.get(name, start);
                if (result == NOT_FOUND && name.equals("_name"))
                    result = dir.get("name", start);
            }
            return result;
        } catch (InformException ex) {
            Core.logger.error(null, ex);
            return NOT_FOUND;
        }
    }

    /** 
     * Возвращает поле по id поля в справочнике на который указывает поле табличной части.
     * @param fieldId id-поля в справочнике на который указывает поле табличной части.
     * @return поле, объект класса DatasourceField.
     * @throws InformException 
     */
    public DatasourceField getDirectoryField(int fieldId) throws InformException {
        if (dir == null) loadDirectory();
        return dir.getFieldById(fieldId);
    }

    /**
     * When the parent context is a Component, this field inherits its id and extends its script
     * path with the field ident, for example parent script "a.b" and ident "c" give "a.b.c".
     */
    private void loadDirectory() throws InformException {
        if (ssContext != null && ssContext.parent != null && ssContext.parent instanceof SSContext.Component) {
            SSContext.Component parentContext = (SSContext.Component) ssContext.parent;
            ssContext.id = parentContext.id;
            ssContext.script = parentContext.script + '.' + desc.getIdent();
        }
        referenceTable = TableDescriptor.get(getDescriptor().getReferenceId());
        referenceField = referenceTable.getFieldDescriptor(getDescriptor().getRefFieldId());
        assert referenceField != null;
        dir = new Directory(ssContext, this, task, ra, getDescriptor(), referenceTable);
    }

    @Override
    public boolean getAsBoolean() throws InformException {
        throw new UnsupportedOperationException("Получение значения логического типа для поля типа Справочник не поддерживается.");
    }

    @Override
    public void setAsBoolean(boolean value) throws InformException {
        throw new UnsupportedOperationException("Присвоение значения логического типа для поля типа Справочник не поддерживается.");
    }

    @Override
    protected void assignNotNullValue(Object value) {
        // Any non-null value is first converted to a number and checked by checkNumberValue before
        // it is written to the current row.
        double val = ValueCaster.toNumber(value).doubleValue();
        checkNumberValue(val);
        if (ra.getCurrentRow().setNumeric(getDescriptor().getIndex(), val)) notifyModified();
    }

    @Override
    public boolean isCompatibleValue(Object value) {
        // Only Number instances are accepted as compatible values.
        return value instanceof Number;
    }
    
    /**
     * Does nothing if the directory was never loaded.
     */
    public void detachDirectoryRowset() {
        if (dir != null)
            dir.detach();
    }
    
    public Object fieldByName(String name) throws InformException {
        if (dir == null) loadDirectory();
        DatasourceField field = dir.getFieldByName(name);
        // An unknown field name throws, naming both the field and this directory field's ident.
        if (field == null)
            throw new InformException("Поле " + name + " в справочном поле " + desc.getIdent() + " не найдено");
        return field;
    }
}
