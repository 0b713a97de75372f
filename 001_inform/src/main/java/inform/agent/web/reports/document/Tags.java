/*
 * Tag numbers for the tagged binary stream written by the document elements. Values repeat across
 * groups (0x28 begins the section, paragraph, table, row, cell, text and image groups), so a tag's
 * meaning depends on which reader receives it. For example, Document.readTag treats 0x28 as a
 * section blob, while the section's own tags come from a separate nested reader built from that
 * blob.
 */
package inform.agent.web.reports.document;

public class Tags {
    /**
     * Low values 0x01 to 0x0A carry no element prefix, unlike the per-element groups that start at
     * 0x28.
     */
    public static final int TAG_ELEMENT = 0x01;
    public static final int TAG_BORDERS = 0x02;
    public static final int TAG_HORZ_ALIGN = 0x03;
    public static final int TAG_VERT_ALIGN = 0x04;
    public static final int TAG_WIDTH = 0x05;
    public static final int TAG_POSITIONS = 0x06;
    public static final int TAG_FONTCACHE = 0x07;
    public static final int TAG_FONT = 0x08;
    public static final int TAG_COLOR = 0x09;
    public static final int TAG_PARENT_FONT = 0x0A;
    /**
     * Document.store writes this with no payload after the font cache, the element data and the
     * positions, just before the section blobs.
     */
    public static final int TAG_BEGIN = 0x27;
    public static final int TAG_GENERATED_FILE = 0x8C;
    public static final int TAG_GENERATED_IMG = 0x8d;
    public static final int TAG_GENERATED_PROFILER = 0x8e;
    /**
     * Same value as TAG_SECTION_MARGINS; the two are told apart only by the reader level.
     */
    public static final int TAG_REPORT_SECTION = 0x28;
    public static final int TAG_SECTION_MARGINS = 0x28;
    public static final int TAG_SECTION_PAGE_NUMBERS = 0x29;
    public static final int TAG_SECTION_PAGE_CAPTION = 0x2A;
    public static final int TAG_SECTION_PAGE_WIDTH = 0x2B;
    public static final int TAG_SECTION_PAGE_HEIGHT = 0x2C;
    public static final int TAG_SECTION_PAGE_ORIENTATION = 0x2D;
    public static final int TAG_SECTION_BLACK_N_WHITE = 0x2E;
    public static final int TAG_SECTION_FP_PROTECTION = 0x2F;
    public static final int TAG_SECTION_AP_PROTECTION = 0x30;
    public static final int TAG_SECTION_GRID_NOT_SHOW = 0x31;
    public static final int TAG_SECTION_HEADER_MARGIN = 0x32;
    public static final int TAG_SECTION_FOOTER_MARGIN = 0x33;
    /**
     * Its int payload, 0 to 6, tells Document.readTag whether the next section blobs are body, or
     * a first-page, next-page or all-page header or footer.
     */
    public static final int TAG_SECTION_KIND = 0x34;
    public static final int TAG_SECTION_USE_XLS_SCALE = 0x35;
    public static final int TAG_SECTION_XLS_SCALE = 0x36;
    public static final int TAG_SECTION_MAX_PAGES_PER_WIDTH = 0x37;
    public static final int TAG_SECTION_MAX_PAGES_PER_HEIGHT = 0x38;
    public static final int TAG_SECTION_DIMENSION = 0x39;
    public static final int TAG_SECTION_ZOOM = 0x3A;
    public static final int TAG_SECTION_BGIMAGE = 0x3B;
    public static final int TAG_SECTION_PAGE_BREAK_PREVIEW = 0x3C;
    public static final int TAG_SECTION_PASSWORD = 0x3D;
    public static final int TAG_SECTION_WIDTHS = 0x3E;
    public static final int TAG_SECTION_WIDTHS_WIDTH = 0x1;

