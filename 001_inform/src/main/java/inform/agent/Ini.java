/*
 * Holds the agent's configuration as mutable static fields read across the program, such as
 * PatchPath and StrictUpdateClient in the update code. Most fields start at Java defaults, so
 * something else must fill them before use, while a few carry built-in defaults. blobfsId derives
 * a file-system-safe identifier from the metabase database and schema.
 */
package inform.agent;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseType;

import java.util.regex.Pattern;

public class Ini {

	public static int ClientConnectionPort;
	public static int AgentManagerPort;

	public static boolean Alone;
	public static String AloneName;

	public static String IniFileName;
	public static boolean ConsoleDialog;

	public static String ExeFileName;
	public static String RootPath;
	public static String LogFolderPath;
	public static String HomePath;
	public static String LicensePath;

	public static String MetabaseDBTypeName;
	public static int MetabaseDBKind;
	public static String MetabaseDB;
	public static String MetabaseLogin;
	public static String MetabasePassword;

	public static boolean DebugMode;
	public static boolean SafeMode;
	public static String SafeModeUserName;

	public static boolean TraceSql;
	public static boolean AuditAll;

	public static String MetabaseScheme;
	public static String MetabaseLogScheme;
	public static String MasterUser;
	public static String JvmDebug;
	public static String OracleHome;
	public static String JvmClassPath;
	public static String MetabaseDBTNS;

	public static boolean VerboseReplication;
	public static boolean NoUpdateClientInfo;

	public static String JVM;
	public static String MinClientVersion;
	public static String MaxClientVersion;

	public static int JavaHeapMax;

	public static boolean AutoConfirmAutoupdateClient;
	public static boolean DisableJavaSchedJobs;
	public static String JavaSchedJobFolders;
	public static String KeyStore;

	public static boolean StrictUpdateClient;

	public static String AgentID;
	public static String ServerID;
	public static int ProcessID;

	public static int ServerIdGeneratorNo;
	public static String ServerIdGeneratorDB;
	public static String ServerIdGeneratorDBType;
	public static String ServerIdGeneratorSchem;
	public static String ServerIdGeneratorPassword;
	public static int ServerIdGeneratorDBKind;
	public static String ServerIdGeneratorFunction;

	/**
	 * Root folder holding one subfolder per product with update archives and .bad markers.
	 */
	public static String PatchPath;
	public static String PatchConfPath;
	public static String UpdateMirrors;

	public static boolean verbose;

	public static boolean Oratrace;
	public static int OratraceLevel;
	public static String OratraceFileId;
	/**
	 * Default thread limit when no setting overrides it.
	 */
	public static int MaxThreads = 24;

	public static boolean ReadonlyMode;

	public static String AgentName;
	public static int NewVersionNotifyPeriod;
	public static int WarnLongTimeSql;
	public static int MaxConnectionCount;
	public static int tzoffset;
	public static boolean SchemeShapesOrderedFormat;
	public static boolean SyncLog;

	public static boolean TraceHttp;
	public static String SysLogFileName;
	public static String DebugMail;

	/**
	 * Default cap of 32 database connections.
	 */
	public static int DbConnectionsLimit = 32;
	public static boolean TraceScheme;
	public static boolean SchemeTailEmpty;

	/**
	 * Both values are in milliseconds: a 10-minute connection lifetime (600000) and a one-minute
	 * check interval (60000).
	 */
	public static int ConnectionLifetime = 10 * 60 * 1000;
	public static int ConnectionCheckInterval = 60 * 1000;
	public static boolean CleanupBlobFS;
	public static boolean OCI;
	public static boolean DbKillSession;
	public static boolean DbExplainLongSql;
	public static boolean GetClientLogOnLogin;
	public static boolean StatSlices;
	public static int DbStatementCacheSize;
	public static boolean DisableLog;
	public static boolean EmbeddedMode;
	public static boolean SkipRestructureIfUnchanged;
	public static boolean Unix;
	public static String ComputerDomainName;
	public static boolean JMemLimitDisable;
	public static String Locale;
	public static String BackupFileName;
	public static boolean BackupMode = false;
	public static boolean SkipCheckReferringIntegrityReplication;
	public static String MetabaseDBConf;
	public static String DBConfFileName;
	public static int srqlCount;
	public static String DumpPath;
	public static boolean AutoRollback = false;
	public static int WorkerID = 0;
	public static boolean WebDebugInfo = false;
	public static boolean DebugVersion;

	public static boolean Web = false;
	public static boolean Wasm = false;
	public static boolean WasmNoAD = false;
	public static String WasmLogin;
	public static boolean WasmDebug = false;
	public static String WasmArgs;

	public static int ReplSample = 0;

	public static boolean TraceBlobFS = false;

	public static boolean EnableCascadingDeleteCheck = true;

	public static String AnonHttpNodes;

	public static String ADProxy;

	public static String AD_DC;
	public static String GssService;
	public static String GssKeyTab;

	public static boolean ReplSaveStream = false;
	public static boolean H2SyncCommit;

	public static int extHttpPort;
	public static int extHttpsPort;
	public static String FQDN;

	public static String blobfsId() {
		String scheme = MetabaseScheme;
		// When no schema is set and the database type keys schemas by user, the login stands in as
		// the schema.
		if (Strings.isVoid(scheme) && DatabaseType.get(MetabaseDBKind).useUserScheme()) {
			scheme = MetabaseLogin;
		}

		String bad = Pattern.quote("/\\:*");
		// Leading slashes, backslashes, colons and asterisks are stripped, and each remaining run
		// of them becomes one underscore; for example, MetabaseDB "/data/db" with schema "main"
		// gives "/data/db_main", then "data/db_main", then "data_db_main".
		return (MetabaseDB + '_' + scheme).replaceAll("^[" + bad + "]+", "").replaceAll("[" + bad + "]+", "_");
	}
}
