package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * History of a record from the data change log (request 120): the changes of the record logged
 * by TableDataAudit, oldest first. The table is the request node unless given. Each change is
 * answered as TAG_CHANGE_ID followed by its values; ids that are not set are left out. Nothing is
 * answered when the database of the table keeps no change log.
 */
public class GetRecordHistory extends Request
{
	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_CHANGE_ID = 2;
	public static final int TAG_TABLE_ID = 5;
	public static final int TAG_TIME = 6;
	public static final int TAG_USER_ID = 7;
	public static final int TAG_EFFECTIVE_USER_ID = 8;
	public static final int TAG_SESSION_ID = 9;
	public static final int TAG_REPLICA_ID = 20;
	public static final int TAG_MODIFICATION = 21;
	public static final int TAG_REPL_NODE_ID = 26;
	public static final int TAG_OWNER_ID = 41;

	public GetRecordHistory( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	public void execute() throws Throwable
	{
		// The table defaults to the request node and the record to 0 unless the request gives
		// them.
		double tableId = getNodeID();
		double recordId = 0D;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_TABLE_ID:
					tableId = in.getDouble();
					break;
				case TAG_RECORD_ID:
					recordId = in.getDouble();
					break;
			}
		}

		DatabaseDescriptor dd = getHistoryTable( this, tableId ).getDatabaseDescriptor();
		if( !dd.isAuditEnabled() )
			return;

		StringBuilder sql = new StringBuilder( "select L.ID,L.MODIFICATION,L.MOD_TIME,T.USER_ID,T.EFFECTIVE_USER_ID,T.SESSION_ID," );
		sql.append( "T.OWNER_ID,T.REPL_NODE_ID,T.REPLICA_ID from " );
		dd.appendAuditTableRawName( TableDataAudit.CHANGELOG_TABLE, sql );
		sql.append( " L join " );
		dd.appendAuditTableRawName( TableDataAudit.TRANS_CHANGELOG_TABLE, sql );
		// Rows are sorted by change time, then by transaction end, so changes with the same time
		// keep the order of their transactions.
		sql.append( " T on T.ID=L.TRANS_ID where L.TABLE_ID=? and L.RECORD_ID=? order by L.MOD_TIME,T.TRANS_END" );

		// The parameter list must follow the order of the placeholders: table id, then record id.
		// Both are Double, so both are bound with setDouble.
		readLog( this, dd, sql.toString(), Arrays.<Object>asList( tableId, recordId ), ( out, rs ) -> {
			// Column numbers follow the select list. A user, session, owner, replication node or
			// replica that reads as 0 is left out.
			out.putDouble( TAG_CHANGE_ID, rs.getDouble( 1 ) );
			out.putInt32( TAG_MODIFICATION, rs.getInt( 2 ) );
			out.putDouble( TAG_TIME, rs.getDateTime( 3 ) );
			putId( out, TAG_USER_ID, rs.getDouble( 4 ) );
			putId( out, TAG_EFFECTIVE_USER_ID, rs.getDouble( 5 ) );
			putId( out, TAG_SESSION_ID, rs.getDouble( 6 ) );
			putId( out, TAG_OWNER_ID, rs.getDouble( 7 ) );
			putId( out, TAG_REPL_NODE_ID, rs.getDouble( 8 ) );
			putId( out, TAG_REPLICA_ID, rs.getDouble( 9 ) );
		} );
	}

	/**
	 * Reads the data change log of the database (read-only) with the SQL, whose parameters are the
	 * values (Integer or Double), writes each row with the writer and sends the result.
	 */
	static void readLog( Request request, DatabaseDescriptor dd, String sql, List<Object> values, GetAuditInfo.RecordWriter writer ) throws Throwable
	{
		String name = request.getClass().getSimpleName();
		RequestResult result = new RequestResult( request );
		TaggedWriter out = result.getWriter();

		// The connection is named after the request class, for example "rq:GetRecordHistory".
		DatabaseConnection connection = dd.connect( request, "rq:" + name );
		connection.markAsReadonly();
		try
		{
			PreparedStatement statement = connection.prepareStatement( name, sql );
			try
			{
				// Placeholders are numbered from 1. Any value that is not an Integer is cast to
				// Double, so a value of another type fails with ClassCastException.
				for( int i = 0; i < values.size(); i++ )
				{
					Object value = values.get( i );
					if( value instanceof Integer )
						statement.setInt( i + 1, (Integer) value );
					else
						statement.setDouble( i + 1, (Double) value );
				}
				ResultSet rs = statement.executeQuery( request.getSSContext() );
				try
				{
					while( rs.next() )
					{
						request.idle();
						writer.write( out, rs );
					}
				}
				finally
				{
					// Result set, statement and connection are closed in reverse order even when a
					// row fails. The result is sent only after all three are closed, so a failure
					// propagates and nothing is sent.
					rs.close();
				}
			}
			finally
			{
				statement.close();
			}
		}
		finally
		{
			connection.close();
		}

		result.sendResult();
	}

	/**
	 * The table of a history request: its data must be readable, and a user who is not an
	 * administrator needs the right to view the data history.
	 */
	static TableDescriptor getHistoryTable( Request request, double tableId ) throws InformException
	{
		TableNode node = request.getNode( tableId, TableNode.class );
		request.checkNodeAccess( node, AccessMask.READ_DATA, "Недостаточно прав для чтения данных таблицы" );
		Security security = request.security();
		// Every user needs READ_DATA on the table. Only non-administrators also need the right to
		// view data history.
		if( security.role() != UserRole.ADMIN && !security.getUserInterface().canViewDataHistory )
		{
			double userId = request.getUserID();
			throw new InformException( "Пользователю " + MtdEngine.tryGetUserName( userId ) + " ["
				+ NumberConverter.doubleToString( userId ) + "] запрещено просматривать историю данных" );
		}
		return node.getDescriptor();
	}

	/** An id that is set (a null column reads as 0). */
	static void putId( TaggedWriter out, int tag, double id ) throws IOException
	{
		if( id != 0D )
			out.putDouble( tag, id );
	}
}
