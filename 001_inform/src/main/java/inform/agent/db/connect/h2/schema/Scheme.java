/*
 * Represents a named schema of an H2 database. It creates Table objects for its tables and maps
 * the program's DataType values to H2 column type names. Unquoted identifiers are upper-cased.
 * Types not listed in the mapping fall back to the base DbScheme.
 */
package inform.agent.db.connect.h2.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.h2.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;

/** 
  Представление указанной схемы текущей БД H2.
 */
public class Scheme extends DbScheme {
 public Scheme(final String name, final Connection connection, DatabaseMetaData metaData) {
  super(connection, metaData, name);
 }

 @Override protected DbTable newTableObject(String name) {return new Table(name, this);}

 @Override
 public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int length, boolean indexed) {
  switch (type) {
   case DIRECTORY:
   case METATREE_NODE:
   case PRIMARY_KEY: return "bigint";
   case FLOAT:
   case INTERVAL: return "decimal";
   case INTEGER: return "integer";
   case BOOLEAN: return "boolean";
   case UNICODE:
   // Both string kinds become varchar of the given length, e.g. length 40 gives varchar(40).
   case STRING: return "varchar("+length+')';
   case DATE_TIME: return "timestamp";
   // Only the TEXT raw type becomes clob; every other raw type becomes blob.
   case BLOB: return brt == FieldDescriptor.BlobRawType.TEXT? "clob" : "blob";
   case GEOMETRY: return "geometry";
   case FILE: return "varchar(256)";
   default: return super.ct2sql(type, brt, length, indexed);
  }
 }

 @Override
 public String toCaseIfNeed(String name) {
  // A name starting with a double quote is returned as is; any other is upper-cased, e.g. abc
  // becomes ABC, as H2 stores unquoted identifiers.
  if (Strings.startsWith(name, '\"')) return name;
  return name.toUpperCase();
 }
}
