/*
 * Base for named database schema objects that are linked upward through getParent. Dotted full
 * names are built from that chain. drop and rename run the subclass hooks internal_drop and
 * internal_rename, which throw SQLFeatureNotSupportedException unless overridden. After a hook
 * succeeds, the parent is notified and the action is logged.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public abstract class DbObject
{
	protected String name;
	
	public DbObject(String name){ this.name = name; }
	
	public String name() { return name; }

	/**
	 * Prepends each ancestor's name with a dot and stops at the first ancestor whose name is void.
	 * For a column "ID" in table "T" in scheme "S" the result is "S.T.ID", and with an unnamed
	 * scheme it is "T.ID".
	 */
	public String toFullName(String name)
	{
		StringBuilder result = new StringBuilder(name);
		
		for(DbObject o=getParent();o!=null&&!Strings.isVoid(o.name);o=o.getParent())
		{
			// The dot is only added when something already follows, so an empty starting name
			// gives "S.T" rather than "S.T.".
			if(result.length()>0) result.insert(0,'.');
			result.insert(0,o.name);
		}
		
		return result.toString();
	}
	
	public String fullName(){ return toFullName(name); }
	
	public final void drop(SSContext ssContext, Statement statement) throws SQLException
	{
		// When the current log context is a Request, the drop is bracketed as a very long
		// operation. The finally block ends it even if the drop fails.
		Request rq = LogContext.CURRENT.get() instanceof Request ? (Request) LogContext.CURRENT.get() : null;
		if(rq!=null) rq.vlongOp_begin();
		
		try{ internal_drop(ssContext, statement); }finally{ if(rq!=null) rq.vlongOp_end(); }
		
		// The parent is only told to forget this object after internal_drop succeeded.
		DbObject parent = getParent();
		
		if(parent!=null)
			parent.deleteInternalDbObject(this);
		
		log("DROPPED");
	}
	
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	
	public final void rename(SSContext ssContext, Statement statement, String to) throws SQLException
	{
		String old = name;
		// The new name is case-adjusted by the scheme before use. name changes only after
		// internal_rename returns, so the log can still show the old full name.
		to = scheme().toCaseIfNeed(to);
		
		internal_rename(ssContext, statement, to); name=to;
		log("RENAMED","[%s] -> [%s]",toFullName(old),fullName());
		
		DbObject parent = getParent();
		
		if(parent!=null)
			parent.renameInternalDbObject(this, old);
	}
	
	public void internal_rename(SSContext ssContext, Statement statement, String to)
			throws SQLException
	{ throw new SQLFeatureNotSupportedException(); }
	
	@Override public String toString()
	{ return getClass().getSimpleName()+":"+name+"@"+hashCode(); }

	void deleteInternalDbObject(DbObject obj)
	{ }

	void renameInternalDbObject(DbObject obj, String oldName)
	{ }
	
	public abstract DbObject getParent();
	
	public DbScheme scheme(){ return getParent().scheme(); }
	
  public void log(String action)
  { String cn = getClass().getSimpleName().replace("Db", ""); Core.logger.info("{} {} [{}]",cn.toUpperCase(),action.toUpperCase(),fullName()); }

  public void log(String action, String fmt, Object... args)
  { String cn = getClass().getSimpleName().replace("Db", ""); Core.logger.info("{} {} {}",cn.toUpperCase(),action.toUpperCase(),String.format(fmt, args)); }

}
