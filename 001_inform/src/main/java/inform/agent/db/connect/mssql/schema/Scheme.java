/*
 * Describes one scheme of an MS SQL Server database. It makes the tables of the scheme as MS SQL
 * table objects and turns the platform's data types into MS SQL column type texts. Any type it
 * does not list is left to the common scheme.
 */
package inform.agent.db.connect.mssql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;

/** 
  Представление указанной схемы текущей БД MS SQL Server.
 */
public class Scheme extends DbScheme {
 public Scheme(String name, DatabaseConnection connection, DatabaseMetaData metaData) {
  // The base constructor takes the name last, so the arguments are reordered here.
  super(connection, metaData, name);
 }

 @Override protected DbTable newTableObject(String name) {return new Table(name, this);}

 @Override
 public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int length, boolean indexed) {
  // The indexed flag plays no part in this mapping.
  switch (type) {
   case DIRECTORY:
   case METATREE_NODE:
   case PRIMARY_KEY: return "bigint";
   case FLOAT:
   case INTERVAL: return "float";
   case INTEGER: return "int";
   case BOOLEAN: return "bit";
   // The length goes into the type as given: STRING of length 40 gives varchar(40), UNICODE of 40
   // nvarchar(40).
   case STRING: return "varchar("+length+')';
   case UNICODE: return "nvarchar("+length+')';
   case DATE_TIME: return "datetime";
   // Text blobs become varchar(max), every other raw type varbinary(max).
   case BLOB: return brt == FieldDescriptor.BlobRawType.TEXT ? "varchar(max)" : "varbinary(max)";
   case GEOMETRY: return "geometry";
   case FILE: return "varchar(256)";
   default: return super.ct2sql(type, brt, length, indexed);
  }
 }
}
