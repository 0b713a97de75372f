/*
 * Renders a data grid form control as HTML plus a JSON descriptor, after loading its settings from
 * a tagged binary stream. Loading runs through loadTag on the grid and on nested Column objects,
 * which createTypedControl builds for child type WF_GRID_COLUMN, so columns can nest into header
 * groups. At render time generate walks the column tree to collect visible leaf columns. It then
 * emits a per-column style sheet, col elements whose data- attributes feed the client script, and
 * a header built from the root columns. The layout is either scrolling or paging, chosen by
 * pageSize. appendUsedDirectoriesTo on the grid and on each leaf column reports the datasource and
 * field references they use.
 */
package inform.agent.web.forms;

import inform.adt.Collections;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.agent.web.utils.Color;
import inform.common.Base64BinString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@WebGrid.ContainsChildren(type = 508, cls = WebGridCommon.Footer.class)
@JSRequire({"WebGrid", "css!WebGrid", "WebGridCommon"})
public class WebGrid extends WebControlContainer implements DatasourceUsage
{
    // Child control type that both the grid and a Column turn into a Column, which is what lets
    // columns nest under columns.
    private static final int WF_GRID_COLUMN                     = 501;

    // Tag numbers in the grid's own tagged stream, matched in WebGrid.loadTag;
    // TAG_WF_GRID_PAGING_PAGESIZE is the one exception and is read only inside the nested paging
    // stream.
    private static final int TAG_WEB_BORDERS                    = 11;
    private static final int TAG_WF_GRID_DATASOURCE             = 42;
    private static final int TAG_WF_GRID_ROW_COLOR_EXPRESSION   = 44;
    private static final int TAG_WF_GRID_ROW_TEXT_COLOR_EXPRESSION = 45;
    private static final int TAG_WF_GRID_ROW_TEXT_STYLE_EXPRESSION = 46;
    private static final int TAG_WF_GRID_PAGING                 = 47;
    private static final int TAG_WF_GRID_PAGING_PAGESIZE        = 1;
    private static final int TAG_WF_GRID_HIDE_SELECTION         = 48;
    private static final int TAG_WF_GRID_EVENT                  = 49;
    private static final int TAG_WF_GRID_MAX_HEIGHT             = 50;
    private static final int TAG_WF_GRID_MIN_HEIGHT             = 51;

    private WebBorders borders;
    private int datasourceId;
    private JsEvaluator rowColorExpression;
    private JsEvaluator rowTextColorExpression;
    private JsEvaluator rowTextStyleExpression;

    // Rows per page when paging is on; a negative value means no paging
    private int pageSize = -1;

    // Action event of the grid
    private WebEvent event;

    // Minimum and maximum heights are not used in the HTML; they are passed through to the JSON
    // descriptor as minh and maxh.
    private int minHeight;
    private int maxHeight;

    // When set, generate leaves the "showsel" class off the outer div.
    private boolean hideSelection;

    public WebGrid(int id, int options, WebControlContainer parent)
    {
        // The options argument is not stored; a grid is always created with canScroll false.
        super(id, parent,/* canScroll=*/false);
    }

    /****************************************************************************************************************
     **
     **      Loading
     **
     ****************************************************************************************************************/

    private static enum ColRangingKind { DEFAULT, FIXED, VARIABLE };

