package inform.agent.db;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.BlobValueId;
import inform.agent.files.BFS;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Чтение значения BLOB-поля записи таблицы потоком: из столбца таблицы или из блоб-файла, путь
 * к которому хранит столбец.
 * <p>
 * The statement of the last read stays open while its stream is read; the next read or
 * release() closes it.
 */
public class BlobDataReader {

	private final ConnectionManager connectionManager;
	private final boolean needSize;

	private PreparedStatement statement;
	private ResultSet resultSet;
	private BlobStream blob;
	private FieldDescriptor fileField;
	private String filePath;
	/**
	 * -1 means the size is not known yet, and getBlobSize() will work it out.
	 */
	private long blobSize = -1;

	public BlobDataReader(int sessionId, ServerSideHost host) throws InterruptedException {
		this(sessionId, host, false);
	}

	/**
	 * sessionId is the number of a personal session to read in, or -1.
	 * With needSize the size of each value is found when it is read, for getBlobSize().
	 */
	public BlobDataReader(int sessionId, ServerSideHost host, boolean needSize) throws InterruptedException {
		this.connectionManager = ConnectionManager.capture(sessionId, host, "BlobDataReader");
		this.needSize = needSize;
	}

	public InputStream readData(SSContext ssContext, double databaseId, BlobValueId blobId) throws SQLException, IOException {
		TableDescriptor table = TableDescriptor.get(blobId.getTableId());
		return readData(ssContext, databaseId, table, blobId.getFieldId(), blobId.getRowId());
	}

	/**
	 * The value of the field in the record of the table, or null when the record is missing or
	 * the value is null.
	 */
	public InputStream readData(SSContext ssContext, double databaseId, TableDescriptor table, int fieldId, double rowId)
			throws SQLException, IOException {
		// The previous statement is closed before a new one is prepared, so at most one is open at
		// a time.
		closeCurrent();
		FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
		FieldDescriptor recordId = table.getRecordIdField();
		if (recordId == null) {
			throw new InformException("У таблицы " + table + " нет поля идентификатора записи");
		}
		DatabaseConnection connection = connectionManager.getConnection(databaseId, "BlobDataReader");
		StringBuilder sql = new StringBuilder("select ");
		sql.append(field.getRawName()).append(" from ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" where ").append(recordId.getRawName()).append("=?");
		statement = connection.prepareStatement("BlobDataReader.readData", sql.toString());
		statement.setDouble(1, rowId);
		resultSet = statement.executeQuery(ssContext);
		if (!resultSet.next()) {
			// With no record nothing stays open, and getBlobSize() then gives 0.
			closeCurrent();
			return null;
		}
		if (!Strings.isVoid(field.getBlobFS())) {
			// the column holds the path of the blob file
			String path = resultSet.getString(1);
			// Only the path is needed, so the statement is closed before the file is opened.
			closeCurrent();
			if (Strings.isVoid(path)) {
				// A void path is treated like a null value: it returns null, and the size reads as
				// 0.
				return null;
			}
			fileField = field;
			filePath = path;
			if (needSize) {
				blobSize = BFS.getFileSize(field, path);
			}
			return BFS.getFileStream(field, path);
		}
		blob = resultSet.getBlobStream(1);
		if (blob == null) {
			closeCurrent();
			// Set after closeCurrent(), which resets blobSize to -1.
			blobSize = 0;
			return null;
		}
		if (needSize) {
			// Without needSize the length is taken later, in getBlobSize().
			blobSize = blob.length();
		}
		// The result set and statement stay open while the caller reads this stream.
		return blob;
	}

	/**
	 * Size in bytes of the value read last; 0 when it was null.
	 */
	public long getBlobSize() throws SQLException, IOException {
		if (blobSize < 0) {
			if (blob != null) {
				blobSize = blob.length();
			} else if (fileField != null) {
				blobSize = BFS.getFileSize(fileField, filePath);
			} else {
				blobSize = 0;
			}
		}
		return blobSize;
	}

	/** Closes the last read and releases the connections. */
	public void release() throws SQLException {
		try {
			closeCurrent();
		} finally {
			connectionManager.release();
		}
	}

	public void close() throws SQLException {
		release();
	}

	private void closeCurrent() throws SQLException {
		// The state is reset before closing, so no stale value survives a failing close.
		blob = null;
		fileField = null;
		filePath = null;
		blobSize = -1;
		// The result set is closed before its statement. Each field is cleared even when its
		// close() throws.
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} finally {
			resultSet = null;
			try {
				if (statement != null) {
					statement.close();
				}
			} finally {
				statement = null;
			}
		}
	}
}
