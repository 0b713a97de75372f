/*
 * Reads one stored configuration blob keyed by the requesting user, the request's node and a
 * configuration type. Read access is checked only when the node exists in the tree. A read-only
 * metabase query then selects the content, and the result is sent after the connector has been
 * closed.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Настройки пользователя, хранимые для узла (MTD_CONF): по пользователю запроса, узлу запроса
 * и виду настроек. Ответ - TAG_CONF_CONTENT с содержимым, без тэга если настроек нет.
 * Записывает их SetConfiguration.
 */
public class GetConfiguration extends Request
{
	static public final int TAG_CONF_TYPE = 1;
	static public final int TAG_CONF_CONTENT = 2;

	public GetConfiguration( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// Type 0 is used when the request has no TAG_CONF_TYPE; all other tags are ignored.
		int confType = 0;
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_CONF_TYPE:
					confType = in.getInt();
					break;
			}

		double nodeId = getNodeID();
		Node node = MtdEngine.getNode( nodeId );
		// When the node id is not in the tree, no access check is made and the stored
		// configuration is still returned.
		if( node != null )
			checkAccess( node, AccessMask.READ );

		RequestResult result = new RequestResult( this );
		Connector.Metabase connector = new Connector.Metabase( "rq:GetConfiguration" );
		try
		{
			connector.markAsReadonly();
			PreparedStatement statement = connector.connection().prepareStatement( "GetConfiguration",
				"select " + MetadataNodeReader.confFieldContent + " from " + MetadataNodeReader.mtdConfTableName +
				" where " + MetadataNodeReader.confFieldUserId + "=? and " + MetadataNodeReader.confFieldNodeId + "=? and " +
				MetadataNodeReader.confFieldType + "=?" );
			try
			{
				statement.setDouble( 1, getUserID() );
				statement.setDouble( 2, nodeId );
				statement.setInt( 3, confType );
				ResultSet rs = statement.executeQuery( ssContext );
				try
				{
					// Only the first matching row is used; further rows with the same user, node
					// and type are ignored.
					if( rs.next() )
					{
						byte[] content = rs.getBlobBytes( 1 );
						// A null blob gives the same empty answer as no row.
						if( content != null )
							result.getWriter().putRaw( TAG_CONF_CONTENT, content );
					}
				}
				finally
				{
					rs.close();
				}
			}
			finally
			{
				statement.close();
			}
			connector.commit();
		}
		finally
		{
			connector.close();
		}
		// Sent outside the try, so the statement, result set and connector are all closed first.
		result.sendResult();
	}
}
