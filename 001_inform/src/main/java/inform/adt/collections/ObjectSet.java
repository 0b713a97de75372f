package inform.adt.collections;

import java.util.Arrays;

/**
 * A hash set of objects compared with equals(). Elements must not be null.
 */
public class ObjectSet
{
	// elements in insertion order
	private Object[] items = new Object[4];
	private int size;
	// open-addressing table of positions in items, plus one; 0 marks a free slot
	private int[] table = new int[8];


	/**
	 * True when the element was not in the set before.
	 */
	public boolean add(Object item)
	{
		// The probe is inlined: when the loop breaks, i is the free slot the new item takes.
		int mask = table.length - 1;
		int i = Hashing.hash(item.hashCode()) & mask;
		for (;;)
		{
			int p = table[i];
			if (p == 0)
				break;
			if (items[p - 1].equals(item))
				return false;
			i = (i + 1) & mask;
		}
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size] = item;
		// Positions are stored plus one, since 0 marks a free slot.
		table[i] = ++size;
		// The table grows after the insert, keeping it at most half full so the next probe ends.
		if (size * 2 > table.length)
			rehash(table.length * 2);
		return true;
	}

	private void rehash(int length)
	{
		table = new int[length];
		int mask = length - 1;
		for (int p = 0; p < size; p++)
		{
			int i = Hashing.hash(items[p].hashCode()) & mask;
			while (table[i] != 0)
				i = (i + 1) & mask;
			table[i] = p + 1;
		}
	}
}
