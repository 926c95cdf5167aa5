/*
 * Builds an object from string request parameters. The "typeid" parameter selects a class from the
 * map, which is created with its no-argument constructor. Each public field whose name appears as
 * a key is set from that parameter's text, parsed when the field is a primitive.
 */
package lotus.alg.util;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

public class HttpServletUtil {
	public static Object paramToObject(Map<String,String> params,Map<Integer,Class> typeIdToClass) throws Exception
	{
		// A missing "typeid" gives Integer.valueOf(null), which throws NumberFormatException.
		int typeId=Integer.valueOf(params.get("typeid"));
		Class retClass=typeIdToClass.get(typeId);
		Object ret=retClass.newInstance();
		// getFields returns only public fields, inherited ones included, so other fields keep
		// their defaults.
		Field[] publicFields=retClass.getFields();
		for(Field f:publicFields)
		{
			Object obj=params.get(f.getName());
			if(obj!=null)
			{
				Type ftype=f.getType();
				if(ftype.equals(boolean.class))
				{
					f.set(ret, Boolean.valueOf(obj.toString()));
				}
				else if(ftype.equals(byte.class))
				{
					f.set(ret, Byte.valueOf(obj.toString()));
				}
				else if(ftype.equals(short.class))
				{
					f.set(ret, Short.valueOf(obj.toString()));
				}
				else if(ftype.equals(int.class))
				{
					f.set(ret, Integer.valueOf(obj.toString()));
				}
				else if(ftype.equals(long.class))
				{
					f.set(ret, Long.valueOf(obj.toString()));
				}
				else if(ftype.equals(float.class))
				{
					f.set(ret, Float.valueOf(obj.toString()));
				}
				else if(ftype.equals(double.class))
				{
					f.set(ret, Double.valueOf(obj.toString()));
				}
				else if(ftype.equals(char.class))
				{
					f.set(ret, obj.toString().charAt(0));
				}
				else
				{
					// Any other field type receives the raw String, so Field.set throws unless the
					// field accepts a String.
					f.set(ret, obj);
				}
			}
		}
		return ret;
	}
}