    // One grid column, which is either a leaf bound to data or a group whose child controls are
    // further columns under a shared caption.
    private static class Column extends WebControlContainer implements DatasourceUsage, WebGridCommon.ColumnCaption
    {
        /**
         * These numbers are matched only in Column.loadTag, so reusing some of the grid's numbers
         * does not clash.
         */
        static final int TAG_WF_GRID_COLUMN_CAPTION             = 40;
        static final int TAG_WF_GRID_COLUMN_WIDTH               = 41;
        static final int TAG_WF_GRID_COLUMN_DATASOURCE          = 42;
        static final int TAG_WF_GRID_COLUMN_FIELD               = 43;
        static final int TAG_WF_GRID_COLUMN_FORMAT              = 44;
        static final int TAG_WF_GRID_COLUMN_FORMAT_OPTION       = 45;
        static final int TAG_WF_GRID_COLUMN_DATA_TYPE           = 46;
        static final int TAG_WF_GRID_COLUMN_EXPRESSION          = 47;
        static final int TAG_WF_GRID_COLUMN_COLOR_EXPRESSION    = 50;
        static final int TAG_WF_GRID_COLUMN_EVENT               = 51;
        static final int TAG_WF_GRID_COLUMN_TEXT_COLOR_EXPRESSION = 52;
        static final int TAG_WF_GRID_COLUMN_TEXT_STYLE_EXPRESSION = 53;
        static final int TAG_WF_GRID_COLUMN_WORD_WRAP           = 54;
        static final int TAG_WF_GRID_COLUMN_VEER                = 55;
        static final int TAG_WF_GRID_COLUMN_RANGING             = 56;
        static final int TAG_WF_GRID_COLUMN_ON_CLICK            = 57;

        /**
         * Column header cell that reads its text, alignment, font, background color and borders
         * from the caption sub-stream.
         */
        private static class Caption extends WebControl
        {
            static final int TAG_WF_GRID_COLUMN_CAPTION_TEXT    = 1;
            static final int TAG_WF_GRID_COLUMN_CAPTION_HALIGN  = 2;
            static final int TAG_WF_GRID_COLUMN_CAPTION_VALIGN  = 3;
            static final int TAG_WF_GRID_COLUMN_CAPTION_FONT    = 4;
            static final int TAG_WF_GRID_COLUMN_CAPTION_COLOR   = 5;
            static final int TAG_WF_GRID_COLUMN_CAPTION_BORDERS = 6;
            String text = "";
            WebBorders borders;
            WebGrid grid = null;
            /**
             * Cache for effectiveFont; it is built on the first call and then returned unchanged.
             */
            private WebFont _effectiveFont = null;
            private WebFont gridEffectiveFont() { return grid == null ? WebFont.DEFAULT : grid.getFont(); }
            /**
             * Each font property is resolved separately: caption font first, then the grid's font,
             * then WebFont.DEFAULT. For example, a caption font of size 0 and color 536870911
             * takes both the size and the color from the grid and keeps its own name and style. A
             * null name, a size of 0 or less, a style of 0 and a color equal to 536870911 all
             * count as unset.
             */
            @Override protected WebFont effectiveFont() {
                if (_effectiveFont != null)
                    return _effectiveFont;
                String nm = font != null && font.getName() != null ? font.getName() : gridEffectiveFont().getName();
                nm = nm == null ? WebFont.DEFAULT.getName() : nm;
                int sz = font != null && font.getSize() > 0 ? font.getSize() : gridEffectiveFont().getSize();
                sz = sz <= 0 ? WebFont.DEFAULT.getSize() : sz;
                int cl = font != null && font.getColor() != 536870911 ? font.getColor() : gridEffectiveFont().getColor();
                cl = cl == 536870911 ? WebFont.DEFAULT.getColor() : cl;
                int st = font != null && font.getStyleAsInt() != 0 ? font.getStyleAsInt() : gridEffectiveFont().getStyleAsInt();
                st = st == 0 ? WebFont.DEFAULT.getStyleAsInt() : st;
                return _effectiveFont = new WebFont(nm, sz, cl, st, this);
            }
            /**
             * Reads tags until the sub-stream ends and ignores unknown tags; an alignment index
             * outside the enum's range throws ArrayIndexOutOfBoundsException.
             */
            public Caption(WebControlContainer parent, TaggedReader reader, WebGrid grid) throws IOException
            {
                super(0, parent, /*canScroll=*/true);
                // If grid is null here, gridEffectiveFont falls back to WebFont.DEFAULT, so
                // captions inherit the grid's font only when the column already holds its grid
                // reference.
                this.grid = grid;
                while (reader.next())
                {
                    switch (reader.getCurrentTag())
                    {
                        case TAG_WF_GRID_COLUMN_CAPTION_TEXT:
                            text = reader.getString();
                            break;
                        case TAG_WF_GRID_COLUMN_CAPTION_HALIGN:
                            alignHorz = HorzAlign.values()[reader.getInt()];
                            break;
                        case TAG_WF_GRID_COLUMN_CAPTION_VALIGN:
                            alignVert = VertAlign.values()[reader.getInt()];
                            break;
                        case TAG_WF_GRID_COLUMN_CAPTION_FONT:
                            font = new WebFont(reader.getStreamReader(), this);
                            break;
                        case TAG_WF_GRID_COLUMN_CAPTION_COLOR:
                            color = reader.getInt();
                            break;
                        case TAG_WF_GRID_COLUMN_CAPTION_BORDERS:
                            borders = new WebBorders(reader.getSubStreamReader());
                            break;
                    }
                }
            }
        }

