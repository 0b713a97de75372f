/*
 * Holds a script's search parameters in three views (a list in load order, an index by id and an
 * index by name) and moves them to and from tagged binary streams. load reads parameter
 * definitions and initial values. loadParametersBindings then applies defaults and source links to
 * parameters the list already holds, and loadParametersValues applies entered values. store and
 * storeModifiedParameters write back only parameters marked modified, while the static methods
 * carry named values without a list instance. As a Rhino ScriptableObject it also exposes the
 * parameters to JavaScript by name or index, along with count, clearBindings and toString.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.util.Binding;
import inform.common.DateFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The three collections must agree. A parameter added to paramList also goes into idHash, and into
 * nameHash when it has a name, and its parameterIndex is its position in paramList. Every reader
 * loop below handles the tag first and only then stops when the tag was 0, which ends a stream.
 */
public class ParametersList extends ScriptableObject {

    /**
     * Tag codes of the definition stream that load reads; store writes the header, ignore and
     * value tags from this set. Value tags that follow a VALUE_ARRAY_COUNT tag fill array slots
     * instead of replacing the whole value.
     */
    public static class SearchParametersTags  {
        public static final int TAG_FS_PARAM_HEADER   = 0x00000001; //  2 args - (1) параметер id , (2) параметар тип
        public static final int TAG_FS_PARAM_CAPTION  = 0x00000002; //  1 arg - Параметер на наименование
        public static final int TAG_FS_PARAM_FORMAT_ID= 0x00000003; //  1 arg - Параметер формат
        public static final int TAG_FS_PARAM_HIDE     = 0x00000006; //  0 arg - Скрит параметер (не показвай изрично под формата)
        public static final int TAG_FS_PARAM_IGNORE   = 0x00000007; //  0 arg - Игнорирай параметера
        public static final int TAG_FS_PARAM_FUNC     = 0x00000009; //  1 arg - Стойност - параметерна функция на дата
        public static final int TAG_FS_PARAM_VALUE_INT  = 0x0000000a; // 1 arg - Стойност - Цяло число
        public static final int TAG_FS_PARAM_VALUE_DOUBLE  = 0x0000000b; // 1 arg - Стойност - real
        public static final int TAG_FS_PARAM_VALUE_STRING     = 0x0000000c; // 1 arg - Стойност - Стринг (ansi)
        public static final int TAG_FS_PARAM_VALUE_DATATIME   = 0x0000000d; // 1 arg - Стойност - Дата-Време
        public static final int TAG_FS_PARAM_VALUE_NULL       = 0x0000000e; // 0 arg - Стойност - NULL
        public static final int TAG_FS_PARAM_VALUE_ARRAY_COUNT= 0x0000000f; // 1 arg - Стойност - Бр елементи в стойноста
        public static final int TAG_FS_PARAM_NAME        = 0x00000010;
        public static final int TAG_FS_PARAM_CONST       = 0x00000011;
        public static final int TAG_FS_PARAM_FIELD_ASSOC = 0x00000012;
        public static final int TAG_FS_PARAM_TABLE_ASSOC = 0x00000013;
        public static final int TAG_FS_PARAM_PARAM       = 0x00000015;
        public static final int TAG_FS_PARAM_NOTNULL     = 0x00000016;
        public static final int TAG_FS_PARAM_ONEVALUE    = 0x00000017;
        public static final int TAG_FS_PARAM_SELECTED_FIELD = 0x0000001e;
        public static final int TAG_FS_PARAM_ASSOC_DS_UID = 0x00000020;
        public static final int TAG_FS_PARAM_ASSOC_FIELD_ID  = 0x00000021;
        public static final int TAG_FS_PARAM_NODE_TYPE    = 0x00000022;
        public static final int TAG_FS_PARAM_RETURN_VALUE = 0x00000025;
    }

    /**
     * Tag codes of the binding stream read by loadParametersBindings. That method also accepts the
     * VALUE_* codes of SearchParametersTags, whose range 0x0a to 0x0f does not overlap these
     * codes, so one switch can take both.
     */
    public static class ParametersBindingsTags {
        public static final  int TAG_PARAM_MAP_KIND  = 0x00000001;
        public static final  int TAG_PARAM_MAP_PARAM_ID = 0x00000002; // зададен параметър; args[1] :  id
        public static final  int TAG_PARAM_MAP_DATA_TYPE  = 0x00000003;
        public static final  int TAG_PARAM_MAP_PARAM_HIDDEN  = 0x00000004; // параметъра е скрит
        public static final  int TAG_PARAM_MAP_PARAM_ONEVAL  = 0x00000006; // параметъра е с единична стойност
        public static final  int TAG_PARAM_MAP_PARAM_NOTNULL = 0x00000005;
        public static final  int TAG_PARAM_MAP_CONST = 0x0000001c;  // стойност e константа. args[1] : id на константата
        public static final  int TAG_PARAM_MAP_DATATIME_FUNC = 0x00000018; // стойност Дата-време връзка с параметерна функция. args[1] : id на функцията
        public static final  int TAG_PARAM_MAP_IGNORED = 0x0000001a; // игнорирай параметера
        public static final  int TAG_PARAM_MAP_SOU_PARAM_ID = 0x00000017; // ИД на параметъра, с който е свързан. args[1] : id
        public static final  int TAG_PARAM_MAP_SOU_UID = 0x00000015;	// източник на свързване. args[1] : id
        public static final  int TAG_PARAM_MAP_SOU_FIELD_ID = 0x00000016;  // ИД на полето, с което е свързан. args[1] : id
        public static final  int TAG_PARAM_MAP_SOU_CTRL_ID = 0x0000001b;

        public static final  int mvkUpdatedValue = 0;
        public static final  int mvkOwnParameters = 1;
        public static final  int mvkSouField = 2;
        public static final  int mvkSouControl = 3;
    }

    /**
     * Tag codes of the value stream, read by loadParametersValues and loadScriptParams and written
     * by storeParameter and the static storeNamed* methods. Each entry starts with an ID or NAME
     * tag, followed by zero or more value tags. A DATATIME_P1 tag opens an interval that the next
     * DATATIME_P2 closes.
     */
    private static class ParametersValues {

