package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A named value of a DObject. A property with a name registers itself in its owner's properties;
 * array items have no name and are added by the array.
 */
public abstract class DProperty extends DItem
{
    /** The option bit of properties that are stored in tagged content and script text */
    public static final int STORABLE = 2;

    protected final DProperty owner;
    protected final String name;
    protected final int options;

    protected DProperty(DProperty owner, String name, int options)
    {
        this.owner = owner;
        this.name = name;
        this.options = options;
        // Registration order decides the output order. A property without a name, or with an owner
        // that is not a DObject, is not registered.
        if (name != null && owner instanceof DObject)
            ((DObject) owner).properties.add(this);
    }

    public String getName()
    {
        return name;
    }

    public boolean isStorable()
    {
        return (options & STORABLE) != 0;
    }

    /** Writes the value under the given tag; a default value is not written */
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
    {
        // A default value writes nothing, so a reader that finds no tag keeps the default.
        if (!isDefault())
            storeValue(tag, out);
    }

    /** A value stored on its own is one tag 1 */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        storeTaggedContentAs(1, out);
    }

    protected abstract void storeValue(int tag, TaggedWriter out) throws IOException;

    /** Takes the value from a script value (a JavaScript object, array, number, string...) */
    public abstract void loadScriptValue(Object value);

    /** Writes the value as a script literal */
    protected abstract void storeTextValue(int textOptions, StringBuilder out, int level);

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        int start = out.length();
        // The comma comes before the newline, so it ends the previous item's line.
        if (needComma)
            out.append(',');
        addNewLineIfNeed(textOptions, out);
        indent(out, level);
        if (name != null)
            out.append(name).append(": ");
        storeTextValue(textOptions, out, level);
        // The count includes the comma, the newline and the indentation.
        return out.length() - start;
    }

    /**
     * Only the quote, the backslash, \n and \r are escaped; a tab or other control character is
     * copied as is. For example, a"b becomes "a\"b".
     */
    protected static void quote(StringBuilder out, String s)
    {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c);
            }
        }
        out.append('"');
    }
}
