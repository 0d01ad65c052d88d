package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Iterator;

/**
 * A precompiled SQL statement. The statement is prepared on the server when it is made; the
 * parameter values are kept in an {@link ABParameterMetaData}, one row per execution or batch
 * entry, and sent with the bind info of the parameters that changed.
 *
 * <p>LOB parameters are bound as out parameters: the execution sends back a locator for each,
 * and the client-side data given to the setter is uploaded through it afterwards.
 */
public class ABPreparedStatement extends ABStatement implements PreparedStatement
{
    static final long serialVersionUID = 1L;

    // The parameter values: a BindMeta per parameter, a row per batch entry.
    ABParameterMetaData mParams;

    // The result set count of the prepared statement. cancel() drops the result sets of the last
    // execution, and the next one needs them again.
    private short mResultSetCount;

    // Rows added by addBatch().
    private short mBatchCount;

    /**
     * Prepares aSql on the server.
     *
     * @throws SQLException if the result set type, concurrency or holdability is invalid, or the
     *         server refuses the statement.
     */
    ABPreparedStatement(ABConnection aConnection, String aSql, int aResultSetType,
                        int aResultSetConcurrency, int aResultSetHoldability) throws SQLException
    {
        super(aConnection, aResultSetType, aResultSetConcurrency, aResultSetHoldability);
        mQueryString = aSql;
        aConnection.prepare(this);
        mState = PREPARED_STATE;
    }

    //----------------
    // Called by the protocol (cmp).
    //----------------
    /**
     * Builds the parameter holder for the count the server reports. A statement prepared again
     * with as many parameters keeps the values already set.
     */
    void setParamsCount(short aParams) throws SQLException
    {
        if (mParams == null || mParams.getParameterCount() != aParams)
        {
            mParams = new ABParameterMetaData(this, aParams);
        }
    }

    void setResultSetCount(short aResultSetCount) throws SQLException
    {
        mResultSetCount = aResultSetCount;
        super.setResultSetCount(aResultSetCount);
    }

    /**
     * Also records the count in the batch result: in an array execution the slot is the row. A
     * prepare the server refuses records its error before the parameters exist.
     */
    void setUpdateCount(long aUpdateCount, int aResultSetID) throws SQLException
    {
        super.setUpdateCount(aUpdateCount, aResultSetID);
        if (mParams != null)
            mParams.setUpdateCount(aUpdateCount, aResultSetID);
    }

    /**
     * Writes the bind info (op 23) of each parameter whose type or mode changed since it was
     * last sent.
     */
    void bind(cmp aChannel) throws SQLException
    {
        // Every parameter is asked, not only when mChangedBindInfo is set: a setter that turns a
        // registered out parameter into an in-out one marks only the parameter.
        for (int i = 1; i <= mParams.getParameterCount(); i++)
        {
            mParams.getMetaColumn(i).writeBindProtocol(aChannel, getID());
        }
        mParams.mChangedBindInfo = false;
    }

    /**
     * Writes the values of the current row and moves to the next one.
     *
     * @return false when no row remains.
     */
    boolean write(cmp aChannel) throws SQLException
    {
        return mParams.write(aChannel);
    }

    /**
     * The parameter aColumn, for the out values the server sends (op 28).
     */
    BindMeta param(int aColumn) throws SQLException
    {
        return mParams.getMetaColumn(aColumn);
    }

    /**
     * The rows added by addBatch().
     */
    short getBatchCount()
    {
        return mBatchCount;
    }

    //----------------
    // Execution.
    //----------------
    /**
     * Executes once with the values of row 0: a query is executed and fetched in one round trip.
     */
    private void run() throws SQLException
    {
        cancel();
        mState = EXECUTED_STATE;
        resultSets();
        mParams.mCurrentPos = 0;
        try
        {
            if (isSelect())
            {
                mConnection.writePrepareExecuteFetchReq(this);
            }
            else
            {
                mConnection.exec(this);
            }
        }
        finally
        {
            // write() has moved past row 0; the out values and the next setters are at row 0.
            mParams.mCurrentPos = 0;
        }
        upload();
    }

    /**
     * Gives back the result sets that cancel() dropped.
     */
    private void resultSets() throws SQLException
    {
        if (size() != mResultSetCount)
        {
            setResultSetCount(mResultSetCount);
        }
    }

