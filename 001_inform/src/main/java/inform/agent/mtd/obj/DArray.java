package inform.agent.mtd.obj;

import org.mozilla.javascript.NativeArray;

/**
 * A list of items; the items have no name and are added by the array itself.
 */
public abstract class DArray extends DObject
{
    /**
     * Items have no name, so the DProperty constructor does not register them; they come in only
     * through add.
     */
    public DArray(DProperty object, String name, int propOptions)
    {
        super(object, name, propOptions);
    }

    public void add(DProperty item)
    {
        properties.add(item);
    }

    /** Builds one item from an element of a script array */
    public abstract DProperty loadScriptArrayItem(Object obj);

    @Override
    public void loadScriptValue(Object value)
    {
        // A value that is not a script array leaves the current items untouched.
        if (value instanceof NativeArray) {
            // Cleared first, so loading replaces the items instead of appending to them.
            properties.clear();
            for (Object item : (NativeArray) value)
                add(loadScriptArrayItem(item));
        }
    }

    @Override
    public boolean isDefault()
    {
        return properties.isEmpty();
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append('[');
        boolean needComma = false;
        for (DProperty p : properties) {
            p.storeTextContent(textOptions, out, level + 1, needComma);
            needComma = true;
        }
        // Items are written one level deeper, and the closing bracket goes on its own line at this
        // level.
        addNewLineIfNeed(textOptions, out);
        indent(out, level).append(']');
    }
}
