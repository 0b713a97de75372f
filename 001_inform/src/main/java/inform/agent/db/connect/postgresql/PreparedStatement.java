/*
 * Binds PostgreSQL prepared statement parameters. Geometries become PostGIS PGgeometry objects and
 * blobs are streamed. National strings and UNICODE nulls use plain string handling, and doubles
 * are sent as integers or numerics. Result sets are wrapped in this package's ResultSet.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.SmartNumberConverter;
import inform.agent.db.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import org.postgis.PGgeometry;
import org.postgresql.jdbc.PgPreparedStatementHelper;

class PreparedStatement extends inform.agent.db.connect.PreparedStatement{
	
	PreparedStatement(String logComment, String sql, java.sql.PreparedStatement stmt, Connection connection){
		super(logComment, sql, stmt, connection);
	}

	@Override
	public void setGeometry(int parameterIndex, inform.agent.db.types.Geometry x) throws SQLException {
		PGgeometry g;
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

	/**
	 * В этом классе просто переадресовываем всё на setString().
	 */
	@Override
	public void setNString(int parameterIndex, String x) throws SQLException{
		this.setString(parameterIndex,x);
	}
	
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException{
		// Whole values are bound as long: 3.0 binds as 3, and -0.0 as 0. 3.5 differs from its
		// truncation 3 and, being finite, goes to setDoubleAsNumeric. NaN and the infinities fail
		// the equality check and go to the base setDouble, returning before the setParam call
		// below.
		long l=(long) x;
		if(l==x){
			statement().setLong(parameterIndex, l);
		}else{
			if(!SmartNumberConverter.isFinite(x)){
				super.setDouble(parameterIndex, x);
				return;
			}
			PgPreparedStatementHelper.setDoubleAsNumeric(statement(),parameterIndex,x);
		}
		setParam(parameterIndex, x, SqlDataType.DOUBLE);
	}

	@Override
	protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime){
		return new ResultSet(rs, this, startTime);
	}
	
	@Override
	public void setNull(int parameterIndex, SqlDataType type) throws SQLException{
		super.setNull(parameterIndex, type==SqlDataType.UNICODE?SqlDataType.STRING:type);
	}
	
}
