/*
 * Static helpers for the local file system: recursive delete, copy, file listing, rename,
 * directory creation and MD5 digests of file contents. delete and deleteChildren empty each
 * subdirectory before removing it, because File.delete cannot remove a non-empty directory. copy
 * calls itself once per child of a directory and hands single files to copyFile, which streams
 * bytes through a 1024-byte buffer. The MD5 methods share getMd5Binary, which gives null on any
 * failure, and toHexStr, which renders a digest as lowercase hex.
 */
package lotus.alg.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 *
 *
 * @ClassName : FileSystemUtil
 * @Description: FileSystem 工具 文件或者目录 添加 删除 修改
 */
public class FileSystemUtil {
    /**
     * 文件删除
     *
     * @param fileOrPath
     * @return
     */
    public static boolean delete(File fileOrPath) {
        // Children are removed first, recursing into subdirectories; the boolean returned comes
        // only from the final delete of fileOrPath itself, so a child that could not be removed
        // shows up there as false.
        if (fileOrPath.exists()) {
            File[] files = fileOrPath.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        delete(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return fileOrPath.delete();
    }

    /**
     * 调用内部delete删除
     *
     * @param fileOrPath
     * @return
     */
    public static boolean delete(String fileOrPath) {
        return delete(new File(fileOrPath));
    }

    /**
     * 递归删除所有文件或目录
     *
     * @param path
     * @return
     */
    public static boolean deleteChildren(File path) {
        // Empties path but keeps it: false only when path does not exist, true otherwise, even
        // when listFiles gives null (path is a plain file) or a child could not be removed, since
        // per-child results are not checked.
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        delete(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
                return true;
            } else
                return true;
        } else
            return false;
    }

    /**
     * 调用内部deleteChildren删除
     *
     * @param path
     * @return
     */
    public static boolean deleteChildren(String path) {
        return deleteChildren(new File(path));
    }

    /**
     * 复制文件或目录
     *
     * @param src
     * @param dst
     * @throws Exception
     */
    public static void copy(String src, String dst) throws Exception {
        File fsrc = new File(src);
        File fdst = new File(dst);
        if (!fsrc.exists())
            throw new RuntimeException(src + " not exist!");
        // A file copied onto an existing directory lands inside it under its own name; a missing
        // destination whose string ends in "/" is created as a directory, so copy("a.txt", "out/")
        // writes out/a.txt.
        if (fsrc.isFile()) {
            if (fdst.exists()) {
                if (fdst.isDirectory()) {
                    fdst = new File(fdst.getAbsolutePath() + "/" + fsrc.getName());
                }
            } else if (dst.endsWith("/")) {
                fdst.mkdirs();
                fdst = new File(fdst.getAbsolutePath() + "/" + fsrc.getName());
            }
            // Missing parents of the final destination are created so copyFile can open it, e.g.
            // copying to x/y/z.txt when x does not exist yet.
            if (!fdst.exists()) {
                File pfdst = fdst.getParentFile();
                if (pfdst != null) {
                    if (!pfdst.exists()) {
                        pfdst.mkdirs();
                    }
                }
            }
            copyFile(fsrc, fdst);
        } else {
            if ((fdst.exists()) && (fdst.isFile()))
                throw new RuntimeException("can't copy file " + fsrc.getAbsolutePath() + "to file " + fdst.getAbsolutePath() + " !");
            if ((fdst.exists()) && (fdst.isDirectory())) {
                // Children go into the destination directory itself, so copying a/x to b gives
                // b/x, not b/a/x; each child keeps its name there, so subdirectories stay.
                for (File c : fsrc.listFiles())
                    copy(c.getAbsolutePath(), new File(fdst, c.getName()).getAbsolutePath());
            } else {
                // A missing destination directory is created first, then filled the same way as an
                // existing one.
                fdst.mkdirs();
                for (File c : fsrc.listFiles())
                    copy(c.getAbsolutePath(), new File(fdst, c.getName()).getAbsolutePath());
            }
        }
    }

    /**
     * copyFile 复制文件
     *
     * @param src
     * @param dst
     * @throws Exception
     */
    private static void copyFile(File src, File dst) throws Exception {
        // The first IOException, including a missing source from the FileInputStream constructor,
        // is held in err so both streams get closed before it is rethrown; close errors are
        // dropped so they cannot replace it.
        InputStream in = null;
        OutputStream out = null;
        Exception err = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            while (true) {
                int count = in.read(buffer);
                if (count <= 0)
                    break;
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            err = e;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
        if (err != null) throw err;
    }

    /**
     * 获取目录下所有文件的绝对路径
     *
     * @param path
     * @return
     */
    public static List<String> getSubDirFiles(File path) {
        // Breadth-first walk with needDealFiles as a queue: directories append their children and
        // only regular files are collected, so if path is itself a file the list holds just that
        // file.
        List<String> ret = new ArrayList<String>();
        List<File> needDealFiles = new LinkedList<File>();
        needDealFiles.add(path);
        while (!needDealFiles.isEmpty()) {
            File f = needDealFiles.remove(0);
            if (f.isDirectory()) {
                for (File child : f.listFiles()) {
                    needDealFiles.add(child);
                }
            } else if (f.isFile()) {
                ret.add(f.getAbsolutePath());
            }
        }
        return ret;
    }

    /**
     * FileSystem 移除路径为src的文件或目录
     * @param src 要删除文件或目录的路径
     * @return 删除成功返回true否则false
     */
    public static boolean rm(String src) {
        // Unlike delete, this is a single File.delete call, so a directory is removed only if
        // already empty.
        File f = new File(src);
        return f.delete();
    }

    /**
     * 重命名文件或目录
     *
     * @param oldName
     * @param newName
     * @return
     */
    public static boolean rename(String oldName, String newName) {
        File src = new File(oldName);
        File dst = new File(newName);
        return src.renameTo(dst);
    }

    /**
     * mkdirs also creates missing parents; it returns false when the directory already exists, so
     * false is not always a failure.
     */
    public static boolean mkdir(String path) {
        return new File(path).mkdirs();
    }

    /**
     * 获取文件md5的16进制字符串
     *
     * @param file
     * @return
     */
    public static String getMd5(String file) {
        byte[] md5 = getMd5Binary(file);
        if (md5 != null) return toHexStr(md5);
        else return null;
    }

    /**
     * 多个文件md5按位异或后的16进制字符串
     *
     * @param files
     * @return
     */
    public static String getMd5(List<String> files) {
        // Per-file digests are combined by byte-wise XOR, so file order does not matter and a file
        // listed twice cancels itself out; one failed digest makes the whole result null.
        byte[] md5 = new byte[16];
        for (String file : files) {
            byte[] fmd5 = getMd5Binary(file);
            if (fmd5 == null) return null;
            for (int index = 0; index < fmd5.length; index++) md5[index] = (byte) (md5[index]^fmd5[index]);
        }
        return toHexStr(md5);
    }

    /**
     * 转换bytes[]数组成为16进制字符串
     * @param bs 二进制文件字节数组
     * @return 16进制字符串
     */
    private static String toHexStr(byte[] bs) {
        char[] intToHex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        StringBuilder ret = new StringBuilder();
        for (byte b : bs) {
            // Masking with 0xFF maps the signed byte to 0–255 before splitting it into nibbles:
            // byte -1 gives d = 255, high = 15, low = 15, appending "ff"; byte 0x3a appends "3a".
            int d = b & 0xFF;
            int high = d >> 4;
            int low = d & 0xF;
            ret.append(intToHex[high]).append(intToHex[low]);
        }
        return ret.toString();
    }

    /**
     * getMd5Binary 计算文件的md5
     * @param file-文件路径
     * @return md5-二进制md5
     */
    private static byte[] getMd5Binary(String file) {
        // Any exception from opening, reading or the algorithm lookup leaves ret null; the stream
        // is closed afterwards in either case.
        byte[] ret = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("md5");
            md.reset();
            byte buffer[] = new byte[1024];
            while (true) {
                int count = in.read(buffer);
                if (count <= 0)
                    break;
                md.update(buffer, 0, count);
            }
            ret = md.digest();
        } catch (Exception e) {
        }
        try {
            if (in != null) in.close();
        } catch (IOException e) {
        }
        return ret;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(getMd5("D:\\test\\test1\\disk.iso"));
        System.out.println(getMd5("D:\\test1\\disk.iso"));
    }
}
