/*
 * A rectangle that carries one line of text, with font settings, cursor positions and a list of
 * side points; it is written to and read from a tagged stream and drawn as a string.
 * writeTaggedData nests the base rectangle under tag 3 and leaves out fields at their default
 * values. Parse reads the same tags back, and it sets FontSize to 10 first so that a missing tag
 * 57 still yields the written default.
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
import java.util.ArrayList;
import java.util.List;

public class RectTextLine extends Rectangle {

    public String Text = null;
    public String FontName = "Times New Roman";
    public int FontSize = 0;
    public Color FontColor = null;
    public byte FontStyle = 0;
    public byte FontCharSet = 0;
    public int CursorPos = 0;
    public int LCursorPos = 0;

    /**
     * Null until Parse meets tag 62 or a caller sets it; readTaggedSideses appends to an existing
     * list rather than replacing it.
     */
    public List<BaseGraphic.RealPoint> Sideses = null;

    /**
     * Dest must be a RectTextLine or the cast throws ClassCastException. Only the text and font
     * fields are copied on top of the base rectangle; cursor positions and Sideses are not.
     */
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        RectTextLine shape = (RectTextLine)Dest;
        shape.Text=this.Text;
        shape.FontName=this.FontName;
        shape.FontSize=this.FontSize;
        shape.FontColor=this.FontColor;
        shape.FontStyle=this.FontStyle;
        shape.FontCharSet=this.FontCharSet;
    }

    /**
     * Tags 54, 55 and 62 written by writeTaggedData are read back here as well, so the cursors
     * and Sideses survive a round trip through Parse.
     */
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
        // Needed because writeTaggedData omits tag 57 when the size is 10. FontName, FontColor,
        // FontStyle and FontCharSet are not reset, so they keep their current values when their
        // tags are absent.
        FontSize = 10;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
            case 3:
                StreamReader = reader.getStreamReader();
                // The base rectangle reads from its own nested stream, so its tag numbers stay
                // separate from those in this loop.
                if (StreamReader != null) {
                        super.Parse(Parser, StreamReader);
                }
                break;
            case 53:
                Text = reader.getUnicode();
                break;
            case 54:
                CursorPos = reader.getInt();
                break;
            case 55:
                LCursorPos = reader.getInt();
                break;
            case 62:
                readTaggedSideses(reader);
                break;
            case 56:
                FontName = reader.getString();
                break;
            case 57:
                FontSize = reader.getInt();
                break;
            case 58:
                FontColor = SchemeParser.ParseColor(reader.getInt());
                break;
            case 59:
                FontStyle = reader.getByte();
                break;
            case 60:
                FontCharSet = reader.getByte();
                break;
            }
        }
    }

    private void readTaggedSideses(TaggedReader reader) throws IOException {
        if (reader == null) {
            return;
        }

        // Each tag 61 in the nested stream holds two doubles, X then Y. The assert runs only when
        // assertions are enabled, and data with fewer than two values throws
        // ArrayIndexOutOfBoundsException.
        TaggedReader r = reader.getStreamReader(62);
        if (r == null) {
            return;
        }
        while (r.getNextTag() != 0) {
            switch (r.getCurrentTag()) {
                case 61:
                    double[] data = LittleEndian.toDoubleArray(r.getRaw(61));
                    assert data.length == 2;
                    if (Sideses == null) {
                        Sideses = new ArrayList<>();
                    }
                    BaseGraphic.RealPoint point = new BaseGraphic.RealPoint();
                    point.X = data[0];
                    point.Y = data[1];
                    Sideses.add(point);
                    break;
            }
        }
    }

    /**
     * The base rectangle is written to a separate buffer first, so tag 3 is emitted only when the
     * base produced bytes.
     */
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter subWriter = new TaggedWriter(os);
            super.writeTaggedData(subWriter, clipboard, simult);
            subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }

        if (Text != null && !Text.isEmpty()) {
            writer.putUnicode(53, Text);
        }

        if (CursorPos != 0) {
            writer.putInt32(54, CursorPos);
        }
		if (LCursorPos != 0) {
			writer.putInt32(55, LCursorPos);
		}

        // Fields at their defaults are skipped: font name Times New Roman, size 10, no colour and
        // style 0; tag 60 is skipped when the charset is 204. For example, size 12 writes tag 57
        // and size 10 writes nothing.
        if(!"Times New Roman".equals(FontName)) {
            writer.putAnsi(56, FontName);
        }
        if(FontSize != 10) {
            writer.putInt32(57, FontSize);
        }

        if (FontColor != null) {
            VsdxReader.writeColor(writer, 58, FontColor);
        }

        if (FontStyle != 0) {
            writer.putInt08(59, FontStyle);
        }

        if (FontCharSet != 204) {
            writer.putInt08(60, FontCharSet);
        }

        writeTaggedSideses(writer);
    }

    synchronized void writeTaggedSideses(TaggedWriter writer) throws IOException {
        // With no points nothing is written, so a later Parse does not touch Sideses and leaves it
        // as it was.
        if (writer == null || Sideses == null || Sideses.isEmpty()) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        int cnt = Sideses.size();
        for (int i = 0; i < cnt; i++) {
            BaseGraphic.RealPoint point = Sideses.get(i);
            VsdxReader.writeDoubles(subWriter, 61, point.X, point.Y);
        }
        subWriter.flush();
        writer.putRaw(62, os);
    }

    @Override public int shapeType() {
        return 222;
    }

    @Override
    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		if (Text == null || Text.isEmpty()) {
			return;
		}
		double[] Pts = new double[2];
		// Local point: the text starts half the width left of the centre, on the baseline through
		// it; the transform already holds the line's place (its origin, or where its paragraph
		// puts it).
		Pts[0] = -0.5 * SideX;
		Pts[1] = 0;
		// Without UseGTM the local point goes to drawString unchanged, e.g. SideX 40 draws at
		// (-20, 0) in the current Graphics2D coordinates.
		if (Engine.UseGTM)
			Pts = Engine.MulPoints(Pts);
		g2d.drawString(Text, (float)Pts[0], (float)Pts[1]);
	}
}
