/*
 * Lets H2 SQL call to_date(text, format) by parsing the text with Oracle's DATE class into a
 * Timestamp, and init registers that static method as an H2 alias.
 */
package inform.agent.db.connect.h2;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.sql.DATE;

/** 
  Поддержка фнукций, дополнивших (!) стандарт (тот или иной)
 */
public class Compat {
 public static Timestamp to_date(String text, String format) throws SQLException {
  DATE date = DATE.fromText(text, format, null);
  return date.timestampValue();
 }
 
 static void init(Statement st) throws SQLException {
  // The "if not exists" form lets init run on every new connection without failing once the alias
  // is already defined.
  st.execute("create alias if not exists to_date for "+
             '"'+Compat.class.getCanonicalName()+".to_date\"");
 }
}
