/*
 * Checks, for each table that QuickDBIndicesCheck.checkedTables picks for the request node, each
 * non-virtual field's NOT NULL and foreign-key settings against the catalog column, without
 * changing the structure. Each mismatch becomes one text line in a shared list.
 * QuickDBIndicesCheck.sendLog sends the list under TAG_CC_LOG, or its fallback line when the list
 * is empty. All tables are read through one read-only connection, opened from the first table's
 * database descriptor and closed in finally before the log is sent.
 */
package inform.agent.db.request;

import inform.adt.Strings;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Проверка ограничений столбцов по каталогу СУБД, без изменения структуры: NOT NULL и внешние
 * ключи полей сравниваются с описанием таблицы. Узел запроса - подключение к БД (все таблицы этой
 * БД вне корзины, структуру которых ведёт агент) или табличный узел.
 * <p>
 * Ответ: 1 - строка о расхождении (или о том, что расхождений нет).
 */
public class CheckConstraints extends Request
{
	public static final int TAG_CC_LOG = 1;

	public CheckConstraints( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	@Override
	public void execute() throws Throwable
	{
		Node node = getNode( getNodeID() );
		checkAccess( node, AccessMask.READ );

		List<String> log = new ArrayList<String>();
		// An empty table list still yields an answer: one explanatory line, and no connection is
		// opened.
		List<TableDescriptor> tables = QuickDBIndicesCheck.checkedTables( this, node );
		if( tables.isEmpty() )
			log.add( "нет таблиц для проверки" );
		else
		{
			// This single connection and scheme serve every table in the list, not only the first.
			DatabaseConnection connection = tables.get( 0 ).getDatabaseDescriptor().connect( this, "rq:CheckConstraints" );
			try
			{
				connection.markAsReadonly();
				DbScheme scheme = connection.openScheme();
				for( TableDescriptor td : tables )
				{
					idle();
					putRequestStateText( td.toString() );
					DbTable table = scheme.getTable( getSSContext(), td.getRawName() );
					// A missing table gives one line, and its fields are skipped, so no per-column
					// lines follow it.
					if( table == null )
					{
						log.add( td + ": таблица " + td.getRawName() + " отсутствует в БД" );
						continue;
					}
					for( FieldDescriptor fd : td.getFields() )
					{
						if( !fd.isVirtual() )
							checkColumn( log, scheme, table, td, fd );
					}
				}
			}
			finally
			{
				connection.close();
			}
		}
		QuickDBIndicesCheck.sendLog( this, TAG_CC_LOG, log, "ограничения соответствуют метаданным" );
	}

	/**
	 * Appends at most one NOT NULL line and at most one foreign-key line for the field. A missing
	 * column gives only its own line and returns.
	 */
	private void checkColumn( List<String> log, DbScheme scheme, DbTable table, TableDescriptor td, FieldDescriptor fd ) throws SQLException
	{
		String field = td + ": поле " + fd;
		DbColumn c = table.getColumn( getSSContext(), fd.getRawName() );
		if( c == null )
		{
			log.add( field + ": отсутствует столбец" );
			return;
		}

		// a key column may stay NOT NULL, as Restructure leaves it
		if( !fd.isNullable() && c.isNullable() )
			log.add( field + ": в БД нет ограничения NOT NULL" );
		else if( fd.isNullable() && !c.isNullable() && !fd.isPrimaryKey() && !fd.isRecordIdPresentation() )
			log.add( field + ": в БД задано ограничение NOT NULL" );

		// The branches are tried in order, so only the first mismatch is reported. The order is:
		// referenced table not found, no key in the database, a different target table, then a
		// different key name. The name is compared only when the metadata gives one. Catalog names
		// pass through nameFromDb before isNamesEquals compares them.
		if( fd.isForeignKey() )
		{
			String refs = fd.foreignKeyRefs();
			if( refs == null )
				log.add( field + ": не найдена таблица внешнего ключа" );
			else if( !c.isForeignKey() )
				log.add( field + ": в БД нет внешнего ключа на таблицу " + refs );
			else if( !scheme.isNamesEquals( scheme.nameFromDb( c.getForeignKeyRefs() ), refs ) )
				log.add( field + ": внешний ключ в БД ссылается на таблицу " + c.getForeignKeyRefs() + " вместо " + refs );
			else if( !Strings.isVoid( fd.foreignKeyRawName() ) && !scheme.isNamesEquals( scheme.nameFromDb( c.getForeignKeyName() ), fd.foreignKeyRawName() ) )
				log.add( field + ": внешний ключ в БД называется " + c.getForeignKeyName() + " вместо " + fd.foreignKeyRawName() );
		}
		else if( c.isForeignKey() )
			log.add( field + ": в БД задан внешний ключ " + c.getForeignKeyName() + " на таблицу " + c.getForeignKeyRefs() + ", которого нет в метаданных" );
	}
}
