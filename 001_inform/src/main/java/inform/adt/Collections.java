package inform.adt;

import java.util.Arrays;
import java.util.Iterator;

public class Collections {
	/**
	 * Appends the items to the builder, separated by the delimiter.
	 */
	public static void join(Iterable<?> items, char delimiter, StringBuilder result) {
		boolean first = true;
		for (Object item : items) {
			// The delimiter goes before every item except the first, so an empty iterable appends
			// nothing and a single item appends no delimiter.
			if (!first)
				result.append(delimiter);
			result.append(item);
			first = false;
		}
	}

	public static void join(Object[] items, char delimiter, StringBuilder result) {
		join(Arrays.asList(items), delimiter, result);
	}

	/**
	 * Iterates the source, casting each element to the given class.
	 */
	public static <T> Iterator<T> castingIterator(final Iterator<?> source, final Class<T> cls) {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return source.hasNext();
			}

			@Override
			public T next() {
				// An element of another class throws ClassCastException here, when it is reached,
				// not when the iterator is made.
				return cls.cast(source.next());
			}

			@Override
			public void remove() {
				source.remove();
			}
		};
	}
}
