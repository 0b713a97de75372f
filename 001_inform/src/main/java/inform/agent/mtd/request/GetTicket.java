/*
 * Issues a single ticket key for the request node. After the read-only and read-access checks, it
 * clears stale tickets and inserts one row into the tickets table. The row holds a generated id,
 * the client IP, the operation code, node, user, session, a database-side creation time and a
 * random UUID key. Only after the commit does it answer the key under TAG_KEY. The operation code
 * is OP_START_TASK unless TAG_OP_CODE is sent.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TicketEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.ClientSession;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Выдает билет (MTD_TICKETS) на узел запроса: одноразовый ключ, по которому пользователь
 * входит в веб-интерфейс без пароля (см. TicketEngine, WasmServlet). Билет действует 5 минут.
 */
public class GetTicket extends Request
{
	static public final int TAG_OP_CODE = 1;
	static public final int TAG_KEY = 2;

	// операция билета по умолчанию - запуск задачи в веб-клиенте
	private static final int OP_START_TASK = 1;

	public GetTicket( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// This check comes first, so in read-only mode the request errors out before any content
		// is read or any row is written.
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		int opCode = OP_START_TASK;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_OP_CODE:
					opCode = in.getInt();
					break;
			}

		// The node comes from getNodeID, not getTranslatedNodeID.
		double nodeId = getNodeID();
		Node node = MtdEngine.getValidNode( nodeId );
		checkRequestAccess( node, AccessMask.READ );

		String key = UUID.randomUUID().toString();

		// The IP stays null when there is no session, no socket address or no InetAddress behind
		// it, and it is then bound as SQL NULL.
		String ip = null;
		ClientSession session = client().getSession();
		InetSocketAddress address = session == null ? null : session.socketAddress();
		if( address != null && address.getAddress() != null )
			ip = address.getAddress().getHostAddress();

		// билеты, которыми не воспользовались, убираем здесь
		TicketEngine.deleteExpireAndObsoleteTickets( 0D );

		Connector.Metabase cnt = new Connector.Metabase();
		try
		{
			DatabaseConnection connection = cnt.connection();
			// время создания - по часам базы, как его сравнивает TicketEngine
			String sql = "insert into " + MetadataNodeReader.mtdTicketsTableName + " ("
				+ MetadataNodeReader.ticketFieldID + ',' + MetadataNodeReader.ticketFieldIPAddress + ','
				+ MetadataNodeReader.ticketFieldOpCode + ',' + MetadataNodeReader.ticketFieldNodeID + ','
				+ MetadataNodeReader.ticketFieldUserID + ',' + MetadataNodeReader.ticketFieldSessionID + ','
				+ MetadataNodeReader.ticketFieldCreationTime + ',' + MetadataNodeReader.ticketFieldKey
				+ ") values (?,?,?,?,?,?," + connection.getDescriptor().getDatabaseType().caps().currentDateTime() + ",?)";

			PreparedStatement statement = connection.prepareStatement( "GetTicket", sql );
			try
			{
				// Parameter indexes run from 1 to 7 although eight columns are listed. The
				// creation time is inlined as the database's current-time expression, so the key
				// is parameter 7, not 8.
				statement.setDouble( 1, Core.generateId() );
				if( ip == null )
					statement.setNull( 2, SqlDataType.STRING );
				else
					statement.setString( 2, ip );
				statement.setInt( 3, opCode );
				statement.setDouble( 4, node.getId() );
				statement.setDouble( 5, getUserID() );
				statement.setDouble( 6, getSessionID() );
				statement.setString( 7, key );
				statement.executeUpdate( ssContext );
			}
			finally
			{
				statement.close();
			}
			// The commit comes after the statement is closed and before the answer. If the insert
			// throws, the finally block only closes the connector, and no key is sent.
			connection.commit();
		}
		finally
		{
			cnt.close();
		}

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		out.putAnsi( TAG_KEY, key );
		result.sendResult();
	}
}
