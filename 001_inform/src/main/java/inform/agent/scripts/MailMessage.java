/*
 * Wraps a javax.mail message as a Rhino script object named MailMessage, with one script function,
 * markDelete, and properties backed by the getters and setters below. The constructor registers
 * these properties, then MIME-decodes every header of the message into a nested Headers object.
 * Subject, addresses, number and date come only from setters. Body text, HTML and attachments are
 * filled lazily by load() on first access, and only after setPop3conn has supplied a connection.
 * markDelete only raises the deleted flag.
 */
package inform.agent.scripts;

import inform.adt.InformException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailMessage extends ScriptableObject {

    /**
     * Names of the static methods that defineFunctionProperties registers as script functions;
     * each needs Rhino's (Context, Scriptable, Object[], Function) signature, as markDelete has.
     */
    private static final String[] availJSFunctionsNames = {
        "markDelete",};

    /**
     * Список свойств доступных для чтения и записи
     */
    private static final String[] jsRWProperties = {
        "deleted",
        "text",
        "textHtml",
        "subject",
        "fromAddress",
        "toAddress",
        "ccAddress",
        "bccAddress",
        "attachments"
    };

    /**
     * Registered with READONLY, so scripts can read these but cannot assign them.
     */
    private static final String[] jsRProperties = {
        "dateTime",
        "headers"
    };

    /**
     * Stays -1 until setNumber is called.
     */
    private int number = -1;
    private String text = "";
    private String textHtml = "";
    private String subject = "";
    private String toAddress = "";
    private String ccAddress = "";
    private String bccAddress = "";
    private String fromAddress = "";
    /**
     * Null means unknown, which getDateTime reports as UNKNOWN.
     */
    private Date dateTime;
    private POP3Connection pop3conn = null;
    private Message msg = null;
    /**
     * Set as soon as loading starts and never reset, so the body is fetched at most once per
     * object, even if that fetch failed.
     */
    private boolean loaded = false;

    private boolean deleted;

    private MailAttachmentsList attachments = new MailAttachmentsList();

    /**
     * Created in the constructor before initHeaders runs, because initHeaders writes into it.
     */
    private final Headers headers;

    /**
     * Rhino binds each registered name to get/is/set methods of this class, e.g. "text" to getText
     * and setText, and "deleted" to getDeleted and setDeleted. A null msg is accepted: the headers
     * stay empty and load never fetches anything.
     */
    MailMessage(Message msg) {
        defineFunctionProperties(availJSFunctionsNames, this.getClass(),
                ScriptableObject.EMPTY);
        for (String propertyName : jsRWProperties) {
            defineProperty(propertyName, MailMessage.class,
                    ScriptableObject.EMPTY);
        }
        for (String propertyName : jsRProperties) {
            defineProperty(propertyName, MailMessage.class,
                    ScriptableObject.READONLY);
        }
        this.msg = msg;
        // Must come before initHeaders, which stores the decoded headers into this object.
        headers = new Headers();
        initHeaders(msg);
        putConstProperty(this, "headers", headers);
    }

    /**
     * Each header name and value is decoded from RFC 2047 encoded words into plain text. When a
     * header name repeats, the later value overwrites the earlier one, so the last one wins.
     * Enumeration or decoding failures are rethrown wrapped in InformException.
     */
    public void initHeaders(Message msg) {
        if (msg == null) {
            return;
        }
        try {
            Enumeration<Header> msgHeaders = msg.getAllHeaders();
            if (msgHeaders != null) {
                while (msgHeaders.hasMoreElements()) {
                    Header h = msgHeaders.nextElement();
                    if (h != null) {
                        putProperty(headers, MimeUtility.decodeText(h.getName()), MimeUtility.decodeText(h.getValue()));
                    }
                }
            }
        } catch (MessagingException | UnsupportedEncodingException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Fetches content only when both a POP3 connection and a message are present; otherwise the
     * fields keep whatever the setters stored, empty by default. dumpPart receives this object to
     * fill.
     */
    private void load() throws Exception {
        if ((!loaded) && (pop3conn != null) && (msg != null)) {
            // Set before dumping because the getAttachments call below re-enters load, and the
            // flag stops that recursion; it also means an exception from dumpPart is not retried.
            loaded = true;
            pop3conn.dumpPart(this.msg, this);
            // Attachment file names are decoded only after the whole message has been dumped.
            for (MailAttachment attachment : getAttachments().getAttc()) {
                attachment.decodeFileName();
            }
        }
    }

    @Override
    public String getClassName() {
        return "MailMessage";
    }

    public void setText(String value) {
        text = value;
    }

    public String getText() throws Exception, InformException {
        load();
        return text;
    }

    public boolean isTextPresent() throws Exception {
        load();
        return (text != null && text.length() > 0);
    }

    public String getTextHtml() throws Exception {
        load();
        return textHtml;
    }

    public void setTextHtml(String textHtml) {
        this.textHtml = textHtml;
    }

    public boolean isTextHtmlPresent() throws Exception {
        load();
        return (textHtml != null && textHtml.length() > 0);
    }

    public boolean isTextAndHtmlPresent() throws Exception {
        return isTextPresent() && isTextHtmlPresent();
    }

    /**
     * True only when there is no plain text, no HTML and no attachment; forces the lazy load
     * first.
     */
    public boolean _isEmpty() throws Exception {
        load();
        return !((textHtml != null && textHtml.length() > 0)
                || (text != null && text.length() > 0)
                || (getAttachments().getCount() > 0));
    }

    /**
     * Unlike the body, the subject and addresses are not loaded lazily; they return what the
     * setters stored.
     */
    public String getSubject() throws InformException {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Exposed to scripts as a read-only string, in Date.toString form or as UNKNOWN.
     */
    public String getDateTime() {
        if (dateTime == null) {
            return "UNKNOWN";
        }

        return dateTime.toString();
    }

    public Boolean getDeleted() {
        return isDeleted();
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public POP3Connection getPop3conn() {
        return pop3conn;
    }

    public void setPop3conn(POP3Connection pop3conn) {
        this.pop3conn = pop3conn;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public MailAttachmentsList getAttachments() throws Exception {
        load();
        return attachments;
    }

    public void setAttachments(MailAttachmentsList attachments) {
        this.attachments = attachments;
    }

    /**
     * Script form msg.markDelete(): ignores its arguments and only sets the deleted flag; thisObj
     * must be a MailMessage or the cast throws ClassCastException.
     */
    public static void markDelete(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws MessagingException {
        MailMessage self = (MailMessage) thisObj;
        self.setDeleted(true);
    }

    public final Headers getHeaders() {
        return headers;
    }

    /**
     * True when this object wraps a javax.mail message.
     */
    public boolean turnInMessage() {
        return msg != null;
    }

    /**
     * A bare scriptable bag whose properties are the decoded header names set by initHeaders.
     */
    class Headers extends ScriptableObject {

        @Override
        public String getClassName() {
            return "Headers";
        }
    }
}