        private static final int TAG_FS_VAL_PARAM_ID          = 1; // 1 arg -  ИД на параметъра
        private static final int TAG_FS_VAL_PARAM_NULL        = 2; // 0 arg -  Параметер Стойност NULL
        private static final int TAG_FS_VAL_PARAM_INT         = 3; // 1 arg -  Параметер Стойност Цяло число
        private static final int TAG_FS_VAL_PARAM_DOUBLE      = 4; // 1 arg -  Параметер Стойност real
        private static final int TAG_FS_VAL_PARAM_DATATIME    = 5; // 1 arg -  Параметер Стойност Дата_ВРеме (PasDate)
        private static final int TAG_FS_VAL_PARAM_STRING      = 6; // 1 arg -  Параметер Стойност Стринг
        private static final int TAG_FS_VAL_PARAM_IGNORE      = 7; // 0 arg -  Игнорирай параметъра.
        private static final int TAG_FS_VAL_PARAM_DATATIME_P1 = 8;  // 1 arg - стартова дата
        private static final int TAG_FS_VAL_PARAM_DATATIME_P2 = 9;   // 1 arg (заедно с първи таг) - крайна дата
        private static final int TAG_FS_VAL_PARAM_BLOB 		  = 10;  // 1 arg - двоичен параметър
        private static final int TAG_FS_VAL_PARAM_UNICODE 	  = 11;  // 1 arg - уникод-параметър
        private static final int TAG_FS_VAL_PARAM_FUNCTION_ID = 12;  // 1 arg - ИД на параметерна функция-дата
        private static final int TAG_FS_VAL_PARAM_CONST_ID = 13; // 1 arg - ИД на константа
        private static final int TAG_FS_VAL_PARAM_NAME     = 14; // 1 arg - параметър име
    }

    /**
     * Holds only parameters given a non-blank name by load, createParameterByField or
     * loadScriptParams. createParameter(int, DataType) and cloneModifiedParams leave it untouched,
     * so their parameters can be reached only by id or index.
     */
    private HashMap<String, Parameter>  nameHash = new HashMap<>();
    /**
     * Index by parameter id, filled together with paramList.
     */
    private IntegerHash<Parameter>      idHash   = new IntegerHash<>();
    /**
     * Parameters in load order. The JavaScript index view reads from this list, and each
     * parameter's parameterIndex is meant to equal its position here.
     */
    private ArrayList<Parameter>        paramList   = new ArrayList<>(50);
    /**
     * Set by loadParametersBindings when a field id arrives after a source uid.
     * applyDatasourceBindings does nothing while it is false.
     */
    private boolean hasDatasourceBindings = false;

    /**
     * Marker type for value lists under construction. The last pass of loadParametersValues
     * converts only raw values of this exact class into a single value or an array, so lists of
     * any other class are left alone.
     */
    private static class ObjectArrayList extends ArrayList<Object> {}

    /**
     * Names exposed to JavaScript as functions. get(String, Scriptable) hands these names to the
     * base class only when no parameter has the same name.
     */
    private static final String[] availJSFunctionsNames = {"clearBindings", "toString"};

    /**
     * Registers the public clearBindings and toString methods of this class as JavaScript function
     * properties, with attribute flags 0.
     */
    public ParametersList() {
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
    }// ParametersList()

    /**
     * Makes this object share the other list's collections rather than copy them, so parameters
     * added or changed through either object are seen by both. The flag is copied by value, so a
     * later binding load on one object does not set it on the other.
     */
    public void attachParams(ParametersList parametersList) {
        nameHash = parametersList.nameHash;
        idHash = parametersList.idHash;
        paramList = parametersList.paramList;
        hasDatasourceBindings = parametersList.hasDatasourceBindings;
    }

    /**
     * Returns null when no parameter has this id, which containsKey(int) relies on.
     */
    public Parameter get(int id) {
        return idHash.get(id);
    }

    public Parameter get(String name) {
        return nameHash.get(name);
    }

    public boolean containsKey(int id) {
        return idHash.get(id) != null;
    }// containsKey(int)

    public boolean containsKey(String name) {
        return nameHash.containsKey(name);
    }

    /**
     * Returns the live list, not a copy. Adding to it directly bypasses both indexes and
     * parameterIndex numbering.
     */
    public ArrayList<Parameter> values() {
        return paramList;
    }

    /**
     * Full definition load: every header creates a new parameter.
     */
    public void load(Constants constants, TaggedReader reader) throws IOException, TaggedReaderException {
        load(constants, reader, false);
    }

    /**
     * The parameter takes its id and type from the field and is registered by id and position
     * through createParameter(int, DataType). Caption and format id are copied from the field. The
     * field's ident becomes the name and is indexed in nameHash only when it is non-blank.
     */
    public Parameter createParameterByField(FieldDescriptor field) {
        Parameter param = createParameter(field.getId(), field.getType());
        param.setCaption( field.getCaption());
        String ident = field.getIdent();
        if (!Strings.isVoid(ident)) {
            param.setName (field.getIdent());
            nameHash.put(param.getName(), param);
        }
        param.setFormatId(field.getFormat());
        return param;
    }

    /**
     * Picks one more than the largest id in use, so ids 3, 7 and 4 give 8, and an empty list gives
     * 0. Gaps below the maximum are never reused.
     */
    public Parameter createParameter(DataType type) {
        int id = 0;
        for (Parameter p : paramList)
            id = Math.max(id, p.getId() + 1);
        return createParameter(id, type);
    }

    /**
     * Appends a new parameter to paramList and indexes it by id only, not by name. It starts
     * ignored and unmodified, so store and storeModifiedParameters skip it until something changes
     * it. Setting the parent scope ties it to this object on the JavaScript side.
     */
    public Parameter createParameter(int id, DataType type) {
        Parameter param = createParameter(id, type.getTypeId());
        param.parameterIndex = paramList.size();
        idHash.add(param);
        paramList.add(param);
        param.setIgnore();
        param.setParentScope(this);
        // Runs after setIgnore so the new parameter is not reported as modified.
        param.clearModified();
        return param;
    }// createParameter(DataType type)

