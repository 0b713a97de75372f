/*
 * Stores one content blob per user, node and configuration type. It tries an update first and
 * inserts a row with a new generated id when no row matched. Both run on one connection committed
 * at the end. A node id with no node is still stored, since access is checked only for an existing
 * node.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.common.Empty;

/**
 * Запись настроек пользователя для узла (MTD_CONF), тэги как у GetConfiguration:
 * вид настроек и содержимое (нет тэга - пустое).
 */
public class SetConfiguration extends Request
{
	public SetConfiguration( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		// A missing type tag stores type 0. A missing content tag stores an empty array.
		int confType = 0;
		byte[] content = Empty.byteArray;
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case GetConfiguration.TAG_CONF_TYPE:
					confType = in.getInt();
					break;
				case GetConfiguration.TAG_CONF_CONTENT:
					content = in.getRaw();
					break;
			}

		double nodeId = getNodeID();
		Node node = MtdEngine.getNode( nodeId );
		// READ access is enough to save the user's own settings for a node.
		if( node != null )
			checkAccess( node, AccessMask.READ );
		double userId = getUserID();

		Connector.Metabase connector = new Connector.Metabase( "rq:SetConfiguration" );
		try
		{
			DatabaseConnection connection = connector.connection();
			int updated;
			PreparedStatement statement = connection.prepareStatement( "SetConfiguration update",
				"update " + MetadataNodeReader.mtdConfTableName + " set " + MetadataNodeReader.confFieldContent + "=? where " +
				MetadataNodeReader.confFieldUserId + "=? and " + MetadataNodeReader.confFieldNodeId + "=? and " +
				MetadataNodeReader.confFieldType + "=?" );
			try
			{
				// Bind order follows the placeholders: content, user, node, type.
				statement.setBlob( 1, content );
				statement.setDouble( 2, userId );
				statement.setDouble( 3, nodeId );
				statement.setInt( 4, confType );
				updated = statement.executeUpdate( ssContext );
			}
			finally
			{
				statement.close();
			}
			// For example, the first save of type 2 for a node updates 0 rows and inserts. Later
			// saves update that row.
			if( updated == 0 )
			{
				statement = connection.prepareStatement( "SetConfiguration insert",
					"insert into " + MetadataNodeReader.mtdConfTableName + " (" + MetadataNodeReader.confFieldId + ',' +
					MetadataNodeReader.confFieldUserId + ',' + MetadataNodeReader.confFieldNodeId + ',' +
					MetadataNodeReader.confFieldType + ',' + MetadataNodeReader.confFieldContent + ") values (?,?,?,?,?)" );
				try
				{
					// The id column gets a fresh id from Core.generateId for each inserted row.
					statement.setDouble( 1, Core.generateId() );
					statement.setDouble( 2, userId );
					statement.setDouble( 3, nodeId );
					statement.setInt( 4, confType );
					statement.setBlob( 5, content );
					statement.executeUpdate( ssContext );
				}
				finally
				{
					statement.close();
				}
			}
			// One commit covers the update and the insert. An exception before it leaves both
			// uncommitted while the finally block closes the connector.
			connection.commit();
		}
		finally
		{
			connector.close();
		}
	}
}
