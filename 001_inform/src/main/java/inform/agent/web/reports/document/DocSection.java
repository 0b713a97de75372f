/*
 * Models one section of a report document: an ordered list of section elements (paragraphs,
 * tables, page breaks) together with page layout, per-page sheet protection, running headers and
 * footers, and background image parameters. Script code builds the section through the tagged
 * append, create and add methods. Before output, prepareStore drops empty running titles and
 * settles header and footer precedence, and finalizeDocument lets every element calculate into the
 * shared positions before any element finalizes. store writes the settings as numbered tags and
 * then each visible element as a nested blob, and readTag reverses this. Running headers and
 * footers are themselves DocSection instances owned by the same document.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.controls.ReportTable;
import inform.agent.web.reports.controls.SheetProtection;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DocSection extends DocComponent {
    public DocSection(Document document) {
        super(document);
        this.setParentScope(document);
        // The four helpers are created once with this section as owner and are final; their
        // setters copy values in through assign instead of replacing the objects.
        margins = new TableMargins(this);
        pageNumbers = new PageNumbers(this);
        firstPageProtection = new SheetProtection(this);
        allPageProtection = new SheetProtection(this);
    }
    
    /**
     * Appends a table built from a control; unlike add, it does not check for duplicates.
     */
    public DocTable addTable(ReportTable control) {
        DocTable table = new DocTable(this, control);
        lines.add(table);
        return table;
    }
    
    /**
     * The parameter shadows the field, so this.positions is the source and the argument is the
     * target; each stored position value is copied across.
     */
    public void calculate(CellPositions positions) throws InformException {
        for (Cursor.Double c: this.positions.values())
            positions.setPosition(c.value);
    }
    
    public CellPositions getPositions() {
        return positions;
    }
    
    public TableMargins margins() {
        return margins;
    }

    public PageNumbers pageNumbers() {
        return pageNumbers;
    }
    
    /**
     * Returns null for a null or empty title so that nothing is kept for it; a non-empty title is
     * prepared and returned unchanged. For example, a header with settings but no lines comes back
     * as null.
     */
    DocSection prepareRunningTitle(DocSection rt) {
        if (rt != null)
            if (rt.isEmpty())
                rt = null;
            else
                rt.prepareStore();
        
        return rt;
    }
    
    @Override
    public void prepareStore() {
        // The base class is prepared first, then every element in list order, then the page
        // numbers against the owning document.
        super.prepareStore();
        
        for (SectionElement line: lines)
            line.prepareStore();
        
        pageNumbers.prepareStore(document);

        // An all-pages header takes precedence: if it survives, the first-page and other-pages
        // headers are discarded. For example, with one paragraph in both allPagesHeader and
        // firstPageHeader, firstPageHeader becomes null; if allPagesHeader is empty, it becomes
        // null and the other two are kept only if they are non-empty.
        allPagesHeader = prepareRunningTitle(allPagesHeader);
        if (allPagesHeader != null) {
            firstPageHeader = null;
            otherPagesHeader = null;
        } else {
            firstPageHeader = prepareRunningTitle(firstPageHeader);
            otherPagesHeader = prepareRunningTitle(otherPagesHeader);
        }

        // Footers follow the same precedence rule, independently of the headers.
        allPagesFooter = prepareRunningTitle(allPagesFooter);
        if (allPagesFooter != null) {
            firstPageFooter = null;
            otherPagesFooter = null;
        } else {
            firstPageFooter = prepareRunningTitle(firstPageFooter);
            otherPagesFooter = prepareRunningTitle(otherPagesFooter);
        }
    }
    
    @Override
    public void finalizeDocument() {
        // Every element calculates into the shared positions before the base class and any element
        // finalizes, so finalization sees the complete positions.
        for (SectionElement line: lines)
            line.calculate(positions);

        super.finalizeDocument();

        for (SectionElement line: lines)
            line.finalizeDocument();
        
        // Null checks are needed because prepareStore may have cleared any of these slots.
        if (allPagesHeader != null) allPagesHeader.finalizeDocument();
        if (firstPageHeader != null) firstPageHeader.finalizeDocument();
        if (otherPagesHeader != null) otherPagesHeader.finalizeDocument();
        if (allPagesFooter != null) allPagesFooter.finalizeDocument();
        if (firstPageFooter != null) firstPageFooter.finalizeDocument();
        if (otherPagesFooter != null) otherPagesFooter.finalizeDocument();
    }

    @Override
    public void store(TaggedWriter out) throws InformException, IOException {
        super.store(out);
        
        // Positions are written under tag 6, but readTag ignores tag 6, so they travel one way
        // only.
        positions.storeAs(6, out);
            
        margins.storeAs(40, out);
        pageNumbers.stroreAs(41, out);
        
        // Tags 42 to 45, 50 and 51 are always written; protections are written only when enabled.
        out.putString(42, pageCaption);
        out.putDouble(43, pageWidth);
        out.putDouble(44, pageHeight);
        out.putInt32(45, orientation.value());
        
        if (firstPageProtection.getEnabled())
            firstPageProtection.storeAs(47, out);

        if (allPageProtection.getEnabled())
            allPageProtection.storeAs(48, out);

        // Tags 46 and 49 carry no value: readTag sets the flag to true when it sees them, so false
        // is encoded by leaving the tag out.
        if (blackNwhite)
            out.putEmpty(46);

        if (gridNotShow)
            out.putEmpty(49);

        out.putDouble(50, headerMargin);
        out.putDouble(51, footerMargin);

        // readTag accepts tag 1 as an element only after it has seen tag 39, so this marker must
        // be written before the element loop.
        out.putEmpty(39);
        
        // Invisible elements are left out of the output entirely.
        for (SectionElement line: lines)
            if (line.isVisible()) {
                // Each element is written to its own buffer through a fresh writer and flushed
                // before the buffer is emitted, so its tags stay inside one raw 0xca blob instead
                // of mixing with the section's own tags.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter(stream);
                line.store(writer);
                writer.flush();
            
                // The element type goes first under tag 1; on load, readTag uses this type to
                // choose which kind of element to append before reading the body stream.
                out.putInt32(1, line.getType().value());
                out.putRaw(0xca, stream);
            }
     }

    @Override
    public void beforeLoad() throws InformException, IOException {
        super.beforeLoad();
        // Clearing the marker means a reloaded section ignores element tags until tag 39 appears
        // again.
        isBegin = false;
    }
    
    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        switch (tag) {
            case 39:
                isBegin = true;
                break;
            case 40:
                margins.load(in.getStreamReader());
                break;
            case 41:
                // Page numbers take whatever font the section holds at the moment tag 41 is read,
                // so the result depends on the order of tags in the stream.
                pageNumbers.setFont(this.getFont());
                pageNumbers.load(in.getStreamReader());
                break;
            case 42:
                pageCaption = in.getAnsi();
                break;
            case 43:
                pageWidth = in.getDouble();
                break;
            case 44:
                pageHeight = in.getDouble();
                break;
            case 45:
                int buff = in.getInt();
                orientation = ReportPageOrientation.create(buff);
                break;
            case 46:
                // Black-and-white mode also sets the flag on the document, forces font color 0 and
                // sets a fixed section color; the font is read, changed and set back so that the
                // change goes through the setter.
                blackNwhite = true;
                document.setUseBlackAndWhite(blackNwhite);
                int color = 536870911;
                Font font = this.getFont();
                font.setColor(0);
                this.setFont(font);
                this.setColor(color);
                break;
            case 47:
                in.skip();
                firstPageProtection.load(in.getSubStreamReader());
                break;
            case 48:
                in.skip();
                allPageProtection.load(in.getSubStreamReader());
                break;
            case 49:
                gridNotShow = true;
                break;
            case 50:
                headerMargin = in.getDouble();
                break;
            case 51:
                footerMargin = in.getDouble();
                break;
            case 53:
                // store writes none of tags 53 to 62; these values are set only by loading or by
                // the setters.
                useXlsScale = true;
                break;
            case 54:
                byte[] scaleBytes = in.getRaw();
                // Only the first two bytes are used, read little-endian; for example, bytes 0x64
                // 0x00 give 100.
                scale = LittleEndian.getShort(scaleBytes, 0);
                break;
            case 55:
                maxPagesPerWidth = in.getInt();
                break;
            case 56:
                maxPagesPerHeight = in.getInt();
                break;
            case 57:
                dimension = in.getAnsi();
                break;
            case 58:
                byte[] zoomBytes = in.getRaw();
                zoom = LittleEndian.getShort(zoomBytes, 0);
                break;
            case 59:
                loadBGImageParams(in.getStreamReader());
                break;
            case 60:
                pageBreakPreview = true;
                break;
            case 61:
                password = in.getAnsi();
                break;
            case 62:
                TaggedReader sr = in.getStreamReader();
                // Each subtag 1 appends one width and other subtags are skipped; the list is never
                // cleared, so loading twice adds to the existing widths.
                while(sr.next())
                    switch(sr.getCurrentTag()) {
                        case 1:
                            double buff_ = sr.getDouble();
                            widths.add(buff_);
                            break;
                    }
                break;
            case 1:
                // Element tags that arrive before marker 39 are ignored.
                if (!isBegin)
                    break;
                
                SectionElement element = null;
                
                Type type = Type.create(in.getInt());
                
                switch (type) {
                    case PARAGRAPH:
                        element = appendParagraph();
                        break;
                        
                    case TABLE:
                        element = appendTable();
                        break;
                        
                    // A page break is appended directly and has no body to load, because element
                    // stays null.
                    case PageBreak:
                        addPageBreak();
                        break;
                }
                
                // For any type not handled by the switch, element stays null, so nothing is
                // appended and no body stream is read.
                if (element != null)
                    element.load(in.getStreamReader());
                break;
            case 6:
                // Stored positions are not loaded.
                break;
            default:
                // All remaining tags, including the base component's settings, are handled by the
                // parent class.
                super.readTag(tag, in);
        }
    }
    
    /**
     * Reads subtags 1 to 6 of the background block; unknown subtags are skipped.
     */
    private void loadBGImageParams(TaggedReader in) throws InformException, IOException {
        while(in.next())
            switch(in.getCurrentTag()) {
                case 1:
                    bgLeft = in.getDouble();
                    break;
                    
                case 2:
                    bgTop = in.getDouble();
                    break;
                    
                case 3:
                    bgWidth = in.getDouble();
                    break;
                    
                case 4:
                    bgHeight = in.getDouble();
                    break;
                    
                case 5:
                    // Image content is fetched from the engine only for a positive id; an id of 0
                    // leaves any earlier content as it was.
                    bgImageID = in.getDouble();
                    if (bgImageID > 0.0)
                        bgImageContent = MtdEngine.getNodeContent(bgImageID);
                    break;
                    
                case 6:
                    bgOnlyFirstPage = in.getBoolean();
                    break;
            }
    }
    
    
    @Override
    public Type getType() {
        return Type.SECTION;
    }

    @Override
    public DocElement getParent() {
        return document;
    }

    @SmartScriptableObject.FunctionTag
    public DocParagraph appendParagraph() {
        DocParagraph paragraph = new DocParagraph(this);
        lines.add(paragraph);
        return paragraph;
    }
    
    @SmartScriptableObject.FunctionTag
    public DocTable appendTable() {
        DocTable table = new DocTable(this);
        lines.add(table);
        return table;
    }
    
    @SmartScriptableObject.FunctionTag
    public DocParagraph createParagraph() {
        DocParagraph paragraph = new DocParagraph(this);
        
        return paragraph;
    }
    
    @SmartScriptableObject.FunctionTag
    public DocTable createTable() {
        DocTable table = new DocTable(this);
        
        return table;
    }
    
    @SmartScriptableObject.FunctionTag
    public void add(SectionElement line) {
        if (!this.lines.contains(line))
            this.lines.add(line);
    }
    
    @SmartScriptableObject.FunctionTag
    public void addPageBreak() {
        DocPageBreak pageBreak = new DocPageBreak(this);
        lines.add(pageBreak);
    }
    
    @SmartScriptableObject.PropertyTag
    public boolean getBlackAndWhite() {
        return blackNwhite;
    }
    
    public void setBlackAndWhite(boolean blackAndWhite) {
        blackNwhite = blackAndWhite;
    }
    
    @Override
    public String getClassName() {
        return "Section";
    }
    
    public void setMargins(TableMargins margins) {
        this.margins.assign(margins);
    }
    
    public void setPageNumbers(PageNumbers pn) {
        pageNumbers.assign(pn);
    }
    
    public PageNumbers getPageNumbers() {
        return pageNumbers;
    }
    
    public Iterable<SectionElement> elements() {
        // The view is read-only but live, so it reflects later additions to the section.
        return Collections.unmodifiableCollection(lines);
    }

    public int getMaxPagesPerHeight() {
        return maxPagesPerHeight;
    }

    public void setMaxPagesPerHeight(int maxPagesPerHeight) {
        this.maxPagesPerHeight = maxPagesPerHeight;
    }

    public int getMaxPagesPerWidth() {
        return maxPagesPerWidth;
    }

    public void setMaxPagesPerWidth(int maxPagesPerWidth) {
        this.maxPagesPerWidth = maxPagesPerWidth;
    }

    public ReportPageOrientation getOrientation() {
        return orientation;
    }

    public String getDimension() {
        return dimension;
    }

    public void setOrientation(ReportPageOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public short getZoom() {
        return zoom;
    }

    public void setZoom(short zoom) {
        this.zoom = zoom;
    }

    public short getScale() {
        return scale;
    }

    public void setScale(short scale) {
        this.scale = scale;
    }

    public boolean isUseXlsScale() {
        return useXlsScale;
    }

    public void setUseXlsScale(boolean useXlsScale) {
        this.useXlsScale = useXlsScale;
    }

    /**
     * Copies only font, color, margins, page size, orientation and header and footer margins;
     * other settings such as scale, zoom and protection are left unchanged.
     */
    public void setPageSettings(PageSettings p) {
        this.setFont(p.font);
        this.setColor(p.color);
        margins.assign(p.pageMargins);
        pageWidth = p.pageWidth;
        pageHeight = p.pageHeight;
        orientation = p.orientation;
        headerMargin = p.headerMargin;
        footerMargin = p.footerMargin;
    }

    public void setGridNotShow(boolean gns) {
        this.gridNotShow = gns;
    }

    public boolean getGridNotShow() {
        return gridNotShow;
    }

    public void setHeaderMargin(double hm) {
        headerMargin = hm;
    }
    
    public double getHeaderMargin() {
        return headerMargin;
    }
    
    public void setFooterMargin(double fm) {
        footerMargin = fm;
    }
    
    public double getFooterMargin() {
        return footerMargin;
    }
    
    public void setFirstPageProtection(SheetProtection sp) {
        firstPageProtection.assign(sp);
    }
    
    public SheetProtection getFirstPageProtection() {
        return firstPageProtection;
    }
    
    public void setAllPageProtection(SheetProtection sp) {
        allPageProtection.assign(sp);
    }
    
    public SheetProtection getAllPageProtection() {
        return allPageProtection;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getPageCaption() {
        return pageCaption;
    }

    public void setPageCaption(String pageCaption) {
        this.pageCaption = pageCaption;
    }

    @Override
    public boolean isEmpty() {
        return lines.isEmpty();
    }
    
    public DocSection getAllPagesHeader() {
        return allPagesHeader;
    }
    
    public DocSection getAllPagesFooter() {
        return allPagesFooter;
    }
    
    public DocSection getFirstPageHeader() {
        return firstPageHeader;
    }
    
    public DocSection getFirstPageFooter() {
        return firstPageFooter;
    }
    
    public DocSection getOtherPageHeader() {
        return otherPagesHeader;
    }
    
    public DocSection getOtherPageFooter() {
        return otherPagesFooter;
    }

    /**
     * A value of 1 selects the first-page header, 2 the other-pages header, and any other value
     * the all-pages header; each is created on first request and reused afterwards. For example,
     * createHeader(0) twice returns the same allPagesHeader, which prepareStore then lets override
     * the other two.
     */
    public DocSection createHeader(int pages) {
        switch (pages) {
            case 1:
                if (firstPageHeader == null)
                    firstPageHeader = new DocSection(document);

                return firstPageHeader;

            case 2:
                if (otherPagesHeader == null)
                    otherPagesHeader = new DocSection(document);

                return otherPagesHeader;

            default:
                if (allPagesHeader == null)
                    allPagesHeader = new DocSection(document);

                return allPagesHeader;
        }
    }

    /**
     * Uses the same selection as createHeader: 1 for the first page, 2 for other pages and any
     * other value for all pages, each created once and reused.
     */
    public DocSection createFooter(int pages) {
        switch (pages) {
            case 1:
                if (firstPageFooter == null)
                    firstPageFooter = new DocSection(document);

                return firstPageFooter;

            case 2:
                if (otherPagesFooter == null)
                    otherPagesFooter = new DocSection(document);

                return otherPagesFooter;

            default:
                if (allPagesFooter == null)
                    allPagesFooter = new DocSection(document);

                return allPagesFooter;
        }
    }

    public double getBGImageID() {
        return bgImageID;
    }

    public double getBGLeft() {
        return bgLeft;
    }
    
    public double getBGTop() {
        return bgTop;
    }
    
    public double getBGWidth() {
        return bgWidth;
    }
    
    public double getBGHeight() {
        return bgHeight;
    }
    
    public boolean getBGOnlyFirstPage() {
        return bgOnlyFirstPage;
    }
    
    public byte[] getBGImageContent() {
        return bgImageContent;
    }
    
    public boolean getPageBreakPreview() {
        return pageBreakPreview;
    }
    
    /**
     * List order is the order in which elements are calculated, finalized and stored.
     */
    private final ArrayList<SectionElement> lines = new ArrayList<SectionElement>();
    private final CellPositions positions = new CellPositions();
    
    private final TableMargins margins;
    private final PageNumbers pageNumbers;
    private final SheetProtection firstPageProtection;
    private final SheetProtection allPageProtection;
    /**
     * Set only from tag 61; store does not write it.
     */
    private String password = "";

    private ReportPageOrientation orientation = ReportPageOrientation.PORTRAIT;
    private String dimension = "";
    private double pageWidth = 210;
    private double pageHeight = 297;

    private boolean useXlsScale = false;
    private short scale = 100;
    private short zoom = 100;
    
    private int maxPagesPerWidth = 0;
    private int maxPagesPerHeight = 0;
    private String pageCaption = "";

    private boolean blackNwhite = false;
    private boolean gridNotShow = false;
    private double headerMargin = 12.5;
    private double footerMargin = 12.5;

    private DocSection allPagesHeader = null;
    private DocSection allPagesFooter = null;
    private DocSection firstPageHeader = null;
    private DocSection firstPageFooter = null;
    private DocSection otherPagesHeader = null;
    private DocSection otherPagesFooter = null;
    private boolean pageBreakPreview = false;
    /**
     * Set by tag 39 and cleared in beforeLoad; it gates loading of element tags.
     */
    private boolean isBegin;

    private boolean bgOnlyFirstPage = false;
    /**
     * A positive id triggers the content fetch in loadBGImageParams; with 0 the content stays null
     * unless it was set earlier.
     */
    private double bgImageID = 0.0;
    private double bgLeft = 0.0, bgTop = 0.0;
    private double bgWidth = 0.0, bgHeight = 0.0;
    private byte[] bgImageContent = null;
    
    /**
     * Filled only from tag 62 on load, and it keeps growing across loads because it is never
     * cleared.
     */
    public final ArrayList<Double> widths = new ArrayList<Double>();
}
