/*
 * Answers a request to read the replication journal. It parses the request tags into a replication
 * node id, a channel id and, for all other tags, a shared GetAuditInfo.JournalQuery, then checks
 * journal access for the node id as finally parsed. Only after parsing does it add both ids as
 * conditions and run the query. Each returned row is written as one tagged record whose tag
 * numbers come from RegistrateReplication.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

import java.io.IOException;

/**
 * Reads the replication journal (request 551), newest first: the records of the replication node
 * of the request (of all nodes when 0), optionally only of a channel, begun within a period
 * (DateTime), at most TAG_MAX_COUNT. Each record is answered as TAG_AUDIT_ID followed by its
 * values, with the tags of RegistrateReplication.
 */
public class GetAuditReplications extends Request
{
	public static final int TAG_PERIOD_BEGIN = 20;
	public static final int TAG_PERIOD_END = 21;
	public static final int TAG_MAX_COUNT = 22;

	public GetAuditReplications( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// Defaults to the request's node and is replaced only when TAG_REPL_NODE_ID is present.
		double replNodeId = getNodeID();
		// Stays 0 unless the request carries TAG_CHANEL_ID.
		double chanelId = 0D;
		GetAuditInfo.JournalQuery query = new GetAuditInfo.JournalQuery();

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case RegistrateReplication.TAG_REPL_NODE_ID:
					replNodeId = in.getDouble();
					break;
				case RegistrateReplication.TAG_CHANEL_ID:
					chanelId = in.getDouble();
					break;
				// Every tag other than the two ids goes to query.read, so the period and count
				// tags declared above are not parsed in this class.
				default:
					query.read( in );
			}
		}

		// Runs after parsing, so a request that names another replication node is checked against
		// that node, not the request's own.
		GetAuditInfo.checkJournalAccess( this, replNodeId );

		query.add( "REPL_NODE_ID=?", replNodeId );
		query.add( "CHANEL_ID=?", chanelId );
		// The order here fixes the 1-based indexes used in the lambda below: FILE_NAME is 13, so
		// adding or moving a column shifts every later rs.getXxx(n).
		String columns = "ID,OP_CODE,SUCCESS,USER_ID,REPL_NODE_ID,CHANEL_ID,REPLICA_ID,BEGIN_TIME,END_TIME,"
				+ "SLICE_BEGIN,SLICE_END,REPLICA_SIZE,FILE_NAME,NOTE,RESULT_MESSAGE";
		query.run( this, AuditJournal.Journal.REPLICATION, columns, "BEGIN_TIME", ( out, rs ) -> {
			out.putDouble( RegistrateReplication.TAG_AUDIT_ID, rs.getDouble( 1 ) );
			out.putInt32( RegistrateReplication.TAG_OP_CODE, rs.getInt( 2 ) );
			// SUCCESS is stored as an integer; any non-zero value becomes true.
			out.putBool( RegistrateReplication.TAG_SUCCESS, rs.getInt( 3 ) != 0 );
			out.putDouble( RegistrateReplication.TAG_USER_ID, rs.getDouble( 4 ) );
			out.putDouble( RegistrateReplication.TAG_REPL_NODE_ID, rs.getDouble( 5 ) );
			out.putDouble( RegistrateReplication.TAG_CHANEL_ID, rs.getDouble( 6 ) );
			out.putDouble( RegistrateReplication.TAG_REPLICA_ID, rs.getDouble( 7 ) );
			out.putDouble( RegistrateReplication.TAG_BEGIN_TIME, rs.getDouble( 8 ) );
			out.putDouble( RegistrateReplication.TAG_END_TIME, rs.getDouble( 9 ) );
			out.putDouble( RegistrateReplication.TAG_SLICE_BEGIN, rs.getDouble( 10 ) );
			out.putDouble( RegistrateReplication.TAG_SLICE_END, rs.getDouble( 11 ) );
			out.putDouble( RegistrateReplication.TAG_REPLICA_SIZE, rs.getDouble( 12 ) );
			putText( out, RegistrateReplication.TAG_FILE_NAME, rs.getString( 13 ) );
			putText( out, RegistrateReplication.TAG_NOTE, rs.getString( 14 ) );
			putText( out, RegistrateReplication.TAG_RESULT_MESSAGE, rs.getString( 15 ) );
		} );
	}

	/**
	 * Writes the tag only for a non-null, non-empty text, so a client must read a missing
	 * FILE_NAME, NOTE or RESULT_MESSAGE tag as empty.
	 */
	private static void putText( TaggedWriter out, int tag, String text ) throws IOException
	{
		if( text != null && !text.isEmpty() )
			out.putString( tag, text );
	}
}
