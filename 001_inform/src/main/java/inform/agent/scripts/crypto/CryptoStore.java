/*
 * Loads a KeyStore of a given type from the provider named JCP, from a file or empty, and lets
 * scripts list its aliases and read certificates and certificate chains as CryptoCertificate
 * objects. Java callers can also build key manager and trust manager factories over the same
 * store. The store is loaded once in the constructor and is only read afterwards.
 */
package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class CryptoStore extends SmartScriptableObject {
    protected final KeyStore keyStore;

    public CryptoStore(
        Scriptable scope,
        String storeTypeName,
        String storeFilePath,
        Object storePassword)
    throws
        KeyStoreException,
        NoSuchProviderException,
        IOException,
        NoSuchAlgorithmException,
        CertificateException {
        setParentScope(scope);
        // Only a non-empty string becomes a password; null, "" or a value that is not a string
        // loads the store with a null password.
        char[] storePass = storePassword instanceof String 
            && !((String)storePassword).isEmpty() ?
                ((String)storePassword).toCharArray() : null;
        keyStore = KeyStore.getInstance(storeTypeName, "JCP");
        // A null or empty path calls load with a null stream. Otherwise try-with-resources closes
        // the file stream after loading, even if load throws.
        if (storeFilePath == null || storeFilePath.isEmpty()) {
            keyStore.load(null, storePass);
        } else
            try (InputStream is = 
                new FileInputStream(new File(storeFilePath))) {
                keyStore.load(is, storePass);
            }
    }

    @Override
    public String getClassName() {
        return "CryptoStore";
    }

    public KeyManagerFactory getKeyManagerFactory(
        String algorithmName, String keyPassword)
    throws NoSuchAlgorithmException, KeyStoreException,
        UnrecoverableKeyException {
        KeyManagerFactory kmf = 
            KeyManagerFactory.getInstance(algorithmName);
        // A null or empty key password reaches init as null.
        kmf.init(
            keyStore, 
            keyPassword == null || keyPassword.isEmpty() ? 
                null : keyPassword.toCharArray());
        return kmf;
    }

    public TrustManagerFactory getTrustManagerFactory(String algorithmName)
    throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = 
            TrustManagerFactory.getInstance(algorithmName);
        tmf.init(keyStore);
        return tmf;
    }

    @PropertyTag
    public Object getAliases()
    throws KeyStoreException {
        List<String> list = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            list.add(aliases.nextElement());
        }
        // The aliases are sorted so scripts see them in a stable alphabetical order, and
        // Context.javaToJS then wraps the array with this object as scope.
        Collections.sort(list);
        return Context.javaToJS(list.toArray(), this);
    }

    @FunctionTag
    public CryptoCertificate getCertificate(String aliasName)
    throws KeyStoreException {
        Certificate certificate = keyStore.getCertificate(aliasName);
        // An unknown alias gives null rather than an exception.
        return 
            certificate == null ?
                null : new CryptoCertificate(this, certificate);
    }

    @FunctionTag
    public Object getCertificateChain(String aliasName)
    throws KeyStoreException {
        Certificate[] certificateChain = 
            keyStore.getCertificateChain(aliasName);
        List<CryptoCertificate> list = new ArrayList<>();
        // getCertificateChain returns null for an alias without a chain, such as a
        // certificate-only entry, and the script then gets an empty array.
        if (certificateChain != null)
            for (Certificate certificate : certificateChain) {
                list.add(new CryptoCertificate(this, certificate));
            }
        return Context.javaToJS(list.toArray(), this);
    }
}
