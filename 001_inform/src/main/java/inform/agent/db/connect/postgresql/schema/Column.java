/*
 * A PostgreSQL column that passes its values to the common column, moving size before nullability
 * for that constructor.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.types.DataType;

/** 
  Столбец таблицы PostgreSQL.
 */
class Column extends DbColumn {
	
	Column(String name, DataType type, FieldDescriptor.BlobRawType brt, boolean nullable, int size, Table table){
		super(name, table, type, brt, size, nullable);
	}
}
