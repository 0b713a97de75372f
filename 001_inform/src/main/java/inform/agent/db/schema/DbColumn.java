package inform.agent.db.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * A column of a table or view. The values come from the catalog (see DbColumnable) or from the
 * field the column was created for.
 */
public class DbColumn extends DbObject
{
	public final DbColumnable table;
	
	public DataType type = DataType.NONE;
	public FieldDescriptor.BlobRawType blobRawType = FieldDescriptor.BlobRawType.BINARY;
	public boolean keyable = true;
	public boolean nullable = true;
	public int size;
	
	protected String sqlTypeName;
	protected String defValue;
	protected String foreignKeyName;
	protected String foreignKeyRefs;
	
	public DbColumn(String name, DbColumnable table)
	{ super(name); this.table = table; }
	
	public DbColumn(String name, DbColumnable table, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable)
	{
		super(name);
		this.table = table;
		this.type = type;
		this.blobRawType = brt;
		this.size = size;
		this.nullable = nullable;
		this.keyable = type!=DataType.BLOB;
	}
	
	@Override public DbColumnable getParent() { return table; }
	
	public DataType getType() { return type; }
	
	public int getSize() { return size; }
	
	public boolean isNullable() { return nullable; }
	
	public void setSqlTypeName(String sqlTypeName) { this.sqlTypeName = sqlTypeName; }
	
	/** The default value expression as the catalog reports it. */
	public void setDefValue(String defValue) { this.defValue = defValue; }
	
	/**
	 * The type as the catalog names it; for a column made here, the type built from the field
	 * type.
	 */
	public String getSqlType()
	{
		if(sqlTypeName!=null) return sqlTypeName;
		return scheme().ct2sql(type, blobRawType, size, false);
	}
	
	//////////////////////////////////////////////////////////////////////
	// foreign key
	
	public void setForeignKey(String name, String refs)
	{ foreignKeyName = name; foreignKeyRefs = refs; }
	
	public boolean isForeignKey() { return foreignKeyRefs!=null; }
	
	public String getForeignKeyName() { return foreignKeyName; }
	
	/** The name of the table the key refers to. */
	public String getForeignKeyRefs() { return foreignKeyRefs; }
	
	public void dropForeignKey(SSContext ssContext, Statement statement) throws SQLException
	{
		if(foreignKeyRefs==null) return;
		if(foreignKeyName!=null)
			statement.execute(ssContext, "ALTER TABLE "+table.fullName()+" DROP CONSTRAINT "+scheme().enquoteIfNeed(foreignKeyName));
		log("DROP FOREIGN KEY", "[%s] -> [%s]", fullName(), foreignKeyRefs);
		foreignKeyName = null;
		foreignKeyRefs = null;
	}
	
	//////////////////////////////////////////////////////////////////////
	// type checks
	
	private static final int C_NUMBER = 1;
	private static final int C_BOOLEAN = 2;
	private static final int C_STRING = 3;
	private static final int C_DATE = 4;
	private static final int C_BLOB = 5;
	private static final int C_GEOMETRY = 6;
	private static final int C_OTHER = 7;
	
	/** The storage class of a type: types of one class are stored alike. */
	private static int category(DataType t)
	{
		if(t==null) return C_OTHER;
		switch(t)
		{
			case DIRECTORY:
			case METATREE_NODE:
			case PRIMARY_KEY:
			case FLOAT:
			case INTERVAL:
			case BIG_NUMBER:
			case INTEGER: return C_NUMBER;
			case BOOLEAN: return C_BOOLEAN;
			case STRING:
			case UNICODE:
			case FILE: return C_STRING;
			case DATE_TIME: return C_DATE;
			case BLOB: return C_BLOB;
			case GEOMETRY: return C_GEOMETRY;
			default: return C_OTHER;
		}
	}
	
	private static boolean isFractional(DataType t)
	{ return t==DataType.FLOAT||t==DataType.INTERVAL||t==DataType.BIG_NUMBER; }
	
