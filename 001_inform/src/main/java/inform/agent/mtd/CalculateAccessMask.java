package inform.agent.mtd;

/**
 * Accumulates the ACL entries that apply to a user; a right denied by any applying entry wins over
 * every grant.
 */
public class CalculateAccessMask {
	private int allowed = 0;
	private int denied = 0;

	void update(AclEntry entry) {
		allowed |= entry.allowed;
		denied |= entry.denied;
	}

	public int getMask() {
		// A right set in any denied entry is cleared even when another entry grants it.
		return allowed & ~denied;
	}
}
