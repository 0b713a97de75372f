/*
 * Compares a new table descriptor with the old one and with the live database, then issues DDL so
 * the physical table, its columns and its indices match the new descriptor. The same code also
 * runs as a dry "verify" pass: there is no statement, so no SQL runs, and each change that would
 * be made is reported through Context.verifyLog or verifyError. updateStructure handles the table
 * itself: it recreates views, creates or renames the table, then runs up to three passes of
 * restructureColumns. It returns the ids of indices it dropped, and restructureIndices uses that
 * set to skip those indices when it diffs the rest; updateTable chains the two calls.
 * upcreateTable is a gentler update that only adds, and canRestructure with
 * checkTablePreconditions gates updateStructure, restructureIndices and tryDropAllIndices on table
 * kind, database and name rules.
 */
package inform.agent.db.schema;

import inform.adt.Collections;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and nested types; the per-run state lives in the Context and Progress
 * objects that callers pass in.
 */
public class Restructure {

	/**
	 * updateStructure rejects RECREATE with UnsupportedOperationException. restructureIndices
	 * honours it by dropping every old index that was not already dropped and creating every new
	 * one, with no diff.
	 */
	public static enum Strategy {
		UPDATE,
		RECREATE,
	}

	/**
	 * dummy() decides whether format-style log calls are formatted at all. info() is a no-op
	 * unless a subclass overrides it.
	 */
	public static abstract class Logger {

		public abstract boolean dummy();

		public void info(String line) {
		}

		/**
		 * Writes to the core DDL log, prefixed with the table's toString and a colon when a
		 * context table is given.
		 */
		public void log(TableDescriptor context, String line) {
			if (context != null) {
				Core.logger.ddl("{}:{}", context.toString(), line);
			} else {
				Core.logger.ddl(line);
			}
		}

		/**
		 * Returns before String.format when dummy() is true, so no message is formatted. Otherwise
		 * the formatted line goes through log(context, line), which a subclass may override.
		 */
		public void log(TableDescriptor context, String fmt, Object... args) {
			if (dummy()) {
				return;
			}
			log(context, String.format(fmt, args));
		}
	}

	/**
	 * Sends every line to the core DDL log; DDL_LOGGER is an instance of it.
	 */
	public static class RealLogger extends Logger {

		@Override
		public boolean dummy() {
			return false;
		}

	}

	/**
	 * Overrides both log overloads with no-ops, so a verify pass writes no DDL log lines; info
	 * stays the inherited no-op.
	 */
	public static class VerifyLogger extends Logger {

		@Override
		public boolean dummy() {
			return true;
		}

		@Override
		public void log(TableDescriptor context, String fmt, Object... args) {
		}

		@Override
		public void log(TableDescriptor context, String line) {
		}

	}

	/**
	 * Receives user-visible step names during restructuring. It also carries the needRestart flag,
	 * which restructureColumns sets and updateStructure resets and reads between column passes.
	 */
	public static abstract class Progress {

		/**
		 * Discards every message; the verify constructor of Context installs it as progress.
		 */
		public static final Progress NULL = new Progress() {
			@Override
			public void progress(String msg) {
			}
		};

		/**
		 * Forwards step text and log lines to the server-side host's request state. Any exception
		 * from the host is wrapped with InformException.wrap, so these overrides declare no
		 * checked exceptions.
		 */
		public static class FromSSHost extends Progress {

			private final ServerSideHost ssHost;

			public FromSSHost(ServerSideHost ssHost) {
				this.ssHost = ssHost;
			}

			@Override
			public void progress(String msg) {
				try {
					ssHost.putRequestStateText(msg);
				} catch (Exception e) {
					throw InformException.wrap(e);
				}
			}

			@Override
			public void log(String str) {
				try {
					ssHost.putRequestStateLog(str);
				} catch (Exception e) {
					throw InformException.wrap(e);
				}
			}
		}

		public abstract void progress(String msg);

		/**
		 * Joins the step and its subject with ": ". For example, ("создание индекса", "IDX1")
		 * becomes "создание индекса: IDX1".
		 */
		public void progress(String msg, String arg) {
			progress(msg + ": " + arg);
		}

		/**
		 * Discards lines by default. In verify mode, Context.verifyLog and verifyError send their
		 * report lines here.
		 */
		public void log(String str) {
		}

		/**
		 * Set to true by restructureColumns when a column type change had to fall back to copying
		 * data through temporary columns; this asks updateStructure for another column pass.
		 */
		public boolean needRestart = false;
	}

	public static final Logger DDL_LOGGER = new RealLogger();
	public static final Logger VERIFY_LOGGER = new VerifyLogger();

	/**
	 * Bundles everything one restructuring run needs. statement == null means no SQL is executed,
	 * while the logger and progress still receive messages. needRestructure and wasError collect
	 * the outcome of a verify pass.
	 */
	public static class Context {

		final SSContext ssContext;
		final DbScheme scheme;
		final Statement statement;
		final Logger logger;
		final Strategy strategy;
		final Progress progress;
		/**
		 * Non-null only when the verify constructor built this context; isVerify and verifyLog
		 * depend on it.
		 */
		private final Progress verify;

		private boolean needRestructure = false;
		private boolean wasError = false;

		/**
		 * Executing constructor: statement may still be null. verify is set to null, so isVerify()
		 * is false and no verify lines are reported.
		 */
		public Context(SSContext ssContext,DbScheme scheme, Statement statement,
                       Logger log, Strategy strategy, Progress progress) {
			this.ssContext = ssContext;
			this.scheme = scheme;
			this.statement = statement;
			this.logger = log;
			this.strategy = strategy;
			this.progress = progress;
			this.verify = null;
		}

		/**
		 * Verify constructor: there is no statement, the logger is VERIFY_LOGGER and progress is
		 * Progress.NULL. A null verify is rejected because isVerify() would then report false and
		 * the pass would report nothing.
		 */
		public Context(SSContext ssContext, DbScheme scheme, Strategy strategy, Progress verify) {
			if (verify == null) {
				throw new IllegalStateException("Verify param was not assigned when creating Restructure.Context");
			}
			this.ssContext = ssContext;
			this.scheme = scheme;
			this.statement = null;
			this.logger = VERIFY_LOGGER;
			this.strategy = strategy;
			this.progress = Progress.NULL;
			this.verify = verify;
		}

		public boolean needRestructure() {
			return needRestructure;
		}

		public boolean wasError() {
			return wasError;
		}

		/**
		 * True only for contexts built by the verify constructor, since the other constructor
		 * leaves verify null.
		 */
		public boolean isVerify() {
			return statement == null && verify != null;
		}

		/**
		 * Records a change that would be made. needRestructure is set even when verify is null.
		 */
		public void verifyLog(String str) {
			if (verify != null) {
				verify.log(str);
			}
			needRestructure = true;
		}

		/**
		 * Records a blocking problem; it marks both wasError and needRestructure.
		 */
		public void verifyError(String str) {
			if (verify != null) {
				verify.log(str);
			}
			wasError = true;
			needRestructure = true;
		}
	}

