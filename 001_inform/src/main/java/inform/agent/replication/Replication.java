/*
 * Builds a replica of configured metadata nodes and table data and sends it as one tagged stream
 * through a ReplicationChanel, recording each run in the replication audit journal. The
 * constructor binds a script context and connection manager and reads options from the replication
 * node; setters then pick the mode. execute() takes a lock on the node and channel pair and works
 * out the data period. It then calls load(), which uses ReplicationConf to call back into
 * addSharedConf() and addItem() and fill metaList, dataList and checkDataList. In metadata-sync
 * mode syncFilter() then drops unchanged nodes, and generateReplication() writes the checks,
 * metadata and rows in that order. The audit record, dataParam, maxTransEndTime and processedRows
 * are shared state that these steps update in turn; getReplicaNodes() is a separate path that
 * fills scopeList instead of the export lists.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.AgentConnection;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Acts as the idler that TableDataIO calls during long table exports, so cancellation from the
 * host and channel statistics are checked while rows are streamed.
 */
public class Replication implements TableDataIO.Idler, ReplicationChanel.Readme {
	/**
	 * Upper bound (4 MiB) on the writer's notify size during the check and metadata stages;
	 * setMaxChunkSize may lower it.
	 */
	private static final int MTD_CHUNK_SIZE = 4 * 1024 * 1024;
	/**
	 * Upper bound (32 MiB) on the notify size once the table-data stage starts.
	 */
	private static final int DATA_CHUNK_SIZE = 32 * 1024 * 1024;

	/**
	 * Current position in generateReplication/execute; logged with channel statistics and appended
	 * to the error text when a run fails, so it shows how far the export got.
	 */
	public enum Stage {
		CONNECTING_TO_REMOTE_SERVER,
		CHECK_TABLES,
		EXPORT_TABLE_NODE,
		EXPORT_NODE,
		EXPORT_TABLE_DATA,
		PENDING_FINISH,
	}

	/**
	 * Script context component for a replication run; store() appends the channel id and channel
	 * name after the parent's fields.
	 */
	public static class ReplicaContext extends SSContext.Component {
		double chanelId;
		public String type;

		ReplicaContext(final SSContext parent) {
			super(parent, 6);
		}

		public void store(final TaggedWriter out) throws IOException {
			super.store(out);
			out.putDouble(12, chanelId);
			out.putString(13, type);
		}

	}

	/**
	 * One node chosen for metadata export, held both in metaCache (lookup by node id) and metaList
	 * (export order). difference holds the bit flags returned by the remote checksum comparison,
	 * and children is the child-id snapshot taken with the checksum.
	 */
	public static class MetaItem implements DoubleHash.Entry {
		final Node node;
		boolean syncChildren;
		boolean authenticationOnly;
		final int level;
		int difference = 0;
		double[] children = null;
		boolean hasData = false;

		/**
		 * level is computed once here and drives the sort in ItemComparator; the boolean flags can
		 * still be widened by later addItem calls for the same node.
		 */
		MetaItem(Node node, boolean syncChildren, boolean authenticationOnly) throws InformException {
			this.node = node;
			this.syncChildren = syncChildren;
			this.authenticationOnly = authenticationOnly;
			this.level = node.calcLevel();
		}

		@Override
		public double key() {
			return node.getId();
		}
	}

	/**
	 * Parameters handed to TableDataIO.replicate for every table: the period bounds come from
	 * execute, while the three transaction times are overwritten per database by updateDataParams.
	 */
	static class DataParam {
		double periodBegin = 0.0;
		double periodEnd = 0.0;
		double minChangesTime = 0.0;
		double minTransEndTime = 0.0;
		double maxTransEndTime = 0.0;
		Constants constants = null;
		double backReceiverId = 0.0;
		boolean useFieldChanges = false;
	}

	/**
	 * Bit flags combined in addItem's option argument; for example 1|2|4 = 7 asks for metadata and
	 * data of a node and a sync of its child list.
	 */
	static final int SCOPE_METADATA = 1;
	static final int SCOPE_DATA = 2;
	static final int SYNC_CHILDREN = 4;
	static final int AUTHENTICATION_ONLY = 8;

	/**
	 * A channel without a receiver id is rejected up front. A null channel passes here, but
	 * execute, getLogInfo and setMaxChunkSize call methods on it, so they need a non-null one.
	 */
	public Replication(final SSContext parentContext, final ServerSideHost host, final double replNodeId, final ReplicationChanel chanel) throws InformException, IOException {
		if (chanel != null && chanel.receiverId == 0.0) {
			StringBuilder msg = new StringBuilder("Не задан узел приёма\nканал репликации:");
			MtdEngine.appendNodeNameForLog(msg, chanel.id);
			throw new InformException(msg.toString());
		}
		this.host = host;
		this.replNodeId = replNodeId;
		this.chanel = chanel;
		chanelInfo = new ReplicationChanel.WriteInfo();
		// The replica context is attached under the context found for the parent, and the channel
		// gets the same context so its logging and scripts see the channel id and name.
		SSContext ctx = SSContext.getContext(parentContext);
		ssContext = new ReplicaContext(ctx);
		ssContext.nodeId = replNodeId;
		if (chanel != null) {
			ssContext.chanelId = chanel.getId();
			ssContext.type = chanel.getName();
			chanel.setContext(ssContext);
		}
		// One manager serves the metabase connector, the audit queries in updateDataParams and
		// TableDataIO; close() releases it.
		connectionManager = new ConnectionManager(ssContext, "Replication", true);
		metabaseConnector = connectionManager.metadataConnector("Replication");
		if (host != null) {
			userId = host.security().id;
		}
		// Must run after replNodeId is assigned, since it reads that node's content.
		loadProps();
	}

	/**
	 * Makes execute use this date as the period end and stop after the period step. The journal
	 * gets an entry only when the computed begin equals this date; otherwise execute returns at
	 * the startReplicaOnly check without sending anything.
	 */
	public void setStartReplicaDate(double startReplicaDate) {
		this.startReplicaOnly = true;
		this.startReplicaDate = startReplicaDate;
	}

	/**
	 * If the channel accepts the size, both stages use it unchanged. Otherwise it is clamped to at
	 * least 4096 and to each stage's cap: 1000 gives 4096/4096, 10 MiB gives 4 MiB/10 MiB, and 64
	 * MiB gives 4 MiB/32 MiB.
	 */
	void setMaxChunkSize(int chunkSize) {
		if (chanel.setMaxChunkSize(chunkSize)) {
			mtdChunkSize = chunkSize;
			dataChunkSize = chunkSize;
		} else {
			if (chunkSize < 4096) chunkSize = 4096;
			mtdChunkSize = (chunkSize < MTD_CHUNK_SIZE) ? chunkSize : MTD_CHUNK_SIZE;
			dataChunkSize = (chunkSize < DATA_CHUNK_SIZE) ? chunkSize : DATA_CHUNK_SIZE;
		}
	}

	long getReplicaSize() {
		return replicaSize;
	}

	public void setRequestStateLogEnabled(boolean value) {
		requestStateLogEnabled = value;
	}

	public void putRequestStateLog(String value) throws Exception {
		if (requestStateLogEnabled) host.putRequestStateLog(value);
	}

	/**
	 * Formats the three counters held in chanelInfo, which is refreshed by chanel.getWriteInfo.
	 */
	private StringBuilder getChanelInfo() {
		StringBuilder msg = new StringBuilder();
		msg.append("Передано данных/сжатых/частей [").append(chanelInfo.dataSize).append('/').append(chanelInfo.sendedSize).append('/').append(chanelInfo.chunkCount).append("]");
		return msg;
	}

