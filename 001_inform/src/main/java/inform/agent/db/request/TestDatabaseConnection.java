package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;

/**
 * Tries to connect to a database. The content is a database description in the tags of the
 * content of a connection node (as edited, not yet saved); an empty content tests the saved
 * description of the connection node of the request. The answer is empty; a failure is an error
 * with the reason the server gave.
 * <p>
 * A description that names a connection configuration of the host (tag 17) would connect with
 * its password, so it is taken only as SetDBContentWithDBConf would save it without a new
 * password check: the node of the request has that configuration confirmed (tag 18) and the user
 * may change the node.
 */
public class TestDatabaseConnection extends Request
{
	private static final int TAG_CONF_NAME = 17;
	private static final int TAG_CONF_VERIFIED = 18;

	public TestDatabaseConnection(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		byte[] content = getRequestContent();
		if (content.length == 0)
		{
			DatabaseNode node = getNode(getNodeID(), DatabaseNode.class);
			checkAccess(node, AccessMask.READ);
			DatabaseConnection connection = node.getDescriptor().connect(this, "rq:TestDatabaseConnection");
			connection.close();
			sendResult();
			return;
		}

		String confName = readConfName(content, false);
		if (!Strings.isVoid(confName))
		{
			DatabaseNode node = getNode(getNodeID(), DatabaseNode.class);
			checkAccess(node, AccessMask.WRITE);
			if (!confName.equals(readConfName(MtdEngine.getNodeContent(node.getId()), true)))
				throw new InformException("Конфигурация подключения \"" + confName + "\" не подтверждена для узла")
					.detail("сохраните подключение с проверкой пароля конфигурации");
		}
		DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(new TaggedReader(content));
		DatabaseConnection connection = dd.connectPrivileged("rq:TestDatabaseConnection");
		// The description is not kept, so neither is its connection.
		connection.setDirtySqlConsole();
		connection.close();
		sendResult();
	}

	/**
	 * The configuration name of a node content; with verified, only when it is confirmed.
	 */
	private static String readConfName(byte[] content, boolean verified) throws Exception
	{
		String name = null;
		boolean confirmed = false;
		TaggedReader in = new TaggedReader(content);
		while (in.getNextTag() != 0)
			switch (in.getCurrentTag())
			{
				case TAG_CONF_NAME:
					name = in.getString();
					break;
				case TAG_CONF_VERIFIED:
					confirmed = true;
					break;
			}
		return verified && !confirmed ? null : name;
	}
}
