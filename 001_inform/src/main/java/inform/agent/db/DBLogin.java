package inform.agent.db;

/**
 * Личная учётная запись пользователя для подключения к базе данных.
 */
public class DBLogin {

	private final double databaseId;
	private final String login;
	private final String password;

	/**
	 * The login and password are stored as given, with no check for null or empty values.
	 */
	public DBLogin(double databaseId, String login, String password) {
		this.databaseId = databaseId;
		this.login = login;
		this.password = password;
	}

	/** Id of the connection node the login is for. */
	public double getDatabaseId() {
		return databaseId;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
