/*
 * Ordered list of replication nodes that does not allow duplicate ids when nodes are added by id.
 * createNode is the factory that addNode uses, and subclasses override it to produce their own
 * node type. storeFirstNode and storeNodes let the owner frame the nodes with its own tags.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DReplicationNodes extends DArray
{
    public DReplicationNodes(DProperty object, String name)
    {
        super(object, name, 2);
    }

    /**
     * Overridden by subclasses so that addNode creates the matching node type.
     */
    public DReplicationNode createNode()
    {
        return new DReplicationNode(this);
    }

    /**
     * Returns the new node, or null when the id is already in the list; callers must check for
     * null.
     */
    public DReplicationNode addNode(double nodeId)
    {
    	DReplicationNode node = null;
    	if (containsNode(nodeId) == false) {
    		node = createNode();
    		node.nodeId.setValue(nodeId);
    		properties.add(node);
    	}
    	return node;
    }

    /**
     * Compares ids with exact double equality and skips children that are not DReplicationNode.
     */
    public boolean containsNode(double nodeId)
    {
    	for (DProperty property : properties) {
    		if (property instanceof DReplicationNode) {
    			if (((DReplicationNode) property).nodeId.getValue() == nodeId)
    				return true;
    		}
    	}
    	return false;
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
    	// Always creates a base node, which subclasses replace in their own override.
    	DReplicationNode sourceNode = new DReplicationNode(this);
        sourceNode.loadScriptValue(obj);
        return sourceNode;
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Copies only from a source of exactly this class. Each node child is copied through
        // assign into a new base node owned by this list.
        if (checkAssignType(source, getClass())) {
            DReplicationNodes        sourceCast = (DReplicationNodes) source;
            for (DProperty sourceProperty : sourceCast.properties) {
            	if (checkAssignType(sourceProperty, DReplicationNode.class)) {
                	DReplicationNode sourceNode = (DReplicationNode) sourceProperty;
                	DReplicationNode node = new DReplicationNode(this);
                	node.assign(sourceNode);
                	properties.add(node);
            	}
            }
        }
    }

    /**
     * Writes the tag followed by the first node's own content, or nothing when the list is
     * default.
     */
    public void storeFirstNode(int tag, TaggedWriter out) throws IOException
    {
    	if (isDefault())
    		return;
		out.putEmpty(tag);
        properties.get(0).storeTaggedContent(out);
    }

    /**
     * Writes every node in list order, with no surrounding tags.
     */
    public void storeNodes(TaggedWriter out) throws IOException
    {
        for (DProperty property : properties) {
            property.storeTaggedContent(out);
		}
    }
}