    /**
     * Uploads the data of the LOB parameters through the locators the execution sent back: the
     * reply (BindMeta.readDataFromCM, tag 23) has set them on the very Blob and Clob objects the
     * setters stored.
     */
    private void upload() throws SQLException
    {
        Iterator it = mParams.mLobUpdater.values().iterator();
        while (it.hasNext())
        {
            Object sLob = it.next();
            if (sLob instanceof Blob)
            {
                ((Blob) sLob).upload();
            }
            else
            {
                ((Clob) sLob).upload();
            }
        }
        mParams.mLobUpdater.clear();
    }

    /**
     * Executes the query and returns its result set.
     *
     * @exception SQLException if a database access error occurs, or the statement is not a
     *            query.
     */
    public synchronized ResultSet executeQuery() throws SQLException
    {
        // The statement type is known from the prepare, so the check comes first.
        ex.test(!isSelect(), ES_HY010, mFixmsg[18]);
        run();
        return getDefaultResultSet();
    }

    /**
     * Executes a statement that returns no result set.
     *
     * @return the update count.
     * @exception SQLException if a database access error occurs, or the statement is a query.
     */
    public synchronized int executeUpdate() throws SQLException
    {
        ex.test(isSelect(), ES_HY010, mFixmsg[19]);
        run();
        return (int) mUpdateCount;
    }

    /**
     * Executes any statement.
     *
     * @return true if the result is a result set.
     */
    public synchronized boolean execute() throws SQLException
    {
        run();
        return isSelect();
    }

    /**
     * Adds the current row of values to the batch; the next setters fill the next row.
     */
    public void addBatch() throws SQLException
    {
        mParams.addBatch();
        mBatchCount++;
    }

    public void clearBatch() throws SQLException
    {
        mParams.clearArray();
        mBatchCount = 0;
    }

    /**
     * Executes the rows of the batch in one array execution.
     *
     * @return the update count of each row.
     * @throws BatchUpdateException if a row fails: the server skips the rows after it, so the
     *         counts are those of the rows before it and -3 (EXECUTE_FAILED) from it on.
     */
    public synchronized int[] executeBatch() throws SQLException
    {
        cancel();
        mState = EXECUTED_STATE;
        if (mConnection.getAutoCommit())
        {
            // Recorded as a warning only; the batch still runs with auto-commit on.
            wn.warning(ES_01000, mWarmsg[1]);
        }
        try
        {
            if (mBatchCount == 0)
            {
                return new int[0];
            }
            mParams.allocBatchResult();
            mParams.mCurrentPos = 0;
            try
            {
                mConnection.execArray(this);
            }
            catch (SQLException e)
            {
                BatchUpdateException sExceptBatch = new BatchUpdateException(
                        mFixmsg[45], status[ES_HY000], mParams.getResultArray(failedRow()), e);
                sExceptBatch.setNextException(e);
                throw sExceptBatch;
            }
            mParams.mCurrentPos = 0;
            upload();
            return mParams.getResultArray(mBatchCount);
        }
        finally
        {
            mParams.clearArray();
            mBatchCount = 0;
        }
    }

    /**
     * The first row of the batch result holding -3, the count cmp gives the error entry of a
     * failed row; the rows before it succeeded.
     */
    private int failedRow()
    {
        int[] s = (int[]) mParams.get(0);
        int i = 0;
        while (i < s.length && s[i] != EXECUTE_FAILED)
        {
            i++;
        }
        return i;
    }

    /**
     * Drops the values of all parameters; their bind info stays. The holder keeps the batch rows
     * with the values, so the batch goes too.
     */
    public void clearParameters() throws SQLException
    {
        mParams.clearArray();
        mBatchCount = 0;
    }

    public synchronized void close() throws SQLException
    {
        try
        {
            super.close();
        }
        finally
        {
            mParams.clearArray();
            mBatchCount = 0;
        }
    }

