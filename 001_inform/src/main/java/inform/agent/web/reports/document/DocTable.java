/*
 * Builds and lays out a table in the report document. It holds an ordered list of DocColumns and a
 * list of DocRows whose cells are kept one per column, so a cell is addressed by row index and
 * column index. Columns come from a ReportTable or from loaded tagged input, and in that input a
 * column-width block and a begin marker come before the row blocks. calculate runs the layout
 * pass: it marks blank-suppressed columns, drops suppressed rows, resolves spans into shared
 * effectiveCell pointers, merges neighbours with equal merge keys, folds hidden columns out of
 * spans, lets each row calculate and records the right edges of visible columns. store then writes
 * borders, alignment and each visible row as a nested block.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.controls.ReportColumn;
import inform.agent.web.reports.controls.ReportRow;
import inform.agent.web.reports.controls.ReportTable;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.RowKeyValues;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DocTable extends SectionElement {

    /**
     * Constructor
     * @param doc
     * @param reportTable 
     */
    public DocTable(DocSection doc, ReportTable reportTable) {
        super(doc);
        borders = new Borders(this);
        this.control = reportTable;
        // A null reportTable leaves the table with no columns. Otherwise one DocColumn is made per
        // report column, in the same order, copying its grouped, visible, colour and
        // blank-suppression settings.
        if (reportTable != null)
            for (ReportColumn reportColumn: reportTable.getColumnList()) {
                columns.add(new DocColumn(this, 
                        reportColumn, 
                        reportColumn.getGrouped(),
                        reportColumn.getVisible(), 
                        reportColumn.getColor(),
                        reportColumn.getSuppressBlank()));
            }
    }
    /**
     * With no report control the table starts with no columns, and effectiveBorders always returns
     * the table's own borders.
     */
    public DocTable(DocSection doc) {
        this(doc, null);
    } 
    
    /**
     * Add a DocRow element to the table, or insert it after afterRow when one is given
     * @param gridRow - report row the DocRow is created for
     * @return DocRow
     */
    public DocRow addRow(ReportRow gridRow, DocRow afterRow, int RowType, boolean AutoFilter) {
		// With an afterRow the new row goes directly below it and later rows are renumbered.
		// Otherwise it is appended and its docRowIndex is its list position, so the fourth row
		// gets 3.
		if (afterRow != null) {
			return insertRow (afterRow, gridRow, true, RowType, AutoFilter);
		}
		DocRow row = new DocRow(this, gridRow, RowType, AutoFilter);
        row.docRowIndex = rows.size();
        row.height(gridRow.getHeight());
        rows.add(row);
        return row;
    }
	
	/**
	 * Places a new row above atRow, or below it when after is true, then rewrites docRowIndex from
	 * the insert point to the end so each index again equals the list position. For example,
	 * inserting after row 2 puts the row at 3 and moves old rows 3..n to 4..n+1. The position is
	 * only right if atRow.docRowIndex is current.
	 */
	public DocRow insertRow (DocRow atRow, ReportRow gridRow, boolean after, int RowType, boolean AutoFilter) {
		DocRow row = new DocRow(this, gridRow, RowType, AutoFilter);
        row.height(gridRow.getHeight());
		int index = atRow.docRowIndex;
		if (after) ++index;
        rows.add(index, row);
		while (index < rows.size()) {
			// The post-increment reads the row and then advances, so index-1 is that row's own
			// position.
			rows.get (index++).docRowIndex = index-1;
		}
        return row;
	}
    
    /**
     * Get list of DocColumns
     * @return DocColumns
     */
    public DocColumns getColumns() {
        return columns;
    }

    /**
     * Sums the widths of colSpan consecutive columns starting at colIdx, so colIdx 1 with colSpan
     * 2 adds columns 1 and 2. A range that starts below 0 or runs past the last column gives 0,
     * and a colSpan of 0 also gives 0 because the loop never runs.
     */
    public double getColGroupWidth(int colIdx, int colSpan)
    {
        double buff = 0;
        double maxColIndex = colIdx+colSpan-1;

        if (colIdx < 0 || maxColIndex >= columns.size()) return buff;
        
        for (int colIndex = colIdx; colIndex <= maxColIndex; colIndex++)
            buff += columns.get(colIndex).getWidth();

        return buff;
    }
    /**
     * Set the list of DocColumns
     * @param columns - list to replace current list
     */
    public void setColumns(DocColumns columns) {
        this.columns= columns;
    }
    /**
     * Get the Effective border for the table, either the current set or that of the control
     * @return Borders - effective Borders
     */
    public Borders effectiveBorders() {
        // Inherited borders defer to the ReportTable only when a control exists; without one, the
        // table's own Borders object is returned even if it is marked inherited.
        return (borders.isInherited() && control != null) ? control.getBorders() : borders;
    }
     
	/**
	 * Writes the row and group key into the single shared rowKeyValues object and looks that
	 * object up in gropedRows. The key is therefore overwritten on every call, and the result is
	 * null when no row is stored under it.
	 */
	public DocRow getGroupRow (ReportRow gridRow, KeyValues groupKey) {
		rowKeyValues.set(gridRow, groupKey);
		return gropedRows.get(rowKeyValues);
	}
	
	/**
	 * Removes column colIndex from every multi-column span that covers it, row by row. A span
	 * anchored in an earlier row is skipped because it was handled at its anchor row, and
	 * single-column cells are left alone. When the anchor sits in the hidden column, the next
	 * column's cell takes over: an anchor in column 2 spanning 3 columns and 2 rows becomes a
	 * column-3 anchor with colSpan 2 and rowSpan 2. An anchor further left just loses one column
	 * of span.
	 */
	private void hideColumn (int colIndex) {
        int currentRowIndex = -1;
        for (DocRow row: rows) {
            ++currentRowIndex;
            DocCell firstCellToHide = row.cells.get(colIndex).effectiveCell;
            if (firstCellToHide == null || firstCellToHide.row != row) continue;
            if (firstCellToHide.colSpan < 2) {
                continue;
            }
            if (firstCellToHide.column.columnIndex == colIndex) {
                DocCell cellToShow = row.cells.get(colIndex + 1);
                cellToShow.colSpan = firstCellToHide.colSpan - 1;
                cellToShow.rowSpan = firstCellToHide.rowSpan;
                cellToShow.value = null;
                for (int r = 0; r < firstCellToHide.rowSpan; ++r) {
                    DocRow docRow = rows.get(currentRowIndex + r);
                    DocCell docCell = docRow.cells.get(colIndex);
                    docCell.effectiveCell = null;
                    for (int i = 1; i < firstCellToHide.colSpan; ++i) {
                        docCell = docRow.cells.get(colIndex + i);
                        docCell.effectiveCell = cellToShow;
                    }
                }
            } else {
                --firstCellToHide.colSpan;
            }
        }
	}

    
    /**
     * Resolves the span of one generated cell that no earlier span has claimed and points every
     * covered cell's effectiveCell at it. It grows right over cells that are neither generated nor
     * claimed, so generated cells at columns 0 and 3 with none at 1 and 2 give the column-0 cell
     * colSpan 3. calculate visits cells row by row, left to right, so earlier anchors claim their
     * areas first.
     */
    private void calculateCellSpan(int colIndex, int rowIndex) {
		DocRow row = rows.get(rowIndex);
		DocCell cell = row.cells.get(colIndex);
        // Ungenerated cells never start a span, and a cell already claimed by an earlier span must
        // not start one of its own.
        if (!cell.generated || cell.effectiveCell != null) return;

		cell.effectiveCell = cell;
		int nextColIndex = colIndex + 1;
		while (nextColIndex < this.columns.size()) {
			DocCell rowCell = row.cells.get(nextColIndex);
			if (rowCell.generated || rowCell.effectiveCell != null) {
				break;
			}
			++nextColIndex;
		}

		int nextRowIndex = rowIndex + 1;
		// The row-span request comes from the report control when there is one, else from the
		// cell's own rowSpan(). Either way, the actual depth is found by scanning down to the next
		// row that generates a cell in this column, not by the requested number.
		if (cell.control != null && cell.control.getRowSpan() > 1) {
			while (nextRowIndex < this.rows.size()) {
				DocRow spanRow = rows.get(nextRowIndex);
				if (spanRow.calculateIsCellGenerated(colIndex)) break;
				++nextRowIndex;
			}
		} else if (cell.control == null && cell.rowSpan() > 1) {
			while (nextRowIndex < this.rows.size()) {
				DocRow spanRow = rows.get(nextRowIndex);
				if (spanRow.calculateIsCellGenerated(colIndex)) break;
				++nextRowIndex;
			}
			
		}
		// Keeps the row span inside the table when the scan ran to the end.
		if (nextRowIndex > this.rows.size()) nextRowIndex = this.rows.size();
		cell.colSpan = nextColIndex - colIndex;
		cell.rowSpan = nextRowIndex - rowIndex;
		for (int r = rowIndex; r < nextRowIndex; ++r) {
			DocRow docRow = rows.get(r);
			for (int c = colIndex; c < nextColIndex; ++c) {
				DocCell rowCell = docRow.cells.get(c);
				rowCell.effectiveCell = cell;
			}
		}
	}

	/**
	 * Widens an anchor over following anchors that carry an equal merge key. It first merges
	 * downward over anchors in the same column with the same colSpan, then rightward over anchors
	 * in the same row with the same rowSpan, so the rightward test sees the merged height.
	 * Absorbed anchors are pointed at this cell, so when the loop reaches them the effectiveCell
	 * guard returns at once. Example: rowSpan 1 at row 0 and rowSpan 2 at row 1 with equal keys,
	 * then a different key at row 3, give rowSpan 3.
	 */
	private void calculateCellMergeKey(int colIndex, int rowIndex) throws InformException {
		DocRow row = rows.get(rowIndex);
		DocCell cell = row.cells.get(colIndex);
        if (!cell.generated || cell.effectiveCell != cell) return;

        if (cell.downMergeKey != null && !cell.downMergeKey.isEmpty()) {
			// Starts at the first row below the current span and jumps over whole spans, so each
			// step lands on the next candidate anchor.
			int nextRowIndex = rowIndex + cell.rowSpan;
			while (nextRowIndex < this.rows.size()) {
				DocRow spanRow = rows.get(nextRowIndex);
				DocCell spanCell = spanRow.cells.get(colIndex);
                if (!spanCell.generated ||
                        spanCell.effectiveCell != spanCell ||
                        spanCell.colSpan != cell.colSpan ||
                        !cell.downMergeKey.isEqual(spanCell.downMergeKey)) break;
				nextRowIndex += spanCell.rowSpan;
			}
			int newRowSpan = nextRowIndex - rowIndex;
			if (newRowSpan > cell.rowSpan) {
				int nextColIndex = colIndex + cell.colSpan;
                // Only the newly covered rows are reassigned; rows already inside the span keep
                // their pointer.
                for (int r = rowIndex + cell.rowSpan; r < nextRowIndex; ++r) {
					DocRow docRow = rows.get(r);
					for (int c = colIndex; c < nextColIndex; ++c) {
						DocCell rowCell = docRow.cells.get(c);
						rowCell.effectiveCell = cell;
					}
				}
				cell.rowSpan = newRowSpan;
			}
        }
        if (cell.rightMergeKey != null && !cell.rightMergeKey.isEmpty()) {
			int nextColIndex = colIndex + cell.colSpan;
			while (nextColIndex < this.columns.size()) {
				DocCell spanCell = row.cells.get(nextColIndex);
                if (!spanCell.generated ||
                        spanCell.effectiveCell != spanCell ||
                        spanCell.rowSpan != cell.rowSpan ||
                        !cell.rightMergeKey.isEqual(spanCell.rightMergeKey)) break;
	            nextColIndex += spanCell.colSpan;
            }
			int newColSpan = nextColIndex - colIndex;
			if (newColSpan > cell.colSpan) {
				int nextRowIndex = rowIndex + cell.rowSpan;
                for (int r = rowIndex; r < nextRowIndex; ++r) {
					DocRow docRow = rows.get(r);
					for (int c = colIndex + cell.colSpan; c < nextColIndex; ++c) {
						DocCell rowCell = docRow.cells.get(c);
						rowCell.effectiveCell = cell;
					}
				}
				cell.colSpan = newColSpan;
			}
        }
    }

    /** Start a calculate pass, as a result of a recalc call
     * @throws InformException **/
    @Override
    public void calculate(CellPositions positions) throws InformException
    {
        // Calculate supressed blank columns
        int c = 0;
        // c tracks the column index because cells are fetched by index. A blank-suppressing column
        // is marked suppressed only if every row of type 0 has a suppressed cell there. Other row
        // types are ignored, so with no type-0 rows every such column is suppressed. Columns
        // without the setting are cleared on each pass.
        for(DocColumn column : columns.columns)
        {
            if (!column.getSuppressBlank())
            {
                column.setSupressedBlank(false);
                c++;
                continue;
            }
            boolean isSupp = true;
            for(int r=0; r < rows.size(); r++)
            {          
                DocRow currRow = rows.get(r);
                if(currRow.rowType == 0)
                {
                    DocCell rowCell = (DocCell) currRow.getCells().get(c);
                    if (!rowCell.isSuppressed())
                    {
                        isSupp = false;
                        break;
                    }
                }
            }
            column.setSupressedBlank(isSupp);
            c++;
        }

        // Remove suppressed DocRows
        for (int i = 0; i < rows.size();) {
            // i advances only when nothing is removed, because remove shifts the next row into
            // position i.
            DocRow row = rows.get(i);
            if (row.isSuppressed())
                rows.remove(i);
            else
                ++i;
        }

        // Rows are numbered after removal, so every later step sees contiguous indices that match
        // list positions.
        int rowIndex = 0;
        for (DocRow row: rows)
            row.beginCalculation(rowIndex++);
        // Spans must be settled for every cell before merging, since merging compares the finished
        // colSpan and rowSpan of neighbouring anchors.
        for (rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
		    for (int colIndex = 0; colIndex < columns.size(); ++colIndex)
                calculateCellSpan (colIndex, rowIndex);
        
        for (rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
            for (int colIndex = 0; colIndex < columns.size(); ++colIndex)
                calculateCellMergeKey (colIndex, rowIndex);

        // Hidden columns are taken out of the finished, merged spans, so a span that crossed a
        // hidden column loses only that column.
        for (DocColumn column: columns.columns)
            if (!column.isVisible())
                hideColumn (column.columnIndex);
        // Per-row calculation runs after all span work, and endCalculation runs only after every
        // row has calculated.
        rowIndex = 0;
        for (DocRow row: rows)
            row.calculate (rowIndex++);
        rowIndex = 0;
        for (DocRow row: rows)
            row.endCalculation(rowIndex++);

        // positions receives the running right edge of each visible column: widths 10, 5 (hidden)
        // and 20 give 10 and then 30.
        double position = 0;
        for (DocColumn column : columns.values()) {
            if (!column.isVisible())
                continue;
            position += column.getWidth();
            positions.setPosition(position);
        }
        // Leaves the element and its rows ready for store right after the layout pass.
        prepareStore();

    }
    
    @Override
    public void prepareStore() {
        super.prepareStore();
        // now prepare the cells for storage
        for (DocRow row: rows)
            row.prepareStore();
    }
    
    @Override
    public void finalizeDocument() {
        super.finalizeDocument();
        for (DocRow row: rows)
            row.finalizeDocument();
    }

    /** Store DocTable object
     * @param out
     * @throws InformException
     * @throws IOException 
     */
    @Override
    public void store(TaggedWriter out) throws InformException, IOException {
        // An invisible table writes nothing, not even the inherited tags.
        if (!isVisible())
            return;
        super.store(out);
        Borders borders = effectiveBorders();
        // The effective borders are written, so a table inheriting from its control stores the
        // control's borders.
        borders.docStoreAs(2, out);
        if (this.align != null)
            out.putInt32(3, this.align.value());
        
        // Tag 39 is an empty marker, and readTag ignores any tag 40 that arrives before it.
        out.putEmpty(39);
		for (DocRow row: rows) {
            if (!row.isVisible())
                continue;
            // Each row is written into its own buffer, so a row that produces no bytes adds no tag
            // 40. Non-empty buffers are embedded as raw nested streams.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            row.store(writer);
            writer.flush();
            if (stream.size() != 0)
                out.putRaw(40, stream);
		}
    }

    @Override
    public void beforeLoad() throws InformException, IOException {
        super.beforeLoad();
        // These defaults are set before any tag is read, so whatever the stream leaves out keeps
        // these values.
        align = HorizontalAlign.DEFAULT;
        cellMargins = new TableMargins();
        cellMargins.update();
        // A tag 40 is read only after a tag 39, which covers all the row blocks that follow it.
        isBegin = false;
    }

    /** Handle readable table information tags as appropriate
     * @param tag
     * @param in 
     */
    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        // Tags 2, 40 and 42 carry nested tagged streams. Tags 44 and 45 are flags set by their
        // mere presence, with no payload read.
        switch (tag) {
        case 2: borders.load(in.getStreamReader());
            break;
        case 3: align = HorizontalAlign.create(in.getInt());
            break;
        case 5: width = in.getDouble();
            break;
        // Each inner tag 5 appends one column with that width, and other inner tags are skipped.
        // This block has to precede the row blocks, because a loaded row only gets cells for the
        // columns that exist when it is read.
        case 42:
            TaggedReader reader = in.getStreamReader();
            while (reader.next()){
                switch (reader.getCurrentTag()) {
                case 5:
                    double colWidth = reader.getDouble();
                    DocColumn column = new DocColumn(this);
                    column.setWidth(colWidth);
                    columns.add(column);
                }
            }
            break;
		case 39: 
			isBegin = true;
            // Besides opening the row section, this calls idle on the document task's host.
            getDocument().getTask().getHost().idle();
			break;
		case 40:
            if (!isBegin)
                break;
            // A loaded row first gets one cell per current column and then fills them from its
            // nested stream.
            DocRow row = new DocRow(this, false);
            rows.add(row);
            for (DocColumn column : columns.values()) {
                row.appendColumn(column);
            }
 			row.load(in.getStreamReader());
			break;
        case 41:
            fixed_cols = in.getInt();
            break;
        case 43:
            bottomMargin = in.getDouble();
            break;
        case 44:
            place_completely = true;
            break;
        case 45:
            transport_header = true;
            break;
        default:
            super.readTag(tag, in);
        }
    }

    
    @Override
    public Type getType() {
        return Type.TABLE;
    }
    
    // Scriptable methods
    /**
     * Append a blank DocColumn to the Doctable
     * @return DocColumn
     */
    @SmartScriptableObject.FunctionTag
    public DocColumn appendColumn() {
        // Every existing row also gets a cell for the new column, keeping one cell per column in
        // each row.
        DocColumn column = new DocColumn(this);
        columns.add(column);
        for (DocRow row: rows)
            row.appendColumn(column);
        return column;
    }
    /**
     * Insert a column in a DocTable before a specified column
     * @param before the column before which the new DocColumn is inserted
     * @return DocColumn inserted at the specified location, or null if before is not in the table
     */
    @SmartScriptableObject.FunctionTag
    public DocColumn insertColumnBefore(DocColumn before) {
        // The new column takes before's index, and each row inserts its new cell ahead of before's
        // cell.
        int index = columns.indexOf(before);
        if (index < 0)
            return null;
        DocColumn column = new DocColumn(this);
        columns.insert(index, column);
        for (DocRow row: rows)
            row.insertColumn(column, before);
        return column;
    }
    /**
     * Insert a column in a DocTable after a specified column
     * @param after the column after which the new DocColumn is inserted
     * @return DocColumn inserted at the specified location, or null if after is not in the table
     */
    @SmartScriptableObject.FunctionTag
    public DocColumn insertColumnAfter(DocColumn after) {
        int index = columns.indexOf(after);
        if (index < 0)
            return null;
        // When after is the last column there is nothing to insert ahead of, so the column is
        // appended. Otherwise it goes at after's index plus one, and each row inserts ahead of the
        // column that now follows it.
        index++;
        if (index == columns.size())
            return appendColumn();
        DocColumn column = new DocColumn(this);
        columns.insert(index, column);
        DocColumn next = columns.get(index + 1);
        for (DocRow row: rows)
            row.insertColumn(column, next);
        return column;
    }
    /**
     * Append a blank DocRow to the DocTable
     */
    @SmartScriptableObject.FunctionTag
    public DocRow appendRow() {
        DocRow row = new DocRow(this);
        rows.add(row);
        return row;
    }
                
    @Override
    public String getClassName() {
        return "Table";
    }
    
    /** DocTables grid editing methods **/
    DocCell effectiveCellAt (int cellIndex, int rowIndex) {
        // Returns the cell whose span covers this position. The result is null when the position
        // is out of range or no span covers it.
        if (cellIndex < 0 || cellIndex >= columns.size())
            return null;
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        } 
		DocRow row = rows.get(rowIndex);
        return row.cells.get(cellIndex).effectiveCell;
    }
	
    /**
     * Scans left for the first column covered by a different span than the start position, and
     * that span may be null for an uncovered cell. A column past the end is clamped to the last
     * column, and a start with no covering span returns null.
     */
    DocCell effectiveLeftCell (int cellIndex, int rowIndex) {
        if (cellIndex >= columns.size()) {
            cellIndex = columns.size()-1;
        }
        if (cellIndex < 0) {
            return null;
        }
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        } 
		DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null)
            return null;
        for (int i = cellIndex-1; i >= 0; --i) {
            DocCell cell = row.cells.get(i).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
	}

    /**
     * Mirrors effectiveLeftCell but scans right; a negative column is clamped to 0.
     */
    DocCell effectiveRightCell (int cellIndex, int rowIndex) {
        if (cellIndex < 0) {
            cellIndex = 0;
        }
        if (cellIndex >= columns.size()) {
            return null;
        }
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        } 
		DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null)
            return null;
        for (int i = cellIndex+1; i < columns.size(); ++i) {
            DocCell cell = row.cells.get(i).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
	}

    /**
     * Scans up the same column for a different covering span; a row past the end is clamped to the
     * last row.
     */
    DocCell effectiveTopCell (int cellIndex, int rowIndex) {
        if (cellIndex < 0 || cellIndex >= columns.size()) {
            return null;
        }
        if (rowIndex >= rows.size()) {
            rowIndex = rows.size()-1;
        }
        if (rowIndex < 0) {
            return null;
        } 
		DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null)
            return null;
        for (int i = rowIndex-1; i >= 0; --i) {
			row = rows.get(i);
            DocCell cell = row.cells.get(cellIndex).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
	}

    /**
     * Scans down the same column for the first row covered by a different span than the starting
     * one.
     */
    DocCell effectiveBottomCell (int cellIndex, int rowIndex) {
        if (cellIndex < 0 || cellIndex >= columns.size()) {
            return null;
        }
        if (rowIndex < 0) {
            rowIndex = -1;
        }
        if (rowIndex >= rows.size()) {
            return null;
        } 
		DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null)
            return null;
        for (int i = rowIndex+1; i < rows.size(); ++i) {
			row = rows.get(i);
            DocCell cell = row.cells.get(cellIndex).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
	}

    private final ReportTable control;
    protected DocColumns columns = new DocColumns();
	/**
	 * Each row's cells list is indexed by column, one entry per column; the span, merge and hide
	 * passes read row.cells by column index.
	 */
	final ArrayList<DocRow> rows = new ArrayList<>();
    private final Borders borders;
    private HorizontalAlign align = null;
    /**
     * Stays 4.0 until tag 43 or bottomMargin(double) sets it.
     */
    private double bottomMargin = 4.0;

    private TableMargins cellMargins = null;

    /**
     * These are set from tags 41, 44 and 45 when loading.
     */
    public int fixed_cols = 0;
    public boolean place_completely = false;
    public boolean transport_header = false;
	final HashMap<RowKeyValues,DocRow> gropedRows = new HashMap<>();
	private final RowKeyValues rowKeyValues = new RowKeyValues();

    /**
     * Set by tag 39, and it gates the reading of row blocks.
     */
    private boolean isBegin;
    public HorizontalAlign align() { return align;}
    public void setAlign (HorizontalAlign align) { this.align = align;}
    public double bottomMargin() {return bottomMargin;}
    public void bottomMargin (double v) {bottomMargin = v;}
    /**
     * Returns a read-only view, so callers cannot add or remove rows through it.
     */
    public Iterable<DocRow> rows() { return Collections.unmodifiableCollection(rows);}
    public inform.agent.web.reports.document.DocRow getRow(int Index) { return rows.get(Index);}
    public int rowCount() { return rows.size();}

    public inform.agent.web.utils.TableMargins getCellMargins() {
        return cellMargins;
    }

    public void setCellMargins(inform.agent.web.utils.TableMargins cellMargins) {
        this.cellMargins = cellMargins;
    }

    /**
     * Sums the width of every column, hidden ones included.
     */
    public double getTableWidth() {
        double result = 0;
        for (int i = 0; i < columns.size(); i++)
        {
            result += columns.get(i).getWidth();
        }
        return result;
    }
    /**
     * Inserts a dummy column at the given position, widening the cell that spans it.
     * @param c      Dummy column control.
     * @param idx    Insert position.
     */
    public void insertDummyColumn(DocColumn c, int idx)
    {
        // rs counts the rows left under the last widened cell's row span, and base is searched for
        // again only when rs reaches 0, so rows beneath a tall cell widen the cell at the same
        // list index. base is the first cell with colSpan of at least 1 whose position plus
        // colSpan reaches idx, or the last cell if none does. With idx 2 and colSpans 1 and 3,
        // cell 1 is chosen and widened from 3 to 4.
        int rs=1,base=0;

        for(DocRow r : rows)
        {
            ArrayList<DocCell> cells = r.getCells();
            if (--rs == 0)
            {
                base = 0;
                for (DocCell cur : cells)
                {
                    if (cur.colSpan >= 1 && base + cur.colSpan >= idx)
                        break;

                    base++;
                }
                if (base == cells.size())
                    base--;
            }
            DocCell _base = cells.get(base);
            // A colSpan of 0 counts as 1, so it becomes 2.
            if (_base.colSpan == 0)
                _base.colSpan = 2;
            else
                _base.colSpan++;

            // The new cell takes the widened cell's rowSpan in the row where base was found, and 1
            // in the rows beneath it.
            cells.add(idx, new DocCell(c, r));
            DocCell New = cells.get(idx);
            New.colSpan = 1;
            New.rowSpan = rs == 0 ? _base.rowSpan : 1;
            if (rs == 0)
                rs = _base.rowSpan;
        }
    }

    /**
     * Clears a cell's right or bottom border style where the adjacent cell
     * already has a left or top border style
     */
    public void removeDuplicateBorders()
    {
        // For each column, rs holds how many rows of the current vertical span remain and refs
        // holds the row where that span started. This lets a cell covered from above be skipped,
        // and lets a right-hand neighbour that spans down from an earlier row be found in its
        // starting row.
        int[] rs = new int[getColumns().size()];
        int[] refs = new int[getColumns().size()];
        for (int i = 0; i < getColumns().size(); i++)
        {
            rs[i] = 1;
            refs[i] = 0;
        }
        int ri = 0, irow;

        for(DocRow r : rows)
        {
            ArrayList<DocCell> cells = r.getCells();
            int ci = 0;

            // cs counts the columns still covered by the previous anchor in this row. Covered
            // entries in cells are skipped while ci keeps pace with the column index.
            int cs = 1;
            for (DocCell c : cells) 
            {
                if (cs > 1)
                {
                    cs--;
                    ci++;
                    continue;
                }
                cs = c.colSpan();

                if(rs[ci] > 1)
                {
                    rs[ci]--;
                    ci++;
                    continue;
                }
                rs[ci] = c.rowSpan();

                // Right border:
                if (ci+cs <= cells.size()-1)
                {
                    // When the neighbour column has no open span from above, its cell is in this
                    // row; otherwise it is the anchor in the row recorded in refs.
                    irow = (rs[ci + cs] == 1 ? ri : refs[ci+cs]);
                    // Only this cell's right or bottom edge is cleared, and the neighbour's left
                    // or top style is kept, so one line remains where both sides had one.
                    if (DocBorders.rightStyle(c.borders()) != 0 && 
                       DocBorders.leftStyle(rows.get(irow).getCells().get(ci + cs).borders()) != 0)
                    {
                        c.updateBorders(DocBorders.setRightStyle(c.borders(), 0));
                    }
                }

                // Bottom border:
                if (ri+rs[ci] <= rows.size()-1)
                {
                    // The row just below this cell's span is searched for the cell reaching column
                    // ci, using the same rule as insertDummyColumn.
                    ArrayList<DocCell> d_cells = rows.get(ri+rs[ci]).getCells();
                    int cx = 0;
                    for (DocCell cur : d_cells)
                    {
                        if (cur.colSpan >= 1 && cx + cur.colSpan >= ci)
                            break;

                        cx++;
                    }
                    if (cx == d_cells.size())
                        cx--;
                    if (DocBorders.bottomStyle(c.borders()) != 0 &&
                       DocBorders.topStyle(d_cells.get(cx).borders()) != 0)
                    {
                        c.updateBorders(DocBorders.setBottomStyle(c.borders(), 0));
                    }
                }
                
                // Records the starting row of this span so lookups from columns to its left in
                // later rows find the anchor.
                refs[ci] = ri;
                ci++;

            }

            ri++;
        }
    }

}
