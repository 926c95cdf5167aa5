package lotus.alg.db;

import java.sql.ResultSet;

/**
 * Row callback for DBReader; the result set is positioned on the current row and is closed after
 * the loop.
 */
public interface IDBReaderUser
{
	//return false means break
	boolean receiveData(ResultSet rt) throws Exception;
}
