package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.files.BFS;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Приём файла во временную папку места хранения поля (BFS.getFullTempPath по контрольной сумме
 * SHA-1), откуда его забирает сохранение записи (BFS.upload).
 * <p>
 * Узел запроса - таблица. Содержимое запроса: BFS.TAG_FIELD_ID, BFS.TAG_HASHSUM (SHA-1 файла),
 * BFS.TAG_FILE_SIZE, BFS.TAG_CHUNK_SIZE (нужен для номеров порций BFS.TAG_CHUNK). Порции данных идут
 * в самом содержимом и/или порциями ввода; порция - BFS.TAG_CHUNK_OFFSET (или BFS.TAG_CHUNK - номер
 * порции), необязательная BFS.TAG_CHUNKHASH (SHA-1 порции) и BFS.TAG_CHUNK_DATA; без смещения данные
 * пишутся следом за предыдущими. Порции могут идти в любом порядке и не все (дозагрузка уже
 * принятого файла, см. GetUploadBlobFileInfo). После каждой порции отправляется BFS.TAG_PROGRESS
 * (принято байт). Приём заканчивается концом ввода или когда принято байт не меньше размера
 * файла; затем файл сверяется с контрольной суммой, ответ - BFS.TAG_FILE_SIZE.
 */
public class UploadBlobFile extends Request {

    private int fieldId;
    private byte[] digest;
    /**
     * The size stays -1 until its tag arrives, and open() refuses a negative size.
     */
    private long fileSize = -1;
    private int chunkSize;

    private RandomAccessFile file;
    private String tempPath;
    private long position;
    private long received;

    public UploadBlobFile(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
        // Content after the first part arrives through processInputChunk.
        setChunkedInput();
    }

    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        try {
            // The request content is the first portion. It may hold only the header fields or data
            // too.
            processInputChunk(getRequestContent());
            // The file is opened even without data, so a missing sum or size is reported before
            // any further input is awaited.
            open();
            // If the first content already carried the whole file, input ends without waiting.
            if (received >= fileSize)
                endInputChunk();
            processChunkedInput();
            idle();
            // This cuts a reused temporary file down to the declared size. Bytes left from an
            // earlier attempt stay and count in the sum.
            file.setLength(fileSize);
            if (!Arrays.equals(digest, BFS.uploadBlobDigest(this, file)))
                throw new InformException("Контрольная сумма загруженного файла не совпадает с переданной").detail(tempPath);
            if (Ini.TraceBlobFS)
                Core.logger.info("UploadBlobFile: {} ({} bytes)", tempPath, fileSize);
        } finally {
            // The file is closed on failure too. The temporary file is not deleted here.
            if (file != null)
                file.close();
        }
        RequestResult result = new RequestResult(this);
        result.getWriter().putInt64(BFS.TAG_FILE_SIZE, fileSize);
        result.sendResult();
    }

    @Override
    protected void processInputChunk(byte[] chunk) throws Throwable {
        TaggedReader in = new TaggedReader(chunk);
        long offset = -1;
        byte[] chunkHash = null;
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
                case BFS.TAG_CHUNK:
                    if (chunkSize <= 0)
                        throw new InformException("Не задан размер порции данных");
                    // The portion number times the portion size; the long cast keeps offsets past
                    // 2 GiB. For example, portion 3 with 1 MiB portions starts at 3145728.
                    offset = (long) in.getInt() * chunkSize;
                    break;
                case BFS.TAG_CHUNK_OFFSET:
                    offset = in.getLong();
                    break;
                case BFS.TAG_CHUNKHASH:
                    chunkHash = in.getRaw();
                    break;
                case BFS.TAG_CHUNK_DATA:
                    // Without an offset, the data goes right after the previous write. The offset
                    // and the sum apply to one data tag only.
                    write(offset < 0 ? position : offset, chunkHash, in.getRaw());
                    offset = -1;
                    chunkHash = null;
                    break;
            }
        }
        // Input ends once the received bytes reach the declared size. A resume that sends only
        // some portions ends with the input instead.
        if (file != null && received >= fileSize)
            endInputChunk();
    }

    /**
     * Открыть временный файл по переданным в запросе полю, контрольной сумме и размеру.
     */
    private void open() throws Throwable {
        // Repeated calls reuse the open file.
        if (file != null)
            return;
        if (digest == null || fileSize < 0)
            throw new InformException("Не заданы контрольная сумма и размер загружаемого файла");
        TableDescriptor table = TableDescriptor.get(getNodeID());
        FieldDescriptor field = BlobFileSize.blobFileField(this, table, fieldId, "Недостаточно прав для изменения данных таблицы");
        // The path has the form "storage:/path" and is used in the log and in error details.
        tempPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
        file = new RandomAccessFile(Core.blobfs.resolvePath(tempPath), "rw");
    }

    private void write(long offset, byte[] chunkHash, byte[] data) throws Throwable {
        open();
        idle();
        // For example, offset 900 with 200 bytes in a 1000-byte file is refused before anything is
        // written.
        if (offset + data.length > fileSize)
            throw new InformException("Порция данных выходит за пределы загружаемого файла")
                    .detail("смещение " + offset + ", размер " + data.length + ", размер файла " + fileSize);
        // A portion whose sum fails never reaches the file.
        if (chunkHash != null && !Arrays.equals(chunkHash, MessageDigest.getInstance("SHA-1").digest(data)))
            throw new InformException("Контрольная сумма порции данных не совпадает с переданной").detail("смещение " + offset);
        file.seek(offset);
        file.write(data);
        // The position is where a following portion without an offset is written.
        position = offset + data.length;
        received += data.length;
        RequestResult progress = new RequestResult(this);
        progress.getWriter().putInt64(BFS.TAG_PROGRESS, received);
        progress.sendChunk();
    }
}
