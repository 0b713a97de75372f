package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  Оператор для текста SQL без параметров (DDL, служебные команды).
 */
public class Statement extends AbstractStatement {
 private final java.sql.Statement statement;

 Statement(String comment, java.sql.Statement statement, DatabaseConnection connection) {
  super(comment, null, connection);
  this.statement = statement;
 }

 @Override
 protected java.sql.Statement jdbc() {return statement;}

 /** Runs the text; true when it gave a result set. */
 public boolean execute(SSContext ctx, String sql) throws SQLException {
  // The text is kept on the statement before it runs.
  this.sql = sql;
  long t0 = starting(sql);
  boolean result = statement.execute(sql);
  // The update count is passed only when no result set came; a query is reported with 0.
  executed(t0, sql, result ? 0 : statement.getUpdateCount());
  return result;
 }
}
