/*
 * Draws a rectangle as a closed polygon that approximates the ellipse fitted to SideX by SideY,
 * using Slices vertices. Slices round-trips through tag 37 (0x25), written only when it differs
 * from 30, while the parent's data nests under tag 3. Painting can map the points through the
 * engine transform, then fills and outlines them either as a Path2D or as an integer polygon.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

public class Ellipse extends Rectangle
{
  /**
   * Number of polygon vertices; the default 30 is never written out.
   */
  public int Slices = 30;

  @Override
  public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
  {
    super.Assign(Dest);
    ((Ellipse) Dest).Slices = Slices;
  }

  @Override
  protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
  {
    TaggedReader StreamReader = null;
    while (reader.getNextTag() != 0)
    {
      switch (reader.getCurrentTag())
      {
        case 3://Stream
          StreamReader = reader.getStreamReader();
          if (StreamReader != null)
          {
            super.Parse(Parser, StreamReader);
          }
          break;
        case 37://Slices
          Slices = reader.getInt();
          break;
      }
    }
  }

  @Override
  protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
  {
    int pcount = Slices;
    // The array is read as interleaved x,y pairs, so indexes run up to 2*pcount-1.
    double[] Pts = SchemeEngine.SidesToEllipse(SideX, SideY, pcount);
    // With UseGTM the points are transformed before either shape is built, so both drawing paths
    // use the same transformed coordinates.
    if (Engine.UseGTM)
    {
      Pts = Engine.MulPoints(Pts);
    }
    if (Engine.UseJavaShapes)
    {
      int idx = 0;
      Path2D shape = new Path2D.Double();
      shape.moveTo(Pts[0], Pts[1]);
      for (int i = 1; i < pcount; i++) {
        idx = 2 * i;
        shape.lineTo(Pts[idx], Pts[(idx + 1)]);
      }

      shape.closePath();

      if (Engine.isNeedFill(BrushPattern))
      {
        Engine.setActualBColor(g2d, bColor);
        g2d.fill(shape);
      }

      // The outline is drawn when a pen is needed and the shape either is not filled or the actual
      // pen colour is not the one returned for the fill.
      if (Engine.isNeedPen(PenPattern) && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor))))
      {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);

        g2d.draw(shape);
      }
    } else {
      // This path rounds each point to whole pixels with Math.round; for example 10.5 becomes 11
      // and -10.5 becomes -10.
      int[] x = new int[pcount];
      int[] y = new int[pcount];
      int idx = 0;
      for (int i = 0; i < pcount; i++) {
        idx = 2 * i;
        x[i] = (int) Math.round(Pts[(idx + 0)]);
        y[i] = (int) Math.round(Pts[(idx + 1)]);
      }
      if (Engine.isNeedFill(BrushPattern)) {
        Engine.setActualBColor(g2d, bColor);
        g2d.fillPolygon(x, y, pcount);
      }
      if (Engine.isNeedPen(PenPattern) && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))) {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);
        g2d.drawPolygon(x, y, pcount);
      }
    }
  }

  @Override
  public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
  {
    if (writer == null)
     return;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TaggedWriter subWriter = new TaggedWriter(os);
    super.writeTaggedData(subWriter, clipboard, simult);
    subWriter.flush();
    // Unlike BaseShape, the tag 3 block is left out entirely when the parent wrote nothing.
    if (os.size() > 0)
     writer.putRaw(0x03, os);
    if (Slices != 30)
     writer.putInt32(0x25, Slices);
  }

  public int shapeType() {
    return 215;
  }
}
