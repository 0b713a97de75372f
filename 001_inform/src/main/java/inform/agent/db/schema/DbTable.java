/*
 * Describes one table and keeps its columns and indexes in maps keyed by scheme.nameKey, filled
 * from the catalog on first use. Each create method runs its DDL through the given Statement and
 * then puts the new object into the map. Lookups try the key first and then compare every entry
 * with scheme.isNamesEquals. When a child column or index is dropped or renamed,
 * deleteInternalDbObject and renameInternalDbObject keep the maps in step with the database.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A table of a schema: its columns (from DbColumnable) and its indexes, both loaded lazily. The
 * DDL here is generic SQL; vendor tables override the parts their dialect writes differently.
 */
public class DbTable extends DbColumnable
{
	/**
	 * Null until the first getIndexes; once loaded, it is keyed by scheme.nameKey of the index
	 * name.
	 */
	protected Map<String, DbIndex> indexes;
	
	public DbTable(String name, DbScheme scheme)
	{ super(name, scheme); }
	
	//////////////////////////////////////////////////////////////////////
	// columns
	
	public DbColumn getColumn(SSContext ssContext, String name) throws SQLException
	{
		Map<String, DbColumn> cols = getColumns(ssContext);
		// Lookup by key comes first; the scan below catches columns whose stored key differs from
		// the key made from this name.
		DbColumn c = cols.get(scheme.nameKey(name));
		if(c!=null) return c;
		for(DbColumn col : cols.values())
			if(scheme.isNamesEquals(col.name, name)) return col;
		return null;
	}
	
