package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.scripts.sql.QueryConsts;
import inform.agent.scripts.sql.QueryKind;

/**
 * Преобразование выборки записей таблицы в запрос (запрос 125): the selection GetTableRecordsRef
 * makes by the same content (5 - table, the header node by default; 14 - content of a search;
 * 31 - search node; 23 - fetch limit; 40 - sorting) becomes the content of a query written in SQL
 * (QueryKind.SQL): TAG_QUERY_KIND, TAG_QUERY_SQL with the SQL text that SqlGenerator makes and
 * TAG_QUERY_DATABASE with the database of the table. The answer is that content; it is empty
 * without access to the table data and for a table without records in a database.
 */
public class TransformToQuery extends Request {

	public static final int TAG_TABLE = 5;
	public static final int TAG_SEARCH = 14;
	public static final int TAG_SEARCH_NODE = 31;

	public TransformToQuery(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		byte[] content = getRequestContent();
		double tableId = getNodeID();
		SqlGenerator.Method method = SqlGenerator.Method.DEFAULT;
		TaggedReader in = new TaggedReader(content);
		// the table is found as SqlGenerator finds it: the root table of a search replaces it
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_SEARCH: {
				byte[] search = in.getRaw();
				method = SqlGenerator.extractSearchGenerationMethod(search);
				double rootTableId = new FindNode.Descriptor(search).getRootTableId();
				if (rootTableId != 0) {
					tableId = rootTableId;
				}
				break;
			}
			case TAG_SEARCH_NODE: {
				double searchId = in.getDouble();
				if (searchId != 0) {
					double rootTableId = getNode(searchId, FindNode.class).getDescriptor().getRootTableId();
					if (rootTableId != 0) {
						tableId = rootTableId;
					}
				}
				break;
			}
			}
		}

		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(tableId)))) {
			sendResult();
			return;
		}
		SqlGenerator generator = new SqlGenerator(this);
		generator.setTableId(tableId);
		GeneratedSql sql = generator.getGeneratedSql(method, -500, content);
		if (sql.isHasError()) {
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		}
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putInt32(QueryConsts.TAG_QUERY_KIND, QueryKind.SQL.toInt());
		out.putString(QueryConsts.TAG_QUERY_SQL, sql.getSqlText());
		out.putDouble(QueryConsts.TAG_QUERY_DATABASE, TableDescriptor.get(tableId).getDbId());
		out.flush();
		sendResult(data.internalBuffer(), data.size());
	}
}
