package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Base of the DSL object model of metadata node contents: an item that loads and stores itself as
 * tagged content and writes itself as script text.
 */
public abstract class DItem
{
    /** Indentation of one text level */
    protected static final String INDENT = "    ";

    public abstract void loadTaggedContent(TaggedReader in) throws IOException;

    public abstract void storeTaggedContent(TaggedWriter out) throws IOException;

    /** True when the item holds only its default values */
    public abstract boolean isDefault();

    /**
     * Writes the item as script text at the given nesting level, after a comma when needComma;
     * returns the number of characters written.
     */
    public abstract int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma);

    /** Copies the values of source into this item */
    public void assign(DItem source)
    {
        // Every shown doAssign ignores a source of the wrong type, so assign never throws on a
        // mismatch.
        doAssign(source);
    }

    protected abstract void doAssign(DItem source);

    /**
     * A subclass instance passes as well as cls itself.
     */
    protected static boolean checkAssignType(Object source, Class<?> cls)
    {
        return cls.isInstance(source);
    }

    /** Starts a new line unless the text is empty or already ends with one */
    protected StringBuilder addNewLineIfNeed(int textOptions, StringBuilder out)
    {
        // An empty builder gets no leading newline, so the first item starts on the first line.
        if (out.length() != 0 && out.charAt(out.length() - 1) != '\n')
            out.append('\n');
        return out;
    }

    /**
     * Level 2 gives 8 spaces.
     */
    protected static StringBuilder indent(StringBuilder out, int level)
    {
        for (int i = 0; i < level; i++)
            out.append(INDENT);
        return out;
    }
}
