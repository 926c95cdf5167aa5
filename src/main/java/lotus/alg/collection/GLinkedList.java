package lotus.alg.collection;

/**
 * A doubly linked list whose callers may keep its nodes, so that a node is unlinked in constant
 * time. Not synchronized.
 */
public class GLinkedList<T> {
	public static class Entry<T> {
		public T element;
		Entry<T> prev;
		Entry<T> next;
	}

	Entry<T> mFirst;
	Entry<T> mLast;
	int mSize;

	/**
	 * Appends element at the end of the list.
	 */
	public void add(T element) {
		Entry<T> e = new Entry<T>();
		e.element = element;
		e.prev = mLast;
		if (mLast == null) mFirst = e;
		else mLast.next = e;
		mLast = e;
		mSize++;
	}

	public Entry<T> getLastEntry() {
		return mLast;
	}

	/**
	 * Unlinks a node of this list.
	 */
	public void removeEntry(Entry<T> e) {
		if (e.prev == null) mFirst = e.next;
		else e.prev.next = e.next;
		if (e.next == null) mLast = e.prev;
		else e.next.prev = e.prev;
		e.prev = null;
		e.next = null;
		mSize--;
	}

	/**
	 * Unlinks the first node and returns its element; the list must not be empty.
	 */
	public T removeFirst() {
		Entry<T> e = mFirst;
		removeEntry(e);
		return e.element;
	}

	public int size() {
		return mSize;
	}

	public boolean isEmpty() {
		return mSize == 0;
	}
}
