package inform.agent.scripts.stat;

import inform.adt.NumberConverter;

/**
 * Profile entry of a directory read by a task: the directory node, the module that read it, and
 * how many times it was read.
 */
public class DirectoryProfile
{
	final double nodeId;
	final double moduleId;
	/**
	 * Profile.addDirectory increments this under the Profile's lock, so a new entry reaches 1 on
	 * its first addition.
	 */
	int count;

	DirectoryProfile(double nodeId, double moduleId)
	{
		this.nodeId = nodeId;
		this.moduleId = moduleId;
	}

	void appendTo(StringBuilder out)
	{
		out.append("Directory node=").append(NumberConverter.doubleToString(nodeId))
			.append(" module=").append(NumberConverter.doubleToString(moduleId))
			.append(" count=").append(count).append('\n');
	}
}
