/*
 * An enumerated property stored as a 32-bit integer in tagged content. Script input is matched
 * against the names first and falls back to a number. Script output writes the first name whose
 * value matches, or else the bare number, so either form reads back to the same value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;

/**
 * A value out of a list of named values. Without a list of values the values are the positions of
 * the names. In script text a known value is written by its name, any other as a number.
 */
public class DPropertyEnum extends DProperty
{
    private final int defaultValue;
    private final int[] values;
    private final String[] names;
    private int value;

    public DPropertyEnum(DProperty owner, String name, int options, String[] names)
    {
        this(owner, name, options, 0, null, names);
    }

    public DPropertyEnum(DProperty owner, String name, int options, int defaultValue, int[] values, String[] names)
    {
        super(owner, name, options);
        this.defaultValue = defaultValue;
        this.values = values;
        this.names = names;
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

    /**
     * Maps a name position to its value; when values is given it must be at least as long as
     * names, e.g. with DColors, index 5 gives 0x0000FF.
     */
    private int valueAt(int index)
    {
        return values == null ? index : values[index];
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

    /** A name of the list, or a number */
    @Override
    public void loadScriptValue(Object value)
    {
        // Names compare case-sensitively and the first match wins; a string that matches no name,
        // like "7", falls through to the number conversion.
        if (value instanceof CharSequence) {
            String s = value.toString();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(s)) {
                    this.value = valueAt(i);
                    return;
                }
            }
        }
        // The double is cast to int: 2.9 becomes 2, and a NaN from a non-numeric string becomes 0.
        this.value = (int) Context.toNumber(value);
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        // With DColors, 0x0000FF is written as "red".
        for (int i = 0; i < names.length; i++) {
            if (valueAt(i) == value) {
                quote(out, names[i]);
                return;
            }
        }
        out.append(value);
    }

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, DPropertyEnum.class))
            value = ((DPropertyEnum) source).value;
    }
}
