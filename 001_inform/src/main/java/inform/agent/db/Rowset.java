package inform.agent.db;

import java.util.ArrayList;

/**
 * Набор записей с курсором: после reset() курсор стоит перед первой записью, next() переводит
 * его на следующую.
 */
public class Rowset {

	private final ArrayList<Row> rows = new ArrayList<>();
	/**
	 * -1 is the place before the first row.
	 */
	private int position = -1;

	public void add(Row row) {
		rows.add(row);
	}

	/** Puts the cursor before the first row. */
	public void reset() {
		position = -1;
	}

	/** Moves to the next row; false, and no current row, after the last one. */
	public boolean next() {
		// The position stops at size(), so calling next() again after the end stays false and does
		// not overflow.
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	/** The row under the cursor, null before the first and after the last row. */
	public Row getCurrentRow() {
		return position >= 0 && position < rows.size() ? rows.get(position) : null;
	}
}
