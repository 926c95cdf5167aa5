package lotus.alg.collection;

/**
 * String hash functions over the chars of a key, each giving 32 bits.
 */
public class HashAlgorithms {
	/**
	 * The hash Java uses for strings: h = 31*h + c.
	 */
	public static int java(String key) {
		int h = 0;
		for (int i = 0; i < key.length(); i++) {
			h = 31 * h + key.charAt(i);
		}
		return h;
	}

	/**
	 * Arash Partow's AP hash: even and odd positions are mixed in two different ways.
	 */
	public static int APHash(String key) {
		int h = 0xAAAAAAAA;
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if ((i & 1) == 0) h ^= (h << 7) ^ c * (h >>> 3);
			else h ^= ~((h << 11) + (c ^ (h >>> 5)));
		}
		return h;
	}

	/**
	 * 32-bit FNV-1: multiply by the FNV prime, then xor with the char.
	 */
	public static int FNVHash1(String key) {
		int h = (int) 2166136261L;
		for (int i = 0; i < key.length(); i++) {
			h *= 16777619;
			h ^= key.charAt(i);
		}
		return h;
	}
}
