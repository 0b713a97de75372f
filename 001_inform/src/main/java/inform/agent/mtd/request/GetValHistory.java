package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseDescriptor;

import java.util.ArrayList;

/**
 * History of the field values of a record from the data change log (request 121): the values
 * written by the changes of the record (tables with the audit of values), oldest first, optionally
 * only of one field (TAG_FIELD_ID) and of one change. Table, record and change have the tags of
 * GetRecordHistory. Each value is answered as the change id, modification, time and user of its
 * change, TAG_FIELD_ID and one value tag (as the values of CommitRequest).
 */
public class GetValHistory extends Request
{
	public static final int TAG_FIELD_ID = 3;
	public static final int TAG_NULL = 10;
	public static final int TAG_NUMBER = 12;
	public static final int TAG_STRING = 14;
	public static final int TAG_BLOB = 15;

	// VALUE_KIND, as TableDataAudit writes it; 0 - null
	private static final int KIND_NUMBER = 1;
	private static final int KIND_STRING = 2;
	private static final int KIND_BLOB = 3;

	public GetValHistory( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	public void execute() throws Throwable
	{
		double tableId = getNodeID();
		double recordId = 0D;
		// A field id of 0 or a change id of 0 means that filter is not applied.
		int fieldId = 0;
		double changeId = 0D;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case GetRecordHistory.TAG_TABLE_ID:
					tableId = in.getDouble();
					break;
				case GetRecordHistory.TAG_RECORD_ID:
					recordId = in.getDouble();
					break;
				case TAG_FIELD_ID:
					fieldId = in.getInt();
					break;
				case GetRecordHistory.TAG_CHANGE_ID:
					changeId = in.getDouble();
					break;
			}
		}

		DatabaseDescriptor dd = GetRecordHistory.getHistoryTable( this, tableId ).getDatabaseDescriptor();
		if( !dd.isAuditEnabled() )
			return;

		StringBuilder sql = new StringBuilder( "select L.ID,L.MODIFICATION,L.MOD_TIME,T.USER_ID,V.FIELD_ID,V.VALUE_KIND,V.NUM_VALUE," );
		sql.append( "V.STR_VALUE,B.BLOB_VALUE from " );
		dd.appendAuditTableRawName( TableDataAudit.CHANGELOG_VAL_TABLE, sql );
		sql.append( " V join " );
		dd.appendAuditTableRawName( TableDataAudit.CHANGELOG_TABLE, sql );
		sql.append( " L on L.ID=V.CHANGELOG_ID join " );
		dd.appendAuditTableRawName( TableDataAudit.TRANS_CHANGELOG_TABLE, sql );
		sql.append( " T on T.ID=L.TRANS_ID left join " );
		dd.appendAuditTableRawName( TableDataAudit.CHANGELOG_BLOB_TABLE, sql );
		// This is a left join, so a value with no blob row reads BLOB_VALUE as null.
		sql.append( " B on B.CHANGELOG_ID=V.CHANGELOG_ID and B.FIELD_ID=V.FIELD_ID" );
		sql.append( " where L.TABLE_ID=? and L.RECORD_ID=?" );
		// Values follow the order of the placeholders: table, record, then field (an Integer,
		// bound with setInt), then change (a Double).
		ArrayList<Object> values = new ArrayList<Object>();
		values.add( tableId );
		values.add( recordId );
		if( fieldId != 0 )
		{
			sql.append( " and V.FIELD_ID=?" );
			values.add( fieldId );
		}
		if( changeId != 0D )
		{
			sql.append( " and L.ID=?" );
			values.add( changeId );
		}
		// The field id is the last sort key, so the values of one change are adjacent and ordered
		// by field.
		sql.append( " order by L.MOD_TIME,T.TRANS_END,V.FIELD_ID" );

		GetRecordHistory.readLog( this, dd, sql.toString(), values, ( out, rs ) -> {
			out.putDouble( GetRecordHistory.TAG_CHANGE_ID, rs.getDouble( 1 ) );
			out.putInt32( GetRecordHistory.TAG_MODIFICATION, rs.getInt( 2 ) );
			out.putDouble( GetRecordHistory.TAG_TIME, rs.getDateTime( 3 ) );
			GetRecordHistory.putId( out, GetRecordHistory.TAG_USER_ID, rs.getDouble( 4 ) );
			out.putInt32( TAG_FIELD_ID, rs.getInt( 5 ) );
			int kind = rs.getInt( 6 );
			// The string and the blob are read only for their own kind.
			String string = kind == KIND_STRING ? rs.getString( 8 ) : null;
			byte[] blob = kind == KIND_BLOB ? rs.getBlobBytes( 9 ) : null;
			if( kind == KIND_NUMBER )
				out.putDouble( TAG_NUMBER, rs.getDouble( 7 ) );
			else if( kind == KIND_STRING ) // пустая строка может читаться как null (Oracle)
				out.putString( TAG_STRING, string == null ? "" : string );
			else if( blob != null )
				out.putRaw( TAG_BLOB, blob );
			else
				out.putEmpty( TAG_NULL );
		} );
	}
}
