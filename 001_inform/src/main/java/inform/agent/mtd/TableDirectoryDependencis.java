/*
 * Caches, for each referenced directory table, the ids of tables whose DIRECTORY fields point to
 * it. The cache is built by scanning every table node in the metabase. Between full rebuilds,
 * invalidate queues changed tables, and the next lookup adds their references. Two locks split the
 * shared state: changedTables guards that set together with errorCount and cacheIsValid, and
 * dependencies guards the map. Too many queued changes, too many errors or an explicit clearCache
 * forces a full rebuild.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

/**
 *     Информация по ссылкам на узлы поддержки справочной информации
 */
public class TableDirectoryDependencis {
	//-------------------------------------------------------------------------
	private static class TableReferences extends DoubleSet implements DoubleHash.Entry {
		final double id;
		/**
		 * Caches the result of toArray until the next add. Every caller receives the same array
		 * instance.
		 */
		double[] cacheArray;

		public TableReferences( double id ) {
			this.id = id;
		}

		public @Override double key() {
			return id;
		}

		public @Override boolean add( double v ) {
			cacheArray = null;
			return super.add( v );
		}

		public @Override double[] toArray() {
			if( cacheArray == null ) {
				cacheArray = super.toArray();
			}
			return cacheArray;
		}
	}

	public static final int MAX_ERROR_COUNT = 8;
	public static final int MAX_CHANGED_TABLES = 16;

	/**
	 * Node types read during the full rebuild scan.
	 */
	private static final int[] TABLE_TYPES = new int[] { 12 };

	private static final DoubleHash<TableReferences> dependencies = new DoubleHash<>();
	private static final DoubleSet changedTables = new DoubleSet();
	private static int errorCount = 0;
	private static boolean cacheIsValid = false;

	//-------------------------------------------------------------------------
	private static void updateTableReferences( TableDescriptor td ) {
		// Only tables that check referring integrity and are operable are counted.
		if( !td.isCheckReferringIntegrity() ) return;
		if( !td.isOperableTable() ) return;
		for( FieldDescriptor fd : td.getFields() ) {
			if( fd.getType() == DataType.DIRECTORY ) {
				// Virtual fields and fields that skip reference checks do not count.
				if( fd.isVirtual() || fd.isDontCheckRefs() ) continue;
				Double refId = fd.getReferenceId();
				TableReferences d = dependencies.get( refId );
				if( d == null ) {
					d = new TableReferences( refId );
					dependencies.add( d );
				}
				// For example, if table 7 has a DIRECTORY field that refers to table 3, the entry
				// for 3 gains 7, and a lookup for 3 then returns [7]. References are only added,
				// never removed, until the next full rebuild.
				d.add( td.getNodeId() );
			}
		}
	}

