/*
 * Serializes an object through a deflate stream and back, printing the error and returning null
 * instead of throwing when anything fails.
 */
package lotus.alg.compress;

public class ObjectCompressor
{
    /// <summary>
    /// 把对象序列化后用deflate压缩，失败时返回null
    /// </summary>
    public static byte[] compress(Object obj)
    {
        byte[] ret = null;
        try
        {
            java.io.ByteArrayOutputStream bytesOut = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream objOutStream = new java.io.ObjectOutputStream(
                    new java.util.zip.DeflaterOutputStream(bytesOut));
            
            objOutStream.writeObject(obj);
            // Closing the object stream also finishes the deflater, flushing its last bytes into
            // bytesOut; reading before this would give truncated data.
            objOutStream.close();
            bytesOut.close();
            ret = bytesOut.toByteArray();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /// <summary>
    /// 用inflate解压缩并反序列化对象，失败时返回null
    /// </summary>
    public static Object decompress(byte[] bytes)
    {
        Object ret = null;
        try
        {
            java.io.ObjectInputStream objIn = new java.io.ObjectInputStream(new java.util.zip.InflaterInputStream(
                    new java.io.ByteArrayInputStream(bytes)));
            // Corrupt data or a missing class is caught here, giving null; an object serialized as
            // null also comes back as null.
            ret = objIn.readObject();
            objIn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }
}
