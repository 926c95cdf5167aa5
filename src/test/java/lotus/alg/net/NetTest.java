/*
 * Round-trips messages through NetStreamUtil and checks ByteStreamEx, the growable binary buffer.
 * A message is a Head plus a body: when bytes are read, the head's typeId picks the body class
 * from a map, while the string form is read back through a sample instance of the body. The Body
 * sample mixes an int, a non-ASCII string, a list and a Pair, so collection and generic fields
 * must both survive.
 */
package lotus.alg.net;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import lotus.alg.lang.Pair;

public class NetTest {
	public static class Body {
		public int id;
		public String name;
		public List<String> tags;
		public Pair<String, Integer> kv;
	}

	static Body body() {
		Body b = new Body();
		b.id = 42;
		b.name = "名字";
		b.tags = Arrays.asList("a", "bb", "ccc");
		b.kv = new Pair<String, Integer>("k", 7);
		return b;
	}

	static Head head(boolean compress) {
		Head h = new Head();
		// A seqno beyond the int range, so the head must keep all 64 bits.
		h.seqno = 1234567890123L;
		h.typeId = 3;
		h.msg = "ok";
		h.isCompress = compress;
		return h;
	}

	@Test
	public void serializeToBytesRoundTripsListAndPairFields() throws Exception {
		Map<Integer, Class> types = new HashMap<Integer, Class>();
		types.put(3, Body.class);
		// Each round trip runs with and without the head's compress flag, and the flag itself must
		// come back unchanged.
		for (boolean compress : new boolean[] { false, true }) {
			Pair<Head, Object> p = NetStreamUtil.unserialize(NetStreamUtil.serializeToBytes(head(compress), body()), types);
			assertEquals(1234567890123L, p.first.seqno);
			assertEquals("ok", p.first.msg);
			assertEquals(compress, p.first.isCompress);
			Body b = (Body) p.second;
			assertEquals(42, b.id);
			assertEquals("名字", b.name);
			assertEquals(Arrays.asList("a", "bb", "ccc"), b.tags);
			assertEquals("k", b.kv.first);
			assertEquals(Integer.valueOf(7), b.kv.second);
		}
		// A null body comes back as null rather than as an empty Body.
		assertNull(NetStreamUtil.unserialize(NetStreamUtil.serializeToBytes(head(false), null), types).second);
	}

	@Test
	public void serializeToStringRoundTripsWithSampleInstance() throws Exception {
		Pair<Head, Body> p = NetStreamUtil.unserialize(NetStreamUtil.serializeToString(head(true), body()), new Body());
		assertEquals(3, p.first.typeId);
		assertEquals(Arrays.asList("a", "bb", "ccc"), p.second.tags);
	}

	@Test
	public void byteStreamRoundTripsPrimitivesArraysAndStrings() throws Exception {
		// Starts at 16 bytes, far less than the data written below, so the buffer must grow on
		// demand.
		ByteStreamEx w = new ByteStreamEx(16);
		w.write(true);
		w.write((byte) -5);
		w.write((short) -300);
		// A non-ASCII char checks that all 16 bits are kept, and the negative numbers check sign
		// handling at each width.
		w.write('字');
		w.write(-70000);
		w.write(-5000000000L);
		w.write(1.5f);
		w.write(new int[] { 1, -2, 3 }, 0, 3);
		w.write(new byte[] { 9, 8 }, 0, 2);
		w.write(new String[] { "x", "yz" }, 0, 2);
		// 20000 characters, each three bytes in UTF-8, so 60000 encoded bytes; each string is read
		// back with the same charset and flag it was written with.
		String longStr = "长".repeat(20000);
		w.write("short", null, true);
		w.write(longStr, "utf-8", false);
		byte[] bytes = w.toByteArray();
		// The written count equals the number of bytes produced.
		assertEquals(bytes.length, w.getWrittenCount());

		ByteStreamEx r = new ByteStreamEx(bytes, 0, bytes.length);
		assertTrue(r.readBoolean());
		assertEquals(-5, r.readByte());
		assertEquals(-300, r.readShort());
		assertEquals('字', r.readChar());
		assertEquals(-70000, r.readInt());
		assertEquals(-5000000000L, r.readLong());
		assertEquals(1.5f, r.readFloat(), 0);
		assertArrayEquals(new int[] { 1, -2, 3 }, r.readInts());
		assertArrayEquals(new byte[] { 9, 8 }, r.readBytes());
		assertArrayEquals(new String[] { "x", "yz" }, r.readStrings());
		assertEquals("short", r.readString(null, true));
		assertEquals(longStr, r.readString("utf-8", false));
		// Every value has been read, so one more read must fail instead of returning zero.
		try {
			r.readInt();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("no data in read buffer"));
		}
	}

	@Test
	public void writeBufferGrowsUpToItsMaximum() throws Exception {
		// Initial size 1000 and maximum 5000: 5000 single-byte writes grow the buffer exactly to
		// its limit, and the next write throws.
		ByteStreamEx w = new ByteStreamEx(1000, 5000);
		for (int i = 0; i < 5000; i++) w.write((byte) i);
		assertEquals(5000, w.toByteArray().length);
		try {
			w.write((byte) 0);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("write buffer is too large"));
		}
	}
}