	//-------------------------------------------------------------------------
	public static double[] getReferencesToTable( Double tableNodeId, ServerSideHost ssHost ) throws SQLException, IOException, InformException {
		final long startTime = System.nanoTime();
		boolean fullRebuild = false;

		// Unboxes tableNodeId, so null throws NullPointerException. A value of 0 returns the
		// shared empty array.
		if( tableNodeId == 0 ) return Empty.doubleArray;
		TableReferences deps = null;

		boolean needRebuild;

		// Сначала быстро проверяем состояние кэша и таблицы инвалидированных справочников
		// Если имеются инвалидации, проверяем индивидуально эти справочники.
		// Если валидирующая информация сильно испорчена (больше MAX_ERROR_COUNT для ошибок,
		// больше MAX_CHANGED_TABLES для измененных справочников, или кэш уже не валиден,
		// начинаем полную перестройку.

		synchronized( changedTables ) {
			// For example, 16 queued changed tables or 8 recorded errors is enough to force a
			// rebuild, even while the cache is valid.
			needRebuild = !cacheIsValid || changedTables.size() >= MAX_CHANGED_TABLES || errorCount >= MAX_ERROR_COUNT;
		}

		if( !needRebuild ) {
			final double[] changedTables;
			synchronized( TableDirectoryDependencis.changedTables ) {
				// Drains the queue under its lock. Tables invalidated after this point wait for
				// the next call.
				changedTables = TableDirectoryDependencis.changedTables.toArray();
				TableDirectoryDependencis.changedTables.clear();
			}

			synchronized( dependencies ) {
				deps = dependencies.get( tableNodeId );
				// An unknown requested table leaves deps null and leads to a full rebuild. With no
				// queued changes, the cached entry is returned as it is.
				if( deps != null && changedTables.length != 0 ) {

					// проверяем каждый измененный или добавленный справочник

					for( double t : changedTables ) {
						// Each changed table gets an entry, so it counts as known even if nothing
						// refers to it.
						TableReferences _deps = dependencies.get( t );
						if( _deps == null )
							dependencies.add( new TableReferences( t ) );

						final Node node = MtdEngine.getNode( t );
						if( node != null && node instanceof TableNode ) {
							// A changed table whose parent is missing or in the trash drops the
							// incremental result, and the rest of the drained queue is skipped. A
							// full rebuild follows.
							if( !isValidParent( node.getParentId() ) ) {
								deps = null;
								break;
							}

							final TableDescriptor tableDescriptor = ((TableNode)node).getDescriptor();
							if( tableDescriptor != null ) {
								updateTableReferences( tableDescriptor );
							}
						}
					}
				}
			}
		}

		if( deps == null ) {
			synchronized( dependencies ) {
				// после поиска и синхронизации мог уже другой поток успеть обновить кэш
				TableReferences _deps = needRebuild ? null : dependencies.get( tableNodeId );
				if( _deps == null ) {
					fullRebuild = true;
					// Runs while the dependencies lock is held and takes the changedTables lock
					// inside it. Lock order is therefore dependencies first, then changedTables.
					// The call also marks the cache valid before the scan, so invalidations that
					// arrive during the scan stay queued.
					internalClearCache();
					// Adding the requested table first guarantees a non-null result, even when no
					// table refers to it.
					deps = new TableReferences( tableNodeId );
					dependencies.add( deps );

					DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged( "TableDirectoryDependencis::getReferencesToTable" );
					try {
						ClosableResult closableResult = MetadataNodeReader.getResultSetForTypedNode( null, TABLE_TYPES, connection, false );
						try {
							ResultSet resultSet = closableResult.getResultSet();
							while( resultSet.next() ) {
								MetadataNodeReader nodeReader = MetadataNodeReader.createNode( resultSet );
								_deps = dependencies.get( nodeReader.id );
								if( _deps == null )
									dependencies.add( new TableReferences( nodeReader.id ) );

								// Tables whose parent is missing or in the trash get an entry but
								// add no references.
								if( !isValidParent( nodeReader.parentId ) ) continue;

								TableDescriptor td = new TableDescriptor( nodeReader.id, nodeReader.content );
								updateTableReferences( td );
							}
						}
						finally {
							// The result and then the connection are closed in finally blocks,
							// even if a row fails to parse.
							closableResult.close();
						}
					}
					finally {
						connection.close();
					}

					assert(deps != null);
				}
				else {
					deps = _deps;
				}
			}
		}

		final long time = System.nanoTime() - startTime;
		if( fullRebuild ) {
			// Nanoseconds divided by 1,000,000 give milliseconds, for example 2,500,000 ns logs as
			// 2 ms.
			Core.logger.info( "rebuild TableDirectoryDependencis time: {} ms", time / 1000000 );
		}

		if( ssHost != null ) {
			// Every call reports its elapsed time to the host, not just rebuilds.
			ssHost.standing( time );
		}

		return deps.toArray();
	}

	//---------------------------------------------------------------------------
	private static boolean isValidParent( double parentId ) throws InformException {
		MtdCache cache = MtdEngine.getMtdCache();
		// A parent counts as valid only if MtdCache has it and it is not in the trash at any level
		// above.
		Node node = cache.getNode( parentId );
		if( node == null ) return false;
		if( node.isInTrashRecursive( cache ) ) return false;
		return true;
	}

	//-------------------------------------------------------------------------
	public static void incErrorCount() {
		synchronized( changedTables ) {
			// Errors only count toward the MAX_ERROR_COUNT rebuild limit, and a full rebuild
			// resets them to 0.
			++errorCount;
		}
	}

	//-------------------------------------------------------------------------
	public static void invalidate( double modifiedTableId ) {
		synchronized( changedTables ) {
			changedTables.add( modifiedTableId );
		}
	}

	//-------------------------------------------------------------------------
	public static void clearCache() {
		synchronized( changedTables ) {
			// Only marks the cache invalid, and the next lookup rebuilds it. The map itself is
			// cleared only in internalClearCache.
			cacheIsValid = false;
		}
	}

	//-------------------------------------------------------------------------
	private static void internalClearCache() {
		synchronized( changedTables ) {
			changedTables.clear();
			errorCount = 0;
			cacheIsValid = true;
		}
		synchronized( dependencies ) {
			dependencies.clear();
		}
	}
}
