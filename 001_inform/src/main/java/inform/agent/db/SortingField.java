package inform.agent.db;

import inform.adt.InformException;

/**
 * Сортировка по полю таблицы, заданная путём из идентификаторов полей: первый - поле таблицы,
 * следующие - поля справочников, на которые ссылается предыдущее поле пути.
 */
public class SortingField {

	private final TableDescriptor table;
	private final int nullSortKind;
	private final FieldDescriptor field;
	private final SortDirection direction;
	private final int[] fieldPath;

	public SortingField(TableDescriptor table, int nullSortKind, FieldDescriptor field, SortDirection direction, int[] fieldPath) {
		this.table = table;
		this.nullSortKind = nullSortKind;
		this.field = field;
		this.direction = direction;
		// The path is copied, so later changes to the caller's array do not affect this sorting.
		this.fieldPath = fieldPath.clone();
	}

	/** How nulls are placed: 0 - as the database does, 1 - first, 2 - last. */
	public int getNullSortKind() {
		return nullSortKind;
	}

	/**
	 * Fills the sort field with the direction and the path, naming for each further step the
	 * table the previous field refers to.
	 */
	public void transferTo(SortField target) throws InformException {
		// Only DESCENDING gives descending order; a null direction sorts ascending.
		target.setAscending(direction != SortDirection.DESCENDING);
		if (fieldPath.length == 0) {
			return;
		}
		target.addField(fieldPath[0]);
		// A field given to the constructor is preferred to a lookup of the first id in the table.
		FieldDescriptor previous = field != null ? field : table.getFieldDescriptor(fieldPath[0]);
		for (int i = 1; i < fieldPath.length; i++) {
			// Once a field cannot be resolved, every further step gets table id 0 but is still
			// added. For example, path [5, 7] where field 5 refers to table 100 gives steps (0, 5)
			// and (100, 7).
			double tableId = previous == null ? 0 : previous.getReferenceId();
			target.addField(tableId, fieldPath[i]);
			TableDescriptor next = TableDescriptor.getIfExists(tableId);
			previous = next == null ? null : next.getFieldDescriptor(fieldPath[i]);
		}
	}
}
