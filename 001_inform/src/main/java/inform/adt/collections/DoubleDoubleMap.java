package inform.adt.collections;

import java.util.Arrays;

/**
 * A hash map from double keys to double values, both stored without boxing. Keys compare with ==.
 */
public class DoubleDoubleMap
{
	// keys and values in insertion order
	private double[] keys = new double[4];
	private double[] values = new double[4];
	private int size;
	// open-addressing table of positions in keys, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * Puts the value under the key, replacing any value the key had.
	 */
	public void put(double key, double value)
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
			// The arrays grow together, so a position in table stays valid for both keys and
			// values.
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size] = value;
		table[slot] = ++size;
		// The table is kept at most half full. That keeps probe chains short and always leaves a
		// free slot, so slot() ends. Lengths stay powers of two for the mask.
		if (size * 2 > table.length)
			rehash(table.length * 2);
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
			// NaN never equals itself, so a NaN key is never found and every put of it adds a new
			// entry.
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