    /**
     * Returns a new list holding the same Parameter objects, not copies, for every modified
     * parameter, or null when none is modified; the first loop only decides whether to allocate.
     * The result is indexed by id and position but not by name, and the parameters keep the
     * parameterIndex values they have in this list.
     */
    public ParametersList cloneModifiedParams() {
        ParametersList list = null;
        for (Parameter p : paramList)
            if (p.isModified()) {
                list = new ParametersList();
                break;
            }
        if (list != null) {
            for (Parameter p : paramList)
                if (p.isModified()) {
                    list.idHash.add(p);
                    list.paramList.add(p);
                }
        }
        return list;
    }// cloneModifiedParams

    /**
     * A HEADER tag selects the current parameter, and the tags after it apply to that parameter
     * until the next HEADER. With isBinding false, each header creates a parameter. With isBinding
     * true, a header for a known id reuses and resets that parameter. Caption, format, hide, name,
     * field and table association, not-null, one-value, selected-field and return-value tags are
     * then skipped, so only value, ignore, function, constant, parameter-link, datasource and
     * node-type tags change it.
     */
    public void load(Constants constants, TaggedReader reader, boolean isBinding)
            throws IOException, TaggedReaderException {

        // Reused for every header: eight bytes, with the parameter id in the first four and the
        // type id in the last four, both little-endian.
        byte[] headerBuffer = new byte[8];
        // At -1, value tags replace the whole value. From 0 upward, it is the next slot of the
        // array opened by VALUE_ARRAY_COUNT.
        int valIndex = -1;
        Parameter curParam = null;
        while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
                case SearchParametersTags.TAG_FS_PARAM_HEADER:
                    reader.getRaw(headerBuffer, 8);
                    // For example, bytes 05 00 00 00 02 00 00 00 give parameter id 5 and type id
                    // 2.
                    int paramId = LittleEndian.getInt(headerBuffer, 0);
                    int paramDataTypeId = LittleEndian.getInt(headerBuffer, 4);
                    // A new header ends any array still being filled for the previous parameter.
                    valIndex = -1;
                    if (isBinding) {
                        // Only known ids are reused. An unknown id in binding mode falls through
                        // and is created as in a full load.
                        curParam = get(paramId);
                        if (curParam != null) {
                            // Value, interval flag and modified state are reset before the
                            // binding's own tags are applied.
                            curParam.clear();
                            curParam.withDateTimeInterval = false;
                            curParam.clearModified();
                            break;
                        }
                    }
                    // The factory sets parameterIndex to the current size, which is the slot the
                    // add below fills. This path does not mark the parameter ignored. In a full
                    // load, the pass after the loop clears its modified state.
                    curParam = createParameter(paramId, paramDataTypeId);
                    curParam.setParentScope(this);
                    idHash.add(curParam);
                    paramList.add(curParam);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_CAPTION:
                    if (isBinding) break;
                    // Definition tags need a preceding HEADER. With assertions disabled, a missing
                    // one surfaces as a NullPointerException on the next line.
                    assert curParam != null;
                    curParam.setCaption( reader.getAnsi());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_FORMAT_ID:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.setFormatId( reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_HIDE:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.hidden(true);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_IGNORE:
                    // Unlike the definition tags, this tag and the value tags below are simply
                    // dropped when no header has been seen yet.
                    if (curParam == null) break;
                    curParam.setIsIgnored(true);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_FUNC:
                    if (curParam != null) {
                        int functionId = reader.getInt();
                        // A function id of 0, or one that maps to sfNone, leaves the current value
                        // as it is.
                        if (functionId == 0) break;
                        DateFunction function = DateFunction.fromID(functionId);
                        if (function == DateFunction.sfNone) break;
                        // Only date-time parameters take the function's date; a parameter of any
                        // other type gets null.
                        if (curParam.getDataType() == DataType.DATE_TIME) {
                            curParam.setInitValue(function.getDate());
                        } else {
                            curParam.setInitValue(null);
                        }
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_INT:
                    if (curParam != null) {
                        // For a BOOLEAN parameter a non-zero int is stored as true, so 2 reads as
                        // true and 0 as false. Other types keep the Integer.
                        Object val = curParam.getDataType() == DataType.BOOLEAN
                                ? reader.getInt() != 0
                                : reader.getInt()
                                ;
                        // Inside an array the value goes into the next slot: after a count of 3,
                        // three value tags fill slots 0, 1 and 2. A value tag beyond the count
                        // indexes past the array and throws ArrayIndexOutOfBoundsException.
                        if (valIndex >= 0) {
                            ((Object[])curParam.getRawValue())[valIndex++] = val;
                        } else {
                            curParam.setInitValue(val);
                        }
                        // In binding mode the parameter also records the kind of number that
                        // arrived. String, date-time and null values do not update it.
                        if (isBinding) curParam.updateBindingType(DataType.INTEGER);
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE:
                    if (curParam != null) {
                        if (valIndex >= 0) {
                            ((Object[])curParam.getRawValue())[valIndex++] = Double.valueOf(reader.getDouble());
                        } else {
                            curParam.setInitValue(reader.getDouble());
                        }
                        if (isBinding) curParam.updateBindingType(DataType.FLOAT);
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_STRING:
                    if (curParam == null) break;
                    if (valIndex >= 0) {
                        ((Object[])curParam.getRawValue())[valIndex++] = reader.getAnsi();
                    } else {
                        curParam.setInitValue(reader.getAnsi());
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME:
                    if (curParam == null) break;
                    // Date-time values travel as doubles and are stored as Double, not as Date.
                    if (valIndex >= 0) {
                        ((Object[])curParam.getRawValue())[valIndex++] = Double.valueOf(reader.getDouble());
                    } else {
                        curParam.setInitValue(reader.getDouble());
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_NULL:
                    if (curParam == null) break;
                    if (valIndex >= 0) {
                        ((Object[])curParam.getRawValue())[valIndex++] = null;
                    } else {
                        curParam.setInitValue(null);
                    }
                    break;
                case SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT:
                    if (curParam == null) break;
                    // Sets the value to an array of nulls of the given length; the value tags that
                    // follow fill it from slot 0.
                    curParam.setInitValue(new Object[reader.getInt()]);
                    valIndex = 0;
                    break;
                case SearchParametersTags.TAG_FS_PARAM_NAME:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.setName( reader.getAnsi());
                    // The parameter is re-indexed under its new name. An earlier parameter with
                    // the same name loses its nameHash entry but stays in paramList and idHash.
                    nameHash.put(curParam.getName(), curParam);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_CONST:
                    if (curParam == null) break;
                    // The constant id is resolved against the constants passed into load.
                    curParam.setInitConstant(reader.getInt(), constants);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_FIELD_ASSOC:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.fieldAssoc (reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_TABLE_ASSOC:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.refTableId = reader.getNodeID();
                    break;
                case SearchParametersTags.TAG_FS_PARAM_PARAM:
                    if (curParam == null) break;
                    curParam.setParamBinding (reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_NOTNULL:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.setIsNotNull(true);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_ONEVALUE:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.setIsOneValue(true);
                    break;
                case SearchParametersTags.TAG_FS_PARAM_SELECTED_FIELD:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.selectedField(reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_ASSOC_DS_UID:
                    // These three tags are applied in both modes and, like the definition tags,
                    // assume that a header has been read.
                    assert curParam != null;
                    curParam.setDatasourceBinding(reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_ASSOC_FIELD_ID:
                    assert curParam != null;
                    curParam.setFieldBinding(reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_NODE_TYPE:
                    assert curParam != null;
                    IntegerSet metadataFilter = curParam.metadataFilter;
                    // The filter set is created on the first NODE_TYPE tag for a parameter, and
                    // each such tag adds one id to it.
                    if (metadataFilter == null) curParam.metadataFilter = metadataFilter = new IntegerSet();
                    metadataFilter.add(reader.getInt());
                    break;
                case SearchParametersTags.TAG_FS_PARAM_RETURN_VALUE:
                    if (isBinding) break;
                    assert curParam != null;
                    curParam.setReturnValue(true);
                    break;
            }
            // The check comes after the switch, so tag 0 is first offered to the switch, matches
            // no case and then ends the loop.
            if (tag == 0) break;
        } // while
        // After a full load, positions are renumbered from 0 and every parameter is marked
        // unmodified, so store writes nothing until a value changes. A binding load leaves both as
        // they are.
        if (!isBinding) {
            int index = 0;
            for (Parameter p : paramList) {
                p.parameterIndex = index++;
                p.clearModified();
            }
        }
    }// load (constants, TaggedReader, boolean)

    /**
     * Writes one value in the definition-stream format, choosing the tag by the parameter's
     * declared type rather than by the value's class. Null becomes VALUE_NULL. BOOLEAN becomes int
     * 1 or 0, DATE_TIME and the numeric-like types become doubles, and BIG_NUMBER, STRING and
     * UNICODE become ansi strings. A non-null value of any other type, BLOB among them, writes
     * nothing.
     */
    public void storeFsParameterValue(TaggedWriter writer, DataType type, Object value)
            throws IOException, InformException {
        if (value == null) {
            // as null
            writer.putEmpty(SearchParametersTags.TAG_FS_PARAM_VALUE_NULL);
        } else switch (type) {
            default:
                break;

            case BOOLEAN:
                writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_INT, ValueCaster.toBoolean(value)? 1 : 0);
                break;

            case DATE_TIME:
                writer.putDouble(SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME, ValueCaster.toNumber(value).doubleValue());
                break;

            case FLOAT:
            case DIRECTORY:
            case INTERVAL:
            case METATREE_NODE:
            case PRIMARY_KEY:
                writer.putDouble(SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE, ValueCaster.toNumber(value).doubleValue());
                break;

            case INTEGER:
                // Goes through intValue, so a Double 2.7 stored in an INTEGER parameter is written
                // as 2.
                writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_INT, ValueCaster.toNumber(value).intValue());
                break;

            case BIG_NUMBER:
            case STRING:
            case UNICODE:
                writer.putAnsi(SearchParametersTags.TAG_FS_PARAM_VALUE_STRING, ValueCaster.toString(value));
                break;
        }
    }// storeFsParameterValue(TaggedWriter, DataType, Object)

    /**
     * For each modified parameter, writes a HEADER with the id and type id, then either an IGNORE
     * tag alone or the value. An Object[] value is written as VALUE_ARRAY_COUNT followed by one
     * value tag per element, which is the shape load turns back into an array. No end tag is
     * written here.
     */
    public void store(TaggedWriter writer) throws IOException {
        for (Parameter p : paramList) {

            if (!p.isModified()) continue;

            DataType t = p.getDataType();
            // load reads these two ints back as its eight-byte header.
            writer.putIntArray(SearchParametersTags.TAG_FS_PARAM_HEADER, new int[]{p.getId(), t.getTypeId()});

            if (p.getIsIgnored()) {
                writer.putEmpty(SearchParametersTags.TAG_FS_PARAM_IGNORE);
                continue;
            }

            Object v = p.getRawValue();
            if (v instanceof Object[]) {
                Object[] vv = (Object[])v;
                writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT, vv.length);
                for (Object av : vv) storeFsParameterValue(writer, t, av);
            }
            else
                storeFsParameterValue(writer, t, v);
        }
    }// store(TaggedWriter writer)


    /**
     * Factory used by load and by the createParameter overloads. The third argument is the
     * position the new parameter will take in paramList. Because it is protected, a subclass can
     * return its own Parameter type.
     */
    protected Parameter createParameter(int paramId, int paramDataTypeId) {
        return new Parameter(paramId, paramDataTypeId, paramList.size());
    }

    /**
     * Forwards to every parameter, but only after a binding load has recorded a datasource source.
     * Each parameter decides whether it has anything to apply.
     */
    public void applyDatasourceBindings(Task task, CursorParents parents)
            throws Exception {

        if (hasDatasourceBindings) {
            for (Parameter parameter : paramList) {
                parameter.applyDatasourceBindings(task, parents);
            }
        }
    }

    /**
     * Applies a binding stream onto parameters this list already holds. A PARAM_ID tag selects
     * param, the target of the value tags. A constant or date function completes the target and
     * moves it to ignorable: later value tags are then dropped, but an IGNORED tag still reaches
     * it. binding holds a source uid until the field id arrives. An unknown id leaves param null,
     * so the tags that follow it are skipped.
     */
    public void loadParametersBindings(ParametersList taskParameters,
                                       Constants constants, TaggedReader reader)
            throws IOException, TaggedReaderException {

        int valIndex = -1;
        Parameter param = null;
        Parameter ignorable = null;
        Binding binding = null;
        while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_KIND:
                    reader.getInt();
                    // The kind value is read and discarded. A new kind drops any pending ignore
                    // target and source uid.
                    binding = null;
                    ignorable = null;
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_PARAM_ID:
                    valIndex = -1;
                    // Starts a new target by resetting array filling, the pending ignore target
                    // and the source uid.
                    ignorable = null;
                    binding = null;
                    int paramId = reader.getInt();
                    param = get(paramId);
                    if (param != null) {
                        // A selected parameter is marked bound and un-ignored, even if the
                        // definition load ignored it; a later IGNORED tag can set it back.
                        param.binded = true;
                        param.setIsIgnored(false);
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_PARAM_HIDDEN:
                    if (param != null) param.hidden(true);
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_INT:
                    if (param != null) {
                        // The int is handled as in load: for BOOLEAN a non-zero value means true.
                        Object val = param.getDataType() == DataType.BOOLEAN
                                ? reader.getInt() != 0
                                : reader.getInt()
                                ;
                        if (valIndex >= 0) {
                            ((Object[])param.getRawValue())[valIndex++] = val;
                        } else {
                            param.setInitValue(val);
                        }
                    }
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE:
                    if (param != null) {
                        if (valIndex >= 0) {
                            ((Object[])param.getRawValue())[valIndex++] = Double.valueOf(reader.getDouble());
                        } else {
                            param.setInitValue(reader.getDouble());
                        }
                    }
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_STRING:
                    if (param != null) {
                        if (valIndex >= 0) {
                            ((Object[])param.getRawValue())[valIndex++] = reader.getAnsi();
                        } else {
                            param.setInitValue(reader.getAnsi());
                        }
                    }
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME:
                    if (param != null) {
                        if (valIndex >= 0) {
                            ((Object[])param.getRawValue())[valIndex++] = Double.valueOf(reader.getDouble());
                        } else {
                            param.setInitValue(reader.getDouble());
                        }
                    }
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_NULL:
                    if (param != null) {
                        if (valIndex >= 0) {
                            ((Object[])param.getRawValue())[valIndex++] = null;
                        } else {
                            param.setInitValue(null);
                        }
                    }
                    break;
                case

                        SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT:
                    if (param != null) {
                        // Array filling mirrors load: the count allocates slots, and the value
                        // tags that follow fill them in order.
                        param.setInitValue(new Object[reader.getInt()]);
                        valIndex = 0;
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_IGNORED:
                    if (param != null) param.setIsIgnored(true);
                    else if (ignorable != null) {
                        // With no current target, the ignore applies once to the parameter last
                        // completed by a constant or date function, and that target is then
                        // dropped.
                        ignorable.setIsIgnored(true);
                        ignorable = null;
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_SOU_CTRL_ID:
                    if (param != null) param.souCtrlID = reader.getInt();
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_CONST:
                    if (param != null) {
                        int constId = reader.getInt();
                        // Constant id 0 is skipped and leaves the parameter selected, so later
                        // value tags still apply to it.
                        if (constId != 0) {
                            assert param != null;
                            // The looked-up Constant object is stored. Inside an array it fills
                            // the next slot; otherwise it becomes the initial value together with
                            // its id.
                            Constant constant = constants.get(constId);
                            if (valIndex >= 0) {
                                ((Object[])param.getRawValue())[valIndex++] = constant;
                            } else {
                                param.setInitConstant(constId, constant);
                            }
                            // Completes the target: further value tags are dropped until the next
                            // PARAM_ID, but IGNORED can still mark it.
                            ignorable = param;
                            param = null;
                        }
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_DATATIME_FUNC:
                    if (param != null) {
                        int functionId = reader.getInt();
                        // An id of 0 or sfNone leaves the target selected and its value unchanged.
                        if (functionId == 0) break;
                        DateFunction function = DateFunction.fromID(functionId);
                        if (function == DateFunction.sfNone) break;
                        if (param.getDataType() == DataType.DATE_TIME) {
                            param.setInitValue(function.getDate());
                        } else {
                            param.setInitValue(null);
                        }
                        ignorable = param;
                        param = null;
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_SOU_FIELD_ID:
                    if (param != null) {
                        // A field id that follows a source uid makes the datasource binding the
                        // value and sets the flag that applyDatasourceBindings checks. Without a
                        // pending uid, the id is looked up in taskParameters, and that Parameter,
                        // or null when absent, becomes the value.
                        if (binding != null) {
                            binding.setFieldId(reader.getInt());
                            param.setInitValue(binding);
                            hasDatasourceBindings = true;
                        } else {
                            param.setInitValue(taskParameters.get(reader.getInt()));
                        }
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_SOU_UID:
                    if (param != null) {
                        // -1 means no source; any pending binding then stays as it was.
                        int srcParamHost = reader.getInt();
                        if (srcParamHost != -1) {
                            binding = new Binding(srcParamHost);
                        }
                    }
                    break;
                case

                        ParametersBindingsTags.TAG_PARAM_MAP_SOU_PARAM_ID:
                    if (param != null) param.setInitValue(get(reader.getInt()));
                    break;
            }
            if (tag == 0) break;
        }
    }// loadParametersBindings

    /**
     * An ID or NAME tag selects a parameter, un-ignores it and gives it a fresh ObjectArrayList.
     * The value tags after it append to that list, so repeated value tags build a multi-value.
     * Unknown ids or names leave param null, and their values are dropped. A final pass turns each
     * list into null, a single value or an array.
     */
    public void loadParametersValues(Constants constants, TaggedReader reader)
            throws IOException {
        Parameter param = null;
        ObjectArrayList paramVal = null;
        DateTimeInterval interval = null;
        while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
                case ParametersValues.TAG_FS_VAL_PARAM_ID: {
                    int paramId = reader.getInt();
                    param = get(paramId);
                    if (param == null) break;
                    assert param != null;
                    paramVal = new ObjectArrayList();
                    param.setInitValue(paramVal);
                    param.setIsIgnored(false);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_NULL: {
                    if (param == null) break;
                    assert param != null;
                    // Appends go to paramVal, the list most recently set as the selected
                    // parameter's value.
                    paramVal.add(null);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_INT: {
                    if (param == null) break;
                    assert param != null;
                    Object val = param.getDataType() == DataType.BOOLEAN
                            ? reader.getInt() != 0
                            : reader.getInt()
                            ;
                    paramVal.add(val);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DOUBLE: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(Double.valueOf(reader.getDouble()));
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME: {
                    if (param == null) break;
                    assert param != null;
                    // Date-times are kept as Double, the same as plain doubles.
                    paramVal.add(Double.valueOf(reader.getDouble()));
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_STRING: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(reader.getAnsi());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_IGNORE: {
                    if (param == null) break;
                    assert param != null;
                    param.setIsIgnored(true);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1: {
                    if (param == null) break;
                    assert param != null;
                    // The interval is appended at P1 and completed in place by the next P2. The
                    // parameter is flagged as holding intervals.
                    interval = new DateTimeInterval();
                    paramVal.add(interval);
                    interval.setStartDate(reader.getDouble());
                    param.withDateTimeInterval = true;
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2: {
                    if (param == null) break;
                    assert param != null;
                    assert interval != null;
                    // Sets the end date on the interval opened most recently.
                    interval.setEndDate(reader.getDouble());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_BLOB: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(reader.getRaw());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_UNICODE: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(reader.getUnicode());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_FUNCTION_ID: {
                    if (param == null) break;
                    int functionId = reader.getInt();
                    if (functionId == 0) break;
                    DateFunction function = DateFunction.fromID(functionId);
                    if (function == DateFunction.sfNone) break;
                    // A date function replaces the collected list with the function's date for
                    // date-time parameters, or with null for other types.
                    if (param.getDataType() == DataType.DATE_TIME) {
                        param.setInitValue(function.getDate());
                    } else {
                        param.setInitValue(null);
                    }
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_CONST_ID: {
                    if (param == null) break;
                    // Resolved against the constants argument; it replaces the list set by the ID
                    // or NAME tag.
                    param.setInitConstant(reader.getInt(), constants);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_NAME: {
                    // Works like ID but looks the parameter up by name, so a name with no matching
                    // parameter drops the values that follow.
                    String paramName = reader.getString();
                    param = get(paramName);
                    if (param == null) break;
                    assert param != null;
                    paramVal = new ObjectArrayList();
                    param.setInitValue(paramVal);
                    param.setIsIgnored(false);
                    break;
                }
            }
            if (tag == 0) break;
        }
        // Collapses each list built above. An empty list becomes null, a single element becomes
        // that element, and more elements become an Object[] in the same order: values 3 and 5
        // give {3, 5}, while a lone 3 gives 3. Parameters absent from the stream keep their
        // values.
        for (Parameter p : paramList) {
            Object val = p.getRawValue();
            if ((val != null) && (val instanceof ObjectArrayList)) {
                ObjectArrayList listVal = (ObjectArrayList)val;
                if (listVal.size() == 0) {
                    p.setInitValue(null);
                } else if (listVal.size() == 1) {
                    p.setInitValue(listVal.get(0));
                } else {
                    Object[] arrayVal = new Object[listVal.size()];
                    int i = 0;
                    for (Object e : listVal) arrayVal[i++] = e;
                    p.setInitValue(arrayVal);
                }
            }
        }
    }

    /**
     * Writes one value in the value-stream format, choosing the tag by declared type. Unlike
     * storeFsParameterValue, it writes a DATE_TIME interval as a P1/P2 pair, UNICODE as a unicode
     * string and BLOB as raw bytes. A non-null value of an unlisted type writes nothing.
     */
    public void storeParameterValue(TaggedWriter writer, DataType type, Object value)
            throws IOException, InformException {
        if (value == null) {
            // as null
            writer.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
        } else switch (type) {
            default:
                break;

            case BOOLEAN:
                writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT,
                        ValueCaster.toBoolean(value) ? 1 : 0);
                break;

            case DATE_TIME:
                if (value instanceof DateTimeInterval) {
                    DateTimeInterval v = (DateTimeInterval)value;
                    writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1, v.getStartDate());
                    writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2, v.getEndDate());
                } else {
                    writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME, ValueCaster.toNumber(value).doubleValue());
                }
                break;

            case FLOAT:
            case DIRECTORY:
            case INTERVAL:
            case METATREE_NODE:
            case PRIMARY_KEY:
                writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
                break;

            case INTEGER:
                writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT, ValueCaster.toNumber(value).intValue());
                break;

            case BIG_NUMBER:
            case STRING:
                writer.putAnsi(ParametersValues.TAG_FS_VAL_PARAM_STRING, ValueCaster.toString(value));
                break;

            case UNICODE:
                writer.putUnicode(ParametersValues.TAG_FS_VAL_PARAM_UNICODE, ValueCaster.toString(value));
                break;

            case BLOB:
                writer.putRaw(ParametersValues.TAG_FS_VAL_PARAM_BLOB, ValueCaster.toBytes(value));
                break;
        }
    }// storeParameterValue(TaggedWriter, DataType, Object)

    /**
     * Writes the id and value tags of each modified parameter, without names and without an end
     * tag.
     */
    public void storeModifiedParameters(TaggedWriter out) throws IOException {
        for (Parameter p : paramList)
            if (p.isModified()) storeParameter(out, p);
    }// storeModifiedParameters(TaggedWriter)

    /**
     * Returns null when no parameter is modified, so nothing needs sending; the first loop only
     * decides whether to allocate the buffer. The writer is flushed before the bytes are taken, so
     * they include everything it produced. An empty result is also returned as null.
     */
    public byte[] getModifiedParameters() throws IOException {
        ByteArrayOutputStream data = null;
        for (Parameter p : paramList)
            if (p.isModified()) {
                data = new ByteArrayOutputStream();
                break;
            }
        if (data == null) return null;
        TaggedWriter out = new TaggedWriter(data);
        storeModifiedParameters(out);
        out.flush();
        return (data.size() != 0) ? data.toByteArray() : null;
    }

    public void storeParameter(TaggedWriter writer, Parameter p) throws IOException, InformException {
        storeParameter(writer, p, false);
    }// storeParameter(TaggedWriter, Parameter)

    /**
     * Writes the id tag, then a name tag when asked for and the name is non-blank, then either
     * IGNORE alone or the value tags. An Object[] is written as consecutive value tags without a
     * count, and loadParametersValues gathers such a run back into an array.
     */
    public void storeParameter(TaggedWriter writer, Parameter p, boolean storeParamName) throws IOException, InformException {
        writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_ID, p.getId());
        if (storeParamName) {
            String paramName = p.getName();
            if (!Strings.isVoid(paramName)) {
                writer.putString(ParametersValues.TAG_FS_VAL_PARAM_NAME, paramName);
            }
        }
        if (p.getIsIgnored()) {
            writer.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_IGNORE);
        } else {
            DataType t = p.getDataType();
            Object v = p.getRawValue();
            if (v instanceof Object[]) {
                for (Object av : (Object[])v)
                    storeParameterValue(writer, t, av);
            } else {
                storeParameterValue(writer, t, v);
            }
        }
    }// storeParameter(TaggedWriter, Parameter, boolean)

    /**
     * The value's type is known only at run time, so the tag follows the value's class, after
     * unwrapping a wrapped Java object. Number, NumericField, DirectoryField and Decimal become
     * doubles, so Integer 5 is written as 5.0 and reads back as a Double. Boolean becomes int 1 or
     * 0, Date a date-time double and an interval a P1/P2 pair. Any other class is written as NULL
     * rather than failing.
     */
    public static void storeNamedParameterValue(TaggedWriter out, Object value)
            throws IOException {
        if (value == null) {
            // as null
            out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
        } else {
            if (value instanceof NativeJavaObject) value = ((NativeJavaObject)value).unwrap();
            if (value instanceof Number) {
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
            } else if (value instanceof NumericField) {
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
            } else if (value instanceof DirectoryField) {
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
            } else if (value instanceof Decimal) {
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
            } else if (value instanceof String) {
                out.putAnsi(ParametersValues.TAG_FS_VAL_PARAM_STRING, ValueCaster.toString(value));
            } else if (value instanceof Boolean) {
                out.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT, ((Boolean)value)? 1 : 0);
            } else if (value instanceof BinaryObject) {
                out.putRaw(ParametersValues.TAG_FS_VAL_PARAM_BLOB, ValueCaster.toBytes(value));
            } else if (value instanceof Date) {
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME, ValueCaster.toNumber(value).doubleValue());
            } else if (value instanceof DateTimeInterval) {
                DateTimeInterval v = (DateTimeInterval)value;
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1, v.getStartDate());
                out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2, v.getEndDate());
            } else {
                out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
            }
        }
    }// storeNamedparameterValue(TaggedWriter, Object)

    /**
     * Writes one entry keyed by name with no id tag, and the name tag is left out when the name is
     * blank. JavaScript undefined becomes IGNORE, which loadScriptParams turns back into
     * undefined. A Java array, including one found after unwrapping, becomes one value tag per
     * element.
     */
    public static void storeNamedParameter(TaggedWriter out, String paramName, Object value) throws IOException {
        if (!Strings.isVoid(paramName)) {
            out.putString(ParametersValues.TAG_FS_VAL_PARAM_NAME, paramName);
        }
        if (value == Undefined.instance) {
            out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_IGNORE);
        } else {
            if (value instanceof NativeJavaObject) value = ((NativeJavaObject)value).unwrap();
            if (value instanceof Object[]) {
                for (Object v : (Object[])value)
                    storeNamedParameterValue(out, v);
            } else {
                storeNamedParameterValue(out, value);
            }
        }
    }// storeNamedParameter(TaggedWriter, String, Object)

    /**
     * Reads a value stream written with names and copies each accepted parameter into arg as a
     * JavaScript property. A temporary list collects the values per name. Entries keyed only by
     * ID, or whose names are not in names, are skipped. Ignored parameters become undefined, and
     * the rest are converted with jsVal in scope; unlike loadParametersValues, no collapsing pass
     * runs first.
     */
    public static void loadScriptParams(Scriptable scope, TaggedReader in, Scriptable arg,
                                        String[] names) throws IOException {

        ParametersList list = new ParametersList();
        Parameter param = null;
        ObjectArrayList paramVal = null;
        DateTimeInterval interval = null;
        while (true) {
            int tag = in.getNextTag();
            switch (tag) {
                case ParametersValues.TAG_FS_VAL_PARAM_ID: {
                    // Values here are keyed by name only, so an ID tag closes the current entry,
                    // and values are dropped until the next NAME tag.
                    param = null;
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_NULL: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(null);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_INT: {
                    if (param == null) break;
                    assert param != null;
                    Object val = param.getDataType() == DataType.BOOLEAN
                            ? in.getInt() != 0
                            : in.getInt()
                            ;
                    paramVal.add(val);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DOUBLE: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(Double.valueOf(in.getDouble()));
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(Double.valueOf(in.getDouble()));
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_STRING: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(in.getAnsi());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_IGNORE: {
                    if (param == null) break;
                    assert param != null;
                    param.setIsIgnored(true);
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1: {
                    if (param == null) break;
                    assert param != null;
                    interval = new DateTimeInterval();
                    paramVal.add(interval);
                    interval.setStartDate(in.getDouble());
                    param.withDateTimeInterval = true;
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2: {
                    if (param == null) break;
                    assert param != null;
                    assert interval != null;
                    interval.setEndDate(in.getDouble());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_BLOB: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(in.getRaw());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_UNICODE: {
                    if (param == null) break;
                    assert param != null;
                    paramVal.add(in.getUnicode());
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_FUNCTION_ID: {
                    if (param == null) break;
                    int functionId = in.getInt();
                    if (functionId == 0) break;
                    DateFunction function = DateFunction.fromID(functionId);
                    if (function == DateFunction.sfNone) break;
                    if (param.getDataType() == DataType.DATE_TIME) {
                        param.setInitValue(function.getDate());
                    } else {
                        param.setInitValue(null);
                    }
                    break;
                }
                case ParametersValues.TAG_FS_VAL_PARAM_NAME: {
                    String paramName = in.getString();
                    boolean has = false;
                    // Linear search of names. A name not in the list clears param, so its values
                    // are skipped.
                    for (int i = 0; i < names.length; i++) {
                        has = names[i].equals(paramName);
                        if (has) break;
                    }
                    if (!has) {
                        param = null;
                        break;
                    }
                    // A repeated name reuses its parameter, and the fresh list below replaces the
                    // values gathered earlier. New parameters get type id 0 and are indexed by
                    // name but not by id.
                    param = list.get(paramName);
                    if (param == null) {
                        param = list.createParameter(list.size(), 0);
                        param.setName(paramName);
                        list.paramList.add(param);
                        list.nameHash.put(paramName, param);
                    }
                    paramVal = new ObjectArrayList();
                    param.setInitValue(paramVal);
                    param.setIsIgnored(false);
                    break;
                }
            }
            if (tag == 0) break;
        }
        // Sets one property per accepted name, in the order the names first appeared.
        for (Parameter p : list.paramList) {
            if (p.getIsIgnored())
                arg.put(p.getName(), arg, Undefined.instance);
            else
                arg.put(p.getName(), arg, p.jsVal(scope));
        }
    }// loadScriptParams

    /**
     * Applies the matching root parameter to each parameter whose paramBinding id is non-zero and
     * found in rootParams; ids absent there are left alone. Nothing happens when rootParams is
     * null or empty.
     */
    public void applyParamBinding(ParametersList rootParams) {
        if ((rootParams == null) || (rootParams.paramList.isEmpty())) return;
        for (Parameter p : paramList) {
            if (p.getParamBinding() != 0) {
                Parameter root = rootParams.get(p.getParamBinding());
                if (root != null) p.applyParamBinding(root);
            }
        }
    }// applyParamBinding

    /**
     * Throws InformException for the first parameter that is not ignored and still carries a
     * non-zero missingConstantId. The message is built from the caption, then the name in brackets
     * when set, the id in brackets and the constant id in brackets: caption Sum, name s, id 4 and
     * constant 9 give Sum[s][4], the text, then [9].
     */
    public void checkSettings() {
        // proverqva dali svyrzanite konstanti syshtestvuvat
        for (Parameter parameter : paramList)
            if (!parameter.getIsIgnored() && (parameter.missingConstantId != 0)) {
                if (parameter.getIsIgnored()) parameter.missingConstantId = 0;
                else {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Параметр ");
                    String text = parameter.getCaption();
                    if (!Strings.isVoid(text)) msg.append(text);
                    text = parameter.getName();
                    if (!Strings.isVoid(text)) msg.append('[').append(text).append(']');
                    msg.append('[').append(parameter.getId()).append("] ");
                    msg.append("сопоставлен с несуществующей константой [").append(parameter.missingConstantId).append(']');
                    throw new InformException(msg.toString());
                }
            }
    }// checkSettings

    /**
     * JavaScript class name reported for this host object.
     */
    @Override
    public String getClassName() {
        return "Parameters";
    }

    /**
     * Index access from JavaScript returns the parameter at that position. An index outside 0 to
     * size-1 throws IndexOutOfBoundsException rather than returning NOT_FOUND.
     */
    @Override
    public Object get(int index, Scriptable start) {
        return paramList.get(index);
    }// get(int, Scriptable)

    /**
     * Parameter names take precedence, so a parameter named count or clearBindings hides the
     * built-in. Otherwise count gives the number of parameters, the two function names come from
     * the base class, and any other name is NOT_FOUND.
     */
    @Override
    public Object get(String name, Scriptable start) {
        if (!containsKey(name)) {
            if (name.equals("count"))
                return paramList.size();
            for (String f : availJSFunctionsNames)
                if (f.equals(name))
                    return super.get(name, start);
            return NOT_FOUND;
        } else {
            return get(name);
        }
    }// get(String, Scriptable)

    /**
     * Assigning to a parameter name copies from another Parameter, or takes a datasource field's
     * available value. Values of other types are ignored, and failures are logged rather than
     * thrown. Any other name becomes an ordinary property.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        if (containsKey(name)) {
            if (value instanceof Parameter)
                try {
                    get(name).assignParameter((Parameter)value);
                } catch (InformException ex) {
                    Core.logger.error(null, ex);
                }
            else if (value instanceof DatasourceField)
                try {
                    get(name).setValue(((DatasourceField)value).getAvailableValue());
                } catch (Exception ex) {
                    Core.logger.error(null, ex);
                }
        } else {
            super.put(name, start, value);
        }
    }// put(String, Scriptable, Object)

    /**
     * Also the toString function that the constructor exposes to JavaScript.
     */
    @Override
    public String toString() {
        return "Parameters";
    }

    /**
     * Exposed to JavaScript by the constructor; clears the binding of every parameter in the list.
     */
    public void clearBindings() {
        for (Parameter p : values())
            p.clearBinding();
    }

    /**
     * Forwards to each parameter in list order.
     */
    public void makeWrapUp() {
        if (paramList != null) {
            for (Parameter parameter : paramList)
                parameter.makeWrapUp();
        }
    }

}
