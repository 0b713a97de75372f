package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;

import java.io.IOException;

/**
 * Creates the value formats of grid columns, report cells and labels from the format id and the
 * format options stored with the control (a tagged stream, may be null).
 * <p>
 * Option tags are those of the format of a document cell (web.reports.document.Tags): 0x31 -
 * separate thousands, 0x32 - digits after the point, 0x33 - keep the tail zeros.
 */
public final class FormatManager
{
	public static final int TAG_SEPARATE_THOUSANDS = 0x31;
	public static final int TAG_SCALE = 0x32;
	public static final int TAG_KEEP_TAIL_ZERO = 0x33;

	private FormatManager()
	{
	}

	/**
	 * The format with the given id for values of the data type; id 0 is the default format of the
	 * type, and a missing type is taken as STRING.
	 */
	public static Format createFormat(int id, DataType dataType, byte[] options)
	{
		int scale = -1;
		boolean separateThousands = false;
		boolean keepTailZero = false;
		if (options != null && options.length != 0)
		{
			try
			{
				TaggedReader in = new TaggedReader(options);
				// A tag of 0 ends the options; tags other than the three below are ignored.
				while (in.getNextTag() != 0)
				{
					switch (in.getCurrentTag())
					{
						case TAG_SEPARATE_THOUSANDS:
							// The tag alone turns the option on; no value is read for it.
							separateThousands = true;
							break;
						case TAG_SCALE:
							// Without this tag scale stays -1, meaning as many digits as the value
							// has.
							scale = in.getInt();
							break;
						case TAG_KEEP_TAIL_ZERO:
							keepTailZero = true;
							break;
					}
				}
			}
			catch (IOException e)
			{
				// Broken options fail the whole creation instead of falling back to the default
				// format.
				throw InformException.wrap(e, "Неверные параметры формата " + id);
			}
		}
		// Both null and NONE become STRING, so a format always has a concrete type and aligns left
		// by default.
		return new Format(id, dataType != null && dataType != DataType.NONE ? dataType : DataType.STRING, scale,
			separateThousands, keepTailZero);
	}
}
