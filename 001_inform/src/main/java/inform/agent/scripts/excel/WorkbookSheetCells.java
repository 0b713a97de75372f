package inform.agent.scripts.excel;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.mozilla.javascript.Undefined;

/**
 * Объект JavaScript - лист документа Excel.
 *
 * Класс Apache POI, соответствующий листу документа Excel упакован в объект JavaScript для доступа к его методам.
 *
 */
public class WorkbookSheetCells extends SmartScriptableObject {

    private static final String MESSAGE_MISSINGSHEET = "Не удалось найти лист Excel с именем '%s'";
    private static final String MESSAGE_BADCOLUMN = "Некорректное имя колонки листа Excel: '%s'";
    private static final String MESSAGE_BADROW = "Некорректный номер строки листа Excel: '%s'";
    private static final String MESSAGE_CREATESHEET_ERROR = "Не удалось найти лист Excel с именем '%s'";
    private static final String MESSAGE_BADROWCOUNT = "Неправильно задано количество строк : '%s'.";
    private static final String MESSAGE_BADCOLUMNCOUNT = "Неправильно задано количество колонок : '%s'.";

    private final ExcelWorkbook book;

    private XSSFSheet sheet;
    private int firstUsedColumn;
    private int lastUsedColumn;

    private boolean detectedUsedColumns;

    private WorkbookSheetCells(ExcelWorkbook book) {
        setParentScope(book);
        this.book = book;
    }

    @Override
    public String getClassName() {
        return "WorkbookSheetCells";
    }

    public static WorkbookSheetCells createSheet(ExcelWorkbook excelWorkbook, String sheetName) {
        WorkbookSheetCells workbookSheetCells = new WorkbookSheetCells(excelWorkbook);
        // The sheet is always created new. It does not reuse a sheet with the same name.
        workbookSheetCells.sheet = excelWorkbook.workbook.createSheet(sheetName);
        if (workbookSheetCells.sheet == null)
            throw new InformException(String.format(MESSAGE_CREATESHEET_ERROR, sheetName));
        return workbookSheetCells;
    }

    public static WorkbookSheetCells readSheet(ExcelWorkbook excelWorkbook, Object sheetName) {
        WorkbookSheetCells workbookSheetCells = new WorkbookSheetCells(excelWorkbook);
        // A numeric name selects the sheet by zero-based position. Anything else is looked up by
        // its string form, and a null name throws NullPointerException.
        if (sheetName instanceof Number)
            workbookSheetCells.sheet = excelWorkbook.workbook.getSheetAt(((Number) sheetName).intValue());
        else
            workbookSheetCells.sheet = excelWorkbook.workbook.getSheet(sheetName.toString());
        if (workbookSheetCells.sheet == null)
            throw new InformException(String.format(MESSAGE_MISSINGSHEET, sheetName.toString()));
        return workbookSheetCells;
    }

    /**
     * Свойство "firstUsedColumn" объекта JavaScript.
     * Индекс первой заполненной колонки в листе документа Excel, начиная с 1.
     *
     * @return - первая использованная колонка
     */
    @PropertyTag
    public int getFirstUsedColumn() {
        if (!detectedUsedColumns) {
            detectUsedColumns();
        }
        return firstUsedColumn;
    }

    /**
     * Свойство "firstUsedRow" объекта JavaScript.
     * Индекс первой заполненной строки в листе документа Excel, начиная с 1.
     *
     * @return - первая использованная строка
     */
    @PropertyTag
    public int getFirstUsedRow() {
        return sheet.getFirstRowNum() + 1;
    }

    /**
     * Свойство "lastUsedColumn" объекта JavaScript.
     * Индекс последней заполненной колонки в листе документа Excel, начиная с 1.
     *
     * @return - последняя использованная колонка
     */
    @PropertyTag
    public int getLastUsedColumn() {
        if (!detectedUsedColumns) {
            detectUsedColumns();
        }
        return lastUsedColumn;
    }

