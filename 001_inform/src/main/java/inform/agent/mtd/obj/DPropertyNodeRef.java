/*
 * A node id property held as a double, whose default is 0 because the field starts at zero. The id
 * is kept as a double when loaded from script and when stored in tagged content, with no integer
 * truncation.
 */
package inform.agent.mtd.obj;

import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Context;

/**
 * A reference to a metadata node by its id; 0 is no node. In tagged content the tag is followed by
 * the id as tag 151, as TaggedReader.getNodeID() reads it.
 */
public class DPropertyNodeRef extends DProperty
{
    private double value;

    public DPropertyNodeRef(DProperty owner, String name)
    {
        this(owner, name, STORABLE);
    }

    public DPropertyNodeRef(DProperty owner, String name, int options)
    {
        super(owner, name, options);
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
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
        value = in.getNodeID();
    }

    @Override
    protected void storeValue(int tag, TaggedWriter out) throws IOException
    {
        // Two tags are written: the property's own tag with no payload, then the id under tag 151,
        // which is the layout getNodeID reads back.
        out.putEmpty(tag);
        out.putDouble(151, value);
    }

    @Override
    public void loadScriptValue(Object value)
    {
        // There is no int cast here, so a fractional or very large id is taken as is; non-numeric
        // text gives NaN.
        this.value = Context.toNumber(value);
    }

    @Override
    protected void storeTextValue(int textOptions, StringBuilder out, int level)
    {
        // The id is turned into text by NumberConverter rather than by Java's own double
        // formatting.
        out.append(NumberConverter.doubleToString(value));
    }

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, DPropertyNodeRef.class))
            value = ((DPropertyNodeRef) source).value;
    }
}