        /**
         * Stays DEFAULT until generateColumns replaces it with VARIABLE or FIXED, based on the
         * data type.
         */
        ColRangingKind rangingKind = ColRangingKind.DEFAULT;
        WebBorders borders;
        int datasourceId;
        /**
         * Field path within the datasource, decoded from the raw little-endian bytes of
         * TAG_WF_GRID_COLUMN_FIELD into an int array.
         */
        int[] fieldId;
        int formatId;
        byte[] formatOption;
        int dataType;
        JsEvaluator expression;
        JsEvaluator colorExpression;
        JsEvaluator textColorExpression;
        JsEvaluator textStyleExpression;
        boolean wordWrap;
        WebEvent event;
        WebGridVeer veer;
        Caption caption;
        WebGrid grid = null;
        String onClick;

        /**
         * Width starts at DEFAULT_COLUMN_WIDTH millimetres until a width tag overrides it; options
         * is not kept.
         */
        public Column(int id, int options, WebControlContainer parent)
        {
            super(id, parent, /*canScroll=*/true);
            width = DEFAULT_COLUMN_WIDTH;
        }

        /**
         * Group columns return at once, so for a tree of columns only the leaves report
         * datasource, field, expression and veer references.
         */
        @Override
        public void appendUsedDirectoriesTo(Scanner out) throws IOException
        {
            if (!controls.isEmpty())
                return; // Only leaf columns are bound to data

            out.append(this, datasourceId, fieldId);

            if (expression != null)
                expression.appendUsedDirectoriesTo(this, out);

            if (colorExpression != null)
                colorExpression.appendUsedDirectoriesTo(this, out);

            if (textColorExpression != null)
                textColorExpression.appendUsedDirectoriesTo(this, out);

            if (textStyleExpression != null)
                textStyleExpression.appendUsedDirectoriesTo(this, out);

            if (veer != null)
            {
                // A veer column reports three paths: its veer field and caption field under the
                // veer id, and its data field under the data id.
                out.append(this, veer.getVeerId(), veer.getVeerFieldPath());
                out.append(this, veer.getVeerId(), veer.getCaptionDataFieldPath());
                out.append(this, veer.getDataId(), veer.getDataFieldPath());
            }
        }

        @Override public int id() {
            return id;
        }

        @Override public String captionText() {
            return caption == null ? null : caption.text;
        }

