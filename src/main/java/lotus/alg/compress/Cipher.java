/*
 * Holds two separate byte-scrambling schemes and the permutation generator both use. codeStr and
 * decodeStr work on text: they rebuild two 256-entry permutations from fixed seed arrays, pad the
 * bytes to a multiple of 256, shuffle each block with one permutation, XOR it with the other and
 * wrap the result in Base64. The static cipher and uncipher work on raw bytes with a caller key
 * that must be a permutation of 0..key.length-1. They chain each block to the previous plaintext
 * block, then shuffle and XOR with MD5-derived bytes. The seed field is shared state: the keyed
 * generateUnequal overwrites it and randomNumber advances it on every call.
 */
package lotus.alg.compress;

import java.security.MessageDigest;

//基于字节位置混淆和异或的简单加密器
//codeStr的加密过程:
//  1. 明文按256字节分块，不足256个字节的以0补足
//  2. 按第一个密钥混淆字节的位置
//  3. 和第二个密钥异或
//  4. 输出为base64字符串
//
//解密的过程跟加密的步骤相反
public class Cipher
{

    /**
     * Starts from the clock, so generateUnequal(int) on a fresh instance gives a different
     * permutation each time.
     */
    long seed;
    public Cipher()
    {
        seed = System.nanoTime();
    }

