/*
 * Adds a withChildren flag to a replication node. storeTaggedContent writes it as tag 24 directly
 * after the node's tag 151 id, and DReplicationExcludeNodes.loadTaggedContent reads tag 24 back
 * into the last node it created from a 151.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;

import java.io.IOException;

/** Узел, исключаемый из репликации */
public class DReplicationExcludeNode extends DReplicationNode
{
    public DReplicationExcludeNode(DProperty object)
    {
        super(object);
    }

    //******************************************************************************
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // The id must come first, because the loader attaches tag 24 to the node created by the
        // preceding 151.
        super.storeTaggedContent(out);

        withChildren.storeTaggedContentAs(24, out);
    }

    //******************************************************************************
    //ИМЕНА ПОЛЕЙ
    //******************************************************************************
    protected final DPropertyBool                       withChildren = new DPropertyBool(this, "withChildren", 4098);
}
