/*
 * Collects plaintext from write and writeLine in a buffer sized to a multiple of the key length.
 * Each time the buffer fills, it is encrypted with Cipher.cipher and written as one ProxyProtocol
 * packet. end flushes the remainder and may append an empty terminating packet, while
 * endWithOutEndBlock only flushes.
 */
package lotus.alg.app.proxy;

import java.io.OutputStream;

import lotus.alg.compress.Cipher;

/***
 * 加密类 写入代理协议
 */
public class ProxyCipherOut
{
	public static int TCP_PACKAGE_LEN = 1452;
	
	private final static byte[] LINE_APPEND = {'\r','\n'};
	/**
	 * 写入流
	 */
	OutputStream mOut;
	
	/**
	 * 加密密钥
	 */
	byte[] mKey;
	
	/**
	 * 加密密钥Hash值
	 */
	byte[] mKeyHashs;
	
	/**
	 * 缓冲区 长度为密钥长度的整数倍
	 */
	byte[] mBuffer;
	
	int mDataInBuffer;
	
	public ProxyCipherOut(OutputStream out, byte[] key, byte[] keyhashs)
	{
		mOut = out;
		mKey = key;
		mKeyHashs = keyhashs;
		
		// With a 16-byte key this is 1452/16*16 = 1440; an empty key makes the division throw
		// ArithmeticException.
		mBuffer = new byte[TCP_PACKAGE_LEN / key.length * key.length];
		mDataInBuffer = 0;		
	}
	
	public boolean write(byte[] data, int pos, int len)
	{
		try
		{
			while (true)
			{
				int left = mBuffer.length - mDataInBuffer;
			
				// The strict comparison sends an exactly full buffer through the else branch, so a
				// full buffer is flushed at once; writing 2000 bytes into an empty 1440-byte
				// buffer sends one packet and keeps 560.
				if (left>len)
				{
					System.arraycopy(data, pos, mBuffer, mDataInBuffer, len);
					mDataInBuffer += len;	
					return true;
				}
				else
				{
					System.arraycopy(data, pos, mBuffer, mDataInBuffer, left);
					
					mDataInBuffer += left;
					
					ProxyProtocol p = cipher(mBuffer, mDataInBuffer);
						
					p.write(mOut);
						
					pos += left;
					
					len -= left;
					
					mDataInBuffer = 0;		
				}
			}
		}
		catch (Exception e)
		{				
			
		}
		// Any failure while encrypting or writing is reported only as false.
		return false;
		
	}
	
	public boolean writeLine(String line)
	{
		byte[] d = line.getBytes();
		
		if (write(d,0,d.length)
			&& write(LINE_APPEND,0,LINE_APPEND.length))
			return true;
		else
			return false;
	}
	
	public boolean writeLine()
	{
		return write(LINE_APPEND,0,LINE_APPEND.length);
	}
	
	/***
	 * 清空缓冲区
	 */
	public void reset()
	{
		mDataInBuffer = 0;
	}
	
	/***
	 * 写入缓冲区剩余数据 不写结束块
	 * 
	 * @return
	 */
	public boolean endWithOutEndBlock()
	{
		try
		{
			//如果缓冲区数据不为空 则加密写入流
			if (mDataInBuffer > 0)
			{
				ProxyProtocol p = cipher(mBuffer, mDataInBuffer);
				
				p.write(mOut);
			}
			
			reset();
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean end()
	{
		try
		{
			//如果缓冲区数据不为空 则加密写入流
			if (mDataInBuffer > 0)
			{
				ProxyProtocol p = cipher(mBuffer, mDataInBuffer);
				
				p.write(mOut);
			}
			
			//如果缓冲区数据长度为加密密钥长度的整数倍 则写入空数据包作为结束块
			if (mDataInBuffer % mKey.length == 0)
			{
				ProxyProtocol p = new ProxyProtocol();

				p.data = new byte[0];
				p.key = new byte[0];
				p.type = 0;
				p.version = 0;
				p.dataRealLen = 0;	
				p.write(mOut);
			}
			
			reset();
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
		
	/**
	 * 
	 * @param data 加密数据
	 * @param len 加密长度
	 */
	ProxyProtocol cipher(byte[] data, int len) throws Exception
	{
		ProxyProtocol ret = new ProxyProtocol();
		ret.data = Cipher.cipher(data,0, len, mKey, mKeyHashs);
		ret.key = new byte[0];
		ret.type = 0;
		ret.version = 0;
		ret.dataRealLen = len;
		return ret;
	}
}
