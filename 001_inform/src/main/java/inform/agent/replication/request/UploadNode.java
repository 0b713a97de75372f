package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.replication.ReplTags;
import inform.agent.replication.TableDataIO;
import inform.agent.replication.UploadParams;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Loads an exported node (as DownloadNode and DownloadTableData give it, or a pex entry) into the
 * existing node of the request: its attributes and content (TAG_EX_NODE_ATTRS), then the records of
 * a table, packed (TAG_EX_NODE_DATA_COMPRESSED, each a deflate stream) or not (TAG_EX_NODE_DATA).
 * Options: the export id (TAG_EX_REPLICA_ID), the file (TAG_EX_FILE_NAME), no moving of the node
 * (TAG_EX_DONT_MOVE_NODES), fields of the data (TAG_EX_FIELD_LIST), replacing of the data
 * (TAG_EX_REPLACE_DATA), data audit (TAG_EX_AUDIT_DATA, TAG_EX_DETAILED_AUDIT).
 */
public class UploadNode extends Request {

	public UploadNode(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable {
		// Admins may always upload; other users need canUploadPex in their user interface.
		if (security().role() != UserRole.ADMIN) {
			AccountNode.UserInterface ui = security().getUserInterface();
			if (!ui.canUploadPex) {
				double userId = getUserID();
				throw new InformException("Пользователю " + MtdEngine.tryGetUserName(userId) + " [" + NumberConverter.doubleToString(userId)
						+ "] запрещено загружать пекс");
			}
		}
		uploadNode(getNodeID(), new UploadNodeSet(ssContext, this, false), ssContext, this, createRequestContentReader());
		sendResult();
	}

	/**
	 * The attributes are applied before the first data, when all options before it are known; the
	 * data of all parts is committed together at the end.
	 */
	public static void uploadNode(double nodeId, UploadNodeSet set, SSContext ssContext, ServerSideHost host, TaggedReader in) throws Throwable {
		// Refused before anything is read or changed.
		if (Ini.ReadonlyMode) {
			throw new InformException("Агент запущен в режиме только для чтения!");
		}
		set.node = MtdEngine.getValidNodeSync(ssContext, nodeId);
		// Defaults; the option tags below change them, and an option takes effect only for the
		// data parts that follow it.
		set.moveNodes = true;
		set.params = new UploadParams(0, null);
		set.tableData = new TableDataIO(ssContext, host);
		Connector.Metabase connector = new Connector.Metabase("UploadNode");
		try {
			set.arg = new Node.ModifyNodeArg(host, connector, NodeStatus.MODIFIED, host.security());
			while (in.next()) {
				switch (in.getCurrentTag()) {
					case ReplTags.TAG_EX_REPLICA_ID:
						set.replicaId = in.getDouble();
						set.params.replicaId = set.replicaId;
						break;
					case ReplTags.TAG_EX_FILE_NAME:
						set.arg.auditComment = "Загрузка из файла " + in.getString();
						break;
					case ReplTags.TAG_EX_DONT_MOVE_NODES:
						set.moveNodes = false;
						break;
					case ReplTags.TAG_EX_FIELD_LIST:
						// Field ids add up over repeated tags.
						for (int id : LittleEndian.toIntArray(in.getRaw())) set.fields.add(id);
						break;
					case ReplTags.TAG_EX_NODE_ATTRS:
						set.attributes = in.getRaw();
						break;
					case ReplTags.TAG_EX_AUDIT_DATA:
						set.params.auditData = true;
						break;
					case ReplTags.TAG_EX_DETAILED_AUDIT:
						set.params.detailedAuditData = true;
						break;
					case ReplTags.TAG_EX_REPLACE_DATA:
						set.params.replaceData = true;
						break;
					case ReplTags.TAG_EX_NODE_DATA:
						// The attributes must be in place before the records of the table are
						// loaded.
						set.applyAttribute(set.arg);
						set.upload(new TaggedReader(in.getRaw()));
						break;
					case ReplTags.TAG_EX_NODE_DATA_COMPRESSED:
						set.applyAttribute(set.arg);
						// Each compressed part is a deflate stream of its own, inflated as it is
						// read.
						set.upload(new TaggedReader(new InflaterInputStream(new ByteArrayInputStream(in.getRaw()))));
						break;
				}
			}
			// Also covers a request with attributes and no data.
			set.applyAttribute(set.arg);
			if (set.upload != null) {
				// The data of all parts is committed first, then the metabase changes.
				set.upload.applyEngine.commit();
			}
			connector.commit();
		} catch (Throwable ex) {
			if (set.upload != null) {
				try {
					// A failing rollback is only logged, so the error thrown is the first one,
					// with the node id and name added.
					set.upload.applyEngine.rollback();
				} catch (Throwable e) {
					Core.logger.error(null, e);
				}
			}
			throw InformException.detail(ex, "[" + NumberConverter.doubleToString(nodeId) + "] " + MtdEngine.tryGetNodeName(nodeId));
		} finally {
			if (set.upload != null) {
				// Closed whether it committed or not; cleared so the set keeps no closed upload.
				set.tableData.closeUpload(set.upload);
				set.upload = null;
			}
			connector.close();
		}
		// Reached only after a successful commit, since an error is thrown above.
		if (set.securityChanged) {
			AccountNode.invalidateSecurity();
		}
	}
}
