/*
 * Converts byte arrays to and from Base64 text using the alphabet A-Z, a-z, 0-9, '+', '/'. encode
 * walks the input three bytes at a time, and _encode turns each group into four characters,
 * padding a short final group with '='. decode first drops every character outside the alphabet,
 * including '=' and line breaks. It then hands each group of four remaining characters to _decode,
 * which reports how many bytes that group yields.
 */
package lotus.alg.compress;

/**
 * 基础的base64转码
 * 
 * 
 */
public class Base64  {
    /**
     * Maps a 6-bit value 0..63 to its character; the range checks rely on the order A-Z, a-z, 0-9,
     * '+', '/', e.g. 27 gives 'a' + 1 = 'b'.
     */
    private static char _toBase64Char(int d) throws Exception {
        if (d <= 25) {
            return (char) ('A' + d);
        } else if (d <= 51) {
            return (char) ('a' + d - 26);
        } else if (d <= 61) {
            return (char) ('0' + d - 52);

        } else if (d == 62) {
            return '+';
        }

        else if (d == 63) {
            return '/';
        }
        throw new Exception("data is too big! " + d);
    }

    /**
     * Any character outside the alphabet, '=' included, throws here, so callers must filter first.
     */
    private static int _fromBase64Char(char c) throws Exception {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;

        } else if (c == '+') {
            return 62;
        }

        else if (c == '/') {
            return 63;
        }
        throw new Exception("char is not base64 char! " + c);
    }

    // 编码，把3个字节转换为4个base64字符
    //retVals必须4个元素，传入以减少在循环中不停创建对象
    private static void _encode(byte[] data, int start, char[] retVals) throws Exception {
        // plusCount counts the bytes missing from a short final group; missing bytes read as 0 so
        // the bit arithmetic below stays the same.
        int d1, d2, d3, plusCount = 0;
        d1 = data[start++] &0xff;

        if (start < data.length) {
            d2 = data[start++] &0xff;
        } else {
            d2 = 0;
            plusCount++;
        }
        if (start < data.length) {
            d3 = data[start] &0xff;
        } else {
            d3 = 0;
            plusCount++;
        }

        // Splits 24 bits into four 6-bit values; for the lone byte 77 (0x4D), b1 = 19 ('T'), b2 =
        // (77 & 3) << 4 = 16 ('Q'), b3 = b4 = 0, and the padding step gives "TQ==".
        int b1 = (d1 >> 2);
        int b2 = ((d1 & 0x3) << 4) + (d2 >> 4);

        int b3 = ((d2 & 0xF) << 2) + (d3 >> 6);
        int b4 = ((d3 & 0x3F));

        retVals[0] = _toBase64Char(b1);
        retVals[1] = _toBase64Char(b2);

        retVals[2] = _toBase64Char(b3);
        retVals[3] = _toBase64Char(b4);

        // One missing byte leaves 16 real bits, enough for three characters; two missing leave 8
        // bits, enough for two.
        if (plusCount == 1) {
            retVals[3] = '=';
        } else if (plusCount == 2) {
            retVals[2] = '=';
            retVals[3] = '=';
        }
    }

    private static int _decode(StringBuilder txt, int start, byte[] retVal) throws Exception {
        // b3 and b4 stay -1 when the group is cut short, which skips the bytes they would feed;
        // ret counts bytes produced, from 1 for two characters up to 3 for four.
        int b1, b2, b3 = -1, b4 = -1, ret = 1;
        b1 = _fromBase64Char(txt.charAt(start++));
        b2 = _fromBase64Char(txt.charAt(start++));
        if (start < txt.length()) {
            b3 = _fromBase64Char(txt.charAt(start++));
            ret++;
        }

        if (start < txt.length()) {
            b4 = _fromBase64Char(txt.charAt(start));
            ret++;
        }

        retVal[0] = (byte) ((b1 << 2) + (b2 >> 4));
        if (b3 >= 0)
            retVal[1] = (byte) (((b2 & 0xF) << 4) + (b3 >> 2));
        if (b4 >= 0)
            retVal[2] = (byte) (((b3 & 0x3) << 6) + b4);
        return ret;
    }

    public static String encode(byte[] data) throws Exception {
        int start;
        StringBuilder ret = new StringBuilder(data.length * 4 / 3 + 4);
        char[] buf = new char[4];
        for (start = 0; start < data.length; start += 3) {
            _encode(data, start, buf);
            ret.append(buf[0]).append(buf[1]).append(buf[2]).append(buf[3]);
        }
        return ret.toString();
    }

    //注: 此函数忽略非base64所需要的字符
    public static byte[] decode(String txt) throws Exception {
        char c;
        int start, c1,idx;
        int pos = 0;
        StringBuilder sb = new StringBuilder(txt.length());

        //只保留有效字符
        for (idx = 0; idx < txt.length(); idx++) {
            c = txt.charAt(idx);
            if (c >= 'A' && c <= 'Z') {
                sb.append(c);
            } else if (c >= 'a' && c <= 'z') {
                sb.append(c);
            } else if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c == '+' || c == '/') {
                sb.append(c);
            }
        }

        //根据最后一组剩余的字符数计算最后一组的字节数
        int m = sb.length() % 4;
        // Two leftover characters carry one byte and three carry two; e.g. "TQ==" filters to "TQ",
        // giving 0*3 + 1 = 1 byte, rebuilt as (19 << 2) + (16 >> 4) = 77.
        if (m == 2)
            m = 1;
        else if (m == 3)
            m = 2;

        //输出结果
        byte[] ret = new byte[sb.length() / 4 * 3 + m];
        byte[] buf = new byte[3];
        for (start = 0; start < sb.length(); start += 4) {
            c1 = _decode(sb, start, buf);
            for (idx = 0; idx < c1; idx++) {
                ret[pos++] = buf[idx];
            }
        }
        return ret;
    }
}
