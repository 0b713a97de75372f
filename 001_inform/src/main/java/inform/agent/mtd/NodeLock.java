/*
 * Represents a lock on a node, identified by node id and lock id and optionally tied to the client
 * holding it. It can be turned into an InformException whose message names the node and, when a
 * client is set, that client's user name and id.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.net.Client;

/**
 * An in-memory lock on a node; two locks are the same when they name the same node and lock id.
 */
public class NodeLock {
	public double nodeId;
	public double lockId;
	public Client client;

	public NodeLock() {
	}

	public NodeLock(double nodeId, double lockId) {
		this.nodeId = nodeId;
		this.lockId = lockId;
	}

	public String getErrorText() {
		StringBuilder text = new StringBuilder("Узел ");
		MtdEngine.appendNodeNameForLog(text, nodeId);
		text.append(" заблокирован");
		if (client != null)
			text.append(" пользователем \"").append(client.getUserName()).append("\" [").append(NumberConverter.doubleToString(client.getUserId())).append(']');
		return text.toString();
	}

	public void throwError() {
		throw new InformException(getErrorText());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NodeLock))
			return false;
		NodeLock other = (NodeLock) obj;
		// Equality ignores the client, so the same node and lock id compare equal whoever holds
		// them; hashCode uses the same two fields.
		return nodeId == other.nodeId && lockId == other.lockId;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(nodeId) * 31 + Double.hashCode(lockId);
	}
}
