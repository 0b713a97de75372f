package inform.adt;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values the garbage collector may drop when memory runs short; a dropped value reads
 * as absent. Not synchronized: callers that share a cache lock it.
 */
public class Cache<K, V> {
	private final HashMap<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

	public V get(K key) {
		SoftReference<V> ref = map.get(key);
		if (ref == null)
			return null;
		V value = ref.get();
		// A collected value leaves an empty reference behind. Removing it here keeps such entries
		// from piling up, so they read as absent from then on.
		if (value == null)
			map.remove(key);
		return value;
	}

	public void put(K key, V value) {
		map.put(key, new SoftReference<V>(value));
	}

	/**
	 * Stores the value and returns the one it replaced, or null.
	 */
	public V putAndGet(K key, V value) {
		SoftReference<V> ref = map.put(key, new SoftReference<V>(value));
		// The replaced value may already have been collected, so null means either that the key
		// was new or that its old value was dropped.
		return ref == null ? null : ref.get();
	}

	public void remove(K key) {
		map.remove(key);
	}
}
