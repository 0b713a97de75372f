/*
 * Holds one node's metadata as plain mutable fields: ids stored as doubles, a type and order
 * number, three text fields, timestamps, session and application ids, and raw attribute, content
 * and content-attribute byte arrays. Most setters implement NodeRecordIntf, so code that holds
 * only that interface can fill a record, while readers use the getters declared here. Attributes
 * stay as a tagged byte stream until createAttributesReader decodes them on demand. A record can
 * be copied with the copy constructor, compared on its identifying and descriptive fields with
 * isSame, and reused after clear().
 */
package inform.agent.mtd;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.request.NodeStatus;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Node record (bridge between MtdCache and nodes)
 * 
 */
public class NodeRecord implements NodeRecordIntf {
	/**
	 * Starts at -1, and clear() sets it back to -1, while parentId, ownerId and the other ids
	 * start at 0.
	 */
	private double id = -1;
	private double parentId = 0;
	/**
	 * Like id, starts at -1 rather than 0, and clear() restores -1.
	 */
	private int type = -1;
	/**
	 * The three text fields are never null: they start as "", their setters turn null into "", and
	 * clear() resets them to "". isSame relies on this when it calls equals on them without a null
	 * check.
	 */
	private String name = "";
	private String identName = "";
	private String description = "";
	private double ownerId = 0;
	private int orderNo = 0;
	private long creationTime = 0;
	private long modificationAttributeTime = 0;
	private long modificationContentTime = 0;
	private double modificationUserId = 0;
	private long applicationTime = 0;
	private double applicationId = 0;
	private double sessionId = 0;
	/**
	 * Null until set. For attributes, isAttributesEmpty treats null and a zero-length array the
	 * same way.
	 */
	private byte[] rawAttributes = null;
	private byte[] rawContent = null;
	/**
	 * Set only by the NodeStatus constructor. There is no setter, the copy constructor does not
	 * copy it and clear() does not reset it, so a record built any other way keeps null here.
	 */
	private NodeStatus status = null;
	private byte[] contentAttr = null;
	/**
	 * Starts at 0, but clear() sets it to -1, so a cleared record differs here from a freshly
	 * built one.
	 */
	private double replId = 0;
	private double replNodeId = 0;
	private NodeContentProvider assemblyContent = null;

	//---------------------------------------------------------------------------
	public NodeRecord() {
	}

	//---------------------------------------------------------------------------
	public NodeRecord( NodeStatus status ) {
		// Every other field keeps the same default as the no-argument constructor.
		this.status = status;
	}

	//---------------------------------------------------------------------------
	public NodeRecord( NodeRecord r ) {
		// A shallow copy: the byte arrays and the content provider are shared by reference, so
		// writing into an array through one record changes what the other sees. The copy's status
		// stays null because status is not copied.
		id = r.id;
		parentId = r.parentId;
		type = r.type;
		name = r.name;
		identName = r.identName;
		description = r.description;
		ownerId = r.ownerId;
		orderNo = r.orderNo;
		creationTime = r.creationTime;
		modificationAttributeTime = r.modificationAttributeTime;
		modificationContentTime = r.modificationContentTime;
		modificationUserId = r.modificationUserId;
		applicationTime = r.applicationTime;
		applicationId = r.applicationId;
		sessionId = r.sessionId;
		rawAttributes = r.rawAttributes;
		contentAttr = r.contentAttr;
		rawContent = r.rawContent;
		replId = r.replId;
		replNodeId = r.replNodeId;
		assemblyContent = r.assemblyContent;
	}

