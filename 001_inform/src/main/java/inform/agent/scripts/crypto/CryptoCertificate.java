/*
 * Wraps a java.security.cert.Certificate in a scriptable object that reports its text dump, its
 * type, its X.509 fields, its encoded bytes in three forms and its public key. The package-private
 * certificate() accessor passes the raw certificate to CryptoCipher and CryptoSignature, so
 * scripts hand over this wrapper rather than the Java object.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.mozilla.javascript.Scriptable;

public class CryptoCertificate extends SmartScriptableObject {
    private final Certificate certificate;

    public CryptoCertificate(Scriptable scope, Certificate certificate) {
        setParentScope(scope);
        this.certificate = certificate;
    }

    @Override
    public String getClassName() {
        return "Certificate";
    }

    @PropertyTag
    public String getInfo() {
        return certificate.toString();
    }

    @PropertyTag
    public String getType() {
        return certificate.getType();
    }

    /**
     * The version, serial number, issuer and subject getters cast to X509Certificate, so they work
     * only when the wrapped certificate is X.509; any other type throws ClassCastException.
     */
    @PropertyTag
    public int getVersion() {
        return ((X509Certificate)certificate).getVersion();
    }

    @PropertyTag
    public String getSerialNumber() {
        // The serial number is a BigInteger, and toString renders it in decimal.
        return ((X509Certificate)certificate).getSerialNumber().toString();
    }

    @PropertyTag
    public String getIssuer() {
        return ((X509Certificate)certificate).getIssuerDN().toString();
    }

    @PropertyTag
    public String getSubject() {
        return ((X509Certificate)certificate).getSubjectDN().toString();
    }

    @PropertyTag
    public BinaryObject getAsBinary() throws CertificateEncodingException {
        // Each call encodes the certificate again, and a null encoding is returned to the script
        // as null instead of being wrapped.
        byte[] data = certificate.getEncoded();
        return 
            data == null ? 
                null : new BinaryObject(data);
    }

    @PropertyTag
    public String getAsHexString() throws CertificateEncodingException {
        byte[] data = certificate.getEncoded();
        // The bytes are rendered as hex by CryptoUtils.bytesToHex, with ',' passed as the
        // separator.
        return 
            data == null ? 
                null : CryptoUtils.bytesToHex(data, ',');
    }

    @PropertyTag
    public String getAsBase64() throws CertificateEncodingException {
        byte[] data = certificate.getEncoded();
        return 
            data == null ? 
                null : Base64BinString.Encode(data);
    }

    @PropertyTag
    public CryptoPublicKey getPublicKey() {
        PublicKey publicKey = certificate.getPublicKey();
        // The key wrapper gets this certificate object as its scope, so it joins the same script
        // scope chain.
        return 
            publicKey == null ? 
                null : new CryptoPublicKey(this, publicKey);
    }

    Certificate certificate() {
        return certificate;
    }

}
