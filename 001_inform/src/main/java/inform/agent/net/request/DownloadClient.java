package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.ClientUpdateInfo;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;

import java.io.File;
import java.io.FileInputStream;

/**
 * Скачивание обновления клиента: пакет, который сервер предлагает продукту и версии клиента
 * (тот же, что описан клиенту при входе, ClientUpdateInfo.getClientUpdateInfo). Файл передается
 * порциями, затем пустой результат. TAG_VERSION_FILE_NAME - имя файла из описания обновления:
 * если пакет с тех пор сменился, запрос отклоняется.
 */
public class DownloadClient extends Request
{
	private static final int CHUNK_SIZE = 65536;

	public DownloadClient(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		String fileName = null;

		// Unknown tags are skipped.
		while (in.next())
			switch (in.getCurrentTag())
			{
			case ClientUpdateInfo.TAG_VERSION_FILE_NAME:
				fileName = in.getAnsi();
				break;
			}
		ProductInfo product = client().getProduct();
		VersionInfo maxVersion = new VersionInfo();
		// The package is chosen the same way as at login, so the file matches the update the
		// client was told about.
		File file = ClientUpdateInfo.getMaxVersion(getClientVersion(), ClientUpdateInfo.getBadVersions(product), maxVersion, product);

		if (file == null || !file.canRead())
		{
			sendError("Обновление клиента не найдено", product.folder());
			return;
		}
		// Only the file name part is compared, so the path the client sends does not matter. With
		// no TAG_VERSION_FILE_NAME there is no check.
		if (fileName != null && !new File(fileName).getName().equals(file.getName()))
		{
			sendError("Обновление клиента изменилось, повторите проверку обновлений", "доступна версия " + maxVersion);
			return;
		}
		FileInputStream stream = new FileInputStream(file);
		try
		{
			byte[] chunk = new byte[CHUNK_SIZE];
			int chunkSize;

			// The loop ends when read returns -1; a read of 0 bytes sends nothing. Each chunk
			// holds at most 65536 bytes.
			while ((chunkSize = stream.read(chunk)) >= 0)
				if (chunkSize != 0)
					sendChunk(chunk, chunkSize);
		}
		finally
		{
			stream.close();
		}
		// The empty result after the chunks marks the end of the file.
		sendResult();
	}
}
