package inform.agent.db;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.sql.QueryParameter;
import inform.agent.scripts.sql.QueryParameterList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Генерация SQL запроса выборки записей таблицы по описанию запроса клиента.
 * <p>
 * The description is a tagged stream: 5 - table id, 14 - content of a search, 23 - fetch limit,
 * 31 - id of a search node, 40 - sorting (a sub-stream of 43 - field path as little-endian ints,
 * each followed by 44 ascending or 45 descending), 50 - placement of nulls in sorting
 * (0 - as the database does, 1 - first, 2 - last). The query selects the record id and the
 * stored fields of the table under the alias T, filtered by the expression filter (its values
 * bound as parameters) and sorted by the sort paths; a path through directory fields is sorted by
 * the value in the directory, reached by a subquery or by a join as the generation method says.
 * Conditions of a search are not turned into SQL.
 */
public class SqlGenerator {

	/** How sort paths through directories are turned into SQL. */
	public enum Method {
		/** same as SUBQUERIES */
		DEFAULT(0),
		/** a left join per directory of the path */
		JOINS(1),
		/** a correlated subquery per directory of the path */
		SUBQUERIES(2);

		private final int value;

		Method(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		/**
		 * An unknown value gives DEFAULT, which the generator treats like SUBQUERIES, since only
		 * JOINS takes the join branch.
		 */
		public static Method fromInt(int value) {
			for (Method m : values()) {
				if (m.value == value) {
					return m;
				}
			}
			return DEFAULT;
		}
	}

	/** Any database type: the one of the table's database is used. */
	private static final int DATABASE_TYPE_OF_TABLE = -500;

	private static final int TAG_TABLE = 5;
	private static final int TAG_SEARCH = 14;
	private static final int TAG_FETCH_LIMIT = 23;
	private static final int TAG_SEARCH_NODE = 31;
	private static final int TAG_SORTING = 40;
	private static final int TAG_SORTING_PATH = 43;
	private static final int TAG_SORTING_ASC = 44;
	private static final int TAG_SORTING_DESC = 45;
	private static final int TAG_NULL_SORT_KIND = 50;

	/** Tags of the search content. */
	private static final int TAG_SEARCH_ROOT_TABLE = 1;
	private static final int TAG_SEARCH_KIND = 15;
	private static final int TAG_SEARCH_METHOD = 52;

	private static final String ALIAS = "T";

	private final ServerSideHost host;
	private double tableId;
	private double databaseId;
	private Constants constants;
	private ExpressionFilterQuery expressionFilter;
	private String expressionFilterCondition;

	public SqlGenerator(ServerSideHost host) {
		this.host = host;
	}

	public ServerSideHost getHost() {
		return host;
	}

	public void setTableId(double tableId) {
		this.tableId = tableId;
	}

	/** The database the query runs in, when it is not the table's own. */
	public void setDatabaseId(double databaseId) {
		this.databaseId = databaseId;
	}

	/** Constants of the request, for the expression filter. */
	public void setConstants(Constants constants) {
		this.constants = constants;
	}

	public Constants getConstants() {
		return constants;
	}

	/**
	 * The condition of the expression filter built from the query: SQL over the alias T with ?
	 * for the values the query keeps, which is added to the WHERE clause.
	 */
	public void setExpressionFilter(ExpressionFilterQuery query, String condition) {
		this.expressionFilter = query;
		this.expressionFilterCondition = condition;
	}

	/**
	 * The generation method stored in the search content, DEFAULT when none is.
	 */
	public static Method extractSearchGenerationMethod(byte[] searchContent) throws IOException {
		if (searchContent == null || searchContent.length == 0) {
			return Method.DEFAULT;
		}
		TaggedReader in = new TaggedReader(searchContent);
		while (in.next()) {
			if (in.getCurrentTag() == TAG_SEARCH_METHOD) {
				return Method.fromInt(in.getInt());
			}
		}
		return Method.DEFAULT;
	}

