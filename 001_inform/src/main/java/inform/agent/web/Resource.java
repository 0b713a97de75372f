package inform.agent.web;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text resources (page templates) that lie beside the classes that serve them.
 */
public class Resource {

	/** Placeholder of a template that stands for the root path of the web application. */
	private static final String ROOT = "{{ROOT}}";

	/**
	 * The resource named relative to the class, read as windows-1251 text, with {{ROOT}} replaced
	 * by the root path.
	 */
	public static String asString(Class<?> owner, String name, String root) throws IOException {
		// A name without a leading '/' is looked up in the package of the owner class.
		InputStream in = owner.getResourceAsStream(name);
		if (in == null)
			throw new InformException("Не найден ресурс " + name + " (" + owner.getName() + ")");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			IO.transfer(in, data);
		} finally {
			// Closed even when the transfer fails.
			in.close();
		}
		// A null root removes the placeholder rather than leaving {{ROOT}} in the page.
		return new String(data.toByteArray(), TaggedWriter.ANSI).replace(ROOT, root == null ? "" : root);
	}
}
