package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.DBConf;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 * Resolves the name of a connection configuration of the host (tag 17, as in the content of a
 * connection node): the answer is empty when the host has it, an error otherwise. Nothing of the
 * configuration is sent; binding it to a node goes through SetDBContentWithDBConf.
 */
public class ResolveDBConf extends Request
{
	private static final int TAG_CONF_NAME = 17;

	public ResolveDBConf(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		String confName = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0)
			switch (in.getCurrentTag())
			{
				case TAG_CONF_NAME:
					confName = in.getString();
					break;
			}
		if (Strings.isVoid(confName))
			throw new InformException("Не задано имя конфигурации подключения");
		// Throws when the host has no configuration of that name.
		new DBConf(confName);
		sendResult();
	}
}