    /**
     * Свойство "lastUsedRow" объекта JavaScript.
     * Индекс последней заполненной строки в листе документа Excel, начиная с 1.
     *
     * @return - последняя использованная строка
     */
    @PropertyTag
    public int getLastUsedRow() {
        return sheet.getLastRowNum() + 1;
    }


    //
    // СОДЕРЖИМОЕ ЯЧЕЙКИ
    //

    /**
     * Метод "cells" объекта JavaScript.
     * Возвращение значения ячейки листа документа Excel.
     *
     * @param aRow     - номер строки, с единицы
     * @param aColumn  - номер колонки или имя (например, "B"), с единицы
     * @return - значение ячейки или null, если ячейка пуста
     */
    @FunctionTag
    public Object cells(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row != null) {
            XSSFCell cell = row.getCell(poiColumnIndex);
            if (cell != null) {
                CellType cellType = cell.getCellTypeEnum();
                // A non-formula cell with no raw value is treated as empty and yields null. A
                // formula cell is always evaluated, even when it has no cached value.
                if (cellType == CellType.FORMULA || cell.getRawValue() != null) {
                    switch (cellType) {
                        case BOOLEAN:
                            return cell.getBooleanCellValue();
                        case NUMERIC:
                            return cell.getNumericCellValue();
                        case ERROR:
                            return cell.getErrorCellString();
                        case FORMULA:
                            // A new evaluator is built on every call, so no evaluation cache is
                            // kept between reads.
                            FormulaEvaluator evaluator = book.workbook.getCreationHelper().createFormulaEvaluator();
                            CellValue value = evaluator.evaluate(cell);
                            CellType resultType = value.getCellTypeEnum();
                            switch (resultType) {
                                case BOOLEAN:
                                    return value.getBooleanValue();
                                case NUMERIC:
                                    return value.getNumberValue();
                                default:
                                    // Formula results that are not boolean or numeric, including
                                    // blank and error results, are read through getStringValue().
                                    return value.getStringValue();
                            }
                        default:
                            return cell.getStringCellValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Метод "setCell" объекта JavaScript.
     * Установка значения ячейки листа документа Excel.
     *
     * @param aRow     - номер строки, начиная с 1
     * @param aColumn  - номер колонки или имя (например, "B"), начиная с 1
     * @param aValue   - значение для установки в ячейке
     * @param aStyle   - стиль ячейки для отображения значения
     */
    @FunctionTag
    public void setCell(int aRow, Object aColumn, Object aValue, Object aStyle) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);

        XSSFCellStyle cellStyle = parseCellStyle(aStyle);
        // If no style was passed, the cell keeps the style it would have shown anyway (its own, or
        // the row or column default), because new cells would otherwise get the default style.
        if (cellStyle == null)
            cellStyle = getXSSFCellStyle(poiRowIndex, poiColumnIndex);

        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            row = sheet.createRow(poiRowIndex);
        XSSFCell cell = row.getCell(poiColumnIndex);
        if (cell == null)
            cell = row.createCell(poiColumnIndex);
        if (aValue instanceof Number)
            cell.setCellValue(((Number) aValue).doubleValue());
        else if (aValue instanceof Boolean)
            cell.setCellValue(((Boolean) aValue).booleanValue());
        else
            cell.setCellValue((String) aValue);
        if (cellStyle != null)
            cell.setCellStyle(cellStyle);
        // Any write may widen the used column range, so the cached range is invalidated.
        detectedUsedColumns = false;
    }

    /**
     * Метод "setCellFormula" объекта JavaScript.
     * Установка формулы в выбранную ячейку листа документа Excel.
     *
     * @param aRow      - номер строки, с единицы
     * @param aColumn   - номер колонки или имя (например, "B"), с единицы
     * @param aFormula  - формула ячейки
     * @param aStyle    - стиль ячейки для отображения значения
     */
    @FunctionTag
    public void setCellFormula(int aRow, Object aColumn, String aFormula, Object aStyle) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);

        XSSFCellStyle cellStyle = parseCellStyle(aStyle);
        if (cellStyle == null)
            cellStyle = getXSSFCellStyle(poiRowIndex, poiColumnIndex);

        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            row = sheet.createRow(poiRowIndex);
        // createCell replaces any cell already in this position, dropping its old value.
        XSSFCell cell = row.createCell(poiColumnIndex, CellType.FORMULA);
        cell.setCellFormula(aFormula);
        if (cellStyle != null)
            cell.setCellStyle(cellStyle);
        detectedUsedColumns = false;
    }


