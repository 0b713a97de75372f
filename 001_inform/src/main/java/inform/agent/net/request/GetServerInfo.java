/*
 * Answers a client's query for server details with optional text records chosen by flag tags.
 * execute first reads all request tags into local flags. It then writes, in fixed order, the
 * version and metabase summary, the newest client update, the newest file in a renewal folder, and
 * the license limits. All of these go into one RequestResult, which is sent at the end.
 */
package inform.agent.net.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.VersionInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class GetServerInfo extends Request
{
	public GetServerInfo(RequestHeader rq) {  super(rq, RequestDuration.NORMAL); }

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		// The summary string is on by default, and only a NO_SEREVER_INFO tag turns it off.
		boolean needServerInfo = true;
		boolean getBadClientInfo = false;
		boolean getLastClientUpdate = false;
		boolean needLicenseInfo = false;
		String renewal = null;

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_SI_GET_RENEWAL_INFO:
				renewal = in.getAnsi();
				break;
			
			case TAG_SI_NO_SEREVER_INFO:
				needServerInfo = false;
				break;	
				
			case TAG_SI_GET_CLIENT_BAD_INFO:
				getBadClientInfo = true;
				// falls through: also reports the last client update
			case TAG_SI_GET_CLIENT_UPDATE_INFO:
				getLastClientUpdate = true;
				break;

			case TAG_SI_GET_LICENSE_INFO:
				needLicenseInfo = true;
				break;
			}
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();

		if (needServerInfo)
		{
			StringBuilder info = new StringBuilder();

			// The version reads as major.minor.release, for example "v 1.2.3". It is followed by
			// the platform version and the build timestamp in brackets, formatted in the default
			// locale.
			info.append("v ").append(AgentJARVersion.MAJOR).append('.')
				.append(AgentJARVersion.MINOR).append('.').append(AgentJARVersion.RELEASE)
				.append(" x").append(Core.platformVersion).append(" [").append(
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(
						new Date(AgentJARVersion.BUILD_DATE))).append(']');
			// Without a metabase type name, the database, scheme and login are left out and "
			// metabase !none" is written instead.
			if (Ini.MetabaseDBTypeName != null && !Ini.MetabaseDBTypeName.isEmpty())
			{
				info.append(" metabase ").append(Ini.MetabaseDBTypeName).append(' ').append(Ini.MetabaseDB);
				if (!Strings.isVoid(Ini.MetabaseScheme))
					info.append('[').append(Ini.MetabaseScheme).append(']');
				info.append(' ').append(Ini.MetabaseLogin);
			}
			else
				info.append(" metabase !none");
			out.putAnsi(TAG_SI_INFOSTRING, info.toString());
		}
		
		if (getLastClientUpdate)
		{
			VersionInfo maxVersion = new VersionInfo();
			ProductInfo productInfo = client().getProduct();
			// maxVersion is passed in empty and its text is reported afterwards. The update record
			// is added only when the returned file exists and is readable.
			File file = ClientUpdateInfo.getMaxVersion(getClientVersion(), ClientUpdateInfo.getBadVersions(productInfo), maxVersion, productInfo);
			
			if (file != null && file.canRead())
			{
				StringBuilder info = new StringBuilder();
				
				info.append("Последняя доступная версия клиента ").append(maxVersion.toString())
					.append(" размер обновления ").append(sizeToString(file.length()));
				out.putAnsi(TAG_SI_CLIENT_UPDATE_INFO, info.toString());
			}
		}
		
		if (renewal != null && !renewal.isEmpty())
		{
			StringBuilder info = new StringBuilder();
			
			info.append("Обновление для ").append(renewal);
			VersionInfo maxVersion = new VersionInfo();
			File maxFile = ClientUpdateInfo.getMaxRenewal(renewal, maxVersion);
			
			// Unlike the update record, a renewal record is always written once a folder is named.
			// It ends in " отсутствует" when no readable file is found.
			if (maxFile != null && maxFile.canRead())
				info.append(' ').append(maxFile.getName()).append(" размер обновления ").append(sizeToString(maxFile.length()));
			else
				info.append(" отсутствует");
			out.putAnsi(TAG_SI_RENEWAL_INFO,  info.toString());
		}
		
		if (needLicenseInfo)
		{
			out.putString(TAG_SI_LICENSE_INFO, Core.licenseLimitTexts());
		}
		result.sendResult();
	}
	
	private String sizeToString(long size)
	{
		final long S1MB = 1048576;
		
		// Only sizes above 1,048,576 bytes are shown in whole megabytes, rounded down. For
		// example, 3,000,000 bytes gives "2Mb", while exactly 1,048,576 still prints in bytes.
		if (size > S1MB)
			return "" + (size / 1048576) + "Mb";
		
		return "" + size + " bytes"; 
	}
	
	private final static int TAG_SI_INFOSTRING = 1;
	private final static int TAG_SI_CLIENT_UPDATE_INFO = 2;
	private final static int TAG_SI_RENEWAL_INFO = 3;
	private final static int TAG_SI_GET_CLIENT_UPDATE_INFO = 4;
	private final static int TAG_SI_GET_RENEWAL_INFO = 5;
	private final static int TAG_SI_NO_SEREVER_INFO = 7;
	private final static int TAG_SI_GET_CLIENT_BAD_INFO = 8;
	private final static int TAG_SI_GET_LICENSE_INFO = 9;
	private final static int TAG_SI_LICENSE_INFO = 10;
}
