package inform.agent.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.ServerSideHost;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Рисунок штрих-кода (ZXing) по параметрам запроса; ответ - TAG_IMAGE с содержимым рисунка.
 * <p>
 * TAG_TYPE - тип штрих-кода (порядковый номер com.google.zxing.BarcodeFormat, по умолчанию
 * EAN_13), TAG_TEXT - кодируемый текст, TAG_WIDTH и TAG_HEIGHT - размеры рисунка в точках,
 * TAG_IMAGE_FORMAT - формат рисунка для ImageIO (по умолчанию PNG), остальные - как у drawBarCode.
 */
public class BarcodeRequest extends Request {

	/**
	 * Tags of the request content.
	 */
	public static final int TAG_TYPE = 1;
	public static final int TAG_TEXT = 2;
	public static final int TAG_WIDTH = 3;
	public static final int TAG_HEIGHT = 4;
	public static final int TAG_IMAGE_FORMAT = 5;
	public static final int TAG_ORIENTATION = 6;
	public static final int TAG_TEXT_VISIBLE = 7;
	public static final int TAG_OPAQUE = 8;
	public static final int TAG_BG_COLOR = 9;
	public static final int TAG_BORDER = 10;

	/**
	 * Tag of the answer; it shares the number 1 with TAG_TYPE, but the two are read from different
	 * streams.
	 */
	public static final int TAG_IMAGE = 1;

	/**
	 * Orientations: the code reads left to right, right to left (turned over), top to bottom (a
	 * quarter turn clockwise), bottom to top (a quarter turn counter-clockwise).
	 */
	public static final int ORIENT_LEFT_RIGHT = 0;
	public static final int ORIENT_RIGHT_LEFT = 1;
	public static final int ORIENT_TOP_BOTTOM = 2;
	public static final int ORIENT_BOTTOM_TOP = 3;

	private static final int WHITE = 0xFFFFFF;

