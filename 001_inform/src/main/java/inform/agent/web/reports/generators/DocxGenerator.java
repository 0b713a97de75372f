/*
 * Turns a report Document into a Word .docx package with Apache POI XWPF, and sets the HTTP
 * headers for downloading it. generateBody creates the XWPFDocument and walks each section,
 * writing paragraphs, tables and page breaks into the body. It then attaches page size and margins
 * to each section, decides which header and footer parts to create, and puts page-number fields
 * into them. Each section's header and footer content is filled in last, and the package is
 * written out. The helper methods all use the docx field and the header/footer fields that
 * generateBody sets, so they only work during that call. Lengths from the report are in
 * millimetres and go through docXunit/docXunitStr to become twips.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.ImageInfo;
import inform.agent.web.utils.VerticalAlign;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHexColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalAlignRun;

/**
 * The header and footer fields and _useTitlePage are not reset by generateBody, which only
 * replaces docx. If generateBody runs again on the same instance, they keep the values from the
 * earlier run.
 */
public class DocxGenerator  implements WebReportGenerator {
    /**
     * 1440 twips per inch divided by 25.4 mm per inch gives about 56.694. So 10 mm becomes 566.94,
     * which is truncated to 566 twips.
     */
    private final static double TWIPS = 56.694; // twips per millimetre
    private final static long MAGIC_SPACING_PT = 20;
    private final Document doc;
    private final String caption;

    /**
     * Created at the start of generateBody. Every generate* helper writes into it, so none of them
     * may run before that call.
     */
    private CustomXWPFDocument docx;
    /**
     * When set, a titlePg flag is added to the first section's properties, so page one uses the
     * FIRST header and footer parts. It also gates whether those first-page parts are created at
     * all.
     */
    private boolean _useTitlePage = false;

    /**
     * The four header/footer parts stay null unless generateBody creates them. A null part passed
     * to generateComponents sends that content to the body.
     */
    private XWPFHeader defaultHeader = null;
    private XWPFHeader firstHeader = null;
    private XWPFFooter defaultFooter = null;
    private XWPFFooter firstFooter = null;
    /**
     * Parsed once in generateBody from an Arial, 8 pt (sz 16 half-points) run-properties fragment.
     * setCellParaPr copies it into the paragraph properties of each simple table cell.
     */
    private XmlToken xmlCellParaPrToken = null;

    /**
     * The caption is percent-encoded as UTF-8 for the extended filename parameter. URLEncoder
     * turns spaces into '+', and replace turns them back, so "a b" stays "a b". A literal '+' in
     * the caption is already encoded as %2B, so replace leaves it alone.
     */
    public DocxGenerator(Document doc, String caption) throws Exception {
        this.doc = doc;
        this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
        _useTitlePage = false;
    }

