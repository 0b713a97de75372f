package inform.agent.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Поле сортировки выборки: направление и путь к полю. Первый шаг пути - поле сортируемой
 * таблицы, каждый следующий - поле таблицы, на которую ссылается предыдущее поле.
 */
public class SortField {

	/** One step of the path: a field of a table (table id 0 - the sorted table itself). */
	public static class Step {
		/**
		 * 0 for the first step (the sorted table itself). For a further step it is 0 when the
		 * table of the previous field could not be resolved.
		 */
		public final double tableId;
		public final int fieldId;

		Step(double tableId, int fieldId) {
			this.tableId = tableId;
			this.fieldId = fieldId;
		}
	}

	private boolean ascending;
	private final ArrayList<Step> path = new ArrayList<>();

	public SortField() {
		// A new sort field is ascending unless told otherwise.
		this(true);
	}

	public SortField(boolean ascending) {
		this.ascending = ascending;
	}

	/** Adds a field of the sorted table. */
	public void addField(int fieldId) {
		path.add(new Step(0, fieldId));
	}

	/** Adds a field of the table referred to by the previous step. */
	public void addField(double tableId, int fieldId) {
		path.add(new Step(tableId, fieldId));
	}

	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Package-private, so the direction can be set after construction only from this package, as
	 * SortingField does.
	 */
	void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public List<Step> getPath() {
		// The view is read-only but live, so steps added later appear in it.
		return Collections.unmodifiableList(path);
	}
}
