/*
 * Wraps one JavaMail MIME body part as a Rhino script object, so scripts can set its file name and
 * content ID and move its bytes to and from server files, blob fields and binary objects. The
 * first setter or loader that runs creates the body part. While it is absent, the getters return
 * an empty string or an empty binary object. Functions with the Rhino signature cast thisObj back
 * to this class and act on its body part. encodeFileName and decodeFileName convert a non-ASCII
 * file name to and from the base64 encoded-word form.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.common.Base64BinString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Объект почтового вложения
 * 
 */
public class MailAttachment extends ScriptableObject {
	
	////////////////////// Описание функций jс /////////////////////////
	
	private static final String[] availJSFunctionsNames = new String[] { "loadFromFile", "saveToFile",
																		 "loadFromBinary", "loadFromBlob", "saveToBlob" };
	
	////////////////////// Описание свойств jc /////////////////////////	
	
	private static final String[] jsRWProperties = new String[] { "fileName", "asBinary", "contentID" };
	
	/////////////////////////// функции ////////////////////////////
	
	/**
	 * Тело вложения
	 */
	private MimeBodyPart content = null;
	
	/**
	 * Leaves an absent part, a null name or a pure-ASCII name unchanged. Otherwise it replaces the
	 * name with "=?UTF-8?B?", the base64 of its UTF-8 bytes, and "?=". Any error is logged and not
	 * thrown.
	 */
	void encodeFileName() {
		try {
			if (content == null)
				return;
			String fileName = content.getFileName();
			if (fileName == null)
				return;
			
			// A non-ASCII character becomes one '?' byte in US-ASCII but several bytes in UTF-8,
			// so the arrays differ. "a.txt" gives two equal 5-byte arrays, while "ф.txt" gives 5
			// bytes against 6.
			byte[] usascii = fileName.getBytes("US-ASCII");
			byte[] utf8 = fileName.getBytes("UTF-8");
			if (Arrays.equals(usascii, utf8))
				return;
			
			fileName = String.format("=?UTF-8?B?%s?=", Base64BinString.Encode(utf8));
			content.setFileName(fileName);
		}
		catch (Throwable t) {
			Core.logger.error("ошибка кодирования имени вложения", t);
		}
	}
	
	/**
	 * Group 1 is the charset between "=?" and "?B?", and group 2 is the base64 text before the
	 * closing "?=". Only the B form is recognised, so a Q-encoded name is left as it is.
	 */
	private final static Pattern pattern = Pattern.compile("^\\=\\?(.+?)\\?B\\?(.+)?\\?\\=$");
	
	void decodeFileName() {
		try {
			if (content == null)
				return;
			String fileName = content.getFileName();
			if (fileName == null)
				return;
			
			Matcher matcher = pattern.matcher(fileName);
			if (matcher.matches() && matcher.groupCount() == 2) {
				// The bytes are decoded with the charset named inside the name. An unknown charset
				// throws, the catch below logs it, and the stored name stays encoded.
				fileName = new String(Base64BinString.Decode(matcher.group(2)), matcher.group(1));
				content.setFileName(fileName);
			}
		}
		catch (Throwable t) {
			Core.logger.error("ошибка декодирования имени вложения", t);
		}
	}
	  
