/*
 * Signals a missing scheme object: the message names its id, and its type when given, and the id
 * is also kept.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class NoSuchObjectException extends InformException
{
	private double id;

	NoSuchObjectException(double id)
	{
		super(String.format("Объект %s в схеме не найден.", NumberConverter.doubleToString(id)));
		this.id = id;
	}

	NoSuchObjectException(int type, double id)
	{
		super(String.format("Объект %s с типом %d в схеме не найден.", NumberConverter.doubleToString(id), type));
		this.id = id;
	}
}
