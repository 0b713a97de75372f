/*
 * Sends a replica into a database table over a connection of its own. connect resolves the table
 * and its five mapped fields, opens the connection, resets the row counter and returns the packed
 * writer. Each packed part then reaches sendPart and is stored as one or more rows, every row with
 * a count of 0. commit writes the final row count into all rows of the replica, and ready commits
 * the connection. rollback or cancel undo the inserted rows instead. The connection, replicaId and
 * rowCount are shared by these steps, so connect must come first.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;

import java.sql.SQLException;

/**
 * Channel to a table of replica parts, set up in the channel node (TAG_RECEIVER_BLOBREPLICATION):
 * one row per part with the replica id, the row number from 1, the row count, the content and the
 * flag (1 - first row of a part, 2 - last row), as ScriptReplicationsPack.loadReplicaFromTable
 * reads them. A part longer than the maximal chunk size is split over several rows. The rows are
 * committed when the replica is complete.
 */
public class BlobChanel extends PackedChanel {

	public BlobChanel(double id, ServerSideHost ssHost) {
		super(id, ssHost);
	}

	@Override
	public SendReadyTaggedWriter connect(double replicaId) throws InformException, SQLException {
		// Drops the connection of an earlier replica before the fields below are replaced.
		close();
		table = TableDescriptor.get(outputTableId);
		fieldReplicaId = table.getValidFieldDescriptor(replicaIdFieldId, "Не настроено поле 'ID реплики'");
		fieldContent = table.getValidFieldDescriptor(chunkContentFieldId, "Не настроено поле 'Часть реплики'");
		fieldCount = table.getValidFieldDescriptor(chunkCountFieldId, "Не настроено поле 'Количество частей'");
		fieldNo = table.getValidFieldDescriptor(chunkNoFieldId, "Не настроено поле 'Номер части'");
		fieldFlag = table.getValidFieldDescriptor(chunkFlagFieldId, "Не настроено поле 'Флаг части'");
		Core.logger.info("Репликация через таблицу {}", table);
		connection = table.getDatabaseDescriptor().connect(ssHost, "BlobChanel");
		this.replicaId = replicaId;
		rowCount = 0;
		return openWriter();
	}

	@Override
	protected void sendPart(byte[] data, int size) throws SQLException {
		int offset = 0;
		do {
			// Without a row size the whole part goes into one row. Example with size 2500 and
			// rowSize 1000: the lengths are 1000, 1000 and 500, and the flags are 1, 0 and 2. A
			// part that fits in one row gets flag 3. Because of the do-while, a part of size 0
			// still inserts one empty row with flag 3.
			int length = (rowSize > 0 && size - offset > rowSize) ? rowSize : size - offset;
			int flag = 0;
			if (offset == 0) flag |= 1;
			if (offset + length == size) flag |= 2;
			insertRow(data, offset, length, flag);
			offset += length;
		} while (offset < size);
	}

	private void insertRow(byte[] data, int offset, int length, int flag) throws SQLException {
		byte[] content = new byte[length];
		System.arraycopy(data, offset, content, 0, length);
		FieldDescriptor recordIdField = table.getRecordIdField();
		// A record id column that is none of the mapped fields gets a generated id. If it is one
		// of them, it is filled as that field and is not listed twice.
		boolean ownId = recordIdField != null && recordIdField != fieldReplicaId && recordIdField != fieldNo
				&& recordIdField != fieldCount && recordIdField != fieldContent && recordIdField != fieldFlag;
		StringBuilder sql = new StringBuilder("insert into ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" (");
		if (ownId) sql.append(recordIdField.getRawName()).append(',');
		sql.append(fieldReplicaId.getRawName()).append(',').append(fieldNo.getRawName()).append(',');
		sql.append(fieldCount.getRawName()).append(',').append(fieldContent.getRawName()).append(',');
		sql.append(fieldFlag.getRawName()).append(") values (");
		// The number of placeholders matches the column list: six with the own id, five without
		// it.
		sql.append(ownId ? "?,?,?,?,?,?)" : "?,?,?,?,?)");
		PreparedStatement statement = connection.prepareStatement("BlobChanel.insert", sql.toString());
		try {
			int i = 0;
			if (ownId) statement.setDouble(++i, Core.generateId());
			statement.setDouble(++i, replicaId);
			// rowCount runs across all parts of the replica, so row numbers go 1..N over the whole
			// replica. connect resets it.
			statement.setInt(++i, ++rowCount);
			// The count is set on all rows when the replica is complete.
			statement.setInt(++i, 0);
			statement.setBlob(++i, content);
			statement.setInt(++i, flag);
			statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
	}

	@Override
	protected void commit() throws SQLException {
		StringBuilder sql = new StringBuilder("update ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		// Every row carrying this replica id gets the final count, whichever part it came from.
		sql.append(" set ").append(fieldCount.getRawName()).append("=? where ").append(fieldReplicaId.getRawName()).append("=?");
		PreparedStatement statement = connection.prepareStatement("BlobChanel.commit", sql.toString());
		try {
			statement.setInt(1, rowCount);
			statement.setDouble(2, replicaId);
			statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
	}

	@Override
	protected void ready(Readme target, byte[] readme, int readmeLength) throws SQLException {
		// The inserted rows and the count update become visible together only here.
		connection.commit();
		Core.logger.info("Реплика записана в таблицу {}: частей {}", table, rowCount);
	}

	@Override
	protected void rollback(Readme target, byte[] readme, int readmeLength) throws SQLException {
		connection.rollback();
	}

	@Override
	public void cancel() {
		// Does nothing before connect or after close.
		if (connection == null) return;
		try {
			connection.rollback();
		} catch (SQLException ex) {
			Core.logger.error(null, ex);
		}
	}

	@Override
	public void close() {
		if (connection == null) return;
		try {
			connection.close();
		} catch (SQLException ex) {
			Core.logger.error(null, ex);
		}
		// Clearing the field makes a second close, or a cancel after close, do nothing.
		connection = null;
	}

	@Override
	public boolean setMaxChunkSize(int size) {
		// The size limits the rows; the parts follow the chunk sizes of the replication.
		rowSize = size;
		return false;
	}

	@Override
	public int getOperationCode() {
		return 5;
	}

	@Override
	public boolean isValid() {
		// The channel is usable only once an output table id is set.
		return outputTableId != 0.0;
	}

	@Override
	public String getName() {
		return "Репликация в таблицу";
	}

	private TableDescriptor table = null;
	private FieldDescriptor fieldReplicaId;
	private FieldDescriptor fieldContent;
	private FieldDescriptor fieldCount;
	private FieldDescriptor fieldNo;
	private FieldDescriptor fieldFlag;
	private DatabaseConnection connection = null;
	private double replicaId = 0.0;
	private int rowCount = 0;
	private int rowSize = 0;
}
