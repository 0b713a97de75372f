package inform.agent.scripts.stat;

import inform.adt.NumberConverter;

import java.util.ArrayList;

/**
 * Profile of the datasources and directories a root task and its child tasks use (see
 * ServerSideExecutable.setDatasourceProfile). A repeated addition of the same datasource or
 * directory counts on its first entry.
 */
public class Profile
{
	private final double taskNodeId;
	private final ArrayList<DatasourceProfile> datasources = new ArrayList<DatasourceProfile>();
	private final ArrayList<DirectoryProfile> directories = new ArrayList<DirectoryProfile>();

	public Profile(double taskNodeId)
	{
		this.taskNodeId = taskNodeId;
	}

	/**
	 * This is synchronized together with getProfile, so the lists and counts are never read
	 * half-changed.
	 */
	public synchronized DatasourceProfile addDatasource(int uid, double nodeId, double filterId, double moduleId)
	{
		DatasourceProfile result = null;
		// The search is linear, so each addition costs the number of distinct entries so far.
		for (DatasourceProfile p : datasources)
		{
			if (p.matches(uid, nodeId, filterId, moduleId))
			{
				result = p;
				break;
			}
		}
		if (result == null)
			datasources.add(result = new DatasourceProfile(uid, nodeId, filterId, moduleId));
		// A new entry is counted here too, so its count starts at 1.
		result.count++;
		return result;
	}

	public synchronized DirectoryProfile addDirectory(double nodeId, double moduleId)
	{
		DirectoryProfile result = null;
		for (DirectoryProfile p : directories)
		{
			if (p.nodeId == nodeId && p.moduleId == moduleId)
			{
				result = p;
				break;
			}
		}
		if (result == null)
			directories.add(result = new DirectoryProfile(nodeId, moduleId));
		result.count++;
		return result;
	}

	/**
	 * The text of the profile: the task node, then one line per datasource and per directory in
	 * the order of their first use.
	 */
	public synchronized String getProfile()
	{
		StringBuilder out = new StringBuilder();
		// For example, this gives "Task node=...", then lines such as "Datasource uid=3 node=...
		// module=... count=2".
		out.append("Task node=").append(NumberConverter.doubleToString(taskNodeId)).append('\n');
		for (DatasourceProfile p : datasources)
			p.appendTo(out);
		for (DirectoryProfile p : directories)
			p.appendTo(out);
		return out.toString();
	}
}
