package inform.agent.scripts;

import inform.adt.ObjectSizer;
import inform.agent.db.Rowset;

import org.mozilla.javascript.Scriptable;

/**
 * The parameters of a task as a dataset of one record (component id -1): report controls bound to
 * a parameter read it through the field path {parameter id}.
 */
public class ParametersDatasource extends ServerSideComponent implements Dataset
{
	/** Component id of the parameters, as report controls refer to them. */
	public static final int PARAMETERS_ID = -1;

	@ObjectSizer.HintShared
	private final ParametersList parameters;

	public ParametersDatasource(Task task, Scriptable scope, ParametersList parameters)
	{
		super(task, null, PARAMETERS_ID);
		setParentScope(scope);
		this.parameters = parameters;
	}

	/** The single record is always there. */
	@Override
	public boolean isSelected()
	{
		return true;
	}

	@Override
	public Rowset executeSelect()
	{
		// Each select gives a new rowset positioned before its single record.
		return new OneRecord();
	}

	@Override
	public boolean isCurrentRowAvailable()
	{
		return true;
	}

	/** There is no record after the single one. */
	@Override
	public boolean next()
	{
		return false;
	}

	/** The parameter with the id of the path (a path of one id). */
	@Override
	public DatasetField findFieldPath(int[] fieldIdPath)
	{
		if (fieldIdPath == null || fieldIdPath.length != 1)
			return null;
		// The single id of the path is the parameter id. Longer paths give null, since parameters
		// have no subfields.
		return parameters.get(fieldIdPath[0]);
	}

	/** The record of the parameters has no id. */
	@Override
	public Object getRecordID()
	{
		return null;
	}

	/** A rowset of one record, whose values are those of the parameters. */
	private static class OneRecord extends Rowset
	{
		private int position = -1;

		@Override
		public void reset()
		{
			position = -1;
		}

		@Override
		public boolean next()
		{
			// position runs -1, 0, 1 and then stays at 1, so next returns true once after each
			// reset and false after that.
			if (position < 1)
				position++;
			return position == 0;
		}
	}
}
