/*
 * Creates, renames and describes PostgreSQL tables for the generic schema layer. The overridden
 * factory methods issue ALTER TABLE, CREATE INDEX and COMMENT ON statements through the given
 * Statement and return matching Column or Index objects. The ...Object variants build those
 * objects without touching the database. Existing indexes are read back from pg_catalog and turned
 * into Index objects with their columns in key order. Names pass through the scheme's quoting and
 * case helpers before being written into SQL.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class Table extends DbTable{
    
    Table( String name, Scheme scheme ){
        super( name, scheme );
    }

    @Override
    protected DbColumn newColumn( SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd )
        throws SQLException
    {
        // The SQL type is set from the descriptor before the DDL runs, because getSqlType()
        // supplies the type text of the ADD COLUMN statement.
        Column result = new Column( name,  type, brt, nullable, size, this );
        result.setSqlTypeName( scheme.ct2sql(fd) );
        // A non-nullable column n gives "ALTER TABLE <table> ADD COLUMN n <type>  NOT NULL", while
        // a nullable one ends right after the type. This statement runs first because the default
        // and the foreign key added next both refer to the new column.
        statement.execute( ssContext, 
            String.format( "ALTER TABLE %s ADD COLUMN %s %s %s", 
                fullName(), 
                scheme.enquoteIfNeed(result.name()), 
                result.getSqlType(), 
                nullable ? "" : " NOT NULL"
            )
        );
        // The default is applied in a separate ALTER COLUMN statement, using the text the scheme
        // builds from the descriptor.
        if( fd.isHasDefValue() ){
            statement.execute( ssContext, 
                    String.format( "ALTER TABLE %s ALTER COLUMN %s %s", 
                        fullName(), 
                        scheme.enquoteIfNeed(result.name()),
                        scheme.columnDefValue(fd,true)
                    )
            );
        }
        addForeignKey( ssContext, statement, result.name(), fd );
        return result;
    }
    
    @Override
    protected DbColumn newColumnObject( String name ){
        // Builds an in-memory column with no data type, nullable and of size 0, and issues no SQL.
        return new Column( name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, true, 0, this );
    }
    
    @Override
    protected DbIndex newIndex( SSContext ssContext, Statement statement, IndexDescriptor id )
        throws SQLException
    {        
        final String condition = id.getCondition();
        IndexDescriptor.Method method = id.getMethod();
        // An index on an SDO-typed field with no explicit method is created with GiST.
        if( id.isSDOType() && method == IndexDescriptor.Method.DEFAULT ){
            method = IndexDescriptor.Method.GiST;
        }
        
        Index result = new Index( scheme.toCaseIfNeed(id.getRawName()), this, id.isUnique(), condition, method );
                
        String methodSql = "";
        String fieldOptions = "";
        
        // DEFAULT, and any method not listed here, leaves out the USING clause, so PostgreSQL
        // applies its default method, btree.
        switch(method){
            case BTREE:
                methodSql = "USING btree ";
                break;
            case GiST:
                methodSql = "USING gist ";
                break;
            case SPGiST:
                methodSql = "USING spgist ";
                break;
            case GIN:
                methodSql = "USING gin ";
                if( id.isUseTGRM() ){
                    // The trigram operator class reaches fieldsList as field options, only for GIN
                    // indexes that request it.
                    fieldOptions = "gin_trgm_ops";
                }
                break;
            case BRIN:
                methodSql = "USING brin ";
                break;
            case RUM:
                methodSql = "USING rum ";
                break;
        }
        
        // A unique GIN index ix with trigrams gives "CREATE UNIQUE INDEX ix ON <table> USING gin (
        // <fields> )", and a non-unique one leaves the UNIQUE slot empty. The index name comes
        // from toCaseIfNeed and is not enquoted here.
        String sql = String.format( "CREATE %s INDEX %s ON %s %s( %s )", 
                id.isUnique() ? "UNIQUE" : "", 
                result.name(), 
                fullName(), 
                methodSql, 
                id.fieldsList( id.isStrongUnique(), scheme, fieldOptions )
        );
        // A non-empty condition makes this a partial index, and the condition text is appended as
        // given.
        if( !Strings.isVoid(condition)){
            sql += " where "+condition;
        }
        
        statement.execute( ssContext, sql );
        
        return result;
    }
    
    @Override
    protected DbIndex newIndexObject( String name, int type, String condition ){
        // The type argument is not used. The object is non-unique with the default method, and no
        // SQL runs.
        return new Index( name, this, false, condition, IndexDescriptor.Method.DEFAULT );
    }
    
    @Override
    public void internal_rename( SSContext ssContext, Statement statement, String to ) throws SQLException{
        // The new name is enquoted if needed, and the current name comes from fullName().
        statement.execute( ssContext, String.format( "ALTER TABLE %s RENAME TO %s", fullName(), scheme.enquoteIfNeed( to ) ) );
    }   
    
    @Override
    public void updateFieldsInfo( SSContext ssContext, Statement statement, TableDescriptor tableDescriptor ) throws SQLException{	    
        final DatabaseCaps databaseCaps = scheme.getDatabaseType().caps();
        final String commentSql = "COMMENT ON COLUMN " + fullName() + ".";	    
        // Lists the attributes of relations named like this table. Names with no field in the
        // descriptor are skipped below, so columns such as system attributes get no comment.
        final String sql = "SELECT a.attname" + " FROM pg_class c, pg_attribute a" + " WHERE c.oid = a.attrelid"
                        + " AND c.relname = ?";
        
        final PreparedStatement ps = statement.connection().prepareStatement( sql );
        try{
            ps.setString( 1, name );
            final ResultSet rs = ps.executeQuery(ssContext);
            try{
                while (rs.next()){
                    final String fieldName = rs.getString(1);
                    final FieldDescriptor field = tableDescriptor.getField(fieldName);                   
                    if (field != null) {
                        String comment = field.getCaption();
                        if (comment == null) {
                            comment = "";    // empty text to clear a comment when it is removed
                        }
                        // Each matching column gets its caption as the comment, quoted by the
                        // database caps. The raw field name is written unquoted.
                        statement.execute( ssContext, commentSql + field.getRawName() + " IS " + databaseCaps.c_string2sql(comment));
                    }
                }
            } finally {
                // The result set and the statement each close in their own finally, so both close
                // even if a COMMENT statement fails mid-loop.
                rs.close();
            }
        }finally {
            ps.close(); 
        }
    }      
    
    @Override
    protected Map<String, DbIndex> internalGetIndexes( SSContext ssContext ) throws SQLException{
        final HashMap<String, DbIndex> indexes = new HashMap<>();
        // _pg_expandarray turns each index's key array into one row per key column with its
        // 1-based position n, so an index on (a, b) yields two rows. Primary keys are excluded,
        // and rows are sorted by index name, then by position.
        final String sql = "SELECT ci.relname AS F_INDEX_NAME, i.indisunique AS F_IS_UNIQUE, " + "am.amname as F_USING, " + "(i.keys).n AS F_ORDINAL_POSITION, " + "trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)) AS F_COLUMN_NAME, " + "pg_catalog.pg_get_expr(i.indpred, i.indrelid) AS F_FILTER_CONDITION "
                + "FROM  pg_catalog.pg_class ct " + "JOIN pg_catalog.pg_namespace n ON (ct.relnamespace = n.oid) " + "JOIN ( " + "SELECT i.indexrelid, i.indrelid, i.indoption, "
                + "i.indisunique, i.indisprimary, i.indisclustered, i.indpred, " + "i.indexprs, " + "information_schema._pg_expandarray(i.indkey) AS keys " + "FROM pg_catalog.pg_index i) i "
                + " ON (ct.oid = i.indrelid) " + "JOIN pg_catalog.pg_class ci ON (ci.oid = i.indexrelid) " + "JOIN pg_catalog.pg_am am ON (ci.relam = am.oid) "
                + "WHERE n.nspname = ? AND ct.relname = ? AND NOT i.indisprimary "
                + " ORDER BY F_INDEX_NAME, F_ORDINAL_POSITION";
        
        final PreparedStatement ps = scheme.getConnection().prepareStatement( sql );
        try{
            int idx = 1;
            ps.setString( idx++, scheme.name() );
            // The schema name is bound as given and the table name unquoted, since pg_catalog
            // stores names without quotes.
            ps.setString( idx, Strings.unquote(name()) );
            
            final ResultSet rs = ps.executeQuery(ssContext);
            try{
                final int cName = 1; 
                final int cUnique = 2;
                final int cMethod = 3;
                final int cColOrder = 4;
                final int cColName = 5;
                final int cFilter = 6;

                while( rs.next() ){
                    final String fieldName = scheme.nameFromDb( rs.getString( cName ) );
                    // Key positions are 1-based in the query and 0-based in the column lists.
                    final int colOrder = rs.getAsInteger( cColOrder ) - 1;
                    final String colName = scheme.nameFromDb( rs.getString( cColName ) );
                                       
                    // An Index is created from the first row of each index, and later rows only
                    // add columns. Rows (ix, 1, a) and (ix, 2, b) create ix, then add a at 0 and b
                    // at 1.
                    DbIndex db_idx = indexes.get( fieldName );
                    if( db_idx == null ){
                        final boolean isUnique = rs.getBoolean( cUnique );
                        final String methodName = rs.getString( cMethod );
                        final String filter = rs.getString( cFilter );
                        // Access methods not matched here, such as rum, are read back as DEFAULT.
                        IndexDescriptor.Method method = IndexDescriptor.Method.DEFAULT;
                        if( "btree".equalsIgnoreCase( methodName ) ){
                            method = IndexDescriptor.Method.BTREE;
                        } else if( "gist".equalsIgnoreCase( methodName ) ){
                            method = IndexDescriptor.Method.GiST;
                        } else if( "spgist".equalsIgnoreCase( methodName ) ){
                            method = IndexDescriptor.Method.SPGiST;
                        } else if( "gin".equalsIgnoreCase( methodName ) ){
                            method = IndexDescriptor.Method.GIN;
                        } else if( "brin".equalsIgnoreCase( methodName ) ){
                            method = IndexDescriptor.Method.BRIN;
                        }
                        
                        db_idx = new Index( fieldName, this, isUnique, filter, method );
                        
                        indexes.put( db_idx.name(), db_idx );
                    }
                    // Adding at colOrder relies on the ORDER BY: positions arrive as 0, 1, 2 in
                    // turn, so each add lands at the end of the list.
                    db_idx.getColumns().add( colOrder, getColumns(ssContext).get( colName ) );
                    db_idx.getRawColumns().add( colOrder, Strings.unquote(colName) );
                }
            } finally {
                rs.close();
            }
        }finally{
            ps.close();	    
        }
        
        return indexes;
    }

}
