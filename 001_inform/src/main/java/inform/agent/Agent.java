package inform.agent;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.web.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.CryptoPro.JCP.JCP;

/**
 * The agent as a program: does the part of the native host. Reads the ini file named on the command
 * line (default agent.ini), sets the fields of Ini, loads the native library, starts the agent and
 * the HTTP server, runs the main loop and stops on SIGTERM or Ctrl-C.
 * <p>
 * The ini file holds "name=value" lines; a name is the snake_case form of an Ini field
 * (key_store sets Ini.KeyStore); metabase_db_type_name also gives Ini.MetabaseDBKind. Besides them:
 * http_port (0 or none: no HTTP server), http_secure (1: HTTPS with key_store), and the repeatable
 * mount_point and blob_point lines of the form "name=path". Lines starting with '#' or ';' are
 * comments. String fields that the file does not set are empty, as the native host left them.
 */
public class Agent
{
	private static final long MAIN_LOOP_INTERVAL = 1000;
	
	private static int httpPort;
	private static boolean httpSecure;
	private static final List<String> mountPoints = new ArrayList<String>();
	private static final List<String> blobPoints = new ArrayList<String>();
	private static boolean started;
	private static boolean stopped;
	
	public static void main(String[] args) throws Throwable
	{
		boolean ok = false;
		try
		{
			// The ini file name is the first argument; agent.ini, relative to the working
			// directory, when there is none.
			ok = start(args.length > 0 ? args[0] : "agent.ini");
		}catch(Throwable ex)
		{
			Core.logger.error(null, ex);
		}
		// A failed start still goes through stop, so the host gets JNI_beginStopAgent. The
		// shutdown hook is not registered yet, so System.exit finds no hook that calls stop a
		// second time.
		if(!ok)
		{
			stop("ошибка запуска");
			System.exit(1);
		}
		// Registered only after a successful start. SIGTERM or Ctrl-C then runs stop, and the
		// stopped flag turns any later call into a no-op.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
			{
				public void run()
				{
					stop("остановка процесса агента");
				}
			}, "shutdown"));
		mainLoop();
	}
	
	/**
	 * Reads the ini file and starts the agent in the host's order; false when Core.JNI_startAgent
	 * reports a failed start.
	 */
	public static boolean start(String iniFileName) throws Exception
	{
		// Loaded first, because every JNI_ method called below needs the native library.
		System.loadLibrary("informagent");
		// the host's JVM had the GOST provider of the scripts' crypto classes installed
		Security.addProvider(new JCP());
		// Must come before Core.init, which takes the mount_point and blob_point lists gathered
		// here.
		readIni(new File(iniFileName));
		Core.init(mountPoints.toArray(new String[0]), blobPoints.toArray(new String[0]));
		// Runs before JNI_startAgent, because the node cache cannot be read without MTD_TREE.
		if(Ini.SafeMode)
			createMetabaseTables();
		if(!Core.JNI_startAgent())
			return false;
		// Set only after JNI_startAgent succeeded; stop calls JNI_stopAgent only when this is set.
		synchronized(Agent.class)
		{
			started = true;
		}
		// Only in safe mode, and only after the agent has started.
		if(Ini.SafeMode)
			createSystemNodes();
		Core.JNI_agentMainThread();
		// With no http_port line, or http_port=0, no HTTP server is started, and stop does not try
		// to stop one.
		if(httpPort != 0)
			HttpServer.JNI_startMaster(httpPort, httpSecure);
		Core.logger.info("agent started: client port {}, http port {}", Ini.ClientConnectionPort, httpPort);
		return true;
	}
	
	/**
	 * Calls Core.JNI_inMainLoop once a second until the agent stops.
	 */
	public static void mainLoop() throws InterruptedException
	{
		// A stop is noticed at the next check, up to MAIN_LOOP_INTERVAL plus one JNI_inMainLoop
		// call later.
		while(!Core.isAgentStopped())
		{
			Core.JNI_inMainLoop();
			Thread.sleep(MAIN_LOOP_INTERVAL);
		}
	}
	
	/**
	 * Stops the agent, the HTTP server and the client intake; a repeat call does nothing.
	 */
	public static void stop(String reason)
	{
		synchronized(Agent.class)
		{
			// The check and the set happen under one lock, so only the first caller (failed start,
			// hook or any other) does the work.
			if(stopped)
				return;
			stopped = true;
		}
		try
		{
			// Called even when the start failed before the agent came up; JNI_stopAgent below is
			// only for a started agent.
			Core.JNI_beginStopAgent(reason);
			if(httpPort != 0)
				HttpServer.JNI_stop();
			if(started)
				Core.JNI_stopAgent();
			Core.logger.info("agent stopped");
		}catch(Throwable ex)
		{
			// Logged and not thrown, since this also runs inside the shutdown hook.
			Core.logger.error(null, ex);
		}
	}
	
	/**
	 * An empty metabase has no MTD_TREE, and the node cache cannot be read without it: the tables
	 * of the metadata tree, its log and configurations are created as the CheckMtdTreeTables
	 * request creates them. Only in safe mode, where the safe-mode user then brings the metabase up.
	 * MTD_TICKETS, which that request does not create, is created also on a metabase that has the
	 * other tables.
	 */
	private static void createMetabaseTables() throws SQLException
	{
		DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
		DatabaseConnection connection = dd.connectPrivileged("Agent.createMetabaseTables");
		try
		{
			// Whether the metabase is empty is judged by MTD_TREE alone.
			boolean empty = connection.openScheme().getTable(null, MetadataNodeReader.MTD_TREE) == null;
			TableDescriptor[] tables = {TableDescriptor.getSystemMtdTickets()};
			// On a metabase that already has MTD_TREE and MTD_TICKETS there is nothing to create.
			if(empty)
			{
				Core.logger.info("empty metabase: creating the tables of the metadata tree");
				tables = new TableDescriptor[] {TableDescriptor.getSystemMtdTree(),
						TableDescriptor.getSystemMtdAgents(), TableDescriptor.getSystemMtdLocks(),
						TableDescriptor.getSystemMtdAssemblyState(), TableDescriptor.getSystemMtdConfNodes(),
						TableDescriptor.getSystemMtdConf(), TableDescriptor.getSystemMtdTickets()};
			}else if(connection.openScheme().getTable(null, MetadataNodeReader.MTD_TICKETS) != null)
				return;
			Restructure.Logger logger = new Restructure.RealLogger();
			Statement statement = connection.createStatement();
			try
			{
				Restructure.Context context = new Restructure.Context(null, connection.openScheme(), statement, logger,
						Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
				String logScheme = Core.getMetadataLogScheme();
				// The tree log table goes to the metadata log scheme when one is set, else into
				// the metabase scheme itself.
				Restructure.Context logContext = Strings.isVoid(logScheme) ? context
						: new Restructure.Context(null, connection.openScheme(logScheme), statement, logger,
								Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
				for(TableDescriptor td : tables)
				{
					Restructure.upcreateTable(context, td, true);
					// Committed after each table, so tables created before a failure stay created.
					connection.commit();
				}
				if(empty)
				{
					Restructure.upcreateTable(logContext, TableDescriptor.getSystemMtdTreeLog(), true);
					connection.commit();
				}
			}finally
			{
				statement.close();
			}
		}finally
		{
			connection.close();
		}
	}
	
	/**
	 * An empty tree has none of the root, trash, server and constants nodes, and no request creates them
	 * (they are system nodes); in safe mode the missing ones are made here as MtdEngine makes the
	 * admin account.
	 */
	private static void createSystemNodes() throws SQLException
	{
		Connector.Metabase connector = new Connector.Metabase("Agent.createSystemNodes");
		try
		{
			createSystemNode(connector, CoreConsts.ROOT_NODE_ID, NodeType.FOLDER, "Корень", "Создание корневого узла");
			createSystemNode(connector, CoreConsts.TRASH_NODE_ID, NodeType.TRASH, "Корзина", "Создание корзины");
			createSystemNode(connector, CoreConsts.SERVER_NODE_ID, NodeType.SERVER, "Сервер", "Создание узла сервера");
			createSystemNode(connector, CoreConsts.CONSTANTS_NODE_ID, NodeType.CONST, "Константы", "Создание узла констант");
		}finally
		{
			connector.close();
		}
	}
	
	private static void createSystemNode(Connector.Metabase connector, double id, int type, String name, String comment) throws SQLException
	{
		// Only missing nodes are created; a repeated safe-mode start leaves existing ones as they
		// are.
		if(MtdEngine.getNode(id) != null)
			return;
		MtdEngine.createNewNode(null, connector, systemNode(id, type, name), comment);
		Core.logger.warn("metabase without the node {}: created it", name);
	}
	
	private static Node systemNode(double id, int type, String name) throws InformException
	{
		NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
		record.setId(id);
		record.setType(type);
		// All four nodes get the root as parent, the root itself included.
		record.setParentId(CoreConsts.ROOT_NODE_ID);
		record.setName(name);
		long time = System.currentTimeMillis();
		record.setCreationTime(time);
		record.setModificationContentTime(time);
		record.setModificationAttributeTime(time);
		Node node = MtdCache.createNodeInstance(record);
		node.afterCreateSystem();
		return node;
	}
	
	private static void readIni(File file) throws IOException, IllegalAccessException
	{
		Ini.IniFileName = file.getAbsolutePath();
		Ini.ProcessID = (int)ProcessHandle.current().pid();
		Ini.Unix = File.separatorChar == '/';
		// Runs before the file is read, so every String field the file leaves out ends up empty
		// rather than null.
		for(Field field : Ini.class.getFields())
			if(Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && field.get(null) == null)
				field.set(null, "");
		
		int lineNo = 0;
		for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			lineNo++;
			line = line.trim();
			// The line is trimmed first, so indented comment lines count as comments too.
			if(line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
				continue;
			int eq = line.indexOf('=');
			// A line with no '=' or an empty name is an error; an empty value ("name=") is
			// accepted.
			if(eq <= 0)
				throw new InformException(String.format("%s, строка %d: ожидается \"имя=значение\"", file, lineNo));
			String name = line.substring(0, eq).trim();
			// Split at the first '=', so the value may hold more: "mount_point=docs=/srv/docs"
			// gives "docs=/srv/docs".
			String value = line.substring(eq + 1).trim();
			// These names are matched before the Ini fields, so an Ini field with the same
			// snake_case name cannot be set from the file.
			if(name.equals("http_port"))
				httpPort = Integer.parseInt(value);
			else if(name.equals("http_secure"))
				httpSecure = parseBoolean(value);
			else if(name.equals("mount_point"))
				mountPoints.add(value);
			else if(name.equals("blob_point"))
				blobPoints.add(value);
			else
			{
				Field field = iniField(name);
				if(field == null)
					throw new InformException(String.format("%s, строка %d: неизвестный параметр %s", file, lineNo, name));
				// int and boolean fields are parsed; any other field gets the raw text.
				if(field.getType() == int.class)
					field.setInt(null, Integer.parseInt(value));
				else if(field.getType() == boolean.class)
					field.setBoolean(null, parseBoolean(value));
				else
					field.set(null, value);
			}
		}
		// Applied after all lines are read, so it overrides a metabase_db_kind line wherever that
		// line stands.
		if(!Strings.isVoid(Ini.MetabaseDBTypeName))
			Ini.MetabaseDBKind = databaseKind(Ini.MetabaseDBTypeName);
		if(!Strings.isVoid(Ini.LogFolderPath))
			new File(Ini.LogFolderPath).mkdirs();
	}
	
	/**
	 * The Ini field whose snake_case name is given: KeyStore is key_store, MetabaseDBKind is
	 * metabase_db_kind.
	 */
	private static Field iniField(String name)
	{
		for(Field field : Ini.class.getFields())
			if(Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
					&& snakeCase(field.getName()).equals(name))
				return field;
		return null;
	}
	
	static String snakeCase(String name)
	{
		// "MetabaseDBKind" becomes "Metabase_DBKind" after the first pass, "Metabase_DB_Kind"
		// after the second, then "metabase_db_kind".
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase();
	}
	
	private static boolean parseBoolean(String value)
	{
		// Every other value is false, including "0", "false" and an empty value.
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}
	
	/**
	 * The kind number of a database type named as in DatabaseType (POSTGRESQL) or by its caption
	 * (PostgreSQL), in any case.
	 */
	private static int databaseKind(String typeName)
	{
		for(DatabaseType type : DatabaseType.values())
			if(type.name().equalsIgnoreCase(typeName) || type.caption.equalsIgnoreCase(typeName))
				return type.kind;
		throw new InformException("Неизвестный тип СУБД метабазы: " + typeName);
	}
	
	private Agent()
	{}
}
