/*
 * Integer type codes for tree nodes such as folders, users, tables, scripts, replicas, web forms
 * and queries. The values are fixed and have gaps, so a new code must not reuse an existing
 * number.
 */
package inform.agent;

public interface NodeType {

	public static final int FOLDER = 0;
	public static final int TRASH = 1;
	public static final int SYMLINK = 2;
	public static final int USER = 3;
	public static final int USER_GROUP = 4;
	public static final int SERVER = 6;
	public static final int CONST = 7;
	public static final int AUDIT = 8;

	public static final int DATABASE = 10;
	public static final int TABLE = 12;

	public static final int SCRIPT = 14;
	public static final int CONFIG = 16;
	public static final int PICTURE = 18;
	public static final int FIND = 19;

	public static final int REPLICA = 22;
	public static final int IMPORT = 23;

	public static final int FILES = 25;
	public static final int SCHEME_LIBRARY = 27;
	public static final int SCHEME_DATABIND = 29;

	public static final int DOCUMENT = 42;
	public static final int SQL_SCRIPT = 43;
	public static final int WEB_FORM = 45;

	public static final int SERVER_TASK = 47;
	public static final int SERVERSIDE_TABLE = 48;
	public static final int QUERY = 49;
	public static final int JOB = 51;
	public static final int SCHEME_KEEP_SETTINGS = 52;
	public static final int CHANNEL_OF_REPLICA = 53;
	public static final int WEB_REPORT = 54;
	public static final int WEB_QUERY = 56;
	public static final int ROLE = 57;
	public static final int COLLECTION_ICONS = 58;
	public static final int SOAP_QUERY = 60;

}
