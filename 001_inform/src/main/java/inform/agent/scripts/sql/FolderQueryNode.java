package inform.agent.scripts.sql;

/**
 * Папка узлов запроса. The data sources of a plain folder belong to the select of the folder's
 * parent; a folder of subjects holds data sources that are not joined to those outside it.
 */
public class FolderQueryNode extends GenericQueryNode
{
	/**
	 * QueryNode.isJoined reads this: a subjects folder stops the search for a data source to join
	 * to.
	 */
	private final boolean subjects;

	public FolderQueryNode(Query query, GenericQueryNode parentNode, boolean subjects)
	{
		super(query, parentNode);
		this.subjects = subjects;
	}

	boolean isSubjects()
	{
		return subjects;
	}
}
