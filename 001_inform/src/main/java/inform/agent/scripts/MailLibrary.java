/*
 * Provides the script-side mail library: factories for messages, SMTP and POP3 connections, and
 * header-text helpers built on MimeUtility. The constructor attaches the object to the given scope
 * and registers its six functions by name. encodeText and decodeText check their arguments and
 * raise InformException with formatted messages. The other functions ignore their script
 * arguments.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * библиотека mail - дополнительные функции для использования в электронной почте
 * 
 */
public class MailLibrary extends ScriptableObject {
	/**
	 * Each name must match a public method of this class. createMessageFromDocument is an instance
	 * method, and Rhino converts its argument to BinaryObject.
	 */
	private static final String[] availJSFunctionsNames = new String[] { "createMessage", "createMessageFromDocument", 
																		 "createSmtpConnection", "createPop3Connection",
																		 "encodeText","decodeText" };
	private final ServerSideHost ssHost;
	/**
	 * Default charset for encodeText when the second argument is missing or null.
	 */
	public static final String CHARSET = "windows-1251";
	
	/////////////////////// сообщения об ошибках /////////////////////
	private static final String NO_ARGS_ERROR = "Для вызова функции %s требуются параметры функции.";
	/**
	 * Both formats take the parameter position first and then the function name.
	 */
	private static final String INCORRECT_STRING_CAST_ERROR = "%d-й параметр функции %s должен быть строкой.";
	private static final String INCORRECT_STRING_NULL_CAST_ERROR = "%d-й параметр функции %s должен быть строкой или null.";
	
	MailLibrary(Scriptable scope, ServerSideHost ssHost) {
		this.ssHost = ssHost;
		setParentScope(scope);
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), ScriptableObject.EMPTY);
	}
	
	@Override
	public String getClassName() {
		return "MailLibrary";
	}
	
	//////////////////////////////// Функции JS //////////////////////////////// 
	
	/**
	 * Создать пустое почтовое сообщение
	 */
	public static Object createMessage(Context cx,
			                           Scriptable thisObj,
			                           Object[] args,
			                           Function funObj){
		
		return new MailMessage(null);
	}
	
	/**
	 * Создать почтовое сообщение из документа INFORM
	 */
	public Object createMessageFromDocument(BinaryObject document) throws IOException {
		// Conversion is delegated entirely to DocumentsLibrary.
		return DocumentsLibrary.convertToMailMessage(document);
	}
	
	/**
	 * Создать соединение с SMTP сервером
	 */
	public static Object createSmtpConnection(Context cx,
			                                  Scriptable thisObj,
			                                  Object[] args,
			                                  Function funObj){
		return new SMTPConnection();
	}
	
	/**
	 * Создать соединение с POP3 сервером
	 */
	public static Object createPop3Connection(Context cx,
			                                  Scriptable thisObj,
			                                  Object[] args,
			                                  Function funObj){
		return new POP3Connection();
	}
	
	/**
	 * Кодирование строки для применения в почтовых заголовках
	 */
	public static Object encodeText(Context cx,
                                    Scriptable thisObj,
                                    Object[] args,
                                    Function funObj)
                                  throws UnsupportedEncodingException{
		if (args.length == 0)
		    throw new InformException(String.format(NO_ARGS_ERROR, "encodeText"));
		// Accepts a Java String or a Rhino ConsString, which is a concatenated JS string. Numbers
		// and other objects are rejected.
		if (!(args[0] instanceof String) && !(args[0] instanceof ConsString))
			throw new InformException(String.format(INCORRECT_STRING_CAST_ERROR, 1, "encodeText"));
		String text = args[0].toString();
		
		// An empty string is returned as is without calling MimeUtility.
		if (text == null || text.isEmpty())
			return text;
		
		String charset = CHARSET;
		// A missing or null second argument keeps windows-1251, so encodeText("Привет") encodes
		// the windows-1251 bytes.
		if (args.length > 1 && args[1] != null) {
		    if (!(args[1] instanceof String) && !(args[1] instanceof ConsString))
			    throw new InformException(String.format(INCORRECT_STRING_NULL_CAST_ERROR, 2, "encodeText"));
		
		    charset = args[1].toString();
		}

		// A null encoding lets MimeUtility choose between B and Q from the text. Otherwise the
		// third argument names one of them.
		String encoding = null; // кодировка выбирается по умолчанию
		if (args.length > 2 && args[2] != null) {
	        if (!(args[2] instanceof String) && !(args[2] instanceof ConsString))
		        throw new InformException(String.format(INCORRECT_STRING_NULL_CAST_ERROR, 3, "encodeText"));
		
		    encoding = args[2].toString();
	    }
		// Text that is all ASCII comes back unchanged. Otherwise the result is one or more
		// encoded-words. An unknown charset throws UnsupportedEncodingException to the script.
		return MimeUtility.encodeText(text, charset, encoding);
	}
	
	/**
	 * Декодирование строки, полученной из почтового заголовка
	 */
	public static Object decodeText(Context cx,
                                    Scriptable thisObj,
                                    Object[] args,
                                    Function funObj)
                                  throws UnsupportedEncodingException{
		if (args.length == 0)
		    throw new InformException(String.format(NO_ARGS_ERROR, "decodeText"));
		if (!(args[0] instanceof String) && !(args[0] instanceof ConsString))
			throw new InformException(String.format(INCORRECT_STRING_CAST_ERROR, 1, "decodeText"));
		String text = args[0].toString();
		
		if (text == null || text.isEmpty())
			return text;
		
		// Encoded-words are decoded and plain text passes through. An unsupported charset throws
		// UnsupportedEncodingException to the caller.
		return MimeUtility.decodeText(text);
	}
}
