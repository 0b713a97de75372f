/*
 * Holds the integer tag numbers that tagged replication streams use: node export, remote requests,
 * channel settings, replica metadata and data, replica info, blob replication tables, receiver
 * settings and table transfer settings, plus the record transfer types RTT_DEFAULT, RTT_ALL_FIELDS
 * and RTT_CHANGED_FIELDS valued 0 to 2. Each group numbers its tags from small values on its own,
 * so one number means different things in different groups. A tag is read only by the code parsing
 * the stream it sits in. ReplicationChanel.loadTag and loadOutputTable read REPL, RECEIVER and
 * BLOBREPL tags.
 */
package inform.agent.replication;

/**
 * Each member is a static final int with a constant initializer, so Java inlines the value into
 * every user; changing one needs all users recompiled, and already stored streams keep the old
 * numbers.
 */
public class ReplTags {
	// Экспорт узлов.
	public static final int TAG_EX_NODE_HEADER = 1;
	/**
	 * Export tags start at 1 with TAG_EX_NODE_HEADER above and run without gaps to 21.
	 */
	public static final int TAG_EX_NODE_ATTRS = 2;
	public static final int TAG_EX_NODE_DATA = 3;
	public static final int TAG_EX_BEGIN_REPLICATION = 4;
	public static final int TAG_EX_REPLICANT_ID = 5;
	public static final int TAG_EX_CREATION_TIME = 6;
	public static final int TAG_EX_FIELD_LIST = 7;
	public static final int TAG_EX_REPLACE_DATA = 8;
	public static final int TAG_EX_DISABLE_AUDIT = 9;
	/**
	 * The two COMPRESSED tags have numbers of their own, distinct from TAG_EX_NODE_ATTRS and
	 * TAG_EX_NODE_DATA, so a reader can branch on the tag alone.
	 */
	public static final int TAG_EX_NODE_ATTRS_COMPRESSED = 10;
	public static final int TAG_EX_NODE_DATA_COMPRESSED = 11;
	public static final int TAG_EX_LOAD_ONLY_MODE = 12;
	public static final int TAG_EX_REPLICATION_SIZE = 13;
	public static final int TAG_EX_AUDIT_DATA = 14;
	public static final int TAG_EX_REPLICATION_CENCELED_NO_DATA_FOUND = 15;
	public static final int TAG_EX_REPLICA_ID = 16;
	public static final int TAG_EX_CHANKED_NODE_DATA = 17;
	public static final int TAG_EX_DONT_MOVE_NODES = 18;
	public static final int TAG_EX_PIN_ID = 19;
	public static final int TAG_EX_FILE_NAME = 20;
    public static final int TAG_EX_DETAILED_AUDIT = 21;	