        /**
         * Writes the caption's resolved font and colors as inline styles and writes nothing when
         * the column has no caption.
         */
        @Override
        public void appendCaptionStyles(HtmlWriter writer, Resolver resolver) throws IOException {
            if (caption != null)
            {
                String fontName = caption.effectiveFont().getName();
                int fontSize = caption.effectiveFont().getSize();
                int fontStyle = caption.effectiveFont().getStyleAsInt();
                int fontColor = caption.effectiveFont().getColor();
                // Style bits are read from the resolved font: 1 gives bold and 2 gives italic; for
                // example, style 3 yields bold and italic.
                writer
                    .style("font-family", fontName)
                    .style("font-size", fontSize, "pt")
                    .style("font-weight", (fontStyle & 1) != 0 ? "bold" : "normal")
                    .style("font-style", (fontStyle & 2) != 0 ? "italic" : "normal");
                {
                    // Bits 4 and 8 build text-decoration: style 4 gives "underline", style 12
                    // gives "underline line-through", and a style with neither bit gives "none".
                    String td = "";
                    if ((fontStyle & 12) != 0) {
                        if ((fontStyle & 4) != 0)
                            td = "underline";
                        if ((fontStyle & 8) != 0)
                            td += " line-through";
                    } else td = "none";
                    writer.style("text-decoration", td);
                }
                writer.style("color", Color.toHtml(fontColor));
                if (caption.alignHorz != HorzAlign.DEFAULT)
                    writer.style("text-align", caption.alignHorz.name().toLowerCase());
                // Background is written only when the caption color differs from 536870911;
                // text-align is written only for a non-DEFAULT horizontal alignment.
                if (caption.color != 536870911)
                    writer.style("background-color", Color.toHtml(caption.color));
            }
        }

        /**
         * Children are exposed as ColumnCaption so that WebGridCommon.generateHeader can recurse
         * into group columns.
         */
        @Override public Iterator<WebGridCommon.ColumnCaption> childrenIterator() {
            return Collections.castingIterator(controls.iterator(), WebGridCommon.ColumnCaption.class);
        }

        @Override protected void loadTag(TaggedReader reader) throws IOException
        {
            switch (reader.getCurrentTag())
            {
                case TAG_WEB_BORDERS:
                    borders = new WebBorders(reader.getSubStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_CAPTION:
                    caption = new Caption(this, reader.getSubStreamReader(), grid);
                    break;

                case TAG_WF_GRID_COLUMN_WIDTH:
                    width = reader.getDouble();
                    break;

                case TAG_WF_GRID_COLUMN_DATASOURCE:
                    datasourceId = reader.getInt();
                    break;

                case TAG_WF_GRID_COLUMN_FIELD:
                    fieldId = LittleEndian.toIntArray(reader.getRaw());
                    break;

                case TAG_WF_GRID_COLUMN_FORMAT:
                    formatId = reader.getInt();
                    break;

                case TAG_WF_GRID_COLUMN_FORMAT_OPTION:
                    formatOption = reader.getRaw();
                    break;

                case TAG_WF_GRID_COLUMN_DATA_TYPE:
                    dataType = reader.getInt();
                    break;

                case TAG_WF_GRID_COLUMN_EXPRESSION:
                    expression = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_COLOR_EXPRESSION:
                    colorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_EVENT:
                    event = new WebEvent(reader.getRaw());
                    break;

                case TAG_WF_GRID_COLUMN_TEXT_COLOR_EXPRESSION:
                    textColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_TEXT_STYLE_EXPRESSION:
                    textStyleExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_WORD_WRAP:
                    // The word-wrap tag carries no value; its presence alone turns wrapping on.
                    wordWrap = true;
                    break;

                case TAG_WF_GRID_COLUMN_VEER:
                    veer = new WebGridVeer(reader.getSubStreamReader());
                    break;

                case TAG_WF_GRID_COLUMN_RANGING:
                    // The stored int indexes ColRangingKind, so 0, 1 and 2 give DEFAULT, FIXED and
                    // VARIABLE.
                    rangingKind = ColRangingKind.values()[reader.getInt()];
                    break;

                case TAG_WF_GRID_COLUMN_ON_CLICK:
                    // Read with getAnsi, unlike the caption text, which uses getString.
                    onClick = reader.getAnsi();
                    break;

                default:
                    super.loadTag(reader);
                    break;
            }
        }

        /**
         * A nested column receives the same grid reference as its parent, so captions at any depth
         * can inherit the grid's font.
         */
        @Override protected WebControl createTypedControl(int type, int id, int options)
        {
            if (type == WF_GRID_COLUMN)
            {
                Column c = new Column(id, options, this);
                c.grid = grid;
                return c;
            }
            return super.createTypedControl(type, id, options);
        }

        static final int DEFAULT_COLUMN_WIDTH = 20; // mm

        /**
         * Collects the visible leaf columns depth first. A hidden column drops its whole subtree.
         * For example, a visible group G holding leaves A and B, followed by a leaf C, yields A,
         * B, C; if G is hidden, only C remains.
         */
        private void leafs(Collection<Column> leafs) {
            if (!visible) return;
            if (controls.isEmpty())
                leafs.add(this);
            else for (WebControl i : controls)
                ((Column)i).leafs(leafs);
        }

    }

