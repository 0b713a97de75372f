package org.postgresql.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.postgresql.core.Oid;

/**
 * The project's own helper inside the driver's package: it reaches the driver's binding of a
 * literal with a given type, which the public JDBC interface does not offer.
 */
public class PgPreparedStatementHelper {

	private PgPreparedStatementHelper() {
	}

	/**
	 * Binds a finite double as a numeric literal: the server sees the decimal text of the value
	 * (as Double.toString gives it, without an exponent) typed numeric, not a float8 with its
	 * binary rounding.
	 */
	public static void setDoubleAsNumeric(PreparedStatement statement, int parameterIndex, double x) throws SQLException {
		// valueOf goes through Double.toString, so 0.1 binds as 0.1; toPlainString turns 1.0E10
		// into 10000000000. NaN and infinities throw NumberFormatException.
		String text = BigDecimal.valueOf(x).toPlainString();
		if (statement.isWrapperFor(PgPreparedStatement.class)) {
			statement.unwrap(PgPreparedStatement.class).bindLiteral(parameterIndex, text, Oid.NUMERIC);
		} else {
			// Statements not backed by the driver's class get the same decimal value through
			// standard JDBC.
			statement.setBigDecimal(parameterIndex, new BigDecimal(text));
		}
	}
}
