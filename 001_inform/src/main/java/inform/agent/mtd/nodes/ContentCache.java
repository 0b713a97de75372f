/*
 * Caches the raw content of one node's MTD record, keyed by pin id, behind a SoftReference so the
 * JVM may drop it under memory pressure. An Attributed entry holds only the modification time and
 * size from a cheap length query; a Contented entry holds the bytes and lazily parsed dependency
 * references. content() returns a cached entry younger than five minutes outright, and revalidates
 * one up to an hour old with the size query. Otherwise it reloads the blob. The last seen
 * modification time is kept in a separate synchronized field that survives clearing of the soft
 * reference. Pin id 0 stands for the node's own id.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.request.NodeDependeceEngine;
import inform.common.Empty;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * this class resposible for caching content of base MTD content records
 */
class ContentCache {
	/**
	 * 300000 ms and 3600000 ms; entry ages are measured from entry creation, not from the database
	 * time.
	 */
	private static final long RECHECK_INTERVAL = 1000 * 60 * 5; // once in 5 minutes
	private static final long RELOAD_INTERVAL = 1000 * 60 * 60; // once in 1 hour
	
	/**
	 * get() on this shared reference always returns null, so the initial state and invalidate()
	 * force a fetch without null checks.
	 */
	private static final SoftReference<Entry> EMPTY = new SoftReference<>(null);
	
	private final BasicNode node;
	private SoftReference<Entry> entry = EMPTY;

	private long modContentTime;
	
	ContentCache(BasicNode n) {
		node = n;
	}

	/**
	 * copy ctor
	 */
	private ContentCache(ContentCache other) {
		node = other.node;
		entry = other.entry;
		modContentTime = other.modContentTime();
	}

	/**
	 * A matching entry of either kind younger than five minutes is returned; otherwise the size
	 * query runs, and its Attributed result replaces even a Contented entry, dropping the cached
	 * bytes.
	 */
	Entry size(double pinId) throws InformException {
		Entry result = entry.get();
		if(result == null || pinId != result.pinId || result.recheckNeed(System.currentTimeMillis())) {
			result = fetchSize(pinId);
			entry = new SoftReference<Entry>(result);
			modContentTime(result.modContentTime);
		}
		return result;
	}
	
	Entry content(double pinId) throws InformException {
		Entry result = entry.get();
		
		// force stays true when there is no Contented entry for this pin or the entry is at least
		// an hour old.
		boolean force = true;
		if(result instanceof Entry.Contented && result.pinId == pinId) {
			long now = System.currentTimeMillis();
			if(!result.reloadNeed(now)) {
				if(!result.recheckNeed(now))
					return result;
				force = false;
			}
		}
		
		if(!force) {
			//	try check modifications
			Entry e = fetchSize(pinId);
			// Only an unchanged modification time together with an unchanged size keeps the cached
			// bytes.
			if(modContentTime() == e.modContentTime && e.size() == result.size()) {
				// A fresh entry restarts the age timer while reusing the bytes; its references
				// will be parsed again on demand.
				result = new Entry.Contented(pinId, e.modContentTime, ((Entry.Contented)result).content, node.getType());
				entry = new SoftReference<Entry>(result);
				return result;
			}
		}
		
		// need reload
		result = fetchContent(pinId);
		entry = new SoftReference<Entry>(result);
		modContentTime(result.modContentTime);
		return result;
	}
	
	/**
	 * Refs come back only if the cached Contented entry is at least as new as modTime, for example
	 * cached 1000 and asked 1200 gives null. On null the caller must supply content through
	 * findAndCacheRefs.
	 */
	double[] tryGetFreshRefs(long modTime) throws IOException {
		Entry result = entry.get();
		if(!(result instanceof Entry.Contented))
			return null;
		if(result.modContentTime < modTime)
			return null;
		return ((Entry.Contented)result).refs();
	}
	
	double[] findAndCacheRefs(long modTime, byte[] content) throws IOException {
		// Stored under pin id 0, so a later content() call with a nonzero pin will not match it
		// and will fetch again.
		Entry result = new Entry.Contented(0D, modTime, content, node.getType());
		entry = new SoftReference<Entry>(result);
		modContentTime(result.modContentTime);
		return ((Entry.Contented)result).refs();
	}

	void cacheContent(long time, byte[] content) {
		entry = new SoftReference<Entry>(new Entry.Contented(0D, time, content, node.getType()));
		modContentTime(time);
	}

	synchronized long modContentTime() {
		return modContentTime;
	}

	synchronized void modContentTime(long t) {
		modContentTime = t;
	}