    // Tags not listed here go to WebControlContainer.loadTag, which handles the settings common to
    // all controls.
    @Override protected void loadTag(TaggedReader reader) throws IOException
    {
        switch (reader.getCurrentTag())
        {
            case TAG_WEB_BORDERS:
                borders = new WebBorders(reader.getSubStreamReader());
                break;

            case TAG_WF_GRID_DATASOURCE:
                datasourceId = reader.getInt();
                break;

            case TAG_WF_GRID_ROW_COLOR_EXPRESSION:
                rowColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;

            case TAG_WF_GRID_ROW_TEXT_COLOR_EXPRESSION:
                rowTextColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;

            case TAG_WF_GRID_ROW_TEXT_STYLE_EXPRESSION:
                rowTextStyleExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;

            case TAG_WF_GRID_PAGING:
                // Paging is on from here with page size 0 unless the nested stream supplies
                // TAG_WF_GRID_PAGING_PAGESIZE.
                pageSize = 0;
                // The paging settings stream is optional: when the next tag is not 202, tagback
                // returns that tag to the reader so the outer loop handles it normally.
                if (reader.getNextTag() == 202)
                {
                    TaggedReader r = reader.getStreamReader();
                    while (r.next())
                    {
                        if (r.getCurrentTag() == TAG_WF_GRID_PAGING_PAGESIZE)
                            pageSize = r.getInt();
                    }
                } else {
                    reader.tagback();
                }
                break;

            case TAG_WF_GRID_HIDE_SELECTION:
                hideSelection = true;
                break;

            case TAG_WF_GRID_EVENT:
                event = new WebEvent(reader.getRaw());
                break;

            case TAG_WF_GRID_MAX_HEIGHT:
                maxHeight = reader.getInt();
                break;

            case TAG_WF_GRID_MIN_HEIGHT:
                minHeight = reader.getInt();
                break;

            default:
                super.loadTag(reader);
        }
    }

    /****************************************************************************************************************
     **
     **      Generation
     **
     ****************************************************************************************************************/

