package inform.adt.collections;

/**
 * Maps the indexes 0..n-1 to the elements of an array, such as the values() of an enum whose
 * numbers follow the declaration order.
 */
public class ArrayMap<E>
{
	private final E[] items;


	public ArrayMap(E[] items)
	{
		// The array is stored as given, so later changes to it show through get.
		this.items = items;
	}

	/**
	 * Null for an index outside the array.
	 */
	public E get(int index)
	{
		if (index < 0 || index >= items.length)
			return null;
		return items[index];
	}
}
