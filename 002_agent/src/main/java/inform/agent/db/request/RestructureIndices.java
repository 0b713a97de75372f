/*
 * Handles a request that either checks a table's indexes for validity or restructures them in the
 * database. An optional mode is read from the tagged request content. With no mode, each described
 * index is looked up in the Oracle schema and the names of invalid ones are returned as an error.
 * With a mode, write access is checked, indices are restructured and the change is committed. Both
 * paths share one connection that is closed in a finally block.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Проверка или регенерация индексов таблицы.
 */
public class RestructureIndices extends Request {
	private static final int TAG_RESTRUCTURE_MODE = 1;
	
	private final static int ALL_IDX_RESTR_MODE = 1;
	private final static int ONLY_PROBLEM_IDX_RESTR_MODE = 2;
	
	/**
	 * Конструктор.
	 * @param rq заголовок запроса
	 */
	public RestructureIndices(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	/**
	 * Выполнение.
	 */
	@Override
	public void execute() throws Throwable {
		
		// Read-only mode is rejected before the content is read or a connection is opened.
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		
		// -1 means the mode tag was absent, which selects the check-only path.
		int restructMode = -1;
		
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag()!=0) {
			switch (in.getCurrentTag()) {
				case TAG_RESTRUCTURE_MODE:
					restructMode = in.getInt();
					break;
			}
		}
		
		TableNode table = getNode(getNodeID(), TableNode.class);
		TableDescriptor descriptor = table.getDescriptor();
		
		DatabaseConnection connection = descriptor.getDatabaseDescriptor().connect(this, "rq:RestructureIndices");
		try {
			
			DbScheme scheme = connection.openScheme();
			
			// режим не задан: только проверка валидности индексов
			if (restructMode == -1) {
				if (!descriptor.getDatabaseDescriptor().getDatabaseType().isOracle()) {
					throw new InformException("Проверка индексов реализована только для Oracle");
				}
				// A table without a raw name, or one not found in the schema, counts as success
				// with nothing to check.
				DbTable dbTable = descriptor.urawnamed() ? null : scheme.getTable(null, descriptor.getRawName());
				if (dbTable == null) {
					sendResult();
					return;
				}
				StringBuilder erStr = new StringBuilder();
				for(IndexDescriptor idx:descriptor.getIndexes()){
					DbIndex dbIdx = dbTable.getIndex(null, idx.getRawName());
					// Indexes missing from the database are skipped; only present but invalid ones
					// are listed.
					if(dbIdx!=null && !dbIdx.isValid()){
						erStr.append("\n\t\t\t").append(idx.getName());
					}
				}
				if(erStr.length()>0) {
					sendError(erStr.toString(), "");
				} else {
					sendResult();
				}
				return;
			} 
			
			// Write access is required only for restructuring, not for checking.
			checkAccess(table, AccessMask.WRITE);
			Restructure.Progress progress = new Restructure.Progress.FromSSHost(this);
			progress.progress("реструктуризация индексов таблицы");
			
			Statement statement = connection.createStatement();
			// Mode 1 selects RECREATE; any other given value, such as 2, selects UPDATE.
			Restructure.Context context = new Restructure.Context(null, scheme, statement, Restructure.DDL_LOGGER, (restructMode == ALL_IDX_RESTR_MODE) ? Restructure.Strategy.RECREATE : Restructure.Strategy.UPDATE, progress); 
			try {
				
				Restructure.restructureIndices(context, descriptor, descriptor, null);
				// Commit runs only if restructuring returns normally; on an exception the
				// statement and connection are still closed.
				connection.commit();
			} finally {
				statement.close();
			}
			
		} finally {
			connection.close();
		}
		
		sendResult();
		
	}
	
}
