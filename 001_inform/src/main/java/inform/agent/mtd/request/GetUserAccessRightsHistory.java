package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * История прав доступа пользователя: по журналу узлов (MTD_TREE_LOG) - изменения записей ACL
 * его ролей (групп учетной записи, ее самой и "всех пользователей") на узлах.
 * Узел запроса 0 - все узлы. Каждый узел с изменениями: TAG_NODE_ID, TAG_NODE_TYPE,
 * TAG_NODE_NAME, затем изменения TAG_MODIFICATION от новых к старым.
 */
public class GetUserAccessRightsHistory extends Request
{
	// запрос
	static public final int TAG_ACCOUNT_ID = 1;
	static public final int TAG_START_DATE = 2;
	static public final int TAG_END_DATE = 3;

	// ответ: номера узловых тэгов как в сведениях об узле
	static public final int TAG_NODE_ID = 1;
	static public final int TAG_NODE_TYPE = 2;
	static public final int TAG_NODE_NAME = 4;
	static public final int TAG_MODIFICATION = 5;

	// изменение (поток тэга TAG_MODIFICATION)
	static public final int TAG_MOD_OPERATION = 1;
	static public final int TAG_MOD_ROLE = 2;
	static public final int TAG_MOD_TIME = 3;
	static public final int TAG_MOD_USER_ID = 4;
	static public final int TAG_MOD_COMMENT = 5;

	// операции с записью ACL роли
	static public final int ROLE_GRANTED = 1;
	static public final int ROLE_REVOKED = 2;
	static public final int ROLE_CHANGED = 3;

	// операции журнала, после которых в нем атрибуты узла: создание, изменение атрибутов, содержимого
	private static final int OP_CREATE = 1;
	private static final int OP_ATTRIBUTES = 2;
	private static final int OP_CONTENT = 4;

	/**
	 * Узел и изменения прав ролей на нем.
	 */
	public static class UserARsHistory
	{
		public double nodeId;
		public int nodeType;
		public String nodeName;
		public final ArrayList<RoleModification> modifications = new ArrayList<RoleModification>();
	}

	/**
	 * Изменение записи ACL роли: кто (modUserId) и когда (modTime, DateTime).
	 */
	public static class RoleModification
	{
		public int operation;
		public double group;
		public double modTime;
		public double modUserId;
		public String comment;
	}

