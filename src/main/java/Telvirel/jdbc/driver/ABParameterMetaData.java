/*
 * Holds the bound parameter values of a prepared statement, one BindMeta per parameter at
 * positions 1 and up, with slot 0 of the inherited list holding the int array of update counts.
 * Every setter passes through param, which keeps or changes the parameter's type and precision and
 * then stores the value at the current batch row mCurrentPos. addBatch moves to the next row, and
 * write sends one row per call to the channel and advances the row. Update counts land in slot 0
 * through allocBatchResult, setUpdateCount and getResultArray, and lob values are also registered
 * in mLobUpdater under a row and parameter key.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Value Holder for parameters
 *
 */
class ABParameterMetaData extends ABResultSetMetaData implements ParameterMetaData, ABTypes, SQLStates
{
    static final long serialVersionUID = 1L;

//---------------------------
// For Batch update
//---------------------------
    private int mBatchUpdateCount = 0;

    /**
     * Slot 0 is filled before the parameters are added, so parameter n sits at index n and matches
     * its ordinal position.
     */
    ABParameterMetaData(ABStatement stmt, int params)
    throws SQLException
    {
        super(stmt);
        // this vector saves the updated row count for every batch update
        // for non-batch update, this vector has one element for convenience
        super.set(0, new int[1]);

        for (int i = 1; i <= params; i++)
        {
            allocAndAddMetaColumn(new BindMeta(i));
        }
        mExecuteReady = true;
    }

    /**
     * Pre-increment: after the first addBatch both mCurrentPos and mCurrentSize are 1, so the next
     * setters fill row 1 while row 0 keeps its values; each call also counts one row for
     * allocBatchResult.
     */
    void addBatch()
    throws SQLException
    {
        mCurrentSize = ++mCurrentPos;
        mBatchUpdateCount++;
    }

    /**
     *  allocate the space for updated batch result set
     */
    void allocBatchResult()
    {
        // updated batch result set
        super.set(0, new int[mBatchUpdateCount]);
        // Reset after sizing, so the rows of the next batch are counted from zero.
        mBatchUpdateCount = 0;
    }

    void clearArray()
    throws SQLException
    {
        super.clearArray();
        // Also drops the batch row count; otherwise the next allocBatchResult would size the
        // result array for rows that were cleared.
        mBatchUpdateCount = 0;
    }

    final Blob getBlob(int ordinalPos)
    throws SQLException
    {
        BindMeta bm = getMetaColumn(ordinalPos);
        // Only a parameter bound as type 31, the type set(Blob) uses, can be read as Blob.
        // Otherwise error ES_HYC00.
        ex.test(bm.getDataType() != 31, ES_HYC00);
        return bm.blobValue(mCurrentPos);
    }

    /**
     * Getters for output parameters
     */
    final byte getByte(int ordinalPos) throws SQLException
    {
        // Like every getter here, reads the value stored at the current row mCurrentPos.
        return getMetaColumn(ordinalPos).byteValue(mCurrentPos);
    }

