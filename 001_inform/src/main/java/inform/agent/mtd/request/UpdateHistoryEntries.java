/*
 * Changes the comments of node history log entries in the metabase. The body is parsed into two
 * parallel lists first. Then each entry is checked and updated in order on one connection, and a
 * single commit follows the loop. Any refused or missing entry throws before that commit is
 * reached.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.util.ArrayList;

/**
 * Изменение комментариев записей журнала истории узлов. Содержимое запроса - пары
 * TAG_ENTRY_ID (id записи) и TAG_COMMENT (новый комментарий, пустой - убрать).
 * Менять запись может ее автор либо пользователь с правом изменения узла.
 */
public class UpdateHistoryEntries extends Request
{
	static public final int TAG_ENTRY_ID = GetNodeHistory.TAG_ENTRY_ID;
	static public final int TAG_COMMENT = GetNodeHistory.TAG_COMMENT;

	public UpdateHistoryEntries( RequestHeader rq )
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

		// ids and comments always have the same length: each entry id adds a null slot, which a
		// following comment tag fills.
		ArrayList<Double> ids = new ArrayList<Double>();
		ArrayList<String> comments = new ArrayList<String>();
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_ENTRY_ID:
					ids.add( in.getDouble() );
					// An entry id with no comment tag after it keeps null here.
					comments.add( null );
					break;
				case TAG_COMMENT:
					// A comment before any entry id has nothing to belong to and fails the whole
					// request.
					if( ids.isEmpty() )
						throw new InformException( "Не указан id записи в журнале истории." );
					// A comment belongs to the last entry id read before it, and a second comment
					// for the same id replaces the first. Example: tags id 5, id 7, comment "x"
					// give ids [5, 7] and comments [null, "x"].
					comments.set( ids.size() - 1, in.getString() );
					break;
			}

		// The select returns the node id and the author of an entry; both strings are prepared
		// again for every entry.
		String selectSql = "select " + MetadataNodeReader.fieldNodeId + ',' + MetadataNodeReader.fieldUserId +
			" from " + MetadataNodeReader.mtdTreeLogTableName + " where " + MetadataNodeReader.fieldId + "=?";
		String updateSql = "update " + MetadataNodeReader.mtdTreeLogTableName + " set ENTRY_COMMENT=? where " +
			MetadataNodeReader.fieldId + "=?";

		Connector.Metabase connector = new Connector.Metabase( "rq:UpdateHistoryEntries" );
		try
		{
			DatabaseConnection connection = connector.connection();
			for( int i = 0; i < ids.size(); i++ )
			{
				double logId = ids.get( i );
				// The check comes before each update, so an entry is never changed before its
				// access is confirmed.
				checkEntryAccess( connection, selectSql, logId );
				PreparedStatement statement = connection.prepareStatement( "UpdateHistoryEntries update", updateSql );
				try
				{
					String comment = comments.get( i );
					// A void comment is stored as SQL NULL rather than as text.
					if( Strings.isVoid( comment ) )
						statement.setNull( 1, SqlDataType.STRING );
					else
						statement.setString( 1, comment );
					statement.setDouble( 2, logId );
					statement.executeUpdate( ssContext );
				}
				finally
				{
					statement.close();
				}
				idle();
			}
			// One commit covers every entry, and it runs only after all of them have passed the
			// check and been updated.
			connection.commit();
		}
		finally
		{
			connector.close();
		}
	}

	/**
	 * Reads the entry's node id and author by entry id. The author may always edit. Anyone else
	 * needs write access to the node. A missing entry or a node not found in the cache is refused
	 * with an exception.
	 */
	private void checkEntryAccess( DatabaseConnection connection, String selectSql, double logId ) throws Exception
	{
		double nodeId;
		double userId;
		PreparedStatement statement = connection.prepareStatement( "UpdateHistoryEntries select", selectSql );
		try
		{
			statement.setDouble( 1, logId );
			ResultSet rs = statement.executeQuery( ssContext );
			try
			{
				if( !rs.next() )
					throw new InformException( "Запись журнала истории [" + NumberConverter.doubleToString( logId ) + "] не найдена" );
				nodeId = rs.getAsDouble( 1 );
				userId = rs.getAsDouble( 2 );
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
		// Column 2 of the select is the author, compared with the request's user id.
		if( userId == getUserID() )
			return;
		Node node = MtdEngine.getNode( nodeId );
		if( node == null || AccessMask.accessDenied( AccessMask.WRITE, security().accessMask( node ) ) )
			throw new InformException( "Недостаточно прав для изменения записи журнала истории" )
				.detail( "запись [" + NumberConverter.doubleToString( logId ) + ']' );
	}
}
