/*
 * Reflection helpers that share one table from type names to ids. The clone method copies an
 * object's fields into a new instance of the same class, giving arrays and lists their own
 * containers. setClassProperty writes a field and converts the value through its string form when
 * the value's type differs from the field's. getClassProperty reads a field. When field access
 * throws IllegalAccessException, both fall back to a public setter or getter matched by name.
 */
package lotus.alg.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lotus.alg.lang.Pair;

public class ClassUtil 
{
	/**
	 * Each boxed type's id is its primitive's id plus one, for example int 5 and Integer 6, and
	 * char 26 and Character 27; the ids serve only as switch labels.
	 */
	static final int Type_byte     =1;
	static final int Type_Byte     =2;
	
	static final int Type_short    =3;
	static final int Type_Short    =4;
	
	static final int Type_int      =5;
	static final int Type_Integer  =6;
	
	static final int Type_long     =7;
	static final int Type_Long     =8;
	
	static final int Type_float    =9;
	static final int Type_Float    =10;
	
	static final int Type_double   =11;
	static final int Type_Double   =12;
	
	static final int Type_byteArray=13;
	static final int Type_shortArray=14;
	static final int Type_intArray  =15;
	static final int Type_longArray =16;
	static final int Type_floatArray=17;
	static final int Type_doubleArray=18;
	
	static final int Type_String     =19;
	static final int Type_StringArray=20;

	static final int Type_List=21;
	static final int Type_Pair=22;

	static final int Type_boolean=23;
	static final int Type_Boolean=24;
	static final int Type_booleanArray=25;
	
	static final int Type_char=26;
	static final int Type_Char=27;
	static final int Type_charArray=28;
	
	/**
	 * Keys are Class.getName() values, so arrays appear under JVM names such as "[I" for int[] and
	 * "[Ljava.lang.String;" for String[]. List matches only fields declared exactly as
	 * java.util.List; clone finds other List and Pair types by assignability.
	 */
	static Map<String,Integer> nameToTypeId=new HashMap<String, Integer>();
	static
	{
		nameToTypeId.put(byte.class.getName(),      Type_byte);
		nameToTypeId.put(Byte.class.getName(),      Type_Byte);
		nameToTypeId.put(short.class.getName(),     Type_short);
		nameToTypeId.put(Short.class.getName(),     Type_Short);
		
		nameToTypeId.put(char.class.getName(),      Type_char);
		nameToTypeId.put(Character.class.getName(), Type_Char);
		
		nameToTypeId.put(int.class.getName(),       Type_int);
		nameToTypeId.put(Integer.class.getName(),   Type_Integer);
		nameToTypeId.put(long.class.getName(),      Type_long);
		nameToTypeId.put(Long.class.getName(),      Type_Long);
		nameToTypeId.put(float.class.getName(),     Type_float);
		nameToTypeId.put(Float.class.getName(),     Type_Float);
		nameToTypeId.put(double.class.getName(),    Type_double);
		nameToTypeId.put(Double.class.getName(),    Type_Double);
		nameToTypeId.put(String.class.getName(),    Type_String);
		nameToTypeId.put(String[].class.getName(),  Type_StringArray);
		nameToTypeId.put(List.class.getName(),      Type_List);
		
		nameToTypeId.put(byte[].class.getName(),    Type_byteArray);
		nameToTypeId.put(short[].class.getName(),   Type_shortArray);
		nameToTypeId.put(char[].class.getName(),    Type_charArray);
		
		nameToTypeId.put(Short.class.getName(),      Type_Short);
		nameToTypeId.put(int[].class.getName(),     Type_intArray);
		nameToTypeId.put(long[].class.getName(),    Type_longArray);
		nameToTypeId.put(float[].class.getName(),   Type_floatArray);
		nameToTypeId.put(double[].class.getName(),  Type_doubleArray);
		
		nameToTypeId.put(boolean.class.getName(),	Type_boolean);
		nameToTypeId.put(Boolean.class.getName(),	Type_Boolean);
		nameToTypeId.put(boolean[].class.getName(),	Type_booleanArray);
	}
	