	// RemoteRequest.
	public static final int TAG_RR_REPLICATE_CHANGES = 2;
	/**
	 * Values 2, 3 and 4 each occur twice in this group, for TAG_RR_REPLICATE_CHANGES,
	 * TAG_RR_PREV_REPLICATION_DATE and TAG_RR_REPLICATE_ALL and again for TAG_RR_INCLUDE_FIND_ID,
	 * TAG_RR_EXCLUDE_FIND_ID and TAG_RR_PARAMS, so these can't share one switch without duplicate
	 * case labels.
	 */
	public static final int TAG_RR_PREV_REPLICATION_DATE = 3;
	public static final int TAG_RR_REPLICATE_ALL = 4;
	public static final int TAG_RR_REPLICATE_CHANGES_TO_FILE = 5;
	public static final int TAG_RR_REPLICATE_ALL_TO_FILE = 6;
	public static final int TAG_RR_REPLICATE_SHARED_NODE_OBSOLATE = 7;
	public static final int TAG_RR_REPLICATE_PARAM_VALUES = 8;					
	public static final int TAG_RR_INCLUDE_NODE_ID = 1;
	public static final int TAG_RR_INCLUDE_FIND_ID = 2;
	public static final int TAG_RR_EXCLUDE_FIND_ID = 3;
	public static final int TAG_RR_PARAMS = 4;
	/**
	 * Numbering resumes at 9 after TAG_RR_REPLICATE_PARAM_VALUES and runs to 32 without further
	 * repeats.
	 */
	public static final int TAG_RR_GET_REPLICATED_NODES = 9;
	public static final int TAG_RR_CONTENT_REPLICATED_NODE = 10;
	public static final int TAG_RR_DATA_REPLICATED_NODE = 11;
	public static final int TAG_RR_DATAONLY_REPLICATED_NODE = 12;					
	public static final int TAG_RR_REMOTE_SERVER = 13;					
	public static final int TAG_RR_REMOTE_DB_NAME = 14;					
	public static final int TAG_RR_REPLACE_DATA = 15;					
	public static final int TAG_RR_DISABLE_AUDIT = 16;					
	public static final int TAG_RR_IMPORT_REPLICA_FULL = 17;
	public static final int TAG_RR_IMPORT_REPLICA_CHANGES = 18;					
	public static final int TAG_RR_REPLICA_NODE_CONTENT = 19;					
	public static final int TAG_RR_REPLICA_SHARED_NODE_CONTENT= 20;					
	public static final int TAG_RR_REPLACED_NODE_ID = 21;					
	public static final int TAG_RR_REPLACED_NODE_CONTENT = 22;					
	public static final int TAG_RR_GET_LAST_EXPORT_DATE = 23;					
	public static final int TAG_RR_GET_LAST_IMPORT_DATE  = 24;					
	public static final int TAG_RR_NO_WAIT_TRANSFER  = 25;					
	public static final int TAG_RR_MULTI_REPLICATION  = 26;					
	public static final int TAG_RR_MULTI_REPLICATION_NODE_ID  = 27;					
	public static final int TAG_RR_REMOTE_LOGIN  = 28;					
	public static final int TAG_RR_REMOTE_PASSWORD  = 29;	
	public static final int TAG_RR_CANCEL_IF_NO_DATA  = 30;
	public static final int TAG_RR_INCLUDE_FILTER  = 31;					
	public static final int TAG_RR_FIELD_FILTER  = 32;					
				
					
	
	// Replication.
	public static final int TAG_REPL_NODE_BEGIN = 1;
	/**
	 * Channel setting tags start at 1 with TAG_REPL_NODE_BEGIN above; several come as named begin
	 * and end pairs, such as 1 and 2, 4 and 15, 22 and 23.
	 */
	public static final int TAG_REPL_NODE_END = 2;
	public static final int TAG_REPL_TYPE_SET = 3;
	public static final int TAG_REPL_EXCLUDE_NODES_BEGIN = 4;
	public static final int TAG_REPL_INCLUDE_DATA_FILTER  =5; // DataFilter or Data node
	public static final int TAG_REPL_EXCLUDE_DATA_FILTER  =6; // DataFilter or Data node
	public static final int TAG_REPL_NODE_OPTIONS  =7;
	public static final int TAG_REPL_SHARED_NODE  =8;
	public static final int TAG_REPL_TRANSFER_KIND  =9;
	public static final int TAG_REPL_REMOTE_SERVER_URL  =10;
	public static final int TAG_REPL_REMOTE_DB_NAME  =11;
	public static final int TAG_REPL_REMOTE_LOGIN  =12;
	public static final int TAG_REPL_REMOTE_PASSWORD  =13;					
	public static final int TAG_REPL_REMOTE_NODE_IDENT  =14;					
	public static final int TAG_REPL_EXCLUDE_NODES_END  =15;					
	public static final int TAG_REPL_FILE_PATH  =16;
	public static final int TAG_REPL_FILE_TEMPLATE  =17;
    public static final int TAG_REPL_FIELDS = 18;
    public static final int TAG_REPL_IMPORT_NODE = 19;
    public static final int TAG_REPL_LOAD_ONLY = 20;
    public static final int TAG_REPL_AUTO_CLOSE = 21;    
    
