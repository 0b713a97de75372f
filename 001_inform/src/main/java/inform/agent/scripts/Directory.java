package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.DirectoryRowsetCacheKey;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The record of a directory table that a DIRECTORY field refers to in the current row of its
 * datasource. Scripts see the fields of the record as properties named by the field idents.
 * Records are read by id when first needed and kept in the task's rowset of the directory (shared
 * by the fields with the same table and field).
 */
public class Directory extends ScriptableObject implements RowsetAccessor, DatasourceField.RowListener
{
	private final SSContext ssContext;
	@ObjectSizer.HintShared
	private final Task task;
	/** The rowset of the referring field. */
	private final RowsetAccessor ra;
	private final FieldDescriptor referringField;
	private final TableDescriptor table;
	private final HashMap<String, DatasourceField> fieldsByIdent = new HashMap<>();
	private final HashMap<Integer, DatasourceField> fieldsById = new HashMap<>();
	private DirectoryRowset rowset;
	/**
	 * Caches lookups by record id. A null value means the record was looked up and does not exist,
	 * so it is not queried again until detach().
	 */
	private final HashMap<Double, Row> rows = new HashMap<>();

	Directory(SSContext ssContext, DirectoryField owner, Task task, RowsetAccessor ra, FieldDescriptor referringField,
		TableDescriptor table)
	{
		this.ssContext = ssContext;
		this.task = task;
		this.ra = ra;
		this.referringField = referringField;
		this.table = table;
		setParentScope(owner);
		for (FieldDescriptor fd : table.getFields())
		{
			DatasourceField field = DatasourceField.create(ssContext, fd, task, this);
			field.setParentScope(this);
			fieldsById.put(fd.getId(), field);
			// Fields without an ident can be reached only by id, not as script properties.
			if (fd.getIdent() != null)
				fieldsByIdent.put(fd.getIdent(), field);
		}
	}

	@Override
	public String getClassName()
	{
		return "Directory";
	}

	public DatasourceField getFieldById(int fieldId)
	{
		return fieldsById.get(fieldId);
	}

	public DatasourceField getFieldByName(String name)
	{
		return fieldsByIdent.get(name);
	}

	@Override
	public DatasetField findfieldById(int fieldId)
	{
		return getFieldById(fieldId);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		Object result = super.get(name, start);
		// Own properties of the object win over field idents of the same name.
		if (result == NOT_FOUND)
		{
			DatasourceField field = fieldsByIdent.get(name);
			if (field != null)
				result = field;
		}
		return result;
	}

	@Override
	public TableDescriptor getTableDescriptor()
	{
		return table;
	}

	@Override
	public boolean isCurrentRowAvailable()
	{
		return getCurrentRow() != null;
	}

	/** The record the referring field refers to, null when it is null or the record does not exist. */
	@Override
	public Row getCurrentRow()
	{
		if (!ra.isCurrentRowAvailable())
			return null;
		Row owner = ra.getCurrentRow();
		if (owner == null || owner.getNullFlag(referringField.getIndex()))
			return null;
		double id = owner.getNumeric(referringField.getIndex());
		Row row = rows.get(id);
		// containsKey tells a cached missing record (null) apart from an id not looked up yet.
		if (row == null && !rows.containsKey(id))
		{
			try
			{
				row = findRow(id);
			}
			catch (SQLException e)
			{
				// getCurrentRow cannot throw checked exceptions, so the SQL error is wrapped.
				throw InformException.wrap(e);
			}
			rows.put(id, row);
		}
		return row;
	}

	/** The record with the id from the task's rowset of the directory, read into it when absent. */
	private Row findRow(double id) throws SQLException
	{
		if (rowset == null)
			rowset = task.getDirectoryRowset(new DirectoryRowsetCacheKey(table.getNodeId(), referringField.getId()));
		// The scan is linear over every row any sharing Directory has added, so its cost grows
		// with the rowset.
		rowset.reset();
		while (rowset.next())
		{
			if (rowset.getCurrentRow().getId() == id)
				return rowset.getCurrentRow();
		}
		FieldDescriptor recordId = table.getRecordIdField();
		// Without a record id column the where clause cannot be built.
		if (recordId == null)
			throw new InformException("У справочника " + table + " нет поля идентификатора записи");
		DatabaseConnection connection = task.getDBManager().getConnection(table.getDbId(), "Directory");
		StringBuilder sql = new StringBuilder("select ");
		List<FieldDescriptor> columns = Datasource.columns(table);
		for (int i = 0; i < columns.size(); i++)
			sql.append(i == 0 ? "" : ",").append(columns.get(i).getRawName());
		sql.append(" from ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" where ").append(recordId.getRawName()).append("=?");
		PreparedStatement statement = connection.prepareStatement("Directory " + table, sql.toString());
		try
		{
			statement.setDouble(1, id);
			ResultSet rs = statement.executeQuery(ssContext);
			try
			{
				if (!rs.next())
					return null;
				Row row = Datasource.readRow(table, rs);
				// Added to the shared rowset so other holders of the same key find the record
				// without a query.
				rowset.add(row);
				return row;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			statement.close();
		}
	}

	@Override
	public void rowModified(Row row)
	{
		List<Row> modified = task.getDBManager().getModifiedRows();
		// Each modified row is listed once in the DB manager's modified rows.
		if (row != null && !modified.contains(row))
			modified.add(row);
	}

	/** Forgets the records read, so that they are read again when needed. */
	public void detach()
	{
		// The rowset is dropped too, so the next lookup takes it from the task again before
		// scanning.
		rowset = null;
		rows.clear();
	}
}
