/*
 * Exposes a java.security.Key to scripts through its algorithm name; CryptoPrivateKey and
 * CryptoPublicKey extend it with access specific to each key type.
 */
package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.security.Key;

import org.mozilla.javascript.Scriptable;

public class CryptoKey extends SmartScriptableObject {
    private final Key key;

    public CryptoKey(Scriptable scope, Key key) {
        setParentScope(scope);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "Key";
    }

    @PropertyTag
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

}
