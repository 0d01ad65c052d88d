package Telvirel.jdbc.driver;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <tt>Statement</tt> object is used for executing a static SQL statement and
 * obtaining the results produced by it.
 *
 */
public class ABStatement extends ArrayList implements Statement, SQLStates, cm, cmo
{
    static final long                   serialVersionUID = 1L;

    /**
     * Status of the statement. The statement has not been prepared.
     */
    static final byte                   ALLOCATED_STATE = 0;

    /**
     * Status of the statement. The statement has been prepared.
     */
    static final byte                   PREPARED_STATE = 1;

    /**
     * Status of the statement. The statement has been executed.
     */
    static final byte                   EXECUTED_STATE = 2;

    /**
     * The minimum ratio of FETCH Size
     */
    static final short                  FETCH_MIN = 0;

    /**
     * The default ratio of FETCH Size.
     */
    static final short                  FETCH_DEF = 0;

    /**
     * The maximum ratio of FETCH Size
     */
    static final short                  FETCH_MAX = Short.MAX_VALUE;

    // The statement status.
    protected byte                      mState;

    // The last executed query.
    protected String                    mQueryString;

    // The very first generated warning or null.
    protected ex                        wn;

    // The execution batch.
    protected ArrayList                 mBatch;

    // Current result set ID.
    protected int                       mResultSetID;

    // The statement ID as it was specified on the server.
    protected int                       id;

    // Affected update rows count.
    protected long                      mUpdateCount;

    // The current database connection.
    protected ABConnection              mConnection;

    // Connection UID.
    private int                         mCnUID;

    // Statement type.
    protected int                       mStmtType;

    // The maximum size of a column to fetch.
    protected int                       maxFieldSize;

    // The maximum number of rows to fetch.
    protected int                       mRowsMax;

    // The size for each fetch query.
    protected short                     mFetchSize;

    // This is to store Result Set Concurrency Type
    protected int                       mResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

    // This is to store Result Holdability Type
    protected int                       mResultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    // This is to store Result Set Type
    protected int                       mResultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /**
     * Fetch size given to TYPE_SCROLL_INSENSITIVE statements by the constructor. setFetchSize
     * stores values only for TYPE_FORWARD_ONLY, so this size stays for the life of such a
     * statement.
     */
    static final int                    SCROLL_INSENSITIVE_DEFAULT_FETCH_SIZE = 1024;

    ABStatement(ABConnection aConnection) throws SQLException
    {
        // The statement is itself the list of its result sets, one element per result set of the
        // last execution. Most executions produce at most one, hence the initial capacity of one.
        super(1);
        // Runs before mConnection is set, so it may use only fields with initializers.
        // mResultSetType is still TYPE_FORWARD_ONLY here, so the FETCH_ENOUGH value is always
        // stored and goes through the same range check as a caller's value.
        setFetchSize(aConnection.getProperty("FETCH_ENOUGH", FETCH_DEF));
        mConnection = aConnection;
        // Captured once; close() compares it with the connection's current UID before freeing the
        // server-side statement.
        mCnUID = mConnection.getUID();
        mState = ALLOCATED_STATE;
        // Must exist before any execution, because cancel(), which every execute method calls
        // first, clears warnings through it.
        wn = new ex();
        // -1 means no update count, which is what getUpdateCount() reports for a result set or no
        // result.
        mUpdateCount = -1L;
        mResultSetID = 0;
        mRowsMax = 0;
    }
    
