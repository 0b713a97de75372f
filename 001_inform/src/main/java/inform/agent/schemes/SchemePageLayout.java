/*
 * Holds a scheme's page layout and moves it to and from a tagged stream. load reads tags until it
 * meets tag 0 and sets only the fields whose tags appear; it skips unknown tags. store writes the
 * active flag, orientation, format, size and four margins every time. It writes the page counts
 * only when they exceed 1 and the fit flag only when it is set. The parser calls load on the
 * scheme's existing layout object, so values absent from the stream keep their defaults or earlier
 * values.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class SchemePageLayout {

  public void load(TaggedReader reader) throws IOException {
    // Fields whose tag is missing keep their current value; loading into a used object merges
    // instead of resetting.
    while(reader.getNextTag() != 0){
      switch(reader.getCurrentTag()){
        case TAG_PAGE_LAYOUT_ACTIVE: active = reader.getBoolean(); break;
        case TAG_PAGE_LAYOUT_PORTRAIT: portrait = reader.getBoolean(); break;
        case TAG_PAGE_LAYOUT_FORMAT: format = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_WIDTH: width = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_HEIGHT: height = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_LEFT_FIELD: leftField = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_RIGHT_FIELD: rightField = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_TOP_FIELD: topField = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_BOTTOM_FIELD: bottomField = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_PAGE_COUNT_H: hPageCount = reader.getInt(); break;
        case TAG_PAGE_LAYOUT_PAGE_COUNT_V: vPageCount = reader.getInt(); break;
        // This tag carries no payload, so its presence sets the flag; load never clears the flag,
        // because absence only leaves it as it is.
        case TAG_PAGE_LAYOUT_FIT_ON_PAGES: fitOnPages = true; break;
      }
    }
  }

  public void store(TaggedWriter writer) throws IOException {
    // Tags 1 to 9 are always written, defaults included.
    writer.putBool(TAG_PAGE_LAYOUT_ACTIVE, active);
    writer.putBool(TAG_PAGE_LAYOUT_PORTRAIT, portrait);
    writer.putInt32(TAG_PAGE_LAYOUT_FORMAT, format);
    writer.putInt32(TAG_PAGE_LAYOUT_WIDTH, width);
    writer.putInt32(TAG_PAGE_LAYOUT_HEIGHT, height);
    writer.putInt32(TAG_PAGE_LAYOUT_LEFT_FIELD, leftField);
    writer.putInt32(TAG_PAGE_LAYOUT_RIGHT_FIELD, rightField);
    writer.putInt32(TAG_PAGE_LAYOUT_TOP_FIELD, topField);
    writer.putInt32(TAG_PAGE_LAYOUT_BOTTOM_FIELD, bottomField);
    // A count of 1 is omitted and reads back as the default 1; a stored count of 3 writes tag 10
    // with the value 3, and counts of 0 or below are also omitted.
    if (hPageCount > 1) {
      writer.putInt32(TAG_PAGE_LAYOUT_PAGE_COUNT_H, hPageCount);
    }
    if (vPageCount > 1) {
      writer.putInt32(TAG_PAGE_LAYOUT_PAGE_COUNT_V, vPageCount);
    }
    if (fitOnPages) {
      // Written as an empty tag so that load can detect it by presence alone.
      writer.putEmpty(TAG_PAGE_LAYOUT_FIT_ON_PAGES);
    }
  }

  public boolean getActive() {
    return active;
  }

  public boolean getPortrait() {
    return portrait;
  }

  public int getFormat() {
    return format;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLeftField() {
    return leftField;
  }

  public int getRightField() {
    return rightField;
  }

  public int getTopField() {
    return topField;
  }

  public int getBottomField() {
    return bottomField;
  }

  public boolean getFitOnPages() { return fitOnPages; }

  public int getHPageCount() { return hPageCount; }

  public int getVPageCount() { return vPageCount; }

  private boolean active;
  /**
   * Defaults that hold until load sees the matching tag: portrait, format 5, 10 on each margin,
   * one page each way, fit off.
   */
  private boolean portrait = true;
  private int format = 5;
  private int width;
  private int height;
  private int leftField = 10, rightField = 10, topField = 10, bottomField = 10;
  private int hPageCount = 1;
  private int vPageCount = 1;

  private boolean fitOnPages;

  /**
   * load and store share these tag numbers, so changing one breaks reading of layouts already
   * stored.
   */
  private static final int TAG_PAGE_LAYOUT_ACTIVE = 1;
  private static final int TAG_PAGE_LAYOUT_PORTRAIT = 2;
  private static final int TAG_PAGE_LAYOUT_FORMAT = 3;
  private static final int TAG_PAGE_LAYOUT_WIDTH = 4;
  private static final int TAG_PAGE_LAYOUT_HEIGHT = 5;
  private static final int TAG_PAGE_LAYOUT_LEFT_FIELD = 6;
  private static final int TAG_PAGE_LAYOUT_RIGHT_FIELD = 7;
  private static final int TAG_PAGE_LAYOUT_TOP_FIELD = 8;
  private static final int TAG_PAGE_LAYOUT_BOTTOM_FIELD = 9;
  private static final int TAG_PAGE_LAYOUT_PAGE_COUNT_H = 10;
  private static final int TAG_PAGE_LAYOUT_PAGE_COUNT_V = 11;
  private static final int TAG_PAGE_LAYOUT_FIT_ON_PAGES = 12;

}
