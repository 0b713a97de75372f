/*
 * Answers a history query for one node or for all nodes. It parses the filter tags. With no node,
 * it requires at least one real filter; with a node that still exists, it checks read access.
 * MetadataNodeReader.getNodeHistory then fetches the entries, and each one is written as a tagged
 * record. In the all-nodes case, entries for existing nodes the requester may not read are dropped
 * after fetching, so the answer can hold fewer records than the reader returned.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * История изменений узла (MTD_TREE_LOG); узел запроса 0 - история всех узлов.
 * Записи идут от новых к старым, каждая начинается с TAG_ENTRY_ID.
 */
public class GetNodeHistory extends Request
{
	// запрос
	static public final int TAG_START_DATE = 1;
	static public final int TAG_END_DATE = 2;
	static public final int TAG_ATTR_CHANGES = 3;
	static public final int TAG_MAX_COUNT = 4;
	static public final int TAG_OPERATIONS = 5;
	static public final int TAG_NODE_TYPES = 6;
	static public final int TAG_USERS = 7;
	static public final int TAG_USERS_VIEW = 8;

	// ответ: номера узловых тэгов как в сведениях об узле
	static public final int TAG_ENTRY_ID = 53;
	/**
	 * Response tags 1 to 8 share numbers with the request tags, but the two sets are read on
	 * opposite sides and never mix.
	 */
	static public final int TAG_NODE_ID = 1;
	static public final int TAG_NODE_TYPE = 2;
	static public final int TAG_PARENT_ID = 3;
	static public final int TAG_NODE_NAME = 4;
	static public final int TAG_OP_TIME = 5;
	static public final int TAG_USER_ID = 6;
	static public final int TAG_OPERATION = 7;
	static public final int TAG_COMMENT = 8;
	static public final int TAG_REPL_ID = 9;
	static public final int TAG_CONTENT_SIZE = 10;
	static public final int TAG_ACL = 11;
	static public final int TAG_MOD_CONTENT_TIME = 47;
	static public final int TAG_MOD_USER_ID = 54;

	public GetNodeHistory( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// Epoch 0 stands for an unset bound; the check below treats getTime() <= 0 as no date
		// given.
		Timestamp startDate = new Timestamp( 0 );
		Timestamp endDate = new Timestamp( 0 );
		boolean includeAttrChange = false;
		boolean inUsersView = false;
		// Stays 0 without TAG_MAX_COUNT and is passed to the reader as is.
		int numRec = 0;
		IntegerList operations = new IntegerList( 0 );
		IntegerList nodeTypes = new IntegerList( 0 );
		DoubleList users = new DoubleList( 0 );

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_START_DATE:
					// The request sends a DateTime double, which is converted to Unix milliseconds
					// for Timestamp.
					startDate = new Timestamp( DateTime.toUnixTime( in.getDouble() ) );
					break;
				case TAG_END_DATE:
					endDate = new Timestamp( DateTime.toUnixTime( in.getDouble() ) );
					break;
				// A flag tag: its presence alone sets it, and its value is not read.
				case TAG_ATTR_CHANGES:
					includeAttrChange = true;
					break;
				case TAG_MAX_COUNT:
					numRec = in.getInt();
					break;
				case TAG_OPERATIONS:
					// The raw payload is decoded as little-endian ints; a repeated tag appends to
					// the list rather than replacing it.
					for( int op : LittleEndian.toIntArray( in.getRaw() ) )
						operations.add( op );
					break;
				case TAG_NODE_TYPES:
					for( int type : LittleEndian.toIntArray( in.getRaw() ) )
						nodeTypes.add( type );
					break;
				case TAG_USERS:
					// The user ids arrive packed as little-endian doubles.
					for( double user : LittleEndian.toDoubleArray( in.getRaw() ) )
						users.add( user );
					break;
				case TAG_USERS_VIEW:
					inUsersView = true;
					break;
			}

		double nodeId = getNodeID();
		if( nodeId == 0 )
		{
			// без узла нужно хотя бы одно условие отбора
			if( startDate.getTime() <= 0 && endDate.getTime() <= 0 && operations.empty() && nodeTypes.empty() && users.size() == 0 )
			{
				// Reached when no date, operation, node type or user was given; the attribute,
				// count and users-view tags alone do not count as filters.
				sendError( "Не задан узел либо условия отбора записей истории", "" );
				return;
			}
		}
		else
		{
			// историю удаленного узла можно смотреть, существующего - только с правом чтения
			Node node = MtdEngine.getNode( nodeId );
			// Only an existing node is checked, so the history of a deleted node id can be read
			// without a check.
			if( node != null )
				checkAccess( node, AccessMask.READ );
		}

		ArrayList<MetadataNodeReader.NodeHistoryEntry> history = new MetadataNodeReader().getNodeHistory( ssContext, nodeId,
			startDate, endDate, includeAttrChange, numRec, operations, nodeTypes, users, inUsersView );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		for( MetadataNodeReader.NodeHistoryEntry entry : history )
		{
			if( nodeId == 0 )
			{
				// в общей истории пропускаем существующие узлы, недоступные для чтения
				Node node = MtdEngine.getNode( entry.nodeId );
				// Only existing nodes are filtered; entries for deleted nodes stay in the
				// all-nodes answer.
				if( node != null && AccessMask.accessDenied( AccessMask.READ, security().accessMask( node ) ) )
					continue;
			}
			out.putDouble( TAG_ENTRY_ID, entry.id );
			out.putDouble( TAG_NODE_ID, entry.nodeId );
			out.putInt32( TAG_NODE_TYPE, entry.nodeType );
			out.putDouble( TAG_PARENT_ID, entry.parentId );
			out.putAnsiIf( TAG_NODE_NAME, entry.nodeName );
			// The timestamp is converted back to a DateTime double; with no date, TAG_OP_TIME is
			// left out.
			if( entry.date != null )
				out.putDouble( TAG_OP_TIME, DateTime.fromUnixTime( entry.date.getTime() ) );
			out.putDouble( TAG_USER_ID, entry.user );
			out.putInt32( TAG_OPERATION, entry.operation );
			if( !Strings.isVoid( entry.comment ) )
				out.putString( TAG_COMMENT, entry.comment );
			// -1 - нет значения в записи журнала
			if( entry.replId != -1 )
				out.putDouble( TAG_REPL_ID, entry.replId );
			if( entry.modUserId != -1 )
				out.putDouble( TAG_MOD_USER_ID, entry.modUserId );
			if( entry.modContentTime != null )
				out.putDouble( TAG_MOD_CONTENT_TIME, DateTime.fromUnixTime( entry.modContentTime.getTime() ) );
			if( entry.acl != null )
				out.putRaw( TAG_ACL, entry.acl );
			// Written for every entry, with no check for a missing value.
			out.putInt32( TAG_CONTENT_SIZE, entry.blobSize );
		}
		result.sendResult();
	}
}
