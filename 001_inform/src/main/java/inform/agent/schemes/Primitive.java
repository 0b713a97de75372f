/*
 * Holds one scheme primitive and fills it from a tagged stream. Scalar tags set the IDs,
 * classification and texts, and tag 4 carries a nested stream, possibly gzip-compressed, from
 * which the primitive's graphic is created through the SchemeParser. key() returns the ID read
 * from tag 6, which libraries use to spot duplicates.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;


public class Primitive implements DoubleHash.Entry {

    /**
     * Stays 0.0 if the stream has no tag 6, in which case all such primitives share the key 0.0.
     */
    private double ID = 0.0D;
    private double LibID = 0.0D;

    public String Name = null;
    public String Caption = null;
    public String Description = null;
    public double ClassificationID = 0.0D;

    public BaseGraphic BG;


    @Override
    public double key() {
        return ID;
    }


    public double getLibID() {
        return LibID;
    }


    /**
     * Unknown tags are skipped, and a tag that appears twice keeps its last value.
     */
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException, InformException {
		int tmpInt = 0;
		byte[] tmpBytes, tmpBytes1 = null;
		InputStream in = null;
        TaggedReader StreamReader = null;

            while (reader.getNextTag() != 0) {
                            switch (reader.getCurrentTag()) {
                            case 4:
                                tmpBytes1 = reader.getRaw();
                                in = new ByteArrayInputStream(tmpBytes1);
                                // Decompresses only when SchemeParser.isGZip recognises the raw
                                // bytes; otherwise they are read as an uncompressed tagged stream.
                                if (SchemeParser.isGZip(tmpBytes1))
                                	in = new GZIPInputStream(in);
                                StreamReader = new TaggedReader(in);
                                if (StreamReader != null) {
                                        while (StreamReader.getNextTag() != 0)
                                            switch (StreamReader.getCurrentTag()) {
											case 2:
												tmpBytes = StreamReader.getRaw();
												// The first four bytes of tag 2, read little-endian,
												// select the graphic class. BG.Parse then continues
												// on the same reader, so the graphic's own tags
												// follow in this nested stream. A null from
												// createObject leaves BG null.
												tmpInt = LittleEndian.getInt(tmpBytes, 0);
												BG = Parser.createObject(tmpInt);
												if (BG != null)
													BG.Parse(Parser, StreamReader);
												break;
                                            }
                                }
                                break;
                            case 5:
                                LibID = reader.getDouble();
                                break;
                            case 6:
                                ID = reader.getDouble();
                                break;
							case 7:
								ClassificationID = reader.getDouble();
								break;
							case 9:
                                Caption = reader.getUnicode();
                                break;
                            case 20:
                                Description = reader.getUnicode();
                                break;
                            case 21:
                                Name = reader.getString();
                                break;
                            }
                        }
                    }

}
