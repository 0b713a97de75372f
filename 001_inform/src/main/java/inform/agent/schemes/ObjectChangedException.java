/*
 * Exception raised when a scheme object's revision no longer matches the revision the client
 * worked from; the message shows the object id, then the actual revision, then the client's
 * revision.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class ObjectChangedException extends InformException{
	
	private int actualRevision;
	private int clientRevision;
	
	private double id;

	ObjectChangedException(double id, int actualRevision, int clientRevision) {
		super(String.format("Объект %s в схеме был изменен. %d/%d",
				NumberConverter.doubleToString(id), actualRevision, clientRevision));
		this.id = id;
		this.actualRevision = actualRevision;
		this.clientRevision = clientRevision;
	}

	public int getActualRevision() {
		return actualRevision;
	}
	
	public int getClientRevision() {
		return clientRevision;
	}
}
