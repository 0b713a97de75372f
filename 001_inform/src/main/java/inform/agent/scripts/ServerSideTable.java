/*
 * Script task bound to one table, exposing a record object named "table" to scripts. Besides the
 * base tags, loadTag reads the table reference, the onquerydata script, a debug flag and a sorting
 * list. After loading, the record sends in chunks only when no sorting is configured. The
 * null-sort kind is given to the record when it is built and to each sorting field as it is
 * parsed.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Rowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * таблица из СВ
 */
public class ServerSideTable
        extends ServerSideExecutable {
    public static final int TAG_SST_TABLE      = 6;
    private static final int TAG_SST_ONQUERYDATA= 7;
    private static final int TAG_SST_DEBUG      = 8;
    
    public static final int TAG_SST_ONAPPEND   = 9;
    public static final int TAG_SST_ONCHANGE   = 10;
    public static final int TAG_SST_ONDELETE   = 11;
    
    private static final int TAG_SST_SORTING = 40;
    private static final int TAG_SSTS_PATH  = 43;
    private static final int TAG_SSTSD_ASC  = 44;
    private static final int TAG_SSTSD_DESC = 45;
    
    
    private double tableId;
    private String onQueryData;
    /**
     * Created in the constructor and exposed as the read-only script property "table".
     */
    final ServerSideTableRecord table;
    private final ArrayList<SortingField> sorting = new ArrayList<SortingField>();
    private boolean debug = false;
    
    /**
     * Changing this later affects only sorting fields parsed afterwards, not the record or fields
     * that already exist.
     */
    private int nullSortKind;
    
    ServerSideTable(SSContext parentContext, int nullSortKind, double nodeID,
            ServerSideHost ssHost, AbstractConnectionManager dbManager, Task parent) throws IOException, InformException{
        super(parentContext, 7, nodeID, ssHost, dbManager, parent);
        this.nullSortKind = nullSortKind;
        // The shared context is tagged with this node and "table" only when a parent context
        // exists.
        if (ssContext != null){
            ssContext.nodeId = nodeID;
            ssContext.script = "table";
        }
        // The record is created after the context is set up, because it receives this task.
        table = new ServerSideTableRecord(this, nullSortKind);
        putConstProperty(this, "table", table);
    }
    
    //////////////////////////////////////////////////////////////////////
    // public
    
    public ServerSideTableRecord getTable(){ return table; }

    public double getTableId(){ return tableId; }
    
    public void setNullSortKind(int nullSortKind){
        this.nullSortKind = nullSortKind;
    }

    public int getNullSortKind(){
        return nullSortKind;
    }
    
    public void setBlobReceiving(int blobReceiving){
        table.setBlobReceiving(blobReceiving);
    }
    
    public String getOnQueryData(){ return onQueryData; }
    
    public Rowset getResultRowset(){ return table.getResultRowset(); }
    
    public String getClassName(){
        return "ServerSideTable";
    }

    public void load(TaggedReader dataInputReader) throws IOException{
        super.load(dataInputReader);
        // Set after all tags, including sorting, are read; setSorting does not update it later.
        table.chunkSend = !isSorting();
    }

    //////////////////////////////////////////////////////////////////////
    
    protected void loadTag(int tag, TaggedReader dataInputReader) throws IOException, InformException{
        switch(tag){
            case TAG_SST_TABLE: //ссылка на ТабдСВ
                // One item is skipped before the table id is read. Binding the record here also
                // makes this the record's parent scope.
                dataInputReader.skip();
                tableId = dataInputReader.getDouble(151);
                table.setParentScope(this);
                table.setTable(tableId);
                break;
            case TAG_SST_ONQUERYDATA: //скрипт onquerydata
                // Stored as source text and returned by getOnQueryData, not compiled here.
                onQueryData = dataInputReader.getAnsi();
                break;
            case TAG_SST_DEBUG:{
                debug = true;
                break;
            }
            case TAG_SST_SORTING:{
                // A repeated sorting tag replaces the earlier list.
                sorting.clear();
                TaggedReader stream = dataInputReader.getSubStreamReader();
                int[] fieldPath = null;
                SortDirection direction = SortDirection.ASCENDING;
                // fieldPath and direction keep their values between entries. Once any path is
                // read, a field is added after each following entry.
                while (stream.next()){
                    switch (stream.getCurrentTag()){
                        case TAG_SSTS_PATH:
                            // The path is stored as little-endian ints, and the tag after it gives
                            // the direction.
                            fieldPath = LittleEndian.toIntArray(stream.getRaw());
                            // Any tag other than ascending or descending keeps the previous
                            // direction, which starts as ascending.
                            switch (stream.getNextTag()){
                                case TAG_SSTSD_ASC:
                                    direction = SortDirection.ASCENDING;
                                    break;
                                case TAG_SSTSD_DESC:
                                    direction = SortDirection.DESCENDING;
                                    break;
                            }
                            break;
                    }
                    if (fieldPath != null && fieldPath.length > 0){
                        TableDescriptor metadata = table.getMetadata();
                        // The first path element picks the top-level field descriptor, and the
                        // whole path is kept for nested fields.
                        SortingField sf = new SortingField(metadata, nullSortKind, metadata.getFieldDescriptor(fieldPath[0]), direction, fieldPath);
                        sorting.add(sf);
                    }
                }
                break;
            }
        }
    }

    public boolean isSorting(){
        return !sorting.isEmpty();
    }

    public Collection<SortingField> getSorting(){
        return sorting;
    }

    public void setSorting(Collection<SortingField> sorting){
        // Copies the given fields into the task's own list and replaces the previous sorting.
        this.sorting.clear();
        this.sorting.addAll(sorting);
    }

    public boolean isDebugMode(){
        return debug;
    }
}
