package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash map from int keys, stored without boxing, to objects. Iteration gives the values in the
 * order their keys were first put.
 */
public class IntHashMap<V> implements Iterable<IntHashMap.Cursor<V>>
{
	/**
	 * What the iterator returns: one holder per iterator, with value set to the current value.
	 */
	public static final class Cursor<V>
	{
		/**
		 * One holder per iterator, overwritten by each next(), so read value before advancing.
		 */
		public V value;
	}

	// keys and values in insertion order
	private int[] keys = new int[4];
	private Object[] values = new Object[4];
	private int size;
	// open-addressing table of positions in keys, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * The value put under the key, or null.
	 */
	@SuppressWarnings("unchecked")
	public V get(int key)
	{
		int p = table[slot(key)];
		// Null also comes back for a key whose stored value is null; get cannot tell the two
		// apart.
		return p == 0 ? null : (V)values[p - 1];
	}

	/**
	 * Puts the value under the key and returns the value it replaced, or null.
	 */
	@SuppressWarnings("unchecked")
	public V put(int key, V value)
	{
		int slot = slot(key);
		int p = table[slot];
		if (p != 0)
		{
			V old = (V)values[p - 1];
			values[p - 1] = value;
			// A replaced value keeps its position in the iteration order.
			return old;
		}
		if (size == keys.length)
		{
			keys = Arrays.copyOf(keys, size * 2);
			// The arrays grow together, so a position in table stays valid for both keys and
			// values.
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size] = value;
		table[slot] = ++size;
		// The table is kept at most half full, so slot() always reaches a free slot. Lengths stay
		// powers of two for the mask.
		if (size * 2 > table.length)
			rehash(table.length * 2);
		return null;
	}

	@Override
	public Iterator<Cursor<V>> iterator()
	{
		return new Iterator<Cursor<V>>()
		{
			private final Cursor<V> cursor = new Cursor<V>();
			private int next = 0;

			@Override
			public boolean hasNext()
			{
				return next < size;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Cursor<V> next()
			{
				if (next >= size)
					throw new NoSuchElementException();
				// The map has no removal. remove() on this iterator throws
				// UnsupportedOperationException.
				cursor.value = (V)values[next++];
				return cursor;
			}
		};
	}

	/**
	 * The table slot that holds the key, or the free slot where it would go.
	 */
	private int slot(int key)
	{
		int mask = table.length - 1;
		int i = Hashing.hash(key) & mask;
		for (;;)
		{
			int p = table[i];
			if (p == 0 || keys[p - 1] == key)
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
			int i = Hashing.hash(keys[p]) & mask;
			while (table[i] != 0)
				i = (i + 1) & mask;
			table[i] = p + 1;
		}
	}
}
