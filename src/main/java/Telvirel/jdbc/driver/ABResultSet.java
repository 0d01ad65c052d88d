package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a query, fetched from the server block by block. The result set is its own
 * metadata: its columns are the BindMeta at slots 1..n, each holding the values of the rows in
 * hand, and a row's index is its position among those rows. A TYPE_FORWARD_ONLY result set holds
 * one block at a time; a TYPE_SCROLL_INSENSITIVE one keeps every row it has fetched, so it can
 * move back. Read only.
 */
class ABResultSet extends ABResultSetMetaData implements ResultSet
{
    static final long serialVersionUID = 1L;

    /** The connection the rows come over. */
    private ABConnection mConnection;

    /** The number of this result set among those of its statement's execution. */
    private short mResultSetID;

    /** TYPE_FORWARD_ONLY or TYPE_SCROLL_INSENSITIVE, as the statement was made. */
    private int mType;

    /** The rows asked for by each fetch request. */
    private int mFetchSize;

    /** The most rows the result set shows; 0 or less is no limit. */
    private int mMaxRows;

    /** Where the next value from the server goes: its row among those in hand... */
    private int mFetchedRowNumber;

    /** ...and its column, 0 before the first column of a row. */
    private short mFetchedColNumber;

    /** 1 while the server holds more rows, 2 once it has sent the last, 0 before it said. */
    private int mState;

    /**
     * The rows of a forward-only result set dropped with earlier blocks: the current row's number
     * is mRowBase + mCurrentPos + 1. Always 0 for a scrollable one.
     */
    private int mRowBase;

    /** Whether the last column read was null. */
    private boolean mWasNull;

    private boolean mClosed;

    /** Warnings of this result set. */
    private ex mWarnings;

    /*
     * mCurrentPos is the index of the current row among those in hand: -1 before the first row,
     * mCurrentSize after the last. mCurrentSize is the number of rows in hand, cut at mMaxRows.
     */

    ABResultSet(ABStatement aStatement, short aId) throws SQLException
    {
        super(aStatement);
        mConnection = aStatement.mConnection;
        mResultSetID = aId;
        mType = aStatement.getResultSetType();
        mWarnings = new ex();
        restart();
    }

    /* ------------------------------------------------
     *  The fetch protocol, as cmp and the statements drive it
     * ----------------------------------------------*/

    int getStatementID()
    {
        return mStatement.getID();
    }

    short getResultSetID()
    {
        return mResultSetID;
    }

    /**
     * cmp sets the row limit when the first block of an execution is on its way
     * (writePrepareExecuteFetchReq). A result set kept from an earlier execution of the statement
     * starts its cursor again here.
     */
    void setMaxRows(int aMax) throws SQLException
    {
        restart();
        mMaxRows = aMax;
    }

    /** True while the columns are unknown: the fetch request then asks for them first. */
    boolean checkAndAllocateMeta() throws SQLException
    {
        return getColumnCount() <= 0;
    }

    /**
     * Readies the counters for a fetched block. A forward-only result set drops the rows in hand,
     * so the block lands from row 0; a scrollable one keeps them and the block follows them.
     */
    void initFetchedRowAndColNumber() throws SQLException
    {
        if (mType == ResultSet.TYPE_FORWARD_ONLY)
        {
            clearArray();
            mFetchedRowNumber = 0;
        }
        else
        {
            mFetchedRowNumber = mCurrentSize;
        }
        mFetchedColNumber = 0;
    }

    int getFetchedRowNumber()
    {
        return mFetchedRowNumber;
    }

    void setFetchedRowNumber(int aRow)
    {
        mFetchedRowNumber = aRow;
    }

    short getFetchedColNumber()
    {
        return mFetchedColNumber;
    }

    void setFetchedColNumber(short aColumn)
    {
        mFetchedColNumber = aColumn;
    }

    void incFetchedColNumber()
    {
        mFetchedColNumber++;
    }

    void incFetchedRowNumber()
    {
        mFetchedRowNumber++;
    }

    void setState(int aState)
    {
        mState = aState;
    }

    /**
     * The first block came with the execution: aRows rows are in hand, the cursor is before
     * the first. With no row cmp does not call this; the state alone tells the end.
     */
    void initFetchPosition(int aRows)
    {
        mRowBase = 0;
        mCurrentPos = -1;
        setRowsInHand(aRows);
    }

    /** After Statement.execute of a query, which brings no rows: fetches the first block. */
    void fetchAfterExecute() throws SQLException
    {
        restart();
        fetchBlock();
        mCurrentPos = -1;
    }

