/*
 * Starts SimpleWebSite.main from a generated XML settings file on a free port, with a default
 * site, one named host, a cache and a compression type, then talks to it with hand-written
 * HTTP/1.1 GET requests. get reads each reply to end of stream and splits it into status line,
 * headers and body; a reply with no header end leaves status empty, which the tests read as a
 * refused request. Each test starts its own server on its own folders, so the tests share no
 * server state.
 */
package lotus.alg.app.web;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lotus.alg.io.FileUtil;

public class SimpleWebSiteTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * status stays "" and body null when the reply has no blank line ending the headers.
	 */
	static class Response {
		String status = "";
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
	}

	/**
	 * Host req="*" is the default site and the second Host serves only requests whose Host header
	 * is site.test with this port; the cache size is given in megabytes with a 5-second timeout.
	 */
	static int start(String compressType, int cacheMegabytes, File site, File hostSite) throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		File conf = tmp.newFile();
		Files.write(conf.toPath(), ("<Web><Listen ip=\"127.0.0.1\" port=\"" + port + "\"/>"
				+ "<Host req=\"*\" path=\"" + site + "\"/>"
				+ "<Host req=\"site.test:" + port + "\" path=\"" + hostSite + "\"/>"
				+ "<Cache timeout=\"5\" size=\"" + cacheMegabytes + "\"/>"
				+ "<Compress type=\"" + compressType + "\" level=\"6\"/></Web>").getBytes());
		Thread t = new Thread(() -> {
			try {
				SimpleWebSite.main(new String[] { conf.getPath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// Waits up to 100 tries, 50 ms apart, for the server to accept; if none succeeds the port
		// is still returned and the first request fails.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		return port;
	}

	static Response get(int port, String path, String host) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		OutputStream out = s.getOutputStream();
		// With host null no Host header is sent, which must select the default site.
		out.write(("GET " + path + " HTTP/1.1\r\n" + (host == null ? "" : "Host: " + host + "\r\n") + "\r\n").getBytes());
		out.flush();
		byte[] all = FileUtil.readBinary(s.getInputStream());
		s.close();
		Response r = new Response();
		// ISO-8859-1 maps each byte to one char, so the header end found in the string is also a
		// byte offset, used to cut the body at end + 4.
		int end = new String(all, "ISO-8859-1").indexOf("\r\n\r\n");
		if (end < 0) return r;
		String[] lines = new String(all, 0, end, "ISO-8859-1").split("\r\n");
		r.status = lines[0];
		for (int i = 1; i < lines.length; i++) {
			int sep = lines[i].indexOf(':');
			// The header name ends at the first ':', and its value is trimmed of the space after
			// it.
			r.headers.put(lines[i].substring(0, sep), lines[i].substring(sep + 1).trim());
		}
		r.body = java.util.Arrays.copyOfRange(all, end + 4, all.length);
		return r;
	}

	/**
	 * Writes index.htm in UTF-8 into a new folder and returns that folder as a site root.
	 */
	static File site(String name, String index) throws Exception {
		File dir = tmp.newFolder(name);
		Files.write(new File(dir, "index.htm").toPath(), index.getBytes("UTF-8"));
		return dir;
	}

	@Test
	public void servesFilesPerHost() throws Exception {
		// The Chinese chars check that multi-byte text survives gzip unchanged.
		String index = "<html><body>默认 default site</body></html>";
		File site = site("site", index);
		// Seeded random bytes, so the image is not compressible and its content is repeatable.
		byte[] png = new byte[3000];
		new Random(1).nextBytes(png);
		Files.write(new File(site, "a.png").toPath(), png);
		int port = start("gzip", 2, site, site("hostsite", "<html>host site</html>"));

		// No Host header and path "/" must serve index.htm of the default site.
		Response r = get(port, "/", null);
		assertEquals("HTTP/1.1 200 OK", r.status);
		assertEquals("text/html", r.headers.get("Content-Type"));
		assertEquals("gzip", r.headers.get("Content-Encoding"));
		// Content-Length counts the compressed bytes actually sent.
		assertEquals(String.valueOf(r.body.length), r.headers.get("Content-Length"));
		assertEquals(index, new String(FileUtil.readBinary(new GZIPInputStream(new ByteArrayInputStream(r.body))), "UTF-8"));

		r = get(port, "/index.htm", "site.test:" + port);
		assertEquals("<html>host site</html>",
				new String(FileUtil.readBinary(new GZIPInputStream(new ByteArrayInputStream(r.body)))));

		// A host with no matching entry falls back to the "*" site.
		r = get(port, "/a.png", "unknown.test");
		assertEquals("image/png", r.headers.get("Content-Type"));
		// The png is sent without Content-Encoding, while the htm files are gzipped.
		assertNull(r.headers.get("Content-Encoding"));
		assertArrayEquals(png, r.body);

		assertEquals("HTTP/1.1 404 NOT FOUND", get(port, "/missing.htm", null).status);
		// A ".." step and an encoded space get no reply at all, not a 404.
		assertEquals("", get(port, "/../site/index.htm", null).status);
		assertEquals("", get(port, "/index%20.htm", null).status);
		// a path without its leading '/' must not reach a sibling folder such as site_x
		site("site_x", "sibling");
		// The site folder path ends in "site", so joining it with "_x/index.htm" without a
		// separator would name site_x/index.htm, whose body is "sibling".
		assertEquals("", get(port, "_x/index.htm", null).status);
	}

	@Test
	public void deflateIsZlibFormat() throws Exception {
		String index = "<html>deflate deflate deflate</html>";
		int port = start("deflate", 2, site("dsite", index), site("dhost", ""));
		Response r = get(port, "/", null);
		assertEquals("deflate", r.headers.get("Content-Encoding"));
		// 0x78 is the first byte of a zlib header, which InflaterInputStream reads by default.
		assertEquals(0x78, r.body[0]);
		assertEquals(index, new String(FileUtil.readBinary(new InflaterInputStream(new ByteArrayInputStream(r.body)))));
	}

	@Test
	public void unknownCompressTypeServesTextAsItIs() throws Exception {
		// "none" is not a known type: no Content-Encoding header and the body is the file's own
		// bytes.
		int port = start("none", 2, site("nsite", "<html>plain</html>"), site("nhost", ""));
		Response r = get(port, "/", null);
		assertNull(r.headers.get("Content-Encoding"));
		assertEquals("<html>plain</html>", new String(r.body));
	}

	@Test
	public void cacheHoldsOnlyWhatFitsItsSize() throws Exception {
		File site = site("csite", "");
		File small = new File(site, "small.png");
		File big = new File(site, "big.png");
		Files.write(small.toPath(), new byte[] { 1 });
		// 1200 KB is larger than the 1 MB cache that start is given below.
		Files.write(big.toPath(), new byte[1200 * 1024]);
		int port = start("gzip", 1, site, site("chost", ""));
		assertEquals(1, get(port, "/small.png", null).body.length);
		assertEquals(1200 * 1024, get(port, "/big.png", null).body.length);

		// The small file grows to 2 bytes and the big one shrinks to 1100 KB, still above 1024 KB;
		// both reads fall within the 5-second cache timeout.
		Files.write(small.toPath(), new byte[] { 1, 2 });
		Files.write(big.toPath(), new byte[1100 * 1024]);
		// the small file is served from the cache, the one larger than 1 MB is read again
		assertEquals(1, get(port, "/small.png", null).body.length);
		assertEquals(1100 * 1024, get(port, "/big.png", null).body.length);
	}
}