    @Override public void generate(HtmlWriter writer, Resolver resolver) throws IOException
    {
        // Footer and Column children are picked out of controls, and any other child is skipped;
        // when several footers exist, the last one wins.
        Collection<Column> roots = new ArrayList<Column>();
        WebGridCommon.Footer footer = null;
        Collection<Column> leafs = new ArrayList<Column>();
        for (WebControl i : controls)
        {
            if (i instanceof WebGridCommon.Footer)
                footer = (WebGridCommon.Footer)i;
            else if (i instanceof Column)
            {
                roots.add((Column)i);
                ((Column)i).leafs(leafs);
            }
        }


        writer
            .tag("div")
                .attr("id", id)
                .attr("class", "grid" + (hideSelection ? "" : " showsel"));
        // A negative pageSize selects the scrolling layout: a body div, a header table inside
        // cutter and rester divs, and an optional footer table. Otherwise a single paging table is
        // written.
        if (pageSize < 0)
        {
            if (width > 0) writer.style("width", width, "mm");
            if (height > 0) writer.style("height", height, "mm");
            appendStyles(writer, resolver);
            appendAttributes(writer, resolver);

            // The style sheet is written before generateColumns, so on a first render it still
            // sees DEFAULT ranging kinds; the later max-width check for DEFAULT non-string columns
            // covers that case.
            generateStyleSheet(writer, resolver, leafs);
            writer
                .tag("div")
                    .attr("class", "gbody");
            if (width > 0) writer.style("width", width, "mm");
            if (height > 0) writer.style("height", height, "mm");
            effectiveFont().appendCssTo(writer);
            writer.end();

            writer.tag("div").attr("class", "ghead").tag("div").attr("class", "cutter").tag("div").attr("class", "rester")
                .tag("table").attr("id", id).attr("class", "grid");
            effectiveFont().appendCssTo(writer);
            generateAttributes(writer, resolver);
            generateColumns(writer, resolver, leafs);
            WebGridCommon.generateHeader(writer, resolver, Collections.castingIterator(roots.iterator(), WebGridCommon.ColumnCaption.class), /*enableSorting=*/true);
            // Each of the four end calls closes one of the table, rester, cutter and ghead
            // elements.
            writer.end().end().end().end();

            if (footer != null)
            {
                writer
                    .tag("div").attr("class", "gfoot").tag("div").attr("class", "cutter").tag("div").attr("class", "rester")
                .tag("table").attr("id", id).attr("class", "grid");
                WebGridCommon.generateFooter(writer, resolver, footer, /*enableSorting=*/true, /*repeatCells=*/true);
                writer.end().end().end().end();
            }
        } else {
            if (width > 0)
                writer.style("width", width, "mm");
            // With paging, the height becomes a min-height, so the grid can grow to fit a page.
            if (height > 0)
                writer.style("min-height", height, "mm");
            generateStyleSheet(writer, resolver, leafs);
            writer
                .tag("table")
                    .attr("id", id).attr("class", "grid paging");
            writer
                .attr("data-pagesize", pageSize)
                .style("margin-bottom", "4px");
            effectiveFont().appendCssTo(writer);
            generateAttributes(writer, resolver);
            generateColumns(writer, resolver, leafs);

            // An empty row spanning all columns, followed by the header and an empty body
            {
                // The colspan is the leaf count plus one because generateColumns writes an extra
                // empty col first; for example, three leaves give colspan 4.
                writer.tag("thead").attr("class", "tlb").tag("tr").tag("td").attr("colspan", leafs.size() + 1).end().end().end();
                WebGridCommon.generateHeader(writer, resolver, Collections.castingIterator(roots.iterator(), WebGridCommon.ColumnCaption.class), /*enableSorting=*/true);
                writer.tag("tbody").attr("class", "empty").end();
            }
            writer.end();
        }
        writer.end();
    }

    // The HTML is written first, then a JSON object that refers to the same id and carries the min
    // and max heights.
    @Override
    protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        generate(html, resolver);
        json.object()
            .underscore("WebGrid.WclControl", this)
            .prop("minh").val(minHeight)
            .prop("maxh").val(maxHeight)
            .prop("item").js("cbi(" + id + ")")
        .end();
    }

    // Writes only settings that differ from their defaults: datasource id 0 and a null expression
    // or event write nothing.
    private void generateAttributes(HtmlWriter writer, Resolver resolver) throws IOException
    {
        if (datasourceId != 0)
            writer.attr("data-datasource", datasourceId);
        if (rowColorExpression != null)
            writer.attr("data-color-expression", expr2str(rowColorExpression, resolver));
        if (rowTextColorExpression != null)
            writer.attr("data-textcolor-expression", expr2str(rowTextColorExpression, resolver));
        if (rowTextStyleExpression != null)
            writer.attr("data-textstyle-expression", expr2str(rowTextStyleExpression, resolver));
        if (event != null)
            writer.attr("data-action", event.toValue());
    }

