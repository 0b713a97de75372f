package inform.agent.db.connect;

import java.io.InputStream;

/** 
  Поток чтения значения BLOB с известной длиной.
 */
public abstract class BlobStream extends InputStream {
 /** Length of the whole value in bytes. */
 public abstract long length();

 /** A value already read into memory. */
 public static class Bytes extends BlobStream {
  private final byte[] data;
  private int pos;
  private int mark;

  public Bytes(byte[] data) {this.data = data;}

  @Override public long length() {return data.length;}

  @Override
  public int read() {
   return pos < data.length ? data[pos++] & 0xFF : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) {
   // A zero-length read gives 0 even at the end, as InputStream requires.
   if (len == 0) return 0;
   if (pos >= data.length) return -1;
   int n = Math.min(len, data.length-pos);
   System.arraycopy(data, pos, b, off, n);
   pos += n;
   return n;
  }

  @Override
  public long skip(long n) {
   // Clamped to [0, remaining] so a negative n skips nothing: with 10 bytes and pos 8, skip(5)
   // moves 2.
   long k = Math.max(0, Math.min(n, data.length-pos));
   pos += (int)k;
   return k;
  }

  @Override public int available() {return data.length-pos;}

  /** Readers mark and reset the stream (a scheme reads its signature so). */
  @Override public boolean markSupported() {return true;}

  @Override public void mark(int readlimit) {mark = pos;}

  /**
   * Without an earlier mark() this goes back to the start, mark being 0.
   */
  @Override public void reset() {pos = mark;}
 }
}
