/*
 * Holds a set of Constant objects indexed by id and by name, and exposes them to Rhino scripts,
 * where reading a property named after a constant returns that constant. The constants are filled
 * from tagged binary streams: a header or id tag selects or creates the current constant, and the
 * tags that follow set its name, type or values through loadTag. Freshly created constants gather
 * values in an ObjectArrayList, which afterLoad collapses into null, one value or an Object[]. The
 * first lookup through get triggers update, which fetches the actual constants once, unless
 * loadFromUser has already run.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.ConstantsNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Constants extends ScriptableObject {
    /**
     * A private subclass, so that instanceof can tell the loader's own accumulating lists apart
     * from any other value a constant holds.
     */
    private static class ObjectArrayList extends ArrayList<Object> {}

    /**
     * These negative ids are reserved; get(int) builds the ones it handles on first request.
     */
    public static final int DEFAULT_CUR_USER_CONST_ID = -2;
    public static final int DEFAULT_REPLICA_SLICE_BEGIN_TIME = -8;
    public static final int DEFAULT_REPLICA_SLICE_END_TIME = -9;
    private static final int DEFAULT_CUR_TIME_ID = -6;

    public static final int DEFAULT_WORK_PERIOD_CONST_ID = -7;

    private ArrayList<Constant> constants = new ArrayList<Constant>();
    /**
     * Zero makes update read from the constants node; any other value is the id of the account
     * node to read.
     */
    private double userNodeId;
    /**
     * Once this is true, update does nothing; loadFromUser sets it, and so does update itself at
     * its start.
     */
    private boolean isActualConstantsLoaded = false;
    private IntegerHash<Constant> byId = new IntegerHash<Constant>();
    /**
     * Only constants that received a non-empty name tag appear here, and the built-ins made by
     * get(int) appear neither here nor in the constants list.
     */
    private HashMap<String, Constant> byName = new HashMap<String, Constant>();

    private static final String[] availJSFunctionsNames = {"toString"};

    public Constants(double userNodeId) {
        this.userNodeId = userNodeId;
        this.isActualConstantsLoaded = false;
        defineFunctionProperties(availJSFunctionsNames, Constants.class, 0);
    }

    public ArrayList<Constant> getAllConstants() {
        return constants;
    }

    private void loadTag(Constant constant, TaggedReader reader) throws IOException, TaggedReaderException {
        assert (constant != null);
        ObjectArrayList valueList = null;
        // The value is still a list only for a constant created in the current pass and not reset;
        // otherwise each value tag overwrites the previous value.
        if (constant.value instanceof ObjectArrayList)
            valueList = (ObjectArrayList) constant.value;

        switch (reader.getCurrentTag()) {
        case 11:
            assert (constant != null);
            String name = reader.getAnsi();
            // Empty names are ignored, and a name already held by another constant is moved to
            // this one in the lookup map.
            if (!name.isEmpty() && !constant.getName().equals(name)) {
                if (byName.containsKey(name))
                    byName.remove(name);
                constant.setName(name);
                byName.put(name, constant);
            }
            break;
        case 34:
            assert (constant != null);
            // Each value tag records its type through updateDataType, which leaves a NONE type as
            // it is.
            constant.updateDataType(DataType.STRING);
            if (valueList == null)
                constant.value = reader.getUnicode();
            else
                valueList.add(reader.getUnicode());
            break;
        case 15:
            assert (constant != null);
            constant.updateDataType(DataType.STRING);
            if (valueList == null)
                constant.value = reader.getAnsi();
            else
                valueList.add(reader.getAnsi());
            break;
        case 13:
            assert (constant != null);
            constant.updateDataType(DataType.INTEGER);
            if (valueList == null)
                constant.value = reader.getInt();
            else
                valueList.add(reader.getInt());
            break;
        case 27:
            assert (constant != null);
            // This sets a computed date in place of a stored value.
            constant.setFunction(reader.getInt());
            break;
        case 14:
        case 22:
        case 28:
            assert (constant != null);
            constant.updateDataType(DataType.FLOAT);
            if (valueList == null)
                constant.value = reader.getDouble();
            else
                valueList.add(reader.getDouble());
            break;
        case 16:
            assert (constant != null);
            constant.updateDataType(DataType.DATE_TIME);
            if (valueList == null)
                constant.value = reader.getDouble();
            else
                valueList.add(reader.getDouble());
            break;
        case 26:
            assert (constant != null);
            // This also marks the constant actual and modified, and drops any value list collected
            // so far.
            constant.setIsIgnored(true);
            break;
        case 31:
            assert (constant != null);
            constant.setDataType(reader.getInt());
            break;
        case 17:
            assert (constant != null);
            if (valueList == null)
                constant.value = null;
            else
                valueList.add(null);
            break;
        }
    }

    private void afterLoad() {
        // Repeated calls change nothing more, because after the first pass no value is an
        // ObjectArrayList. For example, a list [4] becomes 4 and a list [4, 5] becomes Object[]{4,
        // 5}.
        for (Constant c : constants) {
            Object val = c.getRawValue();
            if (val != null && val instanceof ObjectArrayList) {
                ObjectArrayList listVal = (ObjectArrayList) val;
                if (listVal.size() == 0)
                    c.setRawValue(null);
                else if (listVal.size() == 1)
                    c.setRawValue(listVal.get(0));
                else {
                    Object[] arrayVal = new Object[listVal.size()];
                    int i = 0;
                    for (Object e: listVal)
                        arrayVal[i++] = e;
                    c.setRawValue(arrayVal);
                }
            }
        }
    }
    private Constant createConstant(int id) {
        // The constant starts with an empty list so that the tags read next can accumulate several
        // values; afterLoad turns an empty list into null.
        Constant constant = new Constant(this, id);
        ObjectArrayList valueList = new ObjectArrayList();
        constant.setRawValue(valueList);

        byId.add(constant);
        constants.add(constant);
        return constant;
    }
    public Constant findConstant(int id) {
        return byId.get(id);
    }

    public void load(byte[] constantsContent) throws IOException, TaggedReaderException {
        // Null or empty content leaves everything unchanged; otherwise each id tag marks its
        // constant actual.
        if (constantsContent == null || constantsContent.length == 0)
            return;
        load(new TaggedReader(new ByteArrayInputStream(constantsContent)));
    }
    public void loadFromUser(double groupId, byte[] globalContent, byte[] userConstantContent) throws IOException, TaggedReaderException {
        // The layers load in the order global, group account, user. A later layer reuses the
        // constant with the same id and overwrites its values, and id tags mark constants actual
        // only in the user layer.
        if (globalContent != null && globalContent.length != 0)
            load(new TaggedReader(globalContent), false);
        if (groupId != 0) {
            AccountNode accountNode = MtdEngine.getAccountNode(groupId);
            if (accountNode != null)
                load(new TaggedReader(accountNode.getActualConstants()), false);
        }
        if (userConstantContent != null && userConstantContent.length != 0)
            load(new TaggedReader(userConstantContent), true);
        // This records the actual constants as present so that update will not fetch them again.
        isActualConstantsLoaded = true;
        afterLoad();
    }
    private void load(TaggedReader reader) throws IOException, TaggedReaderException {
        load(reader, true);
    }
    private void load(TaggedReader reader, boolean updateActual) throws IOException, TaggedReaderException {
        Constant constant = null;

        while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag()) {
            case 10: {
                // header: constant id and data type id, little-endian ints
                byte[] header = reader.getRaw();
                int id = LittleEndian.getInt(header, 0);
                int type = LittleEndian.getInt(header, 4);

                // An existing constant for the id is reused, so repeated headers refine it rather
                // than duplicate it.
                constant = byId.get(id);
                if (constant == null)
                    constant = createConstant(id);
                constant.setDataType(type);
                break;
            }
            case 19: {
                int id = reader.getInt();
                constant = byId.get(id);
                if (constant == null)
                    constant = createConstant(id);
                // This drops the fresh value list, so value tags for this constant overwrite one
                // another rather than accumulate.
                constant.setRawValue(null);
                if (updateActual)
                    constant.setActual();
                break;
            }
            default:
                loadTag(constant, reader);
                break;
            }

        afterLoad();
    }

    private void update() {
        if (isActualConstantsLoaded)
            return;

        // The flag is set before fetching, so a failing fetch is logged once and not retried on
        // every get.
        isActualConstantsLoaded = true;

        Constant constant = null;
        try {
            TaggedReader reader;
            if (userNodeId == 0) {
                // The ids of all constants already held are passed to the constants node together
                // with a writer, and the result is read back from what it wrote.
                IntegerSet complete = new IntegerSet();
                for (Constant i : constants)
                    complete.add(i.getId());
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(content);
                ConstantsNode.getActualContstants(out, complete);
                out.flush();
                reader = new TaggedReader(content.toByteArray());
            } else {
                AccountNode accountNode = MtdEngine.getValidAccountNode(
                        userNodeId);
                reader = new TaggedReader(new ByteArrayInputStream(
                        accountNode.getActualConstants()));
            }

            while (reader.getNextTag() != 0) {
                switch (reader.getCurrentTag()) {
                case 19:
                    int constId = reader.getInt();
                    constant = byId.get(constId);
                    if (constant != null) {
                        // An already actual constant keeps its value: constant becomes null, so
                        // the tags that follow it are skipped. A constant that is not yet actual
                        // is marked actual and then overwritten.
                        if (constant.isActual())
                            constant = null;
                        else
                            constant.setActual();
                    } else
                        constant = createConstant(constId);
                    break;
                default:
                    if (constant != null)
                        loadTag(constant, reader);
                    break;
                }
            }
        } catch (IOException | InformException ex) {
            // Errors are logged, and whatever was loaded up to that point is still collapsed by
            // afterLoad.
            Core.logger.error(null, ex);
        }

        afterLoad();
    }
    public Constant get(int id) {
        update();
        Constant r = byId.get(id);
        // Loaded constants take precedence over the built-in ids below.
        if (r != null)
            return r;
        switch (id) {
            // Each built-in is registered in byId so later calls return the same object; for
            // example, the current time is captured at the first request and then stays fixed.
            case DEFAULT_CUR_USER_CONST_ID: {
                Constant c = new Constant(this, id);
                c.updateDataType(DataType.METATREE_NODE);
                c.setRawValue(userNodeId);
                byId.add(c);
                return c;
            }
            case DEFAULT_REPLICA_SLICE_BEGIN_TIME: {
                Constant c = new Constant(this, id);
                c.updateDataType(DataType.DATE_TIME);
                c.setIsIgnored(true);
                byId.add(c);
                return c;
            }
            case DEFAULT_REPLICA_SLICE_END_TIME: {
                Constant c = new Constant(this, id);
                c.updateDataType(DataType.DATE_TIME);
                c.setIsIgnored(true);
                byId.add(c);
                return c;
            }
            case DEFAULT_CUR_TIME_ID: {
                Constant c = new Constant(this, id);
                c.updateDataType(DataType.DATE_TIME);
                c.setRawValue(DateTime.currentDateTime());
                byId.add(c);
                return c;
            }
        }
        // Any other missing id gives the same result as the first lookup.
        return byId.get(id);
    }

    public Constant get(String name) {
        update();
        return byName.get(name);
    }

    @Override
    public String getClassName() {
        return "Constants";
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Every script property read passes through here and triggers update, and a constant's
        // name shadows inherited properties such as toString.
        Constant c = get(name);
        if (c == null)
            return super.get(name, start);
        return c;
    }

    @Override
    public String toString() {
        // The count comes from byId, so it includes the built-ins created by get(int).
        return "constants(" + byId.size() + ")";
    }

}
