package lotus.alg.lang;

import java.io.Serializable;
import java.util.Objects;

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
		// Raw cast: first must implement Comparable, else ClassCastException; a null first throws
		// NullPointerException.
		return ((Comparable) first).compareTo(o.first);
	}

	public String toString() {
		return new StringBuilder().append("(").append(first).append(")")
				.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object other) {
		Single<K> obj;

		// null or another type is never equal; two null firsts are.
		if (!(other instanceof Single))
			return false;
		obj = (Single<K>) other;

		return Objects.equals(obj.first, this.first);
	}

	/**
	 * Hashes only first, matching equals; a null first hashes to 0.
	 */
	public int hashCode() {
		return Objects.hashCode(first);
	}
}