    public String codeStr(String str) throws Exception
    {
        // These keys depend only on the constant arrays, so decodeStr regenerates exactly the same
        // pair.
        byte[] key1 = generateUnequal(new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 },256);
        byte[] key2 = generateUnequal(new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },256);

        byte[] d = str.getBytes();
        // Rounds the length up to a multiple of 256, e.g. 300 bytes gives 256 + 256 = 512; empty
        // input stays 0 and encodes to an empty string.
        int len = d.length % 256;
        if (len > 0)
            len = (d.length / 256) * 256 + 256;
        else
            len = d.length;

        byte[] rd = new byte[len];
        System.arraycopy(d,0, rd, 0, d.length);

        int offset;
        d = new byte[rd.length];
        for (offset = 0; offset < d.length; offset += 256)
        {
           // The shuffle reads rd into d, then the XOR runs in place on d; decodeStr undoes the
           // two steps in reverse order.
           cipherMove(rd, offset, key1, d, offset);
           cipherXor(d, offset, key2, d, offset);
        }

        String ret = Base64.encode(d);
        return ret;
    }

    public String decodeStr(String txt) throws Exception
    {
        byte[] key1 = generateUnequal(new  byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 },256);
        byte[] key2 = generateUnequal(new  byte[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },256);

        byte[] key = invertKey(key1);

        byte[] d = Base64.decode(txt);

        byte[] d1 = new byte[d.length];
        int offset, pos;

        for (offset = 0; offset < d.length; offset += 256)
        {
            cipherXor(d, offset, key2, d, offset);

            cipherMove(d, offset, key, d1, offset);
        }

        //去掉加密时末尾补足的0
        for (pos = d1.length - 1; pos >= 0 && d1[pos] == 0; pos--)
            ;

        // pos stops on the last nonzero byte, or at -1 when every byte is zero, which gives an
        // empty string.
        String ret = new String(d1, 0,pos+1);
        return ret;
    }

    //求位置混淆密钥的逆置换
    static byte[] invertKey(byte[] k)
    {
        byte[] ret = new byte[k.length];

        for (int i = 0; i < k.length; i++)
        {
            // Needs k to be a permutation of 0..k.length-1; e.g. k = {2,0,1} gives {1,2,0}.
            ret[k[i] &0xff] = (byte) i;
        }
        return ret;
    }

    /**
     * Source byte c1 lands at offset key[c1]; d and dest must be different arrays, since writes
     * hit positions that later reads still need.
     */
    static void cipherMove(byte[] d, int pos, byte[] key, byte[]dest, int destPos)
    {
        //位置混淆
        for (int c1 = 0; c1 < key.length; c1++)
            dest[(key[c1]&0xff) + destPos] = d[c1 + pos];
    }

    static void cipherXor(byte[] d, int pos, byte[] key, byte[] dest,  int destPos)
    {
        //异或
        for (int c1 = 0; c1 < key.length; c1++)
            dest[c1 + destPos] = (byte)(d[c1 + pos] ^ key[c1]);
    }

    public byte[] generateUnequal(byte[] inkey, int count)
    {
	long d = simpleHash(inkey);
	seed = d;

	int i, m,l, pos;
	byte[] ret = new byte[count],ck= new byte[count],ret1=new byte[count];

		for (i = 0; i < count; i++)
		{
			// m lies in 1..count-i, exactly the number of free positions, so the scan always finds
			// one; picked slots are marked 127 and skipped afterwards, so ret becomes a
			// permutation of 0..count-1.
			m = randomNumber(count-i)+1;
			l = 0;
			//跳过已选过的位置，取第m个未选的位置
			while (m > 0)
			{
				l++;
				pos = l%count; 

				if (ck[pos] < 53)
					m--;

				if (m == 0)
				{
					ck[pos] = (byte)127;
					ret[i] = (byte)pos;
					break;
				}
			}
		}

		// With count 256 and the odd step 31, (i*31 + d) % count hits each index once, so ret1 is
		// still a permutation.
		for (i = 0; i < count; i++)
			ret1[(int)((i*31 + d) % count)] = ret[i];

		return ret1;
    }

	public byte[] generateUnequal(int count)
	{
		int i, m, l, pos;
		byte[] ret = new byte[count], ck = new byte[count];

		for (i = 0; i < count; i++)
		{
			m = randomNumber(count-i)+1; 
			l = 0;
			//跳过已选过的位置，取第m个未选的位置
			while (m > 0)
			{
				l++;
				pos = l%count; 
				if (ck[pos] < 53)
					m--;
				if (m == 0)
				{
					ck[pos] = (byte)127;
					ret[i] = (byte)pos;
					break;
				}
			}
		}
		return ret;
	}

	//一个专用的hash函数,用来把任意一段数据转成一个uint32的数值
	private static long simpleHash(byte[] d)
	{
		long d0;
		long ret = 0;

		for (int c1 = 0; c1 < d.length; c1++)
		{
			ret *= 311;

			d0 = d[c1]&0xFF;
			ret = add(ret,d0);

			ret = div(ret,10016959);
		}
		return ret;
	}


    private int randomNumber(int m)
    {
    	// The product wraps on overflow, so the remainder can be negative; the next step shifts it
    	// into 0..m-1.
    	seed *= 32212254719L;

    	int ret = (int)(seed%m);

     	if (ret < 0) ret += m;

     	return ret;
     }

     private static long div(long a, long b)
     {
     	if (a > 127)
     		return a%b;
     	else
     		return ((a*31)%b);
     }

	private static long add(long a, long b)
	{
		if ((a & 0x734234123L) > 7553811)
			return (a + b*11);
		else
			return (a +b*13);
	}

	//一段数据的MD5 hash
	private static byte[] md5Hash(byte[] data,int pos, int count) throws Exception
	{
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");

		messageDigest.reset();

		byte[] d = new byte[count];
		System.arraycopy(data, pos, d, 0, count);
		messageDigest.update(d);

		return messageDigest.digest();
	}


	public static byte[] hashOfCipher(byte[] key) throws Exception
	{
		byte[] hashs = new byte[key.length];
		int i;
		byte[] d;

		// Fills 16 MD5 bytes per step; when key.length is not a multiple of 16 the tail of hashs
		// stays zero.
		for (i = 0; i < key.length/16; i++)
		{
			d = md5Hash(key,i,key.length - i);

			System.arraycopy(d, 0, hashs, i*d.length, d.length);
		}

		return hashs;
	}

	/// <summary>
	/// 加密一段数据
	/// 注意返回的长度为datalen向上取整到key.length的倍数(多一些字节)
	/// </summary>
	/// <param name="data">需要加密的数据</param>
	/// <param name="offset">需要加密的数据的起始位置</param>
	/// <param name="datalen">实际需要加密的长度</param>
	/// <param name="key">加密密钥，同时用作位置混淆</param>
	/// <returns>加密后的数据</returns>
	public static byte[] cipher(byte[] data, int offset,int datalen, byte[] key) throws Exception
	{
		byte[] hashs = hashOfCipher(key);

		return cipher(data,offset,datalen,key,hashs);
	}

	/// <summary>
	/// 加密一段数据
	/// 注意返回的长度为datalen向上取整到key.length的倍数(多一些字节)
	/// </summary>
	/// <param name="data">需要加密的数据</param>
	/// <param name="offset">需要加密的数据的起始位置</param>
	/// <param name="datalen">实际需要加密的长度</param>
	/// <param name="key">加密密钥，同时用作位置混淆</param>
	/// <param name="hashs">相对key的hash值，用来异或加密</param>
	/// <returns>加密后的数据</returns>
	public static byte[] cipher(byte[] data,int offset, int datalen, byte[] key,byte[] hashs) throws Exception
	{
		// Rounds datalen up to whole key-sized blocks, e.g. 20 bytes with a 16-byte key gives 32.
		int retlen = ((datalen+key.length - 1) / key.length) * key.length;

		byte[] ret = new byte[retlen];

		Cipher c = new Cipher();
            byte[] tmp1,tmp2;

		// For a short last block, bytes past len keep whatever tmp1 held before, so the padding is
		// not zero.
		tmp1 = c.generateUnequal(key.length);

		tmp2 = new byte[key.length];

		int end = offset + datalen;
		for (int i = offset; i < end; i += key.length)
		{
            int len = end - i;
            if (len > key.length)
                len = key.length;
            System.arraycopy(data, i, tmp1, 0, len);
            // The first block is XORed with the key itself, each later one with the previous
            // plaintext block, which uncipher takes from its own output.
            if (i > offset)
            {
                for (int pos = 0; pos < tmp1.length; pos++)
                    tmp2[pos] = (byte)(data[i - key.length + pos] ^ tmp1[pos]);
            }
            else
                for (int pos = 0; pos < key.length; pos++)
                    tmp2[pos] = (byte)(key[pos] ^ tmp1[pos]);

            for (int pos = 0; pos < key.length; pos++)
				ret[(key[pos]&0xFF) + i - offset] = tmp2[pos];

            for (int pos = 0; pos < key.length; pos++)
				ret[i - offset + pos] ^= hashs[pos];
		}

		return ret;
	}

	/// <summary>
	/// 解密一段数据，利用key解密
	/// </summary>
	/// <param name="data">密文</param>
	/// <param name="key">密钥</param>
	/// <param name="dataRealLen">明文的实际长度</param>
	/// <returns>解密后的数据</returns>
	public static byte[] uncipher(byte[] data, byte[] key, int dataRealLen) throws Exception
	{
		byte[] hashs = hashOfCipher(key);

		return uncipher(data, key, hashs, dataRealLen);
	}

	/// <summary>
	/// 解密一段数据，利用key,hashs解密
	/// </summary>
	/// <param name="data">密文</param>
	/// <param name="key">密钥</param>
	/// <param name="hashs">hash密钥</param>
	/// <param name="dataRealLen">明文的实际长度</param>
	/// <returns>解密后的数据</returns>
	public static byte[] uncipher(byte[] data, byte[] key,byte [] hashs, int dataRealLen) throws Exception
	{
		// ret is sized to dataRealLen and the loops stop at that bound, which drops the padding
		// added by cipher.
		if (data.length % key.length != 0) throw new Exception("data.length should be mulitiple of key.length.");

		byte[] ret = new byte[dataRealLen];

		byte[] unkey = invertKey(key);

		byte[] tmp1 = new byte[key.length];
		byte[] tmp2 = new byte[key.length];

		for (int i = 0; i < data.length; i += key.length)
		{
            // Reverses cipher: XOR with hashs, unshuffle through unkey, then the chaining XOR.
            for (int pos = 0; pos < key.length; pos++)
				tmp1[pos] = (byte)(data[i + pos] ^ hashs[pos]);

            for (int pos = 0; pos < key.length; pos++)
				tmp2[unkey[pos]&0xFF] = tmp1[pos];

            //异或
            if (i > 0)
            {
                for (int pos = 0; pos < tmp2.length && i+pos < ret.length; pos++)
                    ret[i + pos] = (byte)(ret[i - key.length + pos] ^ tmp2[pos]);
            }
            else
                for (int pos = 0; pos < key.length && i + pos < ret.length; pos++)
                    ret[i + pos] = (byte)(key[pos] ^ tmp2[pos]);
		}

		return ret;
	}

}
