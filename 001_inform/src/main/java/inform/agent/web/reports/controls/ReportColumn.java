/*
 * Holds one column of a report table. The column is loaded from tagged data and kept in a
 * ReportColumns list, where controlIndex is its position. readTag fills the cell margins, an
 * optional veer key and three flags, and afterLoad then resolves the veer key against the task.
 * Clones are independent copies that also take the source table's cells at this column's index.
 * The column also counts as hidden when its mainColumn is hidden, and it prints nothing itself.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VeerKey;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportColumn extends WebControl {

	private static final int TAG_WEB_TABLE_COLUMN_DEF_MARGINS = 0x29;
	private static final int TAG_WEB_TABLE_COLUMN_VEER = 0x2a;
	private static final int TAG_WEB_VEER_VEER_KEY = 0x01;
	private static final int TAG_WEB_VEER_DATA_KEY = 0x02;
	private static final int TAG_WEB_TABLE_COLUMN_EXTRA_VEER = 0x2b;
	private static final int TAG_WEB_TABLE_COLUMN_GROUPED = 0x2c;
	private static final int TAG_WEB_TABLE_COLUMN_SUPPRESSBLANK = 0x2d;

	public ReportColumn(Task task, ReportTable table, ComponentHeader header) {
		super(task, table, header);
		this.table = table;
		// Each column owns its margins object, created with this column as owner; clones copy the
		// values through assign rather than sharing the object.
		this.cellMargins = new TableMargins(this);
	}

	public ReportColumn(Task task, ReportTable table, int id, String name) {
		super(task, table, id, name);
		this.table = table;
		this.cellMargins = new TableMargins(this);
	}

	public void updateCellMargins(TableMargins margins) {
		// то есть присоединяет к этим свои боковые отступы
		margins.updateLeft(cellMargins.getLeft());
		// Only the left and right sides are passed on, through updateLeft and updateRight; the
		// margins object passed in keeps its own top and bottom.
		margins.updateRight(cellMargins.getRight());
	}

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_TABLE_COLUMN_DEF_MARGINS:
			// The margins come from a nested sub-stream of this tag, not from the outer reader.
			cellMargins.load(in.getSubStreamReader());
			break;
		case TAG_WEB_TABLE_COLUMN_VEER:
			TaggedReader veerIn = in.getSubStreamReader();
			// Each occurrence of this tag builds a new VeerKey, so a later tag replaces an earlier
			// one.
			veer = new VeerKey();
			veer.load(veerIn);
			break;
		case TAG_WEB_TABLE_COLUMN_EXTRA_VEER:
			// The flag tags carry no value that is read here; the tag being present is enough to
			// set the flag.
			this.extraVeer = true;
			break;
		case TAG_WEB_TABLE_COLUMN_GROUPED:
			this.grouped = true;
			break;
		case TAG_WEB_TABLE_COLUMN_SUPPRESSBLANK:
			this.suppressBlank = true;
			break;
		default:
			super.readTag(tag, in);
		}
	}

	@Override
	public void afterLoad() throws InformException {
		if (veer != null) {
			veer.adterLoad(getTask());
			// Once a veer key exists, extraVeer is cleared, so extraVeer stays true only for a
			// column that has no veer key after loading.
			extraVeer = false;
		}
	}

	@Override
	public void print(Writer out) throws IOException {
	}

	@Override
	public String getClassName() {
		return "ReportColumn";
	}

	@Override
	public int getIndex() {
		// Stays -1 until ReportColumns.add or insert places the column in a list.
		return controlIndex;
	}

	@Override
	@SmartScriptableObject.PropertyTag()
	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	@SmartScriptableObject.PropertyTag()
	public TableMargins getMargins() {
		return cellMargins;
	}

	public TableMargins getCellMargins() {
		return cellMargins;
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		// The assert is checked only when assertions are enabled; otherwise a scope that is not a
		// ReportTable fails at the cast with ClassCastException.
		assert (scope instanceof ReportTable);
		return createClone(task, (ReportTable) scope);
	}

	public ReportColumn createClone(Task task, ReportTable table) {
		String name = getName();
		// The name is kept only when the target table has no column of that name; for example,
		// cloning "Sum" into a table that already has "Sum" gives an unnamed clone.
		if (name != null && table.columns.getByName(name) != null) {
			name = null;
		}

		// The clone is not added to the target table here, so its controlIndex stays -1 until the
		// caller adds it.
		ReportColumn column = new ReportColumn(task, table, task.generateId(), name);
		column.assignProps(this);
		column.cellMargins.assign(cellMargins);
		// The cells come from this column's own table at its current index, not from the target
		// table.
		column.sourceCells = this.table.getColumnCells(controlIndex);
		if (veer != null) {
			column.veer = new VeerKey(veer);
		}
		if (veerData != null) {
			column.veerData = new VeerKey(veerData);
		}
		column.grouped = grouped;
		column.suppressBlank = suppressBlank;
		column.extraVeer = extraVeer;
		return column;
	}

	public boolean isVeer() {
		// A column counts as a veer column only when veerData is set; the loaded veer key alone is
		// not enough.
		return veerData != null;
	}

	public boolean veerLocate() throws Exception {
		if (veerData == null) {
			// With no veerData there is nothing to locate, so the call succeeds with true;
			// isVeerDataSelected handles this case the same way.
			return true;
		}
		return veerData.veerLocate(veerKey);
	}

	public boolean isVeerDataSelected() throws Exception {
		if (veerData == null) {
			return true;
		}
		return veerData.isDataSelected(veerKey);
	}

	@Override
	public boolean isVisible() {
		// The check follows the mainColumn chain, so hiding a main column also hides every column
		// that points to it.
		return super.isVisible() && (mainColumn == null || mainColumn.isVisible());
	}

	@SmartScriptableObject.PropertyTag()
	public boolean getGrouped() {
		return grouped;
	}

	public void setGrouped(boolean grouped) {
		this.grouped = grouped;
	}

	@SmartScriptableObject.PropertyTag()
	public boolean getSuppressBlank() {
		return suppressBlank;
	}

	public void setSuppressBlank(boolean suppressBlank) {
		this.suppressBlank = suppressBlank;
	}

	int controlIndex = -1;
	final ReportTable table;
	final TableMargins cellMargins;
	VeerKey veer = null;
	VeerKey veerData = null;
	Object veerKey = null;
	boolean extraVeer = false;
	boolean grouped = false;
	boolean suppressBlank = false;
	/**
	 * Cells of the column this one was cloned from, taken at clone time.
	 */
	ReportCell[] sourceCells = null;
	ReportColumn mainColumn = null;
}
