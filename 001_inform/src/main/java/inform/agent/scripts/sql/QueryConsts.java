package inform.agent.scripts.sql;

/**
 * Tag numbers are unique only within one section: root, node, child node and result tags reuse the
 * same numbers, for example 1, 2 and 28 to 33.
 */
public class QueryConsts
{
	/**
	 * запрос - список полей выборки 
	 * @tag=1
	 */
	public static final int TAG_QUERY_ROOT_TABLE = 1;
	/**
	 * запрос - список узлов запроса
	 * @tag=2
	 */
	public static final int TAG_QUERY_ROOT_NODE = 2;

	/**
	 * запрос источник данных
	 */
	public static final int TAG_QUERY_KIND = 15;
	/**
	 * Запрос - исходный скрипт.
	 * @tag=20	 
	 */
	public static final int TAG_QUERY_JAVASCRIPT = 20;
	/**
	 * Запрос - текст запроса (подсказка пользователю от компилятора). 
	 * @tag 21
	 */
	public static final int TAG_QUERY_JAVASCRIPT_TEXT = 21;
	/**
	 * Запрос - SQL-скрипт запроса (кэш запроса).
	 * @tag = 22
	 */
	public static final int TAG_QUERY_SQL = 22;
	/**
	 * Запрос - исходный текст SQL-скрипта (подсказка). 
	 * @tag = 23
	 */
	public static final int TAG_QUERY_SQL_TEXT = 23;
	/**
	 * Запрос - содержит скрипт выполняется при загрузки выборки 
	 * @tag = 24
	 */
	public static final int TAG_QUERY_ON_INITIALIZE = 24;
	
	/**
	 * Запрос - вид результата (секция <запрос>.<результат запроса> 
	 * @tag = 25
	 */
	public static final int TAG_QUERY_RESULT_KIND = 25;
	
	/**
	 * Запрос - текст хранимой процедуры запроса.
	 * @tag = 26
	 */
	public static final int TAG_QUERY_PROCEDURE = 26;
	
	/**
	 * @tag 28
	 */
	public static final int TAG_QUERY_FETCH_LIMIT = 28;
	
	/**
	 * @tag 29
	 */
	public static final int TAG_QUERY_FETCH_LIMIT_SORT = 29;
	
	/**
	 * @tag 30
	 */
	public static final int TAG_QUERY_SQL_OPTIMIZER = 30;
	
	/**
	 * @tag 31
	 */
	public static final int TAG_QUERY_DATABASE = 31;
	
	/**
	 * @tag 32
	 */
	public static final int TAG_QUERY_EXTRA_FIELD = 32;
	
	/**
	 * @tag = 33
	 */
	public static final int TAG_QUERY_ON_GETDATA = 33;
	
	/**
	 * Запрос - содержит скрипт выполняется для подготовки параметров запроса
	 * @tag = 34
	 */
	public static final int TAG_QUERY_PARAM_SCRIPT = 34;

	/**
	 * @tag = 35
	 */
	public static final int TAG_QUERY_HIERARCHICAL = 35;
	/**
	 * Специальное указание для оптимизатора запроса Oracle.
	 * 
	 * @tag = 36
	 */
	public static final int TAG_QUERY_ORACLE_HINT = 36;

	/**
	 * @tag 1
	 * @required
	 */
	public static final int TAG_QUERY_NODE_ENTRY_ID = 1;
	/**
	 * @tag 2
	 */
	public static final int TAG_QUERY_NODE_CHILD_NODES = 2;
	/**
	 * @tag 3
	 */
	public static final int TAG_QUERY_NODE_DS_NODE_ID = 3;
	
	/**
	 * @tag 6 
	 */
	public static final int TAG_QUERY_NODE_DESCRIPTION = 6;
	/**
	* @tag 7
	*/
	public static final int TAG_QUERY_NODE_NAME = 7;
	/**
	 * @tag 8 
	 */
	public static final int TAG_QUERY_NODE_DIRECTORY_TABLE_ID = 8;
	/**
	 * @tag 9 
	 */
	public static final int TAG_QUERY_NODE_DIRECTORY_FIELD_ID = 9;
	/**
	 * @tag 10 
	 */
	public static final int TAG_QUERY_NODE_DATA_LINK = 10;
	
	/**
	 * @tag 11
	 */
	public static final int TAG_QUERY_NODE_JOIN_TYPE = 11;
	
	/**
	 * @tag 12
	 */
	public static final int TAG_QUERY_NODE_FIELD_BINDS = 12;

	/**
	 * @tag 13
	 */
	public static final int TAG_QUERY_NODE_BINDED_PARAMS = 13;    
	
	/**
	 * @tag = 14
	 */
	public static final int TAG_QUERY_NODE_DIRECTORY_LINK = 14;
	/**
	 * @tag = 15 
	 */
	public static final int TAG_QUERY_NODE_PERIODIC_BIND = 15;
	
/**
* @tag = 17
*/
public static final int TAG_QUERY_NODE_RETURN_FIELDS = 17;
/**
* @tag = 18
*/
public static final int TAG_QUERY_NODE_UNEXCLUDABLE = 18;
	/**
	 * @tag = 27
	 */
	public static final int TAG_QUERY_NODE_CONDITION = 27;
	/**
	 * @tag = 28
	 */
	public static final int TAG_QUERY_NODE_HAVING = 28;
   /**
	 * @tag = 30
	 */
	public static final int TAG_QUERY_NODE_RESULT_FIELDS = 30;
	/**
	* @tag = 31
	*/
   public static final int TAG_QUERY_ROOT_NODE_DISTINCT = 31;

	/**
	 * @tag = 32
	 */
	public static final int TAG_QUERY_NODE_HIERARCHY = 32;
	/**
	 * @tag = 33
	 */
	public static final int TAG_QUERY_NODE_HIERARCHY_ROOT = 33;
	/**
	 * @tag = 1
	 */
	public static final int TAG_QUERY_CHILD_NODE = 1;

	/**
	 * @tag = 1
	 */
	public static final int TAG_QUERY_RESULT_SQL_TEXT = 1;
	/**
	 * @tag = 2
	 */
	public static final int TAG_QUERY_RESULT_ADDITIONAL_TEXT = 2;
	/**
	 * @tag = 1
	 */
	public static final int TAG_QUERY_RESULT_FIELD_ID = 1;
}
