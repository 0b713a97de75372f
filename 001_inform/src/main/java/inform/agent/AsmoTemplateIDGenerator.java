package inform.agent;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.sql.SQLException;

/**
 * Source of ID templates. A template is a whole number whose low TEMPLATE_BITS bits are zero; its
 * holder (this server, or a client that got it at login) may use the template plus 0 to
 * 2^TEMPLATE_BITS-1 as ids. Every template is handed out once.
 * <p>
 * With Ini.ServerIdGeneratorFunction set, templates come from that database function of the
 * metabase, called with Ini.ServerIdGeneratorNo. Otherwise they are built from the clock: the
 * milliseconds since 2020-01-01 UTC times SLOTS plus the slot of this server (ServerIdGeneratorNo,
 * or WorkerID when no number is set, modulo SLOTS), shifted left by TEMPLATE_BITS. The clock part
 * never repeats: when more than one template is asked for within a millisecond the next ones are
 * taken from the following milliseconds.
 */
public class AsmoTemplateIDGenerator
{
	/**
	 * Number of low bits a template leaves to its holder; the login stage sends the same number to
	 * the client along with its template.
	 */
	public static final int TEMPLATE_BITS = 9;
	/**
	 * 512 ids per template.
	 */
	private static final long TEMPLATE_SIZE = 1L << TEMPLATE_BITS;
	private static final long SLOTS = 8;
	private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
	/**
	 * Whole numbers above 2^53 are no longer exact as doubles.
	 */
	private static final double MAX_ID = 9007199254740992.0;

	private static boolean initialized;
	private static String function;
	private static long slot;
	private static long lastBase;
	private static double reserved;

	public static synchronized void init()
	{
		function = Strings.isVoid(Ini.ServerIdGeneratorFunction) ? null : Ini.ServerIdGeneratorFunction.trim();
		// A ServerIdGeneratorNo of 0 or less falls back to WorkerID.
		long number = Ini.ServerIdGeneratorNo > 0 ? Ini.ServerIdGeneratorNo : Ini.WorkerID;
		if(Ini.ServerIdGeneratorNo >= SLOTS && function == null)
			Core.logger.warn("ServerIdGeneratorNo {} is above {}: servers whose numbers differ by a multiple of {} share ids",
					Ini.ServerIdGeneratorNo, SLOTS - 1, SLOTS);
		// floorMod keeps the slot in 0..7 even for a negative number: -3 gives 5.
		slot = Math.floorMod(number, SLOTS);
		lastBase = 0;
		reserved = 0.0;
		initialized = true;
		if(function != null)
			Core.logger.info("id templates: function {}({})", function, Ini.ServerIdGeneratorNo);
		else
			Core.logger.info("id templates: clock, slot {}", slot);
	}

	/**
	 * Takes one template to prove the source works; that template is the next one handed out, so
	 * nothing is lost. Throws when init was not called or the source fails.
	 */
	public static synchronized void checkReady()
	{
		if(!initialized)
			throw new InformException("Генератор идентификаторов не инициализирован");
		// A template already held is kept, so repeated checks take no more templates.
		if(reserved != 0.0)
			return;
		try
		{
			reserved = produce();
		}catch(Throwable ex)
		{
			throw InformException.wrap(ex, "Генератор идентификаторов не готов");
		}
	}

	/**
	 * A template not handed out before.
	 */
	public static synchronized double nextTemplate()
	{
		if(!initialized)
			throw new InformException("Генератор идентификаторов не инициализирован");
		if(reserved != 0.0)
		{
			double template = reserved;
			reserved = 0.0;
			return template;
		}
		return produce();
	}

	private static double produce()
	{
		if(function != null)
			return fromFunction();
		// One second after EPOCH in slot 3: base = 1000*8+3 = 8003, template = 8003*512 = 4097536.
		long base = (System.currentTimeMillis() - EPOCH) * SLOTS + slot;
		if(base <= lastBase)
			base = lastBase + SLOTS;
		double template = (double)(base * TEMPLATE_SIZE);
		// The template and all 512 ids above it must fit below 2^53.
		if(template + TEMPLATE_SIZE > MAX_ID)
			throw new InformException("Исчерпан диапазон идентификаторов");
		// Updated only after the range check, so a rejected base is not recorded.
		lastBase = base;
		return template;
	}

	private static double fromFunction()
	{
		Connector.Metabase connector = new Connector.Metabase();
		try
		{
			try
			{
				DatabaseConnection connection = connector.connection();
				// The function name comes from the configuration; the server number is a parameter.
				String sql = "select " + function + "(?)";
				if(connection.getDescriptor().getDatabaseType().isOracle())
					sql += " from dual";
				PreparedStatement statement = connection.prepareStatement("AsmoTemplateIDGenerator", sql);
				try
				{
					// Passes ServerIdGeneratorNo even when the clock slot came from WorkerID.
					statement.setDouble(1, Ini.ServerIdGeneratorNo);
					ResultSet resultSet = statement.executeQuery(connection.getSSContext());
					try
					{
						if(!resultSet.next())
							throw new InformException("Функция генератора идентификаторов " + function + " не вернула значение");
						double template = resultSet.getDouble(1);
						// A template must be positive (NaN fails too), whole, have its low 9 bits
						// zero and leave room for 512 ids below 2^53.
						if(!(template > 0.0) || template + TEMPLATE_SIZE > MAX_ID || template != Math.floor(template)
								|| ((long)template & (TEMPLATE_SIZE - 1)) != 0)
							throw new InformException("Функция генератора идентификаторов " + function
									+ " вернула недопустимый шаблон " + Core.idstr(template));
						return template;
					}finally
					{
						resultSet.close();
					}
				}finally
				{
					statement.close();
				}
			}finally
			{
				connector.close();
			}
		}catch(SQLException ex)
		{
			throw InformException.wrap(ex);
		}
	}

	private AsmoTemplateIDGenerator()
	{}
}
