package inform.agent.scripts.sql;

import inform.agent.NodeType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;

/**
 * Источник данных - другой запрос, поиск или источник субъектов (TAG_QUERY_NODE_DS_NODE_ID):
 * its records are described by the result table of that node.
 */
public class DataQueryNode extends QueryNode
{
	public DataQueryNode(Query query, GenericQueryNode parentNode)
	{
		super(query, parentNode);
	}

	@Override
	protected double getTableId()
	{
		if (dsNodeId == 0)
			throwNodeError("не задан источник данных");

		BasicNode node = MtdEngine.getValidTranslatedNode(dsNodeId);
		// A table node is itself the source; any other node, such as a query or a search, gives
		// the records of its result table.
		if (node.getType() == NodeType.TABLE)
			return node.getId();

		// This is 0 when the node content is empty or has no TAG_QUERY_ROOT_TABLE.
		double tableId = Query.readRootTableId(node.getContent());
		if (tableId == 0)
			throwNodeError("у узла '" + node.getName() + "' не задана таблица результата");
		return tableId;
	}
}
