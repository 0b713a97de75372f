/*
 * Maps shapes on one scheme to database records, keyed by a metadata node id so it can be stored
 * in a DoubleHash. Parse looks up the metadata node, checks that it is a scheme data-binding node,
 * reads table and field ids from its tagged content and then calls LoadDBObjects. LoadDBObjects
 * resolves the binding table and its scheme, shape and foreign-key fields, selects the rows for
 * the given scheme id, and fills a hash from shape id to object id. getDBObject answers lookups
 * from that hash, so it returns 0 for every shape until Parse has loaded data.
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

public class BindingNode implements DoubleHash.Entry
{
  @Override
  public double key()
  {
    // The DoubleHash key is the metadata node id passed to the constructor.
    return this.id;
  }

  private double id = 0;
  /**
   * Both table values are metadata node ids; 0 means unset, and a zero bindTable makes
   * LoadDBObjects skip the query.
   */
  private double infoTable = 0;
  private double bindTable = 0;
  /**
   * These are field ids within bindTable; scheme, shape and fkField name the query columns, while
   * layer, convertStyle and infoKeyField are only stored for the getters.
   */
  private int scheme = 0;
  private int layer = 0;
  private int shape = 0;
  private int convertStyle = 0;
  private int fkField = 0;
  private int infoKeyField = 0;
  /**
   * Maps shape id to DBObject; only LoadDBObjects fills it, and it is never cleared, so a repeated
   * load keeps earlier entries and skips shape ids already present.
   */
  private DoubleHash dbObjects = new DoubleHash();

  public BindingNode(double id)
  {
    this.id = id;
  }

  protected void Parse(SSContext ssContext, ConnectionManager dbMgr, double schemeID) throws IOException, TaggedReaderException, InformException, SQLException
  {
    BasicNode node = null;
    Node n = MtdEngine.getNode(this.id);
    if (n != null) {
      node = n.getRealNode();
    }
    // A missing node is logged and the method returns, leaving every field at 0 and the hash
    // empty.
    if (node == null)
    {
      Core.logger.info("Чтение узла привязки {}: не найден узел метаданных", new Object[] { NumberConverter.doubleToString(this.id) });
      return;
    }

    if (node.getType() != NodeType.SCHEME_DATABIND)
    {
      Core.logger.info("Чтение узла привязки {}: неверный тип узла метаданных {}", new Object[] { NumberConverter.doubleToString(this.id), Integer.valueOf(node.getType()) });
      return;
    }

    byte[] content = node.getContent();
    // Empty content leaves all ids at 0 and no database load happens.
    if (content.length > 0) {
      TaggedReader reader = new TaggedReader(content);
      while (reader.getNextTag() != 0)
      {
        switch (reader.getCurrentTag())
        {
          case 1:
            this.infoTable = reader.getNodeID();
            break;
          case 20:
            this.bindTable = reader.getNodeID();
            break;
          case 21:
            this.scheme = reader.getFieldID();
            break;
          case 22:
            this.layer = reader.getFieldID();
            break;
          case 23:
            this.shape = reader.getFieldID();
            break;
          case 24:
            this.convertStyle = reader.getFieldID();
            break;
          case 25:
            this.fkField = reader.getFieldID();
            break;
          case 26:
            // Tag 26 is the last case, so it needs no break; any other tag is ignored.
            this.infoKeyField = reader.getFieldID();
        }

      }

      LoadDBObjects(ssContext, dbMgr, schemeID);
    }
  }

  protected void LoadDBObjects(SSContext ssContext, ConnectionManager dbMgr, double schemeID) throws IOException, TaggedReaderException, InformException, SQLException
  {
    // Only these three ids are checked for zero, but the shape field must also resolve below or
    // the method returns without querying.
    if ((this.bindTable == 0) || (this.scheme == 0) || (this.fkField == 0)) {
      return;
    }

    TableDescriptor tableDesc = TableDescriptor.getIfExists(this.bindTable);
    if (tableDesc == null)
      return;
    DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();
    if (dbDesc == null)
      return;
    FieldDescriptor schemeFieldDesc = tableDesc.getFieldDescriptor(this.scheme);
    if (schemeFieldDesc == null)
      return;
    FieldDescriptor shapeFieldDesc = tableDesc.getFieldDescriptor(this.shape);
    if (shapeFieldDesc == null)
      return;
    FieldDescriptor fkFieldFieldDesc = tableDesc.getFieldDescriptor(this.fkField);
    if (fkFieldFieldDesc == null) {
      return;
    }
    // With a database scheme such as dbo the table is written as dbo.TABLE; with none it stays
    // unqualified.
    String schemeStr = "";
    if (dbDesc.getScheme() != null) {
      schemeStr = dbDesc.getScheme() + ".";
    }

    long t1 = System.currentTimeMillis();

    DatabaseConnection conn = tableDesc.getDatabaseDescriptor().connect(dbMgr.getSSHost(), "BindingNode::LoadDBObjects");
    try {
      // Example: scheme id 12 yields SELECT S, SH, FK FROM dbo.T WHERE S = 12.0, since %s formats
      // the Double with its toString; the first column is selected but only columns 2 and 3 are
      // read.
      String sql = String.format("SELECT %s, %s, %s FROM %s%s WHERE %s = %s", new Object[] { schemeFieldDesc.getRawName(), shapeFieldDesc.getRawName(), fkFieldFieldDesc.getRawName(), schemeStr, tableDesc.getRawName(), schemeFieldDesc.getRawName(), Double.valueOf(schemeID) });

      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
        ResultSet result = stmt.executeQuery(ssContext);
        try {
          if (result != null)
          {
            double shapeID = 0.0D;
            double objID = 0.0D;
            while (result.next())
            {
              shapeID = result.getDouble(2);
              objID = result.getDouble(3);
              // Rows with a zero shape id or zero object id are dropped, and for a repeated shape
              // id only the first row read is kept.
              if ((shapeID == 0.0D) || (objID == 0.0D) || (this.dbObjects.get(shapeID) != null))
                continue;
              this.dbObjects.add(new DBObject(shapeID, objID));
            }
          }
        }
        finally
        {
          result.close();
        }
      } finally {
        stmt.close();
      }

      // The read is committed before the connection is closed in the finally block.
      conn.commit();
    }
    finally {
      conn.close();
    }
    long t2 = System.currentTimeMillis();

    // The log line reports the number of cached objects, the node id and the elapsed milliseconds.
    Core.logger.info("Загрузка объектов БД ({}) узла привязки {}: {}ms", new Object[] { Integer.valueOf(this.dbObjects.size()), NumberConverter.doubleToString(this.id), Long.valueOf(t2 - t1) });
  }

  public double getInfoTable()
  {
    return this.infoTable; }

  public double getBindTable() { return this.bindTable; }

  public int getScheme()
  {
    return this.scheme; }

  public int getLayer() {
    return this.layer; }

  public int getShape() {
    return this.shape; }

  public int getConvertStyle() {
    return this.convertStyle; }

  public int getFKField() {
    return this.fkField; }

  public int getInfoKeyField() {
    return this.infoKeyField;
  }

  private static class DBObject
    implements DoubleHash.Entry
  {
    private double shapeID;
    private double objID;

    public DBObject(double shapeID, double objID)
    {
      this.shapeID = shapeID;
      this.objID = objID;
    }

    @Override
    public double key() {
      return this.shapeID;
    }
  }

  public double getDBObject(double shapeID)
  {
    // A shape with no row yields 0, which cannot clash with a real entry because zero object ids
    // are never stored.
    DBObject obj = (DBObject)this.dbObjects.get(shapeID);
    if (obj != null)
      return obj.objID;
    return 0.0D;
  }
}
