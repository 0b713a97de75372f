/*
 * Wraps a JavaMail POP3 store as a scriptable object, driven in order: set host (optionally
 * "name:port"), username and password, call connect, read the messages property, then call close.
 * getMessages opens INBOX read-write on first use. It caches MailMessage wrappers built from each
 * message's envelope, each linked back to this connection. When close runs, messages the script
 * marked deleted get the DELETED flag, and closing the folder with expunge removes them. close
 * then drops the cached list and folder, so a later read starts fresh.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.Ini;

import inform.common.SmartScriptableObject;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

public class POP3Connection extends SmartScriptableObject {

	/**
	 * An explicit port of 995 turns on implicit SSL in connect; any other port keeps only
	 * STARTTLS.
	 */
	private static final int KNOWN_SSL_PORT = 995;

	private Store store = null;
	private MailMessagesList msgs;
	private javax.mail.Folder _inbox;

	private String host = "";
	private String username = "";
	private String password = "";

	POP3Connection() {
	}

	/**
	 * Static, so all instances share it; it counts container depth in dumpPart so that parts at
	 * depth zero are never taken as attachments.
	 */
	static int level = 0;
	static int attnum = 1;

	/**
	 * Looks up INBOX once and reopens it whenever it is closed; connect must have set store first.
	 * Read-write mode lets close set DELETED flags.
	 */
	private javax.mail.Folder inbox() throws MessagingException {
		if (_inbox == null) {
			_inbox = store.getFolder("INBOX");
		}

		if (!_inbox.isOpen()) {
			_inbox.open(javax.mail.Folder.READ_WRITE);
		}

		return _inbox;
	}

	@PropertyTag
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@PropertyTag
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@PropertyTag
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@PropertyTag
	public MailMessagesList getMessages() throws NoSuchProviderException, MessagingException, Exception {
		// The list stays cached until close, so repeated reads return the same objects and
		// deletion marks made on them reach close.
		if (msgs != null)
			return msgs;

		javax.mail.Folder inbox = inbox();
		try {
			Message[] inboxMsgs = inbox.getMessages();

			msgs = new MailMessagesList();

			for (int i = 0; i < inboxMsgs.length; i++) {
				MailMessage msg = new MailMessage(inboxMsgs[i]);
				dumpEnvelope(inboxMsgs[i], msg);
				msg.setPop3conn(this);

				msgs.getMsgs().add(msg);
			}
		} catch (Exception e) {
			// Cleared so a half-filled list is not cached; the next read retries the fetch.
			msgs = null;
			throw InformException.wrap(e, String.format("Ошибка при получении писем с POP3 сервера (host: %s)", host));
		}

		return msgs;
	}

	@FunctionTag
	public void connect() throws MessagingException, InformException {
		try {
			// Properties backed by the system properties as defaults
			Properties props = new Properties(System.getProperties());

			props.put("mail.pop3.starttls.enable", "true");

			String host = this.host;
			// -1 makes Store.connect use the protocol's default port.
			int port = -1;
			// Get portnumber from host.
			int pidx = host.indexOf(':');

			if (pidx != -1) {
				port = Integer.parseInt(host.substring(pidx + 1));
				host = host.substring(0, pidx);

				if (port == KNOWN_SSL_PORT) {
					props.put("mail.pop3.ssl.enable", "true");
				}
			}

			// Any non-empty Ini.DebugMail enables JavaMail debug output; if it contains "auth",
			// authentication is logged too.
			if (!Strings.isVoid(Ini.DebugMail)) {
				props.put("mail.debug", "true");
				if (Ini.DebugMail.contains("auth")) {
					props.put("mail.debug.auth", "true");
				}
			}

			Session session = Session.getInstance(props, null);

			this.store = session.getStore("pop3");
			this.store.connect(host, port, this.username, this.password);
		} catch (Throwable e) {
			// store is already set if getStore succeeded and connect failed, so it is closed
			// before the error is rethrown.
			if (this.store != null) {
				this.store.close();
			}

			throw InformException
					.wrap(e,
							String.format(
									"Ошибка при установленни соединения с POP3 сервером (host: %s, username: %s)",
									this.host, this.username));
		}
	}

	@FunctionTag
	public void close() throws MessagingException, InformException {
		try {
			try {
				if (msgs != null) {
					// Gathers the numbers of messages the script marked deleted; dumpEnvelope took
					// them from getMessageNumber.
					IntegerList deleted = new IntegerList(msgs.size());
					for (MailMessage m : msgs.getMsgs()) {
						if (m.isDeleted()) {
							deleted.add(m.getNumber());
						}
					}
					if (!deleted.empty()) {
						deleted.shrink();
						try {
							// Failures here are logged, not thrown, so the folder and store below
							// still get closed.
							inbox().setFlags(deleted.internalArray(), new Flags(Flags.Flag.DELETED), true);
						} catch (Exception e) {
							Core.logger.error("deleting messages", e);
						}
					}
				}

				if (_inbox != null) {
					// close(true) expunges, so the flagged messages leave the server at this
					// point.
					_inbox.close(true);
				}
			} finally {
				// Runs even if flagging or the folder close throws, so the next getMessages
				// refetches instead of reusing stale objects.
				store.close();
				msgs = null;
				_inbox = null;
			}
		} catch (Throwable e) {
			throw InformException.wrap(e, "Ошибка при закрытии POP3 соединения");
		}
	}

	/**
	 * Walks a part tree recursively. Plain text with no disposition becomes the message text, and
	 * a later such part overwrites an earlier one. Multipart and message/rfc822 parts recurse with
	 * level raised.
	 */
	public void dumpPart(Part p, MailMessage msg) throws Exception {
		if (p instanceof Message)
			dumpEnvelope((Message) p, msg);

		String disp = p.getDisposition();

		if (p.isMimeType("text/plain") && disp == null) {
			msg.setText((String) p.getContent());
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			level++;
			int count = mp.getCount();
			for (int i = 0; i < count; i++)
				dumpPart(mp.getBodyPart(i), msg);
			level--;
		} else if (p.isMimeType("message/rfc822")) {
			level++;
			dumpPart((Part) p.getContent(), msg);
			level--;
		}

		// level != 0 means the part sits inside a multipart or rfc822 container; only then is an
		// attachment-disposition part added.
		if (level != 0 && !p.isMimeType("multipart/*") && disp != null && disp.equalsIgnoreCase(Part.ATTACHMENT)) {
			MailAttachment at = new MailAttachment();

			at.setContent((MimeBodyPart) p);
			msg.getAttachments().getAttc().add(at);
		}
	}

	private static String firstAddressToString(Address[] list) {
		// Gives "UNKNOWN" for a null or empty list, such as a message with no From header.
		if (list == null || list.length == 0) {
			return "UNKNOWN";
		}

		return list[0].toString();
	}

	public void dumpEnvelope(Message m, MailMessage msg) throws Exception {
		msg.setFromAddress(firstAddressToString(m.getFrom()));
		// getAllRecipients merges To, Cc and Bcc; only the first of them is kept.
		msg.setToAddress(firstAddressToString(m.getAllRecipients()));
		msg.setSubject(m.getSubject());
		msg.setDateTime(m.getSentDate());
		msg.setNumber(m.getMessageNumber());
	}
}
