package inform.adt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estimates the heap taken by an object graph (64-bit layout with compressed references), walking
 * fields by reflection. Fields the runtime does not let us read count by their own size only.
 */
public class ObjectSizer {
	/**
	 * Byte sizes in the assumed layout: object header, array header including its length, and
	 * compressed reference.
	 */
	private static final int HEADER = 12;
	private static final int ARRAY_HEADER = 16;
	private static final int REFERENCE = 4;

	/**
	 * Marks a field whose value is shared with others: it is not charged to the object holding it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface HintShared {
	}

	/**
	 * A concurrent set, so registration and lookups may run on different threads.
	 */
	private static final Set<Field> SHARED = ConcurrentHashMap.newKeySet();

	/**
	 * Marks a field of a class that can't carry HintShared (a library's, or one to be marked from
	 * outside) as shared.
	 */
	public static void registerSharedField(Field field) {
		SHARED.add(field);
	}

	/**
	 * The objects already counted; an object is charged to the first calculation that reaches it.
	 */
	public static class Objects {
		/**
		 * Identity, not equals: two equal but distinct objects are each counted.
		 */
		private final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();

		/**
		 * Returns false when the object was there already.
		 */
		public boolean add(Object object) {
			return seen.put(object, Boolean.TRUE) == null;
		}
	}

	/**
	 * Cached per class. Only instance fields are kept, since statics take no room in an object.
	 * Superclass fields are looked up in the loop below.
	 */
	private static final ClassValue<Field[]> FIELDS = new ClassValue<Field[]>() {
		@Override
		protected Field[] computeValue(Class<?> cls) {
			ArrayList<Field> fields = new ArrayList<Field>();
			for (Field f : cls.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()))
					fields.add(f);
			}
			return fields.toArray(new Field[0]);
		}
	};

	public static boolean isPrimitiveClass(Class<?> cls) {
		return cls.isPrimitive() || cls == Boolean.class || cls == Character.class || cls == Byte.class
				|| cls == Short.class || cls == Integer.class || cls == Long.class || cls == Float.class
				|| cls == Double.class || cls == Void.class;
	}

	/**
	 * The size of the object and, when deep, of every object it reaches that visited does not hold
	 * yet; each object counted is added to visited.
	 */
	public static long calculateObjectSize(Object object, Objects visited, boolean deep) {
		long total = 0;
		// An explicit stack instead of recursion, so long chains of objects do not overflow the
		// call stack.
		ArrayDeque<Object> pending = new ArrayDeque<Object>();
		if (object != null)
			pending.push(object);
		while (!pending.isEmpty()) {
			Object o = pending.pop();
			// Class objects are never charged. The visited test also ends cycles.
			if (o instanceof Class || !visited.add(o))
				continue;
			Class<?> cls = o.getClass();
			if (cls.isArray()) {
				int length = Array.getLength(o);
				Class<?> component = cls.getComponentType();
				// For example, int[3] gives 16 + 3 * 4 = 28, which aligns to 32.
				total += align(ARRAY_HEADER + (long) length * sizeOf(component));
				if (deep && !component.isPrimitive()) {
					// A non-primitive component type makes this an Object[], so the cast holds.
					for (Object item : (Object[]) o) {
						if (item != null)
							pending.push(item);
					}
				}
				continue;
			}
			long size = HEADER;
			// Fields are summed with no padding between them, and only the object's total is
			// aligned.
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				for (Field f : FIELDS.get(c)) {
					// Every field is charged its own slot. A shared or unreadable field only skips
					// the object it points to.
					size += sizeOf(f.getType());
					if (!deep || f.getType().isPrimitive() || f.isAnnotationPresent(HintShared.class) || SHARED.contains(f))
						continue;
					Object value;
					try {
						f.setAccessible(true);
						value = f.get(o);
					} catch (RuntimeException | IllegalAccessException e) {
						continue;
					}
					if (value != null)
						pending.push(value);
				}
			}
			total += align(size);
		}
		return total;
	}

	private static int sizeOf(Class<?> type) {
		if (type == long.class || type == double.class)
			return 8;
		if (type == int.class || type == float.class)
			return 4;
		if (type == short.class || type == char.class)
			return 2;
		if (type == byte.class || type == boolean.class)
			return 1;
		return REFERENCE;
	}

	private static long align(long size) {
		// Rounds up to a multiple of 8: 28 becomes 32, and 32 stays 32.
		return (size + 7) & ~7L;
	}
}
