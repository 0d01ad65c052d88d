/*
 * Adapts a prepared statement to JDBC stored-procedure calls. The constructor rewrites the call
 * escape before the parent prepares it, registerOutParameter marks parameters on their BindMeta
 * and raises the holder's changed flag, and the positional getters read values back from mParams
 * at its current position. Every getter records the index it read in mLastRead, which wasNull then
 * checks, so wasNull answers only for the most recent getter call. Object getters return null
 * themselves for a null value, while primitive getters leave that to wasNull. Named parameters and
 * the remaining getters only call ex.exception with ES_0A000, the standard SQLSTATE for a feature
 * not supported.
 */
package Telvirel.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A stored procedure call. The JDBC escape {@code {call p(?,?)}} becomes the server's
 * {@code execute p(?,?)}; out parameters are registered on their BindMeta and their values,
 * sent back by the execution, are read from row 0 of the parameter holder.
 */
public class ABCallableStatement extends ABPreparedStatement implements CallableStatement
{
    /**
     * A fixed serialization version, so the default one computed from the class shape is not used.
     */
    static final long serialVersionUID = 1L;

    // The parameter read last, for wasNull().
    private int mLastRead;

    /**
     * The SQL goes through aConnection.nativeSQL before the parent constructor, so
     * ABPreparedStatement receives the server's execute form rather than the JDBC escape. Result
     * set type, concurrency and holdability pass through unchanged.
     */
    ABCallableStatement(ABConnection aConnection, String aSql, int aResultSetType,
                        int aResultSetConcurrency, int aResultSetHoldability) throws SQLException
    {
        super(aConnection, aConnection.nativeSQL(aSql), aResultSetType, aResultSetConcurrency,
              aResultSetHoldability);
    }

    /**
     * Makes the parameter an out parameter of aSqlType, or an in-out one when it has an in value
     * too (BindMeta.modeOut / modeInput).
     */
    public void registerOutParameter(int aIndex, int aSqlType) throws SQLException
    {
        // Looks up the parameter's BindMeta by its position, the same index that the setters and
        // getters take.
        BindMeta bm = mParams.getMetaColumn(aIndex);
        bm.setSQLType(aSqlType);
        bm.modeOut();
        // Set last, after the type and mode are stored, to mark the holder's bind information as
        // changed. Registering again sets it again.
        mParams.mChangedBindInfo = true;
    }

    public void registerOutParameter(int aIndex, int aSqlType, int aScale) throws SQLException
    {
        // The two-argument form runs first to set the type and mode and raise the change flag. The
        // scale is then stored on the same BindMeta, for example 2 for a NUMERIC out value in
        // cents.
        registerOutParameter(aIndex, aSqlType);
        mParams.getMetaColumn(aIndex).setScale(aScale);
    }

    public void registerOutParameter(int aIndex, int aSqlType, String aTypeName) throws SQLException
    {
        // Only the SQL type is recorded, so this call has the same effect as the two-argument
        // form.
        registerOutParameter(aIndex, aSqlType);
    }

    /**
     * Whether the parameter read last was null.
     */
    public boolean wasNull() throws SQLException
    {
        // Reads the null flag of parameter mLastRead in the holder's current row, mCurrentPos.
        // After getInt(2), for example, it answers for parameter 2, whatever getInt returned.
        return mParams.getMetaColumn(mLastRead).isNull(mParams.mCurrentPos);
    }

    //----------------
    // Getters: from the current row of the holder, row 0 after an execution.
    //----------------
    /**
     * Notes aIndex as the parameter read last; true when its value is null, for which the
     * getters of an object give null.
     */
    private boolean readNull(int aIndex) throws SQLException
    {
        // Stored before wasNull runs, because wasNull reads the parameter number from this field.
        mLastRead = aIndex;
        return wasNull();
    }

    public String getString(int aIndex) throws SQLException
    {
        // The null check comes first, so the holder's string getter is only asked for a value that
        // is not null.
        return readNull(aIndex) ? null : mParams.getString(aIndex);
    }

