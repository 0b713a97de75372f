package inform.agent.db;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Запись таблицы, прочитанная из базы данных или созданная для добавления.
 * <p>
 * Values are kept by field index ({@link FieldDescriptor#getIndex()}); the last place is for the
 * implicit record id of internal tables. A null value is a null in the database. Changed places
 * are remembered until the row is saved.
 */
public class Row {

	/**
	 * One counter serves all rows of the process, so virtual ids are unique across tables.
	 */
	private static final AtomicLong virtualRecordIds = new AtomicLong();

	private final TableDescriptor table;
	private final double id;
	private boolean isNew;
	private final Object[] values;
	private final BitSet modified = new BitSet();

	/**
	 * A row of the table with the record id; a new row is inserted when saved.
	 */
	public Row(TableDescriptor table, double id, boolean isNew) {
		this.table = table;
		this.id = id;
		this.isNew = isNew;
		// The extra last place, at index fields.size(), holds the implicit record id of an
		// internal table.
		this.values = new Object[table.getFields().size() + 1];
	}

	/**
	 * A record id for a row whose table has none; these ids are negative and never repeat.
	 */
	public static double generateVirtualRecordId() {
		// The first call gives -1.0, the next -2.0, and so on. A virtual id is never 0 or
		// positive.
		return -(double) virtualRecordIds.incrementAndGet();
	}

	public TableDescriptor getTableDescriptor() {
		return table;
	}

	public double getId() {
		return id;
	}

	/** The row is not in the database yet. */
	public boolean isNew() {
		return isNew;
	}

	public boolean getNullFlag(int index) {
		return values[index] == null;
	}

	/** The value as a number: 0 for null, 1 and 0 for booleans. */
	public double getNumeric(int index) {
		Object value = values[index];
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return 0;
	}

	/**
	 * Sets a number, null for a null value; true when the stored value changed.
	 */
	public boolean setNumeric(int index, Double value) {
		Object old = values[index];
		// Numbers are compared as doubles, so Integer 1 and Double 1.0 count as no change. NaN
		// never equals itself, so setting NaN always marks a change.
		if (value == null ? old == null : old instanceof Number && ((Number) old).doubleValue() == value) {
			return false;
		}
		values[index] = value;
		modified.set(index);
		return true;
	}

	/**
	 * Sets a value of any type (a number, text, bytes...), null for a null value; true when the
	 * stored value changed.
	 */
	public boolean setValue(int index, Object value) {
		Object old = values[index];
		// The comparison uses equals, so a new byte[] with the same contents counts as a change,
		// because arrays compare by identity.
		if (value == null ? old == null : value.equals(old)) {
			return false;
		}
		values[index] = value;
		modified.set(index);
		return true;
	}

	//-------------------------------------------------------------------------
	// loading and saving

	/** The value as stored: a number, text, bytes..., null for a null value. */
	public Object getValue(int index) {
		return values[index];
	}

	/** Sets a value read from the database; the row does not count it as a change. */
	public void load(int index, Object value) {
		// The modified bits are not touched, so a loaded value is never written back on its own.
		values[index] = value;
	}

	boolean isModified() {
		// A new row needs saving even when no value was set.
		return isNew || !modified.isEmpty();
	}

	boolean isModified(int index) {
		return modified.get(index);
	}

	/** After a save the row is an unchanged row of the database. */
	void saved() {
		// Both the new flag and the changes are reset, so a further save without new changes has
		// nothing to do.
		isNew = false;
		modified.clear();
	}
}
