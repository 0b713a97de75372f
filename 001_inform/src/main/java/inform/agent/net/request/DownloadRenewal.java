/*
 * Streams the newest renewal file from a folder named by the client back to it in pieces. The
 * request body supplies the folder and up to three version numbers, which become a VersionInfo
 * passed to ClientUpdateInfo.getMaxRenewal. Any readable file it returns goes out through repeated
 * sendChunk calls before the closing sendResult.
 */
package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.ClientUpdateInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;

import java.io.File;
import java.io.FileInputStream;

public class DownloadRenewal extends Request
{
	public final static int TAG_RENEWAL_FOLDER = 1;
	public final static int TAG_RENEWAL_VERSION = 2;
	public final static int TAG_RENEWAL_SIZE = 3;
	public final static int TAG_RENEWAL_ABSENT = 4;

	public DownloadRenewal(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		String folder = null;
		// Missing version tags stay zero and VERSION tags past the third are skipped, so tags 2
		// and 5 give version 2.5.0.
		int[] mmr = new int[] { 0, 0, 0 };
		int versionCount = 0;

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_RENEWAL_FOLDER:
				folder = in.getAnsi();
				break;
			case TAG_RENEWAL_VERSION:
				if (versionCount < mmr.length)
					mmr[versionCount++] = in.getInt();
				break;
			}
		if (folder == null)
		{
			sendError("Не задана папка обновлений", null);
			return;
		}
		VersionInfo maxVersion = new VersionInfo(mmr[0], mmr[1], mmr[2]);
		File maxFile = ClientUpdateInfo.getMaxRenewal(folder, maxVersion);
		if (maxFile != null && maxFile.canRead())
		{
			FileInputStream stream = new FileInputStream(maxFile);
			try 
			{ 
				byte[] chunk = new byte[1024];
				int chunkSize;
				
				while (true)
				{
					chunkSize = stream.read(chunk);
					if (chunkSize >= 0)
					{
						if (chunkSize != 0)
							sendChunk(chunk, chunkSize);
					}
					else
						break;
				}
			}
			finally { stream.close(); }
		}
		// Also reached when no readable file is found, so the client then gets an empty result
		// rather than an error.
		sendResult();
	}
}
