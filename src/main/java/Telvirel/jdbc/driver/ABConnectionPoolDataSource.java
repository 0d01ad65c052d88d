package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Stack;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Pool data source that hands out pooled connections. Idle ones sit in the available stack and
 * checked-out ones in used. An optional list of URLs supports fail-over, tried in order.
 */
public class ABConnectionPoolDataSource extends DataSource
                                        implements Runnable, java.io.Serializable, javax.sql.ConnectionPoolDataSource
{
    static final long serialVersionUID = 1L;

    /**
     * Physical connection of the pooled connection last handed out by getPooledConnection(user,
     * password). It is transient, so it is not serialized.
     */
    private  transient ABConnection con;

    // IP-Address 순서대로 Fail-Over 지원
    private String mURL[] = null;

    /**
     * Index of the next URL to switch to. The URL constructors use mURL[0] and leave this at 1.
     */
    private int mCurrentServer = 0;
    /**
     * Consecutive failed getConnection attempts, reset to 0 on any success. Once it reaches the
     * number of URLs, getConnection prints the stack trace, resets it and throws.
     */
    private int mFailCount     = 0;
    
    /**
     * Inner (non-static) class so it can reach the pool's available, used, lock and sizes.
     */
    public class ABConnectionEventListener implements javax.sql.ConnectionEventListener,
                                               java.io.Serializable
    {
        static final long serialVersionUID = 3L;

        /**
         * This method is called by the connection
         * when it has been closed by the application.
         * The pooled connection is either returned to the pool or closed.
         *
         * @param event  wraps the Connection object
         *               that is being closed
         */
        public synchronized void connectionClosed(javax.sql.ConnectionEvent event)
        {

            boolean removed = false;

            ABPooledConnection pc = (ABPooledConnection)event.getSource();

            // available is null only after close(), so there is no pool left to return to.
            if (available == null)
            {
                return;
            }

            synchronized (lock)
            {
                // False when the connection is not in used, which is only logged below.
                removed = used.remove(pc);
                if (removed)
                {
                    // A pooled connection without a physical connection is not pooled again. Only
                    // a waiter is woken, and any IllegalMonitorStateException is swallowed.
                    if (pc.con == null)
                    {
                        try
                        {
                            lock.notify();
                        }
                        catch (IllegalMonitorStateException ims)
                        {
                            // ignore
                        }
                        return;
                    }
                    // Keep the connection only while the pool is near minPoolSize. With
                    // minPoolSize 3, available 1 and used 1 after removal: 2 >= 2 and 1 < 3, so it
                    // is pushed. With minPoolSize 0 the second test never holds, so every returned
                    // connection is physically closed. So is one re-logged as another user than
                    // the pool's, which the next default getConnection must not get.
                    if ((available.size() + used.size() >= minPoolSize - 1)
                            && (available.size() < minPoolSize)
                            && java.util.Objects.equals(pc.con.getProperty("user", null), getUser()))
                    {
                        available.push(pc);
                    }
                    else
                    {
                        try
                        {
                            pc.close();
                        }
                        catch (SQLException sqx)
                        {
                            // ignore
                        }
                    }

                    try
                    {
                        // Wakes one thread blocked in getPooledConnection on lock.wait, now that a
                        // slot in used is free.
                        lock.notify();
                    }
                    catch (IllegalMonitorStateException ims)
                    {
                        /*
                         * ignore
                         */
                    }

                }
                else
                {
                    if (logger != null)
                    {
                        logger.println(SQLStates.mFixmsg[7]);
                    }
                }
            }
        }

        /**
         * This method is called by the connection
         * when an error has occurred and the connection
         * is about to be invalidated (closed).
         *
         * @param event the connection
         */
        public void connectionErrorOccurred(javax.sql.ConnectionEvent event)
        {
            PooledConnection pcon = (PooledConnection)event.getSource();

            // Detach first so the failing connection reports nothing more to this pool.
            pcon.removeConnectionEventListener(this);


            if (available == null)
            {
                return;
            }

            // Dropped from used and never pushed to available. This frees its slot under
            // maxPoolSize for a new connection.
            used.remove(pcon);

            if (logger != null)
            {
                logger.println(SQLStates.mFixmsg[8] +
                               event.getSQLException().getMessage());
                logger.flush();
            }
            // Waiters in getPooledConnection wait on lock, so it is held to wake one.
            synchronized (lock)
            {
                try
                {
                    lock.notify();
                }
                catch (IllegalMonitorStateException ims)
                {
                    /*
                     * ignore
                     */
                }
            }

        }

    } //end ConnectionEventListener

    /**
     * One listener instance is shared by every pooled connection of this pool.
     */
    private ConnectionEventListener connectionEventListener =
        new ABConnectionEventListener();

    private int initialPoolSize = 1;
    /**
     * 0 means no cap: getPooledConnection then always creates a connection when none is idle.
     */
    private int maxPoolSize = 10;

    private int maxStatements = 0;
    private int minPoolSize = 0;

    protected Stack available = new Stack();

    protected boolean initialized = false;

    /**
     * Monitor for checkout, return and waiting. It is a Serializable class so the data source
     * stays serializable.
     */
    protected Object lock = new LockObject();

    /**
     * Seconds. 0 turns off idle reclaiming in getPooledConnection.
     */
    protected int maxIdleTime = 0;

    /**
     * Seconds: getPooledConnection waits propertyCycle * 1000 ms (0 waits until notified), and
     * run() sleeps as long between its cycles.
     */
    protected int propertyCycle = 0;

    protected Stack used = new Stack();

    static int getTimeStamp()
    {
        return mTimeStamp;
    }

    /**
     * Static, so shared by every pool instance. It is set in whole seconds after each wait in
     * getPooledConnection.
     */
    static int mTimeStamp = Integer.MAX_VALUE;

    /**
     * Creates a generic <code>ABConnectionPoolDataSource</code> with default
     * parameter values.
     */
    public ABConnectionPoolDataSource()
    {
        super();
        prop.setProperty("description",
                         "ConnectionPool Telvirel DataSource");
    }

    // IP-Address 순서대로 Fail-Over 지원
    public ABConnectionPoolDataSource(String[] aURL)
    {
        // The first URL is used at once and the next fail-over goes to mURL[1]. An empty array
        // throws ArrayIndexOutOfBoundsException.
        this();
        mURL = aURL;
        this.setUrl(mURL[0]);
        mCurrentServer++;
    }

    private final class LockObject implements java.io.Serializable
    {
        static final long serialVersionUID = 111111111L;
    }

    // IP-Address 순서대로 Fail-Over 지원
    public ABConnectionPoolDataSource(String aMultiURLs)
    {
        this();
        // "a;b" gives {"a", "b"}. String.split drops trailing empty entries.
        mURL = aMultiURLs.split(";");
        this.setUrl(mURL[0]);
        mCurrentServer++;
    }

    // IP-Address 순서대로 Fail-Over 지원
    public String[] getURLs()
    {
        return mURL;
    }

    /**
     * Closes this data source's pool of connections.
     */
    public synchronized void close()
    {
        // A second close() returns here because the first one nulled available.
        if (available == null)
        {
            return;
        }
        PooledConnection pci;

        while (available.size() > 0)
        {
            pci = (PooledConnection)available.pop();
            try
            {
                pci.close();
            }
            catch (SQLException x)
            {
                // Nothing can be done. It is exiting anyway
            }
        }
        // Nulled before draining used, so connectionClosed and connectionErrorOccurred return
        // early for the closes below.
        available = null;

        while (used.size() > 0)
        {
            pci = (PooledConnection)used.pop();
            // Detached before close so closing is not reported back as a return to the pool.
            pci.removeConnectionEventListener(connectionEventListener);
            try
            {
                pci.close();
            }
            catch (SQLException x)
            {
                // Nothing can be done. It is exiting anyway
            }
        }
        used = null;
    }

    /**
     * Attempts to establish a connection with this data source.
     *
     * @return a connection to this data source
     * @exception SQLException if a connection cannot be established
     */
    public synchronized Connection getConnection() throws SQLException
    {
        // IP-Address 순서대로 Fail-Over 지원
        Connection sConn = null;

        // On failure with a URL list: rebuild the pool against the next URL and retry once. If the
        // retry fails, its exception is passed on. Without a URL list the exception is passed on.
        try
        {
            if (!initialized)
            {
                initialize();
            }

            sConn = getPooledConnection().getConnection();
            mFailCount = 0;
        }
        catch (Exception e)
        {
            ++mFailCount;
            if (mURL != null)
            {
                // With 3 URLs, the third consecutive failure is passed on, and the count starts
                // again so that the next call fails over anew.
                if (mFailCount >= mURL.length)
                {
                    e.printStackTrace();
                    mFailCount = 0;
                    throw e;
                }
                close();
                // close() nulled both stacks. Fresh ones plus initialized = false let the retry's
                // getPooledConnection refill the pool for the new URL.
                available = new Stack();
                used = new Stack();
                initialized = false;
                // Round robin: with 3 URLs the index runs 1, 2, then wraps from 3 to 0.
                if (mCurrentServer > mURL.length - 1)
                {
                    mCurrentServer = 0;
                }
                this.setUrl(mURL[mCurrentServer]);
                mCurrentServer++;
                try
                {
                    sConn = getPooledConnection().getConnection();
                    mFailCount = 0;
                }
                catch (Exception ex)
                {
                    ++mFailCount;
                    throw ex;
                }
            }
            else
            {
                throw e;
            }
        }
        return sConn;
    }

    /**
     * Attempts to establish a connection with this data source
     * using the given user name and password.
     *
     * @return a connection to this data source
     */
    public Connection getConnection(String user, String password) throws
        SQLException
    {
        // && binds tighter than ||. A null user therefore always takes the default path whatever
        // the password. Otherwise the user must match and the password must equal the stored one,
        // with both null also counting as equal.
        if (user == null || user.equals(getUser()) == true &&
            (password == null && getPassword() == null ||
             password != null && password.equals(getPassword())))
        {
            return this.getConnection();
        }

        if (!initialized)
        {
            initialize();
        }
        // Different credentials: a pooled connection is taken and re-logged as this user.
        return getPooledConnection(user, password).getConnection();
    }

    /**
     * Returns the initial number of pooled connections that will created when this
     * data source is initialized.
     *
     * @return the initial number of pooled connections
     */

    public int getInitialPoolSize()
    {

        return initialPoolSize;
    } //getInitialPoolSize

    /**
     * Returns the maximum time in seconds a connection can be idle in this
     * data source's pool of connections. This number is the maximum time a
     * connection should live before it is closed and removed from the pool.
     * 0 means that the connections in this datasource's pool will not be closed
     * after being idle for too long.
     *
     * @return the maximum time in seconds a connection can be idle in this
     *         data source's pool of connections. Default is 0.
     */
    public int getMaxIdleTime()
    {
        return maxIdleTime;
    } //getMaxIdleTime

    /**
     * Returns the maximum number of pooled connections that this data source can contain at the same
     * time. When the limit is reached, no more connections to the database will be created, and
     * the application that is requesting a connection will have to wait until another user returns
     * a connection to the pool.
     *
     * @return the maximum number of pooled connections
     * @see setMaxPoolSize
     */
    public int getMaxPoolSize()
    {
        return maxPoolSize;
    } //getMaxPoolSize

    public int getMinPoolSize()
    {
        return minPoolSize;
    }

    /**
     * Returns the operation timeout, which is the maximum idle time.
     *
     * @return the operation timeout in seconds. Default is 0.
     * @see setOperationTimeout
     */
    public int getOperationTimeout()
    {
        return getMaxIdleTime();
    } //getOperationTimeout

    /**
     * Returns a connection (a PooledConnection object) from the connection pool that can be used by application code and
     * recycled when it is closed, thus eliminating the need to open a connection to the database. If no connection is
     * available, a new connection will be created and returned to the application.
     *
     * @return a connection object that can be recycled if not used after some time.
     * @exception SQLException if a connection is not available or cannot be created.
     * @see getMinPoolSize
     */
    public synchronized PooledConnection getPooledConnection() throws SQLException
    {
        // Loop: reuse an idle connection, or create one while under maxPoolSize (or when it is 0).
        // Otherwise wait, reclaim idle checked-out connections and try again.
        PooledConnection pc = null;

        if (!initialized)
        {
            initialize();
        }

        // Throws (code ES_08003) after close() has nulled available.
        ex.test(available == null ,
                SQLStates.ES_08003, SQLStates.mFixmsg[9]);

        synchronized (lock)
        {
            while (true)
            {
                if (!available.isEmpty())
                {
                    pc = (PooledConnection)available.pop();
                    // Moved to used before it is handed out, so connectionClosed can find and
                    // remove it.
                    used.push(pc);
                    // Added on every checkout. connectionErrorOccurred removes it.
                    pc.addConnectionEventListener(connectionEventListener);

                    return pc;
                }
                else
                {
                    if (maxPoolSize != 0)
                    {
                        // Only checked-out connections count toward the cap. available is empty at
                        // this point.
                        if (used.size() >= maxPoolSize)
                        {
                            try
                            {
                                // wait releases lock so connectionClosed can return a connection.
                                // With propertyCycle 5 this waits up to 5000 ms.
                                lock.wait(propertyCycle * 1000);
                            }

                            catch (InterruptedException ix)
                            {
                                ex.exception(SQLStates.ES_08000, SQLStates.mFixmsg[10]);
                            }
                            if (maxIdleTime > 0 && available.isEmpty())
                            {
                                reclaimIdle(used, "ABConnectionPoolDataSource");
                            }
                        }
                        else
                        {
                            // Opens a new physical connection from the current properties.
                            pc = new ABPooledConnection(prop);
                            used.push(pc);
                            pc.addConnectionEventListener(connectionEventListener);

                            return pc;
                        }
                    }
                    else
                    {
                        pc = new ABPooledConnection(prop);
                        used.push(pc);
                        pc.addConnectionEventListener(connectionEventListener);

                        return pc;
                    }
                }
            }
        }
    } //getPooledConnection

    /**
     * Returns a connection (a PooledConnection object) from the connection pool that can be used by application code and
     * recycled when it is closed, thus eliminating the need to open a connection to the database. If no connection is
     * available, a new connection will be created and returned to the application.
     *
     * @param user   a database username to be used when the connection pool or data source is set up.
     * @param password a database password to be used when the connection pool or data source is set up.
     * @return a connection object that can be recycled if not used after some time.
     * @exception SQLException if a connection is not available or cannot be created.
     */
    public synchronized PooledConnection getPooledConnection(String user,
                                                             String password) throws
        SQLException
    {
        // Reuses the default pool. setConnect switches the login when the user differs, ignoring
        // case, or the password differs from the one the connection logged in with, so the server
        // checks it. A refused login closes the pooled connection, which frees its place.
        ABPooledConnection pc = (ABPooledConnection)getPooledConnection();

        con = pc.con;

        try
        {
            con.setConnect(user, password);
        }
        catch (SQLException e)
        {
            pc.close();
            throw e;
        }

        return pc;
    } //getPooledConnection

    /**
     *  Gets the frequency during which the pool periods on the Aging cycle expiration
     *  and increases or decreases the pool size depending upon the demand.
     *
     * @return the property cycle
     */

    public int getPropertyCycle()
    {
        return propertyCycle;
    } //getPropertyCycle

    /**
     * Returns a reference to this data source object.
     *
     * @return a reference to this data source object
     * @exception NamingException if one was encountered while
     *                            creating the reference object
     */
    public Reference getReference() throws NamingException
    {
        // Values stored in prop win, and the fields are only fallbacks.
        Reference ref = super.getReference();
        ref.add(new StringRefAddr("dataSourceName",
                                  prop.getProperty("dataSourceName",
                                                   dataSourceName)));
        ref.add(new StringRefAddr("initialPoolSize",
                                  prop.getProperty("initialPoolSize",
                                                   String.valueOf(initialPoolSize))));
        ref.add(new StringRefAddr("maxPoolSize",
                                  prop.getProperty("maxPoolSize",
                                                   String.valueOf(maxPoolSize))));
        ref.add(new StringRefAddr("minPoolSize",
                                  prop.getProperty("minPoolSize",
                                                   String.valueOf(minPoolSize))));

        ref.add(new StringRefAddr("description",
                                  prop.getProperty("description",

                                                   "ConnectionPoolDataSource Telvirel DataSource")));
        ref.add(new StringRefAddr("maxIdleTime",
                                  prop.getProperty("maxIdleTime",
                                                   String.valueOf(maxIdleTime))));

        ref.add(new StringRefAddr("propertyCycle",
                                  prop.getProperty("propertyCycle",
                                                   String.valueOf(propertyCycle))));

        return ref;
    }

    /**
     * Returns the number of seconds between the attempts to remove excess connections from the pool.
     *
     * @return the number of seconds.
     */
    public int getResizingPeriod()
    {
        return getPropertyCycle();
    } //getResizingPeriod

    /**
     * Sets up the pool management to allow opening the connections.
     */
    public void initialize() throws SQLException
    {
        // Idempotent. The first call opens max(minPoolSize, initialPoolSize) connections into
        // available.
        if (initialized)
        {
            return;
        }
        resetPool(initialPoolSize);

        initialized = true;


    } //initialize

    /**
     * Reclaims the checked-out connections idle for maxIdleTime seconds or more: the pool's time
     * stamp, taken now, less the connection's stamp of its last use. With mTimeStamp 1000 and a
     * connection stamp 940, idle is 60; with maxIdleTime 60 it is reclaimed.
     *
     * @param aWho names the caller in the log, followed by the connection's hash code.
     */
    private void reclaimIdle(Stack aUsed, String aWho) throws SQLException
    {
        mTimeStamp = (int)((System.currentTimeMillis() / 1000) + 1);
        // Counts down so that, if firing the close removes the entry from used, the lower indices
        // still to visit stay valid.
        for (int i = aUsed.size() - 1; i >= 0; i--)
        {
            ABPooledConnection pc = (ABPooledConnection)aUsed.get(i);
            int sIdleTime = getTimeStamp() - pc.getTimeStamp();
            if (sIdleTime >= maxIdleTime) //IdleTimeout
            {
                pc.fireConnectionClosed();
                if (logger != null)
                {
                    logger.println(aWho + "(" + pc.hashCode() + ") IdleTimeOut exceed:" +
                                   sIdleTime);
                    logger.flush();
                }
            }
        }
    }

    /**
     * Background body that repeats every propertyCycle seconds until close() nulls available,
     * reclaiming the checked-out connections idle for maxIdleTime seconds or more.
     */
    public void run()
    {
        for (;;)
        {
            try
            {
                Thread.sleep(propertyCycle * 1000L);

                // close() nulls used too: the thread ends at the exit check below.
                Stack sUsed = used;
                if (sUsed != null)
                {
                    reclaimIdle(sUsed, "PoolManager");
                }
            }
            catch (InterruptedException ix)
            {
                if (logger != null)
                {
                    logger.println(
                        SQLStates.mFixmsg[11]);
                }
            }
            catch (SQLException sex)
            {
                if (logger != null)
                {
                    logger.println(SQLStates.mFixmsg[12] +
                                   sex.getMessage());
                }
            }

            if (logger != null)
            {
                logger.flush();
            }
            // The only exit: checked once per cycle, after the sleep and the sweep.
            if (available == null)
            {
                break;
            }
        }

        if (logger != null)
        {
            logger.flush();
        }
    }

    /**
     @param databaseName
     @exception IllegalStateException Thrown if the data source has already initialized.
     @see getDatabaseName
     */
    public void setDatabaseName(String databaseName)
    {
        // Refused after initialization because pooled connections were already opened with the old
        // value.
        if (initialized)
        {
            throw new IllegalStateException(SQLStates.mFixmsg[13]);

        }
        else
        {
            super.setDatabaseName(databaseName);
        }
    }

    /**
     * Sets the initial number of pooled connections that will created when
     * the method initialize() is invoked.
     *
     * @param poolSize number of connections that will be created.
     * @see initialize
     */
    public void setInitialPoolSize(int poolSize) throws SQLException
    {
        if (initialized)
        {
            // Stores max(minPoolSize, poolSize). With minPoolSize 5, setInitialPoolSize(2) leaves
            // initialPoolSize at 5, and prop records that effective value.
            resetPool(poolSize);
        }
        else
        {
            initialPoolSize = poolSize;
        }
        prop.setProperty("initialPoolSize", String.valueOf(initialPoolSize));
    } //setInitialPoolSize

    /**
     * Sets the maximum time in seconds a connection can be idle in this
     * data source's  pool of connections. This number is the maximum time a
     * connection should live before it is closed and removed from the pool.
     *
     * @param idleTime the maximum time in seconds a connection can be idle in this
     *                 data source's pool of connections.
     */
    public void setMaxIdleTime(int idleTime)
    {
        maxIdleTime = idleTime;

        prop.setProperty("maxIdleTime", String.valueOf(idleTime));
    } //setMaxIdleTime

    /**
     * Sets the maximum number of pooled connections that this data source can contain at the same
     * time. When the limit is reached, no more connections to the database will be created, and
     * the application that is requesting a connection will have to wait until another user returns
     * a connection to the pool.
     *
     * @param the maximum number of pooled connections.
     * @see getMaxPoolSize
     */

    public void setMaxPoolSize(int maxPoolSize)
    {
        // Only limits future creation. Connections already above a lowered limit stay.
        this.maxPoolSize = maxPoolSize;

        prop.setProperty("maxPoolSize", String.valueOf(maxPoolSize));
    } //setMaxPoolSize


    /**
     @param minPoolSize
     @see getMinPoolSize
     @see setMaxPoolSize
     */
    public void setMinPoolSize(int minPoolSize) throws SQLException
    {
        this.minPoolSize = minPoolSize;

        if (initialized)
        {
            // Can only grow the pool, never shrink it.
            resetPool(minPoolSize);
        }

        prop.setProperty("minPoolSize", String.valueOf(minPoolSize));
    } //setMinPoolSize

    /**
     * Sets the operation timeout, which is stored as the maximum idle time.
     *
     * @param timeout the operation timeout in seconds.
     * @see getOperationTimeout
     */
    public void setOperationTimeout(int timeout)
    {
        setMaxIdleTime(timeout);
    } //setOperationTimeout

    /**
     @param password
     @exception IllegalStateException Thrown if the data source has already initialized.
     @see getPassword
     */
    public void setPassword(String password)
    {
        if (initialized)
        {
            throw new IllegalStateException(SQLStates.mFixmsg[13]);

        }
        else
        {
            super.setPassword(password);
        }
    }

    /**
     * Sets the frequency during which the pool verifies the Aging cycle expiration
     * and increases or decreases the pool size according to the demand.
     *
     * @param cycle the property cycle
     * @see getPropertyCycle
     */
    public void setPropertyCycle(int cycle)
    {
        propertyCycle = cycle;

        prop.setProperty("propertyCycle", String.valueOf(cycle));
    } //setPropertyCycle


    /**
     * Sets the number of seconds between the attempts to remove excess connections from the pool.
     *  and when no connections should be left in the pool that are not being actively used.
     *
     * @param period the number of seconds.
     */
    public void setResizingPeriod(int period)
    {
        setPropertyCycle(period);
    } //setResizingPeriod
    /**
     @param serverName
     @exception IllegalStateException Thrown if the data source has already initialized.
     @see getServerName
     */
    public void setServerName(String serverName)
    {
        if (initialized)
        {
            throw new IllegalStateException(SQLStates.mFixmsg[13]);

        }
        else
        {
            super.setServerName(serverName);
        }
    }

    /**
     @param user
     @exception IllegalStateException Thrown if the data source has already initialized.
     @see getUser
     */
    public void setUser(String user)
    {
        if (initialized)
        {
            throw new IllegalStateException(SQLStates.mFixmsg[13]);

        }
        else
        {
            super.setUser(user);
        }
    }
    //-----------------------------------------------------------------------------------------------------------------
    // The following methods should be kept private or protected
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Sets up a new size for the pool of PooledConnections
     *
     * @param the maximum number of connections to put in the pool
     */
    private synchronized void resetPool(int size) throws SQLException
    {
        // The pool only grows. With available 1, used 2 and size 5, two connections are opened,
        // and extra connections are never closed here.
        initialPoolSize = minPoolSize > size ? minPoolSize : size;

        for (int i = available.size() + used.size(); i < initialPoolSize; i++)
        {
            available.push(new ABPooledConnection(prop));
        }
    } //resetPool


    /**
     * Closes the pool of connections when this object is garbage collected.
     *
     * @throws Throwable the <code>Exception</code> raised by this method
     */
    protected void finalize() throws Throwable
    {

        // Releases pooled connections before the object is collected.
        close();

        super.finalize();
    }

    /**
     * Returns true if this data source has been initialized.
     *
     * @return true if this data source has been initialized.
     */
    protected boolean isInitialized()
    {
        return this.initialized;
    }
} //ABConnectionPoolDataSource
