package inform.adt.collections;

import java.util.Arrays;

/**
 * A hash map from objects, compared with equals(), to int values stored without boxing. Keys must
 * not be null.
 */
public class ObjectIntegerMap
{
	// keys and values in insertion order
	private Object[] keys = new Object[4];
	private int[] values = new int[4];
	private int size;
	// open-addressing table of positions in keys, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * Puts the value under the key, replacing any value the key had.
	 */
	public void put(Object key, int value)
	{
		// A null key fails at hashCode(). A key whose hashCode() or equals() result changes after
		// put may no longer be found.
		int slot = slot(key);
		int p = table[slot];
		if (p != 0)
		{
			// The first key object stays stored; only the value changes.
			values[p - 1] = value;
			return;
		}
		if (size == keys.length)
		{
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size] = value;
		table[slot] = ++size;
		// At most half full, so probing always meets a free slot; the fifth key grows 8 slots to
		// 16.
		if (size * 2 > table.length)
			rehash(table.length * 2);
	}

	/**
	 * The value put under the key, or defaultValue when the key is absent.
	 */
	public int get(Object key, int defaultValue)
	{
		int p = table[slot(key)];
		// A missing key can only be told apart when defaultValue is never stored as a value.
		return p == 0 ? defaultValue : values[p - 1];
	}

	public int size()
	{
		return size;
	}

	/**
	 * The table slot that holds the key, or the free slot where it would go.
	 */
	private int slot(Object key)
	{
		int mask = table.length - 1;
		int i = Hashing.hash(key.hashCode()) & mask;
		for (;;)
		{
			int p = table[i];
			// The stored key's equals() is called with the probe as its argument.
			if (p == 0 || keys[p - 1].equals(key))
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
			int i = Hashing.hash(keys[p].hashCode()) & mask;
			while (table[i] != 0)
				i = (i + 1) & mask;
			table[i] = p + 1;
		}
	}
}
