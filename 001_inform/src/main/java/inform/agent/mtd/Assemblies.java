/*
 * Reads assembly files from disk into node records, and records for each assembly name and version
 * when verification and application ran and whether they succeeded. loadAssemblyNodes resolves the
 * file through getAssemblyFile, which checks both name and version with isFileName before any path
 * is built. It then parses each node sub-stream into a NodeRecord whose content is wrapped in an
 * AssemblyContent. The two register methods share registerState, which first tries an update of
 * the state row and inserts only when no row matched; which overload runs decides whether the
 * commit happens here or is left to the caller.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Assemblies: versioned sets of nodes delivered as files, and the state of their verification and
 * application to the database structures, kept in MTD_ASSEMBLY_STATE.
 * <p>
 * An assembly is the file {@code <HomePath>/assemblies/<name>/<version>.assembly}: a tagged stream
 * with one sub-stream per node (tag 1) holding the node id (1), parent id (2), type (3), name (4),
 * identifier (5), description (6), order number (7), content modification time as DateTime (8),
 * binary content (9) and DSL content (10).
 */
public class Assemblies {
	public static final String MTD_ASSEMBLY_STATE = "MTD_ASSEMBLY_STATE";
	/**
	 * Built once when the class is initialised: with MetabaseScheme "S" it is
	 * "S.MTD_ASSEMBLY_STATE", and with an empty scheme it is just the bare table name.
	 */
	public static final String mtdAssemblyStateTableName = (Ini.MetabaseScheme.isEmpty() ? "" : Ini.MetabaseScheme + '.') + MTD_ASSEMBLY_STATE;

	/**
	 * Column names of the state table; registerState joins them straight into its SQL text, so
	 * they must match the table's real columns.
	 */
	public static final String fieldAssemblyName = "ASSEMBLY_NAME";
	public static final String fieldAssemblyVersion = "ASSEMBLY_VERSION";
	public static final String fieldVerifyTime = "VERIFY_TIME";
	public static final String fieldVerifySuccess = "VERIFY_SUCCESS";
	public static final String fieldApplyTime = "APPLY_TIME";
	public static final String fieldApplySuccess = "APPLY_SUCCESS";

	private static final String ASSEMBLIES_FOLDER = "assemblies";
	private static final String ASSEMBLY_EXTENSION = ".assembly";

	/**
	 * Tag numbers of the assembly file; node fields are tags inside each TAG_NODE sub-stream, so
	 * the same number can mean different things at the two levels.
	 */
	private static final int TAG_NODE = 1;
	private static final int TAG_NODE_ID = 1;
	private static final int TAG_NODE_PARENT_ID = 2;
	private static final int TAG_NODE_TYPE = 3;
	private static final int TAG_NODE_NAME = 4;
	private static final int TAG_NODE_IDENT_NAME = 5;
	private static final int TAG_NODE_DESCRIPTION = 6;
	private static final int TAG_NODE_ORDER_NO = 7;
	private static final int TAG_NODE_CONTENT_TIME = 8;
	private static final int TAG_NODE_CONTENT = 9;
	private static final int TAG_NODE_DSL_CONTENT = 10;

	/**
	 * Holds the two content forms of one assembly node; either one is null when its tag was absent
	 * from the file.
	 */
	private static class AssemblyContent implements NodeContentProvider {
		private final byte[] binaryContent;
		private final String dslContent;

		AssemblyContent(byte[] binaryContent, String dslContent) {
			this.binaryContent = binaryContent;
			this.dslContent = dslContent;
		}

		@Override
		public byte[] getBinaryContent() {
			return binaryContent;
		}

		@Override
		public String getDslContent() {
			return dslContent;
		}
	}

