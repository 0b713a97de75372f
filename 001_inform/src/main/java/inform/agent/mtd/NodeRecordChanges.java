/*
 * Collects column changes for an SQL statement as pairs of column name and typed SqlParameter, in
 * the order the put methods are called. Blob values are held in a second list and moved to the end
 * of the main list the first time iterator() runs. The first iterator() call therefore fixes the
 * final order, and applyTo binds parameters in that same order.
 */
package inform.agent.mtd;

import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

//----------------------------------------------------------------------------
public class NodeRecordChanges {
	//-------------------------------------------------------------------------
	public static class Modification {
		/**
		 * The column name, kept next to its value so the statement text and the parameter binding
		 * can be built from the same iteration.
		 */
		public String field;
		public SqlParameter value;

		public Modification( String field, SqlParameter value ) {
			this.field = field;
			this.value = value;
		}
	};

	//-------------------------------------------------------------------------
	public Iterator<Modification> iterator() {
		// Moves the pending blobs behind all scalar changes and then drops the blob list. Later
		// calls only iterate, so the order stays fixed. For example, putInt A, putBlob B,
		// putString C gives the order A, C, B.
		if( blobs != null ){
			for( Modification m : blobs ) {
				this.fields.add( m );
			}
			blobs = null;
		}
		return fields.iterator();
	}

	//-------------------------------------------------------------------------
	public int applyTo( int paramIndex, PreparedStatement statement ) throws SQLException {
		// iterator() must already have run, usually while the column list was built, so the
		// binding order matches the SQL. With the example A, C, B and paramIndex 1, this binds A
		// to 1, C to 2 and B to 3, and returns 4 for any parameters that follow.
		assert blobs == null;

		Iterator<Modification> iter = iterator();
		while( iter.hasNext() ) {
			Modification modification = iter.next();
			modification.value.applyTo( paramIndex, statement );
			++paramIndex;
		}
		return paramIndex;
	}

	//-------------------------------------------------------------------------
	boolean isEmpty() {
		// Checks both lists, because blobs may not have been moved into fields yet.
		return fields.isEmpty() && ( blobs == null || blobs.isEmpty() );
	}

	//-------------------------------------------------------------------------
	public void putInt( String field, int value ) {
		fields.add( new Modification( field, new SqlParameter().setInteger( value ) ) );
	}

	//-------------------------------------------------------------------------
	public void putDouble( String field, double value ) {
		fields.add( new Modification( field, new SqlParameter().setDouble( value ) ) );
	}

	//-------------------------------------------------------------------------
	public void putNullDouble( String field, double value ) {
		// A value of 0 is written as a typed SQL NULL instead of the number 0. For example,
		// putNullDouble with 0 stores NULL, and with 5 stores 5.0.
		if( value == 0 ) {
			fields.add( new Modification( field, new SqlParameter().setNull( SqlDataType.DOUBLE ) ) );
		}
		else {
			fields.add( new Modification( field, new SqlParameter().setDouble( value ) ) );
		}
	}

	//-------------------------------------------------------------------------
	public void putTimeStamp( String field, long value ) {
		fields.add( new Modification( field, new SqlParameter().setTimestamp( value ) ) );
	}

	//-------------------------------------------------------------------------
	public void putString( String field, String value ) {
		fields.add( new Modification( field, new SqlParameter().setString( value ) ) );
	}

	//-------------------------------------------------------------------------
	public void putBlob( String field, byte[] value ) {
		// The blob list is created lazily, and clear() drops it again.
		if( blobs == null ) blobs = new ArrayList<Modification>();
		blobs.add( new Modification( field, new SqlParameter().setBlob( value ) ) );
	}

	//-------------------------------------------------------------------------
	public void clear() {
		fields.clear();
		blobs = null;
	}

	//-------------------------------------------------------------------------
	private final ArrayList<Modification> fields = new ArrayList<Modification>();
	private ArrayList<Modification> blobs = null;
}
