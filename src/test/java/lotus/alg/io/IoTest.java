/*
 * Exercises FileUtil, FileSystemUtil and StreamUtil on real files inside a JUnit temporary folder
 * that is removed after each test. The helpers write UTF-8 text files, creating parent folders,
 * and list a tree as sorted paths relative to its root, so two trees in different places can be
 * compared. The tests cover reading from paths and the class path, copying, renaming and deleting,
 * MD5 digests, line reading, zip packing and unpacking, and binary stream helpers.
 */
package lotus.alg.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent folders first, then stores the text as UTF-8 and returns the same
	 * file so calls can be chained.
	 */
	File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	List<String> relativeFiles(File dir) {
		List<String> ret = new ArrayList<String>();
		// The substring assumes getSubDirFiles gives absolute paths; cutting the root's absolute
		// path keeps the leading separator, e.g. "/sub/deep/x.txt" for tree/sub/deep/x.txt.
		for (String f : FileSystemUtil.getSubDirFiles(dir)) ret.add(f.substring(dir.getAbsolutePath().length()));
		// Sorted because the file system gives no fixed listing order.
		Collections.sort(ret);
		return ret;
	}

	@Test
	public void readStringFromFileOrClassPath() throws Exception {
		File f = write(new File(tmp.getRoot(), "a.txt"), "文字 text");
		assertEquals("文字 text", FileUtil.readString(f.getAbsolutePath()));
		assertEquals("文字 text", FileUtil.readString(f.getAbsolutePath(), "UTF-8"));
		// A relative name that is not a file on disk is found on the class path, with or without a
		// leading slash.
		assertEquals("a class path resource\n", FileUtil.readString("lotus/alg/io/sample.txt"));
		assertEquals("a class path resource\n", new String(FileUtil.readBinary("/lotus/alg/io/sample.txt")));
		// A name found neither on disk nor on the class path gives null, not an exception.
		assertNull(FileUtil.readString("no/such/name.txt"));
	}

	@Test
	public void fileSystemCopyDeleteRenameAndMd5() throws Exception {
		File src = tmp.newFolder("src");
		File abc = write(new File(src, "abc.txt"), "abc");
		write(new File(src, "sub/deep/x.txt"), "x");
		File dst = tmp.newFolder("dst");
		// Copying a file into an existing folder places it there under its own name.
		FileSystemUtil.copy(abc.getPath(), dst.getPath());
		assertEquals("abc", FileUtil.readString(new File(dst, "abc.txt").getPath()));
		File tree = new File(tmp.getRoot(), "tree");
		// Copying a folder to a path that does not exist yet creates it and reproduces the whole
		// subtree, nested folders included.
		FileSystemUtil.copy(src.getPath(), tree.getPath());
		assertEquals(Arrays.asList("/abc.txt", "/sub/deep/x.txt"), relativeFiles(tree));

		// The MD5 of the three bytes "abc" as lowercase hex, both for the single path and for a
		// one-element list.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileSystemUtil.getMd5(abc.getPath()));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileSystemUtil.getMd5(Arrays.asList(abc.getPath())));
		// Listing the same file twice gives 32 zeros, not the digest of "abcabc".
		assertEquals("0".repeat(32), FileSystemUtil.getMd5(Arrays.asList(abc.getPath(), abc.getPath())));
		// One unreadable path in the list makes the whole result null.
		assertNull(FileSystemUtil.getMd5(Arrays.asList(abc.getPath(), "no-such-file")));

		assertTrue(FileSystemUtil.rename(new File(tree, "abc.txt").getPath(), new File(tree, "b.txt").getPath()));
		// rm refuses a folder that still has content and returns false, while it succeeds on the
		// renamed file.
		assertFalse(FileSystemUtil.rm(new File(tree, "sub").getPath()));
		assertTrue(FileSystemUtil.rm(new File(tree, "b.txt").getPath()));
		// mkdir creates the missing intermediate folder as well, and a second call on an existing
		// folder returns false.
		assertTrue(FileSystemUtil.mkdir(new File(tree, "new/dir").getPath()));
		assertFalse(FileSystemUtil.mkdir(new File(tree, "new/dir").getPath()));
		// deleteChildren empties the folder but keeps it; the last assert shows it returns false
		// for a folder that no longer exists.
		assertTrue(FileSystemUtil.deleteChildren(tree));
		assertTrue(tree.exists());
		assertEquals(0, tree.list().length);
		// delete removes a folder that still holds files and subfolders.
		assertTrue(FileSystemUtil.delete(src.getPath()));
		assertFalse(src.exists());
		assertFalse(FileSystemUtil.deleteChildren(src));
	}

	@Test
	public void lineIteratorAndCopyStream() throws Exception {
		// Mixed CRLF and LF endings, an empty line and no final newline.
		File f = write(new File(tmp.getRoot(), "lines.txt"), "one\r\ntwo\n\nfour");
		List<String> lines = new ArrayList<String>();
		FileUtil.LineIterator it = FileUtil.getLineIterator(f.getPath(), "UTF-8");
		while (it.hasNext()) lines.add(it.next());
		// Each ending is stripped whatever its form, the empty line is kept, and the last line
		// comes back even without a newline.
		assertEquals(Arrays.asList("one", "two", "", "four"), lines);
		// Past the end, next returns null instead of throwing.
		assertNull(it.next());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[3000];
		Arrays.fill(data, (byte) 7);
		// All 3000 bytes must arrive unchanged and in full.
		FileUtil.copyStream(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
	}

	/**
	 * Builds a zip holding one entry with the given name and the single byte 'x', and no folder
	 * entries; the name is stored as given, so it may contain "..".
	 */
	File zipOfOneEntry(String zipName, String entry) throws Exception {
		File zip = new File(tmp.getRoot(), zipName);
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
		zo.putNextEntry(new ZipEntry(entry));
		zo.write('x');
		zo.close();
		return zip;
	}

	@Test
	public void zipRoundTripAndEntryOutsideTarget() throws Exception {
		File src = tmp.newFolder("zsrc");
		write(new File(src, "a.txt"), "a");
		write(new File(src, "d/e/b.txt"), "b");
		File zip = new File(tmp.getRoot(), "t.zip");
		// Packs the folder, then unpacks it into a folder that does not exist yet; both trees must
		// list the same relative files.
		FileUtil.compressZipFile(src.getPath(), zip.getPath(), 9);
		File out = new File(tmp.getRoot(), "zout");
		FileUtil.decompressZipFile(zip.getPath(), out.getPath());
		assertEquals(relativeFiles(src), relativeFiles(out));
		assertEquals("b", FileUtil.readString(new File(out, "d/e/b.txt").getPath()));

		// a file entry with no entries for its folders, as many archivers write
		FileUtil.decompressZipFile(zipOfOneEntry("flat.zip", "n/c.txt").getPath(), new File(tmp.getRoot(), "fout").getPath());
		assertEquals("x", FileUtil.readString(new File(tmp.getRoot(), "fout/n/c.txt").getPath()));

		// An entry named "../x" would land beside the target folder, so unpacking must fail and
		// leave no "x" in the parent.
		File bad = zipOfOneEntry("bad.zip", "../x");
		try {
			FileUtil.decompressZipFile(bad.getPath(), new File(tmp.getRoot(), "bout").getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("outside"));
		}
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}

	@Test
	public void streamUShortExactAndLines() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0xABCD has its top bit set, so reading back 43981 shows the value is read as unsigned
		// and not as a negative short.
		StreamUtil.writeUShort(0xABCD, out);
		StreamUtil.writeLine(out, "plain");
		// A GBK line must be decoded with the same charset; the no-argument writeLine adds an
		// empty line that reads back as "", and after it the end of the stream gives null.
		StreamUtil.writeLine(out, "编码", "GBK");
		StreamUtil.writeLine(out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(0xABCD, StreamUtil.readUShort(in));
		assertEquals("plain", StreamUtil.readLine(in));
		assertEquals("编码", StreamUtil.readLine(in, "GBK"));
		assertEquals("", StreamUtil.readLine(in));
		assertNull(StreamUtil.readLine(in));

		byte[] buf = new byte[4];
		StreamUtil.readExact(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), buf, 0, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, buf);
		try {
			// Asking for 3 bytes from a 2-byte stream throws rather than returning a short read.
			StreamUtil.readExact(new ByteArrayInputStream(new byte[] { 1, 2 }), buf, 0, 3);
			fail();
		} catch (Exception e) {
			assertEquals("read stream error.", e.getMessage());
		}
	}
}
