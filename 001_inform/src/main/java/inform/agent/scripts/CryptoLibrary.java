/*
 * Exposes a script-visible "Crypto" object to Rhino scripts. Its constructor publishes constant
 * names for store types, GOST algorithms and XML transport and cipher URIs. Its function-tagged
 * methods are factories for digest, signature, cipher, XML and SOAP signing, and certificate
 * wrappers. Key stores and certificate stores are opened through inner CryptoStore subclasses and
 * then handed to createHttpsRequest. The resulting Request collects headers and body bytes, and on
 * post or get it builds a connection whose SSL context comes from those stores. Each call reads
 * the whole response body into a Responce that scripts query for status and content.
 */
package inform.agent.scripts;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.scripts.crypto.CryptoCertificate;
import inform.agent.scripts.crypto.CryptoCipher;
import inform.agent.scripts.crypto.CryptoDigest;
import inform.agent.scripts.crypto.CryptoPrivateKey;
import inform.agent.scripts.crypto.CryptoSignature;
import inform.agent.scripts.crypto.CryptoSoapCipher;
import inform.agent.scripts.crypto.CryptoSoapSignature;
import inform.agent.scripts.crypto.CryptoStore;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.crypto.CryptoXmlCipher;
import inform.agent.scripts.crypto.CryptoXmlSignature;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.impl.AsmoLogger;

/**
 * Each wrapper created here gets this instance as its scope argument, so this library is their
 * parent scope.
 */
public class CryptoLibrary extends SmartScriptableObject {

  /**
   * Constants are added with putConstProperty, so scripts can read them and pass them back into
   * keyStore, createDigest and the cipher factories but cannot reassign them. The cipher constant
   * takes its value from the static GOST_CIPHER_NAME, so it always equals the fallback used by the
   * cipher factories.
   */
  public CryptoLibrary(Scriptable scope) {
    setParentScope(scope);
    putConstProperty(this, "STORE_HDD", "HDImageStore");
    putConstProperty(this, "STORE_FLOPPY", "FloppyStore");
    putConstProperty(this, "STORE_J6CF", "J6CFStore");
    putConstProperty(this, "STORE_OCF", "OCFStore");
    putConstProperty(this, "STORE_RUTOKEN", "RutokenStore");

    putConstProperty(this, "GOST_DIGEST_NAME", "GOST3411");
    putConstProperty(this, "GOST_DIGEST_2012_256_NAME", "GOST3411_2012_256");
    putConstProperty(this, "GOST_DIGEST_2012_512_NAME", "GOST3411_2012_512");
    putConstProperty(this, "GOST_EL_NAME", "GOST3410EL");
    putConstProperty(this, "GOST_EL_2012_256_NAME", "GOST3410_2012_256");
    putConstProperty(this, "GOST_EL_2012_512_NAME", "GOST3410_2012_512");
    putConstProperty(this, "GOST_CIPHER_NAME", GOST_CIPHER_NAME);
    putConstProperty(this, "URI_GOST_TRANSPORT", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2001");
    putConstProperty(this, "URI_GOST_TRANSPORT_2012_256", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-256");
    putConstProperty(this, "URI_GOST_TRANSPORT_2012_512", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-512");
    putConstProperty(this, "URI_GOST_CIPHER", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gost28147");
  }

  @Override
  public String getClassName() {return "Crypto";}

  /**
   * aStoreType is meant to be one of the STORE_* constants. An empty or non-string key password is
   * kept as null, and that null is later passed to getKeyManagerFactory during HTTPS setup.
   */
  @FunctionTag
  public KeyStoreInfo keyStore(String aStoreType, String aStorePassword, String aKeyPassword) throws
      KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
    return new KeyStoreInfo(this, aStoreType, aStorePassword, aKeyPassword);
  }

  @FunctionTag
  public CertStoreInfo certStore(String aStoreFile, String aStorePassword) throws
      KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
    return new CertStoreInfo(this, aStoreFile, aStorePassword);
  }

  /**
   * Either store may be null. If either one is set, an HTTPS call requires the trust store, so
   * passing only a key store makes initConnection throw IllegalArgumentException.
   */
  @FunctionTag
  public Request createHttpsRequest(KeyStoreInfo keyStore, CertStoreInfo trustStore) {
    return new Request(this, keyStore, trustStore);
  }

  @FunctionTag
  public CryptoDigest createDigest(String algorithmName) throws NoSuchAlgorithmException, NoSuchProviderException {
    // Digests and signatures are always requested from the same fixed provider name, so the
    // algorithm name must be one that provider registers, such as the GOST_DIGEST_* or GOST_EL_*
    // constants.
    return new CryptoDigest(this, algorithmName, "JCP");
  }

  @FunctionTag
  public CryptoSignature createSignature(String algorithmName) throws NoSuchAlgorithmException,
      NoSuchProviderException {
    return new CryptoSignature(this, algorithmName, "JCP");
  }

  @FunctionTag
  public CryptoCipher createCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate, Object algorithmName)
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Any non-string argument, including Rhino's undefined when the script omits it, falls back to
    // GOST_CIPHER_NAME. For example, createCipher(key, cert) uses GOST28147.
    String algName = (algorithmName instanceof String) ?
        (String) algorithmName :
        GOST_CIPHER_NAME;
    return new CryptoCipher(this, privateKey, certificate, algName);
  }

