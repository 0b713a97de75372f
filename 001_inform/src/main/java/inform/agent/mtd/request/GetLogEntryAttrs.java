package inform.agent.mtd.request;

import inform.adt.NumberConverter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.Node;

/**
 * Атрибуты узла, сохраненные в записи журнала истории (в том числе удаленного узла).
 * Ответ - сведения об узле в том виде, в каком их дает узел дерева (Node.getNodeInfo).
 */
public class GetLogEntryAttrs extends Request
{
	/**
	 * The same number as GetHistoryItem.TAG_ENTRY_ID, which readEntryId reads.
	 */
	static public final int TAG_ENTRY_ID = 53;

	public GetLogEntryAttrs( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		double logId = GetHistoryItem.readEntryId( this );
		if( logId < 0 )
			return;

		RequestResult result = new RequestResult( this );
		Connector.Metabase connector = new Connector.Metabase( "rq:GetLogEntryAttrs" );
		try
		{
			connector.markAsReadonly();
			NodeRecord record = new NodeRecord();
			ClosableResult entry = MetadataNodeReader.getHistoryEntryResultSet( ssContext, 0, logId, connector.connection() );
			if( entry == null )
			{
				// Returning inside the try still lets the finally close the connector.
				sendError( "Запись журнала истории [" + NumberConverter.doubleToString( logId ) + "] не найдена", "" );
				return;
			}
			try
			{
				MetadataNodeReader.loadNodeRecord( entry.getResultSet(), record );
			}
			finally
			{
				entry.close();
			}

			Node current = MtdEngine.getNode( record.getId() );
			// Access is checked only while the node still exists; the entry of a removed node is
			// answered without a check.
			if( current != null )
				checkAccess( current, AccessMask.READ );

			// узел в том состоянии, что сохранено в записи; в дерево он не попадает
			Node node = MtdCache.createNodeInstance( record );
			// Attributes are loaded only when the entry holds some; otherwise the instance is
			// answered as created from the record.
			if( !record.isAttributesEmpty() )
				node.load( null, record.createAttributesReader() );
			// No type filter is passed, so the answer is not narrowed by node types.
			node.getNodeInfo( new Node.NodeInfoArg( connector, security(), null, result.getWriter() ) );
			connector.commit();
		}
		finally
		{
			connector.close();
		}
		result.sendResult();
	}
}
