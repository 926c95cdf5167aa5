package lotus.alg.lang;

import java.io.Serializable;

/***************************************************************************
* 
* simple struct
***************************************************************************/
public class Single<K> implements Serializable,
		Comparable<Single<K>> {
	private static final long serialVersionUID = 1L;

	public K first;

	public Single() {
	}

	public Single(K data) {
		this.first = data;
	}

	public int compareTo(Single<K> o) {
		int ret;

		// Raw cast: first must implement Comparable, else ClassCastException; a null first throws
		// NullPointerException.
		ret = ((Comparable) first).compareTo(o.first);

		return ret;
	}

	public String toString() {
		return new StringBuilder().append("(").append(first).append(")")
				.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object other) {
		Single<K> obj;

		// Unchecked cast: a non-Single argument throws ClassCastException, and a null first throws
		// NullPointerException.
		obj = (Single<K>) other;

		return obj.first.equals(this.first);
	}

	/**
	 * Hashes only first, matching equals; fails when first is null.
	 */
	public int hashCode() {
		return first.hashCode();
	}
}
