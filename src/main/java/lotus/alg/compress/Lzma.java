/*
 * Compresses and decompresses whole byte arrays with the LZMA coder from the 7-Zip SDK. compress
 * sets up an Encoder from the public static settings, then writes the coder's 5-byte properties
 * header, an 8-byte little-endian uncompressed size and the compressed stream. decompress reads
 * those two headers back before decoding, so it never consults the static settings. main
 * round-trips a sample HTML fragment in GBK, compares it byte by byte, and prints the time of a
 * second compression and the size change.
 */
package lotus.alg.compress;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

/// <summary>
/// 提供的LZMA压缩类,仅支持byte[] 压缩
/// </summary>
public class Lzma
{
    /**
     * Shared, mutable defaults read by every later compress call in the process.
     */
    public static int algorithm = 2;
    public static int dictionarysize = 1 << 20;
    public static int fb = 16;
    public static int mf = 1;
    public static int lc = 3;
    public static int lp = 0;
    public static int pb = 2;
    /**
     * When true, the size field holds -1 and the encoder writes an end marker instead.
     */
    public static boolean eos = false;

    /// <summary>
    /// LZMA压缩
    /// </summary>
    /// <param name="data">需要压缩的byte[]</param>
    /// <returns>压缩后的byte[]</returns>
    public static byte[] compress(byte[] data) throws Exception
    {
        Encoder encoder = new Encoder();
        encoder.SetAlgorithm(algorithm);
        encoder.SetDictionarySize(dictionarysize);
        encoder.SetNumFastBytes(fb);
        encoder.SetMatchFinder(mf);
        encoder.SetLcLpPb(lc, lp, pb);
        encoder.SetEndMarkerMode(eos);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length);
        encoder.WriteCoderProperties(out);
        long fileSize;
        if (eos)
            fileSize = -1;
        else
            fileSize = data.length;

        // Writes fileSize low byte first; -1 becomes eight 0xFF bytes, which decompress reads back
        // as -1.
        for (int i = 0; i < 8; i++)
        {
            out.write((int)(fileSize >>> (8 * i)) & 0xFF);
        }
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
        // The two -1 sizes leave input and output length open, so the encoder reads until the
        // input ends.
        encoder.Code(in, out, -1, -1, null);
        in.close();
        out.close();
        return out.toByteArray();
    }

    /// <summary>
    /// LZMA解压缩
    /// </summary>
    /// <param name="data">需要解压缩的byte[]</param>
    /// <returns>解压缩后的byte[]</returns>
    public static byte[] decompress(byte[] data) throws Exception
    {
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
        int propertiesSize = 5;
        byte[] properties = new byte[propertiesSize];
        // These 5 bytes carry lc, lp, pb and the dictionary size chosen at compression time.
        if (in.read(properties, 0, propertiesSize) != propertiesSize)
            throw new Exception("input data is too short");
        Decoder decoder = new Decoder();
        if (!decoder.SetDecoderProperties(properties))
            throw new Exception("Incorrect stream properties");
        long outSize = 0;
        for (int i = 0; i < 8; i++)
        {
            int v = in.read();
            if (v < 0)
                throw new Exception("Can't read stream size");
            // The cast to long before shifting keeps the upper bytes at shifts of 32 and more.
            outSize |= ((long)v) << (8 * i);
        }
        // -1 marks a stream that ends with an end marker (eos). The declared size only sizes the
        // first buffer, which grows as data comes, so a huge size is not allocated up front.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int)Math.min(outSize < 0 ? data.length : outSize, 1 << 20));
        // With a known size the decoder stops after outSize bytes; with -1 it stops at the end
        // marker.
        if (!decoder.Code(in, out, outSize))
            throw new Exception("Error in data stream");
        in.close();
        out.close();
        return out.toByteArray();
    }
    
    public static void main(String[] args) throws Exception
    {
		String txt =
					"    <div id=\"footer\">\r\n" + 
					"        <div class=\"nav\">\r\n" + 
					"            <a href=\"http://www.qidian.com/aboutus/aboutus.aspx\" target=\"_blank\">关于我们</a> |\r\n" + 
					"            <a href=\"http://www.qidian.com/Help/Help.aspx\" target=\"_blank\">用户指南</a> | <a href=\"http://www.qidian.com/aboutus/ads/advertise.html\"\r\n" + 
					"                target=\"_blank\" class=\"red\">广告服务</a> | <a href=\"http://www.qidian.com/aboutus/ads/copyright.html\"\r\n" + 
					"                    target=\"_blank\">版权行销</a> | <a href=\"http://www.qidian.com/Help/vipzhidu.aspx\" target=\"_blank\"\r\n" + 
					"                        class=\"red\">VIP会员申请</a> | <a href=\"http://www.qidian.com/Help/zuozheshenqing.aspx\"\r\n" + 
					"                            target=\"_blank\" class=\"red\">作者投稿</a> | <a href='http://my.qidian.com/User/UserBilling/DepositChannel.aspx'\r\n" + 
					"                                target=\"_blank\" class=\"red\">支付中心</a> | <a href=\"/help/about_link.aspx\" target=\"_blank\">\r\n" + 
					"\r\n" + 
					"                                    友情连接</a> | <a href=\"http://sdch.sdo.com/fuwu/qd/cmfu.htm\" target=\"_blank\">客服中心</a>\r\n" + 
					"            | <a href=\"http://cul.qidian.com/#List.aspx?mid=53&581\" target=\"_blank\">提交建议</a>\r\n" + 
					"            | <a href=\"http://www.qidian.com/aboutus/retain.aspx\" target=\"_blank\">诚聘英才</a> |\r\n" + 
					"            <a href=\"http://www.qidian.com/aboutus/contactus.aspx\" target=\"_blank\">联系我们</a>\r\n"; 

				byte[] o = txt.getBytes("gbk");
                byte[] c = compress(o);
                byte[] d = decompress(c);
                
                // Times only the second compress call and prints nanoseconds divided by 1000, that
                // is microseconds.
                long pre = System.nanoTime();
                c = compress(o);

                System.out.println("timeused: " + ((System.nanoTime() - pre) / 1000));
                if (o.length != d.length)
                    System.out.println("len error");
				for (int idx = 0; idx < o.length; idx++)
					if (o[idx] != d[idx])
					{
                        System.out.println(String.valueOf(idx) + "," + String.valueOf(o[idx]) + "," + String.valueOf(d[idx]));
					}
				
				System.out.println(String.valueOf(o.length) + " -> " + String.valueOf(c.length));
    }

}