	/**
	 * Reads the nodes of an assembly in file order; each record carries its content as
	 * getAssemblyContent().
	 */
	public static ArrayList<NodeRecord> loadAssemblyNodes(String name, String version) throws IOException {
		File file = getAssemblyFile(name, version);
		// A missing file and a directory of that name both end here; getAssemblyFile has already
		// refused names that are not plain file names.
		if (!file.isFile())
			throw new InformException("Сборка " + name + " v" + version + " не найдена").detail(file.getPath());
		// The whole file is read into memory before parsing starts.
		TaggedReader in = new TaggedReader(Files.readAllBytes(file.toPath()));
		ArrayList<NodeRecord> records = new ArrayList<>();
		while (in.next()) {
			// Top-level tags other than TAG_NODE are skipped, so extra sections in a file do not
			// stop loading.
			if (in.getCurrentTag() != TAG_NODE)
				continue;
			TaggedReader node = in.getStreamReader();
			NodeRecord record = new NodeRecord();
			byte[] content = null;
			String dslContent = null;
			// Unknown tags inside a node are ignored, and a repeated tag overwrites the earlier
			// value, so the last one wins.
			while (node.next()) {
				switch (node.getCurrentTag()) {
				case TAG_NODE_ID:
					record.setId(node.getDouble());
					break;
				case TAG_NODE_PARENT_ID:
					record.setParentId(node.getDouble());
					break;
				case TAG_NODE_TYPE:
					record.setType(node.getInt());
					break;
				case TAG_NODE_NAME:
					record.setName(node.getString());
					break;
				case TAG_NODE_IDENT_NAME:
					record.setIdentName(node.getString());
					break;
				case TAG_NODE_DESCRIPTION:
					record.setDescription(node.getString());
					break;
				case TAG_NODE_ORDER_NO:
					record.setOrderNo(node.getInt());
					break;
				case TAG_NODE_CONTENT_TIME:
					// The file stores a DateTime double, while the record keeps Unix milliseconds.
					record.setModificationContentTime(DateTime.toUnixTime(node.getDouble()));
					break;
				case TAG_NODE_CONTENT:
					content = node.getRaw();
					break;
				case TAG_NODE_DSL_CONTENT:
					dslContent = node.getString();
					break;
				}
			}
			// A node whose id is zero or negative stops the whole load; no partial list is
			// returned.
			if (record.getId() <= 0)
				throw new InformException("Узел сборки " + name + " v" + version + " без идентификатора").detail(record.getName());
			record.setAssemblyContent(new AssemblyContent(content, dslContent));
			records.add(record);
		}
		return records;
	}

	private static File getAssemblyFile(String name, String version) {
		// Example: name "core" and version "1.2" give <HomePath>/assemblies/core/1.2.assembly,
		// while version "../x" is refused before any path is built.
		if (!isFileName(name) || !isFileName(version))
			throw new InformException("Недопустимое имя или версия сборки: " + name + " v" + version);
		return new File(new File(new File(Ini.HomePath, ASSEMBLIES_FOLDER), name), version + ASSEMBLY_EXTENSION);
	}

	/**
	 * A name or version must be a plain file name, so it cannot lead out of the assemblies folder.
	 */
	private static boolean isFileName(String s) {
		// Refuses null, empty, "." and "..", as well as any slash, backslash or colon; for example
		// "a/b" and "C:x" fail, while "1.0.3" passes.
		return s != null && !s.isEmpty() && !s.equals(".") && !s.equals("..") && s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf(':') < 0;
	}

	public static void registerAssemblyVerifiedState(SSContext ssContext, Connector connector, String name, String version, double time, boolean success) throws SQLException {
		registerState(ssContext, connector, name, version, fieldVerifyTime, fieldVerifySuccess, time, success);
	}

	public static void registerAssemblyAppliedState(SSContext ssContext, Connector connector, String name, String version, double time, boolean success) throws SQLException {
		registerState(ssContext, connector, name, version, fieldApplyTime, fieldApplySuccess, time, success);
	}

	/**
	 * Updates the state row of the assembly, inserting it when missing. With a connector the
	 * caller commits; without one a metabase connection is opened and committed here.
	 */
	private static void registerState(SSContext ssContext, Connector connector, String name, String version, String timeField, String successField, double time, boolean success) throws SQLException {
		// With the caller's connector, the row change joins that transaction and is neither
		// committed nor closed here.
		if (connector != null) {
			registerState(ssContext, connector.connection(), name, version, timeField, successField, time, success);
			return;
		}
		Connector.Metabase metabase = new Connector.Metabase("Assemblies.registerState");
		try {
			DatabaseConnection connection = metabase.connection();
			registerState(ssContext, connection, name, version, timeField, successField, time, success);
			// The commit happens only after the row is written; if registerState throws, the
			// metabase is closed without a commit.
			connection.commit();
		} finally {
			metabase.close();
		}
	}

	private static void registerState(SSContext ssContext, DatabaseConnection connection, String name, String version, String timeField, String successField, double time, boolean success) throws SQLException {
		int updateCount;
		// Only the time and success columns of the stage being registered change; the other
		// stage's columns keep their values.
		PreparedStatement statement = connection.prepareStatement("Assemblies.registerState update",
			"update " + mtdAssemblyStateTableName + " set " + timeField + "=?," + successField + "=? where " + fieldAssemblyName + "=? and " + fieldAssemblyVersion + "=?");
		try {
			statement.setDateTime(1, time);
			statement.setBoolean(2, success);
			statement.setString(3, name);
			statement.setString(4, version);
			updateCount = statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
		// An update count of zero means no row exists yet for this name and version, so one is
		// inserted; the other stage's columns are not named in that insert.
		if (updateCount != 0)
			return;
		statement = connection.prepareStatement("Assemblies.registerState insert",
			"insert into " + mtdAssemblyStateTableName + " (" + fieldAssemblyName + ',' + fieldAssemblyVersion + ',' + timeField + ',' + successField + ") values (?,?,?,?)");
		try {
			statement.setString(1, name);
			statement.setString(2, version);
			statement.setDateTime(3, time);
			statement.setBoolean(4, success);
			statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
	}
}
