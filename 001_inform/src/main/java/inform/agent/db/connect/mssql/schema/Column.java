package inform.agent.db.connect.mssql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.types.DataType;
import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  Столбец таблицы MS SQL Server.
 */
class Column extends DbColumn {
 Column(Table table, String name, DataType type, FieldDescriptor.BlobRawType brt, int length, boolean nullable) {
  super(name, table, type, brt, length, nullable);
 }

 /** MS SQL renames through sp_rename with the qualified old name. */
 @Override
 public void internal_rename(SSContext ctx, Statement statement, String to) throws SQLException {
  // The old name is qualified through fullName and the new one is bare, since sp_rename takes just
  // the new column name.
  statement.execute(ctx, String.format("EXEC sp_rename '%s', '%s', 'COLUMN'", fullName(), to));
 }
}
