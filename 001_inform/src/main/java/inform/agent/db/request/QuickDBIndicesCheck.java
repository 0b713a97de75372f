package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Быстрая проверка индексов по каталогу СУБД, без изменения структуры: есть ли в БД индексы из
 * метаданных, действительны ли они и совпадают ли с описанием. Узел запроса - подключение к БД
 * (все таблицы этой БД вне корзины, структуру которых ведёт агент) или табличный узел.
 * <p>
 * Ответ: 1 - строка о расхождении (или о том, что расхождений нет).
 */
public class QuickDBIndicesCheck extends Request
{
	public static final int TAG_QIC_LOG = 1;

	public QuickDBIndicesCheck( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	@Override
	public void execute() throws Throwable
	{
		Node node = getNode( getNodeID() );
		// Only READ is required, as the check changes nothing.
		checkAccess( node, AccessMask.READ );

		List<String> log = new ArrayList<String>();
		List<TableDescriptor> tables = checkedTables( this, node );
		if( tables.isEmpty() )
			log.add( "нет таблиц для проверки" );
		else
		{
			// The tables come from one node, either one table or one database node, so the
			// database of the first serves them all.
			DatabaseConnection connection = tables.get( 0 ).getDatabaseDescriptor().connect( this, "rq:QuickDBIndicesCheck" );
			try
			{
				connection.markAsReadonly();
				DbScheme scheme = connection.openScheme();
				DatabaseType dbt = scheme.getDatabaseType();
				for( TableDescriptor td : tables )
				{
					idle();
					// Shows which table is being checked while the request runs.
					putRequestStateText( td.toString() );
					DbTable table = scheme.getTable( getSSContext(), td.getRawName() );
					// A table missing from the database logs one line, and its indexes are not
					// checked.
					if( table == null )
					{
						log.add( td + ": таблица " + td.getRawName() + " отсутствует в БД" );
						continue;
					}
					for( IndexDescriptor id : td.getIndexes() )
					{
						// Indexes not meant for this database type are neither required nor
						// compared.
						if( !id.isApplicableTo( dbt ) )
							continue;
						DbIndex idx = table.getIndex( getSSContext(), id.getRawName() );
						// Tests go in order: missing, then invalid, then differing, so an index
						// logs at most one line.
						if( idx == null )
							log.add( td + ": отсутствует индекс " + id.getName() + " (" + id.getRawName() + ")" );
						else if( !idx.isValid() )
							log.add( td + ": недействителен индекс " + id.getName() + " (" + id.getRawName() + ")" );
						else if( !idx.equals( id ) )
							log.add( td + ": индекс " + id.getName() + " (" + id.getRawName() + ") не соответствует метаданным" );
					}
				}
			}
			finally
			{
				connection.close();
			}
		}
		sendLog( this, TAG_QIC_LOG, log, "индексы соответствуют метаданным" );
	}

	/**
	 * The tables a check works on: the table of a table node, or the tables of a database node
	 * outside the trash; only real tables whose structure the agent keeps.
	 */
	static List<TableDescriptor> checkedTables( Request rq, Node node ) throws SQLException, IOException
	{
		if( node instanceof TableNode )
		{
			TableDescriptor td = ( (TableNode) node ).getDescriptor();
			if( !isChecked( td ) )
				throw new InformException( "Структура таблицы не поддерживается агентом" ).detail( td.toString() );
			return Collections.singletonList( td );
		}
		if( !( node instanceof DatabaseNode ) )
			throw new InformException( "Узел не является таблицей или подключением к базе данных" ).detail( node.getName() );
		List<TableDescriptor> result = new ArrayList<TableDescriptor>();
		for( TableDescriptor td : GetPhysicalTablesInfo.tableNodes( rq.getSSContext(), node.getId(), true ) )
		{
			if( isChecked( td ) )
				result.add( td );
		}
		return result;
	}

	private static boolean isChecked( TableDescriptor td )
	{
		// Views and tables Restructure does not handle are left out. A table node of such a kind
		// fails the request rather than answering empty.
		return td.getKind() != TableDescriptor.Kind.VIEW && Restructure.isRestructurable( td );
	}

	/** Answers with the lines of the log, or with the one line ok when the log is empty. */
	static void sendLog( Request rq, int tag, List<String> log, String ok ) throws IOException
	{
		RequestResult result = new RequestResult( rq );
		TaggedWriter out = result.getWriter();
		// The ok line is sent only when the log is empty; otherwise each line is one tag value, in
		// log order.
		if( log.isEmpty() )
			out.putAnsi( tag, ok );
		for( String line : log )
			out.putAnsi( tag, line );
		out.flush();
		result.sendResult();
	}
}
