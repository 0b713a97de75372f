package inform.agent.scripts.sql;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Узел дерева запроса: точка входа (entry id), имя и дочерние узлы.
 * <p>
 * A list of child nodes holds one TAG_QUERY_CHILD_NODE per node: its QueryNodeKind number,
 * followed by a sub-stream with the content of the node.
 */
public abstract class GenericQueryNode
{
	protected final Query query;
	protected final GenericQueryNode parentNode;
	final ArrayList<GenericQueryNode> childNodes = new ArrayList<GenericQueryNode>();
	private int entryId;
	private String name;

	protected GenericQueryNode(Query query, GenericQueryNode parentNode)
	{
		this.query = query;
		this.parentNode = parentNode;
	}

	public int getEntryId()
	{
		return entryId;
	}

	String getName()
	{
		return name;
	}

	void load(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		// Tags are read until getNextTag returns 0, the end of the content.
		while (in.getNextTag() != 0)
			loadTag(in);
	}

	/**
	 * Reads the current tag of the node content; unknown tags are left to be skipped.
	 */
	protected void loadTag(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		switch (in.getCurrentTag())
		{
			case QueryConsts.TAG_QUERY_NODE_ENTRY_ID:
				entryId = in.getInt();
				break;
			case QueryConsts.TAG_QUERY_NODE_NAME:
				name = in.getString();
				break;
			case QueryConsts.TAG_QUERY_NODE_CHILD_NODES:
				loadChildNodes(in.getStreamReader());
				break;
		}
	}

	void loadChildNodes(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		while (in.getNextTag() != 0)
		{
			// Tags in the list other than TAG_QUERY_CHILD_NODE are skipped.
			if (in.getCurrentTag() != QueryConsts.TAG_QUERY_CHILD_NODE)
				continue;

			int kindId = in.getInt();
			QueryNodeKind kind = QueryNodeKind.fromInt(kindId);
			// An unknown kind number and a null from create end in the same error. throwError
			// always throws, so node is not null below.
			GenericQueryNode node = (kind == null) ? null : kind.create(query, this);
			if (node == null)
				query.throwError("Неверный вид узла запроса: " + kindId);

			// The node content follows the kind number inside the same tag, as a sub-stream.
			node.load(in.getSubStreamReader());
			childNodes.add(node);
		}
	}

	/**
	 * The node of the subtree with the given name (case-insensitive), this node first.
	 */
	GenericQueryNode findByName(String nodeName)
	{
		// A node without TAG_QUERY_NODE_NAME never matches, but its children are still searched.
		if (name != null && name.equalsIgnoreCase(nodeName))
			return this;
		for (GenericQueryNode child : childNodes)
		{
			GenericQueryNode found = child.findByName(nodeName);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Псевдоним источника в тексте SQL.
	 */
	public void internalGenerateAlias(StringBuilder sql)
	{
		// For example, entry id 12 gives T12. Every node without TAG_QUERY_NODE_ENTRY_ID gives T0.
		sql.append('T').append(entryId);
	}

	/**
	 * Collects the data sources of the FROM clause of the subtree: those joined to another data
	 * source go to joins, the others to nonjoins.
	 */
	public void enumFromTables(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins)
	{
		for (GenericQueryNode child : childNodes)
			child.enumFromTables(joins, nonjoins);
	}

	/**
	 * Whether every data source of the subtree below this node may be left out of the query.
	 */
	boolean canExcludeChildren(DatasourceUsage usage)
	{
		for (GenericQueryNode child : childNodes)
		{
			// A data source decides for its own subtree through canExclude. Other nodes are looked
			// through.
			if (child instanceof QueryNode)
			{
				if (!((QueryNode)child).canExclude(usage))
					return false;
			}
			else if (!child.canExcludeChildren(usage))
				return false;
		}
		// A node without children gives true.
		return true;
	}
}
