package inform.agent.db;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;

import java.io.IOException;

/**
 * Описание поля таблицы.
 * <p>
 * Read from one field sub-stream of the table content (see {@link TableDescriptor}); the tags of
 * that sub-stream are the TAG_FD_* constants below. Node references follow the usual convention:
 * a marker tag and then the id in tag 151.
 */
public class FieldDescriptor implements IntegerHash.Entry {

	/** Kind of BLOB content, which selects BLOB or CLOB-like columns. */
	public enum BlobRawType {
		BINARY(0),
		TEXT(1);

		private final int value;

		BlobRawType(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		public static BlobRawType fromInt(int value) {
			// Any value other than 1 reads as BINARY; for example, an unknown 5 does.
			return value == TEXT.value ? TEXT : BINARY;
		}
	}

	/** Generator of automatic field values. */
	public enum AutoValueGenerator {
		NONE(0),
		COUNTER(1),
		SCRIPT(2),
		BLOBSIZE(3);

		private final int value;

		AutoValueGenerator(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		public static AutoValueGenerator fromInt(int value) {
			for (AutoValueGenerator g : values()) {
				if (g.value == value) {
					return g;
				}
			}
			// An unknown value reads as NONE rather than failing.
			return NONE;
		}
	}

	/** Field kinds: a stored column, a virtual field and a field computed by the query. */
	public static final int KIND_PHYSICAL = 0;
	public static final int KIND_VIRTUAL = 1;
	public static final int KIND_CALCULATED = 2;

	static final int TAG_FD_ID = 1;
	static final int TAG_FD_TYPE = 2;
	static final int TAG_FD_IDENT = 3;
	static final int TAG_FD_CAPTION = 4;
	static final int TAG_FD_RAW_NAME = 5;
	static final int TAG_FD_SIZE = 6;
	static final int TAG_FD_PRECISION = 7;
	static final int TAG_FD_KIND = 8;
	static final int TAG_FD_NOT_NULL = 9;
	static final int TAG_FD_PRIMARY_KEY = 10;
	static final int TAG_FD_REFERENCE = 11;		// + tag 151 with the referenced table id
	static final int TAG_FD_REF_FIELD = 12;		// + tag 163 with the referenced field id
	static final int TAG_FD_DONT_CHECK_REFS = 13;
	static final int TAG_FD_FOREIGN_KEY = 14;
	static final int TAG_FD_FOREIGN_KEY_NAME = 15;
	static final int TAG_FD_BLOB_RAW_TYPE = 16;
	static final int TAG_FD_BLOB_FS = 17;
	static final int TAG_FD_BLOB_FS_TYPE = 18;
	static final int TAG_FD_FORMAT = 19;
	static final int TAG_FD_DEF_VALUE = 20;
	static final int TAG_FD_GENERATOR = 21;
	static final int TAG_FD_GENERATOR_NAME = 22;

	private final TableDescriptor table;
	/**
	 * -1 until a position in the table is assigned.
	 */
	int index = -1;

	private int id;
	private DataType type = DataType.NONE;
	private String ident;
	private String caption;
	private String rawName;
	private int size;
	/**
	 * -1 means not rounded, see getPrecision().
	 */
	private int precision = -1;
	private int kind = KIND_PHYSICAL;
	/**
	 * Stays true unless the stream says NOT NULL or the field is a primary key.
	 */
	private boolean nullable = true;
	private boolean primaryKey;
	private boolean recordIdPresentation;
	/**
	 * 0 means no referenced table, and isForeignKey() relies on that.
	 */
	private double referenceId;
	private int refFieldId;
	private boolean dontCheckRefs;
	private boolean foreignKey;
	private String foreignKeyName;
	private BlobRawType blobRawType = BlobRawType.BINARY;
	private String blobFS;
	private int blobFSType;
	private int format;
	private String defValue;
	private AutoValueGenerator autoValueGenerator = AutoValueGenerator.NONE;
	private String valueGeneratorName;

	/**
	 * A field built in code, for example a column of a system table.
	 */
	public FieldDescriptor(TableDescriptor table, int id, String rawName, DataType type, int size, boolean nullable) {
		this.table = table;
		this.id = id;
		this.rawName = rawName;
		// ident and caption default to the raw name for fields built in code.
		this.ident = rawName;
		this.caption = rawName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
	}

