/*
 * Draws and serializes a pie outline of the Ellipse between StartAngle and EndAngle. Parse and
 * writeTaggedData exchange the angles and PieType, with Ellipse data nested under tag 3.
 * ActualPaint gets outline points from SchemeEngine.SidesToPie and fills or strokes them, either
 * as a Java2D path or as an integer polygon depending on UseJavaShapes.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

/**
 * Pie graphic element.
 */
public class Pie extends Ellipse {

    public double StartAngle = 0D;
    public double EndAngle = 0D;
    /**
     * 0 draws an open outline with no fill; any other value closes the outline and allows filling.
     */
    public byte PieType = 0;
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        Pie BP = (Pie)Dest;
        BP.StartAngle = this.StartAngle;
        BP.EndAngle = this.EndAngle;
        BP.PieType = this.PieType;
    }

    /**
     * An absent tag leaves its field at 0, matching the zero values writeTaggedData omits.
     */
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader=null;
        while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag()) {
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) super.Parse(Parser,StreamReader);
                    break;
                case 38:
                    StartAngle = reader.getDouble();
                    break;
                case 39:
                    EndAngle = reader.getDouble();
                    break;
                case 40:
                    PieType = reader.getByte();
                    break;
            }
    }

    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {

        // The drawing loops read pcount x,y pairs from Pts, so SidesToPie must return at least 2 *
        // pcount values; with Slices 8 that is 9 points, 18 doubles.
        int pcount = Slices + 1;
        double[] Pts;
        Pts = SchemeEngine.SidesToPie(SideX, SideY, pcount, PieType, StartAngle, EndAngle);
        if (Engine.UseGTM) Pts = Engine.MulPoints(Pts);
        if (Engine.UseJavaShapes) {
            int idx = 0;
            Path2D shape = new Path2D.Double();
            shape.moveTo(Pts[0], Pts[1]);
            for (int i = 1; i < pcount; i++) {
                idx = 2 * i;
                shape.lineTo(Pts[idx], Pts[idx + 1]);
            }
            // Only a non-zero PieType closes the path, so an open arc is never filled.
            if (PieType != 0) shape.closePath();
            if (PieType != 0 && Engine.isNeedFill(BrushPattern)) {
                Engine.setActualBColor(g2d, bColor);
                g2d.fill(shape);
            }
            if (Engine.isNeedPen(PenPattern)) {
                // The outline is skipped only when a closed shape is filled and the pen color
                // matches the brush color, since it would repeat the fill color at the border.
                if (PieType == 0 ||
                        !Engine.isNeedFill(BrushPattern) ||
                        Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)) {
                    Engine.setActualPColor(g2d, pColor);
                    Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                    g2d.draw(shape);
                }
            }
        } else {
            int[] x = new int[pcount];
            int[] y = new int[pcount];
            int idx = 0;
            for (int i = 0; i < pcount; i++) {
                idx = 2 * i;
                // Points are rounded to whole pixels for the int-based Graphics2D polygon calls.
                x[i] = (int) Math.round(Pts[idx]);
                y[i] = (int) Math.round(Pts[idx + 1]);
            }
            if (PieType != 0 && Engine.isNeedFill(BrushPattern)) {
                Engine.setActualBColor(g2d, bColor);
                g2d.fillPolygon(x, y, pcount);
            }
            if (Engine.isNeedPen(PenPattern)) {
                if (PieType == 0 ||
                        !Engine.isNeedFill(BrushPattern) ||
                        Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor))
                {
                    Engine.setActualPColor(g2d, pColor);
                    Engine.setActualPenStyle(g2d, PenPattern, lWidth);
                    if(PieType != 0) {
                        g2d.drawPolygon(x, y, pcount);
                    } else
                    {
                        // An open arc is stroked as a polyline so its last point is not joined
                        // back to the first.
                        g2d.drawPolyline(x, y, pcount);
                    }
                }
            }
        }
    }


    public synchronized void writeTaggedData(final TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
    {
        if (writer == null) return;

        // Unlike PhxLayer, the Ellipse block is written first as tag 3, then the pie fields.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (os.size() > 0) writer.putRaw(3, os);

        if (StartAngle != 0) writer.putDouble(38, StartAngle);
        if (EndAngle != 0) writer.putDouble(39, EndAngle);
        if (PieType != 0) writer.putInt08(40, PieType);
    }

    @Override
    public int shapeType() {return 216;}
}
