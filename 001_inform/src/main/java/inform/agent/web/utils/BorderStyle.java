/*
 * Holds one border side as a line type (NONE to DOUBLE) and a color. The values are read from and
 * written to tagged streams and are exposed to scripts under the class name "Border". Borders
 * keeps six of these and writes each one as a nested record through storeAs.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

// Класс BorderStyle - стиль рамки в редакторе макетов
public class BorderStyle extends SmartScriptableObject {
    public static final int NONE   = 0;
    public static final int DOTTED = 1;
    public static final int THIN   = 2;
    public static final int MEDIUM = 3;
    public static final int THICK  = 4;
    public static final int DOUBLE = 5;

    // Конструктор
    public BorderStyle() {
    }

    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        // Reads tags until the stream ends. Unknown tags are skipped, and absent tags keep the
        // current values.
        while(in.next())
            switch(in.getCurrentTag()) {
                case TAG_WEB_BORDER_STYLE:
                    type = in.getInt();
                    break;
                case TAG_WEB_BORDER_COLOR:
                    color = in.getInt();
                    break;
            }
    }

    public void store(TaggedWriter out) throws IOException {
        out.putInt32(TAG_WEB_BORDER_STYLE, type);
        out.putInt32(TAG_WEB_BORDER_COLOR, color);
        out.flush();
    }

    public void storeAs(int tag, ByteArrayOutputStream stream, TaggedWriter writer, TaggedWriter out) throws IOException {
        // The caller reuses its buffer and writer for every side, so both are reset before this
        // side's record is written and then copied into out under tag.
        stream.reset();
        writer.reset(stream);
        store(writer);
        out.putRaw(tag, stream);
    }

    @Override
    public String getClassName() {
        return "Border";
    }

    @PropertyTag
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

 @PropertyTag
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Restores NONE with color 0, the same values a new instance starts with.
     */
    public void reset() {
        type = 0;
        color = 0;
    }

    public void assign(BorderStyle style) {
        type = style.type;
        color = style.color;
    }

    @Override
    public boolean equals(Object obj) {
        // Two styles are equal when type and color match. hashCode uses the same two fields, so
        // type 2 with color 0 gives 19 * (19 * 7 + 2) = 2565.
        if (obj instanceof BorderStyle) {
            BorderStyle that = ((BorderStyle) obj);
            return that.type == type && that.color == color;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 19 * hash + type;
        hash = 19 * hash + color;
        return hash;
    }

    // Закрытые поля класса
    private int type = BorderStyle.NONE;
    private int color = 0;

    // Теги для сохранения/восстановления параметров рамки в редакторе макетов
    public static final int TAG_WEB_BORDER_STYLE = 1; // Стиль
    public static final int TAG_WEB_BORDER_COLOR = 2; // Цвет
}
