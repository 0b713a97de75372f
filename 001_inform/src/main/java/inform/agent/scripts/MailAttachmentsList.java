/*
 * Keeps the ordered attachments of a script message and exposes them to Rhino scripts. Numeric
 * indexing returns the attachment at that position and count gives the size. add appends an empty
 * attachment, and addFile appends one loaded from a server file. getAttc and setAttc hand out and
 * replace the list itself, so Java code holding it sees what scripts add.
 */
package inform.agent.scripts;

import java.util.ArrayList;

import javax.mail.MessagingException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Объект скрипта, позволяющий работать с вложениями почтового сообщения скрипта
 * 
 */
public class MailAttachmentsList extends ScriptableObject {
	
	//////////////////// Функции jс ////////////////////////////
	
	private static final String[] availJSFunctionsNames = new String[] { "add", "addFile"
																		 };
	
	////////////////////// Свойства jc /////////////////////////
	
	private static final String[] jsRProperties = new String[] { "count"
																 };
	
	///////////////////// функции ////////////////

	
	MailAttachmentsList() {
		// count is registered read-only and is served by getCount.
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), ScriptableObject.EMPTY);
		for (String propertyName : jsRProperties) {
			defineProperty(propertyName, MailAttachmentsList.class, ScriptableObject.READONLY);
		}
	}

	/**
	 * Список вложений
	 */
	ArrayList<MailAttachment> attc = new ArrayList<MailAttachment>();

	@Override
	public String getClassName() {
		return "MailAttachmentsList";
	}
	
	/**
	 * Доступ к вложению по номеру
	 */
	@Override
	public Object get(int index,  Scriptable start) {
		// An index at or past the end falls back to ScriptableObject's own indexed properties.
		if (index < attc.size())
			return attc.get(index);
		else
			return super.get(index, start);
	}
	
	public ArrayList<MailAttachment> getAttc() {
		return attc;
	}

	public void setAttc(ArrayList<MailAttachment> attc) {
		this.attc = attc;
	}
	
	///////////////////// свойства /////////////////////////////
	
	public int getCount() {
		return attc.size();
	}
	
	///////////////////// методы прикрепления ///////////////////////////////////////

	public MailAttachment add() throws MessagingException {
		// The new attachment has no body part until a name, content ID or content is set on it.
		MailAttachment at = new MailAttachment();
		attc.add(at);
		return at;
	}
	
	public static MailAttachment addFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws MessagingException {
		if (args.length > 0 && args[0] instanceof String) {
			try {
				// The attachment is appended before loading. A failed load leaves an empty
				// attachment in the list and is rethrown as MessagingException.
				MailAttachment at = ((MailAttachmentsList)thisObj).add();
				// args is passed on unchanged, so the first argument becomes the attachment's file
				// name and path.
				MailAttachment.loadFromFile(cx, at, args, funObj);
				return at;
			} catch (Exception e) {
				throw new MessagingException(String.format("Ошибка при загрузке вложения из файла \"%s\"",
						((String)args[0])), e);
			}
		}
		else
			return null;
	}
}
