package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.transaction.xa.XAResource;

/**
 * One physical connection of a pool. getConnection hands out that same ABConnection each time;
 * its close() then tells the listeners (the pool) instead of closing the link.
 */
class ABPooledConnection implements javax.sql.PooledConnection, javax.sql.XAConnection
{
    /** The physical connection; null once close() has run. The pool tests it. */
    ABConnection con;

    private final ArrayList<ConnectionEventListener> mListeners =
        new ArrayList<ConnectionEventListener>();

    /**
     * @param props
     *        the pool's settings. The connection gets a copy, since it writes into its properties
     *        (encoding, the catalog) and those must not reach the pool or its other connections.
     */
    ABPooledConnection(Properties props) throws SQLException
    {
        con = new ABConnection((Properties) props.clone());
    }

    /**
     * @return the physical connection, marked open again and bound to this object.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        ex.test(con == null, SQLStates.ES_08003);
        con.resetCallClose();
        con.setPooledConnection(this);
        return con;
    }

    /**
     * Closes the physical connection. It is detached first, so that its close() really closes;
     * then the listeners hear of it, and the pool, seeing no physical connection, frees its place.
     */
    public void close() throws SQLException
    {
        ABConnection s;
        synchronized (this)
        {
            s = con;
            con = null;
        }
        if (s != null)
        {
            s.setPooledConnection(null);
            s.close();
            fireConnectionClosed();
        }
    }

    /** The pool adds its listener on every checkout, so one already there is not added again. */
    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Tells the listeners the logical connection is closed. A listener may close this object or
     * remove itself, so a copy of the list is walked.
     *
     * @throws SQLException
     *         declared for the pool's callers; the listeners throw none.
     */
    void fireConnectionClosed() throws SQLException
    {
        ConnectionEventListener[] s;
        synchronized (this)
        {
            s = mListeners.toArray(new ConnectionEventListener[0]);
        }
        ConnectionEvent sEvent = new ConnectionEvent(this);
        for (int i = 0; i < s.length; i++)
        {
            s[i].connectionClosed(sEvent);
        }
    }

    /**
     * @return when the physical connection was last used, in seconds since the epoch, as the
     *         pool's own time stamp.
     */
    int getTimeStamp()
    {
        return con == null ? Integer.MAX_VALUE : con.getTimeStamp();
    }

    void xa_open() throws SQLException
    {
        con.xa_open();
    }

    public XAResource getXAResource() throws SQLException
    {
        ex.test(con == null, SQLStates.ES_08003);
        return new ABXAResource(con);
    }

    //----------------
    // Statement events: the driver pools no statements, so there is nothing to report.
    //----------------
    public void addStatementEventListener(StatementEventListener listener) { }
    public void removeStatementEventListener(StatementEventListener listener) { }
}
