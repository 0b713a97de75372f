/*
 * Constants for a tagged binary document format: each block is a sequence of numbered tags, and a
 * tag value means something only within the block that holds it. The same small numbers are reused
 * at every nesting level, so the reader being scanned decides the meaning. The constants cover the
 * top-level blocks, the items inside the data block, and the fields of each item, style, list and
 * table cell. The file also holds limits on picture size and codes for script style and paragraph
 * alignment.
 */
package inform.agent.web;

public class DocumentGeneratorConsts {
    /**
     * Upper bounds on picture height and width, given in the same units as the picture height and
     * width tags.
     */
    public static final int MAX_PICTURE_HEIGHT = 2048;
    public static final int MAX_PICTURE_WIDTH = 2048;

    // script style sets
    public static final int SSS_NORMAL = 0;
    /**
     * Script style codes are 0 to 2; normal is 0, so a zero value means plain text.
     */
    public static final int SSS_SUB_SCRIPT = 1;
    public static final int SSS_SUPER_SCRIPT = 2;

    /**
     * Paragraph alignment codes, 0 to 3, with left as the zero value.
     */
    public static final int RVA_LEFT = 0;
    public static final int RVA_RIGHT = 1;
    public static final int RVA_CENTER = 2;
    public static final int RVA_JUSTIFY = 3;

    //Tags
    public static final int TAG_DOC_DATA = 1;
    public static final int TAG_DOC_STYLE = 2;

    /**
     * Item tags read inside the TAG_DOC_DATA sub-stream; value 1 here is a text item even though 1
     * is also TAG_DOC_DATA one level up.
     */
    public static final int TAG_DOC_TEXT_ITEM = 1;
    public static final int TAG_DOC_PARAGRAPH = 2;
    public static final int TAG_DOC_PICTURE_ITEM = 3;
    public static final int TAG_DOC_HYPERTEXT_ITEM = 4;
    public static final int TAG_DOC_TABLE_ITEM = 5;
    public static final int TAG_DOC_TAB_ITEM = 6;
    public static final int TAG_DOC_MARKER_ITEM = 7;
    public static final int TAG_DOC_PAGE_BREAK = 8;
    public static final int TAG_DOC_HYPERSCHEME_ITEM = 9;
    public static final int TAG_DOC_ITEM_CHECKPOINT = 10;

    /**
     * Field tags inside a text item's sub-stream; the style and paragraph fields hold numbers that
     * refer to entries in the style block.
     */
    public static final int TAG_DOC_TEXT = 1;
    public static final int TAG_DOC_TEXT_STYLE_N = 2;
    public static final int TAG_DOC_TEXT_PARAGRAPH_N = 3;
    public static final int TAG_DOC_TEXT_IS_LAST = 4;
    public static final int TAG_DOC_TEXT_IS_BR = 5;

    /**
     * Field tags inside a checkpoint item.
     */
    public static final int TAG_DOC_CHECKPOINT_ID = 1;
    public static final int TAG_DOC_CHECKPOINT_LABEL = 2;

    // tags for hypertext
    public static final int TAG_DOC_HYPERTEXT_NODE_ID = 151;
    public static final int TAG_DOC_HYPERTEXT_JUMP_ID = 2;
    public static final int TAG_DOC_HYPERTEXT_ON_CLICK = 3;
    public static final int TAG_DOC_HYPERTEXT_CAPTION = 4;
    public static final int TAG_DOC_HYPERTEXT_COMMAND = 5;
    public static final int TAG_DOC_HYPERTEXT_PARAGRAPH_N = 6;
    public static final int TAG_DOC_HYPERTEXT_IS_LAST = 7;
    public static final int TAG_DOC_HYPERTEXT_STYLE_N = 8;
    public static final int TAG_DOC_HYPERTEXT_ANCHOR = 9;

    // tags for picture
    public static final int TAG_DOC_PICTURE_NODE_ID = 151;
    public static final int TAG_DOC_PICTURE_HEIGHT = 2;
    public static final int TAG_DOC_PICTURE_WIDTH = 3;
    public static final int TAG_DOC_PICTURE_SAVE_PROP = 4;
    public static final int TAG_DOC_PICTURE_DATA = 5;
    public static final int TAG_DOC_PICTURE_PARAGRAPH_N = 6;
    public static final int TAG_DOC_PICTURE_IS_LAST = 7;

    // tags for document
    public static final int TAG_DOC_TEXT_STYLES = 1;
    public static final int TAG_DOC_PARAGRAPH_STYLES = 2;
    public static final int TAG_DOC_LIST_STYLES = 3;
    public static final int TAG_DOC_STYLE_LIBRARY = 4;

