package inform.agent.schemes;

import inform.adt.InformException;

class UnknownModificationCommandException extends InformException
{
	/**
	 * The unmatched tag appears only in the message text, formatted in decimal.
	 */
	UnknownModificationCommandException(int commandTag)
	{
		super(String.format("Неизвестная команда изменения схемы: %d.", commandTag));
	}
}
