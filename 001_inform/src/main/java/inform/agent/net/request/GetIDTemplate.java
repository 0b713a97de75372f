package inform.agent.net.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.AsmoTemplateIDGenerator;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.common.IdGenerator;

/**
 * Новый шаблон идентификаторов для клиента, израсходовавшего выданный при входе: те же теги, что
 * в блоке tagServerSideIDTemplate ответа на вход (LoginProtocol) - шаблон и число младших бит,
 * которые клиент заполняет сам.
 */
public class GetIDTemplate extends Request
{
	public static final int TAG_TEMPLATE = 1;
	public static final int TAG_TEMPLATE_BITS = 2;

	public GetIDTemplate(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();

		out.putDouble(TAG_TEMPLATE, IdGenerator.generateLoginTemplate());
		// The number of low bits of the template that the client fills in itself.
		out.putInt32(TAG_TEMPLATE_BITS, AsmoTemplateIDGenerator.TEMPLATE_BITS);
		result.sendResult();
	}
}
