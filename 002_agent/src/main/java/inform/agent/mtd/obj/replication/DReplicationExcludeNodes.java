/*
 * Holds the list of excluded nodes and frames it in the tagged stream between tags 4 and 15. On
 * load it creates a DReplicationExcludeNode for each tag 151 and attaches each tag 24 to the
 * latest one. Script and assign paths also build exclude nodes, so the list keeps a single node
 * type.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DReplicationExcludeNodes extends DReplicationNodes
{
    public DReplicationExcludeNodes(DProperty object, String name)
    {
        super(object, name);
    }

    @Override
    public DReplicationNode createNode()
    {
        // Makes the inherited addNode create exclude nodes.
        return new DReplicationExcludeNode(this);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        DReplicationExcludeNode excludeNode = new DReplicationExcludeNode(this);
        excludeNode.loadScriptValue(obj);
        return excludeNode;
    }

    @Override
    protected void doAssign(DItem source)
    {
    	// Copies only when the source has exactly this list's class. Each source child that is an
    	// exclude node is copied with assign into a new node owned by this list.
    	if (checkAssignType(source, getClass())) {
            DReplicationExcludeNodes        sourceCast = (DReplicationExcludeNodes) source;
            for (DProperty sourceProperty : sourceCast.properties) {
                if (checkAssignType(sourceProperty, DReplicationExcludeNode.class)) {
                	DReplicationExcludeNode sourceNode = (DReplicationExcludeNode) sourceProperty;
                	DReplicationExcludeNode node = new DReplicationExcludeNode(this);
                	node.assign(sourceNode);
                    properties.add(node);
                }
            }
    	}
    }

	@Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
		// The node that a following tag 24 applies to. It stays null until the first 151.
		DReplicationExcludeNode excludeNode = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 151:
            	excludeNode = new DReplicationExcludeNode(this);
            	excludeNode.nodeId.setValue(in.getDouble());
            	// Unlike addNode, this path does not check for duplicates, so repeated ids in the
            	// stream produce repeated nodes.
            	add(excludeNode);
            	break;
            case 15:
                // Tag 15 ends the list and returns, leaving the reader positioned for the outer
                // loop in DReplication. Other tags inside the list are skipped.
                return;
            case 24:
                if (excludeNode != null) {
                    excludeNode.withChildren.loadTaggedContent(in);
                }
            	break;
            }
        }
	}

	@Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Nothing is written for a default or non-storable list, so the loader never sees tag 4 in
        // that case.
        if (!isDefault() && isStorable()) {
            out.putEmpty(4);
            storeNodes(out);
            out.putEmpty(15);
        }
    }

}
