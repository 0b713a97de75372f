package inform.agent.scripts;

import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.net.ClientLoginInfo;
import inform.agent.web.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Context in which scripts and queries run: the agent itself, a client connection, or a component
 * nested in another context (client request, web request, task, table, directory, replication...).
 * It tells who started the work and for which node, for logs and trace labels, and is stored as
 * tags (store) where the origin of the work is kept.
 */
public abstract class SSContext
{
	/**
	 * Readers of a stored context rely on these numbers; the same numbers are reused at every
	 * nested level.
	 */
	private static final int TAG_KIND = 1;
	private static final int TAG_ID = 2;
	private static final int TAG_NODE = 3;
	private static final int TAG_TABLE = 4;
	private static final int TAG_OWNER = 5;
	private static final int TAG_UID = 6;
	private static final int TAG_SCRIPT = 7;
	private static final int TAG_USER = 8;
	private static final int TAG_SESSION = 9;
	private static final int TAG_PEER = 10;
	private static final int TAG_PARENT = 11;

	/**
	 * The given context, or the agent's own one when there is none.
	 */
	public static SSContext getContext(SSContext context)
	{
		return context != null ? context : Core.defaultContext;
	}

	/**
	 * Writes the context as tags: its kind (TAG_KIND, 0 for a root), its values, and the parent
	 * of a nested context as a stream under TAG_PARENT.
	 */
	public abstract void store(TaggedWriter out) throws IOException;

	/**
	 * The agent's own context: work that no client started (jobs, notifications, start-up).
	 */
	public static class DefaultContext extends SSContext
	{
		@Override
		public void store(TaggedWriter out) throws IOException
		{
			// Kind 0 with no other tag marks the agent itself.
			out.putInt32(TAG_KIND, 0);
		}

		@Override
		public String toString()
		{
			return "agent";
		}
	}

	/**
	 * Context of a client connection; userId is set once the login is accepted.
	 */
	public static class ClientContext extends SSContext
	{
		private final ClientLoginInfo loginInfo;
		/**
		 * Stays 0 until the login is accepted, and is stored and shown as 0 until then.
		 */
		public double userId;

		public ClientContext(ClientLoginInfo loginInfo)
		{
			this.loginInfo = loginInfo;
		}

		@Override
		public void store(TaggedWriter out) throws IOException
		{
			// A client is also a root of kind 0. Its user, session and peer tags set it apart from
			// the agent.
			out.putInt32(TAG_KIND, 0);
			out.putDouble(TAG_USER, userId);
			out.putDouble(TAG_SESSION, loginInfo.sessionId);
			out.putString(TAG_PEER, peer());
		}

		private String peer()
		{
			return loginInfo.peerIp + ':' + loginInfo.peerPort;
		}

		@Override
		public String toString()
		{
			return "client " + peer() + " u:" + NumberConverter.doubleToString(userId);
		}
	}

	/**
	 * A context nested in another one. kind tells what runs in it (a client request, a web request,
	 * a task, a table...); the values are set by whoever runs the work: the node, the table, the
	 * owner node and datasource (uid) of the client that asked for it, the component id and its
	 * script path (e.g. "doc.client").
	 */
	public static class Component extends SSContext
	{
		public final SSContext parent;
		private final int kind;
		public int id;
		public double nodeId;
		public double tableId;
		public double ownerId;
		public int uid;
		public String script;

		public Component(SSContext parent, int kind)
		{
			this.parent = parent;
			this.kind = kind;
		}

		@Override
		public void store(TaggedWriter out) throws IOException
		{
			out.putInt32(TAG_KIND, kind);
			// Zero values and a null script are not written, so a missing tag reads as 0.
			if (id != 0)
				out.putInt32(TAG_ID, id);
			if (nodeId != 0)
				out.putDouble(TAG_NODE, nodeId);
			if (tableId != 0)
				out.putDouble(TAG_TABLE, tableId);
			if (ownerId != 0)
				out.putDouble(TAG_OWNER, ownerId);
			if (uid != 0)
				out.putInt32(TAG_UID, uid);
			if (script != null)
				out.putString(TAG_SCRIPT, script);
			if (parent != null)
			{
				// The parent goes into a buffer of its own and is stored as raw bytes, so its
				// tags, which use the same numbers, stay apart from this level. Each level nests
				// one TAG_PARENT.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				parent.store(new TaggedWriter(data));
				out.putRaw(TAG_PARENT, data.toByteArray());
			}
		}

		/**
		 * The values of this context alone, "key:value" separated by spaces.
		 */
		protected void describe(StringBuilder out)
		{
			out.append("k:").append(kind);
			if (id != 0)
				out.append(" id:").append(id);
			if (nodeId != 0)
				out.append(" n:").append(NumberConverter.doubleToString(nodeId));
			// The table is left out when it is the node itself.
			if (tableId != 0 && tableId != nodeId)
				out.append(" t:").append(NumberConverter.doubleToString(tableId));
			if (ownerId != 0)
				out.append(" o:").append(NumberConverter.doubleToString(ownerId));
			if (uid != 0)
				out.append(" uid:").append(uid);
			if (script != null && !script.isEmpty())
				out.append(" s:").append(script);
		}

		/**
		 * The chain from the root, e.g. "client 10.0.0.5:4021 u:12 / k:1 n:1001 / k:7 n:1002 s:table".
		 */
		@Override
		public String toString()
		{
			StringBuilder out = new StringBuilder();
			// The parents are printed first, so the root comes first and each level follows after
			// " / ".
			if (parent != null)
				out.append(parent).append(" / ");
			describe(out);
			return out.toString();
		}
	}

	/**
	 * Context of a request of the web server: the request number and kind within the session, and
	 * the user and session it runs for.
	 */
	public static class WebRequest extends Component
	{
		private final int requestNo;
		private final int sessionId;
		private final double userId;

		public WebRequest(int requestNo, int kind, Session session)
		{
			// A web request always hangs from the agent's context, so its chain starts with
			// "agent".
			super(Core.defaultContext, kind);
			this.requestNo = requestNo;
			this.sessionId = session.getSessionId();
			this.userId = session.getUserId();
		}

		@Override
		public void store(TaggedWriter out) throws IOException
		{
			// The user and session follow the parent stream. Component writes neither tag, so they
			// appear once; the int session id is written as a double.
			super.store(out);
			out.putDouble(TAG_USER, userId);
			out.putDouble(TAG_SESSION, sessionId);
		}

		@Override
		protected void describe(StringBuilder out)
		{
			// The web values come before the component values. For example: "agent / web ws:3
			// rq:17 u:12 k:2 n:1001".
			out.append("web ws:").append(sessionId).append(" rq:").append(requestNo)
				.append(" u:").append(NumberConverter.doubleToString(userId)).append(' ');
			super.describe(out);
		}
	}
}
