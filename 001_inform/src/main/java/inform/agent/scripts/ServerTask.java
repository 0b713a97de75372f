package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;

import java.io.IOException;

/**
 * A server script node run as a task: its script, data model, and the name of the function to call
 * once the script has run (onExecute).
 */
public class ServerTask extends ServerSideExecutable
{
	/**
	 * Kind of the script context of a server script (see SSContext.Component).
	 */
	static final int SSCONTEXT_SERVER_SCRIPT = 3;

	/**
	 * Tag of the onExecute name in the node's content.
	 */
	private static final int TAG_ON_EXECUTE = 3;

	private String onExecute;

	public ServerTask(SSContext parentContext, double nodeId, ServerSideHost ssHost, AbstractConnectionManager dbManager, Task parent)
	{
		super(parentContext, SSCONTEXT_SERVER_SCRIPT, nodeId, ssHost, dbManager, parent);
		// The context records which node it runs.
		if (ssContext != null)
			ssContext.nodeId = nodeId;
	}

	/**
	 * Name of the function to call after the script, null when none is set.
	 */
	public String getOnExecute()
	{
		return onExecute;
	}

	@Override
	public void load(TaggedReader reader) throws IOException
	{
		// Cleared first, so a content without the tag leaves no name from an earlier load.
		onExecute = null;
		super.load(reader);
	}

	@Override
	protected void loadTag(int tag, TaggedReader reader) throws IOException
	{
		// Other tags of the node are not ServerTask's own and are left to the base load.
		if (tag == TAG_ON_EXECUTE)
			onExecute = reader.getAnsi();
	}

	@Override
	public String getClassName()
	{
		return "ServerTask";
	}
}
