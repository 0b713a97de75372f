package inform.agent.schemes;

/**
 * How an object kept in the shapes table is written at the next save: as a new row or as an
 * update of its row.
 */
enum SaveSchemeObjectCommand
{
	/**
	 * ADD inserts a row for an object that has none yet, and MODIFY updates the existing row.
	 */
	ADD,
	MODIFY
}
