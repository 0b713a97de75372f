package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * An object of named properties. Tags that a subclass does not know are kept as unhandled items
 * and written back unchanged.
 */
public class DObject extends DProperty
{
    /** Types of the values of a values list, with their script names */
    public static final int[] DATA_TYPE_VALUES = {1, 2, 3};
    /**
     * DATA_TYPE_NAMES[i] is the script name of DATA_TYPE_VALUES[i].
     */
    public static final String[] DATA_TYPE_NAMES = {"int", "double", "string"};

    /**
     * Filled by the DProperty constructor in construction order; assignment and text output both
     * follow this order.
     */
    protected final ArrayList<DProperty> properties = new ArrayList<>();
    /**
     * Kept in reading order, so the tags are written back in the order they came.
     */
    private final ArrayList<Unhandled> unhandled = new ArrayList<>();
    /** Name of the script library that builds this object from script text */
    protected String dsl;

    public DObject(DProperty object, String name)
    {
        this(object, name, STORABLE);
    }

    public DObject(DProperty object, String name, int propOptions)
    {
        super(object, name, propOptions);
    }

    /** A tag kept as it was read */
    public static class Unhandled extends DItem
    {
        private int tag;
        private byte[] data;

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
            tag = in.getCurrentTag();
            data = in.getRaw();
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
            out.putRaw(tag, data);
        }

        @Override
        public boolean isDefault()
        {
            // An object holding any unknown tag is never default, so it is always stored.
            return false;
        }

        /** Unknown tags have no script form */
        @Override
        public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
        {
            return 0;
        }

        @Override
        protected void doAssign(DItem source)
        {
            if (checkAssignType(source, Unhandled.class)) {
                tag = ((Unhandled) source).tag;
                // The byte array is shared with the source, not copied.
                data = ((Unhandled) source).data;
            }
        }
    }

    public Unhandled addUnhandled()
    {
        Unhandled item = new Unhandled();
        unhandled.add(item);
        return item;
    }

    @Override
    public boolean isDefault()
    {
        // Default only when every property is default and no unknown tag was kept.
        for (DProperty p : properties) {
            if (!p.isDefault())
                return false;
        }
        return unhandled.isEmpty();
    }

    /** Reads the stream to its end; the tags are kept as unhandled items */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Every tag up to the end of the stream becomes an unhandled item.
        while (in.next())
            addUnhandled().loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Only the unknown tags are written here.
        for (Unhandled item : unhandled)
            item.storeTaggedContent(out);
    }

    /** The tag marks the object; its content follows in the same stream */
    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        out.putEmpty(tag);
        storeTaggedContent(out);
    }

    /** Takes the values of the properties that the script object has */
    public void loadScriptContent(ScriptableObject obj)
    {
        for (DProperty p : properties) {
            Object value = ScriptableObject.getProperty(obj, p.name);
            // A property the script object lacks keeps its current value.
            if (value != Scriptable.NOT_FOUND)
                p.loadScriptValue(value);
        }
    }

    @Override
    public void loadScriptValue(Object value)
    {
        if (value instanceof ScriptableObject)
            loadScriptContent((ScriptableObject) value);
    }

    /** Properties of the same class are assigned one by one */
    @Override
    protected void doAssign(DItem source)
    {
        // The source is of this class or a subclass, so its properties are matched to these by
        // position.
        if (checkAssignType(source, getClass())) {
            DObject sourceCast = (DObject) source;
            for (int i = 0; i < properties.size(); i++)
                properties.get(i).assign(sourceCast.properties.get(i));
            // The unknown tags are replaced by copies of the source's own, not merged with them.
            unhandled.clear();
            for (Unhandled item : sourceCast.unhandled) {
                Unhandled copy = addUnhandled();
                copy.assign(item);
            }
        }
    }

    /** Writes the storable properties that differ from their defaults, one a line */
    protected void storeTextContentProperties(int textOptions, StringBuilder out, int level)
    {
        // A comma goes only before the second and later written properties; skipped ones add none.
        boolean needComma = false;
        for (DProperty p : properties) {
            if (p.isStorable() && !p.isDefault()) {
                p.storeTextContent(textOptions, out, level, needComma);
                needComma = true;
            }
        }
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append('{');
        // The properties go one level deeper, and the closing brace goes on its own line at this
        // level.
        storeTextContentProperties(textOptions, out, level + 1);
        addNewLineIfNeed(textOptions, out);
        indent(out, level).append('}');
    }
}
