/*
 * PostgreSQL callable statement that turns geometry values into PostGIS PGgeometry objects and
 * back, binds byte arrays as binary streams and sends national strings through setString. Result
 * sets it produces are wrapped in this package's ResultSet, so geometry columns read the same way
 * there.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.db.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import org.postgis.PGgeometry;

class CallableStatement extends inform.agent.db.connect.CallableStatement{
	
	CallableStatement(String comment, String sql, java.sql.CallableStatement statement, Connection connection){
		super(comment, sql, statement, connection);
	}

	@Override
	public Geometry getGeometry(int idx) throws SQLException{
		Object o=this.statement().getObject(idx);
		// A SQL NULL out value gives null. A non-null value is cast to PGgeometry, so the driver
		// must return that class.
		return o==null?null:new Geometry((PGgeometry)o);
	}

	@Override
	public void setGeometry(int parameterIndex, inform.agent.db.types.Geometry x) throws SQLException {
		PGgeometry g;
		// A value already of this package's Geometry converts directly; any other Geometry is
		// parsed from its WKB bytes.
		if(x instanceof Geometry){
			g=((Geometry)x).toGeometry();
		}else{
			g=Geometry.toGeometry(x.toWKB());
		}
		this.statement().setObject(parameterIndex, g);
	}

	@Override
	public void setBlob(int parameterIndex, byte x[], int length) throws SQLException {
		statement().setBinaryStream(parameterIndex, new ByteArrayInputStream(x,0,length), length);
		setParam(parameterIndex,x,SqlDataType.BLOB);
	}

	@Override
	public void setNString(int parameterIndex, String x) throws SQLException {
		setString(parameterIndex,x);
	}

	@Override
	protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime){
		return new ResultSet(rs, this, startTime);
	}
	
}