	/**
	 * The object's class needs a no-argument constructor that newInstance can call. All non-final,
	 * non-static fields of the class and every superclass are copied. A field declared as a type
	 * outside the table, and not a List or Pair, throws even if it holds null, because the check
	 * comes before the switch. For example, a java.util.Map field fails with "java.util.Map is not
	 * supported."
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T obj) throws Exception
	{
		// Starting from the runtime class makes the copy the same concrete class as obj.
		Class c=obj.getClass();
		T ret=(T) c.newInstance();
		LinkedList<Field> fieldList=new LinkedList<Field>();
		
		while(true)
		{
			Field[] fields=c.getDeclaredFields();
			if(fields!=null&&fields.length>0)
			{
				for(Field f:fields)
				{
					int modifier=f.getModifiers();
					// Final fields are left as the constructor set them, and static fields belong
					// to no instance.
					if(Modifier.isFinal(modifier)) continue;
					if(Modifier.isStatic(modifier)) continue;
					fieldList.add(f);
				}
			}
			// The walk ends once getSuperclass returns null, after Object has been visited.
			Class superC=c.getSuperclass();
			if(superC==null)
			{
				break;
			}
			else
			{
				c=superC;
			}
		}
		
		for(Field f:fieldList)
		{
			// The original accessible flag is put back after the copy, further down.
			boolean isAccess=f.isAccessible();
			if(isAccess==false)
			{
				f.setAccessible(true);
			}
			
			Object valueOfF=f.get(obj);
			// A null value is not copied, so the new object keeps whatever its constructor set.
			if(valueOfF==null) continue;
			Class<?> t=f.getType();
			String tname=t.getName();
			
			// Exact names are looked up first; a field declared as ArrayList misses the table and
			// becomes Type_List through isAssignableFrom.
			Integer typeIdOfT=nameToTypeId.get(tname);
			if(typeIdOfT==null)
			{
				if(List.class.isAssignableFrom(t))
				{
					typeIdOfT=Type_List;
				}
				else if(Pair.class.isAssignableFrom(t))
				{
					typeIdOfT=Type_Pair;
				}
			}
			if(typeIdOfT==null) throw new Exception(tname+" is not supported.");
			
			switch(typeIdOfT)
			{
				// Primitive arrays get a new array of the same length, so changing the clone's
				// array leaves the source untouched.
				case Type_intArray:
				{
					int[] srci=(int[]) valueOfF;
					int[] dsti=new int[srci.length];
					System.arraycopy(srci, 0, dsti, 0, srci.length);
					f.set(ret, dsti);
					break;
				}
				case Type_longArray:
				{
					long[] srcll=(long[]) valueOfF;
					long[] dstll=new long[srcll.length];
					System.arraycopy(srcll, 0, dstll, 0, srcll.length);
					f.set(ret, dstll);
					break;
				}
				case Type_byteArray:
				{
					byte[] srcy=(byte[]) valueOfF;
					byte[] dsty=new byte[srcy.length];
					System.arraycopy(srcy, 0, dsty, 0, srcy.length);
					f.set(ret, dsty);
					break;
				}
				case Type_shortArray:
				{
					short[] srcs=(short[]) valueOfF;
					short[] dsts=new short[srcs.length];
					System.arraycopy(srcs, 0, dsts, 0, srcs.length);
					f.set(ret, dsts);
					break;
				}
				case Type_floatArray:
				{
					float[] srcf=(float[]) valueOfF;
					float[] dstf=new float[srcf.length];
					System.arraycopy(srcf, 0, dstf, 0, srcf.length);
					f.set(ret, dstf);
					break;
				}
				case Type_doubleArray:
				{
					double[] srcd=(double[]) valueOfF;
					double[] dstd=new double[srcd.length];
					System.arraycopy(srcd, 0, dstd, 0, srcd.length);
					f.set(ret, dstd);
					break;
				}
				// The String array is new, but it holds the same String references.
				case Type_StringArray:
				{
					String[] srcstr=(String[]) valueOfF;
					String[] dststr=new String[srcstr.length];
					System.arraycopy(srcstr, 0, dststr, 0, srcstr.length);
					f.set(ret, dststr);
					break;
				}
				case Type_List:
				{
					List srcl=(List) valueOfF;
					// A field that takes an ArrayList gets one; a field declared as another List
					// type, such as LinkedList, gets a new list of the source's class. Elements are
					// shared, not cloned.
					List dstl=t.isAssignableFrom(ArrayList.class)?new ArrayList(srcl.size()):(List) srcl.getClass().newInstance();
					for(int idx=0;idx<srcl.size();idx++)
					{
						dstl.add(srcl.get(idx));
					}
					f.set(ret, dstl);
					break;
				}
				// The new Pair holds the same first and second objects as the source.
				case Type_Pair:
				{
					Pair srcp=(Pair) valueOfF;
					Pair dstp=new Pair(srcp.first,srcp.second);
					f.set(ret, dstp);
					break;
				}
				case Type_booleanArray:
				{
					boolean[] srcb=(boolean[]) valueOfF;
					boolean[] dstb=new boolean[srcb.length];
					System.arraycopy(srcb, 0, dstb, 0, srcb.length);
					f.set(ret, dstb);
					break;
				}
				case Type_charArray:
				{
					char[] srcc=(char[]) valueOfF;
					char[] dstc=new char[srcc.length];
					System.arraycopy(srcc, 0, dstc, 0, srcc.length);
					f.set(ret, dstc);
					break;
				}
				// Primitives, boxed values, String and boolean or Boolean fields are assigned as
				// they are; Field.set unwraps boxed values for primitive fields.
				default:
					f.set(ret, valueOfF);
					break;
			}
			
			if(isAccess==false)
			{
				f.setAccessible(false);
			}
		}
		return ret;
	}
	
	/**
	 * getDeclaredField looks only at obj's own class, so an inherited field name throws
	 * NoSuchFieldException.
	 */
	public static void setClassProperty(Object obj,String propertyName,Object value) throws Exception
	{
		Field f=obj.getClass().getDeclaredField(propertyName);
		setClassProperty(obj, f, value);
	}
	/**
	 * value must be non-null because its class name is read. When the value's class name equals
	 * the field's type name, it is stored directly. Otherwise the value's toString() is parsed for
	 * the field's type, for example a Long 5 for an int field gives "5" and then 5. Text such as
	 * "1.5" for an int field throws NumberFormatException.
	 */
	public static void setClassProperty(Object obj,Field f,Object value) throws Exception
	{
		try
		{
			boolean isAccessible=f.isAccessible();
			if(isAccessible==false)
			{
				f.setAccessible(true);
			}
			String ftypename=f.getType().getName();
			String vtypename=value.getClass().getName();
			if(ftypename.equals(vtypename))
			{
				f.set(obj, value);
			}
			else
			{
				Integer typeIdOfF=nameToTypeId.get(ftypename);
				if(typeIdOfF!=null)
				{
					switch(typeIdOfF)
					{
					case Type_byte:
						f.setByte(obj, Byte.valueOf(value.toString()));
						break;
					case Type_Byte:
						f.set(obj, Byte.valueOf(value.toString()));
						break;
					case Type_short:
						f.setShort(obj, Short.valueOf(value.toString()));
						break;
					case Type_Short:
						f.set(obj, Short.valueOf(value.toString()));
						break;
					case Type_int:
						f.setInt(obj, Integer.valueOf(value.toString()));
						break;
					case Type_Integer:
						f.set(obj, Integer.valueOf(value.toString()));
						break;
					case Type_long:
						f.setLong(obj, Long.valueOf(value.toString()));
						break;
					case Type_Long:
						f.set(obj, Long.valueOf(value.toString()));
						break;
					case Type_float:
						f.setFloat(obj, Float.valueOf(value.toString()));
						break;
					case Type_Float:
						f.set(obj, Float.valueOf(value.toString()));
						break;
					case Type_double:
						f.setDouble(obj, Double.valueOf(value.toString()));
						break;
					case Type_Double:
						f.set(obj, Double.valueOf(value.toString()));
						break;
						
					// The first character is taken, so an empty string throws
					// StringIndexOutOfBoundsException.
					case Type_char:
						f.setChar(obj,value.toString().charAt(0));
						break;
					case Type_Char:
						f.set(obj, value.toString().charAt(0));
						break;
						
					// Boolean.valueOf yields true only for "true" in any letter case, and false
					// for any other text.
					case Type_boolean:
						f.setBoolean(obj,Boolean.valueOf(value.toString()));
						break;
					case Type_Boolean:
						f.set(obj, Boolean.valueOf(value.toString()));
						break;
						
					case Type_String:
						f.set(obj, value.toString());
						break;
						
					// Other known ids, which are the array and List types, store the value
					// unconverted, and Field.set rejects it if the types do not fit.
					default:
						f.set(obj, value);
						break;
					}
				}
			}
			f.setAccessible(isAccessible);
		}
		catch(IllegalAccessException e)
		{
			// The fallback is the first public method, including inherited ones, named "set" plus
			// the field name in any letter case with one parameter, so a field age matches setAge.
			String name=new StringBuilder("set").append(f.getName()).toString();
			Method[] ms=obj.getClass().getMethods();
			for(int i=0;i<ms.length;i++)
			{
				Method m=ms[i];
				if(m.getName().equalsIgnoreCase(name)&&m.getParameterTypes().length==1)
				{
					m.invoke(obj, value);
					return;
				}
			}
			throw new Exception(new StringBuilder("can not set property(name=").append(f.getName())
							.append(") of class(").append(obj.getClass().getName()).append(").").toString());
		}
	}
	public static Object getClassProperty(Object obj,String propertyName) throws Exception
	{
		Field f=obj.getClass().getDeclaredField(propertyName);
		return getClassProperty(obj, f);
	}
	/**
	 * The accessible flag is restored only when it was changed. The fallback on
	 * IllegalAccessException is the first public method named "get" plus the field name, ignoring
	 * case, that takes no parameters; an is-prefixed getter does not match.
	 */
	public static Object getClassProperty(Object obj,Field f) throws Exception
	{
		Object ret=null;
		try
		{
			boolean isAccessible=f.isAccessible();
			if(isAccessible==false)
			{
				f.setAccessible(true);
			}
			ret=f.get(obj);
			if(isAccessible==false)
			{
				f.setAccessible(isAccessible);
			}
			return ret;
		}
		catch(IllegalAccessException e)
		{
			String name=new StringBuilder("get").append(f.getName()).toString();
			Method[] ms=obj.getClass().getMethods();
			for(int i=0;i<ms.length;i++)
			{
				Method m=ms[i];
				if(m.getName().equalsIgnoreCase(name)&&m.getParameterTypes().length==0)
				{
					ret=m.invoke(obj);
					return ret;
				}
			}
			throw new Exception(new StringBuilder("can not get property(name=").append(f.getName())
					.append(") of class(").append(obj.getClass().getName()).append(").").toString());
		}
	}
}
