/*
 * Handles a request that checks, and under the UPDATE strategy updates, the four audit change-log
 * tables of the database named in the request content. It refuses in read-only mode and does
 * nothing when audit is off for that database. The tables go through Restructure.upcreateTable in
 * a fixed order, with a commit after each. A logger copies every message into a list that becomes
 * the tagged reply.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Проверка служебных таблиц аудита и при необходимости их обновление.
 */
public class CheckSystemTables extends Request {
	private static final int TAG_CTS_LOG = 1;
	
	/**
	 * Конструктор.
	 * @param rq заголовок запроса
	 */
	public CheckSystemTables(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}
	
	/**
	 * Выполнение.
	 */
	@Override
	public void execute() throws Throwable {

		// This check runs before the request content is read or any connection is opened.
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		
		DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(createRequestContentReader());
		// When audit is disabled, the method returns without sending a result or an error.
		if (!dd.isAuditEnabled()) {
			return;
		}
		
		DatabaseConnection connection = dd.connect(this, "rq:CheckSystemTables");
		try {
			// An unset or empty audit scheme falls back to the main scheme of the database.
			String sName = dd.getAuditScheme();
			if (sName == null || sName.isEmpty()) {
				sName = dd.getScheme();
			}
			DbScheme schemeDef = connection.openScheme(sName);
			
			DbScheme schemeVal = null;
			sName = dd.getDetailAuditScheme();
			if (sName == null || sName.isEmpty()) {
				schemeVal = schemeDef;
			} else {
				schemeVal = connection.openScheme(sName);
			}
			
			final Collection<String> log = new ArrayList<String>();
			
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
	
			Restructure.Progress progress = new Restructure.Progress.FromSSHost(this);
			
			Statement statement = connection.createStatement();
			try {

				// All four tables are restructured in schemeDef, the audit scheme resolved above.
				Restructure.Context restructureContext = new Restructure.Context(null, schemeDef, statement, logger, Restructure.Strategy.UPDATE, progress); 
				// Each table is committed on its own, so a failure on a later table leaves the
				// earlier ones committed.
				Restructure.upcreateTable(restructureContext, TableDataAudit.getSystemChangelogDescriptor(), true);
				connection.commit();
				Restructure.upcreateTable(restructureContext, TableDataAudit.getSystemTransChangelogDescriptor(), true);
				connection.commit();

				Restructure.upcreateTable(restructureContext, TableDataAudit.getSystemChangelogValDescriptor(), true);
				connection.commit();

				Restructure.upcreateTable(restructureContext, TableDataAudit.getSystemChangelogBlobDescriptor(), true);
				connection.commit();

			} finally {
				statement.close();
			}
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(result);
			if ( log.isEmpty() ) {
				out.putAnsi(TAG_CTS_LOG, "физическое представление соответствует метаданным");
			} else {
				for (String msg : log) {
					out.putAnsi(TAG_CTS_LOG, msg);
				}
			}
			out.flush();
			// Here the reply is sent while the connection is still open; close runs afterwards in
			// the finally block.
			sendResult(result.internalBuffer(), result.size());
			
		} finally {
			connection.close();
		}
	}
}
