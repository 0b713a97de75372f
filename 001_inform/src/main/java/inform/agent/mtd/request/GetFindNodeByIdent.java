/*
 * Finds a search node by its identifier. It reads TAG_IDENT, rejects a void one and looks up the
 * trimmed value. It then resolves a link to its real node and requires that node to be a FindNode.
 * After a read check on that node, it writes the node's info through a read-only connector and
 * sends the buffer. Each failure throws InformException with a message that names the identifier.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;

/**
 * Узел поиска (FindNode) по его идентификатору: отвечает сведениями об узле поиска (тег 1 - его
 * id), как GetNodeChildrenInfo о дочернем узле. Идентификатор может быть и у ссылки на узел поиска.
 */
public class GetFindNodeByIdent extends Request
{
	/** Идентификатор узла, как тег 13 сведений об узле. */
	public static final int TAG_IDENT = 13;

	public GetFindNodeByIdent( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// Stays null when the request carries no TAG_IDENT.
		String ident = null;

		TaggedReader in = createRequestContentReader();

		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_IDENT:
					ident = in.getString();
					break;
			}

		if( Strings.isVoid( ident ) )
			throw new InformException( "Не задан идентификатор узла поиска" );

		// The lookup uses the trimmed value, while the error messages quote the identifier as
		// sent.
		Node found = MtdEngine.getNodeByIdent( ident.trim() );

		if( found == null )
			throw new InformException( "Узел поиска с идентификатором \"" + ident + "\" не найден" );

		// A link's identifier leads to its target, and access is then checked on the target, not
		// on the link.
		BasicNode node = found.getRealNode();

		if( !( node instanceof FindNode ) )
			throw new InformException( "Узел " + found.toLogString() + " с идентификатором \"" + ident + "\" не является узлом поиска" );

		checkAccess( node, AccessMask.READ );

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( result );

		Connector.Metabase connector = new Connector.Metabase( "rq:GetFindNodeByIdent" );

		try
		{
			connector.markAsReadonly();
			// A null type filter is passed, unlike GetNodeInfo, which may pass one from the
			// request.
			node.getNodeInfo( new Node.NodeInfoArg( connector, security(), null, out ) );
		}
		finally
		{
			connector.close();
		}

		out.flush();
		sendResult( result.internalBuffer(), result.size() );
	}
}
