/*
 * Abstract scriptable web control that holds an ordered list of child controls read from a tagged
 * stream. For each control-ID tag, readTag builds a header, asks the subclass factory for a child,
 * loads the child from a substream, exposes it as a constant property on the task and appends it
 * to the list. Scripts reach children by name or by index, and datamodel setup, afterLoad and
 * beforeGenerate are passed on to the children.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.utils.HorizontalAlign;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public abstract class WebControlContainer<T extends WebControl>
    extends WebControl
{
  public static final int TAG_WEB_CONTROL_ID = 1;
  public static final int TAG_WEB_CONTROL_TYPE = 2;
  public static final int TAG_WEB_CONTROL_OPTIONS = 3;

  /**
   * Children in the order they were read; index access and the name and ID lookups use this order,
   * so the first match wins.
   */
  protected final ArrayList<T> controls = new ArrayList<T>();
  protected HorizontalAlign align = HorizontalAlign.DEFAULT;

  public WebControlContainer(Task task, Scriptable scope, ComponentHeader header)
  {
    super(task, scope, header);
  }

  protected WebControlContainer(Task task, Scriptable scope, int id, String name)
  {
    super(task, scope, id, name);
  }

  protected abstract T createElementControl(ComponentHeader header) throws IOException, InformException;

  @Override
  public void setupDatamodel(Datamodel datamodel)
  {
    super.setupDatamodel(datamodel);

    for (T control : controls)
      control.setupDatamodel(datamodel);
  }

  /**
   * Linear scan; name must be non-null, since equals is called on it.
   */
  public WebControl getByName(String name)
  {
    if (controls != null)
    {
      for (T control : controls)
      {
        if (name.equals(control.getName()))
          return control;
      }
    }

    return null;
  }

  public T getByID(int id)
  {
    if (controls != null)
    {
      for (T control : controls)
      {
        if (id == control.getId())
          return control;
      }
    }

    return null;
  }

  boolean validIndex(int index)
  {
    return 0 <= index && index < controls.size();
  }

  @Override
  public Object get(String name, Scriptable start)
  {
    Object obj = getByName(name);
    // A child's name shadows any property of the same name on the base control.
    if (obj != null)
      return obj;

    return super.get(name, start);
  }

  @Override
  public Object get(int index, Scriptable start)
  {
    if (validIndex(index))
      return controls.get(index);

    // Out-of-range indexes, such as 3 with three children, do not fall back to the base class.
    return Scriptable.NOT_FOUND;
  }

  @SmartScriptableObject.PropertyTag
  public int getLength()
  {
    return controls.size();
  }

  @SmartScriptableObject.FunctionTag
  @Override
  public int size()
  {
    return controls.size();
  }

  protected void registerControl(WebControl control)
  {
    String name = control.getName();
    // The child becomes a constant property of the task scope under its own name.
    putConstProperty((Scriptable) task, name, control);
  }

  @Override
  public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
  {
    switch (tag)
    {
      default:
        super.readTag(tag, in);
        break;
      case TAG_WEB_CONTROL_ID:
        int id = in.getInt();
        // The type and options tags must follow the ID tag in the stream.
        int type = in.getInt(TAG_WEB_CONTROL_TYPE);
        int options = in.getInt(TAG_WEB_CONTROL_OPTIONS);
        ComponentHeader h = new ComponentHeader(id, options, type);
        
        T c = createElementControl(h);
        // When the factory returns null, the child is skipped: it is not loaded, registered or
        // added.
        if (c != null)
        {
          c.load(in.getSubStreamReader());
          registerControl(c);
          controls.add(c);
        }
        break;
      case 4:
        // Tag 4 holds the alignment as an int code.
        align = HorizontalAlign.create(in.getInt());
        break;
    }
  }

  @Override
  public void afterLoad() throws InformException
  {
    // Passed to each child in list order.
    for (WebControl control : controls)
      control.afterLoad();
  }

  @Override
  public void beforeGenerate()
  {
    for (WebControl control : controls)
    {
      // Only children that report isGenerated are prepared.
      if (control.isGenerated())
        control.beforeGenerate();
    }
  }
}
