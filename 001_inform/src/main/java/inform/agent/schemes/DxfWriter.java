/*
 * Converts a parsed Scheme into a DXF text file (AutoCAD 2000, AC1015) and writes it to a stream
 * in Cp1251. saveToStream parses and sorts the scheme, then fills a set of StringBuilder buffers
 * one piece at a time by pointing the shared sb field at the current buffer. It then writes the
 * buffers in file order, which differs from the order in which they were filled. Content buffers
 * (line types, multiline styles, entities, layers) are filled first because they advance the
 * shared handle counter and the drawing extents that the header needs. Shapes pass through a
 * SchemeEngine whose transform and angle are saved and restored around each object, and blocks are
 * defined once and reused through a hash keyed by id.
 */
package inform.agent.schemes;

import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * Buffers, the handle counter, the extents and the block hash are never reset, so a second
 * saveToStream call on the same instance appends to what the first one wrote.
 */
public class DxfWriter {

    /**
     * Name of the plain LTYPE that writeLTypes writes first; it is also the line type of layer 0
     * and of most multiline style elements.
     */
    private static final String CONTINUOUS_LINE = "Continuous";

    /**
     * These five names are what lineTypeByPattern returns for pen patterns 0 to 4, and writeLTypes
     * defines each one as an LTYPE record so entities can reference it.
     */
    private static final String SOLID_LINE = "_SOLID";

    private static final String DASH_LINE = "_DASH";

    private static final String DOT_LINE = "_DOT";

    private static final String DASHDOT_LINE = "_DASHDOT";

    private static final String DASHDOTDOT_LINE = "_DASHDOTDOT";

    private static final String ACADISO06W100_LINE = "ACADISO06W100";

    /**
     * LEP_LINE, V_PR_LINE, N_PR_LINE and P_PR_LINE are complex line types with one embedded text
     * character; lineTypeByPrim picks them when a primitive's Caption matches the corresponding
     * *_PRIM_NAME, ignoring case.
     */
    private static final String LEP_LINE = "ЛЭП";

    private static final String V_PR_LINE = "Водопровод";

    private static final String N_PR_LINE = "Нефтепр";

    private static final String P_PR_LINE = "Продуктопр.";

    /**
     * Complex line type that the third element of the OVR_1MM multiline style is drawn with.
     */
    private static final String OVR_LINE = "Овраги";

    /**
     * Dashed line type used by the thirteen inner elements of the GD_1MM multiline style.
     */
    private static final String SHT_LINE = "ШТРИХОВАЯ";

    /**
     * Multiline style names. They live in the OBJECTS dictionary, not in the LTYPE table, so
     * lineTypeByPrim returns them only for entities and never for layers.
     */
    private static final String AD_1MM_MLINE = "AD_1MM";

    private static final String OVR_1MM_MLINE = "OVR_1MM";

    private static final String GD_1MM_MLINE = "GD_1MM";

    /**
     * Primitive captions, compared ignoring case in lineTypeByPrim.
     */
    private static final String LEP_PRIM_NAME = "lep";

    private static final String V_PR_PRIM_NAME = "v_pr";

    private static final String N_PR_PRIM_NAME = "n_pr";

    private static final String P_PR_PRIM_NAME = "p_pr";

    private static final String AD_PRIM_NAME = "ad";

    private static final String OVR_PRIM_NAME = "ovr";

    private static final String GD_PRIM_NAME = "gd";

    /**
     * Handle of the LAYER table; it is written as the table's own handle and as the owner (330) of
     * every layer record.
     */
    private static final String LEX_VALUE_1A = " 1A";

    /**
     * Handle of the Normal plot-style placeholder written in writeObjectsR2000; every layer points
     * to it with group 390.
     */
    private static final String LEX_VALUE_19 = " 19";

    /**
     * Text style name written on MTEXT; it matches the STANDARD record created in
     * writeTablesStyle.
     */
    private static final String LEX_VALUE_STANDARD = "STANDARD";

    /**
     * Divisor from font height to exported cap height: a font height of 10 gives 10 / 1.3885 ≈
     * 7.202.
     */
    private static final double FONT_TXT_HEIGHT_COEF = 1.3885;

    private static final double FONT_TXT_MARGIN_TOP_COEF = 0.148930;

    /**
     * Multiplier from font height to the left text margin: 10 gives 2.8219, which is then scaled
     * by the paragraph's WidthScale.
     */
    private static final double FONT_TXT_MARGIN_LEFT_COEF = 0.282190;

    /**
     * Mutable point that serves both as a value and as an out-parameter (getDirVector,
     * getMiterVector, calcEllipse and calcInsertParams fill a caller's instance); assign copies
     * the coordinates instead of sharing the object.
     */
    public class RealPoint {
        private double x = 0.0;
        private double y = 0.0;

        public RealPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public void assign(RealPoint source) {
            this.x = source.x;
            this.y = source.y;
        }
    }

    // ****************** MLine ***********************
    class MLineStyle {
        private final String handle; // hex
        private final String name;
        private final String desc;
        private final int elementsCount;
        private final int color;
        private final double scaleFactor;
        /**
         * elementsCount is the loop bound both for the style record and for each MLINE vertex's
         * parameters, so elements must hold at least that many offsets.
         */
        private final double[] elements;

        /**
         * The handle is taken from the shared counter at construction, so handles follow creation
         * order; writeMLineStyles writes both the dictionary entries and the records with these
         * stored values.
         */
        public MLineStyle(String name, String desc, int elementsCount, int color, double scaleFactor, double[] elements) {
            this.handle = Integer.toHexString(nextHandle());
            this.name = name;
            this.desc = desc;
            this.elementsCount = elementsCount;
            this.color = color;
            this.scaleFactor = scaleFactor;
            this.elements = elements;
        }
    }

    /**
     * Filled by writeMLineStyles in the order AD, OVR, GD. getMLineStyle indexes by that order,
     * and the field stays null until then, so writeMLineStyles must run before writeShapes.
     */
    MLineStyle[] mLineStyles = null;

    // (1/100 mm)
    private static final int[] DXF_LINE_WEIGHTS = new int[]{
            0, 5, 9, 13, 15, 18, 20, 25, 30, 35, 40, 50, 53, 60, 70, 80, 90, 100, 106, 120, 140, 158, 200, 211};

    /**
     * One defined block. The key is the block or source id, name is the DXF block name, and sb
     * collects its BLOCK..ENDBLK text until writeEndBlock copies it to sbPhxBlocks.
     * centerX/centerY keep the insert center so that later inserts of the same block reuse it
     * without reading the primitive again.
     */
    private static class BlockEntry implements DoubleHash.Entry {
        private final double id;
        private final String name;

        private double centerX = 0.0;
        private double centerY = 0.0;

        private final StringBuilder sb = new StringBuilder();

        public BlockEntry(double id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public double key() {
            return id;
        }
    }

    /**
     * Blocks already defined in this export, keyed by id; a lookup here keeps each body from being
     * written twice. Its size also feeds $HANDSEED.
     */
    private final DoubleHash<BlockEntry> blocksHash = new DoubleHash<>();

    /**
     * The scheme being exported; it is parsed and sorted at the start of saveToStream.
     */
    private final Scheme s;

    /**
     * Carries the current transform GTM, the accumulated angle tmpAngle and the current layer
     * tmpLayer; the write methods save and restore GTM and tmpAngle around each nested object.
     */
    private final SchemeEngine engine;

    /**
     * Current output buffer. Every writeLex appends here, so each section writer first points it
     * at its own buffer, and writeName picks table-record or entity markers by checking which
     * buffer it is.
     */
    private StringBuilder sb = null;
    /**
     * The buffers are declared in the order saveToStream emits them. Each buffer after the first
     * opens by closing what the previous one left open (ENDSEC or ENDTAB), so their text forms a
     * valid file only when concatenated in that order.
     */
    private final StringBuilder sbHeader = new StringBuilder();
    private final StringBuilder sbProps = new StringBuilder();
    private final StringBuilder sbTablesLType = new StringBuilder();
    private final StringBuilder sbLTypes = new StringBuilder();
    private final StringBuilder sbTablesLayer = new StringBuilder();
    private final StringBuilder sbLayers = new StringBuilder();
    private final StringBuilder sbTablesStyle = new StringBuilder();
    private final StringBuilder sbTablesView = new StringBuilder();
    private final StringBuilder sbTablesDimStyle2000 = new StringBuilder();
    private final StringBuilder sbTablesBlockRecord = new StringBuilder();
    private final StringBuilder sbBlkRecs = new StringBuilder();
    private final StringBuilder sbBlocks = new StringBuilder();
    private final StringBuilder sbPhxBlocks = new StringBuilder();
    private final StringBuilder sbShapes = new StringBuilder();
    private final StringBuilder sbObjectsR2000 = new StringBuilder();
    private final StringBuilder sbMLineStyles = new StringBuilder();
    private final StringBuilder sbEndOfDxf = new StringBuilder();

    /**
     * Written as $MEASUREMENT, where 1 selects metric units in DXF.
     */
    int millimetres = 1;

    /**
     * Starts above every handle hard-coded in the fixed table, block and object writers (the
     * highest is 1B), so generated handles never collide with them.
     */
    int handle = 0x20; // unique handle for elements (entities, table records, etc).
    /**
     * Layer name written as group 8 by writeName and by the MLINE writer; writeShapes updates it
     * whenever the shape's layer changes.
     */
    String currentLayer = "";

    /**
     * Number of LAYER records written, layer 0 included; writeProps reads it to compute $HANDSEED.
     */
    int layersCount = 0;
    /**
     * True only while writeInsert writes a block body. writePolyline then ignores primitive ids
     * and maps pen pattern -1 to 0.
     */
    boolean insertMode = false;

    /**
     * Drawing extents, grown by writePoint only while sb is sbShapes. They start inverted at ±1e20
     * so the first point sets both ends, and they keep those values if no entity point is written.
     */
    double limMinX = 1e20;
    double limMinY = 1e20;

    double limMaxX = -1e20;
    double limMaxY = -1e20;


    /**
     * The engine is created for the scheme and its InitTmpProps is called before anything is
     * written.
     */
    public DxfWriter(Scheme scheme) {
        this.s = scheme;
        engine = new SchemeEngine(s);
        engine.InitTmpProps();
    }

    /**
     * The steps must keep this order. Multiline styles come before shapes because writePolyline
     * reads mLineStyles. Shapes and layers come before writeProps, which needs the final extents
     * and the final handle count. The fixed-table writers that follow only close and open
     * sections.
     */
    public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {

        // The scheme is parsed with the connection manager and sorted before any buffer is filled,
        // because writeLayers and writeShapes iterate s.SortLayers and s.SortShapes.
        s.parse(dbMgr);

        s.sortObjects();

        writeLTypes();
        writeMLineStyles();

        writeShapes();
        writeLayers();

        writeHeader();
        writeProps();
        writeTablesLType();
        writeTablesLayer();
        writeTablesStyle();
        writeTablesView();
        writeTablesDimStyle2000();
        writeTablesBlockRecord();
        writeBlocks();
        writeEndOfDxf();
        writeObjectsR2000();

        // Cp1251 is the Windows Cyrillic code page, so the Cyrillic line-type names and captions
        // take one byte each. Closing the PrintWriter in finally also closes the given stream.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "Cp1251"), true);
        try {
            // The emission order is the file order: HEADER; TABLES with LTYPE, LAYER, STYLE, VIEW,
            // UCS, APPID, DIMSTYLE and BLOCK_RECORD; BLOCKS; ENTITIES; OBJECTS; EOF.
            pw.append(sbHeader);
            pw.append(sbProps);
            pw.append(sbTablesLType);
            pw.append(sbLTypes);
            pw.append(sbTablesLayer);
            pw.append(sbLayers);
            pw.append(sbTablesStyle);
            pw.append(sbTablesView);
            pw.append(sbTablesDimStyle2000);
            pw.append(sbTablesBlockRecord);
            pw.append(sbBlkRecs);
            pw.append(sbBlocks);
            pw.append(sbPhxBlocks);
            pw.append(sbShapes);
            pw.append(sbObjectsR2000);
            pw.append(sbMLineStyles);
            pw.append(sbEndOfDxf);
        } finally {
            pw.close();
        }
    }


    //***********************
    private void writeLex(String code, String value) {
        // Every DXF pair is a group-code line followed by a value line, each ending in CRLF; codes
        // are passed already padded to three characters, such as "  5".
        sb.append(code).append("\r\n");
        sb.append(value).append("\r\n");
    }

