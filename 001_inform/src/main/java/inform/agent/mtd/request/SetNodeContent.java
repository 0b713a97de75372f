/*
 * Writes new content into the node the request points to and answers with the node's new content
 * stamp. The tagged body is parsed first, so a request without content fails before any node
 * lookup or access check. The node is resolved through translation and needs write access.
 * MtdEngine.setNodeContent then gets the node id, the client's stamp, the user and the session.
 * The reply has no result data, only an info block.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;

/**
 * Запись содержимого узла (узла, на который ведет ссылка). Отвечает штампом нового содержимого в
 * сведениях о результате, как GetNodeContent.
 */
public class SetNodeContent extends Request
{
	/** Новое содержимое узла. */
	public static final int TAG_CONTENT = 2;
	/** Штамп содержимого, полученный клиентом вместе с ним; 0 или нет тега - без проверки. */
	public static final int TAG_CONTENT_STAMP = GetNodeContent.TAG_RESULT_INFO_LAST_CONTENT_STAMP;

	public SetNodeContent( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	public void execute() throws Throwable
	{
		// A read-only agent answers with an error instead of throwing, and does so before reading
		// the body.
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		byte[] content = null;
		long contentStamp = 0L;

		TaggedReader in = createRequestContentReader();

		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_CONTENT:
					// A repeated content tag replaces the earlier one, so only the last content is
					// written.
					content = in.getRaw();
					break;
				case TAG_CONTENT_STAMP:
					contentStamp = in.getLong();
					break;
			}

		// The check runs before the node lookup, so missing content is reported even for a node
		// that does not exist.
		if( content == null )
			throw new InformException( "Не задано содержимое узла" );

		BasicNode node = MtdEngine.getValidTranslatedNode( getTranslatedNodeID() );
		checkNodeAccess( node, AccessMask.WRITE, "Недостаточно прав для изменения содержимого узла" );

		// блокировки других сессий проверяет MtdEngine.setNodeContent
		MtdEngine.setNodeContent( ssContext, this, node.getId(), contentStamp, content, getUserID(), getSessionID(), security() );

		ByteArrayOutputStream info = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( info );
		// The node is looked up again by id after the write, so the stamp is read after the write
		// and not from the object fetched before it.
		out.putInt64( GetNodeContent.TAG_RESULT_INFO_LAST_CONTENT_STAMP, MtdEngine.getValidTranslatedNode( node.getId() ).getModificationContentTime() );
		out.flush();

		// The stamp travels only in the info block, under the tag GetNodeContent uses, so the same
		// client code reads both answers.
		sendResult( null, 0, info.internalBuffer(), info.size() );
	}
}
