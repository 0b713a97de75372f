/*
 * A text property whose value is never set to null through setValue, which maps null to an empty
 * string. An empty string is the default, which its owner leaves out of tagged content and script
 * text.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;

public class DPropertyString extends DProperty
{
    private String value = "";

    public DPropertyString(DProperty owner, String name, int options)
    {
        super(owner, name, options);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    @Override
    public boolean isDefault()
    {
        return value.isEmpty();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        value = in.getString();
    }

    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        out.putString(tag, value);
    }

    @Override
    public void loadScriptValue(Object value)
    {
        // JavaScript string conversion, so 5 gives "5" and true gives "true".
        setValue(Context.toString(value));
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        // Quotes, backslashes, CR and LF are escaped so the literal parses back to the same text.
        quote(out, value);
    }

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, DPropertyString.class))
            value = ((DPropertyString) source).value;
    }
}
