/*
 * Describes one scheme (database) of a MySQL server. It turns the platform's data types into MySQL
 * column type texts, leaving unlisted types to the common scheme. It also turns the double-quoted
 * names the common scheme gives into backquoted ones.
 */
package inform.agent.db.connect.mysql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.mysql.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;

/** 
  Представление указанной схемы (базы) текущего сервера MySQL.
 */
public class Scheme extends DbScheme {
 public Scheme(String name, Connection connection, DatabaseMetaData metaData) {
  super(connection, metaData, name);
 }

 @Override
 public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int length, boolean indexed) {
  switch (type) {
   case DIRECTORY:
   case METATREE_NODE:
   case PRIMARY_KEY: return "bigint";
   case FLOAT:
   case INTERVAL: return "double";
   case INTEGER: return "int";
   case BOOLEAN: return "tinyint(1)";
   case STRING: return "varchar("+length+')';
   // UNICODE stays a varchar and takes the utf8mb4 character set; length 50 gives varchar(50)
   // character set utf8mb4.
   case UNICODE: return "varchar("+length+") character set utf8mb4";
   case DATE_TIME: return "datetime";
   // Text blobs become longtext, every other raw type longblob.
   case BLOB: return brt == FieldDescriptor.BlobRawType.TEXT ? "longtext" : "longblob";
   case GEOMETRY: return "geometry";
   case FILE: return "varchar(256)";
   default: return super.ct2sql(type, brt, length, indexed);
  }
 }

 /** MySQL quotes identifiers with backquotes. */
 @Override
 public String enquoteIfNeed(String name) {
  String q = super.enquoteIfNeed(name);
  // Only a name wrapped in double quotes is changed: doubled quotes become single and backquotes
  // are doubled, so "a""b" turns into `a"b`. Null or bare names return unchanged.
  if (q != null && q.startsWith("\"") && q.endsWith("\"") && q.length() > 1)
   return '`'+q.substring(1, q.length()-1).replace("\"\"", "\"").replace("`", "``")+'`';
  return q;
 }
}
