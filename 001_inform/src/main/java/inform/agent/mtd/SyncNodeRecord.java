package inform.agent.mtd;

import inform.agent.mtd.nodes.Node;

/**
 * Node record (bridge between MtdCache and nodes)
 * 
 */
public class SyncNodeRecord extends NodeRecord {
	public final Node node;

	//---------------------------------------------------------------------------
	public SyncNodeRecord( Node node, NodeRecord r ) {
		// The copy constructor does not copy status, so it stays null here.
		super( r );
		this.node = node;
	}
}