    final byte[] getBytes(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).bytesValue(mCurrentPos);
    }

    final Clob getClob(int ordinalPos)  throws SQLException
    {
        BindMeta bm = getMetaColumn(ordinalPos);
        // Only a parameter bound as type 41, the type set(Clob) uses, can be read as Clob;
        // otherwise error ES_HYC00.
        ex.test(bm.getDataType() != 41, ES_HYC00);
        return bm.clobValue(mCurrentPos);
    }

    final java.sql.Date  getDate(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getDate(mCurrentPos);
    }

    final double getDouble(int ordinalPos)throws SQLException
    {
        return getMetaColumn(ordinalPos).getDouble(mCurrentPos);
    }

    final float getFloat(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getFloat(mCurrentPos);
    }

    final int  getInt(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getInt(mCurrentPos);
    }

    final long getLong(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getLong(mCurrentPos);
    }

    final Object getObject(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getObject(mCurrentPos);
    }

    public String getParameterClassName(int param)  throws SQLException
    {
        // These metadata methods index the inherited list directly, so valid indexes start at 1;
        // slot 0 holds the update count array, not a BindMeta.
        return ((BindMeta)super.get(param)).getClassName();
    }

    public int getParameterCount()  throws SQLException
    {
        return super.getColumnCount();
    }

    public int getParameterMode(int index) throws SQLException
    {
        return ((BindMeta)super.get(index)).getInOutType();
    }

    public int getParameterType(int index) throws SQLException
    {
        return ((BindMeta)super.get(index)).getType();
    }

    public String getParameterTypeName(int param)  throws SQLException
    {
        return ((BindMeta)super.get(param)).getTypeName();
    }

    final int[] getResultArray(int index) throws SQLException
    {
        // make result set array with valid array size(mCurrentSize)
        int []res = new int[mCurrentSize];
        // Counts for rows below index are copied and every later row up to mCurrentSize is marked
        // EXECUTE_FAILED: with mCurrentSize 4 and index 2 the result is c0, c1, FAILED, FAILED.
        // The array in slot 0 must hold at least index entries.
        System.arraycopy((int[])get(0), 0, res, 0, index);
        for (; index < mCurrentSize; index++)
        {
           res[index] = java.sql.Statement.EXECUTE_FAILED;
        }
        return res;
    }

    final short getShort(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getShort(mCurrentPos);
    }

    final String getString(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getString(mCurrentPos);
    }

    final Time getTime(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getTime(mCurrentPos);
    }

    final Timestamp getTimestamp(int ordinalPos) throws SQLException
    {
        return getMetaColumn(ordinalPos).getTimestamp(mCurrentPos);
    }

    /**
     * Parameter setters
     */
    private final BindMeta param(int aParamNo, int aType) throws SQLException
    {
        // Used by setters whose type needs no size: precision, data precision and scale are all 0.
        return param(aParamNo, aType, 0, 0, 0);
    }

    private final BindMeta param(int aColNo, int aType,
                                 int aPrecision, int aDataPrecision,
                                 int aScale) throws SQLException
    {

        BindMeta sBindMeta = getMetaColumn(aColNo);

        if ((sBindMeta.getDataType() != aType) ||
            (sBindMeta.getPrecision() != aPrecision))
        {
            // A layout change is refused once a row is batched (error ES_HY096), since earlier rows
            // were stored in the old layout.
            ex.test(mCurrentPos > 0, ES_HY096, mFixmsg[15]);

            // The result of setDataType is ORed in, so it can turn mExecuteReady on but never off.
            mExecuteReady |= sBindMeta.setDataType(aType, aPrecision, aDataPrecision);

            sBindMeta.reAlloc();
            sBindMeta.setEncoder(mStatement.getEncoder());

            // After a layout change the parameter holds a single row, and the statement's row
            // count is set to match.
            sBindMeta.mSize     = 1;
            mCurrentSize       = sBindMeta.mSize;
        }
        else
        {
            sBindMeta.setEncoder(mStatement.getEncoder());
        }

        // Both flags accumulate with OR, so once a parameter sets them they stay set across later
        // setters.
        mChangedBindInfo |= sBindMeta.mIsBindInfoParam;
        mExecuteReady |= sBindMeta.modeInput();

        return sBindMeta;
    }

    final void set(int ordinalPos, BigDecimal x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.NUMERIC, 38, 38, 0).set(mCurrentPos, x);
    }

    private String makeLobKey(int ordinalPos)
    {
        // Row first, then parameter: row 2, parameter 3 gives "2:3", so the same parameter in
        // different batch rows keeps separate entries.
        return new StringBuffer().append(mCurrentPos).append(":").append(ordinalPos).toString();
    }

    final void set(int ordinalPos, Blob x) throws SQLException
    {
        BindMeta bm = param(ordinalPos, 31, 19, 19, 0);
        bm.set(mCurrentPos, x);
        // A Blob is registered only when link() returns non-null, while a Clob is always
        // registered.
        if (x.link() != null)
        {
            mLobUpdater.put(makeLobKey(ordinalPos), x);
        }
    }

    final void set(int ordinalPos, Clob x) throws SQLException
    {
        BindMeta bm = param(ordinalPos, 41, 19, 19, 0);
        bm.set(mCurrentPos, x);
        mLobUpdater.put(makeLobKey(ordinalPos), x);
    }

    final void set(int ordinalPos, boolean x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.BOOLEAN, 1, 1, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, java.nio.ByteBuffer x) throws SQLException
    {
        // Precision is the buffer's limit in bytes, not its remaining count.
        param(ordinalPos, java.sql.Types.BINARY, x.limit(), x.limit(), 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, java.sql.Date x) throws SQLException
    {
        // Date, time and timestamp share one type code and precision 30, so switching among them
        // keeps the layout and is still allowed after rows are batched.
        param(ordinalPos, 9, 30, 30, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, double x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.DOUBLE, 15, 15, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, float x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.REAL, 7, 7, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, int x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.INTEGER, 10, 10, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, long x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.BIGINT, 19, 19, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, short x) throws SQLException
    {
        param(ordinalPos, java.sql.Types.SMALLINT, 5, 5, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, String x) throws SQLException
    {
        int sBytesOfString;

        if (x == null)
        {
            sBytesOfString = 0;
        }
        else
        {
            // Data precision is the worst-case byte length: 10 characters with an encoder of up to
            // 3 bytes per char gives 30, and null gives 0. The declared precision is fixed at
            // 32000 for every string length.
            sBytesOfString = x.length() * mStatement.getEncoder().maxBytesPerChar();
        }
        param(ordinalPos, 1, 32000, sBytesOfString, 0).set(mCurrentPos, x);
    }

    final void setBitSet(int ordinalPos, String x) throws SQLException
    {
        // Precision is the length of the string.
        param(ordinalPos, -8, x.length(), x.length(), 0).setBitSet(mCurrentPos, x);
    }
    
    final void setBitSet(int ordinalPos, byte[] x) throws SQLException
    {
        // Each byte counts as 8 bits: a 3-byte array gives precision 24.
        param(ordinalPos, -8, x.length * 8, x.length * 8, 0).setBitSet(mCurrentPos, x);
    }

    final void set(int ordinalPos, java.util.BitSet x, int size) throws SQLException
    {
        // The precision is the given bit count; BitSet.size() is only the allocated one.
        param(ordinalPos, -8, size, size, 0).set(mCurrentPos, x, size);
    }

    final void set(int ordinalPos, java.sql.Time x) throws SQLException
    {
        param(ordinalPos, 9, 30, 30, 0).set(mCurrentPos, x);
    }

    final void set(int ordinalPos, java.sql.Timestamp x) throws SQLException
    {
        param(ordinalPos, 9, 30, 30, 0).set(mCurrentPos, x);
    }
    final void setTelvirelBytes(int ordinalPos, java.nio.ByteBuffer x) throws SQLException
    {
        param(ordinalPos, 20001, x.limit(), x.limit(), 0).set(mCurrentPos, x);
    }

    final void setNibble(int ordinalPos, java.nio.ByteBuffer x) throws SQLException
    {
        // Precision counts nibbles, two per byte: a limit of 4 gives 8.
        param(ordinalPos, 20002, x.limit() << 1, x.limit() << 1, 0).set(mCurrentPos, x);
    }

    final void setNull(int ordinalPos, int sqlType) throws SQLException
    {
        // The SQL type is first mapped to the column's own type code, and that mapped code decides
        // both the layout and whether a lob entry is removed.
        int mtType = getMetaColumn(ordinalPos).getMTType(sqlType);

        param(ordinalPos, mtType, 4, 4, 0).setNull(mCurrentPos);

        // LOB types
        if ((mtType == 31) || (mtType == 41))
        {
            // A null lob leaves no pending lob update for this row and parameter.
            mLobUpdater.remove(makeLobKey(ordinalPos));
        }
    }

    final void setUpdateCount(long i, int id) throws SQLException
    {
        // Ids beyond the allocated array are dropped, and the long count is narrowed to int.
        if (id < ((int[]) get(0)).length)
        {
            ((int[])get(0))[id] = (int)i;
        }
    }

    final boolean write(cmp channel) throws SQLException
    {
        // With mCurrentPos and mCurrentSize both 0, one row is still written and mCurrentPos
        // becomes 1, so the next call returns false; otherwise rows are written until mCurrentPos
        // reaches mCurrentSize.
        boolean next = (mCurrentPos < mCurrentSize) || (mCurrentPos == 0);

        if (next)
        {
            // Starts at 1 to skip slot 0, the update count array; the row index is passed to the
            // channel as a short.
            for (int i = 1; i < size(); i++)
            {
                // not include rs metadata(index 0)
                // output parameters' values are included
                getMetaColumn(i).writeOutParamData(channel,
                                                   getStmtID(),
                                                   (short) mCurrentPos);
            }
            mCurrentPos++;
        }
        return next;
    }
}
