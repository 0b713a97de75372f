/*
 * Exception raised when an object with the given id and type is already in the scheme; the message
 * shows the id, the type and the revision it has been present since.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class ObjectExistsException extends InformException {
	
	private int type;
	private double id;
	private int revision;

	public ObjectExistsException(int type, double iD, int revision) {
		super(String.format("Объект %s с типом %d уже есть в схеме с ревизии %d.",
				NumberConverter.doubleToString(iD), type, revision));
		this.type = type;
		this.revision = revision;
		this.id = iD;
	}

}
