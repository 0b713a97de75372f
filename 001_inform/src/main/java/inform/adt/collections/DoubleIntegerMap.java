package inform.adt.collections;

import java.util.Arrays;

/**
 * A hash map from double keys to int values, both stored without boxing. Keys compare with ==.
 */
public class DoubleIntegerMap
{
	// keys and values in insertion order
	private double[] keys = new double[4];
	private int[] values = new int[4];
	private int size;
	// open-addressing table of positions in keys, plus one; 0 marks a free slot
	private int[] table = new int[8];
	// the value found by the last successful contains()
	private int lastValue;


	/**
	 * The value put under the key, or defaultValue when the key is absent.
	 */
	public int get(double key, int defaultValue)
	{
		int p = table[slot(key)];
		// Absence can be told apart only when defaultValue is never stored as a value.
		return p == 0 ? defaultValue : values[p - 1];
	}

	/**
	 * Puts the value under the key, replacing any value the key had.
	 */
	public void put(double key, int value)
	{
		int slot = slot(key);
		int p = table[slot];
		if (p != 0)
		{
			values[p - 1] = value;
			return;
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
		// The table is kept at most half full, so slot() always reaches a free slot.
		if (size * 2 > table.length)
			rehash(table.length * 2);
	}

	/**
	 * True when the key is present; its value is then available from {@link #lget()}.
	 */
	public boolean contains(double key)
	{
		int p = table[slot(key)];
		if (p == 0)
			return false;
		// lget returns the value of the latest successful contains, so no other contains may run
		// between the two. A failed contains leaves the earlier value in place.
		lastValue = values[p - 1];
		return true;
	}

	/**
	 * The value of the key that the last successful {@link #contains(double)} found.
	 */
	public int lget()
	{
		// 0 before any successful contains.
		return lastValue;
	}

	/**
	 * Removes the key and its value; an absent key is ignored.
	 */
	public void remove(double key)
	{
		int p = table[slot(key)];
		if (p == 0)
			return;
		System.arraycopy(keys, p, keys, p - 1, size - p);
		System.arraycopy(values, p, values, p - 1, size - p);
		// Ints need no clearing; values beyond size are simply ignored.
		size--;
		// Positions after the removed key moved down by one, so the table is rebuilt at its
		// current length.
		rehash(table.length);
	}

	public boolean empty()
	{
		return size == 0;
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
