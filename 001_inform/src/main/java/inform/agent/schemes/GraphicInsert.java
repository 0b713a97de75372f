/*
 * Extends the block with a source name. On the wire, the name sits under tag 96, and all block
 * data (bounds, base fields and children) is nested one level down in tag 3. Parse hands that
 * nested stream to GraphicBlock.Parse, and writeTaggedData fills it from
 * GraphicBlock.writeTaggedData.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class GraphicInsert extends GraphicBlock {

    /**
     * When null or empty, no tag 96 is written.
     */
    public String SourceName = null;

    @Override
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        ((GraphicInsert) Dest).SourceName = this.SourceName;
    }

    @Override
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 96:
                    this.SourceName = reader.getUnicode();
                    break;
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        // Because the receiver is an insert rather than an exact GraphicBlock, the
                        // block parse reads the children without composing this object's transform
                        // into the parser's tmpGTM.
                        super.Parse(Parser, StreamReader);
                    }
                    break;
            }
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer,boolean clipboard,boolean simult) throws IOException {
        if(writer==null) return;
        if (SourceName != null && !SourceName.isEmpty()) {
            writer.putUnicode(96, SourceName);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter,clipboard,simult);
        subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
    }

    @Override
    public int shapeType() {
        return 206;
    }
}
