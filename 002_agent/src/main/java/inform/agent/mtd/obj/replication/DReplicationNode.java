/*
 * Base replication node that carries only a node id and writes it as a double under tag 151.
 * Subclasses add their own fields, and loadTag is the hook through which DReplication passes them
 * their extra tags.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

/** Узел репликации */
public class DReplicationNode extends DObject
{
    public DReplicationNode(DProperty object)
    {
        super(object, null, 32);
    }

    //******************************************************************************
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Tag 151 is the id tag that every loader in this package checks for when it creates a
        // node.
        out.putDouble(151, nodeId.getValue());
    }

    /** Загрузка дополнительных тегов узла; переопределяется в наследниках */
    public void loadTag(TaggedReader in) throws IOException {
    }

    //******************************************************************************
    /** Идентификатор узла */
    protected final DPropertyNodeRef                    nodeId = new DPropertyNodeRef(this, "nodeId");
}
