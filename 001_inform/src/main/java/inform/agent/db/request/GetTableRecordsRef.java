/*
 * Fetches table records and streams them back as tagged, packed rows. execute parses the request,
 * fills the ssContext and statistics fields, checks read rights, and asks SqlGenerator for the
 * query, optionally with an expression filter. It then runs the query through executeSql on a
 * captured connection manager, with SQL collection switched on for that connection. executeSql is
 * static and takes its SSContext, request and Params as arguments. It maps table fields to result
 * columns, picks how each row id is obtained, and writes metadata once followed by one record
 * block per row, sending chunks as the buffer grows.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.Row;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.sql.SimpleSqlBuilder;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.sql.ExpressionFilterQuery;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class GetTableRecordsRef extends Request {
	/**
	 * Per-query settings shared by execute and executeSql. fetchLimit defaults to no limit, and
	 * tableDescriptor must be set before getDatabaseID or executeSql read it.
	 */
	public static class Params {
		public TableDescriptor tableDescriptor = null;
		public int fetchLimit = Integer.MAX_VALUE;
		public int blobReceiving = 0;
		public int geoFormat = 0;
		public boolean needRealId = false; // алиас "ID" на поле первичного ключа
		public double overrideDatabaseID = 0; // использовать другую базу данных
		public int nullSortKind = 0;

		/**
		 * A non-zero overrideDatabaseID wins over the descriptor's database: an override of 12
		 * returns 12 whatever the table.
		 */
		public double getDatabaseID() {
			if (overrideDatabaseID != 0) return overrideDatabaseID;
			return tableDescriptor.getDbId();
		}
	}

	public GetTableRecordsRef(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	/**
	 * Builds the id summary added to error details, with a fixed 31 after the rq label. The find,
	 * owner and datasource parts appear only when non-zero, and databaseId is still 0 until
	 * execute has read the descriptor.
	 */
	public StringBuilder getLogInfo() {
		StringBuilder logInfo = new StringBuilder();
		logInfo.append("rq: ").append(31);
		logInfo.append(" u: ").append(NumberConverter.doubleToString(client().getUserId()));
		logInfo.append(" d: ").append(NumberConverter.doubleToString(databaseId));
		logInfo.append(" t: ").append(NumberConverter.doubleToString(tableNodeId));
		if (findNodeId != 0)
			logInfo.append(" f: ").append(NumberConverter.doubleToString(findNodeId));

		if (ownerNodeId != 0)
			logInfo.append(" o:").append((long)ownerNodeId);
		if (ownerDatasourceId != 0)
			logInfo.append(" uid:").append(ownerDatasourceId);
		return logInfo;
	}

	@Override
	public void execute() throws Throwable {
		byte[] requestContent = getRequestContent();
		TaggedReader in = new TaggedReader(new ByteArrayInputStream(requestContent));
		getUserID();

		Params params = new Params();
		// The header node id is the default; tag 5 in the content overrides it.
		tableNodeId = getNodeID();
		findNodeId = 0;
		byte[] expressionFilterContent = null;
		SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;

		Constants constants = new Constants(getUserID());

		while (in.getNextTag() != 0) {
			// Tags without a case are skipped here, but the generator still sees them because it
			// receives the whole request content.
			switch (in.getCurrentTag()) {
				case 5:
					tableNodeId = in.getDouble();
					break;
				case 23:
					// A fetch limit of 0 ends the request at once with an empty result, before any
					// access check or SQL generation.
					params.fetchLimit = in.getInt();
					if (params.fetchLimit == 0) {
						sendResult();
						return;
					}
					break;
				case 14:
					byte[] raw = in.getRaw();
					// Only the generation method is taken here; the raw bytes reach the generator
					// later as part of the whole request.
					generationMethod = SqlGenerator.extractSearchGenerationMethod(raw);
					break;
				case 39:
					params.blobReceiving = in.getInt();
					break;
				case 43:
					params.geoFormat = in.getInt();
					break;
				case 31:
					findNodeId = in.getDouble();
					// A non-zero find id replaces the script context's node id; zero leaves it
					// unchanged.
					if (findNodeId != 0) ssContext.nodeId = findNodeId;
					break;
				case 32:
					constants.load(in.getRaw());
					break;
				case 41:
					ownerNodeId = in.getDouble();
					ssContext.ownerId = ownerNodeId;
					break;
				case 42:
					ownerDatasourceId = in.getInt();
					ssContext.uid = ownerDatasourceId;
					break;
				case 46:
					expressionFilterContent = in.getRaw();
					break;

				case 50:
					params.nullSortKind = in.getInt();
					break;

			}
		}

		// Statistics record the find node when one was given, otherwise the table.
		rqstat.nodeId = (findNodeId == 0) ? tableNodeId : findNodeId;
		rqstat.ownerId = ownerNodeId;
		rqstat.ownerDatasourceId = ownerDatasourceId;

		Node node = getNode(tableNodeId);

		// The check is against the table node even when a find node was given.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node))) {
			sendResult();
			return;
		}

		SqlGenerator sqlGenerator = new SqlGenerator(this);
		sqlGenerator.setTableId(tableNodeId);

		sqlGenerator.setConstants(constants);

		// The filter is applied only when its content is non-empty and SimpleSqlBuilder yields a
		// condition; a null condition drops it.
		if (expressionFilterContent != null && expressionFilterContent.length != 0) {
			ExpressionFilterQuery expressionFilterQuery = new ExpressionFilterQuery(this, sqlGenerator);
			expressionFilterQuery.load(new TaggedReader(expressionFilterContent));
			String expressionFilterCondition = SimpleSqlBuilder.getExpressionFilterCondition(expressionFilterQuery);
			if (expressionFilterCondition != null) {
				sqlGenerator.setExpressionFilter(expressionFilterQuery, expressionFilterCondition);
			}
		}

		// The original request bytes go to the generator unchanged.
		GeneratedSql sql = sqlGenerator.getGeneratedSql(generationMethod, -500, requestContent);
		if (sql.isHasError()) {
			// databaseId is not yet set here, so this error's summary logs d: 0.
			throw new InformException(sql.getError()).detail(getLogInfo().toString()).detail(sql.getErrorDetailing());
		}

		// A query known to return nothing skips the database entirely.
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}
		// needRealId is still false at this point, so it ends up equal to whether the SQL has a
		// primary key expression.
		if (!params.needRealId)
			params.needRealId = sql.hasPrimaryKeyExpression();

		params.tableDescriptor = TableDescriptor.get(tableNodeId);

		databaseId = params.tableDescriptor.getDbId();
		String sqlText = sql.getSqlText();

		try {
			// The manager is captured for the request session and released in the finally below.
			// executeSql asks it for the same database id, so SQL collection switched on for this
			// connection spans the query.
			ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetTableRecordsRef");
			try {
				DatabaseConnection conn = connectionManager.getConnection(databaseId, "rq:GetTableRecordsRef:logger");
				// Outside a personal session the connection is marked read-only.
				if (!connectionManager.isPersonalSession()) {
					conn.markAsReadonly();
				}
				Core.logger.setCollectSql(conn, true);
				try {
					executeSql(null, this, sql, connectionManager, params);
				} finally {
					Core.logger.setCollectSql(conn, false);
				}
			} finally {
				connectionManager.release();
			}
		} catch (Throwable ex) {
			StringBuilder logInfo = getLogInfo();
			logInfo.append("\r\n").append(sqlText).append("\r\n");
			throw InformException.detail(ex, logInfo.toString());
		}
	}

	/**
	 * Runs the generated query and writes the whole reply through a RequestResult. The caller owns
	 * the connection manager; the script context, result set and statement are closed here in
	 * reverse order of opening. The commit runs only after the result set closes without an error.
	 */
	public static void executeSql(
			SSContext ssContext,
			Request request,
			GeneratedSql sql,
			AbstractConnectionManager connectionManager,
			Params params) throws Exception {

		double databaseId = params.getDatabaseID();

		String sqlText = sql.getSqlText();

		// Timing starts before prepare, so the 30-second warning covers preparing, executing and
		// setting up the post-process.
		long start = System.currentTimeMillis();
		long dataSize = 0;

		DatabaseConnection database = connectionManager.getConnection(databaseId, "rq:GetTableRecordsRef");
		if (!connectionManager.isPersonalSession()) {
			database.markAsReadonly();
		}
		PreparedStatement statement = database.prepareStatement(request.getClass().getSimpleName(), sqlText);
		try {
			statement.setQueryTimeout();
			statement.setSqlInfo(sql);
			statement.setTableDesc(params.tableDescriptor);
			sql.setParametersTo(statement);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				ResultSetPostProcess postProcess;
				Context context = null;
				try {
					// A post-process needs an entered script context, which is exited in the
					// finally below. When a post-process exists, it rather than the raw result set
					// supplies column labels and values.
					if (sql.hasPostProcess()) {
						context = ContextFactory.getGlobal().enterContext();
						postProcess = sql.createPostProcess(ssContext, context, request, connectionManager, params.nullSortKind);
						postProcess.setResultSet(resultSet, !sql.isAdvanced() || sql.hasPrimaryKeyExpression());
					} else
						postProcess = null;

					long duration = System.currentTimeMillis() - start;
					// For example, 45000 ms logs the warning and 30000 ms does not.
					if (duration > 30000) {
						Core.logger.info("! long time({}) sql request {}", duration, request.toString());
					}

					MultitypeArrayGetter mag = (postProcess != null) ? postProcess : resultSet;

					// The record id field is searched by column label only for non-advanced SQL or
					// SQL with a primary key expression. Labels are compared ignoring case, and
					// the first match wins.
					FieldDescriptor recordIdField = params.tableDescriptor.getRecordIdField();
					boolean hasPrimaryKey = false;
					int recordIdFieldIdx = 0;

					if (recordIdField != null && (!sql.isAdvanced() || sql.hasPrimaryKeyExpression())) {
						for (int i = 1; i <= mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i);
							if (recordIdField.getRawName().equalsIgnoreCase(columnName)) {
								recordIdFieldIdx = i;
								hasPrimaryKey = true;
								break;
							}
						}
					}
					// A column labelled ID sets the index but not hasPrimaryKey, so those rows
					// take the first loop, which reads ids from that column.
					if (!hasPrimaryKey && params.needRealId) {
						for (int i = 1; i <= mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i);
							if ("ID".equalsIgnoreCase(columnName)) {
								recordIdFieldIdx = i;
								break;
							}
						}
					}

					// When geometryGlient is false, GEOMETRY fields are left out of the record
					// layout.
					boolean geometryGlient = request.client().isClientLevel(3);

					List<FieldDescriptor> tableFields = params.tableDescriptor.getFields();
					ArrayList<FieldDescriptor> recordFields = new ArrayList<FieldDescriptor>();
					// Kind 2 is tested before the abstract and geometry checks, so such a field is
					// kept whenever its column exists.
					for (FieldDescriptor field : tableFields) {
						// kind 2: field only included when the query returns its column
						if (field.getKind() == 2) {
							if (resultSet.isColumnExists(field.getRawName()))
								recordFields.add(field);
						} else if (field.isAbstract())
							continue;
						else if (!geometryGlient && field.getType() == DataType.GEOMETRY)
							continue;
						else
							recordFields.add(field);
					}

					// columnsMap[i] holds the 1-based result column for recordFields[i], or -1
					// when no label matches; a field matching the third label maps to 3.
					int[] columnsMap = new int[recordFields.size()];

					for (int index = 0; index < columnsMap.length; index++) {
						FieldDescriptor field = recordFields.get(index);
						columnsMap[index] = -1;
						for (int i = 0; i < mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i + 1);
							if (columnName.equalsIgnoreCase(field.getRawName())) {
								columnsMap[index] = i + 1;
								break;
							}
						}
					}

					RequestResult result = new RequestResult(request, 8192);
					TaggedWriter out = result.getWriter();

					ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
					PackedRowContent content = new PackedRowContent(params.blobReceiving, params.geoFormat, geometryGlient);

					long recordCount;

					// Without a primary key, the row id comes from recordIdFieldIdx when it is
					// positive, otherwise from a fresh virtual id for each row. Only this loop
					// writes the tag 38 marker.
					if (!hasPrimaryKey) {
						// The loop stops on cancel, on the fetch limit or at the end of the data.
						for (recordCount = 0; !request.isCancelled() && recordCount < params.fetchLimit; recordCount++) {
							if (!resultSet.next()) break;
							request.idle();

							// A row the post-process rejects is undone by decrementing
							// recordCount, so it neither uses up the fetch limit nor counts as the
							// first row.
							if (postProcess != null && !postProcess.next()) {
								recordCount--;
								continue;
							}

							// Header tags and packed field metadata are written once, before the
							// first accepted row. Tag 44 appears only for non-default sorting and
							// tells whether it FAILED.
							if (recordCount == 0) {
								out.putEmpty(38);
								out.putInt32(39, params.blobReceiving);
								if (sql.getSortingGeneration() != GeneratedSql.Sorting.DEFAULT) {
									out.putBool(44, (sql.getSortingGeneration() == GeneratedSql.Sorting.FAILED));
								}
								data.reset();
								content.packMetadata(recordFields, data);
								out.putRaw(27, data);
							}
							// The value returned by sendChunkIf accumulates in dataSize for the
							// large-data warning.
							dataSize += result.sendChunkIf(4032);
							double rowId;
							if (recordIdFieldIdx > 0) {
								rowId = resultSet.getDouble(recordIdFieldIdx);
							} else {
								rowId = Row.generateVirtualRecordId();
							}
							data.reset();
							content.packRecordContent(mag, recordFields, columnsMap, params.tableDescriptor.getNodeId(), rowId, data);
							out.putEmpty(21);
							out.putDouble(1, rowId);
							out.putRaw(2, data);
						}
					} else {
						// A numeric key type reads each row id from the key column; for any other
						// type rowId stays 0 for every row.
						boolean needId = recordIdField.getType().isNumeric();
						double rowId = 0;
						for (recordCount = 0; !request.isCancelled() && recordCount < params.fetchLimit; recordCount++) {
							if (!resultSet.next()) break;
							request.idle();
							if ((postProcess != null) && !postProcess.next()) {
								recordCount--;
								continue;
							}

							if (recordCount == 0) {
								out.putInt32(39, params.blobReceiving);
								if (sql.getSortingGeneration() != GeneratedSql.Sorting.DEFAULT) {
									out.putBool(44, (sql.getSortingGeneration() == GeneratedSql.Sorting.FAILED));
								}
								data.reset();
								content.packMetadata(recordFields, data);
								out.putRaw(27, data);
							}
							dataSize += result.sendChunkIf(4032);

							if (needId) rowId = resultSet.getDouble(recordIdFieldIdx);
							data.reset();
							content.packRecordContent(mag, recordFields, columnsMap, params.tableDescriptor.getNodeId(), rowId, data);
							out.putEmpty(21);
							out.putDouble(1, rowId);
							out.putRaw(2, data);
						}
					}
					// Sent even when no row was accepted, giving a reply with no metadata.
					result.sendResult();

					// Warns above 30000 rows or above 64 MiB (67108864 bytes).
					if (recordCount > 30000 || dataSize > 67108864) {
						Core.logger.warn("Получение большого количества данных: {} записей, {} байт", recordCount, dataSize);
					}

				}
				finally {
					if(context!=null){
						Context.exit();
					}
				}
			} finally {
				resultSet.close();
			}
			// Reached only if nothing above threw, after the result set is closed.
			connectionManager.commit();
		} finally {
			statement.close();
		}
	}

	@Override
	public void contextMessage(LogContext.Builder out) {
		super.contextMessage(out);
		out.append("d", (long)databaseId);
		out.append("t", (long)tableNodeId);
		if (findNodeId != 0) out.append("f", (long)findNodeId);
		if (ownerNodeId != 0) out.append("o", (long)ownerNodeId);
		if (ownerDatasourceId != 0) {
			out.append("uid", ownerDatasourceId);
		}
	}

	/**
	 * Ids of the current call, set during execute and read by getLogInfo and contextMessage.
	 */
	double databaseId;

	double tableNodeId;

	double findNodeId;

	double ownerNodeId = 0;

	int ownerDatasourceId = 0;
}
