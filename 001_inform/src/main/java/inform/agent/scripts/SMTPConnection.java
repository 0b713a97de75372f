/*
 * Exposes SMTP sending to Rhino scripts as an object with the connect, send and close functions
 * and five settable properties. connect builds JavaMail settings from those properties, splits an
 * optional port off the host, and opens an SMTP transport. send turns a MailMessage into a
 * MimeMessage and sends it over that transport. The two calls share the session and transport
 * fields, so send needs a successful connect first. On any failure connect closes the transport if
 * it was created, and send always closes it, before both wrap the error in an InformException.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;


import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class SMTPConnection extends ScriptableObject {
    // The usual implicit-SSL SMTP port; only when the host names this port is SSL switched on,
    // while STARTTLS is enabled for every connection.
    private static final int KNOWN_SSL_PORT = 465;
    // Rhino finds each name as a static method with the (Context, Scriptable, Object[], Function)
    // signature, so these strings must match the method names below.
    private static final String[] availJSFunctionsNames =  {"connect", "send", "close"};
    // defineProperty binds each name to its getX/setX pair on this class, e.g. "host" to
    // getHost/setHost.
    private static final String[] jsProperties =  {"authMechanizm", "username", "password", "host", "timeout"};
    // Takes the lower-case header name; raised by send when the headers table holds one of the
    // headers that message properties control.
    private static final String HEADER_ERROR = "Запрещено использование заголовка '%s' через таблицу headers. Для настройки этого заголовка используйте подходящее js-свойство сообщения.";

    SMTPConnection() {
        // fill JS function list
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
        // Each property is registered with attribute flags 0, so scripts can both read and assign
        // it.
        for (String propertyName : jsProperties) {
            defineProperty(propertyName, this.getClass(), 0);
        }
        // defaults:
        authMechanizm = "DIGEST-MD5 LOGIN PLAIN NTLM";
    }

    @Override
    public String getClassName() {
        return "SMTPConnection";
    }

    // Set by connect and read by send; they stay null until connect has run.
    private Session session = null;
    private Transport tr = null;
    private Properties props = null;

    private String authMechanizm = "";
    public String getAuthMechanizm() throws InformException { return authMechanizm; }
    public void setAuthMechanizm(String authMechanizm) { this.authMechanizm = authMechanizm; }
    private String host = "";
    public String getHost() throws InformException { return host; }
    public void setHost(String host) { this.host = host; }
    private String username, password;
    public String getPassword() throws InformException { return password; }
    public void setPassword(String password) {
        // Void input is kept as null so that connect passes no credentials rather than an empty
        // string.
        this.password = Strings.isVoid(password) ? null : password;
    }
    public String getUsername() throws InformException { return username; }
    public void setUsername(String username) {
        this.username = Strings.isVoid(username) ? null : username;
    }
    // Value for mail.smtp.timeout, in milliseconds: 6000000 ms is 100 minutes per read.
    private Integer timeout = 6000000;
    public Integer getTimeout() throws InformException { return timeout; }
    public void setTimeout(Integer timeout) { this.timeout = timeout; }
    // Ten seconds to open the socket, fixed for every connection.
    private static final Integer connectionTimeout = 10000;

    public static void connect(Context cx, final Scriptable thisObj, Object[] args, Function funObj) throws
            NoSuchProviderException, MessagingException, Exception {
        // Any non-void DebugMail setting turns on JavaMail debugging; a value that also contains
        // "auth" adds authentication tracing.
        boolean debug = !Strings.isVoid(Ini.DebugMail);
        SMTPConnection self = (SMTPConnection) thisObj;
        try {
            if (debug) Core.logger.info("DEBUG: getting system properties");
            // System properties become defaults behind a new table, so the puts below never alter
            // the JVM-wide settings.
            self.props = new Properties(System.getProperties());

            if (debug) {// DEBUG пошел!
                self.props.put("mail.debug", "true");
                if (Ini.DebugMail.contains("auth")) self.props.put("mail.debug.auth", "true");
            }

            self.props.put("mail.smtp.auth.mechanisms", self.authMechanizm); // допустимые механизмы авторизации

            self.props.put("mail.smtp.connectiontimeout", connectionTimeout); // timeout для коннекта
            self.props.put("mail.smtp.timeout", self.timeout); // timeout отсылки...
            self.props.put("mail.smtp.starttls.enable", "true");

            // A value like "mail:465" gives host "mail" and port 465 and enables SSL. Without a
            // colon the port stays -1, which makes JavaMail use its default port. A non-numeric
            // port throws NumberFormatException, which is caught and wrapped below.
            String host = self.host;
            int port = -1;
            int pidx = host.indexOf(':');
            if (pidx != -1) {
                port = Integer.parseInt(host.substring(pidx+1));
                host = host.substring(0, pidx);
                if (port == KNOWN_SSL_PORT) {
                    self.props.put("mail.smtp.ssl.enable", "true");
                }
            }

            // start creating the mail object
            if (debug) Core.logger.info("DEBUG: obtaining session instance");
            // No authenticator is given; credentials go straight to Transport.connect instead.
            self.session = Session.getInstance(self.props, null);
            self.props = self.session.getProperties();

            if (debug) {
                Core.logger.info("DEBUG: configure mail-debugger");
                self.session.setDebug(true);
                // Collects debug bytes until CR or LF and then logs them as one line; the
                // empty-buffer check stops a CRLF pair from logging a blank entry.
                self.session.setDebugOut(new PrintStream(new OutputStream() {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    @Override
                    public void write(int b) throws IOException {
                        if (b == '\n' || b == '\r') {
                            flush();
                        } else {
                            buffer.write(b);
                        }
                    }
                    @Override
                    public void flush() throws IOException {
                        if (buffer.size() == 0) return;

                        Core.logger.info(new String(buffer.internalBuffer(), 0, buffer.size(), TaggedWriter.ANSI));
                        buffer.reset();
                    }
                }, true, "CP1251"));
            }

            Core.logger.info("DEBUG: obtaining transport");
            self.tr = self.session.getTransport("smtp");
            Core.logger.info("DEBUG: transport connecting");
            // The password is sent only together with a username.
            String password = Strings.isVoid(self.username) ? null : self.password;
            self.tr.connect(host, port, self.username, password);
        } catch (Exception e) {
            // Whatever failed, a transport that was already created is closed before the error is
            // wrapped with the host and username.
            Core.logger.info("DEBUG: catched \"" + e + "\", closing connection");
            if (self.tr != null) self.tr.close();
            throw InformException.wrap(e, String.format("Ошибка при установленни соединения с SMPT сервером (host: %s, username: %s)", self.host, self.username));
        }
    }
    // Does nothing when the first argument is not a MailMessage. It relies on session and tr from
    // connect.
    public static void send(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws
            NoSuchProviderException, MessagingException, Exception {
        // Compared against lower-cased header names, so any capitalisation of these five is
        // rejected.
        final String[] DEFAULT_HEADERS_LOWER_CASE = {"subject", "from", "to", "cc", "bcc"};
        SMTPConnection self = (SMTPConnection) thisObj;
        if (args.length > 0 && args[0] instanceof MailMessage) {
            MailMessage postMsg = (MailMessage)args[0];
            MimeMessage msg = new MimeMessage(self.session);
            // теперь инициализируем хидеры, что бы их исключение заголовков, установленных через свойства можно было типа обработать (в target если оно попадет).
            if (!postMsg.turnInMessage()) postMsg.initHeaders(msg);
            try {

                // add the sender (хидер from)
                String fromAddress = postMsg.getFromAddress();
                // The sender is optional; if it is absent JavaMail decides the From header.
                if (fromAddress != null && fromAddress.length() > 0) {
                    try {
                        msg.setFrom(encodeAddress(fromAddress));
                    } catch (AddressException e) {
                        throw InformException.wrap(e, String.format("Адрес отправителя задан неверно: \"%s\"", fromAddress));
                    }
                }
                // A To address is required; CC and BCC are added only when To is present.
                if (!postMsg.getToAddress().isEmpty()) {
                    try {
                        // add the recipient
                        msg.setRecipients(Message.RecipientType.TO, encodeAddress(postMsg.getToAddress()));
                        if (!postMsg.getCcAddress().isEmpty()) msg.addRecipients(Message.RecipientType.CC,  encodeAddress(postMsg.getCcAddress()));
                        if (!postMsg.getBccAddress().isEmpty()) msg.addRecipients(Message.RecipientType.BCC, encodeAddress(postMsg.getBccAddress()));
                    } catch (AddressException e) {
                        throw InformException.wrap(e, String.format("Адрес получателя задан неверно: \"%s\"", postMsg.getToAddress()));
                    }
                } else {
                    throw new InformException("Не задан адрес получателя!");
                }

                // add the message subject
                msg.setSubject(postMsg.getSubject());
                // Checked after the addresses and subject, so an empty body is reported only once
                // they are valid.
                if (postMsg._isEmpty())
                    throw new InformException("Пустой контент письма");

                // вложения или текст вместе с html требуют составного сообщения
                if (!(postMsg.getAttachments().getAttc().isEmpty() && !postMsg.isTextAndHtmlPresent()))
                {
                    // "alternative" when both plain and HTML bodies are present without attachments,
                    // so clients show one of them; otherwise "mixed", where both bodies together
                    // go into a nested "alternative" part placed before the attachments.
                    boolean hasAtts = !postMsg.getAttachments().getAttc().isEmpty();
                    Multipart mp = new MimeMultipart(postMsg.isTextAndHtmlPresent() && !hasAtts ? "alternative" : "mixed");
                    Multipart body = postMsg.isTextAndHtmlPresent() && hasAtts ? new MimeMultipart("alternative") : mp;
                    if (postMsg.isTextPresent())     { MimeBodyPart text = new MimeBodyPart();
                                                       text.setText(postMsg.getText(), "windows-1251");     body.addBodyPart(text); }
                    if (postMsg.isTextHtmlPresent()) { MimeBodyPart text = new MimeBodyPart();
                                                       text.setText(postMsg.getTextHtml(), "windows-1251", "html"); body.addBodyPart(text); }
                    if (body != mp) { MimeBodyPart bodyPart = new MimeBodyPart();
                                      bodyPart.setContent(body); mp.addBodyPart(bodyPart); }

                    ArrayList<MailAttachment> atts = postMsg.getAttachments().getAttc();
                    for (int i = 0; i < atts.size(); i++) {
                        // Attachments with null content are skipped. encodeFileName changes the
                        // stored name only while the part is added; finally restores the raw name
                        // even when adding fails.
                        if (atts.get(i).getContent() != null) {
                            String rawFileName = atts.get(i).getFileName();
                            atts.get(i).encodeFileName();
                            try {
                                    mp.addBodyPart(atts.get(i).getContent());
                            } finally {
                                atts.get(i).setFileName(rawFileName);
                            }
                        }
                    }
                    msg.setContent(mp);
                } else {
                    // At most one body is present here, and the empty-content check above
                    // guarantees there is one.
                    if (postMsg.isTextHtmlPresent())
                        msg.setText(postMsg.getTextHtml(), "windows-1251", "html");
                    else if (postMsg.isTextPresent())
                        msg.setText(postMsg.getText(), "windows-1251");
                }
                msg.setSentDate(new Date());

                // задаем хидеры через хидеры и через JS-свойства таблицы заголовков...
                for (Object name : postMsg.getHeaders().getIds()) {
                    // Only non-empty string values are applied, Rhino ConsString concatenations
                    // included; values of other types are skipped without error.
                    if (name != null && name.toString() != null && !name.toString().isEmpty()) {
                        Object v = postMsg.getHeaders().get(name);
                        if (v instanceof String || v instanceof ConsString) {
                            String k = name.toString();
                            String value = v.toString();
                            if (value != null && !value.isEmpty()) {
                                // проверим, что такого заголовка нет на листе запрещенного использования... _нижний регистр_ как и в DEFAULT_HEADERS_LOWER_CASE
                                String kl = k.toLowerCase();
                                for (String s : DEFAULT_HEADERS_LOWER_CASE) {
                                    if (Strings.equals(kl, s)) throw new InformException(String.format(HEADER_ERROR, s));
                                }
                                // setHeader replaces any header already set under that name, such
                                // as Date from setSentDate.
                                msg.setHeader(k, value);
                            }
                        }

                    }
                }

                // Brings derived headers like Content-Type and Message-ID up to date before the
                // message is written out.
                msg.saveChanges();
                // send the mail
                self.tr.sendMessage(msg, msg.getAllRecipients());
            } catch (InformException e) {
                // InformException passes through unchanged so its message survives; other errors
                // are wrapped. Either way the transport is closed, so another send needs a new
                // connect.
                self.tr.close();
                throw e;

            } catch (Exception e) {
                self.tr.close();
                throw InformException.wrap(e, String.format("Ошибка при отправке сообщения (адрес получателя: %s, адрес отправителя: %s)", postMsg.getToAddress(), (postMsg.getFromAddress() == null ? "" : postMsg.getFromAddress())));
            }
        }
    }
    public static void close(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws
            NoSuchProviderException, MessagingException, Exception {
        SMTPConnection self = (SMTPConnection) thisObj;
        try {
            // Safe to call before connect or more than once, since tr is only closed when it
            // exists.
            if (self.tr != null) self.tr.close();
        } catch (Exception e) {
            throw InformException.wrap(e, "Ошибка при закрытии SMTP соединения");
        }
    }

    // Created lazily on first use and then shared by all instances.
    private static CharsetEncoder usAscIIEncoder = null;
    private static boolean isUSASCII(String v) {  // возвращает TRUE, если строка преобразуема в US-ASCII
        if (usAscIIEncoder == null) usAscIIEncoder = Charset.forName("US-ASCII").newEncoder();
        return usAscIIEncoder.canEncode(v);
    }

    // Pure ASCII input is returned unchanged. Otherwise the list is parsed, each address is
    // rebuilt from its string form, and its display name is re-encoded in windows-1251, so a
    // Cyrillic display name becomes a MIME encoded word. The result is joined back into one
    // comma-separated string.
    private static String encodeAddress(String str) throws UnsupportedEncodingException, AddressException {
        if (isUSASCII(str)) return str;
        InternetAddress[] addresses = InternetAddress.parse(str);
        if (addresses == null) return str;

        InternetAddress[] inetAddress = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Null entries become empty addresses, so the result keeps the same number of entries
            // as the input.
            if (addresses[i] == null || addresses[i].toString() == null) inetAddress[i] = new InternetAddress("");
            else {
                InternetAddress ia = new InternetAddress(addresses[i].toString());
                String personal = ia.getPersonal();
                if (personal != null) ia.setPersonal(personal, "windows-1251");
                inetAddress[i] = ia;
            }
        }
        return InternetAddress.toString(inetAddress);
    }
}
