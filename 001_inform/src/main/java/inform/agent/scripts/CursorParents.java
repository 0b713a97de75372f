package inform.agent.scripts;

/**
 * The chain of tasks whose datasources are the outer cursors of a nested module: parameters of the
 * module bound to a datasource field take its value from the current record of the datasource
 * with that uid, the nearest task first.
 */
public class CursorParents
{
	private final Task task;
	private final CursorParents parent;

	public CursorParents(Task task, CursorParents parent)
	{
		this.task = task;
		this.parent = parent;
	}

	/** The dataset with the uid in the nearest task that has it, null when none has it. */
	public Dataset findDataset(int uid)
	{
		// The walk starts at this task and goes outward, so a uid found in a nearer task hides the
		// same uid further out.
		for (CursorParents p = this; p != null; p = p.parent)
		{
			Dataset result = p.task.getComponents().findDataset(uid);
			if (result != null)
				return result;
		}
		return null;
	}
}
