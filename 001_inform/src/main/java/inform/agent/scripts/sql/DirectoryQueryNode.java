package inform.agent.scripts.sql;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.FieldDescriptor;

import java.io.IOException;

/**
 * Справочник, на который ссылается поле источника-родителя (TAG_QUERY_NODE_DIRECTORY_FIELD_ID);
 * joined by an outer join unless the content says otherwise.
 */
public class DirectoryQueryNode extends QueryNode
{
	private double directoryTableId;
	private int directoryFieldId;

	public DirectoryQueryNode(Query query, GenericQueryNode parentNode)
	{
		super(query, parentNode);
		// The default is an outer join. A TAG_QUERY_NODE_JOIN_TYPE in the content is read after
		// construction and replaces it.
		joinType = JOIN_LEFT;
	}

	@Override
	protected void loadTag(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		switch (in.getCurrentTag())
		{
			case QueryConsts.TAG_QUERY_NODE_DIRECTORY_TABLE_ID:
				directoryTableId = Query.readNodeId(in);
				break;
			case QueryConsts.TAG_QUERY_NODE_DIRECTORY_FIELD_ID:
				directoryFieldId = Query.readFieldId(in);
				break;
			default:
				super.loadTag(in);
		}
	}

	/**
	 * The directory table given by the content, otherwise the table the reference field of the
	 * parent data source refers to.
	 */
	@Override
	protected double getTableId()
	{
		// The order of precedence is the explicit directory table, then TAG_QUERY_NODE_DS_NODE_ID,
		// then the reference of the parent's field.
		if (directoryTableId != 0)
			return directoryTableId;
		if (dsNodeId != 0)
			return dsNodeId;
		// Only a data source parent has metadata in which to look up the reference field.
		if (!(parentNode instanceof QueryNode))
			throwNodeError("справочник не связан с источником данных");

		FieldDescriptor field = ((QueryNode)parentNode).getMetadata().getFieldById(directoryFieldId);
		// throwNodeError always throws, so getReferenceId below is never called on a null field.
		if (field == null || field.getReferenceId() == 0)
			throwNodeError(String.format("поле(id: %d) источника-родителя не ссылается на справочник", directoryFieldId));
		return field.getReferenceId();
	}
}