	/**
	 * Returns null when the table cannot be restructured, when ntd is a view, or when a verify
	 * pass hits an error; otherwise it returns the ids of indices dropped during column changes.
	 * updateTable skips index restructuring on null. RECREATE is rejected before anything else is
	 * checked.
	 */
	public static IntegerSet updateStructure(Context r,
			TableDescriptor ntd, TableDescriptor otd) throws SQLException {
		if (r.strategy == Strategy.RECREATE) {
			throw new UnsupportedOperationException(r.strategy + " not supported yet");
		}

		if (!canRestructure(ntd, r.logger)) {
			return null;
		}

		r.progress.progress("создание таблицы");

		// проверка на возможность реструктуризации, так как она зависит от типа таблицы
		if (ntd.isSystemTableName()) {
			// System tables are not restructured. EXTERNAL and every kind other than VIRTUAL fail:
			// a verify pass records the error and returns null, an executing run throws
			// InformException.
			switch (ntd.getKind()) {
				case VIRTUAL:
					break;
				case EXTERNAL:
					if(r.isVerify()) {
						r.verifyError(ntd + ": таблица c управляемой структурой не подлежит реструктуризации, так как является системной");
						return null;
					} else {
						throw new InformException("Таблица " + ntd +
							" c управляемой структурой не подлежит реструктуризации, так как является системной");
					}
			 	default:
					if(r.isVerify()) {
						r.verifyError(ntd +
							": не подлежит реструктуризации, так как является системной");
						return null;
					} else {
						throw new InformException("Таблица " + ntd +
							" не подлежит реструктуризации, так как является системной");
					}
			}
		}

		IntegerSet droppedIndices = null;
		// When the current log context is a Request, the work is bracketed as a long operation;
		// the finally block ends the bracket even if DDL throws.
		LogContext lc = LogContext.CURRENT.get();
		Request rq = (lc instanceof Request ? (Request) lc : null);
		if (rq != null) {
			rq.vlongOp_begin();
		}
		try {

			// A view is not diffed. Any view under the old raw name is dropped and the view is
			// created from ntd. The method returns while droppedIndices is still null, so no index
			// work follows.
			if (ntd.getKind() == TableDescriptor.Kind.VIEW) {
				DbView view = r.scheme.getView(r.ssContext, otd.getRawName());
				if (view != null) {
					if (r.statement != null) {
						view.drop(r.ssContext, r.statement);
					}
					r.logger.log(otd, "таблица(View): старое представление удалено");
				}
				r.progress.progress("создание представления");
				if (r.statement != null) {
					r.scheme.createView(r.ssContext, r.statement, ntd);
				}
				r.logger.log(ntd, "таблица(View): создано новое представление");
				if (r.isVerify()) {
					r.verifyLog(ntd + ": " + (view == null ? "создание" : "пересоздание") + " представления таблицы(View) "+ntd);
				}
				return droppedIndices;
			}
			// From here on the result is non-null, even if no index gets dropped.
			droppedIndices = new IntegerSet();
			// A table without an old descriptor (a new table node) or without a raw name is never
			// looked up, so it is treated as new and created under the new name.
			DbTable table = otd == null || otd.urawnamed() ? null : r.scheme.getTable(r.ssContext, otd.getRawName());
			// Nothing was found under the old name, so the table is created. Creation first fails
			// if the new raw name is already taken in the database.
			if (table == null) {
				table = r.scheme.getTable(r.ssContext, ntd.getRawName());
				if (table != null) {
					if(r.isVerify()) {
						r.verifyError(ntd + ": невозможно создать таблицу так как физическое имя [" + table.name() + "] уже используется в СУБД");
						return null;
					} else {
						throw new InformException("Невозможно создать таблицу")
							.detail(String.format("физическое имя [%s] уже используется в СУБД", table.name()));
					}
				}
				r.progress.progress("создание таблицы");
				if (r.statement != null) {
					table = createTable(r.ssContext, r.scheme, r.statement, ntd, r.logger);
				}
				// updateFieldsInfo runs only when a statement exists; in verify mode createTable
				// is skipped and table would still be null here.
				if (r.statement != null) {
					table.updateFieldsInfo(r.ssContext, r.statement, ntd);
				}
				if (r.isVerify()) {
					r.verifyLog(ntd + ": создание новой таблицы " + ntd.getRawName());
				}
				return droppedIndices;
			}
			String name = ntd.getRawName();
			// The scheme's own name comparison decides whether a rename is needed, so names it
			// treats as equal are left as they are.
			if (!r.scheme.isNamesEquals(table.name(), name)) {
				if (r.scheme.getTable(r.ssContext, name) != null) {
					if(r.isVerify()) {
						r.verifyError(ntd + ": невозможно переименовать таблицу так как имя " + name +
							"  уже используется");
						return null;
					} else {
						throw new InformException("Невозможно переименовать таблицу")
							.detail(String.format("переименование таблицы [%s]: новое имя [%s] уже используется", table.name(), name));
					}
				}
				try {
					r.progress.progress("переименование таблицы");
					if (r.statement != null) {
						table.rename(r.ssContext, r.statement, name);
					}
					r.logger.log(otd, "таблица переименована");
					if (r.isVerify()) {
						r.verifyLog(ntd + ": переименование таблицы на " + name);
					}
				} catch (SQLFeatureNotSupportedException e) {
					Core.logger.warn("Failed to rename table", e);
					if (r.statement != null) {
						r.statement.connection().restoreTransactionAfterException(false);
						DbTable nTable = createTable(r.ssContext, r.scheme, r.statement, ntd, r.logger);
						copyTableData(r.ssContext, r.statement, otd, ntd, table, nTable);
						r.logger.log(otd, "данные успешно скопированы");
						table.drop(r.ssContext, r.statement);
						r.logger.log(otd, "старая таблица удалена");
						table = null;
						nTable.updateFieldsInfo(r.ssContext, r.statement, ntd);
					}
				}
			}
			if (table != null) {
				// Runs at most three column passes. A pass that sets needRestart has rebuilt
				// columns through copies, so the cached column list is invalidated before the next
				// pass re-diffs. The loop ends after the first pass that does not request a
				// restart, or after the third pass.
				int tryCount = 3;
				for (int i = 0 ; i < tryCount ; i++) {
					r.progress.needRestart = false;
					restructureColumns(r, otd, ntd, table, droppedIndices);
					if (!r.progress.needRestart) {
						break;
					}
					table.invalidateColumns(r.ssContext);
				}
				if (r.statement != null) {
					table.updateFieldsInfo(r.ssContext, r.statement, ntd);
				}
			}
		} finally {
			if (rq != null) {
				rq.vlongOp_end();
			}
		}

		return droppedIndices;
	}

	/**
	 * True when the database has an index with this raw name that equals the descriptor. For a
	 * spatial (SDO) index the SRID must also not be flagged as changed, so a changed SRID forces a
	 * recreate.
	 */
	private static boolean isIndexWithSameStructureExists(SSContext ssContext, DbTable table, IndexDescriptor indexDescriptor) throws SQLException {
		DbIndex idx = table.getIndex(ssContext, indexDescriptor.getRawName());
		return idx != null && idx.equals(indexDescriptor) &&
			(!indexDescriptor.isSDOType() || !indexDescriptor.isSRIDChanged());
	}

