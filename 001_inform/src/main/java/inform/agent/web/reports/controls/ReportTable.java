/*
 * Models a report table as a scriptable container of rows, where each row holds cells that carry a
 * column index, alongside a separate column list, borders, default cell margins, alignment and an
 * output region read from tagged streams. The lookups assume that cells within a row are ordered
 * by ascending column index. findCell uses column and row spans to locate the cell covering a grid
 * position, and the script functions insertColumn and insertRow rely on it to keep indices and
 * spans consistent as the grid grows. During generation, columns with veer data are first expanded
 * into one cloned group per veer value, then rows run through begin, generate and end passes, and
 * finally invisible columns and their cells are dropped from the document table.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VeerKey;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ReportTable extends WebControlContainer<ReportRow> implements BandItem {

	/**
	 * Tags handled by readTag for this table; any other tag is passed on to the parent class.
	 */
	private static final int TAG_WEB_TABLE_COLUMNS = 40;
	private static final int TAG_WEB_TABLE_DEF_MARGINS = 41;
	private static final int TAG_WR_TABLE_OUTPUT_REGION = 42;

	/**
	 * Used when the table is built from a component header; borders, cell margins and the column
	 * list are created empty here so that readTag can load into them.
	 */
	public ReportTable(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
		borders = new Borders(this);
		this.cellMargins = new TableMargins(this);
		columns = new ReportColumns(this);
	}

	/**
	 * Used for tables made at run time with a generated id, as createClone does.
	 */
	public ReportTable(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
		borders = new Borders(this);
		this.cellMargins = new TableMargins(this);
		columns = new ReportColumns(this);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException {
		assert scope instanceof ReportBand;
		return createClone(task, (ReportBand) scope);
	}

	/**
	 * Builds a deep copy for another band. The name is kept only if the band has no control with
	 * that name yet. Properties, borders, margins and columns are then copied, and each row is
	 * cloned into the new table in the same order.
	 */
	public ReportTable createClone(Task task, ReportBand band) throws InformException {
		ReportTable table = new ReportTable(task, band, task.generateId(), cloneName(band, getName()));
		table.assignProps(this);
		table.borders.assignCopy(borders);
		table.cellMargins.assign(cellMargins);
		table.columns.assignColumns(task, columns);
		for (final ReportRow row : controls) {
			ReportRow r = row.createRowClone(task, table, true);
			table.controls.add(r);
		}
		return table;
	}

	public Collection<ReportColumn> getColumnList() {
		return columns.values();
	}

	/**
	 * Pushes this table's default margins into the given margins through their update methods; how
	 * values already set there are treated is up to TableMargins.
	 */
	public void updateCellMargins(TableMargins margins) {
    	margins.updateLeft(cellMargins.getLeft());
    	margins.updateRight(cellMargins.getRight());
    	margins.updateTop(cellMargins.getTop());
    	margins.updateBottom(cellMargins.getBottom());
	}

	/**
	 * Column definitions; cells refer to them only by index, so inserting a column must be paired
	 * with shiftCellIndex.
	 */
	final ReportColumns columns;
	final Borders borders;

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        switch (tag) {
        case TAG_WEB_BORDERS:
            borders.load(in.getSubStreamReader());
            break;
        case TAG_WEB_TABLE_COLUMNS: {
            loadColumns(in.getSubStreamReader());
            break;
        }
        // Output region sub-stream: tag 1 holds the region and tag 2 its page count; other tags in
        // it are skipped.
        case TAG_WR_TABLE_OUTPUT_REGION: {
          TaggedReader reader = in.getSubStreamReader();
          while (reader.next()) {
            switch (reader.getCurrentTag()) {
            case 1:
              outputRegion = reader.getInt();
              break;
            case 2:
              outputRegionPages = reader.getInt();
              break;
            }
          }
          reader = null;
          break;
        }
        case TAG_WEB_TABLE_DEF_MARGINS:
        	cellMargins.load(in.getSubStreamReader());
        	break;
        case TAG_WEB_HORZ_ALIGN:
        	align = HorizontalAlign.create(in.getInt());
        	break;
        default:
          super.readTag(tag, in);
          break;
        }
    }

    /**
     * Columns live in the column list, not among the row controls, so each one is finished here
     * after the base class's afterLoad.
     */
    @Override
    public void afterLoad() throws InformException {
        super.afterLoad();
        for (final ReportColumn column : columns.values()) {
            column.afterLoad();
        }
    }

    @Override
    protected ReportRow createElementControl(ComponentHeader header) throws IOException, InformException {
        return new ReportRow(task, this, header);
    }

    /**
     * Writes a bare table element with each row's own output inside; columns, borders and margins
     * are not written.
     */
    @Override
    public void print(Writer out) throws IOException {
        out.append("<table>");
        for (final ReportRow c : controls) {
            c.print(out);
        }
        out.append("</table>");
    }

    @Override
    public String getClassName() {
        return "Table";
    }

    /**
     * Each tag 1 entry creates a column whose header is built from two ints read in that entry.
     * The column is added to the list before its own sub-stream is loaded, and it is then
     * registered as a control. Other tags are ignored.
     */
    private void loadColumns(TaggedReader in) throws IOException, InformException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 1: {
                final ComponentHeader header = new ComponentHeader(in.getInt(), in.getInt(3), 0);
                final ReportColumn column = new ReportColumn(task, this, header);
                columns.add(column);
                column.load(in.getSubStreamReader());
                registerControl(column);
                break;
            }
            }
        }
    }

    /**
     * Makes room for a new column at colIndex by adding one to the column index of every cell at
     * or after it, in every row; spans are unchanged. Example: inserting at 1 turns cells at 0, 1,
     * 2 into 0, 2, 3.
     */
    void shiftCellIndex(int colIndex) {
        for (final ReportRow row : controls) {
            for (final ReportCell cell : row.controls) {
                if (cell.columnIndex >= colIndex) {
                    cell.columnIndex += 1;
                }
            }
        }
    }

	/**
	 * Returns the cell that starts exactly at colIndex in the given row. It returns null for an
	 * out-of-range row or when no cell starts there, for example when a span covers that position.
	 * The scan stops once it passes colIndex, which relies on ascending column order.
	 */
	ReportCell getCell(int colIndex, int rowIndex) {
		if (rowIndex < 0 || rowIndex >= controls.size()) {
			return null;
		}
		
		final ReportRow row = controls.get(rowIndex);
		for (final ReportCell cell : row.controls) {
			if (cell.columnIndex == colIndex) {
				return cell;
			} else if (cell.columnIndex >= colIndex) {
				break;
			}
		}
		return null;		
	}
	
	/**
	 * Unlike getCell, returns the cell whose column and row spans cover the position, even when
	 * that cell starts in an earlier row or column. Rows are walked from the top with r as the row
	 * index, and the search ends once r passes rowIndex. Example: a cell at column 1 in row 0 with
	 * colSpan 2 and rowSpan 3 is returned for column 2, row 2.
	 */
	ReportCell findCell(int colIndex, int rowIndex) {
		int r = 0;
		for (final ReportRow row : controls) {
			for (final ReportCell cell : row.controls) {
				if (cell.columnIndex > colIndex) {
					break;
				}
				
				final int endIndex = cell.columnIndex + cell.getColSpan() - 1;
				if (cell.columnIndex <= colIndex && colIndex <= endIndex) {
					final int endRowIndex = r + cell.getRowSpan() - 1;
					if (r <= rowIndex && rowIndex <= endRowIndex) {
						return cell;
					}
				}
			}
			r++;
			if (r > rowIndex) {
				return null;
			}
		}
		return null;
	}	
	
	/**
	 * One slot per row, holding the cell that starts at that column in that row, or null.
	 */
	ReportCell[] getColumnCells(int columnIndex) {
		final ReportCell[] cells = new ReportCell[controls.size()];
		for (int rowIndex = 0; rowIndex < controls.size(); rowIndex++) {
			cells[rowIndex] = getCell(columnIndex, rowIndex);
		}
		return cells;
	}
	
	public TableMargins getCellMargins() {
		return cellMargins;
	}
	
    /**
     * Document table being built; it is non-null only while generate runs.
     */
    DocTable docTable = null;
	
	final TableMargins cellMargins;
  /**
   * The output region values come from readTag's region sub-stream and stay zero until loaded or
   * set.
   */
  HorizontalAlign align = HorizontalAlign.LEFT;
  int outputRegion = 0;
  int outputRegionPages = 0;	
	
	@PropertyTag
	public TableMargins getMargins() {
		return cellMargins;
	}
	
	@PropertyTag
	public Borders getBorders() {
		return borders;
	}
	
	@PropertyTag
	public ReportColumns getColumns() {
		return columns;
	}	

	@PropertyTag
	public int getAlign() {
		return align.value();
	}
	
	public void setAlign(int value) {
		align = HorizontalAlign.create(value, align);
	}
	
	/**
	 * Clones the template when one is given, otherwise makes a blank column with a new id; either
	 * way afterLoad runs before the caller inserts the column.
	 */
	private ReportColumn createColumn(ReportColumn templateColumn) throws InformException {
		ReportColumn column;
		
		if (templateColumn != null) {
			column = templateColumn.createClone(task, this);
		} else {
			column = new ReportColumn(task, this, task.generateId(), null);
		}
		
		if (column != null) {
			column.afterLoad();
		}
		
		return column;
	}
	
	/**
	 * Inserts the column into the list, shifts the existing cell indices, then fills the new
	 * column row by row. Where no cell covers the position, or the covering cell spans one column,
	 * a new cell is placed before the first cell at or past columnIndex. That cell is cloned from
	 * the column's source cell for the row when there is one, else it is blank. A wider covering
	 * cell is instead widened by one, only in its own row and only when a source cell exists.
	 */
	private void internalInsertColumn(int columnIndex, ReportColumn column) throws InformException{
		columns.insert(columnIndex, column);
		shiftCellIndex(columnIndex);

		ReportCell sourceCell = null;
		for (int rowIndex = 0; rowIndex < controls.size(); rowIndex++) {
			// When the column has no source cells, sourceCell stays null for every row, so plain
			// blank cells are created.
			if (column.sourceCells != null) {
				if (rowIndex < column.sourceCells.length) {
					sourceCell = column.sourceCells[rowIndex];
				} else {
					sourceCell = null;
				}
			}
			ReportRow row = controls.get(rowIndex);
			ReportCell cell = findCell(columnIndex, rowIndex);
			if (cell == null || cell.getColSpan() == 1) {
				int insertIndex = -1;
				int i = 0;
				for (final ReportCell c : row.controls) {
					if (c.columnIndex >= columnIndex) {
						insertIndex = i;
						break;
					}
					i++;
				}
				// No cell sits at or past columnIndex, so the new cell is appended at the end of
				// the row.
				if (insertIndex < 0) {
					insertIndex = row.controls.size();
				}
				if (sourceCell != null) {
					cell = sourceCell.createClone(task, row);
				} else {
					cell = new ReportCell(task, row, task.generateId(), null);
				}					
				cell.columnIndex = columnIndex;
				row.controls.add(insertIndex, cell);
				cell.afterLoad();
			} else if (cell.row == row) {
				if (sourceCell != null) {
					cell.colSpan++;
				}
			}
		}		
	}
	
	/**
	 * Script function. args[0] is the position; it is clamped into the range from 0 to the column
	 * count, and it defaults to the end when missing or not convertible. args[1] serves as the
	 * template if it is a ReportColumn. Example: with 3 columns, insertColumn(7) inserts at 3 and
	 * insertColumn(-2) inserts at 0. Returns the new column.
	 */
	@FunctionTag
	public static Object insertColumn(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
		final ReportTable self = (ReportTable)thisObj;
		int columnIndex = self.columns.size();
		if (args.length > 0) {
			try {
				columnIndex = ValueCaster.toInt(args[0]);
				if (columnIndex < 0) {
					columnIndex = 0;
				}
				if (columnIndex > self.columns.size()) {
					columnIndex = self.columns.size();
				}
			} catch(Exception ex) {
				columnIndex = self.columns.size();
			}
		}
		
		ReportColumn templateColumn = null;
		if (args.length > 1) {
			Object control = args[1];
			if (control != null && control instanceof ReportColumn) {
				templateColumn = (ReportColumn) control;
			}
		}
		
		ReportColumn column = self.createColumn(templateColumn);
		
		self.internalInsertColumn(columnIndex, column);
	
		return column;
	}
	
	/**
	 * Script index access yields the row at that index; an out-of-range index gives NOT_FOUND,
	 * which Rhino treats as a missing property.
	 */
	@Override
	public Object get(int index, Scriptable start) {
        if (validIndex(index)) {
            return controls.get(index);
        }
        return NOT_FOUND;
	}
	
	/**
	 * Clones the template row (with false as the third argument, where createClone passes true) or
	 * makes a blank row with a new id, then runs afterLoad.
	 */
	ReportRow createRow(ReportRow rowTemplate) throws InformException {
		ReportRow row;
		
		if (rowTemplate != null) {
			row = rowTemplate.createRowClone(task, this, false);
		} else {
			row = new ReportRow(task, this, task.generateId(), null);
		}
		
		if (row != null) {
			row.afterLoad();
		}
		
		return row;
	}
	
	/**
	 * Script function. args[0] is the position and defaults to the row count when missing or not
	 * convertible; args[1] is the template if it is a ReportRow. For each column the new row gets
	 * one cell, cloned from the template's source cell when present, else blank. The row is added
	 * to controls only after all of its cells are built, so findCell and indexOf still see the old
	 * layout.
	 */
	@FunctionTag
	public static Object insertRow(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
		final ReportTable self = (ReportTable)thisObj;
		int rowIndex = self.controls.size();
		if (args.length > 0) {
			try {
				rowIndex = ValueCaster.toInt(args[0]);
			} catch(Exception ex) {
				rowIndex = self.controls.size();
			}
		}

		ReportRow templateRow = null;
		if (args.length > 1) {
			Object control = args[1];
			if (control != null && control instanceof ReportRow) {
				templateRow = (ReportRow) control;
			}
		}
	
		ReportRow row = self.createRow(templateRow);
	    for (int colIndex = 0; colIndex < self.columns.size(); colIndex++) {
	      ReportCell cell = self.findCell(colIndex, rowIndex);
	      // Only a cell that starts above the insertion row and spans into it is split: the part
	      // above keeps the cell, and the remainder moves into a new blank cell in the row that
	      // will follow the new row.
	      if (cell != null && cell.rowSpan > 1 && self.controls.indexOf(cell.row) < rowIndex) {
	        final int r = self.controls.indexOf(cell.row);
	        // Example: cell starts at row 2, rowSpan 4, insert at 3 gives beforeRowSpan 1,
	        // afterRowSpan 3.
	        final int beforeRowSpan = rowIndex - r;
	        final int afterRowSpan = cell.rowSpan - beforeRowSpan;
	        cell.rowSpan = beforeRowSpan;
	        // Read before the new row is added, so the row now at rowIndex is the one that will
	        // follow the new row.
	        final ReportRow nextRow = self.controls.get(rowIndex);
	        // The remainder cell goes before the first cell at or past colIndex in the next row,
	        // or at the end of that row.
	        int nextColIndex = nextRow.controls.size();
	        for (int i = 0; i < nextRow.controls.size(); i++) {
	        	final ReportCell c = nextRow.controls.get(i);
	          if (c.columnIndex >= colIndex) {
	            nextColIndex = i;
	            break;
	          }
	        }
	        if (nextColIndex >= 0) {
	        	final ReportCell nextCell = new ReportCell(self.task, nextRow, self.task.generateId(), null);
	          nextCell.columnIndex = colIndex;
	          nextCell.rowSpan = afterRowSpan;
	          nextRow.controls.add(nextColIndex, nextCell);
	          nextCell.afterLoad();
	        }
	      }
	      // A cloned cell starts with rowSpan 1, and its colSpan is cut so that it ends at the
	      // last column. Example: with 5 columns, colIndex 3 and colSpan 4, colSpan becomes 2.
	      if (row.sourceCells != null && colIndex < row.sourceCells.length && row.sourceCells[colIndex] != null) {
	    	ReportCell newCell = row.sourceCells[colIndex].createClone(self.task, row);
	        newCell.rowSpan = 1;
	        if (colIndex + newCell.colSpan > self.columns.size()) {
	        	newCell.colSpan = self.columns.size() - colIndex; 
	        }
	        row.controls.add(newCell);
	        newCell.afterLoad();
	      } else {
	    	final ReportCell newCell = new ReportCell(self.task, row, self.task.generateId(), null);
	        newCell.columnIndex = colIndex;
	        row.controls.add(newCell);
	        newCell.afterLoad();
	      }
	    }
	    self.controls.add(rowIndex, row);
	    return row;
	}

	/**
	 * For each visible generated column with a non-empty veer, the run of following columns marked
	 * extraVeer forms its group. The first veer value is assigned to the existing group's visible
	 * generated members. Each later value inserts a cloned copy of those members after the
	 * previous copies, and the first member of each copy acts as mainColumn for the others.
	 * Example: a group of 2 with three veer values ends as 6 columns.
	 */
	private void expandVeerColumns() throws Exception {
      for (int index = 0; index < columns.size(); index++) {
  		final ReportColumn column = columns.get(index);
  		if (column.isGenerated() && column.getVisible()) {
  			if (column.veer != null && !column.veer.isEmpty()) {
    	  		int veerSize = 1;
    	  		int veerCount = 1;
    	  		// veerSize counts the visible generated members and veerCount counts every member,
    	  		// hidden ones included; the group ends at the first column not marked extraVeer.
    	  		for (int v = index + 1; v < columns.size(); v++) {
    	  			final ReportColumn c = columns.get(v);
    	  			if (!c.extraVeer) {
    	  				break;
    	  			}
    	  			if (c.isGenerated() && c.getVisible()) {
    	  				veerSize++;
    	  			}
    	  			veerCount++;
    	  		}
    	  		final ReportColumn[] clonedColumns = new ReportColumn[veerSize];
    	  		int veerIndex = 0;
    	  		for (int i = 0; i < veerCount; i++) {
    	  			final ReportColumn c = columns.get(index + i);
    	  			if (c.isGenerated() && c.getVisible()) {
    	  				clonedColumns[veerIndex++] = c;
    	  			}
    	  		}
    	  		final VeerKey veer = column.veer;
    	    	// Clearing veer keeps these columns from passing the outer check again; the key
    	    	// moves to veerData instead.
    	    	for (final ReportColumn c : clonedColumns) {
    	    		c.veerData = veer;
    	    		c.veer = null;
    	    	}
    	  		veer.selectVeer();
    	  		boolean firstColumn = true;
    	  		// Copies go after the whole original group, hidden members included, and each
    	  		// inserted column moves the next insertion point one place right.
    	  		int inserionIndex = index + veerCount;
    	  		while(veer.next()) {
    	  	    	ReportColumn mainColumn = null;
    	  			final Object veerKey = veer.getVeerValue();
        	  		if (firstColumn) {
        	  			firstColumn = false;
        	  	    	for (final ReportColumn c : clonedColumns) {
        		      		if (mainColumn == null) {
        		      			mainColumn = c;
        		      		} else {
        		      			c.mainColumn = mainColumn;
        		      		}        	  		
        	    			c.veerKey = veerKey;
        	    		}
        	  		} else {
        	    		for (final ReportColumn c : clonedColumns) {
        		      		final ReportColumn newColumn = c.createClone(getTask(), this);
        		      		if (mainColumn == null) {
        		      			mainColumn = newColumn;
        		      		} else {
        		      			newColumn.mainColumn = mainColumn;
        		      		}
        		      		newColumn.veerKey = veerKey;
        		      		internalInsertColumn(inserionIndex++, newColumn);
        	    		}
        	  		}
    	  		}
  			}
  		}
      }
	}


	/**
	 * Numbers the generated rows 0, 1, 2 and so on in order, skipping rows excluded from
	 * generation, and gives each row its index before calling its own beforeGenerate.
	 */
	@Override
	public void beforeGenerate() {
	    int rowIndex = -1;
	    for (final ReportRow row : controls) {
	    	if (row.isGenerated()) {
	    		rowIndex++;
		    	row.rowIndex = rowIndex;
		    	row.beforeGenerate();
	    	}
	    }		
	}
	
	
	
	
	/**
	 * Column expansion runs first so that the rows see the final set of columns. The document
	 * table is created only when a section is given and the table is visible; otherwise the rows
	 * still run, with a null table. The section passed in is returned unchanged.
	 */
	@Override
	public DocSection generate(Document document, DocSection section) throws Exception {
		expandVeerColumns();
		docTable = null;
	    if (section != null && getVisible()) {
	      int color = getColor();
	      Font font = getFont();
	      // Black-and-white output swaps the table colour for the same value WebControl starts its
	      // colour at, and sets the font colour to 0.
	      if (document.getUseBlackAndWhite()) {
	        color = 536870911;
	        if (font != null) {
	        	font.setColor(0);
	        }
	      }
	      docTable = section.addTable(this);
	      docTable.setVisible(isVisible());
	      docTable.setFont(font);
	      docTable.setColor(color);
	      docTable.setAlign(align);
	      docTable.bottomMargin(marginBottom);
	      cellMargins.update();
	      docTable.setCellMargins(cellMargins);
	      docTable.setWidth(width);
	    }

	    try {
	      // Three passes: begin for every generated row, doGenerate only for generated rows that
	      // are not dependent, then end for every generated row.
	      for (final ReportRow row : controls) {
	    	  if (row.isGenerated()) {
	    		  row.beginGenerate(document, docTable);
	    	  }
	      }
	      for (final ReportRow row : controls) {
	    	  if (!row.isGenerated() || row.isDependent()) {
	    		  continue;
	    	  }
	    	  row.doGenerate(document, docTable, 0);
	      }
	      for (final ReportRow row : controls) {
	    	  if (row.isGenerated()) {
	    		  row.endGenerate(document, docTable);
	    	  }
	      }
	      // Drops document cells and document columns that belong to invisible columns. The index
	      // advances only past kept entries, so removing one does not skip the next.
	      if (docTable != null) {
	        for (final DocRow row : docTable.rows()) {
	          final ArrayList<DocCell> cells = row.getCells();
	          int i = 0;
	          for (int j = 0; j < getColumns().size(); j++) {
	            if (getColumns().get(j).getVisible()) {
	              i += 1;
	            } else {
	          	cells.remove(i);
	            }
	          }
	        }
	        for (int i = 0; i < docTable.getColumns().size();) {
	          if (docTable.getColumns().get(i).getVisible()) {
	            i += 1;
	          } else {
	            docTable.getColumns().remove(i);
	          }
	        }
	      }
	    } finally {
	      // Reset even when generation throws, so a later call never sees a stale table.
	      docTable = null;
	    }		
		return section;
	}
	
	@Override
	@FunctionTag
	public int getOutputRegion() {
	  return outputRegion;
	}	
	
	public void setOutputRegion(int outputRegion){
	  this.outputRegion = outputRegion;
	}
	
	@Override
	@FunctionTag
	public int getOutputRegionPages() {
	  return outputRegionPages;
	}	
	
	public void setOutputRegionPages(int outputRegionPages){
	  this.outputRegionPages = outputRegionPages;
	}
	
}
