/*
 * Streams a table's rows as deflate-compressed data. execute parses the download parameters and
 * creates a writer over a compressing buffer. In chunked mode a SendReadyTaggedWriter calls
 * notifyReadyToSend at the size threshold. That method ends the current deflate stream, sends it
 * as a chunk, and starts a fresh buffer and compressor, so each chunk decompresses on its own. The
 * last compressed part is sent with an info block holding the row count.
 */
package inform.agent.replication.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.DownloadParams;
import inform.agent.replication.TableDataIO;

import java.util.zip.DeflaterOutputStream;

public class DownloadTableData extends Request implements SendReadyResponse {

    public DownloadTableData(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
        this.rq.contentPacked = true;
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        DownloadParams prm = new DownloadParams();
        prm.parse(in);
        double tableId = getNodeID();
        TaggedWriter out = createWriter(prm.isChunkedData());

        TableDataIO tableData = new TableDataIO(null, this);

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (prm.getProcessData() != 0) {
            TableDataIO.RowStats stats = tableData.download(tableId, prm, out);
            // The count reported is stats.modified, and 0 when no stats are returned.
            int rowCount = (stats == null) ? 0 : stats.modified;
            TaggedWriter writer = new TaggedWriter(info);
            writer.putInt32(TAG_DOWNLOAD_TABLE_DATA_RECORD_COUNT, rowCount);
            writer.flush();
            info.flush();
        }
        out.flush();
        // Closing the compressor writes the end of the deflate stream into result; before this the
        // buffer does not hold a complete stream.
        compression.close();
        sendResult(result.internalBuffer(), result.size(), info.internalBuffer(), info.size());
    }

    @Override
    public void notifyReadyToSend() throws Exception {
        // writer is only set in chunked mode, so the non-chunked path never sends partial chunks.
        if (writer == null) {
            return;
        }
        writer.flush();
        compression.close();
        sendChunk(result.internalBuffer(), result.size());
        // A new buffer is created rather than reusing the one just sent.
        result = new ByteArrayOutputStream();
        compression = new DeflaterOutputStream(result);
        writer.reset(compression);
    }

    private TaggedWriter createWriter(boolean chunkedData) {
        result = new ByteArrayOutputStream();
        compression = new DeflaterOutputStream(result);
        if (chunkedData) {
            writer = new SendReadyTaggedWriter(compression, this);
            writer.setNotifySize(RAW_CHUNK_SIZE);
            return writer;
        } else {
            return new TaggedWriter(compression);
        }
    }

    private ByteArrayOutputStream result = null;
    private DeflaterOutputStream compression = null;
    private SendReadyTaggedWriter writer = null;

    /**
     * Size threshold given to setNotifySize: 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    public static final int RAW_CHUNK_SIZE = 32 * 1024 * 1024;

    private static final int TAG_DOWNLOAD_TABLE_DATA_RECORD_COUNT = 1;
}