	/**
	 * Brings the indices of the table found under ntd's raw name in line with ntd. Ids in
	 * droppedIndices were already dropped during column type changes and are not dropped again.
	 * The index's spatial SRID metadata may be rewritten before the diff starts.
	 */
	public static void restructureIndices(Context r, TableDescriptor ntd, TableDescriptor otd,
										  IntegerSet droppedIndices) throws SQLException {

		if(!canRestructure(ntd, r.logger)) {
			return;
		}

		DatabaseType dbt = r.scheme.getDatabaseType();
		r.progress.progress("реструктуризация индексов");
		// The lookup uses the new raw name, because updateStructure has already created or renamed
		// the table under it.
		DbTable table = ntd.urawnamed() ? null : r.scheme.getTable(r.ssContext, ntd.getRawName());
		assert (table != null);
		LogContext lc = LogContext.CURRENT.get();
		Request rq = (lc instanceof Request ? (Request) lc : null);
		if (rq != null) {
			rq.vlongOp_begin();
		}
		try {
		// The SRID flag is reset and recomputed for every index. createNewSRID may rewrite the
		// Oracle geometry metadata here, before any index is dropped. The flag is read again at
		// the diff below and in isIndexWithSameStructureExists.
		for (IndexDescriptor ni: ntd.getIndexes()) {
			ni.setSRIDChanged (false);
			if (ni.isSDOType()){
			ni.setSRIDChanged(createNewSRID(r, ntd, table, ni));
			}
		}
		Set<IndexDescriptor> create = new HashSet<>();
		Set<IndexDescriptor> delete = new HashSet<>();
		if (r.strategy == Strategy.RECREATE) {
			for (IndexDescriptor index : otd.getIndexes()) {
				if (droppedIndices != null && droppedIndices.contains(index.getId())) {
					continue;
				}
				delete.add(index);
			}
			create.addAll(ntd.getIndexes());
		} else {
			// Ids of indices that exist in both descriptors or only in the new one; the set
			// removes duplicate ids gathered from both loops.
			Set<Integer> modify = new HashSet<>();
			for (IndexDescriptor oi : otd.getIndexes()) {
				if (droppedIndices != null && droppedIndices.contains(oi.getId())) {
					continue;
				}
				if (ntd.getIndexDescriptor(oi.getId()) == null) {
					delete.add(oi);
					continue;
				}
				modify.add(oi.getId());
			}
			for (IndexDescriptor ni : ntd.getIndexes()) {
				DbIndex idx = table.getIndex(r.ssContext, ni.getRawName());
				// An index that the database reports as invalid goes into both sets, so it is
				// dropped and then rebuilt, because the delete loop runs before the create loop.
				if (idx != null && !idx.isValid()) {
					create.add(ni);
					delete.add(ni);
					continue;
				}
				modify.add(ni.getId());
			}
			// Every id here has a new descriptor, because old ids without one went straight to
			// delete. Rules, in order: new not applicable to this database type, drop the old one;
			// old not applicable, create the new one; raw names differ (e.g. IDX_A to IDX_B), drop
			// the old and create the new; missing in the database, create; different structure or
			// changed SRID, drop and recreate.
			for (Integer id : modify) {
				IndexDescriptor oi = otd.getIndexDescriptor(id);
				IndexDescriptor ni = ntd.getIndexDescriptor(id);
				if (oi != null && !ni.isApplicableTo(dbt)) {
					delete.add(oi);
					continue;
				}
				if (oi != null && !oi.isApplicableTo(dbt)) {
					create.add(ni);
					continue;
				}
				if (oi != null && !r.scheme.isNamesEquals(oi.getRawName(), ni.getRawName())) {
					delete.add(oi);
					create.add(ni);
					continue;
				}
				DbIndex idx = table.getIndex(r.ssContext, ni.getRawName());
				if (idx == null) {
					create.add(ni);
					continue;
				}
				if (!idx.equals(ni) || ni.isSDOType() && ni.isSRIDChanged()) {
					delete.add(ni);
					create.add(ni);
				}
			}
		}

		// Drops run before creates, so an index recreated under the same name does not clash. An
		// entry with no matching database index is skipped silently.
		for (IndexDescriptor i : delete) {
			DbIndex idx = table.getIndex(r.ssContext, i.getRawName());
			if (idx != null) {
				r.progress.progress("удаление индекса", i.getName());
				if (r.statement != null)
					idx.drop(r.ssContext, r.statement);
				r.logger.log(ntd, "Удален индекс: %s", idx.name());
				if (r.isVerify()) {
					r.verifyLog(ntd + ": удаление индекса " + i.getName()+" ("+i.getRawName()+")");
				}
			}
		}
		// Skips descriptors that do not apply to this database type and indices already present
		// with the same structure, for example one just rebuilt through the SRID check.
		for (IndexDescriptor i : create) {
			if (!i.isApplicableTo(dbt)) {
				continue;
			}
			if (isIndexWithSameStructureExists(r.ssContext, table, i)) {
				r.logger.log(ntd, "Индекс уже существует: %s", i.getRawName());
				continue;
			}
			r.progress.progress("создание индекса", i.getName());
			if (r.statement != null) {
				DbIndex di = table.createIndex(r.ssContext, r.statement, i);
				r.logger.log(ntd, "Создан индекс: %s", di.name());
			}
			if (r.isVerify()) {
				r.verifyLog(ntd + ": создание индекса "+ i.getName()+" ("+i.getRawName() + ")");
			}
		}
		} finally {
			if (rq != null)
				rq.vlongOp_end();
		}
	}

	/**
	 * Returns false unless the index is spatial, the connection is Oracle and the table, scheme,
	 * connection and descriptor are all present. Otherwise it starts at true and reads the
	 * dimension rows of USER_SDO_GEOM_METADATA for the table and the index's first field. It
	 * returns false only when exactly two rows come back, the first matching the stored X min, max
	 * and tolerance and the second matching the Y values; no rows, a mismatch or a third row leave
	 * it true.
	 */
	private static boolean IndexNeedNewSRID(SSContext ssContext,DbTable table, IndexDescriptor ni) throws SQLException {
		boolean res = false;
		if((table!=null) && (table.scheme!=null) &&(table.scheme.connection!=null) &&(ni!=null)) {
			if (ni.isSDOType() ) {
				if(table.scheme.connection.getDescriptor().getDatabaseType().isOracle()) {
					res=true;
					DatabaseConnection conn = table.scheme.connection;
					StringBuilder sql = new StringBuilder("SELECT SDO_LB, SDO_UB, SDO_TOLERANCE");
					sql.append(" FROM TABLE(SELECT DIMINFO");
					// The metadata stores the table name unquoted, so quotes are stripped from the
					// table name. The field raw name is appended as it stands, and the "')" also
					// closes the TABLE( subquery.
					sql.append(" FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME='").append(Strings.unquote(table.name())).append("'");
					sql.append(" AND COLUMN_NAME='");
					// берётся только первое поле индекса
					for (FieldDescriptor fd : ni.getFields()){
						sql.append(fd.getRawName()).append("')");
						break;
					}

					PreparedStatement stmt = conn.prepareStatement(sql.toString());
					try {
						ResultSet rs = stmt.executeQuery(ssContext);
						try {
							int DimsCount=0; // колличество полученных измерений должно быть 2
							while (rs.next()) {
								DimsCount++;
								if(DimsCount==1){
									//сравниваем 1 измерение с записанным
									if( (rs.getDouble(1)==ni.getDim1Min())&&(!rs.wasNull() )
											&&(rs.getDouble(2)==ni.getDim1Max())&&(!rs.wasNull())
											&&(rs.getDouble(3)==ni.getDimTolerance())&&(!rs.wasNull()) ){
										// первое измерение совпало, проверяем второе
									}else{
										// делаем новый SRID
										break;
									}
								}else if(DimsCount==2){
									if((rs.getDouble(1)==ni.getDim2Min()) &&(!rs.wasNull() )
											&&(rs.getDouble(2)==ni.getDim2Max())&&(!rs.wasNull())
											&&(rs.getDouble(3)==ni.getDimTolerance())&&(!rs.wasNull()) ){
										// сохраняем существующий SRID
										res=false;
									}
								}else{
									res=true;
									break;
								}
							}
						} finally {
							rs.close();
						}
					} finally {
						stmt.close();
					}
				}
			}
		}
		return res;
	}

