/*
 * Exposes an Excel font to scripts as a scriptable object that wraps one XSSFFont from the parent
 * book's workbook. Setters convert script arguments to POI values, apply them to the wrapped font
 * and return this for chaining. ExcelCellStyle.setFont reads the wrapped font from this object.
 */
package inform.agent.scripts.excel;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Шрифт
 */
public class ExcelFont extends SmartScriptableObject {
	
	private static final String MESSAGE_MISSING_FONTUNDERLINE = "Неизвестный тип подчеркивания шрифта: '%s'";
	
	private final ExcelWorkbook book;
	/**
	 * Not final because the copy constructor replaces it; it is package-visible and read by
	 * ExcelCellStyle.setFont.
	 */
	XSSFFont font;
	
	ExcelFont(ExcelWorkbook book) {
		setParentScope(book);
		this.book = book;
		this.font = book.workbook.createFont();
	}
		
	/**
	 * this(book) first creates a default font, and a non-null source then replaces it with a
	 * separate copy from cloneFontFrom.
	 */
	ExcelFont(ExcelWorkbook book, ExcelFont excelFont) {
		this(book);
		if (excelFont != null)
			this.font = cloneFontFrom(excelFont.font);
	}
	
	/**
	 * Shares the given POI font without copying, so edits here change that font; null falls back
	 * to a new font.
	 */
	ExcelFont(ExcelWorkbook book, XSSFFont excelFont) {
		setParentScope(book);
		this.book = book;

		if (excelFont != null) {
			this.font  = excelFont;
		}
		else {
			this.font = book.workbook.createFont();
		}		
	}
	
	/**
	 * Возвращает имя класса
	 */
	@Override public String getClassName() {
		return "ExcelFont";
	}
	
	/**
	 * Устанавливает имя шрифта
	 */
	@FunctionTag
	public ExcelFont setName(String name) {
		font.setFontName(name);
		return this;
	}
	
	/**
	 * Устанавливает новый размер шрифта
	 */
	@FunctionTag
	public ExcelFont setSize(int size) {
		// The size in points is cast to short.
		font.setFontHeightInPoints((short)size);
		return this;
	}
	
	/**
	 * Устанавливает цвет шрифта
	 */
	@FunctionTag
	public ExcelFont setColor(Object value) {
		font.setColor(ExcelWorkbook.parseColor(value));
		return this;
	}
	
	/**
	 * Если true - шрифт будет написан жирным
	 */
	@FunctionTag
	public ExcelFont setBold(boolean value) {
		font.setBold(value);
		return this;
	}
	
	/**
	 * Если true - шрифт будет написан курсивом
	 */
	@FunctionTag
	public ExcelFont setItalic(boolean value) {
		font.setItalic(value);
		return this;
	}
	
	/**
	 * Если true - шрифт будет зачеркнутым
	 */
	@FunctionTag
	public ExcelFont setStrikeout(boolean value) {
		font.setStrikeout(value);
		return this;
	}
	
	/**
	 * Устанавливает стиль выравнивания текста (обычный, верхний или нижний индекс)
	 */
	@FunctionTag
	public ExcelFont setVerticalOffset(int value) {
		// The code is cast to short and passed straight to setTypeOffset with no range check.
		font.setTypeOffset((short)value);
		return this;
	}

	/**
	 * Устанавливает тип подчеркивания текста
	 */
	@FunctionTag
	public ExcelFont setUnderline(int value) {
		// Any exception from the lookup or the setter, such as one for an unknown code, is
		// rethrown as an InformException naming the value.
		try {
			font.setUnderline(FontUnderline.valueOf(value));
			return this;
		}
		catch(Exception e) {
			throw new InformException(String.format(MESSAGE_MISSING_FONTUNDERLINE, value));
		}
	}
	
	private XSSFFont cloneFontFrom(XSSFFont font) {
		// Only the attributes set below are copied, and the rest keep the new font's defaults; the
		// height goes through getFontHeight and setFontHeight in raw units rather than points, so
		// it is not rounded.
		XSSFFont newFont = book.workbook.createFont();
		if (font != null) {
			newFont.setFontName(font.getFontName());
			newFont.setBold(font.getBold());
			newFont.setColor(font.getColor());
			newFont.setFontHeight(font.getFontHeight());
			newFont.setItalic(font.getItalic());
			newFont.setStrikeout(font.getStrikeout());
			newFont.setTypeOffset(font.getTypeOffset());
			newFont.setUnderline(font.getUnderline());
		}
		return newFont;
	}
}