    String getExplainPlan() throws SQLException
    {
        return mConnection.getExplainPlan(this);
    }

    /** Starts the cursor of a new execution: no rows in hand, before the first, open. */
    private void restart() throws SQLException
    {
        clearArray();
        mMaxRows = mStatement.getMaxRows();
        mFetchSize = mStatement.getFetchSize();
        mRowBase = 0;
        mCurrentPos = -1;
        mState = 0;
        mWasNull = false;
        mClosed = false;
    }

    /**
     * Asks the server for the next block. A forward-only result set leaves the rows in hand
     * behind; a scrollable one adds the block to them.
     */
    private void fetchBlock() throws SQLException
    {
        int sHeld = 0;
        if (mType == ResultSet.TYPE_FORWARD_ONLY)
        {
            mRowBase += mCurrentSize;
        }
        else
        {
            sHeld = mCurrentSize;
        }
        int sRows = mConnection.writeFetchRequest(this);
        setRowsInHand(sHeld + sRows);
    }

    /** Sets the rows in hand, cut where they would pass the row limit. */
    private void setRowsInHand(int aRows)
    {
        if (mMaxRows > 0 && mRowBase + aRows > mMaxRows)
        {
            aRows = mMaxRows - mRowBase;
        }
        mCurrentSize = aRows;
    }

    /** Whether rows beyond those in hand are to be fetched: the server has some, the limit allows. */
    private boolean hasMoreRows()
    {
        return mState == 1 && (mMaxRows <= 0 || mRowBase + mCurrentSize < mMaxRows);
    }

    /** Scrollable: fetches blocks until aRows rows are in hand or there are no more. */
    private void fill(int aRows) throws SQLException
    {
        while (mCurrentSize < aRows && hasMoreRows())
        {
            fetchBlock();
        }
    }

    private void checkOpen() throws SQLException
    {
        ex.test(isClosed(), ES_24000);
    }

    /**
     * Whether the statement still has this result set: closing the statement (id 0) or running
     * it again drops it, and its cursor on the server is gone or another's.
     */
    private boolean isHeld()
    {
        if (getStatementID() == 0)
        {
            return false;
        }
        for (int i = 0; i < mStatement.size(); i++)
        {
            if (mStatement.get(i) == this)
            {
                return true;
            }
        }
        return false;
    }

    /** The backward and absolute moves need a scrollable result set. */
    private void checkScroll() throws SQLException
    {
        checkOpen();
        ex.test(mType == ResultSet.TYPE_FORWARD_ONLY, ES_24000);
    }

    private boolean onRow()
    {
        return mCurrentPos >= 0 && mCurrentPos < mCurrentSize;
    }

    /** The column to read in the current row; notes whether its value is null. */
    private BindMeta column(int aColumn) throws SQLException
    {
        checkOpen();
        ex.test(!onRow(), ES_24000);
        BindMeta sColumn = getMetaColumn(aColumn);
        mWasNull = sColumn.isNull(mCurrentPos);
        return sColumn;
    }

    /**
     * The server's date and time fields are read in the JVM's time zone; with a Calendar they are
     * taken in the Calendar's zone instead.
     */
    private static long inZone(java.util.Date aValue, Calendar aCal)
    {
        Calendar sLocal = Calendar.getInstance();
        sLocal.setTime(aValue);
        Calendar sCal = (Calendar) aCal.clone();
        sCal.clear();
        sCal.set(sLocal.get(Calendar.YEAR), sLocal.get(Calendar.MONTH), sLocal.get(Calendar.DATE),
                 sLocal.get(Calendar.HOUR_OF_DAY), sLocal.get(Calendar.MINUTE),
                 sLocal.get(Calendar.SECOND));
        sCal.set(Calendar.MILLISECOND, sLocal.get(Calendar.MILLISECOND));
        return sCal.getTimeInMillis();
    }

    /* ------------------------------------------------
     *  java.sql.ResultSet: moves
     * ----------------------------------------------*/

    public boolean next() throws SQLException
    {
        checkOpen();
        if (mCurrentPos < mCurrentSize)
        {
            mCurrentPos++;
        }
        if (mCurrentPos >= mCurrentSize && hasMoreRows())
        {
            if (mType == ResultSet.TYPE_FORWARD_ONLY)
            {
                fetchBlock();
                mCurrentPos = 0;
            }
            else
            {
                fill(mCurrentPos + 1);
            }
        }
        return onRow();
    }

