/*
 * Sends one record's blob file in chunks, starting at an offset the client chooses so a download
 * can resume. The chunk size is clamped first. Then the field and access are checked through
 * BlobFileSize, the file path is looked up, and the file size is sent, followed by one data part
 * per chunk.
 */
package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.files.BFS;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Выгрузка блоб-файла поля записи порциями.
 * <p>
 * Узел запроса - таблица; содержимое: BFS.TAG_FIELD_ID, BFS.TAG_RECORD_ID, необязательные
 * BFS.TAG_CHUNK_SIZE (размер порции) и BFS.TAG_CHUNK_OFFSET (с какого места продолжить выгрузку).
 * Ответ порциями: первая - BFS.TAG_FILE_SIZE, далее каждая - BFS.TAG_CHUNK_OFFSET и BFS.TAG_CHUNK_DATA.
 * Когда у записи нет файла, ответ пуст.
 */
public class DownloadBlobFile extends Request {

    /**
     * The default is 1 MiB and the maximum 16 MiB. A size of 0 or less becomes the default, and
     * anything larger is clipped: 100,000,000 becomes 16,777,216.
     */
    private static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;
    private static final int MAX_CHUNK_SIZE = 16 * 1024 * 1024;

    public DownloadBlobFile(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
    }

    @Override
    public void execute() throws Throwable {
        int fieldId = 0;
        double recordId = 0;
        int chunkSize = DEFAULT_CHUNK_SIZE;
        long offset = 0;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case BFS.TAG_FIELD_ID:
                    fieldId = in.getInt();
                    break;
                case BFS.TAG_RECORD_ID:
                    recordId = in.getDouble();
                    break;
                case BFS.TAG_CHUNK_SIZE:
                    chunkSize = in.getInt();
                    break;
                case BFS.TAG_CHUNK_OFFSET:
                    offset = in.getLong();
                    break;
            }
        }
        if (chunkSize <= 0)
            chunkSize = DEFAULT_CHUNK_SIZE;
        chunkSize = Math.min(chunkSize, MAX_CHUNK_SIZE);
        TableDescriptor table = TableDescriptor.get(getNodeID());
        FieldDescriptor field = BlobFileSize.blobFileField(this, table, fieldId, "Недостаточно прав для чтения данных таблицы");
        String blobPath = BlobFileSize.selectBlobPath(this, table, field, recordId);
        // With no stored path, or no file on disk, the method returns before any result is built,
        // so neither the size nor any chunk is written.
        if (Strings.isVoid(blobPath))
            return;
        File file = new File(BFS.getResolvedFilePath(field, blobPath));
        if (!file.isFile())
            return;
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        try (RandomAccessFile content = new RandomAccessFile(file, "r")) {
            long size = content.length();
            // An offset equal to the size is allowed: the size is sent and then no data chunks.
            if (offset < 0 || offset > size)
                throw new InformException("Смещение " + offset + " за пределами блоб-файла размером " + size).detail(blobPath);
            out.putInt64(BFS.TAG_FILE_SIZE, size);
            result.sendChunk();
            // The buffer is no larger than what remains, but at least 1 byte, so an offset equal
            // to the size still allocates. For example, size 3,000,000 at offset 2,500,000 with 1
            // MiB chunks gives a 500,000-byte buffer.
            byte[] chunk = new byte[(int) Math.min(chunkSize, Math.max(size - offset, 1))];
            content.seek(offset);
            while (offset < size) {
                idle();
                // The last chunk may be shorter. With size 2.5 MiB, offset 0 and 1 MiB chunks, the
                // parts start at 0, 1048576 and 2097152, and the last holds 524288 bytes.
                int count = (int) Math.min(chunk.length, size - offset);
                content.readFully(chunk, 0, count);
                out.putInt64(BFS.TAG_CHUNK_OFFSET, offset);
                out.putRaw(BFS.TAG_CHUNK_DATA, chunk, count);
                result.sendChunk();
                offset += count;
            }
        }
        // After the chunked parts, the request's own sendResult closes the response.
        sendResult();
    }
}
