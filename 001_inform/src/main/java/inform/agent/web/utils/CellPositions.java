package inform.agent.web.utils;

import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Arrays;

/**
 * The horizontal positions (mm from the left edge) at which the cells of a section's or a
 * document's tables end, each position once; the output grid is built on them.
 */
public class CellPositions
{
	/**
	 * Adds a position; positions are taken to a thousandth of a millimetre, so sums of the same
	 * widths that differ only by rounding errors count as one position.
	 */
	public void setPosition(double position)
	{
		positions.add(Math.round(position * 1000.0) / 1000.0);
	}

	/**
	 * The positions in the order they were first added.
	 */
	public Iterable<Cursor.Double> values()
	{
		return positions;
	}

	/**
	 * Writes the positions in ascending order as raw little-endian doubles under the tag.
	 */
	public void storeAs(int tag, TaggedWriter out) throws IOException
	{
		double[] sorted = positions.toArray();
		Arrays.sort(sorted);
		out.putRaw(tag, LittleEndian.doubleArrayToBinary(sorted));
	}

	private final DoubleSet positions = new DoubleSet();
}
