/*
 * Wraps native Ed25519-style signing calls. The Java helpers resolve a key file path through
 * Core.mountfs, read it as UTF-8 text and pass it to the native methods, and every Throwable is
 * rethrown as an InformException; verification failures carry a fixed license message. isSignValid
 * has no wrapper.
 */
package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EdDsa {
  
  native public static byte[] createSign(String ppk, byte[] data, int dataSize);
  native public static void openSign(byte[] signature, int signatureSize, String ppk, byte[] data, int dataSize);
  native public static void verifySign(byte[] signature, int signatureSize, byte[] data, int dataSize);
  /**
   * Only the first signatureSize and dataSize bytes of the arrays are meant to be used.
   */
  native public static boolean isSignValid(byte[] signature, int signatureSize, byte[] data, int dataSize);

  static public byte[] createSignature(String ppkPath, byte[] data, int dataSize) {
    try {
      File ppkFile = Core.mountfs.resolve(new File(ppkPath));
      
      String ppk = new String(Files.readAllBytes(Paths.get(ppkFile.toURI())), StandardCharsets.UTF_8);
      return createSign(ppk, data, dataSize);
    }
    catch (Throwable e) {
      throw InformException.wrap(e);
    }
  }
  
  static public void openSignature(byte[] signature, int signatureSize, String ppkPath, byte[] data, int dataSize) {
    try {
      File ppkFile = Core.mountfs.resolve(new File(ppkPath));
      String ppk = new String(Files.readAllBytes(Paths.get(ppkFile.toURI())), StandardCharsets.UTF_8);
      openSign(signature, signatureSize, ppk, data, dataSize);
    } 
    catch (Throwable e) {
      throw InformException.wrap(e);
    }
  }
  
  static public void verifySignature(byte[] signature, int signatureSize, byte[] data, int dataSize) {
    try {
      verifySign(signature, signatureSize, data, dataSize);
    }
    catch (Throwable e) {
      throw InformException.wrap(e, "Лицензия не действительна");
    }
  }

}
