/*
 * Tells the client how much of a file with a given SHA-1 already sits in the field's temporary
 * folder, so it can skip or resume an upload. The temp path comes from the table, field and
 * digest, so the same sum always maps to the same file. A fixed file is reported at once, and a
 * missing one as size 0. Otherwise the partial file is hashed in one pass to give per-chunk sums
 * and, when its length matches, the whole-file sum.
 */
package inform.agent.files.request;

import inform.adt.InformException;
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
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Что уже принято во временную папку места хранения поля для файла с контрольной суммой (перед
 * загрузкой или дозагрузкой UploadBlobFile).
 * <p>
 * Узел запроса - таблица; содержимое: BFS.TAG_FIELD_ID, BFS.TAG_HASHSUM (SHA-1 файла),
 * BFS.TAG_FILE_SIZE (размер файла), BFS.TAG_CHUNK_SIZE и BFS.TAG_GETALLCHUNKS (нужны контрольные
 * суммы порций). Ответ: BFS.TAG_FILE_SIZE - сколько байт файла лежит во временной папке (0 - нет);
 * BFS.TAG_HASHSUM - файл принят целиком и совпадает с суммой, загружать его не нужно; с
 * BFS.TAG_GETALLCHUNKS - на каждую порцию лежащего файла BFS.TAG_CHUNK (номер) и BFS.TAG_CHUNKHASH
 * (SHA-1 порции).
 */
public class GetUploadBlobFileInfo extends Request {

    /**
     * This read buffer is independent of the client's chunk size; chunks larger than it are hashed
     * in several reads.
     */
    private static final int READ_SIZE = 1024 * 1024;

    public GetUploadBlobFileInfo(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
    }

    @Override
    public void execute() throws Throwable {
        int fieldId = 0;
        byte[] digest = null;
        // The default of -1 can never equal a file length, so without TAG_FILE_SIZE the file is
        // never treated as whole.
        long fileSize = -1;
        int chunkSize = 0;
        boolean allChunks = false;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case BFS.TAG_FIELD_ID:
                    fieldId = in.getInt();
                    break;
                case BFS.TAG_HASHSUM:
                    digest = in.getRaw();
                    break;
                case BFS.TAG_FILE_SIZE:
                    fileSize = in.getLong();
                    break;
                case BFS.TAG_CHUNK_SIZE:
                    chunkSize = in.getInt();
                    break;
                case BFS.TAG_GETALLCHUNKS:
                    allChunks = in.getBoolean();
                    break;
            }
        }
        // The digest names the temp file, and chunk hashes are useless without a chunk size, so
        // both are required first.
        if (digest == null)
            throw new InformException("Не задана контрольная сумма загружаемого файла");
        if (allChunks && chunkSize <= 0)
            throw new InformException("Не задан размер порции данных");
        TableDescriptor table = TableDescriptor.get(getNodeID());
        FieldDescriptor field = BlobFileSize.blobFileField(this, table, fieldId, "Недостаточно прав для изменения данных таблицы");
        String filePath = BFS.getResolvedFilePath(field, BFS.getFullTempPath(table, field, digest));
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        // a file fixed by an earlier upload (BFS.upload) was checked against the sum then
        File fixed = new File(filePath + BFS.BFS_EXT);
        // The fixed file is reported by length, and the digest is echoed without rereading it.
        if (fixed.isFile()) {
            out.putInt64(BFS.TAG_FILE_SIZE, fixed.length());
            out.putRaw(BFS.TAG_HASHSUM, digest);
            result.sendResult();
            return;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            out.putInt64(BFS.TAG_FILE_SIZE, 0);
            result.sendResult();
            return;
        }
        try (RandomAccessFile content = new RandomAccessFile(file, "r")) {
            long size = content.length();
            out.putInt64(BFS.TAG_FILE_SIZE, size);
            // When the file is not whole and no chunk sums were asked for, only the size is sent
            // and nothing is hashed.
            boolean whole = size == fileSize;
            if (whole || allChunks) {
                MessageDigest fileMd = MessageDigest.getInstance("SHA-1");
                MessageDigest chunkMd = MessageDigest.getInstance("SHA-1");
                byte[] buffer = new byte[READ_SIZE];
                // Without chunk sums the whole file is one chunk. With chunk sums, size 2,500,000
                // and chunk size 1,000,000 give chunks 0, 1 and 2 of 1,000,000, 1,000,000 and
                // 500,000 bytes; the last may be partial.
                long chunkLength = allChunks ? chunkSize : size;
                int index = 0;
                for (long offset = 0; offset < size; offset += chunkLength, index++) {
                    long end = Math.min(offset + chunkLength, size);
                    for (long pos = offset; pos < end; ) {
                        idle();
                        int count = (int) Math.min(buffer.length, end - pos);
                        content.readFully(buffer, 0, count);
                        fileMd.update(buffer, 0, count);
                        chunkMd.update(buffer, 0, count);
                        pos += count;
                    }
                    // digest() also resets chunkMd for the next chunk, while fileMd keeps running
                    // over the whole file.
                    byte[] chunkHash = chunkMd.digest();
                    if (allChunks) {
                        out.putInt32(BFS.TAG_CHUNK, index);
                        out.putRaw(BFS.TAG_CHUNKHASH, chunkHash);
                    }
                }
                // The digest is echoed only when the length matches and the computed sum equals
                // the given one; on a mismatch the client gets only the size and any chunk sums.
                if (whole && Arrays.equals(digest, fileMd.digest()))
                    out.putRaw(BFS.TAG_HASHSUM, digest);
            }
        }
        result.sendResult();
    }
}
