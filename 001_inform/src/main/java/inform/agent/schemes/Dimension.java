/*
 * A graphic block that paints with a dimension flag raised on the engine and accepts no glue
 * points; Parse reads only the parent's data nested under tag 3.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.awt.Graphics2D;
import java.io.IOException;

public class Dimension extends GraphicBlock
{
  protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
  {
    TaggedReader StreamReader = null;
    while (reader.getNextTag() != 0)
      switch (reader.getCurrentTag())
      {
        case 3://Stream
          StreamReader = reader.getStreamReader();
          if (StreamReader != null) {
              super.Parse(Parser, StreamReader);
          }
          break;
      }
  }

  @Override
  protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
  {
    try
    {
      // The flag is raised only while the parent paints; finally lowers it even when painting
      // throws, so later shapes are not drawn in dimension mode.
      Engine.tmpDimPaint = true;
      super.ActualPaint(g2d, Engine);
    } finally {
      Engine.tmpDimPaint = false;
    }
  }

  public int shapeType()
  {
    return 231;
  }

  @Override
  public boolean addGluePoint(double x, double y)
  {
    // Returning false rejects every glue point whatever the coordinates.
    return false;
  }
}
