package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash of objects that carry their own double key (see {@link Entry}); at most one entry per
 * key. Keys compare with ==, and iteration gives the entries in the order their keys were first
 * added.
 */
public class DoubleHash<E> implements Iterable<E>
{
	public interface Entry
	{
		double key();
	}

	// keys and entries in insertion order; a key is read once, when its entry is added
	private double[] keys = new double[4];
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
		// E is not bounded by Entry, since some element types are declared elsewhere; every
		// element must implement it all the same
		double key = ((Entry)entry).key();
		// An entry whose key() changes after it is added is still filed only under the old key.
		int slot = slot(key);
		int p = table[slot];
		if (p != 0)
		{
			E old = (E)entries[p - 1];
			// The key found is == the stored one, so only the entry changes and its position is
			// kept.
			entries[p - 1] = entry;
			return old;
		}
		if (size == keys.length)
		{
			keys = Arrays.copyOf(keys, size * 2);
			entries = Arrays.copyOf(entries, size * 2);
		}
		keys[size] = key;
		entries[size] = entry;
		table[slot] = ++size;
		// The table is kept at most half full, so slot() always reaches a free slot. Lengths stay
		// powers of two.
		if (size * 2 > table.length)
			rehash(table.length * 2);
		return null;
	}

	/**
	 * The entry stored under the key, or null.
	 */
	@SuppressWarnings("unchecked")
	public E get(double key)
	{
		int p = table[slot(key)];
		return p == 0 ? null : (E)entries[p - 1];
	}

	/**
	 * Removes and returns the entry stored under the key; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public E remove(double key)
	{
		int p = table[slot(key)];
		if (p == 0)
			return null;
		E old = (E)entries[p - 1];
		// close the gap so that the remaining entries keep their order
		System.arraycopy(keys, p, keys, p - 1, size - p);
		System.arraycopy(entries, p, entries, p - 1, size - p);
		// Clearing the vacated last position lets the removed entry be collected.
		entries[--size] = null;
		// Every position after the removed one moved down by one, so all table slots are rebuilt
		// at the current length. Each removal takes time proportional to size.
		rehash(table.length);
		return old;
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
		// Only entries are cleared, so their objects can be collected. Stale keys stay but lie
		// beyond size.
		Arrays.fill(entries, 0, size, null);
		size = 0;
		// The table keeps its current length; clear never shrinks it.
		Arrays.fill(table, 0);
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
				// Reads the live size with no check for changes. Entries added meanwhile are
				// visited, and a removal shifts later entries down past next.
				return next < size;
			}

			@Override
			@SuppressWarnings("unchecked")
			public E next()
			{
				if (next >= size)
					throw new NoSuchElementException();
				// remove() is not overridden, so Iterator's default throws
				// UnsupportedOperationException.
				return (E)entries[next++];
			}
		};
	}

	/**
	 * The table slot that holds the key, or the free slot where it would go.
	 */
	private int slot(double key)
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