	/**
	 * The field of one field sub-stream of the table content.
	 */
	FieldDescriptor(TableDescriptor table, TaggedReader in) throws IOException, TaggedReaderException {
		this.table = table;
		// Tags not listed fall through the switch and are ignored. A tag seen twice keeps its last
		// value.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_FD_ID:
					id = in.getInt();
					break;
				case TAG_FD_TYPE:
					type = DataType.getDataTypeById(in.getInt());
					break;
				case TAG_FD_IDENT:
					ident = in.getString();
					break;
				case TAG_FD_CAPTION:
					caption = in.getString();
					break;
				case TAG_FD_RAW_NAME:
					rawName = in.getString();
					break;
				case TAG_FD_SIZE:
					size = in.getInt();
					break;
				case TAG_FD_PRECISION:
					precision = in.getInt();
					break;
				case TAG_FD_KIND:
					kind = in.getInt();
					break;
				case TAG_FD_NOT_NULL:
					// The stream stores NOT NULL, the opposite of nullable.
					nullable = !in.getBoolean();
					break;
				case TAG_FD_PRIMARY_KEY:
					primaryKey = in.getBoolean();
					break;
				case TAG_FD_REFERENCE:
					referenceId = in.getNodeID();
					break;
				case TAG_FD_REF_FIELD:
					refFieldId = in.getFieldID();
					break;
				case TAG_FD_DONT_CHECK_REFS:
					dontCheckRefs = in.getBoolean();
					break;
				case TAG_FD_FOREIGN_KEY:
					foreignKey = in.getBoolean();
					break;
				case TAG_FD_FOREIGN_KEY_NAME:
					foreignKeyName = in.getString();
					break;
				case TAG_FD_BLOB_RAW_TYPE:
					blobRawType = BlobRawType.fromInt(in.getInt());
					break;
				case TAG_FD_BLOB_FS:
					blobFS = in.getString();
					break;
				case TAG_FD_BLOB_FS_TYPE:
					blobFSType = in.getInt();
					break;
				case TAG_FD_FORMAT:
					format = in.getInt();
					break;
				case TAG_FD_DEF_VALUE:
					defValue = in.getString();
					break;
				case TAG_FD_GENERATOR:
					autoValueGenerator = AutoValueGenerator.fromInt(in.getInt());
					break;
				case TAG_FD_GENERATOR_NAME:
					valueGeneratorName = in.getString();
					break;
			}
		}
		// type is never left null: a missing or unresolved type becomes NONE.
		if (type == null) {
			type = DataType.NONE;
		}
		// a primary key column never holds nulls
		if (primaryKey) {
			// This is done after the loop, so it holds whatever the order of the NOT_NULL and
			// PRIMARY_KEY tags.
			nullable = false;
		}
	}

	@Override
	public int key() {
		// The field id is the key the field is hashed under.
		return id;
	}

	public int getId() {
		return id;
	}

	/** Position of the field in the table (and so of its value in a row). */
	public int getIndex() {
		return index;
	}

	public String getIdent() {
		return ident;
	}

	public String getCaption() {
		// A void caption falls back to the raw name.
		return Strings.isVoid(caption) ? rawName : caption;
	}

	public String getRawName() {
		return rawName;
	}

	public DataType getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	/** Digits after the point for FLOAT fields; negative when the value is not rounded. */
	public int getPrecision() {
		return precision;
	}

	public int getKind() {
		return kind;
	}

	/** A field without a column of its own in the table. */
	public boolean isVirtual() {
		// KIND_CALCULATED counts as virtual too, not only KIND_VIRTUAL.
		return kind != KIND_PHYSICAL;
	}

	/** A field that is not read from or written to the table. */
	public boolean isAbstract() {
		// Same test as isVirtual(): every kind but KIND_PHYSICAL.
		return kind != KIND_PHYSICAL;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** The field holds the record id of the table. */
	public boolean isRecordIdPresentation() {
		return recordIdPresentation;
	}

	/** Id of the table a DIRECTORY field refers to. */
	public double getReferenceId() {
		return referenceId;
	}

	/** Id of the shown field of the referenced table. */
	public int getRefFieldId() {
		return refFieldId;
	}

	public boolean isDontCheckRefs() {
		return dontCheckRefs;
	}

	/** The column gets a foreign key constraint to the referenced table. */
	public boolean isForeignKey() {
		// The flag alone is not enough: with referenceId 0 there is no foreign key.
		return foreignKey && referenceId != 0;
	}

	/** Descriptor of the table the foreign key refers to, null without a foreign key. */
	public TableDescriptor foreignKeyDir() throws InformException {
		if (!isForeignKey()) {
			return null;
		}
		// a table referring to itself is not looked up again
		if (table != null && table.getNodeId() == referenceId) {
			return table;
		}
		// When this gives null, foreignKeyRefs() gives null too.
		return TableDescriptor.getIfExists(referenceId);
	}

	/** Raw name of the table the foreign key refers to, null without a foreign key. */
	public String foreignKeyRefs() throws InformException {
		TableDescriptor dir = foreignKeyDir();
		return dir == null ? null : dir.getRawName();
	}

	/** Name of the foreign key constraint; empty when the database names it. */
	public String foreignKeyRawName() {
		return foreignKeyName;
	}

	public BlobRawType getBlobRawType() {
		return blobRawType;
	}

	/** Mount point of the blob file storage that holds the values of the field. */
	public String getBlobFS() {
		return blobFS;
	}

	/** Naming of the blob files: 0 - by record, 1 - by SHA-1 of the content. */
	public int getBlobFSType() {
		return blobFSType;
	}

	public boolean isHashedBlobFs() {
		// Any non-zero type counts as hashed, not only 1.
		return blobFSType != 0;
	}

	public int getFormat() {
		return format;
	}

	public boolean isHasDefValue() {
		// A void default counts as none.
		return !Strings.isVoid(defValue);
	}

	/** Default value of the column as SQL text. */
	public String getDefValue() {
		return defValue;
	}

	public AutoValueGenerator getAutoValueGenerator() {
		return autoValueGenerator;
	}

	public String getValueGeneratorName() {
		return valueGeneratorName;
	}

	public void toLogString(StringBuilder out) {
		// Gives, for example, "Name [5] (NAME_COL)". The raw name part is left out when it is
		// void.
		out.append(getCaption()).append(" [").append(id).append("]");
		if (!Strings.isVoid(rawName)) {
			out.append(" (").append(rawName).append(')');
		}
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		toLogString(out);
		return out.toString();
	}

	//-------------------------------------------------------------------------
	// setters of fields built in code

	public FieldDescriptor setPrimaryKey() {
		// A primary key also marks the record id and is never null.
		primaryKey = true;
		recordIdPresentation = true;
		nullable = false;
		return this;
	}

	public FieldDescriptor setBlobRawType(BlobRawType blobRawType) {
		this.blobRawType = blobRawType;
		return this;
	}

	void setRecordIdPresentation() {
		recordIdPresentation = true;
	}
}
