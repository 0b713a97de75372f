/*
 * Holds a scheme layer: its visibility bits and default drawing attributes, read from and written
 * to a tagged stream. Parse unpacks tag 101 into four booleans and passes the nested tag-3 stream
 * to GraphicBlock, while writeTaggedData writes only non-default values and then the superclass
 * data as a nested block. getConfigVisible can replace Visible with a bit from a hex string, using
 * SortIndex, which this class neither parses nor writes, so a caller must set it first.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * Scheme layer with its visibility flags and default drawing attributes.
 */
public class PhxLayer extends GraphicBlock {

    /**
     * Raw mask as last read from tag 101; writeTaggedData rebuilds the byte from the four
     * booleans, so changing only Flags does not change the output.
     */
    public byte Flags = 0;

    public Color bColor = null;
    public Color pColor = null;
    public Color BkColor = null;
    public Color FontColor = null;

    public int PenPattern = 0;
    public int BrushPattern = 0;

    public double lWidth = 0D;
    public double PrimID = 0D;
    public String Description = null;
    public boolean Cosmetic = false;
    public double CornerRadius = 0D;
    public double PageId;

    public boolean Visible = true;
    public boolean Selectable = true;
    public boolean ShowTexts = true;
    public boolean Exportable = true;

    /**
     * Position of this layer in the string read by getConfigVisible; a negative value makes that
     * method return Visible.
     */
    public int SortIndex = -1;

    /**
     * writeTaggedData omits attributes matching these defaults; colors are compared by reference,
     * so only these constant objects themselves, or null, are left out.
     */
    private static final Color DEF_LA_COLOR = Color.WHITE;
    private static final Color DEF_LA_BK_COLOR = Color.WHITE;
    private static final Color DEF_LA_P_COLOR = Color.BLACK;
    private static final Color DEF_LA_FONT_COLOR = Color.BLACK;
    private static final int DEF_LA_PEN_PATTERN = 0;
    private static final double DEF_LA_PRIM_ID = 0;
    private static final int DEF_LA_BRUSH_PATTERN = 0;
    private static final double DEF_LA_L_WIDTH = 0;
    private static final int DEF_LA_PAGE_ID = 0;

    /**
     * Built once from a fixed little-endian byte pattern and returned by shapeVersion.
     */
    private static final int version = LittleEndian.getInt(new byte[]{0, 0, 29, 0}, 0);