  @FunctionTag
  public CryptoXmlCipher createXmlCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate,
      String exchKeyAlgName, Object algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException {
    String algName = (algorithmName instanceof String) ?
        (String) algorithmName :
        GOST_CIPHER_NAME;
    return new CryptoXmlCipher(this, privateKey, certificate, exchKeyAlgName, algName);
  }

  @FunctionTag
  public CryptoSoapCipher createSoapCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate,
      String exchKeyAlgName, Object algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException {
    String algName = (algorithmName instanceof String) ?
        (String) algorithmName :
        GOST_CIPHER_NAME;
    return new CryptoSoapCipher(this, privateKey, certificate, exchKeyAlgName, algName);
  }

  @FunctionTag
  public CryptoXmlSignature createXmlSignature() {
    return new CryptoXmlSignature(this);
  }

  @FunctionTag
  public CryptoSoapSignature createSoapSignature() {
    return new CryptoSoapSignature(this);
  }

  @FunctionTag
  public CryptoCertificate certificateFromBase64(Object value) throws CertificateException {
    // A non-string argument returns null rather than throwing, so null or undefined from a script
    // gives null. A string that does not parse as a certificate surfaces as CertificateException
    // from generateCertificate.
    if(value instanceof String) {
      String base64 = (String)value;
      byte[] data = Base64BinString.Decode(base64);
      CertificateFactory instance = CertificateFactory.getInstance("X509");
      Certificate certificate = instance.generateCertificate(new ByteArrayInputStream(data));
      return new CryptoCertificate(this, certificate);
    }
    return null;
  }

  /**
   * Opens a store of the given type with a null file argument and remembers the key password,
   * which initConnection later uses when building the key manager factory.
   */
  private class KeyStoreInfo extends CryptoStore {

    public KeyStoreInfo(Scriptable scope, String storeType, Object storePassword, Object keyPassword) throws
        KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
      super(scope, storeType, null, storePassword);
      this.keyPassword = ((keyPassword instanceof String) && !((String)keyPassword).isEmpty()) ? (String)keyPassword : null;
    }

    @Override
    public String getClassName() {
      return "KeyStore";
    }

