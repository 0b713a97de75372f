package inform.agent.scripts.sql;

import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.QueryTokenizer;

import java.io.IOException;
import java.util.ArrayList;

public class QueryOptimizerHint {
	public abstract static class OptimizerHint {
		public OptimizerHint(DatabaseType databaseType) {
			this.databaseType=databaseType;
		}

		public DatabaseType getDatabaseType() {
			return databaseType;
		}

		public abstract void generateAfterSelectKeyword(Query query, DatasourceUsage datasourceUsage, StringBuilder sql);

		final DatabaseType databaseType;
	}

	public static class OracleOptimizerHint extends OptimizerHint {
		public OracleOptimizerHint() {
			super(DatabaseType.ORACLE);
		}
		
		@Override
		public void generateAfterSelectKeyword(Query query, DatasourceUsage datasourceUsage, StringBuilder sql) {
			if (hints==null || hints.isEmpty()) return;
			StringBuilder hint=null;
			for (String h : hints) {
				if (h.isEmpty()) continue;
				StringBuilder hintSql = new StringBuilder();
				QueryTokenizer parser=new QueryTokenizer(h);
				QueryTokenizer.Token tokenType=null;
				// Each hint string is tokenized separately; the loop ends at Eof, or once hintSql
				// is set to null to drop the hint.
				while (hintSql!=null && tokenType!=QueryTokenizer.Token.Eof) {
					QueryTokenizer.Token prevToken=tokenType;
					tokenType=parser.nextToken();
					switch (tokenType) {
					case Word:
						if (prevToken!=null) hintSql.append(' '); // добавляем пробел перед следующим словом если оно не первое
						if (parser.value.charAt(0)=='#') { // нашли источник данных
							String name = parser.value.substring(1);
							GenericQueryNode node = query.findNodeByName(name);
							if (node==null) query.throwError("Источник '"+name+"' не найден");
							if (datasourceUsage!=null && node instanceof QueryNode) { // ... который может быть исключен из запроса
								QueryNode queryNode=(QueryNode)node;
								if (queryNode.canExclude(datasourceUsage)) {
									// в итоге оказалось, что по такому источнику данных не будет делаться запрос
									// нужно удалить весь хинт
									hintSql=null;
									// This break only leaves the switch; the while loop stops
									// because hintSql is now null.
									break; // переходим на следующий хинт
								}
							}
							node.internalGenerateAlias(hintSql);
						} else {
							hintSql.append(parser.value);
						}
						break;
					case Number:
						hintSql.append(' ').append(parser.value);
						break;
					case Line:
						// Заносим только те переводы строк, которые не следуют друг за другом
						if (prevToken!=tokenType) {
							int index=hintSql.length()-1;
							// A newline is also skipped at the very start of a hint, while hintSql
							// is still empty.
							if (index>=0 && hintSql.charAt(index)!='\n') hintSql.append("\n");
						}
						break;
					case Eof:
						break;
					default:
						hintSql.append(parser.value);
						break;
					}
				}
				if (hintSql==null || hintSql.length()==0) continue; // оказывается хинт пустой 
				if (hint==null) hint=hintSql; else hint.append(' ').append(hintSql);
			};
			if (hint!=null) {
				sql.append("/*+ ").append(hint).append(" */");
			}
		}
		
		final ArrayList<String> hints=new ArrayList<String>();
	}
	
	public void load(TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		// Tag 36 is the only hint tag handled; any other tag adds nothing.
		case 36:
			OptimizerHint hint = getOptimizer(DatabaseType.ORACLE);
			if (hint==null) {
				hint=new OracleOptimizerHint();
				hints.add(hint);
			}
			OracleOptimizerHint oracleHint=(OracleOptimizerHint) hint;
			oracleHint.hints.add(in.getString());
			break;
		}
	}

	public OptimizerHint getOptimizer(DatabaseType databaseType) {
		for (OptimizerHint hint : hints) {
			// Holders are matched by identity of the database type, and the first match is
			// returned.
			if (hint.databaseType==databaseType) return hint;
		}
		return null;
	}

	private final ArrayList<OptimizerHint> hints=new ArrayList<OptimizerHint>();
}
