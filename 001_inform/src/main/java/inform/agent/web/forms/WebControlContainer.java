package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Form element with child elements, kept in load order. A child comes in the description as its
 * id, type and options tags followed by its own description in a sub-stream.
 */
public class WebControlContainer extends WebControl
{
	/**
	 * Child tags are read only in this order: id, then type, then options, then the child's
	 * sub-stream.
	 */
	public static final int TAG_WEB_CONTROL_ID      = 1;
	public static final int TAG_WEB_CONTROL_TYPE    = 2;
	public static final int TAG_WEB_CONTROL_OPTIONS = 3;

	/**
	 * A child type that the annotated container creates by itself (see createTypedControl): cls
	 * needs a constructor (int id, int options, WebControlContainer parent).
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface ContainsChildren
	{
		int type();
		Class<? extends WebControl> cls();
	}

	protected final List<WebControl> controls = new ArrayList<WebControl>();

	public WebControlContainer(int id, WebControlContainer parent, boolean canScroll)
	{
		super(id, parent, canScroll);
	}

	@Override protected void loadTag(TaggedReader reader) throws IOException
	{
		if (reader.getCurrentTag() != TAG_WEB_CONTROL_ID)
		{
			super.loadTag(reader);
			return;
		}
		int id = reader.getInt();
		int type = reader.getInt(TAG_WEB_CONTROL_TYPE);
		int options = reader.getInt(TAG_WEB_CONTROL_OPTIONS);
		// Subclasses override createTypedControl to create their own child types, so the type code
		// means what the runtime class says.
		WebControl control = createTypedControl(type, id, options);
		// A child of a type this container does not know is skipped with its sub-stream
		if (control != null)
		{
			// The child is added only after it has loaded, so a child whose load throws never
			// appears in the list.
			control.load(reader.getSubStreamReader());
			controls.add(control);
		}
	}

	/**
	 * Creates the child of the given type, or returns null for a type the container does not hold.
	 * Subclasses create their own child types and leave the others to this one, which creates the
	 * types named by the ContainsChildren annotation of the class.
	 */
	protected WebControl createTypedControl(int type, int id, int options)
	{
		// getAnnotation on the runtime class finds an annotation inherited from a superclass only
		// if ContainsChildren is marked @Inherited, which it is not, so each concrete class needs
		// its own.
		ContainsChildren children = getClass().getAnnotation(ContainsChildren.class);
		if (children == null || children.type() != type)
			return null;
		try
		{
			Constructor<? extends WebControl> constructor = children.cls().getDeclaredConstructor(int.class, int.class, WebControlContainer.class);
			// Lets cls keep a private or package constructor.
			constructor.setAccessible(true);
			return constructor.newInstance(id, options, this);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or failing constructor is an error in the annotation, so it is thrown
			// unchecked.
			throw new IllegalStateException("Не удалось создать элемент формы типа " + type, e);
		}
	}

	@Override public void generate(HtmlWriter writer, Resolver resolver) throws IOException
	{
		// The box closed by end() after the loop holds every child, in load order.
		openBox(writer, resolver);
		for (WebControl control : controls)
			control.generate(writer, resolver);
		writer.end();
	}

	@Override protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException
	{
		openBox(html, resolver);
		for (WebControl control : controls)
			control.generate_(html, json, resolver);
		html.end();
	}
}
