/*
 * Detects image formats from magic bytes and produces scaled previews. determine compares fixed
 * signatures at known offsets and returns one of five shared instances, and the four image
 * instances also implement WebPreview, which fits an image into a width and height box. The
 * private constructor means only the constants declared here exist.
 */
package inform.agent;

import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class DataFormat {

	public static interface WebPreview {

		public void preview(final byte[] data, int offset, int length, final OutputStream out, int width, int height)
				throws IOException;

	}

	private static class Image extends DataFormat implements WebPreview {

		final boolean webready;

		public Image(final String mime, final boolean webready) {
			super(mime);
			this.webready = webready;
		}

		/**
		 * The box is shrunk to the source aspect ratio using integer math; for example, an 800x600
		 * source in a 200x200 box gives nh = 200*600/800 = 150, so the output is 200x150.
		 */
		public void preview(final byte[] data, int offset, int length, final OutputStream out, int width, int height)
				throws IOException {

			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data, offset, length));

			int sw = src.getWidth();
			int sh = src.getHeight();

			int nh = width * sh / sw;
			if (nh < height) {
				height = nh;
			} else {
				width = height * sw / sh;
			}

			// Web-ready formats are copied unchanged when the source is at most twice the target
			// in each dimension; for example, a 400x300 source for a 200x150 target is passed
			// through as is.
			if (webready && sw / 2 <= width && sh / 2 <= height) {
				out.write(data, offset, length);
				return;
			}

			boolean hasAlpha = src.getColorModel().hasAlpha();
			BufferedImage dst = new BufferedImage(width, height, hasAlpha
					? BufferedImage.TYPE_4BYTE_ABGR
					: BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = dst.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.drawImage(src, 0, 0, width, height, null);
			} finally {
				g.dispose();
			}

			// Images with an alpha channel are re-encoded as PNG to keep transparency, and all
			// others as JPEG.
			ImageIO.write(dst, hasAlpha ? "png" : "jpg", out);
		}
	}

	private static final byte[] SIG_PNG = "PNG".getBytes(TaggedWriter.ANSI);
	private static final byte[] SIG_GIF = "GIF".getBytes(TaggedWriter.ANSI);
	private static final byte[] SIG_BMP = "BM".getBytes(TaggedWriter.ANSI);
	private static final byte[] SIG_JPG0 = "JFIF".getBytes(TaggedWriter.ANSI);
	private static final byte[] SIG_JPG1 = "Exif".getBytes(TaggedWriter.ANSI);

	public static final DataFormat UNKNOWN = new DataFormat("application/octet-stream");
	public static final DataFormat PNG = new Image("image/png", true);
	public static final DataFormat GIF = new Image("image/gif", true);
	public static final DataFormat BMP = new Image("image/bmp", false);
	public static final DataFormat JPG = new Image("image/jpeg", true);

	public final String mime;

	private DataFormat(final String mime) {
		this.mime = mime;
	}

	@Override
	public String toString() {
		// Yields text such as "#image/png".
		return '#' + mime;
	}

	/**
	 * Order matters, since each test looks at fixed offsets: PNG at byte 1, GIF and BMP at byte 0,
	 * and JPEG via its JFIF or Exif tag at byte 6. Anything else is UNKNOWN.
	 */
	public static DataFormat determine(final byte[] data, final int offs, final int length) {
		if (match(data, offs, length, SIG_PNG, 1))
			return PNG;
		if (match(data, offs, length, SIG_GIF, 0))
			return GIF;
		if (match(data, offs, length, SIG_BMP, 0))
			return BMP;
		if (match(data, offs, length, SIG_JPG0, 6) || match(data, offs, length, SIG_JPG1, 6))
			return JPG;
		return UNKNOWN;
	}

	private static boolean match(final byte[] data, final int offs, final int length, final byte[] pattern,
			final int poffs) {
		// Data shorter than the signature's end never matches, so short buffers are never read
		// past length.
		if (poffs + pattern.length > length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (data[offs + i + poffs] != pattern[i]) {
				return false;
			}
		}
		return true;
	}
}
