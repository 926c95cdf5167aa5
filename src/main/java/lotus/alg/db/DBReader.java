/*
 * Runs one SQL query on the given connection and hands each row, in order, to a callback. The
 * callback can stop the scan by returning false. The statement and result set are closed
 * afterwards, but the connection is left open.
 */
package lotus.alg.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBReader
{

	Connection conn;
	String sql;
	IDBReaderUser userFunc;

	public DBReader(Connection conn, String sql, IDBReaderUser userFunc)
	{
		this.conn = conn;
		this.sql = sql;
		this.userFunc = userFunc;
	}

	public boolean startRead()
	{

		Statement stmt = null;
		ResultSet rt = null;
		try
		{
			stmt = conn.createStatement();
			rt = stmt.executeQuery(sql);
			while (rt.next())
			{
				if (!userFunc.receiveData(rt))
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("sql: " + sql);
			e.printStackTrace();
			// Any exception, including one the callback throws, is printed with the SQL and
			// reported as false; rows already handed over stay handled.
			return false;
		}
		finally
		{
			try
			{
				if (rt != null)
				{
					rt.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return true;

	}

}
