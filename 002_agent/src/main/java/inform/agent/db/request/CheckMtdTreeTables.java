/*
 * Handles a request that checks, and under the UPDATE strategy brings up to date, the system
 * tables of the metadata tree, its change log and its configuration in the metabase. Tags in the
 * request content choose which of the three groups to process. Each chosen table goes through
 * Restructure.upcreateTable on one privileged connection and statement, with a commit after each
 * table. Messages from the restructure logger are gathered in a list and returned as tagged result
 * strings, or as one fixed message when nothing was logged.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Проверка системных таблиц дерева метаданных, журнала изменений метаданных и конфигурации
 * и при необходимости их обновление.
 */
public class CheckMtdTreeTables extends Request {
	/**
	 * Tag 1 is only written into the reply; tags 2 to 4 are only read from the request, and each
	 * one switches on one table group.
	 */
	private static final int TAG_CMTT_RESULT = 1;
	private static final int TAG_CMTT_MTD_TREE = 2;
	private static final int TAG_CMTT_MTD_TREE_LOG = 3;
	private static final int TAG_CMTT_MTD_TREE_CONF = 4;
	
	/**
	 * Конструктор.
	 * @param rq заголовок запроса
	 */
	public CheckMtdTreeTables(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}
	
	/**
	 * Выполнение.
	 */
	@Override
	public void execute() throws Throwable {
	
		// на каких таблицах выполняем проверку
		boolean checkMtdTree = false;
		boolean checkMtdTreeLog = false;
		boolean checkMtdConf = false;
	
		TaggedReader in = createRequestContentReader();
		// Only the presence of a tag matters and its value is never read. A repeated tag just sets
		// the flag again, and unknown tags fall through the switch. With no tags, no table is
		// touched and the reply reports a match.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_CMTT_MTD_TREE: {
					checkMtdTree = true;
					break;
				}
				case TAG_CMTT_MTD_TREE_LOG: {
					checkMtdTreeLog = true;
					break;
				}
				case TAG_CMTT_MTD_TREE_CONF: {
					checkMtdConf = true;
					break;
				}
			}
		}
		
		final Collection<String> log = new ArrayList<String>();
		
		// Each message still reaches the base RealLogger and is also kept in log, so the reply
		// lists the same texts in the order they were emitted.
		inform.agent.db.schema.Restructure.Logger logger = new Restructure.RealLogger() {
			@Override
			public void info(String info) {
				super.info(info);
				log.add(info);
			}
			@Override
			public void log(TableDescriptor td, String info) {
				super.log(td, info);
				log.add(info);
			}
		};
	
		DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
		// The metabase is used whatever the request contains, and it is opened with a privileged
		// connection.
		DatabaseConnection connection = dd.connectPrivileged("CheckMtdTreeTables::execute");
		try {
			Restructure.Progress progress = new Restructure.Progress.FromSSHost(this);
			Statement statement = connection.createStatement();
			try {
				if (checkMtdTree) {
					// Committing after each table keeps the tables already finished committed even
					// if a later upcreateTable call throws.
					Restructure.Context restructureContext = new Restructure.Context(null, connection.openScheme(), statement, logger, Restructure.Strategy.UPDATE, progress); 
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdTree(), true);
					connection.commit();
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdAgents(), true);
					connection.commit();
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdLocks(), true);
					connection.commit();
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdAssemblyState(), true);
					connection.commit();
				}
				if (checkMtdTreeLog) {
					// The change log table may live in its own scheme; an unset or empty setting
					// falls back to the metabase scheme.
					String logScheme = Core.getMetadataLogScheme();
					if (logScheme==null || logScheme.isEmpty()) {
						logScheme = dd.getScheme();
					}
					Restructure.Context restructureContext = new Restructure.Context(null, connection.openScheme(logScheme), statement, logger, Restructure.Strategy.UPDATE, progress);
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdTreeLog(), true);
					connection.commit();
				}
				if (checkMtdConf) {
					Restructure.Context restructureContext = new Restructure.Context(null, connection.openScheme(), statement, logger, Restructure.Strategy.UPDATE, progress);
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdConfNodes(), true);
					connection.commit();
					Restructure.upcreateTable(restructureContext, TableDescriptor.getSystemMtdConf(), true);
					connection.commit();
				}
				
			} finally {
				// The nested finally blocks close the statement and then the connection even when
				// a table update throws; the exception then propagates and no result is sent.
				statement.close();
			}
		} finally {
			connection.close();
		}
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// An empty log means the restructure produced no messages, so a single fixed text under
		// the same tag is sent instead.
		if ( log.isEmpty() ) {
			out.putAnsi(TAG_CMTT_RESULT, "физическое представление соответствует метаданным");
		} else {
			for (String msg : log) {
				out.putAnsi(TAG_CMTT_RESULT, msg);
			}
		}
		out.flush();
		// Only the first result.size() bytes of the internal buffer are sent.
		sendResult(result.internalBuffer(), result.size());
	}
}
