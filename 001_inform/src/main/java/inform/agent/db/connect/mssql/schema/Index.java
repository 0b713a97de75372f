package inform.agent.db.connect.mssql.schema;

import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbIndex;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  Индекс таблицы MS SQL Server.
 */
class Index extends DbIndex {
 /** Whether the rows of the table are kept in the order of the index. */
 final boolean clustered;

 /**
  * clustered is only stored here.
  */
 Index(Table table, String name, boolean unique, boolean clustered) {
  super(name, table, unique);
  this.clustered = clustered;
 }

 /** An index of MS SQL is dropped within its table. */
 @Override
 protected void internal_drop(SSContext ctx, Statement statement) throws SQLException {
  // The index name is used as it stands, while the table name is qualified.
  statement.execute(ctx, "DROP INDEX "+name()+" ON "+table.fullName());
 }

 @Override
 public void internal_rename(SSContext ctx, Statement statement, String to) throws SQLException {
  // The old name is the table's full name plus the index name; the new name is given bare, so the
  // index stays on its table.
  statement.execute(ctx, String.format("EXEC sp_rename '%s.%s', '%s', 'INDEX'", table.fullName(), name(), to));
 }
}
