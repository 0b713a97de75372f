package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

/**
 * A node the server relies on (the server node, lost+found): it cannot be renamed, moved or
 * deleted.
 */
public class SystemNode extends BasicNode {

	public SystemNode(NodeRecord record) {
		super(record);
	}

	@Override
	public void changeName(String newName, ModifyNodeArg arg) throws InformException {
		// Resending the current name is a no-op, so an update that leaves the name unchanged does
		// not fail.
		if (newName.equals(getName()))
			return;
		throw new InformException("Невозможно переименовать системный узел " + toLogString());
	}

	@Override
	public void changeParent(double newParentId, ModifyNodeArg arg) throws InformException, SQLException {
		// Keeping the same parent id is a no-op. Any other parent id is refused.
		if (newParentId == getParentId())
			return;
		throw new InformException("Невозможно перенести/удалить системный узел " + toLogString());
	}
}
