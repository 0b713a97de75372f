/*
 * Keeps the ordered, script-visible list of one table's columns. Scripts can read a column by
 * name, falling back to ordinary properties, or by index, where an out-of-range index gives
 * NOT_FOUND. add and insert keep every column's controlIndex equal to its position. assignColumns
 * replaces the contents with clones of another list.
 */
package inform.agent.web.reports.controls;

import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.Scriptable;

public class ReportColumns extends SmartScriptableObject {

	public ReportColumns(ReportTable table) {
		this.setParentScope(table);
		this.table = table;
	}

	@Override
	public String getClassName() {
		return "ReportColumns";
	}

	public ReportColumn getByName(String name) {
		if (columns != null) {
			for (ReportColumn it : columns) {
				// A linear search that returns the first match; a null name throws
				// NullPointerException at equals.
				if (name.equals(it.getName())) {
					return it;
				}
			}
		}
		return null;
	}

	public ReportColumn get(int index) {
		// Unlike the script lookup below, an out-of-range index throws IndexOutOfBoundsException
		// here.
		return columns.get(index);
	}

	void assignColumns(Task task, ReportColumns columns) {
		// The old entries are dropped first, and add then numbers the clones 0, 1, 2… in source
		// order.
		this.columns.clear();
		for (ReportColumn it : columns.columns) {
			ReportColumn c = it.createClone(task, table);
			add(c);
		}
	}

	boolean validIndex(int index) {
		return (0 <= index && index < columns.size());
	}

	@Override
	public Object get(String name, Scriptable start) {
		Object obj = getByName(name);
		if (obj != null) {
			return obj;
		}
		return super.get(name, start);
	}

	@Override
	public Object get(int index, Scriptable start) {
		if (validIndex(index)) {
			return get(index);
		}
		return Scriptable.NOT_FOUND;
	}

	@PropertyTag
	public int getLength() {
		return columns.size();
	}

	@Override
	@FunctionTag
	public int size() {
		return columns.size();
	}

	public Collection<ReportColumn> values() {
		return columns;
	}

	public void add(ReportColumn column) {
		for(ReportColumn c: columns) {
			// The check is by identity, so adding the same column twice changes nothing, while an
			// equal but distinct column is still added.
			if (c == column) {
				return;
			}
		}
		// The index is the size before adding; the third column added gets 2.
		column.controlIndex = columns.size();
		columns.add(column);
	}

	public void insert(int columnIndex, ReportColumn column) {
		for(ReportColumn c: columns) {
			if (c == column) {
				return;
			}
		}
		columns.add(columnIndex, column);
		// Every column is renumbered after the insert; for example, inserting X at 1 into [A, B]
		// gives A=0, X=1, B=2.
		columnIndex = 0;
		for(ReportColumn c: columns) {
			c.controlIndex = columnIndex++;
		}
	}

	private final ArrayList<ReportColumn> columns = new ArrayList<ReportColumn>();
	final ReportTable table;
}
