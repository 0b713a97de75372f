package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.scripts.License;

/**
 * Проверка ключа активации лицензии базы данных (как он хранится в узле сервера).
 * Отвечает ограничением подключений и текстом лицензии; недействительный ключ - ошибка.
 */
public class ValidateLicense extends Request
{
	static public final int TAG_LICENCE = 1;
	static public final int TAG_CLIENT_LIMIT = 2;
	static public final int TAG_LICENCE_TEXT = 3;

	public ValidateLicense( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		String licence = "";

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_LICENCE:
					licence = in.getString();
					break;
			}

		if( Strings.isVoid( licence ) )
			throw new InformException( "Не задан ключ активации" );

		// Whitespace around the key is trimmed only here; validate() checks its key as given.
		License license = check( License.PRODUCT_ID_METADATA, licence.trim() );
		// A key whose check threw also ends up here as null. check() logs the error, and the
		// client sees only an invalid licence.
		if( license == null )
			throw new InformException( "Лицензия не действительна" );

		StringBuilder text = new StringBuilder();
		license.limitsToString( text );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		out.putInt32( TAG_CLIENT_LIMIT, license.effectiveClientLimit() );
		out.putString( TAG_LICENCE_TEXT, text.toString() );
		result.sendResult();
	}

	/**
	 * Ограничение подключений по ключу активации продукта productId; недействительный ключ
	 * (подпись, продукт, формат) дает ограничение условно-бесплатной лицензии.
	 */
	public static int validate( int productId, String licence )
	{
		// Any check failure, thrown or not, falls back to MIN_CONNECTION_COUNT rather than
		// reaching the caller.
		License license = check( productId, licence );
		if( license == null )
			return License.MIN_CONNECTION_COUNT;
		return license.effectiveClientLimit();
	}

	/**
	 * Лицензия из ключа, если его подпись верна и он выдан на этот продукт; иначе null.
	 */
	private static License check( int productId, String licence )
	{
		License license = new License();
		try
		{
			if( license.checkLicence( productId, licence ) )
				return license;
		}
		catch( Throwable ex )
		{
			Core.logger.error( null, ex );
		}
		return null;
	}
}
