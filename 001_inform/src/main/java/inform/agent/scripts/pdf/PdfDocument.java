/*
 * Wraps a PDFBox document as a script object that is opened from a file, a binary object or a
 * data-source field, then marked with barcodes and text stamps and saved back to bytes. Barcodes
 * are rendered to PNG by BarcodeRequest. Stamps are made by drawing queued text items onto a
 * template image inside a coloured border. Both kinds of image are placed on a page, with
 * millimetre offsets converted to PDF points and the y axis flipped. Text items stay queued from
 * addStampItem until clearStampItems, and stamp fonts come from TrueType files found through an
 * INI index and cached in static fields.
 */
package inform.agent.scripts.pdf;

import com.google.zxing.BarcodeFormat;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.agent.web.utils.HorizontalAlign;
import inform.common.SmartScriptableObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Holds one loaded PDF in _pdf; each openPdfDocument factory sets it before returning the
 * instance, and the other public methods rely on it being set.
 */
public class PdfDocument extends SmartScriptableObject {
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл \'%s\'. Проверьте правильность указания имени и месторасположения файла.";;
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать PDF-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать PDF-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать PDF-документ из поля источника данных c типом \'%s\'";
    private static final String MESSAGE_BAD_PAGE_INDEX = "Индекс страницы \'%s\' находится за границами допустимого диапазона страниц";

    /**
     * Used with the 72-units-per-inch PDF unit and with the pixel resolution to turn millimetre
     * sizes into points or pixels.
     */
    private static final double MM_PER_INCH = 25.4;

    /**
     * Assigned by the openPdfDocument factories and kept until close is called.
     */
    private PDDocument _pdf = null;

    /**
     * Counters appended to the names passed to PDImageXObject.createFromByteArray; each is
     * incremented after use, so successive images get barcode1, barcode2 and so on, or stamp1,
     * stamp2 and so on.
     */
    private int _barcodeIndex = 1;
    private int _stampIndex = 1;

    /**
     * Filled by addStampItem. putStamp draws all of these items onto each template and does not
     * clear the list, so the same items appear on every later stamp until clearStampItems is
     * called.
     */
    private final ArrayList<StampItem> _stampItems = new ArrayList<>();

    /**
     * Private so that instances only come from the openPdfDocument factories; the scope becomes
     * the object's parent scope in the scripting runtime.
     */
    private PdfDocument(Scriptable scope) {
        super();
        setParentScope(scope);
    }

