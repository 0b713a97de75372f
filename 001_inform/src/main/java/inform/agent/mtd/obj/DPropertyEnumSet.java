/*
 * A flag-set property whose int holds one bit per name. It is stored as a 32-bit integer in tagged
 * content and counts as default when no bit is set, which is also its initial value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

/**
 * A set of named flags: bit i stands for names[i]. In script text it is an array of names.
 */
public class DPropertyEnumSet extends DProperty
{
    private final String[] names;
    private int value;

    public DPropertyEnumSet(DProperty owner, String name, int options, String[] names)
    {
        super(owner, name, options);
        this.names = names;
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
        return value == 0;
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

    /** An array of names, or a number holding the bits */
    @Override
    public void loadScriptValue(Object value)
    {
        // Each element is converted to a string and ORs in the bit of every equal name; unknown
        // names add nothing and repeats are harmless. With names {"a","b","c"}, ["a","c"] gives 1
        // | 4 = 5.
        if (value instanceof NativeArray) {
            int bits = 0;
            for (Object item : (NativeArray) value) {
                String s = Context.toString(item);
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(s))
                        bits |= 1 << i;
                }
            }
            this.value = bits;
        } else {
            // A plain number is taken as the bit mask itself, truncated by the int cast.
            this.value = (int) Context.toNumber(value);
        }
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        out.append('[');
        boolean needComma = false;
        for (int i = 0; i < names.length; i++) {
            // Names are written in bit order, so 5 writes ["a", "c"], which loadScriptValue reads
            // back to 5.
            if ((value & (1 << i)) != 0) {
                if (needComma)
                    out.append(", ");
                quote(out, names[i]);
                needComma = true;
            }
        }
        out.append(']');
    }

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, DPropertyEnumSet.class))
            value = ((DPropertyEnumSet) source).value;
    }
}
