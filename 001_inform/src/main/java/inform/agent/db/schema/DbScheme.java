package inform.agent.db.schema;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * A database schema: the top of the schema object chain. Tables and views are looked up through
 * JDBC metadata and cached by name; DDL is generic SQL that the vendor subclasses refine.
 */
public class DbScheme extends DbObject
{
	public final DatabaseConnection connection;
	
	public final DatabaseMetaData metadata;
	
	private final Map<String, DbTable> tables = new HashMap<String, DbTable>();
	
	private final Map<String, DbView> views = new HashMap<String, DbView>();
	
	public DbScheme(DatabaseConnection connection, DatabaseMetaData metadata, String name)
	{ super(name==null?"":name); this.connection = connection; this.metadata = metadata; }
	
	@Override public DbObject getParent() { return null; }
	
	@Override public DbScheme scheme() { return this; }
	
	public DatabaseConnection getConnection() { return connection; }
	
	public DatabaseType getDatabaseType() { return connection.getDescriptor().getDatabaseType(); }
	
	//////////////////////////////////////////////////////////////////////
	// names
	
	/**
	 * A quoted name is kept as is; an unquoted one is brought to the case in which the database
	 * stores unquoted identifiers.
	 */
	public String toCaseIfNeed(String name)
	{
		if(name==null||Strings.startsWith(name, '"')||metadata==null) return name;
		try{
			if(metadata.storesUpperCaseIdentifiers()) return name.toUpperCase();
			if(metadata.storesLowerCaseIdentifiers()) return name.toLowerCase();
		}catch(SQLException e){ throw InformException.wrap(e); }
		return name;
	}
	
	/**
	 * Turns a name reported by the database into the form used in the metadata: a plain
	 * identifier in the database's own case stays unquoted, any other name is quoted.
	 */
	public String nameFromDb(String name)
	{
		if(name==null) return null;
		if(isPlainIdentifier(name)&&name.equals(toCaseIfNeed(name))) return name;
		return '"'+name.replace("\"", "\"\"")+'"';
	}
	
	/** Quotes a name that cannot be written as a plain identifier. */
	public String enquoteIfNeed(String name)
	{
		if(name==null||Strings.startsWith(name, '"')||isPlainIdentifier(name)) return name;
		return '"'+name.replace("\"", "\"\"")+'"';
	}
	
	/**
	 * Names are equal when they name one object: unquoted names are compared in the case the
	 * database stores them in, and without regard to case where the database ignores it.
	 */
	public boolean isNamesEquals(String a, String b)
	{
		if(a==null||b==null) return a==b;
		String ka = nameKey(a);
		String kb = nameKey(b);
		if(ka.equals(kb)) return true;
		return isCaseInsensitive()&&Strings.unquote(ka).equalsIgnoreCase(Strings.unquote(kb));
	}
	
	private Boolean caseInsensitive;
	
	/** True for a database that keeps the case of names but ignores it, as MS SQL does. */
	boolean isCaseInsensitive()
	{
		if(caseInsensitive==null)
		{
			boolean ci = false;
			if(metadata!=null)
				try{ ci = metadata.storesMixedCaseIdentifiers()&&!metadata.supportsMixedCaseIdentifiers(); }
				catch(SQLException e){ throw InformException.wrap(e); }
			caseInsensitive = ci;
		}
		return caseInsensitive;
	}
	
	/** The form under which objects are kept in the name maps. */
	String nameKey(String name)
	{
		String n = toCaseIfNeed(name);
		if(Strings.startsWith(n, '"')&&n.length()>1&&n.endsWith("\""))
		{
			String inner = n.substring(1, n.length()-1).replace("\"\"", "\"");
			return nameFromDb(inner);
		}
		return n;
	}
	
	/** The name prefixed with the name of this schema, when it has one. */
	String qualified(String name)
	{ return Strings.isVoid(this.name) ? name : this.name+'.'+name; }
	
	/** The bare name as the catalog stores it, for metadata lookups. */
	String catalogName(String name)
	{
		String n = toCaseIfNeed(name);
		if(Strings.startsWith(n, '"')&&n.length()>1&&n.endsWith("\""))
			return n.substring(1, n.length()-1).replace("\"\"", "\"");
		return n;
	}
	
	private static boolean isPlainIdentifier(String name)
	{
		if(name.isEmpty()||!Character.isLetter(name.charAt(0))) return false;
		for(int i=1;i<name.length();i++)
		{
			char c = name.charAt(i);
			if(!Character.isLetterOrDigit(c)&&c!='_'&&c!='$') return false;
		}
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////
	// types
	
	/**
	 * Columns of large-object types cannot be part of a key or an index.
	 */
	public boolean getKeyableByType(int sqlType)
	{
		switch(sqlType)
		{
			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.SQLXML:
			case Types.JAVA_OBJECT:
			case Types.STRUCT:
			case Types.ARRAY:
				return false;
			default:
				return true;
		}
	}
	
	public String ct2sql(FieldDescriptor fd)
	{ return ct2sql(fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isPrimaryKey()||fd.isRecordIdPresentation()); }
	
	/**
	 * The column type for a field type in generic SQL; vendor schemes override it.
	 */
	public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int length, boolean indexed)
	{
		switch(type)
		{
			case DIRECTORY:
			case METATREE_NODE:
			case PRIMARY_KEY: return "bigint";
			case FLOAT:
			case INTERVAL: return "double precision";
			case BIG_NUMBER: return "numeric";
			case INTEGER: return "integer";
			case BOOLEAN: return "boolean";
			case UNICODE:
			case STRING: return "varchar("+length+')';
			case DATE_TIME: return "timestamp";
			case BLOB: return brt==FieldDescriptor.BlobRawType.TEXT ? "clob" : "blob";
			case FILE: return "varchar(256)";
			default:
				throw new InformException("Тип данных "+type+" не поддерживается базой данных");
		}
	}
	
