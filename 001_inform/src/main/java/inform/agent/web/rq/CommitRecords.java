package inform.agent.web.rq;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.libs.GeoLibrary;
import inform.agent.web.AsmoServlet;
import inform.agent.web.HttpServer;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Writes the records the web client changed into a table, in one transaction, with the data
 * change log, like the tagged commit request. Parameters: t - table, owner, uid, rows - JSON array
 * of [modification (1 append, 2 modify, 3 delete), record id, {"field id":value,...}].
 * Answer: [{"c":record id sent,"id":stored record id},...].
 */
public class CommitRecords extends AsmoServlet.WithSession {

	/** Access to the table data, as for the tagged commit request. */
	private static final int DATA_ACCESS_MASK = AccessMask.READ_DATA;

	public CommitRecords() {
		super(Type.JSON);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		resp.setCharacterEncoding("WINDOWS-1251");
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Content-Type", "application/json");

		if (Ini.ReadonlyMode)
			throw new InformException("Агент запущен в режиме только для чтения!");

		double tableId = Double.parseDouble(req.getParameter("t"));
		Session.User user = session.user();
		BasicNode node = MtdEngine.getValidNode(tableId).getRealNode();
		if ((user.accessMask(Security.acl(node)) & DATA_ACCESS_MASK) == 0)
			throw new InsufficientPrivilegiesException();

		TableDescriptor td = TableDescriptor.get(tableId);
		switch (td.getKind()) {
			case VIRTUAL:
			case VIEW:
				throw new InformException("Таблица " + td + " не допускает изменения данных");
			default:
				break;
		}
		FieldDescriptor recordIdField = td.getRecordIdField();
		if (recordIdField == null || recordIdField.isVirtual())
			throw new InformException("Таблица " + td + " не имеет поля идентификатора записи");
		boolean numericId = recordIdField.getType().isNumeric();

		SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), HttpServer.REQUEST_COMMIT_RECORDS, session);
		ssContext.nodeId = tableId;
		ssContext.tableId = tableId;
		ssContext.ownerId = ValueCaster.toDouble(req.getParameter("owner"));
		ssContext.uid = ValueCaster.toInt(req.getParameter("uid"));

		String rowsParam = req.getParameter("rows");
		Object[] items = rowsParam == null ? new Object[0] : (Object[]) JSON.parse(rowsParam);
		double[] clientIds = new double[items.length];
		double[] recordIds = new double[items.length];

		WebServerSideHost host = new WebServerSideHost(tableId, user, ((Request) req).getConnection());
		try {
			host.setSSContext(ssContext);
			ConnectionManager connectionManager = ConnectionManager.capture(-1, host, "web:CommitRecords");
			try {
				DatabaseConnection connection = connectionManager.getConnection(td.getDbId(), "web:CommitRecords");
				ArrayList<Double> deleted = new ArrayList<Double>();
				for (int i = 0; i < items.length; i++) {
					Object[] item = (Object[]) items[i];
					AuditModification modification = AuditModification.get(ValueCaster.toInt(item[0]));
					if (modification == null)
						throw new InformException("Неизвестный вид изменения записи: " + item[0]);
					clientIds[i] = item.length > 1 && item[1] != null ? ValueCaster.toDouble(item[1]) : 0;
					Map<?, ?> values = item.length > 2 && item[2] instanceof Map ? (Map<?, ?>) item[2] : null;
					Object idValue = values == null ? null : values.get(Integer.toString(recordIdField.getId()));
					double id = idValue != null && numericId ? ValueCaster.toDouble(idValue) : clientIds[i];
					if (modification == AuditModification.APPEND && id == 0) {
						if (!numericId)
							throw new InformException("Не задан идентификатор добавляемой записи таблицы " + td);
						id = Core.generateId();
					}
					recordIds[i] = id;
					if (modification == AuditModification.DELETE) {
						deleted.add(id);
						continue;
					}
					Row row = new Row(td, id, modification == AuditModification.APPEND);
					if (modification == AuditModification.APPEND && numericId && recordIdField.getIndex() < td.getFields().size())
						row.setValue(recordIdField.getIndex(), id);
					if (values != null)
						for (Map.Entry<?, ?> e : values.entrySet()) {
							FieldDescriptor fd = td.getFieldDescriptor(Integer.parseInt(e.getKey().toString()));
							if (fd == null)
								throw new InformException(String.format("Поле [ID:%s] не найдено в таблице %s", e.getKey(), td));
							if (fd.isVirtual() || fd.isAbstract() || (fd == recordIdField && (!row.isNew() || numericId)))
								continue;
							Object v = value(fd, e.getValue());
							// a null has to count as a change of the row too
							if (v == null)
								row.load(fd.getIndex(), Boolean.FALSE);
							row.setValue(fd.getIndex(), v);
						}
					connectionManager.getModifiedRows().add(row);
				}
				connectionManager.save(ssContext);
				delete(connection, td, recordIdField, deleted, ssContext);
				connectionManager.commit();
			} catch (Throwable e) {
				if (!connectionManager.isPersonalSession())
					connectionManager.rollback();
				throw e;
			} finally {
				connectionManager.release();
			}
		} finally {
			host.close();
		}

		PrintWriter w = resp.getWriter();
		w.append('[');
		for (int i = 0; i < items.length; i++) {
			if (i != 0)
				w.append(',');
			w.append("{\"c\":").append(JSON.toString(clientIds[i])).append(",\"id\":").append(JSON.toString(recordIds[i])).append('}');
		}
		w.append(']');

		for (double id : recordIds)
			try {
				Core.notifyRecordChanged(td.getNodeId(), id);
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
	}

	private static void delete(DatabaseConnection connection, TableDescriptor td, FieldDescriptor recordIdField, ArrayList<Double> ids, SSContext ssContext) throws Exception {
		if (ids.isEmpty())
			return;
		StringBuilder sql = new StringBuilder("delete from ");
		connection.getDescriptor().appendTableRawName(td.getRawName(), sql);
		sql.append(" where ").append(recordIdField.getRawName()).append("=?");
		PreparedStatement statement = connection.prepareStatement("web:CommitRecords", sql.toString());
		try {
			for (double id : ids) {
				statement.setDouble(1, id);
				statement.executeUpdate(ssContext);
			}
		} finally {
			statement.close();
		}
		TableDataAudit audit = connection.getTableDataAudit();
		if (audit != null) {
			for (double id : ids)
				audit.registrateModification(td, id, AuditModification.DELETE);
			audit.flush();
		}
	}

	/**
	 * The JSON value as the row keeps it for the field type; dates are numbers (days), geometry
	 * is EWKT text as fetchRecords gives it.
	 */
	private static Object value(FieldDescriptor fd, Object v) throws SQLException {
		if (v == null)
			return null;
		switch (fd.getType()) {
			case BOOLEAN:
				return ValueCaster.toBoolean(v);
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
			case DATE_TIME:
				return ValueCaster.toDouble(v);
			case BLOB:
				throw new InformException("Изменение поля " + fd.getCaption() + " этим запросом не поддерживается");
			case GEOMETRY:
				return GeoLibrary.parseWKT(v.toString());
			default:
				return v.toString();
		}
	}
}
