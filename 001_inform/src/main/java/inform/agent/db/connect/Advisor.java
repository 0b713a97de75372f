package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  Анализ запроса: план с показателями реального выполнения.
 */
public class Advisor {
 private final Plan plan;

 Advisor(Plan plan) {
  this.plan = plan;
 }

 /** Runs the query and gives the rows of the analysis. */
 public ResultSet advise(SSContext ctx) throws SQLException {
  return plan.explain(ctx);
 }

 /**
  * Ends the analysis through its plan; the rows of advise() are read before this.
  */
 public void close() throws SQLException {
  plan.close();
 }
}
