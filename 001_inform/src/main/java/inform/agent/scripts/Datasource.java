package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * Datasource of a task: the records of a table (or of the root table of a search) selected into a
 * rowset with a cursor. Scripts see its fields as properties named by the field idents; a change
 * of a field marks the record modified in the task, which saves it with save().
 * <p>
 * The content of a datasource component is the query description SqlGenerator reads, with the same
 * tags: 5 - table id, 14 - content of a search, 23 - fetch limit, 31 - id of a search node,
 * 40 - sorting, 50 - placement of nulls in sorting.
 */
public class Datasource extends ServerSideComponent implements Dataset, RowsetAccessor, DatasourceField.RowListener
{
	public static final int TAG_DS_TABLE = 5;
	public static final int TAG_DS_SEARCH = 14;
	public static final int TAG_DS_FETCH_LIMIT = 23;
	public static final int TAG_DS_SEARCH_NODE = 31;
	public static final int TAG_DS_SORTING = 40;
	public static final int TAG_DS_NULL_SORT_KIND = 50;

	/** Kind of the script context of a datasource. */
	static final int SSCONTEXT_DATASOURCE = 6;

	public final SSContext.Component ssContext;
	/**
	 * Only the tags kept while loading reach this description. executeSelect hands its bytes to
	 * SqlGenerator, so a tag not copied here never reaches the query.
	 */
	private final ByteArrayOutputStream description = new ByteArrayOutputStream();
	private final TaggedWriter descriptionWriter = new TaggedWriter(description);
	private double tableId;
	private double searchId;
	private TableDescriptor table;
	private LinkedHashMap<String, DatasourceField> fieldsByIdent;
	private HashMap<Integer, DatasourceField> fieldsById;
	private Rowset rowset;
	private int recordCount;

	/**
	 * A datasource of a data model; its content is read by load.
	 */
	public Datasource(SSContext parentContext, Task task, Scriptable scope, ComponentHeader header)
	{
		super(task, scope, header);
		ssContext = createContext(parentContext);
	}

	/**
	 * A datasource made by a script over a table or a search (NaN or 0 for the one not given).
	 */
	public Datasource(SSContext parentContext, Task task, double tableId, double searchId) throws IOException
	{
		// No scope: the datasource is made by a script, with an id generated by the task.
		super(task, null, task.generateId());
		ssContext = createContext(parentContext);
		// NaN and 0 both mean "not given", and nothing is written for them.
		if (!Double.isNaN(tableId) && tableId != 0)
		{
			this.tableId = tableId;
			descriptionWriter.putDouble(TAG_DS_TABLE, tableId);
		}
		if (!Double.isNaN(searchId) && searchId != 0)
		{
			this.searchId = searchId;
			descriptionWriter.putDouble(TAG_DS_SEARCH_NODE, searchId);
		}
		// The table is resolved at once, so giving neither id fails here with an InformException.
		afterLoad();
	}

