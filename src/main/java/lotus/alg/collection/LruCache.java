/*
 * A bounded cache that keeps entries in a linked list ordered from least to most recently used. A
 * map from key to list node lets add and get unlink a node directly. add evicts from the front
 * until both the count and memory limits allow the new entry, then appends it. get moves a live
 * hit to the end and drops an expired entry when it is read. Memory is the size the caller
 * reports, not a measured one, and every public operation after construction locks the cache
 * instance.
 */
package lotus.alg.collection;

import java.util.HashMap;
import java.util.Map;

public class LruCache<K,V> {
	/**
	 * endTime is an absolute time in milliseconds, and memory is the caller's size for the value.
	 */
	static class CacheData<K,V>{
		public K key;
		public V value;
		public long endTime;
		public long memory;
	}
	int mMaxCount;
	long mMaxMemory;
	long mMemory;
	long mDefaultTimeout;
	GLinkedList<CacheData<K,V>> mLRUList;
	Map<K,GLinkedList.Entry<CacheData<K,V>>> mKeyToNode;
	
	// the default timeout is large but cannot overflow when added to the current time
	public LruCache(){
		_initial(Integer.MAX_VALUE,-1,0x3FFFFFFFFFFFFFFFL);
	}
	
	public LruCache(int maxCount){
		_initial(maxCount,-1,0x3FFFFFFFFFFFFFFFL);
	}
	
	public LruCache(int maxCount,long defaultTimeout){
		_initial(maxCount,-1,defaultTimeout);
	}
	
	public LruCache(int maxCount,long defaultTimeout,long maxMemory){
		_initial(maxCount,maxMemory,defaultTimeout);
	}
	
	private void _initial(int maxCount,long maxMemory,long defaultTimeout){
		mMaxCount = maxCount;
		mMaxMemory = maxMemory;
		// A maxMemory of zero or less means no memory limit.
		if(mMaxMemory <= 0) mMaxMemory = Long.MAX_VALUE;
		mDefaultTimeout = defaultTimeout;
		mLRUList = new GLinkedList<LruCache.CacheData<K,V>>();
		mKeyToNode = new HashMap<K, GLinkedList.Entry<CacheData<K,V>>>();
	}

	public void add(K key, V value){
		add(key,value,0,mDefaultTimeout);
	}
	
	public void add(K key, V value, long memory){
		add(key,value,memory,mDefaultTimeout);
	}
	
	public void add(K key, V value, long memory, long timeout){
		// An entry larger than the whole limit is not stored, and any old entry for the key stays
		// in place.
		if(memory > mMaxMemory) return;
		CacheData<K,V> d;
		synchronized(this){
			GLinkedList.Entry<CacheData<K,V>> en = mKeyToNode.get(key);
			// Replacing a key first removes the old node and its memory, so they do not count
			// against the limits.
			if(en != null){
				mMemory -= en.element.memory;
				mLRUList.removeEntry(en);
			}
			// size() >= mMaxCount leaves room for the new entry, e.g. with 4096 of 4096 stored one
			// oldest entry goes.
			while( (mMemory+memory>mMaxMemory || mLRUList.size() >= mMaxCount) && !mLRUList.isEmpty()){
				CacheData<K,V> needRemove = mLRUList.removeFirst();
				mMemory -= needRemove.memory;
				mKeyToNode.remove(needRemove.key);
			}
			
			d = new CacheData<K,V>();
			d.key = key;
			d.value = value;
			d.memory = memory;
			d.endTime = System.currentTimeMillis() + timeout;
			
			mMemory += memory;
			mLRUList.add(d);
			// The map keeps the node just appended, so later calls can unlink it without
			// searching.
			mKeyToNode.put(key, mLRUList.getLastEntry());
		}
	}
	
	public V get(K key){
		return get(key,0);
	}
	
	public V get(K key,long validEndTime){
		synchronized(this){
			GLinkedList.Entry<CacheData<K,V>> en = mKeyToNode.get(key);
			if(en == null) return null;
			CacheData<K,V> e = en.element;
			// A hit counts if it has not expired, or if its end time is before validEndTime. With
			// the default 0, only the expiry test matters.
			if(e.endTime < validEndTime || e.endTime >= System.currentTimeMillis()){
				mLRUList.removeEntry(en);
				mLRUList.add(e);
				mKeyToNode.put(key, mLRUList.getLastEntry());
				return e.value;
			}
			// An expired entry is unlinked and its memory released, so add no longer counts it.
			if(e.endTime < System.currentTimeMillis()){
				mMemory -= e.memory;
				mLRUList.removeEntry(en);
				mKeyToNode.remove(key);
			}
		}
		return null;
	}
	
	public long getMemorySize(){ 
		synchronized(this){
			return mMemory;
		}
	}
	
	public int getDataCount(){ 
		synchronized(this){
			return mLRUList.size();
		}
	}
}
