/*
 * A list property of numbers and strings, empty by default. In tagged content the list is a nested
 * stream built in a separate buffer; in script text it is an array literal.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

/**
 * A list of plain values (numbers or strings); itemType describes their type. In tagged content
 * the list is a nested stream of one tag 1 per value.
 */
public class DPropertyValues extends DProperty
{
    /**
     * Holds Integer, Double or String elements; the kind of each element decides its tag and text
     * form.
     */
    public final ArrayList<Object> value = new ArrayList<>();
    protected final DProperty itemType;

    public DPropertyValues(DProperty owner, String name, DProperty itemType)
    {
        super(owner, name, STORABLE);
        this.itemType = itemType;
    }

    @Override
    public boolean isDefault()
    {
        return value.isEmpty();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        value.clear();
        // The property's payload is opened as its own stream, and the kind of each item is judged
        // from its size: 8 is read as a double, 4 as an int, and any other size as a string.
        TaggedReader items = in.getStreamReader();
        while (items.next()) {
            if (items.getCurrentTagSize() == 8)
                value.add(items.getDouble());
            else if (items.getCurrentTagSize() == 4)
                value.add(items.getInt());
            else
                value.add(items.getString());
        }
    }

    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        // Items go to a separate buffer first so the whole list can be written under one tag;
        // flush runs before putRaw so that buffered items reach the buffer before it is written
        // out.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter items = new TaggedWriter(data);
        for (Object item : value) {
            if (item instanceof Integer)
                items.putInt32(1, (Integer) item);
            else if (item instanceof Number)
                items.putDouble(1, ((Number) item).doubleValue());
            else
                items.putString(1, String.valueOf(item));
        }
        items.flush();
        out.putRaw(tag, data);
    }

    @Override
    public void loadScriptValue(Object value)
    {
        // Clearing first means that a value which is not an array leaves the list empty.
        this.value.clear();
        if (value instanceof NativeArray) {
            // Script numbers become Double even when whole, so 3 is later stored with putDouble
            // and written as 3.0.
            for (Object item : (NativeArray) value)
                this.value.add(item instanceof Number ? (Object) Context.toNumber(item) : Context.toString(item));
        }
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append('[');
        for (int i = 0; i < value.size(); i++) {
            if (i != 0)
                out.append(", ");
            Object item = value.get(i);
            if (item instanceof Number)
                out.append(item);
            else
                quote(out, String.valueOf(item));
        }
        out.append(']');
    }

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, DPropertyValues.class)) {
            value.clear();
            value.addAll(((DPropertyValues) source).value);
        }
    }
}
