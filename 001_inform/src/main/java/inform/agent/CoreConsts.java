/*
 * Fixed identifiers shared across the agent: sentinel -1 values for parameter sources, the primary
 * key field and session autodetect, the numeric ids of built-in tree nodes, node subtype codes, a
 * read-only error message and neighbour-selection codes.
 */
package inform.agent;

public class CoreConsts {

	public static final int PARAMETERS_DATASOURCE_ID = -1;
	public static final int PRIMARY_KEY_FIELD_ID = -1;
	public static final String PRIMARY_KEY_FIELD_NAME = "ID";
	public static final int AUTODETECT_SESSION_ID = -1;

	/**
	 * Node ids are doubles, and the built-in ones are fixed small values with gaps, such as 5, 7
	 * and 8 unused.
	 */
	public static final double ROOT_NODE_ID = 0;
	public static final double TRASH_NODE_ID = 1;
	public static final double SERVER_NODE_ID = 2;
	public static final double CONSTANTS_NODE_ID = 3;
	public static final double AUDIT_NODE_ID = 4;
	public static final double ADMIN_NODE_ID = 6;
	public static final double LOSTFOUND_NODE_ID = 9;
	public static final double METABASE_NODE_ID = 10;
	public static final double SAFEMODE_USER_NODE_ID = 11;
	public static final double THEME_SETTINGS_NODE = 12;

	public static final int NODE_SUBTYPE_STD = 0;
	public static final int NODE_SUBTYPE_OTHER = 1;
	public static final int NODE_SUBTYPE_VIRTUAL = 2;
	public static final int NODE_SUBTYPE_EXTERNAL = 3;
	public static final int NODE_SUBTYPE_PERIODIC = 4;

	public static final String AGENT_READONLY_ERROR = "Агент запущен в режиме только для чтения!";

	/**
	 * Zero acts as the content stamp that matches any content.
	 */
	public static final long anyContentStamp = 0;

	public static final int NSK_DEFAULT = 0;
	public static final int NSK_FIRST = 1;
	public static final int NSK_LAST = 2;

}
