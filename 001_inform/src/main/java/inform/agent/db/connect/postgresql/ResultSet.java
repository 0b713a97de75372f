/*
 * Wraps PostgreSQL result sets. Geometry columns come back as this package's Geometry. Blob values
 * in VARCHAR columns are read as text and encoded with the TaggedWriter.ANSI charset, while other
 * column types use the base blob handling.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.AbstractStatement;
import inform.agent.db.connect.BlobStream;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.postgis.PGgeometry;

class ResultSet extends inform.agent.db.connect.ResultSet{
	
	ResultSet(java.sql.ResultSet result, AbstractStatement statement, long startTime){
		super(result,statement,startTime);
	}

	@Override
	public Geometry getGeometry(int idx) throws SQLException{
		Object o=this.result.getObject(idx);
		// A non-null value must be a PGgeometry, or the cast fails.
		return o==null?null:new Geometry((PGgeometry)o);
	}

	@Override
	public byte[] getBlobBytes(int idx) throws SQLException{
		ResultSetMetaData metadata=getMetaData();
		// The column type is looked up in the result metadata on each call. A SQL NULL VARCHAR
		// gives null, not an empty array.
		switch(metadata.getColumnType(idx)){
		case Types.VARCHAR:
			String value=getString(idx);
			return value==null?null:value.getBytes(TaggedWriter.ANSI);
		default:
			return super.getBlobBytes(idx);
		}
	}

	/**
	 * Для полей типа VARCHAR поток строится из строкового значения, а не через getBinaryStream.
	 */
	@Override
	public BlobStream getBlobStream(int idx) throws SQLException{
		ResultSetMetaData metadata=getMetaData();
		switch(metadata.getColumnType(idx)){
		case Types.VARCHAR:
			String value=getString(idx);
			return value==null?null:new BlobStream.Bytes(value.getBytes(TaggedWriter.ANSI));
		default:
			return super.getBlobStream(idx);
		}
	}
}
