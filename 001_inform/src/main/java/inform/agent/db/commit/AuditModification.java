package inform.agent.db.commit;

/**
 * The kind of change made to a record, as it is stored in the change log.
 */
public enum AuditModification
{
	/**
	 * Codes are what the log stores; changing one misreads existing rows.
	 */
	APPEND(1),
	MODIFY(2),
	DELETE(3);
	
	private final int code;
	
	private AuditModification(int code) { this.code = code; }
	
	/** The value of the MODIFICATION column of the change log. */
	public int code() { return code; }
	
	/** The modification with the given code, or null for an unknown code. */
	public static AuditModification get(int code)
	{
		for(AuditModification m : values())
			if(m.code==code) return m;
		// Callers must handle null for unknown codes.
		return null;
	}
}
