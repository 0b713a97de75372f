package inform.agent.mtd;

/**
 * One ACL entry: the rights granted to and denied to a user or group. The id Acl.ALL_USERS
 * stands for every user.
 */
public class AclEntry {
	public final double id;
	public final int allowed;
	public final int denied;

	public AclEntry(double id, int allowed, int denied) {
		this.id = id;
		this.allowed = allowed;
		this.denied = denied;
	}

	/**
	 * An entry that neither grants nor denies anything has no effect on a mask.
	 */
	public boolean isEmpty() {
		// Acl.replace never stores such an entry. It removes the subject's existing entry instead.
		return allowed == 0 && denied == 0;
	}
}
