package inform.agent.scripts.stat;

import inform.adt.NumberConverter;

/**
 * Profile entry of a datasource of a task: the datasource (uid, table or search node, filter), the
 * module that opened it, and how many times it was opened.
 */
public class DatasourceProfile
{
	final int uid;
	final double nodeId;
	final double filterId;
	final double moduleId;
	/**
	 * Profile increments this under its lock, so it is 1 after the first addition.
	 */
	int count;

	DatasourceProfile(int uid, double nodeId, double filterId, double moduleId)
	{
		this.uid = uid;
		this.nodeId = nodeId;
		this.filterId = filterId;
		this.moduleId = moduleId;
	}

	boolean matches(int uid, double nodeId, double filterId, double moduleId)
	{
		// The ids are compared as exact doubles, and a filterId of 0 matches only 0.
		return this.uid == uid && this.nodeId == nodeId && this.filterId == filterId && this.moduleId == moduleId;
	}

	void appendTo(StringBuilder out)
	{
		out.append("Datasource uid=").append(uid)
			.append(" node=").append(NumberConverter.doubleToString(nodeId));
		// A filter id of 0 is left out of the line.
		if (filterId != 0)
			out.append(" filter=").append(NumberConverter.doubleToString(filterId));
		out.append(" module=").append(NumberConverter.doubleToString(moduleId))
			.append(" count=").append(count).append('\n');
	}
}