	/**
	 * Runs a read-only privileged query using the database's own blob length function from its
	 * caps. A missing row raises NoContentRecordException, and a null timestamp becomes 0. The
	 * nested finally blocks close the result set, statement and connection in reverse order, and
	 * SQLException is wrapped as InformException.
	 */
	private Entry fetchSize(double pinId) throws InformException  {
		try {
			DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
			DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchSize");
			try {
				c.markAsReadonly();
				
				DatabaseCaps dc = dd.getDatabaseType().caps();
				PreparedStatement ps = c.prepareStatement(
						"getContentSize", 
						"SELECT MOD_CONTENT_TIME,"+dc.blobLengthFunction+'('+"RAW_CONTENT"+')'+
						"  FROM "+MtdEngine.getMtdTableName(pinId != 0)+
						" WHERE ID=?");
				Entry result;
				try {
					// Pin id 0 selects the node's own id, and getMtdTableName receives false for
					// it.
					ps.setDouble(1, pinId == 0 ? node.getId() : pinId);
					ResultSet rs = ps.executeQuery(null);
					try {
						if(!rs.next())
							throw new NoContentRecordException("Не могу получить атрибуты узла").detail(
								String.format("Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
						else {
							Timestamp t = rs.getTimestamp(1);
							long time = t == null ? 0 : t.getTime();
							result = new Entry.Attributed(pinId, time, rs.getInt(2), node.getType());
						}
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
				c.commit();
				return result;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}

	/**
	 * Same query shape and error handling as fetchSize, but it loads the blob bytes into a
	 * Contented entry.
	 */
	private Entry fetchContent(double pinId) throws InformException  {
		try {
			DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
			DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchContent");
			try {
				c.markAsReadonly();
				
				PreparedStatement ps = c.prepareStatement(
						"getContent", 
						"SELECT MOD_CONTENT_TIME,RAW_CONTENT"+
						"  FROM "+MtdEngine.getMtdTableName(pinId != 0)+
						" WHERE ID=?");
				Entry result;
				try {
					ps.setDouble(1, pinId == 0 ? node.getId() : pinId);
					ResultSet rs = ps.executeQuery(null);
					try {
						if(!rs.next())
							throw new NoContentRecordException("Не могу получить контент узла").detail(
								String.format("Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
						else {
							Timestamp t = rs.getTimestamp(1);
							long time = t == null ? 0 : t.getTime();
							result = new Entry.Contented(pinId, time, rs.getBlobBytes(2), node.getType());
						}
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
				c.commit();
				return result;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}

	abstract static class Entry {
		/**
		 * Creation time in local millis, used only by recheckNeed and reloadNeed.
		 */
		private final long time = System.currentTimeMillis();
		private final double pinId;
		final long modContentTime;
		protected final int nodeType;

		Entry(double pinId, long time, int nodeType) {
			this.pinId = pinId;
			this.modContentTime = time;
			this.nodeType = nodeType;
		}
		
		abstract int size();
		abstract byte[] content();

		protected boolean recheckNeed(long now) {
			return now - time >= RECHECK_INTERVAL;
		}

		protected boolean reloadNeed(long now) {
			return now - time >= RELOAD_INTERVAL;
		}
		
		static class Contented extends Entry {
			private final byte[] content;
			private volatile double[] refs_cache; 

			Contented(double pinId, long time, byte[] content, int nodeType) {
				super(pinId, time, nodeType);
				// A null blob becomes an empty array, so size() returns 0 rather than failing.
				this.content = content==null? Empty.byteArray : content;
			}
			
			@Override
			int size() {
				return content.length;
			}
			
			@Override
			byte[] content() {
				return content;
			}
			
			/**
			 * Computed once and kept in a volatile field; concurrent first callers may each parse,
			 * but they produce the same array. Empty content or content that needs no parsing
			 * caches an empty array.
			 */
			double[] refs() throws IOException {
				double[] result = refs_cache;
				if(result == null) {
					byte[] bytes = content;
					if(bytes == null || bytes.length == 0)
						return refs_cache = Empty.doubleArray;

					// node type 49 always carries references; others only when tag 150 is present
					if(nodeType == 49 || TaggedReader.containsTag(150, bytes)) {
						DoubleSet set = new DoubleSet();
						NodeDependeceEngine.parseContentForDependencies(new TaggedReader(bytes), set);
						result = set.toArray();
						refs_cache = result;
					}
					else
						return refs_cache = Empty.doubleArray;
				}
				
				return result;
			}
			
		}
		
		static class Attributed extends Entry {
			private final int size;

			Attributed(double pinId, long time, int size, int nodeType) {
				super(pinId, time, nodeType);
				this.size = size;
			}
			
			@Override
			int size() {
				return size;
			}
			
			@Override
			byte[] content() {
				throw new UnsupportedOperationException("Not validated");
			}
			
		}
	} /* abstract class Entry */
	
	/**
	 * Only the entry is dropped; the stored modification time is kept.
	 */
	void invalidate() {
		entry = EMPTY;
	}

	void set(byte[] content, long modContentTime) {
		// Unlike the other store methods, this one keys the entry by the node's current pin id
		// rather than 0.
		entry = new SoftReference<>(new Entry.Contented(node.getPinId(), modContentTime, content, node.getType()));
		modContentTime(modContentTime);
	}

	protected ContentCache copy() {
		// The copy shares the same SoftReference until either cache replaces its entry.
		return new ContentCache(this);
	}

} /* class ContentCache */
