/*
 * Builds a "DataTypes" script object that publishes each DataType id as a constant and offers two
 * script functions. makeStruct returns a constructor for fixed-shape records. A shared Descriptor
 * maps each field name to a slot index, and every Struct built from it stores values in an array
 * and rejects names outside that list. makeStructProfiler returns a function that wraps an object
 * in a Delegator. It counts how many wrapped objects touched each property key, in a map exposed
 * as the function's read-only profile property.
 */
package inform.agent.scripts;

import inform.adt.Collections;
import inform.adt.collections.ObjectIntegerMap;
import inform.adt.collections.ObjectSet;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.web.JSON;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Delegator;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DataTypesLibrary extends ScriptableObject {

  /**
   * Passed to defineFunctionProperties, which binds each name to the public method of this class
   * with that name.
   */
  private static String[] availJSFunctionsNames = "makeStruct,makeStructProfiler".split(",");
  private ServerSideHost ssHost;

  public DataTypesLibrary(Scriptable scope, ServerSideHost ssHost) {
    this.ssHost = ssHost;

    setParentScope(scope);
    defineFunctionProperties(availJSFunctionsNames, getClass(), 0);

    for(DataType t : DataType.values())
      putConstProperty(this, t.name(), t.getTypeId());

    // REFERENCE is published with the same id as DIRECTORY, so scripts can use either name.
    putConstProperty(this, "REFERENCE", DataType.DIRECTORY.getTypeId());
  }

  @Override
  public String getClassName() {
    return "DataTypes";
  }

  @Override
  public String toString() {
    return getClassName();
  }

  /**
   * Each array element is cast to String, so a non-string entry throws ClassCastException. Array
   * order fixes slot indices: for example, ['a','b'] puts a at 0 and b at 1.
   */
  public Function makeStruct(String typename, NativeArray fieldnames) {
    String[] fields = new String[(int)fieldnames.getLength()];

    for(int i = 0; i < fields.length; i++)
      fields[i] = (String)fieldnames.get(i);

    // One descriptor is shared by every Struct the returned function creates. call ignores its
    // arguments, so every field starts as null.
    final Struct.Descriptor descriptor = new Struct.Descriptor(typename, fields);

    return new BaseFunction(this, null) {
      @Override
      public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new Struct(descriptor);
      }

      // Accepts any Struct, including one created by a different makeStruct function.
      public boolean hasInstance(Scriptable instance) {
        return (instance instanceof Struct);
      }

      public Object getDefaultValue(Class<?> hint) {
        if(hint == String.class)
          return toString();
        throw new UnsupportedOperationException("Not supported yet.");
      }

      @Override
      public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[class ").append(descriptor.typename).append("([");
        Collections.join(descriptor.fieldnames, ',', result);
        return result.append("])]").toString();
      }
    };
  }

  /**
   * Implements Scriptable directly with no prototype and no parent, so only the declared fields
   * are reachable. Index access throws, and delete, setPrototype and setParentScope are
   * unsupported.
   */
  private static class Struct implements Scriptable {
    final Descriptor descriptor;
    final Object[] values;

    static class Descriptor extends ObjectIntegerMap{
      final String typename;
      final String[] fieldnames;

      Descriptor(String typename, String[] fieldnames) {
        this.typename = typename;
        this.fieldnames = fieldnames;

        for(int i = 0; i < fieldnames.length; i++)
          put(fieldnames[i], i);
      }

      int name2index(String name) {
       // -1 marks an unknown name; each name-based accessor in Struct checks for it.
       return get(name, -1);
      }
    }

    public Struct(Descriptor descriptor) {
      this.descriptor = descriptor;
      // Sized by the map's entry count, so there is one slot for each index stored in the
      // descriptor.
      values = new Object[descriptor.size()];
    }

    public String getClassName() {
      return descriptor.typename;
    }

    private int name2index(String name) {
      return descriptor.name2index(name);
    }

    public Object get(String name, Scriptable start) {
      int idx = name2index(name);
      // An unknown name throws a TypeError instead of returning undefined, so a misspelled field
      // read fails at once.
      if(idx == -1)
        throw ScriptRuntime.typeError1("msg.prop.not.found", name);
      return values[idx];
    }

    public Object get(int index, Scriptable start) {
      throw ScriptRuntime.typeError1("msg.prop.not.found", Integer.toString(index));
    }

    public boolean has(String name, Scriptable start) {
      return name2index(name) != -1;
    }

    public boolean has(int index, Scriptable start) {
      return false;
    }

    public void put(String name, Scriptable start, Object value) {
      int idx = name2index(name);
      if(idx == -1)
        throw ScriptRuntime.typeError1("msg.prop.not.found", name);
      values[idx] = value;
    }

    public void put(int index, Scriptable start, Object value) {
      throw ScriptRuntime.typeError1("msg.prop.not.found", Integer.toString(index));
    }

    public void delete(String name) {
      throw new UnsupportedOperationException();
    }

    public void delete(int index) {
      throw new UnsupportedOperationException();
    }

    public Scriptable getPrototype() {
      return null;
    }

    public void setPrototype(Scriptable prototype) {
      throw new UnsupportedOperationException();
    }

    public Scriptable getParentScope() {
      return null;
    }

    public void setParentScope(Scriptable parent) {
      throw new UnsupportedOperationException();
    }

    /**
     * Enumeration reports the declared field names in declaration order.
     */
    public Object[] getIds() {
      return descriptor.fieldnames;
    }

    public Object getDefaultValue(Class<?> hint) {
      // A null hint is handled like String, so default conversion yields toString. Any other hint,
      // such as a number, throws.
      if(hint == null || hint == String.class)
        return toString();
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean hasInstance(Scriptable instance) {
      return false;
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("[object ").append(getClassName()).append("({");
      for(int i = 0; i < descriptor.fieldnames.length; i++) {
        if(i != 0)
          result.append(',');
        result.append(descriptor.fieldnames[i]).append(':').append(JSON.toString(values[i]));
      }
      return result.append("})]").toString();
    }
  }

  /**
   * Each call to the returned function wraps its first argument. All wrappers from one profiler
   * share the profile map, while each wrapper keeps its own set of keys it has already counted.
   */
  public Function makeStructProfiler() {
    return new BaseFunction(this, null) {
      // Keys are String property names, Integer indices, or "prototype" for prototype access; each
      // value is the number of wrapped objects that used that key.
      Map<Object, Integer> profile = new HashMap<Object, Integer>();

      {
        // The Java map itself is exposed as a property that is READONLY and PERMANENT, so scripts
        // cannot replace or delete it.
        defineProperty("profile", profile, ScriptableObject.READONLY|ScriptableObject.PERMANENT);
      }

      @Override
      public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // args[0] is cast to Scriptable, so calling with no argument or with a primitive value
        // throws.
        return new Delegator((Scriptable)args[0]) {
          final ObjectSet profiler_flags = new ObjectSet();

          @Override
          public Object get(String name, Scriptable start) {
            profile(name);
            return super.get(name, start);
          }

          @Override
          public Object get(int index, Scriptable start) {
            profile(index);
            return super.get(index, start);
          }

          public boolean has(String name, Scriptable start) {
            profile(name);
            return super.has(name, start);
          }

          public boolean has(int index, Scriptable start) {
            profile(index);
            return super.has(index, start);
          }

          public void put(String name, Scriptable start, Object value) {
            profile(name);
            super.put(name, start, value);
          }

          public void put(int index, Scriptable start, Object value) {
            profile(index);
            super.put(index, start, value);
          }

          public Scriptable getPrototype() {
            profile("prototype");
            return super.getPrototype();
          }

          public void setPrototype(Scriptable prototype) {
            profile("prototype");
            super.setPrototype(prototype);
          }

          // counts each property key at most once per wrapped object
          private void profile(Object key) {
            // For example, reading p.x twice through one wrapper and once through another leaves
            // the count for x at 2.
            if(!profiler_flags.add(key))
              return;
            Integer v = profile.get(key);
            profile.put(key, (v == null) ? 1 : v +1);
          }
        };
      }

      public Object getDefaultValue(Class<?> hint) {
        if(hint == String.class)
          return toString();
        throw new UnsupportedOperationException("Not supported yet.");
      }

    };
  }
}