    /**
     * Dest must be a PhxLayer or the cast fails; colors and Description are shared references, and
     * since Color and String objects cannot change, sharing them does not link the two layers.
     */
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);

        PhxLayer BP = (PhxLayer) Dest;

        BP.Flags = this.Flags;

        BP.bColor = this.bColor;
        BP.pColor = this.pColor;
        BP.BkColor = this.BkColor;
        BP.FontColor = this.FontColor;
        BP.PenPattern = this.PenPattern;
        BP.BrushPattern = this.BrushPattern;
        BP.lWidth = this.lWidth;

        BP.PrimID = this.PrimID;
        BP.Description = this.Description;
        BP.Cosmetic = this.Cosmetic;
        BP.CornerRadius = this.CornerRadius;

        BP.Visible = this.Visible;
        BP.Selectable = this.Selectable;
        BP.ShowTexts = this.ShowTexts;
        BP.Exportable = this.Exportable;

        BP.PageId = this.PageId;
    }

    @Override
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.Parse(Parser, StreamReader);
                    }
                    break;
                case 101:
                    // Bit mask: 1 visible, 2 selectable, 4 show texts, 8 exportable
                    Flags = reader.getByte();
                    // Each bit is decoded on its own; a byte of 13 (1+4+8) gives visible, not
                    // selectable, texts shown, exportable.
                    Visible = (Flags & 1) != 0;
                    Selectable = (Flags & 2) != 0;
                    ShowTexts = (Flags & 4) != 0;
                    Exportable = (Flags & 8) != 0;
                    break;
                case 102:
                    bColor = SchemeParser.ParseColor(reader.getInt());
                    break;
                case 103:
                    pColor = SchemeParser.ParseColor(reader.getInt());
                    break;
                case 104:
                    BkColor = SchemeParser.ParseColor(reader.getInt());
                    break;
                case 105:
                    FontColor = SchemeParser.ParseColor(reader.getInt());
                    break;
                case 106:
                    PenPattern = reader.getInt();
                    break;
                case 107:
                    BrushPattern = reader.getInt();
                    break;
                case 108:
                    lWidth = reader.getDouble();
                    break;
                case 109:
                    PrimID = reader.getDouble();
                    break;
                case 110:
                    Description = reader.getUnicode();
                    break;
                case 111:
                    Cosmetic = reader.getBoolean();
                    break;
                case 142:
                    PageId = reader.getDouble();
                    break;
            }
        }
    }

    /**
     * Reads the layer visibility from a hex string where each digit holds
     * the visibility bits of four consecutive layers, indexed by SortIndex.
     */
    public boolean getConfigVisible(String config) {
        boolean res = Visible;
        // config must not be null, since isEmpty is called on it; an empty string or a negative
        // SortIndex returns Visible unchanged.
        if (!config.isEmpty() && SortIndex >= 0) {
            // Each hex digit covers four layers: digit SortIndex / 4, bit SortIndex % 4. For
            // SortIndex 6 and config "3F" the digit is 'F' (15), the mask is 4, and the result is
            // true. A string too short keeps Visible.
            int i = SortIndex / 4;
            if (i < config.length()) {
                // A character that is not a hex digit makes Integer.parseInt throw
                // NumberFormatException.
                int v = Integer.parseInt(String.valueOf(config.charAt(i)), 16);
                int m = SortIndex % 4;
                switch (m) {
                    case 0:
                        res = ((v & 1) != 0);
                        break;
                    case 1:
                        res = ((v & 2) != 0);
                        break;
                    case 2:
                        res = ((v & 4) != 0);
                        break;
                    case 3:
                        res = ((v & 8) != 0);
                        break;
                }
            }
        }
        return res;
    }

    @Override
    public int shapeType() {return 204;}

    @Override
    public int shapeVersion() {return version;}

    @Override
    public synchronized void writeTaggedData(final TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
    {
        if (writer == null) return;

        byte fl = 0;
        // Tag 101 is written only when some flag is false; leaving it out reads back as all true.
        // With only Selectable false, fl = 1|4|8 = 13.
        if (!Visible || !Selectable || !ShowTexts || !Exportable)
        {
            if (Visible) fl |= 1;
            if (Selectable) fl |= 2;
            if (ShowTexts) fl |= 4;
            if (Exportable) fl |= 8;
            writer.putInt08(101, fl);
        }
        if (bColor != null && bColor != DEF_LA_COLOR) VsdxReader.writeColor(writer, 102, bColor);
        if (pColor != null && pColor != DEF_LA_P_COLOR) VsdxReader.writeColor(writer, 103, pColor);
        if (BkColor != null && BkColor != DEF_LA_BK_COLOR) VsdxReader.writeColor(writer, 104, BkColor);
        if (FontColor != null && FontColor != DEF_LA_FONT_COLOR) VsdxReader.writeColor(writer, 105, FontColor);
        if (PenPattern != DEF_LA_PEN_PATTERN) writer.putInt32(106, PenPattern);
        if (BrushPattern != DEF_LA_BRUSH_PATTERN) writer.putInt32(107, BrushPattern);
        if (lWidth != DEF_LA_L_WIDTH) writer.putDouble(108, lWidth);
        if (PrimID != DEF_LA_PRIM_ID) writer.putDouble(109, PrimID);
        if (Description != null && !Description.isEmpty()) writer.putUnicode(110, Description);
        // Cosmetic is stored as a tag with no payload when true and omitted when false.
        if (Cosmetic) writer.putEmpty(111);
        if (PageId != DEF_LA_PAGE_ID) writer.putDouble(142, PageId);

        // Superclass data goes into its own buffer so it can follow this layer's tags as one raw
        // tag-3 block, written only if non-empty, matching the nesting Parse expects.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final TaggedWriter subWriter = new TaggedWriter(stream);

        super.writeTaggedData(subWriter, clipboard, simult);

        subWriter.flush();
        if (stream.size() > 0) writer.putRaw(3, stream);
    }

}