    // Concatenates the column's font name and size with no separator; a font named "Mono" at size
    // 9 gives "Mono9". A column without its own font gives an empty string.
    private String getColumnFontDescription(Column col) {
        StringBuilder descr = new StringBuilder();
        if (col.font == null) return "";
        descr.append(col.font.getName()).append(col.font.getSize());
        return descr.toString();
    }

    // Writes one leading empty col, then one col per leaf in the order leafs produced, which is
    // the order the header and style sheet use.
    private void generateColumns(HtmlWriter writer, Resolver resolver, Iterable<Column> leafs) throws IOException
    {
        writer.tag("col").end();
        for (Column c : leafs)
        {
            writer.tag("col");
            writer.attr("id", c.id);
            int fmtid = c.formatId;
            // An explicit format id wins; only when it is 0 and the field resolves in the database
            // is the field's own format looked up.
            if (fmtid == 0 && hasdb(c.datasourceId, c.fieldId))
                fmtid = resolver.resolveFormatId(c.datasourceId, c.fieldId);
            if (fmtid != 0)
            {
                writer.attr("data-format", fmtid);
                // Format options are sent Base64-encoded and only with a non-zero format id.
                if (c.formatOption != null)
                    writer.attr("data-format-option", Base64BinString.Encode(c.formatOption));
            }
            // An explicit column expression replaces the plain field binding written as an
            // expression.
            if (c.expression != null)
                writer.attr("data-expression", expr2str(c.expression, resolver));
            else
                appendDataBindingsAsExpressionTo(writer, c.datasourceId, c.fieldId);
            if (c.colorExpression != null)
                writer.attr("data-color-expression", expr2str(c.colorExpression, resolver));
            if (c.textColorExpression != null)
                writer.attr("data-textcolor-expression", expr2str(c.textColorExpression, resolver));
            if (c.textStyleExpression != null)
                writer.attr("data-textstyle-expression", expr2str(c.textStyleExpression, resolver));
            if (c.dataType != 0)
                writer.attr("data-datatype", c.dataType);
            appendDataBindingsTo(writer, c.datasourceId, c.fieldId);
            if (c.event != null)
                writer.attr("data-action", c.event.toValue());
            if (c.wordWrap)
                writer.attr("data-wordwrap");
            // Resolves DEFAULT ranging once and stores it: string and unicode columns become
            // VARIABLE and all other types FIXED, so a later render sees the resolved kind.
            if(c.rangingKind == ColRangingKind.DEFAULT){
                if (c.dataType == DataType.STRING.toInt() || c.dataType == DataType.UNICODE.toInt())
                    c.rangingKind = ColRangingKind.VARIABLE;
                else
                    c.rangingKind = ColRangingKind.FIXED;
            }
            writer.attr("data-ranging", c.rangingKind.name().toLowerCase());
            // The start width is given in pixels; a 20 mm column gives start-width 76.
            writer.attr("start-width", mmToPx(c.width));
            writer.attr("font-descr", getColumnFontDescription(c));
            if (c.veer != null)
            {
                appendDataBindingsToWithSuffix(writer, c.veer.getVeerId(), c.veer.getVeerFieldPath(), "-veer");
                appendDataBindingsToWithSuffix(writer, c.veer.getDataId(), c.veer.getDataFieldPath(), "-veer-data");
                appendDataBindingsToWithSuffix(writer, c.veer.getVeerId(), c.veer.getCaptionDataFieldPath(), "-veer-caption");
                int vfmtid = c.veer.getCaptionFormatId();
                byte[] vfmtopt = c.veer.getCaptionFormatOptions();
                // The veer caption format and its options follow the same rule as the column
                // format: options only with a non-zero id.
                if (vfmtid != 0)
                {
                    writer.attr("data-veer-caption-format", vfmtid);
                    if (vfmtopt != null)
                        writer.attr("data-veer-caption-format-option", Base64BinString.Encode(vfmtopt));
                }
            }
            writer.end();
        }
    }

