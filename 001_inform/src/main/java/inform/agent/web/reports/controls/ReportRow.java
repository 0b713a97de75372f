/*
 * A report table row that loads its settings from a tagged stream, links itself to a parent row
 * after loading, and turns itself into document rows inside a DocTable. Each pass runs
 * beforeGenerate, beginGenerate, doGenerate and endGenerate in that order. A row with bound data
 * passes itself as the DatamodelCallback to Datamodel.enumerate, and datamodelStep then runs
 * generateRows at level 0. Rows attached to a parent are gathered in that parent's union list and
 * generated right after it, one level deeper. docRow, lastDocRow and gdRow hold per-pass state;
 * while the onGetData or onAfterGenerate scripts run, gdRow sends font and colour access to the
 * document row.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.data.DatamodelCallback;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.KeySet;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class ReportRow extends WebControlContainer<ReportCell> implements DatamodelCallback {
  /**
   * Tag numbers handled by readTag; tags 11 and 12 are matched there as literals, and any other
   * tag goes to the superclass.
   */
  private static final int TAG_WEB_TABLE_ROW_DEF_MARGINS = 41;
  private static final int TAG_WEB_TABLE_ROW_ATTACHEDTOROW = 42;
  private static final int TAG_WEB_TABLE_ROW_SUPPRESSION = 43;
  private static final int TAG_WEB_TABLE_ROW_AUTOFILTER = 44;
  private static final int TAG_WEB_TABLE_ROW_HIDE_KIND = 45;
  private static final int TAG_REPORT_ROW_KEY = 81; // only 0 support now
  private static final int TAG_REPORT_ROW_TYPE = 82;
  private static final int TAG_REPORT_ROW_ON_AFTERGENERATE = 83;
  private static final int TAG_WEB_LEVEL_KEY = 84;
  /**
   * Owning table, used to resolve attachedToRowId in afterLoad and to reach docTable when
   * generation starts from script or from the datamodel.
   */
  final ReportTable table;

  public ReportRow(final Task task, final ReportTable table, final ComponentHeader header) {
    super(task, table, header);
    borders = new Borders(this);
    cellMargins = new TableMargins(this);
    this.table = table;
  }

  public ReportRow(final Task task, final ReportTable table, int id, String name) {
    super(task, table, id, name);
    borders = new Borders(this);
    cellMargins = new TableMargins(this);
    this.table = table;
  }

  /**
   * Passes only the top and bottom of this row's cell margins to the given margins; left and right
   * are not touched.
   */
  public void updateCellMargins(final TableMargins margins) {
    margins.updateTop(cellMargins.getTop());
    margins.updateBottom(cellMargins.getBottom());
  }

  @Override
  public void readTag(final int tag, final TaggedReader in) throws IOException, TaggedReaderException, InformException {
    switch (tag) {
      case 11:
        borders.load(in.getSubStreamReader());
        break;
      case 12:
        onGetData = in.getAnsi();
        break;
      case TAG_WEB_TABLE_ROW_DEF_MARGINS:
        cellMargins.load(in.getSubStreamReader());
        break;
      case TAG_WEB_TABLE_ROW_ATTACHEDTOROW:
        attachedToRowId = in.getInt();
        break;
      case TAG_WEB_TABLE_ROW_SUPPRESSION:
        // This tag has no payload; its presence alone turns suppression on.
        suppress = true;
        break;
      case TAG_WEB_TABLE_ROW_AUTOFILTER:
        autoFilter = in.getBoolean();
        break;
      case TAG_WEB_TABLE_ROW_HIDE_KIND:
        hide_kind = in.getInt();
        break;
      case TAG_REPORT_ROW_KEY: {
        // Only merge type KEY_TYPE_GROUP (0) builds a group key; for any other type the key's
        // sub-stream is never read.
        int mergeType = in.getInt();
        KeySet set = null;
        switch (mergeType) {
          case KEY_TYPE_GROUP:
            set = groupKey = new KeySet(task, this);
            break;
          default:
            break;
        }
        if (set != null) {
          set.load(in.getSubStreamReader());
        }
      }
      break;
      case TAG_REPORT_ROW_TYPE:
        rowType = in.getInt();
        break;
      case TAG_REPORT_ROW_ON_AFTERGENERATE:
        onAfterGenerate = in.getAnsi();
        break;
      case TAG_WEB_LEVEL_KEY: {
        // Follows the same rule as the row key: only type 0 creates and loads levelKey.
        int keyType = in.getInt();
        KeySet levelSet = null;
        switch (keyType) {
          case KEY_TYPE_GROUP:
            levelSet = levelKey = new KeySet(task, this);
            break;
          default:
            break;
        }
        if (levelSet != null) {
          levelSet.load(in.getSubStreamReader());
        }
      }
      break;
      default:
        super.readTag(tag, in);
        break;
    }
  }

  @Override
  public void afterLoad() throws InformException {
    // The superclass loads first, so the cells in controls exist before they are published as
    // constant script properties under their names; cells with a null or empty name are not
    // published.
    super.afterLoad();
    if (groupKey != null) {
      groupKey.afterLoad();
    }
    if (levelKey != null) {
      levelKey.afterLoad();
    }
    for (ReportCell cell : controls) {
      String name = cell.getName();
      if (name != null && !name.isEmpty()) {
        putConstProperty(this, name, cell);
      }
    }
    // An id of 0 means the row is not attached. A row attached to itself is dropped, so unionRow
    // is never this row.
    if (attachedToRowId != 0) {
      unionRow = table.getByID(attachedToRowId);
      if (unionRow == this) {
        unionRow = null;
      }
    }
  }

  /**
   * True when afterLoad found a parent row other than this one.
   */
  public boolean isDependent() {
    return unionRow != null;
  }

  @Override
  protected ReportCell createElementControl(final ComponentHeader header) throws IOException, TaggedReaderException, InformException {
    return new ReportCell(task, this, header);
  }

  /**
   * Writes an HTML tr element wrapping each cell's own output, in control order.
   */
  public void print(final Writer out) throws IOException {
    out.append("<tr>");
    for (ReportCell c : controls) {
      c.print(out);
    }
    out.append("</tr>");
  }

  public String getClassName() {return "ReportRow";}

  public boolean isSubControl() {
    return true;
  }

  private void attachRow(final ReportRow row) throws InformException {
    // beginGenerate calls this on every pass, so the check keeps the parent's union list free of
    // duplicates.
    if (!union.contains(row)) {
      union.add(row);
    }
  }

  public void beforeGenerate() {
    // Clears the state of the previous pass. hasBindedData becomes true if any generated cell has
    // bound data, and doGenerate then routes the row through a Datamodel.
    docRow = null;
    lastDocRow = null;
    hasBindedData = false;
    for (ReportCell cell : controls) {
      if (cell.isGenerated()) {
        cell.beforeGenerate();
        if (cell.hasBindedData) {
          hasBindedData = true;
        }
      }
    }
  }

  public void beginGenerate(final Document document, final DocTable table) throws InformException {
    // Walks the parent chain before registering with the parent. For example, with A attached to B
    // and B attached to A, processed becomes [A, B]; the walk reaches A again and throws, so a
    // cycle is never registered.
    if (unionRow != null) {
      ArrayList<ReportRow> processed = new ArrayList<>();
      for (ReportRow row = this; row != null; row = row.unionRow) {
        for (ReportRow r : processed) {
          if (row == r) {
            throw new InformException("Циклическая привязка строк");
          }
        }
        processed.add(row);
      }
      unionRow.attachRow(this);
    }
    // The attachment above is registered even when this row is not generated; only the cells'
    // begin step depends on isGenerated.
    if (isGenerated()) {
      for (ReportCell cell : controls) {
        cell.beginGenerate(document, table);
      }
    }
  }

  public void doAfterGenerate(final Document document, final DocTable docTable, final DocRow docRow) {
    // Does nothing without a script. Otherwise it swaps this.docRow for the given row and maps
    // each cell's gdCell through docIndex. The finally block restores docRow and clears gdRow and
    // the gdCell links even when the script throws.
    if (onAfterGenerate == null || onAfterGenerate.isEmpty()) return;

    // When docRow is null, the event runs against the row control itself instead of a document
    // row.
    DocRow lastDocRow = this.docRow;
    this.docRow = docRow;
    try {
      gdRow = docRow;
      if (docRow != null) {
        ArrayList<DocCell> cells = docRow.getCells();
        for (ReportCell cell : controls) {
          if (cell.docIndex >= 0) {
            cell.gdCell = cells.get(cell.docIndex);
          } else {
            cell.gdCell = null;
          }
        }
        document.executeEvent(docRow, onAfterGenerate, "onAfterGenerate");
      } else {
        document.executeEvent(this, onAfterGenerate, "onAfterGenerate");
      }
    } finally {
      for (ReportCell cell : controls) {
        cell.gdCell = null;
      }
      gdRow = null;
      this.docRow = lastDocRow;
    }
  }

  /**
   * Returns the last document row placed by this row or by any row attached to it. level grows by
   * one per attachment depth.
   */
  private DocRow generateRows(final Document document, final DocTable table, int level) throws Exception {
    if (isGenerated()) {
      KeyValues groupKeyValues;
      // Only data rows with a group key look up an existing group row. A dependent row searches
      // under its parent's current doc row, or in the table when the parent has none (setGroupKey
      // registers it there then).
      if (rowType == ROW_TYPE_DATA && groupKey != null && table != null) {
        groupKeyValues = groupKey.loadValues();
        if (unionRow == null) {
          docRow = table.getGroupRow(this, groupKeyValues);
        } else {
          docRow = unionRow.docRow != null ? unionRow.docRow.getGroupRow(this, groupKeyValues) : table.getGroupRow(this, groupKeyValues);
        }
      } else {
        groupKeyValues = null;
      }
      // An invisible row yields no document row, but onGetData and the attached rows still run.
      if (!getVisible()) {
        docRow = null;
      } else if (docRow == null) {
        // A previous row that has not been marked generated yet is reused instead of adding
        // another one.
        if (lastDocRow != null && !lastDocRow.isGenerated()) {
          docRow = lastDocRow;
        }
        if (docRow == null && table != null) {
          // The new row is placed relative to lastDocRow.
          docRow = table.addRow(this, lastDocRow, rowType, autoFilter);
        }
        if (docRow != null) {
          docRow.setAttachedRows(union, rowType, autoFilter);
          docRow.setGroupKey(groupKeyValues, unionRow);
        }
        if (docRow != null) {
          docRow.level = level;
          docRow.hide_kind = hide_kind;
          // The level key applies only to data rows without a group key. If its first value is a
          // Double it replaces level, truncated (2.7 gives level 2), and sets hide_kind to 1
          // (rhkExpanded).
          if (rowType == ROW_TYPE_DATA && groupKey == null && levelKey != null) {
            KeyValues levelKeyValues = levelKey.loadValues();
            if (levelKeyValues.size() > 0) {
              Object okv = levelKeyValues.get(0, levelKeyValues);
              if (okv != null && okv instanceof Double) {
                double lkv = ((Double) okv).doubleValue();
                docRow.level = (int) lkv;
                docRow.hide_kind = 1;
              }
            }
          }
        }
        // Cells generate even when docRow is null, in which case they receive null.
        for (ReportCell cell : controls) {
          cell.generate(document, docRow);
        }
        if (docRow != null) {
          docRow.setGenerated();
        }
      } else {
        // An existing group row was found, so the cells update their values in it rather than
        // generating new ones.
        for (ReportCell cell : controls) {
          cell.updateCellValue(document, docRow);
        }
        docRow.setGenerated();
      }
      if (docRow != null) {
        int color = getColor();
        Font font = getFont();
        // Black-and-white mode replaces the row colour with a fixed value and sets the colour on
        // the Font object returned by getFont to 0.
        if (document.getUseBlackAndWhite()) {
          color = 0x1fffffff;
          if (font != null) {
            font.setColor(0);
          }
        }
        docRow.setFont(font);
        docRow.setColor(color);
        docRow.setSuppress(suppress);
        docRow.setHeight(height);
      }
      // gdRow is set while the script runs, so getFont, getColor and setColor act on the document
      // row; gdCell stays null for cells with a negative docIndex.
      if (onGetData != null && !onGetData.isEmpty()) {
        try {
          gdRow = docRow;
          if (docRow != null) {
            ArrayList<DocCell> cells = docRow.getCells();
            for (ReportCell cell : controls) {
              if (cell.docIndex >= 0) {
                cell.gdCell = cells.get(cell.docIndex);
              } else {
                cell.gdCell = null;
              }
            }
          }
          document.executeEvent(this, onGetData, "onGetData");
        } finally {
          for (ReportCell cell : controls) {
            cell.gdCell = null;
          }
          gdRow = null;
        }
      }
      if (docRow != null) {
        docRow.prepareStore();
      }
      // A generated row remembers its row for the next step; a row that is not generated forgets
      // it.
      lastDocRow = docRow;
    } else {
      lastDocRow = null;
    }
    // Each attached row starts from the row docRow recorded for it, generates one level deeper,
    // and stores its result back. lastDocRow moves to the child's row when that row has a larger
    // document index, so the lowest placed row is returned.
    for (ReportRow row : union) {
      if (docRow != null) {
        row.lastDocRow = docRow.getAttachedRow(row);
      }
      row.generateRows(document, table, level + 1);
      if (docRow != null) {
        docRow.updateAttachedRow(row, row.lastDocRow);
        if (row.lastDocRow != null && lastDocRow.getDocRowIndex() < row.lastDocRow.getDocRowIndex()) {
          lastDocRow = row.lastDocRow;
        }
      }
    }
    // A data row without a group key drops docRow so the next step does not look it up; grouped
    // rows keep it for the lookups their attached rows make.
    if ((rowType == ROW_TYPE_DATA) && (groupKey == null)) {
      docRow = null;
    }
    return lastDocRow;
  }

  private void generateDataRow(final Document document, final DocTable table) throws Exception {
    // Uses a fresh Datamodel per call, set up by this row, its attached rows and its keys.
    Datamodel datamodel = new Datamodel();
    setupDatamodel(datamodel);
    datamodel.enumerate(this);
  }

  public DocRow doGenerate(final Document document, final DocTable table, int level) throws Exception {
    // Returns null both for rows that are not generated and for data-bound rows, whose document
    // rows come from datamodel steps.
    if (!isGenerated()) {
      return null;
    }
    if (hasBindedData) {
      generateDataRow(document, table);
      return null;
    }
    return generateRows(document, table, level);
  }

  public void endGenerate(final Document document, final DocTable table) {
    for (ReportCell cell : controls) {
      cell.endGenerate(document, table);

    }
    // Clears the current row once the cells have finished, so getDocRow returns null between
    // passes.
    docRow = null;
  }

  // datamodel callbacks
  public void datamodelStep() throws Exception {
    // Runs once per datamodel step, always at level 0 and into the owning table's docTable.
    Document document = getDocument();
    final DocTable docTable = table.docTable;
    generateRows(document, docTable, 0);
  }

  public void setupDatamodel(final Datamodel datamodel) {
    super.setupDatamodel(datamodel);
    // Attached rows are set up on the same datamodel, so their values come from the same
    // enumeration as this row's.
    for (ReportRow row : union) {
      row.setupDatamodel(datamodel);
    }
    if (groupKey != null) {
      groupKey.setupDatamodel(datamodel);
    }
    if (levelKey != null) {
      levelKey.setupDatamodel(datamodel);
    }
  }


  /**
   * Script entry point that generates this row into the owning table's docTable at the given
   * level.
   */
  @SmartScriptableObject.FunctionTag
  public DocRow generate(int level) throws Exception {
    Document document = getDocument();
    final DocTable docTable = table.docTable;
    return doGenerate(document, docTable, level);
  }

  @SmartScriptableObject.PropertyTag
  public Borders getBorders() {
    return borders;
  }

  @SmartScriptableObject.PropertyTag
  public TableMargins getMargins() {
    return cellMargins;
  }

  @SmartScriptableObject.PropertyTag
  public KeySet getGroupKey() {
    if (groupKey == null) {
      groupKey = new KeySet(task, this);
    }
    return groupKey;
  }

  @SmartScriptableObject.PropertyTag
  public KeySet getLevelKey() {
    if (levelKey == null) {
      levelKey = new KeySet(task, this);
    }
    return levelKey;
  }

  public TableMargins getCellMargins() {
    return cellMargins;
  }

  public WebControl createClone(final Task task, final Scriptable scope) throws InformException {
    // The scope must be a ReportTable; cells are cloned together with the row.
    assert scope instanceof ReportTable;
    return createRowClone(task, (ReportTable) scope, true);
  }

  public ReportRow createRowClone(final Task task, final ReportTable table, final boolean cloneCell) throws InformException {
    // The clone gets a new id from the task and a name built by cloneName. Each key is rebuilt
    // with the KeySet constructor that takes the source key, bound to the clone.
    ReportRow row = new ReportRow(task, table, task.generateId(), cloneName(table, getName()));
    row.assignProps(this);
    row.borders.assignCopy(borders);
    row.cellMargins.assign(cellMargins);
    if (groupKey != null) {
      row.groupKey = new KeySet(task, row, groupKey);
    }
    if (levelKey != null) {
      row.levelKey = new KeySet(task, row, levelKey);
    }
    row.onGetData = onGetData;
    row.onAfterGenerate = onAfterGenerate;
    if (cloneCell) {
      for (ReportCell cell : controls) {
        ReportCell c = cell.createClone(task, row);
        row.controls.add(c);
      }
    } else {
      // Without cell cloning the clone owns no cells; it keeps the source cells in an array
      // indexed by their columnIndex and sized to the table's column count.
      row.sourceCells = new ReportCell[table.columns.size()];
      for (ReportCell cell : controls) {
        row.sourceCells[cell.columnIndex] = cell;
      }
    }
    return row;
  }

  public int getRowIndex() {
    return rowIndex;
  }

  public DocRow getDocRow() {
    return docRow;
  }

  @Override
  public Font getFont() {
    // While an event script runs, the font and colour belong to the current document row, not to
    // this row.
    if (gdRow != null) {
      return gdRow.getFont();
    }
    return super.getFont();
  }

  @Override
  public int getColor() {
    if (gdRow != null) {
      return gdRow.getColor();
    }
    return super.getColor();
  }

  @Override
  public void setColor(int color) {
    if (gdRow != null) {
      gdRow.setColor(color);
    } else {
      super.setColor(color);
    }
  }

  @SmartScriptableObject.PropertyTag
  public int getHideKind() {
    return hide_kind;
  }

  public void setHideKind(final int val) {
    hide_kind = val;
  }

  @SmartScriptableObject.PropertyTag
  public boolean getAutoFilter() {
    return autoFilter;
  }

  public void setAutoFilter(final boolean val) {
    autoFilter = val;
  }

  /**
   * Compared against ROW_TYPE_DATA and ROW_TYPE_HEADER; hide_kind takes the rhk values declared
   * below.
   */
  public int rowType = 0;
  public int hide_kind = 0;
  private final Borders borders;
  final TableMargins cellMargins;
  private int attachedToRowId = 0;
  private boolean autoFilter = false;
  /**
   * Parent row resolved in afterLoad; union holds the rows attached to this one, filled during
   * beginGenerate.
   */
  private ReportRow unionRow = null;
  private final ArrayList<ReportRow> union = new ArrayList<>();
  private KeySet groupKey = null;
  private KeySet levelKey = null;
  private String onGetData = null;
  private String onAfterGenerate = null;
  ReportCell[] sourceCells = null;
  /**
   * Document row of the current step; gdRow is non-null only while an event script runs, and
   * lastDocRow is the last row placed.
   */
  private DocRow docRow = null;
  private DocRow gdRow = null;
  private DocRow lastDocRow = null;
  /**
   * Starts at -1; this class only reads it.
   */
  int rowIndex = -1;
  boolean suppress = false;
  private static final int KEY_TYPE_GROUP = 0;
  // типы строк
  public final static int ROW_TYPE_DATA = 0;
  public final static int ROW_TYPE_HEADER = 1;

  // hide_kind
  public static final int rhkNone = 0;
  public static final int rhkExpanded = 1;
  public static final int rhkCollapsed = 2;
}
