/*
 * Exposes an Excel cell style to scripts as a scriptable object that wraps one XSSFCellStyle
 * belonging to the parent book's POI workbook. Each setter converts script arguments (numbers,
 * colours, format strings) into POI values, applies them to the wrapped style and returns this, so
 * calls can be chained. Border side and border type arguments pass through the private parse
 * helpers, and values outside their ranges raise InformException with a formatted message. Colours
 * go through ExcelWorkbook.parseColor, and fonts go through ExcelFont wrappers.
 */
package inform.agent.scripts.excel;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Стиль ячейки
 */
public class ExcelCellStyle extends SmartScriptableObject {
	
	/**
	 * Message templates are formatted with the offending argument exactly as the script passed it,
	 * not the truncated int.
	 */
	private static final String MESSAGE_BADORIENTATION = "Неправильная установка ориентации текста: '%s'. Число должно находится в интервале от -90 до 90.";
	private static final String MESSAGE_BADBORDERSIDE = "Неправильное значение границы ячейки: '%s'. Число должно находится в интервале от 0 до 5.";
	private static final String MESSAGE_BADBORDERSTYLE = "Неправильный тип линии границы ячейки: '%s'";
	
	/**
	 * The book's workbook creates the styles and data formats here, and the book is also set as
	 * the parent scope.
	 */
	private final ExcelWorkbook book;
	final XSSFCellStyle style;
	
	/**
	 * Creates a fresh default style registered in the book's workbook.
	 */
	ExcelCellStyle(ExcelWorkbook book) {
		setParentScope(book);
		this.book = book;
		this.style = book.workbook.createCellStyle();
	}
	
	/**
	 * With a non-null source, its attributes are copied into the new style by cloneStyleFrom, and
	 * with null the fresh default style is kept.
	 */
	ExcelCellStyle(ExcelWorkbook book, ExcelCellStyle cellStyle) {
		this(book);
		if (cellStyle != null)
			style.cloneStyleFrom(cellStyle.style);
	}
	
	/**
	 * Wraps the given POI style without copying, so changes made through this object change that
	 * shared style; null falls back to a new style.
	 */
	ExcelCellStyle(ExcelWorkbook book, XSSFCellStyle cellStyle) {
		setParentScope(book);
		this.book = book;

		if (cellStyle != null) {
			this.style  = cellStyle;
		}
		else {
			this.style = book.workbook.createCellStyle();
		}		
	}
	
	/**
	 * Возвращает имя класса
	 */
	@Override public String getClassName() {
		return "ExcelCellStyle";
	}

	/**
	 * Устанавливает новый шрифт стиля
	 */
	@FunctionTag
	public ExcelCellStyle setFont(ExcelFont value) {
		style.setFont(value.font);
		return this;
	}
	
	@FunctionTag
	public ExcelFont getFont() {
        // Takes the style's current POI font and passes it to book.createFont to get the
        // script-facing ExcelFont.
        return book.createFont(style.getFont());
    }

	/**
	 * Устанавливает выравнивание по горизонтали
	 */
	@FunctionTag
	public ExcelCellStyle setHorizontalAlignment(Object value) {
		// The script number is truncated to int and mapped to a HorizontalAlignment by its code; a
		// non-number argument fails the cast.
		style.setAlignment(HorizontalAlignment.forInt( ((Number)value).intValue()) );
		return this;
	}
		
	/**
	 * Устанавливает выравнивание по вертикали
	 */
	@FunctionTag
	public ExcelCellStyle setVerticalAlignment(Object value) {
		style.setVerticalAlignment(VerticalAlignment.forInt( ((Number)value).intValue()) );
		return this;
	}
	
	/**
	 * Устанавливает новый отступ
	 */
	@FunctionTag
	public ExcelCellStyle setIndent(int value) {
		// The indent is cast to short, so values outside the short range wrap.
		style.setIndention((short)value);
		return this;
	}
	
	/**
	 * Если true - текст не будет переноситься на новую строку, а будет уменьшен так, чтобы вошёл в размер ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setShrinkToFit(boolean value) {
		style.setShrinkToFit(value);
		return this;
	}
	
	/**
	 * Если true - текст будет переноситься на новую строку
	 */
	@FunctionTag
	public ExcelCellStyle setWrapText(boolean value) {
		style.setWrapText(value);
		return this;
	}
	