    // Rounds width times 3.8; for example, the 20 mm default gives 76 px and 25.5 mm gives 97 px.
    private long mmToPx(double width){
        // Converts millimetres to CSS pixels (96 px per inch, about 3.78 px per mm)
        return Math.round( width * 3.8 );
    }

    private void generateStyleSheet(HtmlWriter writer, Resolver resolver, Iterable<Column> leafs) throws IOException
    {
        writer.tag("style").attr("type", "text/css");
        for (Column c : leafs)
        {
            // Rules are scoped to this grid by id; grid 7 and column 12 give the selector
            // .grid[id='7'] .c12.
            String rid = ".grid[id='" + id + "'] .c" + c.id;
            writer.html(rid + '{');
            if (c.alignVert != VertAlign.DEFAULT)
                writer.html("vertical-align:" + c.alignVert.name().toLowerCase() + ';');
            // FIXED columns are pinned, with max, normal and min width all equal; VARIABLE columns
            // get only width and min-width.
            if(c.rangingKind == ColRangingKind.FIXED)
                writer.html("max-width:" + mmToPx(c.width) + "px;");

            writer.html("width:" + mmToPx(c.width) + "px;");

            writer.html("min-width:" + mmToPx(c.width) + "px;");

            if(c.rangingKind == ColRangingKind.DEFAULT && c.dataType != DataType.STRING.toInt() && c.dataType != DataType.UNICODE.toInt())
                writer.html("max-width:" + mmToPx(c.width) + "px;");

            // An explicit horizontal alignment wins. Otherwise a column bound to a field takes the
            // alignment of the format resolved for that field's data type, and an unbound column
            // gets no text-align.
            if (c.alignHorz != HorzAlign.DEFAULT)
                writer.html("text-align:" + c.alignHorz.name().toLowerCase() + ';');
            else if (c.datasourceId != 0 && c.fieldId != null)
            {
                int fmtid = c.formatId;
                if (fmtid == 0) fmtid = resolver.resolveFormatId(c.datasourceId, c.fieldId);
                DataType dt = resolver.resolveDataType(c.datasourceId, c.fieldId);
                Format fmt = FormatManager.createFormat(fmtid, dt, c.formatOption);
                writer.html("text-align:" + fmt.getAlignment().name().toLowerCase() + ';');

            }
            if (c.font != null)
                writer.html(c.font.toCss());
            // The !important lets word wrap override a white-space rule set elsewhere.
            if (c.wordWrap)
                writer.html("white-space:pre-wrap !important;");
            writer.html('}');
        }
        writer.end();
    }

    /****************************************************************************************************************
     **
     **      Children and data usage
     **
     ****************************************************************************************************************/

    @Override protected WebControl createTypedControl(int type, int id, int options)
    {
        // Only column children are built here; other child types, such as the footer, go to the
        // container's factory.
        if (type == WF_GRID_COLUMN)
        {
            Column c = new Column(id, options, this);
            c.grid = this;
            return c;
        }
        return super.createTypedControl(type, id, options);
    }

	@Override
	public void appendUsedDirectoriesTo(Scanner out) throws IOException {
        // The grid reports its datasource with an empty field path, plus whatever its row
        // expressions reference.
        out.append(this, datasourceId, new int[0]);
        if (rowColorExpression != null)
            rowColorExpression.appendUsedDirectoriesTo(this, out);
        if (rowTextColorExpression != null)
            rowTextColorExpression.appendUsedDirectoriesTo(this, out);
        if (rowTextStyleExpression != null)
            rowTextStyleExpression.appendUsedDirectoriesTo(this, out);
	}
}
