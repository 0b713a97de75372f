/*
 * Gives scripts convertToPlainText, which walks a tagged binary document and joins its text items
 * into one string. It also has a package-level helper that renders a document to HTML mail with
 * inline images. convertToPlainText drives ItemsVisitor, which builds the result in the shared
 * fields buffer and fSpace. TextItemPresentation extracts each item's text. Both fields are reset
 * at the start of every conversion.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.DoubleIntegerMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.DocumentGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.mail.internet.MimeBodyPart;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DocumentsLibrary extends ScriptableObject {

    private static final String[] availJSFunctionsNames = {"convertToPlainText"};
    /**
     * True when no separating space is needed before the next item; it starts true so the text
     * gets no leading space.
     */
    private boolean fSpace = false;
    private String buffer = "";
    private final int maxLen = Integer.MAX_VALUE;

    public DocumentsLibrary(Scriptable scope) {
        setParentScope(scope);
        defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
    }

    @Override
    public String getClassName() {
        return "DocumentsLibrary";
    }

    /**
     * Scans every tag of one item and keeps the ANSI text of the last occurrence of the requested
     * tag. A tag-4 entry marks the item so its text is prefixed with a newline. Because of the
     * else-if, that marker is seen only when the requested tag is not 4.
     */
    private String TextItemPresentation(byte[] content, int tag) throws IOException {
        String Result = "";
        boolean isLast = false;

        TaggedReader reader = new TaggedReader(content);
        while (reader.getNextTag() != 0) {
            if (reader.getCurrentTag() == tag) {
                Result = reader.getAnsi();
            } else if (reader.getCurrentTag() == 4) {
                isLast = true;
            }
        }
        Result = Result.trim();
        if (isLast) {
            Result = '\n' + Result;
        }
        return Result;
    }

    /**
     * Adds a space only after an item that produced text, so empty items never double the
     * separators. For items "A", empty, "B", the trace runs: "A" is added without a space, the
     * empty item adds " " and sets fSpace, and "B" adds no second space, giving "A B".
     */
    private boolean ItemsVisitor(final int tag, byte[] bytes) throws IOException {
        String tmpstr = "";
        if (!fSpace) {
            buffer += " ";
        }
        fSpace = true;
        switch (tag) {
            case 1:
                tmpstr = TextItemPresentation(bytes, 1);
                break;
            case 4:
                tmpstr = TextItemPresentation(bytes, 4);
                break;
            // Tag-9 items take their text from their tag-4 entry.
            case 9:
                tmpstr = TextItemPresentation(bytes, 4);
                break;
            default:
                break;
        }

        if (tmpstr.length() > 0) {
            // Once the buffer reaches this length, "..." is appended and true is returned, telling
            // the caller to stop walking items.
            if (buffer.length() >= 2147483644) {
                buffer += "...";
                return true;
            }

            buffer += tmpstr;
            fSpace = false;
        }

        return false;
    }

    public String convertToPlainText(Object Obj) throws IOException {
        // Anything other than a BinaryObject converts to an empty string.
        if (Obj instanceof BinaryObject) {
            TaggedReader reader = new TaggedReader(BinaryObject.toInputStream((BinaryObject) Obj));
            fSpace = true;
            buffer = "";

            while (reader.getNextTag() != 0) {
                switch (reader.getCurrentTag()) {
                    case 1:
                        reader.skip();
                        // Items are read from the nested stream under tag 202 of the tag-1
                        // section.
                        TaggedReader docrdr = reader.getStreamReader(202);
                        while (docrdr.getNextTag() != 0) {
                            final int tag = docrdr.getCurrentTag();
                            
                            byte[] bytes = docrdr.getRaw();
                            
                            // If the next tag is 202, its raw bytes replace the item's own;
                            // otherwise tagback returns that tag so it is read as the next item.
                            if (docrdr.getNextTag() == 202) {
                                bytes = docrdr.getRaw();
                            } else {
                                docrdr.tagback();
                            }
                            if (ItemsVisitor(tag, bytes)) {
                                break;
                            }
                        }
                        break;
                }
            }
            // Drops the first newline in the text, wherever it occurs.
            return buffer.replaceFirst("\n", "");
        } else {
            return "";
        }
    }
    
    /**
     * Renders the document to HTML with DocumentGenerator and stores it as the text of a new
     * MailMessage. Each image becomes an attachment whose content id, "image-N", is referenced
     * from the HTML as "cid:image-N".
     */
    static MailMessage convertToMailMessage(final BinaryObject obj) throws IOException {
        final MailMessage result = new MailMessage(null);
        DocumentGenerator g = new DocumentGenerator("mail"){
            DoubleIntegerMap node2img = new DoubleIntegerMap();
            int cidgen = 0;
                        
            protected int internalWriteImageBytes(byte[] content) {
               try {
                   MailAttachment ma = result.getAttachments().add();
                   ma.loadFromBytes(content);                   
                   // Numbers come from a counter that starts at 1. The file name adds the type
                   // detected from the bytes, and the content id is wrapped in angle brackets.
                   String cid = "image-" + (++cidgen);
                   MimeBodyPart c = ma.getContent();
                   c.setFileName(cid + '.' + FileSystemLibrary.getFileType(content));                                   
                   c.setContentID("<" + cid + ">");
                   return cidgen;
               } catch (Exception e) {
                   throw InformException.wrap(e);
               }
            }
            
            @Override
            protected String generateImageFromBytes(byte[] content) {
                return "cid:image-" + internalWriteImageBytes(content);                            
            }

            @Override
            protected String generateImageFromNode(double nodeId) {
                // Images from the same node share one attachment: a node already in node2img
                // reuses its number, and only new nodes load content and add an attachment.
                int img;
                if (node2img.contains(nodeId))
                    img = node2img.lget();
                else {
                    img = internalWriteImageBytes(MtdEngine.getNodeContent(nodeId));
                    node2img.put(nodeId, img);
                }
                return "cid:image-" + img;
            }
                
        };
        StringWriter buff = new StringWriter();
        PrintWriter pw = new PrintWriter(buff);
        g.generate(new TaggedReader(BinaryObject.toInputStream(obj)), pw, null);
        // Flushing is needed so all generated HTML reaches the StringWriter before it is read.
        pw.flush();
        result.setTextHtml(buff.toString());
        return result;
    }

}