	/**
	 * When the metadata differs, the row for the table and the index's first field is deleted,
	 * then a row is inserted with X and Y SDO_DIM_ELEMENTs built from the descriptor and a NULL
	 * SRID. The SQL runs only with a statement, but true is returned in verify mode too, so
	 * restructureIndices plans a drop and recreate either way.
	 */
	private static boolean createNewSRID(Context r, TableDescriptor ntd, DbTable table, IndexDescriptor ni) throws SQLException {
		boolean res = false;
		if(IndexNeedNewSRID( r.ssContext, table, ni)){
			// удаление строки с параметрами ORACLE	USER_SDO_GEOM_METADATA
			StringBuilder sql = new StringBuilder("DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME='");
			sql.append(Strings.unquote(table.name())).append("'");
			sql.append(" AND COLUMN_NAME='");
			// берётся только первое поле индекса
			for (FieldDescriptor fd : ni.getFields()){
				sql.append(fd.getRawName()).append("'");
				break;
			}
			if (r.statement != null) {
				r.statement.execute(r.ssContext, sql.toString());
				// добавление строки с параметрами ORACLE	USER_SDO_GEOM_METADATA
				StringBuilder sql1 = new StringBuilder("INSERT INTO USER_SDO_GEOM_METADATA");
				sql1.append(" (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES ('");
				sql1.append(Strings.unquote(table.name())).append("', '");
				// берётся только первое поле индекса
				for (FieldDescriptor fd : ni.getFields()){
					sql1.append(fd.getRawName()).append("', ");
					sql1.append("SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X', ");
					// The bounds are appended with StringBuilder's double formatting, so 0 becomes
					// 0.0 in the SQL text.
					sql1.append(ni.getDim1Min()).append(", ").append(ni.getDim1Max()).append(", ").append(ni.getDimTolerance());
					sql1.append("), SDO_DIM_ELEMENT('Y', ");
					sql1.append(ni.getDim2Min()).append(", ").append(ni.getDim2Max()).append(", ").append(ni.getDimTolerance());
					sql1.append(")), NULL" +")");
					break; // только инфо для 1 поля разрешено

				}
			    r.statement.execute(r.ssContext, sql1.toString());
			}
			if (r.isVerify()) {
				String name = ni.getName();
				if(name == null) name = "";
				String rawName = ni.getRawName();
				if(rawName == null) rawName = "";
				r.verifyLog(ntd + ": создание или пересоздание пространственного индекса "+ name+" ("+rawName + ")");
			}
			res=true;
		}
		return res;
	}

	/**
	 * A descriptor without a raw name counts as absent and is never looked up.
	 */
	public static boolean isTableExists(SSContext ssContext, DbScheme scheme, TableDescriptor descriptor) throws SQLException {
		if (descriptor.urawnamed()) {
			return false;
		}
		DbTable table = scheme.getTable(ssContext, descriptor.getRawName());
		return table != null;
	}

	/**
	 * Drops each index of the descriptor that exists in the database, using the statement
	 * directly; there is no verify handling here. Nothing happens when canRestructure refuses the
	 * table or the table is not found.
	 */
	public static void tryDropAllIndices(SSContext ssContext, DbScheme scheme, Statement statement,
										 TableDescriptor descriptor, Logger logger) throws SQLException {
		if (canRestructure(descriptor, logger)) {
			DbTable table = descriptor.urawnamed() ? null : scheme.getTable(ssContext, descriptor.getRawName());
			if (table != null) {
				for (IndexDescriptor index : descriptor.getIndexes()) {
					DbIndex idx = table.getIndex(ssContext, index.getRawName());
					if (idx != null) {
						idx.drop(ssContext, statement);
						logger.log(descriptor, "Удален индекс: %s", idx.name());
					}
				}
			}
		}
	}

	/**
	 * updateStructure for callers that hold the context parts separately.
	 */
	public static IntegerSet updateStructure(SSContext ssContext, DbScheme scheme, Statement statement,
			TableDescriptor ntd, TableDescriptor otd, Logger logger, Strategy strategy, Progress progress) throws SQLException {
		// Builds an executing Context, so isVerify() is false for these calls.
		return updateStructure(new Context(ssContext, scheme, statement, logger, strategy, progress), ntd, otd);
	}

	/**
	 * restructureIndices for callers that hold the context parts separately.
	 */
	public static void restructureIndices(SSContext ssContext, DbScheme scheme, Statement statement,
			TableDescriptor ntd, TableDescriptor otd, Logger logger, Strategy strategy,
			IntegerSet droppedIndices, Progress progress) throws SQLException {
		restructureIndices(new Context(ssContext, scheme, statement, logger, strategy, progress), ntd, otd, droppedIndices);
	}

	/**
	 * Column changes come first and produce the set of dropped index ids that the index pass
	 * needs. A null result (a view, a table that cannot be restructured, a verify error) skips the
	 * index pass.
	 */
	public static void updateTable(Context r, TableDescriptor ntd, TableDescriptor otd) throws InformException, SQLException {
		IntegerSet droppedIndices = updateStructure(r, ntd, otd);
		if (droppedIndices != null) {
			restructureIndices(r, ntd, otd, droppedIndices);
		}
	}