	public BarcodeRequest(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		// Defaults used when a tag is not sent; the text has no default and must be given.
		int type = BarcodeFormat.EAN_13.ordinal();
		String text = null;
		int width = 0;
		int height = 0;
		String imageFormat = "PNG";
		int orientation = ORIENT_LEFT_RIGHT;
		boolean textVisible = false;
		boolean opaque = true;
		int bgColor = WHITE;
		int border = 0;
		TaggedReader in = createRequestContentReader();
		// Unknown tags are skipped; a repeated tag keeps its last value.
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
				case TAG_TYPE:
					type = in.getInt();
					break;
				case TAG_TEXT:
					text = in.getString();
					break;
				case TAG_WIDTH:
					width = in.getInt();
					break;
				case TAG_HEIGHT:
					height = in.getInt();
					break;
				case TAG_IMAGE_FORMAT:
					imageFormat = in.getString();
					break;
				case TAG_ORIENTATION:
					orientation = in.getInt();
					break;
				case TAG_TEXT_VISIBLE:
					textVisible = in.getBoolean();
					break;
				case TAG_OPAQUE:
					opaque = in.getBoolean();
					break;
				case TAG_BG_COLOR:
					bgColor = in.getInt();
					break;
				case TAG_BORDER:
					border = in.getInt();
					break;
			}
		}
		byte[] image = drawBarCode(this, type, text, width, height, imageFormat, orientation, textVisible, opaque, bgColor, border);
		RequestResult result = new RequestResult(this, image.length + 16);
		result.getWriter().putRaw(TAG_IMAGE, image);
		result.sendResult();
	}

	/**
	 * Рисунок штрих-кода размером width x height точек в формате imageFormat (имя формата ImageIO,
	 * пустое - PNG).
	 *
	 * @param host        запрос, выполняющий работу, или null
	 * @param format      порядковый номер com.google.zxing.BarcodeFormat
	 * @param orientation ORIENT_...: при TOP_BOTTOM и BOTTOM_TOP код строится на height x width и
	 *                    поворачивается на четверть оборота
	 * @param textVisible подписать текст под кодом
	 * @param opaque      залить фон цветом bgColor, иначе фон прозрачен
	 * @param bgColor     цвет фона в порядке 0xBBGGRR (как цвета клиента)
	 * @param border      отступ от краёв рисунка в точках, сверх свободного поля, которое оставляет
	 *                    вокруг кода ZXing
	 */
	public static byte[] drawBarCode(ServerSideHost host, int format, String text, int width, int height, String imageFormat,
			int orientation, boolean textVisible, boolean opaque, int bgColor, int border) throws IOException {
		BarcodeFormat[] formats = BarcodeFormat.values();
		// The number is an index into BarcodeFormat.values(), so it follows the enum's declaration
		// order.
		if (format < 0 || format >= formats.length)
			throw new InformException("Неизвестный тип штрих-кода " + format);
		if (Strings.isVoid(text))
			throw new InformException("Не задан текст штрих-кода");
		if (width <= 0 || height <= 0)
			throw new InformException("Размеры штрих-кода должны быть больше нуля");
		// For a sideways code the sizes swap: width 100 and height 300 with ORIENT_TOP_BOTTOM give
		// a 300 x 100 code, turned into 100 x 300.
		boolean sideways = orientation == ORIENT_TOP_BOTTOM || orientation == ORIENT_BOTTOM_TOP;
		// the code is drawn reading left to right, then turned
		int codeWidth = sideways ? height : width;
		int codeHeight = sideways ? width : height;
		// The border is taken from both sides: a code width of 300 with border 10 leaves 280.
		int innerWidth = codeWidth - 2 * border;
		int innerHeight = codeHeight - 2 * border;
		// A negative border is rejected here too, since it would only widen the inner area.
		if (border < 0 || innerWidth <= 0 || innerHeight <= 0)
			throw new InformException("Отступ перекрывает размеры штрих-кода");
		// swap red and blue: the client's color is 0xBBGGRR, java.awt.Color reads 0xRRGGBB
		Color background = new Color((bgColor & 0xFF) << 16 | bgColor & 0xFF00 | (bgColor >> 16) & 0xFF);
		// Only the ARGB type keeps unpainted points transparent; RGB has no alpha, so the fill is
		// needed.
		int imageType = opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

		BufferedImage code = new BufferedImage(codeWidth, codeHeight, imageType);
		Graphics2D g = code.createGraphics();
		try {
			if (opaque) {
				g.setColor(background);
				g.fillRect(0, 0, codeWidth, codeHeight);
			}
			int barsHeight = innerHeight;
			Font font = null;
			FontMetrics metrics = null;
			if (textVisible) {
				// The font is a sixth of the inner height and at least 1 point: an inner height of
				// 120 gives 20.
				font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(innerHeight / 6, 1));
				metrics = g.getFontMetrics(font);
				// a text wider than the code gets a smaller font
				int textWidth = metrics.stringWidth(text);
				if (textWidth > innerWidth) {
					// The size is scaled by innerWidth / textWidth: text 200 wide in 150 turns
					// size 20 into 15, never below 1.
					font = font.deriveFont(Math.max(font.getSize2D() * innerWidth / textWidth, 1f));
					metrics = g.getFontMetrics(font);
				}
				// The text line takes its ascent plus descent from the bars' height; the bars get
				// the rest.
				barsHeight -= metrics.getAscent() + metrics.getDescent();
				if (barsHeight <= 0)
					throw new InformException("Высота штрих-кода недостаточна для подписи");
			}
			if (host != null)
				host.idle();
			BitMatrix matrix = encode(formats[format], text, innerWidth, barsHeight);
			if (host != null)
				host.idle();
			// Points the matrix leaves unset stay transparent, so the background drawn before
			// shows between the bars.
			BufferedImage bars = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < matrix.getHeight(); y++)
				for (int x = 0; x < matrix.getWidth(); x++)
					if (matrix.get(x, y))
						bars.setRGB(x, y, 0xFF000000);
			// a code that needs more points than given is squeezed into the area
			g.drawImage(bars, border, border, innerWidth, barsHeight, null);
			if (textVisible) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(Color.BLACK);
				// The text is centred; if it is still wider than the code, it starts at the border
				// instead of a negative position.
				int textX = border + (innerWidth - metrics.stringWidth(text)) / 2;
				// The baseline sits one ascent below the bars, so the text starts right under
				// them.
				g.drawString(text, Math.max(textX, border), border + barsHeight + metrics.getAscent());
			}
		} finally {
			g.dispose();
		}

		BufferedImage image = code;
		// ORIENT_LEFT_RIGHT and any unknown orientation value use the code image as drawn.
		if (orientation == ORIENT_RIGHT_LEFT || sideways) {
			image = new BufferedImage(width, height, imageType);
			Graphics2D r = image.createGraphics();
			try {
				switch (orientation) {
					case ORIENT_RIGHT_LEFT:
						// A half turn about the centre, so the image keeps its size.
						r.rotate(Math.PI, width / 2.0, height / 2.0);
						break;
					case ORIENT_TOP_BOTTOM:
						// Translate then rotate maps code point (x, y) to (width - y, x): the top
						// edge of the code goes to the right edge.
						r.translate(width, 0);
						r.rotate(Math.PI / 2);
						break;
					default:
						// Maps code point (x, y) to (y, height - x): the left edge of the code
						// goes to the bottom, so it reads upwards.
						r.translate(0, height);
						r.rotate(-Math.PI / 2);
						break;
				}
				r.drawImage(code, 0, 0, null);
			} finally {
				r.dispose();
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String formatName = Strings.isVoid(imageFormat) ? "PNG" : imageFormat;
		// ImageIO.write returns false when no writer takes this format name for this image, so
		// that case gets its own error.
		if (!ImageIO.write(image, formatName, stream))
			throw new InformException("Неподдерживаемый формат рисунка штрих-кода \"" + formatName + '"');
		return stream.toByteArray();
	}

	private static BitMatrix encode(BarcodeFormat format, String text, int width, int height) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		// Text is encoded as UTF-8 where the format takes a character set.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new MultiFormatWriter().encode(text, format, width, height, hints);
		} catch (WriterException | IllegalArgumentException ex) {
			throw new InformException("Невозможно построить штрих-код " + format).detail(String.valueOf(ex.getMessage()));
		}
	}
}
