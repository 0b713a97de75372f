/*
 * Holds the fill, pen, background, corner and line-cap styling shared by shape graphics, and
 * carries it through copying, tagged reading, tagged writing and re-centring of the origin. Parse
 * and writeTaggedData mirror each other: the parent's own data travels as a nested block under tag
 * 3, followed by style tags 29–35 (0x1d–0x23), the corner pair 0x73/0x74 and line cap 0x8d. Assign
 * copies the same fields onto another instance after the parent has copied its part.
 * calcOrgAndAjust moves the origin to the centre of the vertex bounding box and rewrites every
 * vertex relative to it. ActualPaint draws nothing at this level.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public abstract class BaseShape extends BaseGraphic
{
  /**
   * Zero means no profile; when nonzero, writeTaggedData stores only the profile and leaves out
   * the three colours, both patterns and the width.
   */
  public double ProfileID = 0;
  public Color bColor = null;
  public Color pColor = null;
  public Color BkColor = null;
  /**
   * A value of -1 in the pattern and width fields means unset, and writeTaggedData omits any of
   * them that still holds -1.
   */
  public int PenPattern = -1;
  public int BrushPattern = -1;
  public double lWidth = -1;
  public int CornerStyle = 0;
  public double CornerRadius = 0;
  public int LineCap;

  public int shapeType()
  {
    return 209;
  }

  @Override
  public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
  {
    super.Assign(Dest);
    // The cast throws ClassCastException if Dest is not a BaseShape; the Color objects are shared
    // with Dest, not copied.
    BaseShape shape = (BaseShape) Dest;
    shape.ProfileID = ProfileID;
    shape.bColor = bColor;
    shape.pColor = pColor;
    shape.BkColor = BkColor;
    shape.PenPattern = PenPattern;
    shape.BrushPattern = BrushPattern;
    shape.lWidth = lWidth;
    shape.CornerStyle = CornerStyle;
    shape.CornerRadius = CornerRadius;
    shape.LineCap = LineCap;
  }

  @Override
  protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
  {
    TaggedReader StreamReader = null;
    while (reader.getNextTag() != 0)
    {
      switch (reader.getCurrentTag())
      {
        // The stream tag holds the parent's own tagged block, read by super.Parse through a
        // sub-reader; tags not listed in this switch are ignored here.
        case 3:// Stream
          StreamReader = reader.getStreamReader();
          if (StreamReader != null)
           super.Parse(Parser, StreamReader);
          break;
        case 29://ProfileID
          ProfileID = reader.getDouble();
          break;
        case 30://bColor
          bColor = SchemeParser.ParseColor(reader.getInt());
          break;
        case 31://pColor
          pColor = SchemeParser.ParseColor(reader.getInt());
          break;
        case 32://BkColor
          BkColor = SchemeParser.ParseColor(reader.getInt());
          break;
        case 33://PenPattern
          PenPattern = reader.getInt();
          break;
        case 34://BrushPattern
          BrushPattern = reader.getInt();
          break;
        case 35://lWidth
          lWidth = reader.getDouble();
          break;
        case 0x73://CornerStyle
          CornerStyle = reader.getInt();
          break;
        case 0x74://CornerRadius
          CornerRadius = reader.getDouble();
          break;
        case 0x8d://LineCap
          LineCap = reader.getInt();
          break;
      }
    }
  }

  protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
  {
    //Just the stub
  }

  @Override
  public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
  {
    if (writer == null)
     return;
    // The parent's data is first written into a buffer so it can be emitted as a single raw tag 3
    // block, matching case 3 in Parse; here the block is written even when empty.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TaggedWriter subWriter = new TaggedWriter(os);
    super.writeTaggedData(subWriter, clipboard, simult);
    subWriter.flush();
    writer.putRaw(0x03, os);
    // On write the profile and the explicit colours, patterns and width exclude each other,
    // although Parse accepts both together.
    if (ProfileID != 0)
     writer.putDouble(0x1d, ProfileID);
    else
    {
      VsdxReader.writeColor(writer, 0x1e, bColor);
      VsdxReader.writeColor(writer, 0x1f, pColor);
      VsdxReader.writeColor(writer, 0x20, BkColor);
      if (PenPattern != -1)
       writer.putInt32(0x21, PenPattern);
      if (BrushPattern != -1)
       writer.putInt32(0x22, BrushPattern);
      if (lWidth != -1)
       writer.putDouble(0x23, lWidth);
    }
    // The corner pair is written only when a style is set and the radius exceeds FloatTolerance;
    // for example style 1 with radius 0 writes neither tag, so on reload CornerStyle stays 0.
    if (CornerStyle != 0 && CornerRadius > FloatTolerance)
    {
      writer.putInt32(0x73, CornerStyle);
      writer.putDouble(0x74, CornerRadius);
    }
    // A zero line cap is not written, and a reader that never sees tag 0x8d keeps the field at its
    // default of 0.
    if (LineCap != 0)
     writer.putInt32(0x8d, LineCap);
  }

  @Override
  protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP)
  {
    int verticesCount = getVerticesCount();
    // With zero or one vertex the origin and vertices are left untouched.
    if (verticesCount <= 1)
     return;

    double maxPtX = -Integer.MAX_VALUE;
    double maxPtY = -Integer.MAX_VALUE;
    double minPtX = Integer.MAX_VALUE;
    double minPtY = Integer.MAX_VALUE;

    for (int i = 0; i < verticesCount; i++)
    {
      double vX = getVertexX(i);
      double vY = getVertexY(i);
      if (maxPtX < vX)
       maxPtX = vX;
      if (maxPtY < vY)
       maxPtY = vY;
      if (minPtX > vX)
       minPtX = vX;
      if (minPtY > vY)
       minPtY = vY;
    }

    // Example: vertices (2,4) and (10,8) give OrgX 6 and OrgY 6, and the loop below rewrites them
    // as (-4,-2) and (4,2).
    OrgX = minPtX + (maxPtX - minPtX) / 2;
    OrgY = minPtY + (maxPtY - minPtY) / 2;

    for (int i = 0; i < verticesCount; i++)
    {
      double vX = getVertexX(i);
      double vY = getVertexY(i);
      setVertex(i, vX - OrgX, vY - OrgY);
    }
  }
}
