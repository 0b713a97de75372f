/*
 * Gives Rhino script objects a prototype that is built once per Java subclass from annotated
 * methods. Each constructor looks up its class in the shared CLASS_PROTOS cache, builds a Proto if
 * none is there and installs it as the instance's prototype. Proto turns FunctionTag methods into
 * script functions and PropertyTag methods into getter/setter properties.
 */
package inform.common;

import inform.adt.Cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;

import org.mozilla.javascript.ScriptableObject;

public abstract class SmartScriptableObject extends org.mozilla.javascript.ScriptableObject {

  /**
   * Marks a getter as a script property; attributes are Rhino property flags, and READONLY is
   * added when no matching setter is found.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  public @interface PropertyTag {
    int attributes() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  public @interface FunctionTag {
    int attributes() default 0;
  }

  public SmartScriptableObject() {
    final Class<?> cls = getClass();
    Proto proto;
    // The lock covers only cache access, and the Proto is built outside it, so two threads may
    // build one for the same class at the same time.
    synchronized (CLASS_PROTOS) {
      proto = CLASS_PROTOS.get(cls);
    }
    if (proto == null) {
      proto = new Proto(cls);
      synchronized (CLASS_PROTOS) {
        // When putAndGet yields an entry that is already stored, that entry is kept and used
        // instead of the new one, so instances of one class share a prototype.
        final Proto p = CLASS_PROTOS.putAndGet(cls, proto);
        if (p != null)
          CLASS_PROTOS.put(cls, proto = p);
      }
    }
    setPrototype(proto);
  }

  @Override
  public String getClassName() {
    return getClass().getSimpleName();
  }

  @Override
  public Object getDefaultValue(final Class<?> typeHint) {
    if (typeHint == String.class)
      return getClassName();
    return super.getDefaultValue(typeHint);
  }

  private static class Proto extends ScriptableObject {

    public Proto(Class<?> clazz) {
      this.clazz = clazz;
      final Collection<String> defined = new HashSet<String>();
      final String[] tmp = new String[1];
      // The loop walks from the concrete class up to, but not including, SmartScriptableObject.
      // Subclass methods are seen first, so the defined set lets a subclass declaration win over a
      // superclass method of the same name.
      do {
        for (final Method m : clazz.getDeclaredMethods()) {
          final FunctionTag f = m.getAnnotation(FunctionTag.class);
          if (f != null) {
            String name = tmp[0] = m.getName();
            if (defined.add(name))
              defineFunctionProperties(tmp, m.getDeclaringClass(), f.attributes());
          } else {
            final PropertyTag p = m.getAnnotation(PropertyTag.class);
            if (p != null) {
              String name = m.getName();
              if (defined.add(name)) {
                Method s;
                // getFooBar becomes property fooBar with setter setFooBar taking the getter's
                // return type; any other name looks for a same-named overload taking that type.
                // getMethod only sees public methods.
                if (name.startsWith("get")) {
                  name = name.substring(3);
                  try {
                    s = clazz.getMethod("set" + name, m.getReturnType());
                  } catch (NoSuchMethodException e) {
                    s = null;
                  }
                  name = name.substring(0, 1).toLowerCase() + name.substring(1);
                } else {
                  try {
                    s = clazz.getMethod(name, m.getReturnType());
                  } catch (NoSuchMethodException e) {
                    s = null;
                  }
                }
                defineProperty(name, null, m, s, p.attributes() | (s == null ? ScriptableObject.READONLY : 0));
              }
            }
          }
        }
        clazz = clazz.getSuperclass();
      } while (clazz != SmartScriptableObject.class);
    }

    @Override
    public String getClassName() {
      return clazz.getSimpleName() + "Proto";
    }

    final Class<?> clazz;
  };

  /**
   * Keyed by the concrete subclass, shared by all instances, and guarded by synchronizing on
   * itself.
   */
  private static final Cache<Class, Proto> CLASS_PROTOS = new Cache<Class, Proto>();
}
