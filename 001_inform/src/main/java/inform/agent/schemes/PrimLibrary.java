/*
 * Loads a library of scheme primitives for a numeric ID. It first tries database tables named by a
 * scheme's keep settings; if that finds no library record, it reads the content of a metadata node
 * instead. The table path runs in two steps: LoadFromTable finds the library row and stores its
 * value in recordID, then LoadPrimitivesFromTable reads every primitive row whose library column
 * equals recordID. Both paths parse each primitive with Primitive.Parse and add it to Primitives,
 * skipping any whose ID is already present, so the first primitive seen for an ID wins.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Instances are kept in a DoubleHash under key(), the library ID given to the constructor.
 */
public class PrimLibrary implements DoubleHash.Entry {

	private double ID = 0.0D;
	/**
	 * LoadFromTable sets this from the library row and LoadPrimitivesFromTable uses it as the
	 * filter value; 0.0 means no library row was found, and both methods treat it that way.
	 */
	private double recordID = 0.0D;

    /**
     * Primitives keyed by Primitive.key(); both load paths only add entries and never replace one,
     * so a later primitive with an ID already present is dropped.
     */
    public DoubleHash<Primitive> Primitives = new DoubleHash<Primitive>();


    @Override
    public double key() {
        return ID;
    }

    public PrimLibrary(double ID) {
        this.ID = ID;
    }


    /**
     * The metadata node is read only when LoadFromTable returns false, that is when recordID stays
     * 0.0; finding a library row with no primitive rows does not trigger the fallback.
     */
    protected void Parse(SSContext ssContext, ConnectionManager dbMgr, SchemeParser Parser, Scheme s) throws IOException, TaggedReaderException, InformException, SQLException {
	    if (!LoadFromTable(ssContext, dbMgr, Parser, s))
	        LoadFromNode(Parser);
    }
    
    /**
     * True only when all ten table and field settings are non-zero; a zero in any of them makes
     * the caller try the library keep settings next, or give up on tables.
     */
    protected boolean checkKeepSettings(SchemeKeepSettings keepSettings) {
	    if (keepSettings == null) {
	        return false;
	    }
		if (keepSettings.getPrimLibTable() != 0.0D &&
			keepSettings.getPrimLibID() != 0 &&
			keepSettings.getPrimLibBlob() != 0 &&
			keepSettings.getPrimTable() != 0.0D &&
			keepSettings.getPrimID() != 0 &&
			keepSettings.getPrimName() != 0 &&
			keepSettings.getPrimLib() != 0 &&
			keepSettings.getPrimBlob() != 0 &&
			keepSettings.getPrimFolder() != 0 &&
			keepSettings.getPrimParent() != 0
		)
			return true;
		return false;
	}