	/**
	 * Logs only when getWriteInfo reports true; otherwise nothing is written, so the call can be
	 * made frequently from idle().
	 */
	private void updateChanelInfo() throws Exception {
		if (chanel != null && chanel.getWriteInfo(chanelInfo)) {
			StringBuilder msg = getChanelInfo();
			Core.logger.info("export stage {} {}", stage, msg);
			putRequestStateLog(msg.toString());
		}
	}

	/**
	 * Does nothing without a host or channel. A null node still logs an empty text. lastInfo keeps
	 * the last text so a failure report can name the node being processed.
	 */
	private void replicationInfo(final Node node) throws Exception {
		if (host == null || chanel == null) return;
		StringBuilder msg = new StringBuilder();
		if (node != null) {
			msg.append(node.getName());
			msg.append(" [").append(NumberConverter.doubleToString(node.getId())).append("] ");
			host.putRequestStateText(msg.toString());
		}
		Core.logger.info("export stage {} {}", stage, msg);
		putRequestStateLog(msg.toString());
		updateChanelInfo();
		lastInfo = msg.toString();
	}

	public void close() throws SQLException {
		connectionManager.release();
	}

	public void setFullReplica() {
		fullReplica = true;
	}

	public void setSyncMetadata() {
		syncMetadata = true;
	}

	public void setCancelIfNoData() {
		cancelIfNoData = true;
	}

	public void setDisableAudit() {
		disableAudit = true;
	}

	public void setReplaceData() {
		replaceData = true;
	}

	public boolean isFullReplica() {
		return fullReplica;
	}

	boolean isSyncMetadata() {
		return syncMetadata;
	}

	/**
	 * Only the value 2, read from tag 32 of the node content, turns field-change mode on; any
	 * other value leaves it off.
	 */
	private boolean isUseFieldChanges() {
		return useFieldChanges == 2;
	}

	public void setUseFieldChanges(int value) {
		useFieldChanges = value;
	}

	public void setDeferrableCheckConstraints(boolean value) {
		this.deferrableCheckConstraints = value;
	}

	public void setIgnoreNoneAuditTables() {
		ignoreNoneAuditTables = true;
	}

	public void setMaxRange(double value) {
		maxRange = value;
	}
	
	public double getReplicaId() {
		return replicaId;
	}

	/**
	 * Computes a checksum for every node in metaList on one metabase connection and sends them all
	 * to the remote agent in a single request on the channel's connection. The channel must
	 * therefore be a NetChanel. The reply marks which nodes differ, and metaList is cut down to
	 * those nodes and the children of nodes flagged with bit 2.
	 */
	private void syncFilter() throws Exception {
		host.putRequestStateInstruction("Подсчет контрольных сумм");
		Core.logger.info("--- Подсчет контрольных сумм {}", getLogInfo());
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(params);
		NodeCrc crc = new NodeCrc(ssContext);
		Connector.Metabase connector = new Connector.Metabase();
		try {
			DatabaseConnection mtdConnection = connector.connection();
			for (MetaItem item : metaList) {
				// The child list is captured in the same pass as the checksum, so the later
				// propagation uses exactly the children that were hashed.
				crc.reset(item.key(), item.syncChildren, mtdConnection);
				item.difference = 0;
				item.children = crc.getChildren();
				crc.store(writer);
			}
			mtdConnection.commit();
		} finally {
			connector.close();
		}
		writer.flush();
		host.putRequestStateInstruction("Запрос контрольных сумм на удаленном сервере");
		Core.logger.info("--- Запрос контрольных сумм на удаленном сервере {}", getLogInfo());
		NetChanel netChanel = (NetChanel) chanel;
		AgentConnection connection = netChanel.getConnection();
		AgentConnection.Request req = new AgentConnection.Request(518);
		req.setParams(params.toByteArray());
		connection.request(req);
		connection.waitForResult();
		String logInfo = getLogInfo();
		host.putRequestStateInstruction("Подсчёт контрольных сумм");
		Core.logger.info("--- Подсчёт контрольных сумм {}", logInfo);
		int changedNodeCount = 0;
		byte[][] src = req.getResult();
		// A null result from the remote side empties metaList, so no metadata is exported.
		if (src == null) {
			metaList.clear();
		} else {
			for (byte[] item : src) {
				TaggedReader reader = new TaggedReader(item);
				// Each record's tag carries the difference flags for the node id in its value; the
				// id must be one that was sent, because the lookup result is used without a null
				// check.
				while (reader.next()) {
					// тег записи содержит признаки отличия узла
					int difference = reader.getCurrentTag();
					double nodeId = reader.getDouble();
					MetaItem metaItem = metaCache.get(nodeId);
					if (difference != 0) changedNodeCount++;
					metaItem.difference = difference;
				}
			}
			// Propagation example: if a parent comes back with difference 2 and children [A, B],
			// and both are in metaCache, A and B get bit 1 set and are kept even if the remote
			// reported 0 for them. Children that were never added to metaCache are ignored.
			for (MetaItem item : metaList) {
				if ((item.difference & 2) == 2 && item.children != null) {
					for (double childId : item.children) {
						MetaItem chMetaItem = metaCache.get(childId);
						if (chMetaItem != null) {
							if (item.difference != 0) changedNodeCount++;
							chMetaItem.difference |= 1;
						}
					}
				}
			}
			// The explicit iterator allows removal during the pass without a
			// ConcurrentModificationException.
			Iterator<MetaItem> it = metaList.iterator();
			while (it.hasNext()) {
				MetaItem item = it.next();
				if (item.difference == 0) it.remove();
			}
		}
		String msg = "Найдено измененных узлов: " + changedNodeCount + " шт";
		putRequestStateLog(msg);
		Core.logger.info("--- " + msg + " {}", logInfo);
	}

	/**
	 * Text description of the replica built from the audit record and mode; both are filled during
	 * execute, so before that the id fields are zero and mode is null.
	 */
	public String getReadme() throws InformException {
		StringBuilder str = new StringBuilder();
		str.append("Реплика: ").append(NumberConverter.doubleToString(audit.replicaId));
		str.append('\n').append(mode);
		str.append("\nДата создания: ").append(DateTime.toString(DateTime.currentDateTime()));
		str.append("\nСрез данных");
		if (this.audit.dataSliceBegin != 0.0) {
			str.append(" c ").append(DateTime.toString(this.audit.dataSliceBegin));
		}
		str.append(" по ").append(DateTime.toString(this.audit.dataSliceEnd));
		str.append("\nПользователь: ");
		MtdEngine.appendUserNameForLog(str, audit.userNodeId);
		str.append("\nКанал: ");
		MtdEngine.appendNodeNameForLog(str, audit.chanelId);
		str.append("\nУзел репликации: ");
		MtdEngine.appendNodeNameForLog(str, audit.replNodeId);
		str.append("\nУзел приема: ").append(NumberConverter.doubleToString(chanel.getReceiverId()));
		if (!Strings.isVoid(Ini.AgentName)) {
			str.append("\nИмя агента: ").append(Ini.AgentName);
		}
		return str.toString();
	}

	/**
	 * Tag 11 with the node id is always written; the filter id (31) and field ids (32) follow only
	 * when requested and non-empty.
	 */
	private void writeDataReplicaNodeSpecific(ScopeItem item, boolean needSpecific, TaggedWriter out) throws IOException {
		out.putDouble(11, item.id);
		if (needSpecific) {
			if (item.filterId != 0.0) out.putDouble(31, item.filterId);
			if (item.fieldFilter != null && !item.fieldFilter.empty()) {
				out.putIntArray(32, item.fieldFilter.toArray());
			}
		}
	}