    @FunctionTag
    public CryptoPrivateKey getPrivateKey(String aliasName, Object keyPassword)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      // Only the password passed to this call is used. An empty or non-string value becomes null
      // before KeyStore.getKey is called.
      char[] pass = ((keyPassword instanceof String) && !((String)keyPassword).isEmpty()) ?
          ((String)keyPassword).toCharArray() :
          null;
      PrivateKey pk = (PrivateKey)keyStore.getKey(aliasName, pass);
      // A missing alias makes getKey return null, and the script then receives null instead of a
      // CryptoPrivateKey wrapper.
      return (pk == null) ? null : new CryptoPrivateKey(this, pk);
    }

    private String keyPassword = null;
  }

  /**
   * Opens a file-based store under the fixed type name CertStore. createHttpsRequest takes it as
   * the trust store.
   */
  private class CertStoreInfo extends CryptoStore {

    public CertStoreInfo(Scriptable scope, String storeFile, Object storePassword) throws
        KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
      super(scope, "CertStore", storeFile, storePassword);
    }

    @Override
    public String getClassName() {
      return "CertStore";
    }
  }

  /**
   * The header object, body buffer and charset all outlive a single call. post does not clear
   * content, so a second post resends the buffered bytes plus anything written since.
   */
  private class Request extends SmartScriptableObject {

    /**
     * A plain script object: each property name set on it becomes a request header name, and its
     * value becomes the header value.
     */
    class Headers extends ScriptableObject {

      @Override
      public String getClassName() {
        return "Headers";
      }
    }

    public Request(Scriptable scope, KeyStoreInfo keyStore, CertStoreInfo trustStore) {
      setParentScope(scope);
      this.keyStore = keyStore;
      this.trustStore = trustStore;
      // headers is published as a constant property, so scripts can add or change its entries but
      // cannot replace the object. The field initializer has already run when this line executes.
      putConstProperty(this, "headers", headers);
    }

    @Override
    public String getClassName() {return "Request";}

    @FunctionTag
    public void setEncoding(Object codepage) {
      // A null codepage restores UTF-8. The charset affects only later write calls; bytes already
      // buffered keep their original encoding.
      charset = Charset.forName((null == codepage) ? "UTF-8" : (String)codepage);
    }

    @FunctionTag
    public void write(Object data) throws IOException {
      // CryptoUtils.dataAsBytes converts the script value using the current charset. A null result
      // writes nothing and leaves content unallocated, so a request with no successful write sends
      // no body.
      byte[] value = CryptoUtils.dataAsBytes(data, charset);
      if(null == value)
        return;
      if(null == content)
        content = new ByteArrayOutputStream();
      content.write(value);
      content.flush();
    }

    @FunctionTag
    public Responce post(String url) throws MalformedURLException, IOException, NoSuchAlgorithmException,
        KeyStoreException, NoSuchProviderException, CertificateException, UnrecoverableKeyException,
        KeyManagementException {
      HttpURLConnection con = initConnection(url);
      con.setRequestMethod("POST");

      // Header entries whose value is null are skipped. The others are sent using the toString
      // form of their name and value.
      for(Object name : headers.getIds()) {
        Object v = headers.get(name);
        if(v != null)
          con.setRequestProperty(name.toString(), v.toString());
      }

      OutputStream output = null;
      if(content != null) {
        // HttpURLConnection refuses getOutputStream unless doOutput is set first. When content is
        // null this block is skipped and the POST is sent without a body.
        con.setDoOutput(true);
        try {
          output = con.getOutputStream();
          output.write(content.toByteArray());
          output.flush();
        } finally {
          // A failure while closing is only logged, so an exception thrown by write or flush in
          // the try still reaches the script.
          if(output != null) {
            try {
              output.close();
            } catch(IOException e) {
              Core.logger.log(AsmoLogger.Level.ERROR, null, e);
            }
          }

        }
      }
      // No body is read before this point; initResponce calls getResponseCode, which completes the
      // exchange.
      return initResponce(con);
    }

    @FunctionTag
    public Responce get(String url) throws MalformedURLException, IOException, NoSuchAlgorithmException,
        KeyStoreException, NoSuchProviderException, CertificateException, UnrecoverableKeyException,
        KeyManagementException {
      // GET never sends the buffered content, even when write was called on this request.
      HttpURLConnection con = initConnection(url);
      con.setRequestMethod("GET");

      for(Object name : headers.getIds()) {
        Object v = headers.get(name);
        if(v != null)
          con.setRequestProperty(name.toString(), v.toString());
      }
      return initResponce(con);
    }

    private HttpURLConnection initConnection(String url) throws MalformedURLException, IOException,
        NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, CertificateException,
        UnrecoverableKeyException, KeyManagementException {
      // The connection comes from NetLibrary.openConnection. Only HttpsURLConnection instances get
      // the custom SSL setup below, so plain HTTP URLs ignore both stores.
      HttpURLConnection con = (HttpURLConnection)NetLibrary.openConnection(new URL(url));

      // When neither store is set, the connection keeps the platform's default SSL socket factory
      // and hostname verifier.
      if((keyStore != null || trustStore != null) && (con instanceof HttpsURLConnection)) {
        SSLContext sslContext = SSLContext.getInstance(PROTOKOL_TLS);
        // The key manager uses the key password captured when the key store was opened. Without a
        // key store, kmf stays null and no client key managers are supplied.
        KeyManagerFactory kmf = (keyStore != null) ? keyStore.getKeyManagerFactory("GostX509", keyStore.keyPassword) : null;
        if(trustStore == null)
          throw new IllegalArgumentException("Не определено хранилище доверенных сертификатов");
        TrustManagerFactory tmf = trustStore.getTrustManagerFactory("GostX509");
        // Wraps the platform default verifier only to add a warning that names both the requested
        // host and the peer host. The accept or reject result is exactly the default one.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
          public boolean verify(String hostName, SSLSession sslSession) {
            String sessionHostName = sslSession.getPeerHost();
            // Called only when the certificate does not name the requested host; the default
            // verifier refuses it, so the handshake fails and a warning is logged.
            boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
            if(!result)
              Core.logger.log(AsmoLogger.Level.WARN, String.format("Ошибка проверки имени хоста '%s' для узла соединения '%s'", hostName,
                  sessionHostName));
            return result;
          }
        };
        ((HttpsURLConnection)con).setHostnameVerifier(hostnameVerifier);
        // A null key manager array and a null SecureRandom make SSLContext fall back to its
        // defaults. init must run before getSocketFactory, which fails on an uninitialized
        // context.
        sslContext.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        ((HttpsURLConnection)con).setSSLSocketFactory(sslContext.getSocketFactory());
      }
      return con;
    }

    private Responce initResponce(HttpURLConnection con) throws IOException {
      // A 2xx code reads the normal input stream; any other code reads the error stream. The error
      // stream can be null, and then the body is empty: for example, a 404 with no error body
      // yields a zero-length array.
      int responseCode = con.getResponseCode();
      byte[] responceBody = null;

      InputStream inputStream = null;
      try {
        inputStream = (responseCode >= 200 && responseCode < 300) ? con.getInputStream() : con.getErrorStream();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Copies the body in 1024-byte chunks until read returns -1, so the whole body is held in
        // memory.
        byte[] arr = new byte[1024];

        if(inputStream != null) {
          int length;
          while((length = inputStream.read(arr)) != -1)
            buf.write(arr, 0, length);
        }

        buf.flush();
        responceBody = buf.toByteArray();
        buf.close();
      } finally {
        if(inputStream != null) {
          try {
            inputStream.close();
          } catch(IOException e) {
            Core.logger.log(AsmoLogger.Level.ERROR, null, e);
          }
        }
      }

      return new Responce(responseCode, responceBody);
    }

    private Headers headers = new Headers();
    private ByteArrayOutputStream content;
    private final KeyStoreInfo keyStore;
    private final CertStoreInfo trustStore;
    private Charset charset = Charset.forName("UTF-8");
  }

  /**
   * Holds a fixed snapshot of the status code and body bytes. ok uses the same 200-299 range as
   * the stream choice in initResponce.
   */
  private class Responce extends SmartScriptableObject {
    private Responce(int status, byte[] content) {
      this.status = status;
      this.content = content;
    }

    @Override
    public String getClassName() {return "Responce";}

    @PropertyTag
    public int getStatus() {return status;}

    @PropertyTag
    public boolean getOk() {return status >= 200 && status < 300;}

    @PropertyTag
    public BinaryObject getAsBinary() {return new BinaryObject(content);}

    /**
     * Decodes with the JVM default charset, whereas toString with a null codepage decodes as
     * UTF-8.
     */
    @PropertyTag
    public String getAsString() {return new String(content);}

    @FunctionTag
    public String toString(Object codepage) {
      return new String(content, Charset.forName((null == codepage) ? "UTF-8" : (String)codepage));
    }

    private final int status;
    private final byte[] content;
  }

  /**
   * Returns the same fixed credentials for every authentication request routed through it.
   * password must be non-null, or toCharArray throws when credentials are requested.
   */
  class ProxyAuthenticator extends Authenticator {
    private final String user, password;
    public ProxyAuthenticator(String user, String password) {
      this.user = user;
      this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(user, password.toCharArray());
    }
  }

  Request request = null;
  private final String PROTOKOL_TLS = "GostTLS";
  private final String ALGORITM_TLS = "GostX509";
  /**
   * Serves both as the published GOST_CIPHER_NAME constant and as the fallback algorithm in the
   * three cipher factories.
   */
  public static final String GOST_CIPHER_NAME = "GOST28147";

  @FunctionTag
  public License createLicense(String licKey) {
    // A null or empty key leaves the new License with no content set.
    License result = new License();
    if(licKey != null && !licKey.isEmpty())
      result.setLicenseContent(licKey);
    return result;

  }

}