	protected boolean LoadFromTable(SSContext ssContext, ConnectionManager dbMgr, SchemeParser Parser, Scheme s) throws IOException, TaggedReaderException, InformException, SQLException {
	    //false if not successfully loaded

		recordID = 0.0D;

		SchemeKeepSettings keepSettings = s.getKeepSettings();
		// The scheme's own settings win; the library settings are tried only if the scheme's are
		// absent or incomplete, and if neither set is complete the table path is skipped.
		if (keepSettings == null || !checkKeepSettings(keepSettings)) {
			keepSettings = s.getLibKeepSettings();
			if (keepSettings == null || !checkKeepSettings(keepSettings)) {
				return false;
			}
		}

		DatabaseDescriptor dbDesc;
		ArrayList<FieldDescriptor> primaryFields;
		FieldDescriptor primaryKeyFieldDesc, primLibIDFieldDesc;

		// A missing table, database descriptor or field descriptor returns false, so the caller
		// falls back to the metadata node; a table with no primary key is treated as an error and
		// throws instead.
		TableDescriptor primLibTableDesc = TableDescriptor.getIfExists(keepSettings.getPrimLibTable());
		if (primLibTableDesc == null) {
			return false;
		}

		dbDesc = primLibTableDesc.getDatabaseDescriptor();
		if (dbDesc == null) {
		    return false;
		}

		primaryFields = primLibTableDesc.getPrimaryKeyFields();
		if (primaryFields.size() < 1) {
            throw new InformException("В таблице библиотек примитивов отсутствует первичный ключ");
        }

        // Only the first primary-key column is selected; any further key columns are ignored.
        primaryKeyFieldDesc = primaryFields.get(0);
		if (primaryKeyFieldDesc == null) {
			return false;
		}

		primLibIDFieldDesc = primLibTableDesc.getFieldDescriptor(keepSettings.getPrimLibID());
		if (primLibIDFieldDesc == null) {
			return false;
		}

        // Prefixes the table name with the database schema and a dot, e.g. schema S and table T
        // give S.T, or T alone when there is no schema.
        String schemeStr = "";
        if (dbDesc.getScheme() != null) {
            schemeStr = dbDesc.getScheme() + ".";
        }

		String sql;
		DatabaseConnection conn;
		PreparedStatement stmt;
		ResultSet result;

		conn = primLibTableDesc.getDatabaseDescriptor().connect(dbMgr.getSSHost(), "PrimLibrary::LoadFromTable");
		try {
			// The library ID is formatted into the SQL text with %s rather than bound as a
			// parameter, so a double ID of 7 appears as the literal 7.0 in the WHERE clause.
			sql = String.format("SELECT %s, %s FROM %s%s WHERE %s = %s",
				primaryKeyFieldDesc.getRawName(),
				primLibIDFieldDesc.getRawName(),
				schemeStr,
				primLibTableDesc.getRawName(),
				primLibIDFieldDesc.getRawName(),
				ID
			);
			stmt = conn.prepareStatement(sql);
			try {
				result = stmt.executeQuery(ssContext);
				try {
					if (result != null && result.next()) {
						// Only the first matching row is used; column 2 is the library-ID field,
						// so recordID receives that column's value, and it stays 0.0 when no row
						// matches.
						recordID = result.getDouble(2);
					}

				} finally {
					result.close();
				}
			} finally {
				stmt.close();
			}

			// The finally blocks close result, statement and connection in reverse order of
			// opening, so each is released even if the query throws.
			conn.commit();
		} finally {
			conn.close();
		}

		// Called whatever the lookup found; it returns false at once when recordID is 0.0, and its
		// result does not change what this method returns.
		LoadPrimitivesFromTable(ssContext, dbMgr, Parser, s);

	    return recordID != 0.0D;
	}

	protected boolean LoadPrimitivesFromTable(SSContext ssContext, ConnectionManager dbMgr, SchemeParser Parser, Scheme s) throws IOException, TaggedReaderException, InformException, SQLException {
		//false if not successfully loaded

		if (recordID == 0.0D) {
			return false;
		}

		// The same choice as in LoadFromTable, repeated because this method needs the
		// primitive-table settings from whichever set passes checkKeepSettings.
		SchemeKeepSettings keepSettings = s.getKeepSettings();
		if (keepSettings == null || !checkKeepSettings(keepSettings)) {
			keepSettings = s.getLibKeepSettings();
			if (keepSettings == null || !checkKeepSettings(keepSettings)) {
				return false;
			}
		}

		DatabaseDescriptor dbDesc;
		FieldDescriptor primIDFieldDesc, primNameFieldDesc, primLibFieldDesc, primBlobFieldDesc, primParentFieldDesc;

		TableDescriptor primTableDesc = TableDescriptor.getIfExists(keepSettings.getPrimTable());
		if (primTableDesc == null) {
			return false;
		}

		dbDesc = primTableDesc.getDatabaseDescriptor();
		if (dbDesc == null) {
			return false;
		}

		primIDFieldDesc = primTableDesc.getFieldDescriptor(keepSettings.getPrimID());
		if (primIDFieldDesc == null) {
			return false;
		}
		primNameFieldDesc = primTableDesc.getFieldDescriptor(keepSettings.getPrimName());
		if (primNameFieldDesc == null) {
			return false;
		}
		primLibFieldDesc = primTableDesc.getFieldDescriptor(keepSettings.getPrimLib());
		if (primLibFieldDesc == null) {
			return false;
		}
		primBlobFieldDesc = primTableDesc.getFieldDescriptor(keepSettings.getPrimBlob());
		if (primBlobFieldDesc == null) {
			return false;
		}
		primParentFieldDesc = primTableDesc.getFieldDescriptor(keepSettings.getPrimParent());
		if (primParentFieldDesc == null) {
			return false;
		}

		String schemeStr = "";
		if (dbDesc.getScheme() != null) {
			schemeStr = dbDesc.getScheme() + ".";
		}

		String sql;
		DatabaseConnection conn;
		PreparedStatement stmt;
		ResultSet result;
		Primitive Prim;
		BlobStream blobStream;

		int PrimCount = 0;

		long t1, t2;

        t1 = System.currentTimeMillis();

		conn = primTableDesc.getDatabaseDescriptor().connect(dbMgr.getSSHost(), "PrimLibrary::LoadPrimitivesFromTable");
		try {
			// Columns come back in this order: 1 ID, 2 name, 3 library, 4 blob, 5 parent. The loop
			// reads 2, 4 and 5 by position, so reordering this list changes what they mean.
			sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s%s WHERE %s = %s",
				primIDFieldDesc.getRawName(),
				primNameFieldDesc.getRawName(),
				primLibFieldDesc.getRawName(),
				primBlobFieldDesc.getRawName(),
				primParentFieldDesc.getRawName(),
				schemeStr,
				primTableDesc.getRawName(),
				primLibFieldDesc.getRawName(),
				recordID
			);
			stmt = conn.prepareStatement(sql);
			try {
				result = stmt.executeQuery(ssContext);
				try {
					TaggedReader mainReader = null;
					while (result.next()) {
            			Prim = new Primitive();
		                blobStream = result.getBlobStream(4);

                        // Rows with a null blob are skipped and not counted.
                        if (blobStream != null) {
		                	mainReader = new TaggedReader(blobStream);
		                	Prim.Parse(Parser, mainReader);

                            // The name and parent columns overwrite the Caption and
                            // ClassificationID read from the blob, but only for a primitive new to
                            // the map; a duplicate ID is parsed and then discarded.
                            if (Primitives.get(Prim.key()) == null) {
                                Prim.Caption = result.getString(2);
	                            Prim.ClassificationID = result.getDouble(5);
                                Primitives.add(Prim);
                                PrimCount++;
                            }
                        }
                    }
				} finally {
					result.close();
				}
			} finally {
				stmt.close();
			}

			conn.commit();
		} finally {
			conn.close();
		}

