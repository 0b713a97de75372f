package inform.agent.files.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;

import java.sql.SQLException;

/**
 * Размер блоб-файла поля записи.
 * <p>
 * Узел запроса - таблица; содержимое: BFS.TAG_FIELD_ID, BFS.TAG_RECORD_ID. Ответ: BFS.TAG_FILE_SIZE,
 * 0 когда у записи нет файла (как BFS.getFileSize для отсутствующего файла).
 */
public class BlobFileSize extends Request {

    public BlobFileSize(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        int fieldId = 0;
        double recordId = 0;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case BFS.TAG_FIELD_ID:
                    fieldId = in.getInt();
                    break;
                case BFS.TAG_RECORD_ID:
                    recordId = in.getDouble();
                    break;
            }
        }
        TableDescriptor table = TableDescriptor.get(getNodeID());
        FieldDescriptor field = blobFileField(this, table, fieldId, "Недостаточно прав для чтения данных таблицы");
        String blobPath = selectBlobPath(this, table, field, recordId);
        RequestResult result = new RequestResult(this);
        // A record without a path gives 0 without touching the file system, the same as a missing
        // file.
        result.getWriter().putInt64(BFS.TAG_FILE_SIZE, Strings.isVoid(blobPath) ? 0 : BFS.getFileSize(field, blobPath));
        result.sendResult();
    }

    /**
     * Поле таблицы, хранящее данные в блоб-файлах; проверяются права на данные таблицы (message -
     * текст отказа) и настройка места хранения.
     */
    static FieldDescriptor blobFileField(Request request, TableDescriptor table, int fieldId, String message) {
        // Access is checked before the field is looked up, so a caller without rights gets this
        // refusal rather than a field error.
        request.checkNodeAccess(request.getNode(table.getNodeId()), AccessMask.READ_DATA, message);
        FieldDescriptor field = table.getValidFieldDescriptor(fieldId, "Не найдено поле блоб-файла");
        BFS.checkBlobFSField(table, field);
        return field;
    }

    /**
     * Путь к блоб-файлу поля записи (в месте хранения поля), null когда его нет; читается в
     * личной сессии БД запроса, если она задана.
     */
    static String selectBlobPath(Request request, TableDescriptor table, FieldDescriptor field, double recordId)
            throws SQLException {
        // The connection is named after the calling request's class, e.g. "rq:DownloadBlobFile"
        // when called from there.
        String name = "rq:" + request.getClass().getSimpleName();
        ConnectionManager connectionManager = ConnectionManager.capture(request.getRequestSessionID(), request, name);
        try {
            DatabaseConnection connection = connectionManager.getConnection(table.getDbId(), name);
            // A shared connection is marked read-only. A personal session is used as it is.
            if (!connectionManager.isPersonalSession())
                connection.markAsReadonly();
            return BFS.selectBlobPath(request.getSSContext(), connection, table, field, recordId);
        } finally {
            // The captured manager is released even when the select throws.
            connectionManager.release();
        }
    }
}