	/**
	 * Lists the configured nodes instead of exporting them. Creating scopeList switches addItem
	 * into its merge-only branch, and fullReplica is forced on. Scope 1 alone is written as tag
	 * 10; every other combination, including scope 3 or only the 4/8 flags, goes through the data
	 * variant with tag 11.
	 */
	public void getReplicaNodes(TaggedWriter out, boolean needIncludeFilter) throws InformException, IOException, SQLException {
		scopeList = new ScopeList();
		fullReplica = true;
		load();
		for (ScopeItem item : scopeList) {
			switch (item.scope & (SCOPE_METADATA | SCOPE_DATA)) {
				case SCOPE_METADATA:
					out.putDouble(10, item.id);
					break;
				case SCOPE_DATA:
				default:
					writeDataReplicaNodeSpecific(item, needIncludeFilter, out);
					break;
				case SCOPE_DATA | SCOPE_METADATA:
					writeDataReplicaNodeSpecific(item, needIncludeFilter, out);
					break;
			}
		}
	}

	/**
	 * Runs one replica: it locks, computes the period, journals empty periods as done, sends the
	 * stream, then commits or rolls back the channel and journals the result. The lock is released
	 * only in the finally block that starts after it was acquired.
	 */
	public void execute(double periodBegin0, double periodEnd0) throws ReplicationException {
		startReplicationTime = System.currentTimeMillis();
		AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
		// A non-null locker means another run already holds this node and channel. The failure is
		// journaled and thrown before the try, so the finally block's unlock does not release the
		// other run's lock.
		LockEngine.Locker replicaAlreadyLocked = LockEngine.lockReplica(replNodeId, chanel.getId(), userId);
		if (replicaAlreadyLocked != null ) {
			String msg;
			msg = replicaAlreadyLocked.getReplicaError();
			audit.timeBeginOperation = audit.timeEndOperation = DateTime.currentDateTime();
			audit.userNodeId = this.userId;
			audit.replNodeId = replNodeId;
			audit.replicaId = replicaId;
			audit.chanelId = chanel.getId();
			audit.opCode = chanel.getOperationCode();
			audit.successfullyResult = false;
			audit.resultMessage = msg;
			journal.registerReplication(ssContext, this.audit);
			throw new ReplicationException(msg).detail(getLockReplicaLogString());
		}
		try {
			double periodBegin;
			double periodEnd;
			DateTime lastSuccessfulDate;
			try {
				replicaId = Core.generateId();
				periodBegin = periodBegin0;
				periodEnd = periodEnd0;
				lastSuccessfulDate = null;
			} catch(InformException ex) {
				throw ReplicationException.remake("генерация ID реплики", getLogInfo(), ex);
			}
			try {
				audit.timeBeginOperation = DateTime.currentDateTime();
				audit.userNodeId = userId;
				audit.replNodeId = replNodeId;
				audit.replicaId = replicaId;
				audit.chanelId = chanel.getId();
				audit.opCode = chanel.getOperationCode();
				// Period rules: with distinct script bounds, a missing end (begin set, end 0)
				// becomes now. With equal bounds (including both 0) the end is now. The begin is
				// then 0 for a full replica, otherwise the last successful run's date, or the end
				// itself when there is none. Example: both 0, incremental, last success at T gives
				// [T, now].
				if (periodBegin != periodEnd && !startReplicaOnly) {
					if (periodBegin != 0.0 && periodEnd == 0.0) {
						periodEnd = DateTime.currentDateTime();
					}
				} else {
					if(startReplicaOnly) {
						periodEnd = startReplicaDate;
					} else {
						periodEnd = DateTime.currentDateTime();
					}
					if (fullReplica) {
						periodBegin = 0.0;
					} else {
						try {
							lastSuccessfulDate = journal.getLastSuccessfulReplication(ssContext, replNodeId, chanel.id);
						} catch(InformException | SQLException ex) {
							throw ReplicationException.remake("получение даты последней репликации", getLogInfo(), ex);
						}
						if (lastSuccessfulDate == null) periodBegin = periodEnd;
						else periodBegin = lastSuccessfulDate.value();
					}
				}
				// Clamps only incremental runs with a non-zero, non-empty period. Example: begin
				// 100, end 110, maxRange 3 gives end 103; an end before the begin also becomes
				// begin + maxRange.
				if (maxRange > 0.0 && periodBegin != 0.0 && periodBegin != periodEnd && !fullReplica) {
					if (periodEnd < periodBegin || periodEnd - periodBegin > maxRange) {
						periodEnd = periodBegin + maxRange;
					}
				}
				dataParam.periodBegin = periodBegin;
				dataParam.periodEnd = periodEnd;
				dataParam.backReceiverId = chanel.backReceiverId;
				dataParam.useFieldChanges = isUseFieldChanges();
				audit.dataSliceBegin = periodBegin;
				audit.dataSliceEnd = periodEnd;
				// An empty period (for example an incremental run with no previous success) is
				// journaled straight away as a success, with the end time equal to the begin, and
				// nothing is sent.
				audit.successfullyResult = (periodBegin == periodEnd);
				if (audit.successfullyResult) {
					audit.timeEndOperation = periodBegin;
					try {
						journal.registerReplication(ssContext, audit);
						return;
					} catch(InformException ex) {
						throw ReplicationException.remake("регистрация начальной реплики в журнале репликаций", getLogInfo(), ex);
					}
				}
				if(startReplicaOnly) return;
				dataParam.constants = chanel.getConstants();
				// Constants -8 and -9 of the channel receive the raw period bounds before any data
				// is read.
				Constant sliceBegin = dataParam.constants.get(-8);
				Constant sliceEnd = dataParam.constants.get(-9);
				sliceBegin.setRawValue(periodBegin);
				sliceEnd.setRawValue(periodEnd);
			} catch(ReplicationException ex) {
				this.audit.timeEndOperation = DateTime.currentDateTime();
				this.audit.successfullyResult = false;
				this.audit.resultMessage = AuditJournal.getJournalErrorText(ex);
				try {
					journal.registerReplication(ssContext, audit);
				} catch(InformException ex2) {
					Core.logger.error(null, ex2);
				}
				throw ex;
			}
			try {
				String logInfo = getLogInfo();
				host.putRequestStateInstruction("Начало передачи реплики");
				Core.logger.info("--- Начало передачи реплики {}", logInfo);
				StringBuilder propMsg = new StringBuilder();
				propMsg.append("replica props:");
				propMsg.append(" periodBegin=").append(DateTime.toString(periodBegin));
				propMsg.append(" periodEnd=").append(DateTime.toString(periodEnd));
				propMsg.append(" lastPeriod=").append(lastSuccessfulDate);
				// The script-assigned values are logged only when non-zero, separately from the
				// effective period computed above.
				if (periodBegin0 != 0.0 || periodEnd0 != 0.0 || maxRange != 0.0) {
					propMsg.append("\nscript assigned:");
					if (periodBegin0 != 0.0) propMsg.append(" periodBegin=").append(DateTime.toString(periodBegin0));
					if (periodEnd0 != 0.0) propMsg.append(" periodEnd=").append(DateTime.toString(periodEnd0));
					if (maxRange != 0.0) propMsg.append(" maxRange=").append(maxRange);
				}
				Core.logger.info(propMsg.toString());
				// The info record is rebuilt for every run, then passed to the channel's ready or
				// rollback call at the end.
				infoData.reset();
				infoOut.reset(infoData);
				putRequestStateLog("Соединение ...");
				// The writer starts with the metadata chunk size; generateReplication switches it
				// to dataChunkSize when the data stage begins.
				SendReadyTaggedWriter out = chanel.connect(replicaId);
				out.setNotifySize(mtdChunkSize);
				try {
					host.putRequestStateInstruction("Создание списка узлов...");
					try {
						// A configuration with zero nodes is an error; it and any loading failure
						// are wrapped by the catch below with the loading context.
						if (load() == 0) {
							throw new ReplicationException("Не настроены узлы для репликации ").detail(logInfo);
						}
					} catch(Throwable ex) {
						throw ReplicationException.remake("загрузка узла репликации ", logInfo, ex);
					}
					String subMode = "";
					// Deferred constraint checking is dropped when there are no tables to export.
					if (deferrableCheckConstraints) {
						if (dataList.isEmpty()) deferrableCheckConstraints = false;
						else subMode =  " (отложенная проверка ограничений)";
					}
					// Data replacement is allowed only for a full replica.
					if (!fullReplica) replaceData = false;
					// Every non-virtual, non-view table is checked before sending. Databases
					// already found to have audit enabled go into enabledDatabases so each
					// descriptor is checked once, and a missing database descriptor counts as
					// enabled. All offending tables are gathered into one message before throwing.
					if (!fullReplica && !ignoreNoneAuditTables) { // при репликации по изменениям проверяем аудит в таблицах
						putRequestStateLog("Проверка узлов");
						boolean hasDisabledAuditTable = false;
						StringBuilder msg = new StringBuilder();
						DoubleSet enabledDatabases = new DoubleSet();
						for (TableDataIO.ReplicationItem item : dataList) {
							TableDescriptor descriptor = TableDescriptor.get(item.tableId);
							switch (descriptor.getKind()) {
								case VIRTUAL:
								case VIEW:
									continue;
							}
							if (descriptor.getAuditType() == TableDescriptor.AuditType.NONE) {
								hasDisabledAuditTable = true;
								msg.append(descriptor.getCaption());
								msg.append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
								msg.append(" - отключен аудит в таблице\n");
							} else if (!enabledDatabases.contains(descriptor.getDbId())) {
								DatabaseDescriptor databaseDescriptor = descriptor.getDbDescIfExists();
								if (databaseDescriptor != null && !databaseDescriptor.isAuditEnabled()) {
									hasDisabledAuditTable = true;
									msg.append(descriptor.getCaption());
									msg.append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
									msg.append(" - отсключен аудит в подключении\n");
								}
								else enabledDatabases.add(descriptor.getDbId());
							}
						}
						if (hasDisabledAuditTable) {
							msg.append(logInfo);
							throw new ReplicationException("В реплицируемых таблицах отключен аудит данных").detail(msg.toString());
						}
					}
					// Metadata sync takes precedence over full mode, and full mode over
					// change-based mode; only the sync mode runs syncFilter.
					if (isSyncMetadata()) {
						mode = "Режим синхронизация метаданных";
						putRequestStateLog(mode);
						Core.logger.info(mode);
						try {
							syncFilter();
						} catch(Exception ex) {
							throw ReplicationException.remake("подсчёт контрольных сумм", logInfo, ex);
						}
					}
					else if(fullReplica) {
						if (replaceData) {
							mode = "Режим полная репликация с замещением данных" + subMode;
							putRequestStateLog(mode);
							Core.logger.info(mode);
						} else {
							mode = "Режим полная репликация" + subMode;
							putRequestStateLog(mode);
							Core.logger.info(mode);
						}
					} else {
						mode = "Режим репликация по изменениям" + subMode;
						putRequestStateLog(mode);
						Core.logger.info(mode);
					}
					// Header fields are written before the body; flags are sent as empty tags
					// whose presence alone carries the option.
					out.putDouble(19, userId);
					out.putDouble(27, chanel.getReceiverId());
					out.putDouble(20, replicaId);
					if (chanel.backReceiverId != 0.0)
						out.putDouble(32, chanel.backReceiverId);
					out.putDouble(26, replNodeId);
					out.putDouble(21, periodBegin);
					out.putDouble(22, periodEnd);
					if (disableAudit) out.putEmpty(24);
					if (replaceData) out.putEmpty(25);
					if (deferrableCheckConstraints) out.putEmpty(31);
					generateReplication(out);
					// Writes the closing tag, flushes, and calls finish, in that order, before
					// deciding between commit and rollback.
					out.putEmpty(99);
					out.flush();
					chanel.finish();
					this.stage = Stage.PENDING_FINISH;
					Core.logger.info("export stage {} {}", this.stage, "Формирование реплики завершено");
					putRequestStateLog("Формирование реплики завершено");
					putRequestStateLog("Ожидание завершения передачи реплики ...");
					// processedRows counts only rows from the data stage. With cancelIfNoData set
					// and no rows (including a run with no tables at all, since the counter keeps
					// its default 0), the channel is rolled back with info tag 9 and the run is
					// journaled as a success of size 0.
					if (needCancelByAbsentData()) {
						this.replicaSize = 0;
						audit.replicaSize = this.replicaSize;
						infoData.reset();
						infoOut.reset(infoData);
						infoOut.putEmpty(9);
						infoOut.flush();
						host.putRequestStateInstruction("Репликация отменена нет данных");
						chanel.rollback(this, infoData.internalBuffer(), infoData.size());
						Core.logger.info("--- Репликация отменена нет данных {}", logInfo);
						audit.timeEndOperation = DateTime.currentDateTime();
						audit.successfullyResult = true;
						journal.registerReplication(ssContext, audit);
					} else {
						// Statistics are read before commit; the replica size is read after it and
						// stored both in the info record and in the journal entry.
						this.chanel.getWriteInfo(chanelInfo);
						this.chanel.commit();
						replicaSize = chanel.getReplicaSize();
						infoOut.putDouble(10, replicaSize);
						infoOut.putDouble(1, chanel.receiverId);
						infoOut.putInt32(8, chanel.getChunkCount());
						infoOut.putDouble(2, replicaId);
						infoOut.putDouble(3, periodBegin);
						infoOut.putDouble(4, periodEnd);
						infoOut.putDouble(5, userId);
						infoOut.putAnsiIf(11, mode);
						String successMsg = shortLogInfo();
						String chanelInfo = getChanelInfo().toString();
						host.putRequestStateInstruction(successMsg);
						host.putRequestStateText(chanelInfo);
						host.putRequestStateLog(chanelInfo);
						if (!needCancelByAbsentData()) {
							try {
								audit.timeEndOperation = DateTime.currentDateTime();
								audit.successfullyResult = true;
								audit.replicaSize = replicaSize;
								double auditId = journal.registerReplication(ssContext, audit);
								// The journal id is sent in the info record only when the journal
								// returned a non-zero id.
								if (auditId != 0.0) infoOut.putDouble(12, auditId);
							} catch(InformException ex) {
								throw ReplicationException.remake("регистрация формирования реплики в журнале репликаций", logInfo, ex);
							}
						}
						infoOut.flush();
						chanel.ready(this, infoData.internalBuffer(), infoData.size());
						Core.logger.info("--- Завершение передачи реплики {}", logInfo);
					}
				} catch(AgentConnection.RemoteAgentError ex) {
					throw ReplicationException.remake(null, logInfo, ex);
				} catch(Throwable ex) {
					try {
						chanel.cancel();
					} catch(Throwable ex2) {
						Core.logger.error(null, ex2);
					}
					throw ReplicationException.remake(null, logInfo, ex);
				} finally {
					try {
						chanel.close();
					} catch(Throwable ex2) {
						Core.logger.error(null, ex2);
					}
				}
			} catch(Throwable ex) {
				StringBuilder msg = new StringBuilder();
				msg.append(getLogInfo());
				if(lastInfo != null) {
					msg.append('\n').append(lastInfo);
				}
				msg.append("\n stage ").append(stage);
				try {
					host.putRequestStateInstruction("Ошибка при передаче реплики");
				}
				catch(Exception ex2) {
					throw 	ReplicationException.remake(null, msg.toString(), ex);
				}
				Core.logger.error("--- Ошибка при передаче реплики " + getLogInfo(), ex);
				this.audit.timeEndOperation = DateTime.currentDateTime();
				this.audit.successfullyResult = false;
				this.audit.resultMessage = AuditJournal.getJournalErrorText(ex);
				try {
					journal.registerReplication(ssContext, audit);
				} catch(InformException ex2) {
					msg.append('\n').append(ex.toString());
					throw ReplicationException.remake("регистрация ошибки в журнале репликаций", msg.toString(), ex2);
				}
				throw ReplicationException.remake(null, msg.toString(), ex);
			}
		} finally {
			// Runs on every exit after the lock was taken, including the early returns for empty
			// periods and start-replica-only runs.
			LockEngine.unlockReplica(replNodeId, chanel.getId());
		}
	}

