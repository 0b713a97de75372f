package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash of objects that carry their own long key (see {@link Entry}); at most one entry per key.
 * Iteration gives the entries in the order their keys were first added.
 */
public class LongHash<E extends LongHash.Entry> implements Iterable<E>
{
	public interface Entry
	{
		long key();
	}

	// keys and entries in insertion order; a key is read once, when its entry is added
	private long[] keys = new long[4];
	private Object[] entries = new Object[4];
	private int size;
	// open-addressing table of positions in entries, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * Stores the entry under its key. An entry already stored under that key is replaced, keeping
	 * its place in the iteration order, and returned; null when the key is new.
	 */
	@SuppressWarnings("unchecked")
	public E add(E entry)
	{
		long key = entry.key();
		// The key is read once here; a later change to entry.key() does not move the entry.
		int slot = slot(key);
		int p = table[slot];
		// Same key: the new entry takes the old one's position, so its place in iteration stays.
		if (p != 0)
		{
			E old = (E)entries[p - 1];
			entries[p - 1] = entry;
			return old;
		}
		// keys and entries grow together, doubling from 4.
		if (size == keys.length)
		{
			keys = Arrays.copyOf(keys, size * 2);
			entries = Arrays.copyOf(entries, size * 2);
		}
		keys[size] = key;
		entries[size] = entry;
		// Positions are stored plus one; 0 marks a free slot.
		table[slot] = ++size;
		// At most half full, so slot() always meets a free slot; five keys grow 8 slots to 16.
		if (size * 2 > table.length)
			rehash(table.length * 2);
		return null;
	}

	/**
	 * The entry stored under the key, or null.
	 */
	@SuppressWarnings("unchecked")
	public E get(long key)
	{
		int p = table[slot(key)];
		return p == 0 ? null : (E)entries[p - 1];
	}





	@Override
	public Iterator<E> iterator()
	{
		return new Iterator<E>()
		{
			private int next = 0;

			@Override
			public boolean hasNext()
			{
				// size is read live, so entries added while iterating are visited.
				return next < size;
			}

			@Override
			@SuppressWarnings("unchecked")
			public E next()
			{
				if (next >= size)
					throw new NoSuchElementException();
				// Entries are never removed, so positions stay fixed and iteration follows
				// insertion order.
				return (E)entries[next++];
			}
		};
	}

	/**
	 * The table slot that holds the key, or the free slot where it would go.
	 */
	private int slot(long key)
	{
		// The table length is a power of two, so the mask wraps the probe.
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
