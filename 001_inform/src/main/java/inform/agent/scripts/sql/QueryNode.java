package inform.agent.scripts.sql;

import inform.adt.collections.Cursor;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Источник данных запроса - таблица (TAG_QUERY_NODE_DS_NODE_ID), соединённая с
 * источником-родителем.
 */
public class QueryNode extends GenericQueryNode
{
	/** Join types of TAG_QUERY_NODE_JOIN_TYPE. */
	static final int JOIN_INNER = 0;
	static final int JOIN_LEFT = 1;

	protected double dsNodeId;
	/**
	 * The join is inner unless the content sets TAG_QUERY_NODE_JOIN_TYPE. A subclass may set a
	 * different default in its constructor.
	 */
	protected int joinType = JOIN_INNER;
	private boolean unexcludable;
	private String condition;
	private String having;
	/** Fields of the query result that this data source gives. */
	private final ReturnedFields resultFields = new ReturnedFields();
	private QueryNodeMetadata metadata;

	public QueryNode(Query query, GenericQueryNode parentNode)
	{
		super(query, parentNode);
	}

	@Override
	protected void loadTag(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		switch (in.getCurrentTag())
		{
			case QueryConsts.TAG_QUERY_NODE_DS_NODE_ID:
				dsNodeId = Query.readNodeId(in);
				break;
			case QueryConsts.TAG_QUERY_NODE_JOIN_TYPE:
				joinType = in.getInt();
				break;
			case QueryConsts.TAG_QUERY_NODE_UNEXCLUDABLE:
				unexcludable = in.getBoolean();
				break;
			case QueryConsts.TAG_QUERY_NODE_CONDITION:
				condition = in.getString();
				break;
			case QueryConsts.TAG_QUERY_NODE_HAVING:
				having = in.getString();
				break;
			case QueryConsts.TAG_QUERY_NODE_RESULT_FIELDS:
				resultFields.load(in.getRaw());
				break;
			default:
				super.loadTag(in);
		}
	}

	/**
	 * Условие отбора источника, null - без условия.
	 */
	String getCondition()
	{
		// An empty condition counts as none, so it neither gives a filter nor prevents exclusion.
		return (condition == null || condition.isEmpty()) ? null : condition;
	}

	/**
	 * Always throws: the error of the query, naming this data source.
	 */
	public void throwNodeError(String message)
	{
		String name = getName();
		// Without a name the entry id is used, for example "Источник '5': ...".
		query.throwError("Источник '" + (name != null ? name : String.valueOf(getEntryId())) + "': " + message);
	}

	/**
	 * The table whose records this data source reads.
	 */
	protected double getTableId()
	{
		if (dsNodeId == 0)
			throwNodeError("не задана таблица");
		return dsNodeId;
	}

	QueryNodeMetadata getMetadata()
	{
		// The table is resolved once, so errors from getTableId surface on the first call.
		if (metadata == null)
			metadata = query.getNodeMetadata(getTableId());
		return metadata;
	}

	/**
	 * Whether the data source is joined to another one: its nearest data source ancestor, through
	 * plain folders.
	 */
	boolean isJoined()
	{
		for (GenericQueryNode node = parentNode; node != null; node = node.parentNode)
		{
			if (node instanceof QueryNode)
				return true;
			// Only plain folders are passed through. The root, a union branch or a subjects folder
			// ends the search as not joined.
			if (!(node instanceof FolderQueryNode) || ((FolderQueryNode)node).isSubjects())
				return false;
		}
		return false;
	}

	@Override
	public void enumFromTables(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins)
	{
		// The source goes into one list first, then its subtree is collected, so parents come
		// before their children.
		if (isJoined())
			joins.add(this);
		else
			nonjoins.add(this);
		super.enumFromTables(joins, nonjoins);
	}

	/**
	 * Whether the data source may be left out of the query for the given use of its result: an
	 * outer-joined source that is not marked unexcludable, has no condition, gives none of the
	 * used fields and whose own data sources may be left out as well.
	 */
	public boolean canExclude(DatasourceUsage usage)
	{
		// An inner join, a condition or a having clause can drop rows, so leaving such a source
		// out would change the result. A source that is not joined is a FROM table of its own.
		if (unexcludable || joinType != JOIN_LEFT || getCondition() != null || (having != null && !having.isEmpty()) || !isJoined())
			return false;
		for (Cursor.Integer fieldId : resultFields)
		{
			if (usage.isFieldUsed(fieldId.value))
				return false;
		}
		// A used field deeper in the subtree also keeps this source in the query.
		return canExcludeChildren(usage);
	}
}
