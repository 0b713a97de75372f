/*
 * Finds and deletes rows in the metabase tickets table, opening a fresh Metabase connector for
 * each call. findTicket matches node id, operation code and key, and accepts a row only while its
 * age in days is at most TICKET_LIFETIME. deleteExpireAndObsoleteTickets removes one ticket
 * together with every row older than that age. Each method closes its statement and connector in
 * finally blocks, and SQL failures are rethrown as InformException.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Login tickets kept in MTD_TICKETS: a one-time key that lets a user start a task without a
 * password.
 */
public class TicketEngine {
	/** Lifetime of a ticket in days (5 minutes). */
	private static final double TICKET_LIFETIME = 5.0 / (24.0 * 60.0);

	private static final String T = MetadataNodeReader.mtdTicketsTableName;

	/**
	 * Returns the ticket id, user id and session id of a live ticket with this node, operation and
	 * key, or an empty list when there is none.
	 */
	public static ArrayList<Double> findTicket(double nodeId, int opCode, String key) {
		ArrayList<Double> result = new ArrayList<>();
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				DatabaseConnection connection = connector.connection();
				DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
				StringBuilder sql = new StringBuilder();
				sql.append("select T.").append(MetadataNodeReader.ticketFieldID)
					.append(",T.").append(MetadataNodeReader.ticketFieldUserID)
					.append(",T.").append(MetadataNodeReader.ticketFieldSessionID)
					.append(" from ").append(T).append(" T where T.").append(MetadataNodeReader.ticketFieldNodeID)
					.append("=? and T.").append(MetadataNodeReader.ticketFieldOpCode)
					.append("=? and T.").append(MetadataNodeReader.ticketFieldKey).append("=? and (");
				// caps writes a database-specific expression for the days between now and the
				// creation time, so the age is compared in days: 5 minutes is 5/1440, about
				// 0.00347.
				caps.daysBetween(sql, caps.currentDateTime(), "T." + MetadataNodeReader.ticketFieldCreationTime);
				sql.append(") <= ?");
				PreparedStatement statement = connection.prepareStatement("TicketEngine.findTicket", sql.toString());
				try {
					statement.setDouble(1, nodeId);
					statement.setInt(2, opCode);
					statement.setString(3, key);
					statement.setDouble(4, TICKET_LIFETIME);
					ResultSet resultSet = statement.executeQuery(connection.getSSContext());
					try {
						// Only the first matching row is read, even when several rows match.
						if (resultSet.next()) {
							result.add(resultSet.getAsDouble(1));
							result.add(resultSet.getAsDouble(2));
							result.add(resultSet.getAsDouble(3));
						}
					} finally {
						resultSet.close();
					}
				} finally {
					statement.close();
				}
				// The commit is reached only after the statement and result set are closed; any
				// exception skips it and goes straight to closing the connector.
				connection.commit();
			} finally {
				connector.close();
			}
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
		return result;
	}

	/**
	 * Deletes the used ticket and every ticket older than the ticket lifetime.
	 */
	public static void deleteExpireAndObsoleteTickets(double ticketId) {
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				DatabaseConnection connection = connector.connection();
				DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
				StringBuilder sql = new StringBuilder();
				sql.append("delete from ").append(T).append(" where ").append(MetadataNodeReader.ticketFieldID).append("=? or (");
				// The column has no alias prefix here because the delete statement names the table
				// without one.
				caps.daysBetween(sql, caps.currentDateTime(), MetadataNodeReader.ticketFieldCreationTime);
				// A ticket whose age equals the lifetime exactly is kept here and is still
				// accepted by findTicket, because one test uses > and the other <=.
				sql.append(") > ?");
				PreparedStatement statement = connection.prepareStatement("TicketEngine.deleteExpireAndObsoleteTickets", sql.toString());
				try {
					statement.setDouble(1, ticketId);
					statement.setDouble(2, TICKET_LIFETIME);
					// A ticketId that matches no row is not an error; the call then removes only
					// the expired tickets.
					statement.executeUpdate(connection.getSSContext());
				} finally {
					statement.close();
				}
				connection.commit();
			} finally {
				connector.close();
			}
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
	}
}
