/*
 * A report band reads its page layout, numbering, protection and print options from tagged input,
 * exposes them to scripts, and turns itself into a document section. readTag handles the band's
 * own tags and passes any other tag to the container superclass. generate later pushes the
 * collected values into the document and a new section, then lets each generated BandItem child
 * fill a header, a footer or the body. Page size, orientation and page margins live in a
 * PageSettings object that becomes the document's root settings, while the other options are
 * private fields declared at the end of the class.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.PageFormatLibrary;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ReportBand extends WebControlContainer<WebControl> {

    /**
     * Band-level tags handled by readTag.
     */
    public static final int TAG_WEB_BAND_MARGINS = 40;
    public static final int TAG_WEB_REPORT_SIZE = 41;
    public static final int TAG_WEB_REPORT_PAGE_ORIENTATION = 42;
    public static final int TAG_WEB_REPORT_USE_XLS_SCALE = 43;
    public static final int TAG_WEB_REPORT_XLS_SCALE = 44;
    public static final int TAG_WEB_REPORT_MAX_PAGES_PER_WIDTH = 45;
    public static final int TAG_WEB_REPORT_MAX_PAGES_PER_HEIGHT = 46;
    public static final int TAG_WEB_REPORT_DIMENSION = 48;
    public static final int TAG_WEB_REPORT_PAGE_NUMBERS = 49;
    /**
     * Tags 1 to 7 are used only inside the nested page-number block read by PageNumbers.load, not
     * by readTag.
     */
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_ENABLED = 1;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_LOCATION = 2;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_ALIGN = 3;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_AT_FIRST_PAGE = 4;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_MARGIN = 5;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_FONT = 6;
    public static final int TAG_WEB_REPORT_PAGE_NUMBER_CAPTION = 7;
    public static final int TAG_WEB_REPORT_PAGE_CAPTION = 50;
    public static final int TAG_WEB_REPORT_BLACK_N_WHITE = 51;
    public static final int TAG_WEB_REPORT_FIRT_PAGE_PROTECTION = 52;
    public static final int TAG_WEB_REPORT_ALL_PAGE_PROTECTION = 53;
    public static final int TAG_WEB_REPORT_GRID_NOT_SHOW = 54;

    public static final int TAG_WEB_REPORT_HEADER_MARGIN = 55;
    public static final int TAG_WEB_REPORT_FOOTER_MARGIN = 56;

    public static final int TAG_WEB_REPORT_ZOOM = 58;

    private final PageSettings pageSettings;

    public ReportBand(Task task, Scriptable scope, ComponentHeader header) {
        super(task, scope, header);

        // Each child settings object takes this band as its parent scope.
        pageSettings = new PageSettings(this);
        pageNumbers = new PageNumbers(this);
        firstPageProtection = new SheetProtection(this);
        allPageProtection = new SheetProtection(this);
    }

    @Override
    protected WebControl createElementControl(ComponentHeader header) throws IOException, InformException {
        return ReportControlFactory.createControl(task, this, header);
    }

    /**
     * Cloning a band always yields null.
     */
    @Override
    public WebControl createClone(Task task, Scriptable scope) {
        return null;
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        byte[] bytes;

        switch (tag) {
            case TAG_WEB_BAND_MARGINS:
                pageSettings.pageMargins.load(in.getSubStreamReader());
                break;

            // The payload holds two little-endian doubles: the width at byte 0 and the height at
            // byte 8, which makes 16 bytes in all.
            case TAG_WEB_REPORT_SIZE:
                bytes = in.getRaw();
                pageSettings.pageWidth = LittleEndian.getDouble(bytes, 0);
                pageSettings.pageHeight = LittleEndian.getDouble(bytes, 8);
                break;

            case TAG_WEB_REPORT_PAGE_ORIENTATION:
                pageSettings.orientation = ReportPageOrientation.create(in.getInt());
                break;

            // Flag tags carry no value that is read. Their presence sets the flag to true, and
            // readTag never sets it back to false.
            case TAG_WEB_REPORT_USE_XLS_SCALE:
                useXlsScale = true;
                break;

            // Scale, like zoom, is a little-endian short taken from the first two bytes of the raw
            // payload.
            case TAG_WEB_REPORT_XLS_SCALE:
                bytes = in.getRaw();
                scale = LittleEndian.getShort(bytes, 0);
                break;

            case TAG_WEB_REPORT_MAX_PAGES_PER_WIDTH:
                maxPagesPerWidth = in.getInt();
                break;

            case TAG_WEB_REPORT_MAX_PAGES_PER_HEIGHT:
                maxPagesPerHeight = in.getInt();
                break;

            case TAG_WEB_REPORT_DIMENSION:
                dimension = in.getAnsi();
                break;

            // The page-number block is passed on as raw bytes and parsed by the byte-array
            // overload of PageNumbers.load.
            case TAG_WEB_REPORT_PAGE_NUMBERS:
                pageNumbers.load(in.getSubStreamData());
                break;

            case TAG_WEB_REPORT_PAGE_CAPTION:
                pageCaption = in.getString();
                break;                

            case TAG_WEB_REPORT_BLACK_N_WHITE:
                blackNwhite = true;
                break;

            case TAG_WEB_REPORT_FIRT_PAGE_PROTECTION:
                firstPageProtection.load(in.getSubStreamReader());
                break;

            case TAG_WEB_REPORT_ALL_PAGE_PROTECTION:
                allPageProtection.load(in.getSubStreamReader());
                break;
            case TAG_WEB_REPORT_GRID_NOT_SHOW:
                gridNotShow = true;
                break;

            // Header and footer margins go into the band's own fields and are copied into
            // pageSettings only in generate.
            case TAG_WEB_REPORT_HEADER_MARGIN:
                headerMargin = in.getDouble();
                break;

            case TAG_WEB_REPORT_FOOTER_MARGIN:
                footerMargin = in.getDouble();
                break;

            case TAG_WEB_REPORT_ZOOM:
                bytes = in.getRaw();
                zoom = LittleEndian.getShort(bytes, 0);
                break;

            default:
                super.readTag(tag, in);
                break;
        }
    }

    @Override
    public void print(Writer out) throws IOException {
        for (WebControl c : controls) {
            c.print(out);
        }
    }

    @Override
    public String getClassName() {
        return "Band";
    }

    /**
     * beforeGenerate runs first, and an invisible band adds nothing to the document.
     */
    public void generate(Document document) throws Exception {

        beforeGenerate();

        if (getVisible()) {
            
            int color = getColor();
            Font font = getFont();
            // In black-and-white mode the document is told about it, the band colour becomes the
            // fixed value 0x1fffffff, and the colour of the font returned by getFont is set to 0
            // on that object itself.
            if (blackNwhite) {
                document.setUseBlackAndWhite(blackNwhite);
                color = 0x1fffffff;
                if (font != null) {
                    font.setColor(0);
                }
            }

            // pageSettings is filled before it is registered as the root settings, so the document
            // receives this band's colour, font and margins.
            pageSettings.color = color;
            pageSettings.font.assign(font);
            pageSettings.headerMargin = headerMargin;
            pageSettings.footerMargin = footerMargin;

            document.setRootPageSettings(pageSettings);
            document.setDocumentFont(font);

            DocSection section = document.appendSection();

            section.setFont(font);
            section.setColor(color);
            section.setMargins(pageSettings.pageMargins);
            section.setPageCaption(pageCaption);
            section.setPageNumbers(pageNumbers);
            section.setPageWidth(pageSettings.pageWidth);
            section.setPageHeight(pageSettings.pageHeight);
            section.setMaxPagesPerHeight(maxPagesPerHeight);
            section.setMaxPagesPerWidth(maxPagesPerWidth);
            section.setUseXlsScale(useXlsScale);
            section.setScale(scale);
            section.setZoom(zoom);
            section.setOrientation(pageSettings.orientation);
            section.setDimension(dimension);
            section.setBlackAndWhite(blackNwhite);
            section.setGridNotShow(gridNotShow);
            section.setFirstPageProtection(firstPageProtection);
            section.setAllPageProtection(allPageProtection);
            section.setHeaderMargin(headerMargin);
            section.setFooterMargin(footerMargin);

            // Children are skipped unless isGenerated is true and they are BandItems. A header or
            // footer item gets a new region for the pages that getOutputRegionPages names. A body
            // item returns the section that later items continue in, so one item can switch the
            // remaining items to a new section.
            for (WebControl control : controls) {
                if (control.isGenerated() && control instanceof BandItem) {
                    BandItem item = (BandItem) control;
                    // 1 = page header, 2 = page footer, anything else goes into the body
                    switch(item.getOutputRegion()) {
                        case 1:
                            item.generate(document, section.createHeader(item.getOutputRegionPages()));
                            break;
                        case 2:
                            item.generate(document, section.createFooter(item.getOutputRegionPages()));
                            break;
                        default:
                            section = item.generate(document, section);
                    }
                }
            }
        }
    }

    @SmartScriptableObject.PropertyTag
    public TableMargins getMargins() {
        return pageSettings.pageMargins;
    }

    @SmartScriptableObject.PropertyTag
    public PageNumbers getPageNumbers() {
        return pageNumbers;
    }

    @SmartScriptableObject.PropertyTag    
    public String getPageCaption() {
        return pageCaption;
    }
    
    public void setPageCaption(String pageCaption) {
        this.pageCaption = pageCaption;
    }

    /**
     * When the first argument is a ReportTable, this returns a clone parented to this band, with
     * afterLoad called on it, or null if cloning fails. Otherwise it returns a new empty table
     * with a fresh id. In both cases the table is not added to the band's children.
     */
    @SmartScriptableObject.FunctionTag
    public static Object createTable(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {

        ReportBand self = (ReportBand) thisObj;
        if (args.length > 0 && (args[0] instanceof ReportTable)) {
            ReportTable table = (ReportTable) args[0];
            table = table.createClone(self.task, self);
            if (table != null) {
                table.afterLoad();
            }
            return table;
        }

        ReportTable table = new ReportTable(self.task, self, self.task.generateId(), null);

        return table;
    }

    /**
     * Accepts only a ReportTable or a ReportParagraph from the same task. An optional second
     * argument names the existing child to insert before. For example, with children [A, B],
     * inserting t before B puts t at index 1 and gives [A, t, B]; with no anchor, t is appended at
     * index 2. Missing arguments, a wrong type, another task or an unknown anchor all return null
     * and leave the list unchanged.
     */
    @SmartScriptableObject.FunctionTag
    public static Object insertControl(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

        Object insertionObject;
        int insertionIndex;
        WebControl insertedControl = null;

        if (1 > args.length) {
            return null;
        }

        ReportBand self = (ReportBand) thisObj;
        Object control = args[0];

        if (control instanceof ReportTable) {
            insertedControl = (WebControl) control;
        }
        else if (control instanceof ReportParagraph) {
            insertedControl = (WebControl) control;
        }

        if (insertedControl == null || insertedControl.getTask() != self.task) {
            return null;
        }

        insertionIndex = self.controls.size();
        if (1 < args.length) {
            insertionObject = args[1];
            insertionIndex = self.controls.indexOf(insertionObject);
            if (insertionIndex < 0) {
                return null;
            }
        }

        self.controls.add(insertionIndex, insertedControl);

        return insertedControl;
    }
    
    /**
     * Finds the format id that matches the current width, height and landscape flag.
     */
    @SmartScriptableObject.PropertyTag
    public int getPageFormat() {
        return PageFormatLibrary.pageFormat(
                pageSettings.pageWidth,
                pageSettings.pageHeight,
                pageSettings.orientation == ReportPageOrientation.LANDSCAPE).id;
    }    
    /**
     * A format with a zero or negative width or height leaves the page unchanged. Otherwise
     * orientation, height and width are all taken from the format.
     */
    public void setPageFormat(int format) {
        PageFormatLibrary.PageFormat pageFormat = PageFormatLibrary.pageFormat(format);
        if (pageFormat.height > 0 && pageFormat.width > 0) {
            if (pageFormat.landscape)
                pageSettings.orientation = ReportPageOrientation.LANDSCAPE;
            else
                pageSettings.orientation = ReportPageOrientation.PORTRAIT;
            pageSettings.pageHeight = pageFormat.height;
            pageSettings.pageWidth = pageFormat.width;
        }
    }

    @SmartScriptableObject.PropertyTag
    public boolean getBlackAndWhite() {
        return blackNwhite;
    }

    public void setBlackAndWhite(boolean blackAnsWhite) {
        this.blackNwhite = blackAnsWhite;
    }

    @SmartScriptableObject.PropertyTag
    public boolean getGridNotShow() {
        return gridNotShow;
    }

    public void setGridNotShow(boolean gns) {
        gridNotShow = gns;
    }

    @SmartScriptableObject.PropertyTag
    public double getHeaderMargin() {
        return headerMargin;        
    }

    public void setHeaderMargin(double hm) {
        this.headerMargin = hm;
    }

    @SmartScriptableObject.PropertyTag
    public double getFooterMargin() {
        return footerMargin;
    }

    public void setFooterMargin(double fm) {
        this.footerMargin = fm;
    }

    /**
     * Defaults: one page wide and one page high, with zoom and scale at 100.
     */
    private int maxPagesPerWidth = 1;
    private int maxPagesPerHeight = 1;
    private short zoom = 100;
    private short scale = 100;
    private boolean useXlsScale = false;
    private final PageNumbers pageNumbers;
    private String pageCaption = "";
    private boolean blackNwhite = false;
    private boolean gridNotShow = false;
    /**
     * Read as an ANSI string and passed unchanged to the section.
     */
    private String dimension = "";
    /**
     * Loaded from the first-page and all-pages protection tags and handed to the section as they
     * are.
     */
    private final SheetProtection firstPageProtection;
    private final SheetProtection allPageProtection;

    /**
     * These defaults match PageSettings; generate copies these values over the ones held in
     * pageSettings.
     */
    private double headerMargin = 12.5;
    private double footerMargin = 12.5;

}