    public static final int TAG_REPL_SHARED_NODES_BEGIN = 22;
    public static final int TAG_REPL_SHARED_NODES_END = 23;
    public static final int TAG_REPL_EXCLUDE_NODE_WITH_CHILDREN = 24;
    /**
     * ReplicationChanel.loadTag still accepts this tag, reading it with getDouble, while
     * TAG_REPL_RECEIVER_ID is read with getNodeID; both set the same receiverId, so whichever
     * comes later in the stream wins.
     */
    public static final int TAG_REPL_RECEIVING_NODE_ID_OBSOLETE = 25;
    /**
     * loadTag hands its raw bytes to the channel's Constants.
     */
    public static final int TAG_REPL_CHANNEL_CONSTS = 26;
    // Служебный тег для хранения версии в теле узла.
    public static final int TAG_REPL_NODE_VERSION = 27;
    /**
     * loadTag stores it in backReceiverId.
     */
    public static final int TAG_REPL_BACK_RECEIVER_ID = 28;
    public static final int TAG_REPL_RECEIVER_ID = 29;
    public static final int TAG_REPL_TRANSFER_TYPE = 30;    
    /**
     * Equals TAG_RECEIVER_BLOBREPLICATION, so both names match the same case in loadTag, which
     * opens a sub-stream of BLOBREPL tags.
     */
    public static final int TAG_REPL_BLOBREPLICATION = 31;    
    public static final int TAG_REPL_RECORD_TRANSFER_TYPE = 32;
    public static final int TAG_REPL_DEFERRED_CHECK_CONSTRAINTS = 33;
	
	//ReplicaMTD
	public static final int TAG_REPLICA_MTD_ID = 1;
	/**
	 * Replica metadata tags run from 1, TAG_REPLICA_MTD_ID above, to 32, then jump to 91 through
	 * 99; no constant in this group uses 33 to 90.
	 */
	public static final int TAG_REPLICA_MTD_PARENT_ID = 2;
	public static final int TAG_REPLICA_MTD_TYPE_ID = 3;
	public static final int TAG_REPLICA_MTD_NAME = 4;
	public static final int TAG_REPLICA_MTD_IDENT_NAME = 5;
	public static final int TAG_REPLICA_MTD_DESCRIPTION = 6;
	public static final int TAG_REPLICA_MTD_OWNER_ID = 7;
	public static final int TAG_REPLICA_MTD_OREDER_NO = 8;
	public static final int TAG_REPLICA_MTD_CREATION_TIME = 9;
	public static final int TAG_REPLICA_MTD_MOD_CNT_TIME = 10;
	public static final int TAG_REPLICA_MTD_MOD_USER_ID = 11;
	public static final int TAG_REPLICA_MTD_ATTR = 12;
	public static final int TAG_REPLICA_MTD_CONTENT = 13;
	public static final int TAG_REPLICA_MTD_CHILD_LIST = 14;
	public static final int TAG_REPLICA_MTD_FLUSH = 15;					
	
	public static final int TAG_REPLICA_TABLE_METADATA = 16;
	
	public static final int TAG_REPLICA_METADATA = 17;
	public static final int TAG_REPLICA_TABLE_DATA = 18;
	
	public static final int TAG_REPLICA_REPLICANT_ID = 19;
	public static final int TAG_REPLICA_REPLICA_ID = 20;
	public static final int TAG_REPLICA_DATA_SLICE_BEGIN = 21;
	public static final int TAG_REPLICA_DATA_SLICE_END = 22;
	public static final int TAG_REPLICA_AUTHENTICATION = 23;
	public static final int TAG_REPLICA_DISABLE_DATA_AUDIT = 24;
	public static final int TAG_REPLICA_REPLACE_DATA = 25;
	public static final int TAG_REPLICA_REPLNODE_ID = 26;
	public static final int TAG_REPLICA_DESTINATION_ID = 27;
	public static final int TAG_REPLICA_CHECK_TABLES = 28;
	public static final int TAG_REPLICA_CHECK_TABLE_ID = 29;
	public static final int TAG_REPLICA_DATA_FOLLOW = 30;
	public static final int TAG_REPLICA_DEFERRED_CHK_CONSTR = 31;
	public static final int TAG_REPLICA_BACK_RECEIVER_ID = 32;
	
