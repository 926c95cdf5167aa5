/*
 * Renders any object as a readable string for logging. Boxed primitives, strings and enums use
 * their own toString. Arrays and collections list up to 100 elements and maps up to 100 key=value
 * pairs, each item through a recursive call. Classes whose names contain "java." or "sun." use
 * their own toString. Any other object is walked by reflection over the declared fields of its
 * class and superclasses. A per-thread identity set holds the objects being walked, so a cycle
 * ends in a back-reference marker. getErrorMessage turns a throwable into its text plus one stack
 * frame per line.
 */
package lotus.alg.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LogUtil {
	/**
	 * The objects whose fields this thread is printing now, so that a back reference, such as a
	 * child's parent, is named instead of walked again.
	 */
	static final ThreadLocal<Set<Object>> walking = ThreadLocal
			.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

	/**
	 * 路径很长的对象，全部字符串系列化，比较恶心
	 */
	public static String toString(Object obj) {
		// A null argument, and so any null element, entry or field value met while recursing,
		// prints as the word null.
		if (obj == null)
			return "null";

		final Class objClass = obj.getClass();
		// These types end the recursion. Each primitive array element below is boxed when passed
		// back into toString, so it lands here.
		if (((obj instanceof Boolean) || (obj instanceof Integer) || (obj instanceof Float)
				|| (obj instanceof Long) || (obj instanceof Byte) || (obj instanceof Double)
				|| (obj instanceof Character) || (obj instanceof String) || (obj instanceof Short)
				|| objClass.isEnum()))
			return obj.toString();

		StringBuilder ret = new StringBuilder();

		// 基础类型数组
		if (obj instanceof boolean[]) {
			boolean bs[] = (boolean[]) obj;
			// An empty array returns an empty string rather than "boolean[]"; every array branch
			// below does the same.
			if (bs.length <= 0)
				return "";
			ret.append("boolean[");
			// Only the first 100 elements are printed, with no marker for the rest; a 250-element
			// array shows elements 0 to 99.
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			// Removes the comma after the last element, so {true, false} gives
			// boolean[true,false].
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof byte[]) {
			byte bs[] = (byte[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("byte[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof short[]) {
			short bs[] = (short[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("short[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof char[]) {
			char bs[] = (char[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("char[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof int[]) {
			int bs[] = (int[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("int[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof long[]) {
			long bs[] = (long[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("long[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof float[]) {
			float bs[] = (float[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("float[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof double[]) {
			double bs[] = (double[]) obj;
			if (bs.length <= 0)
				return "";
			ret.append("double[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		// Matches every array of references, nested arrays included; for int[][] {{1,2}} the head
		// is the element class name "[I", giving [I[int[1,2]].
		if (obj instanceof Object[]) {
			Object bs[] = (Object[]) obj;
			if (bs.length <= 0)
				return "";
			// A null first element gives the head "null[".
			ret.append(bs[0] == null ? "null" : bs[0].getClass().getName()).append("[");
			for (int idx = 0; idx < 100 && idx < bs.length; idx++) {
				ret.append(toString(bs[idx])).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}

		// 列表
		if (obj instanceof Collection) {
			Collection col = (Collection) obj;
			Iterator iter = col.iterator();
			// An empty collection yields an empty string; the head names the class of the first
			// element, or "null".
			if (!iter.hasNext())
				return "";
			boolean isPrintHead = false;
			// The loop ends after 100 elements, so later elements are never read from the
			// iterator.
			for (int idx = 0; idx < 100 && iter.hasNext(); idx++) {
				Object d = iter.next();
				if (!isPrintHead) {
					isPrintHead = true;
					ret.append(d == null ? "null" : d.getClass().getName()).append("[");
				}
				ret.append(toString(d)).append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}
		if (obj instanceof Map) {
			// An empty map is not special-cased and gives "Map[", a newline, then "]"; entries
			// follow on the same line, comma-separated.
			ret.append("Map[\n");
			Map map = (Map) obj;
			Iterator iter = map.entrySet().iterator();
			// The bound is checked against map.size(), and the entry iterator advances once per
			// pass, so at most 100 entries are read.
			for (int idx = 0; idx < 100 && idx < map.size(); idx++) {
				Map.Entry kv = (Map.Entry) iter.next();
				ret.append(toString(kv.getKey())).append("=").append(toString(kv.getValue()))
						.append(",");
			}
			if (ret.charAt(ret.length() - 1) == ',')
				ret.deleteCharAt(ret.length() - 1);
			ret.append("]");
			return ret.toString();
		}

		// The name is tested for "java." or "sun." anywhere in it, not only at the start; a
		// java.util.Date is printed by its own toString.
		String clsName = objClass.getName();
		if ((clsName.indexOf("java.") >= 0) || (clsName.indexOf("sun.") >= 0)) {
			return obj.toString();
		}

		if (!walking.get().add(obj))
			return clsName + " (back reference)";
		try {
			// The output is the class name, then one "name: value" line per field; a nested
			// object's multi-line text is embedded as that value.
			ret.append(clsName).append('\n');
			// getDeclaredFields also returns private and static fields, so static values are
			// printed with each instance.
			Field[] fields = objClass.getDeclaredFields();
			for (Field f : fields) {
				// Each field's accessibility is put back after reading; an object already being
				// printed further up is named only.
				boolean isAccessible = f.isAccessible();
				f.setAccessible(true);
				try {
					// When the read throws IllegalAccessException, the field is left out of the
					// output with no line.
					Object v = f.get(obj);
					ret.append(f.getName()).append(": ").append(toString(v)).append('\n');
				} catch (IllegalAccessException e) {
				}
				f.setAccessible(isAccessible);
			}

			// Walks superclass fields until Object, generic superclasses included.
			Class parent = obj.getClass().getSuperclass();
			while (!Object.class.equals(parent) && parent != null) {
				fields = parent.getDeclaredFields();
				for (Field f : fields) {
					boolean isAccessible = f.isAccessible();
					f.setAccessible(true);
					try {
						Object v = f.get(obj);
						ret.append(f.getName()).append(": ").append(toString(v)).append('\n');
					} catch (IllegalAccessException e) {
					}
					f.setAccessible(isAccessible);
				}

				parent = parent.getSuperclass();
			}

			return ret.toString();
		} finally {
			// The object is removed once its fields are done, so only true cycles are cut. An
			// object reached through two separate branches is printed in full both times, and the
			// set is empty again when the outermost call returns.
			walking.get().remove(obj);
		}
	}

	/**
	 * Returns null for a null throwable. Otherwise it returns the throwable's toString, then each
	 * of its own stack frames, every line ending in a newline. Causes and suppressed throwables
	 * are not walked.
	 */
	public static String getErrorMessage(Throwable e) {
		if (e == null)
			return null;
		StringBuilder ret = new StringBuilder();
		ret.append(e.toString()).append("\n");

		final StackTraceElement stes[] = e.getStackTrace();
		for (StackTraceElement ste : stes) {
			ret.append(ste.toString()).append("\n");
		}

		return ret.toString();
	}
}