	/**
	 * The default clause of a column for a field with a default value: " DEFAULT v" for a column
	 * definition, "SET DEFAULT v" for ALTER COLUMN, an empty string otherwise.
	 */
	public String columnDefValue(FieldDescriptor fd, boolean alter)
	{
		if(!fd.isHasDefValue()) return "";
		return alter ? "SET DEFAULT "+fd.getDefValue() : " DEFAULT "+fd.getDefValue();
	}
	
	//////////////////////////////////////////////////////////////////////
	// tables and views
	
	protected DbTable newTableObject(String name) { return new DbTable(name, this); }
	
	protected DbView newViewObject(String name) { return new DbView(name, this); }
	
	/**
	 * Looks the table up in the cache, then in the catalog; null when there is no such table.
	 */
	public DbTable getTable(SSContext ssContext, String name) throws SQLException
	{
		String key = nameKey(name);
		DbTable table = tables.get(key);
		if(table!=null) return table;
		for(DbTable t : tables.values())
			if(isNamesEquals(t.name, name)) return t;
		String found = findInCatalog(name, "TABLE");
		if(found==null) return null;
		table = newTableObject(nameFromDb(found));
		tables.put(key, table);
		return table;
	}
	
	public DbView getView(SSContext ssContext, String name) throws SQLException
	{
		String key = nameKey(name);
		DbView view = views.get(key);
		if(view!=null) return view;
		for(DbView v : views.values())
			if(isNamesEquals(v.name, name)) return v;
		String found = findInCatalog(name, "VIEW");
		if(found==null) return null;
		view = newViewObject(nameFromDb(found));
		views.put(key, view);
		return view;
	}
	
	/**
	 * Returns the catalog name of the object, or null. The name is a LIKE pattern for the driver,
	 * so the hits are compared exactly.
	 */
	private String findInCatalog(String name, String type) throws SQLException
	{
		if(metadata==null||Strings.isVoid(name)) return null;
		String bare = catalogName(name);
		ResultSet rs = metadata.getTables(null, Strings.isVoid(this.name)?null:Strings.unquote(this.name), bare, new String[]{type});
		try{
			while(rs.next())
			{
				String tn = rs.getString("TABLE_NAME");
				if(bare.equals(tn)||isCaseInsensitive()&&bare.equalsIgnoreCase(tn)) return tn;
			}
		}finally{ rs.close(); }
		return null;
	}
	
	/**
	 * The CREATE TABLE statement for the descriptor: the real fields, the primary key on the
	 * record id field and the foreign keys.
	 */
	public String getSqlForTable(TableDescriptor td, DbTable table)
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		sql.append(table.fullName()).append(" (");
		char delim = ' ';
		FieldDescriptor rid = td.getRecordIdField();
		// The implicit record id of an internal table is not among its fields.
		if(rid!=null&&!td.getFields().contains(rid))
		{
			sql.append(delim).append(enquoteIfNeed(toCaseIfNeed(rid.getRawName()))).append(' ').append(ct2sql(rid)).append(" NOT NULL");
			delim = ',';
		}
		for(FieldDescriptor fd : td.getFields())
		{
			if(fd.isVirtual()||fd.isAbstract()) continue;
			sql.append(delim).append(enquoteIfNeed(toCaseIfNeed(fd.getRawName()))).append(' ').append(ct2sql(fd));
			sql.append(columnDefValue(fd, false));
			if(!fd.isNullable()) sql.append(" NOT NULL");
			delim = ',';
		}
		if(rid!=null&&!rid.isVirtual()&&!rid.isAbstract())
			sql.append(delim).append("PRIMARY KEY (").append(enquoteIfNeed(toCaseIfNeed(rid.getRawName()))).append(')');
		for(FieldDescriptor fd : td.getFields())
		{
			if(fd.isVirtual()||fd.isAbstract()||!fd.isForeignKey()) continue;
			String fk = table.foreignKeyClause(fd.getRawName(), fd);
			if(fk!=null) sql.append(delim).append(fk);
		}
		sql.append(')');
		return sql.toString();
	}
	
	public DbTable createTable(SSContext ssContext, Statement statement, TableDescriptor td, Restructure.Logger logger) throws SQLException
	{
		DbTable table = newTableObject(toCaseIfNeed(td.getRawName()));
		String sql = getSqlForTable(td, table);
		statement.execute(ssContext, sql);
		tables.put(nameKey(table.name), table);
		logger.log(td, "создана таблица: %s", sql);
		return table;
	}
	
	public DbView createView(SSContext ssContext, Statement statement, TableDescriptor td) throws SQLException
	{
		String sqlForView = td.getSqlForView();
		if(Strings.isVoid(sqlForView))
			throw new InformException("Не задан текст запроса представления "+td);
		DbView view = newViewObject(toCaseIfNeed(td.getRawName()));
		statement.execute(ssContext, "CREATE VIEW "+view.fullName()+" AS "+sqlForView);
		views.put(nameKey(view.name), view);
		view.log("CREATED");
		return view;
	}
	
	@Override void deleteInternalDbObject(DbObject obj)
	{
		tables.values().remove(obj);
		views.values().remove(obj);
	}
	
	@Override void renameInternalDbObject(DbObject obj, String oldName)
	{
		if(obj instanceof DbTable&&tables.values().remove(obj))
			tables.put(nameKey(obj.name), (DbTable) obj);
		else if(obj instanceof DbView&&views.values().remove(obj))
			views.put(nameKey(obj.name), (DbView) obj);
	}
}
