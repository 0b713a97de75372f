package inform.agent.db;

import inform.agent.db.utils.DirectoryRowsetCacheKey;

/**
 * Записи справочника, общие для всех справочных полей задачи с одинаковым ключом кэша.
 */
public class DirectoryRowset extends Rowset {

	/**
	 * The key is fixed at creation, so the rowset stays under the key it was made for.
	 */
	private final DirectoryRowsetCacheKey key;

	public DirectoryRowset(DirectoryRowsetCacheKey key) {
		this.key = key;
	}

	public DirectoryRowsetCacheKey getKey() {
		return key;
	}
}