	/**
	 * Generates the query of the description; errors are returned in the result.
	 */
	public GeneratedSql getGeneratedSql(Method method, int databaseTypeId, byte[] content) {
		try {
			return generate(method, databaseTypeId, content);
		} catch (IOException | InformException e) {
			// Errors come back in the result instead of being thrown. tableId is a field, so the
			// message names the last table id set or read, which may be 0.
			String detail = e instanceof InformException ? ((InformException) e).getDetail() : null;
			return GeneratedSql.failed("Ошибка генерации запроса к таблице [" + NumberConverter.doubleToString(tableId) + "]: " +
				e.getMessage(), detail);
		}
	}

	private GeneratedSql generate(Method method, int databaseTypeId, byte[] content) throws IOException {
		// Integer.MAX_VALUE stands for no limit, and no limit clause is written then.
		int fetchLimit = Integer.MAX_VALUE;
		int nullSortKind = 0;
		int searchKind = FindNode.Descriptor.KIND_STANDARD;
		List<int[]> sortPaths = new ArrayList<>();
		List<Boolean> sortAscending = new ArrayList<>();
		if (content != null) {
			TaggedReader in = new TaggedReader(content);
			while (in.next()) {
				switch (in.getCurrentTag()) {
					// Tags are applied in stream order. A non-zero root table of a search or
					// search node read after this tag replaces the table id.
					case TAG_TABLE:
						tableId = in.getDouble();
						break;
					case TAG_FETCH_LIMIT:
						fetchLimit = in.getInt();
						break;
					case TAG_SEARCH: {
						SearchInfo info = new SearchInfo(in.getRaw());
						searchKind = info.kind;
						if (info.rootTableId != 0) {
							tableId = info.rootTableId;
						}
						break;
					}
					case TAG_SEARCH_NODE: {
						double searchId = in.getDouble();
						// A search id of 0, or one that is not a find node, is ignored.
						Node node = searchId == 0 ? null : MtdEngine.getNode(searchId);
						if (node instanceof FindNode) {
							FindNode.Descriptor descriptor = ((FindNode) node).getDescriptor();
							searchKind = descriptor.getKind();
							if (descriptor.getRootTableId() != 0) {
								tableId = descriptor.getRootTableId();
							}
						}
						break;
					}
					case TAG_SORTING:
						readSorting(in.getSubStreamReader(), sortPaths, sortAscending);
						break;
					case TAG_NULL_SORT_KIND:
						nullSortKind = in.getInt();
						break;
				}
			}
		}
		if (tableId == 0) {
			return GeneratedSql.failed("Не задана таблица запроса", null);
		}
		if (searchKind == FindNode.Descriptor.KIND_STORED_PROCEDURE) {
			return GeneratedSql.failed("Поиск через хранимую процедуру не формирует SQL запрос к таблице",
				"таблица [" + NumberConverter.doubleToString(tableId) + "]");
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		// A virtual table, or a limit of 0 or less, yields an empty dataset without any SQL.
		if (table.getKind() == TableDescriptor.Kind.VIRTUAL || fetchLimit <= 0) {
			return GeneratedSql.emptyDataset();
		}
		// A database id set on the generator wins over the table's own.
		double dbId = databaseId != 0 ? databaseId : table.getDbId();
		if (dbId == 0) {
			return GeneratedSql.failed("У таблицы " + table + " не задана база данных", null);
		}
		DatabaseDescriptor database = TableDescriptor.databaseDescriptor(dbId);
		// With -500 the type of the table's database is used. The table name itself is always
		// written by the database descriptor.
		DatabaseType type = databaseTypeId == DATABASE_TYPE_OF_TABLE ? database.getDatabaseType() : DatabaseType.get(databaseTypeId);
		DatabaseCaps caps = type.caps();

		StringBuilder sql = new StringBuilder("select ");
		if (fetchLimit != Integer.MAX_VALUE) {
			// The beginning part is written right after "select ". The ending part may return a
			// new builder, which is why sql is reassigned later.
			caps.fetchLimitBeginning(fetchLimit, sql);
		}
		String sep = "";
		FieldDescriptor recordId = table.getRecordIdField();
		// The record id is selected first only when its index lies past the fields, that is, the
		// implicit ID of an internal table. With three fields this gives "select
		// T.ID,T.A,T.B,T.C". Otherwise the record id is one of the fields.
		if (recordId != null && recordId.getIndex() >= table.getFields().size()) {
			sql.append(ALIAS).append('.').append(recordId.getRawName());
			sep = ",";
		}
		for (FieldDescriptor field : table.getFields()) {
			// Abstract fields have no column, so they are never selected.
			if (field.isAbstract()) {
				continue;
			}
			sql.append(sep).append(ALIAS).append('.').append(field.getRawName());
			sep = ",";
		}
		// An empty separator means not one column was written.
		if (sep.isEmpty()) {
			return GeneratedSql.failed("У таблицы " + table + " нет полей для выборки", null);
		}
		sql.append(" from ");
		database.appendTableRawName(table.getRawName(), sql);
		sql.append(' ').append(ALIAS);

		// order by, with the joins it needs
		StringBuilder joins = new StringBuilder();
		StringBuilder orderBy = new StringBuilder();
		boolean sortFailed = false;
		int aliasNo = 0;
		for (int i = 0; i < sortPaths.size(); i++) {
			int[] path = sortPaths.get(i);
			// readSorting drops empty paths, so path[0] always exists here.
			SortingField sortingField = new SortingField(table, nullSortKind, table.getFieldDescriptor(path[0]),
				sortAscending.get(i) ? SortDirection.ASCENDING : SortDirection.DESCENDING, path);
			SortField sortField = new SortField();
			sortingField.transferTo(sortField);
			String expression = null;
			FieldDescriptor previous = null;
			for (SortField.Step step : sortField.getPath()) {
				if (previous == null) {
					// the first step is a field of the table itself
					FieldDescriptor field = table.getFieldDescriptor(step.fieldId);
					if (field == null || field.isAbstract()) {
						break;
					}
					expression = ALIAS + '.' + field.getRawName();
					previous = field;
					continue;
				}
				// any further step is a field of the directory the previous field refers to
				TableDescriptor directory = step.tableId == 0 ? null : TableDescriptor.getIfExists(step.tableId);
				FieldDescriptor field = directory == null ? null : directory.getFieldDescriptor(step.fieldId);
				// A field that is missing or abstract, or a directory in another database or
				// without a record id, cannot be reached. The whole path is then dropped rather
				// than sorted partly.
				if (field == null || field.isAbstract() || directory.getDbId() != table.getDbId() || directory.getRecordIdField() == null) {
					expression = null;
					break;
				}
				// Aliases S1, S2… are numbered across all sort paths, so two paths through the
				// same directory do not clash.
				String alias = "S" + (++aliasNo);
				String recordIdName = directory.getRecordIdField().getRawName();
				StringBuilder tableName = new StringBuilder();
				database.appendTableRawName(directory.getRawName(), tableName);
				// With joins, a step T.REF into directory D adds " left join D S1 on S1.ID=T.REF"
				// and sorts by S1.NAME. With subqueries the sort key is "(select S1.NAME from D S1
				// where S1.ID=T.REF)".
				if (method == Method.JOINS) {
					joins.append(" left join ").append(tableName).append(' ').append(alias)
						.append(" on ").append(alias).append('.').append(recordIdName).append('=').append(expression);
					expression = alias + '.' + field.getRawName();
				} else {
					expression = "(select " + alias + '.' + field.getRawName() + " from " + tableName + ' ' + alias +
						" where " + alias + '.' + recordIdName + '=' + expression + ')';
				}
				previous = field;
			}
			// A path that cannot be expressed is skipped, the other paths still sort, and the
			// result reports FAILED.
			if (expression == null) {
				sortFailed = true;
				continue;
			}
			orderBy.append(orderBy.length() == 0 ? " order by " : ",");
			// The extra key comes before the value, so it holds whatever the direction. With kind
			// 1 this is "case when X is null then 0 else 1 end,X desc", which still puts nulls
			// first.
			if (sortingField.getNullSortKind() == 1 || sortingField.getNullSortKind() == 2) {
				// portable placement of nulls: a leading key that separates them
				orderBy.append("case when ").append(expression).append(" is null then ")
					.append(sortingField.getNullSortKind() == 1 ? "0 else 1" : "1 else 0").append(" end,");
			}
			orderBy.append(expression).append(sortField.isAscending() ? " asc" : " desc");
		}
		// The joins must come before WHERE, and the order by comes after it, where the ending
		// limit clause follows.
		sql.append(joins);
		boolean filtered = !Strings.isVoid(expressionFilterCondition);
		if (filtered) {
			sql.append(" where (").append(expressionFilterCondition).append(')');
		}
		sql.append(orderBy);
		if (fetchLimit != Integer.MAX_VALUE) {
			sql = caps.fetchLimitEnding(fetchLimit, sql);
		}

		// Parameters are bound only when the condition was written and its query is present.
		GeneratedSql result = filtered && expressionFilter != null
			? new FilteredSql(sql.toString(), expressionFilter.getSqlParameters())
			: new GeneratedSql(sql.toString());
		// Only a stored record id column gives a primary key expression.
		result.setPrimaryKeyExpression(recordId != null && !recordId.isAbstract());
		result.setAdvanced(searchKind == FindNode.Descriptor.KIND_ADVANCED);
		// The sorting state is reported only when sorting was asked for.
		if (!sortPaths.isEmpty()) {
			result.setSorting(sortFailed ? GeneratedSql.Sorting.FAILED : GeneratedSql.Sorting.SUCCESS);
		}
		return result;
	}

	private static void readSorting(TaggedReader in, List<int[]> paths, List<Boolean> ascending) throws IOException {
		// The direction carries over from one path to the next, and the first path defaults to
		// ascending.
		boolean asc = true;
		while (in.next()) {
			if (in.getCurrentTag() != TAG_SORTING_PATH) {
				continue;
			}
			int[] path = LittleEndian.toIntArray(in.getRaw());
			// the direction follows its path and carries over to a path without one
			int tag = in.getNextTag();
			if (tag == TAG_SORTING_ASC) {
				asc = true;
			} else if (tag == TAG_SORTING_DESC) {
				asc = false;
			} else if (tag != 0) {
				in.tagback();
			}
			// An empty path is dropped, but its direction still carries over to the next path.
			if (path.length > 0) {
				paths.add(path);
				ascending.add(asc);
			}
		}
	}

	/** The query with the values of the expression filter bound as its parameters. */
	private static class FilteredSql extends GeneratedSql {
		private final QueryParameterList parameters;

		FilteredSql(String sqlText, QueryParameterList parameters) {
			super(sqlText);
			this.parameters = parameters;
		}

		@Override
		public boolean appendParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
			return QueryGeneratedSql.appendParametersTo(parameters, statement);
		}

		@Override
		public void logParameters(int index, StringBuilder log) {
			// {type1@value,type2@value}, as QueryGeneratedSql writes them
			char comma = '{';
			for (QueryParameter p : parameters.items()) {
				log.append(comma).append(PreparedStatement.sqlDataType2char(p.getType())).append(index++).append('@');
				p.getLog(log);
				comma = ',';
			}
			if (comma != '{') {
				log.append('}');
			}
		}
	}

	/** Root table and kind of a search, read from its content. */
	private static class SearchInfo {
		/**
		 * 0 means the search names no root table, and the table id is then kept.
		 */
		double rootTableId;
		int kind = FindNode.Descriptor.KIND_STANDARD;

		SearchInfo(byte[] content) throws IOException {
			if (content == null || content.length == 0) {
				return;
			}
			TaggedReader in = new TaggedReader(content);
			while (in.next()) {
				switch (in.getCurrentTag()) {
					case TAG_SEARCH_ROOT_TABLE:
						rootTableId = in.getNodeID();
						break;
					case TAG_SEARCH_KIND:
						kind = in.getInt();
						break;
				}
			}
		}
	}
}