	/**
	 * Add-only update: it never drops or renames columns and does not check canRestructure. A
	 * missing table is created together with all its indices. For an existing table, missing
	 * columns are added and STRING columns are widened. Indices are then created or rebuilt only
	 * when manual is true or at least one column was added.
	 */
	public static void upcreateTable(Context r, TableDescriptor descriptor, boolean manual) throws SQLException, InformException {
		r.logger.info("\"Мягкое\" обновление таблицы " + descriptor.getRawName() + ":");
		DbTable table = r.scheme.getTable(r.ssContext, descriptor.getRawName());
		if (table == null) {
			if (r.statement != null) {
				// In verify mode table stays null here, which is why each createIndex call below
				// is also guarded by the statement check.
				table = createTable(r.ssContext, r.scheme, r.statement, descriptor, r.logger);
			}
			if (r.isVerify()) {
				r.verifyLog(descriptor + ": создание новой таблицы " + descriptor.getRawName());
			}
			// при создании таблицы нужно создавать и индексы
			for(IndexDescriptor id:descriptor.getIndexes()) {
				if (r.statement != null) {
					DbIndex di = table.createIndex(r.ssContext, r.statement, id);
					r.logger.log(descriptor, "Создан индекс: %s", di.name());
				}
				if (r.isVerify()) {
					r.verifyLog(descriptor+": создание индекса "+ id.getName() + " (" + id.getRawName() + ")");
				}
			}
			return;
		}
		// Counts the columns added, which decides whether indices are checked below.
		int ccc = 0;
		for (FieldDescriptor fd : descriptor.getFields()) {
			DbColumn column = table.getColumn(r.ssContext, fd.getRawName());
			if (column == null) {
				ccc++;
				if (r.statement != null) {
					column = table.createColumn(r.ssContext, r.statement, fd.getRawName(), fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isNullable(), fd);
					r.logger.log(descriptor, "Добавлен столбец: %s", column.name());
				}
				if (r.isVerify()) {
					r.verifyLog(descriptor + ": создание нового поля [" + fd.getId() +"]" + fd.getCaption() + " (" + fd.getRawName() + ")");
				}
				continue;
			}
			// Only growing STRING columns are altered. For example, a database size of 50 with a
			// descriptor size of 100 calls setType, while a descriptor size of 30, or any other
			// type change, is left alone.
			if(column.type == DataType.STRING && fd.getSize()>column.size) {
				if (r.statement != null) {
					int oldSize = column.size;
					column.setType(r.ssContext, r.statement, fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isNullable(), fd.isRecordIdPresentation(), fd);
					r.logger.log(descriptor, "Изменен размер столбца: %s с %d на %d", column.name(), oldSize, column.size);
				}
				if (r.isVerify()) {
					r.verifyLog(descriptor + ": изменение размера поля [" + fd.getId() +"]" + fd.getCaption() + " (" + fd.getRawName() + ") на " + fd.getSize());
				}
			}
		}

		if (manual || ccc > 0) {
			try {
				for(IndexDescriptor id:descriptor.getIndexes()) {
					DbIndex idx = table.getIndex(r.ssContext, id.getRawName());
					if(idx == null) {
						if (r.statement != null) {
							DbIndex di = table.createIndex(r.ssContext, r.statement, id);
							r.logger.log(descriptor, "Создан индекс: %s", di.name());
						}
						if (r.isVerify()) {
							r.verifyLog(descriptor+": создание индекса "+ id.getName()+" ("+id.getRawName() + ")");
						}
						continue;
					}
					// An existing index that differs from the metadata is dropped and created
					// again from the descriptor.
					if(!idx.equals(id)) {
						r.logger.log(descriptor,"! Индекс в БД не соответствует метаданным: %s", idx.name());
						if (r.statement != null) {
							idx.drop(r.ssContext, r.statement);
							DbIndex di = table.createIndex(r.ssContext, r.statement, id);
							r.logger.log(descriptor, "Пересоздан индекс: %s", di.name());
						}
						if (r.isVerify()) {
							r.verifyLog(descriptor+": пересоздание индекса "+ id.getName()+" ("+id.getRawName() + ")");
						}
					}
				}
			} catch (SQLException e) {
				r.logger.log(descriptor,"Ошибка создания индекса %s",e);
				if(manual) {
					throw e;
				}
				Core.logger.error("Can`t create indices", e);
			}
		} else {
			r.logger.info("Создание индексов проигнорировано, т.к. не было добавлено ни одного столбца");
		}
	}

	private static DbTable createTable(SSContext ssContext, DbScheme scheme, Statement statement,
									   TableDescriptor table, Logger logger) throws InformException, SQLException {
		return scheme.createTable(ssContext, statement, table, logger);
	}

