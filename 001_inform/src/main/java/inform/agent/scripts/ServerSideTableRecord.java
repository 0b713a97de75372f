package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.common.SmartScriptableObject;

import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

/**
 * The "table" of a server-side table script: the script adds result records with append() and
 * sets the fields of the added record (properties named by the field idents of the table); the
 * request sends the result rowset to the client. The records are not saved to a database.
 */
public class ServerSideTableRecord extends SmartScriptableObject implements RowsetAccessor
{
	@ObjectSizer.HintShared
	private final ServerSideTable owner;
	private TableDescriptor table;
	private final HashMap<String, DatasourceField> fieldsByIdent = new HashMap<>();
	private final HashMap<Integer, DatasourceField> fieldsById = new HashMap<>();
	private final Rowset result = new Rowset();
	private Row current;
	/** How blob values are sent to the client, as the request asks. */
	int blobReceiving;
	/** The records are sent in chunks as the script adds them (the result is not sorted as a whole). */
	boolean chunkSend;

	ServerSideTableRecord(ServerSideTable owner, int nullSortKind)
	{
		this.owner = owner;
	}

	/** Sets the table whose fields the records have. */
	public void setTable(double tableId)
	{
		table = TableDescriptor.get(tableId);
		// Both maps are emptied first, so calling setTable again keeps no field of the previous
		// table.
		fieldsByIdent.clear();
		fieldsById.clear();
		for (FieldDescriptor fd : table.getFields())
		{
			DatasourceField field = DatasourceField.create(owner.ssContext, fd, owner, this);
			// Fields are reached through the record, which is their scope.
			field.setParentScope(this);
			fieldsById.put(fd.getId(), field);
			// A field without an ident can be reached by id only (findfieldById), not as a script
			// property.
			if (fd.getIdent() != null)
				fieldsByIdent.put(fd.getIdent(), field);
		}
	}

	public TableDescriptor getMetadata()
	{
		// append, getTableDescriptor and getMetadata all need setTable to have been called first.
		if (table == null)
			throw new InformException("Не задана таблица серверной таблицы " + owner);
		return table;
	}

	public void setBlobReceiving(int blobReceiving)
	{
		this.blobReceiving = blobReceiving;
	}

	/** The records the script added, in their order. */
	public Rowset getResultRowset()
	{
		return result;
	}

	/** Adds a record with null values and makes it the current one. */
	@FunctionTag
	public void append()
	{
		// Each record gets a virtual id, since none comes from a database. The new record replaces
		// the current one, and earlier records stay in the result.
		current = new Row(getMetadata(), Row.generateVirtualRecordId(), true);
		result.add(current);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		// Own properties such as append win over a field of the same ident.
		Object value = super.get(name, start);
		if (value == NOT_FOUND)
		{
			DatasourceField field = fieldsByIdent.get(name);
			if (field != null)
				value = field;
		}
		return value;
	}

	@Override
	public TableDescriptor getTableDescriptor()
	{
		return getMetadata();
	}

	@Override
	public boolean isCurrentRowAvailable()
	{
		// No record is current before the first append.
		return current != null;
	}

	@Override
	public Row getCurrentRow()
	{
		return current;
	}

	@Override
	public DatasetField findfieldById(int fieldId)
	{
		return fieldsById.get(fieldId);
	}
}