    // tags for text style
    public static final int TAG_DOC_TEXT_STYLE_FONT = 1;
    public static final int TAG_DOC_TEXT_STYLE_BACKCOLOR = 2;
    public static final int TAG_DOC_TEXT_STYLE_NAME = 3;
    public static final int TAG_DOC_TEXT_STYLE_ID = 4;
    public static final int TAG_DOC_TEXT_STYLE_SUPER = 5;
    public static final int TAG_DOC_TEXT_STYLE_LIB_ID = 6;
    public static final int TAG_DOC_TEXT_STYLE_HYPER = 7;


    // tags for paragraph style
    public static final int TAG_DOC_PARAGRAPH_ALIGN = 1;
    public static final int TAG_DOC_PARAGRAPH_LEFT_MARGIN = 2;
    public static final int TAG_DOC_PARAGRAPH_RIGHT_MARGIN = 3;
    public static final int TAG_DOC_PARAGRAPH_TOP_MARGIN = 4;
    public static final int TAG_DOC_PARAGRAPH_BOTTOM_MARGIN = 5;
    public static final int TAG_DOC_PARAGRAPH_FIRST_MARGIN = 6;
    public static final int TAG_DOC_PARAGRAPH_LINE_SPACING = 7;
    public static final int TAG_DOC_PARAGRAPH_SPACING_TYPE = 8;
    public static final int TAG_DOC_PARAGRAPH_STYLE_ID = 9;
    public static final int TAG_DOC_PARAGRAPH_STYLE_LIB_ID = 10;

    // tags for list styles
    public static final int TAG_DOC_LIST_STYLE_ID = 1;
    public static final int TAG_DOC_LIST_STYLE_NAME = 2;
    public static final int TAG_DOC_LIST_STYLE_LEVEL = 3;
    public static final int TAG_DOC_LIST_STYLE_STD = 4;

    /**
     * Field tags of a marker item.
     */
    public static final int TAG_DOC_MARKER_STYLE_N = 1;
    public static final int TAG_DOC_MARKER_LEVEL = 2;
    public static final int TAG_DOC_MARKER_START = 3;
    public static final int TAG_DOC_MARKER_RESTART = 4;
    public static final int TAG_DOC_MARKER_PARAG_N = 5;

    /**
     * Field tags of one list level.
     */
    public static final int TAG_DOC_LIST_LEVEL_TYPE = 1;
    public static final int TAG_DOC_LIST_LEVEL_FORMAT = 2;
    public static final int TAG_DOC_LIST_LEVEL_FONT = 3;
    public static final int TAG_DOC_LIST_LEVEL_STARTFROM = 4;
    public static final int TAG_DOC_LIST_LEVEL_MARKINDENT = 5;
    public static final int TAG_DOC_LIST_LEVEL_LEFTINDENT = 6;

    // tags for table
    public static final int TAG_DOC_TABLE_ROWS = 1;
    public static final int TAG_DOC_TABLE_COLS = 2;
    public static final int TAG_DOC_TABLE_BORDERS = 3;
    public static final int TAG_DOC_TABLE_CELLS = 4;
    public static final int TAG_DOC_TABLE_IS_LAST = 5;
    public static final int TAG_DOC_TABLE_PARAGRAPH_N = 6;
    public static final int TAG_DOC_TABLE_BGCOLOR = 11;
    public static final int TAG_DOC_TABLE_BRCOLOR = 12;

    /**
     * Field tags of one table cell, read inside TAG_DOC_TABLE_CELLS.
     */
    public static final int TAG_DOC_TABLE_CELL_BEGIN = 1;
    public static final int TAG_DOC_TABLE_CELL_END = 2;
    public static final int TAG_DOC_TABLE_CELL_ROW_N = 3;
    public static final int TAG_DOC_TABLE_CELL_COL_N = 4;
    public static final int TAG_DOC_TABLE_CELL_WIDTH = 5;
    public static final int TAG_DOC_TABLE_CELL_HEIGHT = 6;
    public static final int TAG_DOC_TABLE_CELL_ROWSPAN = 7;
    public static final int TAG_DOC_TABLE_CELL_COLSPAN = 8;
    public static final int TAG_DOC_TABLE_CELL_BORDERS = 9;
    public static final int TAG_DOC_TABLE_CELL_DATA = 10;
    public static final int TAG_DOC_TABLE_CELL_BG_CLR = 11;
    public static final int TAG_DOC_TABLE_CELL_BR_CLR = 12;
}
