/*
 * List of source nodes. It creates DReplicationSourceNode for addNode, for script items and for
 * assign, so DReplication can send detail tags to their loadTag. Unlike the exclude list, it
 * writes no framing tags of its own, because each node writes its own 1 and 2.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DReplicationSourceNodes extends DReplicationNodes
{
    public DReplicationSourceNodes(DProperty object, String name)
    {
        super(object, name);
    }

    @Override
    public DReplicationNode createNode()
    {
        // DReplication.loadTaggedContent calls addNode for tag 1, so this override is what makes
        // the created node handle tags 5, 6, 7 and 18.
        return new DReplicationSourceNode(this);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
    	DReplicationSourceNode sourceNode = new DReplicationSourceNode(this);
        sourceNode.loadScriptValue(obj);
        return sourceNode;
    }

    @Override
    protected void doAssign(DItem source)
    {
    	// Copies only from a source of exactly this class. Each source-node child is copied with
    	// assign into a new source node owned by this list.
    	if (checkAssignType(source, getClass())) {
            DReplicationSourceNodes        sourceCast = (DReplicationSourceNodes) source;
            for (DProperty sourceProperty : sourceCast.properties) {
                if (checkAssignType(sourceProperty, DReplicationSourceNode.class)) {
                	DReplicationSourceNode sourceNode = (DReplicationSourceNode) sourceProperty;
                	DReplicationSourceNode node = new DReplicationSourceNode(this);
                	node.assign(sourceNode);
                    properties.add(node);
                }
            }
    	}
    }

	@Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Writes the nodes with no surrounding tags; each node frames itself with tags 1 and 2.
        if (!isDefault() && isStorable()) {
            storeNodes(out);
		}
    }

}
