/*
 * Holds a geometry as WKB bytes. It converts from a PostGIS PGgeometry with BinaryWriter and back
 * with BinaryParser, and reads or writes the bytes as raw tag 2 of the tagged format. An empty
 * array means no data: the reader constructor uses it when no item follows, and store then writes
 * nothing.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;

import org.postgis.PGgeometry;
import org.postgis.binary.BinaryParser;
import org.postgis.binary.BinaryWriter;

public class Geometry extends inform.agent.db.types.Geometry{
	
	private final byte[] data;

	Geometry(PGgeometry g){
		super(2);
		BinaryWriter w=new BinaryWriter();
		data=w.writeBinary(g.getGeometry());
	}
	
	public Geometry(TaggedReader reader) throws IOException, TaggedReaderException{
		super(2);
		data=reader.next()?reader.getRaw(2):Empty.byteArray;
	}

	@Override
	protected void store(TaggedWriter out) throws IOException{
		if(
			data.length!=0
			) out.putRaw(2,data);
	}

	PGgeometry toGeometry(){
		BinaryParser p=new BinaryParser();
		return new PGgeometry(p.parse(data));
	}

	static PGgeometry toGeometry(byte[] wkb){
		BinaryParser p=new BinaryParser();
		return new PGgeometry(p.parse(wkb));
	}

	@Override
	public byte[] toWKB(){
		// Returns the stored array itself, not a copy.
		return data;
	}
}
