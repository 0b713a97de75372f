package inform.agent.mtd.nodes;

/**
 * Access level of a user, stored and sent to clients as an integer.
 */
public enum UserRole {
	/**
	 * These codes are stored and sent to clients, so changing them would misread existing data.
	 */
	ADMIN(0),
	DEFAULT(1);

	private final int id;

	UserRole(int id) {
		this.id = id;
	}

	public int toInt() {
		return id;
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static UserRole get(int id) {
		for (UserRole role : values()) {
			if (role.id == id)
				return role;
		}
		return null;
	}
}
