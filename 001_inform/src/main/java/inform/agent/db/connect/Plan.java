package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  План выполнения запроса: оператор, дающий план (параметры запроса ставятся в него).
 */
public abstract class Plan {
 protected final PreparedStatement statement;

 /**
  * The plan owns the statement; close() closes it.
  */
 protected Plan(PreparedStatement statement) {
  this.statement = statement;
 }

 /** The statement of the plan, to set the parameters of the query. */
 public PreparedStatement statement() {return statement;}

 /** The rows of the plan. */
 public abstract ResultSet explain(SSContext ctx) throws SQLException;

 public void close() throws SQLException {
  statement.close();
 }
}
