package inform.agent.db.connect.oracle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.sql.BLOB;

/** 
  Поток чтения BLOB Oracle без копирования всего значения в память.
 */
class BlobStream extends inform.agent.db.connect.BlobStream {
 private final Blob blob;
 private final InputStream in;
 private final long length;

 BlobStream(Blob blob) throws SQLException {
  this.blob = blob;
  // The length is read once, before the stream is opened, and stays fixed for the stream's life.
  this.length = blob.length();
  // The buffer is what makes mark and reset work, as markSupported promises.
  this.in = new BufferedInputStream(blob.getBinaryStream());
 }

 /** A value already in memory (a text column read as a blob). */
 BlobStream(byte[] data) {
  // There is no blob here, so close only closes the byte stream.
  this.blob = null;
  this.length = data.length;
  this.in = new java.io.ByteArrayInputStream(data);
 }

 @Override public long length() {return length;}

 @Override public int read() throws IOException {return in.read();}

 @Override public int read(byte[] b, int off, int len) throws IOException {return in.read(b, off, len);}

 @Override public long skip(long n) throws IOException {return in.skip(n);}

 @Override public int available() throws IOException {return in.available();}

 /** Readers mark and reset the stream (a scheme reads its signature so). */
 @Override public boolean markSupported() {return true;}

 @Override public void mark(int readlimit) {in.mark(readlimit);}

 @Override public void reset() throws IOException {in.reset();}

 @Override
 public void close() throws IOException {
  // The input is closed first. The blob is freed even if that close throws, and a failed free
  // comes out as an IOException.
  try {in.close();}
  finally {
   // Oracle BLOBs stay with the result set; other implementations are freed here.
   if ((blob != null) && !(blob instanceof BLOB)) {
    try {blob.free();}
    catch (SQLException ex) {throw new IOException(ex);}
   }
  }
 }
}
