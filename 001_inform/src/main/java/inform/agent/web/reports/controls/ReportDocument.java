/*
 * Turns a tagged binary rich-text blob into paragraphs, tables, images and sections of a report
 * Document. generate takes the blob from the current row of a bound dataset field or, when no
 * field is bound, from an MtdEngine node. loadFromRawData then sends the style block to
 * readStyles, which fills three id-keyed maps, and the data block to writeDocData, which
 * dispatches each item to a write method. Those methods share the current paragraph, table, cell
 * and marker fields and their flags, so items take effect strictly in stream order. A page break
 * swaps in a new section, which is handed back to the caller. readTag fills the ids, and afterLoad
 * must resolve them before setupDatamodel or generate can see a bound field.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.ClientFont;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class ReportDocument extends WebControl implements BandItem {
	
	/**
	 * Tags handled by this control's readTag; every other tag is passed to WebControl.readTag.
	 */
	private static final int TAG_WEB_REPORT_DOCUMENT_NODEID = 40;
	private static final int TAG_WEB_REPORT_DOCUMENT_DATASOURCE = 41;
	private static final int TAG_WEB_REPORT_DOCUMENT_FIELD = 42;
	
	/**
	 * datasourceId and fieldIdPath come from the stream; afterLoad resolves them into datasource
	 * and field. nodeId is consulted only when no field was resolved.
	 */
	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;
	private double nodeId = 0;
	
	/**
	 * Reported to scripts through getOutputRegion and getOutputRegionPages.
	 */
	int outputRegion = 0;
	int outputRegionPages = 0;
	
	/**
	 * isPrgrStarted is set when a paragraph is opened and cleared when it is closed.
	 * isTableStarted routes inline items into the current cell while a table is read.
	 * isMarkerStarted lasts from a marker until the next paragraph starts; while it is set, an
	 * empty text item is dropped and the next text item's font and colour are copied onto the
	 * marker.
	 */
	private boolean isPrgrStarted = false;
	private boolean isTableStarted = false;
	private boolean isMarkerStarted = false;
	
	/**
	 * Current output targets: paragraph takes inline items outside tables, table and tableRowCount
	 * describe the table being built, cell is set by a cell body tag, and markerText is the text
	 * of the last marker.
	 */
	DocParagraph paragraph = null;
	DocTable table = null;
	private int tableRowCount = 0;
	DocCell cell = null;
	DocText markerText = null;
		
	@Override
	public void beforeGenerate() {
		hasBindedData = (field != null);
	}

	@Override
	public void setupDatamodel(Datamodel datamodel) {
		// The dataset is registered only when afterLoad found both the dataset and the field path.
		if (field != null)
			datamodel.add(datasource);
	}
	
	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public DocSection generate(Document document, DocSection section) throws Exception {
		// A null section yields null, and an invisible control leaves the section unchanged.
		if(section == null)
			return null;
		if (!getVisible())
			return section;
		byte[] bytes = null;
		// A bound field takes precedence over nodeId even when its value is null; in that case
		// bytes stays null and the node is never read.
		if (field != null) {
			// The select runs lazily, and the cursor is advanced only when no row is current; an
			// empty result leaves the section as it was.
			if (!datasource.isSelected())
				datasource.executeSelect();
			if (!datasource.isCurrentRowAvailable())
				if (!datasource.next())
					return section;
			if (field.getIsNull() == false)
				bytes = ValueCaster.toBytes(field.getAvailableValue());
		} else if (nodeId != 0) {
			bytes = MtdEngine.getNodeContent(nodeId);
		}
		if (bytes == null) return section;
		// The returned section may differ from the one passed in if the blob contained page
		// breaks, and the caller must continue with it.
		section = loadFromRawData(document, section, bytes);
		return section;
	}
	
	public ReportDocument(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportDocument(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		// This is checked only by assert; with assertions off, a scope that is not a container
		// fails at the cast with ClassCastException.
		assert (scope instanceof WebControlContainer);
		return createClone(task, (WebControlContainer) scope);
	}

	public WebControl createClone(Task task, WebControlContainer container) {
		// The clone shares the same fieldIdPath array object. datasource and field are not copied,
		// so the clone has no binding until its own afterLoad resolves one.
		ReportDocument doc = new ReportDocument(task, container, task.generateId(), cloneName(container, getName()));
		doc.assignProps(this);
		doc.datasourceId = datasourceId;
		doc.fieldIdPath = fieldIdPath;
		doc.nodeId = nodeId;
		return doc;
	}
	
	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_REPORT_DOCUMENT_NODEID:			
			// One item is skipped before the id is read as a double with argument 151, the same
			// number writePictureItem uses as its node-id tag.
			in.skip();
			nodeId = in.getDouble(151);
			break;
		case TAG_WEB_REPORT_DOCUMENT_DATASOURCE:
			datasourceId = in.getInt();
			break;
		case TAG_WEB_REPORT_DOCUMENT_FIELD:
			// The raw bytes are decoded as little-endian ints, forming the id path that
			// Dataset.findFieldPath follows.
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
		default:
			super.readTag(tag, in);
		}
	}
	
	@Override
	public void afterLoad() throws InformException {
		// Both references are reset first so that a reload cannot keep a stale binding. An unknown
		// dataset id leaves field null, and generate then falls back to nodeId.
		datasource = null;
		field = null;
		if (datasourceId == 0 || fieldIdPath == null)
			return;
		datasource = task.getComponents().findDataset(datasourceId);
		if (datasource != null) {
			field = datasource.findFieldPath(fieldIdPath);
		}
	}

	@Override
	public void print(Writer out) throws IOException {
		// This control writes nothing through print; its output is produced by generate.
		throw new IllegalStateException();
	}
	
	@Override
	public String getClassName() {
		return "Document";
	}

	@Override
	@SmartScriptableObject.FunctionTag
	public int getOutputRegion() {
		return outputRegion;
	}

	@Override
	@SmartScriptableObject.FunctionTag
	public int getOutputRegionPages() {
		return outputRegionPages;
	}

	/* LOADING */
	private DocSection loadFromRawData(Document document, DocSection section, byte[] bytes) throws Exception {
		// Tag 0 ends the stream. Styles are looked up by id while data is written, so a style
		// block placed after the data block is not seen by that data, and unknown ids fall back to
		// default styles.
		TaggedReader reader = new TaggedReader(bytes);
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
				case 2:{ // styles
					readStyles(reader.getSubStreamReader());
					break;
				}
				case 1:{ // document data
					section = writeDocData(document, section, reader.getSubStreamReader());
					break;
				}
				default:
					break;
			}
		}
		return section;
	}
	
	/* STYLES */
	/*
	 *  Named classes
	 */
	private static class TextStyle{
		/**
		 * getFont rebuilds this one Font from clientFont on every call and returns the same
		 * instance each time, so a colour change made by one caller lasts only until the next
		 * call.
		 */
		private Font font = new Font();;
		int id;
		ClientFont clientFont = new ClientFont();
		/**
		 * The default background, the same value this code uses throughout as its default colour.
		 */
		int background = 536870911;
		boolean jump = false;
		
		public TextStyle(int id){
			this.id = id;
		}
		
		public Font getFont(){
			if (font == null)
				font = new Font();
			font.setName(clientFont.getName());
			font.setSize(clientFont.getSize());
			int tmpStyle = clientFont.getStyle();
			// Only bit value 4 of the style survives when jump is set. For example, style 7
			// becomes 4 and style 3 becomes 0.
			if (jump)
				tmpStyle &= 4;
			font.setStyle(tmpStyle);
			font.setColor(clientFont.getColor());
			return font;
		}
	}

	/**
	 * Align codes are 1 right, 2 center and 3 width, with any other value meaning left. Left and
	 * right margins are applied only to table cells.
	 */
	private static class ParagraphStyle{
		int id;
		int align = 0;
		int topMargin = 0;
		int bottomMargin = 0;
		int leftMargin = 0;
		int rightMargin = 0;
		
		public ParagraphStyle(int id){
			this.id = id;
		}		
	}
	
	/**
	 * type 0 shows formatString as a bullet and type 3 is numeric. writeMarkerItem changes start,
	 * so numbering continues across markers that share the level.
	 */
	private static class ListStyleLevel{
		int type;
		String formatString;
		int start = 0;
		
		public ListStyleLevel(int type){
			this.type = type;
		}
	}
	
	private static class ListStyle{
		int id;
		String name;
		java.util.ArrayList<ListStyleLevel> levels = new ArrayList<ListStyleLevel>();
		
		public ListStyle(int id){
			this.id = id;
		}
	}
	
	/**
	 * Maps keyed by style id. They are filled with put only and never cleared, so they keep their
	 * entries between generate calls, and a later style with the same id replaces the earlier one.
	 */
	private final HashMap<Integer, TextStyle> textStyles = new HashMap<>();
	private final HashMap<Integer, ParagraphStyle> paragraphStyles = new HashMap<>();
	private final HashMap<Integer, ListStyle> listStyles = new HashMap<>();
	
	/*
	 * readers
	 */
	private void readStyles(TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 1: // text styles
				readTextStyles(reader.getStreamReader());
				break;

			case 2: // paragraph styles
				readParagraphStyles(reader.getStreamReader());
				break;

			case 3: // list styles
				readListStyles(reader.getStreamReader());
				break;

			default:
				break;
			}
		}
	}
	
	private DocSection writeDocData(Document document, DocSection section, TaggedReader reader) throws IOException,
			TaggedReaderException, InformException {
		// Unknown tags are skipped. This method also runs recursively for each table cell body;
		// only the page-break case replaces the section it returns.
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 3: // picture
				writePictureItem(document, section, reader.getSubStreamReader());
				break;
				
			case 1: // text
				writeTextItem(document, section, reader.getSubStreamReader());
				break;

			case 5: // table
				writeTableItem(document, section, reader.getSubStreamReader());
				break;
				
			case 7: // marker
				writeMarkerItem(document, section, reader.getSubStreamReader());
				break;
			
			case 6: // tab
				writeTabItem(document, section, reader.getSubStreamReader());
				break;
				
			case 8: // page break
				section = writePageBreakItem(document, section);
				break;
				
			case 4: // hypertext
				writeHypertextItem(document, section, reader.getSubStreamReader());
			}
		}
		return section;
	}

	private void readTextStyles(TaggedReader reader) throws IOException,
			TaggedReaderException {
		TextStyle style = null;
		// Tag 4 opens a new style and stores the previous one; the attribute tags that follow
		// apply to the most recently opened style. The last style is stored after the loop.
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 0x0004: {
				if (style != null)
					textStyles.put(style.id, style);
				style = new TextStyle(reader.getInt());
				break;
			}

			case 0x0001: {// sub_style
				style.clientFont.load(reader.getRaw());
				break;
			}

			case 0x0002: {
				style.background = reader.getInt();
				break;
			}

			case 0x0007: {
				style.jump = true;
				break;
			}
			}
		}
		if (style != null)
			textStyles.put(style.id, style);
	}

	private void readParagraphStyles(TaggedReader reader) throws IOException,
			TaggedReaderException {
		ParagraphStyle style = null;
		// Tag 9 opens a style. Tags 1 to 5 set align, left, right, top and bottom margin of the
		// style opened last.
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 0x0009: {
				if (style != null)
					paragraphStyles.put(style.id, style);
				style = new ParagraphStyle(reader.getInt());
				break;
			}

			case 0x0001: {
				style.align = reader.getInt();
				break;
			}

			case 0x0004: {
				style.topMargin = reader.getInt();
				break;
			}

			case 0x0005: {
				style.bottomMargin = reader.getInt();
				break;
			}

			case 0x0002: {
				style.leftMargin = reader.getInt();
				break;
			}

			case 0x0003: {
				style.rightMargin = reader.getInt();
				break;
			}
			}
		}
		if (style != null)
			paragraphStyles.put(style.id, style);
	}

	private void readListStyles(TaggedReader reader) throws IOException,
			TaggedReaderException {
		ListStyle style = null;
		boolean std = false;
		// Tag 1 opens a list style and tag 2 names it. Tag 3 carries a nested level stream in
		// which each tag 1 appends a level, so a level's list index is its level number. A format
		// string that arrives before any level is ignored.
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 0x0001: {
				if (style != null)
					listStyles.put(style.id, style);
				style = new ListStyle(reader.getInt());
				break;
			}
			case 0x0002: {
				style.name = reader.getAnsi();
				break;
			}
			case 0x0003: {
				TaggedReader subReader = reader.getStreamReader();
				ListStyleLevel level = null;
				while (subReader.getNextTag() != 0) {
					switch (subReader.getCurrentTag()) {
					case 0x0001: {
						level = new ListStyleLevel(subReader.getInt());
						style.levels.add(level);
						break;
					}
					case 0x0002: {
						if (level != null)
							level.formatString = subReader.getString();
						break;
					}
					}
				}
				break;
			}
			case 0x0004: {
				std = true;
				break;
			}
			}
		}
		if (style != null)
			listStyles.put(style.id, style);
	}
	
	/**
	 * prepareStore finalises the paragraph. The reference is then dropped, so a later inline item
	 * outside a table needs closePrevParagraphAndStartNew to get a new one.
	 */
	private void closePrevParagraph(){
		if(paragraph != null){
			paragraph.prepareStore();
		}
		paragraph = null;
		if(isPrgrStarted){
			isPrgrStarted = false;
		}
	}
	
	private void closePrevParagraphAndStartNew(Document document,
			DocSection section, int paraNo) {
		// Starting a paragraph also ends any pending marker, so the empty-text suppression stops
		// here.
		if(isMarkerStarted) {
			isMarkerStarted = false;
			markerText = null;
		}
		closePrevParagraph();
		// An unknown paragraph style index falls back to a default style, which is also stored
		// under id 0 when no style 0 is stored yet. A real style 0 read later replaces it.
		ParagraphStyle parStyle = paragraphStyles.get(paraNo);
		if (parStyle == null) {
			parStyle = new ParagraphStyle(0);
			paragraphStyles.putIfAbsent(0, parStyle);
		}
		/* Write paragraph */
		paragraph = section.appendParagraph();

		// Align codes map as in ParagraphStyle. Only the top and bottom margins are applied to
		// paragraphs.
		switch (parStyle.align) {
		case 1:
			paragraph.align(HorizontalAlign.RIGHT);
			break;
		case 2:
			paragraph.align(HorizontalAlign.CENTER);
			break;
		case 3:
			paragraph.align(HorizontalAlign.WIDTH);
			break;
		default:
			paragraph.align(HorizontalAlign.LEFT);
			break;
		}
		paragraph.marginBottom(parStyle.bottomMargin);
		paragraph.marginTop(parStyle.topMargin);

		isPrgrStarted = true;
	}
	
	/**
	 * This runs for every inline item placed in a cell, so the paragraph style of the last item
	 * written decides the cell's alignment and all four margins.
	 */
	private void applyCellStyle(int paraNo) {
		if(cell == null)
			return;
		ParagraphStyle parStyle = paragraphStyles.get(paraNo);
		if (parStyle == null) {
			parStyle = new ParagraphStyle(0);
			paragraphStyles.putIfAbsent(0, parStyle);
		}
		
		switch (parStyle.align) {
		case 1:
			cell.setHAlign(HorizontalAlign.RIGHT);
			break;
		case 2:
			cell.setHAlign(HorizontalAlign.CENTER);
			break;
		case 3:
			cell.setHAlign(HorizontalAlign.WIDTH);
			break;
		default:
			cell.setHAlign(HorizontalAlign.LEFT);
			break;
		}
		
		TableMargins margins = cell.getCellMargins();
		margins.setBottom(parStyle.bottomMargin);
		margins.setTop(parStyle.topMargin);
		margins.setLeft(parStyle.leftMargin);
		margins.setRight(parStyle.rightMargin);
	}

	/*
	 * elements
	 */
	private void writeTableData(Document document, DocSection section, TaggedReader reader,
			int tBgColor, int tBrColor) throws IOException, TaggedReaderException,
			InformException {
		// rowNo, colNo and cellBorderVisible are not reset when a new cell starts, so a cell
		// without its own row, col or border tag reuses the previous cell's values. Tag 1 opens a
		// cell, tag 2 closes and applies it, and tag 0xA writes its body.
		int rowNo = -1;
		int colNo = -1;
		int cellWidth = -1;
		int cellHeight = -1;
		int rowspan = 1;
		int colspan = 1;
		int bgColor = 536870911;
		int brColor = 536870911;
		int cellBorderVisible = 0;
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 0x0003: {  // row
				rowNo = reader.getInt();
				break;
			}

			case 0x0004: {//	col
				colNo = reader.getInt();
				break;
			}

			case 0x0005: {//	width
				cellWidth = reader.getInt();
				break;
			}

			case 0x0006: {//	height
				cellHeight = reader.getInt();
				break;
			}

			case 0x0007: {//	rowspan
				rowspan = reader.getInt();
				break;
			}

			case 0x0008: {//	colspan
				colspan = reader.getInt();
				break;
			}

			case 0x0001: {//	cell
				cellWidth = -1;
				cellHeight = -1;
				rowspan = 1;
				colspan = 1;
				bgColor = tBgColor;
				brColor = tBrColor;
				// These black-and-white values are set when a cell opens; background or
				// border-colour tags later in the same cell can still replace them.
				if(document.getUseBlackAndWhite()){
					bgColor = 536870911;
					brColor = 0;
				}
				break;
			}
			case 0x0002: {//	/cell
				// cell was set by the body tag, so a cell needs its body before its close tag.
				checkCellIndex(rowNo, colNo);
				cell.setColSpan(colspan);
				cell.setRowSpan(rowspan);
				cell.setColor(bgColor);
				cell.setControl(null);
				DocColumn column = table.getColumns().get(colNo);
				DocRow row  = table.getRow(rowNo);				
				
				// The column keeps the smallest width share seen so far, computed with int
				// division. For example, a 301-wide cell spanning 2 columns gives 150, and a
				// column already at 120 stays at 120.
				if(cellWidth > 0){
					cell.setWidth(cellWidth);
					
					double oldColWidth = column.getWidth();
					double newColWidth;
					if(oldColWidth != 0)
						newColWidth = Math.min(oldColWidth, cellWidth / colspan);
					else
						newColWidth = cellWidth / colspan;
					column.setWidth(newColWidth);
				}
				// Row height follows the same rule: the smallest per-row share of cellHeight /
				// rowspan wins.
				if(cellHeight > 0){
					cell.setHeight(cellHeight);
					
					double oldRowHeight = row.getHeight();
					double newRowHeight;
					if(oldRowHeight != 0)
						newRowHeight = Math.min(oldRowHeight, cellHeight / rowspan);
					else
						newRowHeight = cellHeight / rowspan;
					row.setHeight(newRowHeight);
				}
				
				// border: one byte per side (left, right, top, bottom)
				Borders borders = cell.getScriptBorders();
				// For example, 0x01000001 has non-zero bytes for left and bottom, so those sides
				// get width 2 and top and right get 0. Inner horizontal and vertical lines are
				// always width 2.
				borders.setTop(((cellBorderVisible >> 16) & 0xFF) != 0 ? 2 : 0);
				borders.setToptColor(brColor);
				borders.setBottom(((cellBorderVisible >> 24) & 0xFF) != 0 ? 2 : 0);
				borders.setBottomColor(brColor);
				borders.setLeft(((cellBorderVisible) & 0xFF) != 0 ? 2 : 0);
				borders.setLeftColor(brColor);
				borders.setRight(((cellBorderVisible >> 8) & 0xFF) != 0 ? 2 : 0);
				borders.setRightColor(brColor);
				borders.setHorz(2);
				borders.setHorzColor(brColor);
				borders.setVert(2);
				borders.setVertColor(brColor);
				cell = null;
				break;
			}

			case 0x0009: {//	cell borders visibility
				cellBorderVisible = reader.getInt();
				break;
			}

			case 0x000B: {//	cell background
				int bg = reader.getInt();
				// A value of 536870911 keeps the default set when the cell opened; the same holds
				// for the border colour below.
				if(bg != 536870911)
					bgColor = bg;
				break;
			}
			case 0x000C: {//	cell borders color
				int br = reader.getInt();
				if(br != 536870911)
					brColor = br;
				break;
			}

			case 0x000A: { //	body
				// The index is checked before the lookup. The recursive writeDocData then puts the
				// body's inline items into this cell because isTableStarted is true, and a table
				// inside the body throws.
				checkCellIndex(rowNo, colNo);
				cell = (DocCell)table.getRow(rowNo).getCells().get(colNo);
				writeDocData(document, section, reader.getSubStreamReader());
				break;
			}
			}
		}
		cell = null;
	}
	
	private void checkCellIndex(int rowNo, int colNo) throws InformException {
		// Rows are checked against the count added by this table's rows tags, and columns against
		// both the table's columns and the row's cells. For example, after rows = 2, rowNo 2 is
		// rejected.
		if (rowNo < 0 || rowNo >= tableRowCount || colNo < 0 || colNo >= table.getColumns().size()
				|| colNo >= table.getRow(rowNo).getCells().size())
			throw new InformException("Неверный индекс ячейки таблицы");
	}
	
	private void writeTableItem(Document document, DocSection section, TaggedReader reader) 
			throws IOException, TaggedReaderException, InformException {
		// An open paragraph is closed first so the table follows it; paragraph stays null after
		// the table until an item opens a new one.
		closePrevParagraph();
		if(isTableStarted)
			throw new InformException("Попытка вставки таблицы в таблицу");
		int rows = 0;
		int cols = 0;
		int bgColor = 536870911;
		int brColor = 0;
		int paraNo = 0;
		// The table exists before any attribute is read. Each rows or cols tag appends that many
		// more rows or columns, and cell tags must come after them to pass checkCellIndex.
		table = section.addTable(null);
		tableRowCount = 0;
		isTableStarted = true;
		
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 0x0001: { //	rows
				rows = reader.getInt();
				for (int r = 0; r < rows; r++) {
					table.appendRow().setGenerated();
					tableRowCount++;
				}
				break;
			}
			case 0x0002: { //	cols
				cols = reader.getInt();
				for(int c = 0; c < cols; c++)
					table.appendColumn();
				break;
			}
			case 0x000B: { //	background color
				bgColor = reader.getInt(); 
				// A negative background becomes 536870911 and a negative border colour becomes 0.
				// Both are passed down as the defaults for each cell read afterwards.
				if(bgColor < 0)
					bgColor = 536870911;
				table.setColor(bgColor);
				break;
			}
			case 0x0006:{
				paraNo = reader.getInt();
				break;
			}
			case 0x000C: { //	border.color
				brColor = reader.getInt(); 
				if(brColor < 0)
					brColor = 0;
				break;
			}
			case 0x0004: { //	cell
				writeTableData(document, section, reader.getSubStreamReader(), bgColor, brColor);
			}
			}
		}
		// The table's paragraph style index sets the alignment of the whole table and its bottom
		// margin.
		ParagraphStyle parStyle = paragraphStyles.get(paraNo);
		if (parStyle == null) {
			parStyle = new ParagraphStyle(0);
			paragraphStyles.putIfAbsent(0, parStyle);
		}
		
		switch (parStyle.align) {
		case 1:
			table.setAlign(HorizontalAlign.RIGHT);
			break;
		case 2:
			table.setAlign(HorizontalAlign.CENTER);
			break;
		case 3:
			table.setAlign(HorizontalAlign.WIDTH);
			break;
		default:
			table.setAlign(HorizontalAlign.LEFT);
			break;
		}
		
		TableMargins cellMargins = new inform.agent.web.utils.TableMargins();
		cellMargins.update();
		table.setCellMargins(cellMargins);
		
		table.bottomMargin(parStyle.bottomMargin);
		
		// finish table
		table.prepareStore();
		table = null;
		isTableStarted = false;
	}
		
	private void writeMarkerItem(Document document, DocSection section, TaggedReader reader) 
			throws IOException, TaggedReaderException{
		// level indexes ListStyle.levels. start defaults to 1 and is used only when a start or
		// restart tag was seen.
		int styleNo = 0;
		int paraNo = 0;
		int level = 0;
		int start = 1;
		boolean startIsSet = false;
		boolean markerRestart = false;
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 0x0001 : //	style.id
				styleNo = reader.getInt();
				break;
			case 0x0002 : //	level
				level = reader.getInt();
				break;
			case 0x0003 : //	start
				start = reader.getInt();
				startIsSet = true;
				break;
			case 0x0004 : //	restart
				markerRestart = true;
				break;
		    case 0x0005 : //	paragraph
		    	paraNo = reader.getInt();
		    	break;
			}
		}
		String text = "";
		Container container = cell; 
		// Outside a table, a marker always begins a new paragraph. Inside one it is added to the
		// current cell.
		if (!isTableStarted) {
			closePrevParagraphAndStartNew(document, section, paraNo);
			container = paragraph;
		} else {
			// cell exists only for table (when isTableStarted)
			applyCellStyle(paraNo);
		}
		markerText = container.addText();
		// The matching style must have the level. Level types other than 0 and 3 leave the text
		// empty.
		for(ListStyle ls : listStyles.values())
			if(ls.id == styleNo && ls.levels.size() > level){
				ListStyleLevel styleLevel = ls.levels.get(level);
				switch (styleLevel.type) {
				case 0: { //		bullet
					text = styleLevel.formatString; //format
					break;
				} 
				case 3: { //		numeric
					// For example, a marker with start 1 shows "1.", the next two without start or
					// restart show "2." and "3.", and a restart without start resets to "1.". The
					// counter lives in the style level, so it carries across paragraphs.
					if (startIsSet || markerRestart)
						styleLevel.start = start;
					else
						styleLevel.start++;
					text = styleLevel.start + ".";
					break;
				} 
				}
			}	
		markerText.setText(text);
		// The marker stays open, so the next non-empty text item sets its font and colour.
		isMarkerStarted = true;
	}
		
	private void writeTabItem(Document document, DocSection section, TaggedReader reader) 
			throws IOException, TaggedReaderException{
		// Without a paragraph style tag, -1 finds no style and the default style is used.
		int paraNo = -1;
		boolean isLast = false;
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 3: //paragraph.style.index
				paraNo = reader.getInt();
				break;
			case 4: //is_last 
				isLast = true;
				break;
			}
		}
		if (isLast && !isTableStarted) {
			closePrevParagraphAndStartNew(document, section, paraNo);
		}
		DocText documentText;
		if (isTableStarted) {
			// cell exists only when isTableStarted
			applyCellStyle(paraNo);
			documentText = cell.addText();
		} else {
			documentText = paragraph.addText();
		}
		documentText.setText("\t");
	}
	
	private DocSection writePageBreakItem(Document document, DocSection section){
		// PageBreak - return the new section
		short scale = section.getScale();
		boolean useScale = section.isUseXlsScale();
		boolean gridNotShow = section.getGridNotShow();
		PageSettings p = document.getRootPageSettings();
		section = document.appendSection();
		section.setPageSettings(p);
		section.setScale(scale);
		section.setUseXlsScale(useScale);
		section.setGridNotShow(gridNotShow);
		return section;
	}
	
	private void writeTextItem(Document document, DocSection section, TaggedReader reader)
			throws IOException, TaggedReaderException{
		String text = "";
		int styleNo = 0;
		int paraNo = 0;
		boolean isLast = false;
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 0x1: // text
				text = reader.getString();
				break;
			case 0x2: // text_style.index 
				styleNo = reader.getInt();
				break;
			case 0x3: // paragraph.style.index 
				paraNo = reader.getInt();
				break;
			case 0x4: // is_last 
				isLast = true;
				break;
			}
		}
		// An empty text item directly after a marker is dropped; any other empty text becomes a
		// line break.
		if(text.isEmpty()){
			if(isMarkerStarted)
				return;
			text = "\n";
		}
		// An unknown style id creates a default style and stores it under id 0 with put, replacing
		// any style 0 already stored.
		TextStyle textStyle = textStyles.get(styleNo);
		if (textStyle == null) {
			textStyle = new TextStyle(0);
			textStyles.put(0, textStyle);
		}
        // The style's background value is passed as the text colour. In black-and-white mode that
        // colour is replaced and the shared font's colour is set to 0.
        int txtColor = textStyle.background;
        Font txtFont = textStyle.getFont();
        
        if (document.getUseBlackAndWhite()) {
            txtColor = 536870911;
            if(txtFont != null)
                txtFont.setColor(0);
        }
		// The marker takes the font and colour of the text item that follows it.
		if(isMarkerStarted && markerText != null){
			markerText.setFont(txtFont);
			markerText.setColor(txtColor);
		}
		// An item flagged is_last opens a new paragraph outside tables and becomes that
		// paragraph's first content.
		if(isLast && !isTableStarted) { 
			closePrevParagraphAndStartNew(document, section, paraNo);
        }
		DocText documentText;
		if (isTableStarted) {
			// cell exists only when isTableStarted
			applyCellStyle(paraNo);
			documentText = cell.addText();
		} else {
			documentText = paragraph.addText();
		}
        documentText.setFont(txtFont);
        documentText.setColor(txtColor);
		documentText.setText(text);
	}
	
	/**
	 * Only the caption is written, as plain styled text; tag numbers differ from those of text
	 * items.
	 */
	private void writeHypertextItem(Document document, DocSection section, TaggedReader reader)
			throws IOException, TaggedReaderException, InformException{
		String caption = "";
		int styleNo = 0;
		int paraNo = 0;
		boolean isLast = false;
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 0x0004: //		caption
				caption = reader.getString();
				break;
			case 0x0006: //		paragraph.style.index
				paraNo = reader.getInt();
				break;
			case 0x0007: //		is.last
				isLast = true;
				break;
			case 0x0008: //		text_style.index
				styleNo = reader.getInt();
				break;
			}
		}
		if(isLast && !isTableStarted) { 
			closePrevParagraphAndStartNew(document, section, paraNo);
		}
		// As with text items, a missing style is created under id 0, replacing any style stored
		// there.
		TextStyle textStyle = textStyles.get(styleNo);
		if (textStyle == null) {
			textStyle = new TextStyle(0);
			textStyles.put(0, textStyle);
		}
		DocText documentText;
		if (isTableStarted) {
			applyCellStyle(paraNo);
			documentText = cell.addText();
        } else{
        	documentText = paragraph.addText();
        }
        int txtColor = textStyle.background;
        Font txtFont = textStyle.getFont();
		if (document.getUseBlackAndWhite()) {
            txtColor = 536870911;
            txtFont.setColor(0);
        }
		documentText.setFont(txtFont);
        documentText.setColor(txtColor);
		documentText.setText(caption);
	}
	
	private void writePictureItem(Document document, DocSection section, TaggedReader reader)
			throws IOException, TaggedReaderException, InformException {
		double pictNodeId = 0;
		int imageHeight = 0;
		int imageWidth = 0;
		int paraNo = 0;
		boolean isLast = false;
		byte[] imageContent = null;
		// Height and width are capped at 2048. Inline data is kept only when no node id is given;
		// otherwise the node content replaces it.
		while(reader.getNextTag() != 0){
			switch (reader.getCurrentTag()) {
			case 151: //	node.id
				pictNodeId = reader.getDouble();
				break;
			case 0x0002: // height
				imageHeight = reader.getInt();
				if (imageHeight > 2048)
					imageHeight = 2048;
				break;
			case 0x0003: // width
				imageWidth = reader.getInt();
				if (imageWidth > 2048)
					imageWidth = 2048;
				break;
			case 0x0005: //	data
				imageContent = reader.getRaw();
				break;
			case 0x0006: //	paragraph.style.index
				paraNo = reader.getInt();
				break;
			case 0x0007: //	is.last
				isLast = true;
				break;
			}
		}
		if(isLast && !isTableStarted) {
			closePrevParagraphAndStartNew(document, section, paraNo);
		}
		DocImage docImage;
		if (isTableStarted) {
			applyCellStyle(paraNo);
			docImage = cell.addImage();
		} else {
			docImage = paragraph.addImage();
		}
		// pixels at 96 dpi to millimetres
		docImage.setWidth(imageWidth * 25.4 / 96);
		docImage.setHeight(imageHeight * 25.4 / 96);
		if (pictNodeId != 0)
			imageContent = MtdEngine.getNodeContent(pictNodeId);
        docImage.setImageContent(imageContent);
	}	
}
