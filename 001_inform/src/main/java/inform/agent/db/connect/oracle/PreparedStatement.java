/*
 * Binds parameters through OraclePreparedStatement using Oracle's own types for geometry, boolean
 * nulls, blobs and dates, and records each bound value with its SqlDataType through setParam.
 * Geometries from other back ends are converted through WKB into Geometry.Old before binding.
 */
package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.adt.Memory;
import inform.adt.TimeInfo;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.SqlDataType;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;

public class PreparedStatement extends inform.agent.db.connect.PreparedStatement {
    private final OraclePreparedStatement statement;
    private TimeInfo tempTimeInfo;

    PreparedStatement(String logComment, String sql, OraclePreparedStatement statement, Connection connection) {
        super(logComment, sql, statement, connection);
        this.statement = statement;
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        // The result set must come from the Oracle driver, since it is cast to OracleResultSet.
        return new ResultSet((OracleResultSet)rs, this, startTime);
    }

    @Override
    public void setNull(int parameterIndex, SqlDataType type) throws SQLException {
        switch (type) {
        case GEOMETRY:
            // Geometry nulls need the object type's SQL name; boolean nulls are bound as INTEGER.
            statement.setNull(parameterIndex, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            setParam(parameterIndex, null, type);
            break;
        case BOOLEAN:
            statement.setNull(parameterIndex, Types.INTEGER);
            setParam(parameterIndex, null, type);
            break;
        default:
            super.setNull(parameterIndex, type);
        break;
        }
    }

    @Override
    public void setGeometry(int parameterIndex, inform.agent.db.types.Geometry geometry) throws SQLException {
        Geometry g;
        // An Oracle geometry is bound as is; any other is turned into WKB and parsed into Old,
        // with parse or tag errors raised as SQLException. The original object is what gets
        // recorded.
        if (geometry instanceof Geometry) {
            g = (Geometry)geometry;
        } else {
            try {
            g = new Geometry.Old(geometry.toWKB());
            } catch (IOException | TaggedReaderException e) {
                throw new SQLException(e);
            }
        }
        g.apply((Connection)connection, statement, parameterIndex);
        setParam(parameterIndex, geometry, SqlDataType.GEOMETRY);
    }

    @Override
    public void setBlob(int parameterIndex, byte[] bytes, int length) throws SQLException {
        // Only the first length bytes are bound.
        setBlob(parameterIndex, Memory.trim(bytes, length));
    }

    @Override
    public final void setDateTime(int parameterIndex, double value) throws SQLException {
        // Created on first use and overwritten by every call.
        if (tempTimeInfo == null) {
            tempTimeInfo = new TimeInfo();
        }
        DateTime.toTimeInfo(value, tempTimeInfo);
        // Oracle's 7-byte DATE: century + 100, year in century + 100, month, day, then hour,
        // minute and second each + 1, so midnight stores 1, 1, 1; values above 127 keep their low
        // 8 bits through the byte cast.
        int cent = tempTimeInfo.year / 100;
        byte[] tempDateBytes = new byte[]{
                (byte) (cent + 100),
                (byte) (tempTimeInfo.year - (cent * 100) + 100),
                (byte) (tempTimeInfo.month),
                (byte) (tempTimeInfo.day),
                (byte) (tempTimeInfo.hour + 1),
                (byte) (tempTimeInfo.minute + 1),
                (byte) (tempTimeInfo.second + 1)
        };
        DATE date = new DATE(tempDateBytes);
        statement.setDATE(parameterIndex, date);
        setParam(parameterIndex, date, SqlDataType.DATE_TIME);
    }

    @Override
    public final void setTimestamp(int parameterIndex, Timestamp value) throws SQLException {
        // Bound as an Oracle DATE built from the Timestamp, while the recorded type stays
        // TIMESTAMP.
        statement.setDATE(parameterIndex, new DATE(value));
        setParam(parameterIndex, value, SqlDataType.TIMESTAMP);
    }
}