	/**
	 * Pairs columns by field id. For each column of the new table it takes the new field with that
	 * raw name, the old field with the same id, and the old field's column. Virtual fields, and
	 * old fields with no column, are skipped. All pairs are copied in one INSERT ... SELECT; for
	 * example, field 5 renamed from NAME to NAME2 gives INSERT INTO new (NAME2) SELECT NAME FROM
	 * old.
	 */
	private static void copyTableData(SSContext ssContext, Statement statement, TableDescriptor dFrom, TableDescriptor dTo, DbTable from, DbTable to) throws SQLException {
		Collection<String> fromNames = new ArrayList<>();
		Collection<String> toNames = new ArrayList<>();
		for (DbColumn c : to.getColumns(ssContext).values()) {
			FieldDescriptor fd = dTo.getField(c.name());
			if (fd != null && !fd.isVirtual()) {
				FieldDescriptor ffd = dFrom.getFieldDescriptor(fd.getId());
				if (ffd != null && !ffd.isVirtual()) {
					DbColumn fc = from.getColumn(ssContext, ffd.getRawName());
					if (fc == null) {
						continue;
					}
					fromNames.add(fc.name());
					toNames.add(c.name());
				}
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ");
		sql.append(to.fullName()).append(" (");
		Collections.join(toNames, ',', sql);
		sql.append(") SELECT ");
		Collections.join(fromNames, ',', sql);
		sql.append(" FROM ").append(from.fullName());
		statement.execute(ssContext, sql.toString());
	}

	/**
	 * Finds the indices of the descriptor that contain the field, skipping ids already in
	 * droppedIndices. Each one that exists in the database is dropped. Its id is added to
	 * droppedIndices even when no database index was found, so restructureIndices will not try to
	 * drop it again.
	 */
	private static void dropIndicesIfNeed(Context r, int fieldId, TableDescriptor descriptor, DbTable table, IntegerSet droppedIndices) throws SQLException {
		Set<IndexDescriptor> delete = null;
		for (IndexDescriptor index : descriptor.getIndexes()) {
			for (FieldDescriptor field : index.getFields()) {
				if (field.getId() == fieldId) {
					if (droppedIndices.contains(index.getId()))
						break;
					if (delete == null)
						delete = new HashSet<>();
					delete.add(index);
					break;
				}
			}
		}
		if (delete == null || delete.isEmpty()) {
			return;
		}
		for (IndexDescriptor index : delete) {
			DbIndex idx = table.getIndex(r.ssContext, index.getRawName());
			if (idx != null) {
				if (r.statement != null) {
					idx.drop(r.ssContext, r.statement);
					r.logger.log(descriptor, "удален индекс: %s", idx.name());
				}
				if (r.isVerify()) {
					r.verifyLog(descriptor + ": удаление индекса " + index.getName() + " (" + index.getRawName() + ")");
				}
			}
			droppedIndices.add(index.getId());
		}
	}

	/**
	 * Runs in three phases. First, columns of old fields that are gone, or whose name is taken
	 * over, are dropped. Second, columns for new fields that have no usable column are created.
	 * Third, fields matched by id get renames, foreign key and type changes. Type changes the
	 * database cannot do in place go into copyMap and are done at the end through new columns and
	 * an UPDATE, which sets progress.needRestart.
	 */
	private static void restructureColumns(Context r, TableDescriptor told, TableDescriptor tnew,
										   DbTable table, IntegerSet droppedIndices) throws SQLException {
		for (FieldDescriptor fdo : told.getFields()) {
			if (fdo.isVirtual()) {
				continue;
			}
			FieldDescriptor fdn = tnew.getFieldDescriptor(fdo.getId());
			if (fdn != null) {
				boolean rawNameChanged = !table.scheme().isNamesEquals(fdn.getRawName(), fdo.getRawName());
				// The field keeps its column when its raw name is unchanged, or when the new name
				// is not used by any old field; that rename happens in the third phase.
				if (!rawNameChanged || told.getField(fdn.getRawName()) == null) {
					continue;
				}
			}
			// Reached for fields whose id is gone, and for fields renamed onto a name an old field
			// holds. If the database has no such column, there is nothing to drop.
			DbColumn c = table.getColumn(r.ssContext, fdo.getRawName());
			if (c == null) {
				continue;
			}
			// имя пока не изменяем, так как оно используется для доступа к совпадающим по id полям
			FieldDescriptor rn = tnew.getField(fdo.getRawName());
			if (rn != null) {
				continue;
			}
			r.progress.progress("удаление столбца", fdo.getCaption());
			if (r.statement != null) {
				c.drop(r.ssContext, r.statement);
			}
			r.logger.log(told, "удален столбец %s", c.name());
			if (r.isVerify()) {
				r.verifyLog(tnew + ": удаление поля [" + fdo.getId() +"]" + fdo.getCaption() + " (" + fdo.getRawName() + ")");
			}
		}
		// Second phase, over new fields. For a matched old field, creation is skipped when the
		// name is unchanged, when a column already has the new name, or when the new name is free
		// among old fields and the old column exists, since the third phase renames it. Other
		// fields get a new column unless one with the name exists.
		for (FieldDescriptor fdn : tnew.getFields()) {
			if (fdn.isVirtual()) {
				continue;
			}
			FieldDescriptor fdo = told.getFieldDescriptor(fdn.getId());
			if (fdo != null && !fdo.isVirtual()) {
				boolean rawNameChanged = !table.scheme().isNamesEquals(fdn.getRawName(), fdo.getRawName());
				if (!rawNameChanged) {
					continue;
				}
				DbColumn cn = table.getColumn(r.ssContext, fdn.getRawName());
				if (cn != null) {
					continue;
				}
				if (told.getField(fdn.getRawName()) == null) {
					DbColumn co = table.getColumn(r.ssContext, fdo.getRawName());
					if (co != null) {
						continue;
					}
				}
			}
			DbColumn c = table.getColumn(r.ssContext, fdn.getRawName());
			// An existing column with the same name is reused only if canHold accepts the field;
			// otherwise the run stops with a detailed message.
			if (c != null) {
				if (c.canHold(fdn)) {
					continue;
				}
				String msg = "Невозможно реструктурировать таблицу.\nСуществующий столбец " + fdn.getCaption() + " таблицы " + tnew +
					" не совпадает с новым.";
				StringBuilder detail = new StringBuilder();
				detail.append("Поле: ").append(fdn.getCaption())
					.append(", id : ").append(fdn.getId())
					.append(", name: ").append(fdn.getIdent())
					.append(", rawName: ").append(fdn.getRawName())
					.append(", тип: ").append(fdn.getType().toString());
				// The size is shown only for string types, e.g. STRING(100).
				switch (fdn.getType()) {
					case STRING:
					case UNICODE:
						detail.append('(').append(fdn.getSize()).append(')');
						break;
				}
				detail.append(", обязательно для ввода: ").append(fdn.isNullable() ? "нет" : "да")
					.append(", тип существующего поля в субд: ").append(c.getType().toString());
				switch (c.getType()) {
					case STRING:
					case UNICODE:
						detail.append('(').append(c.getSize()).append(')');
						break;
				}
				detail.append(", обязательно для ввода в субд: ").append(c.isNullable() ? "нет" : "да");
				throw new InformException(msg).detail(detail.toString());
			}
			r.progress.progress("создание столбца", fdn.getCaption());
			TableDescriptor foreignKeyDir = fdn.foreignKeyDir();
			if (r.statement != null) {
				c = table.createColumn(r.ssContext, r.statement, fdn.getRawName(), fdn.getType(), fdn.getBlobRawType(),
					fdn.getSize(), fdn.isNullable(), fdn);
				String colInfo = c.getSqlType();
				if (!fdn.isNullable()) {
					colInfo += " NOT NULL";
				}
				if (foreignKeyDir != null) {
					colInfo += " FOREIGN KEY REFERENCE " + foreignKeyDir.getRawName();
				}
				r.logger.log(tnew, "добавлен столбец %s %s", c.name(), colInfo);
			}
			if (r.isVerify()) {
				r.verifyLog(tnew + ": создание нового поля [" + fdn.getId() + "]" + fdn.getCaption() + " (" + fdn.getRawName() + ")");
			}
		}
		// остались поля, для которых нужно поменять только тип данных и/или имя
		Map<FieldDescriptor,DbColumn> copyMap = new HashMap<>();
		for (FieldDescriptor fdn : tnew.getFields()) {
			if (fdn.isVirtual()) {
				continue;
			}
			FieldDescriptor fdo = told.getFieldDescriptor(fdn.getId());
			if (fdo != null && !fdo.isVirtual()) {
				// Works out which database column carries this field's data. If the new name was
				// an old field's name and that column exists, it is taken as is. If a new field
				// reuses the old name, the column under the new name is used instead, and may be
				// missing.
				boolean needRename = !table.scheme().isNamesEquals(fdo.getRawName(), fdn.getRawName());
				DbColumn co = table.getColumn(r.ssContext, fdo.getRawName());
				if (needRename) {
					FieldDescriptor orn = told.getField(fdn.getRawName());
					if (orn != null) {
						DbColumn cn = table.getColumn(r.ssContext, fdn.getRawName());
						if (cn != null) {
							needRename = false;
							co = cn;
						}
					} else {
						FieldDescriptor nrn = tnew.getField(fdo.getRawName());
						if (nrn != null) {
							needRename = false;
							co = table.getColumn(r.ssContext, fdn.getRawName());
						}
					}
				}
				// Before a rename, the target name must be free. If another column already holds
				// it, the run throws. If there is no source column but the target column can hold
				// the field, the field is done; if it cannot, the run throws.
				if (needRename) {
					DbColumn cn = table.getColumn(r.ssContext, fdn.getRawName());
					if (cn != null) {
						if (co != null && co != cn) {
							throw new InformException("Невозможно изменить имя столбца " + co.name())
								.detail(String.format("Таблица [%s] столбец [%s] уже существует", table.name(), fdn.getRawName()));
						} else if (co == null) {
							if (cn.canHold(fdn)) {
								continue;
							} else {
								throw new InformException("Невозможно изменить структуру таблицы")
									.detail(String.format("Таблица [%s] существует столбец [%s] несовместимого типа", table.name(), fdn.getRawName()));
							}
						}
					}
				}
				if (co != null) {
					// Starts as true, so a column that has no foreign key yet gets one added at
					// the end when the new field defines one.
					boolean droppedFK = true;
					try {
						if (co.isForeignKey()) {
							// внешний ключ пересоздаётся, если изменились ссылка или имя ограничения
							droppedFK = !Strings.equals(co.getForeignKeyRefs(), fdn.foreignKeyRefs());
							if (!droppedFK && !Strings.isVoid(fdn.foreignKeyRawName())) {
								droppedFK = !table.scheme().isNamesEquals(co.getForeignKeyName(), fdn.foreignKeyRawName());
							}
							if (droppedFK) {
								String foreignKeyRefs = co.getForeignKeyRefs();
								if (r.statement != null) {
									co.dropForeignKey(r.ssContext, r.statement);
									if (foreignKeyRefs != null) {
										r.logger.log(told, "изменен столбец %s DROP FOREIGN KEY REFERENCE %s", co.name(), foreignKeyRefs);
									}
								}
								if (r.isVerify()) {
									r.verifyLog(tnew + ": удаление связи внешнего ключа поля [" + fdn.getId() + "]" + fdn.getCaption() + " (" + fdn.getRawName() + ")");
								}
							}
						}
						if (needRename) {
							String oldName = co.name();
							r.progress.progress("переименование столбца", fdn.getCaption());
							if (r.statement != null) {
								co.rename(r.ssContext, r.statement, fdn.getRawName());
							}
							r.logger.log(told, "переименован столбец: %s -> %s", oldName, co.name());
							if (r.isVerify()) {
								r.verifyLog(tnew + ": переименование поля [" + fdn.getId() + "]" + fdn.getCaption() + " с " + oldName + " на " + co.name());
							}
						}
						try {
							// Indices on the field are dropped before the type change and recorded
							// in droppedIndices for the later index pass.
							if (!co.compatibleTo(fdn)) {
								dropIndicesIfNeed(r, fdo.getId(), told, table, droppedIndices);
								r.progress.progress("изменение типа столбца", fdn.getCaption());
								if (r.statement != null) {
									String oldType = co.scheme().ct2sql(fdo);
									co.setType(r.ssContext, r.statement, fdn.getType(), fdn.getBlobRawType(),
										fdn.getSize(), fdn.isNullable(), fdn.isRecordIdPresentation(), fdn);
									String newType = co.getSqlType();
									r.logger.log(told, "изменён тип столбца %s %s -> %s", co.name(), oldType, newType);
								}
								if (r.isVerify()) {
									r.verifyLog(tnew + ": изменение типа поля [" + fdn.getId() + "]" + fdn.getCaption() +
										" (" + fdn.getRawName() + ") на " + fdn.getType().toSqlDataType().getCaption());
								}
							}
						} catch (SQLFeatureNotSupportedException e) {
							if (r.statement != null) {
								r.statement.connection().restoreTransactionAfterException(false);
								String msg;
								String detail;
								Core.logger.warn("Failed to change column type", e);
								if (co.isCannotConvertType(fdn)) {
									msg = "Ошибка реструктуризации таблицы. Поле " + fdn.getCaption() + " таблицы " + tnew +
										" не возможно преобразовать к требуемому типу.";
									detail = "Поле: " + fdn.getCaption()
										+ ", id : " + fdn.getId()
										+ ", name: " + fdn.getIdent()
										+ ", rawName: " + fdn.getRawName()
										+ ", тип: " + fdn.getType().toString()
										+ ", тип существующего поля в субд: " + co.getType().toString();
									throw new InformException(msg, e).detail(detail);
								}
								copyMap.put(fdn, co);
								r.progress.needRestart = true;
								r.statement.connection().setAutoCommit();
							}
						}
					} catch (SQLFeatureNotSupportedException e) {
						if (r.statement != null) {
							r.statement.connection().restoreTransactionAfterException(false);
							Core.logger.warn("Failed to change column", e);
							copyMap.put(fdn, co);
							r.progress.needRestart = true;
							r.statement.connection().setAutoCommit();
						}
					}
					// The foreign key is added again after any rename and type change, under the
					// column's final raw name.
					if (fdn.isForeignKey() && droppedFK) {
						if (r.statement != null) {
							TableDescriptor foreignKeyDir = fdn.foreignKeyDir();
							table.addForeignKey(r.ssContext, r.statement, fdn.getRawName(), fdn);
							if (foreignKeyDir != null) {
								r.logger.log(told, "изменен столбец %s ADD FOREIGN KEY REFERENCE %s", co.name(), foreignKeyDir.getRawName());
							}
						}
						if (r.isVerify()) {
							r.verifyLog(tnew + ": добавление связи внешнего ключа поля [" + fdn.getId() + "]" + fdn.getCaption() + " (" + fdn.getRawName() + ")");
						}
					}
					continue;
				}
				// No column was found for a matched field, so it is created fresh.
				r.progress.progress("создание столбца", fdn.getCaption());
				if (r.statement != null) {
					TableDescriptor foreignKeyDir = fdn.foreignKeyDir();
					DbColumn cn = table.createColumn(r.ssContext, r.statement, fdn.getRawName(), fdn.getType(), fdn.getBlobRawType(),
						fdn.getSize(), fdn.isNullable(), fdn);
					String colInfo = cn.getSqlType();
					if (!fdn.isNullable()) {
						colInfo += " NOT NULL";
					}
					if (foreignKeyDir != null) {
						colInfo += " FOREIGN KEY REFERENCE " + foreignKeyDir.getRawName();
					}
					r.logger.log(tnew, "добавлен столбец: %s %s", cn.name(), colInfo);
				}
				if (r.isVerify()) {
					r.verifyLog(tnew + ": создание нового поля [" + fdn.getId() + "]" + fdn.getCaption() + " (" + fdn.getRawName() + ")");
				}
			}
		}
		// The copy step needs real SQL, so a verify pass, or a run with nothing queued, ends here.
		if (r.statement == null || copyMap.isEmpty()) {
			return;
		}
		// One random suffix is shared by all temporary columns of this pass, e.g. "_TMP12345".
		String rnd = "_TMP" + Math.abs(Core.randomInt());
		StringBuilder sql1 = new StringBuilder("UPDATE ");
		sql1.append(table.fullName()).append(" SET");
		StringBuilder sql2 = new StringBuilder(sql1.toString());
		Map<FieldDescriptor,DbColumn> tmp = new HashMap<>();
		// Starts as a space and becomes a comma after the first entry, giving "SET A=...,B=...".
		char comma = ' ';
		r.progress.progress("подготовка к копированию данных");
		for (Map.Entry<FieldDescriptor,DbColumn> e : copyMap.entrySet()) {
			FieldDescriptor fd = e.getKey();
			// When the queued column's name differs from the field's raw name (ignoring case), the
			// new column takes the final name directly. Otherwise it gets the suffixed name and is
			// renamed afterwards. New columns are created nullable, so they can be added to a
			// table that already has rows before the UPDATE fills them.
			boolean needRename = !fd.getRawName().equalsIgnoreCase(e.getValue().name());
			String name = needRename ? fd.getRawName() : fd.getRawName() + rnd;
			DbColumn c = table.createColumn(r.ssContext, r.statement, name, fd.getType(), fd.getBlobRawType(), fd.getSize(), true, fd);
			sql1.append(comma).append(c.name()).append('=');
			e.getValue().appendConvertTo(c, sql1);
			if (!needRename) {
				sql2.append(comma).append(e.getKey().getRawName()).append('=').append(c.name());
				tmp.put(fd, c);
			}
			comma = ',';
		}
		// A single UPDATE converts and copies every queued column at once.
		try {
			r.progress.progress("копирование данных");
			r.statement.execute(r.ssContext, sql1.toString());
		} catch (SQLException e) {
			try {
				try {
					r.logger.log(told, "ошибка пересоздания столбцов \n%s", e.toString());
				} catch (Throwable eee) {
					Core.logger.error(null, eee);
				}
				Core.logger.warn("Restore transaction (rollback)");
				r.statement.connection().restoreTransactionAfterException(false);
				for (DbColumn c : tmp.values()) {
					c.dropForeignKey(r.ssContext, r.statement);
					c.drop(r.ssContext, r.statement);
				}
			} catch (Throwable ex) {
				Core.logger.error(null, ex);
			}
			throw e;
		}
		// Once the data is copied, every source column is dropped together with its foreign key.
		for (DbColumn c : copyMap.values()) {
			c.dropForeignKey(r.ssContext, r.statement);
			c.drop(r.ssContext, r.statement);
		}
		if (tmp.isEmpty()) {
			return;
		}
		// For each suffixed column, NOT NULL is applied when the field requires it. Any column
		// still found under the final name is dropped after its type, nullability and foreign key
		// are recorded, and then the temporary column takes the final name.
		for (Map.Entry<FieldDescriptor,DbColumn> e : tmp.entrySet()) {
			FieldDescriptor fd = e.getKey();
			DbColumn c = e.getValue();
			if (!fd.isNullable()) {
				c.setType(r.ssContext, r.statement, fd.getType(), fd.getBlobRawType(), fd.getSize(),
					fd.isNullable(), fd.isRecordIdPresentation(), fd);
			}
			DbColumn old = table.getColumn(r.ssContext, fd.getRawName());
			String oldType = null;
			String oldNullable = null;
			String oldFK = null;
			if (old != null) {
				oldType = old.getSqlType();
				if (old.isNullable()) {
					oldNullable = "NULLABLE";
				} else {
					oldNullable = "NOT NULL";
				}
				oldFK = old.getForeignKeyRefs();
				old.dropForeignKey(r.ssContext, r.statement);
				old.drop(r.ssContext, r.statement);
			}
			c.rename(r.ssContext, r.statement, fd.getRawName());
			String newType = c.getSqlType();
			String newNullable = c.isNullable() ? "NULLABLE" : "NOT NULL";
			String newFK = c.getForeignKeyRefs();
			String colInfo = c.name();
			// The log line shows only what changed, e.g. "PRICE NUMBER(10) -> NUMBER(12)", or the
			// full definition when no previous column was found.
			if (old == null) {
				colInfo += " " + newType;
				if (!c.isNullable()) {
					colInfo += " NOT NULL";
				}
				if (newFK != null) {
					colInfo += " FOREIGN KEY REFERENCE " + newFK;
				}
			} else {
				if (!Strings.equals(newType, oldType)) {
					colInfo += " " + oldType + " -> " + newType;
				}
				if (!Strings.equals(oldNullable, newNullable)) {
					colInfo += " " + oldNullable + " -> " + newNullable;
				}
				if (!Strings.equals(oldFK, newFK)) {
					if (oldFK == null) {
						colInfo += " ADD FOREIGN KEY REFERENCE " + newFK;
					} else if (newFK == null) {
						colInfo += " DROP FOREIGN KEY REFERENCE " + oldFK;
					} else {
						colInfo += " FOREIGN KEY REFERENCE " + oldFK +
							" FOREIGN KEY REFERENCE " + newFK;
					}
				}

			}
			r.logger.log(tnew, "пересоздан столбец %s", colInfo);
		}
	}

	/**
	 * Side-effect-free check of whether a table qualifies for restructuring. Unlike canRestructure
	 * it does not run checkTablePreconditions, and it uses getDbDescIfExists, returning false when
	 * there is no database descriptor or the database is external.
	 */
	public static boolean isRestructurable(TableDescriptor table) throws InformException {
		if(table.getKind() == TableDescriptor.Kind.VIRTUAL) {
			return false;
		}
		if(table.getKind() == TableDescriptor.Kind.EXTERNAL && !table.isExternalStructureManaged()) {
			return false;
		}
		if(table.urawnamed()) {
			return false;
		}
		DatabaseDescriptor databaseDescriptor = table.getDbDescIfExists();
		return databaseDescriptor != null && !databaseDescriptor.isExternal();
	}

	/**
	 * The order matters: virtual tables and tables in external databases return false before the
	 * name checks, so they never throw here. An external table with unmanaged structure is
	 * reported through the caller's logger.info.
	 */
	private static boolean canRestructure(TableDescriptor table, Logger cause) throws InformException {
		if(table.getKind() == TableDescriptor.Kind.VIRTUAL) {
			return false;
		}
		DatabaseDescriptor db = table.getDatabaseDescriptor();
		if(db.isExternal()) {
			return false;
		}
		checkTablePreconditions(table);
		if(table.getKind() == TableDescriptor.Kind.EXTERNAL && !table.isExternalStructureManaged()) {
			cause.info("таблица не подлежит реструктиризации");
			return false;
		}
		return true;
	}

	/**
	 * Throws on the first violation found: no raw name, no database, unpaired quotes, or (for
	 * INTERNAL tables only) a table or field name that does not start with a letter or quote.
	 */
	private static void checkTablePreconditions(TableDescriptor td) throws InformException {
		if (td.urawnamed()) {
			throw new InformException(String.format("Таблица [ID:%.0f] не имеет физического имени",td.getNodeId()));
		}

		String rawName = td.getRawName();
		// A database id of 0.0 means no database is assigned.
		if (td.getDbId() == 0.0) {
			throw new InformException(String.format("У таблицы [%s] не задана база данных", rawName));
		}

		boolean internal = td.getKind() == TableDescriptor.Kind.INTERNAL;
		if (hasUnpairedQuotes(rawName)) {
			throw new InformException(String.format("Непарные кавычки в физическом имени таблицы. Имя не подходит [%s]", rawName));
		}
		if (internal && isInvalidIdentification(rawName)) {
			throw new InformException(String.format("Физическое имя таблицы должно начинаться с буквы. Имя не подходит [%s]", rawName));
		}

		for (FieldDescriptor f : td.getFields()) {
			String fieldRawName = f.getRawName();
			if (Strings.isVoid(fieldRawName)) {
				throw new InformException(String.format("Поле [ID:%d] не имеет физического имени", f.getId()));
			}
			if (hasUnpairedQuotes(fieldRawName)) {
				throw new InformException(String.format("Непарные кавычки в физическом имени поля. Имя не подходит [%s]", fieldRawName));
			}
			if (internal && isInvalidIdentification(fieldRawName)) {
				throw new InformException(String.format("Физическое имя поля должно начинаться с буквы. Имя не подходит [%s]", fieldRawName));
			}
		}
	}

	/**
	 * Null or empty counts as unpaired. Only a leading quote is checked: "\"ABC\"" passes, "\"ABC"
	 * fails and "ABC\"" passes.
	 */
	private static boolean hasUnpairedQuotes(String name) {
		if (name == null || name.isEmpty()) {
			return true;
		}
		if (name.charAt(0) == '\"') {
			return name.charAt(name.length() - 1) != '\"';
		}
		return false;
	}

	/**
	 * Quoted names always pass. Otherwise the first character must be a letter per
	 * Character.isLetter, so "1ABC" and "_X" are invalid while Cyrillic initials pass.
	 */
	private static boolean isInvalidIdentification(String name) {
		if (name == null || name.isEmpty()) {
			return true;
		}
		char first = name.charAt(0);
		return first != '\"' && !Character.isLetter(first);
	}

}
