/*
 * Wraps a MessageDigest from a named algorithm and provider, so a script can feed data with
 * update, close the hash with finish and read it through getValue. For the three GOST hash
 * algorithms, setParameter restarts the digest with a parameter set given as an OID string.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.JCP.Digest.GostDigest;
import ru.CryptoPro.JCP.Digest.GostDigest2012_256;
import ru.CryptoPro.JCP.Digest.GostDigest2012_512;
import ru.CryptoPro.JCP.params.OID;

public class CryptoDigest extends SmartScriptableObject {
    private final MessageDigest digest;
    /**
     * Holds the result of the last finish; getValue wraps it, and reset leaves it unchanged.
     */
    private byte[] value = null;

    public CryptoDigest(
        Scriptable scope, String algorithmName, String providerName)
    throws NoSuchAlgorithmException, NoSuchProviderException {
        setParentScope(scope);
        digest = MessageDigest.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName() {
        return "Digest";
    }

    @FunctionTag
    public void update(Object data, Object codepage)
    throws IOException {
        // A null result from dataAsBytes is skipped, so null data leaves the hash input unchanged.
        byte[] v = CryptoUtils.dataAsBytes(data, codepage);
        if (v == null)
            return;
        digest.update(v);
    }

    @FunctionTag
    public void finish() {
        // digest() also resets the MessageDigest, so a new message can follow without calling
        // reset.
        value = digest.digest();
    }

    @PropertyTag
    public BinaryObject getValue() {
        return new BinaryObject(value);
    }

    @FunctionTag
    public void reset() {
        digest.reset();
    }

    @FunctionTag
    public void setParameter(String value) {
        String algorithm = digest.getAlgorithm();
        if (algorithm.equalsIgnoreCase("GOST3411")) {
            // The cast through Object reaches the provider's concrete digest class. A null or
            // empty value resets the digest to its default parameters, and any other value resets
            // it to the named OID; for other algorithms the method does nothing.
            GostDigest gostDigest = (GostDigest)(Object)digest;
            if (value == null || value.isEmpty())
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        } else if (algorithm.equalsIgnoreCase("GOST3411_2012_256")) {
            GostDigest2012_256 gostDigest = (GostDigest2012_256)(Object)digest;
            if (value == null || value.isEmpty())
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        } else if (algorithm.equalsIgnoreCase("GOST3411_2012_512")) {
            GostDigest2012_512 gostDigest = (GostDigest2012_512)(Object)digest;
            if (value == null || value.isEmpty())
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        }
    }
}
