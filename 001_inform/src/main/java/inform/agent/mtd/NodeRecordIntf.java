package inform.agent.mtd;

/**
 * The node fields that can be set on both a node record and a set of metabase changes.
 */
public interface NodeRecordIntf {
	void setParentId(double parentId);

	/**
	 * Order number and id together fix the order of a node among its siblings in the children
	 * cache.
	 */
	void setType(int type);

	void setName(String name);

	void setIdentName(String identName);

	void setDescription(String description);

	void setOwnerId(double ownerId);

	void setOrderNo(int orderNo);

	void setCreationTime(long creationTime);

	void setModificationAttributeTime(long modificationAttributeTime);

	/**
	 * AccountNode sets this from System.currentTimeMillis() when its settings change.
	 */
	void setModificationContentTime(long modificationContentTime);

	void setModificationUserId(double modificationUserId);

	void setRawAttributes(byte[] rawAttributes);

	void setContentAttr(byte[] contentAttr);

	void setApplicationTime(long applicationTime);

	void setApplicationId(double applicationId);

	void setSessionId(double sessionId);

	void setReplId(double replId);

	void setReplNodeId(double replNodeId);
}
