/*
 * Exposes a PublicKey to scripts with its encoding format and its encoded bytes, given as a binary
 * object, a comma-separated hex string or Base64. Each of these getters calls getEncoded again.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.security.PublicKey;

import org.mozilla.javascript.Scriptable;

public class CryptoPublicKey extends CryptoKey {
    private final PublicKey key;

    public CryptoPublicKey(Scriptable scope, PublicKey key) {
        super(scope, key);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "PublicKey";
    }

    @PropertyTag
    public String getFormat() {
        return key.getFormat();
    }

    @PropertyTag
    public BinaryObject getAsBinary() {
        byte[] data = key.getEncoded();
        // getEncoded returns null for a key with no encoding, and that null is returned instead of
        // a wrapper.
        return 
            data == null ? 
                null : new BinaryObject(data);
    }

    @PropertyTag
    public String getAsHexString() {
        byte[] data = key.getEncoded();
        return 
            data == null ? 
                null : CryptoUtils.bytesToHex(data, ',');
    }

    @PropertyTag
    public String getAsBase64() {
        byte[] data = key.getEncoded();
        return 
            data == null ? 
                null : Base64BinString.Encode(data);
    }

}
