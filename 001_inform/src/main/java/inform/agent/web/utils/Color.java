package inform.agent.web.utils;

public class Color {
	// Цвета WEB-клиента для использования при определении параметров представлений
	public static final int clNone  = 0x1FFFFFFF;
	public static final int clBlack = 0x00000000;
	public static final int clWhite = 0x00FFFFFF;
	public static final int clFontDefault = 0x00000000; // -> clBlack. Цвет шрифта по умолчанию
	public static final int clDefault = 0x00FFFFFF;     // -> clWhite. Цвет фона по умолчанию

	// Значение хранится как 0x00BBGGRR, результат - #RRGGBB
	public static String toHtml(int color) {
		final char[] buff = new char[7];
		buff[0] = '#';
		// Each byte is emitted high nibble first. For example, 0x00123456 gives "#563412". The top
		// byte is ignored.
		for(int i = 0; i < 3; i++) {
			buff[i * 2 + 2] = HEX[color & 0xF];
			color >>= 4;
			buff[i * 2 + 1] = HEX[color & 0xF];
			color >>= 4;
		}
		return new String(buff);
	}

	static private final char[] HEX = "0123456789ABCDEF".toCharArray();
}
