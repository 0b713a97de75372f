/*
 * Table in a Microsoft SQL Server schema. It builds Column and Index objects for metadata that has
 * already been read. It also issues DDL through the given Statement: it adds columns, creates
 * indexes, and renames the table with sp_rename.
 */
package inform.agent.db.connect.mssql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/** 
  Вид таблицы
 */
class Table extends DbTable {

 Table(String name, Scheme ms) {super(name, ms);}

 /**
  * The Column is built first so its name and SQL type text feed the ALTER TABLE; the foreign key
  * is added only after the column exists.
  */
 protected @Override DbColumn newColumn(SSContext ctx, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int length, boolean nullable, FieldDescriptor fd) throws SQLException {
  Column result = new Column(this, name, type, brt, length, nullable);
  statement.execute(ctx, "ALTER TABLE "+fullName()+" ADD "+result.name()+' '+result.getSqlType()+
                         scheme.columnDefValue(fd, false)+(nullable?"":" NOT NULL"));
  addForeignKey(ctx, statement, result.name(), fd);
  return result;
 }

 @Override
 protected DbColumn newColumnObject(String name) {
  // Columns read from metadata start with type NONE, binary blob type, zero length and nullable.
  return new Column(this, name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, 0, true);
 }

 @Override
 protected DbIndex newIndexObject(String name, int pkspec, String warehouse) {
  // Indexes read from metadata are never marked unique here; the last argument is true only when
  // pkspec is 1.
  return new Index(this, name, false, pkspec == 1);
 }

 @Override
 protected DbIndex newIndex(SSContext ctx, Statement statement, IndexDescriptor id) throws SQLException {
  Index result = new Index(this, scheme.toCaseIfNeed(id.getRawName()), id.isUnique(), id.isBitmap());
  StringBuilder cmd = new StringBuilder("CREATE");
  if (id.isUnique()) cmd.append(" UNIQUE");
  if (id.isClustered()) cmd.append(" CLUSTERED");
  cmd.append(" INDEX ").append(result.fullName()).append(" ON ").append(fullName()).append(" (");
  // delim starts as a space so no comma precedes the first field; e.g. fields A and B, not
  // descending, give "( A ASC,B ASC)".
  char delim = ' ';
  for (FieldDescriptor fd : id.getFields()) {
   // The direction belongs to the whole index, so every field gets the same ASC or DESC.
   cmd.append(delim).append(fd.getRawName()).append(' ').append(id.isDescending() ? "DESC" : "ASC");
   delim = ',';
  }
  cmd.append(')');
  statement.execute(ctx, cmd.toString());
  return result;
 }

 @Override
 public void internal_rename(SSContext ctx, Statement statement, String to) throws SQLException {
  // sp_rename gets the current full name in double quotes and the new name exactly as passed.
  statement.execute(ctx, String.format("EXEC sp_rename \"%s\", %s", fullName(), to));
 }
}
