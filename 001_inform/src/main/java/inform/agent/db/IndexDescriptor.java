package inform.agent.db;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Описание индекса таблицы.
 * <p>
 * Read from one index sub-stream of the table content; the tags are the TAG_ID_* constants.
 * Fields are given by their ids, so the index is read after all fields of the table.
 */
public class IndexDescriptor {

	/** Index access method (PostgreSQL). */
	public enum Method {
		/**
		 * The position of each constant is its stored value, because fromInt reads the value as an
		 * index into values(). New methods go at the end, or stored indexes change their meaning.
		 */
		DEFAULT,
		BTREE,
		GiST,
		SPGiST,
		GIN,
		BRIN,
		RUM;

		public static Method fromInt(int value) {
			Method[] all = values();
			// A negative value or one past the last constant gives DEFAULT, so an unknown method
			// in the content does not fail the read.
			return value >= 0 && value < all.length ? all[value] : DEFAULT;
		}
	}

	static final int TAG_ID_ID = 1;
	static final int TAG_ID_NAME = 2;
	static final int TAG_ID_RAW_NAME = 3;
	static final int TAG_ID_UNIQUE = 4;
	static final int TAG_ID_STRONG_UNIQUE = 5;
	static final int TAG_ID_DESCENDING = 6;
	static final int TAG_ID_CLUSTERED = 7;
	static final int TAG_ID_BITMAP = 8;
	static final int TAG_ID_METHOD = 9;
	static final int TAG_ID_USE_TGRM = 10;
	static final int TAG_ID_CONDITION = 11;
	static final int TAG_ID_FIELDS = 12;		// little-endian int array of field ids
	static final int TAG_ID_DIM1_MIN = 13;
	static final int TAG_ID_DIM1_MAX = 14;
	static final int TAG_ID_DIM2_MIN = 15;
	static final int TAG_ID_DIM2_MAX = 16;
	static final int TAG_ID_DIM_TOLERANCE = 17;
	static final int TAG_ID_DATABASES = 18;	// little-endian int array of database kinds

	private int id;
	private String name;
	private String rawName;
	private boolean unique;
	private boolean strongUnique;
	private boolean descending;
	private boolean clustered;
	private boolean bitmap;
	private Method method = Method.DEFAULT;
	private boolean useTGRM;
	private String condition;
	private final ArrayList<FieldDescriptor> fields = new ArrayList<>();
	/**
	 * These bounds (-180..180 and -90..90) and the tolerance 0.005 stay in force when the content
	 * has no such tags.
	 */
	private double dim1Min = -180;
	private double dim1Max = 180;
	private double dim2Min = -90;
	private double dim2Max = 90;
	private double dimTolerance = 0.005;
	private int[] databases;
	private boolean sridChanged;

	/**
	 * An index built in code, for example one of a system table.
	 */
	public IndexDescriptor(int id, String rawName, boolean unique, FieldDescriptor... fields) {
		this.id = id;
		// An index built in code has no separate name, so its name is the raw name.
		this.name = rawName;
		this.rawName = rawName;
		this.unique = unique;
		Collections.addAll(this.fields, fields);
	}

