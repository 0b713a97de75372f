package inform.agent.db.connect;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import inform.agent.Ini;

/**
 * The connections of a manager against the PostgreSQL metabase of this machine: one that its user
 * closed (as ReplicationApplyEngine closes its metabase connection) goes back to the pool and may
 * be given to another work; the manager then neither gives it out again nor closes it under that
 * work.
 */
class ConnectionManagerTest {

	@Test
	void connectionClosedByItsUserIsTheManagersNoMore() throws Exception {
		// The metabase settings are static and must be set before the manager is created: the
		// local PostgreSQL database test, user postgres, empty password.
		Ini.MetabaseDBKind = 3;
		Ini.MetabaseDB = "//127.0.0.1:5432/test";
		Ini.MetabaseLogin = "postgres";
		Ini.MetabasePassword = "";
		Ini.MetabaseScheme = "";
		ConnectionManager manager = new ConnectionManager(null, "ConnectionManagerTest", true);
		DatabaseConnection own = manager.getConnection(DatabaseDescriptor.METABASE_ID, "ConnectionManagerTest");
		// Closing hands the connection back to the pool while the manager still has it.
		own.close();
		Connector.Metabase other = new Connector.Metabase("ConnectionManagerTest other");
		try {
			DatabaseConnection taken = other.connection();
			// the pool gives the last connection back first: the other work has the same one
			assertSame(own, taken);
			// The manager now opens a new connection rather than giving out the one the other work
			// holds.
			assertNotSame(taken, manager.getConnection(DatabaseDescriptor.METABASE_ID, "ConnectionManagerTest"));
			manager.release();
			// After release the taken connection still runs a query, so the manager did not close
			// it.
			taken.prepareStatement("select 1").executeQuery(null).close();
		} finally {
			other.close();
		}
	}
}
