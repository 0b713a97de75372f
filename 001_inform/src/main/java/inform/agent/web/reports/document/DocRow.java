/*
 * Represents one report row in a generated document. It holds one DocCell per table column,
 * resolves its final borders from its own, its control's and the table's, and writes and reads
 * itself through tagged streams. The table creates rows and then drives beginCalculation,
 * calculate and endCalculation by row index. Because calculate reads the previous row's
 * calculatedBorders, each row needs its predecessor calculated first. Rows attached to a control
 * are inserted through setAttachedRows. Grouping maps let getGroupRow find a row by group key,
 * falling back to the table's map.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.controls.ReportRow;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.RowKeyValues;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class DocRow extends DocComponent
{
    /**
     * Cells are built at once from the table's columns, so those columns must already exist when a
     * row is made with this constructor.
     */
    public DocRow(DocTable table, ReportRow control, int rowType, boolean autoFilter)
    {
        super(table.document);
        borders = new Borders(this);
        calculatedBorders = new Borders(null);
        setParentScope(table);
        this.control = control;
        this.table = table;
        this.rowType = rowType;
        this.autoFilter = autoFilter;
        constructCells();
    }

    /**
     * Gives a row with no control, row type 0 and no auto filter.
     */
    public DocRow(DocTable table)
    {
        this(table, null, 0, false);
    }

    /**
     * Sets the same fields as the main constructor, but building cells is optional; with false the
     * cells list stays empty until constructCells, appendColumn or insertColumn adds to it.
     */
    public DocRow(DocTable table, boolean useConstructCells)
    {
        super(table.document);
        borders = new Borders(this);
        calculatedBorders = new Borders(null);
        setParentScope(table);
        this.control = null;
        this.table = table;
        this.rowType = 0;
        this.autoFilter = false;

        if (useConstructCells)
            constructCells();
    }

    public DocTable getTable()
    {
        return table;
    }
    
    public ArrayList<DocCell> getCells()
    {
        return cells;
    }

    @Override
    public Type getType() 
    {
        return Type.ROW;
    }

    @Override
    public DocElement getParent()
    {
        return table;
    }

    /**
     * The control's borders replace inherited ones only when a control exists; a row without a
     * control returns its inherited borders as they are.
     */
    public Borders effectiveBorders()
    {
        if (borders.isInherited() && control != null)
            return control.getBorders();
        else
            return borders;
    }

    /**
     * The key is set only once: a row without a control, or one already keyed, is left unchanged.
     * It is registered in the union row's map when that row has a document row, otherwise in the
     * table's map, where getGroupRow can find it.
     */
    public void setGroupKey(KeyValues groupKey, ReportRow unionRow)
    {
        if (control == null || this.groupKey != null)
            return;

        this.groupKey = new RowKeyValues(control, groupKey);

        if (unionRow != null && unionRow.getDocRow() != null)
            unionRow.getDocRow().gropedRows.put(this.groupKey, this);
        else
            table.gropedRows.put(this.groupKey, this);
    }

    /**
     * A row without its own map defers to the table. The shared rowKeyValues is overwritten as a
     * probe key on every call, so it must not be kept as a map key.
     */
    public DocRow getGroupRow(ReportRow row, KeyValues groupKey)
    {
        if (gropedRows == null)
            return table.getGroupRow(row, groupKey);

        rowKeyValues.set(row, groupKey);
        return gropedRows.get(rowKeyValues);
    }

    /**
     * isTop and isBottom are true at the table edges or where the neighbouring row has a different
     * control, so consecutive rows of one control form one block. For example, rows 2 to 4 from
     * the same control give isTop only for row 2 and isBottom only for row 4.
     */
    public void beginCalculation(int rowIndex)
    {
        if (rowIndex == 0)
            isTop = true;
        else
        {
            DocRow topRow = table.rows.get(rowIndex - 1);
            isTop = topRow.control != this.control;
        }

        if (rowIndex == table.rows.size() - 1)
            isBottom = true;
        else
        {
            DocRow bottomRow = table.rows.get(rowIndex + 1);
            isBottom = bottomRow.control != this.control;
        }

        for (DocCell cell : cells)
            cell.beginCalculation();
    }

    /**
     * Walks left from colIndex to the nearest generated cell and reports whether its span reaches
     * colIndex. The span is the larger of the control's col span and the cell's colSpan, with a
     * negative span treated as 1. Only that nearest generated cell is checked, and with none found
     * the result is false. Example: a generated cell at 1 with span 3 gives next index 4, so
     * colIndex 3 is true and colIndex 4 is false.
     */
    boolean calculateIsCellGenerated(int colIndex)
    {
        for (int index = colIndex; index >= 0; )
        {
            DocCell cell = cells.get(index);

            if (!cell.generated)
            {
                --index;
                continue;
            }

            int colspan = 1;

            if (cell.control != null)
                colspan = cell.control.getColSpan();

            if (colspan < cell.colSpan)
                colspan = cell.colSpan;

            if (colspan < 0)
                colspan = 1;

            int nextIndex = index + colspan;

            if (index <= colIndex && colIndex < nextIndex)
                return true;

            break;
        }

        return false;
    }

    public void calculate(int rowIndex)
    {
        Borders bordrs = effectiveBorders();
        Borders tableBorders = table.effectiveBorders();

        // This starting copy of the row's effective borders is what remains wherever the branches
        // below assign nothing.
        calculatedBorders.assign(bordrs);

        // In a single-row table there are no neighbours, so inherited borders come straight from
        // the table.
        if (table.rows.size() == 1)
        {
            if (bordrs.isInherited())
                calculatedBorders.assign(tableBorders);
            else
                calculatedBorders.assign(bordrs);
        }
        else
        {
            // Inherited rows take the table's borders and copy their top edge from the previous
            // row's already calculated bottom edge. The bottom edge comes from the next row's top
            // border when that row has its own borders, otherwise from the table's horizontal
            // border.
            if (bordrs.isInherited())
            {
                calculatedBorders.assign(tableBorders);

                if (rowIndex > 0)
                {
                    DocRow topRow = table.rows.get(rowIndex - 1);
                    calculatedBorders.topBorder.assign(topRow.calculatedBorders.bottomBorder);
                }

                if (rowIndex < table.rows.size() - 1)
                {
                    DocRow bottomRow = table.rows.get(rowIndex + 1);
                    Borders bottomBorders = bottomRow.effectiveBorders();

                    if (bottomBorders.isInherited())
                        calculatedBorders.bottomBorder.assign(tableBorders.horizontalBorder);
                    else
                        calculatedBorders.bottomBorder.assign(bottomBorders.topBorder);
                }
            }
            else
            {
                // With its own borders, an edge shared with a row of the same control uses this
                // row's horizontal border, so the inside of a multi-row block gets inner lines
                // rather than outer edges.
                if (rowIndex > 0)
                {
                    DocRow topRow = table.rows.get(rowIndex - 1);

                    if (topRow.control == control)
                        calculatedBorders.topBorder.assign(bordrs.horizontalBorder);
                    else if (bordrs.isInherited())
                        calculatedBorders.topBorder.assign(topRow.calculatedBorders.bottomBorder);
                }

                if (rowIndex < table.rows.size() - 1)
                {
                    DocRow bottomRow = table.rows.get(rowIndex + 1);

                    if (bottomRow.control == control)
                        calculatedBorders.bottomBorder.assign(bordrs.horizontalBorder);
                    else if (bordrs.isInherited())
                    {
                        Borders bottomBorders = bottomRow.effectiveBorders();

                        if (bottomBorders.isInherited())
                            calculatedBorders.bottomBorder.assign(bordrs.horizontalBorder);
                        else
                            calculatedBorders.bottomBorder.assign(bottomBorders.topBorder);
                    }
                }
            }
        }

        // Cells receive their position in the list as their column index.
        int cellIndex = 0;

        for (DocCell cell : cells)
            cell.calculate(cellIndex++, rowIndex);
    }

    /**
     * Cells whose effectiveCell points to another cell are skipped, but cellIndex still advances
     * so every index matches the cell's position.
     */
    public void endCalculation(int rowIndex)
    {
        int cellIndex = 0;
        for (DocCell cell : cells)
        {
            if (cell.effectiveCell == cell)
                cell.endCalculation(cellIndex, rowIndex);
            ++cellIndex;
        }
    }

    @Override
    public void prepareStore()
    {
        super.prepareStore();

        for (DocCell cell : cells)
            cell.prepareStore();
    }

    @Override
    public void finalizeDocument()
    {
        // The control's after-generate hook runs before the base class and the cells are
        // finalized.
        getDocument().getTask().getHost().idle();

        if (control != null)
            control.doAfterGenerate(this.document, this.table, this);

        super.finalizeDocument();

        for (DocCell cell : cells)
            cell.finalizeDocument();
    }

    @Override
    public void store(TaggedWriter out) throws InformException, IOException
    {
        // An invisible row writes nothing, not even its base data.
        if (!isVisible())
            return;

        super.store(out);

        // Tag 39 is written before all cell blocks, since readTag ignores any tag 40 block that
        // arrives before it.
        out.putEmpty(39);

        for (DocCell cell : cells)
        {
            if (!cell.isVisible())
                continue;

            // Each visible cell is written into its own buffer and emitted as one raw tag 40
            // block; a cell that writes no bytes produces no block.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            cell.store(writer);
            writer.flush();

            if (stream.size() != 0)
                out.putRaw(40, stream);
        }
    }

    @Override
    public void beforeLoad() throws InformException, IOException
    {
        // Resetting isBegin makes a reload wait again for tag 39 before it accepts cells.
        super.beforeLoad();
        isBegin = false;
    }

    @Override
    public void readTag(int tag, TaggedReader in)
            throws IOException, InformException
    {
        switch (tag)
        {
            case 40:
                // A cell block is read only after a row-begin tag, which covers all cell blocks
                // that follow it.
                if (!isBegin)
                    break;

                DocCell cell = new DocCell(null, this);
                cell.load(in.getStreamReader());
                // A loaded cell replaces the slot at its own colIdx, so the cells list must
                // already have an entry at that index.
                cells.set(cell.colIdx, cell);
                break;
            // Besides opening the cell blocks, tag 39 marks the row as generated, as setGenerated
            // does.
            case 39:
                isBegin = true;
                isEmpty = false;
                break;
            case 41:
                height = in.getDouble();
                break;
            case 42:
                rowType = 1;
                break;
            case 44:
                autoFilter = true;
                break;
            case 45:
                unbreakable = true;
                break;
            case 46:
                level = in.getInt();
                break;
            case 43:
                hide_kind = in.getInt();
                break;
            case 47:
                unbreakableRowCount = in.getInt();
                break;
            default:
                super.readTag(tag, in);
        }
    }

    // implementation of SmartScriptableObject methods:

    @Override
    public String getClassName()
    {
        return "ReportRow";
    }

    @SmartScriptableObject.FunctionTag
    @Override
    public int size()
    {
        return cells.size();
    }

    @Override
    public Object get(int index, Scriptable start)
    {
        // Script index access returns the cell at that position; an out-of-range index goes to the
        // base lookup.
        if (index >= 0 && index < cells.size())
            return cells.get(index);

        return super.get(index, start);
    }

    public final void constructCells()
    {
        // Nothing happens when cells already exist, so repeated calls are harmless. Cells follow
        // the iteration order of table.columns values.
        if (cells.isEmpty())
            for (DocColumn column : table.columns.values())
                cells.add(new DocCell(column, this));
    }

    void appendColumn(DocColumn column)
    {
        DocCell cell = new DocCell(column, this);
        cells.add(cell);
    }

    void insertColumn(DocColumn column, DocColumn before)
    {
        int index = 0;

        // The column is matched by identity, not by equality.
        for (DocCell cell : cells)
        {
            if (cell.column == before)
                break;

            ++index;
        }

        // The new cell goes in front of the cell of before; if before is not found the index is
        // the size, which appends.
        if (index == cells.size())
            appendColumn(column);
        else
        {
            DocCell cell = new DocCell(column, this);
            cells.add(index, cell);
        }
    }

    public void setGenerated()
    {
        this.isEmpty = false;
    }

    public boolean isGenerated()
    {
        return !this.isEmpty;
    }

    public boolean isSuppress()
    {
        return suppress;
    }

    public void setSuppress(boolean suppress)
    {
        this.suppress = suppress;
    }

    /**
     * Requires suppress to be set. An empty row then counts as suppressed outright; otherwise
     * every cell must be suppressed, so a generated row with no cells also counts.
     */
    public boolean isSuppressed()
    {
        if (this.isEmpty && this.suppress)
            return true;

        if (!this.suppress)
            return false;

        for (DocCell cell : cells)
            if (!cell.isSuppressed())
                return false;

        return true;
    }

    public void setAttachedRows(ArrayList<ReportRow> attachedRows, int rowType, boolean autoFilter)
    {
        // A null or empty list leaves both maps null, so getGroupRow keeps deferring to the table.
        if (attachedRows == null || attachedRows.isEmpty())
            return;

        // Both maps are replaced, dropping any earlier attached or grouped rows.
        attachedRowMap = new HashMap<ReportRow, DocRow>();
        gropedRows = new HashMap<RowKeyValues, DocRow>();

        int    index = -1;
        if (control != null)
            index = control.getRowIndex();

        DocRow lastRow = this;
        int    lastIndex = index;

        // Each row is inserted next to the previously inserted one, passing whether its control
        // index exceeds the last one. When the sequence passes this row's control index, the
        // anchor resets to this row. Example with control index 5 and attached rows 2, 3 and 7:
        // row 2 goes at this row with false, row 3 after row 2 with true, and for row 7, since 3 <
        // 5 < 7, the anchor returns to this row with true.
        for (ReportRow row : attachedRows)
        {
            int rowIndex = row.getRowIndex();

            if (lastIndex < index && index < rowIndex)
            {
                lastRow = this;
                lastIndex = index;
            }

            DocRow docRow = table.insertRow(lastRow, row, lastIndex < rowIndex, rowType, autoFilter);
            attachedRowMap.put(row, docRow);
            lastRow = docRow;
            lastIndex = rowIndex;
        }
    }

    public DocRow getAttachedRow(ReportRow row)
    {
        if (attachedRowMap != null)
            return attachedRowMap.get(row);

        return null;
    }

    public void updateAttachedRow(ReportRow row, DocRow docRow)
    {
        // Only existing entries are replaced; a row that was never attached is not added.
        if (attachedRowMap != null && attachedRowMap.containsKey(row))
            attachedRowMap.put(row, docRow);
    }

    public int getDocRowIndex()
    {
        return docRowIndex;
    }

    public double height()
    {
        return height;
    }

    public void height(double h)
    {
        height = h;
    }

    public ReportRow getControl()
    {
        return control;
    }

    @Override
    public int getEffectiveColor()
    {
        int color = getColor();

        // For this one value the row takes the table's effective color instead of its own.
        if (color == 536870911)
            return table.getEffectiveColor();

        return color;
    }

    @Override
    public void setColor(int color)
    {
        super.setColor(color);
    }

    /**
     * Cleared by setGenerated or by tag 39 while loading; together with suppress it decides
     * isSuppressed.
     */
    private boolean isEmpty = true;

    private final ReportRow control;
    final DocTable table;

    final ArrayList<DocCell> cells = new ArrayList<DocCell>();

    private final Borders borders;
    /**
     * Holds the result of calculate, which the next row reads for its top edge.
     */
    final Borders calculatedBorders;

    boolean isTop = false;
    boolean isBottom = false;

    // reference data for grouping
    private RowKeyValues groupKey = null;

    /**
     * Starts at -1, and no method shown in this class changes it.
     */
    int docRowIndex = -1;

    private boolean suppress = false;

    /**
     * Both maps stay null until setAttachedRows receives a non-empty list.
     */
    HashMap<ReportRow, DocRow>    attachedRowMap = null;
    HashMap<RowKeyValues, DocRow> gropedRows = null;
    /**
     * Reused probe key for lookups in gropedRows.
     */
    private final RowKeyValues rowKeyValues = new RowKeyValues();

    public int rowType = 0;
    public boolean autoFilter = false;

    public int level = 0;
    public int hide_kind = 0;
    public boolean unbreakable = false;
    public int unbreakableRowCount = 0;

    // set by the row-begin tag while loading; a following cell tag is read only then
    private boolean isBegin;

}
