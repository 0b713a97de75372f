/*
 * Reads the columns of a table-like schema object through the JDBC DatabaseMetaData of its scheme
 * and caches them in a map that keeps the driver's order. Driver type codes are turned into
 * DataType, key-ability and blob raw type, and a second metadata query marks foreign-key columns.
 * The cache is filled on the first getColumns call and rebuilt by invalidateColumns.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DbColumnable extends DbObject
{
	public final DbScheme scheme;
	
	/**
	 * Null means not loaded yet. Filled on the first getColumns call and reset by
	 * invalidateColumns.
	 */
	protected Map<String, DbColumn> columns;
	
	public DbColumnable(String name, DbScheme scheme)
	{ super(name); this.scheme = scheme; }
	
	public Map<String, DbColumn> getColumns(SSContext ssContext) throws SQLException
	{
		if(columns==null){
  		Map<String,DbColumn> columns = new LinkedHashMap<String,DbColumn>();
			// Without a connection, an empty map is cached and returned.
			if(scheme.connection!=null)
			{
				String sch = scheme.name;
				// A void scheme name is passed as null so the driver does not filter by schema.
				// Both names are unquoted because metadata calls take plain identifiers.
				ResultSet rs = scheme.metadata.getColumns(null,Strings.isVoid(sch)?null:Strings.unquote(sch),Strings.unquote(name),null);
				try{ 
      	while(rs.next())
      	{
      		DbColumn c = newColumnObject(scheme.nameFromDb(rs.getString("COLUMN_NAME")));
      		int sqlType = rs.getInt("DATA_TYPE");
      		
      		String typeName = rs.getString("TYPE_NAME");

      		c.setSqlTypeName(typeName);
      		
      		// Some drivers report Types.OTHER. A type name such as "VARCHAR(20)" becomes VARCHAR,
      		// "NVARCHAR…" becomes NVARCHAR, and "tsvector" is treated as BINARY.
      		if(sqlType==Types.OTHER)
      		{
      			if(typeName!=null)
      			{
          		if(typeName.startsWith("VARCHAR"))
          			sqlType=Types.VARCHAR;
          		else if(typeName.startsWith("NVARCHAR"))
          			sqlType=Types.NVARCHAR;
          		else if(typeName.equals("tsvector"))
          			sqlType=Types.BINARY;
      			}
      		}
      		else if(sqlType==Types.DECIMAL)
      		{
      			// A DECIMAL with zero DECIMAL_DIGITS, such as DECIMAL(10,0), is mapped as INTEGER.
      			// A null scale keeps DECIMAL.
      			Number n = (Number) rs.getObject("DECIMAL_DIGITS");
      			if(n!=null) if(n.intValue()==0) sqlType=Types.INTEGER; // DECIMAL без дробной части считаем целым
      		}
            c.type = DataType.getDataTypeBySqlTypeId(sqlType);
        	c.keyable = scheme.getKeyableByType(sqlType);
        	c.blobRawType = DataType.getBlobRawType(sqlType);
            
      		// For columnNullableUnknown neither branch runs, so nullable keeps the value DbColumn
      		// starts with.
      		int _null = rs.getInt("NULLABLE");
        	if(_null==DatabaseMetaData.columnNullable) c.nullable = true;
        	else if(_null==DatabaseMetaData.columnNoNulls) c.nullable = false;
          
        	/* "CHAR_OCTET_LENGTH - for char types the maximum number of bytes in the column" (c) JavaDoc */
        	Object n = rs.getObject("CHAR_OCTET_LENGTH");
        	// The driver may give a Number, another object, or null. A non-numeric string would
        	// throw NumberFormatException here.
        	if(n==null)	// размер не задан
        		c.size = 0;
        	else if(n instanceof Number)
        		c.size = ((Number)n).intValue();
        	else
        		c.size = Integer.parseInt(String.valueOf(n));
        	
        	String defValue = rs.getString("COLUMN_DEF");
        	c.setDefValue(defValue);

    			columns.put(c.name, c);
      	}}finally{rs.close();}
      	
      		rs = scheme.metadata.getImportedKeys(null, Strings.isVoid(sch)?null:Strings.unquote(sch), Strings.unquote(name));
      		
      		try{
      			
      			while(rs.next())
      			{
      				String colName = rs.getString("FKCOLUMN_NAME");
      				String consName = rs.getString("FK_NAME");
      				String refName = rs.getString("PKTABLE_NAME");
      				
      				
      				// Map keys went through nameFromDb, but FKCOLUMN_NAME is used as returned.
      				// Keys naming no loaded column are skipped.
      				DbColumn c = columns.get(colName);
      				
      				if(c!=null)
      					c.setForeignKey(consName, refName);
      				
    			  }
      			
      		}
      		finally
      		{
      			rs.close();
      		}

			}
			// Stored only after both result sets are read, so a SQLException leaves the cache null
			// and the next call queries again.
			this.columns = columns;
		}
		
		return columns;
	}
	
	/**
	 * Forces an immediate reload instead of waiting for the next getColumns.
	 */
	public void invalidateColumns(SSContext ssContext) throws SQLException { columns=null; getColumns(ssContext); }
	
	public void updateFieldsInfo(SSContext ssContext, Statement statement, TableDescriptor tableDescriptor) throws SQLException {}
	
	protected DbColumn newColumnObject(String name) { return new DbColumn(name,this); }
	
	@Override public DbScheme getParent() { return scheme; }
	
}