    /**
     * Resolves the name through Core.mountfs before checking that the file exists, while the error
     * message shows the name as given. The stream is closed in finally whether or not
     * PDDocument.load succeeds.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, String fileName) throws IOException {
        PdfDocument pdfDoc = new PdfDocument(scope);

        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists()) {
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
        }
        InputStream is = new FileInputStream(file);
        try {
            pdfDoc._pdf = PDDocument.load(is);
            return pdfDoc;
        } finally {
            is.close();
        }
    }

    /**
     * A zero-size binary is rejected before any parsing; otherwise the PDF is read from the
     * binary's internal buffer.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, BinaryObject binary) throws IOException {
        PdfDocument pdfDoc = new PdfDocument(scope);
        if (binary.getSize() == 0) {
            throw new InformException(MESSAGE_EMPTYBINARY);
        }
        InputStream is = new ByteArrayInputStream(binary.getInternalBuffer());
        try{
            pdfDoc._pdf = PDDocument.load(is);
            return pdfDoc;
        } finally {
            is.close();
        }
    }

    /**
     * Accepts only FILE fields and BLOB fields whose raw type is BINARY. Other types are rejected
     * with their type in the message, and a BLOB of another raw type appears as BLOB followed by
     * its raw type in parentheses. If a FILE field's stream comes back null, the method logs a
     * warning and returns null instead of throwing, so callers must handle a null result.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, DatasourceField field) throws IOException {
        PdfDocument pdfDoc = new PdfDocument(scope);

        if (field.getIsNull()){
            throw new InformException(MESSAGE_EMPTYFIELD);
        }
        InputStream is = null;
        switch (field.getDataType()){
            case BLOB:
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY){
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "("+field.getDescriptor().getBlobRawType()+")"));
                }
                BinaryObject binary = ((BlobField)field).getAsBinary();
                assert binary != null;
                is = new ByteArrayInputStream(binary.getInternalBuffer());
                if(is == null){
                    Core.logger.warn("При открытии документа Pdf блоб-поле оказалось пустым.");
                    return null;
                }
                 break;
            case FILE:
                is = ((BlobFileField)field).openFileStream();
                if(is == null){
                    Core.logger.warn("При открытии документа Pdf файл-поле оказалось пустым.");
                    return null;
                }
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }
        assert is != null;
        // The stream from either branch is closed after loading, even when load throws.
        try {
            pdfDoc._pdf = PDDocument.load(is);
            return pdfDoc;
        } finally {
            is.close();
        }
    }

    @Override
    public String getClassName() {
        return "PdfDocument";
    }

    @FunctionTag
    public void close() throws IOException{
        _pdf.close();
    }

    @PropertyTag
    public int getpageCount(){
        return _pdf.getNumberOfPages();
    }

    /**
     * Builds the text to encode from a scalar or a script array, and null gives an empty string.
     * Null array elements are skipped. Without compression the pieces are joined as they are. With
     * compression every value is split on whitespace, '+' and '-'; each piece except the last is
     * cut to three characters, and all pieces are upper-cased. For example, "Ivan Petrov-Sidorov"
     * splits into Ivan, Petrov and Sidorov, giving IVAPETSIDOROV.
     */
    private String getCompressedStr(boolean useCompress, Object vals){
        if(vals == null)
            return "";
        StringBuilder result = new StringBuilder();
        // Holds one slot for the uncompressed scalar case; the other paths replace the whole
        // array.
        String[] arr = new String[1];
        if (vals instanceof NativeArray){
            ArrayList<String> arrList = new ArrayList<>();
            Object[] objArr = (((NativeArray)vals).toArray());
            for(Object obj : objArr) {
                if (obj != null) {
                    String str = obj.toString();
                    if (obj instanceof Number)
                        str = NumberConverter.doubleToString(((Number)obj).doubleValue());
                    // Array elements that are numbers are formatted by
                    // NumberConverter.doubleToString before any split. The pieces of all elements
                    // go into one list, so only the very last piece of the last element escapes
                    // truncation.
                    if (!useCompress)
                        arrList.add(str);
                    else
                        arrList.addAll(Arrays.asList(str.split("[\\s+-]")));
                }
            }
            arr = arrList.toArray(new String[0]);
        } else {
            // For a scalar, number formatting applies only without compression; with compression,
            // the String.valueOf form is split as it is.
            if(!useCompress) {
                arr[0] = String.valueOf(vals);
                if (vals instanceof Number)
                    arr[0] = NumberConverter.doubleToString(((Number)vals).doubleValue());
            } else
                arr = String.valueOf(vals).split("[\\s+-]");
        }
        if (!useCompress) {
            for(String val : arr)
                result.append(val);
        } else {
            // Consecutive separators yield empty pieces, which add nothing, and a piece of three
            // characters or fewer is kept whole.
            for (int i = 0; i < arr.length; ++i) {
                if (i == (arr.length - 1))
                    result.append(arr[i].toUpperCase());
                else {
                    if (arr[i].length() <= 3)
                        result.append(arr[i].toUpperCase());
                    else
                        result.append(arr[i].substring(0, 3).toUpperCase());
                }
            }
        }
        return result.toString();
    }

