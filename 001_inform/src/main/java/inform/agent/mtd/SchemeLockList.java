/*
 * Keeps the set of current locks on control structures in a HashMap that maps each NodeLock to
 * itself. Equal locks therefore find the stored instance, whose client records the holder. Every
 * method is synchronized on the list, and that includes the reuse of a single probe key in
 * isLocked.
 */
package inform.agent.mtd;

import inform.agent.net.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *     Список блокировок управляющих структур
 */
public class SchemeLockList {
	//-------------------------------------------------------------------------
	public synchronized Client getClient( NodeLock lock ) {
		// The argument serves only as a lookup key. The stored instance that equals it carries the
		// client that actually holds the lock.
		lock = hashmap.get( lock );
		if( lock != null ) {
			return lock.client;
		}
		return null;
	}

	//-------------------------------------------------------------------------
	public synchronized boolean lock( NodeLock lock ) {
		// An equal lock that is already present makes this call fail without replacing it, so the
		// first holder keeps the lock.
		if( hashmap.containsKey( lock ) ) {
			return false;
		}
		hashmap.put( lock, lock );
		return true;
	}

	//-------------------------------------------------------------------------
	public synchronized ArrayList<NodeLock> getUsersSchemeEdit( Double nodeId ) {
		ArrayList<NodeLock> locks = new ArrayList<NodeLock>();
		Iterator<NodeLock> it = hashmap.keySet().iterator();
		while( it.hasNext() ) {
			NodeLock lock = it.next();
			// Unboxes nodeId, so a null argument throws NullPointerException. Returns a new list,
			// which may be empty.
			if( lock.nodeId == nodeId.doubleValue() ) {
				locks.add( lock );
			}
		}
		return locks;
	}

	//-------------------------------------------------------------------------
	public synchronized void unlock( NodeLock lock ) {
		hashmap.remove( lock );
	}

	//-------------------------------------------------------------------------
	public synchronized void unlockAll( Client client ) {
		// Matching locks are gathered first and removed afterwards, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException. Clients are
		// compared by identity.
		NodeLock[] locks = new NodeLock[hashmap.size()];
		int count = 0;
		Iterator<NodeLock> it = hashmap.keySet().iterator();
		while( it.hasNext() ) {
			NodeLock lock = it.next();
			if( lock.client == client ) {
				locks[count++] = lock;
			}
		}
		for( int i = 0; i < count; i++ ) {
			hashmap.remove( locks[i] );
		}
	}

	//-------------------------------------------------------------------------
	public synchronized boolean isLocked( double nodeId, double lockId ) {
		// Fills the shared probe with only lockId and nodeId. Holding the list's lock keeps
		// concurrent calls from overwriting each other's probe values.
		key.lockId = lockId;
		key.nodeId = nodeId;
		return hashmap.containsKey( key );
	}

	//-------------------------------------------------------------------------
	private final NodeLock key = new NodeLock();
	private HashMap<NodeLock, NodeLock> hashmap = new HashMap<NodeLock, NodeLock>();
}