	/**
	 * True only when cancelIfNoData is set and the data stage moved no rows.
	 */
	private boolean needCancelByAbsentData() {
		return cancelIfNoData && (processedRows == 0);
	}

	/**
	 * Shorter form of getLogInfo used when the lock is refused, before a replica id exists.
	 */
	private String getLockReplicaLogString() {
		return new StringBuilder()
				.append("\"").append(MtdEngine.tryGetNodeName(replNodeId)).append('"')
				.append(" через канал ").append('"').append(MtdEngine.tryGetNodeName(chanel.getId())).append('"')
				.append(" [replnode-id:").append(NumberConverter.doubleToString(replNodeId))
				.append(", chanel-id: ").append(NumberConverter.doubleToString(chanel.getId()))
				.append(", session-id: ").append((long) host.getSessionID())
				.append(']').toString();
	}

	/**
	 * Needs both channel and host to be non-null.
	 */
	private String getLogInfo() {
		return new StringBuilder()
				.append("\"").append(MtdEngine.tryGetNodeName(replNodeId)).append('"')
				.append(" через канал ").append('"').append(MtdEngine.tryGetNodeName(chanel.getId())).append('"')
				.append(" [replnode-id: ").append(NumberConverter.doubleToString(replNodeId))
				.append(", chanel-id: ").append(NumberConverter.doubleToString(chanel.getId()))
				.append(", replica-id: ").append(NumberConverter.doubleToString(replicaId))
				.append(", receiver-id: ").append(NumberConverter.doubleToString(chanel.receiverId))
				.append(", back-receiver-id: ").append(NumberConverter.doubleToString(chanel.backReceiverId))
				.append(", session-id: ").append((long) host.getSessionID())
				.append(']').toString();
	}

