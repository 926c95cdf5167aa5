/*
 * A Bloom filter over strings. add sets three bits picked by three different hashes, and has
 * returns true only when all three are set. So an added key is always found, while an unadded key
 * may be reported present. Both methods lock the filter.
 */
package lotus.alg.collection;

import java.util.BitSet;

public class BloomFilter {

	BitSet mBits;
	int mSizeOfBits;
	
	public BloomFilter(int sizeOfBits){
		mSizeOfBits = sizeOfBits;
		mBits = new BitSet(sizeOfBits);
	}
	
	public synchronized void add(String key){
		mBits.set(hash1(key));
		mBits.set(hash2(key));
		mBits.set(hash3(key));
	}
	
	public synchronized boolean has(String key){
		if(mBits.get(hash1(key)) && mBits.get(hash2(key)) && mBits.get(hash3(key))) return true;
		return false;
	}
	
	/**
	 * The remainder is negative for a negative hash, and adding the size brings it into 0..size-1,
	 * e.g. -7 % 10 = -7 becomes 3.
	 */
	int hash1(String key){
		int ret = HashAlgorithms.java(key)%mSizeOfBits;
		if(ret < 0) ret += mSizeOfBits;
		return ret;
	}
	int hash2(String key){
		int ret = HashAlgorithms.APHash(key)%mSizeOfBits;
		if(ret < 0) ret += mSizeOfBits;
		return ret;
	}
	int hash3(String key){
		int ret = HashAlgorithms.FNVHash1(key)%mSizeOfBits;
		if(ret < 0) ret += mSizeOfBits;
		return ret;
	}
}
