package inform.agent;

import inform.adt.InformException;

/**
 * A named database connection configuration kept by the host (the file Ini.DBConfFileName); the
 * host's Core.loadDBConf fills the fields.
 */
public class DBConf
{
	public final String name;
	public String password;

	/**
	 * Loads the configuration of that name; throws when the host has none.
	 */
	public DBConf(String name)
	{
		this.name = name;
		// A password still null after loading means no configuration was found; an empty password
		// counts as found.
		Core.loadDBConf(name, this);
		if(password == null)
			throw new InformException("Не найдена конфигурация подключения \"" + name + '"');
	}
}