	private String shortLogInfo() {
		return "Репликация '" + MtdEngine.tryGetNodeName(chanel.getId()) + "'";
	}

	Connector metabaseConnector() {
		return metabaseConnector;
	}

	/**
	 * Full and sync modes accept any time; otherwise the period is half-open: with begin 10 and
	 * end 20, time 10 is processed and 20 is not.
	 */
	boolean isProcessNodeByTime(double time) {
		return (fullReplica || syncMetadata) || ((dataParam.periodBegin <= time) && (time < dataParam.periodEnd));
	}

	/**
	 * If host.idle throws, the error is rethrown with the agent stop reason and/or the host cancel
	 * reason, joined by a newline when both exist, or wrapped alone when neither exists. Channel
	 * statistics are refreshed only if that call returns, and their errors are logged, not thrown.
	 */
	public void idle() {
		if(host != null)
			try {
				host.idle();
			}
			catch(Throwable ex) {
				String reason = null;
				try {
					String reason1 = Core.getAgentStopReason();
					String reason2 = host.getCancelReason();
					if (reason1 != null) reason = reason1;
					if (reason2 != null) {
						if (reason == null) reason = reason2;
						else reason = reason + '\n' + reason2;
					}
				} catch(Throwable ex2) {
					Core.logger.error(null, ex2);
				}
				if(reason == null) throw InformException.wrap(ex);
				throw InformException.detail(ex, reason);
			}
		try {
			updateChanelInfo();
		} catch(Throwable ex) {
			Core.logger.error(null, ex);
		}
	}

	void addSharedConf(double id) {
		// sharedConf stops a configuration from being queued twice; load() reads conf.size() on
		// every pass, so ids added while a configuration is loading are still processed in the
		// same loop.
		if(!this.sharedConf.add(id)) return;
		conf.add(id);
	}

	/**
	 * Called back while configurations load. With scopeList set it only records or merges the
	 * node's scope; otherwise it fills the metadata and data lists.
	 */
	void addItem(final Node node, final int option, final ReplicationConf.Conf conf) throws InformException {
		if (scopeList != null) {
			final double id = node.getId();
			ScopeItem s = scopeList.get(id);
			if (s == null) {
				s = new ScopeItem(id, conf.includeDataFilter, conf.fieldFilter, option);
				scopeList.put(s);
			}
			else {
				// The first time a data scope is added to an existing entry, its filter is
				// replaced by the filter of the configuration that brought the data scope; field
				// filters are merged only when both sides have one.
				if((option & SCOPE_DATA) != 0 && (s.scope & SCOPE_DATA) == 0) s.filterId = conf.includeDataFilter;
				s.scope |= option;
				if(s.fieldFilter != null && conf.fieldFilter != null)
					for(Cursor.Integer c : conf.fieldFilter) s.fieldFilter.add(c.value);
			}
			return;
		}
		// A node seen again keeps one MetaItem: child sync turns on if any occurrence asks for it,
		// authentication-only stays only if every occurrence asks for it, and a table gains
		// hasData once any occurrence includes data.
		if ((option & SCOPE_METADATA) != 0) {
			MetaItem item = metaCache.get(node.getId());
			if (item == null) {
				item = new MetaItem(node, (option & SYNC_CHILDREN) != 0, (option & AUTHENTICATION_ONLY) != 0);
				metaCache.add(item);
				metaList.add(item);
				if (node.getType() == NodeType.TABLE) {
					hasTableNodes = true;
					item.hasData = (option & SCOPE_DATA) != 0;
				}
			} else {
				if ((option & SYNC_CHILDREN) != 0) item.syncChildren = true;
				if ((option & AUTHENTICATION_ONLY) == 0) item.authenticationOnly = false;
				if (node.getType() == NodeType.TABLE && !item.hasData) item.hasData = (option & SCOPE_DATA) != 0;
			}
		}
		// Items equal under isEqual are merged: a non-slice request wins (useDataSlice becomes
		// false) and field filters are unioned. Only new items added without the metadata flag go
		// to checkDataList for the structure check.
		if ((option & SCOPE_DATA) != 0) {
			TableDataIO.ReplicationItem param = new TableDataIO.ReplicationItem();
			param.tableId = node.getId();
			if (param.tableId == node.getId()) {
				param.includeFilter = conf.includeDataFilter;
				param.excludeFilter = conf.excludeDataFilter;
				if (conf.fieldFilter != null) param.fieldFilter = conf.fieldFilter;
			}
			param.useDataSlice = !fullReplica;
			for (TableDataIO.ReplicationItem item : dataList) {
				if (item.isEqual(param)) {
					if (!param.useDataSlice) item.useDataSlice = false;
					if (param.fieldFilter != null) {
						for (Cursor.Integer c : param.fieldFilter) {
							if (item.fieldFilter == null) item.fieldFilter = new IntegerSet();
							item.fieldFilter.add(c.value);
						}
					}
					param = null;
					break;
				}
			}
			if (param != null) {
				dataList.add(param);
				if ((option & SCOPE_METADATA) == 0) this.checkDataList.add(param);
			}
		}
	}

