/*
 * Text and binary file helpers: a lazy line iterator over a file, whole-stream reads into bytes or
 * strings, stream copying, and zip extraction and creation. LineIterator reads one line ahead in
 * hasNext and closes its reader once the end is reached, so callers that drain it need not close
 * it. The read methods taking a file name open it through PathFinder.getResourceAsStream, return
 * null when that gives no stream, and close the stream they opened. Both zip methods move bytes
 * with copyStream, and decompressZipFile checks each entry's path with resolveZipEntry before
 * writing it.
 */
package lotus.alg.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *
 *
 * @ClassName : FileUtil
 * @Description:  文件工具
 */
public class FileUtil {

    /**
     * @ClassName : FileUtil
     * @Description:内部类  文件Line迭代器
     */
    public static class LineIterator implements Iterator<String> {
        /**
         * 字符输入流
         */
        BufferedReader in = null;
        /**
         * 下一行
         */
        String nextLine = null;
        /**
         *  是否结束
         */
        boolean isEnd = false;

        /**
         * LineIterator 构造方法
         * @param f-文件
         * @param encoding-编码
         * @throws Exception ue
         */
        LineIterator(File f, String encoding) throws Exception {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
        }

        @Override
        public boolean hasNext() {
            // At most one line is buffered in nextLine, so repeated hasNext calls skip nothing;
            // once no line is left the reader is closed and isEnd keeps later calls returning
            // false.
            if (isEnd) return false;
            if (nextLine == null) readNextLine();
            if (nextLine == null) close();
            return nextLine != null;
        }

        @Override
        public String next() {
            // At the end this returns null instead of throwing, so loops must test hasNext or
            // check for null; clearing nextLine makes the following hasNext read a fresh line.
            if (!hasNext())
                return null;
            String ret = nextLine;
            nextLine = null;
            return ret;
        }

        @Override
        public void remove() {
            throw new RuntimeException("remove dennied!");
        }

        public void close() {
            // isEnd is set before closing so hasNext and readNextLine stop using the reader even
            // if close fails; the failure is rethrown unchecked because Iterator methods cannot
            // throw IOException.
            isEnd = true;
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes the reader when an abandoned iterator is garbage-collected; closing an
            // already closed BufferedReader has no effect, so a second close is harmless.
            close();
            super.finalize();
        }

        /**
         * 读取下一行
         */
        private void readNextLine() {
            if (in == null || isEnd) {
                return;
            }
            try {
                nextLine = in.readLine();
            } catch (IOException e) {
                isEnd = true;
                try {
                    in.close();
                } catch (IOException e1) {
                }
                // A read error is not the end of the file, so the caller is told, as close does.
                throw new RuntimeException(e.getMessage());
            }
            // readLine gives null only at end of file, which marks the iterator finished so no
            // further reads are tried.
            if (nextLine == null) {
                isEnd = true;
            }
        }
    }

    /**
     * getLineIterator 的方法重载
     * @param file
     * @return
     * @throws Exception
     */
    public static LineIterator getLineIterator(String file) throws Exception {
        // The platform default charset can differ between machines, so the same file may decode
        // differently elsewhere.
        return getLineIterator(file, Charset.defaultCharset().name());
    }

    /**
     * getLineIterator 的方法重载
     * @param file
     * @param encoding
     * @return
     * @throws Exception
     */
    public static LineIterator getLineIterator(String file, String encoding) throws Exception {
        return getLineIterator(new File(file), encoding);
    }

    /**
     * getLineIterator 的方法重载
     * @param file
     * @return
     * @throws Exception
     */
    public static LineIterator getLineIterator(File file) throws Exception {
        return getLineIterator(file, Charset.defaultCharset().name());
    }

    /**
     * 获得LineIterator 行迭代器
     * @param file
     * @param encoding
     * @return
     * @throws Exception
     */
    public static LineIterator getLineIterator(File file, String encoding) throws Exception {
        return new LineIterator(file, encoding);
    }

