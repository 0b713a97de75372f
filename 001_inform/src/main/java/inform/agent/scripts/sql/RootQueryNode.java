package inform.agent.scripts.sql;

/**
 * Корень дерева узлов запроса: its children are the nodes listed under TAG_QUERY_ROOT_NODE.
 */
public class RootQueryNode extends GenericQueryNode
{
	public RootQueryNode(Query query)
	{
		// With no parent, the root ends every walk up the tree, as in QueryNode.isJoined.
		super(query, null);
	}
}
