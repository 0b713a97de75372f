package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

public class DatabaseNode extends BasicNode {

	private DatabaseDescriptor descriptor;

	public DatabaseNode(NodeRecord n) {
		super(n);
	}
	
	/**
	 * Built once on first use and kept; setContent clears the shared descriptor and this field.
	 */
	public DatabaseDescriptor getDescriptor() throws InformException {
		if(descriptor == null)
			descriptor = DatabaseDescriptor.getDatabase(this);
		return descriptor;
	}
	
	@Override
	public void setContent(byte[] content, Node.ModifyNodeArg a) throws InformException, SQLException {
		super.setContent(content, a);
		// Drops the descriptor cached for this node id after a content change, so the next lookup
		// rebuilds it from the new content.
		DatabaseDescriptor.invalidate(getId());
		descriptor = null;
	}
}
