/*
 * Imports a pex zip archive of metadata tree nodes into the server in two calls. beforeExecute
 * runs first: it pairs each database node in the import tree with an existing database of the same
 * id, queues the database ids, logs how often this export was already loaded, and logs structural
 * changes that tables would undergo. doExecute then turns those pairings into an id map, walks the
 * root nodes depth first, and makes each node and its parent chain exist. It uploads attributes,
 * with database references rewritten for tables, finds and queries, and table data; errors are
 * collected and one audit record is written at the end. _exportReplicaId, _pexFilePath and the
 * correspondence lines are set by beforeExecute and read by doExecute, so the calls must come in
 * that order.
 */
package inform.agent.exchange;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.request.AddNode;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.replication.request.UploadNode;
import inform.agent.replication.request.UploadNodeSet;
import inform.agent.scripts.SSContext;
import inform.common.Exceptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PexImportProcess {
	private ImportNodesTree _importTree;
	private ExchangeSettings _settings;
	/**
	 * Id of the node that receives nodes marked moveToHierarchyRoot and parents whose existing
	 * parent is node 1.
	 */
	private double _hierarchyRoot = 0;
	/**
	 * Stays null until doExecute catches an error; auditImport treats null as a successful import.
	 */
	private ArrayList<ExchangeError> _errors;
	private double _startTime;
	private double _minServerTime;
	private SSContext _ssContext;
	ServerSideHost _host;
	/**
	 * Databases created by this import; canMoveNode lets these move even when importMoveNodes is
	 * off.
	 */
	private HashSet<Double> _createdDatabases;
	/**
	 * Existing nodes skipped by skipConflictNodes because their content is newer; auditImport
	 * lists them.
	 */
	private ArrayList<NodeRecord> _conflictNodes;

	/**
	 * Maps a database id from the file to the existing database id; filled by setupDatabases and
	 * applied to tag 151 values by translateStream.
	 */
	private HashMap<Double, Double> _nodesCorrespondence;

	double _exportReplicaId;
	String _pexFilePath;
	String _markFile;
	double _auditRecordId;
	String _warnings;


	public PexImportProcess(SSContext context, ServerSideHost host, ImportNodesTree tree, ExchangeSettings sett, double root) {
		_auditRecordId = 0;
		_warnings = null;
		_ssContext = context;
		_host = host;
		_importTree = tree;
		_settings = sett;
		_hierarchyRoot = root;
		_createdDatabases = new HashSet<>();
		_nodesCorrespondence  = new HashMap<>();
		_exportReplicaId = 0;
		_pexFilePath = null;
		_markFile = null;
		_conflictNodes = new ArrayList<>();
		_warnings = "";

	}

	public double getExportID() {
		return _importTree.exportId();
	}

	public double getAuditRecordId() {
		return _auditRecordId;
	}

	public String getWarnings() {
		return _warnings;
	}

	/**
	 * Any DATABASE node in nodes() aborts the whole preparation with an exception, before
	 * databasesToProcess is filled.
	 */
	private void filterDatabaseNodes() {
		for (ExchangeNode node : _importTree.nodes()) {
			if (node.nodeRecord().getType() == NodeType.DATABASE)
				throw new InformException("Загружать узлы с БД запрещено.");
		}
	}

	private ArrayList<Double> fillDatabasesFromExchangeTree() {
		ArrayList<Double> nodeIds = new ArrayList<>();
		for (int i = 0 ; i < _importTree.rootNodes().size(); i++) {
			nodeIds.addAll(fillEntry(_importTree.rootNodes().get(i)));
		}
		return nodeIds;
	}

	/**
	 * Depth-first collection of DATABASE ids: the node's own id comes first, then its children's
	 * in order; a null or empty child list ends the recursion.
	 */
	private ArrayList<Double> fillEntry(ExchangeNode node) {
		ArrayList<Double> nodeIds = new ArrayList<>();

		if (node.nodeRecord().getType() == NodeType.DATABASE) {
			nodeIds.add(node.nodeRecord().getId());
		}

		if (node.children() == null || node.children().isEmpty()) {
			return nodeIds;
		}

		for (int j = 0; j < node.children().size(); j++) {
			nodeIds.addAll(fillEntry(node.children().get(j)));
		}

		return nodeIds;
	}

	/**
	 * Builds one enabled correspondence line per database node of the file. The existing side is
	 * filled only when a metadata node with the same id exists and is itself a DATABASE; otherwise
	 * phenixNodeId keeps its default.
	 */
	private void setImportDBsCorrespondence() {
		int i = 0;
		for (ExchangeNode node : _importTree.databaseNodes()) {
			ExchangeSettings.DSCorLine line = _settings.createDSCorLine();
			line.fileNodeId = node.nodeRecord().getId();
			line.fileNodeName = node.nodeRecord().getName();
			line.fileNodeFullName = "/" + node.nodeRecord().getName();
			line.entryName = node.contentEntryPath();
			line.upLoaded = false;
			line.enabled = true;
			Node mtdNode = MtdEngine.getNode(node.nodeRecord().getId());
			if (mtdNode != null) {
				NodeRecord mtdNodeInfo = new NodeRecord();
				mtdNode.getNodeRecord(mtdNodeInfo);
				StringBuilder nodePath = new StringBuilder();
				mtdNode.getNodeStringPath(0, nodePath);
				if (mtdNodeInfo.getType() == NodeType.DATABASE) {
					line.phenixNodeId = mtdNodeInfo.getId();
					line.phenixNodeName = mtdNodeInfo.getName();
					// The full name is the existing node's path plus the file node's name, not the
					// existing node's name.
					line.phenixNodeFullName = nodePath.toString() + "/" +  node.nodeRecord().getName();
				}
			}
			_settings.importDBsCorrespondence.add(line);
		}


		if (!_settings.importDBsCorrespondence.isEmpty()) {
			String dbsLog = new String();
			dbsLog = "Соответствия между загружаемыми БД и существующими: ";
			for (ExchangeSettings.DSCorLine line:_settings.importDBsCorrespondence) {
				// если нет данных о родительской ветке БД
				if (line.enabled && (line.phenixNodeContent == null || line.phenixNodeContent.length == 0) && line.phenixNodeId == 0) {
					throw new InformException("Невозможно настроить соответствие к базе данных: " + line.fileNodeFullName);
				}
				dbsLog = dbsLog + line.fileNodeFullName + " -> " + line.phenixNodeFullName + "\n";
			}

			Core.logger.info(dbsLog);
		}

	}

		private void setDatabasesToProcess() {
		filterDatabaseNodes();
		ArrayList<Double> dbsIds = fillDatabasesFromExchangeTree();

		for (Double d:dbsIds) {
			ExchangeSettings.ExportDatabaseInfo info = _settings.createExportDatabaseInfo();
			info.nodeId = d;
			info.enabled = true;
			_settings.databasesToProcess.add(info);
		}
	}

	/**
	 * Picks the Russian plural form of "times" for the count. Traces: 2 gives " раза."; 13 has
	 * mod1 3 but mod2 13 lies in 10..20, so " раз."; 22 has mod2 22, so " раза."; 5 gives " раз.".
	 */
	private String replicaInfo(String fileName, int count) {
		String res = new String();
		if (fileName != null && !fileName.isEmpty())
			res = "Файл " + fileName + " уже загружался " + count;
		else
			res = "Файл из блоба уже загружался " + count;

		int mod1 = count % 10;
		int mod2 = count % 100;
		if ((mod1 == 2 || mod1 == 3 || mod1 == 4) && !(count >= 10 && mod2 >= 10 && mod2 <= 20))
			res += " раза.";
		else
			res += " раз.";

		return res;
	}

	/**
	 * Writes an info line only when the replication journal already holds this export id; the file
	 * path is reported, or the mark when there is no path.
	 */
	private void logReplicaId() throws SQLException {
		AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);

		int replicaCount = journal.getRegisteredReplicaIdCount(_ssContext, _exportReplicaId);

		if (replicaCount <= 0)
			return;
		String infoPath = _pexFilePath;
		if (infoPath == null || infoPath.isEmpty())
			infoPath = _markFile;
		Core.logger.info(replicaInfo(infoPath, replicaCount));
	}

	/**
	 * Reads a flat table description. A field id tag starts a new entry, and later type and name
	 * tags fill the latest entry; type or name tags before any id are dropped. Returns the table
	 * kind, which is 0 when no kind tag appears.
	 */
	private int parseDangerTable(TaggedReader in, ArrayList<TableFieldPart> part) throws IOException {
		int kind = 0;
		TableFieldPart p = null;
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_TBL_FIELD_ID:
					p = new TableFieldPart();
					p.fieldId = in.getInt();
					part.add(p);
					break;
				case TAG_TBL_FIELD_TYPE:
					if (p != null)
						p.type = in.getInt();
					break;
				case TAG_TBL_FIELD_NAME:
					if (p != null)
						p.name = in.getAnsi();
					break;
				case TAG_TABLE_KIND:
					kind = in.getInt();
					break;
			}
		}
		return kind;
	}

	/**
	 * Reads the node's content entry from the zip, keeps the last tag 2 block, and parses every
	 * tag 14 block inside it into clientPart. A missing entry or empty block leaves clientPart
	 * empty.
	 */
	private void fillClientPart(ZipFile zip, ExchangeNode node, ArrayList<TableFieldPart> clientPart) throws IOException {

		byte[] content = null;
		byte[] nodeContent = null;
		ZipEntry contentEntry = zip.getEntry(node.contentEntryPath());
		if (contentEntry == null) {
			return;
		}
		try(InputStream is = zip.getInputStream(contentEntry))
		{
			content = readZipInputStreamData(is);
		}

		TaggedReader reader = new TaggedReader(content);
		while (reader.next()) {
			if (reader.getCurrentTag() == 2) {
				nodeContent = reader.getRaw();
			}
		}

		if (nodeContent == null || nodeContent.length == 0) return;

		TaggedReader clReader = new TaggedReader(nodeContent);
		while (clReader.next()) {
			if (clReader.getCurrentTag() == 14) {
				byte[] inData = clReader.getRaw();
				TaggedReader dataReader = new TaggedReader(inData);
				parseDangerTable(dataReader, clientPart);
			}
		}
	}

	/**
	 * Russian display names for data types, used only in the structural-change log; any other type
	 * gives "unknown".
	 */
	private String getNameType(DataType t) {
		switch (t) {
			case PRIMARY_KEY: return "Первичный ключ";
			case INTEGER: return "Целое";
			case FLOAT: return "Дробное";
			case STRING: return "Строка";
			case DATE_TIME: return "Дата и время";
			case INTERVAL: return "Временной интервал";
			case DIRECTORY: return "Элемент справочника";
			case BOOLEAN: return "Логическое";
			case BLOB: return "BLOB";
			case FILE: return "BLOB ссылка";
			case METATREE_NODE: return "Узел метадерева";
			case VARIANT: return "Вариант";
			case BIG_NUMBER: return "Большое число";
			case UNICODE: return "Unicode";
			case GEOMETRY: return "Геометрия";
		}
		return "Неизвестный";
	}

	/**
	 * Only logs and never blocks: compares the existing table's fields with the file's fields by
	 * field id. A server field absent from the file is reported as deleted, and a field whose type
	 * id differs is reported as retyped; fields present only in the file are not reported.
	 */
	private void isChangedFields(ZipFile zip, ExchangeNode node) throws IOException, InformException {
		if (node.nodeRecord().getType() != NodeType.TABLE)
			return;

		Node snode = MtdEngine.getNode(node.nodeRecord().getId());
		if (snode == null)
			return;

		BasicNode mtdNode = snode.getRealNode();

		if (mtdNode == null || mtdNode.getType() != NodeType.TABLE) {
			return;
		}

		BasicNode.NodeContent mtdContent = mtdNode.getNodeContent(0, true);

		if (mtdContent == null)
			return;

		final int VIRTUAL_KIND = 2;

		ArrayList<TableFieldPart> serverPart = new ArrayList<>();
		TaggedReader reader = new TaggedReader(mtdContent.content);
		int serverKind = parseDangerTable(reader, serverPart);

		// Tables whose kind equals VIRTUAL_KIND are not compared at all.
		if (serverKind == VIRTUAL_KIND)
			return;

		ArrayList<TableFieldPart> clientPart = new ArrayList<>();
		// If the file lacks the content entry, clientPart stays empty and every server field is
		// reported as deleted.
		fillClientPart(zip, node, clientPart);

		int clientType = 0;

		String logTable = new String();
		boolean isTableChanged = false;
		boolean isFieldDeleted = false;
		boolean isFieldTypeChanged = false;

		for (int i = 0; i < serverPart.size(); i++) {
			clientType = 0;
			isFieldDeleted = true;
			isFieldTypeChanged = false;
			for (int j = 0; j < clientPart.size(); j++) {
				if (serverPart.get(i).fieldId == clientPart.get(j).fieldId) {
					isFieldDeleted = false;
					isFieldTypeChanged = serverPart.get(i).type != clientPart.get(j).type;
					clientType = clientPart.get(j).type;
					break;
				}
			}
			if (isFieldDeleted || isFieldTypeChanged){
				if (!isTableChanged) {
					// The "%.0f" format prints the double id as a whole number without an
					// exponent; the heading is added once, before the first changed field.
					logTable = logTable + "В таблице " + String.format("%.0f", node.nodeRecord().getId())
							+ " будут структурные изменения. ";
					isTableChanged = true;
				}
				if (isFieldDeleted)
					logTable = logTable + "Поле [" + serverPart.get(i).fieldId + "] " + serverPart.get(i).name
							+ " будет удалено. ";
				if (isFieldTypeChanged) {
					DataType clType = DataType.getDataTypeById(clientType);
					DataType sType = DataType.getDataTypeById(serverPart.get(i).type);
					logTable = logTable + "В поле [" + serverPart.get(i).fieldId	+ "] " + serverPart.get(i).name
							+ " будет изменен тип. Был тип " + getNameType(sType) + ", стал " + getNameType(clType) + ". ";
				}
			}
		}

		if (!logTable.isEmpty())
			Core.logger.info(logTable);
	}

	/**
	 * Runs the structural comparison for each table node of the import tree, in tree order.
	 */
	private void dangerTables(ZipFile zip) throws IOException, InformException{
		for (int i = 0 ; i < _importTree.tableNodes().size(); i++) {
			isChangedFields(zip, _importTree.tableNodes().get(i));
		}
	}

	/**
	 * Must run before doExecute, which relies on the correspondence lines and replica id set here.
	 * setImportDBsCorrespondence comes first so an unpairable database fails before anything is
	 * queued or logged.
	 */
	public void beforeExecute(ZipFile zip, String filePath, String mark) throws IOException, InformException, SQLException {
		_exportReplicaId = _importTree.exportId();

		_pexFilePath = filePath;
		_markFile = mark;

		setImportDBsCorrespondence();
		setDatabasesToProcess();

		logReplicaId();

		dangerTables(zip);
	}

	/**
	 * Turns every enabled correspondence line into a map entry; disabled lines are left out, so
	 * their ids pass through translateStream unchanged. Always returns true and signals failure
	 * only by throwing.
	 */
	private boolean setupDatabases() {
		for (int i = 0; i < _settings.importDBsCorrespondence.size(); i++) {

			ExchangeSettings.DSCorLine line = _settings.importDBsCorrespondence.get(i);
			if (!line.enabled)
				continue;
			if (line.phenixNodeId == 0) {
				throw new InformException("Невозможно настроить соответствие к базе данных: " + line.fileNodeFullName);
			}

			_nodesCorrespondence.put(line.fileNodeId, line.phenixNodeId);
		}

		return true;
	}

	/**
	 * Keeps the last tag 2 block in the stream, or null when there is none.
	 */
	private byte[] extractNodeAttrs(TaggedReader reader) throws IOException {
		byte[] attrs = null;

		while (reader.next()) {
			int tag = reader.getCurrentTag();
			if (tag == 2) {
				attrs = reader.getRaw();
			}
		}
		return attrs;
	}

	private byte[] readNodeAttrs(InputStream is) throws IOException {
		byte[] attrs = null;
		TaggedReader contentReader = new TaggedReader(is);

		return extractNodeAttrs(contentReader);
	}

	/**
	 * Scans a node's attributes for tag 151 database references. It returns true when a reference
	 * matches a disabled queued database or a disabled correspondence line. Tag 202 holds a nested
	 * tagged stream, which is searched recursively.
	 */
	private boolean dependsOnProhibitedDBs(ExchangeNode node, TaggedReader reader) throws IOException {
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
				case 151:
					double dependency = reader.getDouble();
					for (int i = 0; i < _settings.databasesToProcess.size(); i++) {
						if (_settings.databasesToProcess.get(i).nodeId == dependency
								&& !_settings.databasesToProcess.get(i).enabled)
							return true;
					}
					for (int i = 0; i < _settings.importDBsCorrespondence.size(); i++) {
						if (_settings.importDBsCorrespondence.get(i).fileNodeId == dependency
								&& !_settings.importDBsCorrespondence.get(i).enabled)
							return true;
					}
				break;

				case 202:
				{
					TaggedReader subReader = reader.getStreamReader();
					if (dependsOnProhibitedDBs(node, subReader)) {
						return true;
					}
				} break;

			}
		}
		return false;
	}

	/**
	 * Null content, as when attributes were not read, counts as no dependency.
	 */
	private boolean dependsOnProhibitedDBs(ExchangeNode node, byte[] nodeContent) throws IOException {
		if (nodeContent == null)
			return false;

		TaggedReader reader = new TaggedReader(nodeContent);

		return dependsOnProhibitedDBs(node, reader);
	}

	/**
	 * Sends a modify request with the new parent under tag 3, the name under tag 4 only when
	 * given, and the export id under tag 29 when it is nonzero. A null name leaves the node's name
	 * unchanged.
	 */
	private void changeNodeParent(double id, double newParentId, String newName, ExchangeNode node) throws Exception, IOException {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);

		writer.putDouble(3, newParentId);
		if (newName != null)
			writer.putString(4, newName);
		if (_exportReplicaId != 0)
			writer.putDouble(29, _exportReplicaId);

		writer.flush();

		ModifyNode.modifyNode(_ssContext, _host, stream.toByteArray(), false, id);
	}

	/**
	 * Databases created by this import may always move; anything else moves only when
	 * importMoveNodes is set.
	 */
	private boolean canMoveNode(NodeRecord record) {
		if (record.getType() == NodeType.DATABASE && _createdDatabases.contains(record.getId()))
			return true;

		return  _settings.importMoveNodes;
	}

	/**
	 * Creates a node under the id taken from the file rather than a new one, and checkParams is
	 * called before addNodeImpl.
	 */
	private void createIdentifiedNode(double nodeId, double parentId, int typeId, String name, double replicaId) throws Exception {
		AddNode.AddNodeParams params = new AddNode.AddNodeParams();
		params.nodeId = nodeId;
		params.parentId = parentId;
		params.typeId = typeId;
		params.name = name;
		params.replicaId = replicaId;
		AddNode.checkParams(params, _host);
		AddNode.addNodeImpl(params, _host, null);
	}

	/**
	 * Makes sure the chain of parents above node exists, creating the missing ones top-down. It
	 * stops at the hierarchy root, at parent 0, or at a parent that is itself imported and moved
	 * to the root. Parents must be described in folders(), otherwise the import fails.
	 */
	private void createNodePath(ExchangeNode node) throws Exception {

		if (node.nodeRecord().getParentId() == _hierarchyRoot || node.nodeRecord().getParentId() == 0)
			return;

		ExchangeNode parentNode = _importTree.nodes().findNode(node.nodeRecord().getParentId());
		if (parentNode != null && parentNode.moveToHierarchyRoot)
			return;

		parentNode = _importTree.folders().findNode(node.nodeRecord().getParentId());

		if (parentNode == null) {
			throw new InformException("Не найдена информация по узлу [" + node.nodeRecord().getParentId() +
					"] необходимая для построения [" + node.nodeRecord().getId() + "]");
		}

		// анализ родительского узла в метадереве
		Node parentN = MtdEngine.getNode(node.nodeRecord().getParentId());
		if (parentN != null) {

			NodeRecord nodeParentInfo  = new NodeRecord();
			parentN.getNodeRecord(nodeParentInfo);

			// An existing parent that hangs directly under node 1 is moved under the hierarchy
			// root.
			if (nodeParentInfo.getParentId() == 1)
				changeNodeParent(nodeParentInfo.getId(), _hierarchyRoot, null, node);
			// если родитель не совпадает с загружаемым и перемещение разрешено - переместим его
			if (parentNode.nodeRecord().getParentId() != nodeParentInfo.getParentId() && canMoveNode(nodeParentInfo)) {
				changeNodeParent(nodeParentInfo.getId(), parentNode.nodeRecord().getParentId(), null, node);
			}

		}
		else {
			// Ancestors are built first so the parent's own parent exists when it is created
			// below.
			createNodePath(parentNode);
			createIdentifiedNode(parentNode.nodeRecord().getId()
					, parentNode.nodeRecord().getParentId()
					, parentNode.nodeRecord().getType()
					, parentNode.nodeRecord().getName(), _exportReplicaId);
		}
	}

	/**
	 * Creates the node under its target parent when it does not exist. Otherwise it moves the node
	 * when the current parent differs and moving is allowed. The target parent is the hierarchy
	 * root for moveToHierarchyRoot nodes; otherwise it is the file's parent, after its path has
	 * been ensured.
	 */
	private void ensureNodeExists(ExchangeNode node) throws Exception {

		NodeRecord nodeInfo = new NodeRecord();

		Node n = MtdEngine.getNode(node.nodeRecord().getId());
		if (n == null) {

			double parentId;
			if (node.moveToHierarchyRoot)
				parentId = _hierarchyRoot;
			else {
				createNodePath(node);
				parentId = node.nodeRecord().getParentId();
			}

			createIdentifiedNode(node.nodeRecord().getId(), parentId, node.nodeRecord().getType(), node.nodeRecord().getName(), _exportReplicaId);
		}
		else {
			double parentId;
			if (node.moveToHierarchyRoot)
				parentId = _hierarchyRoot;
			else {
				createNodePath(node);
				parentId = node.nodeRecord().getParentId();
			}

			n.getNodeRecord(nodeInfo);
			if (nodeInfo.getParentId() != parentId && canMoveNode(nodeInfo)) {

				String newName = node.nodeRecord().getName();
				// Passing null keeps the current name, so a rename is sent only when the names
				// differ.
				if (nodeInfo.getName().equals(newName))
					newName = null;

				changeNodeParent(node.nodeRecord().getId(), parentId, newName, node);
			}
		}
	}

	/**
	 * Translates a nested tagged block into a buffer and writes it back under the same tag. depth
	 * + 1 stops translateStream from expanding deeper tag 14 blocks.
	 */
	private void translateBuffer(int tag, TaggedWriter writer, byte[] buffer, int depth) throws IOException {

		TaggedReader subReader = new TaggedReader(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(out);

		translateStream(subReader, subWriter, depth + 1);
		subWriter.flush();
		writer.putRaw(tag, out);

	}

	/**
	 * Copies a tagged stream tag by tag and replaces database ids under tag 151 through
	 * _nodesCorrespondence. For example, with the map {5 → 9}, a 151 value of 5 is written as 9
	 * and a value of 7 is written unchanged. A top-level tag 14 is translated only when it
	 * contains tag 150, and tag 202 is always translated.
	 */
	private void translateStream(TaggedReader reader, TaggedWriter writer, int depth) throws IOException {
		byte[] buffer = null;

		while (reader.next()) {
			int tag = reader.getCurrentTag();

			if (tag == 14 && depth == 0) {
				buffer = reader.getRaw();
				if (TaggedReader.containsTag(150, buffer)) {
					translateBuffer(tag, writer, buffer, depth);
				}
				else
					writer.putRaw(tag, buffer);
			}
			else
			if (tag == 202) {
				buffer = reader.getRaw();
				translateBuffer(tag, writer, buffer, depth);
			}
			else
			if (tag == 151) {
				double nodeId = reader.getDouble();
				if (_nodesCorrespondence.containsKey(nodeId))
					nodeId = _nodesCorrespondence.get(nodeId);

				writer.putDouble(151, nodeId);
			}
			else
				reader.transferTag(writer);
		}
	}

	private void uploadNode(ZipFile zip, ExchangeNode node, byte[] attrs, byte[] tableData) throws Throwable {
		// With no path the name is empty, so tag 20 is left out of the request.
		File f = new File(_pexFilePath != null ? _pexFilePath : "");

		// Проверим текущую роль для загрузки файла.
		if (_host.security().role() != UserRole.ADMIN) {
			AccountNode.UserInterface ui = _host.security().getUserInterface();
			if (!ui.canUploadPex) {
				double userId = _host.getUserID();
				String userName = MtdEngine.tryGetUserName(userId);
				throw new InformException("Пользователю " + userName + " [" + NumberConverter.doubleToString(userId)+ "] запрещено загружать пекс");
			}
		}
		double uploadNodeId = 0;
		uploadNodeId = node.nodeRecord().getId();

		ByteArrayOutputStream uploadContent = new ByteArrayOutputStream();

		TaggedWriter writer = new TaggedWriter(uploadContent);

		if (_importTree.exportId() != 0) {
			writer.putDouble(16, _importTree.exportId());
		}
		if (!f.getName().isEmpty())
			writer.putString(20, f.getName());

		// Tag 18 is written only when moving nodes is off.
		if (!_settings.importMoveNodes)
			writer.putEmpty(18);

		if (attrs != null && attrs.length > 0) {
			// Only table, find and query attributes go through the database id translation; other
			// types are sent as read.
			if (node.nodeRecord().getType() == NodeType.TABLE || node.nodeRecord().getType() == NodeType.FIND || node.nodeRecord().getType() == NodeType.QUERY) {
				TaggedReader translatorReader = new TaggedReader(attrs);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TaggedWriter translatorWriter = new TaggedWriter(out);
				translateStream(translatorReader, translatorWriter, 0);
				translatorWriter.flush();
				writer.putRaw(2, out);
			}
			else
				writer.putRaw(2, attrs);
		}

		if (_settings.dataAuditAction == ExchangeSettings.DataAuditType.datAudit)
			writer.putEmpty(14);

		if (_settings.detailedAudit)
			writer.putEmpty(21);

		// Data is attached only to tables. Tag 8 marks replace mode, and each data chunk is sent
		// as its own tag 11, in chunk order.
		if (node.nodeRecord().getType() == NodeType.TABLE && tableData != null) {

			if (_settings.dataImportAction == ExchangeSettings.DataImportType.itReplace)
				writer.putEmpty(8);

			if (_settings.dataImportAction == ExchangeSettings.DataImportType.itReplace)
				Core.logger.info("Загрузка данных таблицы через pex: режим ЗАМЕЩЕНИЯ данных[" + node.nodeRecord().getName()+  "] " + node.nodeRecord().getId());
			else
				Core.logger.info("Загрузка данных таблицы через pex: режим обновления данных[" + node.nodeRecord().getName()+ "] " + node.nodeRecord().getId());

			writer.putRaw(11, tableData);	// данные таблицы

			// остальные части данных таблицы
			if (node.dataEntryCount() > 1 && zip != null) {
				for (int chunkNo = 1; chunkNo < node.dataEntryCount(); chunkNo++) {
					String s = node.getDataEntryPath(chunkNo);
					ZipEntry entry = zip.getEntry(s);
					if (entry != null) {
						InputStream is = zip.getInputStream(entry);
						byte[] chunkData = readZipInputStreamData(is);
						is.close();
						if (chunkData != null)
							writer.putRaw(11, chunkData);
					}
				}
			}
		}

		writer.flush();

		TaggedReader reader = new TaggedReader(uploadContent.toByteArray());

		// The assembled request is read back from memory and handed to the upload request for this
		// node id.
		UploadNodeSet upParams = new UploadNodeSet(_ssContext, _host, false);
		UploadNode.uploadNode(uploadNodeId, upParams, _ssContext, _host, reader);
	}

	/**
	 * Returns the first tag 14 block of the attributes, or null when there is none or attrs is
	 * null.
	 */
	private byte[] extractContent(byte[] attrs) throws IOException {
		if (attrs == null)
			return null;

		byte[] content = null;

		TaggedReader attrsReader = new TaggedReader(attrs);
		while (attrsReader.next()) {
			if (attrsReader.getCurrentTag() == 14) {
				content = attrsReader.getRaw();
				break;
			}
		}
		return content;
	}

	/**
	 * Replace mode uploads the constants node like any other node. Merge mode merges the imported
	 * set into the existing one and writes the result back. Any other action imports nothing for
	 * the node.
	 */
	private void importConstants(ExchangeNode node, byte[] attrs) throws Throwable {
		if (_settings.importConstantsAction == ExchangeSettings.ImportConstantsAction.icaReplace) {
			uploadNode(null, node, attrs, null);
		}
		else
		if (_settings.importConstantsAction == ExchangeSettings.ImportConstantsAction.icaMerge) {
			byte[] nodeContent = extractContent(attrs);

			ConstantsSet existingConstSet = new ConstantsSet();
			ConstantsSet importSet = new ConstantsSet();

			importSet.open(nodeContent);
			if (!existingConstSet.open()) {
				throw new InformException("Не удалось получить содержимое констант");
			}

			existingConstSet.merge(importSet);

			ByteArrayOutputStream newContent = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(newContent);
			existingConstSet.save(out);

			existingConstSet.setContent(_ssContext, _host, newContent.toByteArray());
		}

	}

	/**
	 * Imports one node and then, always, its children, depth first. The node itself is skipped
	 * when it is a CONFIG node and the server version is not below the version built from
	 * SERVER_VERSION_5_1, when skipConflictNodes rejects it, or when it depends on a disabled
	 * database.
	 */
	private void importEntry(ZipFile zip, ExchangeNode node) throws IOException, Exception, Throwable {

		final int SERVER_VERSION_5_1 = 83951616;
		Core.logger.info("load [" + String.format("%.0f", node.nodeRecord().getId()) + "] " + node.nodeRecord().getName());

		String s = node.getDataEntryPath(0);
		ZipEntry dataEntry = zip.getEntry(s);

		byte[] nodeAttrs = null;
		byte[] data = null;

		VersionInfo serverVers = new VersionInfo(Core.serverVersionMajor, Core.serverVersionMinor, Core.serverVersionRelease);
		VersionInfo serverVers51 = new VersionInfo();
		serverVers51.setNumber(SERVER_VERSION_5_1);

		//проверим версию сервера и текущий ли это узел, если нет пропускаем
		if ((node.nodeRecord().getType() == NodeType.CONFIG && !serverVers.lessThen(serverVers51)) || (skipConflictNodes(node)) ) {}
		else
		{

			// With importOnlyData, attributes stay null, so no dependency check applies and the
			// upload carries no tag 2.
			if (!_settings.importOnlyData) {
				ZipEntry contentEntry = zip.getEntry(node.contentEntryPath());

				if (contentEntry != null) {

					InputStream is = zip.getInputStream(contentEntry);
					nodeAttrs = readNodeAttrs(is);
					is.close();
				}
			}

			if (dependsOnProhibitedDBs(node, nodeAttrs))
				; // узел зависит от запрещённых БД - пропускаем
			else {

				if (_settings.dataImportAction != ExchangeSettings.DataImportType.itNone && dataEntry != null) {
					InputStream is = zip.getInputStream(dataEntry);
					data = readZipInputStreamData(is);
					is.close();
				}
				// The node must exist under its parent before its contents are uploaded.
				ensureNodeExists(node);
				if (node.nodeRecord().getType() == NodeType.CONST)
					importConstants(node, nodeAttrs);
				else {
					uploadNode(zip, node, nodeAttrs, data);
				}
			}
		}

		// Children run even when the parent was skipped.
		for (int i = 0; i < node.children().size(); i++) {
			importEntry(zip, node.children().get(i));
		}
	}

	/**
	 * Applies only with jsSkipConflictNodes. An existing node whose content modification time is
	 * later than the file's is recorded in _conflictNodes and skipped; new nodes and older ones
	 * are imported.
	 */
	private boolean skipConflictNodes(ExchangeNode node) {

		if(!_settings.jsSkipConflictNodes )
			return false;
		if ( (node == null) || (node.nodeRecord() == null) )
			return false;

		Node n = MtdEngine.getNode(node.nodeRecord().getId());
		if (n == null)
			return false;

		NodeRecord nodeInfo = new NodeRecord();

		n.getNodeRecord(nodeInfo);
		if (nodeInfo != null) {
			if(nodeInfo.getModificationContentTime() > node.nodeRecord().getModificationContentTime() ) {
				_conflictNodes.add(nodeInfo);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Tags read by parseDangerTable from table descriptions.
	 */
	private static final int TAG_TBL_FIELD_ID = 10;
	private static final int TAG_TBL_FIELD_TYPE = 12;
	private static final int TAG_TBL_FIELD_NAME = 13;
	private static final int TAG_TABLE_KIND = 27;

	/**
	 * One field of a table description; type stays -1 until a type tag is read.
	 */
	private class TableFieldPart {
		int fieldId;
		int type;
		String name;

		public TableFieldPart() {
			type = -1;
			name = null;
		}
	}

	private class ExchangeError {
		public String text;
		public String details;
		boolean hasNodeInfo;
		NodeRecord nodeInfo;
	}

	/**
	 * Builds and registers the replication audit record, and stores its id in _auditRecordId. In
	 * read-only mode it only logs, so the id stays 0.
	 */
	private void auditImport(String note, long fileSize, String file_path) {

		if(Ini.ReadonlyMode) {
			Core.logger.error("Агент запущен в режиме только для чтения!");
			return;
		}

		AuditJournal.ReplicationParams params = new AuditJournal.ReplicationParams();
		// Success is recorded only when no error was caught.
		if (_errors == null)
			params.successfullyResult = true;
		params.timeBeginOperation = _startTime;
		params.timeEndOperation = DateTime.currentDateTime();
		params.replicaId = _importTree.exportId();
		params.opCode = 3;
		params.replNodeId = 2;
		params.replicaSize = fileSize;

		if (file_path != null && !file_path.isEmpty()) {
			File f = new File(file_path);
			params.fileName = f.getName();
		}

		params.note = note;
		String comment = null;
		if(_errors == null)
			comment = "";
		else {
			// The comment lists node names from errors that carry node info, then each error's
			// details on its own line.
			String text = "Узлы ";
			comment = new String();
			String comma = "";

			for (int i = 0; i < _errors.size(); i++) {
				if (_errors.get(i).hasNodeInfo) {
					text = text + comma + _errors.get(i).nodeInfo.getName() + "[" + _errors.get(i).nodeInfo.getId() + "]";
					comma = ",";
				}
			}

			comma = "\n";
			text = text + comma + "Ошибки: ";
			for (int i = 0; i < _errors.size(); i++) {
				text = text + comma + _errors.get(i).details;
			}
			comment = text;
		}

		// Conflict node lines are appended both to the audit comment and to _warnings, which
		// callers read through getWarnings.
		if(!_conflictNodes.isEmpty()) {

			String message = "Пропущены конфликтные узлы:\n";
			NodeRecord nr;
			boolean oneNode = true;

			for (int i = 0; i < _conflictNodes.size(); i++) {
				nr = _conflictNodes.get(i);
				if(nr != null) {
					if(!oneNode )
						message += "\n";

					message += "[" + String.format("%.0f", nr.getId()) + "]" + " " + nr.getName();
					oneNode = false;
				}
			}

			if(!comment.isEmpty())
				comment += "\n";

			comment += message;

			if(!_warnings.isEmpty())
				_warnings += "\n";

			_warnings += message;
		}

		// With a path, a prefix is added only on failure; without a path, the blob prefix is
		// always added. A successful file import with no comment therefore stores an empty
		// message.
		StringBuilder msg = new StringBuilder();
		if (file_path != null && !file_path.isEmpty()) {
			if (!params.successfullyResult) {
				msg.append("Ошибка загрузки файла");
			}
		}
		else {
			msg.append("Загрузка файла из блоба");
		}
		if(!comment.isEmpty()) {
			if (msg.length() > 0)
				msg.append("\n");
			msg.append(comment);
		}

		params.resultMessage = msg.toString();

		params.userNodeId = _host.getUserID();

		AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
		_auditRecordId = journal.registerReplication(_ssContext, params);

	}

	/**
	 * The "\\A" delimiter makes the whole stream a single token decoded as Cp1251; an empty stream
	 * gives "".
	 */
	private String convertStreamToString(InputStream is) {
		@SuppressWarnings("resource")
		Scanner s = new Scanner(is, "Cp1251").useDelimiter("\\A");
		String res = s.hasNext() ? s.next() : "";
		s.close();
		return res;
	}


	/**
	 * The inner catch turns any failure into an ExchangeError so that the readme note is still
	 * read. The finally block writes the audit record even if reading the note throws.
	 */
	public void doExecute(ZipFile zip, long fileSize) throws IOException, Throwable {
		_startTime = DateTime.currentDateTime();
		String note = "";
		try {
			try {

				setupDatabases();

				if (_importTree.nodes().isEmpty())
					throw new NegativeArraySizeException("Нет узлов для импорта");

				for (int i = 0; i < _importTree.rootNodes().size(); i++) {
					importEntry(zip, _importTree.rootNodes().get(i));
				}
			}
			catch (Throwable e) {
				StringBuilder detailing = new StringBuilder();
				StringBuilder callstack = new StringBuilder();

				String errorMessage = Exceptions.toString(e, detailing, callstack);
				String fullError = errorMessage + "\nDetails:\n" + detailing + "\nStack trace:\n" + callstack;

				Core.logger.error("PexImportProcess: error in doExecute:\n" + (fullError != null ? fullError : ""));

				if (_errors == null) {
					_errors = new ArrayList<ExchangeError>();
				}
				ExchangeError er = new ExchangeError();
				er.text = "Ошибка!";
				er.details = fullError != null ? fullError : "";
				_errors.add(er);
			}

			ZipEntry noteEntry = zip.getEntry("readme.txt");
			if (noteEntry != null) {
				InputStream is = zip.getInputStream(noteEntry);
				note = convertStreamToString(is);
				is.close();
			}
		}
		finally {
			String infoPath = _pexFilePath;
			if (infoPath == null || infoPath.isEmpty())
				infoPath = _markFile;
			auditImport(note, fileSize, infoPath);
		}
	}

	/**
	 * Reads the stream to its end into a byte array; the caller closes the input stream.
	 */
	private byte[] readZipInputStreamData(InputStream is) throws IOException {
		byte[] data = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int n = 0;
		byte[] buf = new byte[4096];
		try {
			while ((n = is.read(buf)) > -1) {
				output.write(buf, 0, n);
			}
			data = output.toByteArray();
		}
		finally {
			output.close();
		}
		return data;
	}
}
