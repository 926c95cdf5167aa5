/*
 * Serializes a packet to a stream and parses it back in the same field order: version, type, key
 * length, key, payload length, plaintext length, payload.
 */
package lotus.alg.app.proxy;

import java.io.InputStream;
import java.io.OutputStream;

import lotus.alg.io.StreamUtil;

/***
 * 代理协议
 */
public class ProxyProtocol
{
	/***
	 * 2个byte 版本号
	 */
	public int version;
	
	public int type;
	
	public byte[] key;
	
	public byte[] data;
	
	public int dataRealLen;
	
	public void write(OutputStream stream) throws Exception
	{
		StreamUtil.writeUShort(version, stream);
		stream.write(type);		
		// OutputStream.write(int) keeps only the low eight bits, so the key length occupies one
		// byte.
		stream.write(key.length);
		stream.write(key);
		StreamUtil.writeUShort(data.length, stream);
		StreamUtil.writeUShort(dataRealLen,stream);
		stream.write(data);		
	}	

	public boolean read(InputStream stream) throws Exception
	{
		version = StreamUtil.readUShort(stream);
		type = stream.read();
		// False is returned just when the stream ends before the type or key-length byte.
		if (type < 0)
			return false;
		
		int keylen = stream.read();
		if (keylen < 0)
			return false;
		
		if (keylen  == 0)
		{
			key = new byte[0];
		}
		else
		{
			key = new byte[keylen];
			StreamUtil.readExact(stream,key,0,keylen);			
		}
		
		int datalen = StreamUtil.readUShort(stream);
		dataRealLen = StreamUtil.readUShort(stream);
		data = new byte[datalen];
		StreamUtil.readExact(stream,data,0,datalen);	
		return true;
	}		
}
