package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Writes a replication done by the client to the replication journal (request 119) and answers
 * the id of the journal record (TAG_AUDIT_ID, as ApplyReplica does). Tags 1..12 have the numbers
 * of the replica info the agent gives with a replica. The user is that of the request unless
 * given, times are DateTime values (now by default). GetAuditReplications answers with the same
 * tags.
 */
public class RegistrateReplication extends Request
{
	public static final int TAG_CHANEL_ID = 1;
	public static final int TAG_REPLICA_ID = 2;
	public static final int TAG_SLICE_BEGIN = 3;
	public static final int TAG_SLICE_END = 4;
	public static final int TAG_USER_ID = 5;
	public static final int TAG_REPL_NODE_ID = 6;
	public static final int TAG_REPLICA_SIZE = 10;
	public static final int TAG_AUDIT_ID = 12;
	public static final int TAG_OP_CODE = 13;
	public static final int TAG_SUCCESS = 14;
	public static final int TAG_BEGIN_TIME = 15;
	public static final int TAG_END_TIME = 16;
	public static final int TAG_FILE_NAME = 17;
	public static final int TAG_NOTE = 18;
	public static final int TAG_RESULT_MESSAGE = 19;

	public RegistrateReplication( RequestHeader rq )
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

		AuditJournal.ReplicationParams params = new AuditJournal.ReplicationParams();
		params.userNodeId = getUserID();
		// Unlike the audit event request, times stay DateTime values here, both the default and
		// tags 15 and 16.
		params.timeBeginOperation = params.timeEndOperation = DateTime.currentDateTime();

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_CHANEL_ID:
					params.chanelId = in.getDouble();
					break;
				case TAG_REPLICA_ID:
					params.replicaId = in.getDouble();
					break;
				case TAG_SLICE_BEGIN:
					params.dataSliceBegin = in.getDouble();
					break;
				case TAG_SLICE_END:
					params.dataSliceEnd = in.getDouble();
					break;
				case TAG_USER_ID:
					params.userNodeId = in.getDouble();
					break;
				case TAG_REPL_NODE_ID:
					params.replNodeId = in.getDouble();
					break;
				case TAG_REPLICA_SIZE: // double, as in the replica info
					// The cast truncates toward zero, so 1024.9 gives 1024. A value beyond the
					// long range becomes Long.MAX_VALUE or Long.MIN_VALUE.
					params.replicaSize = (long) in.getDouble();
					break;
				case TAG_OP_CODE:
					params.opCode = in.getInt();
					break;
				case TAG_SUCCESS:
					params.successfullyResult = in.getBoolean();
					break;
				case TAG_BEGIN_TIME:
					params.timeBeginOperation = in.getDouble();
					break;
				case TAG_END_TIME:
					params.timeEndOperation = in.getDouble();
					break;
				case TAG_FILE_NAME:
					params.fileName = in.getString();
					break;
				case TAG_NOTE:
					params.note = in.getString();
					break;
				case TAG_RESULT_MESSAGE:
					params.resultMessage = in.getString();
					break;
			}
		}

		// Rights are checked before the journal is written, so a denied request leaves no record.
		complete( params );

		// The journal returns the id of the new record.
		double auditId = new AuditJournal( AuditJournal.Journal.REPLICATION ).registerReplication( ssContext, params );

		RequestResult result = new RequestResult( this );
		// 0 - журнал недоступен, запись не сделана
		if( auditId != 0D )
			result.getWriter().putDouble( TAG_AUDIT_ID, auditId );
		result.sendResult();
	}

	/**
	 * Checks the record before it is written: the replication node, when it is a node, needs the
	 * right to execute it.
	 */
	protected void complete( AuditJournal.ReplicationParams params ) throws InformException
	{
		// An id that names no node needs no right, and the record is written for it as sent.
		Node node = MtdEngine.getNode( params.replNodeId );
		if( node != null )
			checkNodeAccess( node, AccessMask.EXECUTE, "Недостаточно прав для регистрации репликации" );
	}
}
