package lotus.alg.collection;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionTest {
	@Test
	public void lruCacheEvictsLeastRecentlyUsedByCountAndMemory() {
		LruCache<String, String> c = new LruCache<String, String>(2);
		c.add("a", "1");
		c.add("b", "2");
		// the hit moves a behind b, so b is evicted first
		assertEquals("1", c.get("a"));
		c.add("c", "3");
		assertNull(c.get("b"));
		assertEquals("1", c.get("a"));
		assertEquals("3", c.get("c"));

		LruCache<String, String> m = new LruCache<String, String>(10, 60000, 100);
		m.add("x", "x", 60);
		m.add("y", "y", 30);
		m.add("z", "z", 30);
		assertNull(m.get("x"));
		assertEquals(60, m.getMemorySize());
		// replacing a key gives its old memory back before the check
		m.add("y", "y2", 70);
		assertEquals("y2", m.get("y"));
		assertEquals(100, m.getMemorySize());
		// bigger than the whole budget: not stored, nothing evicted
		m.add("big", "big", 101);
		assertNull(m.get("big"));
		assertEquals(2, m.getDataCount());
	}

	@Test
	public void lruCacheDropsExpiredEntryWhenRead() {
		LruCache<String, String> c = new LruCache<String, String>(10, 60000);
		c.add("old", "1", 5, -1);
		assertNull(c.get("old"));
		assertEquals(0, c.getMemorySize());
		assertEquals(0, c.getDataCount());
	}

	@Test
	public void bloomFilterFindsAddedKeysOnly() {
		BloomFilter f = new BloomFilter(1 << 16);
		for (int i = 0; i < 200; i++) f.add("key" + i);
		for (int i = 0; i < 200; i++) assertTrue(f.has("key" + i));
		BloomFilter small = new BloomFilter(97);
		small.add("apple");
		assertTrue(small.has("apple"));
		assertFalse(small.has("pear"));
	}
}
