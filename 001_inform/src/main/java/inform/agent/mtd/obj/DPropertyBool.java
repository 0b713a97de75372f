/*
 * A boolean property: it reads and writes its value as a tagged boolean and as a script true or
 * false literal. It counts as default while it equals the value given at construction, so its
 * owner skips it in both forms.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;

public class DPropertyBool extends DProperty
{
    private final boolean defaultValue;
    private boolean value;

    public DPropertyBool(DProperty owner, String name, int options)
    {
        this(owner, name, options, false);
    }

    public DPropertyBool(DProperty owner, String name, int options, boolean defaultValue)
    {
        super(owner, name, options);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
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
        value = in.getBoolean();
    }

    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        out.putBool(tag, value);
    }

    @Override
    public void loadScriptValue(Object value)
    {
        // Uses JavaScript truthiness, so 0, NaN, an empty string, null and undefined give false,
        // and any object gives true.
        this.value = Context.toBoolean(value);
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append(value);
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Only the current value is copied; the default stays that of this property, and a source
        // of another class leaves it unchanged.
        if (checkAssignType(source, DPropertyBool.class))
            value = ((DPropertyBool) source).value;
    }
}