    /**
     * Renders the values as a barcode PNG, draws it on the 1-based page, and returns the encoded
     * text after compression. On an unrotated page the offsets are millimetres from the top-left
     * corner when useTopLeftOffset is set, and from the bottom-right corner otherwise.
     */
    @FunctionTag
    public String putBarcode(String barcodeType, int pageIndex, double widthMM, double heightMM, double offsetX, double offsetY,
                             boolean useTopLeftOffset, String orientation, boolean symbVisible, int resolution, boolean useCompress,
                             int bgColor, int borderWidthDesiredMM, Object vals) throws IOException, Exception {
        // Index 0, or any index above the page count, is rejected before any work is done.
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));
        PDPage page = _pdf.getPage(pageIndex - 1);
        // Page size comes from the bleed box in points. Dividing by 72 and multiplying by 25.4
        // gives millimetres, so an A4 box of 595.28 by 841.89 points becomes about 210 by 297 mm.
        PDRectangle vRect = page.getBleedBox();
        double pageHeight = vRect.getHeight() / 72f * MM_PER_INCH; // 1/72 inch = 25.4/72 mm = 0,3528mm
        double pageWidth = vRect.getWidth() / 72f * MM_PER_INCH; // 1/72 inch = 25.4/72 mm = 0,3528mm
        // This check compares against the unrotated box dimensions, even on a page rotated by 270
        // degrees.
        if (pageWidth < widthMM || pageHeight < heightMM)
            throw new InformException("Размеры баркода не должны превышать размеры страницы");
        // EAN-13 is used for an empty or unrecognised type name, and names match
        // case-insensitively. Only the enum ordinal is passed to BarcodeRequest.drawBarCode, so
        // the value depends on the declaration order of ZXing's BarcodeFormat.
        BarcodeFormat format = BarcodeFormat.EAN_13;
        if(!Strings.isVoid(barcodeType)){
            if(barcodeType.equalsIgnoreCase("EAN8"))
                format = BarcodeFormat.EAN_8;
            else if(barcodeType.equalsIgnoreCase("CODE39"))
                format = BarcodeFormat.CODE_39;
            else if(barcodeType.equalsIgnoreCase("CODE128"))
                format = BarcodeFormat.CODE_128;
            else if(barcodeType.equalsIgnoreCase("PDF417"))
                format = BarcodeFormat.PDF_417;
            else if(barcodeType.equalsIgnoreCase("QRCODE"))
                format = BarcodeFormat.QR_CODE;

        }
        // A resolution below 100 dpi falls back to 300. Sizes become pixels at that resolution: 40
        // mm at 300 dpi gives round(300 * 40 / 25.4) = round(472.44) = 472 pixels, and a 2 mm
        // border gives 24.
        int res = 300;
        if (resolution >= 100)
            res = resolution;
        int width = (int) Math.round((double) res * widthMM / MM_PER_INCH),
            height = (int) Math.round((double) res * heightMM / MM_PER_INCH),
            borderWidthDesired = (int) Math.round(res * borderWidthDesiredMM / MM_PER_INCH);
        String resultStr = getCompressedStr(useCompress, vals);
        int pageRotateAngle = page.getRotation(),
            orient;
        // Only a rotation of exactly 270 degrees is handled specially. It swaps the pixel width
        // and height and maps orientations as: other values 2, RightLeft 3, TopBottom 1, BottomTop
        // 0. Every other rotation, including 90 and 180, maps them to 0, 1, 2 and 3 in that same
        // order.
        switch (pageRotateAngle)
        {
            case 270:
                int buf = width;
                width = height;
                height = buf;
                orient = 2;
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 3;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 0;
                break;
            default:
                orient = 0;
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 2;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 3;
                break;
        }
        // The rendered PNG bytes are wrapped as an image XObject that belongs to _pdf.
        byte[] imageContent = BarcodeRequest.drawBarCode(null, format.ordinal(), resultStr,
                width, height,"PNG", orient, symbVisible, true, bgColor, borderWidthDesired);
        PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, imageContent, "barcode" + _barcodeIndex++);
        // On a 270-degree page the placed box swaps the millimetre width and height, to match the
        // swapped pixel image.
        double w, h;
        if (pageRotateAngle == 270) {
            w = heightMM;
            h = widthMM;
        } else {
            w = widthMM;
            h = heightMM;
        }
        // x and y locate the image's bottom-left corner in millimetres, measured from the left and
        // from the top. getTranslatedCoord then converts them to points and flips y. With top-left
        // offsets on an unrotated 297 mm page, offsetY 10 and h 20 give y = 30, which puts the
        // bottom edge 267 mm above the page bottom, about 756.9 points.
        double x = 0f, y = 0f;
        if (useTopLeftOffset){
            if (pageRotateAngle == 270) {
                x = pageWidth - offsetY - w;
                y = offsetX + h;
            } else {
                x = offsetX;
                y = offsetY + h;
            }
        } else {
            // In this branch, on an unrotated page, x keeps the image's right edge offsetX from
            // the right side. y = pageHeight - offsetY flips back to a bottom edge offsetY above
            // the page bottom.
            if (pageRotateAngle == 270) {
                x = offsetY;
                y = pageHeight - offsetX;
            } else {
                x = pageWidth - w - offsetX;
                y = pageHeight - offsetY;
            }
        }
        Point2D point = getTranslatedCoord(x, y, pageHeight);
        // Appending with compression and a graphics-state reset leaves the existing page content
        // intact. The stream must be closed before saving, and it is closed once drawing ends.
        try (PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
        }
        return resultStr;
    }

    /**
     * Queues one line of stamp text. posX and posY are whole millimetres that are converted to
     * 1/72-inch units and used as template pixels, with posY as the text baseline. fontStyle is a
     * bit set where 1 is bold and 2 is italic, so 3 is bold italic. Any align other than "center"
     * (case-insensitive) means left.
     */
    @FunctionTag
    public void addStampItem(String text, String fontName, int fontSize, int fontStyle, int posX, int posY, String align){
        if(align.equalsIgnoreCase("center"))
            _stampItems.add(new StampItem(text, fontName, fontSize, fontStyle, posX, posY, HorizontalAlign.CENTER));
        else
            _stampItems.add(new StampItem(text, fontName, fontSize, fontStyle, posX, posY, HorizontalAlign.LEFT));
    }

    @FunctionTag
    public void clearStampItems(){
        _stampItems.clear();
    }

    /**
     * Draws the queued text onto a decoded copy of stampTemplate, frames it with a bgColor border
     * and can rotate it. It then places the result as a PNG on the 1-based page, using
     * putBarcode's offset rules. The template is stretched to fill the area inside the border,
     * whatever its own pixel size.
     */
    @FunctionTag
    public void putStamp(int pageIndex, double widthMM, double heightMM, double offsetX, double offsetY, boolean useTopLeftOffset,
                         String orientation, int bgColor, int borderWidthDesiredMM, BinaryObject stampTemplate) throws IOException, Exception {
        if (stampTemplate == null || stampTemplate.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));
        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getBleedBox();
        double pageHeight = vRect.getHeight() / 72f * MM_PER_INCH; // 1/72 inch = 25.4/72 mm = 0,3528mm
        double pageWidth = vRect.getWidth() / 72f * MM_PER_INCH; // 1/72 inch = 25.4/72 mm = 0,3528mm
        if (pageWidth < widthMM || pageHeight < heightMM)
            throw new InformException("Размеры штампа не должны превышать размеры страницы");
        // The border is applied on both sides, so twice its width must stay below each dimension;
        // a 40 by 20 mm stamp allows a border of at most 9 mm.
        if ((borderWidthDesiredMM*2 >= widthMM || borderWidthDesiredMM*2 >= heightMM))
            throw new InformException("Отступ перекрывает размеры штампа");
        // Resolution is fixed at 300 dpi. width and height are the inner area left after removing
        // the border on both sides; for example, 40 mm gives 472 px, and a 2 mm border leaves 472
        // - 48 = 424.
        int res = 300;
        int widthOrg = (int) Math.round( ((double)res * widthMM / MM_PER_INCH) ),
                heightOrg = (int) Math.round( ((double)res * heightMM / MM_PER_INCH) ),
                borderWidthDesired = (int) Math.round( (res * borderWidthDesiredMM / MM_PER_INCH) ),
                width = widthOrg - borderWidthDesired*2,
                height = heightOrg - borderWidthDesired*2;
        // swap red and blue channels
        int r = (bgColor >> 16) & 255;
        int g = (bgColor >> 8) & 255;
        int b = bgColor & 255;
        // For example, 0x112233 becomes 0x332211; any alpha bits are dropped, and Color(int)
        // ignores them anyway.
        bgColor = r | g << 8 | b << 16;
        int orient = 0,
            pageRotateAngle = page.getRotation();
        // Uses the same orientation mapping as putBarcode, but here only codes 2 and 3 have an
        // effect: they turn the template by 90 or 270 degrees.
        switch (pageRotateAngle)
        {
            case 270:
                orient = 2;
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 3;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 0;
                break;
            default:
                orient = 0;
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 2;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 3;
                break;
        }

        // ImageIO returns null for bytes that no installed reader recognises, and that case is
        // reported as a bad image format.
        BufferedImage sti = ImageIO.read(new ByteArrayInputStream(stampTemplate.getInternalBuffer()));
        if(sti == null)
            throw new InformException("Некорректный формат рисунка");
        // Text is drawn in black directly onto the decoded template, before any rotation, so item
        // positions are relative to the unrotated template.
        Graphics2D stg = sti.createGraphics();
        stg.setColor(new Color(0));
        for(int i = 0; i < _stampItems.size(); i++){
            StampItem item = _stampItems.get(i);
            if(item != null) {
                // Bit 0 of fontStyle selects bold and bit 1 selects italic; the font is then
                // derived at the item's point size.
                Font font = getFont(item.fontName,(item.fontStyle & 1) != 0,(item.fontStyle & 2) != 0);
                font = font.deriveFont((float)item.fontSize);
                stg.setFont(font);
                FontMetrics fm = stg.getFontMetrics();
                int textWidth = fm.stringWidth(item.text);
                // Positions go through the same millimetre-to-point conversion as page
                // coordinates, but are used as template pixels: posX 10 lands at round(28.35) =
                // 28.
                int x = (int) Math.round(mmTo1_72inch(item.posX)),
                        y = (int) Math.round(mmTo1_72inch(item.posY));
                stg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
                int xr = x;
                switch (item.align){
                    case CENTER :
                        // Centring works within the span from x to the template's right edge. A
                        // 600-pixel template with x = 20 and a 100-pixel text gives 20 + (600 - 20
                        // - 100) / 2 = 260.
                        xr = x + Math.round((sti.getWidth() - x - textWidth) / 2);
                        stg.drawString(item.text, xr, y);
                        break;
                    case LEFT :
                    default:
                        stg.drawString(item.text, xr, y);
                        break;
                }
            }
        }
        stg.dispose();

        // For a 90 or 270 degree turn, the canvas and the placed size are swapped, so a 40 by 20
        // mm stamp becomes a 20 by 40 mm image on the page.
        if (orient == 2 || orient == 3) {
            double buffFloat = heightMM;
            heightMM = widthMM;
            widthMM = buffFloat;
            int buffInt = heightOrg;
            heightOrg = widthOrg;
            widthOrg = buffInt;
        }

        // The canvas is filled with the background colour first, which leaves a border of
        // borderWidthDesired pixels visible around the template.
        BufferedImage image = new BufferedImage(widthOrg, heightOrg, BufferedImage.TYPE_INT_RGB);
        Graphics2D gi = image.createGraphics();
        gi.setColor(new Color(bgColor));
        gi.fillRect(0, 0, widthOrg, heightOrg);
        if (orient != 2 && orient != 3)
            gi.drawImage(sti, borderWidthDesired, borderWidthDesired, width , height, null);
        else {
            // The rotated copy has the template's width and height exchanged, and the translate
            // and rotate about its centre turn the template into it. It is then stretched to
            // height by width, which matches the inner area of the swapped canvas.
            int stiW = sti.getWidth();
            int stiH = sti.getHeight();
            BufferedImage dest = new BufferedImage(stiH, stiW, sti.getType());
            Graphics2D graphics2D = dest.createGraphics();
            if (orient == 2) {
                graphics2D.translate((stiH - stiW) / 2, (stiH - stiW) / 2);
                graphics2D.rotate(Math.PI / 2, stiH / 2, stiW / 2);
            } else {
                graphics2D.translate((stiW - stiH) / 2, (stiW - stiH) / 2 + 1);
                graphics2D.rotate(3 * Math.PI / 2, stiH / 2, stiW / 2);
            }
            graphics2D.drawRenderedImage(sti, null);
            gi.drawImage(dest, borderWidthDesired, borderWidthDesired, height, width, null);
        }
        gi.dispose();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encoded as PNG so PDFBox can build the image XObject from the bytes.
        ImageIO.write(image, "PNG", stream);
        byte[] imageContent = stream.internalBuffer();
        PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, imageContent, "stamp" + _stampIndex++);
        // w and h already reflect any swap made above, so the placement below matches the rotated
        // image.
        double h = heightMM,
               w = widthMM;
        double x = 0f, y = 0f;
        if (useTopLeftOffset){
            if (pageRotateAngle == 270) {
                x = pageWidth - offsetY - w;
                y = offsetX + h;
            } else {
                x = offsetX;
                y = offsetY + h;
            }
        } else {
            if (pageRotateAngle == 270) {
                x = offsetY;
                y = pageHeight - offsetX;
            } else {
                x = pageWidth - w - offsetX;
                y = pageHeight - offsetY;
            }
        }
        Point2D point = getTranslatedCoord(x, y, pageHeight);
        // Uses the same append mode as putBarcode; closing the stream when drawing ends writes the
        // image onto the page.
        try (PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
        }
    }

    @FunctionTag
    public BinaryObject toBinary() throws IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _pdf.save(out);
        return new BinaryObject(out.toByteArray());
    }

    /**
     * Converts millimetres to 1/72-inch units: 25.4 mm maps to 72, so 10 mm is 10 / 25.4 * 72 ≈
     * 28.35.
     */
    private static double mmTo1_72inch(double mm){
        return mm / MM_PER_INCH * 72.0;
    }

    /**
     * Converts a position measured in millimetres from the top into points measured from the
     * bottom. With deltaY 297 and y 30, the resulting y is 267 mm, about 756.9 points.
     */
    private static Point2D getTranslatedCoord(double x, double y, double deltaY){
        return new Point2D.Double(mmTo1_72inch(x), mmTo1_72inch(deltaY - y));
    }
    
    /**
     * Fonts loaded from disk are cached per family and style in static fields, so every
     * PdfDocument shares them and later lookups reuse them without reading the file again.
     */
    private static Font _arial = null;
    private static Font _arialbd = null;
    private static Font _arialbi = null;
    private static Font _ariali = null;
    private static Font _cour = null;
    private static Font _courbd = null;
    private static Font _courbi = null;
    private static Font _couri = null;
    private static Font _tahoma = null;
    private static Font _tahomabd = null;
    private static Font _times = null;
    private static Font _timesbd = null;
    private static Font _timesbi = null;
    private static Font _timesi = null;
    /**
     * The font file index, created on the first font lookup that misses the cache and kept
     * afterwards.
     */
    private static IniFile _ini = null;

    /**
     * Maps a family name (case-insensitive) and a style to a cache slot. Arial and Courier New
     * have four slots each. Tahoma has only regular and bold, so italic is ignored for it. Any
     * other name uses the Times slots. The boolean flags record which slot was chosen, so a font
     * loaded on a cache miss is stored back into that slot.
     */
    private Font getFont(String fontName, boolean isBold, boolean isItalic) throws Exception {
        Font font;
        boolean 
        isArial = false,
        isArialbd = false,
        isArialbi = false,
        isAriali = false,
        isCour = false, 
        isCourbd = false, 
        isCourbi = false,
        isCouri = false, 
        isTahoma = false, 
        isTahomabd = false,
        isTimes = false, 
        isTimesbd = false, 
        isTimesbi = false, 
        isTimesi = false;
        if(fontName.equalsIgnoreCase("Arial")){
                if(isBold && isItalic){
                    font = _arialbi;
                    isArialbi = true;
                }
                else if (isBold && !isItalic){
                    font = _arialbd;
                    isArialbd = true;
                }
                else if (!isBold && isItalic){
                    font = _ariali;
                    isAriali = true;
                }
                else{
                    font = _arial;
                    isArial = true;
                }
            }
            else {
                if(fontName.equalsIgnoreCase("Tahoma")){
                    if(isBold){
                        font = _tahomabd;
                        isTahomabd = true;
                    }
                    else{
                        font = _tahoma;
                        isTahoma = true;
                    }
                }
                else
                if(fontName.equalsIgnoreCase("Courier New")){
                    if(isBold && isItalic){
                        font = _courbi;
                        isCourbi = true;
                    }
                    else if (isBold && !isItalic){
                        font = _courbd;
                        isCourbd = true;
                    }
                    else if (!isBold && isItalic){
                        font = _couri;
                        isCouri = true;
                    }
                    else{
                        font = _cour;
                        isCour = true;
                    }
                }
                else{//any other name - Times New Roman by default
                    if(isBold && isItalic){
                        font = _timesbi;
                        isTimesbi = true;
                    }
                    else if (isBold && !isItalic){
                        font = _timesbd;
                        isTimesbd = true;
                    }
                    else if (!isBold && isItalic){
                        font = _timesi;
                        isTimesi = true;
                    }
                    else{
                        font = _times;
                        isTimes = true;
                    }
                }

        }

        // On a cache miss, the file path is looked up in the INI index by the name as given, not
        // by the slot's family. A missing file raises an error, and nothing is cached.
        if(font == null){
            String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
            File file = new File(fileName);
            if(!file.exists())
                throw new InformException("The file doesn't exist: " + fileName);
            try (FileInputStream fin = new FileInputStream(file)) {
                font = Font.createFont(Font.TRUETYPE_FONT, fin);
                if(isArial)
                    _arial = font;
                if(isArialbd)
                    _arialbd = font;
                if(isArialbi)
                    _arialbi = font;
                if(isAriali)
                    _ariali = font;
                if(isCour)
                    _cour = font;
                if(isCourbd)
                    _courbd = font;
                if(isCourbi)
                    _courbi = font;
                if(isCouri)
                    _couri = font;
                if(isTahoma)
                    _tahoma = font;
                if(isTahomabd)
                    _tahomabd = font;
                if(isTimes)
                    _times = font;
                if(isTimesbd)
                    _timesbd = font;
                if(isTimesbi)
                    _timesbi = font;
                if(isTimesi)
                    _timesi = font;
            }
        }
        return font;
    }


    /**
     * Creates the shared IniFile lazily, so the fonts directory and its INI files are read only on
     * the first lookup.
     */
    String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic) throws Exception{
        if(_ini == null)
            _ini = new IniFile();
        return _ini.getFontFileNameFromINI( fontName,  isBold,  isItalic);
    }
    /**
     * One queued line of stamp text, with its font, size, style bits, position in millimetres and
     * alignment.
     */
    private class StampItem{
        public String text, fontName;
        public int fontSize, fontStyle, posX, posY;
        public HorizontalAlign align;

        public StampItem(String text,
                         String fontName,
                         int fontSize,
                         int fontStyle,
                         int posX, int posY,
                         HorizontalAlign hAlign){
            this.text = text;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontStyle = fontStyle;
            this.posX = posX;
            this.posY = posY;
            this.align = hAlign;
        }
    }

    /**
     * Reads the font index INI text from the home fonts directory when constructed and answers
     * font-file lookups from the parsed sections.
     */
    public static class IniFile{
        /**
         * Matches a whole line such as "[arialbd.ttf]" and captures the text between the brackets.
         */
        final Pattern _section = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
        /**
         * The key is everything before the first '=', so values may themselves contain '='.
         */
        final Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
        /**
         * Maps each section name to its keys and values; a repeated key keeps the last value read.
         */
        final Map<String, Map<String, String>> _entries = new HashMap<>();
        /**
         * Raw bytes of every INI file read, joined in order before parsing.
         */
        final ByteArrayOutputStream _iniContent = new ByteArrayOutputStream();
        private static final String FONTS_INI_KEY = "fonts.ini";

        /**
         * Throws if the fonts directory is missing or if no INI content was read.
         */
        public IniFile() throws Exception{
            prepareIniContent();
            load();
        }

        public String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic){
            // Section names are font file names; each section has the keys
            // "name" and "style" (0, bold, italic or bold,italic).
            String fontFileName = "";
            // The wanted style must match the stored value exactly apart from case, for example
            // "bold,italic" with no space. Regular is "0", which is also the default when a
            // section has no style key.
            String styleComp = "0";
            if (isBold && !isItalic) {
                styleComp = "bold";
            } else if (!isBold && isItalic) {
                styleComp = "italic";
            } else if (isBold && isItalic) {
                styleComp = "bold,italic";
            }
            // Sections are scanned in HashMap order, so when two sections match, which one wins is
            // not defined. For example, a section [arialbd.ttf] with name=Arial and style=bold
            // answers a lookup for Arial bold.
            for (Map.Entry<String, Map<String, String>> pair : _entries.entrySet()) {
                fontFileName = pair.getKey();
                String name = getString(fontFileName, "name", "");
                String style = getString(fontFileName, "style", "0");
                if ((fontName.compareToIgnoreCase(name) == 0) && (style.compareToIgnoreCase(styleComp) == 0))
                    break;
                else
                    fontFileName = "";
            }
            // With no matching section, the Tahoma files are used, bold or regular according to
            // isBold alone.
            if(fontFileName.isEmpty()){
                if(isBold)
                    fontFileName = "tahomabd.ttf";
                else
                    fontFileName = "tahoma.ttf";
            }
            // The returned path is the section name, or the Tahoma fallback, joined to
            // HomePath/fonts.
            return Ini.HomePath + File.separator + "fonts" + File.separator + fontFileName;
        }

        /**
         * fonts.ini takes precedence. Only when it is absent are all files ending in .ini in the
         * directory read, in the order File.list returns them.
         */
        private void prepareIniContent() throws Exception{
            String dirPath = Ini.HomePath + File.separator + "fonts";
            File dir = new File(dirPath);
            if(!dir.exists())
                throw new InformException("The directory 'Fonts' doesn't exist in the root path.");
            File fontFile = new File(dir, FONTS_INI_KEY);
            if(fontFile.exists())
                readFile(fontFile);
            else{
                for(String fileName : dir.list()) {
                    if (fileName.endsWith(".ini")) {
                        fontFile = new File(dir, fileName);
                        if(fontFile.exists())
                            readFile(fontFile);
                    }
                }
            }
        }

        /**
         * Bytes are decoded with the platform default charset. Lines before the first section
         * header, and lines that are neither headers nor key=value pairs, are ignored; keys and
         * values are trimmed.
         */
        private void load() throws Exception {
            if(_iniContent.size() == 0)
                throw new InformException("Ini-file content is empty!");
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_iniContent.internalBuffer())))) {
                String line;
                String section = null;
                while ((line = br.readLine()) != null) {
                    Matcher m = _section.matcher(line);
                    if(m.matches()) {
                        // A new header switches the target section; a section with no key lines
                        // never gets an entry in _entries.
                        section = m.group(1).trim();
                    } else if (section != null) {
                        m = _keyValue.matcher(line);
                        if(m.matches()) {
                            String key = m.group(1).trim();
                            String value = m.group(2).trim();
                            Map<String, String> kv = _entries.get(section);
                            if(kv == null) {
                                _entries.put(section, kv = new HashMap<>());
                            }
                            kv.put(key, value);
                        }
                    }
                }
            }
        }

        /**
         * Returns the default when the section or the key is absent, so the result is null only if
         * the default is null.
         */
        private String getString(String section, String key, String defaultvalue) {
            Map<String, String> kv = _entries.get(section);
            if(kv == null) {
                return defaultvalue;
            }
            String res = kv.get(key);
            if(res == null) {
                return defaultvalue;
            }
            return res;
        }

        /**
         * Appends the file's bytes to _iniContent in 4 KB chunks; several files are joined with
         * nothing inserted between them.
         */
        private void readFile(File fontFile) throws Exception {
            try (FileInputStream fin = new FileInputStream(fontFile)) {
                int n = 0;
                byte[] buf = new byte[4096];
                while ((n = fin.read(buf)) > -1)
                    _iniContent.write(buf, 0, n);
            }
        }

    }
}
