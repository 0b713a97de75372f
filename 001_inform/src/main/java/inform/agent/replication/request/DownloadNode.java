/*
 * Exports one metadata node for replication. Users other than ADMIN need the canWritePex
 * permission. The response carries a binary header under tag 1 and, if requested, the node's
 * attributes under tag 2, with an optional pin id under tag 19. Table data is rejected and has to
 * be requested separately.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.replication.DownloadParams;

public class DownloadNode extends Request {

    public DownloadNode(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    @Override
    public void execute() throws Throwable {
        // Administrators skip the permission check.
        if (security().role() != UserRole.ADMIN) {
        	AccountNode.UserInterface ui = security().getUserInterface();
            if (!ui.canWritePex) {
                double userId = getUserID();
                String userName = MtdEngine.tryGetUserName(userId);
                throw new InformException("Пользователю " + userName + " [" + NumberConverter.doubleToString(userId)
                        + "] запрещено выгружать в пекс");
            }
        }
        TaggedReader in = createRequestContentReader();
        DownloadParams params = new DownloadParams();
        params.parse(in);
        final RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        double requestNodeId = getNodeID();
        Node node = MtdEngine.getValidNodeSync(ssContext, requestNodeId);

        // The little-endian header is id and parent id as doubles, then the type and a zero as
        // ints: 8 + 8 + 4 + 4 = 24 bytes.
        ByteArrayOutputStream tagNodeHeader = new ByteArrayOutputStream();
        LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(tagNodeHeader);
        data.writeDouble(node.getId());
        data.writeDouble(node.getParentId());
        data.writeInt(node.getType());
        // This fourth field is always written as 0.
        data.writeInt(0);
        data.flush();
        out.putRaw(1, tagNodeHeader);
        if (params.isProcessAttributes()) {
            ByteArrayOutputStream attributes = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(attributes);
            // The metabase connector is committed only after replicationStore succeeds, and the
            // finally block closes it on success or failure.
            Connector.Metabase connector = new Connector.Metabase();
            try {
                double pinId = node.replicationStore(writer, 13, connector, client());
                connector.commit();
                // A pin id of 0 writes no tag 19, and tag 19 comes before the attributes under tag
                // 2.
                if (pinId != 0) {
                    out.putDouble(19, pinId);
                }
            } finally {
                connector.close();
            }
            // The attribute buffer is flushed after the connector is closed, so the tag 13 records
            // are complete before they are copied under tag 2.
            writer.flush();
            out.putRaw(2, attributes);
        }
        // This throws after the header is built but before sendResult, so a table node with data
        // requested gets an error rather than a partial result.
        if ((node.getType() == NodeType.TABLE) && (params.getProcessData() != 0)) {
            throw new IllegalStateException(
                    "Загрузка данных должна выполняться отдельным запросом");
        }
        result.sendResult();
    }
}
