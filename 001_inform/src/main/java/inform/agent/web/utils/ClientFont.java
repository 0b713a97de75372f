/*
 * Decodes a packed font record into color, style, size and face name. When load is never called,
 * the defaults are black, 0, 10 and "Times New Roman".
 */
package inform.agent.web.utils;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;

public class ClientFont {
    public void load(byte[] bytes) {
        // Bytes 0 to 3 hold the color in little-endian order. Bytes 4 and 5 are read unsigned, so
        // style and size range from 0 to 255.
        color = LittleEndian.getInt(bytes, 0);
        style = bytes[4] & 255;
        size  = bytes[5] & 255;
        // For example, byte 7 = 2 selects "Arial". An index at or past the end of
        // STABLE_FONT_NAMES leaves the name unchanged.
        if (bytes.length == 8) {
            // Короткая запись: индекс имени в таблице стандартных шрифтов
            int idx = bytes[7] & 255;
            if (idx < STABLE_FONT_NAMES.length)
                name = STABLE_FONT_NAMES[idx];
        } else {
            // Longer records carry the face name from FACE_NAME_OFFSET up to the first zero byte
            // or the end of the array, decoded with the ANSI charset.
            final int len = fontNameLength(bytes);
            name = new String(bytes, FACE_NAME_OFFSET, len, TaggedWriter.ANSI);
        }
    }

    private int fontNameLength(byte[] bytes) {
        int i;
        // The scan stops at a terminating zero byte, or at the end of the array when there is
        // none.
        for (i = FACE_NAME_OFFSET; i < bytes.length && bytes[i] != 0; i++);
        return i - FACE_NAME_OFFSET;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }

    // Закрытые поля класса
    private String name = "Times New Roman"; // Имя шрифта
    private int size  = 10;                  // Кегль шрифта
    private int color = Color.clBlack;       // Цвет шрифта
    private int style = 0;                   // Стиль шрифта

    private static final String[] STABLE_FONT_NAMES = {
        "MS Sans Serif",
        "Times New Roman",
	"Arial",
	"Courier New",
	"System",
	"Tahoma",
	"Symbol",
	"Verdana",
	"Lucida Sans Unicode",
	"Georgia",
	"Lucida Console",
	"Consolas",
	"Arial Black",
	"Comic Sans MS",
	"Impact",
	"Palatino Linotype",
	"Calibri",
	"Cambria",
	"Corbel",
	"Constantia",
	"Segoe UI",
    };

    private static final int LF_FACESIZE = 32;
    private static final int FACE_NAME_OFFSET = 7; // LF_FACESIZE - 25
}
