/*
 * Holds a raster image on top of the Rectangle shape: the bitmap bytes, pixel size, pixel format,
 * palette, transparent colour, alignment, and point arrays for clipping and reference. Parse and
 * writeTaggedData map each field to its own tag and nest the Rectangle data in tag 3, while Assign
 * deep-copies every array. ActualPaint is empty, so painting this shape draws nothing from this
 * class.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public class Image extends Rectangle {
    public int BmpWidth = 0;
    public int BmpHeight = 0;
    public Color TranspColor = null;
    public int Align = 0;
    public double[] ClipPoints = null;
    public double[] ReperPoints = null;
    public int ImageSize = 0;
    /**
     * writeTaggedData passes ImageSize as the length for tag 46, and Parse reads the two from tags
     * 44 and 46, so the size and the bytes travel together.
     */
    public byte[] Bmp = null;
    /**
     * Read and written as a single byte under tag 47.
     */
    public byte PixelFormat = 6;
    public int[] Pallete = null;

    @Override
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        Image shape = (Image) Dest;
        shape.BmpWidth = BmpWidth;
        shape.BmpHeight = BmpHeight;
        // Color objects are immutable, so the reference is shared; the arrays below are copied
        // element by element so the copy does not share them.
        shape.TranspColor = TranspColor;
        shape.Align = Align;
        shape.ImageSize = ImageSize;
        shape.PixelFormat = PixelFormat;
        int count;
        int i;
        // A null source array leaves the destination's array as it was rather than clearing it.
        if (ClipPoints != null) {
            count = ClipPoints.length;
            shape.ClipPoints = new double[count];
            for (i = 0; i < count; i++) {
                shape.ClipPoints[i] = ClipPoints[i];
            }
        }
        if (ReperPoints != null) {
            count = ReperPoints.length;
            shape.ReperPoints = new double[count];
            for (i = 0; i < count; i++) {
                shape.ReperPoints[i] = ReperPoints[i];
            }
        }
        if (Bmp != null) {
            count = Bmp.length;
            shape.Bmp = new byte[count];
            for (i = 0; i < count; i++) {
                shape.Bmp[i] = Bmp[i];
            }
        }
        if (Pallete != null) {
            count = Pallete.length;
            shape.Pallete = new int[count];
            for (i = 0; i < count; i++) {
                shape.Pallete[i] = Pallete[i];
            }
        }
    }

    @Override
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 41:
                    BmpWidth = reader.getInt();
                    break;
                case 42:
                    BmpHeight = reader.getInt();
                    break;
                case 43:
                    TranspColor = SchemeParser.ParseColor(reader.getInt());
                    break;
                case 45:
                    Align = reader.getInt();
                    break;
                case 49:
                    // Clip and reference points arrive as raw little-endian bytes and are decoded
                    // into a flat double array.
                    ClipPoints = LittleEndian.toDoubleArray(reader.getRaw());
                    break;
                case 50:
                    ReperPoints = LittleEndian.toDoubleArray(reader.getRaw());
                    break;
                case 44:
                    ImageSize = reader.getInt();
                    break;
                case 46:
                    Bmp = reader.getRaw();
                    break;
                case 47:
                    PixelFormat = reader.getByte();
                    break;
                case 48:
                    Pallete = LittleEndian.toIntArray(reader.getRaw());
                    break;
                    
                // Tag 3 carries the Rectangle data in a nested stream; as the last case it needs
                // no break.
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.Parse(Parser, StreamReader);
                    }
            }
        }
    }

    @Override
    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer,boolean clipboard,boolean simult) throws IOException {
        if(writer==null) return;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        // The Rectangle data is written first in tag 3, followed by the image tags; an empty
        // nested stream is skipped.
        super.writeTaggedData(subWriter,clipboard,simult);
        subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
        // Width, height, size and bitmap are always written, while an Align of 0, an empty clip
        // array and an empty palette are left out.
        writer.putInt32(41, BmpWidth);
        writer.putInt32(42, BmpHeight);
        if (TranspColor != null && TranspColor != Color.WHITE) VsdxReader.writeColor(writer,43,TranspColor);
        if (Align != 0) {
            writer.putInt32(45, Align);
        }
        if (ClipPoints != null && ClipPoints.length > 0) {
            writer.putRaw(49, LittleEndian.doubleArrayToBinary(ClipPoints));
        }
        // Reference points are written only when there are exactly four values and at least one is
        // non-zero; any other length is dropped on write.
        if (ReperPoints != null && ReperPoints.length == 4 && (
                ReperPoints[0] != 0 || ReperPoints[1] != 0
                || ReperPoints[2] != 0 || ReperPoints[3] != 0)) {
            writer.putRaw(50, LittleEndian.doubleArrayToBinary(ReperPoints));
        }
        writer.putInt32(44, ImageSize);
        writer.putRaw(46, Bmp, ImageSize);
        // A pixel format of 6 is the default, so it is left out on write.
        if (PixelFormat != 6) {
            writer.putInt08(47, PixelFormat);
        }
        if (Pallete != null && Pallete.length > 0) {
            writer.putRaw(48, LittleEndian.intArrayToBinary(Pallete, Pallete.length));
        }
    }

    @Override
    public int shapeType() {
        return 217;
    }
}
