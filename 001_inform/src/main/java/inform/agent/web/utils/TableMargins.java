/*
 * Stores four table cell margins as doubles, where a negative value, the initial -1, means the
 * margin is not set yet. update replaces unset margins with the class defaults, while updateLeft
 * and its siblings fill an unset margin from a value the caller supplies and leave a set one
 * alone. storeAs calls update first, so every margin it writes is non-negative, and load reads
 * them back by tag.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class TableMargins
    extends SmartScriptableObject
{
    public TableMargins()
    {
    }

	public TableMargins(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
    public String getClassName()
	{
		return "TableMargins";
	}

	public void assign(TableMargins m)
	{
		left = m.left;
		right = m.right;
		top = m.top;
		bottom = m.bottom;
	}

    public void storeAs(int tagCellMargins, TaggedWriter out)
            throws IOException
    {
		// Fills defaults on this object itself, so storing also changes the margins a later getter
		// returns.
		update();
		// Written into a separate buffer and emitted as one raw value nested under the caller's
		// tag.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		writer.putDouble(TAG_WEB_MARGINS_LEFT, left);
		writer.putDouble(TAG_WEB_MARGINS_RIGHT, right);
		writer.putDouble(TAG_WEB_MARGINS_TOP, top);
		writer.putDouble(TAG_WEB_MARGINS_BOTTOM, bottom);
		writer.flush();
		out.putRaw(tagCellMargins, stream);
    }

    public void load(TaggedReader in)
            throws IOException, TaggedReaderException
	{
		// Tags missing from the stream leave the current margin, so an unstored margin stays -1
		// until update runs.
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case TAG_WEB_MARGINS_LEFT:
				left = in.getDouble();
				break;
			case TAG_WEB_MARGINS_RIGHT:
				right = in.getDouble();
				break;
			case TAG_WEB_MARGINS_TOP:
				top = in.getDouble();
				break;
			case TAG_WEB_MARGINS_BOTTOM:
				bottom = in.getDouble();
				break;
			default:
				break;
			}
		}
	}

	public void update()
	{
		// Only negative values count as unset; 0.0 is a real margin and is kept.
		if (left < 0)
			left = DEFAULT_CELL_MARGIN_LEFT;
		if (right < 0)
			right = DEFAULT_CELL_MARGIN_RIGHT;
		if (top < 0)
			top = DEFAULT_CELL_MARGIN_TOP;
		if (bottom < 0)
			bottom = DEFAULT_CELL_MARGIN_BOTTOM;
	}

	public void updateLeft(double v)
	{
		// Example: left is -1 and updateLeft(2.5) sets 2.5; a following updateLeft(3) leaves 2.5
		// in place.
		if (left < 0)
			left = v;
	}

	public void updateRight(double v)
	{
		if (right < 0)
			right = v;
	}

	public void updateTop(double v)
	{
		if (top < 0)
			top = v;
	}

	public void updateBottom(double v)
	{
		if (bottom < 0)
			bottom = v;
	}

	@PropertyTag
	public double getBottom() {
		return bottom;
	}

	/**
	 * Setting a negative value marks the margin unset again, so update or updateBottom will
	 * replace it.
	 */
	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	@PropertyTag
	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	@PropertyTag
	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	@PropertyTag
	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares all four margins with ==; any object that is not a TableMargins falls back to
		// the inherited equality.
		if (obj instanceof TableMargins) {
			TableMargins that = (TableMargins) obj;
			return (that.left == this.left &&
					that.top == this.top &&
					that.right == this.right &&
					that.bottom == this.bottom);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		int hash = 5;
		// Folds each double's 64-bit pattern into 32 bits by xoring its high and low halves, then
		// combines them with the multiplier 79.
		hash = 79 * hash + (int) (Double.doubleToLongBits(this.left) ^ Double.doubleToLongBits(this.left) >>> 32);
		hash = 79 * hash + (int) (Double.doubleToLongBits(this.right) ^ Double.doubleToLongBits(this.right) >>> 32);
		hash = 79 * hash + (int) (Double.doubleToLongBits(this.top) ^ Double.doubleToLongBits(this.top) >>> 32);
		hash = 79 * hash + (int) (Double.doubleToLongBits(this.bottom) ^ Double.doubleToLongBits(this.bottom) >>> 32);
		return hash;
	}

	private static final int TAG_WEB_MARGINS_LEFT = 1;
	private static final int TAG_WEB_MARGINS_RIGHT = 2;
	private static final int TAG_WEB_MARGINS_TOP = 3;
	private static final int TAG_WEB_MARGINS_BOTTOM = 4;

	/**
	 * Defaults used by update; left and right get 1.9, top and bottom get 0.
	 */
	public static final double DEFAULT_CELL_MARGIN_LEFT = 1.9d;
	public static final double DEFAULT_CELL_MARGIN_RIGHT = 1.9d;
	public static final double DEFAULT_CELL_MARGIN_TOP = 0.0;
	public static final double DEFAULT_CELL_MARGIN_BOTTOM = 0.0;

	private double left = -1;
	private double right = -1;
	private double top = -1;
	private double bottom = -1;
}
