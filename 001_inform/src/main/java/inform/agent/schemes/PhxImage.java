package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.awt.Graphics2D;
import java.io.IOException;

/**
 * Image element with embedded raw content.
 */
public class PhxImage extends Image {

    public double Node = 0D;
    public boolean StoreImage = false;
    public byte[] Content = null;

    /**
     * Copies the fields into Dest, which must be a PhxImage or the cast fails; Content is copied
     * element by element, so the copy never shares the source array, and a null Content is
     * copied as null.
     */
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        PhxImage BP = (PhxImage) Dest;
        BP.Node = this.Node;
        BP.StoreImage = this.StoreImage;
        BP.Content = null;
        if (this.Content != null) {
            int ClCount = this.Content.length;
            BP.Content = new byte[ClCount];
            for (int I = 0; I < ClCount; I++) {
                BP.Content[I] = this.Content[I];
            }
        }
    }

    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        // Tag 3 holds the nested data of the parent class; unknown tags are skipped, so newer
        // fields do not break reading.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.Parse(Parser, StreamReader);
                    }
                    break;
                case 51:
                    Node = reader.getDouble();
                    break;
                case 113:
                    StoreImage = reader.getBoolean();
                    break;
                case 114:
                    Content = reader.getRaw();
                    break;
            }
        }
    }

    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
    }
}
