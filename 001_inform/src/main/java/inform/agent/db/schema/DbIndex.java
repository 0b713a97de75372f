package inform.agent.db.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table with its columns in index order.
 */
public class DbIndex extends DbObject
{
	public final DbTable table;
	
	protected boolean unique;
	
	/** Cleared by a vendor table whose catalog reports the index as unusable. */
	protected boolean valid = true;
	
	private final List<DbColumn> columns = new ArrayList<DbColumn>();
	
	private final List<String> rawColumns = new ArrayList<String>();
	
	public DbIndex(String name, DbTable table, boolean unique)
	{ super(name); this.table = table; this.unique = unique; }
	
	@Override public DbTable getParent() { return table; }
	
	/** An index is named within its schema, not within its table. */
	@Override public String fullName() { return table.toFullName(name); }
	
	public boolean isUnique() { return unique; }
	
	public boolean isValid() { return valid; }
	
	public List<DbColumn> getColumns() { return columns; }
	
	/** The column names as the catalog reports them, without quotes. */
	public List<String> getRawColumns() { return rawColumns; }
	
	/**
	 * True when the index has the uniqueness and the columns, in the same order, that the
	 * descriptor asks for.
	 */
	public boolean equals(IndexDescriptor id)
	{
		if(id==null||unique!=id.isUnique()) return false;
		DbScheme s = scheme();
		int i = 0;
		for(FieldDescriptor fd : id.getFields())
		{
			if(i>=rawColumns.size()) return false;
			if(!s.isNamesEquals(s.nameFromDb(rawColumns.get(i)), fd.getRawName())) return false;
			i++;
		}
		return i==rawColumns.size();
	}
	
	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{ statement.execute(ssContext, "DROP INDEX "+fullName()); }
	
	@Override
	public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException
	{ statement.execute(ssContext, "ALTER INDEX "+fullName()+" RENAME TO "+scheme().enquoteIfNeed(to)); }
}
