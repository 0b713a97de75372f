package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;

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
		double nodeId = getNodeID();
		double userId = 0D;
		int code = 0;
		double periodBegin = 0D;
		double periodEnd = 0D;
		int maxCount = 0;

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

		checkJournalAccess( this, nodeId );

		AuditJournal.Journal journal = AuditJournal.Journal.EVENTS;
		// таблица журнала создаётся при первом обращении; если её нет и создать нельзя - читать нечего
		if( !Ini.ReadonlyMode && !new AuditJournal( journal ).isEnabled() )
			return;

		StringBuilder sql = new StringBuilder( "select ID,NODE_ID,CODE,USER_ID,LOGIN_ID,START_TIME,STOP_TIME from " );
		sql.append( journal.tableName ).append( " where 1=1" );
		ArrayList<Double> values = new ArrayList<Double>();
		if( nodeId != 0D )
		{
			sql.append( " and NODE_ID=?" );
			values.add( nodeId );
		}
		if( userId != 0D )
		{
			sql.append( " and USER_ID=?" );
			values.add( userId );
		}
		if( code != 0 )
		{
			sql.append( " and CODE=?" );
			values.add( (double) code );
		}
		if( periodBegin != 0D )
		{
			sql.append( " and START_TIME>=?" );
			values.add( periodBegin );
		}
		if( periodEnd != 0D )
		{
			sql.append( " and START_TIME<=?" );
			values.add( periodEnd );
		}
		sql.append( " order by START_TIME desc" );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		Connector.Metabase connector = new Connector.Metabase( "rq:GetAuditInfo" );
		connector.markAsReadonly();
		try
		{
			PreparedStatement statement = connector.connection().prepareStatement( "GetAuditInfo", sql.toString() );
			try
			{
				for( int i = 0; i < values.size(); i++ )
					statement.setDouble( i + 1, values.get( i ) );
				ResultSet rs = statement.executeQuery( ssContext );
				try
				{
					int count = 0;
					while( rs.next() && ( maxCount <= 0 || count++ < maxCount ) )
					{
						idle();
						out.putDouble( TAG_EVENT_ID, rs.getDouble( 1 ) );
						out.putDouble( RegistrateAuditEvent.TAG_NODE_ID, rs.getDouble( 2 ) );
						out.putInt32( RegistrateAuditEvent.TAG_CODE, rs.getInt( 3 ) );
						out.putDouble( TAG_USER_ID, rs.getDouble( 4 ) );
						out.putDouble( TAG_LOGIN_ID, rs.getDouble( 5 ) );
						out.putDouble( RegistrateAuditEvent.TAG_START_TIME, rs.getDouble( 6 ) );
						out.putDouble( RegistrateAuditEvent.TAG_STOP_TIME, rs.getDouble( 7 ) );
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

		result.sendResult();
	}

	/**
	 * Records of a node are read with the right to read the node; records of all nodes, or of a
	 * node that is gone, only by an administrator.
	 */
	static void checkJournalAccess( Request request, double nodeId ) throws InformException
	{
		Node node = nodeId == 0D ? null : MtdEngine.getNode( nodeId );
		if( node != null )
			request.checkNodeAccess( node, Integer.MIN_VALUE, "Недостаточно прав для просмотра журнала аудита" );
		else if( request.security().role() != UserRole.ADMIN )
			throw new InformException( "Просмотр журнала аудита доступен только администратору" );
	}
}
