/*
 * Applies a compressed replica to an import node as it arrives in chunks. execute checks that the
 * agent is writable and the target node is an import node, then builds a ReplicationApplyEngine.
 * It feeds the request content and each later chunk through processInputChunk, where every chunk
 * is inflated and passed to the engine. It then finalizes the replica and returns the audit id.
 * The engine calls updateProgress, which streams progress chunks back. On failure the apply is
 * rolled back and the error is rethrown with any stop or cancel reasons; the engine is closed
 * either way.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.ApplyException;
import inform.agent.replication.ReplicationApplyEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

public class ApplyReplica extends Request implements ReplicationApplyEngine.ProgressInfo {

    public ApplyReplica(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
        setChunkedInput();
    }

    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        double receiverId = getNodeID();
        Node receiver = MtdEngine.getNode(receiverId);
        // Only a node of type IMPORT may receive a replica.
        if (receiver == null || receiver.getType() != NodeType.IMPORT) {
            MtdEngine.throwDetailError("Не найден узел приема репликации", receiverId);
        }
        // nodeMessage must be set before any chunk is processed, because both the logs and
        // ApplyException.remake in processInputChunk use it.
        nodeMessage = "[" + NumberConverter.doubleToString(receiverId) + "] " + receiver.getName();
        long startTime = System.currentTimeMillis();
        Core.logger.info("--- Начало приема реплики {}", nodeMessage);

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // This request is passed for both of the engine's callback roles; updateProgress is the
        // ProgressInfo side.
        applier = new ReplicationApplyEngine(ssContext, receiverId, this, this);
        try {
            // The initial request body is the first part of the stream and must be applied before
            // the remaining chunks, since the engine consumes them in order.
            processInputChunk(getRequestContent());
            processChunkedInput();

            // processedBytes is the total count of compressed bytes received over all non-empty
            // chunks.
            double auditId = applier.finalizeReplica(processedBytes, null);

            // An audit id of 0 leaves the result empty, so sendResult sends zero bytes.
            if (auditId != 0) {
                TaggedWriter out = new TaggedWriter(result);
                out.putDouble(12, auditId);
                out.flush();
                result.flush();
            }
            Core.logger.info("--- Завершение приема реплики {} replicaId: {}", nodeMessage,
                    NumberConverter.doubleToString(applier.getReplicaId()));
            Core.logger.info("Время выполнения реплики {}", System.currentTimeMillis() - startTime);

            // The saved stream file is deleted only on success, so it remains for inspection after
            // a failed apply.
            if (logReplFile != null) {
                logReplFile.delete();
            }
        } catch (Throwable ex) {
            // Joins the agent stop reason and this request's cancel reason with a newline, e.g.
            // "A" and "B" give "A\nB"; either alone is used as is. A failure while reading them is
            // only logged, so it cannot replace the original error.
            String reason = null;
            try {
                String coreReason = Core.getAgentStopReason();
                String thisReason = getCancelReason();
                if (coreReason != null) {
                    reason = coreReason;
                }
                if (thisReason != null) {
                    if (reason != null) {
                        reason = reason + '\n' + thisReason;
                    } else {
                        reason = thisReason;
                    }
                }
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            Core.logger.info("--- Ошибка при приеме реплики {} {} replicaId: {}\r\n node: {} stage: {} {}", nodeMessage,
                    reason, NumberConverter.doubleToString(applier.getReplicaId()),
                    NumberConverter.doubleToString(applier.getProcessingNodeId()),
                    applier.getStage(),
                    ex);

            // A rollback failure is only logged, so the exception rethrown below is still the
            // apply error.
            try {
                applier.rollback(ex);
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            throw ApplyException.remake(reason, nodeMessage, ex);
        } finally {
            applier.close();
        }
        sendResult(result.internalBuffer(), result.size());
    }

    /**
     * Appends the raw compressed chunk as a tag 1 record to a file in the log folder. The file
     * name uses the replica id known at the first call. Any failure is logged and swallowed, so
     * saving never stops the apply.
     */
    private void storeToFile(byte[] chunk) {
        idle();
        try {
            if (logReplFile == null) {
                logReplFile = new File(Ini.LogFolderPath,
                        "replica-" + NumberConverter.doubleToString(applier.getReplicaId()) + ".bin");
            }
            try (FileOutputStream fileOut = new FileOutputStream(logReplFile, true)) {
                TaggedWriter fileWriter = new TaggedWriter(fileOut);
                fileWriter.putRaw(1, chunk);
                fileWriter.flush();
            }
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
        }
    }

    @Override
    protected void processInputChunk (byte[] chunk) throws InformException, SQLException, IOException {
        if (chunk == null || chunk.length == 0) {
            return;
        }
        // Counted before processing so updateProgress can compute progress within this chunk.
        processedBytes += chunk.length;
        // The chunk stream is kept in a field so updateProgress can subtract the bytes not yet
        // read.
        input = new ByteArrayInputStream(chunk);
        // A new inflater is created for every chunk, so each chunk must be a complete deflate
        // stream.
        InflaterInputStream compression = new InflaterInputStream(input);
        try {
            idle();
            applier.process(new TaggedReader(compression));
            if (Ini.ReplSaveStream) {
                storeToFile(chunk);
            }
        } catch (Throwable ex) {
            // The chunk is saved even when it fails, so the file holds every chunk that was
            // attempted.
            if (Ini.ReplSaveStream) {
                storeToFile(chunk);
            }
            throw ApplyException.remake(null, nodeMessage, ex);
        }
    }

    private ReplicationApplyEngine applier;

    private ByteArrayInputStream input = null;

    private long processedBytes = 0;

    /**
     * Buffer for the progress chunks only; execute builds its final result in a separate local
     * buffer.
     */
    private final ByteArrayOutputStream result = new ByteArrayOutputStream();
    private final TaggedWriter out = new TaggedWriter(result);
    private File logReplFile = null;
    private String nodeMessage;

    @Override
    public void updateProgress(String msg) throws Exception {
        if (msg != null) {
            out.putString(TAG_APPLY_MESSAGE, msg);
        }
        // Progress is total compressed bytes received minus what is still unread in the current
        // chunk, e.g. 5000 received with 500 unread gives 4500.
        long progress = processedBytes;
        if (input != null) {
            progress -= input.available();
        }
        out.putLong(TAG_APPLY_PROGRESS, progress);
        out.flush();
        sendChunk(result.internalBuffer(), result.size());
        // Resetting after each send means every chunk carries only the latest message and
        // progress.
        result.reset();
        out.reset(result);
    }

    public static final int TAG_APPLY_PROGRESS = 1;
    public static final int TAG_APPLY_MESSAGE = 2;
}