    public boolean previous() throws SQLException
    {
        checkScroll();
        if (mCurrentPos >= 0)
        {
            mCurrentPos--;
        }
        return onRow();
    }

    public boolean first() throws SQLException
    {
        checkScroll();
        fill(1);
        mCurrentPos = mCurrentSize > 0 ? 0 : -1;
        return onRow();
    }

    public boolean last() throws SQLException
    {
        checkScroll();
        fill(Integer.MAX_VALUE);
        mCurrentPos = mCurrentSize - 1;
        return onRow();
    }

    public void beforeFirst() throws SQLException
    {
        checkScroll();
        mCurrentPos = -1;
    }

    public void afterLast() throws SQLException
    {
        checkScroll();
        fill(Integer.MAX_VALUE);
        mCurrentPos = mCurrentSize;
    }

    /** Past either end the cursor stays before the first row or after the last. */
    public boolean absolute(int aRow) throws SQLException
    {
        checkScroll();
        if (aRow < 0)
        {
            fill(Integer.MAX_VALUE);
            mCurrentPos = Math.max(mCurrentSize + aRow, -1);
        }
        else
        {
            fill(aRow);
            mCurrentPos = Math.min(aRow, mCurrentSize + 1) - 1;
        }
        return onRow();
    }

    public boolean relative(int aRows) throws SQLException
    {
        checkScroll();
        int sPos = mCurrentPos + aRows;
        if (sPos < 0)
        {
            mCurrentPos = -1;
        }
        else
        {
            fill(sPos + 1);
            mCurrentPos = Math.min(sPos, mCurrentSize);
        }
        return onRow();
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        return mRowBase == 0 && mCurrentPos < 0 && mCurrentSize > 0;
    }

    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        return mRowBase + mCurrentSize > 0 && mCurrentPos >= mCurrentSize;
    }

    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return mRowBase == 0 && mCurrentPos == 0 && mCurrentSize > 0;
    }

    /**
     * A scrollable result set fetches ahead to know; a forward-only one cannot without losing its
     * row, and goes by what the server said of the rows left.
     */
    public boolean isLast() throws SQLException
    {
        checkOpen();
        if (!onRow())
        {
            return false;
        }
        if (mType != ResultSet.TYPE_FORWARD_ONLY)
        {
            fill(mCurrentPos + 2);
        }
        return mCurrentPos == mCurrentSize - 1 && !hasMoreRows();
    }

    public int getRow() throws SQLException
    {
        checkOpen();
        return onRow() ? mRowBase + mCurrentPos + 1 : 0;
    }

    /* ------------------------------------------------
     *  java.sql.ResultSet: getters
     * ----------------------------------------------*/

    public int findColumn(String aLabel) throws SQLException
    {
        checkOpen();
        for (int i = 1; i < size(); i++)
        {
            if (getMetaColumn(i).getLabel().equalsIgnoreCase(aLabel))
            {
                return i;
            }
        }
        ex.exception(ES_42S22, mFixmsg[22] + aLabel + mFixmsg[23]);
        return 0;
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return mWasNull;
    }

    public String getString(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getString(mCurrentPos);
    }

    public boolean getBoolean(int aColumn) throws SQLException
    {
        return column(aColumn).boolValue(mCurrentPos);
    }

    public byte getByte(int aColumn) throws SQLException
    {
        return column(aColumn).byteValue(mCurrentPos);
    }

    public short getShort(int aColumn) throws SQLException
    {
        return column(aColumn).getShort(mCurrentPos);
    }

    public int getInt(int aColumn) throws SQLException
    {
        return column(aColumn).getInt(mCurrentPos);
    }

    public long getLong(int aColumn) throws SQLException
    {
        return column(aColumn).getLong(mCurrentPos);
    }

    public float getFloat(int aColumn) throws SQLException
    {
        return column(aColumn).getFloat(mCurrentPos);
    }

    public double getDouble(int aColumn) throws SQLException
    {
        return column(aColumn).getDouble(mCurrentPos);
    }

    public BigDecimal getBigDecimal(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getBigDecimal(mCurrentPos);
    }

    public BigDecimal getBigDecimal(int aColumn, int aScale) throws SQLException
    {
        BigDecimal sValue = getBigDecimal(aColumn);
        return sValue == null ? null : sValue.setScale(aScale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.bytesValue(mCurrentPos);
    }

    public Date getDate(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getDate(mCurrentPos);
    }

    public Date getDate(int aColumn, Calendar aCal) throws SQLException
    {
        Date sValue = getDate(aColumn);
        return (sValue == null || aCal == null) ? sValue : new Date(inZone(sValue, aCal));
    }

    public Time getTime(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getTime(mCurrentPos);
    }

    public Time getTime(int aColumn, Calendar aCal) throws SQLException
    {
        Time sValue = getTime(aColumn);
        return (sValue == null || aCal == null) ? sValue : new Time(inZone(sValue, aCal));
    }

    public Timestamp getTimestamp(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getTimestamp(mCurrentPos);
    }

    public Timestamp getTimestamp(int aColumn, Calendar aCal) throws SQLException
    {
        Timestamp sValue = getTimestamp(aColumn);
        if (sValue == null || aCal == null)
        {
            return sValue;
        }
        Timestamp sZoned = new Timestamp(inZone(sValue, aCal));
        sZoned.setNanos(sValue.getNanos());
        return sZoned;
    }

    public Object getObject(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        return mWasNull ? null : sColumn.getObject(mCurrentPos);
    }

    public java.sql.Blob getBlob(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        ex.test(sColumn.getDataType() != 31, ES_07006);
        return mWasNull ? null : sColumn.blobValue(mCurrentPos);
    }

    public java.sql.Clob getClob(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        ex.test(sColumn.getDataType() != 41, ES_07006);
        return mWasNull ? null : sColumn.clobValue(mCurrentPos);
    }

    /** A BLOB streams from the server; other columns from their bytes. */
    public InputStream getBinaryStream(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        if (mWasNull)
        {
            return null;
        }
        if (sColumn.getDataType() == 31)
        {
            return sColumn.blobValue(mCurrentPos).getBinaryStream();
        }
        return new ByteArrayInputStream(sColumn.bytesValue(mCurrentPos));
    }

    /** A CLOB streams from the server; other columns from their string. */
    public Reader getCharacterStream(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        if (mWasNull)
        {
            return null;
        }
        if (sColumn.getDataType() == 41)
        {
            return sColumn.clobValue(mCurrentPos).getCharacterStream();
        }
        return new StringReader(sColumn.getString(mCurrentPos));
    }

    public InputStream getAsciiStream(int aColumn) throws SQLException
    {
        BindMeta sColumn = column(aColumn);
        if (mWasNull)
        {
            return null;
        }
        if (sColumn.getDataType() == 41)
        {
            return sColumn.clobValue(mCurrentPos).getAsciiStream();
        }
        return new ByteArrayInputStream(
                sColumn.getString(mCurrentPos).getBytes(StandardCharsets.US_ASCII));
    }

    public String getString(String aLabel) throws SQLException
    {
        return getString(findColumn(aLabel));
    }

    public boolean getBoolean(String aLabel) throws SQLException
    {
        return getBoolean(findColumn(aLabel));
    }

    public byte getByte(String aLabel) throws SQLException
    {
        return getByte(findColumn(aLabel));
    }

    public short getShort(String aLabel) throws SQLException
    {
        return getShort(findColumn(aLabel));
    }

    public int getInt(String aLabel) throws SQLException
    {
        return getInt(findColumn(aLabel));
    }

    public long getLong(String aLabel) throws SQLException
    {
        return getLong(findColumn(aLabel));
    }

    public float getFloat(String aLabel) throws SQLException
    {
        return getFloat(findColumn(aLabel));
    }

    public double getDouble(String aLabel) throws SQLException
    {
        return getDouble(findColumn(aLabel));
    }

    public BigDecimal getBigDecimal(String aLabel) throws SQLException
    {
        return getBigDecimal(findColumn(aLabel));
    }

    public BigDecimal getBigDecimal(String aLabel, int aScale) throws SQLException
    {
        return getBigDecimal(findColumn(aLabel), aScale);
    }

    public byte[] getBytes(String aLabel) throws SQLException
    {
        return getBytes(findColumn(aLabel));
    }

    public Date getDate(String aLabel) throws SQLException
    {
        return getDate(findColumn(aLabel));
    }

    public Date getDate(String aLabel, Calendar aCal) throws SQLException
    {
        return getDate(findColumn(aLabel), aCal);
    }

    public Time getTime(String aLabel) throws SQLException
    {
        return getTime(findColumn(aLabel));
    }

    public Time getTime(String aLabel, Calendar aCal) throws SQLException
    {
        return getTime(findColumn(aLabel), aCal);
    }

    public Timestamp getTimestamp(String aLabel) throws SQLException
    {
        return getTimestamp(findColumn(aLabel));
    }

    public Timestamp getTimestamp(String aLabel, Calendar aCal) throws SQLException
    {
        return getTimestamp(findColumn(aLabel), aCal);
    }

    public Object getObject(String aLabel) throws SQLException
    {
        return getObject(findColumn(aLabel));
    }

    public java.sql.Blob getBlob(String aLabel) throws SQLException
    {
        return getBlob(findColumn(aLabel));
    }

    public java.sql.Clob getClob(String aLabel) throws SQLException
    {
        return getClob(findColumn(aLabel));
    }

    public InputStream getBinaryStream(String aLabel) throws SQLException
    {
        return getBinaryStream(findColumn(aLabel));
    }

    public Reader getCharacterStream(String aLabel) throws SQLException
    {
        return getCharacterStream(findColumn(aLabel));
    }

    public InputStream getAsciiStream(String aLabel) throws SQLException
    {
        return getAsciiStream(findColumn(aLabel));
    }

    /* ------------------------------------------------
     *  java.sql.ResultSet: the result set itself
     * ----------------------------------------------*/

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return this;
    }

    public Statement getStatement() throws SQLException
    {
        checkOpen();
        return mStatement;
    }

    public int getType() throws SQLException
    {
        checkOpen();
        return mType;
    }

    public int getConcurrency() throws SQLException
    {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException
    {
        checkOpen();
        return mStatement.getResultSetHoldability();
    }

    /** Rows come forward only: only FETCH_FORWARD is taken, as by the statement. */
    public void setFetchDirection(int aDirection) throws SQLException
    {
        checkOpen();
        ex.test(aDirection != ResultSet.FETCH_FORWARD, ES_HY024);
    }

    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return ResultSet.FETCH_FORWARD;
    }

    /** The range is the statement's: 0 (the server's choice) to 32766. */
    public void setFetchSize(int aRows) throws SQLException
    {
        checkOpen();
        ex.test(aRows < 0 || aRows >= Short.MAX_VALUE, ES_HY024);
        mFetchSize = aRows;
    }

    public int getFetchSize()
    {
        return mFetchSize;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return mWarnings.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
        mWarnings.clearWarnings();
    }

    /** Frees the server's cursor once, if the statement still has this result set. */
    public void close() throws SQLException
    {
        if (mClosed)
        {
            return;
        }
        mClosed = true;
        clearArray();
        if (isHeld())
        {
            mConnection.close(this);
        }
    }

    public boolean isClosed()
    {
        return mClosed || !isHeld();
    }

    /* ------------------------------------------------
     *  Not supported: CONCUR_READ_ONLY only, and types the server does not have
     * ----------------------------------------------*/

    public String getCursorName() throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(int i, Map map) throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(String l, Map map) throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(int i, Class type) throws SQLException { ex.exception(ES_0A000); return null; }
    public Object getObject(String l, Class type) throws SQLException { ex.exception(ES_0A000); return null; }
    public InputStream getUnicodeStream(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public InputStream getUnicodeStream(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public Ref getRef(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public Ref getRef(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public Array getArray(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public Array getArray(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public URL getURL(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public URL getURL(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public RowId getRowId(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public RowId getRowId(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public NClob getNClob(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public NClob getNClob(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public SQLXML getSQLXML(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public SQLXML getSQLXML(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public String getNString(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public String getNString(String l) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getNCharacterStream(int i) throws SQLException { ex.exception(ES_0A000); return null; }
    public Reader getNCharacterStream(String l) throws SQLException { ex.exception(ES_0A000); return null; }

    public boolean rowUpdated() throws SQLException { ex.exception(ES_0A000); return false; }
    public boolean rowInserted() throws SQLException { ex.exception(ES_0A000); return false; }
    public boolean rowDeleted() throws SQLException { ex.exception(ES_0A000); return false; }
    public void insertRow() throws SQLException { ex.exception(ES_0A000); }
    public void updateRow() throws SQLException { ex.exception(ES_0A000); }
    public void deleteRow() throws SQLException { ex.exception(ES_0A000); }
    public void refreshRow() throws SQLException { ex.exception(ES_0A000); }
    public void cancelRowUpdates() throws SQLException { ex.exception(ES_0A000); }
    public void moveToInsertRow() throws SQLException { ex.exception(ES_0A000); }
    public void moveToCurrentRow() throws SQLException { ex.exception(ES_0A000); }

    public void updateNull(int i) throws SQLException { ex.exception(ES_0A000); }
    public void updateBoolean(int i, boolean x) throws SQLException { ex.exception(ES_0A000); }
    public void updateByte(int i, byte x) throws SQLException { ex.exception(ES_0A000); }
    public void updateShort(int i, short x) throws SQLException { ex.exception(ES_0A000); }
    public void updateInt(int i, int x) throws SQLException { ex.exception(ES_0A000); }
    public void updateLong(int i, long x) throws SQLException { ex.exception(ES_0A000); }
    public void updateFloat(int i, float x) throws SQLException { ex.exception(ES_0A000); }
    public void updateDouble(int i, double x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBigDecimal(int i, BigDecimal x) throws SQLException { ex.exception(ES_0A000); }
    public void updateString(int i, String x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNString(int i, String x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBytes(int i, byte[] x) throws SQLException { ex.exception(ES_0A000); }
    public void updateDate(int i, Date x) throws SQLException { ex.exception(ES_0A000); }
    public void updateTime(int i, Time x) throws SQLException { ex.exception(ES_0A000); }
    public void updateTimestamp(int i, Timestamp x) throws SQLException { ex.exception(ES_0A000); }
    public void updateObject(int i, Object x) throws SQLException { ex.exception(ES_0A000); }
    public void updateObject(int i, Object x, int s) throws SQLException { ex.exception(ES_0A000); }
    public void updateRef(int i, Ref x) throws SQLException { ex.exception(ES_0A000); }
    public void updateArray(int i, Array x) throws SQLException { ex.exception(ES_0A000); }
    public void updateRowId(int i, RowId x) throws SQLException { ex.exception(ES_0A000); }
    public void updateSQLXML(int i, SQLXML x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(int i, java.sql.Blob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(int i, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(int i, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(int i, java.sql.Clob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(int i, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(int i, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(int i, NClob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(int i, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(int i, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(int i, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(int i, InputStream x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(int i, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(int i, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(int i, InputStream x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(int i, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(int i, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(int i, Reader x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(int i, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateNCharacterStream(int i, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNCharacterStream(int i, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }

    public void updateNull(String l) throws SQLException { ex.exception(ES_0A000); }
    public void updateBoolean(String l, boolean x) throws SQLException { ex.exception(ES_0A000); }
    public void updateByte(String l, byte x) throws SQLException { ex.exception(ES_0A000); }
    public void updateShort(String l, short x) throws SQLException { ex.exception(ES_0A000); }
    public void updateInt(String l, int x) throws SQLException { ex.exception(ES_0A000); }
    public void updateLong(String l, long x) throws SQLException { ex.exception(ES_0A000); }
    public void updateFloat(String l, float x) throws SQLException { ex.exception(ES_0A000); }
    public void updateDouble(String l, double x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBigDecimal(String l, BigDecimal x) throws SQLException { ex.exception(ES_0A000); }
    public void updateString(String l, String x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNString(String l, String x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBytes(String l, byte[] x) throws SQLException { ex.exception(ES_0A000); }
    public void updateDate(String l, Date x) throws SQLException { ex.exception(ES_0A000); }
    public void updateTime(String l, Time x) throws SQLException { ex.exception(ES_0A000); }
    public void updateTimestamp(String l, Timestamp x) throws SQLException { ex.exception(ES_0A000); }
    public void updateObject(String l, Object x) throws SQLException { ex.exception(ES_0A000); }
    public void updateObject(String l, Object x, int s) throws SQLException { ex.exception(ES_0A000); }
    public void updateRef(String l, Ref x) throws SQLException { ex.exception(ES_0A000); }
    public void updateArray(String l, Array x) throws SQLException { ex.exception(ES_0A000); }
    public void updateRowId(String l, RowId x) throws SQLException { ex.exception(ES_0A000); }
    public void updateSQLXML(String l, SQLXML x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(String l, java.sql.Blob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(String l, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBlob(String l, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(String l, java.sql.Clob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(String l, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateClob(String l, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(String l, NClob x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(String l, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNClob(String l, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(String l, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(String l, InputStream x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateAsciiStream(String l, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(String l, InputStream x) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(String l, InputStream x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateBinaryStream(String l, InputStream x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(String l, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(String l, Reader x, int n) throws SQLException { ex.exception(ES_0A000); }
    public void updateCharacterStream(String l, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
    public void updateNCharacterStream(String l, Reader x) throws SQLException { ex.exception(ES_0A000); }
    public void updateNCharacterStream(String l, Reader x, long n) throws SQLException { ex.exception(ES_0A000); }
}