    /**
     * 获得二进制字节数组
     * @param in-输入流
     * @return 二进制字节数组
     * @throws IOException
     */
    public static byte[] readBinary(InputStream in) throws IOException {
        // A null stream gives null; otherwise everything is read into memory until read reports no
        // more bytes, and the stream is left open for the caller.
        if (in == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int count = in.read(buffer);
            if (count <= 0)
                break;
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * 读取文本内容以字符串方式返回。
     * @param in 输入流
     * @param encoding 编码
     * @return 文本内容字符串
     * @throws IOException ue
     */
    public static String readString(InputStream in, String encoding) throws IOException {
        byte[] bs = readBinary(in);
        if (bs == null) return null;
        // Bytes are decoded only after all are read, so a multi-byte character split across two
        // 1024-byte reads is still decoded whole.
        return new String(bs, encoding);
    }

    /**
     * 以默认编码读取文本内容
     * @param in
     * @return
     * @throws IOException
     */
    public static String readString(InputStream in) throws IOException {
        byte[] bs = readBinary(in);
        if (bs == null) return null;
        return new String(bs);
    }

    /**
     * readBinary 的方法重载
     * @param fileName
     * @return
     * @throws IOException
     */
    public static byte[] readBinary(String fileName) throws IOException {
        // No stream for that name gives null; the finally closes the stream even when reading
        // fails.
        InputStream in = PathFinder.getResourceAsStream(fileName);
        if (in == null) return null;
        byte[] ret;
        try {
            ret = readBinary(in);
        } finally {
            in.close();
        }
        return ret;
    }

    /**
     * readString 的方法重载
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String readString(String fileName) throws IOException {
        InputStream in = PathFinder.getResourceAsStream(fileName);
        if (in == null) return null;
        String ret;
        try {
            ret = readString(in);
        } finally {
            in.close();
        }
        return ret;
    }

    /**
     * readString 的方法重载
     * @param fileName
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String readString(String fileName, String encoding) throws IOException {
        InputStream in = PathFinder.getResourceAsStream(fileName);
        if (in == null) return null;
        String ret;
        try {
            ret = readString(in, encoding);
        } finally {
            in.close();
        }
        return ret;
    }

    /**
     * 将输入流内容复制到输出流
     * @param in
     * @param out
     * @throws Exception
     */
    public static void copyStream(InputStream in, OutputStream out) throws Exception {
        // Neither stream is flushed or closed here; the callers close them.
        byte[] buffer = new byte[1024];
        while (true) {
            int count = in.read(buffer);
            if (count <= 0) break;
            out.write(buffer, 0, count);
        }
    }

    /**
     * 解压zip文件到指定目录
     * @param file
     * @param outPath
     * @throws Exception
     */
    public static void decompressZipFile(String file, String outPath) throws Exception {
        // The output directory is made first so extraction works when outPath does not exist yet.
        FileSystemUtil.mkdir(outPath);
        ZipFile zf = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            zf = new ZipFile(file);
            Enumeration<? extends ZipEntry> ens = zf.entries();
            while (ens.hasMoreElements()) {
                ZipEntry en = ens.nextElement();
                // Each name is resolved before anything is written for that entry, so a rejected
                // name stops extraction with an IOException, leaving earlier entries on disk.
                File target = resolveZipEntry(outPath, en.getName());
                if (en.isDirectory()) {
                    FileSystemUtil.mkdir(target.getPath());
                } else {
                    in = zf.getInputStream(en);
                    if (in == null) throw new RuntimeException("zip file encounter none support name: " + en.getName());
                    // Parent folders are made here, since many archives hold no directory
                    // entries.
                    FileSystemUtil.mkdir(target.getParent());
                    out = new FileOutputStream(target);
                    copyStream(in, out);
                    // Each entry's output is closed at once before out is reused for the next
                    // entry; the finally handles the stream left open by an exception.
                    out.close();
                }
            }
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (zf != null) zf.close();
        }
    }

    /**
     * 计算zip条目在解压目录下的目标文件，条目必须位于解压目录之内
     * @param path
     * @param name
     * @return
     * @throws IOException
     */
    private static File resolveZipEntry(String path, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing: with path "out" and
        // name "../x.txt" the target is a sibling of out, so the entry is rejected;
        // Path.startsWith compares whole name elements, so "out2" is not taken as inside "out".
        File base = new File(path + "/").getCanonicalFile();
        File target = new File(path + "/" + name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()))
            throw new IOException("zip entry is outside of the target directory: " + name);
        return target;
    }

    /**
     * compressZipFile 的方法重载
     * @param path
     * @param outFile
     * @throws Exception
     */
    public static void compressZipFile(String path, String outFile) throws Exception {
        // -1 lies outside 0..9, so the stream's default compression level is kept.
        compressZipFile(path, outFile, -1);
    }

    /**
     * 压缩文件
     * @param path
     * @param outFile
     * @param level
     * @throws Exception
     */
    public static void compressZipFile(String path, String outFile, int level) throws Exception {
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        FileInputStream in = null;
        try {
            dest = new FileOutputStream(outFile);
            out = new ZipOutputStream(dest);
            if (level >= 0 && level <= 9) {
                out.setLevel(level);
            }
            // Names stay relative to path and are walked breadth-first through this queue, so the
            // root folder's own name is not stored: for d/a/b.txt, compressZipFile("d", ...)
            // writes "a/" then "a/b.txt".
            List<String> cachedFs = new LinkedList<String>();
            for (String f0 : new File(path).list()) {
                cachedFs.add(f0);
            }
            while (cachedFs.size() > 0) {
                String name = cachedFs.remove(0);
                File f = new File(path + "/" + name);
                if (f.isDirectory()) {
                    // The trailing "/" marks a directory entry, which keeps empty directories in
                    // the archive.
                    ZipEntry entry = new ZipEntry(name + "/");
                    out.putNextEntry(entry);
                    for (String childName : f.list()) {
                        cachedFs.add(name + "/" + childName);
                    }
                } else {
                    ZipEntry entry = new ZipEntry(name);
                    out.putNextEntry(entry);
                    in = new FileInputStream(f);
                    copyStream(in, out);
                    in.close();
                }
            }
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory and also closes
            // dest.
            if (out != null) out.close();
            if (in != null) in.close();
            if (dest != null) dest.close();
        }
    }
}
