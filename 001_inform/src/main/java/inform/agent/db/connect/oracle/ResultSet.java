package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.agent.db.connect.AbstractStatement;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.DATE;

/** 
  Специфика ResultSet для Oracle: BLOB, DATE и SDO_GEOMETRY.
 */
class ResultSet extends inform.agent.db.connect.ResultSet {
 private final OracleResultSet rs;

 ResultSet(OracleResultSet rs, AbstractStatement statement, long t0) {
  super(rs, statement, t0);
  this.rs = rs;
 }

 @Override
 public byte[] getBlobBytes(int idx) throws SQLException {
  // The column type is asked of the metadata on every call. Only BLOB columns are read through the
  // Blob; others take the common conversion.
  if (getMetaData().getColumnType(idx) != Types.BLOB) return super.getBlobBytes(idx);
  Blob blob = rs.getBlob(idx);
  // Only Oracle BLOBs are left unfreed; other Blob implementations are freed once copied.
  try {return blob == null ? null : blob.getBytes(1, (int)blob.length());}
  finally {if ((blob != null) && !(blob instanceof BLOB)) blob.free();}
 }

 @Override
 public BlobStream getBlobStream(int idx) throws SQLException {
  if (getMetaData().getColumnType(idx) != Types.BLOB) {
   byte[] bb = super.getBlobBytes(idx);
   // Values that are not BLOBs are read whole and wrapped.
   return bb == null ? null : new BlobStream(bb);
  }
  Blob blob = rs.getBlob(idx);
  // The stream takes the blob and frees it on close unless it is an Oracle BLOB.
  return blob == null ? null : new BlobStream(blob);
 }

 /** The DATE bytes: century+100, year+100, month, day, hour+1, minute+1, second+1. */
 @Override
 public double getDateTime(int idx) throws SQLException {
  DATE date = rs.getDATE(idx);
  if (date == null) return 0.0;
  byte[] bb = date.shareBytes();
  // The year byte is masked because bytes of 128 and more read negative in Java: a stored 200
  // reads as -56. An hour byte of 11 gives hour 10.
  return DateTime.createDateTime((bb[0]-100)*100+((bb[1]&0xFF)-100), bb[2], bb[3], bb[4]-1, bb[5]-1, bb[6]-1, 0);
 }

 /** SDO_GEOMETRY comes as the image of the object. */
 @Override
 public Geometry getGeometry(int idx) throws SQLException {
  byte[] bb = rs.getBytes(idx);
  // The bytes are handed over unparsed.
  return bb == null ? null : new Geometry.New(bb);
 }
}
