/*
 * Extends Polyline with section sizes in Counts, so one element can hold several closed rings
 * drawn as a single shape. Parse takes Polyline data from nested tag 3 and Counts from a nested
 * tag-78 block, and writeTaggedData writes them back in that layout. ActualPaint splits the
 * inherited Points into rings by Counts and fills them with the even-odd rule, so a ring inside
 * another leaves a hole.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

/**
 * Polygon graphic element, optionally made of several sections.
 */
public class Polygon extends Polyline {

    /**
     * Number of points in each section, in order; null or a single entry means all points form one
     * ring.
     */
    public int[] Counts = null;

    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        Polygon BP = (Polygon)Dest;
        // The copy never shares the source array.
        if (Counts == null) { BP.Counts = null; return; }
        int ClCount = Counts.length;
        BP.Counts = new int[ClCount];
        for(int I=0;I<ClCount;I++) BP.Counts[I] = Counts[I];
    }

    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader=null;
        while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag()) {
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) super.Parse(Parser,StreamReader);
                    break;
                // Tag 78 is its own nested stream; only tag 80, a raw little-endian int array, is
                // read, and the count written under tag 79 is ignored.
                case 78:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) while (StreamReader.getNextTag() != 0)
                        switch (StreamReader.getCurrentTag()) {
                            case 80:
                                Counts = LittleEndian.toIntArray(StreamReader.getRaw());
                                break;
                        }
                    break;
            }
    }

    public synchronized void writeTaggedData(final TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
    {
        if (writer == null) return;

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final TaggedWriter subWriter = new TaggedWriter(os);

        super.writeTaggedData(subWriter, clipboard, simult);

        subWriter.flush();
        if (os.size() > 0) writer.putRaw(3, os);
        writeTaggedCounts(writer);
    }

    synchronized void writeTaggedCounts(final TaggedWriter writer) throws IOException {
        // Nothing is written for no sections, so Parse then leaves Counts null.
        if (Counts == null || Counts.length == 0) return;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);

        // Tag 79 is omitted for a single section; tag 80 already implies the length.
        if (Counts.length != 1) w.putInt32(79, Counts.length);
        w.putRaw(80, LittleEndian.intArrayToBinary(Counts, Counts.length));

        w.flush();
        writer.putRaw(78, os);
    }
    @Override
    public int shapeType() {return 211;}

    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        double[] Pts = null;
        if (Engine.UseGTM) Pts = Engine.MulPoints(Points);
        else Pts = Points;
        int pcount = Pts.length / 2;

        int SectCount = 0;
        if (Counts != null) {SectCount = Counts.length;}
        // Several sections force the path route, since fillPolygon draws only one ring.
        if (Engine.UseJavaShapes || SectCount > 1)
        {
            int idx = 0,SectIdx = 0;
            int Count = 0;
            Path2D shape = new Path2D.Double();
            // Even-odd winding turns an inner ring into a hole regardless of its direction.
            shape.setWindingRule(Path2D.WIND_EVEN_ODD);
            for (int i = 0; i < pcount; i++) {
                idx = 2 * i;
                // Count is the index where the next section starts. For Counts {4,3} and 7 points:
                // i=0 starts ring one with Count 4, i=3 closes it, i=4 starts ring two with Count
                // 7, i=6 closes it. With at most one section Count stays 0 and only i=0 starts a
                // ring. If Counts sum to fewer than pcount, the next start reads past the end of
                // Counts.
                if (i == 0 || i == Count) {
                    if (SectCount > 1) Count += Counts[SectIdx];
                    shape.moveTo(Pts[idx], Pts[idx + 1]);
                    ++SectIdx;
                } else {
                    shape.lineTo(Pts[idx], Pts[idx + 1]);
                    if (i == pcount - 1 || i == Count - 1) shape.closePath();
                }
            }
            if (Engine.isNeedFill(BrushPattern)) {
                Engine.setActualBColor(g2d, bColor);
                g2d.fill(shape);
            }
            if (Engine.isNeedPen(PenPattern)) {
                // The outline is skipped when the fill already used the same color as the pen.
                if (!Engine.isNeedFill(BrushPattern) ||
                        Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)) {
                    Engine.setActualPColor(g2d, pColor);
                    Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                    g2d.draw(shape);
                }
            }
        } else
        {
            // Single ring without Java shapes: points are rounded to ints for fillPolygon and
            // drawPolygon.
            int[] x = new int[pcount];
            int[] y = new int[pcount];

            int idx = 0;
            for (int i = 0; i < pcount; i++) {
                idx = 2 * i;
                x[i] = (int) Math.round(Pts[idx]);
                y[i] = (int) Math.round(Pts[idx + 1]);
            }
            if (Engine.isNeedFill(BrushPattern)) {
                Engine.setActualBColor(g2d, bColor);
                g2d.fillPolygon(x, y, pcount);
            }
            if (Engine.isNeedPen(PenPattern)) {
                if (!Engine.isNeedFill(BrushPattern) ||
                        Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)) {
                    Engine.setActualPColor(g2d, pColor);
                    Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                    g2d.drawPolygon(x, y, pcount);
                }
            }
        }
    }
}