    public boolean getBoolean(int aIndex) throws SQLException
    {
        // Records the index without calling readNull, since a boolean cannot be null. A null value
        // comes back as whatever boolValue gives, and the caller asks wasNull afterwards to tell
        // it apart.
        mLastRead = aIndex;
        return mParams.getMetaColumn(aIndex).boolValue(mParams.mCurrentPos);
    }

    public byte getByte(int aIndex) throws SQLException
    {
        // Like every primitive getter here, this only records the index and returns the holder's
        // value. A SQL NULL is told apart from a zero by calling wasNull next.
        mLastRead = aIndex;
        return mParams.getByte(aIndex);
    }

    public short getShort(int aIndex) throws SQLException
    {
        mLastRead = aIndex;
        // Any conversion to short happens in the holder's getter; this method adds none.
        return mParams.getShort(aIndex);
    }

    public int getInt(int aIndex) throws SQLException
    {
        mLastRead = aIndex;
        return mParams.getInt(aIndex);
    }

    public long getLong(int aIndex) throws SQLException
    {
        mLastRead = aIndex;
        return mParams.getLong(aIndex);
    }

    public float getFloat(int aIndex) throws SQLException
    {
        mLastRead = aIndex;
        // Float and double go through the holder the same way, with no null check of their own.
        return mParams.getFloat(aIndex);
    }

    public double getDouble(int aIndex) throws SQLException
    {
        mLastRead = aIndex;
        return mParams.getDouble(aIndex);
    }

    public BigDecimal getBigDecimal(int aIndex) throws SQLException
    {
        // Read straight from the parameter's BindMeta at the current row rather than through a
        // holder getter.
        return readNull(aIndex) ? null : mParams.getMetaColumn(aIndex).getBigDecimal(mParams.mCurrentPos);
    }