	public GetUserAccessRightsHistory( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	public void execute() throws Throwable
	{
		// The account defaults to the requesting user. Reading the history of one's own account
		// needs no READ check.
		double accountId = getUserID();
		// A time of 0 means the date was not given. The skip of the first entry below applies only
		// when a start date was given.
		Timestamp startDate = new Timestamp( 0 );
		Timestamp endDate = new Timestamp( 0 );

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_ACCOUNT_ID:
					accountId = in.getDouble();
					break;
				case TAG_START_DATE:
					startDate = new Timestamp( DateTime.toUnixTime( in.getDouble() ) );
					break;
				case TAG_END_DATE:
					endDate = new Timestamp( DateTime.toUnixTime( in.getDouble() ) );
					break;
			}

		AccountNode account = MtdEngine.getValidAccountNode( accountId );
		if( account.getId() != getUserID() )
			checkRequestAccess( account, AccessMask.READ );

		double nodeId = getNodeID();
		// Node 0 means all nodes. An id with no existing node skips the check, so the history of
		// removed nodes can still be read.
		if( nodeId != 0 )
		{
			Node node = MtdEngine.getNode( nodeId );
			if( node != null )
				checkAccess( node, AccessMask.READ );
		}

		double[] groups = account.effectiveGroups().toArray();
		// The roles are the effective groups, then the account, then ALL_USERS. For example,
		// groups {g1, g2} give roles {g1, g2, account, ALL_USERS}.
		double[] roles = Arrays.copyOf( groups, groups.length + 2 );
		roles[groups.length] = account.getId();
		roles[groups.length + 1] = Acl.ALL_USERS;

		// Only these operations are requested, because only after them does the log hold the node
		// attributes with the ACL.
		IntegerList operations = new IntegerList( 3 );
		operations.add( OP_CREATE );
		operations.add( OP_ATTRIBUTES );
		operations.add( OP_CONTENT );

		// узел 0: записи идут по узлам, в каждом от новых к старым
		ArrayList<MetadataNodeReader.NodeHistoryEntry> history = new MetadataNodeReader().getNodeHistory( ssContext, nodeId,
			startDate, endDate, false, 0, operations, new IntegerList( 0 ), new DoubleList( 0 ), false );

		ArrayList<UserARsHistory> nodes = new ArrayList<UserARsHistory>();
		UserARsHistory hist = null;
		boolean denied = false;

		for( int i = 0; i < history.size(); i++ )
		{
			idle();
			MetadataNodeReader.NodeHistoryEntry entry = history.get( i );

			// Entries of one node must be adjacent. A denied node still gets its own
			// UserARsHistory, so its entries are not merged into the previous node; it stays empty
			// and is left out of the answer.
			if( hist == null || hist.nodeId != entry.nodeId )
			{
				// существующие узлы, недоступные для чтения, пропускаем
				Node node = MtdEngine.getNode( entry.nodeId );
				// A node that no longer exists is not denied.
				denied = node != null && AccessMask.accessDenied( AccessMask.READ, security().accessMask( node ) );

				hist = new UserARsHistory();
				hist.nodeId = entry.nodeId;
				hist.nodeType = entry.nodeType;
				hist.nodeName = entry.nodeName;
				nodes.add( hist );
			}

			if( denied )
				continue;

			// Entries run newest first, so the next entry of the same node holds the state before
			// this one. For example, with [n1 at t3, n1 at t2, n2 at t5], n1 at t3 is compared
			// with n1 at t2, while n1 at t2 has no previous entry.
			MetadataNodeReader.NodeHistoryEntry previous = i + 1 < history.size() ? history.get( i + 1 ) : null;
			if( previous != null && previous.nodeId != entry.nodeId )
				previous = null;

			// первая запись периода: прежние права неизвестны, кроме создания узла и всей истории
			if( previous == null && entry.operation != OP_CREATE && startDate.getTime() > 0 )
				continue;

			// With no start date the oldest entry is compared with an empty ACL, so every role
			// entry it holds is reported as granted.
			addModifications( hist, entry, loadAcl( previous ), loadAcl( entry ), roles );
		}

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		for( UserARsHistory h : nodes )
		{
			// Nodes with no changes of the roles are left out, and so are denied nodes.
			if( h.modifications.isEmpty() )
				continue;

			out.putDouble( TAG_NODE_ID, h.nodeId );
			out.putInt32( TAG_NODE_TYPE, h.nodeType );
			out.putAnsiIf( TAG_NODE_NAME, h.nodeName );

			for( RoleModification mod : h.modifications )
			{
				// Each change is a nested tagged stream in its own buffer. The flush must come
				// before putRaw so the buffer is complete.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter( data );
				w.putInt32( TAG_MOD_OPERATION, mod.operation );
				w.putDouble( TAG_MOD_ROLE, mod.group );
				w.putDouble( TAG_MOD_TIME, mod.modTime );
				w.putDouble( TAG_MOD_USER_ID, mod.modUserId );
				w.putAnsiIf( TAG_MOD_COMMENT, mod.comment );
				w.flush();
				out.putRaw( TAG_MODIFICATION, data );
			}
		}
		result.sendResult();
	}

	/**
	 * ACL узла после операции журнала; без записи (до начала истории) или без своего ACL - пустой.
	 */
	private static Acl loadAcl( MetadataNodeReader.NodeHistoryEntry entry ) throws IOException
	{
		Acl acl = new Acl();
		if( entry != null )
			acl.load( entry.acl );
		return acl;
	}

	/**
	 * Изменения записей ACL ролей между прежним и новым ACL, сделанные операцией entry.
	 */
	private static void addModifications( UserARsHistory hist, MetadataNodeReader.NodeHistoryEntry entry, Acl before, Acl after,
		double[] roles )
	{
		for( double role : roles )
		{
			AclEntry was = before.getEntry( role );
			AclEntry now = after.getEntry( role );

			int operation;
			if( was == null && now == null )
				continue;
			else if( was == null )
				operation = ROLE_GRANTED;
			else if( now == null )
				operation = ROLE_REVOKED;
			else if( was.allowed != now.allowed || was.denied != now.denied )
				operation = ROLE_CHANGED;
			else
				continue;

			RoleModification mod = new RoleModification();
			mod.operation = operation;
			mod.group = role;
			// An entry without a date gives a time of 0.
			mod.modTime = entry.date == null ? 0 : DateTime.fromUnixTime( entry.date.getTime() );
			// кто выполнил операцию (USER_ID журнала)
			mod.modUserId = entry.user;
			mod.comment = entry.comment;
			hist.modifications.add( mod );
		}
	}
}
