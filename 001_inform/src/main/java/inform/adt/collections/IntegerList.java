package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of int values kept in a primitive array, in the order they were added.
 */
public class IntegerList implements Iterable<Cursor.Integer>
{
	private int[] items;
	private int size;


	public IntegerList(int capacity)
	{
		// A negative capacity gives an empty array; the first add then grows it to 4.
		items = new int[Math.max(capacity, 0)];
	}

	/**
	 * A copy of another list; later changes to either list do not affect the other.
	 */
	public IntegerList(IntegerList source)
	{
		// Copies only the source's used part, keeping at least one slot.
		items = Arrays.copyOf(source.items, Math.max(source.size, 1));
		size = source.size;
	}

	public void add(int value)
	{
		// An empty array grows to 4, then the length doubles.
		if (size == items.length)
			items = Arrays.copyOf(items, Math.max(4, size * 2));
		items[size++] = value;
	}

	public int get(int index)
	{
		checkIndex(index);
		return items[index];
	}

	public void set(int index, int value)
	{
		checkIndex(index);
		items[index] = value;
	}

	public int size()
	{
		return size;
	}

	public boolean empty()
	{
		return size == 0;
	}

	/**
	 * A new array with the values in list order.
	 */
	public int[] toArray()
	{
		return Arrays.copyOf(items, size);
	}

	/**
	 * Drops the spare capacity, so that internalArray() is exactly size() long.
	 */
	public void shrink()
	{
		// On an empty list this leaves a zero-length array; the next add grows it again.
		if (items.length != size)
			items = Arrays.copyOf(items, size);
	}

	/**
	 * The backing array itself, not a copy. Only its first size() elements belong to the list;
	 * call shrink() first to get an array of exactly that length.
	 */
	public int[] internalArray()
	{
		return items;
	}

	@Override
	public Iterator<Cursor.Integer> iterator()
	{
		return new Iterator<Cursor.Integer>()
		{
			// The same cursor is returned on every call, so read its value before calling next()
			// again.
			private final Cursor.Integer cursor = new Cursor.Integer();
			private int next = 0;

			@Override
			public boolean hasNext()
			{
				// size is read live, so values added during iteration are visited too.
				return next < size;
			}

			@Override
			public Cursor.Integer next()
			{
				if (next >= size)
					throw new NoSuchElementException();
				cursor.value = items[next++];
				return cursor;
			}
		};
	}

	private void checkIndex(int index)
	{
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
	}
}
