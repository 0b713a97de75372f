/*
 * Runs a two-step challenge login for a named user. execute reads the user name, rejects unknown
 * or blocked users, and sends a chunk with the stored salt and a fresh one-time key. It then
 * switches to chunked input, where processInputChunk compares the client's hash with one computed
 * from the stored hash and that key. After the input phase ends, the user's role is sent as the
 * result. The fields userNode and disposibleKey carry state from execute into processInputChunk,
 * so the key has to exist before chunked input starts.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.UserNode;

import java.io.ByteArrayInputStream;

public class CheckAuthentication extends Request
{
	public CheckAuthentication( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();

		String userName = "";
		@SuppressWarnings( "unused" )
		String domain = "";

		while( in.next() )
		{
			switch( in.getCurrentTag() )
			{
				case 20: // имя пользователя
					userName = in.getAnsi();
					break;
				case 41: // домен
					domain = in.getAnsi();
					break;
			}
		}

		// Unknown names get the same message as a wrong hash in processInputChunk, so both
		// failures look alike to the client.
		userNode = MtdEngine.getUserNodeByName( userName );
		if( userNode == null )
			throw new InformException( "Неверное имя пользователя или неправильный пароль" );

		boolean activeDirectoryAuthorization = userNode.isActiveDirectoryAuthorization();

		if( activeDirectoryAuthorization )
			userNode = MtdEngine.getAcitiveDirectoryUserNodes( userName );

		LogContext.Builder cause = new LogContext.Builder();

		if( userNode.isAccountBlocked( cause ) )
			throw new InformException( "Пользователь заблокирован" );

		// Создаем буффер для сообщения
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( chunk );

		if( activeDirectoryAuthorization )
		{
			// Directory users end here, after the blocked check, so no chunked input phase starts
			// for them.
			throw new InformException( "Аутентификация AD не поддеоживается" );
		}
		else
		{
			// Kept in a field because processInputChunk needs this exact value to compute the
			// expected hash.
			disposibleKey = Security.generateSalt();

			salt = userNode.getSecuritySalt();
			out.putRaw( 22, salt ); // соль
			out.putRaw( 24, disposibleKey ); // одноразовый ключ
		}

		out.flush();
		sendChunk( chunk.internalBuffer(), chunk.size() );

		// Chunked input is switched on only after the salt and key chunk has been sent, since the
		// client's reply depends on both.
		setChunkedInput();

		processChunkedInput();

		// The buffer and writer are reused for the final result, and reset drops the challenge
		// bytes already sent.
		chunk.reset();
		out.reset( chunk );

		// Формируем результат
		// role
		out.putInt32( 38, userNode.getRole().toInt() );
		out.flush();

		sendResult( null, 0, chunk.internalBuffer(), chunk.size() );
	}

	protected void processInputChunk( byte[] chunk ) throws Exception
	{
		// A null or empty chunk is ignored and does not end the input phase.
		if( chunk == null || chunk.length == 0 )
			return;

		ByteArrayInputStream input = new ByteArrayInputStream( chunk );
		TaggedReader in = new TaggedReader( input );

		if( activeDirectory == null )
		{
			// хэш клиента
			in.checkCurrentTag( 21, 16 );
			byte[] clientHash = in.getRaw();
			byte[] userHash = userNode.getSecurityHash();

			// The expected value combines the stored user hash with this request's one-time key,
			// and the client's tag 21 value must match it.
			byte[] calcHash = Security.calculateH2( userHash, disposibleKey );

			if( !Security.isHashEquals( calcHash, clientHash ) )
				throw new InformException( "Неверное имя пользователя или неправильный пароль" );

			// Reached only on a match, because a mismatch throws first.
			endInputChunk(); // ответ об успешной аутентификации

			return;
		}

		// Active Directory

		while( in.next() )
		{
			switch( in.getCurrentTag() )
			{
				// Tag 45 data goes through activeDirectory.process, and a non-empty reply goes
				// back as a tag 45 chunk. Tag 47 ends the exchange with the login error.
				case 45:
					byte[] data = in.getRaw();
					data = activeDirectory.process( data );
					if( data.length != 0 )
					{
						// Создаем буффер для сообщения
						ByteArrayOutputStream res = new ByteArrayOutputStream();
						TaggedWriter out = new TaggedWriter( res );
						out.putRaw( 45, data );
						out.flush();
						sendChunk( res.internalBuffer(), res.size() );
					}
					break;
				case 47:
					throw new InformException( "Неверное имя пользователя или неправильный пароль" );
			}
		}
	}

	/**
	 * Set in execute and read again in processInputChunk for the stored hash.
	 */
	private UserNode userNode = null;
	private ActiveDirectory activeDirectory = null;
	private byte[] disposibleKey;
	private byte[] salt;
}
