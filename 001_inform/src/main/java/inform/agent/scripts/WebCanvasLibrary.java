package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.web.utils.Color;
import inform.common.SmartScriptableObject;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Scriptable;

/**
 * Pictures drawn by scripts ("Graphics"): a canvas is drawn on with the colors of forms and
 * reports (0x00BBGGRR, Colors.NONE is transparent) and fonts (web.utils.Font), then saved as an
 * image (png, jpeg, gif, bmp) into a binary object.
 */
public class WebCanvasLibrary extends SmartScriptableObject
{
	public WebCanvasLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Graphics";
	}

	/**
	 * An empty (transparent) canvas of width by height pixels.
	 */
	@FunctionTag
	public WebCanvas createCanvas(int width, int height)
	{
		// Sizes of zero or below are refused here, so the script gets a message that names the
		// size instead of an error from BufferedImage.
		if (width <= 0 || height <= 0)
			throw new InformException("Неверный размер рисунка: "+width+"x"+height);
		// A new TYPE_INT_ARGB image has every pixel fully transparent, which makes it the empty
		// canvas.
		return new WebCanvas(getParentScope(), new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * A canvas holding the picture of the binary object.
	 */
	@FunctionTag
	public WebCanvas loadCanvas(BinaryObject image) throws IOException
	{
		BufferedImage src = read(image);
		// The picture is copied into ARGB so every canvas has the same pixel type, whatever type
		// the file decoded to. Colors and transparency drawn later are then kept.
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return new WebCanvas(getParentScope(), dst);
	}

	static BufferedImage read(BinaryObject image) throws IOException
	{
		// Only the used part of the internal buffer is read: getSize bytes from offset 0.
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(image.getInternalBuffer(), 0, image.getSize()));
		// ImageIO.read gives null rather than an exception when no reader knows the format.
		if (result == null)
			throw new InformException("Формат рисунка не распознан");
		return result;
	}

	static java.awt.Color awtColor(int color)
	{
		if (color == Color.clNone)
			return new java.awt.Color(0, 0, 0, 0);
		// The color is 0x00BBGGRR, with red in the low byte. 0x0000FF gives red 255 and 0xFF0000
		// gives blue 255. The high byte is ignored, so every color but clNone is opaque.
		return new java.awt.Color(color & 0xFF, (color >> 8) & 0xFF, (color >> 16) & 0xFF);
	}

	public static class WebCanvas extends SmartScriptableObject
	{
		private final BufferedImage image;
		private final Graphics2D g;
		private int color = Color.clBlack;
		private double lineWidth = 1;
		private inform.agent.web.utils.Font font;

		WebCanvas(Scriptable scope, BufferedImage image)
		{
			setParentScope(scope);
			this.image = image;
			g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// The Graphics state mirrors the color and lineWidth fields, and the setters keep the
			// two in step.
			g.setColor(awtColor(color));
			g.setStroke(new BasicStroke((float)lineWidth));
		}

		@Override
		public String getClassName()
		{
			return "Canvas";
		}

		@PropertyTag
		public int getWidth()
		{
			return image.getWidth();
		}

		@PropertyTag
		public int getHeight()
		{
			return image.getHeight();
		}

		/**
		 * The color of lines, fills and text.
		 */
		@PropertyTag
		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
			g.setColor(awtColor(color));
		}

		@PropertyTag
		public double getLineWidth()
		{
			return lineWidth;
		}

		public void setLineWidth(double lineWidth)
		{
			this.lineWidth = lineWidth;
			g.setStroke(new BasicStroke((float)lineWidth));
		}

		/**
		 * The font of text: name, size in points and the bold and italic bits of its style; the
		 * color of text is the canvas color.
		 */
		@PropertyTag
		public inform.agent.web.utils.Font getFont()
		{
			return font;
		}

		public void setFont(inform.agent.web.utils.Font font)
		{
			this.font = font;
			// A null font is stored as the property, but the Graphics keeps drawing with the font
			// it had before.
			if (font == null)
				return;
			// the BOLD and ITALIC bits of web.utils.Font are those of java.awt.Font
			g.setFont(new java.awt.Font(font.getName(), font.getStyle() & (java.awt.Font.BOLD | java.awt.Font.ITALIC), font.getSize()));
		}

		@FunctionTag
		public void drawLine(double x1, double y1, double x2, double y2)
		{
			g.draw(new Line2D.Double(x1, y1, x2, y2));
		}

		@FunctionTag
		public void drawRect(double x, double y, double width, double height)
		{
			g.draw(new Rectangle2D.Double(x, y, width, height));
		}

		@FunctionTag
		public void fillRect(double x, double y, double width, double height)
		{
			g.fill(new Rectangle2D.Double(x, y, width, height));
		}

		@FunctionTag
		public void drawEllipse(double x, double y, double width, double height)
		{
			g.draw(new Ellipse2D.Double(x, y, width, height));
		}

		@FunctionTag
		public void fillEllipse(double x, double y, double width, double height)
		{
			g.fill(new Ellipse2D.Double(x, y, width, height));
		}

		/**
		 * Text whose baseline starts at x, y.
		 */
		@FunctionTag
		public void drawText(String text, double x, double y)
		{
			g.drawString(text, (float)x, (float)y);
		}

		/**
		 * The picture of the binary object scaled into the rectangle.
		 */
		@FunctionTag
		public void drawImage(BinaryObject picture, int x, int y, int width, int height) throws IOException
		{
			// read throws when the picture's format is not recognised, and nothing is drawn.
			g.drawImage(read(picture), x, y, width, height, null);
		}

		/**
		 * The picture in the format (png by default); formats without transparency get a white
		 * background.
		 */
		@FunctionTag
		public BinaryObject toBinary(Object format) throws IOException
		{
			// A format that is not a string, undefined included, means png. Format names are
			// case-insensitive.
			String f = format instanceof String ? ((String)format).toLowerCase() : "png";
			BufferedImage out = image;
			// Other formats get an RGB copy with transparent pixels laid on white. The canvas
			// itself is unchanged, so later drawing keeps its transparency.
			if (!f.equals("png"))
			{
				out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D og = out.createGraphics();
				og.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
				og.dispose();
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// ImageIO.write returns false when no writer knows the format name.
			if (!ImageIO.write(out, f, buffer))
				throw new InformException("Неизвестный формат рисунка \""+f+'"');
			BinaryObject result = new BinaryObject(buffer.toByteArray());
			result.setParentScope(getParentScope());
			return result;
		}
	}
}
