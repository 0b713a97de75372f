/*
 * Wraps a field descriptor as a script-visible object tied to the query node that owns it. The
 * constructor copies the descriptor's id, identifier, caption, type id and raw name into constant
 * properties, and the descriptor id serves as the hash key.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.IntegerHash;
import inform.agent.db.FieldDescriptor;
import inform.common.SmartScriptableObject;

public class QueryField
	extends SmartScriptableObject
	implements IntegerHash.Entry
{
	private final QueryNode queryNode;
	private final FieldDescriptor fieldDescriptor;

	public QueryField(FieldDescriptor fieldDescriptor, QueryNode queryNode)
	{
		this.fieldDescriptor = fieldDescriptor;
		this.queryNode = queryNode;

		putConstProperty(this, "id", fieldDescriptor.getId());
		putConstProperty(this, "name", fieldDescriptor.getIdent());
		putConstProperty(this, "caption", fieldDescriptor.getCaption());
		putConstProperty(this, "dataType", fieldDescriptor.getType().getTypeId());
		putConstProperty(this, "rawName", fieldDescriptor.getRawName());
	}

	/**
	 * Gives the entry id of the owning query node, not an id of the field itself.
	 */
	public int getEntryId()
	{
		return queryNode.getEntryId();
	}

	@Override
	public int key()
	{
		return fieldDescriptor.getId();
	}

}
