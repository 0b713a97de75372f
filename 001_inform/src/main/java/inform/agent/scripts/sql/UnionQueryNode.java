package inform.agent.scripts.sql;

/**
 * Ветвь объединения (union) запроса: a select of its own, placed directly under the root.
 */
public class UnionQueryNode extends GenericQueryNode
{
	public UnionQueryNode(Query query, RootQueryNode parentNode)
	{
		// The parent is typed RootQueryNode, so a union branch is created directly under the root.
		super(query, parentNode);
	}
}
