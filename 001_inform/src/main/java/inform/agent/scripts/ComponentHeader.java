package inform.agent.scripts;

/**
 * What precedes the content of a component or control in a data model: its id, option bits and type.
 */
public class ComponentHeader
{
	private final int id;
	private final int options;
	private final int typeId;

	/**
	 * The argument order is id, options, type, while the stream holds id, type, options.
	 */
	public ComponentHeader(int id, int options, int typeId)
	{
		this.id = id;
		this.options = options;
		this.typeId = typeId;
	}

	public int getId()
	{
		return id;
	}

	public int getOptions()
	{
		return options;
	}

	public int getTypeID()
	{
		return typeId;
	}
}
