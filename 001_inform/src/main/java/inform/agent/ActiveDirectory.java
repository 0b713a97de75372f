package inform.agent;

import inform.adt.InformException;
import inform.adt.Strings;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Server side of a Windows domain (Active Directory) sign-on: the security tokens the client sends
 * are accepted one by one through GSS-API (Kerberos, plain or wrapped in SPNEGO) until the context
 * is established; each step may give a token to send back. The service account is Ini.GssService
 * with its key in the keytab Ini.GssKeyTab; without a keytab the JVM's default Kerberos setup is
 * used. NTLM tokens are not accepted.
 */
public class ActiveDirectory
{
	/**
	 * A failed or refused sign-on.
	 */
	public static class Error extends InformException
	{
		public Error(String message)
		{
			super(message);
		}

		public Error(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * NTLM tokens begin with "NTLMSSP\0". They are refused before reaching GSS-API, so the client
	 * gets a clear message.
	 */
	private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Only a label for LoginContext; the configuration in serviceSubject returns the same entry
	 * for any name.
	 */
	private static final String LOGIN_ENTRY = "asmo-ad-acceptor";

	/**
	 * Shared by all exchanges. It is set only after a successful login, so a failed login is tried
	 * again by the next exchange.
	 */
	private static Subject serviceSubject;

	private Subject subject;
	private GSSContext context;
	private boolean closed;

	private ActiveDirectory()
	{}

	/**
	 * A new sign-on exchange; the service credentials are taken with the first token, so a missing
	 * Kerberos setup shows as an Error of process or processRaw.
	 */
	public static ActiveDirectory createInstance()
	{
		return new ActiveDirectory();
	}

	private void open()
	{
		// Null without a keytab; doAs then runs the action directly.
		final Subject subject = serviceSubject();
		try
		{
			context = doAs(subject, new PrivilegedExceptionAction<GSSContext>()
				{
					public GSSContext run() throws GSSException
					{
						GSSManager manager = GSSManager.getInstance();
						GSSName service = null;
						// Without a service name it stays null, asking GSS-API for the default
						// acceptor credential.
						if(!Strings.isVoid(Ini.GssService))
						{
							// "HTTP/host@REALM" is a Kerberos principal, "HTTP@host" a host-based service
							Oid type = Ini.GssService.indexOf('/') >= 0
									? new Oid("1.2.840.113554.1.2.2.1")
									: GSSName.NT_HOSTBASED_SERVICE;
							service = manager.createName(Ini.GssService, type);
						}
						// SPNEGO first, then Kerberos 5, so the client may send either kind of
						// token.
						Oid[] mechs = { new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2") };
						GSSCredential credential = manager.createCredential(service,
								GSSCredential.INDEFINITE_LIFETIME, mechs, GSSCredential.ACCEPT_ONLY);
						return manager.createContext(credential);
					}
				});
			// Stored only when the context was created; processRaw runs each step under the same
			// subject.
			this.subject = subject;
		}catch(PrivilegedActionException ex)
		{
			throw new Error("Не удалось получить учетные данные службы"
					+ (Strings.isVoid(Ini.GssService) ? "" : " " + Ini.GssService), ex.getException());
		}
	}

	/**
	 * Takes a token the client sent in the login exchange; returns the token to send back, empty
	 * when there is none.
	 */
	public byte[] process(byte[] token)
	{
		return processRaw(token);
	}

	/**
	 * Takes a token as it came in an HTTP Authorization header (decoded from base64); returns the
	 * token for the WWW-Authenticate answer, empty when there is none.
	 */
	public synchronized byte[] processRaw(final byte[] token)
	{
		// An instance serves one exchange; after close() it refuses further tokens.
		if(closed)
			throw new Error("Аутентификация AD уже завершена");
		if(token == null || token.length == 0)
			throw new Error("Пустой маркер аутентификации AD");
		if(startsWith(token, NTLM_SIGNATURE))
			throw new Error("Аутентификация NTLM не поддерживается, требуется Kerberos");
		// The context is opened on the first token that passes the checks. A failed open leaves
		// context null, so the next call tries again.
		if(context == null)
			open();
		try
		{
			byte[] reply = doAs(subject, new PrivilegedExceptionAction<byte[]>()
				{
					public byte[] run() throws GSSException
					{
						// Called once per client token until the context is established; a null
						// result means nothing to send back.
						return context.acceptSecContext(token, 0, token.length);
					}
				});
			return reply == null ? new byte[0] : reply;
		}catch(PrivilegedActionException ex)
		{
			throw new Error("Ошибка аутентификации AD", ex.getException());
		}
	}

	public synchronized boolean isSuccessful()
	{
		// A closed exchange counts as failed even when the context was established.
		return !closed && context != null && context.isEstablished();
	}

	/**
	 * The signed-on user without the realm ("user@REALM" gives "user").
	 */
	public synchronized String getUserName()
	{
		if(!isSuccessful())
			throw new Error("Аутентификация AD не завершена");
		try
		{
			String name = context.getSrcName().toString();
			int at = name.indexOf('@');
			// A name with nothing before '@', or with no '@' at all, is returned whole.
			return at > 0 ? name.substring(0, at) : name;
		}catch(GSSException ex)
		{
			throw new Error("Не удалось получить имя пользователя AD", ex);
		}
	}

	public synchronized void close()
	{
		if(closed)
			return;
		// Set before dispose, so a failing dispose still leaves the exchange closed and a second
		// close() does nothing.
		closed = true;
		if(context == null)
			return;
		try
		{
			context.dispose();
		}catch(GSSException ex)
		{
			Core.logger.warn("AD: {}", ex.toString());
		}
	}

	/**
	 * Ini.ComputerDomainName when set; otherwise the domain part of this computer's full name
	 * (Ini.FQDN or the canonical host name), empty when the name has none.
	 */
	public static String getComputerDomainName()
	{
		if(!Strings.isVoid(Ini.ComputerDomainName))
			return Ini.ComputerDomainName;
		String fqdn = Ini.FQDN;
		if(Strings.isVoid(fqdn))
		{
			try
			{
				fqdn = InetAddress.getLocalHost().getCanonicalHostName();
			}catch(Exception ex)
			{
				Core.logger.warn("AD: {}", ex.toString());
				fqdn = "";
			}
		}
		int dot = fqdn.indexOf('.');
		// "srv1.dom.local" gives "dom.local"; a name without a dot, or starting with one, gives
		// "". Lower case is taken in the root locale, whatever the default locale is.
		return dot > 0 ? fqdn.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * The service account logged in from the keytab once per process; null without a keytab, then
	 * GSS-API finds the key itself.
	 */
	private static synchronized Subject serviceSubject()
	{
		if(Strings.isVoid(Ini.GssKeyTab))
		{
			// Lets GSS-API take credentials from the JVM's Kerberos setup outside a Subject. This
			// property affects the whole JVM.
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
			return null;
		}
		if(serviceSubject != null)
			return serviceSubject;
		final Map<String, String> options = new HashMap<String, String>();
		// The key comes from the keytab and is kept in the Subject for accepting; no prompt is
		// made, and isInitiator false means no ticket is requested.
		options.put("useKeyTab", "true");
		options.put("keyTab", Ini.GssKeyTab);
		options.put("storeKey", "true");
		options.put("doNotPrompt", "true");
		options.put("isInitiator", "false");
		if(!Strings.isVoid(Ini.GssService))
			options.put("principal", Ini.GssService);
		Configuration configuration = new Configuration()
			{
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name)
				{
					return new AppConfigurationEntry[] {
							new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
									AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
					};
				}
			};
		try
		{
			// No callback handler is needed, since doNotPrompt makes the module fail instead of
			// asking.
			LoginContext login = new LoginContext(LOGIN_ENTRY, new Subject(), null, configuration);
			login.login();
			serviceSubject = login.getSubject();
			return serviceSubject;
		}catch(LoginException ex)
		{
			throw new Error("Не удалось войти от имени службы " + Ini.GssService + " по ключам " + Ini.GssKeyTab, ex);
		}
	}

	private static <T> T doAs(Subject subject, PrivilegedExceptionAction<T> action) throws PrivilegedActionException
	{
		// Without a subject the action runs here, and any exception is wrapped as Subject.doAs
		// would, so callers handle one type.
		if(subject == null)
		{
			try
			{
				return action.run();
			}catch(Exception ex)
			{
				throw new PrivilegedActionException(ex);
			}
		}
		return Subject.doAs(subject, action);
	}

	private static boolean startsWith(byte[] data, byte[] prefix)
	{
		if(data.length < prefix.length)
			return false;
		for(int i = 0; i < prefix.length; i++)
			if(data[i] != prefix[i])
				return false;
		return true;
	}
}