	/**
	 * Rhino binds each listed function name to the public method of that name in this class. Each
	 * property binds to its getX and setX pair, and asBinary has only a getter here.
	 */
	MailAttachment() {
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), ScriptableObject.EMPTY);
		for (String propertyName : jsRWProperties) {
			defineProperty(propertyName, MailAttachment.class, ScriptableObject.EMPTY);
		}
	}

	@Override
	public String getClassName() {
		return "MailAttachment";
	}
	
	public MimeBodyPart getContent() {
		return content;
	}

	public void setContent(MimeBodyPart content) {
		this.content = content;
	}

	//////////////////////// характеристики вложения /////////////////////////
	
	public String getFileName() throws MessagingException {
		// When there is no body part the result is an empty string, but a part that has no name
		// yet returns null.
		if (content != null)
			return content.getFileName();
		else
			return "";
	}

	public void setFileName(String fileName) throws MessagingException {
		// Creating the part here lets a script set the name before any content is loaded.
		if (content == null)
			content = new MimeBodyPart();
		content.setFileName(fileName);
	}
	
	public String getContentID() throws MessagingException {
		if (content != null)
			return content.getContentID();
		else
			return "";
	}

	public void setContentID(String id) throws MessagingException {
		if (content == null)
			content = new MimeBodyPart();
		content.setContentID(id);
	}
	
	/////////////////////// методы прикрепления файлов ///////////////////////

	/**
	 * Загрузить вложение с диска сервера
	 * функция скрипта
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @throws Exception
	 */
	public static void loadFromFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		MailAttachment self = (MailAttachment)thisObj;
		
		if (self.content == null)
			self.content = new MimeBodyPart();
		
		// An optional string first argument replaces the stored file name. Otherwise the name set
		// earlier through fileName is used as the path.
		if (args.length > 0 && args[0] instanceof String)
			self.content.setFileName((String)args[0]);
		
		String fileName = self.content.getFileName();
		if (fileName != null) {
			try {
				// The name is resolved through Core.mountfs before the file is read into the part.
				self.content.attachFile(Core.mountfs.resolve(new File(fileName)));
			}
			catch (Exception e) {
				throw new Exception(String.format("Ошибка при загрузке вложения из файла \"%s\"",
						fileName), e);
			}
		}
		else
			throw new Exception("Не указано имя файла вложения");
	}
	
	/**
	 * Выгрузить вложение на диск сервера
	 * функция скрипта
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @throws Exception
	 */
	public static void saveToFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		// args[0] is the target folder on the server and args[1] is an optional new file name for
		// the attachment.
		MailAttachment self = (MailAttachment)thisObj;
		
		if (self.content == null)
			throw new Exception("Вложение не существует");
		
		if (args.length > 0 && args[0] instanceof String) {
			
			if (args.length > 1 && args[1] instanceof String)
				self.content.setFileName((String)args[1]);
			
			String fileName = self.content.getFileName();
			if (fileName != null) {
				try {
					// The name is checked before the path is built, so a segment such as ".."
					// cannot move the file out of the folder.
					if (leavesFolder(fileName))
						throw new IOException(String.format("Недопустимое имя файла вложения \"%s\"", fileName));
					// The folder and the name are joined with a backslash before mountfs resolves
					// them, so "out" and "a.pdf" become "out\a.pdf".
					self.content.saveFile(Core.mountfs.resolve(new File((String)args[0] + "\\" + fileName)));
				}
				catch (Exception e) {
					throw new Exception(String.format("Ошибка при выгрузке вложения в файл \"%s\"",
							fileName), e);
				}
			}
			else
				throw new Exception("Отсутствует имя файла вложения");
		}
		else
			throw new Exception("Не указана точка монтирования для выгрузки вложения");
	}		

	/**
	 * Splits the name on both kinds of slash and returns true when any trimmed segment is two or
	 * more dots only. "x/../y" and " ... " return true, while "./a" and "a..b" return false.
	 */
	private static boolean leavesFolder(String fileName) {
		for (String part : fileName.split("[\\\\/]")) {
			String name = part.trim();
			if (name.length() >= 2 && name.replace(".", "").isEmpty())
				return true;
		}
		return false;
	}

	public void loadFromBinary(BinaryObject binary) throws Exception {
		loadFromBytes(binary.toByteArray());
		// loadFromBytes alone leaves the disposition untouched, so only this path marks the part
		// as an attachment.
		content.setDisposition("attachment");
	}
	
	/**
	 * The content type is always application/octet-stream. Only the data handler is replaced, so a
	 * file name or content ID already set on the same part is kept.
	 */
	void loadFromBytes(byte[] bytes) throws Exception {
		if (content == null)
			content = new MimeBodyPart();
		try {
			content.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "application/octet-stream")));
		}
		catch (Exception e) {
			throw new Exception("Ошибка при загрузке вложения", e);
		}
	}

	public static void loadFromBlob(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if (args.length > 0 && args[0] instanceof BlobField) {
			try {
				((MailAttachment)thisObj).loadFromBinary(((BlobField)args[0]).getAsBinary());
			}
			catch (Exception e) {
				throw new Exception("Ошибка при загрузке вложения из blob", e);
			}
		}
		else
			throw new Exception("Параметр не является полем Blob");		
	}
	
	public static void saveToBlob(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		MailAttachment self = (MailAttachment)thisObj;
		
		if (self.content == null)
			throw new Exception("Пустое вложение");
		
		if (args.length > 0 && args[0] instanceof BlobField) {
			try {
				BinaryObject binary = new BinaryObject();
				// getInputStream yields the decoded content, so the blob receives the raw file
				// bytes rather than the transfer encoding.
				binary.loadFromStream(self.content.getInputStream());
				BlobField blob = (BlobField)args[0];
				blob.assign(binary);
			}
			catch (Exception e) {
				throw new Exception("Ошибка при выгрузке вложения в blob", e);
			}
		}
		else
			throw new Exception("Параметр не является полем Blob");		
	}

	////////////////////// способы представления вложения ////////////////////////////
	
	/**
	 * Тело вложения в виде бинарного объекта
	 * @return вложение в виде бинарного объекта
	 * @throws IOException ошибка ввода-вывода
	 * @throws MessagingException ошибка почтовой подсистемы
	 */
	public BinaryObject getAsBinary() throws IOException, MessagingException {
		// With no body part, the result is an empty binary object, never null.
		BinaryObject result = new BinaryObject();
		
		if (content != null)
			result.loadFromStream(content.getInputStream());
		return result;
	}
}
