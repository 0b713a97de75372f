package inform.agent.db.connect.postgresql.schema;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.postgresql.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/** 
  Представление указанной схемы текущей БД PostgreSQL.
 */
public class Scheme extends DbScheme{
	
	/** A connection that names no scheme works in its current one (current_schema()). */
	public Scheme(String name, Connection connection, DatabaseMetaData metaData){
		// A blank name is replaced by the connection's current schema, read once when the scheme
		// is made.
		super(connection, metaData, Strings.isVoid(name) ? currentSchema(metaData) : name);
	}

	private static String currentSchema(DatabaseMetaData metaData){
		try{
			return metaData.getConnection().getSchema();
		}catch(SQLException e){
			// The checked exception is wrapped because this runs inside the super call's argument.
			throw InformException.wrap(e);
		}
	}

	@Override
	protected DbTable newTableObject(String name){
		return new Table(name, this);
	}

	@Override
	public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int length, boolean indexed){
		switch(type){
		case DIRECTORY:
		case METATREE_NODE:
		case PRIMARY_KEY:
			return "bigint";
		// Fractions are kept exactly: the statements bind them as numeric.
		case FLOAT:
		case INTERVAL:
		// BIG_NUMBER is also numeric, so no value goes through a binary float.
		case BIG_NUMBER:
			return "numeric";
		case INTEGER:
			return "integer";
		case BOOLEAN:
			return "boolean";
		// STRING and UNICODE map to the same varchar; the database encoding alone decides the
		// characters.
		case UNICODE:
		case STRING:
			return "varchar("+length+')';
		case DATE_TIME:
			// This is timestamp without time zone.
			return "timestamp";
		// Text blobs become text, every other raw type bytea.
		case BLOB:
			return brt==FieldDescriptor.BlobRawType.TEXT?"text":"bytea";
		case GEOMETRY:
			return "geometry";
		case FILE:
			return "varchar(256)";
		default:
			return super.ct2sql(type, brt, length, indexed);
		}
	}
}
