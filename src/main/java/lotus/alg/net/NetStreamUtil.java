/*
 * Turns a Head plus an optional body into bytes or a Base64 string, and reads them back. The
 * layout is the head first, then the body either as a plain value object or as its LZMA-compressed
 * bytes when head.isCompress is set. A reader treats the body as absent when no bytes follow the
 * head. Decoding chooses the body class by head.typeId through a caller's map, or from the runtime
 * class of an example instance.
 */
package lotus.alg.net;

import java.util.Map;

import lotus.alg.compress.Base64;
import lotus.alg.compress.Lzma;
import lotus.alg.lang.Pair;

public class NetStreamUtil 
{
	public static byte[] serializeToBytes(Head head,Object body) throws Exception
	{
		ByteStreamEx bs=new ByteStreamEx(10240);
		bs.writeValueObject(head);
		// With no body the output holds only the head, which the readers detect by reaching the
		// end of data.
		if(body==null)
			return bs.toByteArray();
		if(head.isCompress==false)
		{
			bs.writeValueObject(body);
		}
		else
		{
			// The body is serialized into its own stream so that only its bytes are compressed,
			// not the head.
			ByteStreamEx bodyBs=new ByteStreamEx(10240);
			bodyBs.writeValueObject(body);
			byte[] data=Lzma.compress(bodyBs.toByteArray());
			bs.write(data, 0, data.length);
		}
		return bs.toByteArray();
	}
	public static String serializeToString(Head head,Object body) throws Exception
	{
		return Base64.encode(serializeToBytes(head,body));
	}
	public static Pair<Head,Object> unserialize(byte[] data,Map<Integer,Class> typeToClass) throws Exception
	{
		ByteStreamEx bs=new ByteStreamEx(data, 0, data.length);
		Head head=bs.readValueObject(Head.class);
		// The read count reaching the data length means nothing follows the head, so the body is
		// null.
		if(bs.getReadCount()>=data.length) return new Pair<Head, Object>(head,null);
		Class objClass=typeToClass.get(head.typeId);
		// An unknown typeId gives a null body rather than an error.
		if(objClass==null) return new Pair<Head, Object>(head,null);
		if(head.isCompress==false)
		{
			return new Pair<Head, Object>(head,bs.readValueObject(objClass));
		}
		else
		{
			byte[] b=Lzma.decompress(bs.readBytes());
			ByteStreamEx bodyBs=new ByteStreamEx(b, 0, b.length);
			return new Pair<Head, Object>(head,bodyBs.readValueObject(objClass));
		}
	}
	public static Pair<Head,Object> unserialize(String data,Map<Integer,Class> typeToClass) throws Exception
	{
		return unserialize(Base64.decode(data),typeToClass);
	}
	public static <T> Pair<Head,T> unserialize(byte[] data,T type) throws Exception
	{
		ByteStreamEx bs=new ByteStreamEx(data, 0, data.length);
		Head head=bs.readValueObject(Head.class);
		if(bs.getReadCount()>=data.length) return new Pair<Head,T>(head,null);
		// The body class is the argument's runtime class, so type must be an instance of the body
		// class and not a Class object.
		Class objClass=type.getClass();
		if(head.isCompress==false)
		{
			return new Pair<Head,T>(head,bs.<T>readValueObject((Class<T>)objClass));
		}
		else
		{
			byte[] b=Lzma.decompress(bs.readBytes());
			ByteStreamEx bodyBs=new ByteStreamEx(b, 0, b.length);
			return new Pair<Head,T>(head,bodyBs.<T>readValueObject((Class<T>)objClass));
		}
	}
	public static <T> Pair<Head,T> unserialize(String data,T type) throws Exception
	{
		return unserialize(Base64.decode(data), type);
	}
}