	/**
	 * Устанавливает угол наклона текста
	 */
	@FunctionTag
	public ExcelCellStyle setRotation(Object value) {
		// The check runs after truncation to int, so 90.7 becomes 90 and passes, while 91 or -91
		// throws.
		int v = ((Number)value).intValue();
		if ( v < -90 || v > 90)
			throw new InformException(String.format(MESSAGE_BADORIENTATION, value));
		style.setRotation((short)v);
		return this;
	}
	
	/**
	 * Устанавливает цвет границы ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setBorderColor(Object borderSide, Object borderColor) {
		// The side is validated before the colour is parsed: 0 top, 1 right, 2 bottom, 3 left, 4
		// all four, so setBorderColor(4, c) gives every side the same XSSFColor.
		int side = parseBorderSide(borderSide);
		XSSFColor xssfColor = ExcelWorkbook.parseColor(borderColor);
				
        switch (side) {
        case 0:
            style.setTopBorderColor(xssfColor);
            break;
        case 1:
            style.setRightBorderColor(xssfColor);
            break;
        case 2:
            style.setBottomBorderColor(xssfColor);
            break;
        case 3:
            style.setLeftBorderColor(xssfColor);
            break;
        case 4:
            style.setTopBorderColor(xssfColor);
            style.setRightBorderColor(xssfColor);
            style.setBottomBorderColor(xssfColor);
            style.setLeftBorderColor(xssfColor);
            break;
        }

		return this;
	}
	
	/**
	 * Устанавливает тип границы ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setBorderType(Object borderSide, Object borderType) {
		// Both arguments are validated before any side changes, so a bad type leaves the style
		// untouched; side codes are the same as in setBorderColor.
		int side = parseBorderSide(borderSide);
		BorderStyle type = parseBorderType(borderType);
		
        switch (side) {
        case 0:
            style.setBorderTop(type);
            break;
        case 1:
            style.setBorderRight(type);
            break;
        case 2:
            style.setBorderBottom(type);
            break;
        case 3:
            style.setBorderLeft(type);
            break;
        case 4:
            style.setBorderTop(type);
            style.setBorderRight(type);
            style.setBorderBottom(type);
            style.setBorderLeft(type);
            break;
        }

		return this;
	}
	
	/**
	 * Устанавливает цвет фона ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setBackgroundColor(Object color) {		
		// The colour is parsed by the same ExcelWorkbook.parseColor used for borders and fonts.
		style.setFillBackgroundColor(ExcelWorkbook.parseColor(color));
		return this;
	}
	
	/**
	 * Устанавливает цвет переднего плана ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setForegroundColor(Object color) {
		style.setFillForegroundColor(ExcelWorkbook.parseColor(color));
		return this;
	}
	
	/**
	 * Устанавливает тип заливки ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setFillType(Object fillType) {
		// The number is truncated to int and looked up as a FillPatternType code.
		int value = ((Number)fillType).intValue();
		style.setFillPattern(FillPatternType.forInt(value));
		return this;
	}
	
	/**
	 * Устанавливает формат ячейки
	 */
	@FunctionTag
	public ExcelCellStyle setFormat(Object format) {
		// getFormat returns the index of an existing format string or registers a new one, so
		// repeating the same string reuses one index.
		short df = book.workbook.createDataFormat().getFormat((String) format);
		style.setDataFormat(df);
		return this;
	}
	
	/**
	 * Возвращает формат ячейки
	 */
	@FunctionTag
	public String getFormat() {
		// Resolves the style's data format index back to its format string, for example the string
		// given to setFormat.
		return style.getDataFormatString();
	}
	
	private int parseBorderSide(Object value) {
		// Only 0..4 pass, the codes both switches handle; 4.0 truncates to 4 and passes, while 5
		// throws.
		int v = ((Number)value).intValue();
		if ( v < 0 || v > 4)
			throw new InformException(String.format(MESSAGE_BADBORDERSIDE, value));
		return v;
	}
	
	private BorderStyle parseBorderType(Object value) {
		// Codes 0..13 pass and are looked up with BorderStyle.valueOf after a cast to short; 14 or
		// -1 throws before the lookup.
		int v = ((Number)value).intValue();
		if ( v < 0 || v > 13 )
			throw new InformException(String.format(MESSAGE_BADBORDERSTYLE, value));
		return BorderStyle.valueOf( (short)v );
	}
}
