package lotus.alg.lang;

import java.io.Serializable;

/***************************************************************************
* 
* simple struct of two values
***************************************************************************/
public class Pair<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared before second: ByteStreamEx writes and reads the public fields in getFields()
	 * order.
	 */
	public K first;

	public V second;

	public Pair(K first, V second) {
		this.first = first;
		this.second = second;
	}
}
