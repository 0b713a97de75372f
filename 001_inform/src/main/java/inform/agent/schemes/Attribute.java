/*
 * Extends a paragraph with a Flags bit set and an Inscribe switch, both stored in tagged streams.
 * Parse and writeTaggedData nest the inherited paragraph data inside tag 3 and keep the new fields
 * beside it under tags 73 and 128. Bit 0x1 of Flags hides the attribute from painting and is
 * reported by invisible; bit 0x10 is reported by constant.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.io.IOException;

public class Attribute extends Paragraph {

	public int Flags = 0;
	public boolean Inscribe = false;

	@Override
	public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		super.Assign(Dest);
		((Attribute) Dest).Flags = Flags;
	}

	@Override
	protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
		// Tag 3 wraps the Paragraph data as a nested stream, tag 73 carries Flags and tag 128
		// carries Inscribe; other tags are skipped.
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
				case 3:
					StreamReader = reader.getStreamReader();
					if (StreamReader != null) {
						super.Parse(Parser, StreamReader);
					}
					break;
				case 73:
					Flags = reader.getInt();
					break;
				case 128:
					Inscribe = reader.getBoolean();
					break;
				}
		}
	}
        
        @Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if (writer == null) {
			return;
		}
        // Paragraph data is first written to a separate buffer so it can be emitted as one raw
        // tag-3 block, and an empty buffer produces no tag at all.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        
        if (os.size()>0) writer.putRaw(3, os);
        
        // Default values (zero Flags, false Inscribe) are omitted, and Parse then leaves these
        // fields at their initialisers.
        if (Flags != 0) writer.putInt32(73, Flags);
        if (this.Inscribe) writer.putBool(128, this.Inscribe);
    }

	@Override
	protected void Paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		if ((Flags & 0x1) == 0) {
			super.Paint(g2d, Engine);
		}
	}
        
        public boolean invisible(){
            return (Flags & 0x1) != 0;
        }
        
        public boolean constant(){
            return (Flags & 0x10) != 0;
        }

}
