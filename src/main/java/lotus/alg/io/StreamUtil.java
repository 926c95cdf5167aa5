package lotus.alg.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 *
 *
 * @ClassName : StreamUtil
 * @Description:  流工具
 */
public class StreamUtil {
    /**
     * 向输出流写入无符号短整型
     * @param s
     * @param stream
     * @return
     * @throws Exception
     */
    static public int writeUShort(int s, OutputStream stream) throws Exception {
        // Big-endian: high byte first, e.g. 0x1234 writes 0x12 then 0x34; bits above 16 are
        // dropped.
        stream.write((byte) (s >> 8));
        stream.write((byte) s);
        return 2;
    }

    /**
     * 从输入流读入无符号短整型
     * @param stream
     * @return
     * @throws Exception
     */
    static public int readUShort(InputStream stream) throws Exception {
        // At end of stream the first read gives -1, and the result is a negative number, not a
        // value in 0..65535.
        return stream.read() << 8 | (0xff & stream.read());
    }


    /**
     * 从输入流读取恰好 count 个字节到 buffer 的 pos 处
     * @param stream
     * @param buffer
     * @param pos
     * @param count
     * @throws Exception
     */
    static public void readExact(InputStream stream, byte[] buffer, int pos, int count) throws Exception {
        int c = 0;
        // read may return fewer bytes than asked, so the loop continues until count reaches zero
        // or the stream ends.
        while ((count > 0) && ((c = stream.read(buffer, pos, count)) > 0)) {
            pos += c;
            count -= c;
        }
        // Ending early throws, leaving buffer partly filled.
        if (count != 0)
            throw new Exception("read stream error.");
    }

    /**
     * 向输出流 s 写一行
     * @param s-输出流
     * @param line 要写的一行
     * @return
     * @throws IOException
     */
    static public int writeLine(OutputStream s,String line) throws IOException{
        if ((s==null)||(line==null)) return 0;
        // Encoded with the platform default charset.
        byte[] b = line.getBytes();
        s.write(b);
        // Lines end with CR LF (13, 10); the return value counts those two bytes.
        s.write(13);
        s.write(10);
        return b.length + 2;
    }

    /**
     * 写一行方法重载
     * @param s
     * @param line
     * @param encoding-编码
     * @return
     * @throws IOException
     */
    static public int writeLine(OutputStream s,String line,String encoding) throws IOException{
        if ((s==null)||(line==null)) return 0;
        byte[] b = line.getBytes(encoding);
        s.write(b);
        s.write(13);
        s.write(10);
        return b.length + 2;
    }

    /**
     * 向输出流写入换行符
     * @param s
     * @return
     * @throws IOException
     */
    static public int writeLine(OutputStream s) throws IOException{
        if (s==null) return 0;
        s.write(13);
        s.write(10);
        return 2;
    }

    /**
     * 从输入流读一行
     * @param s-输入流
     * @return
     * @throws IOException
     */
    static public String readLine(InputStream s) throws IOException{
        // Decoded with the platform default charset.
        return readLine(s, Charset.defaultCharset().name());
    }
    /**
     * 可指定编码的readLine函数
     * @param s-输入流
     * @param encoding
     * @return
     * @throws IOException
     */
    static public String readLine(InputStream s,String encoding) throws IOException{
        if (s==null) return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        while (true) {
            int b = s.read();
            // Bytes already read are lost at end of stream, so a last line with no LF gives null.
            if (b < 0) return null;
            // Every CR is dropped, not only one just before LF.
            if (b == 13) continue;
            if (b == 10) return buf.toString(encoding);
            buf.write(b);
        }
    }
}
