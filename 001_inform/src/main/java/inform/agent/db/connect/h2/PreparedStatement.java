package inform.agent.db.connect.h2;

import java.sql.SQLException;

/** 
  Специфика PreparedStatement для H2.
 */
class PreparedStatement extends inform.agent.db.connect.PreparedStatement {

 PreparedStatement(String comment, String sql, java.sql.PreparedStatement statement, Connection connection) {
  super(comment, sql, statement, connection);
 }

 /** H2 keeps every string in Unicode: a national string goes as a plain one. */
 @Override
 public void setNString(int parameterIndex, String x) throws SQLException {
  // This goes through the common setString, so whatever the base class does for strings applies to
  // national strings too.
  setString(parameterIndex, x);
 }
}
