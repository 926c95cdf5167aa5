package lotus.alg.util;

public class ClassLoaderUtil
{
	public static Class loadClass(String className)
	{
		return classLoader.get(className);
	}
	
	/**
	 * Lookup order is loaded classes, then Class.forName, then the parent loader. Returns null
	 * when none of them finds the name.
	 */
	static class GoodClassLoader extends ClassLoader
	{
		Class get(String className)
		{
			Class ret=null;
			//find at loaded classes
			ret=this.findLoadedClass(className);
 			if(ret!=null) return ret;
			//find at jdk or user set classpath
			try
			{
				ret=Class.forName(className);
				if(ret!=null) return ret;
			}
			catch(ClassNotFoundException e)
			{
			}
			//find at parent classloader
			ClassLoader parentLoader=this.getParent();
			try {
				// getParent() is the system loader here, so this differs from the forName step
				// only in which loader it starts from.
				ret=parentLoader.loadClass(className);
			} catch (ClassNotFoundException e) {
			}
			return ret;
		}
	}
	static GoodClassLoader classLoader=new GoodClassLoader();
}
