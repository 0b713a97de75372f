package inform.agent.web.forms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Client modules (RequireJS names, "css!" for style sheets) that the page must load for a control
 * class; JsonWriter.underscore lists them in the control's descriptor.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSRequire
{
	String[] value();
}