    /**
     * Constructor for {@link Statement} interface objects creation with result
     * set holdability type.
     * 
     * @param aConnection the database connection.
     * @param aResultSetType type for this result set. It can be only
     *                  <tt>TYPE_FORWARD_ONLY</tt> or <tt>TYPE_SCROLL_INSENSITIVE
     *                  </tt>.
     * @param aResultSetConcurrency Concurrency type for this result set. It can be only
     *                  <tt>CONCUR_READ_ONLY</tt>.
     * @param aResultSetHoldability specifies the database behavior upon the result set
     *                  during a commit. It can be only
     *                  <tt>HOLD_CURSORS_OVER_COMMIT</tt>.
     * @throws SQLException if the result set type, concurrency or
     *                      holdability is invalid.
     */
    ABStatement(ABConnection aConnection, int aResultSetType, int aResultSetConcurrency, int aResultSetHoldability) throws SQLException
    {
        // The delegated constructor has already stored the connection's fetch size while the type
        // was forward-only; the switch below may replace it.
        this(aConnection);
        switch(aResultSetType)
        {
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
            // Assigned directly. Once the type below is scroll-insensitive, later setFetchSize
            // calls leave this value in place. Falls through so the type is recorded as well.
            mFetchSize = SCROLL_INSENSITIVE_DEFAULT_FETCH_SIZE;
            // falls through
        case ResultSet.TYPE_FORWARD_ONLY:
            mResultSetType = aResultSetType;
            break;
        default:
            ex.exception(ES_0A000, mFixmsg[3]);
            break;
        }
        
        // Only CONCUR_READ_ONLY and HOLD_CURSORS_OVER_COMMIT are accepted. The fields already hold
        // these values, so for any other argument they stay unchanged.
        switch(aResultSetConcurrency)
        {
        case ResultSet.CONCUR_READ_ONLY:
            mResultSetConcurrency = aResultSetConcurrency;
            break;
        default:
            ex.exception(ES_0A000, mWarmsg[0]);
        }
        
        switch(aResultSetHoldability)
        {
            case ResultSet.HOLD_CURSORS_OVER_COMMIT:
                mResultSetHoldability = aResultSetHoldability;
                break;
            default:
                ex.exception(ES_0A000, mFixmsg[0]);
                break;
        }
        
    }
    

    /**
     * Adds a SQL command to the current batch of commands for this
     * <tt>Statement</tt> object. This method is optional.
     *
     * @param aSql typically this is a static SQL <tt>INSERT</tt> or
     *        <tt>UPDATE</tt> statement.
     *
     * @exception SQLException if a database access error occurs, or the driver
     *            does not support batch statements.
     */
    @Override
    public void addBatch(String aSql) throws SQLException
    {
        // The list is created on the first addBatch and dropped by clearBatch and close, so a null
        // mBatch means an empty batch.
        if(mBatch == null)
        {
            mQueryString = null;
            mBatch = new ArrayList();
        }
        // Commands are stored trimmed; a null command throws NullPointerException from trim().
        mBatch.add(aSql.trim());
    }

    /**
     * Cancels the current execution, clears the warnings and resets this
     * <tt>Statement</tt> object to the allocated state.
     *
     * @exception SQLException if a database access error occurs.
     */
    @Override
    public void cancel() throws SQLException
    {
        // Every execute path starts here, so the result set index, warnings and update count are
        // reset before each execution.
        mResultSetID = 0;
        wn.clearWarnings();
        mUpdateCount = -1L;
        switch(mState)
        {
        case ALLOCATED_STATE:
            mQueryString = null;
            break;
        // Only an executed statement has server work to cancel and previous result sets, the list
        // elements, to discard.
        case EXECUTED_STATE:
            mConnection.cancel(this);
            super.clear();
            break;
        // A prepared statement keeps its query text but still drops to the allocated state below.
        default:
            break;
        }
        mState = ALLOCATED_STATE;
    }

    /**
     * Empties this <tt>Statement</tt> object's current list of SQL commands.
     *
     * @exception SQLException this method will never throw this exception.
     *
     * @see #addBatch(String)
     */
    @Override
    public void clearBatch() throws SQLException
    {
        // Setting mBatch to null, not just emptying it, lets addBatch start a fresh list and reset
        // mQueryString.
        if (mBatch != null)
        {
            mBatch.clear();
            mBatch = null;
        }
    }

