/*
 * Document is the root of a report tree, owning its sections, images, font and margin caches,
 * style tables, a small border-color palette and profiling timers. Writing runs prepareStore and
 * layout calculation first, then emits the font cache, the document's own element data, cell
 * positions, a begin marker and one raw blob per non-empty section. Reading goes beforeLoad, then
 * readTag per tag, then afterLoad. readTag sends each section blob either to a body section or to
 * the header or footer that the last section-kind tag opened on the first section.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.style.DocCellStyleTable;
import inform.agent.web.reports.style.DocTextStyleTable;
import inform.agent.web.reports.style.TextStyle;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Document extends DocElement {

    /**
     * Point ids for beginProfile and endProfile; getServerProfilerInfo prints a labelled line only
     * for finalize, loading and filter entries.
     */
    public static final int PROFILE_POINT_DOCUMENT_GENERATE = 0;
    public static final int PROFILE_POINT_DOCUMENT_LOADING = 1;
    public static final int PROFILE_POINT_DOCUMENT_FINALIZE = 2;
    public static final int PROFILE_POINT_FILTER_GENERATING = 3;

    public Document(Scriptable scope, Context context, ReportTask task)
    {
        super(null);
        setParentScope(scope);
        this.context = context;
        this.task = task;
        rootPageSettings = new PageSettings(this);
        // The document style is the same object as defaultTextStyle, so setDocumentFont also
        // changes the document's own style.
        style = defaultTextStyle;
        resetProfile();
    }

    public void setDocumentFont(Font font)
    {
        defaultTextStyle.setFont(font);
        // Registering the font in the text style table happens each time the document font is set.
        textStyles.add(this, font, 536870911);
        // Resets the palette to a single entry, so border index 0 always maps to color 0 after
        // this call.
        borderColorCount = 1;
        borderColors[0] = 0;
    }

    public TextStyle createDefaultTextStyle() {
        return new TextStyle(defaultTextStyle);
    }

    /**
     * Returns the palette index for a color, adding the color if it is new. Example: with palette
     * [0], color 0xFF0000 gets index 1 and the count becomes 2; asking again returns 1.
     */
    public int colorToBorderColor(int color)
    {
        for(int borderColor = 0; borderColor < borderColorCount; borderColor++)
            if(borderColors[borderColor] == color)
                return borderColor;

        // Once all 15 slots are used, any color not already present falls back to index 0.
        if(borderColorCount == borderColors.length)
            return 0;
        borderColors[borderColorCount] = color;
        return borderColorCount++;
    }

    public int borderColorToColor(int borderColor)
    {
        // Indexes outside the used part of the palette yield color 0.
        if(borderColor < 0 || borderColor >= borderColorCount)
            return 0;
        return borderColors[borderColor];
    }

    public DocFont getDocFont(Font font) { return fontCache.getFont(font); }
    /**
     * Interns margins: the first request stores a copy as both key and value, and later requests
     * with equal margins (by equals and hashCode) get that same shared instance, never the
     * caller's object.
     */
    public TableMargins getDocMargins(TableMargins margins)
    {
        TableMargins dm = marginCache.get(margins);
        if(dm == null)
        {
            dm = new TableMargins();
            dm.assign(margins);
            marginCache.put(dm, dm);
        }
        return dm;
    }

    public Object executeEvent(Scriptable sender, String script, String title, Object[] args)
    {
        // The script name is looked up as a property of the task; a name that is not a function
        // there makes this cast throw ClassCastException.
        Function event = (Function)ScriptableObject.getProperty(task, script);
        // In Rhino's call order the task is the scope and the sender is the this-object of the
        // event function.
        return event.call(context, task, sender, args);
    }

    public Object executeEvent(Scriptable sender, String script, String title) { return executeEvent(sender, script, title, new Object[0]); }
    @Override
    public Type getType() { return Type.DOCUMENT; }
    @Override
    public DocElement getParent() { return null;  }
    @SmartScriptableObject.FunctionTag
    public DocSection appendSection()
    {
        // The new section is owned by this document and goes to the end, so section order is
        // creation order.
        DocSection section = new DocSection(this);
        sections.add(section);
        return section;
    }

    @Override
    public String getClassName()
    {
        return "Document";
    }

    @Override
    protected void actualizeStyle() { actualizeStyle(this); }

    @Override
    public void prepareStore()
    {
        super.prepareStore();
        for(DocSection section : sections)
            section.prepareStore();
    }

    @Override
    public void finalizeDocument()
    {
        // The finalize timer covers the document's own finalization plus every section's.
        beginProfile(Document.PROFILE_POINT_DOCUMENT_FINALIZE);
        super.finalizeDocument();
        for(DocSection section : sections)
            section.finalizeDocument();
        endProfile(Document.PROFILE_POINT_DOCUMENT_FINALIZE);
    }

    @Override
    public void store(TaggedWriter out) throws InformException, IOException
    {
        // Store preparation and position calculation over all sections both finish before anything
        // is written, so the position table is complete when written.
        prepareStore();
        CellPositions positions = new CellPositions();
        for(DocSection section : sections)
            section.calculate(positions);
        fontCache.storeAs(Tags.TAG_FONTCACHE, out);
        super.store(out);
        positions.storeAs(Tags.TAG_POSITIONS, out);
        out.putEmpty(Tags.TAG_BEGIN);
        for(DocSection section : sections)
        {
            // Each section is serialized into its own buffer first, so a section that writes
            // nothing is skipped, and readTag can later read each blob with a separate nested
            // reader.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            section.store(writer);
            writer.flush();
            if(stream.size() != 0)
                out.putRaw(Tags.TAG_REPORT_SECTION, stream);
        }
    }

    @Override
    public void beforeLoad() throws InformException, IOException
    {
        // This section receives the first body blob and also owns every header and footer read
        // later.
        _section = appendSection();
        _firstSection = _section;
        isFirstSection = true;
        isBody = true;
        _currentHeaderFooter = null;
        Font f = new Font();
        f.setName("Times New Roman");
        f.setSize(10);
        // Times New Roman 10 is the default document font for loading; it also resets the border
        // palette.
        setDocumentFont(f);
        useParentFont = false;
        // Stopped in afterLoad, so the loading time covers every readTag call between them.
        beginProfile(Document.PROFILE_POINT_DOCUMENT_LOADING);
    }

    @Override
    public void afterLoad() throws InformException, IOException
    {
        endProfile(Document.PROFILE_POINT_DOCUMENT_LOADING);
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException
    {
        switch(tag)
        {
            case Tags.TAG_REPORT_SECTION:
                // The first body blob fills the section made in beforeLoad; each later body blob
                // gets a new section.
                if(!isFirstSection && isBody)
                    _section = appendSection();
                byte[] sectionContent = in.getRaw();
                TaggedReader sectionReader = new TaggedReader(sectionContent);
                // A header or footer blob is dropped if no section-kind tag has opened a header or
                // footer yet.
                if(isBody)
                    _section.load(sectionReader);
                else
                {
                    if(_currentHeaderFooter != null)
                        _currentHeaderFooter.load(sectionReader);
                }
                // Root page settings are copied once, from the first body section after it has
                // loaded. Header blobs that come before it do not clear isFirstSection.
                if(isFirstSection && isBody)
                {
                    rootPageSettings.font.assign(_section.getFont());
                    rootPageSettings.color = _section.getColor();
                    rootPageSettings.pageMargins.assign(_section.margins());
                    rootPageSettings.pageWidth = _section.getPageWidth();
                    rootPageSettings.pageHeight = _section.getPageHeight();
                    rootPageSettings.orientation = ReportPageOrientation.create(_section.getOrientation().value());
                    rootPageSettings.headerMargin = _section.getHeaderMargin();
                    rootPageSettings.footerMargin = _section.getFooterMargin();
                }
                if(isBody)
                    isFirstSection = false;
                break;

            case Tags.TAG_SECTION_KIND:
                int sk = in.getInt();
                // Kind values outside 0 to 6 leave the current body or header-footer state
                // unchanged. The argument passed to createHeader and createFooter is 1 for first
                // page, 2 for next pages and 0 for all pages.
                switch(sk)
                {
                    case Document.SECTION_KIND_BODY:
                        isBody = true;
                        _currentHeaderFooter = null;
                        break;
                    case Document.SECTION_KIND_FIRST_PAGE_HEADER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createHeader(1);
                        break;
                    case Document.SECTION_KIND_NEXT_PAGE_HEADER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createHeader(2);
                        break;
                    case Document.SECTION_KIND_ALL_PAGE_HEADER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createHeader(0);
                        break;
                    case Document.SECTION_KIND_FIRST_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(1);
                        break;
                    case Document.SECTION_KIND_NEXT_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(2);
                        break;
                    case Document.SECTION_KIND_ALL_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(0);
                        break;
                }
                break;
        }
    }

    /**
     * Read-only view; sections are added only through appendSection.
     */
    public Iterable<DocSection> sections() { return Collections.unmodifiableCollection(sections); }
    public ReportTask getTask() { return task; }
    /**
     * Returns the image's zero-based index, which is also what getLastImageId reports right after
     * the call; that is -1 while no image has been added.
     */
    public int addImage(DocImage im)
    {
        images.add(im);
        return images.size() - 1;
    }
    public int getLastImageId() { return images.size() - 1; }
    public byte[] getImageContent(int idx)
    {
        // Out-of-range indexes yield null rather than throwing.
        if(idx >= 0 && idx < images.size())
            return images.get(idx).getImageContent();
        return null;
    }
    public void setImageBaseURL(String base) { imageBaseURL = base; }
    public String getImageBaseURL() { return imageBaseURL; }
    public void setRootPageSettings(PageSettings p)
    {
        rootPageSettings.assign(p);
    }
    public PageSettings getRootPageSettings() { return rootPageSettings; }
    public DocTextStyleTable textStyles() { return textStyles; }
    public DocCellStyleTable cellStyles() { return cellStyles; }
    public boolean getUseBlackAndWhite() { return _useBlackAndWhite; }
    public void setUseBlackAndWhite(boolean bw) { _useBlackAndWhite = bw; }
    public int sectionCount() { return sections.size(); }
    /**
     * Needs at least one profile entry, since the total comes from the first entry in the list.
     * Example: that entry started at 1000 and finished at 1250 gives "Total server time: 250
     * msec.". Text keeps accumulating in _profileInfo until resetProfile.
     */
    public String getServerProfilerInfo() throws IOException, InformException
    {
        _profileInfo.append("Total server time: ");
        _profileInfo.append(_infoList.get(0).finishProfileTime - _infoList.get(0).startProfileTime);
        _profileInfo.append(" msec.\n");
        for(ProfileInfo pi : _infoList)
        {
            long sum = pi.finishProfileTime - pi.startProfileTime;
            switch (pi.pointId)
            {
                case Document.PROFILE_POINT_DOCUMENT_FINALIZE:
                    _profileInfo.append("Finalize: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
                case Document.PROFILE_POINT_DOCUMENT_LOADING:
                    _profileInfo.append("Loading: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
                case Document.PROFILE_POINT_FILTER_GENERATING:
                    _profileInfo.append("Filter: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
            }
        }
        return _profileInfo.toString();
    }

    public void resetProfile()
    {
        _profileInfo = new StringBuilder();
        _infoList.clear();
    }

    /**
     * Each call adds a new entry, even if an entry with the same id already exists.
     */
    public void beginProfile(int pointId) throws InformException
    {
        Document.ProfileInfo buff = new Document.ProfileInfo();
        buff.pointId = pointId;
        buff.startProfileTime = System.currentTimeMillis();
        _infoList.add(buff);
    }

    public void endProfile(int pointId) throws InformException
    {
        long buff = System.currentTimeMillis();
        // Stamps the earliest entry with this id, even if it already has a finish time.
        for(ProfileInfo pi : _infoList)
        {
            if(pi.pointId == pointId)
            {
                pi.finishProfileTime = buff;
                break;
            }
        }
    }

    private class ProfileInfo
    {
        public int pointId = 0;
        public long startProfileTime = 0;
        public long finishProfileTime = 0;
    }

    private final ArrayList<DocSection> sections = new ArrayList<DocSection>();
    private final ArrayList<DocImage> images = new ArrayList<DocImage>();
    private String imageBaseURL = "";
    private final Context context;
    private final ReportTask task;
    private final FontCache fontCache = new FontCache();
    private final PageSettings rootPageSettings;
    private final DocTextStyleTable textStyles = new DocTextStyleTable();
    private final DocCellStyleTable cellStyles = new DocCellStyleTable();
    private final HashMap<TableMargins, TableMargins> marginCache = new HashMap<TableMargins, TableMargins>();
    private final TextStyle defaultTextStyle = new TextStyle();
    /**
     * Fixed 15-slot border palette; only the first borderColorCount entries are in use.
     */
    private final int[] borderColors = new int[15];
    private int borderColorCount = 0;
    private boolean _useBlackAndWhite = false;

    private static final int SECTION_KIND_BODY = 0;
    private static final int SECTION_KIND_FIRST_PAGE_HEADER = 1;
    private static final int SECTION_KIND_NEXT_PAGE_HEADER = 2;
    private static final int SECTION_KIND_ALL_PAGE_HEADER = 3;
    private static final int SECTION_KIND_FIRST_PAGE_FOOTER = 4;
    private static final int SECTION_KIND_NEXT_PAGE_FOOTER = 5;
    private static final int SECTION_KIND_ALL_PAGE_FOOTER = 6;

    /**
     * Loader state, set in beforeLoad and advanced by readTag as tags arrive.
     */
    private DocSection _section = null;
    private DocSection _firstSection = null;
    private DocSection _currentHeaderFooter = null;
    private boolean isFirstSection;
    private boolean isBody;
    private StringBuilder _profileInfo = null;
    private ArrayList<ProfileInfo> _infoList = new ArrayList<ProfileInfo>();
}
