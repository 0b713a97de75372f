package inform.agent.scripts;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Check of an HTTPS connection for Net.testHttps: makes a GET request and returns a text report
 * of the connection (protocol answer, cipher suite, certificate chain of the server and whether
 * the default trust store trusts it), or of the SSL error that stopped it.
 */
public class SSLTest
{
	/**
	 * Milliseconds (30 s), used for both connecting and reading.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * The report of a GET of the URL, through the proxy when one is given.
	 */
	public String doGet(String url, Proxy proxy) throws IOException
	{
		StringBuilder report = new StringBuilder();
		URL u = new URL(url);
		// Only https goes past this point, and the cast to HttpsURLConnection below relies on it.
		if (!"https".equalsIgnoreCase(u.getProtocol()))
			throw new IOException("Ожидается адрес https: " + url);
		report.append("URL: ").append(url).append('\n');
		if (proxy != null)
			report.append("Прокси: ").append(proxy).append('\n');

		// The chain is taken with a trust manager that accepts any certificate, so the report shows
		// the certificates even when the default trust store rejects them.
		ChainRecorder recorder = new ChainRecorder();
		HttpsURLConnection conn = (HttpsURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The recorder is the only trust manager, so the handshake goes on whatever chain the
			// server sends, and the chain is kept for checkTrust. null keeps the default key
			// managers and random source.
			ctx.init(null, new TrustManager[] { recorder }, null);
			conn.setSSLSocketFactory(ctx.getSocketFactory());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("GET");
		try
		{
			conn.connect();
			report.append("Протокол: ").append(conn.getCipherSuite()).append('\n');
			// Codes of 400 and above are reported like any other code, not as an error.
			int code = conn.getResponseCode();
			report.append("Ответ: ").append(code).append(' ').append(conn.getResponseMessage()).append('\n');
			Certificate[] chain = conn.getServerCertificates();
			for (int i = 0; i < chain.length; i++)
				appendCertificate(report, i, chain[i]);
			// Trust is judged separately from the connection, by the JVM's default trust store,
			// against the chain the recorder saw.
			report.append("Доверие: ").append(checkTrust(recorder.chain, recorder.authType)).append('\n');
			// The body is only closed, never read. getInputStream throws for codes of 400 and
			// above, so the error stream is used then, and it may be null.
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			if (in != null)
				in.close();
		}
		catch (SSLException e)
		{
			report.append("Ошибка SSL: ").append(e.getMessage()).append('\n');
		}
		catch (IOException e)
		{
			// the host name check of the certificate fails here, as do connection errors
			report.append("Ошибка: ").append(e).append('\n');
		}
		finally
		{
			// Runs on success and on every error, so the connection is always released.
			conn.disconnect();
		}
		return report.toString();
	}

	private static void appendCertificate(StringBuilder report, int index, Certificate certificate)
	{
		report.append("Сертификат ").append(index).append(": ");
		if (certificate instanceof X509Certificate)
		{
			X509Certificate x = (X509Certificate) certificate;
			report.append(x.getSubjectX500Principal().getName())
				.append("\n  издатель: ").append(x.getIssuerX500Principal().getName())
				.append("\n  действителен: ").append(x.getNotBefore()).append(" - ").append(x.getNotAfter());
		}
		else
			report.append(certificate.getType());
		report.append('\n');
	}

	/**
	 * Whether the default trust managers of the JVM accept the chain the server sent.
	 */
	private static String checkTrust(X509Certificate[] chain, String authType)
	{
		// The chain is null when the recorder was never asked to check a server.
		if (chain == null)
			return "цепочка сертификатов не получена";
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers())
			{
				// The first X509 trust manager alone decides.
				if (tm instanceof X509TrustManager)
				{
					((X509TrustManager) tm).checkServerTrusted(chain, authType);
					return "сертификат сервера доверенный";
				}
			}
			return "нет менеджера доверия";
		}
		catch (CertificateException e)
		{
			return "сертификат сервера не доверенный: " + e.getMessage();
		}
		catch (GeneralSecurityException e)
		{
			return "проверка невозможна: " + e.getMessage();
		}
	}

	/**
	 * Accepts every server and keeps the chain it sent.
	 */
	private static class ChainRecorder implements X509TrustManager
	{
		X509Certificate[] chain;
		String authType;

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// This manager only serves outgoing connections, so any client chain is refused.
			throw new CertificateException("Сертификаты клиентов не проверяются");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
			this.chain = chain;
			this.authType = authType;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
