package inform.agent.db.connect.h2.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/** 
  Таблица БД H2.
 */
class Table extends DbTable {
 /** Prefix of the names H2 gives the indexes of primary keys. */
 private static final String PK_INDEX_PREFIX = "PRIMARY_KEY_";

 Table(String name, Scheme scheme) {super(name, scheme);}

 /** Geometry indexes are spatial indexes in H2; the others are made as everywhere. */
 @Override
 protected DbIndex newIndex(SSContext ctx, Statement statement, IndexDescriptor id) throws SQLException {
  if (!id.isSDOType()) return super.newIndex(ctx, statement, id);
  // A spatial index is never made unique.
  DbIndex result = new DbIndex(scheme.toCaseIfNeed(id.getRawName()), this, false);
  StringBuilder sql = new StringBuilder("CREATE SPATIAL INDEX ");
  sql.append(result.name()).append(" ON ").append(fullName()).append(" (");
  // The first column gets a space and the rest a comma, so columns A and B give "( A,B)".
  char delim = ' ';
  for (FieldDescriptor fd : id.getFields()) {
   String cn = scheme.toCaseIfNeed(fd.getRawName());
   sql.append(delim).append(scheme.enquoteIfNeed(cn));
   // The index object gets the columns in the SQL's order: the cased name for lookup and the
   // unquoted name as its raw name.
   result.getColumns().add(getColumn(ctx, cn));
   result.getRawColumns().add(Strings.unquote(cn));
   delim = ',';
  }
  sql.append(')');
  // The index is returned only after the statement succeeded; a failure throws and returns
  // nothing.
  statement.execute(ctx, sql.toString());
  return result;
 }

 /** The indexes H2 keeps for primary keys belong to the keys, not to the metadata. */
 @Override
 protected Map<String, DbIndex> internalGetIndexes(SSContext ctx) throws SQLException {
  Map<String, DbIndex> result = super.internalGetIndexes(ctx);
  for (Iterator<DbIndex> i = result.values().iterator(); i.hasNext();)
   if (Strings.unquote(i.next().name()).toUpperCase().startsWith(PK_INDEX_PREFIX)) i.remove();
  return result;
 }

 /** The captions of the fields become the comments of the columns. */
 @Override
 public void updateFieldsInfo(SSContext ctx, Statement statement, TableDescriptor td) throws SQLException {
  for (DbColumn c : getColumns(ctx).values()) {
   FieldDescriptor field = td.getField(c.name());
   // Columns with no field in the descriptor keep whatever comment they have.
   if (field == null) continue;
   // A field with no caption gets an empty comment rather than keeping the old one.
   String comment = field.getCaption();
   statement.execute(ctx, "COMMENT ON COLUMN "+fullName()+'.'+scheme.enquoteIfNeed(c.name())+" IS "+
                          scheme.getDatabaseType().caps().c_string2sql(comment == null ? "" : comment));
  }
 }
}
