/*
 * Script object named "Excel" that publishes numeric constants for font offsets, border sides,
 * cell types, underline styles, alignments, border styles and fill patterns. The same object
 * creates new ExcelWorkbook instances and opens existing ones. All constants are defined once in
 * the constructor, and the library object is passed to every workbook it creates.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.excel.ExcelWorkbook;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.mozilla.javascript.Scriptable;

public class ExcelLibrary extends SmartScriptableObject {

    /**
     * Java-side codes for border sides; the constructor publishes the same values to scripts as
     * BORDER_SIDE_*.
     */
    public static final int BORDERSIDE_TOP = 0,
            BORDERSIDE_RIGHT = 1,
            BORDERSIDE_BOTTOM = 2,
            BORDERSIDE_LEFT = 3,
            BORDERSIDE_ALL = 4;

    /**
     * Java-side cell type codes, matching the CELL_TYPE_* constants published to scripts.
     */
    public static final int CELLTYPE_UNKNOWN = 0,
            CELLTYPE_BLANK = 1,
            CELLTYPE_NUMERIC = 2,
            CELLTYPE_STRING = 3,
            CELLTYPE_BOOLEAN = 4,
            CELLTYPE_DATE = 5,
            CELLTYPE_ERROR = 6;

    /**
     * The %s receives the class name of the rejected argument, or "null".
     */
    private static final String MESSAGE_BADTYPE = "Невозможно прочитать Excel-документ из объекта с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";

    public ExcelLibrary(Scriptable scope) {
        setParentScope(scope);
        // Font offsets are published as shorts.
        putConstProperty(this, "FONT_OFFSET_NONE", (short) 0);
        putConstProperty(this, "FONT_OFFSET_SUBSCRIPT", (short) 2);
        putConstProperty(this, "FONT_OFFSET_SUPERSCRIPT", (short) 1);
        putConstProperty(this, "BORDER_SIDE_TOP", 0);
        putConstProperty(this, "BORDER_SIDE_RIGHT", 1);
        putConstProperty(this, "BORDER_SIDE_BOTTOM", 2);
        putConstProperty(this, "BORDER_SIDE_LEFT", 3);
        putConstProperty(this, "BORDER_SIDE_ALL", 4);

        putConstProperty(this, "CELL_TYPE_UNKNOWN", 0);
        putConstProperty(this, "CELL_TYPE_NUMERIC", 2);
        putConstProperty(this, "CELL_TYPE_STRING", 3);
        putConstProperty(this, "CELL_TYPE_BOOLEAN", 4);
        putConstProperty(this, "CELL_TYPE_ERROR", 6);
        putConstProperty(this, "CELL_TYPE_BLANK", 1);
        putConstProperty(this, "CELL_TYPE_DATE", 5);
        // Each constant of these POI enums is published under a prefix plus its enum name with its
        // numeric code; for example, HorizontalAlignment.CENTER becomes HORIZONTAL_ALIGN_CENTER.
        for (FontUnderline t : FontUnderline.values()) {
            putConstProperty(this, "FONT_UNDERLINE_" + t.name(), t.getValue());
        }

        for (HorizontalAlignment align : HorizontalAlignment.values()) {
            putConstProperty(this, "HORIZONTAL_ALIGN_" + align.name(), align.getCode());
        }

        for (VerticalAlignment align : VerticalAlignment.values()) {
            putConstProperty(this, "VERTICAL_ALIGN_" + align.name(), align.getCode());
        }

        for (BorderStyle brdr : BorderStyle.values()) {
            putConstProperty(this, "BORDER_STYLE_" + brdr.name(), brdr.getCode());
        }
        
        for (FillPatternType fill : FillPatternType.values()) {
            putConstProperty(this, "FILL_" + fill.name(), fill.getCode());
        }
        
    }

    @Override
    public String getClassName() {
        return "Excel";
    }
    
    @FunctionTag
    public ExcelWorkbook createWorkbook() {
        return ExcelWorkbook.createExcelWorkbook(this);
    }

    @FunctionTag
    public ExcelWorkbook openWorkbook(Object dataSource) throws IOException {
        // The source is chosen by argument type: a String file name, a BinaryObject or a table
        // field. null and any other type raise an InformException.
        if (dataSource instanceof String)
            return ExcelWorkbook.openExcelWorkbook(this, (String)dataSource);
        else if (dataSource instanceof BinaryObject) 
            return ExcelWorkbook.openExcelWorkbook(this, (BinaryObject)dataSource);
        else if (dataSource instanceof DatasourceField)
            return ExcelWorkbook.openExcelWorkbook(this, (DatasourceField)dataSource);
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
    }
    
}
