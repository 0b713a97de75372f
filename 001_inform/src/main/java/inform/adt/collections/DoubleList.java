package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of double values kept in a primitive array, in the order they were added.
 */
public class DoubleList implements Iterable<Cursor.Double>
{
	private double[] items;
	private int size;


	public DoubleList(int capacity)
	{
		// A negative capacity counts as 0. The first add then grows the array to 4.
		items = new double[Math.max(capacity, 0)];
	}

	public void add(double value)
	{
		if (size == items.length)
			items = Arrays.copyOf(items, Math.max(4, size * 2));
		items[size++] = value;
	}

	public double get(int index)
	{
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
		return items[index];
	}

	public int size()
	{
		return size;
	}

	/**
	 * A new array with the values in list order.
	 */
	public double[] toArray()
	{
		// Only the first size values are copied, never the spare capacity.
		return Arrays.copyOf(items, size);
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
				// The same cursor comes back every time, and the next call overwrites its value.
				cursor.value = items[next++];
				return cursor;
			}
		};
	}
}
