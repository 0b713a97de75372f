/*
 * Exchanges a session key between a local private key and a peer's certificate, then encrypts or
 * decrypts data under that session key for scripts. On the sending side, encryptKey derives an
 * agreed key, generates a random session key and returns it wrapped under the agreed key. On the
 * receiving side, decryptKey derives the same agreed key and unwraps the session key. One of these
 * two must run before initEncrypter or initDecrypter, and those must run before encrypt, decrypt
 * or decryptString. The secretKey, symKey and cipher fields are shared state that each of these
 * calls replaces.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.JCP.params.CryptParamsSpec;

public class CryptoCipher extends SmartScriptableObject {
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Serves both as the secret algorithm for the key agreement and as the KeyGenerator algorithm,
     * so the agreed key and the session key share this name.
     */
    private final String algorithmName;
    /**
     * secretKey holds the agreed key and symKey holds the session key; both stay null until
     * encryptKey or decryptKey runs.
     */
    private SecretKey secretKey = null;
    private SecretKey symKey = null;
    private Cipher cipher = null;

    public CryptoCipher(
        Scriptable scope,
        CryptoPrivateKey privateKey,
        CryptoCertificate certificate,
        String algorithmName) 
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Both arguments are checked first because the constructor reads the raw private key and
        // the certificate's public key at once.
        if (privateKey == null)
            throw new IllegalArgumentException(
                "Не задано значение закрытого ключа");
        if (certificate == null)
            throw new IllegalArgumentException(
                "Не задано значение сертификата");
        setParentScope(scope);
        this.privateKey = privateKey.privateKey();
        this.publicKey = certificate.certificate().getPublicKey();
        this.algorithmName = algorithmName;
    }

    @Override
    public String getClassName() {
        return "Cipher";
    }

    @FunctionTag
    public BinaryObject encryptKey(
        String exchKeyAlgName,
        String cipherAlgName,
        BinaryObject iv)
    throws 
        NoSuchAlgorithmException,
        InvalidKeyException,
        InvalidAlgorithmParameterException,
        NoSuchPaddingException,
        IllegalBlockSizeException {
        // The private key and the peer's public key are combined in one final phase, so both sides
        // reach the same secretKey. A non-null iv is passed to the agreement's init as its
        // parameter spec.
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());
        ka.init(privateKey, spec);
        ka.doPhase(publicKey, true);
        secretKey = ka.generateSecret(algorithmName);
        KeyGenerator kg = KeyGenerator.getInstance(algorithmName);
        // For the eight 2012 exchange names, 256-bit and 512-bit, the generator is set up with
        // CryptParamsSpec parameter set 14; any other name keeps the generator's defaults.
        if (exchKeyAlgName.equals("GOST3410_2012_256")
            || exchKeyAlgName.equals("GOST3410DH_2012_256")
            || exchKeyAlgName.equals("GOST3410EPH_2012_256")
            || exchKeyAlgName.equals("GOST3410DHEPH_2012_256")
            || exchKeyAlgName.equals("GOST3410_2012_512")
            || exchKeyAlgName.equals("GOST3410DH_2012_512")
            || exchKeyAlgName.equals("GOST3410EPH_2012_512")
            || exchKeyAlgName.equals("GOST3410DHEPH_2012_512")) {
            kg.init(CryptParamsSpec.getInstance(14));
        }
        // Each call makes a fresh random session key, which replaces the previous one.
        symKey = kg.generateKey();
        this.cipher = Cipher.getInstance(cipherAlgName);
        // The cipher is left in wrap mode, so initEncrypter must run before encrypt.
        cipher.init(Cipher.WRAP_MODE, secretKey); 
        byte[] wsk = cipher.wrap(symKey);
        return new BinaryObject(wsk);
    }

    @FunctionTag
    public void decryptKey(
        BinaryObject wrappeSessiondKey,
        String exchKeyAlgName,
        String cipherAlgName,
        BinaryObject iv)
    throws
        NoSuchAlgorithmException, 
        InvalidKeyException,
        InvalidAlgorithmParameterException,
        NoSuchPaddingException {
        // Mirrors encryptKey: the same exchange name, cipher name and iv must be used so that
        // secretKey matches the sender's and the unwrap succeeds.
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());
        ka.init(privateKey, spec);
        ka.doPhase(publicKey, true);
        secretKey = ka.generateSecret(algorithmName);
        cipher = Cipher.getInstance(cipherAlgName);
        cipher.init(Cipher.UNWRAP_MODE, secretKey);
        // The unwrapped key is requested as SECRET_KEY with a null algorithm name, cast to
        // SecretKey and kept as the session key.
        symKey = (SecretKey)
            cipher.unwrap(
                wrappeSessiondKey.getInternalBuffer(),
                null,
                Cipher.SECRET_KEY);
    }

    @FunctionTag
    public BinaryObject initEncrypter(
        String cipherAlgName,
        BinaryObject iv)
    throws 
        InvalidKeyException,
        InvalidAlgorithmParameterException,
        NoSuchAlgorithmException,
        NoSuchPaddingException {
        // Uses symKey, so encryptKey or decryptKey must run first. With a null iv the cipher may
        // pick its own, and the returned getIV value is what the receiver passes to initDecrypter.
        cipher = Cipher.getInstance(cipherAlgName);
        cipher.init(Cipher.ENCRYPT_MODE, symKey, 
            iv == null ? null : new IvParameterSpec(iv.getInternalBuffer()));
        return new BinaryObject(cipher.getIV());
    }

    @FunctionTag
    public void initDecrypter(
        String cipherAlgName,
        BinaryObject iv)
    throws 
        InvalidKeyException,
        InvalidAlgorithmParameterException,
        NoSuchAlgorithmException,
        NoSuchPaddingException {
        cipher = Cipher.getInstance(cipherAlgName);
        cipher.init(Cipher.DECRYPT_MODE, symKey, 
            iv == null ? null : new IvParameterSpec(iv.getInternalBuffer()));
    }

    @FunctionTag
    public BinaryObject encrypt(Object data, Object codepage)
    throws IOException, IllegalBlockSizeException, BadPaddingException {
        // CryptoUtils.dataAsBytes converts the script value using codepage, and a null result
        // returns null without touching the cipher. doFinal resets the cipher to its initialised
        // state, ready for the next message.
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        return 
            value == null ? 
                null : new BinaryObject(
                    cipher.doFinal(value, 0, value.length));
    }

    @FunctionTag
    public BinaryObject decrypt(BinaryObject data)
    throws IOException, IllegalBlockSizeException, BadPaddingException {
        byte[] value = 
            data == null ?
                null : data.getInternalBuffer();
        return 
            value == null ? 
                null : new BinaryObject(
                    cipher.doFinal(value, 0, value.length));
    }

    @FunctionTag
    public String decryptString(
        BinaryObject data, Object codepage)
    throws IOException, IllegalBlockSizeException, BadPaddingException {
        byte[] value = 
            data == null ? 
                null : data.getInternalBuffer();
        // The plaintext is decoded with codepage when it is a non-empty string and with UTF-8
        // otherwise, so "" or a number falls back to UTF-8.
        return 
            value == null ? 
                null : new String(
                    cipher.doFinal(value, 0, value.length),
                    Charset.forName(codepage instanceof String 
                        && !((String)codepage).isEmpty() ? 
                            (String)codepage : "UTF-8"));
    }

    @FunctionTag
    public BinaryObject generateIV(int length)
    throws NoSuchAlgorithmException {
        byte[] iv = new byte[length];
        // The bytes come from the SecureRandom algorithm named CPRandom, which an installed
        // provider must supply; length is the exact IV size in bytes.
        SecureRandom sr = SecureRandom.getInstance("CPRandom");
        sr.nextBytes(iv);
        return new BinaryObject(iv);
    }

    @FunctionTag
    public CryptoMac createMac(String algorithmName)
    throws NoSuchAlgorithmException, InvalidKeyException {
        // The Mac is keyed with secretKey, the agreed key, not the session key, so it needs
        // encryptKey or decryptKey first.
        return new CryptoMac(algorithmName);
    }

    private class CryptoMac extends SmartScriptableObject {
        final Mac mac;
        private byte[] value;

        CryptoMac(String algorithmName)
        throws NoSuchAlgorithmException, InvalidKeyException {
            if (secretKey == null)
                throw new IllegalArgumentException(
                    "Не инициализирован ключ сессии");
            mac = Mac.getInstance(algorithmName);
            mac.init(secretKey);
        }

        @Override
        public String getClassName() {
            return "Mac";
        }

        @FunctionTag
        public void update(Object data, Object codepage)
        throws IOException {
            byte[] v = CryptoUtils.dataAsBytes(data, codepage);
            if (v == null)
                return;
            mac.update(v);
        }

        @FunctionTag
        public void reset() {
            mac.reset();
        }

        @PropertyTag
        public BinaryObject getValue() {
            return new BinaryObject(value);
        }

        @FunctionTag
        public void finish() {
            // doFinal also resets the Mac, so update can start a new message under the same key.
            value = mac.doFinal();
        }
    }
}
