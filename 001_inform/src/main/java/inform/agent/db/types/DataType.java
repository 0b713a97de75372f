package inform.agent.db.types;

import inform.agent.db.FieldDescriptor;

import java.sql.Types;

/**
 * Field data types of the platform. The type id is the code that table descriptions, constants,
 * parameters and the tagged protocol carry; NONE (0) means no type.
 */
public enum DataType
{
	/**
	 * getDataTypeById returns the first match, so each id must belong to one constant only.
	 */
	NONE(0, SqlDataType.UNSUPPORTED, Types.OTHER),
	PRIMARY_KEY(1, SqlDataType.DOUBLE, Types.DOUBLE),
	INTEGER(2, SqlDataType.INTEGER, Types.INTEGER),
	FLOAT(3, SqlDataType.DOUBLE, Types.DOUBLE),
	STRING(4, SqlDataType.STRING, Types.VARCHAR),
	DATE_TIME(5, SqlDataType.DATE_TIME, Types.TIMESTAMP),
	/** A time span kept as a number of days. */
	INTERVAL(6, SqlDataType.DOUBLE, Types.DOUBLE),
	/** A reference to a record of a directory table. */
	DIRECTORY(7, SqlDataType.DOUBLE, Types.DOUBLE),
	BOOLEAN(8, SqlDataType.BOOLEAN, Types.BOOLEAN),
	BLOB(9, SqlDataType.BLOB, Types.BLOB),
	/** A blob kept in the file storage; the column holds the file reference. */
	FILE(10, SqlDataType.STRING, Types.VARCHAR),
	METATREE_NODE(11, SqlDataType.DOUBLE, Types.DOUBLE),
	VARIANT(12, SqlDataType.UNSUPPORTED, Types.OTHER),
	/** A decimal number too long for a double; its values travel as text. */
	BIG_NUMBER(13, SqlDataType.STRING, Types.NUMERIC),
	UNICODE(14, SqlDataType.UNICODE, Types.NVARCHAR),
	GEOMETRY(15, SqlDataType.GEOMETRY, Types.OTHER);

	private final int typeId;
	private final SqlDataType sqlDataType;
	private final int sqlType;

	DataType(int typeId, SqlDataType sqlDataType, int sqlType)
	{
		this.typeId = typeId;
		this.sqlDataType = sqlDataType;
		this.sqlType = sqlType;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public int toInt()
	{
		return typeId;
	}

	/**
	 * The SQL type values of this type are bound as.
	 */
	public SqlDataType toSqlDataType()
	{
		return sqlDataType;
	}

	/**
	 * The java.sql.Types code of this type, e.g. for registering an out parameter.
	 */
	public int getSqlType()
	{
		return sqlType;
	}

	/**
	 * True for the types whose values are numbers (dates and references included).
	 */
	public boolean isNumeric()
	{
		// BOOLEAN and BIG_NUMBER count as not numeric here.
		switch (this)
		{
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case DATE_TIME:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The type with the given id; an unknown id gives NONE.
	 */
	public static DataType getDataTypeById(int typeId)
	{
		// VALUES is scanned instead of values(), which builds a new array on each call.
		for (DataType t : VALUES)
			if (t.typeId == typeId)
				return t;
		return NONE;
	}

	/**
	 * The type of a value declared by a java.sql.Types code; codes of no field type give NONE.
	 * Whole numbers of any width become INTEGER here, as such values travel as int.
	 */
	public static DataType getDataTypeByJST(int sqlType)
	{
		switch (sqlType)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return BOOLEAN;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				// BIGINT gives INTEGER here, unlike getDataTypeBySqlTypeId, which gives
				// PRIMARY_KEY.
				return INTEGER;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				// NUMERIC and DECIMAL become FLOAT here, never BIG_NUMBER.
				return FLOAT;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DATE_TIME;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return STRING;
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				return UNICODE;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
				// CLOB and NCLOB count as blobs; getBlobRawType tells the text ones from the
				// binary ones.
				return BLOB;
			default:
				return NONE;
		}
	}

	/**
	 * The field type a database column of the given java.sql.Types code holds. BIGINT columns are
	 * taken as keys, since key and reference columns are created as 64-bit integers; structured and
	 * driver-specific types are taken as geometry.
	 */
	public static DataType getDataTypeBySqlTypeId(int sqlType)
	{
		switch (sqlType)
		{
			case Types.BIGINT:
				return PRIMARY_KEY;
			case Types.STRUCT:
			case Types.OTHER:
				return GEOMETRY;
			default:
				return getDataTypeByJST(sqlType);
		}
	}

	/**
	 * How a blob column of the given java.sql.Types code keeps its content: character large
	 * objects as text, everything else as binary.
	 */
	public static FieldDescriptor.BlobRawType getBlobRawType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.CLOB:
			case Types.NCLOB:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return FieldDescriptor.BlobRawType.TEXT;
			default:
				return FieldDescriptor.BlobRawType.BINARY;
		}
	}

	/**
	 * Enum constants are built before this field, so values() already holds all of them here.
	 */
	private static final DataType[] VALUES = values();
}