    public BigDecimal getBigDecimal(int aIndex, int aScale) throws SQLException
    {
        // Reuses the one-argument getter, which also sets mLastRead. A null value passes through
        // without scaling.
        BigDecimal s = getBigDecimal(aIndex);
        // HALF_UP rounds 2.345 at scale 2 to 2.35 and 2.344 to 2.34. A larger scale pads instead,
        // so 2.5 at scale 3 becomes 2.500.
        return (s == null) ? null : s.setScale(aScale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int aIndex) throws SQLException
    {
        return readNull(aIndex) ? null : mParams.getBytes(aIndex);
    }

    public Date getDate(int aIndex) throws SQLException
    {
        // Dates come from the holder without any calendar; the Calendar forms below reach this
        // same getter.
        return readNull(aIndex) ? null : mParams.getDate(aIndex);
    }

    public Time getTime(int aIndex) throws SQLException
    {
        return readNull(aIndex) ? null : mParams.getTime(aIndex);
    }

    public Timestamp getTimestamp(int aIndex) throws SQLException
    {
        return readNull(aIndex) ? null : mParams.getTimestamp(aIndex);
    }

    // The calendar is not used: values come from the server as they are.
    public Date getDate(int aIndex, Calendar aCal) throws SQLException
    {
        // Delegating also records aIndex, so wasNull works after a Calendar form just as after the
        // plain one.
        return getDate(aIndex);
    }

    public Time getTime(int aIndex, Calendar aCal) throws SQLException
    {
        return getTime(aIndex);
    }

    public Timestamp getTimestamp(int aIndex, Calendar aCal) throws SQLException
    {
        return getTimestamp(aIndex);
    }

    public Object getObject(int aIndex) throws SQLException
    {
        // The Java class of the object returned is whatever mParams.getObject picks for that
        // parameter.
        return readNull(aIndex) ? null : mParams.getObject(aIndex);
    }

    public java.sql.Blob getBlob(int aIndex) throws SQLException
    {
        // Blob and Clob values come from the holder as they are, behind the same null check as the
        // other object getters.
        return readNull(aIndex) ? null : mParams.getBlob(aIndex);
    }

    public java.sql.Clob getClob(int aIndex) throws SQLException
    {
        return readNull(aIndex) ? null : mParams.getClob(aIndex);
    }

    //----------------
    // Not supported: the other getters, and parameters by name.
    //----------------
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { ex.exception(ES_0A000); return null; }
    /**
     * Typed and mapped getObject, and the ref, array, URL, row id, national and stream getters by
     * index, all take one path: a call to ex.exception with ES_0A000. The return after that call
     * only gives the method a value of its type.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { ex.exception(ES_0A000); return null; }
    public Ref getRef(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Array getArray(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public URL getURL(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public RowId getRowId(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public NClob getNClob(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public String getNString(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { ex.exception(ES_0A000); return null; }

    /**
     * Every access by parameter name goes the same way, which matches supportsNamedParameters
     * answering false in ABDatabaseMetaData. Out parameters are registered and read only by
     * position.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { ex.exception(ES_0A000); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { ex.exception(ES_0A000); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { ex.exception(ES_0A000); }
    public void setURL(String parameterName, URL val) throws SQLException { ex.exception(ES_0A000); }
    public void setNull(String parameterName, int sqlType) throws SQLException { ex.exception(ES_0A000); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { ex.exception(ES_0A000); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { ex.exception(ES_0A000); }
    public void setByte(String parameterName, byte x) throws SQLException { ex.exception(ES_0A000); }
    public void setShort(String parameterName, short x) throws SQLException { ex.exception(ES_0A000); }
    public void setInt(String parameterName, int x) throws SQLException { ex.exception(ES_0A000); }
    public void setLong(String parameterName, long x) throws SQLException { ex.exception(ES_0A000); }
    public void setFloat(String parameterName, float x) throws SQLException { ex.exception(ES_0A000); }
    public void setDouble(String parameterName, double x) throws SQLException { ex.exception(ES_0A000); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { ex.exception(ES_0A000); }
    public void setString(String parameterName, String x) throws SQLException { ex.exception(ES_0A000); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { ex.exception(ES_0A000); }
    public void setDate(String parameterName, Date x) throws SQLException { ex.exception(ES_0A000); }
    public void setTime(String parameterName, Time x) throws SQLException { ex.exception(ES_0A000); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { ex.exception(ES_0A000); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { ex.exception(ES_0A000); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { ex.exception(ES_0A000); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { ex.exception(ES_0A000); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { ex.exception(ES_0A000); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { ex.exception(ES_0A000); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { ex.exception(ES_0A000); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { ex.exception(ES_0A000); }
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException { ex.exception(ES_0A000); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { ex.exception(ES_0A000); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { ex.exception(ES_0A000); }
    public void setObject(String parameterName, Object x) throws SQLException { ex.exception(ES_0A000); }
    public void setRowId(String parameterName, RowId x) throws SQLException { ex.exception(ES_0A000); }
    public void setNString(String parameterName, String value) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(String parameterName, NClob value) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { ex.exception(ES_0A000); }
    public void setClob(String parameterName, java.sql.Clob x) throws SQLException { ex.exception(ES_0A000); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setClob(String parameterName, Reader reader) throws SQLException { ex.exception(ES_0A000); }
    public void setBlob(String parameterName, java.sql.Blob x) throws SQLException { ex.exception(ES_0A000); }
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { ex.exception(ES_0A000); }
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException { ex.exception(ES_0A000); }
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { ex.exception(ES_0A000); }
    /**
     * The getters by name, like the setters above, read no data. The zero, false or null each one
     * returns is never a value read from the server.
     */
    public String getString(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public boolean getBoolean(String parameterName) throws SQLException { ex.exception(ES_0A000); return false; }
    public byte getByte(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public short getShort(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public int getInt(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public long getLong(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public float getFloat(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public double getDouble(String parameterName) throws SQLException { ex.exception(ES_0A000); return 0; }
    public byte[] getBytes(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Date getDate(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Time getTime(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Timestamp getTimestamp(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { ex.exception(ES_0A000); return null; }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { ex.exception(ES_0A000); return null; }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { ex.exception(ES_0A000); return null; }
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { ex.exception(ES_0A000); return null; }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Ref getRef(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Blob getBlob(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Clob getClob(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Array getArray(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public URL getURL(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public RowId getRowId(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public NClob getNClob(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public SQLXML getSQLXML(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public String getNString(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getNCharacterStream(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getCharacterStream(String parameterName) throws SQLException { ex.exception(ES_0A000); return null; }
}
