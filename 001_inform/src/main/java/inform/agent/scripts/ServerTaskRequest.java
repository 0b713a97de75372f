package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Выполнение серверного модуля (запрос 501, sent by ServerConnection.execute): the node of the
 * header is the server module (NodeType.SERVER_TASK). Its script runs, then its onExecute handler
 * when it has one; what the module leaves unsaved fails the request, otherwise the work is
 * committed.
 * <p>
 * Tags: 32 - constants, 41 - owner node, 42 - owner datasource, 153 followed by a 202 sub-stream -
 * values of the parameters (by id or by name, as ParametersList reads them).
 * The answer: 3 - the result (of onExecute, else of the script) serialized as
 * TaggedIOLibrary.serializeObject does, when there is one; 153 and a 202 sub-stream - the
 * parameters the module changed, with their ids and names.
 */
public class ServerTaskRequest extends Request
{
	public static final int TAG_CONSTANTS = 32;
	public static final int TAG_OWNER_NODE = 41;
	public static final int TAG_OWNER_UID = 42;
	public static final int TAG_INPUT_PARAMETERS = 153;
	public static final int TAG_RESULT = 3;
	private static final int TAG_SUBSTREAM = 202;

	public ServerTaskRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable
	{
		byte[] constantsContent = null;
		byte[] parametersContent = null;
		TaggedReader in = createRequestContentReader();
		// Tags may come in any order, and tags not listed are passed over.
		while (in.getNextTag() != 0)
		{
			switch (in.getCurrentTag())
			{
				case TAG_CONSTANTS:
					// Kept raw until the task is loaded, since the constants are applied to the
					// task.
					constantsContent = in.getRaw();
					break;
				case TAG_OWNER_NODE:
					ssContext.ownerId = in.getDouble();
					break;
				case TAG_OWNER_UID:
					ssContext.uid = in.getInt();
					break;
				case TAG_INPUT_PARAMETERS:
					parametersContent = in.getSubStreamData();
					break;
			}
		}

		// The node is checked only after the content is read; access is checked before any
		// connection or script.
		Node node = getNode(getNodeID());
		rqstat.nodeId = node.getId();
		if (node.getType() != NodeType.SERVER_TASK)
			throw new InformException("Узел не является серверным модулем").detail(node.toLogString());
		checkNodeAccess(node, AccessMask.EXECUTE, "Недостаточно прав для выполнения модуля");

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// The Rhino context covers the whole run and is left in finally, also on error.
		Context cx = ContextFactory.getGlobal().enterContext();
		try
		{
			ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ServerTaskRequest");
			try
			{
				// A top-level task, with no parent task.
				ServerTask task = new ServerTask(ssContext, node.getId(), this, cm, null);
				try
				{
					task.load();
					// Constants go before the parameters, because the parameter values are read
					// against the task's constants.
					if (constantsContent != null)
						task.setConstantsContent(constantsContent);
					if (parametersContent != null)
						task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(parametersContent));
					// The scope must be set before the script runs.
					task.setParentScope(ScriptableRequest.createTopLevelScope(cx, task, this, cm));
					Object value = task.executeScript(cx);
					if (!Strings.isVoid(task.getOnExecute()))
						value = ScriptableObject.callMethod(task, task.getOnExecute(), new Object[0]);
					// Unsaved changes fail the request before the commit, so nothing is committed;
					// the connections are still released below.
					if (cm.hasModifications())
						throw new InformException("Имеются несохраненные модификации в модуле " + node.toLogString());
					cm.commit();
					// A null or undefined result writes no tag 3.
					if (value != null && value != Undefined.instance)
						out.putRaw(TAG_RESULT, TaggedIOLibrary.serializeObject(value));
					storeModifiedParameters(out, task.getParameters());
				}
				finally
				{
					// The task is closed before its connections are released.
					task.close();
				}
			}
			finally
			{
				cm.release();
			}
		}
		finally
		{
			Context.exit();
		}

		// The answer is sent only after task, connections and context are released. A thrown error
		// sends nothing here.
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	/**
	 * The changed parameters with their names, which ServerConnection matches them by.
	 */
	private static void storeModifiedParameters(TaggedWriter out, ParametersList parameters) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(data);
		for (Parameter p : parameters.values())
		{
			if (p.isModified())
				parameters.storeParameter(w, p, true);
		}
		w.flush();
		// With no modified parameters, neither 153 nor 202 is written.
		if (data.size() == 0)
			return;
		// Same layout as the request: an empty 153, then the sub-stream under 202.
		out.putEmpty(TAG_INPUT_PARAMETERS);
		out.putRaw(TAG_SUBSTREAM, data);
	}
}