	public DbColumn createColumn(SSContext ssContext, Statement statement, String name, DataType type,
			FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException
	{
		DbColumn c = newColumn(ssContext, statement, scheme.toCaseIfNeed(name), type, brt, size, nullable, fd);
		// The column is marked as a foreign key here only if newColumn left it unmarked and the
		// field names a referenced table.
		if(fd!=null&&fd.isForeignKey()&&!c.isForeignKey()&&fd.foreignKeyRefs()!=null)
			c.setForeignKey(foreignKeyName(c.name, fd), fd.foreignKeyRefs());
		// The catalog may already list the new column when the columns were loaded after the DDL.
		Map<String, DbColumn> cols = getColumns(ssContext);
		// Any entry with an equal name is removed before the put, so no duplicate remains under
		// another key.
		cols.values().removeIf(o -> scheme.isNamesEquals(o.name, c.name));
		cols.put(scheme.nameKey(c.name), c);
		c.log("CREATED");
		return c;
	}
	
	/**
	 * Adds the column to the table in the database and returns its object.
	 */
	protected DbColumn newColumn(SSContext ssContext, Statement statement, String name, DataType type,
			FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException
	{
		DbColumn result = new DbColumn(name, this, type, brt, size, nullable);
		// This gives "ALTER TABLE t ADD c type", followed by the field's default only when a field
		// is given and by " NOT NULL" for non-nullable columns.
		statement.execute(ssContext, "ALTER TABLE "+fullName()+" ADD "+scheme.enquoteIfNeed(result.name())+' '+result.getSqlType()+
				(fd!=null?scheme.columnDefValue(fd, false):"")+(nullable?"":" NOT NULL"));
		// addForeignKey returns without DDL unless the field is a foreign key with a referenced
		// table.
		if(fd!=null) addForeignKey(ssContext, statement, result.name(), fd);
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////
	// foreign keys
	
	/**
	 * The constraint name given in the field, or one made of the table and column names.
	 */
	String foreignKeyName(String columnName, FieldDescriptor fd)
	{
		String n = fd.foreignKeyRawName();
		if(!Strings.isVoid(n)) return scheme.toCaseIfNeed(n);
		// For example, table SALES_ORDER_LINES and column PRODUCT_VARIANT_ID give the 39
		// characters FK_SALES_ORDER_LINES_PRODUCT_VARIANT_ID, which are cut to
		// FK_SALES_ORDER_LINES_PRODUCT_V.
		String gen = "FK_"+Strings.unquote(name)+'_'+Strings.unquote(columnName);
		if(gen.length()>30) gen = gen.substring(0, 30);
		return scheme.toCaseIfNeed(gen);
	}
	
	/**
	 * "CONSTRAINT n FOREIGN KEY (c) REFERENCES t(id)" for a field that refers to a table, or null.
	 */
	String foreignKeyClause(String columnName, FieldDescriptor fd)
	{
		String refs = fd.foreignKeyRefs();
		if(Strings.isVoid(refs)) return null;
		StringBuilder sql = new StringBuilder("CONSTRAINT ");
		sql.append(scheme.enquoteIfNeed(foreignKeyName(columnName, fd)));
		sql.append(" FOREIGN KEY (").append(scheme.enquoteIfNeed(scheme.toCaseIfNeed(columnName))).append(") REFERENCES ");
		sql.append(scheme.qualified(scheme.toCaseIfNeed(refs)));
		TableDescriptor dir = fd.foreignKeyDir();
		FieldDescriptor rid = dir!=null ? dir.getRecordIdField() : null;
		// The referenced column is written only when the referenced table has a record id field;
		// otherwise only the table is named.
		if(rid!=null) sql.append(" (").append(scheme.enquoteIfNeed(scheme.toCaseIfNeed(rid.getRawName()))).append(')');
		return sql.toString();
	}
	
	/**
	 * Adds the foreign key constraint of the field to the column, when the field refers to a
	 * table.
	 */
	public void addForeignKey(SSContext ssContext, Statement statement, String columnName, FieldDescriptor fd) throws SQLException
	{
		if(!fd.isForeignKey()) return;
		String clause = foreignKeyClause(columnName, fd);
		if(clause==null) return;
		statement.execute(ssContext, "ALTER TABLE "+fullName()+" ADD "+clause);
		// If the columns are not loaded yet, there is no cached column to mark.
		if(columns!=null)
		{
			DbColumn c = columns.get(scheme.nameKey(columnName));
			if(c!=null) c.setForeignKey(foreignKeyName(columnName, fd), fd.foreignKeyRefs());
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// indexes
	
	public Map<String, DbIndex> getIndexes(SSContext ssContext) throws SQLException
	{
		if(indexes==null)
		{
			// internalGetIndexes keys its map by nameFromDb, so the entries are keyed again by
			// nameKey to match getIndex and createIndex.
			Map<String, DbIndex> loaded = internalGetIndexes(ssContext);
			indexes = new HashMap<String, DbIndex>();
			for(DbIndex i : loaded.values())
				indexes.put(scheme.nameKey(i.name), i);
		}
		return indexes;
	}
	
	public DbIndex getIndex(SSContext ssContext, String name) throws SQLException
	{
		// A null or empty name returns null without loading the indexes.
		if(Strings.isVoid(name)) return null;
		Map<String, DbIndex> idx = getIndexes(ssContext);
		DbIndex i = idx.get(scheme.nameKey(name));
		if(i!=null) return i;
		for(DbIndex ii : idx.values())
			if(scheme.isNamesEquals(ii.name, name)) return ii;
		return null;
	}
	
	public DbIndex createIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException
	{
		DbIndex i = newIndex(ssContext, statement, id);
		// If this call loads the indexes, the catalog may already list the new index; the put
		// replaces an entry with the same key.
		getIndexes(ssContext).put(scheme.nameKey(i.name), i);
		i.log("CREATED");
		return i;
	}
	
	/**
	 * Creates the index in the database and returns its object.
	 */
	protected DbIndex newIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException
	{
		// The index name is written without scheme.enquoteIfNeed, while the column names are
		// enquoted.
		DbIndex result = new DbIndex(scheme.toCaseIfNeed(id.getRawName()), this, id.isUnique());
		StringBuilder sql = new StringBuilder("CREATE ");
		if(id.isUnique()) sql.append("UNIQUE ");
		sql.append("INDEX ").append(result.name()).append(" ON ").append(fullName()).append(" (");
		// The first column is preceded by a space and the rest by commas, giving, for example,
		// "CREATE INDEX IX ON T ( A,B)".
		char delim = ' ';
		Map<String, DbColumn> cols = getColumns(ssContext);
		for(FieldDescriptor fd : id.getFields())
		{
			String cn = scheme.toCaseIfNeed(fd.getRawName());
			sql.append(delim).append(scheme.enquoteIfNeed(cn));
			// Descending applies to every column of the index.
			if(id.isDescending()) sql.append(" DESC");
			// If the column is not among the loaded columns, the get returns null and that null is
			// added.
			result.getColumns().add(cols.get(scheme.nameKey(cn)));
			result.getRawColumns().add(Strings.unquote(cn));
			delim = ',';
		}
		sql.append(')');
		statement.execute(ssContext, sql.toString());
		return result;
	}
	
	/**
	 * An index object for an index found in the catalog; type is the JDBC index type and
	 * condition its filter condition.
	 */
	protected DbIndex newIndexObject(String name, int type, String condition)
	{ return new DbIndex(name, this, false); }
	
	/**
	 * Reads the indexes of the table from JDBC metadata; the statistics rows are skipped.
	 */
	protected Map<String, DbIndex> internalGetIndexes(SSContext ssContext) throws SQLException
	{
		Map<String, DbIndex> result = new HashMap<String, DbIndex>();
		// Without metadata the map is empty, and getIndexes caches it as empty.
		if(scheme.metadata==null) return result;
		String sch = scheme.name;
		// The first false asks for all indexes, not only unique ones; the second asks for exact,
		// not approximate, data.
		ResultSet rs = scheme.metadata.getIndexInfo(null, Strings.isVoid(sch)?null:Strings.unquote(sch), scheme.catalogName(name), false, false);
		try{
			while(rs.next())
			{
				int type = rs.getShort("TYPE");
				String indexName = rs.getString("INDEX_NAME");
				if(type==DatabaseMetaData.tableIndexStatistic||indexName==null) continue;
				String n = scheme.nameFromDb(indexName);
				DbIndex idx = result.get(n);
				// Each row describes one column of an index: the first row with a given name
				// creates the index, and later rows only add columns in row order.
				if(idx==null)
				{
					idx = newIndexObject(n, type, rs.getString("FILTER_CONDITION"));
					idx.unique = !rs.getBoolean("NON_UNIQUE");
					result.put(n, idx);
				}
				String colName = rs.getString("COLUMN_NAME");
				if(colName!=null)
				{
					// The column is looked up by nameFromDb; the result may be null if that key is
					// not in the column map.
					idx.getColumns().add(getColumns(ssContext).get(scheme.nameFromDb(colName)));
					idx.getRawColumns().add(colName);
				}
			}
		}finally{ rs.close(); }
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////
	// DbObject
	
	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{ statement.execute(ssContext, "DROP TABLE "+fullName()); }
	
	@Override
	public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException
	{ statement.execute(ssContext, "ALTER TABLE "+fullName()+" RENAME TO "+scheme.enquoteIfNeed(to)); }
	
	/**
	 * The object is removed by value from whichever loaded map holds it.
	 */
	@Override void deleteInternalDbObject(DbObject obj)
	{
		if(columns!=null) columns.values().remove(obj);
		if(indexes!=null) indexes.values().remove(obj);
	}
	
	@Override void renameInternalDbObject(DbObject obj, String oldName)
	{
		// The object is put back under the key of its new name, but only if the loaded map held
		// it.
		if(obj instanceof DbColumn&&columns!=null&&columns.values().remove(obj))
			columns.put(scheme.nameKey(obj.name), (DbColumn) obj);
		else if(obj instanceof DbIndex&&indexes!=null&&indexes.values().remove(obj))
			indexes.put(scheme.nameKey(obj.name), (DbIndex) obj);
	}
}
