package inform.agent.scripts;

import inform.agent.db.Rowset;

/**
 * A component whose records and fields report controls, keys and parameter bindings read: a
 * datasource, or the parameters of a task (one record).
 */
public interface Dataset
{
	/** The records are selected. */
	boolean isSelected();

	/** Selects the records (again) and gives the rowset, positioned before the first record. */
	Rowset executeSelect() throws Exception;

	/** There is a current record. */
	boolean isCurrentRowAvailable();

	/** Moves to the next record; false after the last one. */
	boolean next() throws Exception;

	/**
	 * The field at the end of a path of field ids: the first is a field of the dataset, each next
	 * one a field of the directory the previous field refers to; null when there is none.
	 */
	DatasetField findFieldPath(int[] fieldIdPath);

	/** The id of the current record, null without one. */
	Object getRecordID();
}
