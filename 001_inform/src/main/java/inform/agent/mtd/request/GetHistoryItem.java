/*
 * Sends the content stored in one history journal entry. readEntryId parses the entry id and
 * already sends the error when it is missing. Inside a read-only connector, the entry row is
 * loaded into a NodeRecord and its raw content column is read. After that, read access is checked
 * on the current node with that id, if it still exists. The content goes as the result body, and
 * the node id, type and content time go in the info block.
 */
package inform.agent.mtd.request;

import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.Node;
import inform.common.Empty;

/**
 * Содержимое узла, сохраненное в записи журнала истории (в том числе удаленного узла).
 * Ответ: содержимое, в сведениях о результате - узел, тип узла и время содержимого,
 * как у GetNodeContent.
 */
public class GetHistoryItem extends Request
{
	static public final int TAG_ENTRY_ID = 53;

	static public final int TAG_RESULT_INFO_NODE_ID = 1;
	static public final int TAG_RESULT_INFO_NODE_TYPE = 2;

	public GetHistoryItem( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		double logId = readEntryId( this );
		// A negative id means readEntryId has already sent the error, so only return here.
		if( logId < 0 )
			return;

		NodeRecord record = new NodeRecord();
		byte[] content;
		Connector.Metabase connector = new Connector.Metabase( "rq:GetHistoryItem" );
		try
		{
			connector.markAsReadonly();
			ClosableResult result = MetadataNodeReader.getHistoryEntryResultSet( ssContext, 0, logId, connector.connection() );
			if( result == null )
			{
				// After the error is sent, the return still passes through the finally block that
				// closes the connector.
				sendError( "Запись журнала истории [" + NumberConverter.doubleToString( logId ) + "] не найдена", "" );
				return;
			}
			try
			{
				ResultSet rs = result.getResultSet();
				MetadataNodeReader.loadNodeRecord( rs, record );
				// The content column is found by name rather than by a fixed index.
				content = rs.getBlobBytes( rs.findColumn( MetadataNodeReader.fieldRawContent ) );
			}
			finally
			{
				result.close();
			}
			connector.commit();
		}
		finally
		{
			connector.close();
		}

		// The check comes after the database read and uses the live node; an entry for a deleted
		// node is returned with no check.
		Node node = MtdEngine.getNode( record.getId() );
		if( node != null )
			checkAccess( node, AccessMask.READ );
		// Null content is replaced by an empty array, so sendResult gets a length of 0.
		if( content == null )
			content = Empty.byteArray;

		ByteArrayOutputStream info = new ByteArrayOutputStream();
		TaggedWriter infoWriter = new TaggedWriter( info );
		infoWriter.putDouble( TAG_RESULT_INFO_NODE_ID, record.getId() );
		infoWriter.putInt32( TAG_RESULT_INFO_NODE_TYPE, record.getType() );
		// Reuses GetNodeContent's tag number so the info block can be parsed the same way as
		// GetNodeContent's.
		infoWriter.putInt64( GetNodeContent.TAG_RESULT_INFO_LAST_CONTENT_STAMP, record.getModificationContentTime() );
		infoWriter.flush();
		sendResult( content, content.length, info.internalBuffer(), info.size() );
	}

	/**
	 * The id of the history log entry (TAG_ENTRY_ID) that the request reads; -1 when the request
	 * gives none, and the error is then sent.
	 */
	static double readEntryId( Request request ) throws Exception
	{
		// Any negative value, whether the default or one sent in the tag, leads to the error;
		// GetLogEntryAttrs relies on the same rule.
		double logId = -1;
		TaggedReader in = request.createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_ENTRY_ID:
					logId = in.getDouble();
					break;
			}
		if( logId < 0 )
			request.sendError( "Не указан id записи в журнале истории.", "" );
		return logId;
	}
}
