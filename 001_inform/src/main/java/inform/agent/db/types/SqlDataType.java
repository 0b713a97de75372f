package inform.agent.db.types;

/**
 * Types of SQL parameters and columns as they are bound to statements. The codes are the ones the
 * tagged protocol uses for typed parameter values (tag = code), so get(int) decodes a value tag.
 */
public enum SqlDataType
{
	/** A value of no supported SQL type; in a value stream tag 1 stands for a NULL of that kind. */
	UNSUPPORTED(1, "неподдерживаемый тип"),
	INTEGER(2, "целое"),
	DOUBLE(3, "дробное"),
	STRING(4, "строка"),
	BLOB(5, "BLOB"),
	DATE_TIME(6, "дата и время"),
	UNICODE(7, "строка Unicode"),
	BOOLEAN(8, "логическое"),
	GEOMETRY(9, "геометрия"),
	TIMESTAMP(10, "метка времени");

	/**
	 * The code is the tag of a value on the wire. Changing one changes what clients read.
	 */
	private final int code;
	private final String caption;

	SqlDataType(int code, String caption)
	{
		this.code = code;
		this.caption = caption;
	}

	public int toInteger()
	{
		return code;
	}

	/**
	 * Human-readable name of the type, for messages.
	 */
	public String getCaption()
	{
		return caption;
	}

	/**
	 * The type with the given code, or null for an unknown code.
	 */
	public static SqlDataType get(int code)
	{
		// Codes are not ordinals, so the lookup compares codes. For example, INTEGER has code 2
		// but ordinal 1.
		for (SqlDataType t : VALUES)
			if (t.code == code)
				return t;
		return null;
	}

	/**
	 * The SQL type a field type is bound as; no type gives UNSUPPORTED.
	 */
	public static SqlDataType get(DataType type)
	{
		return type == null ? UNSUPPORTED : type.toSqlDataType();
	}

	/**
	 * Kept once, because values() returns a new array on every call.
	 */
	private static final SqlDataType[] VALUES = values();
}
