package inform.agent.db;

import inform.agent.scripts.DatasetField;

/**
 * Доступ к текущей записи набора данных и к его полям.
 */
public interface RowsetAccessor {

	/** The table the rows belong to. */
	TableDescriptor getTableDescriptor();

	/** The set is positioned on a row. */
	boolean isCurrentRowAvailable();

	/** The row the set is positioned on, null when there is none. */
	Row getCurrentRow();

	/** The field of the set with the field id, null when there is none. */
	DatasetField findfieldById(int fieldId);
}
