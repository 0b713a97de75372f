package inform.agent.scripts.sql;

import java.util.ArrayList;

public class QuerySubjectsNode extends FolderQueryNode {

	public QuerySubjectsNode(Query query, GenericQueryNode parentNode) {
		super(query, parentNode, true);
	}

	/**
	 * Subject folders contribute no tables to the FROM clause.
	 */
	@Override
	public void enumFromTables(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins) {
		// never add subject nodes as from join
	}

}
