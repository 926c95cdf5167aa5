/*
 * Round trips for each coder in the package: Base64, Cipher with and without its hash table, Lzma
 * with its eos flag, ObjectCompressor, RSAUtil with the keys it prints, and GLz77 over inputs from
 * empty to incompressible. Each test also checks how one bad or edge input is handled: foreign
 * chars on decode, a wrong data length, too short Lzma input, or bytes not made by
 * ObjectCompressor.
 */
package lotus.alg.compress;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CompressTest {
	@Test
	public void base64EncodesTailsAndIgnoresForeignCharsOnDecode() throws Exception {
		// One input byte gives two padding chars, two bytes give one, and three bytes give none.
		assertEquals("YQ==", Base64.encode("a".getBytes()));
		assertEquals("YWI=", Base64.encode("ab".getBytes()));
		assertEquals("YWJj", Base64.encode("abc".getBytes()));
		assertEquals("a", new String(Base64.decode("YQ==")));
		assertEquals("ab", new String(Base64.decode("YWI=")));
		// CR, LF and '*' are skipped, so "YWJj" + "ZA==" decodes to "abc" + "d".
		assertEquals("abcd", new String(Base64.decode("YW\r\nJj*ZA==")));
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) all[i] = (byte) i;
		assertArrayEquals(all, Base64.decode(Base64.encode(all)));
	}

	@Test
	public void codeStrRoundTripsMultiLineText() throws Exception {
		// CRLF lines, multi-byte chars and a 300-char run in one string.
		String text = "第一行 true\r\n127.0.0.1\r\nnaïve ü\r\n" + "x".repeat(300);
		Cipher c = new Cipher();
		String coded = c.codeStr(text);
		assertFalse(coded.contains("127.0.0.1"));
		// A fresh Cipher decodes it, so decoding needs no state kept from the coding instance.
		assertEquals(text, new Cipher().decodeStr(coded));
	}

	@Test
	public void cipherRoundTripsDataOfAnyLength() throws Exception {
		byte[] key = new Cipher().generateUnequal(64);
		byte[] hashs = Cipher.hashOfCipher(key);
		byte[] data = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n and some more text here, 100 bytes long...!!!!!!!!!"
				.getBytes();
		byte[] coded = Cipher.cipher(data, 0, data.length, key, hashs);
		// The 87 data bytes round up to 128, two lengths of the 64-byte key.
		assertEquals(128, coded.length);
		assertFalse(new String(coded, "ISO-8859-1").contains("Host"));
		assertArrayEquals(data, Cipher.uncipher(coded, key, hashs, data.length));
		// The overload without hashs round-trips the same data.
		assertArrayEquals(data, Cipher.uncipher(Cipher.cipher(data, 0, data.length, key), key, data.length));
		try {
			// 100 bytes is not a multiple of the 64-byte key, so uncipher throws, naming
			// key.length.
			Cipher.uncipher(Arrays.copyOf(coded, 100), key, hashs, data.length);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("key.length"));
		}
	}

	@Test
	public void lzmaRoundTripAndShortInput() throws Exception {
		byte[] data = "lzma lzma lzma lzma, 压缩 压缩".repeat(50).getBytes("UTF-8");
		byte[] packed = Lzma.compress(data);
		// The repeated text must shrink below a quarter of its size.
		assertTrue(packed.length < data.length / 4);
		assertArrayEquals(data, Lzma.decompress(packed));
		// eos is a static flag, so the finally block restores it for other tests.
		Lzma.eos = true;
		try {
			assertArrayEquals(data, Lzma.decompress(Lzma.compress(data)));
		} finally {
			Lzma.eos = false;
		}
		try {
			Lzma.decompress(new byte[3]);
			fail();
		} catch (Exception e) {
			assertEquals("input data is too short", e.getMessage());
		}
	}

	@Test
	public void objectCompressorRoundTripAndForeignBytes() {
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b", "c"));
		assertEquals(list, ObjectCompressor.decompress(ObjectCompressor.compress(list)));
		// Bytes not made by compress give null, not an exception.
		assertNull(ObjectCompressor.decompress(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void rsaKeysPrintedForJavaEncodeAndDecode() throws Exception {
		String[] lines = RSAUtil.generateKeysRSA(1024).split("\r\n");
		assertEquals("rsa private key for java:", lines[0]);
		assertEquals("rsa public key for java:", lines[3]);
		byte[] data = "session key bytes".getBytes();
		byte[] coded = RSAUtil.encode(data, lines[4]);
		assertArrayEquals(data, RSAUtil.decode(coded, lines[1]));
	}

	@Test
	public void glz77RoundTrips() throws Exception {
		Random r = new Random(7);
		byte[] random = new byte[5000];
		r.nextBytes(random);
		byte[] text = "LZ77 keeps a sliding window of the bytes seen; LZ77 writes a match as offset and length. "
				.repeat(40).getBytes();
		byte[] run = new byte[3000];
		Arrays.fill(run, (byte) 'a');
		// every byte value equally often, so the escape byte is as frequent as any other
		byte[] escapes = new byte[4096];
		// 4096 = 16 * 256, so each byte value occurs 16 times before the shuffle.
		for (int i = 0; i < escapes.length; i++) escapes[i] = (byte) (i % 256);
		// A Fisher-Yates shuffle with the seeded Random, so the input is the same on every run.
		for (int i = escapes.length - 1; i > 0; i--) {
			int j = r.nextInt(i + 1);
			byte t = escapes[i];
			escapes[i] = escapes[j];
			escapes[j] = t;
		}
		for (byte[] d : new byte[][] { text, random, run, escapes, {}, { 5 }, { 0, 0 }, { 1, 2, 1 }, { 9, 9, 9, 9 } }) {
			assertArrayEquals(d, GLz77.decompress(GLz77.compress(d)));
		}
		// The repeated sentence must shrink to under half its size.
		assertTrue(GLz77.compress(text).length < text.length / 2);
	}
}
