package inform.agent.db.connect;

/** 
  Особенности диалекта SQL конкретной СУБД.
 */
public abstract class DatabaseCaps {
 /** Name of the function that gives the length of a blob in bytes; null when there is none. */
 public final String blobLengthFunction;

 protected DatabaseCaps(String blobLengthFunction) {
  this.blobLengthFunction = blobLengthFunction;
 }

 /** SQL expression for the current date and time of the server. */
 public abstract String currentDateTime();

 /**
  * Appends an expression giving the days (with fraction) from the date expression d2 to the date
  * expression d1, i.e. d1 - d2.
  */
 public abstract void daysBetween(StringBuilder sql, String d1, String d2);

 /** Appends the row-locking clause to a select. */
 public void addSelectForUpdate(StringBuilder sql) {
  sql.append(" for update");
 }

 /** What goes right after "select " to limit the number of rows. */
 public void fetchLimitBeginning(int count, StringBuilder sql) {
 }

 /** Completes the row limit; the result may be a new builder that wraps the given one. */
 public StringBuilder fetchLimitEnding(int count, StringBuilder sql) {
  // For example, count 10 gives "... order by a limit 10".
  return sql.append(" limit ").append(count);
 }

 /** A string literal, for the statements that take no parameters (comments of DDL). */
 public String c_string2sql(String s) {
  // Quotes are doubled: O'Neil gives 'O''Neil'.
  return '\''+s.replace("'", "''")+'\'';
 }

 /**
  * Builds the call of a stored procedure or function into sql. Every argument takes a bind
  * position. With fields the function is read as a table (a select of those fields); with
  * returnsResult the first position is taken by the returned value. Returns true when the call
  * is executed without a result set (no select).
  */
 public boolean callFunctionSql(StringBuilder sql, DatabaseDescriptor db, String name, String fields,
                                DatabaseType.FunctionArgument[] args, boolean returnsResult) {
  // A function read as a table is an ordinary select; the caller reads its result set.
  if (fields != null) {
   sql.append("select ").append(fields).append(" from ");
   appendTableFunction(sql, name, args);
   return false;
  }
  sql.append('{');
  // The returned value takes position 1, so the arguments bind from 2.
  if (returnsResult) sql.append("? = ");
  sql.append("call ").append(name);
  appendArguments(sql, args);
  sql.append('}');
  return true;
 }

 /** The table function reference of a select over a function. */
 protected void appendTableFunction(StringBuilder sql, String name, DatabaseType.FunctionArgument[] args) {
  sql.append(name);
  appendArguments(sql, args);
 }

 protected static void appendArguments(StringBuilder sql, DatabaseType.FunctionArgument[] args) {
  sql.append('(');
  // Inlined arguments take no bind position. Two bound arguments give "( ?,?)"; none gives "()".
  char sep = ' ';
  for (DatabaseType.FunctionArgument a : args) {
   if (a.inlined) continue;
   sql.append(sep).append('?');
   sep = ',';
  }
  sql.append(')');
 }

 static class Oracle extends DatabaseCaps {
  Oracle() {super("dbms_lob.getlength");}

  @Override public String currentDateTime() {return "sysdate";}

  @Override
  public void daysBetween(StringBuilder sql, String d1, String d2) {
   // The difference of two DATE values is in days already.
   sql.append('(').append(d1).append(")-(").append(d2).append(')');
  }

  @Override
  public StringBuilder fetchLimitEnding(int count, StringBuilder sql) {
   // ROWNUM is given before ORDER BY, so the ordered select is wrapped.
   return new StringBuilder("select * from (").append(sql).append(") where rownum<=").append(count);
  }

  @Override
  protected void appendTableFunction(StringBuilder sql, String name, DatabaseType.FunctionArgument[] args) {
   sql.append("table(").append(name);
   appendArguments(sql, args);
   sql.append(')');
  }
 }

 static class MsSql extends DatabaseCaps {
  MsSql() {super("datalength");}

  @Override public String currentDateTime() {return "getdate()";}

  @Override
  public void daysBetween(StringBuilder sql, String d1, String d2) {
   // datediff counts whole seconds from its second argument to its third, so d2 goes first. For
   // example, 36 hours gives 129600/86400.0 = 1.5.
   sql.append("datediff(second,").append(d2).append(',').append(d1).append(")/86400.0");
  }

  /** Row locks are given by table hints in MS SQL; a select gets no clause. */
  @Override
  public void addSelectForUpdate(StringBuilder sql) {
  }

  @Override
  public void fetchLimitBeginning(int count, StringBuilder sql) {
   // For example, count 10 gives "select top 10 a from t"; nothing is appended at the end.
   sql.append("top ").append(count).append(' ');
  }

  @Override
  public StringBuilder fetchLimitEnding(int count, StringBuilder sql) {
   return sql;
  }
 }

 static class PostgreSql extends DatabaseCaps {
  PostgreSql() {super("length");}

  @Override public String currentDateTime() {return "localtimestamp";}

  @Override
  public void daysBetween(StringBuilder sql, String d1, String d2) {
   // The epoch of an interval is its length in seconds, divided here into days with a fraction.
   sql.append("extract(epoch from (").append(d1).append(")-(").append(d2).append("))/86400.0");
  }
 }

 static class MySql extends DatabaseCaps {
  MySql() {super("length");}

  @Override public String currentDateTime() {return "now()";}

  @Override
  public void daysBetween(StringBuilder sql, String d1, String d2) {
   sql.append("timestampdiff(second,").append(d2).append(',').append(d1).append(")/86400.0");
  }

  @Override
  public String c_string2sql(String s) {
   // MySQL also reads backslash escapes inside literals.
   return '\''+s.replace("\\", "\\\\").replace("'", "''")+'\'';
  }
 }

 static class H2 extends DatabaseCaps {
  H2() {super("length");}

  @Override public String currentDateTime() {return "current_timestamp";}

  @Override
  public void daysBetween(StringBuilder sql, String d1, String d2) {
   // The difference is in milliseconds, 86400000 a day: 12 hours give 0.5.
   sql.append("datediff('MS',").append(d2).append(',').append(d1).append(")/86400000.0");
  }
 }
}
