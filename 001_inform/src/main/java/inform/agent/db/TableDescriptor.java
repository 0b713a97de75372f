package inform.agent.db;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Описание таблицы данных: вид, база данных, физическое имя, поля, индексы, связи.
 * <p>
 * Built from the binary content of a table node. The content starts with the empty tag 150 and
 * holds these top-level tags:
 * <ul>
 * <li>1 - kind ({@link Kind#toInt()}), 2 - caption, 3 + 151 - database node id,
 * 4 - audit type ({@link AuditType#toInt()}), 5 - externally stored structure is managed (bool),
 * 6 - check referring integrity (bool), 7 - periodic storage (bool), 8 - query of a view,
 * 9 - id of the record id field of a non-internal table, 23 - physical name;</li>
 * <li>10 + 202 - a field, 11 + 202 - an index, 12 + 202 - a link (one sub-stream each, see
 * {@link FieldDescriptor}, {@link IndexDescriptor}, {@link TableLinkList}).</li>
 * </ul>
 * An internal table has an implicit record id column "ID" (field id -1), which is not among
 * {@link #getFields()}; an internal table without a physical name is named "T" + node id.
 * The metabase's own tables are defined in code by the getSystem… methods.
 */
public class TableDescriptor {

	/** Table kinds; the value is also the subtype shown for the table node. */
	public enum Kind {
		/**
		 * The values are stored in content and mapped back by fromInt, so they must not change. An
		 * unknown value reads as INTERNAL.
		 */
		INTERNAL(0),
		EXTERNAL(1),
		VIRTUAL(2),
		VIEW(3);

		private final int value;

		Kind(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		public int getSubType() {
			return value;
		}

		public static Kind fromInt(int value) {
			for (Kind k : values()) {
				if (k.value == value) {
					return k;
				}
			}
			return INTERNAL;
		}
	}

	/** Audit of the table data. */
	public enum AuditType {
		NONE(0),
		MODIFICATIONS(1),
		VALUES(2);

		private final int value;

		AuditType(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		/**
		 * An unknown value reads as NONE, that is, no audit.
		 */
		public static AuditType fromInt(int value) {
			for (AuditType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return NONE;
		}
	}

	/** Id of the metabase connection. */
	public static final double METABASE_ID = 2.0;

	/** Name and field id of the implicit record id column of internal tables. */
	private static final String RECORD_ID_NAME = "ID";
	/**
	 * This id is never put in fieldsById; getFieldDescriptor reaches the implicit field through
	 * recordIdField.
	 */
	private static final int RECORD_ID_FIELD_ID = -1;

	static final int TAG_TD_KIND = 1;
	static final int TAG_TD_CAPTION = 2;
	static final int TAG_TD_DATABASE = 3;
	static final int TAG_TD_AUDIT = 4;
	static final int TAG_TD_EXTERNAL_MANAGED = 5;
	static final int TAG_TD_CHECK_REFERRING = 6;
	static final int TAG_TD_PERIODIC = 7;
	static final int TAG_TD_VIEW_SQL = 8;
	static final int TAG_TD_RECORD_ID_FIELD = 9;
	static final int TAG_TD_FIELD = 10;
	static final int TAG_TD_INDEX = 11;
	static final int TAG_TD_LINK = 12;
	static final int TAG_TD_RAW_NAME = 23;

	/**
	 * Entries are compared with the upper-cased, unquoted last part of the raw name, so they must
	 * be upper case.
	 */
	private static final String[] SYSTEM_TABLE_NAMES = {
		MetadataNodeReader.MTD_TREE,
		MetadataNodeReader.MTD_TREE_LOG,
		MetadataNodeReader.MTD_CONF_NODES,
		MetadataNodeReader.MTD_CONF,
		MetadataNodeReader.MTD_AGENTS,
		MetadataNodeReader.MTD_LOCKS,
		MetadataNodeReader.MTD_TICKETS,
		"MTD_ASSEMBLY_STATE",
	};

	private final double nodeId;
	/** caption written in the content */
	private String caption;
	/** name of the table node: given, or read from the node when captionFromNode is set */
	private String nodeName;
	/**
	 * getCaption reads the node name once and then clears this flag, so later renames of the node
	 * are not seen by this descriptor.
	 */
	private boolean captionFromNode;
	private Kind kind = Kind.INTERNAL;
	private double dbId;
	private String rawName;
	private AuditType auditType = AuditType.NONE;
	private boolean externalStructureManaged;
	private boolean checkReferringIntegrity;
	private boolean hasPeriodicStorage;
	private String viewSql;
	private final ArrayList<FieldDescriptor> fields = new ArrayList<>();
	private final List<FieldDescriptor> fieldsView = Collections.unmodifiableList(fields);
	private final IntegerHash<FieldDescriptor> fieldsById = new IntegerHash<>();
	/**
	 * Keys are upper-cased and unquoted names, so lookups ignore letter case. Of two fields with
	 * the same name, the first one is kept.
	 */
	private final HashMap<String, FieldDescriptor> fieldsByRawName = new HashMap<>();
	private FieldDescriptor recordIdField;
	private final ArrayList<IndexDescriptor> indexes = new ArrayList<>();
	private final ArrayList<byte[]> links = new ArrayList<>();

	//-------------------------------------------------------------------------
	// construction

	/**
	 * A table of the node, with the caption taken from the node's name when asked for.
	 */
	public TableDescriptor(double nodeId, byte[] content, boolean captionFromNode) throws InformException {
		this.nodeId = nodeId;
		this.captionFromNode = captionFromNode;
		load(content);
	}

	public TableDescriptor(double nodeId, byte[] content) throws InformException {
		this(nodeId, content, false);
	}

	/**
	 * A table of the node, read from the node's current content.
	 */
	public TableDescriptor(double nodeId, boolean captionFromNode) throws InformException {
		this(nodeId, tableNode(nodeId).getContent(), captionFromNode);
	}

	/**
	 * A table of the node with the given name. The binary content is read; text (DSL) content is
	 * not interpreted here, so a table given by DSL alone is described as empty.
	 */
	public TableDescriptor(double nodeId, String nodeName, byte[] content, String dslContent) throws InformException {
		this.nodeId = nodeId;
		this.nodeName = nodeName;
		load(content);
	}

	/**
	 * An external table with a managed structure built in code, such as a table of the metabase.
	 */
	public TableDescriptor(String rawName, double dbId) {
		// Node id 0 marks a table that is no node. It gets no generated "T" name, no node lookup
		// for its caption, and no id in toString.
		this.nodeId = 0;
		this.kind = Kind.EXTERNAL;
		this.externalStructureManaged = true;
		this.rawName = rawName;
		this.caption = rawName;
		this.dbId = dbId;
	}

	/** Adds a field to a table built in code; a primary key field becomes its record id. */
	public FieldDescriptor addField(FieldDescriptor field) {
		putField(field);
		// Only the first primary key field becomes the record id; later ones remain plain key
		// fields.
		if (field.isPrimaryKey() && recordIdField == null) {
			recordIdField = field;
			field.setRecordIdPresentation();
		}
		return field;
	}

	/** Adds an index to a table built in code. */
	public IndexDescriptor addIndex(IndexDescriptor index) {
		indexes.add(index);
		return index;
	}

	private void putField(FieldDescriptor field) {
		// The index is the position in fields, which Row uses as the place of the field's value.
		// It must be set before the field is added.
		field.index = fields.size();
		fields.add(field);
		fieldsById.add(field);
		if (!Strings.isVoid(field.getRawName())) {
			fieldsByRawName.putIfAbsent(nameKey(field.getRawName()), field);
		}
	}

	private static String nameKey(String name) {
		return Strings.unquote(name).toUpperCase();
	}

	private void load(byte[] content) throws InformException {
		// With empty content the table stays INTERNAL with no raw name, and no implicit record id
		// is created, because that happens only after a read.
		if (content == null || content.length == 0) {
			return;
		}
		// 0 means the content names no record id field.
		int recordIdFieldId = 0;
		ArrayList<byte[]> indexStreams = new ArrayList<>();
		try {
			TaggedReader in = new TaggedReader(content);
			while (in.next()) {
				switch (in.getCurrentTag()) {
					case TAG_TD_KIND:
						kind = Kind.fromInt(in.getInt());
						break;
					case TAG_TD_CAPTION:
						caption = in.getString();
						break;
					case TAG_TD_DATABASE:
						dbId = in.getNodeID();
						break;
					case TAG_TD_AUDIT:
						auditType = AuditType.fromInt(in.getInt());
						break;
					case TAG_TD_EXTERNAL_MANAGED:
						externalStructureManaged = in.getBoolean();
						break;
					case TAG_TD_CHECK_REFERRING:
						checkReferringIntegrity = in.getBoolean();
						break;
					case TAG_TD_PERIODIC:
						hasPeriodicStorage = in.getBoolean();
						break;
					case TAG_TD_VIEW_SQL:
						viewSql = in.getString();
						break;
					case TAG_TD_RECORD_ID_FIELD:
						recordIdFieldId = in.getInt();
						break;
					case TAG_TD_FIELD:
						putField(new FieldDescriptor(this, in.getSubStreamReader()));
						break;
					case TAG_TD_INDEX:
						// indexes name fields by id, so they are read after all fields
						indexStreams.add(in.getSubStreamData());
						break;
					case TAG_TD_LINK:
						links.add(in.getSubStreamData());
						break;
					case TAG_TD_RAW_NAME:
						rawName = in.getString();
						break;
				}
			}
			// Indexes are built only after the loop, when every field is known.
			for (byte[] stream : indexStreams) {
				indexes.add(new IndexDescriptor(this, new TaggedReader(stream)));
			}
		} catch (IOException e) {
			// A read error is rethrown with the table's node id in its detail.
			throw InformException.wrap(e).detail("Ошибка чтения описания таблицы [" + NumberConverter.doubleToString(nodeId) + "]");
		}
		// An internal table of node 123 without a physical name is named "T123". External tables
		// and tables built in code get no generated name.
		if (Strings.isVoid(rawName) && kind != Kind.EXTERNAL && nodeId != 0) {
			rawName = "T" + NumberConverter.doubleToString(nodeId);
		}
		if (kind == Kind.INTERNAL) {
			// The implicit ID field takes index fields.size(), the extra last place of a Row. It
			// is kept out of fieldsById and fieldsByRawName, and tag 9 is ignored for internal
			// tables.
			recordIdField = new FieldDescriptor(this, RECORD_ID_FIELD_ID, RECORD_ID_NAME, DataType.PRIMARY_KEY, 0, false).setPrimaryKey();
			recordIdField.index = fields.size();
		} else {
			// Order of choice: the field named by tag 9, then the first stored primary key field.
			// The record id may still stay null.
			recordIdField = recordIdFieldId != 0 ? fieldsById.get(recordIdFieldId) : null;
			if (recordIdField == null) {
				for (FieldDescriptor field : fields) {
					if (field.isPrimaryKey() && !field.isAbstract()) {
						recordIdField = field;
						break;
					}
				}
			}
			if (recordIdField != null) {
				recordIdField.setRecordIdPresentation();
			}
		}
	}

	private static TableNode tableNode(double nodeId) throws InformException {
		Node node = MtdEngine.getValidNode(nodeId);
		if (!(node instanceof TableNode)) {
			throw new InformException("Узел [" + NumberConverter.doubleToString(nodeId) + "] не является таблицей");
		}
		return (TableNode) node;
	}

	//-------------------------------------------------------------------------
	// lookup by node id

	/**
	 * The descriptor of the table node; fails when there is no such node or it is no table.
	 */
	public static TableDescriptor get(double tableId) throws InformException {
		return tableNode(tableId).getDescriptor();
	}

	/**
	 * The descriptor of the table node, or null when there is no such table.
	 */
	public static TableDescriptor getIfExists(double tableId) throws InformException {
		// Id 0 is never a table. A missing or non-table node gives null here, where get fails.
		if (tableId == 0) {
			return null;
		}
		Node node = MtdEngine.getNode(tableId);
		if (!(node instanceof TableNode)) {
			return null;
		}
		return ((TableNode) node).getDescriptor();
	}

	//-------------------------------------------------------------------------
	// properties

	public double getNodeId() {
		return nodeId;
	}

	/** The name of the table node, else the caption in the content, else the physical name. */
	public String getCaption() throws InformException {
		// The node name is fetched only once. If the node is missing, the caption or the raw name
		// is used.
		if (captionFromNode && nodeId != 0) {
			captionFromNode = false;
			Node node = MtdEngine.getNode(nodeId);
			if (node != null) {
				nodeName = node.getName();
			}
		}
		if (!Strings.isVoid(nodeName)) {
			return nodeName;
		}
		return Strings.isVoid(caption) ? rawName : caption;
	}

	public Kind getKind() {
		return kind;
	}

	public double getDbId() {
		return dbId;
	}

	/** Physical name of the table in its database. */
	public String getRawName() {
		return rawName;
	}

	/** The table has no physical name. */
	public boolean urawnamed() {
		return Strings.isVoid(rawName);
	}

	public AuditType getAuditType() {
		return auditType;
	}

	/** The structure of the external table is created and altered by the agent. */
	public boolean isExternalStructureManaged() {
		return externalStructureManaged;
	}

	public boolean isCheckReferringIntegrity() {
		return checkReferringIntegrity;
	}

	public boolean isHasPeriodicStorage() {
		return hasPeriodicStorage;
	}

	/** The table has records in a database: anything but a virtual table. */
	public boolean isOperableTable() {
		// A view counts as operable; a table without a database does not.
		return kind != Kind.VIRTUAL && dbId != 0;
	}

	/** The table is a physical table of a database. */
	public boolean isRealTable() {
		// Views and virtual tables are not physical tables.
		return (kind == Kind.INTERNAL || kind == Kind.EXTERNAL) && dbId != 0;
	}

	/** The physical name is one of the metabase's own tables. */
	public boolean isSystemTableName() {
		if (Strings.isVoid(rawName)) {
			return false;
		}
		String name = nameKey(rawName);
		// A qualified name is cut at the last dot, so SCHEMA.MTD_TREE matches as MTD_TREE.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = Strings.unquote(name.substring(dot + 1));
		}
		for (String systemName : SYSTEM_TABLE_NAMES) {
			if (systemName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** A field of the table, whose values are stored in blob files. */
	public boolean isHasBlobFile() {
		for (FieldDescriptor field : fields) {
			if (!field.isAbstract() && !Strings.isVoid(field.getBlobFS())) {
				return true;
			}
		}
		return false;
	}

	/** The query of a view (the text after "CREATE VIEW name AS"); empty when none is set. */
	public String getSqlForView() {
		// Never null, so callers may append the result directly.
		return viewSql == null ? "" : viewSql;
	}

	//-------------------------------------------------------------------------
	// database

	/**
	 * The connection descriptor of the table's database.
	 */
	public DatabaseDescriptor getDatabaseDescriptor() throws InformException {
		if (dbId == 0) {
			throw new InformException("У таблицы " + this + " не задана база данных");
		}
		return databaseDescriptor(dbId);
	}

	/**
	 * The connection descriptor of the database with the id: the metabase or a connection node.
	 */
	static DatabaseDescriptor databaseDescriptor(double dbId) throws InformException {
		// The metabase id is resolved without a node lookup, since the metabase is no node.
		if (dbId == METABASE_ID) {
			return DatabaseDescriptor.getMetabase();
		}
		Node node = MtdEngine.getValidNode(dbId);
		if (!(node instanceof DatabaseNode)) {
			throw new InformException("Узел [" + NumberConverter.doubleToString(dbId) + "] не является узлом подключения к базе данных");
		}
		return ((DatabaseNode) node).getDescriptor();
	}

	/**
	 * The connection descriptor of the table's database, or null when the connection node is
	 * missing.
	 */
	public DatabaseDescriptor getDbDescIfExists() throws InformException {
		// The metabase is checked first, then a missing database (0) gives null.
		if (dbId == METABASE_ID) {
			return DatabaseDescriptor.getMetabase();
		}
		if (dbId == 0) {
			return null;
		}
		Node node = MtdEngine.getNode(dbId);
		if (!(node instanceof DatabaseNode)) {
			return null;
		}
		return ((DatabaseNode) node).getDescriptor();
	}

	//-------------------------------------------------------------------------
	// fields

	/** Fields of the table in their order; the implicit record id of internal tables is not here. */
	public List<FieldDescriptor> getFields() {
		return fieldsView;
	}

	/** The field with the id, or null; id -1 is the record id of an internal table. */
	public FieldDescriptor getFieldDescriptor(int fieldId) {
		FieldDescriptor field = fieldsById.get(fieldId);
		// The implicit record id is not in fieldsById, so id -1 of an internal table is found only
		// through this fallback.
		if (field == null && recordIdField != null && recordIdField.getId() == fieldId) {
			field = recordIdField;
		}
		return field;
	}

	/** The field with the id; fails when the table has none. */
	public FieldDescriptor getExistingFieldDescriptor(int fieldId) throws InformException {
		FieldDescriptor field = getFieldDescriptor(fieldId);
		if (field == null) {
			throw new InformException("Поле [" + fieldId + "] не найдено в таблице " + this);
		}
		return field;
	}

	/** The field with the id; fails with the message when the id is not set or not found. */
	public FieldDescriptor getValidFieldDescriptor(int fieldId, String message) throws InformException {
		// Id 0 counts as not set and fails with the message given.
		FieldDescriptor field = fieldId == 0 ? null : getFieldDescriptor(fieldId);
		if (field == null) {
			throw new InformException(message).detail("Таблица " + this + ", поле [" + fieldId + "]");
		}
		return field;
	}

	/** The field with the physical name (in any letter case), or null. */
	public FieldDescriptor getField(String rawName) {
		if (Strings.isVoid(rawName)) {
			return null;
		}
		String key = nameKey(rawName);
		FieldDescriptor field = fieldsByRawName.get(key);
		// This fallback lets "ID" (in any case) find the implicit record id of an internal table.
		if (field == null && recordIdField != null && nameKey(recordIdField.getRawName()).equals(key)) {
			field = recordIdField;
		}
		return field;
	}

	/** The field that holds the record id, or null when the table has none. */
	public FieldDescriptor getRecordIdField() {
		return recordIdField;
	}

	/** Fields of the primary key; for an internal table its record id. */
	public ArrayList<FieldDescriptor> getPrimaryKeyFields() {
		ArrayList<FieldDescriptor> result = new ArrayList<>();
		// An internal table's key is only its implicit ID, even when some fields are marked
		// primary key.
		if (kind == Kind.INTERNAL) {
			result.add(recordIdField);
			return result;
		}
		for (FieldDescriptor field : fields) {
			if (field.isPrimaryKey()) {
				result.add(field);
			}
		}
		// With no primary key fields, the record id is used. The list may still be empty, for
		// example for MTD_ASSEMBLY_STATE.
		if (result.isEmpty() && recordIdField != null) {
			result.add(recordIdField);
		}
		return result;
	}

	//-------------------------------------------------------------------------
	// indexes and links

	public Collection<IndexDescriptor> getIndexes() {
		// This is the live list, so additions through addIndex are visible to holders of it.
		return indexes;
	}

	/** The index with the id, or null. */
	public IndexDescriptor getIndexDescriptor(int indexId) {
		for (IndexDescriptor index : indexes) {
			if (index.getId() == indexId) {
				return index;
			}
		}
		return null;
	}

	/** Links of the table, read from the content on each call. */
	public TableLinkList getLinkList() throws IOException, TaggedReaderException {
		// The streams are parsed anew on every call into a new list, so changes to the returned
		// list do not last.
		TableLinkList list = new TableLinkList();
		for (byte[] stream : links) {
			list.load(new TaggedReader(stream));
		}
		return list;
	}

	/**
	 * Checks that every link starts at a stored field of the table and names the linked table.
	 */
	public void checkTableLinks() throws InformException {
		TableLinkList list;
		try {
			list = getLinkList();
		} catch (IOException e) {
			throw InformException.wrap(e).detail("Ошибка чтения связей таблицы " + this);
		}
		// The first invalid link fails the check; the later ones are not examined.
		for (TableLinkList.Link link : list) {
			FieldDescriptor field = getFieldDescriptor(link.fieldId);
			if (field == null) {
				throw new InformException("Связь таблицы " + this + " задана по отсутствующему полю [" + link.fieldId + "]");
			}
			if (field.isAbstract()) {
				throw new InformException("Связь таблицы " + this + " задана по нефизическому полю " + field);
			}
			if (link.tableId == 0) {
				throw new InformException("У связи таблицы " + this + " по полю " + field + " не задана связанная таблица");
			}
		}
	}

	@Override
	public String toString() {
		String name;
		try {
			name = getCaption();
		} catch (InformException e) {
			// If reading the caption fails, the raw name is used, so toString never throws.
			name = rawName;
		}
		StringBuilder out = new StringBuilder();
		out.append(Strings.isVoid(name) ? "" : name);
		// For example "caption [123]". A table built in code shows its caption only.
		if (nodeId != 0) {
			out.append(" [").append(NumberConverter.doubleToString(nodeId)).append(']');
		}
		return out.toString();
	}

	//-------------------------------------------------------------------------
	// tables of the metabase

	private static FieldDescriptor id(TableDescriptor t, int id, String name) {
		// The key column is not nullable. Through addField, the first key column becomes the
		// table's record id.
		return t.addField(new FieldDescriptor(t, id, name, DataType.PRIMARY_KEY, 0, false).setPrimaryKey());
	}

	private static FieldDescriptor number(TableDescriptor t, int id, String name, boolean nullable) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.FLOAT, 0, nullable));
	}

	private static FieldDescriptor integer(TableDescriptor t, int id, String name, boolean nullable) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.INTEGER, 0, nullable));
	}

	/**
	 * String, time, text, blob and boolean columns made by these helpers are always nullable.
	 */
	private static FieldDescriptor string(TableDescriptor t, int id, String name, int size) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.STRING, size, true));
	}

	private static FieldDescriptor time(TableDescriptor t, int id, String name) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.DATE_TIME, 0, true));
	}

	private static FieldDescriptor text(TableDescriptor t, int id, String name) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.BLOB, 0, true).setBlobRawType(FieldDescriptor.BlobRawType.TEXT));
	}

	private static FieldDescriptor blob(TableDescriptor t, int id, String name) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.BLOB, 0, true));
	}

	private static FieldDescriptor bool(TableDescriptor t, int id, String name) {
		return t.addField(new FieldDescriptor(t, id, name, DataType.BOOLEAN, 0, true));
	}

	/**
	 * MTD_TREE: the nodes of the metadata tree, one row per node.
	 */
	public static TableDescriptor getSystemMtdTree() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_TREE, METABASE_ID);
		id(t, 1, MetadataNodeReader.fieldId);
		FieldDescriptor parent = number(t, 2, MetadataNodeReader.fieldParentId, true);
		FieldDescriptor type = integer(t, 3, MetadataNodeReader.fieldNodeType, false);
		FieldDescriptor name = string(t, 4, MetadataNodeReader.fieldNodeName, 255);
		FieldDescriptor ident = string(t, 5, MetadataNodeReader.fieldIdentName, 255);
		string(t, 6, MetadataNodeReader.fieldNodeDescription, 2000);
		number(t, 7, MetadataNodeReader.fieldOwnerId, true);
		integer(t, 8, MetadataNodeReader.fieldOrderNo, true);
		time(t, 9, MetadataNodeReader.fieldCreationTime);
		time(t, 10, MetadataNodeReader.fieldModificationAttributeTime);
		time(t, 11, MetadataNodeReader.fieldModificationContentTime);
		number(t, 12, MetadataNodeReader.fieldModificationUserId, true);
		text(t, 13, MetadataNodeReader.fieldAttributesB64);
		time(t, 14, MetadataNodeReader.fieldApplicationTime);
		number(t, 15, MetadataNodeReader.fieldApplicationId, true);
		number(t, 16, MetadataNodeReader.fieldSessionId, true);
		text(t, 17, MetadataNodeReader.fieldContentAttrB64);
		number(t, 18, MetadataNodeReader.fieldReplId, true);
		number(t, 19, MetadataNodeReader.fieldReplNodeId, true);
		blob(t, 20, MetadataNodeReader.fieldRawContent);
		t.addIndex(new IndexDescriptor(1, "MTD_TREE_PARENT_IDX", false, parent));
		t.addIndex(new IndexDescriptor(2, "MTD_TREE_TYPE_IDX", false, type));
		t.addIndex(new IndexDescriptor(3, "MTD_TREE_NAME_IDX", false, name));
		t.addIndex(new IndexDescriptor(4, "MTD_TREE_IDENT_IDX", false, ident));
		return t;
	}

	/**
	 * MTD_TREE_LOG: the history of the metadata nodes, one row per operation with the node's
	 * attributes and content after it.
	 */
	public static TableDescriptor getSystemMtdTreeLog() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_TREE_LOG, METABASE_ID);
		id(t, 1, MetadataNodeReader.fieldId);
		FieldDescriptor node = number(t, 2, MetadataNodeReader.fieldNodeId, false);
		FieldDescriptor opTime = time(t, 3, MetadataNodeReader.fieldOpTime);
		number(t, 4, MetadataNodeReader.fieldUserId, true);
		integer(t, 5, MetadataNodeReader.fieldOpCode, false);
		integer(t, 6, MetadataNodeReader.fieldNodeType, true);
		string(t, 7, MetadataNodeReader.fieldNodeName, 255);
		number(t, 8, MetadataNodeReader.fieldParentId, true);
		string(t, 9, "ENTRY_COMMENT", 2000);
		FieldDescriptor repl = number(t, 10, MetadataNodeReader.fieldReplId, true);
		number(t, 11, MetadataNodeReader.fieldModificationUserId, true);
		time(t, 12, MetadataNodeReader.fieldModificationContentTime);
		time(t, 13, MetadataNodeReader.fieldModificationAttributeTime);
		text(t, 14, MetadataNodeReader.fieldAttributesB64);
		blob(t, 15, MetadataNodeReader.fieldRawContent);
		string(t, 16, MetadataNodeReader.fieldIdentName, 255);
		string(t, 17, MetadataNodeReader.fieldNodeDescription, 2000);
		number(t, 18, MetadataNodeReader.fieldOwnerId, true);
		integer(t, 19, MetadataNodeReader.fieldOrderNo, true);
		time(t, 20, MetadataNodeReader.fieldCreationTime);
		number(t, 21, MetadataNodeReader.fieldReplNodeId, true);
		number(t, 22, MetadataNodeReader.fieldSessionId, true);
		t.addIndex(new IndexDescriptor(1, "MTD_TREE_LOG_NODE_IDX", false, node));
		t.addIndex(new IndexDescriptor(2, "MTD_TREE_LOG_TIME_IDX", false, opTime));
		t.addIndex(new IndexDescriptor(3, "MTD_TREE_LOG_REPL_IDX", false, repl));
		return t;
	}

	/**
	 * MTD_CONF_NODES: named configurations of the users.
	 */
	public static TableDescriptor getSystemMtdConfNodes() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_CONF_NODES, METABASE_ID);
		id(t, 1, MetadataNodeReader.confFieldId);
		FieldDescriptor user = number(t, 2, MetadataNodeReader.confFieldUserId, true);
		string(t, 3, MetadataNodeReader.confFieldName, 255);
		blob(t, 4, MetadataNodeReader.confFieldContent);
		t.addIndex(new IndexDescriptor(1, "MTD_CONF_NODES_USER_IDX", false, user));
		return t;
	}

	/**
	 * MTD_CONF: configuration data of the users kept per node.
	 */
	public static TableDescriptor getSystemMtdConf() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_CONF, METABASE_ID);
		id(t, 1, MetadataNodeReader.confFieldId);
		FieldDescriptor user = number(t, 2, MetadataNodeReader.confFieldUserId, true);
		FieldDescriptor node = number(t, 3, MetadataNodeReader.confFieldNodeId, true);
		FieldDescriptor type = integer(t, 4, MetadataNodeReader.confFieldType, true);
		blob(t, 5, MetadataNodeReader.confFieldContent);
		t.addIndex(new IndexDescriptor(1, "MTD_CONF_USER_NODE_IDX", false, user, node, type));
		return t;
	}

	/**
	 * MTD_AGENTS: the agents working with the metabase, with the time of their last activity.
	 */
	public static TableDescriptor getSystemMtdAgents() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_AGENTS, METABASE_ID);
		id(t, 1, MetadataNodeReader.agentFieldID);
		string(t, 2, MetadataNodeReader.agentFieldServerID, 255);
		string(t, 3, MetadataNodeReader.agentFieldAgentID, 255);
		string(t, 4, MetadataNodeReader.agentFieldAgentName, 255);
		string(t, 5, MetadataNodeReader.agentFieldHostName, 255);
		number(t, 6, MetadataNodeReader.agentFieldAgentPID, true);
		number(t, 7, MetadataNodeReader.agentFieldWorkerID, true);
		string(t, 8, MetadataNodeReader.agentFieldAgentVersion, 64);
		time(t, 9, MetadataNodeReader.agentFieldConnected);
		time(t, 10, MetadataNodeReader.agentFieldActivity);
		return t;
	}

	/**
	 * MTD_LOCKS: locks of nodes and records; one lock per type, node and record, which the
	 * unique index enforces.
	 */
	public static TableDescriptor getSystemMtdLocks() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_LOCKS, METABASE_ID);
		id(t, 1, MetadataNodeReader.lockFieldID);
		FieldDescriptor app = number(t, 2, MetadataNodeReader.lockFieldAppID, true);
		FieldDescriptor type = integer(t, 3, MetadataNodeReader.lockFieldLockType, false);
		FieldDescriptor node = number(t, 4, MetadataNodeReader.lockFieldNodeID, false);
		FieldDescriptor record = number(t, 5, MetadataNodeReader.lockFieldRecordID, false);
		number(t, 6, MetadataNodeReader.lockFieldUserID, true);
		FieldDescriptor session = number(t, 7, MetadataNodeReader.lockFieldSessionID, true);
		time(t, 8, MetadataNodeReader.lockFieldCreationTime);
		// All three columns are not nullable, so uniqueness needs no null handling.
		t.addIndex(new IndexDescriptor(1, "MTD_LOCKS_UNIQUE_IDX", true, type, node, record));
		t.addIndex(new IndexDescriptor(2, "MTD_LOCKS_SESSION_IDX", false, session));
		t.addIndex(new IndexDescriptor(3, "MTD_LOCKS_APP_IDX", false, app));
		return t;
	}

	/**
	 * MTD_TICKETS: one-time keys by which a user opens a node without a password (GetTicket,
	 * TicketEngine).
	 */
	public static TableDescriptor getSystemMtdTickets() {
		TableDescriptor t = new TableDescriptor(MetadataNodeReader.MTD_TICKETS, METABASE_ID);
		id(t, 1, MetadataNodeReader.ticketFieldID);
		string(t, 2, MetadataNodeReader.ticketFieldIPAddress, 64);
		integer(t, 3, MetadataNodeReader.ticketFieldOpCode, false);
		number(t, 4, MetadataNodeReader.ticketFieldNodeID, false);
		number(t, 5, MetadataNodeReader.ticketFieldUserID, true);
		number(t, 6, MetadataNodeReader.ticketFieldSessionID, true);
		time(t, 7, MetadataNodeReader.ticketFieldCreationTime);
		string(t, 8, MetadataNodeReader.ticketFieldKey, 64);
		return t;
	}

	/**
	 * MTD_ASSEMBLY_STATE: the last check and the last application of each assembly version to
	 * the databases.
	 */
	public static TableDescriptor getSystemMtdAssemblyState() {
		TableDescriptor t = new TableDescriptor("MTD_ASSEMBLY_STATE", METABASE_ID);
		// This table has no id() column. Its recordIdField stays null, its primary key list is
		// empty, and only the unique index over name and version identifies a row.
		FieldDescriptor name = t.addField(new FieldDescriptor(t, 1, "ASSEMBLY_NAME", DataType.STRING, 255, false));
		FieldDescriptor version = t.addField(new FieldDescriptor(t, 2, "ASSEMBLY_VERSION", DataType.STRING, 64, false));
		time(t, 3, "VERIFY_TIME");
		bool(t, 4, "VERIFY_SUCCESS");
		time(t, 5, "APPLY_TIME");
		bool(t, 6, "APPLY_SUCCESS");
		t.addIndex(new IndexDescriptor(1, "MTD_ASSEMBLY_STATE_IDX", true, name, version));
		return t;
	}
}
