package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash set of double values stored without boxing. Values compare with ==, and iteration and
 * toArray() give them in the order they were first added.
 */
public class DoubleSet implements Iterable<Cursor.Double>
{
	// values in insertion order
	private double[] values = new double[4];
	private int size;
	// open-addressing table of positions in values, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * True when the value was not in the set before.
	 */
	public boolean add(double value)
	{
		int slot = slot(value);
		// A value already present keeps its first position in the order.
		if (table[slot] != 0)
			return false;
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
		// Positions are stored plus one, so the first value gets 1, since 0 marks a free slot.
		table[slot] = size;
		// The table is kept at most half full, so slot() always reaches a free slot.
		if (size * 2 > table.length)
			rehash(table.length * 2);
		return true;
	}

	public boolean contains(double value)
	{
		return table[slot(value)] != 0;
	}

	public int size()
	{
		return size;
	}

	public boolean empty()
	{
		return size == 0;
	}

	public void clear()
	{
		if (size == 0)
			return;
		// Old values stay in the array but lie beyond size. Later adds overwrite them.
		size = 0;
		Arrays.fill(table, 0);
	}

	/**
	 * A new array with the values in insertion order.
	 */
	public double[] toArray()
	{
		return Arrays.copyOf(values, size);
	}

	@Override
	public Iterator<Cursor.Double> iterator()
	{
		return new Iterator<Cursor.Double>()
		{
			private final Cursor.Double cursor = new Cursor.Double();
			private int next = 0;

			@Override
			public boolean hasNext()
			{
				return next < size;
			}

			@Override
			public Cursor.Double next()
			{
				if (next >= size)
					throw new NoSuchElementException();
				cursor.value = values[next++];
				return cursor;
			}
		};
	}

	/**
	 * The table slot that holds the value, or the free slot where it would go.
	 */
	private int slot(double value)
	{
		int mask = table.length - 1;
		int i = Hashing.hash(value) & mask;
		for (;;)
		{
			int p = table[i];
			// NaN never equals itself, so it is never found and each add of it appends again. 0.0
			// and -0.0 compare equal, so only the first added is kept.
			if (p == 0 || values[p - 1] == value)
				return i;
			i = (i + 1) & mask;
		}
	}

	private void rehash(int length)
	{
		table = new int[length];
		int mask = length - 1;
		for (int p = 0; p < size; p++)
		{
			int i = Hashing.hash(values[p]) & mask;
			while (table[i] != 0)
				i = (i + 1) & mask;
			table[i] = p + 1;
		}
	}
}
