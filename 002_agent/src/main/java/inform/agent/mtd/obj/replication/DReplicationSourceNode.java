/*
 * Source node that adds include and exclude data filters, an option set and a list of table field
 * ids. storeTaggedContent frames the node between tags 1 and 2, and DReplication.loadTaggedContent
 * uses those tags to open and close the node while sending tags 5, 6, 7 and 18 to loadTag. Table
 * fields go out as a raw tagged sub-block under tag 18 and come back through a sub-stream reader.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

/** Исходный узел репликации */
public class DReplicationSourceNode extends DReplicationNode
{
    public DReplicationSourceNode(DProperty object)
    {
        super(object);
    }

    //******************************************************************************
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Tag 1 must come immediately before the 151 id, because the loader accepts tag 1 only
        // when its next tag is 151.
        out.putEmpty(1);
        
        // Writes the id as tag 151.
        super.storeTaggedContent(out);
        dataFilterInclude.storeTaggedContentAs(5, out);
        dataFilterExclude.storeTaggedContentAs(6, out);
        options.storeTaggedContentAs(7, out);
        this.storeTableFields(out);
        
        // Tag 2 closes the node, so detail tags after it are not applied to this node when
        // reading.
        out.putEmpty(2);
    }

    /**
     * Called only for tags 5, 6, 7 and 18 while this node is open; it does nothing for any other
     * tag.
     */
    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        case 5:{
        	dataFilterInclude.loadTaggedContent(in);
            break;
        }
        case 6:{
        	dataFilterExclude.loadTaggedContent(in);
            break;
        }
        case 7:{
	        options.loadTaggedContent(in);
	        break;
	    	}
	    case 18:{
	        // Reads the tag 18 content as its own tagged stream. Only tag 163 values are added to
	        // tableFields, and the 161 entries written beside them are skipped.
	        TaggedReader stream = in.getSubStreamReader();
	        while (stream.next()) {
	        	switch (stream.getCurrentTag()) {
				case 163:
	            	// Values are appended, so loading the same node twice repeats the field ids.
	            	tableFields.value.add(stream.getInt());
					break;
				}
	        }
	        break;
	    	}
        }
	}


	/**
	 * Builds the sub-block in a separate buffer. For each field it writes this node's id under tag
	 * 161 and the field under tag 163; for example, two fields give 161, 163, 161, 163.
	 */
	public void storeTableFields(TaggedWriter out) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		// Пишем поля таблицы
		for (Object field : tableFields.value) {
			nodeId.storeTaggedContentAs(161, stream);
		    stream.putInt32(163, ValueCaster.toInt(field));
		}
		// Flushes so that data.size() reflects everything written before the check below.
		stream.flush();
		// With no table fields the buffer stays empty and no tag 18 is written, so loadTag never
		// sees tag 18 for this node.
		if (data.size() != 0) {
			out.putEmpty(18);
			out.putRaw(202, data);
		}
	}

    //******************************************************************************
    //ИМЕНА ПОЛЕЙ
    //******************************************************************************
    public final String REPLICATION_SOURCE_OPTIONS[] = {
        "childDependency",
        "contentDependency",
        "includeData",
        "dataDependency",
        "dataOnly",
        "sameDataStruct",
    	"replaceChildren",
        "authenticationOnly"  	};

    /**
     * Written under tag 5.
     */
    protected final DPropertyNodeRef                    dataFilterInclude = new DPropertyNodeRef(this, "dataFilterInclude", 2);
    /**
     * Written under tag 6.
     */
    protected final DPropertyNodeRef                    dataFilterExclude = new DPropertyNodeRef(this, "dataFilterExclude", 2);
    /**
     * Option names for the set written under tag 7.
     */
    protected final DPropertyEnumSet                    options = new DPropertyEnumSet(this, "options", 32770, REPLICATION_SOURCE_OPTIONS);
    /**
     * Element type for the tableFields values.
     */
    protected final DPropertyEnum                       dataTypeInt = new DPropertyEnum(this, "dataTypeInt", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues                     tableFields = new DPropertyValues(this, "tableFields", dataTypeInt);
}
