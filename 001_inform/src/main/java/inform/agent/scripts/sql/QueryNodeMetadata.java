/*
 * Wraps the TableDescriptor loaded for one node id and adds lookups of its fields by
 * case-insensitive name and by id. The constructor fills both indexes once, from the descriptor's
 * fields and then its record-id field. Most getters delegate to the descriptor. The node id is
 * also the key under which instances are stored in a DoubleHash.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class QueryNodeMetadata implements DoubleHash.Entry {
	
	public QueryNodeMetadata(double nodeId) throws IOException, InformException {
		tableDescriptor=new TableDescriptor(nodeId, true);
		
		fieldsByName=new HashMap<String, FieldDescriptor>();
		fieldsById=new IntegerHash<FieldDescriptor>();
		for (FieldDescriptor field : tableDescriptor.getFields()) {
			String name = field.getIdent();
			// A field is named by its ident, falling back to its raw name; a field with neither is
			// left out of both indexes, not only the name map.
			if (name==null || name.isEmpty()) {
				name = field.getRawName();
				if (name==null || name.isEmpty()) continue;
			}
			name = name.toUpperCase();
			// On a name clash the first field keeps the name, so a later field with the same
			// uppercased name can be reached only by id.
			if (!fieldsByName.containsKey(name)) {
				fieldsByName.put(name, field);
			}
			fieldsById.add(field);
		}
		FieldDescriptor field = tableDescriptor.getRecordIdField();
		if (field!=null) {
			String name = field.getIdent();
			if (name==null || name.isEmpty()) {
				name = field.getRawName();
				// A nameless record-id field ends the constructor without being indexed;
				// getFieldById(-1) can still reach it through the descriptor.
				if (name==null || name.isEmpty()) return;
			}
			name = name.toUpperCase();
			if (!fieldsByName.containsKey(name)) {
				fieldsByName.put(name, field);
			}
			fieldsById.add(field);
		}
	}
	
	public FieldDescriptor getFieldByName(String fieldName) {
		if (fieldsByName==null) return null;
		// Names are stored uppercased, so "price" and "PRICE" find the same field.
		fieldName = fieldName.toUpperCase();
		return fieldsByName.get(fieldName);
	}

	public FieldDescriptor getFieldById(int id) {
		if (fieldsById==null) return null;
		FieldDescriptor result = fieldsById.get(id);
		// Id -1 falls back to the record-id field when nothing was indexed under that id.
		if (result==null && id==-1) {
			result=tableDescriptor.getRecordIdField();
		}
		return result;
	}

	
	public double getDatabaseId() {
		return tableDescriptor.getDbId();
	}

	public TableDescriptor.Kind getKind() {
		return tableDescriptor.getKind();
	}

	public TableLinkList getLinkList() throws IOException, TaggedReaderException {
		return tableDescriptor.getLinkList();
	}

	public double getNodeId() {
		return tableDescriptor.getNodeId();
	}

	public String getRawName() {
		return tableDescriptor.getRawName();
	}

	public FieldDescriptor getRecordIdField() {
		return tableDescriptor.getRecordIdField();
	}
	
	public TableDescriptor getDescriptor() {
		return tableDescriptor;
	}
	
	public DatabaseType getDatabaseType() {
		return tableDescriptor.getDatabaseDescriptor().getDatabaseType();
	}
	
	public DatabaseCaps getMetadataCaps() {
		// The caps are looked up once from the database type and cached for later calls.
		if (databaseCaps==null) {
			DatabaseDescriptor db = tableDescriptor.getDatabaseDescriptor();
			databaseCaps = db.getDatabaseType().caps();
		}
		return databaseCaps;
	}

	public boolean hasPeriodicStorage() {
		return tableDescriptor.isHasPeriodicStorage();
	}

	public Collection<FieldDescriptor> getFields() {
		return tableDescriptor.getFields();
	}

	final TableDescriptor tableDescriptor;
	
	private HashMap<String, FieldDescriptor> fieldsByName;

	private IntegerHash<FieldDescriptor> fieldsById;

	private DatabaseCaps databaseCaps=null;

	@Override public double key(){
		return tableDescriptor.getNodeId();
	}
}
