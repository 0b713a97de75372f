package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Parameter;

import java.io.IOException;

/**
 * Точка актуальности узла запроса.
 * Значение задаётся явно, берётся из входного параметра с датой
 * или из константы актуальной даты запроса; если её нет -
 * используется текущая дата и время.
 */
public class PeriodicBind
{
	/**
	 * идентификатор точки
	 * @required
	 */
	private static final int TAG_PERIODIC_ARG_FIELD = 1;
	/**
	 * Явное задание метки времени 
	 * @tag 2
	 */
	private static final int TAG_PERIODIC_ARG_VALUE = 2;
	/**
	 * идентификатор параметра с датой (node: parameter.id)
	 * @tag=3
	 */
	private static final int TAG_PERIODIC_ARG_PARAMETER = 3;
	
	/**
	 * KIND_BIND is never assigned in this class; any kind other than VALUE or PARAMETER is
	 * resolved through the default branch.
	 */
	public static final int KIND_DEFAULT = 0;
	public static final int KIND_BIND = 1;
	public static final int KIND_VALUE = 2;
	public static final int KIND_PARAMETER = 3;

	private int kind = KIND_DEFAULT;
	private int fieldId = 0;
	private double value = 0;

	public PeriodicBind()
	{
	}
	
	public void load(TaggedReader reader)
		throws IOException,
			TaggedReaderException
	{
		
	    // Reads tags until a zero tag; unknown tags, including the point identifier tag, are
	    // skipped without being read. If both a value and a parameter tag appear, the later one
	    // decides the kind.
	    while (reader.getNextTag() != 0)
	    {
	    	switch (reader.getCurrentTag())
    		{
    			case TAG_PERIODIC_ARG_PARAMETER:		// параметр с датой для расчёта 

    				fieldId = reader.getInt();
    				kind = KIND_PARAMETER;
	                break;
    			case TAG_PERIODIC_ARG_VALUE:		// время для расчёта 

    				value = reader.getDouble();
    				kind = KIND_VALUE;
	                break;
    		}
	    }
	}
	
	/**
	 * Returns the point in time for the node; in the default branch the computed value is stored
	 * in the field, so a later call recomputes it rather than reusing it.
	 */
	double resolve(Query query, QueryNode node)
		throws InformException
	{
		switch(kind) 
		{
			default:
				// константа актуальной даты запроса
				Constant actualPoint = query.getConstants().get(-7);
				
				// The request date constant is used only when it is present, not ignored and typed
				// as date-time; a null raw value still falls back to the current time.
				if (actualPoint != null && ! actualPoint.getIsIgnored() && actualPoint.getDataType() == DataType.DATE_TIME)
				{
					if(actualPoint.getRawValue() == null)
						value = DateTime.currentDateTime();
					else
						value = ValueCaster.toNumber(actualPoint.getRawValue()).doubleValue();
				}
				else
					value = DateTime.currentDateTime(); // fallback
				
				break;	// рассчитанное значение
				
			case KIND_VALUE:	// заданное значение
				
				break; // уже есть в поле value
				
			case KIND_PARAMETER:		// входной параметр с датой
				
				Parameter param = query.getInputParameters().get(fieldId);
				
				// throwNodeError is expected to throw; otherwise the next line would dereference a
				// null parameter.
				if (param == null)
					node.throwNodeError(String.format("Параметр(id: %d) для точки актуальности не найден", fieldId));
				
				// A non-numeric, ignored or null parameter is rejected before its value is read.
				if (! param.getDataType().isNumeric() || param.getIsIgnored() || param.getIsNull())
					node.throwNodeError(String.format("Параметр(id: %d) для точки актуальности имеет неверный тип", fieldId));
					 
				// Date-time parameters are read as a date value, other numeric types as a plain
				// number.
				if ( param.getDataType() == DataType.DATE_TIME)
					value = param.getAsDateValue();
				else 
					value = param.getAsNumber();
				
				break;
		}
		return value;	
	}

	/**
	 * Явное задание значения точки актуальности
	 * @param value
	 */
	public void setValue(double value)
	{
		// Setting a value switches the kind, so resolve returns it unchanged.
		this.kind = PeriodicBind.KIND_VALUE;
		this.value = value;
	}
}
