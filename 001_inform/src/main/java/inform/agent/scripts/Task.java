package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.Closeable;
import java.util.Collection;

import org.mozilla.javascript.ScriptableObject;

/**
 * A running script module (server script, report, web request, table of a request...): the data its
 * components work on, the objects it must release when it ends, and the task that started it.
 */
public interface Task
{
	/**
	 * Node of the module, 0 for a script without a node.
	 */
	double nodeId();

	/**
	 * The task that created this one (module of a module), null for a root task.
	 */
	Task parentTask();

	ServerSideHost getHost();

	AbstractConnectionManager getDBManager();

	/**
	 * Script object of a database of the task, one per database id.
	 */
	Database getDatabase(double dbId);

	ParametersList getParameters();

	Constants getConstants();

	/**
	 * Tagged content the constants were loaded from, null when none was given.
	 */
	byte[] getConstantsContent();

	/**
	 * Directory rows shared by the components of the task, one rowset per key.
	 */
	DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey);

	/**
	 * Next free id of a component or control of the task (1, 2, ...).
	 */
	int generateId();

	/**
	 * Makes generateId give ids above the given one (an id read from the content).
	 */
	void updateId(int id);

	/**
	 * Objects created by the script at run time (datasources, scripts, statements), released by close.
	 */
	Collection<ScriptableObject> getDynamical();

	/**
	 * Stops tracking an object created at run time (the script has closed it).
	 */
	void detach(Object o);

	/**
	 * Registers a resource that is closed when the task ends.
	 */
	void registerCloseable(Closeable closeable);

	/**
	 * Takes a resource out of those closed when the task ends, for one the script has already
	 * released.
	 */
	void detachCloseable(Closeable closeable);

	/**
	 * Components of the data model of the task.
	 */
	ComponentList getComponents();

	/**
	 * Turns profiling on. From then on addDatasourceProfile, addDirectory and getProfile give
	 * entries and text instead of null.
	 */
	void setDatasourceProfile();

	/**
	 * Whether profiling has been turned on for this task.
	 */
	boolean isDatasourceProfile();

	/**
	 * Profile entry of a datasource, null when profiling is off.
	 */
	DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId);

	/**
	 * Profile entry of a directory, null when profiling is off.
	 */
	DirectoryProfile addDirectory(double nodeId, double moduleId);

	/**
	 * Text of the gathered profile, null when profiling is off.
	 */
	String getProfile();
}
