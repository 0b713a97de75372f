package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * Veer ("fan") of a grid column: the column is repeated for each record of the veer data source,
 * captioned by a field of that record, and shows a field of the data source for that key.
 */
public class WebGridVeer
{
	private static final int TAG_VEER_ID                    = 1;
	private static final int TAG_VEER_FIELD                 = 2;
	private static final int TAG_VEER_CAPTION_FIELD         = 3;
	private static final int TAG_VEER_DATA_ID               = 4;
	private static final int TAG_VEER_DATA_FIELD            = 5;
	private static final int TAG_VEER_CAPTION_FORMAT        = 6;
	private static final int TAG_VEER_CAPTION_FORMAT_OPTION = 7;

	private int veerId;
	private int[] veerFieldPath;
	private int[] captionDataFieldPath;
	private int dataId;
	private int[] dataFieldPath;
	private int captionFormatId;
	private byte[] captionFormatOptions;

	/**
	 * Tags the veer does not know are skipped. A tag that is missing leaves its id at 0 and its
	 * path null.
	 */
	public WebGridVeer(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case TAG_VEER_ID:
					veerId = in.getInt();
					break;
				case TAG_VEER_FIELD:
					// Paths come as raw bytes holding little-endian ints, one field id per
					// element.
					veerFieldPath = LittleEndian.toIntArray(in.getRaw());
					break;
				case TAG_VEER_CAPTION_FIELD:
					captionDataFieldPath = LittleEndian.toIntArray(in.getRaw());
					break;
				case TAG_VEER_DATA_ID:
					dataId = in.getInt();
					break;
				case TAG_VEER_DATA_FIELD:
					dataFieldPath = LittleEndian.toIntArray(in.getRaw());
					break;
				case TAG_VEER_CAPTION_FORMAT:
					captionFormatId = in.getInt();
					break;
				case TAG_VEER_CAPTION_FORMAT_OPTION:
					captionFormatOptions = in.getRaw();
					break;
			}
		}
	}

	/** Data source whose records give the keys (and captions) of the veer columns. */
	public int getVeerId()
	{
		return veerId;
	}

	/** Key field of the veer data source. */
	public int[] getVeerFieldPath()
	{
		return veerFieldPath;
	}

	/** Field of the veer data source that captions each veer column. */
	public int[] getCaptionDataFieldPath()
	{
		return captionDataFieldPath;
	}

	/** Data source of the values shown in the veer columns. */
	public int getDataId()
	{
		return dataId;
	}

	/** Field of the data source shown in the veer columns. */
	public int[] getDataFieldPath()
	{
		return dataFieldPath;
	}

	public int getCaptionFormatId()
	{
		return captionFormatId;
	}

	public byte[] getCaptionFormatOptions()
	{
		return captionFormatOptions;
	}
}
