/*
 * A plain integer property with a default given at construction. It is stored as a 32-bit integer
 * tag, written as a decimal literal, and skipped by its owner while it equals that default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;

public class DPropertyInt extends DProperty
{
    private final int defaultValue;
    private int value;

    public DPropertyInt(DProperty owner, String name, int options, int defaultValue)
    {
        super(owner, name, options);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public boolean isDefault()
    {
        return value == defaultValue;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        value = in.getInt();
    }

    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        out.putInt32(tag, value);
    }

    @Override
    public void loadScriptValue(Object value)
    {
        // Rhino's number conversion followed by a cast to int: "12" gives 12, 3.9 gives 3, and a
        // NaN from non-numeric text gives 0.
        this.value = (int) Context.toNumber(value);
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append(value);
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Copies only the value; the default of this property is kept.
        if (checkAssignType(source, DPropertyInt.class))
            value = ((DPropertyInt) source).value;
    }
}