    /**
     * The columns of the query, asked from the server when not known yet; null for a statement
     * that is not a query.
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        if (!isSelect())
        {
            return null;
        }
        resultSets();
        ABResultSet rs = getDefaultResultSet();
        if (rs.checkAndAllocateMeta())
        {
            mConnection.meta(rs);
        }
        return rs;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return mParams;
    }

    //----------------
    // The SQL text was given at preparation: the methods taking another one are refused.
    //----------------
    public boolean execute(String aSql) throws SQLException { ex.exception(ES_0A000); return false; }
    public boolean execute(String aSql, int autoGeneratedKeys) throws SQLException { ex.exception(ES_0A000); return false; }
    public synchronized ResultSet executeQuery(String aSql) throws SQLException { ex.exception(ES_0A000); return null; }
    public synchronized int executeUpdate(String aSql) throws SQLException { ex.exception(ES_0A000); return 0; }
    public void addBatch(String aSql) throws SQLException { ex.exception(ES_0A000); }

    //----------------
    // Setters: parameters are numbered from 1; another index is error ES_07009.
    //----------------
    public void setNull(int aIndex, int aSqlType) throws SQLException
    {
        mParams.setNull(aIndex, aSqlType);
    }

    public void setNull(int aIndex, int aSqlType, String aTypeName) throws SQLException
    {
        setNull(aIndex, aSqlType);
    }

    public void setBoolean(int aIndex, boolean x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    /**
     * Bound as SMALLINT, the smallest integer type of the server.
     */
    public void setByte(int aIndex, byte x) throws SQLException
    {
        mParams.set(aIndex, (short) x);
    }

