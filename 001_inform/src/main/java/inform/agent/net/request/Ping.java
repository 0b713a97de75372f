package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 * Сервис передачи данных для задания их объемов <BR>
 * TAG_CHUNK_SIZE 	= размер массива байт (по умолчанию - 0) <BR>
 * TAG_CHUNK_COUNT	= N 	сколько раз выслать массив (по умолчанию - 1)<BR>
 * передача данных вида n * array[size]
 */

public class Ping extends Request
{
	public Ping(RequestHeader rq) {  super(rq, RequestDuration.SHORT); }

	/**
	 *  Передача данных в ответ на запрос клиента
	 */
	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		int size = 0, count = 1;

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_CHUNK_SIZE:
				size = in.getInt();
				break;
			case TAG_CHUNK_COUNT:
				count = in.getInt();
				break;
			}
 
		// size must not be negative, or the array allocation throws.
		byte[] result = new byte[size];
		byte id = 0;
 
		// count - 1 copies go out as chunks and the last one carries the result. With a count of
		// zero or below, an empty result is sent.
		for (int x = 0; x < count - 1; x++)
		{
			id = fillArray(result, id);
			sendChunk(result);
		}

		if (count > 0)
		{
			id = fillArray(result, id);
			sendResult(result);
		}
		else
			sendResult();
 	}
	
	/**
	 * Values continue across copies and wrap from 127 to -128. Size 3 with count 2 gives 0,1,2
	 * then 3,4,5.
	 */
	private byte fillArray(byte[] arr, byte id)
	{
		for (int i = 0; i < arr.length; i++)
			arr[i] = id++;
		return id;
	}
	
	private static final int TAG_CHUNK_SIZE = 1;
	private static final int TAG_CHUNK_COUNT = 2;
}
