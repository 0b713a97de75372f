package inform.agent.db;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.sql.SQLException;

/**
 * Результат запроса вместе с владеющими им оператором и, при необходимости, подключением;
 * close() закрывает всё сразу.
 */
public class ClosableResult {

	private final DatabaseConnection connection;
	private final PreparedStatement statement;
	private final ResultSet resultSet;
	/**
	 * Without closeConnection the connection belongs to the caller and is left open.
	 */
	private final boolean closeConnection;

	public ClosableResult(PreparedStatement statement, ResultSet resultSet) {
		// There is no connection, so close() closes only the result set and the statement.
		this(null, statement, resultSet, false);
	}

	/**
	 * With closeConnection the connection is closed together with the result.
	 */
	public ClosableResult(DatabaseConnection connection, PreparedStatement statement, ResultSet resultSet, boolean closeConnection) {
		this.connection = connection;
		this.statement = statement;
		this.resultSet = resultSet;
		this.closeConnection = closeConnection;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	/**
	 * Closes the result set, the statement and an owned connection, in that order; each is closed
	 * even when closing the one before failed, and the first error is thrown.
	 */
	public void close() throws SQLException {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} finally {
				// A null connection is skipped even with closeConnection.
				if (closeConnection && connection != null) {
					connection.close();
				}
			}
		}
	}
}