    @Override
    public void generateHeaders(HttpServletResponse resp) throws Exception {
        // The standard MIME type for a WordprocessingML (.docx) package.
        resp.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // The extended filename form carries charset, language tag and the percent-encoded
        // caption. An empty caption yields "noname.docx".
        resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.docx\"",caption.isEmpty()?"noname":caption));
    };

    /**
     * WIDTH maps to BOTH, which is justified text. Any value not listed falls back to LEFT.
     */
    private ParagraphAlignment convertToXWPFHAlignment(HorizontalAlign val) {
        switch (val) {
            case LEFT: return ParagraphAlignment.LEFT ;
            case CENTER: return ParagraphAlignment.CENTER ;
            case RIGHT: return ParagraphAlignment.RIGHT ;
            case WIDTH: return ParagraphAlignment.BOTH ;
            default: return ParagraphAlignment.LEFT ;
        }
    }

    /**
     * The int holds the first output byte in its low 8 bits, then the second, then the third. So
     * 0x0080FF gives "FF8000", and 0x123456 gives "563412". Bits above the low 24 are ignored.
     */
    private String getColorString(int c) throws InformException {
        return String.format("%02X%02X%02X",(c & 0xFF),
                ((c >> 8) & 0xFF),
                ((c >> 16) & 0xFF));
    }

    /**
     * Formats a run through the XWPFRun API. It is used for cell value text and page-number
     * captions, unlike fillTextProps, which works on raw CTR runs.
     */
    private void fillFontProps(Font f, XWPFRun run) throws InformException {
        // style bits: 1 - bold, 2 - italic, 4 - underline, 8 - strike
        run.setColor(getColorString(f.getColor()));
        // Each flag is tested separately, so a style of 5 gives bold plus underline.
        run.setBold((f.getStyle() & 1) != 0);
        run.setItalic((f.getStyle() & 2) != 0);
        run.setStrikeThrough((f.getStyle() & 8) != 0);
        // Underline is only ever turned on here. An already underlined run keeps its underline
        // when the bit is clear.
        if ((f.getStyle() & 4) != 0) {
            run.setUnderline(UnderlinePatterns.SINGLE);
        }
        String fontName = f.getName();
        int fontSize = f.getSize();
        // getRPr is read without a null check, so this must stay after the setters above, which
        // give the run its properties element.
        CTFonts fonts = run.getCTR().getRPr().addNewRFonts();
        fonts.setAscii(fontName);
        fonts.setHAnsi(fontName);
        fonts.setCs(fontName);
        // Takes whole points. POI stores the value in half-points, so 10 becomes sz 20.
        run.setFontSize(fontSize);
    }

    /**
     * Builds run properties directly in XML for runs made by convertTextToRun. It always adds a
     * new rPr, so it must be called once per run and after the run has been created.
     */
    private void fillTextProps(CTR ctr, DocText text) throws InformException {
        Font f = text.getFont();
        CTRPr rPr = ctr.addNewRPr();
        // Same style bits as fillFontProps (1 bold, 2 italic, 4 underline, 8 strike). Here each
        // flag adds an element only when it is set.
        rPr.addNewColor().xsetVal(createHEXColor(f.getColor()));
        if ((f.getStyle() & 1) != 0) rPr.addNewB();
        if ((f.getStyle() & 2) != 0) rPr.addNewI();
        if ((f.getStyle() & 8) != 0) rPr.addNewStrike();
        if ((f.getStyle() & 4) != 0) rPr.addNewU().setVal(STUnderline.SINGLE);
        // Superscript is expressed as a vertical-alignment run property, not as a font change.
        if (f.getSup()) {
            rPr.addNewVertAlign().setVal(STVerticalAlignRun.SUPERSCRIPT);
        }
        CTFonts fonts = rPr.addNewRFonts();
        fonts.setAscii(f.getName());
        fonts.setHAnsi(f.getName());
        fonts.setCs(f.getName());
        // sz is measured in half-points, so a 12 pt font writes 24.
        rPr.addNewSz().setVal(BigInteger.valueOf(2 * f.getSize()));
        // 536870911 means a transparent background
        if (text.getEffectiveColor() != 536870911) {
            // Run shading fills the background behind this run's characters only.
            rPr.addNewShd().xsetFill(createHEXColor(text.getEffectiveColor()));
        }
    }

    /**
     * Field kind 0 is literal text, 1 is a PAGE field and 2 is a NUMPAGES field. For the two
     * fields, the bracketed text is what the run shows until Word updates the field.
     */
    private void convertTextToRun(DocText t, XWPFParagraph paragraph) throws InformException {
        CTP ctp = paragraph.getCTP();
        CTR ctr = null;
        CTSimpleField field = null ;
        switch (t.getDocumentWriterFiedKind()) {
        case 0:
            ctr = ctp.addNewR();
            // A text that is exactly one tab becomes a w:tab element rather than a literal tab
            // character inside w:t.
            if( "\t".equals(t.getText())){
                ctr.addNewTab();
            } else {
                String allText = t.getText();
            // String.split drops trailing empty strings, so "a\n" gives one line with no break. An
            // empty text gives one empty line. "a\nb" becomes t("a"), br, t("b") within one run.
            String[] Lines = allText.split("\n");

            for (int i=0;i < Lines.length;i++){
                CTText text = ctr.addNewT();
                // Without preserve, leading and trailing spaces in each w:t would be collapsed by
                // Word.
                text.setSpace(SpaceAttribute.Space.PRESERVE);
                text.setStringValue(Lines[i]);
                if(i<Lines.length-1) ctr.addNewBr();
            }
        }
        break;
        case 1:
            // A simple field wraps its result run. The instruction name tells Word which value to
            // show when fields are recalculated.
            field = ctp.addNewFldSimple();
            ctr = field.addNewR();
            field.setInstr("PAGE");
            ctr.addNewT().setStringValue("[№ стр]");
            break;
        case 2:
            field = ctp.addNewFldSimple();
            ctr = field.addNewR();
            field.setInstr("NUMPAGES");
            ctr.addNewT().setStringValue("[Кол-во стр]");
            break;
        default:
            break;
        }
        fillTextProps(ctr, t);
    }

    /**
     * Returns without doing anything when any argument is null or the section has background image
     * ID 0. Image data that is null also adds nothing.
     */
    private void writeBackgroundImage(CustomXWPFDocument docx, DocSection s, XWPFParagraph paragraph) throws Exception{
        if(docx == null || s == null || paragraph == null) return;
        if(s.getBGImageID() == 0) return;

        byte[] data = s.getBGImageContent();
        String blipId = "";
        if(data != null)
        {
            final ByteArrayInputStream bs = new ByteArrayInputStream(data);
            ImageInfo ii = new ImageInfo();

            ii.setInput(bs);
            // An image whose format ImageInfo cannot recognise aborts generation with an exception
            // instead of being skipped.
            if(!ii.check()) throw  new Exception("Unsupported image format");


            // Detected formats 0 to 3 map to JPEG, GIF, PNG and BMP. insertPicture uses the same
            // numbering when it auto-detects.
            switch(ii.getFormat())
            {
            case 0 :
                blipId = docx.addPictureData(data,
                        XWPFDocument.PICTURE_TYPE_JPEG);
                break;
            case 1 :
                blipId = docx.addPictureData(data,
                        XWPFDocument.PICTURE_TYPE_GIF);
                break;
            case 2 :
                blipId = docx.addPictureData(data,
                        XWPFDocument.PICTURE_TYPE_PNG);
                break;
            case 3 :
                blipId = docx.addPictureData(data,
                        XWPFDocument.PICTURE_TYPE_BMP);
                break;
            default: break;
            }
            // Size and position come from the section's background fields. The extra true argument
            // goes to CustomXWPFDocument.createPicture.
            docx.createPicture(paragraph, blipId, s.getBGWidth(), s.getBGHeight(),s.getBGLeft(),s.getBGTop()
                    ,true);
        }
    }

    /**
     * Picture data must be registered in the part that displays it, so images in a header or
     * footer go to that part and body images go to the document. Image type codes are 1 BMP, 3
     * WMF, 4 EMF, 5 GIF, 6 JPEG and 7 PNG. When data is null, nothing is inserted and the image is
     * not passed to addImage.
     */
    private void insertPicture(XWPFParagraph paragraph, DocImage im,XWPFHeaderFooter header) throws Exception{
        byte[] data = im.getImageContent();
        String blipId = "";
        if(data != null)
        {
            int imageType = im.getImageType();
            // type 0: detect the format from the image data
            if (imageType == 0)
            {
                final ByteArrayInputStream bs = new ByteArrayInputStream(data);
                ImageInfo ii = new ImageInfo();

                ii.setInput(bs);
                if(!ii.check()) throw  new Exception("Unsupported image format");

                switch(ii.getFormat())
                {
                // Converts ImageInfo's format number into this method's type codes. A detected 0
                // (JPEG) becomes 6, 1 (GIF) becomes 5, 2 (PNG) becomes 7 and 3 (BMP) becomes 1.
                case 0 : imageType = 6; break;
                case 1 : imageType = 5; break;
                case 2 : imageType = 7; break;
                case 3 : imageType = 1; break;
                default: break;
                }
            }
            switch(imageType)
            {
            case 1 :
                // The parameter is typed XWPFHeaderFooter, so this branch serves footers as well
                // as headers.
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_BMP);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_BMP);
                }
                break;
            case 3 :
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_WMF);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_WMF);
                }
                break;
            case 4 :
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_EMF);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_EMF);
                }
                break;
            case 5 :
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_GIF);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_GIF);
                }
                break;
            case 6 :
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_JPEG);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_JPEG);
                }
                break;
            case 7 :
                if(header==null ) {
                    blipId = docx.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_PNG);}
                else if(header!=null ) {
                    blipId = header.addPictureData(data,
                            XWPFDocument.PICTURE_TYPE_PNG);
                }
                break;
            default: break;
            }
            // The blip id names the relation created just above, in whichever part received the
            // data.
            docx.createPicture(paragraph, blipId, im.getWidth(), im.getHeight());
            // The image is handed back to the report Document only after it has been placed in the
            // output.
            doc.addImage(im);
        }
    }

    /**
     * Always writes into the body, even when generateComponents is processing header or footer
     * content. The page break sits in its own new paragraph with a single run.
     */
    private void generatePageBreak() throws Exception {
        assert (this.docx != null);
        XWPFParagraph paragraph = docx.createParagraph();
        XWPFRun run = paragraph.createRun();
        run.addBreak(BreakType.PAGE);
    }

    /**
     * The paragraph goes to one of three places: a cell if one is given, otherwise the header or
     * footer if one is given, otherwise the body. In a cell, paragraph 0 reuses the empty paragraph
     * every new cell already has, so the cell does not start with a blank line.
     */
    private void generateParagraph(DocParagraph p, XWPFHeaderFooter header,XWPFTableCell cell, int parIndex) throws Exception {
        assert (this.docx != null);
        XWPFParagraph paragraph = null;
        if(cell == null){
            if(header == null)
                paragraph = docx.createParagraph();
            else
                paragraph = header.createParagraph();
        }
        else{
            if(parIndex == 0)  paragraph = cell.getParagraphs().get(0) ;
            else           paragraph = cell.addParagraph();
        }
        // The left margin in millimetres becomes a twip indent. For example, 5 mm gives 283.
        paragraph.setIndentFromLeft((int) docXunit(p.marginLeft()));
        // The pPr that setIndentFromLeft has written into is reused rather than adding another.
        CTPPr pPr = paragraph.getCTP().isSetPPr() ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();
        if(p.getEffectiveColor() != 536870911){
            pPr.addNewShd().xsetFill(createHEXColor(p.getEffectiveColor()));
        }
        // Before and after spacing come from the top and bottom margins. A line value of 240 under
        // the default auto rule means single line spacing.
        CTSpacing spacing = pPr.addNewSpacing();
        spacing.setBefore(new BigInteger(docXunitStr(p.marginTop())));
        spacing.setAfter(new BigInteger(docXunitStr(p.marginBottom())));
        spacing.setLine(BigInteger.valueOf(240));
        // Each side gets a border element even when its style is 0. In that case processBorder
        // writes NIL, which removes any inherited border.
        CTPBdr bord = pPr.addNewPBdr();
        Borders borders = p.getBorders();
        processBorder(borders.getBottomColor(), borders.getBottom(), bord.addNewBottom());
        processBorder(borders.getTopColor(), borders.getTop(), bord.addNewTop());
        processBorder(borders.getLeftColor(), borders.getLeft(), bord.addNewLeft());
        processBorder(borders.getRightColor(), borders.getRight(), bord.addNewRight());

        // Paragraphs and tables cannot be nested inside a paragraph and raise InformException.
        // Text becomes runs and images become inline pictures. Any other component type is
        // ignored.
        for (DocComponent cm : p.components()) {
            switch(cm.getType()) {
            case PARAGRAPH : throw new InformException("Попытка вставки параграфа в параграф");
            case TABLE : throw new InformException("Попытка вставки таблицы в параграф");
            case TEXT : convertTextToRun((DocText) cm, paragraph); break;
            case IMAGE :
                DocImage im = (DocImage) cm;
                insertPicture(paragraph, im,header);
                break;
            default : break;
            }
        }
        // Alignment is applied after the runs are added and uses the same mapping as table cells.
        paragraph.setAlignment(convertToXWPFHAlignment(p.align()));
    }

    /**
     * Same mapping as convertToXWPFHAlignment, but into the raw STJc enum that table justification
     * needs.
     */
    private STJc.Enum convertToJcAlign(HorizontalAlign val) {
        switch (val) {
            case LEFT: return STJc.LEFT ;
            case CENTER: return STJc.CENTER ;
            case RIGHT: return STJc.RIGHT ;
            case WIDTH: return STJc.BOTH ;
            default: return STJc.LEFT ;
        }
    }

    /**
     * Wraps the colour string in the XMLBeans hex type that xsetVal and xsetFill require.
     */
    private STHexColor createHEXColor(int color) throws InformException {
        STHexColor c = STHexColor.Factory.newInstance();
        c.setStringValue(getColorString(color));
        return c;
    }

    /**
     * The colour is written for every style, including NIL. Styles 2, 3 and 4 are all THICK, with
     * sz 8, 16 and 24 in eighths of a point (1, 2 and 3 pt). Codes outside 0 to 5 give NONE.
     */
    private void processBorder(int s_borderColor, int s_borderStyle, CTBorder d_border) throws InformException {
        d_border.xsetColor(createHEXColor(s_borderColor));
        switch (s_borderStyle) {
            case 0 : d_border.setVal(STBorder.NIL); break;
            case 1 : d_border.setVal(STBorder.DOTTED); break;
            case 2 : d_border.setSz(new BigInteger("8")); d_border.setVal(STBorder.THICK); break;
            case 3 : d_border.setSz(new BigInteger("16")); d_border.setVal(STBorder.THICK); break;
            case 4 : d_border.setSz(new BigInteger("24")); d_border.setVal(STBorder.THICK); break;
            case 5 : d_border.setVal(STBorder.DOUBLE); break;
            default : d_border.setVal(STBorder.NONE); break;
        }
    }

    /**
     * Word cells have no baseline alignment, so BASELINE becomes BOTTOM. Unlisted values become
     * CENTER.
     */
    private XWPFTableCell.XWPFVertAlign convertToXWPFVertAlign(VerticalAlign val) {
        switch (val) {
            case TOP : return XWPFTableCell.XWPFVertAlign.TOP ;
            case BOTTOM : return XWPFTableCell.XWPFVertAlign.BOTTOM ;
            case MIDDLE : return XWPFTableCell.XWPFVertAlign.CENTER ;
            case BASELINE : return XWPFTableCell.XWPFVertAlign.BOTTOM ;
            default : return XWPFTableCell.XWPFVertAlign.CENTER ;
        }
    }


    /**
     * Orientation 0 leaves the cell unchanged. Value 1 rotates text to read bottom-to-top (btLr),
     * and any other non-zero value reads top-to-bottom (tbRl).
     */
    private static void setCellTextDirection(int textOrientationValue, XWPFTableCell cell) throws Exception {
        if (textOrientationValue == 0 || cell == null) return;
        CTTcPr cPr =  cell.getCTTc().getTcPr();
        if (cPr == null) cPr = cell.getCTTc().addNewTcPr();


        String xmlStr = "";
        if (textOrientationValue == 1) {
            xmlStr = "<w:textDirection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:val=\"btLr\" />";
        }
        else {
            xmlStr = "<w:textDirection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:val=\"tbRl\" />";
        }
        XmlToken xmlToken = null;
        try {
            xmlToken = XmlToken.Factory.parse(xmlStr);
        } catch (XmlException xe) {
            xe.printStackTrace();
        }
        // set copies the parsed fragment over the cell properties and replaces what they held.
        // That is why generateCell calls this before it adds shading, borders and width.
        cPr.set(xmlToken);

    }

    /**
     * ppr.set replaces all existing paragraph properties with the Arial 8 pt template. Callers
     * must therefore set indents, spacing and alignment after this call. With a null cell, or a
     * cell without a font, only the template remains, and it sizes the empty paragraph mark.
     */
    private void setCellParaPr(CTPPr ppr,DocCell cell) throws Exception   {
        if (ppr == null) return;

        ppr.set(xmlCellParaPrToken);

        if (cell == null) return;

        Font f = cell.getFont();
        if (f == null) return;

        // getRPr, getRFonts, getSz and getSzCs return the elements the template just supplied.
        // Without the template they would be null.
        CTParaRPr rPr = ppr.getRPr();
        rPr.addNewColor().xsetVal(createHEXColor(f.getColor()));
        if ((f.getStyle() & 1) != 0) rPr.addNewB();
        if ((f.getStyle() & 2) != 0) rPr.addNewI();
        if ((f.getStyle() & 8) != 0) rPr.addNewStrike();
        if ((f.getStyle() & 4) != 0) rPr.addNewU().setVal(STUnderline.SINGLE);

        CTFonts fonts = rPr.getRFonts();
        fonts.setAscii(f.getName());
        fonts.setHAnsi(f.getName());
        fonts.setCs(f.getName());
        // Both the Latin and the complex-script sizes are set in half-points, so a 9 pt font
        // writes 18 to each.
        rPr.getSz().setVal(BigInteger.valueOf(2 * f.getSize()));
        rPr.getSzCs().setVal(BigInteger.valueOf(2 * f.getSize()));
        rPr.addNewShd().xsetFill(createHEXColor(f.getColor()));
    }

    /**
     * With onlyStyle, only text direction, shading, borders and vertical alignment are written;
     * this is how generateTable draws cells covered by a vertical merge. Otherwise the cell also
     * gets its width, wrap setting and content. Cells containing paragraphs get one XWPF paragraph
     * each. Cells without paragraphs get their value and inline text/images in the single default
     * paragraph.
     */
    private void generateCell(DocCell s_cell,XWPFTableCell d_cell, double width, boolean onlyStyle,XWPFHeaderFooter header) throws Exception {
        CTTcPr cPr = d_cell.getCTTc().getTcPr();
        if (cPr == null) cPr = d_cell.getCTTc().addNewTcPr();

        // Must run before the shading and borders below, because it replaces the cell properties'
        // content.
        setCellTextDirection(s_cell.getTextOrientation(), d_cell);
        if (s_cell.getEffectiveColor() != 536870911) {
            cPr.addNewShd().xsetFill(createHEXColor(s_cell.getEffectiveColor()));
        }

        // borders is a packed code that DocBorders decodes against the document into a colour and
        // a style per side. Existing border elements are reused, so a cell styled twice does not
        // collect duplicates.
        int borders = s_cell.borders();
        CTTcBorders d_borders = (cPr.getTcBorders() == null) ? cPr.addNewTcBorders() : cPr.getTcBorders();
        processBorder(DocBorders.bottomColor(doc, borders), DocBorders.bottomStyle(borders),
                (d_borders.getBottom() == null) ? d_borders.addNewBottom() : d_borders.getBottom());
        processBorder(DocBorders.topColor(doc, borders), DocBorders.topStyle(borders),
                (d_borders.getTop() == null) ? d_borders.addNewTop() : d_borders.getTop());
        processBorder(DocBorders.leftColor(doc, borders), DocBorders.leftStyle(borders),
                (d_borders.getLeft() == null) ? d_borders.addNewLeft() : d_borders.getLeft());
        processBorder(DocBorders.rightColor(doc, borders), DocBorders.rightStyle(borders),
                (d_borders.getRight() == null) ? d_borders.addNewRight() : d_borders.getRight());
        d_cell.setVerticalAlignment(convertToXWPFVertAlign(s_cell.verticalAlign()));
        if (onlyStyle) return;

        // The width is the sum of the spanned column widths in millimetres, written in twips with
        // type DXA. For example, 30 mm gives 1700.
        CTTblWidth ctTblWidth = (cPr.getTcW() == null) ? cPr.addNewTcW() : cPr.getTcW();
        ctTblWidth.setW(new BigInteger(docXunitStr(width)));
        ctTblWidth.setType(STTblWidth.DXA);

        // noWrap is written in both cases. Word-wrapping cells get FALSE, so an earlier TRUE
        // cannot linger.
        CTOnOff nowrap = (cPr.getNoWrap() == null) ? cPr.addNewNoWrap() : cPr.getNoWrap();

        if (s_cell.isCellWordWrap()) {
            nowrap.setVal(STOnOff.FALSE);
        }
        else
            nowrap.setVal(STOnOff.TRUE);

        // Once any paragraph component is found, the cell is built only from paragraphs. In that
        // case the cell value and its text and image components are not written.
        boolean isCellSimple = true;
        int parIndex = 0;
        for (DocComponent cm : s_cell.components()) {
            if(cm.getType() == Type.PARAGRAPH){
                isCellSimple = false;
                // parIndex 0 makes generateParagraph reuse the cell's existing empty paragraph.
                // Later indexes add new ones.
                generateParagraph((DocParagraph)cm,header,d_cell,parIndex++);
            }
        }
        if(!isCellSimple) return;

        // Every new XWPF cell holds one empty paragraph, and a simple cell's content goes into it.
        XWPFParagraph paragraph = d_cell.getParagraphs().get(0);
        CTP ctp = paragraph.getCTP();
        CTPPr ppr =  (ctp.getPPr() == null) ? ctp.addNewPPr() : ctp.getPPr();

        // setCellParaPr resets the paragraph properties, so it has to come before the indent,
        // spacing and alignment set below.
        if (!s_cell.isCellValueEmpty())
            setCellParaPr(ppr, s_cell);
        else
            setCellParaPr(ppr,null);
        // Cell margins become paragraph indents and spacing, because generateTable zeroes the
        // table's own cell margins.
        paragraph.setIndentFromLeft((int) docXunit(s_cell.getCellMargins().getLeft()));
        paragraph.setIndentFromRight((int) docXunit(s_cell.getCellMargins().getRight()));
        paragraph.setSpacingBefore((int) docXunit(s_cell.getCellMargins().getTop()));
        paragraph.setSpacingAfter((int) docXunit(s_cell.getCellMargins().getBottom()));
        CTSpacing spacing = (ppr.getSpacing() == null) ? ppr.addNewSpacing() : ppr.getSpacing();
        spacing.setLineRule(STLineSpacingRule.AUTO);
        spacing.setLine(BigInteger.valueOf(240));
        paragraph.setAlignment(convertToXWPFHAlignment(s_cell.horizontalAlign()));

        // Each line of the value becomes its own run with the cell font. Every run except the last
        // ends with a line break, so "x\ny" shows as two lines in one paragraph.
        if (!s_cell.isCellValueEmpty()) {
            String allText = s_cell.getCellValue().asText();
            String[] Lines = allText.split("\n");

            for (int i=0;i < Lines.length;i++){
                XWPFRun run = paragraph.createRun();
                run.setText(Lines[i]);
                fillFontProps(s_cell.getFont(), run);
                if(i<Lines.length-1) run.addBreak();
            }
        }

        // Inline text and images follow the value text in the same paragraph. A table inside a
        // cell raises InformException.
        for (DocComponent cm : s_cell.components()) {
            switch(cm.getType()) {
            case TABLE : throw new InformException("Попытка вставки таблицы в ячейку");
            case TEXT : convertTextToRun((DocText) cm, paragraph); break;
            case IMAGE :
                DocImage im = (DocImage) cm;
                insertPicture(paragraph, im,header);
                break;
            default : break;
            }
        }
    }

    /**
     * Tables for the body come from docx.createTable. Tables for a header or footer are built on a
     * new CTTbl in that part and registered with insertTable. Every table is followed by a spacing
     * paragraph placed in the same container.
     */
    private void generateTable(DocTable t,XWPFHeaderFooter header) throws Exception {
        assert (this.docx != null);
        XWPFTable table = null;

        if(header ==null ){

            table = docx.createTable();}
        else {
            table = new XWPFTable(header._getHdrFtr().addNewTbl(), header);
            // The wrapper goes at the end of the part's table list, matching the CTTbl just
            // appended to its XML.
            header.insertTable(header.getTables().size(), table);
        }
        int nColumns = t.getColumns().size();

         // Auto table width, a fixed layout that keeps the grid's column widths, zero cell margins
         // (generateCell uses paragraph indents instead) and tblLook 0000, which turns off
         // table-style conditional formatting.
         StringBuilder tblPrStr = new StringBuilder();
         tblPrStr.append("<xml-fragment xmlns:main=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
         tblPrStr.append("<main:tblW main:w=\"0\" main:type=\"auto\"/>");
        tblPrStr.append("<main:tblLayout main:type=\"fixed\" />");
        tblPrStr.append("<main:tblCellMar>");
        tblPrStr.append("<main:left main:w=\"0\" main:type=\"dxa\" />");
        tblPrStr.append("<main:right main:w=\"0\" main:type=\"dxa\" />");
        tblPrStr.append("<main:top main:w=\"0\" main:type=\"dxa\"/>");
        tblPrStr.append("<main:bottom main:w=\"0\" main:type=\"dxa\"/>");
        tblPrStr.append("</main:tblCellMar>");
        tblPrStr.append("<main:tblLook main:val=\"0000\" />");
        tblPrStr.append("</xml-fragment>");

        CTTbl tblCT = table.getCTTbl();
        CTTblPr tblPr = tblCT.getTblPr();
        try {
            XmlToken tblToken = XmlToken.Factory.parse(tblPrStr.toString());
            // set replaces all existing table properties. The indent, justification and shading
            // therefore have to be added after this call.
            tblPr.set(tblToken);
        } catch (XmlException xe) {
            xe.printStackTrace();
        }
        // One gridCol per report column, with width in twips. Columns of 20 mm and 35 mm give 1133
        // and 1984.
        StringBuilder tblGridStr = new StringBuilder();
        tblGridStr.append("<xml-fragment xmlns:main=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        for (int col=0;col<nColumns;col++){
            tblGridStr.append("<main:gridCol main:w=\"");
            tblGridStr.append(docXunit(t.getColumns().get(col).getWidth()));
            tblGridStr.append("\" />");
        }
        tblGridStr.append("</xml-fragment>");
        CTTblGrid gridPr = tblCT.addNewTblGrid();

        try {
            XmlToken tblToken = XmlToken.Factory.parse(tblGridStr.toString());
            gridPr.set(tblToken);
        } catch (XmlException xe) {
            xe.printStackTrace();
        }
        // A zero left indent keeps the table aligned with the text margin.
        CTTblWidth ind = tblPr.addNewTblInd();
        ind.setW(BigInteger.ZERO);
        ind.setType(STTblWidth.DXA);


        tblPr.addNewJc().setVal(convertToJcAlign(t.align()));
        if (t.getEffectiveColor() != 536870911) {
            tblPr.addNewShd().xsetFill(createHEXColor(t.getEffectiveColor()));
        }

        // cr is the output row index. rs holds, for each column, how many rows the vertical merge
        // started there still covers, counting the origin row.
        int cr = 0;
        int[] rs = new int[nColumns];


        // Makes sure the XWPF table has one row per report row before the rows are filled. Rows
        // that already exist are kept.
        for ( int r = 0; r < t.rowCount(); ++r) {
           XWPFTableRow row = table.getRow(r);
            if(row == null) table.createRow();
        }


        for (DocRow r : t.rows()) {

            XWPFTableRow row = table.getRow(cr);
            CTTrPr trPr = (row.getCtRow().getTrPr() == null) ? row.getCtRow().addNewTrPr() : row.getCtRow().getTrPr();
            // A height of 0 leaves the row at automatic height. Otherwise it is at least that
            // height in twips.
            if (r.getHeight()!= 0) {
                CTHeight ctHeight = trPr.addNewTrHeight();
                ctHeight.setVal(new BigInteger(docXunitStr(r.getHeight())));
                ctHeight.setHRule(STHeightRule.AT_LEAST);
            }
            // row type 1 is a table header row
            if(r.rowType == 1)
                 row.setRepeatHeader(true);



            // ci is the grid column, used both for row.getCell and for column widths. cs counts
            // the columns still covered by the last cell placed. Example: cells A (colSpan 2), B
            // and C give A at column 0 with width col0+col1, B skipped with ci moving to 2, and C
            // at column 2.
            int ci = 0;
            int cs = 1;
            for(DocCell c: r.getCells()) {
                if (cs > 1){
                    cs--;
                    ci++;
                    continue;
                }

                // A cell that is not its own effective cell is covered by a span that starts
                // elsewhere. Its style and span come from effC.
                DocCell effC = c.effectiveCell();
                cs = effC.colSpan();
                XWPFTableCell cell = row.getCell(ci);

               // Rows may have fewer XWPF cells than needed, so missing ones are appended.
               if(cell == null)
                   cell = row.createCell();

                boolean needRestart = false;
                CTTcPr tcPr = cell.getCTTc().addNewTcPr();
                // An origin cell records its row span for its column. A span above 1 opens a
                // vertical merge with RESTART.
                if ( effC == c) {
                    rs[ci] = effC.rowSpan();
                    if (rs[ci] > 1) needRestart = true;
                } else if ( rs[ci] > 1) {
                    rs[ci]--;
                    ci++;
                    // Ячейка объединена вертикально - надо прорисовать только ее границы
                    generateCell(effC, cell, 0 /* Не имеет значения */, true,header );
                    tcPr.addNewVMerge().setVal(STMerge.CONTINUE);
                    if (cs > 1)
                        tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cs));
                    continue;
                }
                // Считаем ширину ячейки, расчитывая любое объединение
                double cWidth = 0;
                for( int i = ci; i < ci + cs; ++i)
                    cWidth +=  t.getColumns().get(i).getWidth();
                generateCell(c, cell, cWidth, false,header);
                // The merge and span markers are added after generateCell has filled the cell.
                if (needRestart) tcPr.addNewVMerge().setVal(STMerge.RESTART);
                if (cs > 1) tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cs));
                ++ci;
            }
            ++cr;
        }
        // With a positive bottom margin, the following paragraph's after-spacing creates the gap
        // below the table. Its 1 pt mark (sz 2 half-points) keeps it from adding visible height.
        // For example, 5 mm gives after=283. With no margin, the paragraph mark is hidden with
        // vanish.
        StringBuilder botXmlStr=new StringBuilder();
        if(t.bottomMargin()>0) {
            botXmlStr.append("<w:pPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
            botXmlStr.append("<w:widowControl w:val=\"0\" />");
            botXmlStr.append("<w:autoSpaceDE w:val=\"0\" />");
            botXmlStr.append("<w:autoSpaceDN w:val=\"0\" />");
            botXmlStr.append("<w:adjustRightInd w:val=\"0\" />");
            botXmlStr.append("<w:spacing w:before=\"0\" w:after=\"");
            botXmlStr.append(docXunit(t.bottomMargin()));
            botXmlStr.append("\" w:line=\"240\" w:lineRule=\"auto\" />");
            botXmlStr.append("<w:ind w:left=\"0\" w:right=\"0\" />");
            botXmlStr.append("<w:rPr>");
            botXmlStr.append("<w:rFonts w:cs=\"Times New Roman\" w:hAnsi=\"Times New Roman\" w:ascii=\"Times New Roman\"/>");
            botXmlStr.append("<w:sz w:val=\"2\"/><w:szCs w:val=\"2\"/>");
            botXmlStr.append("</w:rPr>");
            botXmlStr.append("</w:pPr>");
        }else{
            botXmlStr.append("<w:pPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
            botXmlStr.append("<w:rPr><w:vanish/></w:rPr></w:pPr>");
        }
        XWPFParagraph bottomPar = null;
        if(header == null)
            bottomPar=docx.createParagraph();
        else
            bottomPar=header.createParagraph();
        CTP bCTP = bottomPar.getCTP();
        try {
            XmlToken bottomXMLToken = XmlToken.Factory.parse(botXmlStr.toString());
            // set replaces the new paragraph's content with the pPr built above.
            bCTP.set(bottomXMLToken);
        } catch (XmlException xe) {
            xe.printStackTrace();
        }
    }

    /**
     * Dispatches top-level components to the body when header is null, or otherwise to the given
     * header or footer part. Text outside a paragraph raises InformException. Page breaks always
     * go to the body. Unlisted types are ignored.
     */
    private void generateComponents(Iterable<? extends DocComponent> components,XWPFHeaderFooter header) throws Exception {
        for (DocComponent cm : components) {
            switch(cm.getType()) {
            case PARAGRAPH :
                generateParagraph((DocParagraph)cm,header,null,0);
                break;
            case TABLE :
                generateTable((DocTable) cm,header);
                break;
            case TEXT : throw new InformException("Попытка вставки текста вне параграфа");
            case PageBreak :
                generatePageBreak();
                break;
            default : break;
            }
        }
    }

    /**
     * Unlisted orientations fall back to portrait.
     */
    private STPageOrientation.Enum convertToSTPageOrient(ReportPageOrientation val) {
        switch (val) {
            case PORTRAIT: return STPageOrientation.PORTRAIT ;
            case LANDSCAPE: return STPageOrientation.LANDSCAPE ;
            default: return STPageOrientation.PORTRAIT ;
        }
    }

    /**
     * Fills the header and footer parts created in generateBody. "All pages" and "other pages"
     * content both go to the default part, so a section that has both gets both, one after the
     * other. First-page content is left out when no first-page part was created; any other part
     * that was not created is null, and its content goes to the body instead.
     */
    private boolean putHeaderFooterText(DocSection section) throws Exception {
        if (section == null || docx == null)
            return false;

        if (section.getAllPagesHeader() != null) {
            generateComponents(section.getAllPagesHeader().elements(), defaultHeader);
        }

        // firstHeader exists only when generateBody found both a title page and a first-page
        // header or page number. Otherwise first-page header content is dropped instead of going
        // to the body.
        if (section.getFirstPageHeader() != null && firstHeader != null) {
            generateComponents(section.getFirstPageHeader().elements(), firstHeader);
        }


        if (section.getOtherPageHeader() != null) {
            generateComponents(section.getOtherPageHeader().elements(), defaultHeader);
        }


        if (section.getAllPagesFooter() != null) {
            generateComponents(section.getAllPagesFooter().elements(), defaultFooter);
        }


        if (section.getFirstPageFooter() != null && firstFooter != null) {
            generateComponents(section.getFirstPageFooter().elements(), firstFooter);
        }

        if (section.getOtherPageFooter() != null) {
            generateComponents(section.getOtherPageFooter().elements(), defaultFooter);

        }
        return true;
    }

    /**
     * Returns false and writes nothing when either argument is null. The caption and the page
     * field share the first run of the first paragraph, so "Page " followed by the field shows
     * "Page 1" until Word updates it. Header content added later goes in further paragraphs after
     * this one.
     */
    private boolean setPageNumberText(PageNumbers pageNumbers, XWPFHeaderFooter header) {
        if (pageNumbers == null || header == null)
            return false;

        if (header.getParagraphs().isEmpty())
            header.createParagraph();

        XWPFParagraph parag = header.getParagraphs().get(0);
        if (parag.getRuns().isEmpty())
            parag.createRun();

        XWPFRun run = parag.getRuns().get(0);
        // 0 - left, 1 - center, 2 - right
        switch (pageNumbers.getAlign()) {
            case 0:
                parag.setAlignment(ParagraphAlignment.LEFT);
                parag.setIndentFromLeft( (int)docXunit(pageNumbers.getMargin()) );
                break;
            case 1:
                parag.setAlignment(ParagraphAlignment.CENTER);
                parag.setIndentFromLeft((int)docXunit(pageNumbers.getMargin()));
                break;
            case 2:
                parag.setAlignment(ParagraphAlignment.RIGHT);
                parag.setIndentFromRight( (int)docXunit(pageNumbers.getMargin()) );
                break;
            default: break;
        }
        fillFontProps(pageNumbers.getFont(), run);

        run.setText(pageNumbers.getCaption());


        CTR ctr = run.getCTR();
        // The run keeps the rPr that fillFontProps has already given it.
        if (!ctr.isSetRPr()) ctr.addNewRPr();
        // A complex field is built from begin, instruction, separate, cached result "1" and end.
        // All of these go into the same run after the caption text.
        CTFldChar fch = ctr.addNewFldChar();
        fch.setFldCharType(STFldCharType.BEGIN);

        ctr.addNewInstrText().setStringValue(" PAGE ");

        ctr.addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        ctr.addNewT().setStringValue("1");
        ctr.addNewFldChar().setFldCharType(STFldCharType.END);

        return true;
    }

    /**
     * Sections are generated in order. Each one's properties are stored either on the last
     * paragraph of the section (earlier sections) or on the body (the last section). The flags
     * gathered in the loop then decide which header/footer parts exist and where they are
     * referenced. Page numbers are written into those parts before any header or footer content.
     * The encoding parameter is not read.
     */
    @Override
    public void generateBody(OutputStream out, String encoding) throws Exception {
        docx = new CustomXWPFDocument();
        // force build data store in memory...
        doc.prepareStore();
        // Arial at 8 pt (16 half-points) is the base paragraph-mark formatting for simple cells.
        String xmlStr = "<w:rPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:rFonts w:cs=\"Arial\" w:hAnsi=\"Arial\" w:ascii=\"Arial\"/><w:sz w:val=\"16\"/><w:szCs w:val=\"16\"/></w:rPr>";
        try {
            xmlCellParaPrToken = XmlToken.Factory.parse(xmlStr);
        } catch (XmlException xe) {
            xe.printStackTrace();
        }
        // One CellPositions instance is passed to every section's calculate call.
        CellPositions positions = new CellPositions();
        int idx = 0;
        int count = doc.sectionCount();
        CTSectPr firstSectPr = null;
        DocSection firstSect = null;
        PageNumbers pageNumbers = null;
        boolean isTitlePageNumber = false;
        boolean useDefaultHeader =false;
        boolean useDefaultFooter =false;
        boolean useFirstHeader = false;
        boolean useFirstFooter = false;

        // firstSect supplies the zoom, and firstSectPr later receives titlePg and the
        // header/footer references.
        for (DocSection s : doc.sections()) {
            if (firstSect == null) firstSect = s;

            s.calculate(positions);

            // Body content is written before the section properties, so the paragraph that ends
            // this section is the last one just produced.
            generateComponents(s.elements(),null);

            CTBody body = docx.getDocument().getBody();
            CTSectPr sectPr = null;
            // Добавить section. Для последней секции настройки хранятся в body
            if (idx == count - 1) {
                sectPr = (body.isSetSectPr()) ? body.getSectPr() : body.addNewSectPr();
                if (firstSectPr == null)
                    firstSectPr = sectPr;

                // The last section's background image goes into a new paragraph at the end of the
                // body.
                if(s.getBGImageID()!= 0)
                {
                    XWPFParagraph paragraph = docx.createParagraph();
                    writeBackgroundImage(docx,s,paragraph);
                }
            } else {

                XWPFParagraph paragraph = null;
                // Добавить разрыв страницы для последнего параграфа
                int size = docx.getParagraphs().size();
                // With no body paragraph yet, an empty one is created to carry the break and the
                // section properties.
                if (size == 0) {
                    paragraph = docx.createParagraph();
                } else {
                    paragraph = docx.getParagraphs().get(size - 1);
                }

                if (paragraph.getRuns().isEmpty())
                    paragraph.createRun();

                // The page break goes at the end of the last run, so the next section starts on a
                // new page.
                XWPFRun run = paragraph.getRuns().get(paragraph.getRuns().size()-1);
                run.addBreak(BreakType.PAGE);
                CTPPr pPr = (paragraph.getCTP().isSetPPr()) ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();
                sectPr =  (pPr.isSetSectPr()) ? pPr.getSectPr() : pPr.addNewSectPr();
                // firstSectPr records whichever properties element the first section received,
                // from either branch.
                if (firstSectPr == null)
                    firstSectPr = sectPr;

                // For earlier sections, the background image goes into the same paragraph that
                // holds the section properties.
                writeBackgroundImage(docx,s,paragraph);
            }


            idx++;
            // Настройка полей и ориентации страницы
            CTPageSz pageSz = sectPr.addNewPgSz();
            pageSz.setW(new BigInteger(docXunitStr(s.getPageWidth())));
            pageSz.setH(new BigInteger(docXunitStr(s.getPageHeight())));
            pageSz.setOrient(convertToSTPageOrient(s.getOrientation()));
            CTPageMar pageMar = sectPr.addNewPgMar();
            pageMar.setLeft(new BigInteger(docXunitStr(s.margins().getLeft())));
            pageMar.setRight(new BigInteger(docXunitStr(s.margins().getRight())));
            pageMar.setBottom(new BigInteger(docXunitStr(s.margins().getBottom())));
            pageMar.setTop(new BigInteger(docXunitStr(s.margins().getTop())));
            pageMar.setHeader(new BigInteger( docXunitStr(s.getHeaderMargin())));
            pageMar.setFooter(new BigInteger( docXunitStr(s.getFooterMargin())));

            // pageNumbers is overwritten on every iteration, so only the last section's settings
            // are used after the loop.
            pageNumbers = s.getPageNumbers();

            // Numbering that does not start on page one turns on the title page, so page one gets
            // its own part without a number. Numbering from page one instead sets
            // isTitlePageNumber.
            if((pageNumbers!= null)&&(pageNumbers.enabled)){
                if(pageNumbers.fromFirstPage==false) _useTitlePage = true;
                else
                    isTitlePageNumber=true;
            }
            if(s.getAllPagesHeader()!=null) useDefaultHeader = true;

            if(s.getAllPagesFooter()!=null) useDefaultFooter = true;

            // First-page and other-pages parts are only considered for sections with neither an
            // all-pages header nor an all-pages footer.
            if(s.getAllPagesHeader()==null && s.getAllPagesFooter()==null ){




            if(s.getFirstPageHeader()!=null) useFirstHeader = true;
            if(s.getFirstPageFooter()!=null) useFirstFooter = true;

            if(s.getOtherPageHeader()!=null) useDefaultHeader = true;
            if(s.getOtherPageFooter()!=null) useDefaultFooter = true;

            // The title page is turned on in every case except one. That case is a single-section
            // document numbered from page one that lacks at least one of the four first/other
            // parts. For example, one section with page numbers from page one and only an
            // other-pages header leaves _useTitlePage unchanged here.
            if(!(count ==1 && isTitlePageNumber == true &&
                    (s.getFirstPageHeader()==null || s.getOtherPageHeader()==null ||
                    s.getFirstPageFooter() ==null || s.getOtherPageFooter() ==null))
                    )
                _useTitlePage=true;}
        }
        // Масштаб документа берётся из первой секции
        docx.setZoomPercent(firstSect.getZoom());


        // titlePg goes only on the first section's properties, so only that section gets a
        // distinct first page.
        if(_useTitlePage) firstSectPr.addNewTitlePg();

        // Page numbers need a part to be written into, even without header or footer content.
        if ((pageNumbers != null) && pageNumbers.enabled) {
            // Location 0 puts the number in a header and any other value puts it in a footer.
            // Numbering from page one also needs the first-page part.
            if (pageNumbers.location == 0) {
                useDefaultHeader = true;
                if (pageNumbers.fromFirstPage) useFirstHeader = true;
            } else {
                useDefaultFooter = true;
                if (pageNumbers.fromFirstPage) useFirstFooter = true;
            }
        }

        // With several sections, each new part's relation id is read from getRelationParts by
        // position. The count of relation parts before creation is used as the start, relying on
        // new parts being appended in creation order. Each part is then referenced from the first
        // section's properties.
        if(count > 1) {
            int relHdrFtrIdx = docx.getRelationParts().size();
            if(useDefaultHeader) {

                defaultHeader =  docx.createHeader(HeaderFooterType.DEFAULT);

                CTHdrFtrRef refDefHdr = firstSectPr.addNewHeaderReference();
                refDefHdr.setType(STHdrFtr.DEFAULT);
                refDefHdr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
            }
            if(useDefaultFooter) {

                defaultFooter =  docx.createFooter(HeaderFooterType.DEFAULT);

                CTHdrFtrRef refDefFtr = firstSectPr.addNewFooterReference();
                refDefFtr.setType(STHdrFtr.DEFAULT);
                refDefFtr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
            }
            if(_useTitlePage){
                if(useFirstHeader ){

                    firstHeader =  docx.createHeader(HeaderFooterType.FIRST);

                    CTHdrFtrRef refFHdr = firstSectPr.addNewHeaderReference() ;
                    refFHdr.setType(STHdrFtr.FIRST);
                    refFHdr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                }
                if( useFirstFooter){

                    firstFooter =  docx.createFooter(HeaderFooterType.FIRST);

                    CTHdrFtrRef refFFtr = firstSectPr.addNewFooterReference() ;
                    refFFtr.setType(STHdrFtr.FIRST);
                    refFFtr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                }
            }
            // If the last section has its own properties carrying a titlePg flag, it is switched
            // off. The distinct first page then applies only to the first section.
            CTSectPr lastSectPr = docx.getDocument().getBody().getSectPr();
            if (lastSectPr != firstSectPr) {
                if (lastSectPr.isSetTitlePg())
                    lastSectPr.getTitlePg().setVal(STOnOff.OFF);
            }
        }
        else {

            if(useDefaultHeader) {
                defaultHeader =  docx.createHeader(HeaderFooterType.DEFAULT);
            }
            if(useDefaultFooter) {
                defaultFooter =  docx.createFooter(HeaderFooterType.DEFAULT);
            }
            if(_useTitlePage){
                if(useFirstHeader ){
                    firstHeader =  docx.createHeader(HeaderFooterType.FIRST);
                }
                if( useFirstFooter){
                    firstFooter =  docx.createFooter(HeaderFooterType.FIRST);
                }
            }
        }


        // hfFirst stays null when no first-page part was created, and setPageNumberText then
        // returns false without writing.
        XWPFHeaderFooter hfDefault = null;
        XWPFHeaderFooter hfFirst = null;
        if ((pageNumbers != null) && pageNumbers.enabled) {
            // location 0 - header, otherwise footer
            if (pageNumbers.location == 0) {
                hfDefault = defaultHeader;
                hfFirst = firstHeader;
            } else {
                hfDefault = defaultFooter;
                hfFirst = firstFooter;
            }
            setPageNumberText(pageNumbers, hfDefault);
            // With a title page, the first-page part gets a number only when numbering starts
            // from the first page.
            if(pageNumbers.fromFirstPage) {
                setPageNumberText(pageNumbers, hfFirst);
            }
        }
        // Content is added after the page numbers, so it follows the number paragraph. Every
        // section writes into the same shared parts, one section after another.
        for (DocSection s : doc.sections()) {
            putHeaderFooterText(s);
        }
        // Serialises the finished package to the given stream.
        docx.write(out);
    }


    /**
     * Negative lengths clamp to 0, and the cast truncates toward zero. So 12.5 mm gives 708.675,
     * which becomes "708", and -3 gives "0". The string form feeds BigInteger constructors.
     */
    private String docXunitStr(double mm) { return (int)((mm < 0) ? 0 : mm * TWIPS) + ""; }
    /**
     * Same conversion as docXunitStr, returned as an int for the XWPF setters and the XML
     * fragments.
     */
    private int docXunit(double mm) { return (int)((mm < 0) ? 0 : mm * TWIPS); }

}
