package inform.agent.web.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Format and size of an image, read from its data by the JDK's image readers: setInput, check,
 * then the getters. Formats: 0 - JPEG, 1 - GIF, 2 - PNG, 3 - BMP.
 */
public class ImageInfo
{
	public void setInput(InputStream in)
	{
		this.in = in;
	}

	/**
	 * Reads the header of the image; false when the data is not a JPEG, GIF, PNG or BMP image.
	 * A stream that supports mark is put back where it was, so the image can be read from it
	 * afterwards.
	 */
	public boolean check()
	{
		format = -1;
		width = height = 0;
		physicalWidthInch = physicalHeightInch = -1;
		if (in == null)
			return false;
		boolean marked = in.markSupported();
		if (marked)
			in.mark(Integer.MAX_VALUE);
		try
		{
			ImageInputStream stream = new MemoryCacheImageInputStream(in);
			try
			{
				Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
				while (readers.hasNext() && format < 0)
				{
					ImageReader reader = readers.next();
					int f = formatOf(reader.getFormatName());
					if (f >= 0)
					{
						try
						{
							reader.setInput(stream, true, false);
							width = reader.getWidth(0);
							height = reader.getHeight(0);
							readPhysicalSize(reader.getImageMetadata(0));
							format = f;
						}
						finally
						{
							reader.dispose();
						}
					}
				}
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			format = -1;
		}
		finally
		{
			if (marked)
			{
				try
				{
					in.reset();
				}
				catch (IOException e)
				{
					// the stream stays where the check left it
				}
			}
		}
		return format >= 0;
	}

	public int getFormat()
	{
		return format;
	}

	/** Width in pixels. */
	public int getWidth()
	{
		return width;
	}

	/** Height in pixels. */
	public int getHeight()
	{
		return height;
	}

	/** Width in inches by the resolution stored in the image, -1 when none is stored. */
	public double getPhysicalWidthInch()
	{
		return physicalWidthInch;
	}

	/** Height in inches by the resolution stored in the image, -1 when none is stored. */
	public double getPhysicalHeightInch()
	{
		return physicalHeightInch;
	}

	private static int formatOf(String name)
	{
		switch (name.toLowerCase(Locale.ROOT))
		{
			case "jpeg":
			case "jpg":
				return 0;
			case "gif":
				return 1;
			case "png":
				return 2;
			case "bmp":
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * The pixel sizes (mm) of the standard metadata give the physical size.
	 */
	private void readPhysicalSize(IIOMetadata metadata)
	{
		if (metadata == null || !metadata.isStandardMetadataFormatSupported())
			return;
		Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		double w = pixelSize(root, "HorizontalPixelSize");
		double h = pixelSize(root, "VerticalPixelSize");
		if (w > 0 && h > 0)
		{
			physicalWidthInch = width * w / 25.4;
			physicalHeightInch = height * h / 25.4;
		}
	}

	private static double pixelSize(Node root, String name)
	{
		for (Node group = root.getFirstChild(); group != null; group = group.getNextSibling())
			if ("Dimension".equals(group.getNodeName()))
				for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling())
					if (name.equals(n.getNodeName()))
					{
						try
						{
							double v = Double.parseDouble(((Element) n).getAttribute("value"));
							return Double.isFinite(v) ? v : -1;
						}
						catch (NumberFormatException e)
						{
							return -1;
						}
					}
		return -1;
	}

	private InputStream in = null;
	private int format = -1;
	private int width = 0;
	private int height = 0;
	private double physicalWidthInch = -1;
	private double physicalHeightInch = -1;
}
