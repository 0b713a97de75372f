/*
 * Defines a report table cell that is read from a tagged stream, resolved against its table,
 * datasets and formats in afterLoad, and then cloned and generated into document cells. readTag
 * fills raw ids, afterLoad turns them into column, dataset, field and format objects, and
 * setupDatamodel registers the datasets the cell reads. For generation, beginGenerate maps the
 * cell's column to a document column index. generate copies style and margins into the matching
 * DocCell and then fills its value, and endGenerate clears the index. While the onGetData script
 * runs, gdCell points at the document cell, so the script accessors change that cell instead of
 * the template.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.Rowset;
import inform.agent.db.types.DataType;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.Task;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.data.Datamodel;
import inform.agent.web.expr.WebExpression;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumns;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellIndent;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.FormattedValue;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeySet;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TypedValue;
import inform.agent.web.utils.VerticalAlign;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class ReportCell extends WebControlContainer<WebControl>
{
	/**
	 * Tag numbers read inside the TAG_WEB_REP_IN_ONE_LINE sub-stream; they are numbered from 1,
	 * separately from the outer tags.
	 */
	private class InOneLine
	{
		public static final int TAG_WEB_REP_IOL_SEPARATOR = 1;
		public static final int TAG_WEB_REP_IOL_DATASOURCE = 2;
	}
	
	/**
	 * Tag ids of properties in the outer stream read by readTag; tags 4, 5, 11 and 12 are matched
	 * there by literal number.
	 */
	private static final int TAG_WEB_TABLE_CELL_COLUMN = 40;
	private static final int TAG_WEB_TABLE_CELL_COLSPAN = 41;
	private static final int TAG_WEB_TABLE_CELL_ROWSPAN = 42;
	private static final int TAG_WEB_TABLE_CELL_FORMAT = 43;
	private static final int TAG_WEB_TABLE_CELL_FORMAT_OPTIONS = 44;
	private static final int TAG_WEB_TABLE_CELL_DATA_TYPE = 45;
	private static final int TAG_WEB_TABLE_CELL_MARGINS = 46;
	private static final int TAG_WEB_TABLE_CELL_INDENT = 47;
	private static final int TAG_WEB_TABLE_CELL_SUPPESSION = 48;
	private static final int TAG_WEB_TABLE_CELL_TEXT = 49;
	private static final int TAG_REPORT_CELL_DATASOURCE_ID = 81;
	private static final int TAG_REPORT_CELL_FIELD_ID = 82;
	private static final int TAG_REPORT_CELL_KEY = 83;
	private static final int TAG_REPORT_CELL_SUMMARY = 84;
	private static final int TAG_REPORT_CELL_EXPRESSION = 85;
	private static final int TAG_WEB_REP_IN_ONE_LINE = 86;
	
	/**
	 * Owning row, used to reach the table's columns in afterLoad, the row type in updateCellValue
	 * and the margin cascade in generate.
	 */
	final ReportRow row;
	
	public ReportCell(Task task, ReportRow row, ComponentHeader header)
	{
		super(task, row, header);
		// Borders and margins are final and made here, so later load and assign calls only change
		// their contents.
		this.borders = new Borders(this);
		this.margins = new TableMargins(this);
		this.row = row;
	}

	
	public ReportCell(Task task, ReportRow row, int id, String name)
	{
		super(task, row, id, name);
		this.borders = new Borders(this);
		this.margins = new TableMargins(this); 
		this.row = row;
	}
	
	
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException,     
														 TaggedReaderException, 
														 InformException
	{
		// Each call handles one tag; any tag not listed goes to super.readTag.
		switch (tag)
		{
		case TAG_WEB_TABLE_CELL_COLUMN:
			// Kept as an index only; afterLoad turns it into a ReportColumn.
			columnIndex = in.getInt();
			break;

		case TAG_WEB_TABLE_CELL_COLSPAN:
			colSpan = in.getInt();
			break;

		case TAG_WEB_TABLE_CELL_ROWSPAN:
			rowSpan = in.getInt();
			break;

		case TAG_WEB_TABLE_CELL_FORMAT:
			formatId = in.getInt();
			break;
		
		case TAG_WEB_TABLE_CELL_FORMAT_OPTIONS:
			// Kept as raw bytes and passed, with formatId and the final dataType, to
			// FormatManager.createFormat in afterLoad.
			formatOptions = in.getRaw();
			break;
		
		case TAG_WEB_TABLE_CELL_DATA_TYPE:
			// May be replaced in afterLoad by the type of the bound field.
			dataType = DataType.getDataTypeById(in.getInt());
			break;
			
		// horizontal align
		case 4:
			this.hAlign = HorizontalAlign.create(in.getInt());
			break;	
			
		// vertical align
		case 5:
			this.vAlign = VerticalAlign.create(in.getInt());
			break;	
			
		// borders
		case 11:
			this.borders.load(in.getSubStreamReader());
			break;
			
		case TAG_WEB_TABLE_CELL_MARGINS:
			this.margins.load(in.getSubStreamReader());
			break;
			
		case TAG_WEB_TABLE_CELL_INDENT:
			// A new CellIndent is made each time the tag appears, so the last one read wins.
			this.indent = new CellIndent();
			this.indent.load(in.getSubStreamReader());
			break;
			
		case TAG_WEB_TABLE_CELL_SUPPESSION:
			suppress = in.getInt();
			break;
			
		case TAG_WEB_TABLE_CELL_TEXT:
			this.text = in.getString();
			break;

		case TAG_REPORT_CELL_DATASOURCE_ID:
			this.datasourceId = in.getInt();
			break;

		case TAG_REPORT_CELL_FIELD_ID:
			// An empty payload leaves fieldIdPath null, which afterLoad treats as having no field
			// binding.
			if (in.getCurrentTagSize() != 0)
			{
				// The payload is a little-endian int array, the id path that findFieldPath follows
				// through the dataset.
				this.fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			}
			break;
						
		case TAG_REPORT_CELL_KEY:
		{
			// Key type 0 fills downMergeKey and 1 fills rightMergeKey; for any other type no
			// KeySet is built and nothing is loaded.
			int keyType = in.getInt();
			KeySet keySet = null;
			
			switch (keyType)
			{
			case KEY_TYPE_MERGE_DOWN:
				// The chained assignment makes keySet the stored field, so the load below fills
				// the cell's own key.
				keySet = this.downMergeKey = new KeySet(this.task, this); 
				break;
				
			case KEY_TYPE_MERGE_RIGHT:
				keySet = this.rightMergeKey = new KeySet(this.task, this);
				break;
				
			default:
				break;
			}
			
			if (keySet != null)
				keySet.load(in.getSubStreamReader());
		}
		break;
		
		case TAG_REPORT_CELL_SUMMARY:
		{
			// Only inner tag 1, the summary function, is read; other tags in this sub-stream are
			// passed over by next().
			TaggedReader stream = in.getSubStreamReader();
			while (stream.next())
			{
				int currentTag = stream.getCurrentTag();
				switch (currentTag)
				{
				// summary function
				case 1:
					summaryFunction = stream.getInt();
					break;
				}
			}
		}
		break;
	
		case TAG_REPORT_CELL_EXPRESSION:
			this.expression = new WebExpression(this, task);
			this.expression.load(in.getStreamReader());			
			break;
		
		// onGetData event script
		case 12:
			this.onGetData = in.getAnsi();
			break;
		
		case TAG_WEB_REP_IN_ONE_LINE:
		{
			// The tag alone turns in-one-line mode on, even if the sub-stream has no entries; the
			// separator then stays ",".
			this.inOneLine = true;
			TaggedReader stream = in.getStreamReader();
			while (stream.next())
			{
				int currentTag = stream.getCurrentTag();
				switch (currentTag)
				{
				case InOneLine.TAG_WEB_REP_IOL_SEPARATOR:
					inOneLineSeparator = stream.getString();
					break;
				case InOneLine.TAG_WEB_REP_IOL_DATASOURCE:
					inOneLineDatasourceId = stream.getInt();
					break;
				}
			}
		}
		break;
		
		default:
			super.readTag(tag, in);      
			break;
		}
	}
	

	@Override
	public void afterLoad() throws InformException
	{
		// Derived references are cleared first, so a repeated afterLoad never keeps a dataset or
		// field from an earlier resolve.
		this.datasource = null;
		this.inOneLineDatasource = null;
		this.field = null;
		this.column = row.table.columns.get(columnIndex);
		
		if (expression != null)
			expression.afterLoad();
		
		// A field binding needs both a nonzero dataset id and a field path; if the dataset is not
		// found, field stays null.
		if ((datasourceId != 0) && (fieldIdPath != null))
		{
			this.datasource = 
					task.getComponents().findDataset(datasourceId);
			
			if (datasource != null)
			{
				this.field = datasource.findFieldPath(fieldIdPath);
			}
		}
		
		if (inOneLineDatasourceId != 0){
			this.inOneLineDatasource =
					task.getComponents().findDataset(inOneLineDatasourceId);
		}
		// With no separate id, or when its lookup fails, the joined line reads from the cell's
		// main datasource.
		if (inOneLineDatasource == null){
			inOneLineDatasource = datasource;
		}
		
		// A bound field's type overrides a loaded type; with neither, STRING is used, so a plain
		// text cell ends up STRING.
		if (this.field != null)
		{
			this.dataType = this.field.getDataType();
		}

		if (this.dataType == null)
		{
			this.dataType = DataType.STRING;
		}
		
		if (downMergeKey != null)
			downMergeKey.afterLoad();

		if (rightMergeKey != null)
			rightMergeKey.afterLoad();
		
		// Built only after dataType is settled, so the format is made for the type the cell will
		// really hold.
		this.format = FormatManager.createFormat(formatId, dataType, formatOptions);
		if (indent != null)
			indent.afterLoad(task);
		
		super.afterLoad();
	}


	@Override
	protected WebControl createElementControl(ComponentHeader header) throws IOException,      
																				TaggedReaderException, 
																				InformException
	{
		// Child controls are created by the report factory with this cell as their parent.
		return ReportControlFactory.createControl(
				task, this, header);
	}

	
	@Override
	public void print(Writer out) throws IOException
	{
		// Wraps the children's output in a bare td element with no attributes.
		out.append("<td>");
		for (WebControl c : controls)
		{
			c.print(out);
		}
		out.append("</td>");
	}

	
	@Override
	public String getClassName()
	{
		return "ReportCell";
	}


	@Override
	public boolean isSubControl()
	{
		return true;
	}


	@Override
	public void setupDatamodel(Datamodel datamodel)
	{
		super.setupDatamodel(datamodel);
		if (expression != null)
		{
			expression.setupDatamodel(datamodel);
		}
		// The dataset is registered only when a field resolved, since only the field's value is
		// read from it.
		if (field != null)
			datamodel.add(datasource);

		if (downMergeKey != null)
			downMergeKey.setupDatamodel(datamodel);

		if (rightMergeKey != null)
			rightMergeKey.setupDatamodel(datamodel);
		
		if (indent != null)
			indent.setupDatamodel(datamodel);
	}


	@Override
	public void beforeGenerate()
	{
		// Reset first so a value from an earlier pass does not linger; every child's
		// beforeGenerate still runs after a bound one is found.
		this.hasBindedData = false;
		for (WebControl control : controls)
		{
			control.beforeGenerate();
			if (control.hasBindedData)
			{
				this.hasBindedData = true;		
			}
		}
    
    if (expression != null && expression.hasBindedData())
    {
      this.hasBindedData = true;
    }
   
   if(field != null)
   {
     this.hasBindedData = true;
   }

	}
	
	/**
	 * Finds where this cell's column sits among the document table's columns; generate and
	 * updateCellValue use that index to pick the DocCell from a row.
	 */
	void beginGenerate(Document document, DocTable table)
	{
		if (table != null)
    {
			DocColumns columns = table.getColumns();
			this.docIndex = columns.indexOf(column);
		}
		else
		{
			this.docIndex = -1; 
		}
	}
	
	
  /**
   * An empty slot at docIndex ends the call; with a null row the cell is null, so only the script
   * runs and the merge keys are skipped.
   */
  public void updateCellValue(Document document, DocRow row) throws Exception
  {
    DocCell cell = null;
    
    if (row != null)
    {
			ArrayList<DocCell> cells = row.getCells();
			cell = cells.get(this.docIndex);
			if (cell == null)
				return;
    }

    updateCellValue(document, row, cell);
  }
	
	
	@Override
	public int getColor()
	{
		// While onGetData runs, color and font come from and go to the document cell, not the
		// template.
		if (gdCell != null)
		{
			return gdCell.getColor();
		}
		return super.getColor();
	}
	
	
	@Override
	public void setColor(int color)
	{
		if (gdCell != null)
		{
			gdCell.setColor(color);
		}
		else
		{
			super.setColor(color);
		}
	}
	
	
	@Override
	public Font getFont()
	{
		if (gdCell != null)
		{
			return gdCell.getFont();
		}
		return super.getFont();
	}


  @SmartScriptableObject.PropertyTag
  public boolean getIsDataSelected() throws Exception
  {
    return column.isVeerDataSelected();
  }
	
  
	/**
	 * Returns at once when column.veerLocate() is false. A value is written only when the cell has
	 * no child controls and a document cell exists. The order of sources is expression, then
	 * field, then static text, then an empty typed value. In rows of type 0 a source value is
	 * written only when the column's data is selected; otherwise an empty cell just gets an empty
	 * typed value and a filled one is kept.
	 */
	public void updateCellValue(Document document, DocRow row, DocCell cell) throws Exception
	{ 
    if (!column.veerLocate()){
      return;
    }
   	boolean isSelected = false;
    if (controls.isEmpty() && cell != null)
		{
			if (this.expression != null)
			{
        if(this.row.rowType == 0)
        {
          isSelected = column.isVeerDataSelected();
          if (isSelected)
          {
            TypedValue value = expression.evaluate();
            // A null result keeps whatever the cell already holds; only an empty cell gets an
            // empty value of the cell's type.
            if (value == null)
            {
              if (cell.isCellValueEmpty())
              {
                cell.setCellValue(dataType, format);
              }
            }
            else
            {
              cell.setCellValue(dataType, value.getValue(), format);
            }
          }
          else if (cell.isCellValueEmpty())
          {
           cell.setCellValue(dataType, format);
          }
        }
        else
        {
          TypedValue value = expression.evaluate();
          
          if (value == null)
          {
            if (cell.isCellValueEmpty())
            {
              cell.setCellValue(dataType, format);
            }
          }
          else
          {
            cell.setCellValue(dataType, value.getValue(), format);
          }
          
        }
			}
      else
			{
			  if(field != null)
        {  
          if(this.row.rowType == 0)
          {
            isSelected = column.isVeerDataSelected();
          
            if (isSelected)
            {                 
              if(!inOneLine){
                cell.setCellValue(dataType, field.getAvailableValue(), format);
              } else {
                // join the values of all rows into one line
                Rowset rs = inOneLineDatasource.executeSelect();
                // Runs the select on the in-one-line dataset and formats the field's current value
                // for each row. Values 1, 2, 3 with separator "," give "1,2,3".
                rs.reset();
                // The static text field serves as the accumulator, so the joined result replaces
                // text loaded from the stream.
                text = "";
                while(rs.next()){
                  String tmpStr=  new FormattedValue(dataType, field.getAvailableValue(), format, summaryFunction).asText();
                  // While the text so far is empty, the next value replaces it instead of being
                  // appended, so leading empty values add no separators.
                  if("".equals(text)){
                    text = tmpStr;
                  }else{
                    text += inOneLineSeparator + tmpStr;
                  }
                }
                // The joined line is always stored as STRING, whatever the field's own type.
                cell.setCellValue(DataType.STRING, text, format);
              }
            }
            else if (cell.isCellValueEmpty())
            { 
              cell.setCellValue(dataType, format);
            }
          }
          else
          {
             cell.setCellValue(dataType, field.getAvailableValue(), format);
          }
        }
        else if (text != null)
        {
					cell.setCellValue(DataType.STRING, text, format);
				}
        else 
				{
					cell.setCellValue(dataType, format);
				}
			}
		}

  	// onGetData runs after the cell value has been set, so the script can change it
		if (onGetData != null && !onGetData.isEmpty())
		{
			// gdCell is cleared in finally, so script accessors fall back to template properties
			// even if the script throws.
			gdCell = cell;
			try
			{
				document.executeEvent(this, onGetData, "onGetData");
			}
			finally
			{
				gdCell = null;
			}
		}

		// Merge key values are read for each row after the script, and the cell later uses them to
		// decide merges.
		if (cell != null)
		{
			if (downMergeKey != null)
				cell.setDownMergeKey(downMergeKey.loadValues());
	
			if (rightMergeKey != null)
				cell.setRightMergeKey(rightMergeKey.loadValues());
		}

	}
	
	
	@Override
	public boolean isGenerated()
	{
		// False whenever the column did not resolve in afterLoad.
		return (column != null) && column.isGenerated();
	}


	/**
	 * Copies style into the DocCell at docIndex, lets child controls write into it, and then fills
	 * the value.
	 */
	public void generate(Document document, DocRow row) throws Exception
	{
		DocCell cell = null;
		
		if (row != null)
		{
			ArrayList<DocCell> cells = row.getCells();
			cell = cells.get(this.docIndex);
			if (cell == null)
				return;
			cell.setControl(this);

			int color = getColor();
			Font font = getFont();
			
			if (document.getUseBlackAndWhite())
			{
				color = 536870911;
				if (font != null)
				{
					font.setColor(0);
				}
			}
			
			cell.setFont(font);
			cell.setColor(color);
			cell.setSuppress(suppress);
			cell.setWidth(column.width);
			cell.setSummaryFunction(summaryFunction);
			// Margins cascade: the cell's own values come first, then column, row and table may
			// each update them, then update() runs, and the indent is added to the left edge last.
			TableMargins m = cell.getMargins();
			
			m.assign(margins);
			
			if(column != null)
			   column.updateCellMargins(m);
			
			if (this.row != null){
			   this.row.updateCellMargins(m);
			   if(this.row.table != null)
				 this.row.table.updateCellMargins(m);
			}
			
			m.update();
			
			if (indent != null){
				m.setLeft(m.getLeft() + indent.value());
			}
			
			
			
			for (WebControl c : controls)
			{
				// Only children that are Control generate into the cell; other WebControl children
				// are skipped here.
				if (c instanceof Control)
				{
					((Control)c).generate(document, cell);
				}
			}
		}

		updateCellValue(document, row, cell);
	}

	
	void endGenerate(Document document, DocTable table)
	{
		// Cleared so the index is not used after the table has been generated.
		this.docIndex = -1;
	}
	

	@SmartScriptableObject.PropertyTag
	public int getColSpan()
	{
		return this.colSpan;
	}

	
	public void setColSpan(int colSpan)
	{
		this.colSpan = colSpan;
	}

	public int getRowSpan(){
		return this.rowSpan;
	}

	public HorizontalAlign horizontalAlign()
	{
		return this.hAlign;
	}
	public VerticalAlign verticalAlign(){
		return vAlign;
	}
	
	
	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException
	{
		// The assert runs only when assertions are enabled; otherwise a wrong scope fails at the
		// cast.
		assert(scope instanceof ReportRow);
		return createClone(
				task, (ReportRow) scope);
	}	
	
    
	/**
	 * Makes a per-row copy with a new id and a name from cloneName. Format, indent and fieldIdPath
	 * are shared with the source, while merge keys get new KeySets bound to the clone. Children
	 * are cloned with the clone as parent. Column, datasource and field, which afterLoad resolves,
	 * are not copied.
	 */
	public ReportCell createClone(Task task, ReportRow row) throws InformException
	{
		ReportCell cell = new ReportCell(task, row, task.generateId(), cloneName(row, getName()));
		
		cell.assignProps(this);
		cell.borders.assignCopy(this.borders);
		
		cell.colSpan = this.colSpan;
		cell.rowSpan = this.rowSpan;
		
		cell.text = text;
		cell.datasourceId = datasourceId;
		cell.fieldIdPath = fieldIdPath;
		cell.dataType = this.dataType;
		cell.formatId = formatId;
		cell.formatOptions = formatOptions;
		cell.format = format;
		
		cell.margins.assign(margins);
		
		cell.hAlign = hAlign;
		cell.vAlign = vAlign;
    cell.summaryFunction = summaryFunction;
    cell.suppress = suppress;
    cell.indent = indent;
    cell.inOneLine = inOneLine;
    cell.inOneLineSeparator = inOneLineSeparator;
    cell.inOneLineDatasourceId = inOneLineDatasourceId;
    
    cell.onGetData = onGetData;
    cell.columnIndex = this.columnIndex;
		
		if (expression != null)
		{
		   cell.expression = expression.createClone(this, task);
		}
		if (downMergeKey != null)
			cell.downMergeKey = new KeySet(task, cell, downMergeKey);

		if (rightMergeKey != null)
			cell.rightMergeKey = new KeySet(task, cell, rightMergeKey);

		for (WebControl control : controls)
		{
			WebControl c = 
			    control.createClone(task, cell);
      cell.controls.add(c);
		}
		return cell;
	}

	
	@SmartScriptableObject.FunctionTag
	public void addText(String text)
	{
		// Once a label is added, controls is no longer empty, so updateCellValue stops writing
		// this cell's own value.
		ReportLabel label = new ReportLabel(this.task, this, task.generateId(), null);
		label.setText(text);
		this.controls.add(label);
	}

	
	@SmartScriptableObject.PropertyTag
	public int getDataType()
	{
		// A null type is reported as STRING.
		if (this.dataType == null)
			return DataType.STRING.toInt();
		return this.dataType.toInt();
	}
	
	
	/**
	 * NONE or the current type is ignored. During onGetData only the document cell changes: it
	 * gets a null value of the new type unless it already holds that type. Otherwise the type
	 * changes only when no field is bound.
	 */
	public void setDataType(int dataType) throws InformException
	{
		DataType d = DataType.getDataTypeById(dataType);
		if (d == DataType.NONE || d == this.dataType)
			return;
		
		
		if (gdCell != null)
		{
			FormattedValue value = gdCell.getCellValue();
			if (value != null && value.getType() == d)
				return;

			gdCell.setCellValue(d, null);
		}
		else if (this.field == null)
		{
			this.dataType = d;
			// The current format goes back through setFormat, so its rules apply to the new type.
			setFormat(this.format);
		}
	}

		
	@SmartScriptableObject.PropertyTag
	public Format getFormat()
	{
		return this.format;
	}
	
	
	/**
	 * During onGetData a non-null format rewrites the document cell's type and format, and null is
	 * ignored. Otherwise null puts back the default format for the type. Without a field any
	 * format is taken, and a nonzero id also sets the type. With a field only id 0 or a matching
	 * type is accepted; others are dropped silently.
	 */
	public void setFormat(Format format) throws InformException
	{
		if (gdCell != null)
		{
			if (format == null)
				return;
			gdCell.setCellValue(format.getDataType(), format);
		}
		else if (format == null)
		{
			// null replaces a missing or id 0 format with the default one for the data type
			if (this.format == null || this.format.getId() == 0)
			{
				this.format = FormatManager.createFormat(0, this.dataType, null);
			}
		}
		else if (this.field == null)
		{
			this.format = format;
			if (format.getId() != 0)
			{
				this.dataType = format.getDataType();
			}
		}
		else if (format.getId() == 0 || format.getDataType() == this.dataType)
		{
			this.format = format;
		}
	}
	
	
	@SmartScriptableObject.PropertyTag
	public int getAlign()
	{
		if (this.hAlign == null)
		{
			return HorizontalAlign.LEFT.value();
		}
		return this.hAlign.value();
	}
	
	
	public void setAlign(int align)
	{
		HorizontalAlign a = HorizontalAlign.create(align);
		// Compared with the template's alignment even during onGetData; then only the document
		// cell is changed.
		if (a != this.hAlign)
		{
			if (gdCell != null)
			{
				gdCell.setHAlign(a);
			}
			else
			{
				this.hAlign = a;
			}
		}
	}
	
	
	@SmartScriptableObject.PropertyTag
  public int getVertAlign()
  {
    if (this.vAlign == null)
    {
      return VerticalAlign.DEFAULT.value();
    }
    return this.vAlign.value();
  }
	
	
	public void setVertAlign(int align)
  {
    VerticalAlign a = VerticalAlign.create(align);
    if (a != this.vAlign)
    {
      if (gdCell != null)
      {
        gdCell.setVAlign(a);
      }
      else
      {
        this.vAlign = a;
      }
    }
  }
	
	
	/**
	 * Always returns the template borders, unlike getBorders, which gives the document cell's
	 * during onGetData.
	 */
	public Borders internalBorders()
	{
		return this.borders;
	}

	
	@SmartScriptableObject.PropertyTag
	public Borders getBorders()
	{
		if (gdCell != null)
		{
			return gdCell.getScriptBorders();
		}
		return this.borders;
	}
	

	@SmartScriptableObject.PropertyTag
	public TableMargins getMargins()
	{
		if (gdCell != null)
		{
			return gdCell.getCellMargins(); 
		}
		return this.margins;
	}
	

	@SmartScriptableObject.PropertyTag
	public ReportColumn getColumn()
	{
		return column;
	}
	
  @SmartScriptableObject.PropertyTag
  public int getColumnIndex()
  {
    return columnIndex;
  }

	@SmartScriptableObject.PropertyTag
	public Object getField()
	{
		return field;
	}

	
	/**
	 * Ignored during onGetData. The type follows the new field, and clearing the field resets the
	 * type to STRING; the format is then re-checked through setFormat.
	 */
	public void setField(DatasourceField field) throws InformException
	{
		if (gdCell != null)
		{
			// can not change field here
			return;
		}
		
		if (this.field == field)
			return;
		
		this.field = field;
		
    if (this.field != null)
    {
      // take the data type from the field
      if (this.field.getDataType() != this.dataType)
      {
        this.dataType = this.field.getDataType();
        setFormat(this.format);
      }
    }
    else
    {
      // to restore default parameters 
      this.dataType = DataType.STRING;
      setFormat(this.format);  
    }
    }


	@SmartScriptableObject.PropertyTag
	public KeySet getDownMergeKey()
	{
		// Made empty on first access so scripts can fill it; from then on updateCellValue writes
		// its values to every generated cell.
		if (downMergeKey == null)
			downMergeKey = new KeySet(task, this); 
		return downMergeKey;
	}
	

	@SmartScriptableObject.PropertyTag
	public KeySet getRightMergeKey()
	{
		if (rightMergeKey == null)
			rightMergeKey = new KeySet(task, this); 
		return rightMergeKey;
	}
	



	@SmartScriptableObject.PropertyTag
	public Object getValue()
	{
		// Outside onGetData the property reports NOT_FOUND, so scripts see it as absent.
		if (this.gdCell == null)
			return Scriptable.NOT_FOUND;
		FormattedValue value = gdCell.getCellValue();
		if (value == null)
			return null;
		return value.getValue();
	}
	


	public void setValue(Object v)
	{
		// Ignored outside onGetData; the value is written with the template's type and format.
		if (this.gdCell == null)
			return;
		gdCell.updateCellValue(this.dataType, this.format, v);
	}
	
	@SmartScriptableObject.PropertyTag
	public String getOnGetData()
	{
		return onGetData;
	}

	
	public void setOnGetData(String onGetData)
	{
		this.onGetData = onGetData;
	}

	
  private ReportColumn column = null;
	private String text = null;
	private KeySet downMergeKey = null;
	private KeySet rightMergeKey = null;
	
	int colSpan = 1;
	int rowSpan = 1;
    /**
     * Stays -1 until the column tag is read.
     */
    int columnIndex = -1;
  
	
	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;
	private WebExpression expression = null;
	private Format format = null;
	private int formatId = 0;
  private byte[] formatOptions = null;
	private DataType dataType = null;
	
	final TableMargins margins;
	
	private CellIndent indent = null;
	private String onGetData = null;
	
	private final Borders borders;
	private HorizontalAlign hAlign = HorizontalAlign.DEFAULT;
	private VerticalAlign vAlign = VerticalAlign.DEFAULT;
	/**
	 * Defaults to 1 and is copied to each generated cell.
	 */
	private int suppress = 1;
	private int summaryFunction = 0;
	private boolean inOneLine = false;
	private String inOneLineSeparator = ",";
	private int inOneLineDatasourceId = 0;
	private Dataset inOneLineDatasource = null;
	
	/**
	 * Set by beginGenerate and reset to -1 by endGenerate; -1 also when there is no document
	 * table.
	 */
	int docIndex = -1;
	/**
	 * Non-null only while the onGetData script runs.
	 */
	DocCell gdCell = null;
	
	/**
	 * Key type codes matched in readTag for TAG_REPORT_CELL_KEY.
	 */
	private static final int KEY_TYPE_MERGE_DOWN = 0;
	private static final int KEY_TYPE_MERGE_RIGHT = 1;
}