        t2 = System.currentTimeMillis();
        // PrimCount counts only primitives actually added, so duplicate IDs and rows without a
        // blob are left out of the logged number and the result.
        Core.logger.info("Загрузка и парсинг примитивов ({}) библиотеки {} из таблицы: {}ms", PrimCount, NumberConverter.doubleToString(ID), (t2 - t1));

	    return PrimCount > 0;
	}

    protected boolean LoadFromNode(SchemeParser Parser) throws IOException, TaggedReaderException, InformException {
        TaggedReader StreamReader = null;

        boolean res = false;
        Node n;
        BasicNode node = null;

        // The node for the library ID is resolved through getRealNode; a missing node or one not
        // of type SCHEME_LIBRARY is logged, and the method returns false.
        n = MtdEngine.getNode(ID);
        if (n != null) {
        	node = n.getRealNode();
        }

        if (node == null)
            Core.logger.info("Чтение библиотеки примитивов {}: не найден узел метаданных", NumberConverter.doubleToString(ID));
        else if (node.getType() != NodeType.SCHEME_LIBRARY )
            Core.logger.info("Чтение библиотеки примитивов {}: неверный тип узла метаданных {}", NumberConverter.doubleToString(ID), node.getType());
        else {
			int PrimCount = 0;
			long t1 = System.currentTimeMillis();
			byte[] content = node.getContent();
			long t2 = System.currentTimeMillis();
			Core.logger.info("Загрузка библиотеки примитивов {}: {}ms", NumberConverter.doubleToString(ID), (t2 - t1));
			t1 = System.currentTimeMillis();

			// Content layout: top-level tag 1 holds a nested stream, and each tag 2 inside it
			// holds one primitive's nested stream. All other tags at either level are skipped, and
			// empty content parses nothing.
			if (content.length > 0) {
				TaggedReader reader = null, PrimReader = null;
				TaggedReader fileReader = new TaggedReader(content);
				reader = fileReader;

				while (reader.getNextTag() != 0) {
					switch (reader.getCurrentTag()) {
						case 1:
							StreamReader = reader.getStreamReader();
							if (StreamReader != null) {
								while (StreamReader.getNextTag() != 0) {
									switch (StreamReader.getCurrentTag()) {
										case 2:
											PrimReader = StreamReader.getStreamReader();
											if (PrimReader != null) {
												Primitive Prim = new Primitive();
												Prim.Parse(Parser, PrimReader);
												if (Primitives.get(Prim.key()) == null) {
													Primitives.add(Prim);
													PrimCount++;
												}
											}
											break;
									}
								}
							}
							break;
					}
				}
			}
			t2 = System.currentTimeMillis();
			Core.logger.info("Парсинг примитивов ({}) библиотеки {}: {}ms", PrimCount, NumberConverter.doubleToString(ID), (t2 - t1));

			// Returns true for any node of the right type, even when it held no primitives or
			// every one was a duplicate.
			res = true;
		}
        return res;
    }

}