    public void setShort(int aIndex, short x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setInt(int aIndex, int x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setLong(int aIndex, long x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setFloat(int aIndex, float x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setDouble(int aIndex, double x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setBigDecimal(int aIndex, BigDecimal x) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.NUMERIC);
        }
        else
        {
            mParams.set(aIndex, x);
        }
    }

    /**
     * A null string is bound as a null value.
     */
    public void setString(int aIndex, String x) throws SQLException
    {
        mParams.set(aIndex, x);
    }

    public void setBytes(int aIndex, byte[] x) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.BINARY);
        }
        else
        {
            mParams.set(aIndex, ByteBuffer.wrap(x));
        }
    }

    public void setDate(int aIndex, Date x) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.DATE);
        }
        else
        {
            mParams.set(aIndex, x);
        }
    }

    public void setTime(int aIndex, Time x) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.TIME);
        }
        else
        {
            mParams.set(aIndex, x);
        }
    }

    public void setTimestamp(int aIndex, Timestamp x) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.TIMESTAMP);
        }
        else
        {
            mParams.set(aIndex, x);
        }
    }

    // The calendar is not used: values go to the server as they are.
    public void setDate(int aIndex, Date x, Calendar aCal) throws SQLException
    {
        setDate(aIndex, x);
    }

    public void setTime(int aIndex, Time x, Calendar aCal) throws SQLException
    {
        setTime(aIndex, x);
    }

    public void setTimestamp(int aIndex, Timestamp x, Calendar aCal) throws SQLException
    {
        setTimestamp(aIndex, x);
    }

    //----------------
    // LOB setters: each stores a Blob or Clob holding the client-side data, uploaded after the
    // execution. A length of -1 takes a stream up to its end.
    //----------------
    public void setBlob(int aIndex, InputStream x, long aLength) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.BLOB);
        }
        else
        {
            mParams.set(aIndex, new Blob(x, aLength));
        }
    }

    public void setBlob(int aIndex, InputStream x) throws SQLException
    {
        setBlob(aIndex, x, -1);
    }

    /**
     * Takes the value of x now, since x may be a locator that is not valid later.
     */
    public void setBlob(int aIndex, java.sql.Blob x) throws SQLException
    {
        byte[] s = (x == null) ? null : x.getBytes(1, (int) x.length());
        if (s == null)
        {
            setNull(aIndex, Types.BLOB);
        }
        else
        {
            mParams.set(aIndex, new Blob(s, -1));
        }
    }

    public void setClob(int aIndex, Reader x, long aLength) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, Types.CLOB);
        }
        else
        {
            mParams.set(aIndex, new Clob(x, aLength));
        }
    }

    public void setClob(int aIndex, Reader x) throws SQLException
    {
        setClob(aIndex, x, -1);
    }

    /**
     * Takes the value of x now, since x may be a locator that is not valid later.
     */
    public void setClob(int aIndex, java.sql.Clob x) throws SQLException
    {
        String s = (x == null) ? null : x.getSubString(1, (int) x.length());
        if (s == null)
        {
            setNull(aIndex, Types.CLOB);
        }
        else
        {
            mParams.set(aIndex, new Clob(s, -1));
        }
    }

    public void setBinaryStream(int aIndex, InputStream x, int aLength) throws SQLException
    {
        setBlob(aIndex, x, aLength);
    }

    public void setBinaryStream(int aIndex, InputStream x, long aLength) throws SQLException
    {
        setBlob(aIndex, x, aLength);
    }

    public void setBinaryStream(int aIndex, InputStream x) throws SQLException
    {
        setBlob(aIndex, x, -1);
    }

    public void setCharacterStream(int aIndex, Reader x, int aLength) throws SQLException
    {
        setClob(aIndex, x, aLength);
    }

    public void setCharacterStream(int aIndex, Reader x, long aLength) throws SQLException
    {
        setClob(aIndex, x, aLength);
    }

    public void setCharacterStream(int aIndex, Reader x) throws SQLException
    {
        setClob(aIndex, x, -1);
    }

    public void setAsciiStream(int aIndex, InputStream x, int aLength) throws SQLException
    {
        setAsciiStream(aIndex, x, (long) aLength);
    }

    /**
     * ASCII bytes are characters one for one, so the length counts both.
     */
    public void setAsciiStream(int aIndex, InputStream x, long aLength) throws SQLException
    {
        setClob(aIndex, (x == null) ? null : new InputStreamReader(x, StandardCharsets.US_ASCII), aLength);
    }

    public void setAsciiStream(int aIndex, InputStream x) throws SQLException
    {
        setAsciiStream(aIndex, x, -1L);
    }

    //----------------
    // setObject
    //----------------
    /**
     * Sets x by its Java class.
     */
    public void setObject(int aIndex, Object x) throws SQLException
    {
        if (x == null)                           setNull(aIndex, Types.NULL);
        else if (x instanceof Integer)           setInt(aIndex, ((Integer) x).intValue());
        else if (x instanceof Short)             setShort(aIndex, ((Short) x).shortValue());
        else if (x instanceof Byte)              setByte(aIndex, ((Byte) x).byteValue());
        else if (x instanceof Long)              setLong(aIndex, ((Long) x).longValue());
        else if (x instanceof Float)             setFloat(aIndex, ((Float) x).floatValue());
        else if (x instanceof Double)            setDouble(aIndex, ((Double) x).doubleValue());
        else if (x instanceof BigDecimal)        setBigDecimal(aIndex, (BigDecimal) x);
        else if (x instanceof String)            setString(aIndex, (String) x);
        else if (x instanceof Boolean)           setBoolean(aIndex, ((Boolean) x).booleanValue());
        else if (x instanceof byte[])            setBytes(aIndex, (byte[]) x);
        else if (x instanceof Date)              setDate(aIndex, (Date) x);
        else if (x instanceof Time)              setTime(aIndex, (Time) x);
        else if (x instanceof Timestamp)         setTimestamp(aIndex, (Timestamp) x);
        else if (x instanceof java.sql.Blob)     setBlob(aIndex, (java.sql.Blob) x);
        else if (x instanceof java.sql.Clob)     setClob(aIndex, (java.sql.Clob) x);
        else if (x instanceof BitSet)            setBitSet(aIndex, (BitSet) x);
        else if (x instanceof java.util.BitSet)  mParams.set(aIndex, (java.util.BitSet) x, ((java.util.BitSet) x).length());
        else                                     ex.exception(ES_HYC00, mFixmsg[30]);
    }

    /**
     * The driver's BitSet knows its bit count; its string form keeps it.
     */
    private void setBitSet(int aIndex, BitSet x) throws SQLException
    {
        String s = x.toString();
        if (s == null)
        {
            setNull(aIndex, Types.BIT);
        }
        else
        {
            mParams.setBitSet(aIndex, s);
        }
    }

    public void setObject(int aIndex, Object x, int aTargetType) throws SQLException
    {
        setObject(aIndex, x, aTargetType, -1);
    }

    /**
     * Converts x to the Java type of aTargetType, then sets it.
     *
     * @param aScale the scale of a DECIMAL or NUMERIC value; -1 keeps that of x.
     */
    public void setObject(int aIndex, Object x, int aTargetType, int aScale) throws SQLException
    {
        if (x == null)
        {
            setNull(aIndex, aTargetType);
            return;
        }
        switch (aTargetType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
            setShort(aIndex, number(x).shortValue());
            break;
        case Types.INTEGER:
            setInt(aIndex, number(x).intValue());
            break;
        case Types.BIGINT:
            setLong(aIndex, number(x).longValue());
            break;
        case Types.REAL:
            setFloat(aIndex, number(x).floatValue());
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            setDouble(aIndex, number(x).doubleValue());
            break;
        case Types.DECIMAL:
        case Types.NUMERIC: {
            BigDecimal s = (x instanceof BigDecimal) ? (BigDecimal) x : new BigDecimal(number(x).toString());
            setBigDecimal(aIndex, (aScale < 0) ? s : s.setScale(aScale, RoundingMode.HALF_UP));
            break;
        }
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            setString(aIndex, x.toString());
            break;
        case Types.BIT:
            if (x instanceof java.util.BitSet)
            {
                setObject(aIndex, x);
                break;
            }
            // falls through: a BIT of one value is a boolean
        case Types.BOOLEAN:
            if (x instanceof String)
                setBoolean(aIndex, ((String) x).trim().equalsIgnoreCase("true") || ((String) x).trim().equals("1"));
            else
                setBoolean(aIndex, number(x).doubleValue() != 0);
            break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            setDateTime(aIndex, x, aTargetType);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            ex.test(!(x instanceof byte[]), ES_07006);
            setBytes(aIndex, (byte[]) x);
            break;
        case Types.BLOB:
            if (x instanceof byte[])
                setBlob(aIndex, new ByteArrayInputStream((byte[]) x), -1);
            else if (x instanceof java.sql.Blob)
                setBlob(aIndex, (java.sql.Blob) x);
            else
                ex.exception(ES_07006);
            break;
        case Types.CLOB:
            if (x instanceof java.sql.Clob)
                setClob(aIndex, (java.sql.Clob) x);
            else
                setClob(aIndex, new StringReader(x.toString()), -1);
            break;
        case Types.NULL:
            setNull(aIndex, Types.NULL);
            break;
        default:
            ex.exception(ES_HYC00, mFixmsg[30]);
        }
    }

    /**
     * x as a number: a Number as it is, a Boolean as 1 or 0, anything else by its text.
     */
    private static Number number(Object x) throws SQLException
    {
        if (x instanceof Number)
        {
            return (Number) x;
        }
        if (x instanceof Boolean)
        {
            return ((Boolean) x).booleanValue() ? 1 : 0;
        }
        try
        {
            return new BigDecimal(x.toString().trim());
        }
        catch (NumberFormatException e)
        {
            ex.exception(ES_22018, x.toString());
        }
        return null;
    }

    /**
     * Sets x, a java.util.Date or the JDBC escape text of one, as aType (DATE, TIME or
     * TIMESTAMP).
     */
    private void setDateTime(int aIndex, Object x, int aType) throws SQLException
    {
        try
        {
            long t = (x instanceof java.util.Date) ? ((java.util.Date) x).getTime() : 0;
            String s = x.toString().trim();
            switch (aType)
            {
            case Types.DATE:
                setDate(aIndex, (x instanceof java.util.Date) ? new Date(t) : Date.valueOf(s));
                break;
            case Types.TIME:
                setTime(aIndex, (x instanceof java.util.Date) ? new Time(t) : Time.valueOf(s));
                break;
            default:
                if (x instanceof Timestamp)
                    setTimestamp(aIndex, (Timestamp) x);
                else
                    setTimestamp(aIndex, (x instanceof java.util.Date) ? new Timestamp(t) : Timestamp.valueOf(s));
                break;
            }
        }
        catch (IllegalArgumentException e)
        {
            ex.exception(ES_22007, x.toString());
        }
    }

    //----------------
    // Not supported.
    //----------------
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { ex.exception(ES_0A000); }
    public void setRef(int parameterIndex, java.sql.Ref x) throws SQLException { ex.exception(ES_0A000); }
    public void setArray(int parameterIndex, java.sql.Array x) throws SQLException { ex.exception(ES_0A000); }
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException { ex.exception(ES_0A000); }
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException { ex.exception(ES_0A000); }
    public void setNString(int parameterIndex, String value) throws SQLException { ex.exception(ES_0A000); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { ex.exception(ES_0A000); }
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException { ex.exception(ES_0A000); }
}
