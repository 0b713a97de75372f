package inform.agent.scripts.util;

/**
 * Source of a parameter value: a field of the current record of the datasource with the given uid
 * (see Parameter.applyDatasourceBindings).
 */
public class Binding
{
	private final int uid;
	/**
	 * fieldId stays 0 until setFieldId is called; only the uid is fixed when the binding is made.
	 */
	private int fieldId;

	public Binding(int uid)
	{
		this.uid = uid;
	}

	/** Uid of the datasource. */
	public int getUid()
	{
		return uid;
	}

	/** Id of the field of the datasource. */
	public int getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(int fieldId)
	{
		this.fieldId = fieldId;
	}
}