    private void writeLex(String code, int value) {
        sb.append(code).append("\r\n");
        sb.append(value).append("\r\n");
    }

    private void writeLex(String code, double value) {
        sb.append(code).append("\r\n");
        // Doubles use Java's default formatting, so 0.5 is written as 0.5 and 1e-7 as 1.0E-7.
        sb.append(value).append("\r\n");
    }

    private void writeHandle() {
        // Handles are written in lowercase hex (counter 0x2A becomes "2a"), and the counter then
        // advances so the next record gets a new value.
        writeLex("  5", Integer.toHexString(handle));
        handle += 1;
    }

    private int nextHandle() {
        // Uses the same counter as writeHandle but returns the value; MLineStyle takes its handle
        // this way because the handle is referenced in the dictionary before its record is
        // written.
        int h = handle;
        handle += 1;
        return h;
    }

    private void writeName(String name, String sub) {
        writeLex("  0", name);
        writeHandle();
        // Records written into sbLTypes or sbBlkRecs get the symbol-table-record marker and no
        // layer; anything else is treated as an entity on currentLayer. The check compares buffer
        // identity, so sb must already point at the right buffer.
        if (sb != sbLTypes && sb != sbBlkRecs) {
            writeLex("100", "AcDbEntity");
            writeLex("  8", currentLayer);
        } else {
            writeLex("100", "AcDbSymbolTableRecord");
        }
        // An empty subclass skips the second marker, as for SEQEND.
        if (!sub.isEmpty())
            writeLex("100", sub);
    }

    //***********************
    private void writeHeader() {
        // Opens HEADER; its variables follow in sbProps, and the section is closed at the start of
        // sbTablesLType.
        sb = sbHeader;
        writeLex("  0", "SECTION");
        writeLex("  2", "HEADER");
    }

    private void writeProps() {
        sb = sbProps;
        writeLex("  9", "$ACADVER");
        writeLex("  1", "AC1015");  // AutoCAD 2000

        writeLex("  9", "$HANDSEED");
        // $HANDSEED is computed from the counter after all content was written, plus the layer
        // count, the block count and one. For example, handle 0x80 with 5 layers and 2 blocks
        // gives 0x88.
        writeLex("  5", Integer.toHexString(handle + layersCount + blocksHash.size() + 1));

        writeLex("  9", "$LIMMIN");
        // These extents are collected by writePoint during writeShapes, which is why writeProps
        // runs after writeShapes.
        writeLex(" 10", limMinX);
        writeLex(" 20", limMinY);

        writeLex("  9", "$LIMMAX");
        writeLex(" 10", limMaxX);
        writeLex(" 20", limMaxY);

        writeLex("  9", "$MEASUREMENT");
        writeLex(" 70", millimetres);
    }

