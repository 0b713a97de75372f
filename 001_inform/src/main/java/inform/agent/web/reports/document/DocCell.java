/*
 * Holds one table cell of a generated document: its value and format flags, alignment, spans,
 * merge keys, suppression bits and a list of text, image or paragraph components. A layout pass
 * calls beginCalculation, then calculate, then endCalculation for each cell. calculate adds column
 * widths to the row's effective cell. endCalculation packs the four edges into the int docBorders,
 * either from neighbouring cells and the row's calculated borders or from the cell's own borders.
 * store writes only generated cells that are their own effective cell, as numbered tags. Loading
 * runs beforeLoad, then readTag once per tag, then afterLoad, which registers a shared cell style
 * in the document.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.web.reports.controls.ReportCell;
import inform.agent.web.reports.style.CellStyle;
import inform.agent.web.reports.style.DocCellStyle;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.FormattedValue;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Collections;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Class to store data for a table cell in the document. It can contain DocTexts, DocImages or
 * DocParagraphs.
 * 
 */
public class DocCell extends DocElement implements Container {
    /**
     * Report control this cell was generated from. In endCalculation, neighbouring cells that
     * share the same non-null control are treated as one block, so their shared edges take the
     * inner vertical or horizontal border instead of an outer one.
     */
    ReportCell control = null;
    /**
     * Set by setControl and by beforeLoad. An ungenerated cell is always reported as suppressed
     * and is skipped by store.
     */
    boolean generated = false;
    /**
     * Filled only from tag 53 during load and returned by left(); store does not write it back.
     */
    double _left = 0;
    private final Components components = new Components(this);

    /**
     * Not final because tag 46 in readTag replaces it with the table column found at the loaded
     * index.
     */
    DocColumn column;
    final DocRow row;
    Borders borders;
    HorizontalAlign hAlign = null;
    VerticalAlign vAlign = null;
    /**
     * Cleared by beginCalculation. store and isGenerated act only when it points back to this
     * cell, and calculate adds column widths to it.
     */
    DocCell effectiveCell = null;
    /**
     * All four edges packed into one int through DocBorders. It is written by endCalculation,
     * applyStyle and updateBorders, and stored under tag 2.
     */
    private int docBorders = 0;

    int colSpan;
    int rowSpan;
    /**
     * Stays -1 unless tag 46 is loaded.
     */
    int colIdx = -1;
    /**
     * A null merge key means no key; the setters keep null rather than an empty KeyValues.
     */
    KeyValues downMergeKey = null;
    KeyValues rightMergeKey = null;
    /**
     * Created lazily by setCellValue or updateCellValue and fixated in prepareStore before
     * storing.
     */
    FormattedValue value = null;
    /**
     * Passed to FormattedValue only when the value object is first created, so a later change does
     * not reach an existing value.
     */
    int summaryFunction = 0;
    /**
     * Bit 1 suppresses an empty value and bit 2 a zero value; see isSuppressed.
     */
    int suppress = 0;
    boolean wordWrap = false;
    TextOrientation orientation = null;
    /**
     * Set by tag 39 and reset by beforeLoad. Component tags (tag 1) are only read after it has
     * been set.
     */
    private boolean isBegin;
    boolean isFormula = false;
    /**
     * These format fields come from tags 48 to 52 and 54. They keep these defaults when the tags
     * are absent.
     */
    DataType dataType = DataType.NONE;
    boolean isFormatSeparateThausand = false;
    boolean isKeepTailZero = false;
    int formatScale = -1;
    int formatId = 0;
    String urlLink = "";

    /**
     * Filled from tag 40 during load and handed to the shared cell style in afterLoad.
     */
    TableMargins cellMargins = new TableMargins();

    /**
     * The document and the script parent scope both come from the row, so row must not be null
     * here. The Borders object is created with this cell as its owner.
     */
    public DocCell(DocColumn column, DocRow row) {
        super(row.document);
        borders = new Borders(this);
        setParentScope(row);
        this.column = column;
        this.row = row;
    }

    public DocTable getTable() {
        if (row == null) {
            return null;
        } else {
            return row.getTable();
        }
    }

