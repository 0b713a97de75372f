/*
 * Models a closed shape made of one or more sections of cubic Bezier segments, drawn over the
 * spline's Points. Counts gives the number of points in each section; each section starts with one
 * node, followed by three points per segment. Parse and writeTaggedData share one tag layout: tag
 * 3 holds the base spline data and tag 81 holds the counts. Painting joins every section into one
 * even-odd path. calcPoints samples one section using the coefficients built by calcCoefSpline.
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

public class Region extends Spline {

    /**
     * Point counts per section. When null, all of Points forms one section.
     */
    public int[]  Counts = null;

    //общие функции
    //полная копия
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {

        super.Assign(Dest);

        // Dest gets its own copy of Counts, or null when this shape has none.
        Region shape = (Region) Dest;
        if (Counts == null) {
            shape.Counts = null;
            return;
        }
        int count = Counts.length;
        shape.Counts = new int[count];

        for (int i = 0; i < count; i++) {
            shape.Counts[i] = Counts[i];
        }

    }

    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {

        TaggedReader StreamReader = null;

        while (reader.getNextTag() != 0) {

            switch (reader.getCurrentTag()) {
                case 3: StreamReader = reader.getStreamReader(); if (StreamReader != null) super.Parse(Parser, StreamReader); break;
                // Tag 81 holds a nested stream whose tag 83 carries the counts as raw
                // little-endian ints. Other nested tags, including the length tag 82 that
                // writeTaggedCounts may add, are ignored.
                case 81: StreamReader = reader.getStreamReader(); if (StreamReader != null) {
                    while (StreamReader.getNextTag() != 0) {
                        switch (StreamReader.getCurrentTag()) {
                            case 83: Counts = LittleEndian.toIntArray(StreamReader.getRaw());

                        }
                    }
                };
            }

        }

    }

    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {

        double[] Pts = null;

        if (Engine.UseGTM) {
            Pts = Engine.MulPoints(Points);
        } else {
            Pts = Points;
        }

        int pcount = Pts.length / 2;
        int idx = 0;
        int SectCount = 1;
        if (Counts != null) {
            SectCount = Counts.length;
        };
        // Each section spends one point on its start node, and each segment then takes three
        // points. For example, Counts {7,4} gives pcount 11, SectCount 2 and SegmCount (11-2)/3 =
        // 3.
        int SegmCount = (pcount - SectCount)/3;
        int SectIdx = 0;
        int Count = 0; //next SegmentIdx of next Section



        Path2D shape = new Path2D.Double();
        // With the even-odd rule, a section lying inside another is left unfilled.
        shape.setWindingRule(Path2D.WIND_EVEN_ODD);

        for (int i = 0; i < SegmCount; i++) { // segments


            // Count is the index of the first segment of the next section. With Counts {7,4}: at
            // i=0, Count becomes 2 and section 0 opens. At i=1 the section closes. At i=2, Count
            // becomes 3 and section 1 opens, then closes at the last segment. With one section,
            // Count stays 0.
            if (i == 0 || i == Count) {

                if (SectCount > 1) {
                  Count += (Counts[SectIdx]+2)/3 -1;
                };

                shape.moveTo(Pts[idx], Pts[idx + 1]); //start node

                SectIdx++;
                idx += 2;

            } //section start

            shape.curveTo(Pts[idx], Pts[idx + 1], Pts[idx + 2], Pts[idx + 3], Pts[idx + 4], Pts[idx + 5]);

            idx += 6;

            if (i == SegmCount-1 || i == Count-1) {
                shape.closePath();
            }; //section end

        }; //segments


        if (Engine.isNeedFill(BrushPattern)) {
            Engine.setActualBColor(g2d, bColor);
            g2d.fill(shape);
        }

        if (Engine.isNeedPen(PenPattern) && !((Engine.isNeedFill(BrushPattern)) && (Engine.getActualPColor(pColor) == Engine.getActualBColor(bColor)))) {
            Engine.setActualPColor(g2d, pColor);
            Engine.setActualPenStyle(g2d, PenPattern, lWidth);
            g2d.draw(shape);
        }

    }

    protected int polyCountsCount() {
        return Counts != null ? Counts.length : 1;
    }

    /**
     * Finds the section that holds a segment by summing the segment counts, (Counts[i]+2)/3-1 per
     * section. For Counts {7,4}, segment 2 passes sum 2 and lands at sum 3, giving section 1. An
     * index beyond the total gives 0.
     */
    protected int getSectionIndex(int segmIdx) {

        int polyCount = polyCountsCount();

        if (polyCount <= 1) {
            return 0;
        }

        int res = 0;
        int sum = 0;

        for (int i = 0; i < polyCount; i++) {
            int segmCount = (Counts[i] + 2)/3 - 1;
            sum += segmCount;
            if (segmIdx < sum) {
                res = i;
                break;
            }
        }

        return res;
    }

    /**
     * Returns the index of a section's first segment, which is the sum of the earlier sections'
     * segment counts. With one section, or an index out of range, it returns 0.
     */
    private int getSegmentIndex( int sectIdx) {

        int polyCount = polyCountsCount();
        if ((polyCount <= 1) || (sectIdx <= 0) || (sectIdx >= polyCount)) {
            return 0;
        }

        int sum = 0;
        for (int i = 0; i < sectIdx; i++) {
            int segmCount = (Counts[i] + 2)/3 - 1;
            sum += segmCount;
        }

        return sum;

    }

    /**
     * Returns x,y samples along one section's curve. It returns null for a bad index, missing
     * coefficients, fewer than four points, or segments that run past cx, which holds four
     * coefficients per segment. For example, pointsPerSegment 5 and two segments give dt 0.25 and
     * nv 9. Each segment adds its samples at t=0, 0.25, 0.5 and 0.75, and only the last segment
     * adds t=1.
     */
    public double[] calcPoints(int sectIdx) {

        int polyCount = polyCountsCount();

        if ((sectIdx < 0) || (sectIdx >= polyCount)) {
            return null;
        }

        calcCoefSpline();

        if ( cx == null )
            return null;

        int count = polyCount > 1 ? Counts[sectIdx] : Points.length / 2;
        if ( count == 0 )
            return null;

        int ns = (count-1)/3;
        if ( ns == 0 )
            return null;

        int startSegm = getSegmentIndex(sectIdx);
        if (startSegm < 0)
            return null;

        int sCount = cx.length / 4;
        if ( (startSegm + ns) > sCount ) {
            return null;
        }

        double dt = 1D / (pointsPerSegment-1);
        int nv = (pointsPerSegment-1)*ns + 1; //count of segment subdividing vertexes, first and end is actual

        double[] pts = new double[2*nv];
        int idx;
        double[] pt = new double[2];

        int k = 0;
        for(int i = 0; i < ns; i++) {

            for(int j = 0; j < (pointsPerSegment-1); j++) {
                getSplinePoint(startSegm+i, dt*j, pt);
                idx = 2*k;
                pts[idx] = pt[0];
                pts[idx+1] = pt[1];
                k++;
            };

            if (i == ns-1) {
                getSplinePoint(startSegm+i, 1, pt);
                idx = 2*k;
                pts[idx] = pt[0];
                pts[idx+1] = pt[1];
            };

        };

        return pts;
    }

    /**
     * Writes the base spline data into tag 3 only when it produced bytes, then appends the counts.
     */
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if ( writer == null ) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter( os );
        super.writeTaggedData(subWriter, clipboard, simult);

        subWriter.flush();

        if ( os.size() > 0 ) {
            writer.putRaw(3, os);
        }

        writeTaggedCounts(writer);

    }

    /**
     * Writes nothing when Counts is null or empty. The length tag 82 is added only for more than
     * one section. The ints always go into tag 83, inside a nested stream under tag 81.
     */
    synchronized void writeTaggedCounts(TaggedWriter writer) throws IOException {
        if (( writer == null ) || ( Counts == null) || (Counts.length == 0)) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter( os );

        if (Counts.length != 1) {
            w.putInt32(82, Counts.length);
        }

        w.putRaw(83, LittleEndian.intArrayToBinary(Counts, Counts.length));

        w.flush();
        writer.putRaw(81, os);

    }

    @Override
    public int shapeType() {
        return 213;
    }

    @Override
    public boolean isVertexGluable(int index) {
        // Only nodes can be glued; Bezier control points cannot.
        return (checkIsNode(index));
    }

    public boolean checkIsNode(int index){
        int leftNode = getLeftNodeIndex(index);
        return (index == leftNode) || (index == leftNode + 3);
    }

    /**
     * First skips whole sections until the index falls inside one. It then rounds the offset minus
     * one down to a multiple of three. For Counts {7,4}: index 5 gives 3, index 0 gives 0 because
     * integer division truncates toward zero, and index 7 gives 7. Index 6 gives 3, and
     * checkIsNode then accepts it as 3+3.
     */
    public int getLeftNodeIndex(int index) {
        int sum = 0;
        int cnt = Counts == null ? 0:Counts.length;
        int i;

        for(i = 0; i < cnt; i ++) {
            if (index < sum + Counts[i]) {
                break;
            }
            sum += Counts[i];
        }

        return sum + 3 * (((index - sum - 1)/3));
    }


}