	/**
	 * The index of one index sub-stream of the table content; field ids are resolved in table.
	 */
	IndexDescriptor(TableDescriptor table, TaggedReader in) throws IOException, TaggedReaderException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_ID_ID:
					id = in.getInt();
					break;
				case TAG_ID_NAME:
					name = in.getString();
					break;
				case TAG_ID_RAW_NAME:
					rawName = in.getString();
					break;
				case TAG_ID_UNIQUE:
					unique = in.getBoolean();
					break;
				case TAG_ID_STRONG_UNIQUE:
					strongUnique = in.getBoolean();
					break;
				case TAG_ID_DESCENDING:
					descending = in.getBoolean();
					break;
				case TAG_ID_CLUSTERED:
					clustered = in.getBoolean();
					break;
				case TAG_ID_BITMAP:
					bitmap = in.getBoolean();
					break;
				case TAG_ID_METHOD:
					method = Method.fromInt(in.getInt());
					break;
				case TAG_ID_USE_TGRM:
					useTGRM = in.getBoolean();
					break;
				case TAG_ID_CONDITION:
					condition = in.getString();
					break;
				case TAG_ID_FIELDS:
					// Ids are resolved in the table as it is now, so all fields must already be in
					// it. Duplicate ids in the array add the same field twice.
					for (int fieldId : LittleEndian.toIntArray(in.getRaw())) {
						FieldDescriptor field = table.getFieldDescriptor(fieldId);
						// fields unknown to the table are left out of the index
						if (field != null) {
							fields.add(field);
						}
					}
					break;
				case TAG_ID_DIM1_MIN:
					dim1Min = in.getDouble();
					break;
				case TAG_ID_DIM1_MAX:
					dim1Max = in.getDouble();
					break;
				case TAG_ID_DIM2_MIN:
					dim2Min = in.getDouble();
					break;
				case TAG_ID_DIM2_MAX:
					dim2Max = in.getDouble();
					break;
				case TAG_ID_DIM_TOLERANCE:
					dimTolerance = in.getDouble();
					break;
				case TAG_ID_DATABASES:
					databases = LittleEndian.toIntArray(in.getRaw());
					break;
			}
		}
		// When no name was given (or it was empty), the raw name is used. Both may still be null.
		if (Strings.isVoid(name)) {
			name = rawName;
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRawName() {
		return rawName;
	}

	public boolean isUnique() {
		return unique;
	}

	/** A unique index in which nulls are equal to each other too. */
	public boolean isStrongUnique() {
		// The strong flag counts only for a unique index. A strong but non-unique index reports
		// false.
		return unique && strongUnique;
	}

	public boolean isDescending() {
		return descending;
	}

	public boolean isClustered() {
		return clustered;
	}

	public boolean isBitmap() {
		return bitmap;
	}

	public Method getMethod() {
		return method;
	}

	/** GIN index with trigram operators. */
	public boolean isUseTGRM() {
		return useTGRM;
	}

	/** Condition of a partial index, empty for a full one. */
	public String getCondition() {
		return condition;
	}

	public Collection<FieldDescriptor> getFields() {
		return fields;
	}

	/** A spatial index: one on a geometry field. */
	public boolean isSDOType() {
		// One geometry field is enough to make the whole index spatial.
		for (FieldDescriptor field : fields) {
			if (field.getType() == DataType.GEOMETRY) {
				return true;
			}
		}
		return false;
	}

	public double getDim1Min() {
		return dim1Min;
	}

	public double getDim1Max() {
		return dim1Max;
	}

	public double getDim2Min() {
		return dim2Min;
	}

	public double getDim2Max() {
		return dim2Max;
	}

	public double getDimTolerance() {
		return dimTolerance;
	}

	public boolean isSRIDChanged() {
		return sridChanged;
	}

	public void setSRIDChanged(boolean sridChanged) {
		this.sridChanged = sridChanged;
	}

	/** An index limited to some database kinds exists only in those. */
	public boolean isApplicableTo(DatabaseType type) {
		// A null or empty list means the index applies to every database kind.
		if (databases == null || databases.length == 0) {
			return true;
		}
		for (int kind : databases) {
			if (DatabaseType.get(kind) == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The column list of CREATE INDEX: "A DESC, B DESC" with the given operator class after each
	 * column. With strongUnique nullable columns are compared through COALESCE, so that nulls
	 * collide as well.
	 */
	public String fieldsList(boolean strongUnique, DbScheme scheme, String fieldOptions) {
		StringBuilder out = new StringBuilder();
		String sep = "";
		for (FieldDescriptor field : fields) {
			out.append(sep);
			sep = ", ";
			String column = scheme.enquoteIfNeed(field.getRawName());
			// Only nullable columns are wrapped. For a type with no replacement value, nullValue
			// is null and the plain column is used, so nulls of that column still do not collide.
			String nullValue = strongUnique && field.isNullable() ? nullReplacement(field.getType()) : null;
			if (nullValue != null) {
				// For example, nullable STRING column A gives "(COALESCE(A, ''))". A null then
				// also collides with a stored '' (or with 0 for the numeric kinds).
				out.append("(COALESCE(").append(column).append(", ").append(nullValue).append("))");
			} else {
				out.append(column);
			}
			// Options follow each column and come before DESC. Options "gin_trgm_ops" with
			// descending give "A gin_trgm_ops DESC, B gin_trgm_ops DESC".
			if (!Strings.isVoid(fieldOptions)) {
				out.append(' ').append(fieldOptions);
			}
			// Descending is one flag for the whole index, so every column gets DESC.
			if (descending) {
				out.append(" DESC");
			}
		}
		return out.toString();
	}

	/** A value that stands for null in a strong unique index; null when the type has none. */
	private static String nullReplacement(DataType type) {
		// Any type not listed, such as dates, booleans or geometry, has no replacement value.
		switch (type) {
			case STRING:
			case UNICODE:
				return "''";
			case INTEGER:
			case FLOAT:
			case DIRECTORY:
			case PRIMARY_KEY:
				return "0";
			default:
				return null;
		}
	}

	@Override
	public String toString() {
		return name + " (" + rawName + ")";
	}
}
