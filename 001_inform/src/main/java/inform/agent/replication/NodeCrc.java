/*
 * Computes Adler-32 checksums that fingerprint one metadata node, so two snapshots of the same
 * node can be compared without moving its content. calculate reads the node through
 * MetadataNodeReader and hashes its fields into nodeCrc. When asked, it also hashes the ordered
 * child id list into childrenCrc and keeps that list in children. store writes the id and
 * checksums as tags and load reads them back, so a saved snapshot can be compared with a fresh one
 * through difference. storeDifference turns the resulting bitmask into a single tagged node id.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.scripts.SSContext;

import java.io.DataOutput;
import java.io.IOException;
import java.util.zip.Adler32;

public final class NodeCrc { 
    /**
     * Tags 1 and 2 name the fields of a stored checksum record; the *_DIFFERENCE tags reuse 1 and
     * 2 in the separate stream storeDifference writes, so a reader must know which stream it
     * parses.
     */
    public static final int TAG_NODE_ID = 1;
    public static final int TAG_CRC = 2;
    public static final int TAG_NODE_DIFFERENCE = 1;
    public static final int TAG_CHILDREN_DIFFERENCE = 2;
    public static final int TAG_DIFFERENCE = 3;    
    /**
     * Bit flags OR-ed by difference; both set gives 3, which storeDifference maps to
     * TAG_DIFFERENCE.
     */
    public static final byte DIF_NODE = 1;
    public static final byte DIF_CHILDREN = 2;
    public final SSContext ssContext;

    /**
     * Computes nothing; the fields keep their defaults until load or reset fills them.
     */
    public NodeCrc(SSContext ssContext) { this.ssContext = ssContext; }

    /**
     * hasChildrenCrc is set before calculate runs, because calculate reads it to decide whether to
     * walk the children.
     */
    public NodeCrc(SSContext ssContext, double nodeId, boolean calcChildrenCrc, final DatabaseConnection connection)
    { 
        this.nodeId = nodeId;
        this.hasChildrenCrc = calcChildrenCrc;    
        this.ssContext = ssContext;  
        this.calculate(connection);
    }

    public void reset(double nodeId, boolean calcChildrenCrc, final DatabaseConnection connection)
    { 
        this.nodeId = nodeId;
        // State is cleared first because calculate leaves both checksums and children untouched
        // when the node can't be read, so old values would otherwise survive.
        this.hasNodeCrc = false;
        this.hasChildrenCrc = calcChildrenCrc;
        this.childrenCrc = 1;
        this.nodeCrc = 1;
        this.children = null;
        this.calculate(connection);
    }

    /**
     * A part differs when one snapshot has a checksum the other lacks, or both have it with
     * unequal values; two snapshots both lacking it agree. Example: this has node 5 and children
     * 7, crc has node 5 and children 9, so the result is DIF_CHILDREN, 2.
     */
    public byte difference(NodeCrc crc)
    { byte dif = 0;
        if(crc.hasNodeCrc != this.hasNodeCrc || (this.hasNodeCrc && crc.nodeCrc != this.nodeCrc))
            dif |= DIF_NODE;
        if(crc.hasChildrenCrc != this.hasChildrenCrc || (this.hasChildrenCrc && crc.childrenCrc != this.childrenCrc))
            dif |= DIF_CHILDREN;
        return dif;
    }
    public double getNodeId() { return nodeId; } 
    public boolean isHasChildrenCrc() { return hasChildrenCrc; }
    public double[]getChildren() { return hasChildrenCrc ? children : null;}
    public void store(TaggedWriter out) throws IOException
    { if(!hasNodeCrc) return;
        out.putDouble(TAG_NODE_ID, nodeId);
        // The children checksum travels as the second element of the same TAG_CRC array; load
        // tells the layouts apart by the decoded array length.
        if(hasChildrenCrc)
            out.putIntArray(TAG_CRC, new int[] {nodeCrc,childrenCrc});
        else out.putInt32(TAG_CRC, nodeCrc);
        out.flush();
    }
    public void storeDifference(NodeCrc crc, TaggedWriter out) throws IOException
    { byte dif = difference(crc);
        // Zero, meaning no change, matches no case and writes nothing.
        switch(dif) {
            case DIF_NODE:
                out.putDouble(TAG_NODE_DIFFERENCE, nodeId);
                break;
            case DIF_CHILDREN:
                out.putDouble(TAG_CHILDREN_DIFFERENCE, nodeId);
                break;
            case DIF_NODE|DIF_CHILDREN:
                out.putDouble(TAG_DIFFERENCE, nodeId);
                break;
        }
    }
    public void load(TaggedReader in) throws IOException, TaggedReaderException
    {
        // Reset first so a record without TAG_CRC reads back as having neither checksum.
        hasNodeCrc = false;
        hasChildrenCrc = false;
        nodeCrc = 1;
        childrenCrc = 1;
        // The do-while handles the tag the reader is already on before advancing, so the caller
        // must position the reader on the record's first tag. Reading stops at TAG_CRC and leaves
        // the reader there.
        do switch(in.getCurrentTag()) {
            case TAG_NODE_ID:
                nodeId = in.getDouble(); 
                break;
            case TAG_CRC:
                hasNodeCrc = true;
                 // One decoded int means node checksum only; two mean node then children, the
                 // layout store writes.
                 int[]crc = LittleEndian.toIntArray(in.getRaw());
                nodeCrc = crc[0];
                if(crc.length>1)
                {hasChildrenCrc = true; 
                    childrenCrc = crc[1];
                }
                return;
        } while(in.next());
    }

    /**
     * Null hashes like empty input, giving Adler-32's initial value 1, the same value the checksum
     * fields start at. The unsigned sum is cast to int, so large values turn negative; only
     * equality is tested.
     */
    private static int bytesAdler(byte[] bytes)
    { Adler32 adler = new Adler32();
        if(bytes!=null) 
            adler.update(bytes);
        return (int)adler.getValue();
    }

    /**
     * Any Throwable from the callback or serialization is passed to InformException.wrap, so
     * calculate needs no checked exception declarations.
     */
    private static int dataStreamAdler(LittleEndianDataOutputStream.With writer)
    { 
        try {
            return bytesAdler(LittleEndianDataOutputStream.With.toBytes(writer));
        } catch(Throwable e) {
            throw InformException.wrap(e);
        }
    }

    private void calculate(final DatabaseConnection connection)
    { final MetadataNodeReader nodeReader = MetadataNodeReader.createNode(ssContext, nodeId, connection);
        // When the node can't be read only hasNodeCrc changes.
        if(nodeReader == null)
            hasNodeCrc = false;
        else
        {
            hasNodeCrc = true;

            if(hasChildrenCrc)
            {
                // The children array is filled as a side effect of this callback; if
                // getNodeChildrenIds returns null the checksum is that of empty input, 1.
                this.childrenCrc = dataStreamAdler(
                    new LittleEndianDataOutputStream.With(){
                        @Override
                        public void write(DataOutput stream) throws Throwable {
                            children = MetadataNodeReader.getNodeChildrenIds(null, connection, nodeId);
                            if(children!= null)
                                for(double childNodeId:children)
                                    stream.writeDouble(childNodeId);
                        }} );
            }
            // Field order and the 0/1 presence bytes define the checksum: reordering or adding a
            // field changes every node's value, so all previously stored checksums would compare
            // as different. A presence byte keeps a null value from hashing like a present one.
            this.nodeCrc = dataStreamAdler(
                new LittleEndianDataOutputStream.With(){
                    @Override
                    public void write(DataOutput stream) throws Throwable {
                        if(nodeReader.attributesContent == null)
                            stream.write(0);
                        else
                        {
                            stream.write(1);
                            stream.write(nodeReader.attributesContent);
                        }
                        stream.writeDouble(nodeReader.parentId);
                        stream.writeInt(nodeReader.type);                                
                        if(nodeReader.name == null)
                            stream.write(0);
                        else
                        {
                            stream.write(1);
                            stream.writeUTF(nodeReader.name);
                        }                                
                        if(nodeReader.identName == null)
                            stream.write(0);
                        else
                        {
                            stream.write(1);
                            stream.writeUTF(nodeReader.identName);
                        }                        
                        if(nodeReader.description == null)
                            stream.write(0);
                        else
                        {
                            stream.write(1);
                            stream.writeUTF(nodeReader.description);
                        }
                        stream.writeDouble(nodeReader.ownerId);                                
                        stream.writeInt(nodeReader.orderNo);
                        stream.writeDouble(nodeReader.modificationContentTime);
                    }});
        }
    }

    private double nodeId = 0;
    private boolean hasNodeCrc = false;
    private boolean hasChildrenCrc = false;
    private int childrenCrc = 1;
    private int nodeCrc = 1;
    /**
     * Set only by calculate; load never fills it.
     */
    private double[] children;
}
