/*
 * Thin wrappers over one shared Gson instance for turning objects into JSON text or trees and
 * parsing JSON into a given class. The main method prints sample conversions.
 */
package lotus.alg.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lotus.alg.lang.Pair;

public class JsonUtil 
{
	/**
	 * A single Gson is shared by all calls, since Gson instances can be used from several threads.
	 */
	static final Gson gson=new Gson();
	public static String toJson(Object obj)
	{
		return gson.toJson(obj);
	}
	public static String toJson(JsonObject obj)
	{
		return gson.toJson(obj);
	}
	public static JsonElement toJsonElement(Object obj)
	{
		return gson.toJsonTree(obj);
	}
	public static <T> T fromJson(String json,Class<T> classOfT)
	{
		return gson.fromJson(json,classOfT);
	}
	public static void main(String[] args)
	{
		List<Integer> ints=new ArrayList<Integer>();
		ints.add(5);
		String json=toJson(ints);
		// The TypeToken keeps the List<Integer> element type, which a plain List.class would lose.
		Type type=new TypeToken<List<Integer>>(){}.getType();
		List<Integer> j=gson.fromJson(json, type);
		JsonObject jo=new JsonObject();
		jo.add("p", new JsonPrimitive(100));
		System.out.println(jo.toString());
		
		System.out.println(new Gson().toJson(jo));
		// A byte array becomes a JSON array of numbers, here [0,0].
		JsonElement obj= new Gson().toJsonTree(new byte[2]);
		System.out.println(obj);
		
		Integer[] is=new Integer[1024];
		JsonArray ja=new JsonArray();
		for(Integer in:is)
		{
			in=100;
			JsonObject jo1=new JsonObject();
			jo1.add("a", new JsonPrimitive(in));
			ja.add(jo1);
		}
		System.out.println(ja);
		class C{byte[] d=new byte[10];}
		System.out.println(toJson(new C()));
		
		// The pair's parts are added as "key" and "value" members, giving {"key":"1","value":"2"}.
		Pair<String,String> p=new Pair<String,String>("1","2");
		JsonObject obj1=new JsonObject();
		obj1.add("key", gson.toJsonTree(p.first));
		obj1.add("value", gson.toJsonTree(p.second));
		System.out.println(obj1.toString());
	}
	
}