	/**
	 * Tag 32 sets field-change mode and tag 33 enables deferred constraint checks; other tags are
	 * ignored, and replNodeId 0 skips reading entirely.
	 */
	private void loadProps() throws InformException, IOException {
		if (replNodeId == 0.0) return;
		TaggedReader in = new TaggedReader(MtdEngine.getNodeContent(replNodeId));
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 32: {
					setUseFieldChanges(in.getInt());
					break;
				}
				case 33: {
					setDeferrableCheckConstraints(true);
					break;
				}
			}
		}
	}

	/**
	 * Returns the sum of node counts reported by each configuration, starting from the replication
	 * node itself.
	 */
	private int load() throws InformException, IOException, SQLException {
		addSharedConf(replNodeId);
		int nodeCount = 0;
		for (int i = 0; i < conf.size(); i++) {
			Double confId = conf.get(i);
			ReplicationConf c = new ReplicationConf(confId, this);
			nodeCount += c.getNodes();
		}
		return nodeCount;
	}

	/**
	 * Orders by tree level first, then parent id, then order number among siblings, so parents are
	 * written before their children.
	 */
	private static class ItemComparator implements Comparator<MetaItem> {
		@Override
		public int compare(MetaItem o1, MetaItem o2) {
			if (o1.level != o2.level) return o1.level - o2.level;
			if (o1.node.getParentId() != o2.node.getParentId()) {
				if (o1.node.getParentId() < o2.node.getParentId()) return -1;
				return 1;
			}
			return o1.node.getOrderNo() - o2.node.getOrderNo();
		}
	}

	/**
	 * Sends only the node id and its child list; a node without children produces no output.
	 */
	private void replicateSyncChildren(Node node, TaggedWriter out) throws Exception {
		idle();
		double[] children = node.getChildren(metabaseConnector);
		if (children == null || children.length == 0) return;
		infoOut.putDouble(6, node.getId());
		out.putDouble(1, node.getId());
		out.putRaw(14, LittleEndian.doubleArrayToBinary(children));
		out.notifyReady();
	}

	/**
	 * With replicatedItem set, only id, parent and type are sent; otherwise the full node record
	 * is read from the metabase and written, with tag 30 marking a table that also has data. Tag
	 * 15 closes the record in both cases.
	 */
	private void replicateMetadata(Node node, TaggedWriter out, boolean syncChildren, boolean hasData, MetaItem replicatedItem) throws Exception {
		idle();
		if (replicatedItem != null) {
			out.putDouble(1, node.getId());
			out.putDouble(2, node.getParentId());
			out.putInt32(3, node.getType());
		} else {
			MetadataNodeReader mtd = MetadataNodeReader.createNode(ssContext, node.getId(), metabaseConnector.connection(), true);
			Core.logger.debug("Репликация узла {} {}", NumberConverter.doubleToString(mtd.id), mtd.name);
			infoOut.putDouble(6, mtd.id);
			out.putDouble(1, mtd.id);
			out.putDouble(2, mtd.parentId);
			out.putInt32(3, mtd.type);
			out.putAnsiIf(4, mtd.name);
			out.putAnsiIf(5, mtd.identName);
			out.putAnsiIf(6, mtd.description);
			out.putDouble(7, mtd.ownerId);
			out.putInt32(8, mtd.orderNo);
			out.putDouble(9, mtd.creationTime);
			out.putDouble(10, mtd.modificationContentTime);
			out.putDouble(11, mtd.modificationUserId);
			out.putRaw(12, mtd.attributesContent);
			if (mtd.content != null && mtd.content.length != 0) out.putRaw(13, mtd.content);
			else out.putEmpty(13);
			if (hasData) {
				out.putEmpty(30);
			}
			if (syncChildren) {
				idle();
				double[] children = node.getChildren(metabaseConnector);
				if (children != null && children.length != 0) out.putRaw(14, LittleEndian.doubleArrayToBinary(children));
			}
			// maxTransEndTime starts at 0, so the first node time seen replaces audit.dataSliceEnd
			// even if it is earlier than the period end; after that only later times replace it.
			// updateDataParams shares the same maximum.
			if(!fullReplica) {
				double nodeTime = DateTime.fromUnixTime(node.lastModificationTime());
				if(this.maxTransEndTime < nodeTime) {
					this.maxTransEndTime = nodeTime;
					this.audit.dataSliceEnd = nodeTime;
				}
			}
		}
		idle();
		out.putEmpty(15);
		out.notifyReady();
	}

	/**
	 * The hash and salt are nested in their own tagged block under tag 23, with an optional child
	 * list, instead of the full node record.
	 */
	private void replicateAuthentication(UserNode node, TaggedWriter out, boolean syncChildren) throws Exception {
		ByteArrayOutputStream authentication = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(authentication);
		writer.putRaw(101, node.getSecurityHash());
		writer.putRaw(102, node.getSecuritySalt());
		writer.flush();
		out.putDouble(1, node.getId());
		out.putRaw(23, authentication);
		if (syncChildren) {
			double[] children = node.getChildren(metabaseConnector);
			if (children != null && children.length != 0) out.putRaw(14, LittleEndian.doubleArrayToBinary(children));
		}
		out.putEmpty(15);
		out.notifyReady();
		if(!fullReplica) {
			double nodeTime = DateTime.fromUnixTime(node.lastModificationTime());
			if(this.maxTransEndTime < nodeTime) {
				this.maxTransEndTime = nodeTime;
				this.audit.dataSliceEnd = nodeTime;
			}
		}
	}

	/**
	 * For slice items, fetches per database the earliest change begin and the latest and earliest
	 * transaction end inside the open interval (periodBegin, periodEnd), and caches them in
	 * transParams. It returns false when there are no matching transactions; that case is not
	 * cached, so later tables of the same database query again. Non-slice items leave dataParam's
	 * times as last set.
	 */
	private boolean updateDataParams(TableDataIO.ReplicationItem item) throws SQLException {
		if (item.useDataSlice) {
			TableDescriptor tableDescriptor = TableDescriptor.get(item.tableId);
			double databaseId = tableDescriptor.getDbId();
			TransParams tp = transParams.get(databaseId);
			if (tp == null) {
				DatabaseDescriptor databaseDescriptor = tableDescriptor.getDatabaseDescriptor();
				SqlStringBuilder sql = new SqlStringBuilder();
				sql.append("select min(T.").append(TableDataAudit.TRANS_AUDIT_BEGIN_FIELD);
				sql.append("), max(T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD);
				sql.append("), min(T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD);
				sql.append(") from ");
				databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sql.getBuilder());
				sql.append(" T where ?<T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD);
				sql.append(" and T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD);
				sql.append("<? and (");
				// The third parameter exists only in this branch, which keeps the bind order in
				// step with the SQL text.
				if (chanel.backReceiverId != 0.0) {
					// пропускаем транзакции, пришедшие от узла обратного приёма
					sql.append("T.").append("REPL_NODE_ID").append("<>? or ");
				}
				sql.append("T.").append("REPL_NODE_ID").append(" is null)");
				DatabaseConnection connection = connectionManager.getConnection(databaseId, "Replication.updateDataParams");
				PreparedStatement statement = connection.prepareStatement(sql.toString());
				double minChangesTime;
				double maxEndTime;
				double minEndTime;
				try {
					statement.setDateTime(1, dataParam.periodBegin);
					statement.setDateTime(2, dataParam.periodEnd);
					if (chanel.backReceiverId != 0.0) statement.setDouble(3, chanel.backReceiverId);
					ResultSet resultSet = statement.executeQuery(ssContext);
					try {
						if (!resultSet.next()) return false;
						minChangesTime = resultSet.getDateTime(1);
						if (resultSet.wasNull()) return false;
						maxEndTime = resultSet.getDateTime(2);
						if (resultSet.wasNull()) return false;
						minEndTime = resultSet.getDateTime(3);
						if (resultSet.wasNull()) return false;
					} finally {
						resultSet.close();
					}
				} finally {
					statement.close();
				}
				tp = new TransParams(databaseId, minChangesTime, minEndTime, maxEndTime);
				this.transParams.add(tp);
				if(this.maxTransEndTime < maxEndTime) {
					this.maxTransEndTime = maxEndTime;
					this.audit.dataSliceEnd = maxEndTime;
				}
			}
			dataParam.minChangesTime = tp.minTime;
			dataParam.minTransEndTime = tp.minEndTime;
			dataParam.maxTransEndTime = tp.maxTime;
		}
		return true;
	}

	/**
	 * Cached per-database transaction time bounds, keyed by database id.
	 */
	private static class TransParams implements DoubleHash.Entry {
		final double databaseId;
		final double minTime;
		final double minEndTime;
		final double maxTime;

		private TransParams(double databaseId, double minChangesTime, double minEndTime, double maxEndTime) {
			this.databaseId = databaseId;
			this.minTime = minChangesTime;
			this.minEndTime = minEndTime;
			this.maxTime = maxEndTime;
		}

		@Override
		public double key() {
			return databaseId;
		}
	}

	/**
	 * Writes three phases in fixed order: table structure checks, metadata (table nodes, then all
	 * nodes), then table rows. Each phase starts with its own empty marker tag, and the first two
	 * end with a channel flush.
	 */
	private void generateReplication(SendReadyTaggedWriter out) throws Exception {
		if (!checkDataList.isEmpty()) {
			this.stage = Stage.CHECK_TABLES;
			host.putRequestStateInstruction("Проверка структур таблиц...");
			// checkStruct is declared inside the loop, so tag 28 is written before every table
			// that reaches this point. Internal tables get a synthetic field with id -1 typed as
			// the primary key, abstract fields are skipped, and a table with no fields sends
			// nothing more.
			for (TableDataIO.ReplicationItem item : checkDataList) {
				ByteArrayOutputStream checkStruct = null;
				TaggedWriter writer = null;
				try {
					replicationInfo(MtdEngine.getValidNode(item.tableId));
					TableDescriptor descriptor = TableDescriptor.get(item.tableId);
					switch (descriptor.getKind()) {
						case VIRTUAL:
						case VIEW: {
							continue;
						}
					}
					if (checkStruct == null) {
						out.putEmpty(28);
						checkStruct = new ByteArrayOutputStream();
						writer = new TaggedWriter(checkStruct);
					} else {
						checkStruct.reset();
						writer.reset(checkStruct);
					}
					if (descriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
						writer.putInt32(1, -1);
						writer.putInt32(2, DataType.PRIMARY_KEY.toInt());
						writer.putString(3, "ID");
					}
					for (FieldDescriptor field : descriptor.getFields()) {
						if (field.isAbstract()) continue;
						writer.putInt32(1, field.getId());
						writer.putInt32(2, field.getType().toInt());
						writer.putString(3, field.getCaption());
					}
					writer.flush();
					if (checkStruct.size() == 0) continue;
					out.putDouble(29, item.tableId);
					out.putRaw(202, checkStruct.internalBuffer(), checkStruct.size());
				} catch(AgentConnection.RemoteAgentError ex) {
					throw ReplicationException.remake(null, getLogInfo(), ex);
				} catch(Throwable ex) {
					String msg = "проверка структуры талицы " +
							MtdEngine.tryGetNodeName(item.tableId) + " " + NumberConverter.doubleToString(item.tableId);
					throw ReplicationException.remake(msg, getLogInfo(), ex);
				}
			}
			chanel.flush();
		}
		if (!metaList.isEmpty()) {
			this.stage = Stage.EXPORT_TABLE_NODE;
			host.putRequestStateInstruction("Репликация метаданных...");
			host.putRequestStateProgressMin(0);
			host.putRequestStateProgressMax(this.metaList.size());
			// Sorting by ItemComparator puts ancestors first, so the receiver meets parents before
			// children.
			Collections.sort(metaList, new ItemComparator());
			int progress = 0;
			host.putRequestStateProgressPosition(progress);
			if (hasTableNodes) {
				putRequestStateLog("Метаданные таблиц:");
				out.putEmpty(16);
				for (MetaItem item : metaList) {
					if (item.node.getType() != NodeType.TABLE) continue;
					try {
						// In sync mode, a table received from the back receiver whose children are
						// synced sends only its child list and does not advance progress.
						if (chanel.backReceiverId != 0.0 &&
								chanel.backReceiverId == item.node.getReplNodeId() &&
								isSyncMetadata() && item.syncChildren) {
							replicationInfo(item.node);
							replicateSyncChildren(item.node, out);
							continue;
						} else {
							replicationInfo(item.node);
							replicateMetadata(item.node, out, item.syncChildren, item.hasData, null);
						}
					} catch(AgentConnection.RemoteAgentError ex) {
						throw ReplicationException.remake(null, getLogInfo(), ex);
					} catch(Throwable ex) {
						String msg = "метаданные таблицы " +
								item.node.getName() + " [" + NumberConverter.doubleToString(item.node.getId()) + ']';
						throw ReplicationException.remake(msg, getLogInfo(), ex);
					}
					host.putRequestStateProgressPosition(++progress);
				}
			}
			stage = Stage.EXPORT_NODE;
			out.putEmpty(17);
			if ((metaList.isEmpty() == false)) putRequestStateLog("Метаданные:");
			// Every node is visited again here, including tables already sent; type 12 nodes get
			// only the id, parent and type header, and type 3 user nodes marked
			// authentication-only send just their credentials.
			for (MetaItem item : metaList) {
				try {
					switch (item.node.getType()) {
						case 12: {
							replicationInfo(item.node);
							replicateMetadata(item.node, out, item.syncChildren, item.hasData, item);
							break;
						}
						case 3: {
							if (item.authenticationOnly && item.node instanceof UserNode) {
								replicationInfo(item.node);
								replicateAuthentication((UserNode) item.node, out, item.syncChildren);
								host.putRequestStateProgressPosition(++progress);
							} else {
								if (chanel.backReceiverId != 0.0 &&
										chanel.backReceiverId == item.node.getReplNodeId() &&
										isSyncMetadata() && item.syncChildren) {
									replicationInfo(item.node);
									replicateSyncChildren(item.node, out);
								} else {
									replicationInfo(item.node);
									replicateMetadata(item.node, out, item.syncChildren, false, null);
									host.putRequestStateProgressPosition(++progress);
								}
							}
							break;
						}
						default: {
							if (chanel.backReceiverId != 0.0 &&
									chanel.backReceiverId == item.node.getReplNodeId() &&
									isSyncMetadata() && item.syncChildren) {
								replicationInfo(item.node);
								replicateSyncChildren(item.node, out);
							} else {
								replicationInfo(item.node);
								replicateMetadata(item.node, out, item.syncChildren, false, null);
								host.putRequestStateProgressPosition(++progress);
							}
							break;
						}
					}
				} catch(AgentConnection.RemoteAgentError ex) {
					throw ReplicationException.remake(null, getLogInfo(), ex);
				} catch(Throwable ex) {
					String msg = "метаданные узла " +
							item.node.getName() + " [" + NumberConverter.doubleToString(item.node.getId()) + ']';
					throw ReplicationException.remake(msg, getLogInfo(), ex);
				}
			}
			chanel.flush();
		}
		if (!dataList.isEmpty()) {
			this.stage = Stage.EXPORT_TABLE_DATA;
			// Larger chunks apply from here on, so row data is sent in bigger pieces than
			// metadata.
			out.setNotifySize(dataChunkSize);
			host.putRequestStateInstruction("Репликация данных...");
			host.putRequestStateProgressMin(0);
			host.putRequestStateProgressMax(dataList.size());
			int progress = 0;
			host.putRequestStateProgressPosition(progress);
			out.putEmpty(18);
			TableDataIO io = new TableDataIO(this.ssContext, this.host);
			io.setIdler(this);
			processedRows = 0;
			putRequestStateLog("Репликация данных");
			for (TableDataIO.ReplicationItem item : dataList) {
				TableDataIO.RowStats stats = null;
				TableDescriptor descriptor = null;
				long transferBegin = 0L;
				try {
					replicationInfo(MtdEngine.getValidNode(item.tableId));
					descriptor = TableDescriptor.get(item.tableId);
					// Virtual and view tables produce no stats and are not counted. A slice item
					// on a table without audit is only reported, and when updateDataParams finds
					// no transactions the shared empty stats are used.
					switch (descriptor.getKind()) {
						case VIRTUAL:
						case VIEW: {
							break;
						}
						default:
							if (item.useDataSlice && descriptor.getAuditType() == TableDescriptor.AuditType.NONE) {
								StringBuilder msg = new StringBuilder();
								msg.append('!');
								msg.append(descriptor.getCaption()).append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
								msg.append(" - отключен аудит данных");
								putRequestStateLog(msg.toString());
								Core.logger.info("export stage {} {}", this.stage, msg.toString());
							} else {
								Core.logger.debug("Репликация данных {} {}", NumberConverter.doubleToString(item.tableId), NumberConverter.doubleToString(item.includeFilter));
								transferBegin = chanel.getTransferSize();
								if (updateDataParams(item)) {
									stats = io.replicate(item, dataParam, connectionManager, out);
								} else {
									stats = emptyRowStats;
								}
							}
							break;
					}
				} catch(AgentConnection.RemoteAgentError ex) {
					throw ReplicationException.remake(null, getLogInfo(), ex);
				} catch(Throwable ex) {
					String msg = "получение данных " +
							MtdEngine.tryGetNodeName(item.tableId) + " " + NumberConverter.doubleToString(item.tableId);
					throw ReplicationException.remake(msg, getLogInfo(), ex);
				}
				// Bytes per table are the growth of the channel transfer counter around the
				// export; the counter is read even when the table was skipped.
				long transferEnd = chanel.getTransferSize();
				if (stats != null) {
					StringBuilder msg = new StringBuilder();
					msg.append("  (").append(stats.modified).append(" измененных ");
					msg.append(stats.deleted).append(" удаленных строк, ");
					msg.append(transferEnd - transferBegin).append(" байт)");
					putRequestStateLog(msg.toString());
					msg = new StringBuilder();
					if (descriptor != null) msg.append(descriptor.toString());
					msg.append("  (передано: ").append(stats.modified).append(" измененных ");
					msg.append(stats.deleted).append(" удаленных строк)");
					Core.logger.info("export stage {} {}", this.stage, msg.toString());
					// This total decides the cancel-if-no-data check in execute.
					processedRows += stats.deleted + stats.modified;
				}
				host.putRequestStateProgressPosition(++progress);
			}
		}
	}

	/**
	 * Lock entry for a replication node and channel pair, holding the user and start time shown in
	 * its error text.
	 */
	private static class ReplicationLock extends NodeLock {
		double userId;
		long time;

		ReplicationLock(double replNodeId, double chanelId, double userId) {
			super(replNodeId, chanelId);
			this.userId = userId;
			time = System.currentTimeMillis();
		}

		@Override
		public String getErrorText() {
			return new StringBuilder()
					.append("Репликация \"").append(MtdEngine.tryGetNodeName(nodeId)).append("\"").append(" [").append((long) nodeId).append(']')
					.append(" по каналу \"").append(MtdEngine.tryGetNodeName(lockId)).append("\"").append(" [").append((long) lockId).append(']')
					.append(" уже выполняется\n пользователь \"").append(MtdEngine.tryGetUserName(userId)).append("\"").append(" [").append((long) userId).append(']')
					.append(" время начала ").append(DateTime.toString(DateTime.fromUnixTime(time)))
					.toString();
		}

		@Override
		public void throwError() {
			throw new ReplicationException(getErrorText(), null);
		}
	}

	/**
	 * Scope of one node in getReplicaNodes mode; scope holds the SCOPE_ and option bits merged
	 * from every configuration naming the node.
	 */
	private static class ScopeItem implements DoubleHash.Entry {
		final double id;
		double filterId;
		final IntegerSet fieldFilter;
		int scope;

		private ScopeItem(double id, double filterId, IntegerSet fieldFilter, int scope) {
			this.id = id;
			this.filterId = filterId;
			this.fieldFilter = fieldFilter;
			this.scope = scope;
		}

		@Override
		public double key() {
			return id;
		}
	}


	/**
	 * Keeps insertion order for output while allowing lookup by node id.
	 */
	private static class ScopeList implements Iterable<ScopeItem> {

		@Override
		public Iterator<ScopeItem> iterator() {
			return order.iterator();
		}

		public ScopeItem get(double id) {
			return hash.get(id);
		}

		public void put(ScopeItem s) {
			hash.add(s);
			order.add(s);
		}

		final DoubleHash<ScopeItem> hash = new DoubleHash<>();
		final ArrayList<ScopeItem> order = new ArrayList<>();
	}

	/**
	 * Filled step by step in execute and updated by the metadata and data stages through
	 * dataSliceEnd; every journal write uses this one record.
	 */
	private final AuditJournal.ReplicationParams audit = new AuditJournal.ReplicationParams();
	private final ServerSideHost host;
	protected final ReplicaContext ssContext;
	private final ReplicationChanel chanel;
	private final double replNodeId;
	private double userId;
	private boolean startReplicaOnly = false;
	/**
	 * Defaults to the time the object was created; used only after setStartReplicaDate.
	 */
	private double startReplicaDate = DateTime.currentDateTime();
	private boolean fullReplica = false;
	private boolean syncMetadata = false;
	private boolean disableAudit = false;
	private boolean replaceData = false;
	private boolean cancelIfNoData = false;
	private int useFieldChanges = 0;
	private boolean deferrableCheckConstraints = false;
	/**
	 * Info record sent with ready() or rollback(); reset at the start of each run and again before
	 * a rollback.
	 */
	private final ByteArrayOutputStream infoData = new ByteArrayOutputStream();
	private final TaggedWriter infoOut = new TaggedWriter(infoData);
	private final ReplicationChanel.WriteInfo chanelInfo;
	private long replicaSize = 0L;
	private final AbstractConnectionManager connectionManager;
	private final Connector metabaseConnector;
	private double replicaId;
	/**
	 * Reset to 0 at the start of the data stage and summed from each table's modified and deleted
	 * counts.
	 */
	private int processedRows;
	private final DataParam dataParam = new DataParam();
	/**
	 * Holds the same MetaItem objects as metaList, keyed by node id; syncFilter removes items only
	 * from metaList.
	 */
	private final DoubleHash<MetaItem> metaCache = new DoubleHash<>();
	private final ArrayList<MetaItem> metaList = new ArrayList<>();
	private boolean hasTableNodes = false;
	private final ArrayList<TableDataIO.ReplicationItem> dataList = new ArrayList<>();
	/**
	 * Subset of dataList whose tables were added without metadata, so their structure is checked
	 * before rows are sent.
	 */
	private final ArrayList<TableDataIO.ReplicationItem> checkDataList = new ArrayList<>();
	private final DoubleSet sharedConf = new DoubleSet();
	/**
	 * Configuration ids to load, in order; load() also visits entries appended while it runs.
	 */
	private final DoubleList conf = new DoubleList(8);
	private Stage stage = Stage.CONNECTING_TO_REMOTE_SERVER;
	private String lastInfo = null;
	private boolean requestStateLogEnabled = true;
	private int mtdChunkSize = MTD_CHUNK_SIZE;
	private int dataChunkSize = DATA_CHUNK_SIZE;
	private String mode = null;
	private boolean ignoreNoneAuditTables = false;
	private double maxRange = 0.0;
	private long startReplicationTime;
	/**
	 * Non-null only during getReplicaNodes, where it turns addItem into scope collection.
	 */
	private ScopeList scopeList = null;

	private final DoubleHash<TransParams> transParams = new DoubleHash<>();
	/**
	 * Largest node modification or transaction end time seen so far; each new maximum is also
	 * written to audit.dataSliceEnd.
	 */
	private double maxTransEndTime = 0.0;

	/**
	 * Shared zero-count stats used when a table has no transactions in the period.
	 */
	private static final TableDataIO.RowStats emptyRowStats = new TableDataIO.RowStats();

}