    @FunctionTag
    public void evaluateCell(int aRow, Object aColumn) {
        try {
            int poiRowIndex = parseRowIndex(aRow);
            int poiColumnIndex = parseColumnIndex(aColumn);
            XSSFRow row = sheet.getRow(poiRowIndex);
            if (row == null)
                return;
            XSSFCell cell = row.getCell(poiColumnIndex);
            if (cell == null)
                return;
            CreationHelper createHelper = book.workbook.getCreationHelper();
            FormulaEvaluator evaluator = createHelper.createFormulaEvaluator();
            // evaluateInCell replaces the formula with its computed value, so the cell stops being
            // a formula afterwards.
            evaluator.evaluateInCell(cell);
        }
        catch (Exception e) {
            throw InformException.detail(e, "Ошибка обновления значений формул документа Excel");
        }
    }

    private XSSFCellStyle parseCellStyle(Object aStyle) {
        if (aStyle != null && !(aStyle instanceof org.mozilla.javascript.Undefined))
            if (aStyle instanceof ExcelCellStyle) {
                return ((ExcelCellStyle)aStyle).style;
            }
            else
                throw new InformException(String.format("Некорректное задание стиля ячейки: '%s'", aStyle));
        else
            return null;
    }

    private XSSFCellStyle getXSSFCellStyle(int poiRowIndex, int poiColumnIndex) {
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row != null) {
            XSSFCell cell = row.getCell(poiColumnIndex);
            if (cell != null) {
                return cell.getCellStyle();
            }
            else {
                CellStyle cellColumnStyle = sheet.getColumnStyle(poiColumnIndex);
                XSSFCellStyle cellRowStyle = row.getRowStyle();
                // Here the cell is absent, so the style falls back to the column or row default.
                // When both exist, the one with the higher style index is used.
                if (cellColumnStyle == null)
                    return cellRowStyle;
                else if (cellRowStyle == null)
                    return (XSSFCellStyle) cellColumnStyle;
                else
                    // Compare style indices of a column and a row (the row wins if its index is greater)
                    return cellColumnStyle.getIndex() < cellRowStyle.getIndex() ? cellRowStyle : (XSSFCellStyle) cellColumnStyle;
            }
        }
        else {
            return (XSSFCellStyle) sheet.getColumnStyle(poiColumnIndex);
        }
    }

    /**
     * Метод "clearCell" объекта JavaScript.
     * Очистка ячейки листа документа Excel.
     *
     * @param aRow     - номер строки, с единицы
     * @param aColumn  - номер колонки или имя (например, "B"), с единицы
     */
    @FunctionTag
    public void clearCell(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            return;
        XSSFCell cell = row.getCell(poiColumnIndex);
        if (cell == null)
            return;
        row.removeCell(cell);
        // getLastCellNum() is negative once the row has no cells, so the empty row is dropped from
        // the sheet too.
        if (row.getLastCellNum() < 0)
            sheet.removeRow(row);
        detectedUsedColumns = false;
    }

    /**
     * Установка стиля выбранной ячейки листа документа Excel.
     *
     * @param aRow     - номер строки, с единицы
     * @param aColumn  - номер колонки или имя (например, "A"), с единицы
     * @param aValue   - стиль; нуль для сброса стиля
     */
    @FunctionTag
    public void setCellStyle(int aRow, Object aColumn, ExcelCellStyle aValue) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null) {
            if (aValue == null)
                return;
            row = sheet.createRow(poiRowIndex);
        }
        XSSFCell cell = row.getCell(poiColumnIndex);
        if (cell == null) {
            if (aValue == null)
                return;
            cell = row.createCell(poiColumnIndex);
        }
        if (aValue == null) {
            // When resetting style, we also need to create a copy of cell value
            if (cell.getCellTypeEnum() == CellType.FORMULA) {
                String formula = cell.getCellFormula();
                row.removeCell(cell);
                setCellFormula(aRow, aColumn, formula, null);
            } else {
                Object cellValue = cells(aRow, aColumn);
                row.removeCell(cell);
                setCell(aRow, aColumn, cellValue, null);
            }
        } else {
            cell.setCellStyle(aValue.style);
        }
        detectedUsedColumns = false;
    }

    /**
     * Чтение стиля выбранной ячейки листа документа Excel.
     *
     * @param aRow - номер строки, с единицы
     * @param aColumn - номер колонки или имя (например, "A"), с единицы
     * @return - стиль ячейки
     */
    @FunctionTag
    public ExcelCellStyle getCellStyle(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFCellStyle style = getXSSFCellStyle(poiRowIndex, poiColumnIndex);
        // With no style found, a cell is created here so that a style object can still be
        // returned. As a result, reading a style can add a row and a cell to the sheet.
        if (style != null)
            return book.createCellStyle(style);
        else {
            XSSFRow row = sheet.getRow(poiRowIndex);
            if (row == null)
                row = sheet.createRow(poiRowIndex);
            XSSFCell cell = row.getCell(poiColumnIndex);
            if (cell == null)
                cell = row.createCell(poiColumnIndex);
            return book.createCellStyle(cell.getCellStyle());
        }
    }

    /**
     * Чтение типа заданной ячейки листа документа Excel.
     *
     * @param aRow     - номер строки, с единицы
     * @param aColumn  - номер колонки, с единицы
     * @return - номер типа ячейки: 0 - не определено, 1 - пустая, 2 - число, 3 - строка, 4 - значение "Истина" или "Ложь", 5 - дата, 6 - ошибка;
     */
    @FunctionTag
    public int getCellType(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            return 0;
        XSSFCell cell = row.getCell(poiColumnIndex);
        if (cell == null)
            return 0;
        CellType cellType = cell.getCellTypeEnum();
        switch (cellType) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell))
                    return 5;
                else
                    return 2;
            case STRING:
                return 3;
            case BOOLEAN:
                return 4;
            case FORMULA:
                // For formulas the cached result type is reported, so a formula that has not been
                // evaluated may not match its current inputs.
                cellType = cell.getCachedFormulaResultTypeEnum();
                switch (cellType) {
                    case NUMERIC:
                        if (DateUtil.isCellDateFormatted(cell))
                            return 5;
                        else
                            return 2;
                    case BOOLEAN:
                        return 4;
                    case STRING:
                        return 3;
                    case ERROR:
                        return 6;
                    case BLANK:
                        return 1;
                    default:
                        return 0;
                }
            case ERROR:
                return 6;
            case BLANK:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Метод "isCellFormula" объекта JavaScript.
     * Проверка, содержит ли выбранная ячейка формулу.
     *
     * @param aRow     - номер строки, с единицы
     * @param aColumn  - номер колонки или имя (например, "B"), с единицы
     */
    @FunctionTag
    public boolean isCellFormula(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            return false;
        XSSFCell cell = row.getCell(poiColumnIndex);
        if (cell == null)
            return false;
        return cell.getCellTypeEnum() == CellType.FORMULA;
    }

    //
    // WORKING WITH ROWS
    //

    /**
     * Метод "insertRow" объекта JavaScript.
     * Вставка пустой строки или нескольких строк в заданную позицию. Все строки с указанной позиции сдвигаются вниз.
     *
     * @param aRow         - номер строки, с единицы, для выполнения операции
     * @param aRowCount    - количество вставляемых строк, с единицы; вставляется одна строка, если параметр отсутствует
     */
    @FunctionTag
    public void insertRow(int aRow, Object aRowCount) {
        int poiRowIndex = parseRowIndex(aRow);
        int rowCount = parseRowCount(aRowCount);

        // Inserting at or past the last row needs no shift, since the rows below are already
        // empty.
        if (poiRowIndex <= sheet.getLastRowNum()) {
            sheet.shiftRows(poiRowIndex, sheet.getLastRowNum(), rowCount, true, true);
        }
    }

    /**
     * Метод "removeRow" объекта JavaScript.
     * Удаление строки листа документа Excel и всех ее ячеек с перемещением следующей строки на ее место и так далее.
     *
     * @param aRow         - номер строки, с единицы, для выполнения операции
     * @param aRowCount    - количество строк для удаления, с единицы; удаляется одна строка, если параметр отсутствует
     */
    @FunctionTag
    public void removeRow(int aRow, Object aRowCount) {
        int poiRowIndex = parseRowIndex(aRow);
        int rowCount = parseRowCount(aRowCount);

        int lastRow = poiRowIndex + rowCount;
        // Rows are emptied first, then the rows below are moved up by rowCount to close the gap.
        for (int i = poiRowIndex; i < lastRow; i++) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                sheet.removeRow(row);
            }
        }

        // lastRow is the first row after the deleted block. With nothing after it, there is
        // nothing to shift.
        if (lastRow <= sheet.getLastRowNum()) {
            sheet.shiftRows(lastRow, sheet.getLastRowNum(), -rowCount, true, true);
        }
        detectedUsedColumns = false;
    }

    /**
     * Метод "clearRow" объекта JavaScript.
     * Полная очистка строки листа документа Excel и всех ее ячеек.
     *
     * @param aRow         - номер строки, с единицы, для выполнения операции
     * @param aRowCount    - количество очищаемых строк; одна строка, если параметр отсутствует
     */
    @FunctionTag
    public void clearRow(int aRow, Object aRowCount) {
        int poiRowIndex = parseRowIndex(aRow);
        int rowCount = parseRowCount(aRowCount);

        // Unlike removeRow, nothing is shifted here, so a gap of missing rows is left behind.
        int lastRow = poiRowIndex + rowCount;
        for (int i = poiRowIndex; i < lastRow; i++) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                sheet.removeRow(row);
            }
        }
        detectedUsedColumns = false;
    }

    /**
     * Метод "copyRow" объекта JavaScript.
     * Копирование содержимого строк листа документа Excel. При этом существующие строки приемника инициализируются.
     *
     * @param aSource      - номер исходной строки, с единицы
     * @param aDestination - номер целевой строки, с единицы
     * @param aRowCount    - количество выполняемых строк; одна строка, если параметр отсутствует
     */
    @FunctionTag
    public void copyRow(int aSource, int aDestination, Object aRowCount) {
        int sRowNum = parseRowIndex(aSource);
        int dRowNum = parseRowIndex(aDestination);
        int rowCount = parseRowCount(aRowCount);

        // The default CellCopyPolicy is used, and the existing destination cells are overwritten
        // by copyRowFrom.
        CellCopyPolicy cellCopyPolicy = new CellCopyPolicy();
        for (int i=0; i<rowCount; i++) {
            XSSFRow sourceRow = sheet.getRow(sRowNum+i);
            if (sourceRow != null) {
                XSSFRow destRow = sheet.getRow(dRowNum+i);
                if (destRow == null)
                    destRow = sheet.createRow(dRowNum+i);
                destRow.copyRowFrom(sourceRow, cellCopyPolicy);
            }
        }
        detectedUsedColumns = false;
    }

    //
    // WORKING WITH COLUMNS
    //

    /**
     * Метод "insertColumn" объекта JavaScript.
     * Вставка пустой колонки или нескольких колонок в заданную позицию.
     *
     * @param aColumn      - номер колонки или имя (например, "B"), с единицы
     * @param aColumnCount - количество выполняемых колонок; одна колонка, если параметр отсутствует
     */
    @FunctionTag
    public void insertColumn(Object aColumn, Object aColumnCount) {
        int poiColumnIndex = parseColumnIndex(aColumn);
        int columnsCount = parseColumnCount(aColumnCount);

        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            insertColumnsInOneRow(row, poiColumnIndex, columnsCount);
        }
        detectedUsedColumns = false;
    }

    /**
     * Метод "removeColumn" объекта JavaScript.
     * Удаление колонки листа Excel и всех ее ячеек; колонки сдвигается влево.
     *
     * @param aColumn        - номер колонки или имя (например, "B"), с единицы
     * @param aColumnCount   - количество удаляемых колонок; одна колонка, если параметр отсутствует
     */
    @FunctionTag
    public void removeColumn(Object aColumn, Object aColumnCount) {
        int poiColumnIndex = parseColumnIndex(aColumn);
        int columnsCount = parseColumnCount(aColumnCount);

        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            removeColumnsInOneRow(row, poiColumnIndex, columnsCount);
        }
        detectedUsedColumns = false;
    }

    /**
     * Метод "clearColumn" объекта JavaScript.
     * Полная очистка колонки листа документа Excel и всех ее ячеек.
     * Колонка остается пустой, при этом ширина колонки сохраняется.
     *
     * @param aColumn        - номер колонки или имя (например, "B"), с единицы
     * @param aColumnCount   - количество очищаемых колонок; одна колонка, если параметр отсутствует
     */
    @FunctionTag
    public void clearColumn(Object aColumn, Object aColumnCount) {
        int poiColumnIndex = parseColumnIndex(aColumn);
        int columnsCount = parseColumnCount(aColumnCount);

        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            for (int cn =poiColumnIndex; cn < poiColumnIndex + columnsCount; ++cn) {
                Cell cell = row.getCell(cn);
                if (cell != null)
                    row.removeCell(cell);
            }
        }
        detectedUsedColumns = false;
    }

    @FunctionTag
    public void autosizeColumn(Object aColumn) {
        int poiColumnIndex = parseColumnIndex(aColumn);
        sheet.autoSizeColumn(poiColumnIndex, true);
    }

    @FunctionTag
    public void groupColumns(Object aFirstColumn, Object aLastColumn) {
        int poiColumnIndex1 = parseColumnIndex(aFirstColumn);
        int poiColumnIndex2 = parseColumnIndex(aLastColumn);
        sheet.groupColumn(poiColumnIndex1, poiColumnIndex2);
    }

    @FunctionTag
    public void ungroupColumns(Object aFirstColumn, Object aLastColumn) {
        int poiColumnIndex1 = parseColumnIndex(aFirstColumn);
        int poiColumnIndex2 = parseColumnIndex(aLastColumn);
        sheet.ungroupColumn(poiColumnIndex1, poiColumnIndex2);
    }

    @FunctionTag
    public void groupRows(int aFirstRow, int aLastRow) {
        int poiRowIndex1 = parseRowIndex(aFirstRow);
        int poiRowIndex2 = parseRowIndex(aLastRow);
        sheet.groupRow(poiRowIndex1, poiRowIndex2);
    }

    @FunctionTag
    public void ungroupRows(int aFirstRow, int aLastRow) {
        int poiRowIndex1 = parseRowIndex(aFirstRow);
        int poiRowIndex2 = parseRowIndex(aLastRow);
        sheet.ungroupRow(poiRowIndex1, poiRowIndex2);
    }

    @FunctionTag
    public void setColumnHidden(Object aColumn, boolean aHide) {
        int poiColumnIndex = parseColumnIndex(aColumn);
        sheet.setColumnHidden(poiColumnIndex, aHide);
    }

    @FunctionTag
    public void setRowHidden(int aRow, boolean aHide) {
        int poiRowIndex = parseRowIndex(aRow);
        XSSFRow row = sheet.getRow(poiRowIndex);
        if (row == null)
            row = sheet.createRow(poiRowIndex);
        row.setZeroHeight(aHide);
    }

    //
    // ОБЪЕДИНЕНИЕ ЯЧЕЕК
    //
    @FunctionTag
    public void mergeCells(int aRow, Object aColumn, Object aRowCount, Object aColumnCount) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        int rowsCount = parseRowCount(aRowCount);
        int columnsCount = parseColumnCount(aColumnCount);

        // For example, row 2 (index 1) with rowsCount 3 spans indices 1 to 3.
        sheet.addMergedRegion(new CellRangeAddress(
                poiRowIndex, poiRowIndex + rowsCount - 1,
                poiColumnIndex, poiColumnIndex + columnsCount - 1));
    }

    @FunctionTag
    public void unmergeCells(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        for (int i = 0; i < mergedRegions.size(); ++i) {
            CellRangeAddress region = mergedRegions.get(i);
            if (region.containsColumn(poiColumnIndex) && region.containsRow(poiRowIndex)) {
                // Removing by index shifts later regions down one place, so the region right after
                // a removed one is skipped by this loop.
                sheet.removeMergedRegion(i);
            }
        }
    }

    @FunctionTag
    public boolean isMergedCell(int aRow, Object aColumn) {
        int poiRowIndex = parseRowIndex(aRow);
        int poiColumnIndex = parseColumnIndex(aColumn);

        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.containsColumn(poiColumnIndex) && region.containsRow(poiRowIndex)) {
                return true;
            }
        }
        return false;
    }

    //
    // Служебные методы
    //

    private void detectUsedColumns() {
        int firstRowNum = sheet.getFirstRowNum();
        XSSFRow firstRow = sheet.getRow(firstRowNum);
        if (firstRow != null) {
            firstUsedColumn = firstRow.getFirstCellNum();
            lastUsedColumn = firstRow.getLastCellNum();
            Iterator<Row> rows = sheet.rowIterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                short columnNum = row.getFirstCellNum();
                // Negative values come from rows that have no cells, and those must not pull the
                // minimum below zero.
                if (columnNum >= 0 && (firstUsedColumn < 0 || columnNum < firstUsedColumn))
                    firstUsedColumn = columnNum;
                columnNum = row.getLastCellNum();
                if (columnNum > lastUsedColumn)
                    lastUsedColumn = columnNum;
            }
            // getLastCellNum() is one past the last cell, so lastUsedColumn already reads as a
            // 1-based index. If no row has cells, it is raised to 1 so the column range is
            // never empty.
            if (lastUsedColumn <= 0)
                lastUsedColumn = 1;
            if (firstUsedColumn < 0)
                firstUsedColumn = 0;
        } else {
            // If there is no first row, the sheet is reported as spanning column 1 only.
            firstUsedColumn = 0;
            lastUsedColumn = 1;
        }
        // Makes firstUsedColumn 1-based to match the script-facing API. lastUsedColumn is already
        // 1-based, as noted above.
        ++firstUsedColumn;
        detectedUsedColumns = true;
    }

    private int parseRowIndex(int aRowIndex) {
        if (aRowIndex <= 0)
            throw new InformException(String.format(MESSAGE_BADROW, aRowIndex));
        else
            return aRowIndex-1;
    }

    private int parseColumnIndex(Object aColumnIndex) {
        if (aColumnIndex instanceof Number) {
            // Numeric columns are only shifted to zero-based. Unlike rows, zero or negative
            // numbers are not checked here.
            return ((Number) aColumnIndex).intValue() - 1;
        }
        else if (aColumnIndex instanceof String) {
            return columnNameToIndex((String) aColumnIndex);
        }
        else
            throw new InformException(String.format(MESSAGE_BADCOLUMN,
                                                    (aColumnIndex == null ? "null" : aColumnIndex.toString())));
    }

    // Converts a column name like "A" or "AB" (any letter case) to a zero-based index
    private int columnNameToIndex(String columnName) {
        int sum = 0;
        char[] chars = columnName.toCharArray();
        int min = 'a';
        int max = min + 25;
        int min_upr = 'A';
        int max_upr = min_upr + 25;
        // basis is 26, the count of letters from 'a' to 'z'.
        int basis = max - min + 1;

        for (char letter: chars) {
            // Shift the value so far up one base-26 place before adding the next letter.
            sum *= basis;
            if ((min_upr <= letter) && (letter <= max_upr))
                sum += letter - min_upr + 1;
            else if ((min <= letter) && (letter <= max))
                sum += letter - min + 1;
            else
                throw new InformException(String.format(MESSAGE_BADCOLUMN,columnName));
        }
        // Each letter adds a base-26 digit valued 1..26 with no zero, so "A" sums to 1 and "AB" to
        // 1*26+2 = 28. Subtracting one gives the zero-based index: "A" -> 0, "AB" -> 27. An empty
        // name leaves sum 0 and returns -1.
        return --sum;
    }

    private void insertColumnsInOneRow(Row row, int startingIndex, int shiftCount) {
        int endIndex = startingIndex+shiftCount;
        // Walks right to left from getLastCellNum(), which is one past the last cell, so no cell
        // is overwritten before it has been copied to i+shiftCount. Cells left of
        // startingIndex+shiftCount are removed after copying, and the cells to their right are
        // replaced by the copies. An absent source cell clears its target so stale values do not
        // remain at the new position.
        for (int i = row.getLastCellNum(); i >= startingIndex; i--) {
            Cell oldCell = row.getCell(i);
            if (oldCell != null) {
                Cell newCell = row.createCell(i+shiftCount, oldCell.getCellTypeEnum());
                cloneCellValue(oldCell, newCell);
                newCell.setCellStyle(oldCell.getCellStyle());
                if (i < endIndex)
                    row.removeCell(oldCell);
            }
            else {
                Cell nullCell = row.getCell(i+shiftCount);
                if (nullCell != null)
                    row.removeCell(nullCell);
            }
        }
    }

    private void removeColumnsInOneRow(Row row, int startingIndex, int shiftCount) {
        // Cells past endIndex have no replacement from the right, so after copying they are
        // removed instead of being left as duplicates.
        int endIndex = row.getLastCellNum()-shiftCount;
        // Walks left to right, pulling the cell shiftCount places to the right into position i. An
        // absent source clears position i. The bound is read again on each pass because the
        // removals can lower getLastCellNum().
        for (int i = startingIndex; i <= row.getLastCellNum(); i++) {
            Cell oldCell = row.getCell(i+shiftCount);
            if (oldCell != null) {
                Cell newCell = row.createCell(i, oldCell.getCellTypeEnum());
                cloneCellValue(oldCell, newCell);
                newCell.setCellStyle(oldCell.getCellStyle());
                if (i > endIndex)
                    row.removeCell(oldCell);
            }
            else {
                Cell nullCell = row.getCell(i);
                if (nullCell != null)
                    row.removeCell(nullCell);
            }
        }
    }

    private void cloneCellValue(Cell oldCell, Cell newCell) {
        switch (oldCell.getCellTypeEnum()) {
            case BLANK:
                break;
            case BOOLEAN:
                newCell.setCellValue(oldCell.getBooleanCellValue());
                break;
            case NUMERIC:
                newCell.setCellValue(oldCell.getNumericCellValue());
                break;
            case STRING:
                newCell.setCellValue(oldCell.getStringCellValue());
                break;
            case FORMULA:
                newCell.setCellFormula(oldCell.getCellFormula());
                break;
            case ERROR:
                newCell.setCellErrorValue(oldCell.getErrorCellValue());
                break;
            default:
                break;
        }
    }

    private int parseRowCount(Object aRowCount) {
        int rowCount;
        if (aRowCount == null || aRowCount instanceof org.mozilla.javascript.Undefined) {
            rowCount = 1;
        }
        else {
            // A count that is not a Number throws ClassCastException. Fractions are truncated, so
            // 1.9 becomes 1 and 0.5 is rejected.
            rowCount = ((Number) aRowCount).intValue();
            if (rowCount < 1)
                throw new InformException(String.format(MESSAGE_BADROWCOUNT, aRowCount));
        }
        return rowCount;
    }

    private int parseColumnCount(Object aColumnCount) {
        int columnCount;
        if (aColumnCount == null || aColumnCount instanceof org.mozilla.javascript.Undefined) {
            columnCount = 1;
        }
        else {
            columnCount = ((Number) aColumnCount).intValue();
            if (columnCount < 1)
                throw new InformException(String.format(MESSAGE_BADCOLUMNCOUNT, aColumnCount));
        }
        return columnCount;
    }

}