    /**
     * Clears this <tt>Statement</tt> object's warnings.
     *
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public void clearWarnings() throws SQLException
    {
        wn.clearWarnings();
    }

    /**
     * Closes this <tt>Statement</tt> object and its internal
     * resources.
     * Calling this method has no effect on <tt>Connection</tt> object.
     *
     * @exception SQLException On database error.
     */
    @Override
    public synchronized void close() throws SQLException
    {
        try
        {
            // The server-side statement is freed only if it has an id and the connection UID still
            // matches the one seen at construction.
            if(id != 0 && mCnUID == mConnection.getUID())
            {
                mConnection.free(this);
            }
        }
        finally
        {
            // Runs even if free() throws. With id reset to 0, a later close(), including the one
            // from finalize(), does not reach free() again.
            mBatch = null;
            mQueryString = null;
            id = 0;
            mState = ALLOCATED_STATE;
        }
    }

    private void fetchAllIfSelect() throws SQLException
    {
        // For queries the current result set fetches its rows right after execution; other
        // statement types fetch nothing.
        if (isSelect())
        {
            ABResultSet sRs = (ABResultSet) getResultSet();
            sRs.fetchAfterExecute();
        }
    }

    /**
     * Executes the given SQL statement, which may return multiple results. In
     * some (uncommon) situations, a single SQL statement may return multiple
     * result sets and/or update counts. Normally you can ignore this unless you
     * are (1) executing a stored procedure that you know may return multiple
     * results or (2) you are dynamically executing an unknown SQL string. The
     * <tt>execute</tt> method executes a SQL statement and indicates the form
     * of the first result. You must then use the methods getResultSet or
     * getUpdateCount to retrieve the result, and getMoreResults to move to any
     * subsequent result(s).
     *
     * @param aSqlString any SQL statement
     * @return <tt>true</tt> if the first result is a result set;
     *        <tt>false</tt> if the first result is an update count or there is
     *        no result
     * @exception SQLException if a database access error occurs
     */
    @Override
    public boolean execute(String aSqlString) throws SQLException
    {
        cancel();
        mQueryString = aSqlString;
        // If exec() throws, the state stays EXECUTED_STATE, so the next cancel() still asks the
        // connection to cancel and drops any result sets.
        mState = EXECUTED_STATE;
        mConnection.exec(this);
        fetchAllIfSelect();
        return (isSelect());
    }

    /**
     * Executes the given SQL statement, which may return multiple results.
     * Only <code>Statement.NO_GENERATED_KEYS</code> is supported.
     *
     * @param aSqlString any SQL statement
     * @param autoGeneratedKeys  a flag indicating that auto-generated keys
     *                should be returned; one of
     * <code>Statement.RETURN_GENERATED_KEYS</code> or
     * <code>Statement.NO_GENERATED_KEYS</code>
     * @return <tt>true</tt> if the first result is a result set;
     *        <tt>false</tt> if the first result is an update count or there is
     *        no result
     * @exception SQLException if a database access error occurs, or
     *            <code>autoGeneratedKeys</code> is not
     *            <code>Statement.NO_GENERATED_KEYS</code>
     */
    @Override
    public boolean execute(String aSqlString, int autoGeneratedKeys)
            throws SQLException
    {
        cancel();
        mQueryString = aSqlString;
        // Only NO_GENERATED_KEYS runs the statement; RETURN_GENERATED_KEYS and unknown flags go to
        // distinct error codes.
        switch (autoGeneratedKeys)
        {
        case RETURN_GENERATED_KEYS:
            ex.exception(ES_HYC00);
            break;
        case NO_GENERATED_KEYS:
            // As in execute(String): the next cancel() then cancels and drops the result sets.
            mState = EXECUTED_STATE;
            mConnection.exec(this);
            break;
        default:
            ex.exception(ES_HY024);
            break;
        }
        fetchAllIfSelect();
        return (isSelect());
    }

