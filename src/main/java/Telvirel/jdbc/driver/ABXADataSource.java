package Telvirel.jdbc.driver;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class ABXADataSource extends ABConnectionPoolDataSource implements XADataSource, Runnable
{
    /**
     * This number is supposed to be unique.
     */
    static final long serialVersionUID = 10101010L;

    /**
     * @see javax.sql.XADataSource#getXAConnection()
     */
    @Override
    public XAConnection getXAConnection() throws SQLException
    {
        // xa_open() runs before the connection is returned, so every XAConnection from this source
        // has it called, with or without credentials. If it fails, the connection is closed, which
        // frees its place in the pool.
        ABPooledConnection pc = (ABPooledConnection)super.getPooledConnection();
        try
        {
            pc.xa_open();
        }
        catch (SQLException e)
        {
            pc.close();
            throw e;
        }
        return pc;
    }

    /**
     * @see javax.sql.XADataSource#getXAConnection(java.lang.String, java.lang.String)
     */
    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        ABPooledConnection pc =
                (ABPooledConnection)super.getPooledConnection(user, password);
        try
        {
            pc.xa_open();
        }
        catch (SQLException e)
        {
            pc.close();
            throw e;
        }
        return pc;
    }

    /* Busy-waits until 'used' becomes null */
    @Override
    public void run()
    {
        while (used != null)
        {
        }
    }

}
