/*
 * Wraps an Apache POI XSSF workbook as a Rhino scriptable object so scripts can create, open, edit
 * and save .xlsx documents. Static factories build the wrapper, set its parent scope and fill the
 * workbook field from a new workbook, a file resolved through Core.mountfs, a binary object or a
 * datasource field. Script-tagged instance methods then manage sheets, fonts, styles and formula
 * results on that same workbook. Saving runs the other way: to a file, or through an in-memory
 * buffer into a binary object or a Blob/BlobFile field. Sheet, font and style helpers are given
 * this wrapper, so they all work on one shared workbook.
 */
package inform.agent.scripts.excel;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.common.SmartScriptableObject;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ExcelWorkbook extends SmartScriptableObject
{
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Excel-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Excel-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Excel-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_BADTYPE = "Невозможно сохранить Excel-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Excel-документ в поле источника данных c типом '%s'";
    private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля ячейки: '%s'";
    static final String MESSAGE_BADFONT = "Некорректное задание фона ячейки: '%s'";
    static final String MESSAGE_EVALUATE_ERROR = "Ошибка обновления значений формул документа Excel";

    /**
     * Package-visible and null until a factory fills it. Every instance method dereferences it, so
     * only wrappers made by the factories are usable.
     */
    XSSFWorkbook workbook;

    /**
     * Private so that instances come only from the factories below, each of which sets the
     * workbook before returning.
     */
    private ExcelWorkbook(Scriptable scope)
    {
        setParentScope(scope);
    }

    public static ExcelWorkbook createExcelWorkbook(Scriptable scope)
    {
        ExcelWorkbook excelWorkbook = new ExcelWorkbook(scope);
        excelWorkbook.workbook = new XSSFWorkbook();
        return excelWorkbook;
    }

    public static ExcelWorkbook openExcelWorkbook(Scriptable scope, String fileName) throws IOException
    {
        ExcelWorkbook excelWorkbook = new ExcelWorkbook(scope);
        // The name is resolved through the mounted file system before the existence check, but the
        // error message reports the name as the caller gave it.
        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists())
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
        // The stream is closed in the finally block whether parsing succeeds or throws, and on
        // failure no wrapper is returned.
        InputStream is = new FileInputStream(file);
        try
        {
            excelWorkbook.workbook = new XSSFWorkbook(is);
            return excelWorkbook;
        }
        finally
        {
            is.close();
        }
    }

    public static ExcelWorkbook openExcelWorkbook(Scriptable scope, BinaryObject binary) throws IOException
    {
        ExcelWorkbook excelWorkbook = new ExcelWorkbook(scope);
        // A zero-size binary is rejected up front with a readable message, so POI never gets an
        // empty stream.
        if (binary.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);
        InputStream is = new ByteArrayInputStream(binary.getInternalBuffer());
        try
        {
            excelWorkbook.workbook = new XSSFWorkbook(is);
            return excelWorkbook;
        }
        finally
        {
            is.close();
        }
    }

    public static ExcelWorkbook openExcelWorkbook(Scriptable scope, DatasourceField field) throws IOException
    {
        ExcelWorkbook excelWorkbook = new ExcelWorkbook(scope);
        // A null field is rejected before its type is inspected.
        if (field.getIsNull())
            throw new InformException(MESSAGE_EMPTYFIELD);
        InputStream is = null;
        switch (field.getDataType())
        {
            case BLOB:
                // Only BLOB fields whose raw type is BINARY hold a readable document. Other raw
                // types are reported as BLOB followed by the raw type in parentheses.
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                BinaryObject binary = ((BlobField) field).getAsBinary();
                assert binary != null;
                is = new ByteArrayInputStream(binary.getInternalBuffer());
                break;
            // File-backed fields supply their own stream, which is closed in the finally block
            // below like the in-memory one.
            case FILE:
                is = ((BlobFileField) field).openFileStream();
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }

        // Each non-throwing branch of the switch assigns the stream, and the default branch
        // throws.
        assert is != null;
        try
        {
            excelWorkbook.workbook = new XSSFWorkbook(is);
            return excelWorkbook;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Rhino uses this as the class name that scripts see for wrapper objects.
     */
    @Override
    public String getClassName()
    {
        return "ExcelWorkbook";
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void close() throws IOException
    {
        workbook.close();
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public WorkbookSheetCells createSheet(String sheetName)
    {
        return WorkbookSheetCells.createSheet(this, sheetName);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public WorkbookSheetCells readSheet(Object sheetName)
    {
        return WorkbookSheetCells.readSheet(this, sheetName);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void removeSheet(Object sheetName)
    {
        // A numeric argument is taken as a zero-based index, and JavaScript numbers are truncated
        // by intValue, so 1.7 removes the second sheet. Any other value is turned into text and
        // looked up by name through indexOf.
        int index = sheetName instanceof Number ? ((Number) sheetName).intValue() : indexOf(sheetName.toString());
        workbook.removeSheetAt(index);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public String sheetName(int sheetIndex)
    {
        // Sheet indexes are zero-based.
        return workbook.getSheetName(sheetIndex);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public int indexOf(String sheetName)
    {
        // POI returns -1 when no sheet has this name.
        return workbook.getSheetIndex(sheetName);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void setSheetIndex(String sheetName, int order)
    {
        // Moves the named sheet to the zero-based position order, shifting the other sheets.
        workbook.setSheetOrder(sheetName, order);
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void saveToFile(String fileName) throws IOException
    {
        assert workbook != null;
        // FileOutputStream creates the file or truncates an existing one before POI writes to it.
        OutputStream os = new FileOutputStream(Core.mountfs.resolve(new File(fileName)));
        try
        {
            workbook.write(os);
        }
        finally
        {
            os.close();
        }
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void saveToBlob(Object dataSource) throws IOException
    {
        // Dispatches on the runtime type. A null argument is reported as "null" instead of causing
        // a NullPointerException.
        if (dataSource instanceof BinaryObject)
            saveToBinaryObject((BinaryObject) dataSource);
        else if (dataSource instanceof DatasourceField)
            saveToDatasourceField((DatasourceField) dataSource);
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public ExcelFont createFont(Object cellFont)
    {
        // A missing script argument arrives as null or Undefined and produces a fresh font. An
        // ExcelFont or a raw XSSFFont is passed to a constructor that takes it as a source, and
        // anything else is rejected.
        if (cellFont == null || cellFont instanceof Undefined)
            return new ExcelFont(this);
        if (cellFont instanceof ExcelFont)
            return new ExcelFont(this, (ExcelFont) cellFont);
        if (cellFont instanceof XSSFFont)
            return new ExcelFont(this, (XSSFFont) cellFont);
        throw new InformException(String.format(MESSAGE_BADFONT, cellFont));
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public ExcelCellStyle createCellStyle(Object cellStyle)
    {
        // Follows the same rules as createFont: a missing argument gives a new style, and an
        // existing wrapper or a raw XSSF style is passed as a source.
        if (cellStyle == null || cellStyle instanceof Undefined)
            return new ExcelCellStyle(this);
        if (cellStyle instanceof ExcelCellStyle)
            return new ExcelCellStyle(this, (ExcelCellStyle) cellStyle);
        if (cellStyle instanceof XSSFCellStyle)
            return new ExcelCellStyle(this, (XSSFCellStyle) cellStyle);
        throw new InformException(String.format(MESSAGE_BADSTYLE, cellStyle));
    }

    @SuppressWarnings("unused")
    @PropertyTag
    public int getCountSheets()
    {
        // Exposed to scripts as a read-only property, not as a function.
        return workbook.getNumberOfSheets();
    }

    @SuppressWarnings("unused")
    @FunctionTag
    public void evaluateCells()
    {
        try
        {
            // Recalculates every formula cell and stores the results in the workbook. Any failure
            // is rethrown as an InformException carrying the evaluation error message.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
        }
        catch (Exception e)
        {
            throw InformException.detail(e, MESSAGE_EVALUATE_ERROR);
        }
    }

    private void saveToBinaryObject(BinaryObject binary) throws IOException
    {
        assert workbook != null;
        assert binary != null;
        // The workbook is written to memory first, so the target binary is cleared only after
        // serialization has succeeded.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            workbook.write(os);
            binary.clear();
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            try
            {
                binary.loadFromStream(is);
            }
            finally
            {
                is.close();
            }
        }
        finally
        {
            os.close();
        }
    }

    private void saveToDatasourceField(DatasourceField field) throws IOException
    {
        assert workbook != null;
        assert field != null;
        // The field is cleared before its type is checked, so an unsupported field is already
        // empty when the exception is thrown.
        field.clear();
        BinaryObject binary = null;
        switch (field.getDataType())
        {
            case BLOB:
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                // Both supported branches serialize into a new BinaryObject and then hand it to
                // the field's own setter.
                binary = new BinaryObject();
                saveToBinaryObject(binary);
                ((BlobField) field).setAsBinary(binary);
                break;
            case FILE:
                binary = new BinaryObject();
                saveToBinaryObject(binary);
                ((BlobFileField) field).setAsBinary(binary);
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
        }
    }

    static XSSFColor parseColor(Object value)
    {
        if (value instanceof Number)
        {
            int c = ((Number) value).intValue();
            // The integer is read as 0xBBGGRR, with red in the low byte, and bits above 24 are
            // ignored. For example, 255 gives r=255, g=0, b=0 (red), and 0xFF0000 gives blue.
            int b = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int r = c & 0xFF;
            return new XSSFColor(new Color(r, g, b));
        }
        // Strings and other non-numeric values, null included, are rejected with the value shown
        // in the message.
        throw new InformException(String.format(MESSAGE_BADCOLOR, value));
    }
}
