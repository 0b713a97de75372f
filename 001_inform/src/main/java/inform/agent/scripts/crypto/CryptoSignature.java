/*
 * Wraps a Signature from a named algorithm and provider: call initSign with a private key or
 * initVerify with a certificate, then update with the data, then sign or verify. Each init call
 * restarts the object, so one instance can switch between signing and verifying.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import org.mozilla.javascript.Scriptable;

public class CryptoSignature extends SmartScriptableObject {
    private final Signature signature;

    public CryptoSignature(
        Scriptable scope, String algorithmName, String providerName)
    throws NoSuchAlgorithmException, NoSuchProviderException {
        setParentScope(scope);
        signature = Signature.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName() {
        return "Signature";
    }

    @FunctionTag
    public void initSign(CryptoPrivateKey key)
    throws InvalidKeyException {
        signature.initSign(key.privateKey());
    }

    @FunctionTag
    public void initVerify(CryptoCertificate cert)
    throws InvalidKeyException {
        // Verification takes the certificate itself, and the Signature extracts its public key.
        signature.initVerify(cert.certificate());
    }

    @FunctionTag
    public void update(Object data, Object codepage)
    throws IOException, SignatureException {
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        if (value == null)
            return;
        signature.update(value);
    }

    @FunctionTag
    public BinaryObject sign()
    throws SignatureException {
        // sign and verify each reset the Signature to the state after its last init, so another
        // message can follow.
        return new BinaryObject(signature.sign());
    }

    @FunctionTag
    public boolean verify(BinaryObject data)
    throws SignatureException {
        return signature.verify(data.getInternalBuffer());
    }

}