	/**
	 * True when the values of the field fit into this column as it is: one storage class, no
	 * fractions into an integer column, a string column at least as long and a blob of the same
	 * raw type.
	 */
	private boolean storesValuesOf(FieldDescriptor fd)
	{
		DataType ft = fd.getType();
		int c = category(ft);
		if(c!=category(type)||c==C_OTHER&&ft!=type) return false;
		switch(c)
		{
			case C_NUMBER: return !(isFractional(ft)&&type==DataType.INTEGER);
			case C_STRING: return size<=0||size>=fd.getSize();
			case C_BLOB: return blobRawType==fd.getBlobRawType();
			default: return true;
		}
	}
	
	/**
	 * An existing column can stand for the field when it stores its values and takes nulls if
	 * the field does.
	 */
	public boolean canHold(FieldDescriptor fd)
	{ return storesValuesOf(fd)&&(nullable||!fd.isNullable()); }
	
	/**
	 * True when the column needs no change for the field; a key column may stay NOT NULL.
	 */
	public boolean compatibleTo(FieldDescriptor fd)
	{
		if(!storesValuesOf(fd)) return false;
		if(nullable&&!fd.isNullable()) return false;
		if(!nullable&&fd.isNullable()&&!fd.isRecordIdPresentation()&&!fd.isPrimaryKey()) return false;
		return true;
	}
	
	/**
	 * Blobs and geometry cannot be converted to another storage class, nor a blob to another raw
	 * type.
	 */
	public boolean isCannotConvertType(FieldDescriptor fd)
	{
		int from = category(type);
		int to = category(fd.getType());
		if(from==C_BLOB&&to==C_BLOB) return blobRawType!=fd.getBlobRawType();
		if(from==to) return false;
		return from==C_BLOB||to==C_BLOB||from==C_GEOMETRY||to==C_GEOMETRY;
	}
	
	/**
	 * Changes the type and nullability of the column in place. A record id column is always NOT
	 * NULL.
	 */
	public void setType(SSContext ssContext, Statement statement, DataType type, FieldDescriptor.BlobRawType brt, int size,
			boolean nullable, boolean recordIdPresentation, FieldDescriptor fd) throws SQLException
	{
		DbScheme s = scheme();
		boolean nn = !nullable||recordIdPresentation;
		String sqlType = s.ct2sql(type, brt, size, recordIdPresentation);
		statement.execute(ssContext, "ALTER TABLE "+table.fullName()+" ALTER COLUMN "+s.enquoteIfNeed(name)+' '+sqlType+(nn?" NOT NULL":" NULL"));
		this.type = type;
		this.blobRawType = brt;
		this.size = size;
		this.nullable = !nn;
		this.keyable = type!=DataType.BLOB;
		this.sqlTypeName = sqlType;
		log("ALTERED", "[%s] %s%s", fullName(), sqlType, nn?" NOT NULL":"");
	}
	
	/**
	 * Appends the expression that gives the value of this column in the type of the target
	 * column: the bare name within one storage class, a CAST otherwise.
	 */
	public void appendConvertTo(DbColumn target, StringBuilder sql)
	{
		String n = scheme().enquoteIfNeed(name);
		if(category(type)==category(target.type)&&!(isFractional(type)&&target.type==DataType.INTEGER))
			sql.append(n);
		else
			sql.append("CAST(").append(n).append(" AS ").append(target.getSqlType()).append(')');
	}
	
	//////////////////////////////////////////////////////////////////////
	// DbObject
	
	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{ statement.execute(ssContext, "ALTER TABLE "+table.fullName()+" DROP COLUMN "+scheme().enquoteIfNeed(name)); }
	
	@Override
	public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException
	{ statement.execute(ssContext, "ALTER TABLE "+table.fullName()+" RENAME COLUMN "+scheme().enquoteIfNeed(name)+" TO "+scheme().enquoteIfNeed(to)); }
}
