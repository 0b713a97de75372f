package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the audit journal of node events (request 132), newest first: the events of the request
 * node (of all nodes when 0), optionally only of a user and of a code, started within a period
 * (DateTime), at most TAG_MAX_COUNT. Each event is answered as TAG_EVENT_ID followed by its
 * values, with the tags of RegistrateAuditEvent.
 */
public class GetAuditInfo extends Request
{
	public static final int TAG_USER_ID = 5;
	public static final int TAG_LOGIN_ID = 6;
	public static final int TAG_EVENT_ID = 7;
	public static final int TAG_PERIOD_BEGIN = 20;
	public static final int TAG_PERIOD_END = 21;
	public static final int TAG_MAX_COUNT = 22;

	public GetAuditInfo( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// The request node is used unless TAG_NODE_ID is given in the content.
		double nodeId = getNodeID();
		double userId = 0D;
		int code = 0;
		JournalQuery query = new JournalQuery();

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case RegistrateAuditEvent.TAG_NODE_ID:
					nodeId = in.getDouble();
					break;
				case RegistrateAuditEvent.TAG_CODE:
					code = in.getInt();
					break;
				case TAG_USER_ID:
					userId = in.getDouble();
					break;
				// The other tags go to the query, which takes only the period and the count.
				default:
					query.read( in );
			}
		}

		// Access is checked before any read of the journal.
		checkJournalAccess( this, nodeId );

		// A value of 0 adds no condition. With all three at 0, the events of every node, user and
		// code are read.
		query.add( "NODE_ID=?", nodeId );
		query.add( "USER_ID=?", userId );
		query.add( "CODE=?", code );
		// The order of the columns gives the indexes 1 to 7 read below.
		query.run( this, AuditJournal.Journal.EVENTS, "ID,NODE_ID,CODE,USER_ID,LOGIN_ID,START_TIME,STOP_TIME", "START_TIME", ( out, rs ) -> {
			out.putDouble( TAG_EVENT_ID, rs.getDouble( 1 ) );
			out.putDouble( RegistrateAuditEvent.TAG_NODE_ID, rs.getDouble( 2 ) );
			out.putInt32( RegistrateAuditEvent.TAG_CODE, rs.getInt( 3 ) );
			out.putDouble( TAG_USER_ID, rs.getDouble( 4 ) );
			out.putDouble( TAG_LOGIN_ID, rs.getDouble( 5 ) );
			out.putDouble( RegistrateAuditEvent.TAG_START_TIME, rs.getDouble( 6 ) );
			out.putDouble( RegistrateAuditEvent.TAG_STOP_TIME, rs.getDouble( 7 ) );
		} );
	}

	/**
	 * Records of a node are read with the right to read the node; records of all nodes, or of a
	 * node that is gone, only by an administrator.
	 */
	static void checkJournalAccess( Request request, double nodeId ) throws InformException
	{
		// A node id of 0 and a node that is gone both end in the administrator check.
		Node node = nodeId == 0D ? null : MtdEngine.getNode( nodeId );
		if( node != null )
			request.checkNodeAccess( node, AccessMask.READ, "Недостаточно прав для просмотра журнала аудита" );
		else if( request.security().role() != UserRole.ADMIN )
			throw new InformException( "Просмотр журнала аудита доступен только администратору" );
	}

	/**
	 * Writes the values of a journal record read.
	 */
	interface RecordWriter
	{
		void write( TaggedWriter out, ResultSet rs ) throws Throwable;
	}

	/**
	 * A read of an audit journal, newest first: its conditions, and the period (TAG_PERIOD_BEGIN,
	 * TAG_PERIOD_END) and the count (TAG_MAX_COUNT, all when 0) read from the request.
	 */
	static class JournalQuery
	{
		/**
		 * Conditions are kept with ? placeholders, and values holds their values in the same
		 * order.
		 */
		private final StringBuilder where = new StringBuilder();
		private final ArrayList<Double> values = new ArrayList<Double>();
		private double periodBegin = 0D;
		private double periodEnd = 0D;
		/**
		 * A count of 0 or less reads every record.
		 */
		private int maxCount = 0;

		/**
		 * Reads the current tag of the request when it is the period or the count.
		 */
		void read( TaggedReader in ) throws IOException, TaggedReaderException
		{
			switch( in.getCurrentTag() )
			{
				case TAG_PERIOD_BEGIN:
					periodBegin = in.getDouble();
					break;
				case TAG_PERIOD_END:
					periodEnd = in.getDouble();
					break;
				case TAG_MAX_COUNT:
					maxCount = in.getInt();
					break;
			}
		}

		/**
		 * Adds the condition (with a ? for the value) when the value is given (not 0).
		 */
		void add( String condition, double value )
		{
			// Because 0 means not given, a value of 0 itself can never be filtered on.
			if( value != 0D )
			{
				where.append( " and " ).append( condition );
				values.add( value );
			}
		}

		/**
		 * Reads the columns of the journal's records begun within the period (by the time column),
		 * newest first, writes each with the writer and sends the result; nothing is sent when the
		 * journal's table is not there.
		 */
		void run( Request request, AuditJournal.Journal journal, String columns, String timeColumn, RecordWriter writer ) throws Throwable
		{
			// таблица журнала создаётся при первом обращении; если её нет и создать нельзя - читать нечего
			if( !Ini.ReadonlyMode && !new AuditJournal( journal ).isEnabled() )
				return;

			// The period goes after the caller's conditions, so values still follow the order of
			// the placeholders. For node 5 and only a begin time, the condition is "1=1 and
			// NODE_ID=? and START_TIME>=?" with the values [5, begin].
			add( timeColumn + ">=?", periodBegin );
			add( timeColumn + "<=?", periodEnd );
			// "1=1" lets every condition start with " and ". Only values are bound; the column and
			// table names are put into the text.
			String sql = "select " + columns + " from " + journal.tableName + " where 1=1" + where + " order by " + timeColumn + " desc";
			// The request's class name names both the statement and the connection.
			String name = request.getClass().getSimpleName();

			RequestResult result = new RequestResult( request );
			TaggedWriter out = result.getWriter();

			Connector.Metabase connector = new Connector.Metabase( "rq:" + name );
			connector.markAsReadonly();
			try
			{
				PreparedStatement statement = connector.connection().prepareStatement( name, sql );
				try
				{
					for( int i = 0; i < values.size(); i++ )
						statement.setDouble( i + 1, values.get( i ) );
					ResultSet rs = statement.executeQuery( request.getSSContext() );
					try
					{
						int count = 0;
						// The count is tested only after next(). With maxCount 2, records 1 and 2
						// are written, and the third test finds 2 < 2 false and stops.
						while( rs.next() && ( maxCount <= 0 || count++ < maxCount ) )
						{
							// idle runs for each record, so a long read keeps the request alive.
							request.idle();
							writer.write( out, rs );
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
			}
			finally
			{
				connector.close();
			}

			// The answer is sent only after the connection is closed; if the query throws, nothing
			// is sent.
			result.sendResult();
		}
	}
}
