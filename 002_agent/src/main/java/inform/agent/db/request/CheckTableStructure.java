/*
 * Handles a request that checks one table node's physical table against its descriptor and updates
 * it under the UPDATE strategy. It refuses in read-only mode, requires the 0x40000000 access bit
 * on the node, then runs Restructure.updateTable on the node's database and commits once. Messages
 * passed to the logger's log method are collected and returned as tagged strings.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.nodes.TableNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Проверка физической структуры таблицы с открытием соединения.
 */
public class CheckTableStructure extends Request {
	private static final int TAG_CTS_LOG = 1;
	
	/**
	 * Конструктор.
	 * @param rq заголовок запроса
	 */
	public CheckTableStructure(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}
	
	/**
	 * Выполнение.
	 */
	@Override
	public void execute() throws Throwable {

		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		
		double tableId = getNodeID();
		TableNode node = getNode(tableId, TableNode.class);
		
		// требуется право на изменение структуры таблицы
		int mask = security().accessMask(node);
		// The same bit is checked twice: the mask from accessMask is tested here, and checkAccess
		// is called right after.
		if ( (mask&0x40000000)==0 ) {
			throwNodeAccessDenied(tableId, 0x40000000);
		}
	
		checkAccess(node, 0x40000000);
		
		TableDescriptor descriptor = node.getDescriptor();
		
		final Collection<String> log = new ArrayList<String>();
		
		// Only log is overridden, so messages sent through info reach the base logger but never
		// the reply.
		inform.agent.db.schema.Restructure.Logger logger = new Restructure.RealLogger() {
			@Override
			public void log(TableDescriptor td, String info) {
				super.log(td, info);
				log.add(info);
			}
		};
		
		DatabaseConnection connection = descriptor.getDatabaseDescriptor().connect(this, "rq:CheckTableStructure"); //$NON-NLS-1$
		try {
			DbScheme scheme = connection.openScheme();

			Statement statement = connection.createStatement();
			Restructure.Context restructureContext = new Restructure.Context(null, scheme, statement, logger, Restructure.Strategy.UPDATE, new Restructure.Progress.FromSSHost(this)); 
			try {

				// The descriptor is passed as both arguments.
				Restructure.updateTable(restructureContext, descriptor, descriptor);

			} finally {
				statement.close();
			}
			
			// There is a single commit, made after the statement is closed; if updateTable throws,
			// the commit is skipped but the connection is still closed.
			connection.commit();
			
		} finally {
			connection.close();
		}
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// An empty log yields one fixed message under the same tag.
		if ( log.isEmpty() ) {
			out.putAnsi(TAG_CTS_LOG, "физическое представление соответствует метаданным");
		} else {
			for (String msg : log) {
				out.putAnsi(TAG_CTS_LOG, msg);
			}
		}
		out.flush();
		sendResult(result.internalBuffer(), result.size());
		
	}
}
