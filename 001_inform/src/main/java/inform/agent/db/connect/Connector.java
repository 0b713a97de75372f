package inform.agent.db.connect;

import inform.agent.Core;

import java.sql.SQLException;

/** 
  Подключение на время одной работы: открывается при первом обращении и закрывается в close().
 */
public abstract class Connector implements AutoCloseable {
 /** The connection; opened on the first call. */
 public abstract DatabaseConnection connection() throws SQLException;

 /**
  * Opens the connection when no call has done so yet.
  */
 public void commit() throws SQLException {
  connection().commit();
 }

 /** Only reads will be done through the connector. */
 public abstract void markAsReadonly();

 /** Ends the work: what was not committed is rolled back. */
 @Override
 public abstract void close();

 /** The metabase with the agent's own login. */
 public static class Metabase extends Connector {
  private final String name;
  private DatabaseConnection connection;
  private boolean readonly;

  public Metabase() {this("Connector.Metabase");}

  public Metabase(String name) {this.name = name;}

  @Override
  public DatabaseConnection connection() throws SQLException {
   if (connection == null) {
    connection = DatabaseDescriptor.getMetabase().connectPrivileged(name);
    // A readonly mark given before the first use is applied here, when the connection opens.
    if (readonly) connection.markAsReadonly();
   }
   return connection;
  }

  @Override
  public void markAsReadonly() {
   readonly = true;
   if (connection != null) connection.markAsReadonly();
  }

  @Override
  public void close() {
   // The field is cleared before closing, so a second close() does nothing and a later
   // connection() opens a new one.
   DatabaseConnection c = connection;
   connection = null;
   if (c != null) {
    try {c.close();}
    catch (Throwable ex) {Core.logger.error(null, ex);}
   }
  }
 }

 /** The metabase connection of a connection manager, in its transaction. */
 static class Managed extends Connector {
  private final ConnectionManager manager;
  private final String name;
  private boolean readonly;
  private boolean closed;

  Managed(ConnectionManager manager, String name) {
   this.manager = manager;
   this.name = name;
  }

  @Override
  public DatabaseConnection connection() throws SQLException {
   if (closed) throw new SQLException("Подключение к метабазе закрыто ("+name+')');
   DatabaseConnection c = manager.getConnection(DatabaseDescriptor.METABASE_ID, name);
   // Applied on every call: after its user closed the old connection, the manager can hand out a
   // new one.
   if (readonly) c.markAsReadonly();
   return c;
  }

  @Override
  public void markAsReadonly() {readonly = true;}

  /** Ends the use of the connector; the connection itself belongs to the manager (its release()). */
  @Override
  public void close() {
   // Nothing is committed or rolled back here; the manager's transaction goes on.
   closed = true;
  }
 }
}
