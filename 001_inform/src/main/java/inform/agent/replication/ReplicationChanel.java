/*
 * Base for replication channels: subclasses supply transport through connect, ready, commit, flush
 * and the size and chunk queries. This class holds the channel node id, host, context, receiver
 * ids, a Constants set and the blob replication table layout. load first loads default constants
 * once, then reads the channel node's tagged content through loadTag, which is protected and may
 * be overridden for further tags. Constants can also be replaced or patched through the setters.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

public abstract class ReplicationChanel {
	/**
	 * Null until setContext is called; the constructor doesn't set it.
	 */
	protected SSContext		ssContext;
	protected final ServerSideHost 	ssHost;
	protected final double 	id;
	
	/**
	 * Counters a subclass fills in getWriteInfo; all start at zero.
	 */
	public static class WriteInfo
	{
	    //Размер данных в байтах.
	    public long dataSize = 0l;
	    //Размер отправленных данных в байтах.
	    public long sendedSize = 0l;
	    
	    //Число чанков.
	    public int chunkCount = 0;
	}
	
	public ReplicationChanel(double id, ServerSideHost ssHost) { this.ssHost = ssHost; this.id = id; }
	
	public void    	setContext(SSContext ssContext) { this.ssContext = ssContext;}
	
	public static interface Readme { 
		public String getReadme() throws InformException;
	}
	
	/**
	 * By default rolling back just calls ready with the same arguments; subclasses may override
	 * it.
	 */
	protected void rollback(Readme target, byte[] readme, int readmeLength) throws InformException, IOException, SQLException {
		ready(target, readme, readmeLength);
	}

	public abstract SendReadyTaggedWriter connect(double receiverId)  throws InformException, IOException, SQLException;
	protected abstract void commit() throws InformException, IOException, SQLException;

	protected abstract void ready(Readme target, byte[] readme, int readmeLength) throws InformException, IOException, SQLException;
	protected abstract void flush() throws Exception;
	/**
	 * idle is called on both sides of flush.
	 */
	protected void finish() throws Exception {
	    idle();
		flush();
		idle();
	}
	
	public abstract void close();
	public abstract int getOperationCode();
    protected abstract int getChunkCount();
    
    /**
     * Получить информацию о записи.
     * @return true - запись прошла с соблюдением условий,
     * false - Запись еще не началась или потерпела неудачу.
     * */
    public abstract boolean getWriteInfo(WriteInfo info);
    /**
     * Получить размер данных, переданных клиенту.
     * @return размер данных, переданных клиенту, из которых клиент может начать извлекать данные.
     */
    public abstract long getTransferSize();
    
    public abstract boolean isValid();
    
    public abstract boolean setMaxChunkSize(int size);
    
    /**
     * Получить имя операции. 
     * @return имя операции, если это операция может возвращать структурированные данные.
     * Например импорт или экспорт.
     */
    public abstract String getName();
    /**
     * Получить и сбросить размер реплики.
     */
    public abstract long getReplicaSize();
    
    public void cancel() {}
 
    public Constants getConstants()
    { return constants; }
    
    /**
     * Replacing the set also marks constants as loaded, so a later load or setConstantsContent
     * won't read the defaults from node 3 over it. A null argument changes nothing.
     */
    public void setExplicitConstants(Constants constants) {
        if(constants == null) return;
       
        this.constants = constants;
        this.constantsLoaded = true;
    }
    public void setModifiedConstants(Constants modifiedConstants) {
        // The guard tests the channel's own set. Only constants marked modified whose id exists
        // here are touched, and only their values are copied, followed by setActual; an id absent
        // here is skipped. modifiedConstants must not be null.
        if(constants == null) return;
        
        for(Constant constant: modifiedConstants.getAllConstants()) {
            if(!constant.isModified()) continue;
            Constant c = this.constants.findConstant(constant.getId());
            if(c == null) continue;
            // Из изменений устанавливаем только значения.
            c.setRawValue(constant.getValue());
            c.setActual();
        }
    }
    public void setConstantsContent(byte[] content) throws IOException, InformException {
        // Defaults load first, so content is loaded into the same Constants object after them.
        loadConstants();
        constants.load(content);
    }
    public double getId() { return id;  } 
    public double getReceiverId() { return  receiverId; }
    public void setReceiverId(double receiverId) { this.receiverId = receiverId; }
    
    public double getBackReceiverId() { return  backReceiverId; }
    public void setBackReceiverId(double backReceiverId) { this.backReceiverId = backReceiverId; }
    
    public void load()  throws InformException, IOException {
        // Defaults load before the node content so a TAG_REPL_CHANNEL_CONSTS tag in it is loaded
        // after them.
        loadConstants();
        byte [] content = MtdEngine.getNodeContent(this.id);
        load(new TaggedReader(content));
    }
    
    /**
     * next is called before the first loadTag, so the reader must stand before its first tag,
     * unlike NodeCrc.load, which starts on the current tag.
     */
    public void load(TaggedReader in) throws IOException, TaggedReaderException{
        
        while(in.next())
            loadTag(in);
    }
    private void loadConstants()  throws InformException, IOException 
    {
        if(constantsLoaded) return;        
        // The flag is raised before the read, so if the read throws, later calls won't try it
        // again.
        constantsLoaded = true;
        // Константы по умолчанию хранятся в узле с идентификатором 3.
        constants.load(MtdEngine.getNodeContent(3.0));
    }
    
    protected void loadOutputTable(TaggedReader in) throws IOException, TaggedReaderException {
       
        // Unlisted tags are skipped; fields whose tag is absent keep their previous values, zero
        // at first.
        while(in.next())
            switch(in.getCurrentTag())
            {
            case ReplTags.TAG_BLOBREPL_TABLE_ID:
                outputTableId = in.getNodeID();
                break;
            case ReplTags.TAG_BLOBREPL_FIELD_REPLICA_ID: 
                replicaIdFieldId = in.getFieldID();
                break;
            case ReplTags.TAG_BLOBREPL_FIELD_CHUNK_NO: 
                chunkNoFieldId = in.getFieldID();
                break;
            case ReplTags.TAG_BLOBREPL_FIELD_CHUNK_COUNT: 
                chunkCountFieldId = in.getFieldID();
                break;
            case ReplTags.TAG_BLOBREPL_FIELD_CONTENT: 
                chunkContentFieldId = in.getFieldID();
                break;
            case ReplTags.TAG_BLOBREPL_FIELD_FLAG: 
                chunkFlagFieldId = in.getFieldID();
                break;
            }
    }
    protected void loadTag(TaggedReader in) throws IOException, TaggedReaderException {
        // The host is called once per tag while loading; unknown tags fall through the switch
        // unchanged.
        idle();
        switch(in.getCurrentTag()) {
        // Both receiver tags write receiverId; the later one read wins.
        case ReplTags.TAG_REPL_RECEIVING_NODE_ID_OBSOLETE: 
            this.receiverId = in.getDouble();        
            break;
        case ReplTags.TAG_REPL_RECEIVER_ID: 
            this.receiverId = in.getNodeID();        
            break;
        case ReplTags.TAG_REPL_BACK_RECEIVER_ID: 
            this.backReceiverId = in.getNodeID();        
            break;
        case ReplTags.TAG_REPL_CHANNEL_CONSTS: 
            this.constants.load(in.getRaw());        
            break;
        case ReplTags.TAG_RECEIVER_BLOBREPLICATION:
            loadOutputTable(in.getSubStreamReader());
            break;
        }
    }
    /**
     * A channel built without a host skips the call.
     */
    protected final void idle() {
        if (ssHost != null)
            ssHost.idle();
    }

    /**
     * Both receiver ids stay 0 until a setter or a loaded tag sets them.
     */
    protected double receiverId = 0;
    // Id узла, куда необходимо перемещать записи реплики, после выполнения транзакции.
    protected double backReceiverId = 0;
    protected Constants constants = new Constants(0);
    private boolean constantsLoaded = false;
    
    //BlobReplications opts:
    protected double outputTableId = 0;
    protected int replicaIdFieldId = 0;
    protected int chunkNoFieldId = 0;
    protected int chunkCountFieldId = 0;
    protected int chunkContentFieldId = 0;
    protected int chunkFlagFieldId = 0;    
}