	/**
	 * Numbers from 91 can't collide with the 1 to 32 range used above in this group.
	 */
	public static final int TAG_REPLICA_BEGIN_TABLE = 91;
	public static final int TAG_REPLICA_END_TABLE = 92;
	public static final int TAG_REPLICA_FIELD_FILTER = 93;
	public static final int TAG_REPLICA_SIZE = 94;
	public static final int TAG_REPLICA_FILE_NAME = 95;
	public static final int TAG_REPLICA_END = 99;
	

	/**
	 * Replica info tags form their own set numbered 1 to 12.
	 */
	public static final int TAG_REPL_INFO_DESTINATION_ID = 1;
	public static final int TAG_REPL_INFO_REPLICA_ID = 2;
	public static final int TAG_REPL_INFO_SLICE_BEGIN = 3;
	public static final int TAG_REPL_INFO_SLICE_END = 4;
	public static final int TAG_REPL_INFO_REPLICANT_ID = 5;
	public static final int TAG_REPL_INFO_NODE_ID = 6;
	public static final int TAG_REPL_INFO_TABLE_ID = 7;					
	public static final int TAG_REPL_INFO_CHUNK_COUNT = 8;					
	public static final int TAG_REPL_INFO_CANCELED_NO_DATA_FOUND = 9;
	public static final int TAG_REPL_INFO_REPLICA_SIZE = 10;
	public static final int TAG_REPL_INFO_MODE = 11;
	public static final int TAG_REPL_INFO_AUDIT_ID = 12;
	
	
	
	
	//BlobReplication
    public static final int TAG_BLOBREPL_TABLE_ID = 1;
    /**
     * Read by ReplicationChanel.loadOutputTable: TAG_BLOBREPL_TABLE_ID above, 1, through
     * getNodeID, and tags 2 to 6 each through getFieldID.
     */
    public static final int TAG_BLOBREPL_FIELD_REPLICA_ID = 2;
    public static final int TAG_BLOBREPL_FIELD_CHUNK_NO = 3;
    public static final int TAG_BLOBREPL_FIELD_CHUNK_COUNT = 4;
    public static final int TAG_BLOBREPL_FIELD_CONTENT = 5;
    public static final int TAG_BLOBREPL_FIELD_FLAG = 6;
    
    // Типы записи таблицы при репликации.
    // По умолчанию измененные и новые записи.  
    public static final int RTT_DEFAULT = 0;
    // Только новые записи.
    public static final int RTT_ALL_FIELDS = 1;
    // Измененные записи.
    public static final int RTT_CHANGED_FIELDS = 2;
    
    //Receiver extended tags    
    public static final int TAG_RECEIVER_USER_ID = 1;
    /**
     * TAG_RECEIVER_USER_ID above is 1, which loadTag doesn't handle; this value equals
     * TAG_REPL_BLOBREPLICATION, so both names reach the same case.
     */
    public static final int TAG_RECEIVER_BLOBREPLICATION = 31;

	//inform.adt.ReplicationTableTransferSetting
	public static final int TAG_RCTS_FIELD_ID = 1;
	/**
	 * Field settings numbered 1 to 3, with TAG_RCTS_FIELD_ID above.
	 */
	public static final int TAG_RCTS_FIELD_TYPE = 2;
	public static final int TAG_RCTS_FIELD_CAPTION = 3;
	
    /**
     * Its value 1 is also the first tag of most groups above, so it only has this meaning in its
     * own stream.
     */
    public static final int TAG_STREAM_REPL_CHUNK = 1; // byte[] 

}