	private SSContext.Component createContext(SSContext parentContext)
	{
		// Without a parent context ssContext stays null, and afterLoad skips the context.
		if (parentContext == null)
			return null;
		SSContext.Component result = new SSContext.Component(parentContext, SSCONTEXT_DATASOURCE);
		result.id = getId();
		return result;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException
	{
		// Tags not listed are ignored and are not copied to the description.
		switch (tag)
		{
			case TAG_DS_TABLE:
				tableId = in.getDouble();
				descriptionWriter.putDouble(TAG_DS_TABLE, tableId);
				break;
			case TAG_DS_SEARCH_NODE:
				searchId = in.getDouble();
				descriptionWriter.putDouble(TAG_DS_SEARCH_NODE, searchId);
				break;
			case TAG_DS_SEARCH:
			case TAG_DS_FETCH_LIMIT:
			case TAG_DS_SORTING:
			case TAG_DS_NULL_SORT_KIND:
				// Copied with its tag and left unread, for SqlGenerator to read.
				in.transferTag(descriptionWriter);
				break;
		}
	}

	/**
	 * Resolves the table: the one given, or the root table of the search.
	 */
	@Override
	public void afterLoad()
	{
		double id = tableId;
		// A given table id wins. The search supplies the root table only when no table is given. A
		// node that is not a FindNode leaves 0, which throws below.
		if (id == 0 && searchId != 0)
		{
			Node node = MtdEngine.getNode(searchId);
			if (node instanceof FindNode)
				id = ((FindNode)node).getDescriptor().getRootTableId();
		}
		if (id == 0)
			throw new InformException("Не задана таблица источника данных " + this);
		table = TableDescriptor.get(id);
		if (ssContext != null)
		{
			// The node and the table of the context are both the resolved table, also when it came
			// from a search.
			ssContext.nodeId = ssContext.tableId = id;
			ssContext.script = getName();
		}
	}

	@Override
	public TableDescriptor getTableDescriptor()
	{
		if (table == null)
			afterLoad();
		return table;
	}

	//-------------------------------------------------------------------------
	// fields

	private void createFields()
	{
		// Fields are made once, on first use, in the table's field order.
		if (fieldsByIdent != null)
			return;
		fieldsByIdent = new LinkedHashMap<>();
		fieldsById = new HashMap<>();
		for (FieldDescriptor fd : getTableDescriptor().getFields())
		{
			DatasourceField field = DatasourceField.create(ssContext, fd, task, this);
			field.setParentScope(this);
			fieldsById.put(fd.getId(), field);
			// A field without an ident can be reached by id but not as a property.
			if (fd.getIdent() != null)
				fieldsByIdent.put(fd.getIdent(), field);
		}
	}

	@Override
	public DatasetField findfieldById(int fieldId)
	{
		createFields();
		return fieldsById.get(fieldId);
	}

	@Override
	public DatasetField findFieldPath(int[] fieldIdPath)
	{
		if (fieldIdPath == null || fieldIdPath.length == 0)
			return null;
		DatasetField field = findfieldById(fieldIdPath[0]);
		// Each later id is looked up in the directory of the previous field. For the path {3, 7},
		// field 3 must be a DirectoryField and 7 a field of its directory; a non-directory field
		// before the end gives null.
		for (int i = 1; field != null && i < fieldIdPath.length; i++)
			field = field instanceof DirectoryField ? ((DirectoryField)field).getDirectoryField(fieldIdPath[i]) : null;
		return field;
	}

	/** Fields are properties named by their idents (after the own properties). */
	@Override
	public Object get(String name, Scriptable start)
	{
		// Own properties win, so a field whose ident equals a method name such as next is
		// reachable only by id.
		Object result = super.get(name, start);
		if (result == NOT_FOUND)
		{
			createFields();
			DatasourceField field = fieldsByIdent.get(name);
			if (field != null)
				result = field;
		}
		return result;
	}

	//-------------------------------------------------------------------------
	// records

	@Override
	public boolean isSelected()
	{
		return rowset != null;
	}

	/** The records are selected (and not released by close). */
	public boolean isLoaded()
	{
		return rowset != null;
	}

	@PropertyTag
	public int getRecordCount()
	{
		return rowset != null ? recordCount : 0;
	}

	@Override
	public Rowset executeSelect() throws SQLException
	{
		TableDescriptor table = getTableDescriptor();
		DatabaseConnection connection = task.getDBManager().getConnection(table.getDbId(), "Datasource");
		SqlGenerator generator = new SqlGenerator(task.getHost());
		generator.setConstants(task.getConstants());
		GeneratedSql sql = generator.getGeneratedSql(SqlGenerator.Method.DEFAULT,
			connection.getDescriptor().getDatabaseType().kind, description.toByteArray());
		if (sql.isHasError())
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		Rowset result = new Rowset();
		int count = 0;
		// An empty dataset runs no query: the rowset is empty and the count is 0.
		if (!sql.isEmptyDataset())
		{
			PreparedStatement statement = connection.prepareStatement("Datasource " + this, sql.getSqlText());
			try
			{
				sql.setParametersTo(statement);
				ResultSet rs = statement.executeQuery(ssContext);
				try
				{
					while (rs.next())
					{
						result.add(readRow(table, rs));
						count++;
					}
				}
				finally
				{
					// The result set is closed before the statement, also when reading a row
					// fails.
					rs.close();
				}
			}
			catch (IOException e)
			{
				throw InformException.wrap(e);
			}
			finally
			{
				statement.close();
			}
		}
		// The rowset is replaced only after every row is read. A failure keeps the previous rowset
		// and count.
		rowset = result;
		recordCount = count;
		return result;
	}

	@Override
	public boolean isCurrentRowAvailable()
	{
		return rowset != null && rowset.getCurrentRow() != null;
	}

	@Override
	public Row getCurrentRow()
	{
		return rowset != null ? rowset.getCurrentRow() : null;
	}

	/** Moves to the next record (selecting the records first when they are not); false after the last. */
	@Override
	@FunctionTag
	public boolean next() throws SQLException
	{
		// The first next() selects. The new rowset is before the first record, so this same call
		// moves to it.
		if (rowset == null)
			executeSelect();
		return rowset.next();
	}

	@Override
	@PropertyTag
	public Object getRecordID()
	{
		Row row = getCurrentRow();
		return row != null ? Double.valueOf(row.getId()) : null;
	}

	@Override
	public void rowModified(Row row)
	{
		List<Row> modified = task.getDBManager().getModifiedRows();
		// A row is listed once, however many of its fields change.
		if (row != null && !modified.contains(row))
			modified.add(row);
	}

	//-------------------------------------------------------------------------
	// release

	/** Releases the records; the script may not use the datasource any more. */
	@FunctionTag
	public void close()
	{
		internalClose();
		// internalClose alone releases the records but leaves the datasource attached to the task.
		task.detach(this);
	}

	/** Releases the records and the directory records of the fields. */
	public void internalClose()
	{
		// A later next() selects again.
		rowset = null;
		recordCount = 0;
		if (fieldsByIdent != null)
		{
			for (DatasourceField field : fieldsById.values())
				if (field instanceof DirectoryField)
					((DirectoryField)field).detachDirectoryRowset();
		}
	}

	@Override
	public String toString()
	{
		String name = getName() != null ? getName() : getTitle();
		return (name != null ? name : "") + "[" + getId() + "]";
	}

	//-------------------------------------------------------------------------
	// reading records

	/**
	 * The columns a select of the table reads, in the order SqlGenerator selects them: the
	 * implicit record id of an internal table first, then the stored fields.
	 */
	static List<FieldDescriptor> columns(TableDescriptor table)
	{
		List<FieldDescriptor> result = new ArrayList<>();
		FieldDescriptor recordId = table.getRecordIdField();
		// A record id whose index lies past the table's fields is an implicit column. It is read
		// first, before the stored fields.
		if (recordId != null && recordId.getIndex() >= table.getFields().size())
			result.add(recordId);
		for (FieldDescriptor field : table.getFields())
			if (!field.isAbstract())
				result.add(field);
		return result;
	}

	/**
	 * The row of the current record of a select of the columns.
	 */
	static Row readRow(TableDescriptor table, ResultSet rs) throws SQLException
	{
		List<FieldDescriptor> columns = columns(table);
		// One extra slot holds the implicit record id. With 4 fields its index is 4, so values has
		// length 5.
		Object[] values = new Object[table.getFields().size() + 1];
		int col = 0;
		for (FieldDescriptor field : columns)
			values[field.getIndex()] = readValue(rs, ++col, field);
		FieldDescriptor recordId = table.getRecordIdField();
		Object id = recordId != null ? values[recordId.getIndex()] : null;
		// Without a numeric id (no record id field, or a null one) the row gets a virtual id.
		Row row = new Row(table, id instanceof Number ? ((Number)id).doubleValue() : Row.generateVirtualRecordId(), false);
		for (int i = 0; i < values.length; i++)
			row.load(i, values[i]);
		return row;
	}

	private static Object readValue(ResultSet rs, int col, FieldDescriptor field) throws SQLException
	{
		Object value;
		switch (field.getType())
		{
			case BOOLEAN:
				value = Boolean.valueOf(rs.getBoolean(col));
				break;
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				value = Double.valueOf(rs.getAsDouble(col));
				break;
			case DATE_TIME:
				value = Double.valueOf(rs.getDateTime(col));
				break;
			case BLOB:
				return rs.getBlobBytes(col);
			case GEOMETRY:
				return rs.getGeometry(col);
			default:
				return rs.getString(col);
		}
		// wasNull is checked only for these typed getters, where a null column reads as false or
		// 0. The other branches return their value at once.
		return rs.wasNull() ? null : value;
	}
}
