/*
 * Two sort directions; SortingField.transferTo maps them onto SortField ascending order.
 */
package inform.agent.db;

/**
 * Направление сортировки.
 */
public enum SortDirection {
	ASCENDING,
	/**
	 * Only this value sorts descending; any other, even null, sorts ascending.
	 */
	DESCENDING
}