    /**
     * Paragraph, table, row, cell and text tags each start again at 0x28.
     */
    public static final int TAG_PAR_MARGINS = 0x28;
    public static final int TAG_PAR_LINE_ALIGN = 0x29;
    public static final int TAG_PAR_WORD_WRAP = 0x2A;
    public static final int TAG_PAR_HEIGHT = 0x2B;
    public static final int TAG_TABLE_ROW = 0x28;
    public static final int TAG_TABLE_FIXED_COL_COUNT = 0x29;
    public static final int TAG_TABLE_COLS = 0x2A;
    public static final int TAG_TABLE_BOTTOM_MARGIN = 0x2B;
    public static final int TAG_TABLE_PLACE_COMPLETELY = 0x2C;
    public static final int TAG_TABLE_TRANSPORT_HEADER = 0x2D;
    public static final int TAG_ROW_CELL = 0x28;
    public static final int TAG_ROW_HEIGHT = 0x29;
    public static final int TAG_ROW_USE_AS_HEADER = 0x2A;
    public static final int TAG_ROW_HIDDEN_KIND = 0x2B;
    public static final int TAG_ROW_APPLY_AUTOFILTER = 0x2C;
    public static final int TAG_ROW_UNBREAKABLE = 0x2D;
    public static final int TAG_ROW_LEVEL = 0x2E;
    public static final int TAG_ROW_UNBREAKABLE_ROW_COUNT = 0x2F;
    public static final int TAG_CELL_MARGINS = 0x28;
    public static final int TAG_COL_SPAN = 0x29;
    public static final int TAG_ROW_SPAN = 0x2A;
    public static final int TAG_CELL_SUPPESSION = 0x2B;
    public static final int TAG_CELL_WORDWRAP = 0x2C;
    public static final int TAG_CELL_TEXTORIENTATION = 0x2D;
    public static final int TAG_CELL_COL_INDEX = 0x2e;
    public static final int TAG_CELL_FORMULA = 0x2f;
    public static final int TAG_CELL_DATA_TYPE = 0x30;
    public static final int TAG_CELL_FORMAT_SEPARATE_THAUSAND = 0x31;
    public static final int TAG_CELL_FORMAT_SCALE = 0x32;
    public static final int TAG_CELL_FORMAT_KEEP_TAIL_ZERO = 0x33;
    public static final int TAG_CELL_FORMAT_ID = 0x34;
    public static final int TAG_CELL_LEFT = 0x35;
    public static final int TAG_CELL_URL_LINK = 0x36;
    public static final int TAG_TEXT_VALUE = 0x28;
    public static final int TAG_TEXT_DOCUMENT_WRITER_FIELD_KIND = 0x29;
    public static final int TAG_TEXT_URL_LINK = 0x2a;

    /**
     * Image width and height reuse 0x02 and 0x03, the same values as TAG_BORDERS and
     * TAG_HORZ_ALIGN.
     */
    public static final int TAG_WEB_IMAGE_WIDTH = 0x02;
    public static final int TAG_WEB_IMAGE_HEIGHT = 0x03;
    public static final int TAG_WEB_IMAGE_NODEID = 0x28;
    public static final int TAG_WEB_IMAGE_INDEX = 0x29;
    public static final int TAG_WEB_IMAGE_SIZE = 0x2a;
    public static final int TAG_WEB_IMAGE_CONTENT = 0x2b;
    public static final int TAG_WEB_IMAGE_PROPORTIONAL = 0x2f;
    public static final int TAG_WEB_IMAGE_TYPE = 0x30;
    public static final int TAG_WEB_IMAGE_URL_LINK = 0x31;

    /**
     * FontCache.store writes these per font in the order id, name, color, size, style, which is
     * not numeric order.
     */
    public static final int TAG_FONTCACHE_ID = 0x01;
    public static final int TAG_FONTCACHE_NAME = 0x02;
    public static final int TAG_FONTCACHE_SIZE = 0x03;
    public static final int TAG_FONTCACHE_STYLE = 0x04;
    public static final int TAG_FONTCACHE_COLOR = 0x05;

    /**
     * Margin and background-image tags restart at 0x01 within their own groups.
     */
    public static final int TAG_WEB_MARGINS_LEFT = 0x01;
    public static final int TAG_WEB_MARGINS_RIGHT = 0x02;
    public static final int TAG_WEB_MARGINS_TOP = 0x03;
    public static final int TAG_WEB_MARGINS_BOTTOM = 0x04;

    public static final int TAG_BGIMAGE_LEFT = 0x01;
    public static final int TAG_BGIMAGE_TOP = 0x02;
    public static final int TAG_BGIMAGE_WIDTH = 0x03;
    public static final int TAG_BGIMAGE_HEIGHT = 0x04;
    public static final int TAG_BGIMAGE_NODE_ID = 0x05;
    public static final int TAG_BGIMAGE_ONLY_FIRST_PAGE = 0x06;
}
