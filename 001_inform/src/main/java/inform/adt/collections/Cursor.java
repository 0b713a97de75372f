package inform.adt.collections;

/**
 * Holders returned by the iterators of the primitive collections. One iterator returns the same
 * holder from every next() call, with value set to the current element, so a caller reads value
 * before advancing and does not keep the holder.
 */
public final class Cursor
{
	/**
	 * Only holds the nested holder classes.
	 */
	private Cursor()
	{
	}

	/**
	 * Inside Cursor these names hide java.lang.Integer and java.lang.Double.
	 */
	public static final class Integer
	{
		public int value;
	}

	public static final class Double
	{
		public double value;
	}
}
