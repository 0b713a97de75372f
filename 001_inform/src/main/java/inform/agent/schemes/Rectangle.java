/*
 * Models a rectangle centred on its local origin, sized by two side lengths. It reads those
 * lengths from a tagged stream, paints them through the scheme engine and writes them back in the
 * same tag layout. It also exposes eight editable vertices: the four corners, then the four edge
 * midpoints. Moving a vertex resizes the sides while the centre stays fixed.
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

public class Rectangle extends BaseShape {


    /**
     * Full side lengths along the local X and Y axes. Parse stores them as magnitudes. When both
     * are zero, writeTaggedData omits tag 36 and a later Parse leaves them at 0.
     */
    public double SideX = 0.0d,
                  SideY = 0.0d;

    //общие функции
    //полная копия
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {

        // The base fields are copied first. Dest must be a Rectangle, or the cast below throws
        // ClassCastException.
        super.Assign(Dest);

        Rectangle shape = (Rectangle) Dest;
        shape.SideX = SideX;
        shape.SideY = SideY;

    }

    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {

        byte[] tmpBytes = null;
        TaggedReader StreamReader = null;
        // Reads tags until tag 0. Tag 3 carries a nested stream with the base shape data, and tag
        // 36 carries the sides. Other tags fall through the switch unhandled.
        while (reader.getNextTag() != 0) {

            switch (reader.getCurrentTag()) {
                case 3: StreamReader = reader.getStreamReader(); if (StreamReader != null) super.Parse(Parser, StreamReader); break;
                // The raw payload holds two little-endian doubles: SideX at offset 0 and SideY at
                // offset 8. A negative value is kept as its magnitude, so -4.0 becomes 4.0.
                case 36: tmpBytes = reader.getRaw();
                         SideX = LittleEndian.getDouble(tmpBytes, 0);
                         if ( SideX < 0.0d ) {
                             SideX = Math.abs( SideX );
                         }
                         SideY = LittleEndian.getDouble(tmpBytes, 8);
                         if ( SideY < 0.0d ) {
                             SideY = Math.abs( SideY );
                         }
                         break;
            }

        }

    }

    /**
     * Returns the corners as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. For example, SideX 4 and SideY 2 give (-2,-1), (2,-1), (2,1), (-2,1).
     */
    public double[] getRectPoints() {

        double[] pts = new double[8];
        pts[0] = -0.5d*SideX; // X1
        pts[1] = -0.5d*SideY;
        pts[2] =  0.5d*SideX; // X2
        pts[3] = -0.5d*SideY;
        pts[4] =  0.5d*SideX; // X3
        pts[5] =  0.5d*SideY;
        pts[6] = -0.5d*SideX; // X4
        pts[7] =  0.5d*SideY;
        return pts;
    }

    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {

        double[] Pts = getRectPoints();
        // pcount is taken before the optional transform, so it stays 4 corners whatever MulPoints
        // returns.
        int pcount = Pts.length / 2;

        if (Engine.UseGTM) Pts = Engine.MulPoints(Pts);

        if (Engine.UseJavaShapes) {

            int idx = 0;
            Path2D shape = new Path2D.Double();
            shape.moveTo(Pts[0], Pts[1]);
            for (int i = 1; i < pcount; i++) {
                idx = 2 * i;
                shape.lineTo(Pts[idx], Pts[idx + 1]);
            }
            shape.closePath();


            if (Engine.isNeedFill(BrushPattern)) {
                Engine.setActualBColor(g2d, bColor);
                g2d.fill(shape);
            }

            // The outline is skipped when a fill was painted in the same actual colour as the pen.
            // It is drawn only when the pen pattern needs it.
            if (Engine.isNeedPen(PenPattern) && !((Engine.isNeedFill(BrushPattern)) && (Engine.getActualPColor(pColor) == Engine.getActualBColor(bColor)))) {
                Engine.setActualPColor(g2d, pColor);
                Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                g2d.draw(shape);
            }

        } else {

            // The Graphics2D polygon calls take int coordinates, so each transformed point is
            // rounded to the nearest integer.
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

            if (Engine.isNeedPen(PenPattern) && !((Engine.isNeedFill(BrushPattern)) && (Engine.getActualPColor(pColor) == Engine.getActualBColor(bColor)))) {
                Engine.setActualPColor(g2d, pColor);
                Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                g2d.drawPolygon(x, y, pcount);
            }

        }
    }

    /**
     * A null writer writes nothing. The base data goes into tag 3 only when it produced bytes. The
     * sides follow in tag 36, matching the layout Parse reads.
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

        if ((SideX != 0.0) || (SideY != 0.0)) {
            VsdxReader.writeDoubles(writer, 36, SideX, SideY);
        }

    }

    @Override
    public int shapeType() {
        return 214;
    }

    @Override
    protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP) {
        return ;
    }

    @Override
    protected int getVerticesCount() {
        // Indices 0 to 3 are the corners from getRectPoints. Indices 4 to 7 are the midpoints of
        // the top, right, bottom and left edges.
        return 8;
    }

    @Override
    protected double getVertexX(int index) {
        // For SideX 4, index 5 gives 2 and index 7 gives -2. Indices 4 and 6 lie on the vertical
        // axis and give 0. Negative or out-of-range indices also give 0.
        if ( index < 0 )
            return 0D;
        if ( index <= 3) {
            double[] points = getRectPoints();
            return points[index * 2];
        }
        switch (index) {
            case 4 :
            case 6 :
                return 0D;
            case 5 :
                return SideX / 2D;
            case 7 :
                return -(SideX / 2D);
            default :
                return 0D;
        }
    }

    @Override
    protected double getVertexY(int index) {
        if ( index < 0 )
            return 0D;
        if ( index <= 3) {
            double[] points = getRectPoints();
            return points[index * 2 + 1];
        }
        switch (index) {
            case 4 :
                return -(SideY / 2D);
            case 5 :
                return 0D;
            case 6 :
                return SideY / 2D;
            case 7 :
                return 0D;
            default :
                return 0D;
        }
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // The rectangle stays centred, so the dragged handle moves only half as far as the
        // pointer. For example, SideX 4 with index 2 at x=2 dragged to x=3 gives SideX 5, and the
        // corner ends at 2.5.
        if (  index < getVerticesCount() ) {
            // The side sizes change by the handle's displacement. The factor is +1 for handles on
            // the positive side of an axis and -1 otherwise. For example, index 2 gives +1 for both.
            double NewSidesY = SideY + ((index == 2 || index == 3 || index == 6) ? 1D : -1D)*(y - getVertexY(index));
            double NewSidesX = SideX + ((index == 1 || index == 2 || index == 5) ? 1D : -1D)*(x - getVertexX(index));
            SideX = NewSidesX;
            SideY = NewSidesY;
        }
    }
}