	//---------------------------------------------------------------------------
	public byte[] getRawAttributes() {
		return rawAttributes;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setRawAttributes( byte[] newValue ) {
		rawAttributes = newValue;
	}

	//---------------------------------------------------------------------------
	public byte[] getContentAttr() {
		return contentAttr;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setContentAttr( byte[] newValue ) {
		this.contentAttr = newValue;
	}

	//---------------------------------------------------------------------------
	public byte[] getRawContent() {
		return rawContent;
	}

	//---------------------------------------------------------------------------
	public void setRawContent( byte[] newValue ) {
		rawContent = newValue;
	}

	//---------------------------------------------------------------------------
	public boolean isAttributesEmpty() {
		// Used before createAttributesReader, which cannot take a null array.
		return rawAttributes==null || rawAttributes.length==0;
	}

	//---------------------------------------------------------------------------
	public TaggedReader createAttributesReader() {
		// rawAttributes must be non-null, because the ByteArrayInputStream constructor throws
		// NullPointerException on null. Each call builds a new reader that starts at the first
		// byte, and the reader works directly on the record's array, not on a copy.
		return new TaggedReader( new ByteArrayInputStream( rawAttributes ) );
	}

	//---------------------------------------------------------------------------
	public double getApplicationId() {
		return applicationId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setApplicationId( double newValue ) {
		applicationId = newValue;
	}

	//---------------------------------------------------------------------------
	public long getApplicationTime() {
		return applicationTime;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setApplicationTime( long newValue ) {
		applicationTime = newValue;
	}

	//---------------------------------------------------------------------------
	public long getCreationTime() {
		return creationTime;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setCreationTime( long newValue ) {
		creationTime = newValue;
	}

	//---------------------------------------------------------------------------
	public String getDescription() {
		return description;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setDescription( String newValue ) {
		// Null becomes "", which keeps the non-null rule that isSame depends on. The same applies
		// to setIdentName and setName.
		if( newValue == null ) newValue = "";
		description = newValue;
	}

	//---------------------------------------------------------------------------
	public double getId() {
		return id;
	}

	//---------------------------------------------------------------------------
	public void setId( double newValue ) {
		id = newValue;
	}

	//---------------------------------------------------------------------------
	public String getIdentName() {
		return identName;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void setIdentName( String newValue ) {
		if( newValue == null ) newValue = "";
		identName = newValue;
	}

	//---------------------------------------------------------------------------
	public long getModificationAttributeTime() {
		return modificationAttributeTime;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setModificationAttributeTime( long newValue ) {
		modificationAttributeTime = newValue;
	}

	//---------------------------------------------------------------------------
	public double getSessionId() {
		return sessionId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setSessionId( double newValue ) {
		sessionId = newValue;
	}

	//---------------------------------------------------------------------------
	public long getModificationContentTime() {
		return modificationContentTime;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setModificationContentTime( long newValue ) {
		modificationContentTime = newValue;
	}

	//---------------------------------------------------------------------------
	public double getModificationUserId() {
		return modificationUserId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setModificationUserId( double newValue ) {
		modificationUserId = newValue;
	}

	//---------------------------------------------------------------------------
	public String getName() {
		return name;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setName( String newValue ) {
		if( newValue == null ) newValue = "";
		name = newValue;
	}

	//---------------------------------------------------------------------------
	public int getOrderNo() {
		return orderNo;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setOrderNo( int newValue ) {
		orderNo = newValue;
	}

	//---------------------------------------------------------------------------
	public double getOwnerId() {
		return ownerId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setOwnerId( double newValue ) {
		ownerId = newValue;
	}

	//---------------------------------------------------------------------------
	public double getParentId() {
		return parentId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setParentId( double newValue ) {
		parentId = newValue;
	}

	//---------------------------------------------------------------------------
	public int getType() {
		return type;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setType( int newValue ) {
		type = newValue;
	}
	
	//---------------------------------------------------------------------------
	public boolean isSame( NodeRecord r ) {
		// Compares only id, parentId, type, the three text fields, orderNo and the attribute
		// bytes. Owner, timestamps, modifying user, application, session, content, content
		// attributes, replication ids and status are ignored, so two records that differ only in
		// those fields count as the same. Arrays.equals treats two null attribute arrays as equal
		// and treats null and an empty array as different. The ids are compared with !=, which
		// means any NaN id makes the records unequal.
		if( r.id != id ) return false;
		if( r.parentId != parentId ) return false;
		if( r.type != type ) return false;
		if( !r.name.equals( name ) ) return false;
		if( !r.identName.equals( identName ) ) return false;
		if( !r.description.equals( description ) ) return false;
		if( r.orderNo != orderNo ) return false;
		if( !Arrays.equals( r.rawAttributes, rawAttributes ) ) return false;
		return true;
	}

	//---------------------------------------------------------------------------
	public void clear() {
		// Resets each field to its declared default except replId, which becomes -1, and status,
		// which is left as it is. The arrays are dropped rather than zeroed, so a copy that shares
		// them keeps its contents.
		id = -1;
		parentId = 0;
		type = -1;
		name = "";
		identName = "";
		description = "";
		ownerId = 0;
		orderNo = 0;
		creationTime = 0;
		modificationAttributeTime = 0;
		modificationContentTime = 0;
		modificationUserId = 0;
		applicationTime = 0;
		applicationId = 0;
		sessionId = 0;
		rawAttributes = null;
		rawContent = null;
		contentAttr = null;
		replId = -1;
		replNodeId = 0;
		assemblyContent = null;
	}

	//---------------------------------------------------------------------------
	public NodeStatus getStatus() {
		return status;
	}

	//---------------------------------------------------------------------------
	public double getReplId() {
		return replId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setReplId( double newValue ) {
		replId = newValue;
	}

	//---------------------------------------------------------------------------
	public double getReplNodeId() {
		return replNodeId;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setReplNodeId( double newValue ) {
		replNodeId = newValue;
	}

	//---------------------------------------------------------------------------
	/**
	 * Content of a node read from an assembly; null for nodes read from the metabase.
	 */
	public NodeContentProvider getAssemblyContent() {
		return assemblyContent;
	}

	//---------------------------------------------------------------------------
	public void setAssemblyContent( NodeContentProvider newValue ) {
		assemblyContent = newValue;
	}
}