    /**
     * Visibility comes from the column alone, so a hidden or blank-suppressed column hides all of
     * its cells.
     */
    public boolean isVisible() {
        return column.isVisible();
    }

    /**
     * Attaching a control also marks the cell as generated, which makes it eligible for store when
     * it is its own effective cell.
     */
    public void setControl(ReportCell control) {
        this.control = control;
        generated = true;
    }

    /**
     * Casts whatever textStyle returns, so the registered style must be a DocCellStyle.
     */
    public DocCellStyle cellStyle() {
        return (DocCellStyle) textStyle();
    }

    /**
     * Falls back in stages. If the cell's color is 536870911, the row's effective color is used.
     * If that is also 536870911, the column's effective color is used. For example, a cell with
     * color 536870911 and a row with color 255 gives 255.
     */
    @Override
    public int getEffectiveColor() {
        int color = this.getColor();
        if (color == 536870911) {
            int rowColor = row.getEffectiveColor();
            if (rowColor == 536870911) {
                return column.getEffectiveColor();
            } else {
                return rowColor;
            }
        } else {
            return color;
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
    }

    /**
     * A null or empty key clears the field. Otherwise the key is assigned into a KeyValues owned
     * by this cell, created on first use, so the argument object itself is never kept.
     */
    public void setDownMergeKey(KeyValues downMergeKey) {
        if (downMergeKey == null || downMergeKey.isEmpty()) {
            this.downMergeKey = null;
        } else {
            if (this.downMergeKey == null) {
                this.downMergeKey = new KeyValues(this);
            }
            this.downMergeKey.assign(downMergeKey);
        }
    }

    /**
     * Same rule as setDownMergeKey, applied to the right-merge key.
     */
    public void setRightMergeKey(KeyValues rightMergeKey) {
        if (rightMergeKey == null || rightMergeKey.isEmpty()) {
            this.rightMergeKey = null;
        } else {
            if (this.rightMergeKey == null) {
                this.rightMergeKey = new KeyValues(this);
            }
            this.rightMergeKey.assign(rightMergeKey);
        }
    }

    /**
     * Changes only the type and format of an existing value and keeps its content. A new value
     * starts with no content.
     */
    public void setCellValue(DataType dataType, Format format) {
        if (value == null) {
            value = new FormattedValue(dataType, null, format, summaryFunction);
        } else {
            value.update(dataType, format);
        }
    }

    /**
     * When a value already exists, a null newValue keeps the previous content and only the type
     * and format are updated.
     */
    public void setCellValue(DataType dataType, Object newValue, Format format) {
        if (value == null) {
            value = new FormattedValue(dataType, newValue, format, summaryFunction);
        } else {
            value.update(dataType, format);
            if (newValue != null) {
                value.setValue(newValue); // set cell value
            }
        }
    }

    /**
     * When a value already exists, only its content is replaced; dataType and format are used only
     * when the value object is first created.
     */
    public void updateCellValue(DataType dataType, Format format, Object cellValue) {
        if (value == null) {
            value = new FormattedValue(dataType, cellValue, format, summaryFunction);
        } else {
            value.setValue(cellValue); // set cell value
        }
    }

    public void setSummaryFunction(int isSummary) {
        summaryFunction = isSummary;
    }

    public FormattedValue getCellValue() {
        return value;
    }

    /**
     * True when no value object exists yet or the FormattedValue reports itself empty.
     */
    public boolean isCellValueEmpty() {
        return value == null || value.isEmpty();
    }

    public boolean isCellWordWrap() {
        return wordWrap;
    }

    public boolean isCellFormula() {
        return isFormula;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isCellFormatSeparateThausand() {
        return isFormatSeparateThausand;
    }

    public int getCellFormatScale() {
        return formatScale;
    }

    public int getCellFormatId() {
        return formatId;
    }

    public boolean isCellFormatKeepTailZero() {
        return isKeepTailZero;
    }

    @Override
    public Type getType() {
        return Type.CELL;
    }

    @Override
    public DocElement getParent() {
        return row;
    }

    /**
     * Resets layout state before a pass, so width is rebuilt from zero by the calculate calls that
     * follow.
     */
    void beginCalculation() {
        effectiveCell = null;
        width = 0;
    }

    /**
     * Adds this cell's column width to the effective cell only when both are in the same row. A
     * horizontal span therefore sums its column widths, while rows covered by a vertical span add
     * nothing. For example, an effective cell and one spanned neighbour in columns of widths 30
     * and 40 end with width 70, because the effective cell is its own effectiveCell and adds its
     * own column too.
     */
    void calculate(int cellIndex, int rowIndex) {
        if (effectiveCell != null && column != null && effectiveCell.row == row) {
            effectiveCell.width += column.getWidth();
        }
    }

    /**
     * Reads the neighbours' current docBorders, so the result depends on which neighbours have
     * already been processed in this pass. The table must be reachable through row.table.
     */
    void endCalculation(int cellIndex, int rowIndex) {
        DocTable table = row.table;
        Borders bordrs = effectiveBorders();
        // Inherited borders: edges shared with a neighbour are copied from that neighbour or taken
        // from the row's inner borders, and outer edges come from the row's calculated top, left,
        // right or bottom border.
        if (bordrs.isInherited()) {
            DocCell topCell = table.effectiveTopCell(cellIndex, rowIndex);
            DocCell leftCell = table.effectiveLeftCell(cellIndex, rowIndex);
            DocCell rightCell = table.effectiveRightCell(cellIndex, rowIndex);
            DocCell bottomCell = table.effectiveBottomCell(cellIndex, rowIndex);
            // The top edge copies the bottom edge of the cell above. The first row, or a cell that
            // is its own top neighbour, uses the row's top border.
            if (topCell != this && topCell != null) {
                docBorders = DocBorders.setTop(docBorders, DocBorders.bottom(topCell.docBorders));
            } else {
                docBorders = DocBorders.setTop(docBorders, document, row.calculatedBorders.topBorder);
            }
            if (leftCell != this && leftCell != null) {
                // Two parts of the same control meet here, so the inner vertical border is used
                // rather than the neighbour's right edge.
                if (leftCell.control == this.control && leftCell.control != null) {
                    docBorders = DocBorders.setLeft(docBorders, document, row.calculatedBorders.verticalBorder);
                } else {
                    docBorders = DocBorders.setLeft(docBorders, DocBorders.right(leftCell.docBorders));
                }
            } else {
                docBorders = DocBorders.setLeft(docBorders, document, row.calculatedBorders.leftBorder);
            }
            if (rightCell != this && rightCell != null) {
                if (rightCell.control == this.control && rightCell.control != null) {
                    docBorders = DocBorders.setRight(docBorders, document, row.calculatedBorders.verticalBorder);
                } else {
                    // A right neighbour with inherited borders also gets the row's vertical
                    // border. Otherwise this cell copies that neighbour's packed left edge.
                    Borders _bordrs = rightCell.effectiveBorders();
                    if (_bordrs.isInherited()) {
                        docBorders = DocBorders.setRight(docBorders, document, row.calculatedBorders.verticalBorder);
                    } else {
                        docBorders = DocBorders.setRight(docBorders, DocBorders.left(rightCell.docBorders));
                    }
                }
            } else {
                docBorders = DocBorders.setRight(docBorders, document, row.calculatedBorders.rightBorder);
            }
            // A neighbour below that has no control is treated like the table edge and gets the
            // row's bottom border.
            if (bottomCell != this && bottomCell != null && bottomCell.control != null) {
                if (bottomCell.control == this.control) {
                    docBorders = DocBorders.setBottom(docBorders, document, row.calculatedBorders.horizontalBorder);
                } else {
                    Borders _bordrs = bottomCell.effectiveBorders();
                    if (_bordrs.isInherited()) {
                        // When the cell below inherits borders, the last row uses the bottom
                        // border and any other row uses the horizontal border.
                        if (row.isBottom) {
                            docBorders = DocBorders.setBottom(docBorders, document, row.calculatedBorders.bottomBorder);
                        } else {
                            docBorders = DocBorders.setBottom(docBorders, document, row.calculatedBorders.horizontalBorder);
                        }
                    } else {
                        docBorders = DocBorders.setBottom(docBorders, document, _bordrs.topBorder);
                    }
                }
            } else {
                docBorders = DocBorders.setBottom(docBorders, document, row.calculatedBorders.bottomBorder);
            }
        } else {
            // use this to set effective borders
            DocCell topCell = table.effectiveCellAt(cellIndex, rowIndex - 1);
            DocCell leftCell = table.effectiveCellAt(cellIndex - 1, rowIndex);
            DocCell rightCell = table.effectiveCellAt(cellIndex + 1, rowIndex);
            DocCell bottomCell = table.effectiveCellAt(cellIndex, rowIndex + 1);

            if (topCell != this && topCell != null && topCell.control == this.control && control != null) {
                docBorders = DocBorders.setTop(docBorders, document, this.borders.horizontalBorder);
            } else {
                docBorders = DocBorders.setTop(docBorders, document, borders.topBorder);
            }
            if (leftCell != this && leftCell != null && leftCell.control == this.control && control != null) {
                docBorders = DocBorders.setLeft(docBorders, document, this.borders.verticalBorder);
            } else {
                docBorders = DocBorders.setLeft(docBorders, document, borders.leftBorder);
            }
            if (rightCell != this && rightCell != null && rightCell.control == this.control && control != null) {
                docBorders = DocBorders.setRight(docBorders, document, this.borders.verticalBorder);
            } else {
                docBorders = DocBorders.setRight(docBorders, document, borders.rightBorder);
            }
            if (bottomCell != this && bottomCell != null && bottomCell.control == this.control && control != null) {
                docBorders = DocBorders.setBottom(docBorders, document, this.borders.horizontalBorder);
            } else {
                docBorders = DocBorders.setBottom(docBorders, document, borders.bottomBorder);
            }
        }

    }

    /**
     * A cell that inherits and has a control takes the control's borders. Otherwise it returns its
     * own, which may be null after finalizeDocument.
     */
    public Borders effectiveBorders() {
        if (borders.isInherited() && control != null) {
            return control.getBorders();
        } else {
            return borders;
        }
    }

    /**
     * Fixes the value's content before the element and its components are serialized.
     */
    @Override
    public void prepareStore() {
        super.prepareStore();
        components.prepareStore();
        if (value != null)
            value.fixateValue();
    }

    /**
     * Drops borders and merge keys once the document is complete. endCalculation and
     * effectiveBorders dereference borders, so they must run before this.
     */
    @Override
    public void finalizeDocument() {
        super.finalizeDocument();
        components.cleanup();
        this.borders = null;
        this.downMergeKey = null;
        this.rightMergeKey = null;
    }

    public void setHAlign(HorizontalAlign hAlign) {
        this.hAlign = hAlign;
    }

    /**
     * Resolves DEFAULT to a concrete alignment. With no format the result is LEFT; with a format
     * it is the format's alignment converted to a text alignment. An explicit cell alignment
     * overrides the control's.
     */
    public HorizontalAlign horizontalAlign() {
        HorizontalAlign ha;
        if (hAlign != null) {
            ha = hAlign;
        } else if (control != null) {
            ha = control.horizontalAlign();
        } else {
            ha = HorizontalAlign.DEFAULT;
        }
        if (ha == HorizontalAlign.DEFAULT) {
            // use default horizontal alignment
            ha = HorizontalAlign.LEFT;
            if (value != null) {
                Format format = value.getFormat();
                if (format != null) {
                    ha = format.getAlignment().toTextAlign();
                }
            }
        }
        return ha;
    }

    public void setVAlign(VerticalAlign vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * Unlike horizontalAlign, DEFAULT is returned as is and is not resolved further.
     */
    public VerticalAlign verticalAlign() {
        if (vAlign != null) {
            return vAlign;
        } else if (control != null) {
            return control.verticalAlign();
        } else {
            return VerticalAlign.DEFAULT;
        }
    }

    /**
     * Uses the same condition as store, so a true result means the cell will be written.
     */
    public boolean isGenerated() {
        return generated && this == effectiveCell;
    }

    /**
     * Cells covered by another cell's span fail the effectiveCell check and write nothing. The
     * tags written are 3 and 4 for alignment, 41 and 42 for spans, 2 for borders, 40 for margins
     * and 5 for a nonzero width. The style is registered first if it is missing, because the
     * margins come from it.
     */
    @Override
    public void store(TaggedWriter out) throws InformException, IOException {
        if (generated && this == effectiveCell) {
            if (docStyle == null) {
                actualizeStyle();
            }

            DocCellStyle cellStyle = (DocCellStyle) docStyle;
            super.store(out);

            HorizontalAlign ha = this.horizontalAlign();
            out.putInt32(3, ha.value());
            out.putInt32(41, colSpan);
            out.putInt32(42, rowSpan);
            VerticalAlign va = this.verticalAlign();
            out.putInt32(4, va.value());
            DocBorders.storeAs(docBorders, document, 2, out);

            cellStyle.getMargins().storeAs(40, out);
            
            
            if (width != 0)
                out.putDouble(5, width);
            // This local stream shadows the value field, which is why the code below reads the
            // field through this.value.
            ByteArrayOutputStream value = null;

            // A non-empty text is written into a separate sub-stream: the element's own data, then
            // the begin marker tag 39 and the text under tag 40. The outer stream only gets the
            // empty tag 10. components.store receives null when there is no text.
            if (this.value != null && !this.value.isEmpty()) {
                String text = this.value.asText();
                if (text != null && !text.isEmpty()) {
                    value = new ByteArrayOutputStream();
                    TaggedWriter _out = new TaggedWriter(value);
                    super.store(_out);
                    out.putEmpty(10);

                    _out.putEmpty(39);
                    _out.putString(40, text);
                    _out.flush();
                }
            }
            components.store(out, value);
        }

    }

    /**
     * Comes from tag 54 and stays empty when that tag is absent.
     */
    public String getUrlLink() {
        return urlLink;
    }

    /**
     * Alignment starts at DEFAULT rather than null, so a loaded cell never falls back to a
     * control's alignment. Loaded cells count as generated, and component tags wait for tag 39.
     */
    @Override
    public void beforeLoad() throws InformException, IOException {
        super.beforeLoad();

        hAlign = HorizontalAlign.DEFAULT;
        vAlign = VerticalAlign.DEFAULT;
        generated = true;
        isBegin = false;
    }

    /**
     * Registers the style from the effective font, the effective color and the loaded margins.
     * style is cleared so that createStyle later rebuilds it from this registered style.
     */
    @Override
    public void afterLoad() throws InformException, IOException {
        Font font = getEffectiveFont();
        docStyle = document.cellStyles().add(document, font, getEffectiveColor(), cellMargins);
        style = null;
    }

    /**
     * Each tag either sets one field or loads a sub-stream; tags that are not handled here go to
     * DocElement.
     */
    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        switch (tag) {
        case 3:
            hAlign = HorizontalAlign.create(in.getInt());
            break;
        case 41:
            colSpan = in.getInt();
            break;
        case 42:
            rowSpan = in.getInt();
            break;
        case 43:
            suppress = in.getInt();
            break;
        case 44:
            wordWrap = true;
            break;
        case 45:
            orientation = TextOrientation.create(in.getInt());
            break;
        case 4:
            vAlign = VerticalAlign.create(in.getInt());
            break;
        case 46:
            colIdx = in.getInt();
            // Looks the column up by index in the row's table, so the table's columns must already
            // be loaded, and the index must be in range.
            column = row.getTable().getColumns().get(colIdx);
            super.beforeLoad();
            break;
        case 47:
            isFormula = true;
            break;
        case 5:
            width = in.getDouble();
            break;
        case 40:
            TaggedReader in1 = in.getSubStreamReader();
            cellMargins.load(in1); // Add Cell margin params
            cellMargins.update();
            break;
        case 39:
            isBegin = true;
            break;
        case 2:
            borders.load(in.getSubStreamReader());
            break;
        // The type code picks the component kind, and its stream is loaded into a new component
        // added to this cell. Unknown types are skipped.
        case 1: {
            // components are read only after the begin marker
            if (isBegin) {
                Type type = Type.create(in.getInt());
                switch (type) {
                case TEXT: {
                    DocText text = this.addText();
                    TaggedReader txtRdr = in.getStreamReader();
                    text.load(txtRdr);
                    break;
                }
                case IMAGE: {
                    DocImage image = this.addImage();
                    TaggedReader imgRdr = in.getStreamReader();
                    image.load(imgRdr);
                    break;
                }
                case PARAGRAPH: {
                    DocParagraph parag = this.addParagraph();
                    TaggedReader pRdr = in.getStreamReader();
                    parag.load(pRdr);
                    break;
                }
                default:
                    break; // Unsupported
                }
            }
        }
            break;
        case 48:
            dataType = DataType.getDataTypeById(in.getInt());
            break;
        case 49:
            isFormatSeparateThausand = true;
            break;
        case 50:
            formatScale = in.getInt();
            break;
        case 51:
            isKeepTailZero = true;
            break;
        case 52:
            formatId = in.getInt();
            break;
        case 53:
            _left = in.getDouble();
            break;
        case 54:
            urlLink = in.getAnsi();
            break;
        default:
            super.readTag(tag, in);
            break;
        }
    }

    /**
     * Scripts see this object under the class name ReportCell.
     */
    @Override
    public String getClassName() {
        return "ReportCell";
    }

    @Override
    public DocText addText() {
        return (DocText) components.add(new DocText(this));
    }

    @Override
    public DocImage addImage() {
        return (DocImage) components.add(new DocImage(this));
    }

    /**
     * The paragraph's owner is the section holding the table, not this cell, so the table's parent
     * must be a DocSection.
     */
    private DocParagraph addParagraph() {
        DocSection s = (DocSection) row.table.getParent();
        return (DocParagraph) components.add(new DocParagraph(s));
    }

    /**
     * Script function: thisObj must be a DocCell, and the arguments are handed unchanged to the
     * component list.
     */
    @SmartScriptableObject.FunctionTag
    public static Object appendText(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws InformException {
        DocCell cell = (DocCell) thisObj;
        return cell.components.addText(cell.document, args);
    }

    /**
     * Returns the raw alignment code without resolving DEFAULT. With neither an own alignment nor
     * a control, it returns LEFT.
     */
    @SmartScriptableObject.PropertyTag
    public int getAlign() {
        if (hAlign != null) {
            return hAlign.value();
        } else if (control != null) {
            return control.getAlign();
        } else {
            return HorizontalAlign.LEFT.value();
        }
    }

    public void setAlign(int align) {
        hAlign = HorizontalAlign.create(align);
    }

    /**
     * Same fallback order as verticalAlign, but returns the numeric code.
     */
    @SmartScriptableObject.PropertyTag
    public int getVertAlign() {
        if (vAlign != null) {
            return vAlign.value();
        } else if (control != null) {
            return control.getVertAlign();
        } else {
            return VerticalAlign.DEFAULT.value();
        }
    }

    public void setVertAlign(int vertAlign) {
        this.vAlign = VerticalAlign.create(vertAlign);
    }

    /**
     * With no orientation loaded from tag 45, this reports LEFT_RIGHT.
     */
    public int getTextOrientation() {
        if (orientation != null) {
            return orientation.value();
        } else {
            return TextOrientation.LEFT_RIGHT.value();
        }
    }

    /**
     * Reads margins from the registered shared style, registering it first if needed, whereas
     * getMargins edits the cell's own editable style.
     */
    public TableMargins getCellMargins() {
        if (docStyle == null) {
            actualizeStyle();
        }
        return ((DocCellStyle) docStyle).getMargins();
    }

    /**
     * Margins changed through this editable style reach the shared style only on the next
     * actualizeStyle.
     */
    @SmartScriptableObject.PropertyTag
    public TableMargins getMargins() {
        createStyle();
        return ((CellStyle) style).getMargins();
    }

    /**
     * Creates a Cloned border set when none exists. Inherited, non-cloned borders on a controlled
     * cell are copied into a Cloned set once. Later calls return the same object.
     */
    public Borders getScriptBorders() {
        if (borders == null) {
            borders = new Borders.Cloned(row);
        } else if (!(borders instanceof Borders.Cloned) && borders.isInherited() && control != null) {
            Borders.Cloned b = new Borders.Cloned(row);
            b.assignCopy(borders);
            borders = b;
        }
        return borders;
    }

    public void setBorders(Borders borders) {
        this.borders = borders;
    }

    public int getSuppress() {
        return suppress;
    }

    /**
     * An ungenerated cell is always suppressed. Bit 1 suppresses an empty value and bit 2 a zero
     * value, but only when the cell has no components. Otherwise the cell is not suppressed.
     */
    public boolean isSuppressed() {
        // Checks the suppress bits only when the cell has no components. For example, suppress 2
        // with a zero value and no components returns true.
        if (!generated) {
            return true;
        } else if (components.isEmpty()) {
            if ((suppress & 1) != 0 && (value == null || value.isEmpty())) {
                return true;
            } else if ((suppress & 2) != 0 && value != null && value.isZero()) {
                return true;
            }
        }
        return false;
    }

    public void setSuppress(int suppress) {
        this.suppress = suppress;
    }

    /**
     * A read-only view of the live component list, so later additions show through it.
     */
    public Iterable<DocComponent> components() {
        return Collections.unmodifiableCollection(components.elements);
    }

    public double width() {
        return width;
    }

    public double left() {
        return _left;
    }

    public int borders() {
        return docBorders;
    }

    public void updateBorders(int v) {
        docBorders = v;
    }

    public int colSpan() {
        return colSpan;
    }

    public void setColSpan(int v) {
        colSpan = v;
    }

    public int rowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int v) {
        rowSpan = v;
    }

    public int getColIdx() {
        return colIdx;
    }

    /**
     * Returns this cell when no effective cell has been set.
     */
    public DocCell effectiveCell() {
        if (effectiveCell != null)
            return effectiveCell;
        return this;
    }

    /**
     * Builds the editable style once: from the registered style's font, color and margins when one
     * exists, otherwise from the document font alone.
     */
    @Override
    protected void createStyle() {
        if (style == null) {
            if (docStyle != null) {
                DocCellStyle s = (DocCellStyle) docStyle;
                style = new CellStyle(s.getFont(), s.getColor(), s.getMargins());
            } else {
                style = new CellStyle(document.getFont());
            }
        }
    }

    /**
     * Returns early when a registered style exists and nothing has been edited. Otherwise it
     * registers the current font, effective color and margins, then drops the editable style so it
     * is rebuilt from the new registration.
     */
    @Override
    protected void actualizeStyle(Document document) {
        if (style == null && docStyle != null) {
            return;
        }
        Font font = this.getFont();
        this.docStyle = document.cellStyles().add(document, font, getEffectiveColor(), this.getMargins());
        style = null;
    }

    /**
     * Style names are matched without regard to case after DocElement has applied its own. Margin
     * names edit the editable style, and border names change the packed docBorders directly.
     */
    @Override
    protected void applyStyle(String style, Object value) {
        super.applyStyle(style, value);
        if (style.equalsIgnoreCase("leftMargin")) {
            createStyle();
            this.getMargins().setLeft(ValueCaster.toDouble(value));
        } else if (style.equalsIgnoreCase("rightMargin")) {
            createStyle();
            this.getMargins().setRight(ValueCaster.toDouble(value));
        } else if (style.equalsIgnoreCase("topMargin")) {
            createStyle();
            this.getMargins().setTop(ValueCaster.toDouble(value));
        } else if (style.equalsIgnoreCase("bottomMargin")) {
            createStyle();
            this.getMargins().setBottom(ValueCaster.toDouble(value));
        } else if (style.equalsIgnoreCase("leftBorder")) {
            docBorders = DocBorders.setLeftStyle(docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("rightBorder")) {
            docBorders = DocBorders.setRightStyle(docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("topBorder")) {
            docBorders = DocBorders.setTopStyle(docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("bottomBorder")) {
            docBorders = DocBorders.setBottomStyle(docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("leftBorderColor")) {
            docBorders = DocBorders.setLeftColor(document, docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("rightBorderColor")) {
            docBorders = DocBorders.setRightColor(document, docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("topBorderColor")) {
            docBorders = DocBorders.setTopColor(document, docBorders, ValueCaster.toInt(value));
        } else if (style.equalsIgnoreCase("bottomBorderColor")) {
            docBorders = DocBorders.setBottomColor(document, docBorders, ValueCaster.toInt(value));
        }
    }
}
