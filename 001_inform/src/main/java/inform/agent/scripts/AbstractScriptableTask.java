/*
 * Provides the base scripting task. It ties a metadata node to a Rhino scope, a captured
 * connection manager in root connection mode, parameters and constants, and lazily filled caches
 * of databases and directory rowsets. Subclasses run script work through execute, which enters a
 * Rhino context, installs a fresh top-level scope as this object's parent, runs the action, and
 * then either commits or throws if rows are left modified. Objects that scripts create are kept in
 * the dynamical collection. close shuts down components, then those objects, then registered
 * closeables, and releases the connection manager in a finally block.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class AbstractScriptableTask extends SmartScriptableObject implements Task {

	protected final BasicNode node;
	private final Task parent; 
	protected final ServerSideHost ssHost;
	protected final AbstractConnectionManager dbManager;
	/**
	 * Databases keyed by id; getDatabase creates and adds one the first time an id is asked for,
	 * so later calls return the same instance.
	 */
	private final DoubleHash<Database> databases = new DoubleHash<Database>();
	protected final ParametersList parameters;
	protected final Constants constants;
	private final byte[] constantsContent;
	
	private final Cache<DirectoryRowsetCacheKey, DirectoryRowset> directoryRowsetCache = new Cache<DirectoryRowsetCacheKey, DirectoryRowset>();
	private final Collection<ScriptableObject> dynamical = new ArrayList<ScriptableObject>();
	/**
	 * Starts at 0, so the first generateId call returns 1.
	 */
	private final AtomicInteger idGenerator = new AtomicInteger();
	
	/**
	 * Created on the first registerCloseable call; null means nothing was registered, which
	 * detachCloseable and close both check for.
	 */
	private Closeables closeables = null; 
	
	protected final ComponentList components = new ComponentList();
	
	private boolean datasourceProfile = false;

	public AbstractScriptableTask(BasicNode node, Task parent, ServerSideHost ssHost, ParametersList parameters, Constants constants, byte[] constantsContent) throws IOException {
		this.node = node;
		this.parent = parent;
		this.ssHost = ssHost;
		// The manager is labelled with the runtime subclass's simple name and switched to root
		// connection mode before any script can use it.
		this.dbManager = ConnectionManager.capture(-1, ssHost, getClass().getSimpleName());
		this.dbManager.rootConnectionMode(true);
		this.parameters = parameters;
		// With no constants supplied, a new set is built for the host's user id; the content, when
		// non-null, is loaded into whichever object ends up here.
		this.constants = constants != null ? constants : new Constants(ssHost.getUserID());
		if (constantsContent != null) {
			this.constants.load(constantsContent);
		}
		this.constantsContent = constantsContent;
		// Parameters resolve names through this task, and scripts see them as the read-only
		// property "parameters".
		parameters.setParentScope(this);
		putConstProperty(this, "parameters", parameters);
	}
	
	@Override
	public double nodeId() {
		return node.getId();
	}

	@Override
	public Task parentTask() {
		return parent;
	}
	
	@Override
	public ServerSideHost getHost() {
		return ssHost;
	}

	@Override
	public AbstractConnectionManager getDBManager() {
		return dbManager;
	}
	
	@Override
	public Database getDatabase(double dbId) { 
		Database db = databases.get(dbId);
		if (db == null) {
			databases.add(db = new Database(this, dbId));
		}
		return db; 
	}

	@Override
	public ParametersList getParameters() {
		return parameters;
	}

	@Override
	public Constants getConstants() {
		return constants;
	}
	
	@Override
	public byte[] getConstantsContent() {
		return constantsContent;
	}

	@Override
	public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey) {
		// On a miss a new rowset is built for the key and stored, so a repeated call with an equal
		// key gets the cached instance while the cache holds it.
		DirectoryRowset result = directoryRowsetCache.get(cacheKey);
		if (result == null) {
			result = new DirectoryRowset(cacheKey);
			directoryRowsetCache.put(cacheKey, result);
		}
		return result;
	}

	@Override
	public int generateId() {
		return idGenerator.incrementAndGet();
	}

	@Override 
	public void updateId(int id) {
		// Raises the counter to at least id so generateId does not hand out values already in use.
		// Example: counter 5, updateId(10) sets 10 and the next generateId returns 11; updateId(3)
		// changes nothing. The compare-and-set is tried once, so if the counter changed since the
		// read, this call leaves it alone.
		int current = idGenerator.get();
		if (current < id) {
			idGenerator.compareAndSet(current, id);
		}
	}
	
	@Override
	public Collection<ScriptableObject> getDynamical() {
		return dynamical;
	}
	
	@Override
    public void detach(Object o) {
		// empty
    }
	
	@Override
    public void registerCloseable(Closeable closeable) {
		if (closeables == null) {
			closeables = new Closeables();
		}
		closeables.register(closeable);
    }

	@Override
    public void detachCloseable(Closeable closeable) {
		if (closeables != null) {
			closeables.detach(closeable);
		}
    }

	@Override
	public ComponentList getComponents() {
		return components;
	}
	
	public void close() {
		try {
			// Top-level components are closed through their public close before the script-created
			// objects.
			for (ServerSideComponent c : components) {
				if (c instanceof Datasource) {
					((Datasource)c).close();
				} else if (c instanceof Script) {
					((Script)c).close();
				}
			}
			// Each object is removed once closed, so a second close does not reach it again. An
			// SQLException is wrapped and ends the loop, leaving later objects in the collection,
			// though the connection manager is still released.
			for (Iterator<ScriptableObject> i = dynamical.iterator(); i.hasNext();) {
				ScriptableObject o = i.next();
				if (o instanceof Datasource) {
					((Datasource)o).internalClose();
				} else if (o instanceof Script) {
					((Script)o).internalClose();
				} else {
					try {
						if (o instanceof SqlStatement) {
							((SqlStatement)o).internalClose();
						} else if (o instanceof CallableStatement) {
							((CallableStatement)o).internalClose();
						}
					} catch (SQLException e) {
						throw InformException.wrap(e);
					}
				}
				i.remove();
			}
			if (closeables != null) {
				closeables.closeAll();
			}
		} finally {
			// Runs even when a close above throws, so the captured manager is always given back.
			dbManager.release();
		}
	}
	
	protected <T> T execute(ExecuteAction<T> action) throws Exception {
		final Context context = ContextFactory.getGlobal().enterContext();
		try {
			// The scope is rebuilt on every execute and becomes this task's parent, so names not
			// found on the task resolve globally; a ScriptableHost is given the same scope.
			final ScriptableObject topLevelScope = ScriptableRequest.createTopLevelScope(context, this, ssHost, dbManager);
			setParentScope(topLevelScope);
			if (ssHost instanceof ScriptableHost) {
				((ScriptableHost)ssHost).setTopLevelScope(topLevelScope);
			}
			T result = action.execute(context);
			// Leftover unsaved rows make the call fail instead of committing, and the action's
			// result is dropped. Table ids are de-duplicated and printed without decimals, with a
			// plural wording for more than one. Example: rows from tables 12, 12 and 40 give the
			// ids "12, 40".
			if (dbManager.hasModifications()) {
				final StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ")
					.append(node.toLogString());
				final DoubleSet dsids = new DoubleSet();
				for (Row r : dbManager.getModifiedRows()) {
					dsids.add(r.getTableDescriptor().getNodeId());
				}
				if (dsids.size() > 1) {
					message.append(" в таблицах ");
				} else {
					message.append(" в таблице ");
				}
				String delimiter = "";
				for (Cursor.Double i : dsids) {
					message.append(String.format("%s%.0f", delimiter, i.value));
					delimiter = ", ";
				}
				throw new InformException(message.toString());
			} else {
				dbManager.commit();
			}
			return result;
		} finally {
			// Pairs with enterContext above, even when the action or the commit throws.
			Context.exit();
		}
	}
	
	@FunctionTag
	public Object createDatasource(double tableId, double searchId) throws InformException, IOException, TaggedReaderException {
		// Fails only when both ids are NaN; one NaN id is accepted.
		if (Double.isNaN(tableId) && Double.isNaN(searchId)) {
			throw new InformException("Не задан ID таблицы или ID поиска");
		}
		Datasource ds = new Datasource(null, this, tableId, searchId);
		// Tracked so that close calls internalClose on it.
		dynamical.add(ds);
		ds.setParentScope(this);
		return ds;
	}
	
	@FunctionTag
	public void save() throws InformException, Exception {
		// Saving is refused in read-only mode, and the host is marked idle before and after the
		// save.
		if (Ini.ReadonlyMode) {
			throw new InformException("Агент запущен в режиме только для чтения!");
		}
		ssHost.idle();
		dbManager.save(null);
		ssHost.idle();
	}
	
	@FunctionTag
	public void commitTransaction() throws InformException, Exception {
		if (Ini.ReadonlyMode) {
			throw new InformException("Агент запущен в режиме только для чтения!");
		}
		ssHost.idle();
		dbManager.save(null);
		dbManager.commit();
	}
	
	@FunctionTag
	public void rollbackTransaction() throws InformException, Exception {
		// No read-only check here, so a rollback is allowed in read-only mode.
		ssHost.idle();
		dbManager.rollback();
	}
	
	// нет реализации
	@FunctionTag
	public void startTransaction() { 
	}

	@Override
	public void setDatasourceProfile() {
		this.datasourceProfile = true;
	}

	@Override
	public boolean isDatasourceProfile() {
		return this.datasourceProfile;
	}

	@Override
	public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId) {
		// The profile methods below return null; setDatasourceProfile only sets the flag.
		return null;
	}
	
	@Override
	public DirectoryProfile addDirectory(double nodeId, double moduleId) {
		return null;
	}
	
	@Override
	public String getProfile() {
		return null;
	}

	/**
	 * Callback run by execute with the entered Context, inside the task's scope.
	 */
	protected interface ExecuteAction<T> {
		
		T execute(Context context) throws Exception;
		
	}
}