    /**
     * Not supported.
     *
     * @param sql any SQL statement
     * @param columnIndexes the indexes of the auto-generated key columns
     * @return never returns normally
     * @exception SQLException always.
     */
    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        ex.exception(ES_0A000);
        return false;
    }

    /**
     * Not supported.
     *
     * @param sql any SQL statement
     * @param columnNames the names of the auto-generated key columns
     * @return never returns normally
     * @exception SQLException always.
     */
    @Override
    public boolean execute(String sql, String[] columnNames)
            throws SQLException
    {
        ex.exception(ES_0A000);
        return false;
    }

    /**
     * Submits a batch of SQL commands to the database for execution and if all
     * commands execute successfully, returns an array of integers (update
     * counts) in the order of commands sent to the database.
     * <P>
     * An update count indicates the number of rows that were affected by a
     * command.
     *
     * @return an integer array of update counts indicating the updated row
     *         count by each SQL command.
     *
     * @exception SQLException if a database access error occurs.
     *
     * @throws BatchUpdateException if some command failed to execute
     *         successfully
     *
     * @see #addBatch
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        SQLException sException = null;
        // Taken before cancel(), which does not touch mBatch. A null batch yields an empty array
        // and no command is sent. The batch is reset whether the commands succeed or fail.
        ArrayList sBatch = mBatch;
        int size = sBatch != null ? sBatch.size() : 0;
        mBatch = null;
        int counts[] = new int[size];
        cancel();
        mState = EXECUTED_STATE;
        if (mConnection.getAutoCommit())
        {
            // Recorded as a warning only; the batch still runs with auto-commit on.
            wn.warning(ES_01000, mWarmsg[1]);
        }
        for (int i = 0; i < size; i++)
        {
            try
            {
                mQueryString = (String)sBatch.get(i);
                // Pre-set, so a command that throws keeps EXECUTE_FAILED in its slot. The loop
                // then continues with the next command instead of stopping.
                counts[i] = EXECUTE_FAILED;
                mConnection.exec(this);
                // The long count is narrowed to int; only its low 32 bits survive.
                counts[i] = (int)mUpdateCount;
            }
            catch (SQLException e)
            {
                // The first failure heads the chain, and later failures are appended in command
                // order.
                if (sException == null)
                {
                    sException = e;
                }
                else
                {
                    sException.setNextException(e);
                }
            }
        }
        if (sException != null)
        {
            // Carries the counts of every command, including those run after a failure.
            BatchUpdateException sExceptBatch = new BatchUpdateException(
                    mFixmsg[45], status[ES_HY000], counts);
            sExceptBatch.setNextException(sException);
            throw sExceptBatch;
        }
        return counts;
    }

    /**
     * Executes the given SQL statement, which returns a single
     * <tt>ResultSet</tt> object.
     *
     * @param aSqlString an SQL statement to be sent to the database, typically a
     *        static SQL <tt>SELECT</tt> statement
     *
     * @return the <tt>ResultSet</tt> object produced by the given query
     *
     * @exception SQLException if a database access error occurs, or the
     *            statement is not a query.
     */
    @Override
    public synchronized ResultSet executeQuery(String aSqlString)
            throws SQLException
    {
        cancel();
        mQueryString = aSqlString;
        mState = EXECUTED_STATE;
        // The statement type is known only after the server has replied, so the query check has to
        // follow the request.
        mConnection.writeDirectExecuteFetchReq(this);
        ex.test(!isSelect(), ES_HY010, mFixmsg[26]);
        return getDefaultResultSet();
    }

    /**
     * Get first result set
     */
    public synchronized ABResultSet getDefaultResultSet() throws SQLException
    {
        // Always the first result set, whatever mResultSetID is. With no result sets,
        // ArrayList.get(0) throws IndexOutOfBoundsException.
        return (ABResultSet) super.get(0);
    }

    /**
     * Executes the given SQL statement, which may be an <tt>INSERT</tt>,
     * <tt>UPDATE</tt>, or <tt>DELETE</tt> statement or an SQL statement that
     * returns nothing, such as an SQL DDL statement.
     *
     * @param aSql an SQL Data Manipulation Language (DML) statement, such as
     *        <tt>INSERT</tt>, <tt>UPDATE</tt> or <tt>DELETE</tt>; or an SQL
     *        statement that returns nothing, such as a DDL statement.
     *
     * @return either (1) the row count for <tt>INSERT</tt>, <tt>UPDATE</tt> or
     *         <tt>DELETE</tt> statements or (2) 0 for SQL statements that
     *         return nothing
     *
     * @exception SQLException if a database access error occurs, or the
     *            statement is a query.
     */
    @Override
    public synchronized int executeUpdate(String aSql) throws SQLException
    {
        cancel();
        mQueryString = aSql;
        mState = EXECUTED_STATE;
        mConnection.exec(this);
        // Follows exec() because it reads the statement type set for this execution.
        ex.test(isSelect(), ES_HY010, mFixmsg[27]);
        return (int)mUpdateCount;
    }

    /**
     * Not supported.
     *
     * @param sql an SQL statement
     * @param autoGeneratedKeys a flag indicating whether auto-generated keys
     *        should be made available
     * @return never returns normally
     * @exception SQLException always.
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        ex.exception(ES_0A000);
        return 0;
    }

    /**
     * Not supported.
     *
     * @param sql an SQL statement
     * @param columnIndexes the indexes of the auto-generated key columns
     * @return never returns normally
     * @exception SQLException always.
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes)
            throws SQLException
    {
        ex.exception(ES_0A000);
        return 0;
    }

    /**
     * Not supported.
     *
     * @param sql an SQL statement
     * @param columnNames the names of the auto-generated key columns
     * @return never returns normally
     * @exception SQLException always.
     */
    @Override
    public int executeUpdate(String sql, String[] columnNames)
            throws SQLException
    {
        ex.exception(ES_0A000);
        return 0;
    }

    /**
     * Returns the <tt>Connection</tt> object that produced this
     * <tt>Statement</tt> object.
     *
     * @return the connection that produced this statement
     */
    @Override
    public Connection getConnection()
    {
        return mConnection;
    }

    /**
     * Gets the explain plan of the executed query.
     * This method can be called on both PreparedStatement and Statement.
     *
     * @return  the explain plan of the executed query.
     * @exception SQLException on database error.
     *
     */
    public String getExplainPlan() throws SQLException
    {
        return mConnection.getExplainPlan(this);
    }

    /**
     * Retrieves the direction for fetching rows from database tables that is
     * the default for result sets generated from this <code>Statement</code>
     * object.
     *
     * @return always <code>ResultSet.FETCH_FORWARD</code>
     * @exception SQLException this method will never throw this exception.
     * @see #setFetchDirection
     */
    @Override
    public int getFetchDirection() throws SQLException
    {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * Retrieves the number of result set rows that is the default fetch size
     * for result sets generated from this <code>Statement</code> object.If this
     * <code>Statement</code> object has not set a fetch size by calling
     * the method <code>setFetchSize</code>, the return value is
     * implementation-specific.
     * 
     * @return the default fetch size for result sets generated from this
     *         <code>Statement</code> object
     */
    public int getFetchSize()
    {
        return mFetchSize;
    }

    /**
     * Retrieves the generated key for this statement. Not supported.
     *
     * @exception SQLException always.
     */

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        ex.exception(ES_0A000);
        return null;
    }

    /**
     * Gets the maximum number of bytes to fetch.
     *
     * @return the maximum number of bytes returned.
     */
    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return maxFieldSize;
    }

    /**
     * Gets the maximum number of rows to report.
     *
     * @return the maximum number of rows allowed.
     */
    @Override
    public int getMaxRows()
    {
        return mRowsMax;
    }

    /**
     * Moves to this <tt>Statement</tt> object's next result.
     *
     * @return <tt>true</tt> if the next result is a result set
     * @exception SQLException if a database access error occurs.
     */
    @Override
    public boolean getMoreResults() throws SQLException
    {
        // Advances only while another result set exists. On the last one the index is left
        // unchanged and false is returned: with 3 result sets and index 2, the result is false.
        // Earlier result sets are not closed.
        if (mResultSetID + 1 < getResultSetCount())
        {
            mResultSetID++;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Moves to the result set following the given one.
     *
     * @param current the ID of the current result set
     */
    public boolean getMoreResults(int current) throws SQLException
    {
        // Repositions first, so getMoreResults(0) moves to index 1 if it exists. current is not
        // range-checked.
        mResultSetID = current;
        return getMoreResults();
    }

    /**
     * Gets the number of seconds the driver will wait for a
     * <code>Statement</code> object to execute. If the limit is exceeded, a
     * <code>SQLException</code> is thrown.
     *
     * @return the current query timeout limit in seconds; zero means there is
     *         no limit
     * @see #setQueryTimeout
     */
    @Override
    public int getQueryTimeout() throws SQLException
    {
        return mConnection.getQueryTimeout();
    }

    /**
     * Gets the current result as a <tt>ResultSet</tt> object.
     *
     * @return the current result as a <tt>ResultSet</tt> object; null if
     *         there are no result sets
     *
     * @exception SQLException if a database access error occurs
     */
    @Override
    public ResultSet getResultSet() throws SQLException
    {
        // An empty list means the last execution produced no result set, or cancel() has cleared
        // them.
        if (super.isEmpty())
        {
            return null;
        }
        // getMoreResults(int) can set any index, so an out-of-range value ends in
        // IndexOutOfBoundsException here.
        return (ABResultSet) super.get(mResultSetID);
    }

    /**
     * Retrieves the result set concurrency for <code>ResultSet</code> objects
     * generated by this <code>Statement</code> object.
     *
     * @return always <code>ResultSet.CONCUR_READ_ONLY</code>
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return (ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Retrieves the result set holdability for <code>ResultSet</code> objects
     * generated by this <code>Statement</code> object.
     *
     * @return the result set holdability
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return (mResultSetHoldability);
    }

    /**
     * Retrieves the result set type for <code>ResultSet</code> objects
     * generated by this <code>Statement</code> object.
     *
     * @return <code>ResultSet.TYPE_FORWARD_ONLY</code> or
     *         <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public int getResultSetType() throws SQLException
    {
        return (mResultSetType);
    }

    /**
     * Returns the current result as an update count; if there are result
     * sets, -1 is returned. The update count is reset after this call.
     *
     * @return the current result as an update count; -1 if the current result
     *         is a <tt>ResultSet</tt> object or there are no more results
     *
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public int getUpdateCount() throws SQLException
    {
        // -1 means a result set or no more results. The count is reset so that a loop over
        // getMoreResults/getUpdateCount ends: after an update of 5 rows, the first call returns 5
        // and the second -1.
        int sResult;
        if(super.isEmpty())
        {
            sResult = (int)mUpdateCount;
        }
        else
        {
            sResult = -1;
        }
        mUpdateCount = -1L;
        return sResult;
    }

    /**
     * Retrieves the first warning reported by calls on this
     * <code>Statement</code> object. Subsequent <code>Statement</code>
     * object warnings will be chained to this <code>SQLWarning</code>
     * object.
     *
     * <P>
     * The warning chain is automatically cleared each time a statement is
     * (re)executed.
     *
     * @return the first <code>SQLWarning</code> object or <code>null</code>
     *         if there are no warnings
     * @exception SQLException if a database access error occurs
     */
    @Override
    public final SQLWarning getWarnings() throws SQLException
    {
        return (wn.getWarnings());
    }

    /**
     * Not supported.
     *
     * @param unused the new name for the SQL cursor
     *
     * @exception SQLException always.
     */
    @Override
    public void setCursorName(String unused) throws SQLException
    {
        ex.exception(ES_0A000);
    }

    /**
     * Switches on/off escape processing.
     *
     * Calling this method has no effect on Statement and Prepared Statement objects.
     *
     * @param enable true to enable (default) escape processing false to disable
     *
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        return; 
    }

    /**
     * Gives a hint to the driver as to which direction result sets created
     * using this <code>Statement</code> object will be processed. Only
     * <code>ResultSet.FETCH_FORWARD</code> is accepted.
     *
     * @param direction an <code>int</code> specifying the suggested fetch
     *        direction
     * @exception SQLException if the fetch direction is not
     *            <code>FETCH_FORWARD</code>
     * @see #getFetchDirection
     * @see java.sql.ResultSet#setFetchDirection
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        // Only FETCH_FORWARD passes the check. The value is not stored, and getFetchDirection
        // always reports FETCH_FORWARD.
        ex.test(direction != ResultSet.FETCH_FORWARD, ES_HY024);

        // There is nothing can we do here.
        // The setFetchDirection() method is ignored.
    }

    /**
     * Gives a hint to the driver as to the number of rows that should be
     * fetched from the database when more rows are needed for result sets
     * generated by this statement. The value is only kept for
     * <tt>TYPE_FORWARD_ONLY</tt> statements.
     * 
     * @param aRows - the number of rows to fetch
     * @exception SQLException if the value is out of range.
     * @see #getFetchSize()
     * @see java.sql.ResultSet#setFetchSize(int)
     */
    public void setFetchSize(int aRows) throws SQLException
    {
        // Accepts 0 through Short.MAX_VALUE - 1, that is 0..32766, so the short cast below cannot
        // overflow.
        ex.test(aRows < FETCH_MIN || aRows >= FETCH_MAX, ES_HY024);
        // Scroll-insensitive statements keep their fixed fetch size, and no error is raised.
        if (mResultSetType == ResultSet.TYPE_FORWARD_ONLY)
        {
            mFetchSize = (short)aRows;
        }
    }

    /**
     * Sets the limit for the maximum number of bytes that can be returned for
     * columns of type <tt>BINARY</tt>, <tt>VARBINARY</tt>, <tt>LONGVARCHAR
     * </tt>, and <tt>LONGVARBINARY</tt>.
     *
     * @param max the maximum size of a column to fetch
     * @exception SQLException if the value is negative.
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        // Zero passes; only negative values fail the check.
        ex.test(max < 0, ES_HY024);
        maxFieldSize = max;
    }

    /**
     * Sets the limit for the maximum number of rows that any <tt>ResultSet</tt>
     * object generated by this <tt>Statement</tt> object can contain to the
     * given number.
     *
     * @param max the new max rows limit; zero means there is no limit.
     *
     * @exception SQLException this method will never throw this exception.
     */
    @Override
    public void setMaxRows(int max) throws SQLException
    {
        // Stored without a range check; a negative value is kept as given.
        mRowsMax = max;
    }

    /**
     * Sets the number of seconds the driver will wait for a <code>Statement
     * </code> object to execute to the given number of seconds. If the limit is
     * exceeded, a <code>SQLException</code> is thrown.
     *
     * @param timeout the new query timeout limit in seconds; zero means that
     *        the driver imposes no limit
     *
     * @exception SQLException if a database access error occurs, or there is
     *            no connection.
     */
    @Override
    public void setQueryTimeout(int timeout) throws SQLException
    {
        ex.test(mConnection == null, ES_08003);
        // Passed to the connection with this statement's id. getQueryTimeout() reads it back from
        // the connection, not from this statement.
        mConnection.setQueryTimeout(id, timeout);
    }

    /**
     *  Returns internal <tt>Statement</tt> object id and state as a string.
     *
     *  @return string in a format: [id:statement-state]sql-statement
     */
    @Override
    public String toString()
    {
        // Example: id 12, executed, query "SELECT 1" gives "[12:E]SELECT 1". An unknown state
        // leaves out the letter.
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append(id);
        sb.append(':');
        switch(mState)
        {
        case ALLOCATED_STATE:
            sb.append("A");
            break;
        case PREPARED_STATE:
            sb.append("P");
            break;
        case EXECUTED_STATE:
            sb.append("E");
            break;
        default:
            break;
        }
        sb.append(']');
        if (mQueryString != null)
        {
            sb.append(mQueryString);
        }
        return (sb.toString());
    }

    /**
     * If the reference goes out it just tries to close this Statement.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Errors are swallowed because nothing can report them during finalization.
            close();
        }
        catch (Exception e)
        {
            // Ignored: the statement cannot be closed here.
        }
        super.finalize();
    }

    //----------------
    // The following methods are not part of any interface!!!
    //----------------
    /**
     * Returns an instance of base data protocol codec for the current
     * connection.
     *
     * @return the common encoder/decoder.
     */
    final ABEncoder getEncoder()
    {
        return (mConnection.getEncoder());
    }

    /**
     * Gets the statement's id.
     *
     * @return the statement's id.
     */
    int getID()
    {
        return (this.id);
    }

    /**
     * Sets the statement's id.
     *
     * @param stmtId the new id.
     */
    void setID(int stmtId)
    {
        id = stmtId;
    }

    /**
     * Checks the parameters count. If the parameters count is not correct the
     * {@link SQLException} will be raised.
     * 
     * @param aParams the expected from server parameters count.
     * @throws SQLException if the parameters count is not correct.
     */
    void setParamsCount(short aParams) throws SQLException
    {
        // Any positive count fails the check; zero passes.
        ex.test(aParams > 0, ES_IM000, mFixmsg[28]);
    }

    /**
     * Checks whether this statement's statement type is a query.
     *
     * @return <tt>true</tt> if the statement returns result sets.
     */
    boolean isSelect()
    {
        // Only these two statement type codes count as queries. execute() returns this result, and
        // executeQuery/executeUpdate check it.
        return (mStmtType == 65536 || mStmtType == 65545);
    }

    /**
     * Sets the result set count. All previous result sets will be removed.
     * 
     * @param aResultSetCount affected the result sets count for this execution.
     * @exception SQLException on result set creation error.
     */
    void setResultSetCount(short aResultSetCount) throws SQLException
    {
        // Previous result sets are dropped first, and each new one gets its list index as its id.
        // A count of zero or less leaves the list empty, so getResultSet() returns null.
        super.clear();
        for (short i = 0;aResultSetCount > i; i++)
        {
            ABResultSet sResultSet = new ABResultSet(this, i);
            sResultSet.clear();
            add(sResultSet);
        }
    }

    /**
     * Gets number of result sets.
     *
     * @return result sets count.
     */
    int getResultSetCount() throws SQLException
    {
        return (size());
    }

    /**
     * Gets current result set ID.
     * 
     * @return current result set ID.
     */
    int getCurrentResultSetID() throws SQLException
    {
        return (mResultSetID);
    }

    /**
     * Sets statement type.
     * 
     * @return the statement type that was set.
     */
    final int setStmtType(int stmtType)
    {
        return (mStmtType = stmtType);
    }

    /**
     * Sets update count.
     * 
     * @param aUpdateCount affected update count for this execution.
     * @param aResultSetID assigned result set ID.
     * @exception SQLException this method will never throw this exception.
     */
    void setUpdateCount(long aUpdateCount, int aResultSetID)
            throws SQLException
    {
        // Overwritten on each call; getUpdateCount() reports it only while there are no result
        // sets.
        mUpdateCount = aUpdateCount;
    }    

    //----------------
    // JDBC 4: not supported.
    //----------------
    public boolean isClosed() throws SQLException { ex.exception(ES_0A000); return false; }
    public void setPoolable(boolean poolable) throws SQLException { ex.exception(ES_0A000); }
    public boolean isPoolable() throws SQLException { ex.exception(ES_0A000); return false; }
    public void closeOnCompletion() throws SQLException { ex.exception(ES_0A000); }
    public boolean isCloseOnCompletion() throws SQLException { ex.exception(ES_0A000); return false; }
    public Object unwrap(Class iface) throws SQLException { ex.exception(ES_0A000); return null; }
    public boolean isWrapperFor(Class iface) throws SQLException { ex.exception(ES_0A000); return false; }
}
