/*
 * Holds node content for a working copy in one static map keyed by content hash, shared by all
 * callers. Every access synchronizes on the map, which lets lookups reuse a single shared key
 * object instead of allocating a new one. Keys compare by array contents, not by identity. Each
 * put replaces an entry only if it is missing, holds the other content form, or holds a different
 * value, so an equal entry keeps its original stamp.
 */
package inform.agent.mtd;

import inform.adt.Strings;
import inform.agent.mtd.nodes.BasicNode;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Кеш, который в ходе редактирования рабочей копии хранит содержимое нод.
 */
public class WorkingCopyContentCache {

	/**
	 * Wraps a hash so that two arrays with equal bytes map to the same entry.
	 */
	private static class ContentKey {

		ContentKey(byte[] data) {
			this.data = data;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ContentKey))
				return false;

			return Arrays.equals(data, ((ContentKey) obj).data);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(data);
		}

		byte[] data;
	}

	/**
	 * Marks the cached content as coming from the working copy.
	 */
	private static class NodeContent extends BasicNode.NodeContent {

		public NodeContent(byte[] content, long lastContentTime) {
			super(content, lastContentTime);
		}

		public NodeContent(String dslContent, long lastContentTime) {
			super(dslContent, lastContentTime);
		}

		@Override
		public String getSource() {
			return "Рабочая копия";
		}

		@Override
		public NodeContentProvider.Type provider() {
			return NodeContentProvider.Type.WorkingCopy;
		}
	}

	public static BasicNode.NodeContent get(byte[] hash) {
		synchronized (contents) {
			// The shared key is only mutated while the lock is held; the map never stores it.
			key.data = hash;
			return contents.get(key);
		}
	}

	public static boolean contains(byte[] hash) {
		synchronized (contents) {
			key.data = hash;
			return contents.containsKey(key);
		}
	}

	public static void put(byte[] hash, byte[] bin, long stamp) {
		synchronized (contents) {
			key.data = hash; // делаем это под блокировкой, поэтому ключ тут можно переиспользовать
			BasicNode.NodeContent nc = contents.get(key);
			// A stored DSL entry is always replaced by binary content, even for the same hash.
			if (nc == null || nc.dslContent != null || !Arrays.equals(nc.content, bin)) {
				contents.put(new ContentKey(hash), new NodeContent(bin, stamp));
			}
		}
	}

	public static void put(byte[] hash, String dsl, long stamp) {
		synchronized (contents) {
			key.data = hash; // делаем это под блокировкой, поэтому ключ тут можно переиспользовать
			BasicNode.NodeContent nc = contents.get(key);
			if (nc == null || nc.content != null || !Strings.equals(nc.dslContent, dsl)) {
				contents.put(new ContentKey(hash), new NodeContent(dsl, stamp));
			}
		}
	}

	private static final HashMap<ContentKey, BasicNode.NodeContent> contents = new HashMap<>();
	/**
	 * Reused lookup key. put stores a new ContentKey so that later lookups cannot change a key
	 * held in the map.
	 */
	private static final ContentKey key = new ContentKey(null);
}