    private void writeTablesLType() {
        sb = sbTablesLType;
        // Closes HEADER and opens TABLES. VPORT is an empty table with fixed handle 1. The LTYPE
        // table header (handle 2) and its mandatory BYBLOCK and BYLAYER records (handles 3 and 4)
        // follow, and the table is left open for the records in sbLTypes.
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "TABLES");
        // Table Id 1 reserved for VPORT
        writeLex("  0", "TABLE");
        writeLex("  2", "VPORT");
        writeLex("  5", "  1");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        // Table Id 2 reserved for LTYPE
        writeLex("  0", "TABLE");
        writeLex("  2", "LTYPE");
        writeLex("  5", "  2");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "LTYPE");
        // Mandatory entries
        writeLex("  5", "  3");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLinetypeTableRecord");
        writeLex("  2", "BYBLOCK");
        writeLex(" 70", "     0");
        writeLex("  0", "LTYPE");
        writeLex("  5", "  4");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLinetypeTableRecord");
        writeLex("  2", "BYLAYER");
        writeLex(" 70", "     0");
    }

    private void writeTablesLayer() {
        sb = sbTablesLayer;
        // Closes the LTYPE table and opens LAYER with handle 1A; the layer records follow from
        // sbLayers.
        writeLex("  0", "ENDTAB");
        // Table Id for LAYER
        writeLex("  0", "TABLE");
        writeLex("  2", "LAYER");
        writeLex("  5", LEX_VALUE_1A);
        writeLex("330", "  0");
        writeLex("100", "AcDbSymbolTable");
    }

    private void writeTablesStyle() {
        sb = sbTablesStyle;
        // Closes LAYER. The STANDARD text style gets handle 6, which both the complex line types
        // and the DIMSTYLE record reference through group 340.
        writeLex("  0", "ENDTAB");
        // Text styles for STYLE
        writeLex("  0", "TABLE");
        writeLex("  2", "STYLE");
        writeLex("  5", "  5");
        writeLex("100", "AcDbSymbolTable");
        // default style
        writeLex("  0", "STYLE");
        writeLex("  5", "  6");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbTextStyleTableRecord");
        writeLex("  2", "STANDARD"); // Style name
        writeLex(" 70", "     0");
        writeLex(" 40", "0.0");
        writeLex(" 41", "1.0");  // Width scale Factor
        writeLex(" 50", "0.0");
        writeLex(" 71", "     0"); // Bits: 2 - backwards, 4 - upside down
        writeLex(" 42", "10.0");
        writeLex("  3", "txt"); // Style default file name
        writeLex("  4", "");
    }

    private void writeTablesView() {
        sb = sbTablesView;
        // Closes STYLE. VIEW (7) and UCS (8) are written empty, and APPID (9) gets a single ACAD
        // record with handle A and is left open for the next buffer to close.
        writeLex("  0", "ENDTAB");
        // View for VIEW
        writeLex("  0", "TABLE");
        writeLex("  2", "VIEW");
        writeLex("  5", "  7");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        // User Coordinate systems for UCS
        writeLex("  0", "TABLE");
        writeLex("  2", "UCS");
        writeLex("  5", "  8");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        // Register application for APPID
        writeLex("  0", "TABLE");
        writeLex("  2", "APPID");
        writeLex("  5", "  9");
        writeLex("100", "AcDbSymbolTable");
        // default application
        writeLex("  0", "APPID");
        writeLex("  5", "  A");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbRegAppTableRecord");
        writeLex("  2", "ACAD"); // Application name
        writeLex(" 70", "0");
    }

    private void writeTablesDimStyle2000() {
        this.sb = this.sbTablesDimStyle2000;
        // DIMSTYLE table with handle B and one STANDARD record whose own handle, 1B, is given with
        // group 105; group 340 points that record at text style 6.
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "DIMSTYLE");
        writeLex("  5", "  B");
        writeLex("100", "AcDbSymbolTable");
        writeLex(" 70", "     1");
        writeLex("100", "AcDbDimStyleTable");
        writeLex(" 71", "     0");
        writeLex("  0", "DIMSTYLE");
        writeLex("105", " 1B");
        writeLex("330", "B");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbDimStyleTableRecord");
        writeLex("  2", "STANDARD");
        writeLex(" 70", "    0");
        writeLex("340", "  6");
    }

    private void writeTablesBlockRecord() {
        sb = sbTablesBlockRecord;
        // BLOCK_RECORD table (C) with the model-space and paper-space records (D and E); records
        // for scheme blocks are appended after these from sbBlkRecs.
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "BLOCK_RECORD");
        writeLex("  5", "  C");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "BLOCK_RECORD");
        writeLex("  5", "  D");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbBlockTableRecord");
        writeLex("  2", "*MODEL_SPACE");
        writeLex("  0", "BLOCK_RECORD");
        writeLex("  5", "  E");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbBlockTableRecord");
        writeLex("  2", "*PAPER_SPACE");
    }

    private void writeBlocks() {
        sb = sbBlocks;
        // Closes BLOCK_RECORD and TABLES, then opens BLOCKS with the model-space and paper-space
        // blocks, each owned (330) by its record D or E. Scheme block definitions follow from
        // sbPhxBlocks.
        writeLex("  0", "ENDTAB");
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "BLOCKS");
        writeLex("  0", "BLOCK");
        writeLex("  5", "  F");
        writeLex("330", "  D");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockBegin");
        writeLex("  2", "*MODEL_SPACE");
        writeLex(" 70", "     0");
        writeLex("  0", "ENDBLK");
        writeLex("  5", " 10");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockEnd");
        writeLex("  0", "BLOCK");
        writeLex("  5", " 11");
        writeLex("330", "  E");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockBegin");
        writeLex("  2", "*PAPER_SPACE");
        writeLex(" 70", "     0");
        writeLex("  0", "ENDBLK");
        writeLex("  5", " 12");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockEnd");
    }

    private void writeObjectsR2000() {
        sb = sbObjectsR2000;
        // Closes ENTITIES, which sbShapes opened, and writes root dictionary 13. It maps
        // ACAD_MLINESTYLE to 16, the dictionary that writeMLineStyles puts in sbMLineStyles, which
        // is emitted right after this buffer.
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "OBJECTS");
        writeLex("  0", "DICTIONARY");  // root dictionary
        writeLex("  5", " 13");
        writeLex("330", "0");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");  // (hardowner flag, see group 280)
        writeLex("  3", "ACAD_GROUP");
        writeLex("350", " 14");
        writeLex("  3", "ACAD_MLINESTYLE");
        writeLex("350", " 16");
        writeLex("  3", "ACAD_PLOTSETTINGS");
        writeLex("350", " 17");
        writeLex("  3", "ACAD_PLOTSTYLENAME");
        writeLex("350", " 18");
        writeLex("  0", "DICTIONARY");    // ACAD_GROUP
        writeLex("  5", " 14");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");  // (hardowner flag, see group 280)
        writeLex("  0", "DICTIONARY"); // ACAD_PLOTSETTINGS
        writeLex("  5", " 17");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 13");
        writeLex("102", "}");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");  // (hardowner flag, see group 280)
        // Dictionary with default: its Normal entry and its default both point to placeholder 19,
        // the plot-style handle that every layer writes as group 390.
        writeLex("  0", "ACDBDICTIONARYWDFLT"); // ACAD_PLOTSTYLENAME
        writeLex("  5", " 18");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 13");
        writeLex("102", "}");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");  // (hardowner flag, see group 280)
        writeLex("  3", "Normal");  // Std plottable object
        writeLex("350", " 19");
        writeLex("100", "AcDbDictionaryWithDefault");
        writeLex("340", " 19");
        writeLex("  0", "ACDBPLACEHOLDER");
        writeLex("  5", " 19");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 18");
        writeLex("102", "}");
        writeLex("330", " 18");
    }

    private void writeEndOfDxf() {
        // Closes OBJECTS, the last open section, and ends the file.
        sb = sbEndOfDxf;
        writeLex("  0", "ENDSEC");
        writeLex("  0", "EOF");
    }

    //***********************
    private void writeLTypes() {
        // Records go into sbLTypes, so writeName writes them as table records, and each takes a
        // handle from the counter. Continuous comes first, with 73 = 0 elements and a pattern
        // length of 0.
        sb = sbLTypes;
        writeName("LTYPE", "AcDbLinetypeTableRecord");
        writeLex("  2", CONTINUOUS_LINE);
        writeLex("  3", "Solid line");
        writeLex(" 70", "0");
        // Group 72 is the alignment code, which is always 65 (the letter A).
        writeLex(" 72", "65");
        writeLex(" 73", "0");
        writeLex(" 40", 0.0);
        double[] parts;
        // Twelve more types follow. Each case sets a name and a parts array, and cases 6 to 11
        // also set a description and an embedded symbol. For the simple cases a positive part is a
        // dash, a negative part is a gap and 0 is a dot.
        for (int i = 0; i < 12; i++) {
            String name = "";
            String cap = "";
            String symb = "";
            switch (i) {
                case 0:
                    name = SOLID_LINE;
                    parts = new double[]{5.0, 0.0};
                    break;
                case 1:
                    name = DASH_LINE;
                    parts = new double[]{5.0, -2.0};
                    break;
                case 2:
                    name = DOT_LINE;
                    parts = new double[]{2.0, -2.0};
                    break;
                case 3:
                    name = DASHDOT_LINE;
                    parts = new double[]{5.0, -2.0, 2.0, -2.0};
                    break;
                case 4:
                    name = DASHDOTDOT_LINE;
                    parts = new double[]{5.0, -2.0, 2.0, -2.0, 2.0, -2.0};
                    break;
                case 5:
                    name = ACADISO06W100_LINE;
                    parts = new double[]{24.0, -3.0, 0.0, -3.0, 0.0, -3.0, 0.0, -3.0};
                    break;
                case 6:
                    name = LEP_LINE;
                    // In the complex cases the seven parts are not all lengths. As read below,
                    // index 0 is a dash, 1 a gap, 2 the text scale, 3 the rotation, 4 and 5 the
                    // text X and Y offsets, and 6 the trailing gap.
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = LEP_LINE + " supply ---- W ---- W ---- W ----";
                    symb = "W";
                    break;
                case 7:
                    name = V_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "Вода supply ---- В ---- В ---- В ----";
                    symb = "В";
                    break;
                case 8:
                    name = N_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "нефть supply ---- Н ---- Н ---- Н ----";
                    symb = "Н";
                    break;
                case 9:
                    name = P_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "Продукт supply ---- П ---- П ---- П ----";
                    symb = "П";
                    break;
                case 10:
                    name = OVR_LINE;
                    parts = new double[]{0.000001, -0.3, 0.1, 0.0, -0.3, 0.0, -0.000001};
                    cap = OVR_LINE + " >>>>>>>>>>>>>>";
                    symb = ">";
                    break;
                case 11:
                    name = SHT_LINE;
                    parts = new double[]{12.6, -6.3};
                    cap = ("Штриховая" + " __ __ __ __ __ __ __ __ __ __ __ __ _");
                    symb = "";
                    break;
                default:
                    name = "";
                    parts = new double[]{};
                    symb = "";
                    break;
            }
            writeName("LTYPE", "AcDbLinetypeTableRecord");
            writeLex("  2", name);
            writeLex("  3", cap);
            writeLex(" 70", "0");
            writeLex(" 72", "65");
            int partsCount;
            // Cases 6 to 11 use the complex layout. Case 11 is only a dash and a gap: 2 elements
            // with length 12.6 + 6.3 = 18.9. The others have 3 elements with length |p0| + |p1| +
            // |p6|, for example 0.4 + 0.1 + 0.1 = 0.6 for LEP_LINE.
            if (i > 5) {
                if (i == 11) {
                    writeLex(" 73", "2");
                    writeLex(" 40", Math.abs(parts[0]) + Math.abs(parts[1]));
                } else {
                    writeLex(" 73", "3");
                    writeLex(" 40", Math.abs(parts[0]) + Math.abs(parts[1]) + Math.abs(parts[6]));
                }
                writeLex(" 49", parts[0]);
                writeLex(" 74", "0");
                writeLex(" 49", parts[1]);
                if (i == 11) {
                    writeLex(" 74", "0");
                } else {
                    // 74 = 2 marks this element as an embedded text string, 340 ties it to text
                    // style 6 (STANDARD), and group 9 carries the character repeated along the
                    // line.
                    writeLex(" 74", "2");
                    writeLex(" 75", "0");
                    writeLex("340", " 6");
                    writeLex(" 46", parts[2]);
                    writeLex(" 50", parts[3]);
                    writeLex(" 44", parts[4]);
                    writeLex(" 45", parts[5]);
                    writeLex("  9", symb);
                    writeLex(" 49", parts[6]);
                    writeLex(" 74", "0");
                }
            } else {
                // Simple types write the parts length as the element count and the sum of absolute
                // parts as the pattern length, for example DASHDOT gives 5 + 2 + 2 + 2 = 11.
                partsCount = parts.length;
                writeLex(" 73", partsCount);
                double total = 0.0;
                for (int j = 0; j < partsCount; j++) {
                    total += Math.abs(parts[j]);
                }
                writeLex(" 40", total);
                for (int j = 0; j < partsCount; j++) {
                    writeLex(" 49", parts[j]);
                    writeLex(" 74", "0");
                }
            }
        }
    }

    /**
     * Builds the three styles, which consumes three handles, then writes the ACAD_MLINESTYLE
     * dictionary with fixed handle 16 followed by one MLINESTYLE record per style owned by it.
     */
    private void writeMLineStyles() {
        this.sb = sbMLineStyles;

        // h=1mm ЖД (перекрестия на 1мм)
        double[] gdElements = {0.0, -0.1, -0.14, -0.2, -0.3, -0.4, -0.44,
                -0.5, -0.56, -0.6, -0.7, -0.8, -0.86, -0.9, -1.0};

        double[] gdShifts = {0.025, 0.02, 0.018, 0.015, 0.01, 0.005, 0.003,
                0.0, -0.003, -0.005, -0.01, -0.015, -0.018, -0.02, -0.025};

        // Construction order fixes the indexes (0 AD, 1 OVR, 2 GD) used by getMLineStyle and by
        // the switch below. The colors 13 and 54 given here match what specLineDxfColor returns
        // for the same styles.
        mLineStyles = new MLineStyle[]{new MLineStyle(AD_1MM_MLINE, "а/дороги цвет 13", 2, 13, 1.0, new double[]{0.0, -1.0}),
                new MLineStyle(OVR_1MM_MLINE, "Овраги", 3, 54, 10.0, new double[]{0.0, -1.0, -1.0}),
                new MLineStyle(GD_1MM_MLINE, "ЖД h=1mm", 15, 256, 1.0, gdElements)};

        writeLex("  0", "DICTIONARY");
        writeLex("  5", " 16");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");

        // The dictionary pairs each style name with its handle; the records that follow carry the
        // same handles.
        for (int i = 0; i < mLineStyles.length; i++) {
            writeLex("  3", mLineStyles[i].name);
            writeLex("350", mLineStyles[i].handle);
        }

        for (int i = 0; i < mLineStyles.length; i++) {
            writeLex("  0", "MLINESTYLE");
            writeLex("  5", mLineStyles[i].handle);
            writeLex("102", "{ACAD_REACTORS");
            writeLex("330", "16");
            writeLex("102", "}");
            writeLex("330", "16");
            writeLex("100", "AcDbMlineStyle");
            writeLex("  2", mLineStyles[i].name);
            writeLex(" 70", "     0");
            writeLex("  3", mLineStyles[i].desc);
            // Fill color 256 is BYLAYER, and the start and end angles are both 90 degrees.
            writeLex(" 62", "   256");
            writeLex(" 51", "90.0");
            writeLex(" 52", "90.0");
            writeLex(" 71", mLineStyles[i].elementsCount);

            // Each element gets an offset (49), a color and a line type. AD has two continuous
            // lines at +0.025 and -0.025. OVR has offsets 0.05, 0 and 0, with the third line drawn
            // in OVR_LINE. GD takes its fifteen offsets from gdShifts; the two outer lines are
            // continuous and the inner thirteen use SHT_LINE. The style's elements array is not
            // read here; writePolyline uses it for vertex parameters.
            int elementsCount = mLineStyles[i].elementsCount;
            for (int j = 0; j < elementsCount; j++) {
                String lTypeName = CONTINUOUS_LINE;
                double shift = 0.0;
                switch (i) {
                    case 0:  // AD_1MM_MLINE
                        shift = ((j == 0) ? 0.025 : -0.025);
                        break;
                    case 1: // OVR_1MM_MLINE
                        if (j == 2) {
                            lTypeName = OVR_LINE;
                        }
                        if (j == 0) {
                            shift = 0.05;
                        }
                        break;
                    case 2: // GD_1MM_MLINE
                        if (j > 0 && j < 14) {
                            lTypeName = SHT_LINE;
                        }
                        shift = gdShifts[j];
                        break;
                }

                writeLex(" 49", shift);
                writeLex(" 62", mLineStyles[i].color);
                writeLex("  6", lTypeName);
            }
        }
    }

    /**
     * Returns true at the first character from the set < > / \ " : ; ? * | , = and backquote;
     * getLayerName then replaces the name. An empty string returns false.
     */
    private static boolean checkSpecSymb(String str) {
        char ch;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);
            if (ch == '<' || ch == '>' || ch == '/' || ch == '\\' || ch == '\"' || ch == ':' || ch == ';' || ch == '?'
                    || ch == '*' || ch == '|' || ch == ',' || ch == '=' || ch == '`') {
                return true;
            }
        }

        return false;
    }

    //***********************
    // ACI color codes: black - 7, white - 255, by layer - 256

    private static final int DXF_BLACK = 7;
    private static final int DXF_WHITE = 255;
    private static final int DXF_BY_LAYER = 256;

    // ACI palette, packed as 0xBBGGRR
    private static final int[] DXF_COLORS = new int[]{
            0, 255, 65535, 65280, 16776960, 16711680, 16711935, 16777215, 8421504,
            12632256, 255, 8355839, 204, 6710988, 153, 5000345, 127, 4145023, 76, 2500172, 16383, 8364031, 13260,
            6717388, 9881, 5005209, 8063, 4149119, 4940, 2502476, 32767, 8372223, 26316, 6724044, 19609, 5010073, 16255,
            4153215, 9804, 2505036, 49151, 8380415, 39372, 6730444, 29337, 5014937, 24447, 4157311, 14668, 2507340,
            65535, 8388607, 52428, 6737100, 39321, 5020057, 32639, 4161407, 19532, 2509900, 65471, 8388575, 52377,
            6737074, 39282, 5020037, 32607, 4161391, 19513, 2509890, 65407, 8388543, 52326, 6737049, 39244, 5020018,
            32575, 4161375, 19494, 2509881, 65343, 8388511, 52275, 6737023, 39206, 5019999, 32543, 4161359, 19475,
            2509871, 65280, 8388479, 52224, 6736998, 39168, 5019980, 32512, 4161343, 19456, 2509862, 4194048, 10485631,
            3394560, 8375398, 2529536, 6265164, 2064128, 5209919, 1264640, 3099686, 8388352, 12582783, 6736896,
            10079334, 5019904, 7510348, 4161280, 6258495, 2509824, 3755046, 12582656, 14679935, 10079232, 11717734,
            7510272, 8755532, 6258432, 7307071, 3755008, 4344870, 16776960, 16777087, 13421568, 13421670, 10066176,
            10066252, 8355584, 8355647, 5000192, 5000230, 16760576, 16768895, 13408512, 13415014, 10056192, 10061132,
            8347392, 8351551, 4995328, 4997670, 16744192, 16760703, 13395456, 13408614, 10046464, 10056268, 8339200,
            8347455, 4990464, 4995366, 16727808, 16752511, 13382400, 13401958, 10036736, 10051404, 8331008, 8343359,
            4985600, 4992806, 16711680, 16744319, 13369344, 13395558, 10027008, 10046540, 8323072, 8339263, 4980736,
            4990502, 16711743, 16744351, 13369395, 13395583, 10027046, 10046559, 8323103, 8339279, 4980755, 4990511,
            16711807, 16744383, 13369446, 13395609, 10027084, 10046578, 8323135, 8339295, 4980774, 4990521, 16711871,
            16744415, 13369497, 13395634, 10027122, 10046597, 8323167, 8339311, 4980793, 4990530, 16711935, 16744447,
            13369548, 13395660, 10027161, 10046617, 8323199, 8339327, 4980812, 4990540, 12517631, 14647295, 10027212,
            11691724, 7471257, 8735897, 6226047, 7290751, 3735628, 4335180, 8323327, 12550143, 6684876, 10053324,
            4980889, 7490713, 4128895, 6242175, 2490444, 3745356, 4129023, 10452991, 3342540, 8349388, 2490521, 6245529,
            2031743, 5193599, 1245260, 3089996, 3355443, 5987163, 8684676, 11382189, 14079702, 16777215
    };

    /**
     * Null maps to BYLAYER (256). Exact white and black take the fixed codes 255 and 7 before any
     * palette search. Any other color takes its nearest palette index, and the range check falls
     * back to black.
     */
    private static int colorToDxf(Color c) {
        if (c == null)
            return DXF_BY_LAYER;

        if (c.equals(Color.WHITE))
            return DXF_WHITE;

        if (c.equals(Color.BLACK))
            return DXF_BLACK;

        int res = getNearestDxfColor(c);
        if (res < 0 || res > 256) {
            res = DXF_BLACK;
        }

        return res;
    }

    // Index of the palette color nearest to the given one (squared RGB distance).
    private static int getNearestDxfColor(Color c) {
        // Each entry is unpacked with red in the low byte, green in the next byte and blue in the
        // third, then compared by squared RGB distance. Only a strictly smaller distance replaces
        // the best match, so ties go to the lower index.
        int[] colors = DXF_COLORS;

        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        int r2, g2, b2;
        int c2;
        int dr, dg, db;

        int d, dMin = -1, idx = 0;

        int count = colors.length;
        for (int i = 0; i < count; i++) {
            c2 = colors[i];
            r2 = c2 & 0xff;
            g2 = (c2 >> 8) & 0xff;
            b2 = (c2 >> 16) & 0xff;
            dr = r2 - r;
            dg = g2 - g;
            db = b2 - b;

            d = dr * dr + dg * dg + db * db;
            if (i == 0 || d < dMin) {
                idx = i;
                dMin = d;
            }
        }

        return idx;
    }

    /**
     * Null is written as black. negative writes the ACI code negated, which DXF uses to mark a
     * layer as off; writeLayers passes !Visible here. For colors other than black and white, the
     * exact color is also written as a 420 true color from getRGB, next to the nearest palette
     * index.
     */
    private void writeColor(Color c, boolean negative) {
        if (c == null)
            c = Color.BLACK;

        int dxfColor = colorToDxf(c);

        writeLex(" 62", negative ? -dxfColor : dxfColor);

        if (c != null && !(c.equals(Color.BLACK) || c.equals(Color.WHITE)))
            writeLex("420", c.getRGB());
    }

    /**
     * Maps pen pattern codes to LTYPE names. Pattern 5 gives an empty string, which callers treat
     * as no outline, and any code outside 0 to 5 falls back to solid.
     */
    private static String lineTypeByPattern(int pattern) {
        switch (pattern) {
            case 0:
                return SOLID_LINE;   // PS_SOLID
            case 1:
                return DASH_LINE;   // PS_DASH
            case 2:
                return DOT_LINE;    // PS_DOT
            case 3:
                return DASHDOT_LINE;   // PS_DASHDOT
            case 4:
                return DASHDOTDOT_LINE;   // PS_DASHDOTDOT
            case 5:
                return "";          // NULL pen
        }

        return SOLID_LINE; // default "PS_SOLID"
    }

    /**
     * Looks up the primitive by id and compares its Caption ignoring case. Multiline names are
     * returned only for entities (isLayer false), because a layer's group 6 must name an LTYPE;
     * the four pipeline names are returned in both cases. A non-positive id, an unknown primitive
     * or any other caption gives an empty string.
     */
    private String lineTypeByPrim(double primId, boolean isLayer) {
        if (primId <= 0)
            return "";

        Primitive prim = s.primById(primId);
        if (prim == null)
            return "";

        String primName = prim.Caption;

        if (!isLayer) {
            if (primName.equalsIgnoreCase(AD_PRIM_NAME))
                return AD_1MM_MLINE;  // а/дороги

            if (primName.equalsIgnoreCase(OVR_PRIM_NAME))
                return OVR_1MM_MLINE; // овраги

            if (primName.equalsIgnoreCase(GD_PRIM_NAME))
                return GD_1MM_MLINE;  // жд
        }

        if (primName.equalsIgnoreCase(LEP_PRIM_NAME))
            return LEP_LINE;

        if (primName.equalsIgnoreCase(V_PR_PRIM_NAME))
            return V_PR_LINE;

        if (primName.equalsIgnoreCase(N_PR_PRIM_NAME))
            return N_PR_LINE;

        if (primName.equalsIgnoreCase(P_PR_PRIM_NAME))
            return P_PR_LINE;

        return "";
    }

    /**
     * Fixed ACI color for each special line type. AD and OVR give 13 and 54, the colors their
     * multiline styles use. The three pipeline types share 134, and everything else, LEP_LINE
     * included, is black (7).
     */
    private static int specLineDxfColor(String lineType) {
        if (lineType.equalsIgnoreCase(AD_1MM_MLINE))
            return 13;

        if (lineType.equalsIgnoreCase(OVR_1MM_MLINE))
            return 36 + 18;

        if (lineType.equalsIgnoreCase(GD_1MM_MLINE))
            return colorToDxf(Color.BLACK);

        if (lineType.equalsIgnoreCase(LEP_LINE))
            return colorToDxf(Color.BLACK);

        if (lineType.equalsIgnoreCase(V_PR_LINE)
                || lineType.equalsIgnoreCase(N_PR_LINE)
                || lineType.equalsIgnoreCase(P_PR_LINE))
            return 100 + 34;

        return colorToDxf(Color.BLACK);
    }

    /**
     * Returns null for names that are not multiline styles, which makes writePolyline fall back to
     * an LWPOLYLINE with the special color.
     */
    private MLineStyle getMLineStyle(String lineType) {
        if (lineType.equalsIgnoreCase(AD_1MM_MLINE))
            return mLineStyles[0];

        if (lineType.equalsIgnoreCase(OVR_1MM_MLINE))
            return mLineStyles[1];

        if (lineType.equalsIgnoreCase(GD_1MM_MLINE))
            return mLineStyles[2];

        return null;
    }

    private void writeThickness(double lWidth, String lineType) {
        if (!lineType.isEmpty())
            writeLex("  6", lineType);

        // (1/100 mm)
        int count = DXF_LINE_WEIGHTS.length;
        // The width is rounded, multiplied by ten, then snapped down to the largest allowed weight
        // not above it. Width 5 gives 50, which stays 50; width 1 gives 10, snapped to 9; width 30
        // gives 300, capped at 211. Anything below 5 (such as width 0) writes no 370, leaving the
        // default.
        long t = Math.round(lWidth) * 10L;

        if (t < DXF_LINE_WEIGHTS[1])
            return;

        if (t > DXF_LINE_WEIGHTS[count - 1])
            t = DXF_LINE_WEIGHTS[count - 1];
        else {
            // i never reaches 0 here, because t is at least DXF_LINE_WEIGHTS[1], so i - 1 stays in
            // range.
            for (int i = 0; i < count; i++) {
                if (t < DXF_LINE_WEIGHTS[i]) {
                    t = DXF_LINE_WEIGHTS[i - 1];
                    break;
                }
            }
        }

        writeLex("370", t);
    }

    /**
     * Only points written into sbShapes grow the extents, so vertices inside block definitions
     * leave $LIMMIN and $LIMMAX unchanged.
     */
    private void writePoint(double x, double y) {
        writeLex(" 10", x);
        writeLex(" 20", y);

        if (sb != sbShapes)
            return;

        if (this.limMinX > x)
            this.limMinX = x;

        if (this.limMinY > y)
            this.limMinY = y;

        if (this.limMaxX < x)
            this.limMaxX = x;

        if (this.limMaxY < y)
            this.limMaxY = y;
    }

    /**
     * Writes x under code and y under code + 10, padded to three characters: 11 gives " 11" and "
     * 21", and 210 gives "210" and "220".
     */
    private void writeCodePoint(int code, double x, double y) {
        writeLex(getCodeSpace(code) + Integer.toString(code), x);

        code += 10;
        writeLex(getCodeSpace(code) + Integer.toString(code), y);
    }

    private static String getCodeSpace(int code) {
        if (code < 10)
            return "  ";

        if (code < 100)
            return " ";

        return "";
    }

    /**
     * Uses the trimmed caption. An empty caption, Defpoints in any case, or a name that
     * checkSpecSymb rejects becomes "Phx_Layer_" plus the layer ID. writeLayers and writeShapes
     * both call this method, so an entity's group 8 matches its LAYER record's name.
     */
    private String getLayerName(PhxLayer layer) {
        if (layer == null)
            return "";

        String layerName = "";

        if (layer.StringProps != null && layer.StringProps.Caption != null)
            layerName = layer.StringProps.Caption.trim();

        if (layerName.isEmpty() || layerName.equalsIgnoreCase("Defpoints") || checkSpecSymb(layerName))
            layerName = "Phx_Layer_" + layer.ID;

        return layerName;
    }

    private void writeLayers() {
        // Layer 0 is written first with black, Continuous, the default weight -3 and the shared
        // plot style, and layersCount starts at 1 to count it.
        sb = sbLayers;
        writeLex("  0", "LAYER");
        writeHandle();
        writeLex("330", LEX_VALUE_1A);
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLayerTableRecord");
        writeLex("  2", "0");
        writeLex(" 70", 0);
        writeColor(Color.BLACK, false);
        writeLex("  6", CONTINUOUS_LINE);
        writeLex("370", -3); // default lineweight
        writeLex("390", LEX_VALUE_19); // plot style name handle
        layersCount = 1;

        // Each sorted layer object is handled while holding its monitor. Missing entries and
        // unparsed ones are logged and skipped, and non-exportable layers are skipped without a
        // log; writeShapes likewise drops shapes on non-exportable layers.
        List<SchemeObject> sLayers = s.SortLayers;
        int count = sLayers.size();
        for (int i = 0; i < count; i++) {
            SchemeObject o = sLayers.get(i);
            if (o == null) {
                Core.logger.info("DxfWriter.writeLayers: not found object by index {}. saveToStream(scheme:{}).",
                        i, s.getSchemeId());
                continue;
            }

            synchronized (o) {
                if (o.BG == null) {
                    Core.logger.info("DxfWriter.writeLayers: object {} not parsed. saveToStream(scheme:{}).",
                            o.getID(), s.getSchemeId());
                    continue;
                }

                // Every object in SortLayers must carry a PhxLayer. The cast throws
                // ClassCastException otherwise; the assert only checks when assertions are
                // enabled.
                assert (o.BG instanceof PhxLayer);
                PhxLayer layer = (PhxLayer) o.BG;
                if (!layer.Exportable)
                    continue;

                writeLex("  0", "LAYER");
                writeHandle();

                writeLex("330", LEX_VALUE_1A);
                writeLex("100", "AcDbSymbolTableRecord");
                writeLex("100", "AcDbLayerTableRecord");
                writeLex("  2", getLayerName(layer));

                writeLex(" 70", 0);
                // A hidden layer gets its color negated, which DXF readers treat as the layer
                // being off.
                writeColor(layer.pColor, !layer.Visible);

                // write line type
                String lineType = "";

                // The line type is chosen in this order: the primitive's special type, then the
                // pen pattern, then solid when the pattern is 5 (no pen), since a layer record
                // always needs a line type.
                if (layer.PrimID > 0)
                    lineType = lineTypeByPrim(layer.PrimID, true);

                if (lineType.isEmpty()) {
                    lineType = lineTypeByPattern(layer.PenPattern);
                }

                if (lineType.isEmpty())
                    lineType = lineTypeByPattern(0);    // default "solid"

                // writeThickness writes the line type and converts the layer width to hundredths,
                // snapped to an allowed weight. A width below the smallest weight is written as is.
                writeThickness(layer.lWidth, lineType);
                long lWidth = Math.round(layer.lWidth);
                if (lWidth * 10L < DXF_LINE_WEIGHTS[1])
                    writeLex("370", lWidth);

                writeLex("390", LEX_VALUE_19);
                layersCount++;
            } // synchronized
        } // layers loop
    }

    private void writeShapes() {
        // Closes BLOCKS, which sbBlocks opened and sbPhxBlocks continues, and opens ENTITIES.
        // Objects are visited in SortShapes order, and top-level shapes get a shared zero offset.
        sb = sbShapes;
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "ENTITIES");

        List<SchemeObject> sShapes = s.SortShapes;
        int count = sShapes.size();
        BaseGraphic bg;

        RealPoint offset = new RealPoint(0.0, 0.0);
        for (int i = 0; i < count; i++) {
            SchemeObject o = sShapes.get(i);
            if (o == null) {
                Core.logger.info("DxfWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).",
                        i, s.getSchemeId());
                continue;
            }

            synchronized (o) {
                bg = o.BG;

                if (bg == null) {
                    Core.logger.info("DxfWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).",
                            o.getID(), s.getSchemeId());
                    continue;
                }

                // The engine's layer is switched only when LayerID differs from the current one,
                // and currentLayer is refreshed at that moment, so consecutive shapes on one layer
                // reuse the lookup.
                if (engine.tmpLayer == null || engine.tmpLayer.ID != bg.LayerID) {
                    engine.setTmpLayer(bg.LayerID);

                    currentLayer = getLayerName(engine.tmpLayer);
                }

                // A LayerID with no layer, or one whose layer is not exportable, drops the shape.
                if (engine.tmpLayer == null || !engine.tmpLayer.Exportable) {
                    continue;
                }

                writeShape(bg, offset);
            } // synchronized
        } // graphics loop
    }

    private void writeShape(BaseGraphic bg, RealPoint offset) {
        // Saves GTM and tmpAngle, composes the object's own transform and adds its angle, then
        // restores both in finally, so an exception or a nested call leaves the caller's state
        // intact.
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;

        if (bg.TransProps != null && bg.TransProps.Angle != 0)
            engine.tmpAngle += bg.TransProps.Angle;

        try {
            engine.GTM.concatenate(SchemeEngine.GenTransform(bg));

            // The order of the checks matters. Inserts, pies, paragraphs and images are passed on
            // as GraphicBlock, Ellipse and Rectangle, so they are subtypes and must be matched
            // before those broader branches. An object of any other type writes nothing.
            if (bg instanceof PhxGraphicInsert)
                writeInsert((PhxGraphicInsert) bg, offset);
            else if (bg instanceof GraphicBlock)
                writeBlock((GraphicBlock) bg, offset);
            else if (bg instanceof Polygon)
                writePolygon((Polygon) bg, offset);
            else if (bg instanceof Region)
                writeRegion((Region) bg, offset);
            else if (bg instanceof Spline)
                writeSpline((Spline) bg, offset);
            else if (bg instanceof Polyline)
                writePolyline((Polyline) bg, offset);
            else if (bg instanceof Pie)
                writePie((Pie) bg, offset);
            else if (bg instanceof Ellipse)
                writeEllipse((Ellipse) bg, null, offset);
            else if (bg instanceof AttributeDef)
                writeAttributeDef((AttributeDef) bg, offset);
            else if (bg instanceof Paragraph)
                writeParagraph((Paragraph) bg, offset);
            else if (bg instanceof Image)
                writeImage((Image) bg, offset);
            else if (bg instanceof Rectangle)
                writeRectangle((Rectangle) bg, false, offset);
        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }

    //***********************
    private void writePolyline(Polyline bg, RealPoint offset) {
        final double[] pts;
        double x, y, x2, y2;
        double primId;
        double s;

        // Fewer than two points, or a pen pattern that maps to no line type, writes nothing.
        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2)
            return;

        // Inside insert block bodies, pattern -1 becomes 0 and the primitive id is forced to 0, so
        // no special or multiline type applies there; elsewhere the engine resolves the effective
        // primitive id.
        int pPattern = (insertMode && bg.PenPattern == -1) ? 0 : bg.PenPattern;

        primId = !insertMode ? engine.getActualPrimID(pPattern, bg.PrimID) : 0;

        String specLineType = primId > 0 ? lineTypeByPrim(primId, false) : "";
        boolean isSpec = !specLineType.isEmpty();

        String lineType = isSpec ? specLineType : lineTypeByPattern(engine.getActualPenPattern(pPattern));

        if (lineType.isEmpty())
            return;

        // Special line types keep their fixed color; -1 tells writePoly to use the pen color
        // instead.
        int specLineColor = isSpec ? specLineDxfColor(specLineType) : -1;

        pts = engine.MulPoints(bg.Points);

        final MLineStyle mLineStyle = isSpec ? getMLineStyle(specLineType) : null;
        // Special types that have a style become MLINE entities that reference the style by name
        // and handle; all others become an LWPOLYLINE below.
        if (isSpec && mLineStyle != null) {
            writeLex("  0", "MLINE");
            writeHandle();
            writeLex("100", "AcDbEntity");
            writeLex("  8", currentLayer);
            writeLex(" 48", mLineStyle.scaleFactor);
            writeLex("100", "AcDbMline");
            writeLex("  2", lineType);
            writeLex("340", mLineStyle.handle);
            // Scale 20, justification 0 (top), flags 1 (has vertices), then the vertex count and
            // the element count.
            writeLex(" 40", 20);
            writeLex(" 70", 0);
            writeLex(" 71", 1);
            writeLex(" 72", pCount);
            int elementsCount = mLineStyle.elementsCount;
            writeLex(" 73", elementsCount);

            // As with every point written, Y is negated and the offset is subtracted after
            // negation, which mirrors the scheme's coordinates for DXF.
            x = pts[0] + offset.x;
            y = -pts[1] - offset.y;
            writePoint(x, y);
            writeCodePoint(210, 0, 0);

            RealPoint dir = new RealPoint(0.0, 0.0);
            RealPoint prevDir = new RealPoint(0.0, 0.0);
            RealPoint miter = new RealPoint(0.0, 0.0);
            // For each vertex, dir is the unit vector to the next vertex; the last vertex, or a
            // zero-length segment, reuses the previous direction. miter bisects the two adjacent
            // normals, and the first and last vertices use the plain left normal of dir. For
            // example, prevDir (1,0) and dir (0,1) give normals (0,1) and (-1,0) and miter
            // (-0.7071, 0.7071).
            for (int i = 0; i < pCount; i++) {
                int idx = 2 * i;
                x = pts[idx] + offset.x;
                y = -pts[idx + 1] - offset.y;
                writeCodePoint(11, x, y);

                if (i < (pCount - 1)) {
                    x2 = pts[idx + 2] + offset.x;
                    y2 = -pts[idx + 3] - offset.y;

                    // At i == 0, a zero-length first segment keeps getDirVector's fallback (1, 0).
                    if (!getDirVector(x, y, x2, y2, dir) && i > 0) {
                        dir.assign(prevDir); // direction error protection
                    }

                    if (i > 0)
                        getMiterVector(prevDir, dir, miter);
                } else {
                    dir.assign(prevDir);
                }

                if (i == 0 || i == pCount - 1) {
                    miter.x = -dir.y;
                    miter.y = dir.x;
                }

                prevDir.assign(dir);

                writeCodePoint(12, dir.x, dir.y);
                writeCodePoint(13, miter.x, miter.y);

                // Each element gets 74 = 2 parameters (the distance along the miter from
                // getParam41, then 0) and no fill parameters (75 = 0).
                for (int j = 0; j < elementsCount; j++) {
                    writeLex(" 74", 2);
                    s = getParam41(mLineStyle.elements[j], dir, miter);
                    writeLex(" 41", s);
                    writeLex(" 41", 0);
                    writeLex(" 75", 0);
                }
            }
        } else {
            // Pen color and width are resolved through the engine, and one open LWPOLYLINE (flags
            // 0) is written.
            final Color pColor = engine.getActualPColor(bg.pColor);
            final double lWidth = engine.getActualLWidth(bg.lWidth);
            writePoly(pts, 0, pCount, 0, lineType, lWidth, pColor, specLineColor, offset);
        }
    }

    /**
     * Writes count vertices starting at vertex index. Flags 1 closes the polyline (used for
     * polygons) and 0 leaves it open. A special color replaces the pen color and adds line-type
     * scale 25, and a nonzero width is also written as constant width 43.
     */
    private void writePoly(double[] pts, int index, int count, int flags, String lineType, double lWidth,
                           Color color, int specColor, RealPoint offset) {
        writeName("LWPOLYLINE", "AcDbPolyline");
        if (specColor >= 0)
            writeLex(" 62", specColor);
        else
            writeColor(color, false);

        writeThickness(lWidth, lineType);
        if (specColor >= 0)
            writeLex(" 48", 25);
        writeLex(" 90", count);
        writeLex(" 70", flags);

        if (lWidth != 0)
            writeLex(" 43", lWidth);

        for (int i = 0; i < count; i++) {
            int idx = 2 * (index + i);
            double x = pts[idx] + offset.x;
            double y = -pts[idx + 1] - offset.y;
            writePoint(x, y);
        }
    }

    /**
     * Unit direction from the first point to the second; for example, (0,0) to (3,4) gives (0.6,
     * 0.8). A segment shorter than 1e-12 yields (1, 0) and returns false, so callers can keep a
     * previous direction.
     */
    private static boolean getDirVector(double x1, double y1, double x2, double y2, RealPoint dir) {
        double len;
        double dx, dy;

        dx = x2 - x1;
        dy = y2 - y1;

        len = Math.sqrt(dx * dx + dy * dy);
        if (len > 1e-12) {
            dir.x = dx / len;
            dir.y = dy / len;
            return true;
        } else {
            dir.x = 1.0;
            dir.y = 0.0;
            return false;
        }
    }

    /**
     * Bisector of the left normals (-y, x) of two directions, normalized. When the directions are
     * opposite the normals cancel out, and the first normal is used instead.
     */
    private static void getMiterVector(RealPoint pt1, RealPoint pt2, RealPoint miter) {
        double dx, dy, len;
        final boolean valid;
        final double miterX1, miterY1;
        final double miterX2, miterY2;

        miterX1 = -pt1.y;
        miterY1 = pt1.x;

        miterX2 = -pt2.y;
        miterY2 = pt2.x;

        dx = miterX1 + miterX2;
        dy = miterY1 + miterY2;

        len = Math.sqrt(dx * dx + dy * dy);
        valid = len > 1e-12;
        miter.x = valid ? dx / len : miterX1;
        miter.y = valid ? dy / len : miterY1;
    }

    /**
     * Scales an element offset so that it measures s perpendicular to the segment when laid along
     * the miter. For unit dir and miter at angle θ, a = 2 - 2cosθ and a - a²/4 = sin²θ, so the
     * result is s / |sin θ|. A miter at 90° leaves s unchanged, and one at 45° gives about 1.414
     * s. A near-zero s, or a miter parallel to dir, returns s.
     */
    private static double getParam41(double s, RealPoint dir, RealPoint miter) {
        double len = Math.abs(s);
        if (len <= 1e-12)
            return s;

        double dx = dir.x - miter.x;
        double dy = dir.y - miter.y;
        double a = (dx * dx + dy * dy);
        double del = a - a * a / 4.0;
        if (del <= 1e-12)
            return s;

        return s / Math.sqrt(del);
    }

    /**
     * Needs at least two points and a drawable pen pattern; the points then go to writeCurve,
     * which writes nothing unless their count is 4 + 3N.
     */
    private void writeSpline(Spline bg, RealPoint offset) {
        double[] pts;
        String lineType;
        Color pColor;
        double lWidth;

        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2)
            return;

        int pPattern = bg.PenPattern;
        lineType = lineTypeByPattern(engine.getActualPenPattern(pPattern));
        if (lineType.isEmpty())
            return;

        pts = engine.MulPoints(bg.Points);
        pColor = engine.getActualPColor(bg.pColor);
        lWidth = engine.getActualLWidth(bg.lWidth);

        writeCurve(pts, 0, pCount, lineType, lWidth, pColor, offset);
    }

    // pCount: (4 + 3N)
    private void writeCurve(double[] pts, int index, int count, String lineType, double lWidth,
                            Color color, RealPoint offset) {
        int cpCount;

        // Only chains of cubic segments are accepted: 4 points, then 3 more per segment. Each
        // inner joint is repeated as a control point, so cpCount = (count - 1) + count / 3. For
        // example, 7 points give 6 + 2 = 8 and 10 points give 9 + 3 = 12, which is count plus one
        // per inner joint.
        if (((count - 4) % 3) != 0)
            return;

        cpCount = (count - 1) + (count / 3);

        writeName("SPLINE", "AcDbSpline");
        writeColor(color, false);

        writeThickness(lWidth, lineType);

        writeCodePoint(210, 0, 0);
        // Flag 8 marks the spline as planar, with degree 3, knots equal to control points plus 4,
        // and no fit points; 210 and 220 are written as 0.
        writeLex(" 70", 8);
        writeLex(" 71", 3);

        int knotsCount = (cpCount + 4);
        writeLex(" 72", knotsCount);
        writeLex(" 73", cpCount);
        writeLex(" 74", 0);
        writeLex(" 42", 0.0000001); // tolerance
        writeLex(" 43", 0.0000001);

        writeCurveKnots(pts, index, count, cpCount, offset);
    }

    /**
     * Writes knots in runs of four equal values, one run per four control points, stepping by 1 /
     * cpCount, then a closing run of four 1.0s. For example, cpCount 8 gives 0 ×4, 0.125 ×4 and 1
     * ×4, twelve knots in all. It then writes the control points, repeating every third point
     * except the ends. It serves both SPLINE entities and hatch spline edges.
     */
    private void writeCurveKnots(double[] pts, int index, int count, int cpCount, RealPoint offset) {
        double vInc;

        vInc = 1.0 / cpCount;
        double vKnot = 0.0;

        for (int i = 0; i < cpCount; i += 4) {
            for (int j = 0; j < 4; j++) {
                writeLex(" 40", vKnot);
            }
            vKnot += vInc;
        }

        vKnot = 1.0;
        for (int j = 0; j < 4; j++) {
            writeLex(" 40", vKnot);
        }

        for (int i = 0; i < count; i++) {
            int idx = 2 * (index + i);
            double x = pts[idx] + offset.x;
            double y = -pts[idx + 1] - offset.y;
            writePoint(x, y);

            if (i % 3 == 0 && i != 0 && i != count - 1)
                writePoint(x, y);           // 2 points for knot
        }
    }

    /**
     * Polygon rings come from Counts.
     */
    private void writePolygon(Polygon bg, RealPoint offset) {
        writeAsPolygon(bg, bg.Points, bg.Counts, false, offset);
    }

    /**
     * Shared by polygons, rectangles, images, paragraph backgrounds and pie slices; onlyLine
     * suppresses the fill. The fill is written first as a HATCH bounded by line edges, then the
     * outline as closed LWPOLYLINEs, one per ring.
     */
    private void writeAsPolygon(BaseShape bg, double[] points, int[] counts, boolean onlyLine, RealPoint offset) {
        double[] pts;
        final Color pColor, bColor;
        final double lWidth;
        final int pPattern;
        final String lineType;

        int vCount;
        int counter, sectCount;
        boolean isBrush, isPen;

        int pCount = points != null ? (points.length / 2) : 0;
        if (pCount < 2)
            return;

        isBrush = !onlyLine && engine.isNeedFill(bg.BrushPattern);

        pPattern = engine.getActualPenPattern(bg.PenPattern);
        lineType = (pPattern != 5) ? lineTypeByPattern(pPattern) : "";

        isPen = !lineType.isEmpty();
        if (!(isBrush || isPen))
            return;

        bColor = engine.getActualBColor(bg.bColor);
        pts = engine.MulPoints(points);

        if (isBrush)
            writeHatch(0, pts, counts, bColor, 0.0, offset);

        if (isPen) {
            pColor = engine.getActualPColor(bg.pColor);
            lWidth = engine.getActualLWidth(bg.lWidth);

            // An outline in the fill color with zero width would not show over the hatch, so it is
            // not written.
            if (isBrush && pColor.equals(bColor) && lWidth == 0.0)
                return;

            // Rings come from counts. With no counts, or with a single entry, the whole point list
            // is one ring. A ring that would run past the end is cut short: 10 points with counts
            // {4, 8} give rings of 4 and 6.
            sectCount = counts != null ? counts.length : 1;

            vCount = pCount;
            counter = 0;

            for (int i = 0; i < sectCount; i++) {
                if (sectCount > 1)
                    vCount = (counter + counts[i] <= pCount) ? counts[i] : pCount - counter;

                writePoly(pts, counter, vCount, 1, lineType, lWidth, pColor, -1, offset);

                counter += vCount;
            }
        }
    }

    /**
     * Writes one solid-fill HATCH whose boundary takes one of three forms: boundType 0 gives
     * line-edge rings, 1 gives spline-edge rings, and 2 gives a single full ellipse from center
     * pts[0..1], major-axis vector pts[2..3] and ratio. Types 0 and 1 flip and offset each vertex;
     * type 2 expects the caller to have done that.
     */
    private void writeHatch(int boundType, double[] pts, int[] counts, Color color, double ratio, RealPoint offset) {
        int sectCount, vCount, cpCount;
        int counter;

        int pCount = pts.length / 2;
        if (pCount < 2)
            return;

        // (typically hatch = solid fill, gradient fill, or a pattern fill)

        writeName("HATCH", "AcDbHatch");
        writeColor(color, false);
        // Elevation point 0 and extrusion (0, 0, 1), then 70 = 1, the solid-fill flag, and 71 = 0
        // for non-associative.
        writeLex(" 10", 0);
        writeLex(" 20", 0);
        writeLex(" 30", 0);
        writeLex("210", 0);
        writeLex("220", 0);
        writeLex("230", 1);
        writeLex("  2", "SOLID");
        writeLex(" 70", 1);
        writeLex(" 71", 0);

        switch (boundType) {
            default:
                break;

            case 0: // polyline
            case 1: // regional
                sectCount = (counts != null) ? counts.length : 1;
                writeLex(" 91", sectCount);

                vCount = pCount;
                counter = 0;
                if (boundType == 0) {       // line edges
                    for (int i = 0; i < sectCount; i++) {
                        if (sectCount > 1)
                            vCount = (counter + counts[i] <= pCount) ? counts[i] : pCount - counter;

                        writeLex(" 92", 1);     // boundary path type; 1=external
                        writeLex(" 93", vCount);    // number of edges

                        for (int j = 0; j < vCount; j++) {
                            writeLex(" 72", 1);     // line edge

                            int idx = 2 * (counter + j);
                            double x = pts[idx] + offset.x;
                            double y = -pts[idx + 1] - offset.y;
                            writeCodePoint(10, x, y);

                            // Each edge runs from a vertex to the next one, and the last edge
                            // wraps to the ring's first vertex at 2 * counter, so a ring of n
                            // points gives n edges.
                            idx = j < vCount - 1 ? idx + 2 : 2 * counter;
                            x = pts[idx] + offset.x;
                            y = -pts[idx + 1] - offset.y;
                            writeCodePoint(11, x, y);
                        }

                        writeLex(" 97", 0);     // number of source boundary objects
                        counter += vCount;
                    }
                } else { // N*3 + 4 = curve;
                    for (int i = 0; i < sectCount; i++) {
                        if (sectCount > 1)
                            vCount = (counter + counts[i] <= pCount) ? counts[i] : pCount - counter;

                        // Only rings of 4 + 3N points become a single spline edge; other sizes
                        // write nothing in this branch.
                        if (((vCount - 4) % 3) == 0) {
                            cpCount = (vCount - 1) + (vCount / 3);

                            writeLex(" 92", 1);     // external
                            writeLex(" 93", 1);     // number of edges
                            writeLex(" 72", 4);     // spline edge
                            writeLex(" 94", 3);     // degree

                            writeLex(" 73", 0);     // rational
                            writeLex(" 74", 0);     // periodic

                            int num = (cpCount + 4);
                            writeLex(" 95", num);   // number of knots (4 + cp)
                            writeLex(" 96", cpCount);   // number of control points

                            writeCurveKnots(pts, counter, vCount, cpCount, offset);

                            writeLex(" 97", 0);     // number of source boundary objects

                            counter += vCount;
                        }
                    }
                }
                break;

            case 2: // ellipse
                writeLex(" 91", 1);
                writeLex(" 92", 1);
                writeLex(" 93", 1);
                writeLex(" 72", 3);

                // The center and axis arrive in pts exactly as writeEllipse prepared them, so the
                // offset and Y flip are not applied again here.
                writeCodePoint(10, pts[0], pts[1]);
                writeCodePoint(11, pts[2], pts[3]);

                writeLex(" 40", ratio);
                writeLex(" 50", 0);
                writeLex(" 51", 360);

                writeLex(" 73", 1); // The boundary is in counterclockwise order (default)
                writeLex(" 97", 0);
                break;
        }

        writeLex(" 75", 0);     // Odd parity
        writeLex(" 76", 1);     // Predefined pattern type
        writeLex(" 98", 1);     // number of seed points

        writeLex(" 10", 0);
        writeLex(" 20", 0);
        writeLex(" 30", 0);
    }

    /**
     * Like writeAsPolygon, but the fill uses spline-edge boundaries and each ring's outline is a
     * SPLINE written by writeCurve, so a ring appears only if it has 4 + 3N points. The ratio 2.0
     * passed to writeHatch is read only for ellipse boundaries.
     */
    private void writeRegion(Region bg, RealPoint offset) {
        double[] pts;
        final Color pColor, bColor;
        final double lWidth;
        final int pPattern;
        final String lineType;

        int vCount;
        int counter, sectCount;

        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2)
            return;

        boolean isBrush = engine.isNeedFill(bg.BrushPattern);

        pPattern = engine.getActualPenPattern(bg.PenPattern);
        lineType = (pPattern != 5) ? lineTypeByPattern(pPattern) : "";

        boolean isPen = !lineType.isEmpty();
        if (!(isBrush || isPen))
            return;

        bColor = engine.getActualBColor(bg.bColor);
        pts = engine.MulPoints(bg.Points);

        if (isBrush)
            writeHatch(1, pts, bg.Counts, bColor, 2.0, offset);

        if (isPen) {
            pColor = engine.getActualPColor(bg.pColor);
            lWidth = engine.getActualLWidth(bg.lWidth);

            if (isBrush && pColor.equals(bColor) && lWidth == 0.0)
                return;

            sectCount = bg.Counts != null ? bg.Counts.length : 1;

            vCount = pCount;
            counter = 0;
            for (int i = 0; i < sectCount; i++) {
                if (sectCount > 1)
                    vCount = (counter + bg.Counts[i] <= pCount) ? bg.Counts[i] : pCount - counter;

                writeCurve(pts, counter, vCount, lineType, lWidth, pColor, offset);

                counter += vCount;
            }
        }
    }

    /**
     * The rectangle's corner points form one ring.
     */
    private void writeRectangle(Rectangle bg, boolean onlyLine, RealPoint offset) {
        writeAsPolygon(bg, bg.getRectPoints(), null, onlyLine, offset);
    }

    /**
     * Images are exported only as their rectangle, filled and outlined the same way.
     */
    private void writeImage(Image bg, RealPoint offset) {
        writeRectangle(bg, false, offset);
    }

    /**
     * Writes a filled ellipse as an elliptic HATCH and its outline as an ELLIPSE entity; a
     * non-null pieAngle turns the outline into an arc and suppresses the fill.
     */
    private void writeEllipse(Ellipse bg, RealPoint pieAngle, RealPoint offset) {
        double[] points, pts;

        double x0, y0;
        double halfW, halfH;
        double dMax, d, dx, dy;

        final Color pColor, bColor;
        final double lWidth;
        final int pPattern;
        final String lineType;
        double ratio = 1e-6;

        double sideX = Math.abs(bg.SideX);
        double sideY = Math.abs(bg.SideY);

        halfW = 0.5 * sideX;
        halfH = 0.5 * sideY;

        // Four local points (center, right, top and the point at 45°) are mapped through GTM and
        // made relative to the mapped center, so the transformed shape can be recovered whatever
        // rotation or scaling GTM holds.
        points = new double[]{
                0.0, 0.0, // center
                halfW, 0.0, // right point
                0.0, halfH, // top point
                halfW * Math.cos(Math.PI / 4.0), halfH * Math.sin(Math.PI / 4.0)
        };

        pts = engine.MulPoints(points);

        x0 = pts[0];
        y0 = pts[1];

        for (int i = 1; i < 4; i++) {
            pts[2 * i] -= x0;
            pts[2 * i + 1] -= y0;
        }

        // major axis of Ellipse
        RealPoint axis = new RealPoint(0.0, 0.0);

        // When checkEllipseOnLine reports true for the relative points, the ellipse is
        // approximated by SidesToEllipse points, the one farthest from the center becomes the
        // major axis, and ratio keeps its minimum of 1e-6. Otherwise calcEllipse fits the axis and
        // the ratio from the three points.
        if (SchemeEngine.checkEllipseOnLine(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7])) {
            points = SchemeEngine.SidesToEllipse(sideX, sideY, bg.Slices);
            pts = engine.MulPoints(points);

            int count = pts.length / 2;
            dMax = 0.0;

            int idx = 0;
            for (int i = 0; i < count; i++) {
                dx = pts[2 * i] - x0;
                dy = pts[2 * i + 1] - y0;

                d = dx * dx + dy * dy;
                if (dMax < d) {
                    dMax = d;
                    idx = i;
                }
            }

            axis = new RealPoint(pts[2 * idx] - x0, pts[2 * idx + 1] - y0);
        } else {
            //   Ellipse-ratio  =  MinorRadius / MajorRadius
            //        (this value must be greater than 1.0e-6 and less than or equal to 1.000);
            ratio = calcEllipse(new RealPoint(pts[2], pts[3]), new RealPoint(pts[4], pts[5]),
                    new RealPoint(pts[6], pts[7]), axis);
        }

        // A major axis shorter than 1e-6 is replaced by (1e-6, 0), so the axis vector written is
        // never zero.
        double len = Math.sqrt(axis.x * axis.x + axis.y * axis.y);
        if (len < 1e-6)
            axis = new RealPoint(1e-6, 0.0);

        boolean isBrush = pieAngle == null && engine.isNeedFill(bg.BrushPattern);

        pPattern = engine.getActualPenPattern(bg.PenPattern);
        lineType = (pPattern != 5) ? lineTypeByPattern(pPattern) : "";

        boolean isPen = !lineType.isEmpty();
        if (!(isBrush || isPen))
            return;

        if (isBrush) {
            bColor = engine.getActualBColor(bg.bColor);
            // The hatch gets its center already offset and Y-flipped and its axis with Y negated,
            // matching the ELLIPSE entity written below.
            double[] axisPts = new double[]{x0 + offset.x, -y0 - offset.y, axis.x, -axis.y};

            writeHatch(2, axisPts, null, bColor, ratio, offset);
        } else {
            bColor = null;
        }

        if (isPen) {
            pColor = engine.getActualPColor(bg.pColor);
            lWidth = engine.getActualLWidth(bg.lWidth);

            if (isBrush && pColor.equals(bColor) && lWidth == 0.0)
                return;

            writeName("ELLIPSE", "AcDbEllipse");
            writeColor(pColor, false);

            writeThickness(lWidth, lineType);

            final double x = (x0 + offset.x);
            final double y = -y0 - offset.y;

            writeCodePoint(10, x, y);
            writeCodePoint(11, axis.x, -axis.y);
            writeLex(" 40", ratio);

            // The arc angles are written as 2π minus the scheme's angles, because of the Y flip,
            // which also turns the arc's direction, so the end angle becomes the start.
            // Angles that are equal within 1e-6 are treated as a full ellipse.
            if (pieAngle != null && Math.abs(pieAngle.x - pieAngle.y) > 1e-6) {
                writeLex(" 41", 2.0 * Math.PI - pieAngle.y);
                writeLex(" 42", 2.0 * Math.PI - pieAngle.x);

            }
        }
    }

    /**
     * Calculates the major axis of an ellipse centred at the origin from three of its points
     * and returns the ratio of minor to major radius (not less than 1e-6).
     */
    public static double calcEllipse(RealPoint p1, RealPoint p2, RealPoint p3, RealPoint axis) {
        double x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
        double a = 0, b, c, d, k, kp, kz, fi, r1, r2;
        double x11 = 0, x22 = 0, x1y2 = 0, x2y1 = 0, x1y3 = 0, x3y1 = 0;

        // Tries the three points in four orders until the denominator a exceeds 1e-12 in size, and
        // x1..y3 keep the order in use after the loop. A denominator still below that is set to
        // 1e-12 so the division never divides by zero.
        for (int q = 0; q < 4; q++) {
            switch (q) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    x3 = p3.x;
                    y3 = p3.y;
                    break;
                case 1:
                    x1 = p2.x;
                    y1 = p2.y;
                    x2 = p1.x;
                    y2 = p1.y;
                    x3 = p3.x;
                    y3 = p3.y;
                    break;
                case 2:
                    x1 = p3.x;
                    y1 = p3.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    x3 = p1.x;
                    y3 = p1.y;
                    break;
                case 3:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    x3 = p2.x;
                    y3 = p2.y;
                    break;
            }
            x11 = x1 * x1;
            x22 = x2 * x2;
            x1y2 = x1 * y2;
            x2y1 = x2 * y1;
            x1y3 = x1 * y3;
            x3y1 = x3 * y1;
            a = 2 * x1 * (x2 * (x3 * x3 - x11) * (x1y2 - x2y1) + x3 * (x22 - x11) * (x3y1 - x1y3));
            if (Math.abs(a) > 1e-12)
                break;
        }
        if (Math.abs(a) < 1e-12)
            a = 1e-12;

        a = ((x22 - x11) * (x3y1 * x3y1 - x1y3 * x1y3) + (x3 * x3 - x11) * (x1y2 * x1y2 - x2y1 * x2y1)) / a;

        // b is found the same way, from a pair of points whose x² values differ, with the same
        // 1e-12 floor.
        b = 0.0;
        for (int q = 0; q < 3; q++) {
            switch (q) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    break;
                case 1:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    break;
                case 2:
                    x1 = p2.x;
                    y1 = p2.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    break;
            }
            b = x2 * x2 - x1 * x1;
            if (Math.abs(b) > 1e-12)
                break;
        }
        if (Math.abs(b) < 1e-12)
            b = 1e-12;
        b = (Math.pow(x2 * (y1 - a * x1), 2.0) - Math.pow(x1 * (y2 - a * x2), 2.0)) / b;

        // c uses the first point with a nonzero x; b and c both use the x1, y1 values that these
        // loops leave behind.
        c = 0.0;
        for (int q = 0; q < 3; q++) {
            switch (q) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    break;
                case 1:
                    x1 = p2.x;
                    y1 = p2.y;
                    break;
                case 2:
                    x1 = p3.x;
                    y1 = p3.y;
                    break;
            }
            c = x1 * x1;
            if (Math.abs(c) > 1e-12)
                break;
        }
        if (Math.abs(c) < 1e-12)
            c = 1e-12;

        c = Math.abs(b - Math.pow(y1 - a * x1, 2.0)) / c;
        // k is the larger root of t² - d·t + c = 0 divided by c. fi, the major axis angle, is π/2
        // when k is within 1e-12 of 1.
        d = a * a + c + 1;

        kp = d + Math.sqrt(Math.abs(d * d - 4.0 * c));
        kz = 2.0 * c;
        if (Math.abs(c) < 1e-12)
            kz = 1e-12;

        k = kp / kz;
        if (Math.abs(k - 1.0) < 1e-12)
            fi = Math.PI / 2.0;
        else
            fi = Math.atan(a * k / (k - 1.0));

        // r1 is the major radius and, with fi, sets the axis vector; minor is |r1 / r2|. The
        // returned ratio is minor / r1, taken as 1 when r1 is near zero or minor is not smaller,
        // and never below 1e-6.
        r1 = Math.sqrt(Math.abs(k * b));
        r2 = k * Math.sqrt(Math.abs(c));
        double minor;

        // minor radius
        minor = Math.abs(r2) < 1e-12 ? r1 / 1e-12 : Math.abs(r1 / r2);

        // major axis
        axis.x = r1 * Math.cos(fi);
        axis.y = r1 * Math.sin(fi);

        // return MinorRadius / MajorRadius
        double radius;
        if (Math.abs(r1) < 1e-12 || minor >= r1)
            radius = 1.0;
        else
            radius = minor / r1;

        radius = radius < 1e-6 ? 1e-6 : radius;
        return radius;
    }

    /**
     * PieType 0 is exported as an elliptical arc from StartAngle to EndAngle, with no fill; other
     * types become a polygon from SidesToPie with Slices + 1 segments.
     */
    private void writePie(Pie bg, RealPoint offset) {
        byte pieType;
        double startAngle, endAngle;
        double[] points;
        int count, idx;
        double sideX, sideY;

        pieType = bg.PieType;
        startAngle = bg.StartAngle;
        endAngle = bg.EndAngle;

        if (pieType == 0) {
            writeEllipse(bg, new RealPoint(startAngle, endAngle), offset);
            return;
        }

        sideX = Math.abs(bg.SideX);
        sideY = Math.abs(bg.SideY);

        points = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices + 1, pieType, startAngle, endAngle);

        count = points.length / 2;
        // The local Y of each generated point is negated before writeAsPolygon maps it through GTM
        // and flips it again for output.
        for (int i = 0; i < count; i++) {
            idx = 2 * i + 1;
            points[idx] = -points[idx];
        }

        writeAsPolygon(bg, points, null, false, offset);
    }

    //***********************
    private void writeParagraph(Paragraph bg, RealPoint offset) {
        RectTextLine line;
        double lfHeight, fh;
        double exportHeight;
        double[] points;
        final Color fontColor;

        // The background is drawn first as a rectangle; a white background is only outlined
        // (onlyLine), so it is not filled.
        if (bg.ShowBackground)
            writeRectangle(bg, Color.WHITE.equals(engine.getActualBColor(bg.bColor)), offset);

        if ((bg.Lines == null) || (bg.Lines.isEmpty()))
            return;

        line = (RectTextLine) bg.Lines.get(0);
        fontColor = engine.getActualFontColor(line.FontColor);

        // When lfHeight is zero or negative, the font height falls back to two thirds of the first
        // line's SideY, so a SideY of 15 gives 10.
        lfHeight = bg.lfHeight;
        if (lfHeight < 1e-12)
            lfHeight = (2.0 * line.SideY / 3.0);
        fh = lfHeight;

        // The MTEXT height is the cap height derived from the font height, and the insertion point
        // is taken one cap height below the top line position.
        exportHeight = calcCapHeightByFontHeight(fh);

        RealPoint insPoint = correctParagraphInsPoint(bg, fh, true);
        points = new double[]{insPoint.x, insPoint.y};
        points = engine.MulPoints(points);

        double x = points[0] + offset.x;
        double y = -points[1] - offset.y;

        writeName("MTEXT", "AcDbMText");
        writeColor(fontColor, false);
        writePoint(x, y);
        writeLex(" 40", exportHeight);

        // Rotation is written only when nonzero, negated because of the Y flip.
        if (engine.tmpAngle != 0.0)
            writeLex(" 50", -engine.tmpAngle);

        // The content carries the font, the style and the line breaks as inline MTEXT codes built
        // by getText.
        writeLex("  1", getText(bg));
        writeLex("  7", LEX_VALUE_STANDARD);
        writeLex(" 73", "2"); // spacing style
        writeLex(" 44", "1.1"); // spacing factor
    }

    /**
     * Builds the MTEXT content from the first line's settings: width factor, font name, bold and
     * italic flags, and an underline start when style bit 4 is set; all lines are then joined by
     * \P. For example, WidthScale 1.0, font Arial, style 5 and lines Hello and World give
     * {\W1.0;\fArial|b1|i0|;\LHello\PWorld}. A missing font name becomes Arial.
     */
    private String getText(Paragraph bg) {
        RectTextLine line;
        int count;
        String text0, text, fontName;
        String lu, li, lb;
        double widthScale;

        if ((bg.Lines == null) || (bg.Lines.isEmpty()))
            return "";

        count = bg.Lines.size();
        widthScale = bg.WidthScale;
        line = (RectTextLine) bg.Lines.get(0);
        fontName = line.FontName != null && !line.FontName.isEmpty() ? line.FontName.trim() : "Arial";
        byte fontStyle = line.FontStyle;

        final StringBuilder sb = new StringBuilder();

        lu = (fontStyle & 4) != 0 ? ";\\L" : ";";
        li = (fontStyle & 2) != 0 ? "i1" : "i0";
        lb = (fontStyle & 1) != 0 ? "b1" : "b0";

        text0 = line.Text != null ? line.Text : "";
        sb.
                append("{\\W").
                append(widthScale).
                append(';').
                append("\\f").
                append(fontName).
                append('|').
                append(lb).
                append('|').
                append(li).
                append('|').
                append(lu).
                append(text0);

        for (int i = 1; i < count; i++) {
            line = (RectTextLine) bg.Lines.get(i);
            text = line.Text != null ? line.Text : "";
            sb.
                    append("\\P").
                    append(text);
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Worked example with SideX 100, SideY 40, font height 10 and WidthScale 1: x = -50 + 2.822 =
     * -47.178, and y = -(-20 + 40 - 8.691) - 7.202 = -18.511.
     */
    private RealPoint correctParagraphInsPoint(Paragraph bg, double fh, boolean top) {
        double x, x0, y, y0;

        x0 = -0.5 * Math.abs(bg.SideX);
        y0 = -0.5 * Math.abs(bg.SideY);

        x = x0 + calcMarginLeftByFontHeight(fh) * bg.WidthScale;
        y = -(y0 + bg.SideY - calcTopAndCapHeightByFontHeight(fh));
        if (top)
            y -= calcCapHeightByFontHeight(fh);

        return new RealPoint(x, y);
    }

    private static double calcCapHeightByFontHeight(double fh) {
        return fh / FONT_TXT_HEIGHT_COEF;
    }

    /**
     * Fixed multiplier from font height, so a font height of 10 gives about 8.691.
     */
    private static double calcTopAndCapHeightByFontHeight(double fh) {
        return fh * 0.8691316564638099;
    }

    private static double calcMarginLeftByFontHeight(double fh) {
        return fh * FONT_TXT_MARGIN_LEFT_COEF;
    }

    //***********************
    private void writeAttributeDef(AttributeDef bg, RealPoint offset) {
        // ATTDEF is written as a text entity with the attribute-definition subclass, and its
        // default text is all lines concatenated.
        writeName("ATTDEF", "AcDbText");
        writeAttribute(bg, false, "AcDbAttributeDefinition", getAttValue(bg), offset);
    }

    /**
     * Concatenates the text of every line with no separator, skipping null texts, so lines A and B
     * give AB; Lines itself is read without a null check.
     */
    private String getAttValue(Attribute bg) {
        RectTextLine line;
        int count;

        if (bg.Lines.isEmpty())
            return "";

        count = bg.Lines.size();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < count; i++) {
            line = (RectTextLine) bg.Lines.get(i);
            if (line.Text != null)
                sb.append(line.Text);
        }

        return sb.toString();
    }

    /**
     * Shared by ATTDEF and ATTRIB. The text point is the local point (-CenterX, -CenterY) mapped
     * through GTM, and the height follows the same rule as for paragraphs.
     */
    private void writeAttribute(Attribute bg, boolean isAttRef,
                                String className, String text, RealPoint offset) {
        double x, y, lfHeight, fh;
        double exportHeight;
        double angle;
        double halfW, halfH;
        double[] points;

        points = new double[]{
                bg.TransProps != null ? -bg.TransProps.CenterX : 0,
                bg.TransProps != null ? -bg.TransProps.CenterY : 0
        };
        points = engine.MulPoints(points);

        x = points[0] + offset.x;
        y = -points[1] - offset.y;

        writePoint(x, y);


        RectTextLine line = (RectTextLine) bg.Lines.get(0);

        lfHeight = bg.lfHeight;
        if (lfHeight < 1e-12)
            lfHeight = (2.0 * line.SideY / 3.0);
        fh = lfHeight;

        exportHeight = calcCapHeightByFontHeight(fh);

        writeLex(" 40", exportHeight);
        writeLex("  1", text);

        // Definitions use their own angle, negated. References derive the angle in degrees from
        // the mapped bottom edge, with Y reversed for the flip: mapped ends (0,0) and (10,0) give
        // 0, and (0,0) and (0,10) give -90.
        angle = bg.TransProps != null ? -bg.TransProps.Angle : 0.0;
        if (isAttRef) {
            halfW = 0.5 * bg.SideX;
            halfH = 0.5 * bg.SideY;

            points = new double[]{-halfW, -halfH, halfW, -halfH};
            points = engine.MulPoints(points);

            angle = Math.atan2(points[1] - points[3], points[2] - points[0]) * 180.0 / Math.PI;
        }

        if (angle != 0.0)
            writeLex(" 50", angle);

        if (bg.WidthScale != 0.0)
            writeLex(" 41", bg.WidthScale);

        // The tag (group 2) is the caption, and only definitions add the prompt (group 3), set to
        // the same caption. Flags are 1 for invisible, plus 2 when constant.
        writeLex("100", className);
        String caption = (bg.StringProps != null && bg.StringProps.Caption != null) ? bg.StringProps.Caption : "";
        writeLex("  2", caption);
        if (!isAttRef)
            writeLex("  3", caption);

        int flags = bg.invisible() ? 1 : 0;
        if (bg.constant())
            flags += 2;
        writeLex(" 70", flags);
    }

    //***********************
    private void writeBlock(GraphicBlock block, RealPoint offset) {
        // Empty blocks write nothing. The body is written once per block ID with an identity
        // transform and zero angle, so it is stored in the block's own coordinates. The INSERT
        // placement then comes from calcInsertParams, which reads the block's own transform
        // properties, not GTM.
        if ((block.Objects == null) || (block.Objects.isEmpty()))
            return;

        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;
        engine.tmpAngle = 0;

        try {
            engine.GTM.setToIdentity();

            BlockEntry blockEntry = blocksHash.get(block.ID);
            if (blockEntry == null) {
                // sb is redirected into the new entry's buffer and restored in finally, and
                // writeEndBlock always closes and copies the body, even if a child fails. A nested
                // block finishes first, so its body lands in sbPhxBlocks before its parent's.
                StringBuilder prevSb = sb;
                try {
                    blockEntry = writeBeginBlock(block.ID, null);

                    int count = block.Objects.size();
                    for (int i = 0; i < count; i++) {
                        BaseGraphic bg = block.Objects.get(i);
                        if (bg != null)
                            writeShape(bg, offset);
                    }
                } finally {
                    writeEndBlock(); // save to sbPhxBlocks
                    sb = prevSb;
                }
            }

            writeBlockInsert(block, blockEntry.name, null, false, offset);
        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }

    /**
     * Writes an INSERT with the block name, the insertion point from calcInsertParams (offset and
     * flipped), black color, scale only where it is not 1, and the angle negated for the Y flip.
     * withAtt adds 66 = 1, which announces ATTRIB entities to follow; the caller must then write
     * them and a SEQEND.
     */
    private void writeBlockInsert(GraphicBlock block, String name, RealPoint center, boolean withAtt, RealPoint offset) {
        RealPoint org = new RealPoint(0.0, 0.0);
        RealPoint scale = new RealPoint(1.0, 1.0);
        double angle;

        angle = calcInsertParams(block, center, org, scale);

        writeName("INSERT", "AcDbBlockReference");

        if (withAtt)
            writeLex(" 66", 1);

        writeLex("  2", name);
        writePoint(org.x + offset.x, -org.y - offset.y);
        writeColor(Color.BLACK, false);

        if (scale.x != 1.0)
            writeLex(" 41", scale.x);
        if (scale.y != 1.0)
            writeLex(" 42", scale.y);

        if (angle != 0.0)
            writeLex(" 50", -angle);
    }

    /**
     * A missing name becomes "Phx_block_" plus the id with no decimals, so 42.0 gives
     * Phx_block_42. The BLOCK_RECORD goes to sbBlkRecs as a table record, and the entry is
     * registered before any child is written. sb is left pointing at the entry's buffer after the
     * BLOCK header at base point 0,0, so the caller must restore it.
     */
    private BlockEntry writeBeginBlock(double id, String name) {
        if (name == null || name.isEmpty())
            name = "Phx_block_" + String.format("%.0f", id);

        BlockEntry blockEntry = new BlockEntry(id, name);

        this.sb = sbBlkRecs;
        writeName("BLOCK_RECORD", "AcDbBlockTableRecord");
        writeLex("  2", name);

        blocksHash.add(blockEntry);

        // block body goes to the entry's own buffer
        this.sb = blockEntry.sb;
        writeName("BLOCK", "AcDbBlockBegin");
        writeLex("  2", name);
        writeLex(" 10", "0");
        writeLex(" 20", "0");
        writeLex(" 70", "0");

        return blockEntry;
    }

    /**
     * Must run while sb is the entry's buffer: it ends the block and copies the whole body to
     * sbPhxBlocks.
     */
    private void writeEndBlock() {
        writeName("ENDBLK", "AcDbBlockEnd");

        sbPhxBlocks.append(this.sb);
    }

    /**
     * Fills scale and returns the angle from the block's TransProps, using 1, 1 and 0 when they
     * are absent. With no explicit center, and either no transform or a center within 1e-12 of
     * zero, the origin is the block's OrgX/OrgY. Otherwise -center, or (0,0), is mapped through
     * the block's own transform; if that transform only shifted by (100, 0), center (5, 0) would
     * give origin (95, 0).
     */
    private double calcInsertParams(GraphicBlock block, RealPoint center, RealPoint org, RealPoint scale) {
        boolean isCenter = center != null;
        boolean isTrans = block.TransProps != null;

        scale.x = isTrans ? block.TransProps.ScaleX : 1.0;
        scale.y = isTrans ? block.TransProps.ScaleY : 1.0;
        double angle = isTrans ? block.TransProps.Angle : 0.0;

        if (!isCenter && (!isTrans
                || (Math.abs(block.TransProps.CenterX) <= 1e-12 && Math.abs(block.TransProps.CenterY) <= 1e-12))) {
            org.x = block.OrgX;
            org.y = block.OrgY;
            return angle;
        }

        org.x = isCenter ? -center.x : 0.0;
        org.y = isCenter ? -center.y : 0.0;

        double[] points = new double[]{org.x, org.y};

        final AffineTransform tm = SchemeEngine.GenTransform(block);
        final double[] pts = SchemeEngine.MulPointsTM(tm, points);
        org.x = pts[0];
        org.y = pts[1];

        return angle;
    }

    /**
     * On the first use of a source id, the block is found as a primitive (first by id and library,
     * then by id alone) and its body is written into a new block named after the primitive's
     * caption. Later inserts with the same id reuse the entry and its stored center.
     */
    private void writeInsert(PhxGraphicInsert insert, RealPoint offset) {
        Primitive prim;
        GraphicBlock block;
        BlockEntry blockEntry;

        blockEntry = blocksHash.get(insert.SourceID);
        final RealPoint center;
        if (blockEntry == null) {
            prim = s.primById(insert.SourceID, insert.LibID);
            if (prim == null)
                prim = s.primById(insert.SourceID);

            if (prim == null || prim.BG == null)
                return;

            block = (GraphicBlock) prim.BG;

            if ((block == null) || (block.Objects == null) || (block.Objects.isEmpty()))
                return;

            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(engine.GTM);
            double oldAngle = engine.tmpAngle;
            engine.tmpAngle = 0;

            // insertMode is on only while the body is written and is reset in finally along with
            // the transform and the angle; the body's shapes get the primitive's center as their
            // offset.
            insertMode = true;

            try {
                engine.GTM.setToIdentity();

                StringBuilder prevSb = sb;
                try {
                    blockEntry = writeBeginBlock(block.ID, prim.Caption);

                    blockEntry.centerX = prim.BG.TransProps != null ? prim.BG.TransProps.CenterX : 0.0;
                    blockEntry.centerY = prim.BG.TransProps != null ? prim.BG.TransProps.CenterY : 0.0;
                    center = new RealPoint(blockEntry.centerX, blockEntry.centerY);

                    int count = block.Objects.size();
                    for (int i = 0; i < count; i++) {
                        BaseGraphic bg = block.Objects.get(i);
                        if (bg != null)
                            writeShape(bg, center);
                    }
                } finally {
                    writeEndBlock(); // save to sbPhxBlocks
                    sb = prevSb;
                }
            } finally {
                engine.GTM.setTransform(OldGTM);
                engine.tmpAngle = oldAngle;
                insertMode = false;
            }
        } else {
            center = new RealPoint(blockEntry.centerX, blockEntry.centerY);
        }

        int attCount = insert.Attributes != null ? insert.Attributes.size() : 0;

        // An attribute counts only when it is not constant and has text lines. If any attribute
        // qualifies, the INSERT announces attributes, each qualifying one is written as an ATTRIB,
        // and SEQEND closes the list; otherwise a plain INSERT is written.
        boolean attNotConstant = false;
        for (int i = 0; i < attCount; i++) {
            final AttributeRef att = (AttributeRef) insert.Attributes.get(i);
            if (att != null && !att.constant() && att.Lines != null && !att.Lines.isEmpty()) {
                attNotConstant = true;
                break;
            }
        }

        if (attNotConstant) {
            writeBlockInsert(insert, blockEntry.name, center, true, offset);

            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(engine.GTM);
            double oldAngle = engine.tmpAngle;
            engine.tmpAngle = insert.TransProps != null ? insert.TransProps.Angle : 0.0;

            try {
                // GTM is replaced, not composed, with the insert's transform, so attributes are
                // placed from the insert alone.
                engine.GTM.setTransform(SchemeEngine.GenTransform(insert));

                for (int i = 0; i < attCount; i++) {
                    final AttributeRef att = (AttributeRef) insert.Attributes.get(i);
                    if (att != null && !att.constant() && att.Lines != null && !att.Lines.isEmpty())
                        writeAttributeRef(att, offset);
                }
            } finally {
                engine.GTM.setTransform(OldGTM);
                engine.tmpAngle = oldAngle;
            }

            writeName("SEQEND", "");
        } else {
            writeBlockInsert(insert, blockEntry.name, center, false, offset);
        }
    }

    /**
     * Composes the attribute's transform and angle onto the insert's and restores both in finally.
     * The color comes from the first line's font color, and a zero offset is passed so the
     * position comes only from GTM.
     */
    private void writeAttributeRef(AttributeRef bg, RealPoint offset) {
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;

        if (bg.TransProps != null && bg.TransProps.Angle != 0) {
            engine.tmpAngle += bg.TransProps.Angle;
        }

        try {
            engine.GTM.concatenate(SchemeEngine.GenTransform(bg));

            writeName("ATTRIB", "AcDbText");
            RectTextLine line = (RectTextLine) bg.Lines.get(0);
            Color fontColor = engine.getActualFontColor(line.FontColor);
            writeColor(fontColor, false);

            writeAttribute(bg, true, "AcDbAttribute", getAttValue(bg), new RealPoint(0.0, 0.0));
        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }
}
