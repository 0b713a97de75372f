/*
 * Keeps a PrivateKey for scripts, which can read only the inherited algorithm name; the
 * package-private privateKey() hands the key to CryptoCipher and CryptoSignature.
 */
package inform.agent.scripts.crypto;

import java.security.PrivateKey;

import org.mozilla.javascript.Scriptable;

public class CryptoPrivateKey extends CryptoKey {
    private final PrivateKey key;

    public CryptoPrivateKey(Scriptable scope, PrivateKey key) {
        super(scope, key);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "PrivateKey";
    }

    PrivateKey privateKey() {
        return key;
    }

}
