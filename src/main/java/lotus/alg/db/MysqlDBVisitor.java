/*
 * Wraps one MySQL JDBC connection, opened in the constructor, and runs statements on it. Varargs
 * parameters are bound in order to the `?` placeholders. Each failure is rethrown as an Exception
 * carrying the SQL and the statement text. Query rows map to new objects whose non-static fields
 * share the column names, and inserts are built from an object's fields the same way. An optional
 * background thread and reconnect replace the shared connection under the instance lock; the query
 * methods read it without locking.
 */
package lotus.alg.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lotus.alg.util.ClassUtil;
import lotus.alg.util.LogUtil;

public class MysqlDBVisitor
{

	String connStr;
	/**
	 * Volatile, so a connection swapped in by the keep-alive thread or reconnect is seen by the
	 * query methods on other threads.
	 */
	volatile Connection conn;
	Thread keepConnection;

	public MysqlDBVisitor(String connStr) throws Exception
	{
		this.connStr = connStr;
		// Loading the driver class by name lets DriverManager find a driver for the connection
		// string.
		Class.forName("com.mysql.jdbc.Driver");
		conn = DriverManager.getConnection(this.connStr);
	}

	public void keepConnection()
	{
		// At most one keep-alive thread runs, so a second call while it is alive does nothing.
		if (keepConnection != null && keepConnection.isAlive())
		{
			return;
		}
		if (keepConnection != null)
		{
			keepConnection.interrupt();
		}
		final String connectionStr = connStr;
		keepConnection = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						// 300000 ms is five minutes between checks; an interrupt during this sleep
						// throws InterruptedException, which reaches the outer empty catch and
						// ends the thread.
						Thread.sleep(300000);
						Statement stmt = null;
						ResultSet rt = null;
						String sql = "select 1";
						try
						{
							synchronized (MysqlDBVisitor.this)
							{
								// isValid waits at most one second; the swap holds the same lock
								// as reconnect, so the two never replace the connection at the
								// same time.
								if ((conn.isClosed() || !conn.isValid(1)))
								{
									conn.close();
									conn = DriverManager.getConnection(connectionStr);
								}
							}
							// The trivial query gives the connection traffic every cycle; any
							// failure is printed and the loop goes on to the next sleep.
							stmt = conn.createStatement();
							rt = stmt.executeQuery(sql);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// nothing to do here.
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
					}
				}
				catch (Exception e)
				{
				}

			}
		});
		keepConnection.start();

	}

	public void close()
	{
		if (keepConnection != null)
		{
			// The interrupt ends the keep-alive loop at its next sleep.
			keepConnection.interrupt();
		}
		try
		{
			conn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void reconnect()
	{
		try
		{
			// If getConnection throws, the field keeps the closed connection and the error is only
			// printed.
			conn.close();
			conn = DriverManager.getConnection(connStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public int execUpdateOrDelete(String sql, Object... sqlFormatParams)
			throws Exception
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = this.conn.prepareStatement(sql);
			this._prepareCommand(stmt, sqlFormatParams);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// stmt is still null when prepareStatement failed, so the message then reads "null" in
			// place of the statement text.
			throw new Exception("sql:" + sql + "\r\n" + stmt + "\r\n"
					+ LogUtil.getErrorMessage(e));
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public int execIntQuery(String sql, Object... sqlFormatParams)
			throws Exception
	{

		PreparedStatement stmt = null;
		ResultSet rt = null;
		try
		{
			stmt = this.conn.prepareStatement(sql);
			this._prepareCommand(stmt, sqlFormatParams);

			rt = stmt.executeQuery();
			// No row gives 0, and getInt also gives 0 for SQL NULL, so both look the same as a
			// stored 0.
			if (!rt.next())
			{
				return 0;
			}
			else
			{
				return rt.getInt(1);
			}
		}
		catch (Exception e)
		{
			throw new Exception("sql:" + sql + "\r\n" + stmt + "\r\n"
					+ LogUtil.getErrorMessage(e));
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

	}

	public Object execSimpleObjectQuery(String sql, Object... sqlFormatParams)
			throws Exception
	{

		PreparedStatement stmt = null;
		ResultSet rt = null;
		try
		{
			stmt = this.conn.prepareStatement(sql);
			this._prepareCommand(stmt, sqlFormatParams);

			rt = stmt.executeQuery();
			if (!rt.next())
			{
				// Null means no row, and it also comes back when the first column of the first row
				// is NULL.
				return null;
			}

			return rt.getObject(1);
		}
		catch (Exception e)
		{
			throw new Exception("sql:" + sql + "\r\n" + stmt + "\r\n"
					+ LogUtil.getErrorMessage(e));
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

	}

	public <T> List<T> execObjectQuery(String sql, Class<T> retType,
			Object... sqlFormatParams) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet rt = null;
		try
		{
			stmt = this.conn.prepareStatement(sql);
			this._prepareCommand(stmt, sqlFormatParams);

			rt = stmt.executeQuery();
			List<T> ret = new ArrayList<T>();
			// Each declared non-static field of retType must match a column name in the result, or
			// getObject throws; retType needs an accessible no-arg constructor.
			Field[] fs = _columnFields(retType);

			T t;
			Object obj;
			String strTypeName = String.class.getName();
			while (rt.next())
			{
				t = retType.newInstance();

				for (Field f : fs)
				{
					// A NULL column leaves the field at its default. String fields receive
					// toString of any value, so a numeric or date column can fill a String field.
					obj = rt.getObject(f.getName());
					if (obj != null)
					{
						if (f.getType().getName().equals(strTypeName))
						{
							ClassUtil.setClassProperty(t, f, obj.toString());
						}
						else
						{
							ClassUtil.setClassProperty(t, f, obj);
						}
					}
				}
				ret.add(t);
			}
			return ret;
		}
		catch (Exception e)
		{
			throw new Exception("sql:" + sql + "\r\n" + stmt + "\r\n"
					+ LogUtil.getErrorMessage(e));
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

	}

	public int execObjectAdd(String table, Object obj) throws Exception
	{
		PreparedStatement stmt = null;
		int rt = 0;
		StringBuilder sql = new StringBuilder(1024);
		try
		{
			// Every declared non-static field becomes a column, in reflection order; params is
			// filled at the same index so placeholders line up with columns.
			Field[] fs = _columnFields(obj.getClass());
			// Example: table "user" with fields id and name yields insert into `user`(`id`,`name`)
			// values(?,?).
			sql.append("insert into `").append(table).append("`(");

			Object[] params = new Object[fs.length];

			for (int idx = 0; idx < fs.length; idx++)
			{
				Field f = fs[idx];
				sql.append('`').append(f.getName()).append('`').append(',');
				// private fields are read as execObjectQuery sets them, through ClassUtil
				params[idx] = ClassUtil.getClassProperty(obj, f);
			}
			// Overwrites the trailing comma left by the loop with the closing parenthesis.
			sql.setCharAt(sql.length() - 1, ')');
			sql.append(" values(");
			for (int idx = 0; idx < fs.length; idx++)
			{
				sql.append("?,");
			}
			sql.setCharAt(sql.length() - 1, ')');
			stmt = this.conn.prepareStatement(sql.toString());
			this._prepareCommand(stmt, params);
			rt = stmt.executeUpdate();
			return rt;
		}
		catch (Exception e)
		{
			throw new Exception("sql:" + sql + "\r\n" + stmt + "\r\n"
					+ LogUtil.getErrorMessage(e));
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}
		}

	}

	public DBReader getDBReader(String sql, IDBReaderUser userInterface)
	{
		// The reader keeps the connection current at this call, so a later reconnect does not
		// change it.
		return new DBReader(conn, sql, userInterface);
	}

	public String formatSql(String sql, Object... sqlFormatParams)
			throws Exception
	{
		PreparedStatement stmt = null;
		try
		{
			// The statement is only prepared and bound, never executed.
			stmt = this.conn.prepareStatement(sql);
			this._prepareCommand(stmt, sqlFormatParams);
			String ret = stmt.toString();
			// Keeps the trimmed text after the first colon of the statement's toString; no colon,
			// or a colon at index 0, gives null.
			int pos = ret.indexOf(":");
			if (pos <= 0)
			{
				return null;
			}
			return ret.substring(pos + 1).trim();
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}

	}

	/**
	 * The declared fields that hold a row's columns; a static field, such as a constant, belongs
	 * to the class and is no column.
	 */
	private static Field[] _columnFields(Class<?> c)
	{
		List<Field> ret = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields())
		{
			if (!Modifier.isStatic(f.getModifiers()))
			{
				ret.add(f);
			}
		}
		return ret.toArray(new Field[ret.size()]);
	}

	private void _prepareCommand(PreparedStatement stmt,
			Object... sqlFormatParams) throws Exception
	{
		// A null array binds nothing, so any placeholders stay unset.
		if (sqlFormatParams != null)
		{
			for (int i = 0; i < sqlFormatParams.length; i++)
			{
				// JDBC parameter indexes start at 1, so array element i goes to placeholder i + 1.
				stmt.setObject(i + 1, sqlFormatParams[i]);
			}
		}
		else
		{
			return;
		}
	}
}
