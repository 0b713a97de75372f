package inform.common;

import java.util.Base64;

/**
 * Binary data as a base64 string (standard alphabet, with padding, no line breaks). Decoding
 * skips line breaks and other characters outside the alphabet, so wrapped text is read too.
 */
public final class Base64BinString {

  public static String Encode(byte[] data) {
    if (data == null) {
      return "";
    }
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Encodes the first size bytes of the buffer.
   */
  public static String Encode(byte[] data, int size) {
    if (data == null || size <= 0) {
      return "";
    }
    // The whole buffer is encoded as it is, without a copy.
    if (size == data.length) {
      return Encode(data);
    }
    // A size larger than data.length makes arraycopy throw IndexOutOfBoundsException.
    byte[] part = new byte[size];
    System.arraycopy(data, 0, part, 0, size);
    return Encode(part);
  }

  /**
   * A null or empty string gives an empty array.
   */
  public static byte[] Decode(String text) {
    if (text == null || text.isEmpty()) {
      return Empty.byteArray;
    }
    // The MIME decoder is the one that skips line breaks and foreign characters; the basic decoder
    // would throw on them.
    return Base64.getMimeDecoder().decode(text);
  }

  private Base64BinString() {
  }
}
