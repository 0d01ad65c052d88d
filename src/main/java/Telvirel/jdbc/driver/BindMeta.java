/*
 * Holds the metadata and the per-row values of one bound parameter or result column: its number,
 * internal type code, precision, scale, argument count, language and in/out mode. Values live in a
 * row-indexed list of boxed primitives or driver value objects, and a null is encoded as a
 * sentinel (MIN_VALUE, NaN, an empty buffer, or the object's own null state). readDataFromCM fills
 * rows from the channel, and the typed getters convert the stored object according to mDataType.
 * The setters raise a dirty flag, and writeBindProtocol clears it after it sends the bind
 * description. writeOutParamData sends a row's value.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Constants such as CMT_ID_*, CMP_PARAM_*, B_NULL, S_NULL and the ES_* error codes are used
 * unqualified, inherited through the implemented interfaces. Unqualified BitSet, Blob and Clob
 * resolve to classes in this package, not to java.util or java.sql types.
 */
class BindMeta
    implements cm, ABTypes, SQLStates, Cloneable
{

    /**
     * Default value of mNullableFlag, set by the constructor and replaceable through
     * setNullableFlag.
     */
    final static byte NULLABLE = 1;
    final static byte P_KEY = 64;

    /**
     * Filler that setData puts into rows skipped when growing the list; getData treats it like
     * null and swaps in a typed default on first read.
     */
    final static Object NULL_OBJ = new Object();

    /**
     * Identifier written in both the bind message and the value message and returned by getId; the
     * constructor narrows its int argument to short.
     */
    short mColumnNo;

    short mSize;

    /**
     * Internal type code that picks the branch in every switch here; getTypeName shows, for
     * example, -5 as BIGINT, 31 as BLOB and 41 as CLOB. Changed only through setDataType.
     */
    int mDataType;

    int mLanguage;

    /**
     * Capacity used when building numeric, binary and bit values and string values in set(String);
     * setDataType forces it to 38 for types 6, 2 and 10002.
     */
    int mPrecision;

    /**
     * Capacity used for string values created by getData defaults and by setNull.
     */
    int mDataPrecision;

    int mScale;

    /**
     * One of the CMP_PARAM_* modes; starts as unknown and is moved by modeInput, modeOut,
     * setInOutType and a LOB/non-LOB switch in setDataType.
     */
    byte mInOutType;

    byte mNullableFlag;

    /**
     * Argument count sent in the bind message; setDataType sets it to 0, 1 or 2 depending on the
     * type.
     */
    byte mArguments;

    /**
     * May hold a qualified "table.column" form; getName and getTableName split it at the last dot.
     */
    String mColumnName;

    /**
     * Values indexed by row; each element's class depends on mDataType, so a getter cast fails if
     * a row holds an object of another type.
     */
    ArrayList mColumnData;

    /**
     * Dirty flag: true means the bind description must be sent again. The constructor sets it so
     * the first writeBindProtocol always sends.
     */
    boolean mIsBindInfoParam;

    /**
     * Needed to build ABString values; it stays null until setEncoder is called.
     */
    ABEncoder mEncoder;

    /**
     * Starts as type 0 with no precision, nullable, unknown mode and an empty row list, marked
     * dirty.
     */
    BindMeta(int idx)
    {
        mColumnNo = (short)idx;
        mDataType = 0;
        mLanguage = 0;
        mPrecision = 0;
        mScale = 0;
        mNullableFlag = NULLABLE;
        mInOutType = CMP_PARAM_UNKNOW;
        mArguments = 0;
        mDataPrecision = 0;
        mColumnName = "";
        mColumnData = new ArrayList();
        mIsBindInfoParam = true;
        mSize = 0;
        mEncoder = null;
    }

    /**
     * True only for types 31 and 41 (BLOB and CLOB in getTypeName); the result depends on
     * mDataType alone.
     */
    boolean after(cmp chn, short row)
        throws SQLException
    {
        switch(mDataType) {
        case 31 :
        case 41 :
            return true;
        default :
            return false;

        }
    }

    /**
     * Writes message 23 only while dirty. Its field order is statement id, column number, type,
     * language, argument count, precision, scale, mode. Clearing the flag afterwards makes later
     * calls write nothing and return false until a setter marks a change again.
     */
    boolean writeBindProtocol(cmp chn, int aStmtId)
        throws SQLException
    {

        if(mIsBindInfoParam) {
            cmb cbw = chn.next((byte) 23);
            cbw.putInt(aStmtId);
            cbw.putShort(mColumnNo);
            cbw.putInt(mDataType);
            cbw.putInt(mLanguage);
            cbw.putByte(mArguments);
            cbw.putInt(mPrecision);
            cbw.putInt(mScale);
            cbw.putByte(mInOutType);
            mIsBindInfoParam = false;
            return true;
        }
        return false;
    }

    /**
     * Only type 31 is opened before it is returned. Other types report error ES_07006.
     */
    Blob blobValue(int row)
        throws SQLException
    {
        switch (mDataType)
        {
        case 31 :
            ((Blob)mColumnData.get(row)).open();
            break;
        default:
            ex.exception(ES_07006);
            break;
        }

        return (Blob)mColumnData.get(row);
    }

    /**
     * Numeric types read true only when strictly positive, so negative values are false. The null
     * sentinels (MIN_VALUE, NaN) also read false, because NaN > 0 is false. Types not listed
     * return false without error.
     */
    public boolean boolValue(int row)
        throws SQLException
    {
        boolean ret = false;

        switch (mDataType) {
        case -5:
            ret = (((Long)getData(row, Long.class)).longValue() > 0);
            break;
        case 8:
            ret = (((Double)getData(row, Double.class)).doubleValue() > 0);
            break;
        case 7:
            ret = (((Float)getData(row, Float.class)).floatValue() > 0);
            break;
        case 4:
            ret = (((Integer)getData(row, Integer.class)).intValue() > 0);
            break;
        case 2:
            // Uses mtdNumeric.intValue, so a fractional value is reduced to int before the
            // positive test.
            ret = (((mtdNumeric)getData(row, mtdNumeric.class)).intValue() > 0);
            break;
        case 5:
            ret = (((Short)getData(row, Short.class)).shortValue() > 0);
            break;
        case 1:
        case 12:
            ret = ((ABString)getData(row, ABString.class)).isTrue();
            break;
        case 16:
            ret = (((Byte)getData(row, Byte.class)).byteValue() > 0);
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Returns a new array for binary types, the whole LOB content for type 31 and the encoded
     * bytes for strings. A null value gives null, and other types report ES_22003.
     */
    byte[] bytesValue(int row)
        throws SQLException {
        byte ret[] = null;

        switch (mDataType)
        {
        case -2 :
        case 30 :
        case 20001 :
        case 20002 :
            ByteBuffer bb = (ByteBuffer) getData(row, ByteBuffer.class);
            // A zero-limit buffer is the binary null marker, so null is returned for it.
            if(bb.limit() > 0) {
                ret = new byte[bb.limit()];
                // ByteBuffer.get(byte[]) advances the position, so the position is reset
                // afterwards to let a second call read the same bytes again.
                bb.get(ret);
                bb.position(0);
            }
            break;
        case 31 :
            Blob lob = (Blob)getData(row, Blob.class);

            if(lob != null) {
                lob.open();
                // LOB positions start at 1, and the length is narrowed to int, so the whole LOB is
                // read into one array.
                ret = lob.getBytes(1, (int)lob.length());
            }
            break;
        case 1:
        case 12:
            ABString s = ((ABString)getData(row, ABString.class));
            if(!s.isNull()) {
                ret = s.getBytes();
            }
            break;
        default :
            ex.exception(ES_22003);
            break;
        }

        return ret;
    }

    /**
     * Narrowing from integer types is checked by casting and comparing. For example, a long 300
     * casts to 44, differs, and reports error ES_22003. Float and double are range-checked before the
     * cast instead. A null row reads as 0.
     */
    byte byteValue(int row)
        throws SQLException {
        byte ret = 0;
        long v = 0;
        float vf = 0;
        double vd = 0;

        switch(mDataType) {
        // Type 0 returns 0 without reading any row.
        case 0:
            break;
        case -5:
            v = dataLong(row);
            ret = (byte)v;
            ex.test((ret != v), ES_22003);
            break;
        case 7:
            vf = dataFloat(row);
            ex.test(vf > Byte.MAX_VALUE || vf < Byte.MIN_VALUE, ES_22003);
            ret = (byte)vf;
            break;
        case 8:
            vd = dataDouble(row);
            ex.test(vd > Byte.MAX_VALUE || vd < Byte.MIN_VALUE, ES_22003);
            ret = (byte)vd;
            break;
        case 2:
        case 6:
        case 10002:
            // Narrowing is left to the value object's byteValue here; no range test is made.
            ret = ((Number) getData(row, mtdNumeric.class)).byteValue();
            break;

        case 5:
            v = dataShort(row);
            ret = (byte)v;
            ex.test((ret != v), ES_22003);
            break;

        case 4:
            v = dataInt(row);
            ret = (byte)v;
            ex.test((ret != v), ES_22003);
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).byteValue();
            } catch(NumberFormatException e) {
                // A string that does not parse as a number reports ES_22018 instead of letting
                // NumberFormatException escape.
                ex.exception(ES_22018);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * Returns the stored object as is: no open step, no type check, and no typed default for an
     * unset row.
     */
    Clob clobValue(int row)
        throws SQLException
    {
        return ((Clob)mColumnData.get(row));
    }

    /**
     * The data* helpers read through getData and turn the null sentinel into 0. For example, an
     * unset int row makes getData store Integer.MIN_VALUE, isnull sees it, and 0 is returned. The
     * default stays stored in the list afterwards.
     */
    protected final byte dataByte(int row)
        throws SQLException {

        byte sValue = ((Byte)getData(row, Byte.class)).byteValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final double dataDouble(int row)
        throws SQLException {

        double sValue = ((Double)getData(row, Double.class)).doubleValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final float dataFloat(int row)
        throws SQLException {

        float sValue = ((Float)getData(row, Float.class)).floatValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final int dataInt(int row)
        throws SQLException {

        int sValue = ((Integer)getData(row, Integer.class)).intValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final long dataLong(int row)
        throws SQLException {

        long sValue = ((Long)getData(row, Long.class)).longValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final short dataShort(int row)
        throws SQLException {

        short sValue = ((Short)getData(row, Short.class)).shortValue();

        if(isnull(sValue)) {
            sValue = 0;
        }
        return sValue;
    }

    final byte getArguments() {
        return mArguments;
    }

    /**
     * Long and double use BigDecimal.valueOf, and int and short go through the double constructor.
     * Float uses the exact binary constructor, so 0.1f becomes 0.100000001490116119384765625.
     * Types 0 and -999 return null.
     */
    BigDecimal getBigDecimal(int row)
        throws SQLException {
        BigDecimal ret = null;

        switch (mDataType) {
        case -5:
            ret = BigDecimal.valueOf(((Long)getData(row, Long.class)).longValue());
            break;
        case 2:
        case 6:
        case 10002:
            ret = ((mtdNumeric)getData(row, mtdNumeric.class)).getBigDecimal();
            break;

        case 8:
            ret = BigDecimal.valueOf(((Double)getData(row, Double.class)).doubleValue());
            break;

        case 7:
            ret = new BigDecimal(((Float)getData(row, Float.class)).floatValue());
            break;

        case 4:
            ret = new BigDecimal((double)((Integer)getData(row, Integer.class)).intValue());
            break;

        case 5:
            ret = new BigDecimal((double)((Short)getData(row, Short.class)).shortValue());
            break;

        case 1:
        case 12:
            try {
                // Any exception while parsing is reported as ES_22018 with the original message.
                ret = ((ABString)getData(row, ABString.class)).getNumeric();
            } catch(Exception e) {
                ex.exception(ES_22018,  e.getMessage());
            }
            break;
        case -999:
        case 0:
            break;

        default :
            ex.exception(ES_07006);
        }

        return ret;
    }

    /**
     * Grows the list with NULL_OBJ up to the target index before storing. For example, with size 2
     * and index 4, the fillers go to indexes 2, 3 and 4, then index 4 is overwritten with data.
     */
    private void setData(int index, Object data) {

        // pad missing rows so that index becomes addressable
        if (mColumnData.size() <= index) {

            for (int i=mColumnData.size(); i<=index; i++) {
                mColumnData.add(NULL_OBJ);
            }
        }
        mColumnData.set(index, data);
    }

    // Returns the stored row value; an unset row is filled with a null marker of the requested type.
    private Object getData(int index, Class defaultObjType) throws SQLException {
        Object ret = null;

        // Negative rows are rejected with error ES_HY109 before the list is touched. Indexes at or past
        // the end are allowed and receive a typed default.
        ex.test((index < 0), ES_HY109);

        if(index < mColumnData.size()) {
            // An index at or past the end leaves ret null, which selects the typed default below.
            ret = mColumnData.get(index);
        }

        // These null markers must match setNull and the isnull overloads. B_NULL is
        // Byte.MIN_VALUE (-128) and S_NULL is Short.MIN_VALUE (-32768), so an unset row
        // reads as null, not as zero.
        if(ret == null || ret == NULL_OBJ) {
            if(defaultObjType == Byte.class) {
                ret = new Byte(B_NULL);
            }
            else if(defaultObjType == Short.class) {
                ret = new Short(S_NULL);
            }
            else if(defaultObjType == Integer.class) {
                ret = new Integer(Integer.MIN_VALUE);
            }
            else if(defaultObjType == Long.class) {
                ret = new Long(Long.MIN_VALUE);
            }
            else if(defaultObjType == Float.class) {
                ret = new Float(Float.NaN);
            }
            else if(defaultObjType == Double.class) {
                ret = new Double(Double.NaN);
            }
            else if(defaultObjType == ABString.class) {
                try {
                    // If building the string fails, the stack trace is printed and null is stored
                    // and returned.
                    ret = new ABString(mEncoder, mDataPrecision);
                }
                catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            else if(defaultObjType == ByteBuffer.class) {
                // An unset binary row gets a zero-filled buffer whose limit is mPrecision, so
                // isnull(Buffer) does not report it as null. readDataFromCM fills this same buffer
                // in place.
                ret = ByteBuffer.allocate(mPrecision);
            }
            else if(defaultObjType == mtdDate.class){
                try {
                    ret = new mtdDate();
                }
                catch(SQLException e) {}
            }
            else if(defaultObjType == mtdInterval.class) {
                ret = new mtdInterval();
            }
            else if(defaultObjType == mtdNumeric.class) {
                try {
                    ret = new mtdNumeric(mPrecision);
                }
                catch(SQLException e) {}
            }
            else if(defaultObjType == BitSet.class) {
                ret = new BitSet(mPrecision);
            }
            else if(defaultObjType == Blob.class) {
                ret = new Blob();
            }
            else if(defaultObjType == Clob.class) {
                ret = new Clob();
            }
            else if(defaultObjType == mtdDate.class) {
                try {
                    ret = new mtdDate().sqlTimestamp();
                }
                catch(SQLException e) {}
            }

            // Storing the default matters: readDataFromCM and setNull change the returned object
            // in place and rely on it being the one held in the list.
            setData(index, ret);
        }

        return ret;
    }

    /**
     * Java class name reported for the column type, with "Object" for unknown codes. "[B" is the
     * JVM name of byte[].
     */
    final String getClassName()
        throws SQLException {
        String ret = "Object";

        switch (mDataType) {
        case 0:
            ret = "null";
            break;

        case -5:
            ret = "java.lang.Long";
            break;
        case 8:
            ret = "java.lang.Double";
            break;
        case 7:
            ret = "java.lang.Float";
            break;
        case 2:
        case 6:
        case 10002:
            ret = "java.math.BigDecimal";
            break;

        case 5:
            ret = "java.lang.Short";
            break;
        case 4:
            ret = "java.lang.Integer";
            break;

        case 1:
        case 12:
        case 40:
            ret = "java.lang.String";
            break;

        case 9:
            ret = "java.sql.Timestamp";
            break;
        case 16:
            ret = "java.lang.Boolean";
            break;
        case 20001:
        case -2:
            ret = "[B";
            break;

        case 10:
            ret = "Telvirel.jdbc.driver.mtdInterval";
            break;
        case -7:
        case -8:
            ret = "java.util.BitSet";
            break;
        case 10003:
            ret = "Telvirel.jdbc.driver.Geometry";
            break;
        case 10001:
            ret = "Telvirel.jdbc.driver.GeometryList";
            break;
        case 31 :
            ret = "java.sql.Blob";
            break;
        case 41 :
            ret = "java.sql.Clob";
            break;
        case 30001 :
            ret = "File";
            break;
        case 30:
        case 20002:
            ret = "[B";
            break;
        }

        return ret;
    }

    final int getDataType() {
        return mDataType;
    }

    /**
     * String types are parsed by ABString, and the result is cloned instead of handing out the
     * object it returned. For type 9, a time of Long.MIN_VALUE counts as null and gives null. Type
     * 0 gives null.
     */
    Date getDate(int row)
        throws SQLException {
        Date ret = null;

        switch (mDataType) {
        case 0:
            break;

        case 1:
        case 12:
            ret = ((ABString)getData(row, ABString.class)).dateValue();
            if(ret != null) {
                ret = (Date)ret.clone();
            }
            break;
        case 9:
            long time = (((Timestamp)getData(row, mtdDate.class)).getTime());
            if(time != Long.MIN_VALUE) {
                ret = new java.sql.Date(time);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * Fixed widths apply to the listed numeric and date types; any other type reports mPrecision,
     * for example 32000 for a VARCHAR set through setSQLType.
     */
    final int getDisplaySize()
    {
        switch (mDataType)
        {
        case -5 :
            return 20;
        case 9 :
            return 24;
        case 5 :
            return 5;
        case 4 :
            return 10;
        case 8 :
            return 20;
        case 7 :
            return 10;
        default :
            break;
        }
        return mPrecision;
    }

    /**
     * Every numeric type widens to double through the data* helpers, so a null reads as 0.0. Type
     * 10 reports its day count and strings are parsed. Unlisted types report ES_07006.
     */
    double getDouble(int row)
        throws SQLException
    {
        double ret = 0;

        switch (mDataType)
        {
        case -5:
            ret = dataLong(row);
            break;

        case 0:
            break;
        case 10:
            ret = ((mtdInterval)getData(row, mtdInterval.class)).getDays();
            break;

        case 2:
        case 6:
        case 10002:
            ret = ((Number)getData(row, mtdNumeric.class)).doubleValue();
            break;

        case 8:
            ret = dataDouble(row);
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 7:
            ret = dataFloat(row);
            break;

        case 4:
            ret = dataInt(row);
            break;

        case 5:
            ret = dataShort(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).doubleValue();
            } catch(NumberFormatException e) {
                ex.exception(ES_22018);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * A long widened to float can round: 16777217 becomes 16777216.0f. A double is checked only
     * against Float.MAX_VALUE before narrowing.
     */
    float getFloat(int row)
        throws SQLException {
        float ret = 0;
        double v = 0;

        switch (mDataType)
        {
        case -5:
            ret = dataLong(row);
            break;

        case 0:
            break;

        case 2:
        case 6:
        case 10002:
            ret = ((Number)getData(row, mtdNumeric.class)).floatValue();
            break;

        case 8:
            v = dataDouble(row);
            ex.test(v > Float.MAX_VALUE, ES_22003);
            ret = (float)v;
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 7:
            ret = dataFloat(row);
            break;

        case 4:
            ret = dataInt(row);
            break;

        case 5:
            ret = dataShort(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).floatValue();
            } catch(NumberFormatException e) {
                ex.exception(ES_22018);
            }
            break;

        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    final short getId() {
        return mColumnNo;
    }

    final byte getInOutType() {
        return mInOutType;
    }

    /**
     * A long is narrowed by casting and comparing, and a difference reports an error. Double and
     * float follow Java casts, which truncate toward zero and saturate, so 3.9 becomes 3 and 1e10
     * becomes Integer.MAX_VALUE.
     */
    int getInt(int row)
        throws SQLException
    {
        int ret = 0;
        long v = 0;

        switch(mDataType)
        {
        case -5:
            v = dataLong(row);
            ret = (int)v;
            ex.test(ret != v, ES_22001);
            break;

        case 0:
            break;

        case 2:
        case 6:
        case 10002:
            ret = ((Number)getData(row, mtdNumeric.class)).intValue();
            break;

        case 8:
            ret = (int)dataDouble(row);
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 7:
            ret = (int)dataFloat(row);
            break;

        case 4:
            ret = dataInt(row);
            break;

        case 5:
            ret = dataShort(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).intValue();
            } catch(NumberFormatException e) {
                ex.exception(ES_22018);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    String getLabel() {
        return mColumnName;
    }

    final int getLanguage() {
        return mLanguage;
    }

    /**
     * Type 10 is returned as milliseconds, and double and float are truncated toward zero by the
     * cast; a null reads as 0.
     */
    long getLong(int row)
        throws SQLException
    {
        long ret = 0;

        switch (mDataType)
        {
        case -5:
            ret = dataLong(row);
            break;

        case 0:
            break;

        case 2:
        case 6:
        case 10002:
            ret = ((Number)getData(row, mtdNumeric.class)).longValue();
            break;

        case 8:
            ret = (long)dataDouble(row);
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 7:
            ret = (long)dataFloat(row);
            break;

        case 10:
            ret = ((mtdInterval)getData(row, mtdInterval.class)).getMilliseconds();
            break;

        case 5:
            ret = dataShort(row);
            break;

        case 4:
            ret = dataInt(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).longValue();
            } catch(NumberFormatException e) {
                ex.exception(ES_22018);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * Takes the part after the last dot, so "T1.C1" gives "C1". A dot at position 0 is not treated
     * as a separator, so ".C1" is returned whole.
     */
    String getName() {
        int dot = mColumnName.lastIndexOf('.');
        if(dot > 0) {
            return mColumnName.substring(dot + 1);
        }

        return mColumnName;
    }

    final byte getNullableFlag() {
        return mNullableFlag;
    }

    /**
     * Returns null for null sentinels of primitive types. Binary values come back as a fresh array
     * and dates as a clone. Intervals and bit sets are the stored objects themselves. Unknown
     * types return null.
     */
    final Object getObject(int row)
        throws SQLException
    {
        Object ret = null;

        switch (mDataType)
        {
        case -5:
            Long longValue = (Long)getData(row, Long.class);
            if(!isnull(longValue.longValue())) {
                ret = longValue;
            }
            break;

        case -2 :
        case 30 :
        case 20001 :
        case 20002 :
            ByteBuffer bb = (ByteBuffer) getData(row, ByteBuffer.class);
            if(!isnull(bb)) {
                ret = new byte[bb.limit()];
                // Copies limit bytes from the start of the backing array, whatever the buffer's
                // current position is.
                System.arraycopy(bb.array(), 0, ret, 0, bb.limit());
            }
            break;

        case 2:
        case 6:
        case 10002:
            ret = ((mtdNumeric) getData(row, mtdNumeric.class)).getObject();
            break;

        case 8:
            Double doubleValue = (Double)getData(row, Double.class);
            if(!isnull(doubleValue.doubleValue())) {
                ret = doubleValue;
            }
            break;

        case 7:
            Float floatValue = (Float)getData(row, Float.class);
            if(!isnull(floatValue.floatValue())) {
                ret = floatValue;
            }
            break;

        case 4:
            Integer intValue = (Integer)getData(row, Integer.class);
            if(!isnull(intValue.intValue())) {
                ret = intValue;
            }
            break;

        case 9:
            mtdDate md = (mtdDate) getData(row, mtdDate.class);
            if(!md.isNull()) {
                ret = md.clone();
            }
            break;

        case 10:
            mtdInterval sInterval = ((mtdInterval) getData(row, mtdInterval.class));
            if(!sInterval.isNull()) {
                ret = sInterval;
            }
            break;

        case 12 :
        case 40 :
        case 1 :
            // Returns the string form directly, skipping the common return at the end.
            return ((ABString) getData(row, ABString.class)).toString();

        case 16:
            byte byteValue = ((Byte)getData(row, Byte.class)).byteValue();
            if(isnull(byteValue)) {
                // A null boolean reads as FALSE instead of null; any non-zero byte reads as TRUE.
                ret = Boolean.FALSE;
            }
            else {
                ret = new Boolean(byteValue != 0);
            }
            break;
        case 5:
            Short shortValue = (Short)getData(row, Short.class);
            if(!isnull(shortValue.shortValue())) {
                ret = shortValue;
            }
            break;
        case -7 :
        case -8 :
            ret = (BitSet)getData(row, BitSet.class);
            break;
        case 31:
            // LOBs go through blobValue, which opens a BLOB, and clobValue, which returns the
            // stored object.
            ret = blobValue(row);
            break;
        case 41:
            ret = clobValue(row);
            break;
        default :
            break;
        }

        return ret;
    }

    final int getPrecision() {
        return mPrecision;
    }

    final int getScale() {
        return mScale;
    }

    /**
     * Integer sources are narrowed by casting and comparing, and float and double are
     * range-checked before the cast; both report ES_22003 when the value is out of range. A null
     * reads as 0.
     */
    short getShort(int row)
        throws SQLException
    {
        short ret = 0;
        long v = 0;
        float vf = 0;
        double vd = 0;

        switch(mDataType) {
        case 0:
            break;
        case -5:
            v = dataLong(row);
            ret = (short)v;
            ex.test((ret != v), ES_22003);
            break;
        case 7:
            vf = dataFloat(row);
            ex.test(vf > Short.MAX_VALUE || vf < Short.MIN_VALUE, ES_22003);
            ret = (short)vf;
            break;
        case 8:
            vd = dataDouble(row);
            ex.test(vd > Short.MAX_VALUE || vd < Short.MIN_VALUE, ES_22003);
            ret = (short)vd;
            break;
        case 2:
        case 6:
        case 10002:
            ret = ((Number) getData(row, mtdNumeric.class)).shortValue();
            break;

        case 5:
            ret = dataShort(row);
            break;

        case 4:
            v = dataInt(row);
            ret = (short)v;
            ex.test((ret != v), ES_22003);
            break;

        case 16:
            ret = dataByte(row);
            break;

        case 1:
        case 12:
            try {
                ret = ((ABString)getData(row, ABString.class)).shortValue();
            } catch(NumberFormatException e) {
                ex.exception(ES_22018);
            }
            break;
        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * Built on getObject, so the text follows each type's toString, for example "true" for type
     * 16. A null value returns null.
     */
    final String getString(int row)
        throws SQLException {
        Object obj = getObject(row);
        if(obj != null) {
            return obj.toString();
        }

        return null;
    }

    /**
     * Takes the part before the last dot, so "S.T.C" gives "S.T". Without a dot, or with the dot
     * at position 0, it returns "".
     */
    String getTableName() {
        int dot = mColumnName.lastIndexOf('.');
        if(dot > 0) {
            return mColumnName.substring(0, dot);
        }

        return "";
    }

    Time getTime(int row)
        throws SQLException
    {
        Time ret = null;

        switch (mDataType) {
        case 0:
            break;

        case 1:
        case 12:
            ret = ((ABString)getData(row, ABString.class)).timeValue();

            if(ret != null) {
                ret = (Time)ret.clone();
            }
            break;

        case 9:
            ret = ((mtdDate)getData(row, mtdDate.class)).sqlTime();
            break;

        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    Timestamp getTimestamp(int row)
        throws SQLException
    {
        Timestamp ret = null;

        switch (mDataType) {
        case 0:
            break;

        case 1:
        case 12:
            ret = ((ABString)getData(row, ABString.class)).timestampValue();
            if(ret != null) {
                ret = (Timestamp)ret.clone();
            }
            break;

        case 9:
            ret = ((mtdDate)getData(row, mtdDate.class)).sqlTimestamp();
            if(ret != null) {
                ret = (Timestamp)ret.clone();
            }
            break;

        default :
            ex.exception(ES_07006);
            break;
        }

        return ret;
    }

    /**
     * No type switch: any row is read as an mtdDate, and the short row number widens to int for
     * getData.
     */
    Timestamp getTimeStamp(short row)
        throws SQLException
    {
        Timestamp ret = null;
        ret = ((mtdDate)getData(row, mtdDate.class)).sqlTimestamp();
        if(ret != null)
            ret = (Timestamp)ret.clone();
        return ret;
    }

    /**
     * Where the internal code already equals a java.sql.Types constant, such as -5, 4 or 12, it
     * passes through unchanged. The listed codes are mapped to the nearest standard constant.
     */
    final int getType()
        throws SQLException {
        int type = mDataType;

        switch (mDataType) {
        case -2 :
        case 20001:
        case 20002:
            type = Types.BINARY;
            break;
        case 10002:
            type = Types.NUMERIC;
            break;
        case 40:
            type = Types.VARCHAR;
            break;
        case 9:
            type = Types.TIMESTAMP;
            break;
        case 10:
            type = 10;
            break;
        case 30:
            type = Types.VARBINARY;
            break;
        case 31:
            type = Types.BLOB;
            break;
        case 41:
            type = Types.CLOB;
            break;
        case 10001:
            type = Types.OTHER;
            break;
        }

        return type;
    }

    /**
     * Several codes share a name: 30 and 31 both report BLOB, 40 and 41 CLOB, and 2 and 10002
     * NUMERIC.
     */
    String getTypeName() {
        String ret = "UNKNOWN";

        switch (mDataType)
        {
        case -5 :
            ret = "BIGINT";
            break;
        case -7 :
            ret = "BIT";
            break;
        case 30 :
        case 31 :
            ret = "BLOB";
            break;
        case 40 :
        case 41 :
            ret = "CLOB";
            break;
        case 1 :
            ret = "CHAR";
            break;
        case 9 :
            ret = "DATE";
            break;
        case 8 :
            ret = "DOUBLE";
            break;
        case 6 :
            ret = "FLOAT";
            break;
        case 7 :
            ret = "REAL";
            break;
        case 4 :
            ret = "INTEGER";
            break;
        case 10 :
            ret = "INTERVAL";
            break;
        case 20001 :
            ret = "BYTE";
            break;
        case 20002 :
            ret = "NIBBLE";
            break;
        case -2 :
            ret = "BINARY";
            break;
        case 2 :
            ret = "NUMERIC";
            break;
        case 5 :
            ret = "SMALLINT";
            break;
        case 12 :
            ret = "VARCHAR";
            break;
        case -8 :
            ret = "VARBIT";
            break;
        case 30001 :
            ret = "FILE";
            break;
        case 10003 :
            ret = "GEOMETRY";
            break;
        case 10002:
            ret = "NUMERIC";
            break;
        }

        return ret;
    }

    /**
     * A zero limit is the binary null marker that setNull creates with ByteBuffer.allocate(0).
     */
    protected final boolean isnull(Buffer v) {
        return v.limit() == 0;
    }

    /**
     * Integer types use MIN_VALUE and floating types use NaN as null, so a real value equal to the
     * sentinel is reported as null.
     */
    protected final boolean isnull(byte v) {
        return v == Byte.MIN_VALUE;
    }

    protected final boolean isnull(double v) {
        return Double.isNaN(v);
    }

    protected final boolean isnull(float v) {
        return Float.isNaN(v);
    }

    protected final boolean isnull(int v) {
        return v == Integer.MIN_VALUE;
    }

    protected final boolean isnull(long v) {
        return v == Long.MIN_VALUE;
    }

    protected final boolean isnull(short v) {
        return v == Short.MIN_VALUE;
    }

    /**
     * Starts from true, so type 0 and any unlisted type report null. Reading goes through getData,
     * so checking an unset row also stores a typed default for it.
     */
    final boolean isNull(int row)
        throws SQLException
    {
        boolean ret = true;
        switch (mDataType) {
        case -5:
            Long longValue = (Long)getData(row, Long.class);
            ret = isnull(longValue.longValue());
            break;
        case -2:
        case 30:
        case 20001:
        case 20002:
            ret = isnull((ByteBuffer) getData(row, ByteBuffer.class));
            break;
        case 1:
        case 12:
        case 40:
            ret = ((ABString) getData(row, ABString.class)).isNull();
            break;
        case 2:
        case 6:
        case 10002:
            ret = ((mtdNumeric) getData(row, mtdNumeric.class)).isNull();
            break;

        case 8:
            Double doubleValue = (Double)getData(row, Double.class);
            ret = isnull(doubleValue.doubleValue());
            break;

        case 7:
            Float floatValue = (Float)getData(row, Float.class);
            ret = isnull(floatValue.floatValue());
            break;

        case 4:
            Integer intValue = (Integer)getData(row, Integer.class);
            ret = isnull(intValue.intValue());
            break;

        case 9:
            ret = ((mtdDate)getData(row, mtdDate.class)).isNull();
            break;

        case 10:
            ret = ((mtdInterval)getData(row, mtdInterval.class)).isNull();
            break;

        case 5:
            Short shortValue = (Short)getData(row, Short.class);
            ret = isnull(shortValue.shortValue());
            break;

        case 16:
            // Auto-unboxing; getData never returns null for Byte.class, so this cannot fail for
            // type 16.
            byte byteValue = (Byte)getData(row, Byte.class);
            ret = isnull(byteValue);
            break;
        case 31:
            ret = ((Blob)getData(row, Blob.class)).isNull();
            break;
        case 41:
            ret = ((Clob)getData(row, Clob.class)).isNull();
            break;
        case -7:
        case -8:
            ret = ((BitSet)getData(row, BitSet.class)).isNull();
            break;
        }

        return ret;
    }

    int isNullable()
        throws SQLException {

        return mNullableFlag;
    }

    /**
     * Only input and in/out modes count as writable; unknown and output do not.
     */
    boolean isWritable()
        throws SQLException {

        switch (mInOutType)
        {
        case CMP_PARAM_INPUT :
        case CMP_PARAM_INOUT :

            return true;
        }

        return false;
    }

    /**
     * From unknown, LOB types become output and the others input. From output, non-LOB types
     * become in/out and LOBs stay output. Input and in/out are left unchanged. The dirty flag is
     * set only on a change, but the returned flag may already be true from an earlier change.
     */
    final boolean modeInput() {
        switch (mInOutType)
        {
        case CMP_PARAM_UNKNOW:
            switch(mDataType) {
            case 31 :
            case 41 :
                mInOutType = CMP_PARAM_OUTPUT;
                mIsBindInfoParam = true;
                break;
            default :
                mInOutType = CMP_PARAM_INPUT;
                mIsBindInfoParam = true;
                break;
            }

            break;
        case CMP_PARAM_OUTPUT :

            switch (mDataType) {
            case 31 :
            case 41 :

                break;
            default :
                mInOutType = CMP_PARAM_INOUT;
                mIsBindInfoParam = true;
                break;
            }

            break;
        }

        return mIsBindInfoParam;
    }

    /**
     * From unknown the mode becomes output, and from input it becomes in/out; output and in/out
     * stay unchanged.
     */
    final boolean modeOut()
    {
        switch(mInOutType) {
        case CMP_PARAM_UNKNOW :
            mInOutType = CMP_PARAM_OUTPUT;
            mIsBindInfoParam = true;
            break;

        case CMP_PARAM_INPUT :
            mInOutType = CMP_PARAM_INOUT;
            mIsBindInfoParam = true;
            break;

        default :
            break;
        }

        return mIsBindInfoParam;
    }


    /**
     * Reads a type tag with getAny and takes the remaining message buffer. Fixed-width values are
     * stored through the set overloads. Date, interval, numeric, string, binary, bit and LOB
     * values are read into the object getData returns, so they land in the row list. An unknown
     * tag, or a variable or binary tag on an incompatible column type, reports ES_21S01.
     */
    final void readDataFromCM(cmp chn, int aRowNo)
        throws SQLException
    {
        byte in_any = chn.getAny();

        cmb cbr = chn.remain();

        switch (in_any)
        {
        case CMT_ID_NONE :
        case CMT_ID_NULL :

            // Both the none and null tags become the type-specific null marker.
            setNull(aRowNo);
            break;

        case CMT_ID_SINT8 :
        case CMT_ID_UINT8 :

            set(aRowNo, cbr.get());
            break;

        case CMT_ID_SINT16 :
        case CMT_ID_UINT16 :

            set(aRowNo, cbr.shortValue());
            break;

        case CMT_ID_SINT32 :
        case CMT_ID_UINT32 :

            set(aRowNo, cbr.intValue());
            break;

        case CMT_ID_SINT64 :
        case CMT_ID_UINT64 :

            set(aRowNo, cbr.longValue());
            break;

        case CMT_ID_FLOAT32 :

            set(aRowNo, cbr.floatValue());
            break;

        case CMT_ID_FLOAT64 :

            set(aRowNo, cbr.doubleValue());
            break;

        case CMT_ID_DATETIME :

            ((mtdDate)getData(aRowNo, mtdDate.class)).read(chn);
            break;

        case CMT_ID_INTERVAL :

            ((mtdInterval)getData(aRowNo, mtdInterval.class)).read(chn);
            break;

        case CMT_ID_NUMERIC :

            ((mtdNumeric)getData(aRowNo, mtdNumeric.class)).read(chn);
            break;

        case CMT_ID_VARIABLE :
        case CMT_ID_BINARY :

            switch (mDataType) {
            case -2 :
            case 30 :
            case 20001 :
            case 20002 :
                chn.get((ByteBuffer) getData(aRowNo, ByteBuffer.class));
                break;

            case 1 :
            case 12 :
            case 40 :
                ((ABString)getData(aRowNo, ABString.class)).read(chn);
                break;
            default:
                ex.exception(ES_21S01);
                break;
            }

            break;

        case CMT_ID_IN_VARIABLE :
        case CMT_ID_IN_BINARY :

            switch (mDataType)
            {
            case -2 :
            case 30 :
            case 20001 :
            case 20002 :
                chn.in_get((ByteBuffer) getData(aRowNo, ByteBuffer.class));
                break;
            case 1 :
            case 12 :
            case 40 :
                ((ABString)getData(aRowNo, ABString.class)).in_read(chn);
                break;
            default:
                ex.exception(ES_21S01);
                break;
            }

            // The IN_ forms are followed by one more byte, which is consumed here.
            cbr.getByte();
            break;

        case CMT_ID_BIT :

            ((BitSet)getData(aRowNo, BitSet.class)).read(chn);
            break;

        case CMT_ID_IN_BIT :

            ((BitSet)getData(aRowNo, BitSet.class)).in_read(chn);
            cbr.getByte();
            break;

        case CMT_ID_NIBBLE :

            // The leading int is the nibble count, twice the byte length as writeOutParamData
            // writes it; it is read and discarded because the buffer takes only the bytes.
            cbr.intValue();
            chn.get((ByteBuffer) getData(aRowNo, ByteBuffer.class));
            break;

        case CMT_ID_IN_NIBBLE :

            cbr.intValue();
            chn.in_get((ByteBuffer) getData(aRowNo, ByteBuffer.class));
            cbr.getByte();
            break;

        case CMT_ID_LOBLOCATOR :
            switch(mDataType) {
            case 31 :
                ((Blob)getData(aRowNo, Blob.class)).init(cbr.longValue(), chn);
                cbr.intValue();
                break;
            case 41 :
                long sLocator = cbr.longValue();
                Clob c = (Clob)getData(aRowNo, Clob.class);
                c.setLocator(sLocator, chn);
                cbr.intValue();
                break;
            default :
                // A locator tag on any other type is ignored, and its payload is left unread.
                break;
            }
            break;

        default :

            ex.exception(ES_21S01);
        }
    }

    /**
     * Puts in a new empty list and returns the old one; later reads of any row produce typed
     * defaults.
     */
    final Object reAlloc() {
        Object old = mColumnData;

        mColumnData = new ArrayList();
        return old;
    }

    /**
     * Puts in the caller's list itself, so the caller and this object share it afterwards; the
     * previous list is returned.
     */
    final Object replaceData(ArrayList aObj)
    {
        ArrayList old = mColumnData;

        mColumnData = aObj;

        return old;
    }

    final void set(int row, ABString v)
        throws SQLException
    {
        setData(row, v);
    }

    /**
     * Wraps the value in an mtdNumeric sized by mPrecision before storing it.
     */
    final void set(int row, BigDecimal v)
        throws SQLException
    {
        mtdNumeric numericValue = new mtdNumeric(mPrecision);
        numericValue.set(v);
        setData(row, numericValue);
    }

    final void set(int row, Blob v)
        throws SQLException {

        setData(row, v);
    }

    final void set(int row, Clob v)
        throws SQLException {
        setData(row, v);
    }

    /**
     * Stored as byte 1 or 0, so a boolean never collides with the B_NULL marker.
     */
    final void set(int row, boolean v) {
        if(v) {
            setData(row, new Byte((byte)1));
        }
        else {
            setData(row, new Byte((byte)0));
        }
    }

    final void set(int row, byte v) {
        setData(row, new Byte(v));
    }

    final void set(int row, ByteBuffer v) {
        setData(row, v);
    }

    final void set(int row, double v) {
        setData(row, new Double(v));
    }

    final void set(int row, float v) {
        setData(row, new Float(v));
    }

    final void set(int row, int v) {
        setData(row, new Integer(v));
    }

    /**
     * DATE, TIME and TIMESTAMP inputs are all stored as mtdDate, which matches type 9 in getMTType
     * and setSQLType.
     */
    final void set(int row, java.sql.Date v)
        throws SQLException {
        mtdDate d = new mtdDate();
        d.setDate(v);
        setData(row, d);
    }

    final void set(int row, java.sql.Time v)
        throws SQLException {
        mtdDate d = new mtdDate();
        d.setTime(v);
        setData(row, d);
    }

    final void set(int row, java.sql.Timestamp v)
        throws SQLException {
        mtdDate d = new mtdDate();
        d.setTimestamp(v);
        setData(row, d);
    }

    final void set(int row, long v) {
        setData(row, new Long(v));
    }

    final void set(int row, short v) {
        setData(row, new Short(v));
    }

    /**
     * The new string is sized by mPrecision, while getData defaults and setNull use
     * mDataPrecision.
     */
    final void set(int row, String v)
        throws SQLException
    {
        ABString str = new ABString(mEncoder, mPrecision);
        str.set(v);
        setData(row, str);
    }

    /**
     * Copies the java.util.BitSet into a package BitSet sized by mPrecision, with scale passed
     * along to its set method.
     */
    final void set(int row, java.util.BitSet v, int scale) throws SQLException {
        BitSet bs = new BitSet(mPrecision);
        bs.set(v, scale);
        setData(row, bs);
    }

    final void setBitSet(int row, byte v[]) throws SQLException {
        BitSet bs = new BitSet(mPrecision);
        bs.set(v);
        setData(row, bs);
    }

    final void setBitSet(int row, String v) throws SQLException {
        BitSet bs = new BitSet(mPrecision);
        bs.set(v);
        setData(row, bs);
    }

    final void setArguments(byte arguments) {
        mArguments = arguments;
    }

    /**
     * The name is trimmed before storing, so a null name throws NullPointerException.
     */
    void setColumnName(String name) {
        this.mColumnName = name.trim();
    }

    private boolean isLobLocatorType(int aType) {
        return aType == 31 || aType == 41;
    }

    /**
     * Acts only when the type or the precision differs. It resets the argument count, precision,
     * data precision and scale, then applies per-type values. Types 6, 2 and 10002 override
     * precision with 38, so a later call with aPrecision 10 passes the test again each time and
     * marks the column dirty again.
     */
    final boolean setDataType(int aDataType, int aPrecision, int aDataPrecision)
        throws SQLException {

        if((mDataType != aDataType) || (mPrecision != aPrecision)) {
            mArguments = 0;
            mPrecision = aPrecision;
            mDataPrecision = aDataPrecision;
            mScale = 0;
            // This compares the old mDataType with the new one, so it must run before mDataType is
            // assigned below. A LOB/non-LOB switch resets the mode to unknown so modeInput or
            // modeOut can choose again.
            if(
                    ( isLobLocatorType(mDataType) && !isLobLocatorType(aDataType))
                    || (!isLobLocatorType(mDataType) &&  isLobLocatorType(aDataType))
                    ) {
                mInOutType = CMP_PARAM_UNKNOW;
            }
            switch (aDataType) {
            case 1 :
            case 12:
            case 40:
            case 20001:
            case 20002:
            case 30:
            case -2:
                mArguments = 1;
                break;

            case -7 :
            case -8 :
                mArguments = 1;
                break;

            // Type 6 gets a fixed precision of 38 and one argument.
            case 6:
                mPrecision = 38;
                mArguments = 1;
                break;

            // Types 2 and 10002 get precision 38, scale 20 and two arguments.
            case 2:
            case 10002:
                mPrecision = 38;
                mScale = 20;
                mArguments = 2;
                break;

            }

            mIsBindInfoParam = true;
            mDataType = aDataType;
        }
        return mIsBindInfoParam;
    }

    /**
     * The column is marked dirty only when the mode actually changes; the return value is the flag
     * as it now stands.
     */
    final boolean setInOutType(byte inOutType) {
        if(this.mInOutType != inOutType) {
            this.mInOutType = inOutType;
            mIsBindInfoParam = true;
        }
        return mIsBindInfoParam;
    }

    /**
     * Same pattern as setInOutType: a change marks the column dirty, and an equal value leaves the
     * flag as it was.
     */
    final boolean setLanguage(int language) {
        if(this.mLanguage != language) {
            this.mLanguage = language;
            mIsBindInfoParam = true;
        }
        return mIsBindInfoParam;
    }

    final void setEncoder(ABEncoder aEncoder)
    {
        this.mEncoder = aEncoder;
    }

    /**
     * Stores the null marker that isNull checks for this type. LOB rows are set to null in place
     * on the stored object, or on a default created by getData. Type 0 and unlisted types store
     * nothing.
     */
    final void setNull(int aRowNo)
        throws SQLException
    {
        switch(mDataType) {
        case 1:
        case 12:
        case 40: {
            ABString s = new ABString(mEncoder, mDataPrecision);
            s.setNull();
            setData(aRowNo, s);
            break;
        }
        case -2:
        case 30:
        case 20001:
        case 20002: {
            // Empty buffer: the zero limit is what isnull(Buffer) tests.
            ByteBuffer bb = ByteBuffer.allocate(0);
            setData(aRowNo, bb);
            break;
        }
        case 2:
        case 6:
        case 10002: {
            mtdNumeric numeric = new mtdNumeric(mPrecision);
            numeric.setNull();
            setData(aRowNo, numeric);
            break;
        }
        case 31: {
            Blob blob = (Blob)getData(aRowNo, Blob.class);
            blob.setNull();
            break;
        }
        case 41: {
            Clob clob = (Clob)getData(aRowNo, Clob.class);
            clob.setNull();
            break;
        }
        case -7 :
        case -8 :
            BitSet bs = new BitSet(mPrecision);
            bs.setNull();
            setData(aRowNo, bs);
            break;
        case 5:
            setData(aRowNo, new Short(S_NULL));
            break;
        case 4:
            setData(aRowNo, new Integer(Integer.MIN_VALUE));
            break;

        case -5:
            setData(aRowNo, new Long(Long.MIN_VALUE));
            break;

        case 7:
            setData(aRowNo, new Float(Float.NaN));
            break;
        case 8:
            setData(aRowNo, new Double(Double.NaN));
            break;
        case 16:
            setData(aRowNo, new Byte(B_NULL));
            break;

        case 10: {
            mtdInterval interval = new mtdInterval();
            interval.setNull();
            setData(aRowNo, interval);
            break;
        }
        case 9: {
            mtdDate date = new mtdDate();
            date.setNull();
            setData(aRowNo, date);
            break;
        }
        default:
            break;
        }
    }

    final void setNullableFlag(byte nullableFlag)
    {
        mNullableFlag = nullableFlag;
    }

    final boolean setScale(int scale) {
        if(mScale != scale) {
            mScale = scale;
            mIsBindInfoParam = true;
        }
        return mIsBindInfoParam;
    }

    /**
     * Maps a java.sql.Types value to an internal code. TINYINT widens to 5, and DATE, TIME and
     * TIMESTAMP all map to 9. BIT maps to -8, not -7. Unknown types report error ES_HYC00.
     */
    final int getMTType(int aDataType)
        throws SQLException {

        int sDataType = 0;

        switch (aDataType) {
        case Types.TINYINT :
            sDataType = 5; break;
        case Types.SMALLINT :
            sDataType = 5; break;
        case Types.INTEGER :
            sDataType = 4; break;
        case Types.BIGINT :
            sDataType = -5; break;
        case Types.REAL :
            sDataType = 7; break;
        case Types.FLOAT :
            sDataType = 6; break;
        case Types.DOUBLE :
            sDataType = 8; break;
        case Types.DECIMAL :
            sDataType = 2; break;
        case Types.NUMERIC :
            sDataType = 2; break;
        case Types.CHAR :
        case Types.VARCHAR :
        case Types.LONGVARCHAR :
            sDataType = 1; break;
        case Types.NULL :
            sDataType = 0; break;
        case Types.TIMESTAMP :
            sDataType = 9; break;
        case Types.DATE :
            sDataType = 9; break;
        case Types.TIME :
            sDataType = 9; break;
        case Types.BIT :
            sDataType = -8; break;
        case Types.BOOLEAN :
            sDataType = 16; break;
        case Types.BINARY :
            sDataType = -2; break;
        case Types.VARBINARY :
        case Types.LONGVARBINARY :
            sDataType = 30; break;
        // The codes 20001 and 20002 are accepted and kept unchanged.
        case 20001 :
            sDataType = 20001; break;
        case 20002 :
            sDataType = 20002; break;
        case Types.BLOB :
            sDataType = 31; break;
        case Types.CLOB :
            sDataType = 41; break;
        // Any other type reports ES_HYC00 with a fixed message.
        default: ex.exception(ES_HYC00, SQLStates.mFixmsg[30]);
        }
        return sDataType;
    }

    /**
     * Picks an internal type and default precision for each JDBC type, passes them to setDataType
     * and returns the dirty flag. CHAR and VARCHAR become type 1 with 32000, and DATE, TIME and
     * TIMESTAMP all become 9 with 30. Unlike getMTType, TINYINT, LONGVARCHAR and LONGVARBINARY
     * reach the error branch here, while OTHER is mapped to 10003.
     */
    final boolean setSQLType(int aType)
        throws SQLException
    {
        boolean ret = false;

        switch (aType) {
        case Types.SMALLINT :
            ret = setDataType(5, 5, 5);
            break;
        case Types.DECIMAL :
        case Types.NUMERIC :
            ret = setDataType(2, 38, 38);
            break;
        case Types.INTEGER :
            ret = setDataType(4, 10, 10);
            break;
        case Types.BIGINT :
            ret = setDataType(-5, 19, 19);
            break;
        case Types.REAL :
            ret = setDataType(7, 7, 7);
            break;
        case Types.FLOAT :
            ret = setDataType(6, 38, 38);
            break;
        case Types.DOUBLE:
            ret = setDataType(8, 15, 15);
            break;
        case Types.CHAR :
        case Types.VARCHAR :
            ret = setDataType(1, 32000, 32000);
            break;
        case Types.NULL :
            ret = setDataType(0, 4, 4);
            break;
        case Types.BIT :
            ret = setDataType(-8, 65536, 65536);
            break;
        case Types.BOOLEAN :
            ret = setDataType(16, 1, 1);
            break;
        case Types.BINARY :
            ret = setDataType(-2, 32000, 32000);
            break;
        case Types.VARBINARY :
            ret = setDataType(30, 32000, 32000);
            break;
        case Types.BLOB :
            ret = setDataType(31, 19, 19);
            break;
        case Types.CLOB :
            ret = setDataType(41, 19, 19);
            break;
        case Types.TIMESTAMP :
            ret = setDataType(9, 30, 30);
            break;
        case Types.DATE :
            ret = setDataType(9, 30, 30);
            break;
        case Types.TIME :
            ret = setDataType(9, 30, 30);
            break;
        case Types.OTHER :
            ret = setDataType(10003, 32000, 32000);
            break;
        default: ex.exception(ES_HYC00, SQLStates.mFixmsg[30]);
        }
        return ret;
    }

    /**
     * One-line summary of the metadata fields with a trailing newline; no row values are included.
     */
    public String toString() {
        return (new StringBuffer())
                .append(this.mColumnName)
                .append(" [")
                .append("  col:").append(this.mColumnNo)
                .append(", arg:").append(this.mArguments)
                .append(", typ:").append(this.mDataType)
                .append(", ino:").append(this.mInOutType)
                .append(", lan:").append(this.mLanguage)
                .append(", nul:").append(this.mNullableFlag)
                .append(", prc:").append(this.mPrecision)
                .append(", scl:").append(this.mScale)
                .append("]\n")
                .toString();
    }

    /**
     * Sends message 27 with statement id, column number and the row's value, each value preceded
     * by a CMT_ID tag. Output-only parameters are skipped. Fixed-width types are written without a
     * null check, so a null long goes out as Long.MIN_VALUE under the 64-bit tag. Type 0 and
     * unlisted types send the null tag.
     */
    final void writeOutParamData(cmp chn, int aStmtId, short aRowNo) throws SQLException {

        if (mInOutType == CMP_PARAM_OUTPUT)
        {
            return;
        }

        cmb cbw = chn.next((byte) 27);

        cbw.putInt(aStmtId);
        cbw.putShort(mColumnNo);

        switch (mDataType) {
        case 2:
        case 6:
        case 10002:
            ((mtdNumeric) getData(aRowNo, mtdNumeric.class)).write(chn);
            break;

        case 40:
        case 12:
        case 1: {
            ABString str = (ABString) getData(aRowNo, ABString.class);

            if (str.isNull()) {
                // A null string is sent as the null tag alone, with no length or body.
                cbw.putByte(CMT_ID_NULL);
                break;
            }

            // setAny switches to the variable-length tag, and the writer it returns replaces cbw
            // for any later puts.
            cbw = chn.setAny(CMT_ID_VARIABLE);
            str.write(chn);
            break;
        }

        case 9:
            ((mtdDate) getData(aRowNo, mtdDate.class)).write(chn);
            break;

        case 10:

            ((mtdInterval) getData(aRowNo, mtdInterval.class)).write(chn);
            break;

        case -5:
            cbw.putByte(CMT_ID_SINT64);
            cbw.putLong((Long) getData(aRowNo, Long.class));
            break;

        case 8:
            cbw.putByte(CMT_ID_FLOAT64);
            cbw.putDouble((Double) getData(aRowNo, Double.class));
            break;

        case 7:
            cbw.putByte(CMT_ID_FLOAT32);
            cbw.putFloat((Float) getData(aRowNo, Float.class));
            break;

        case 4:
            cbw.putByte(CMT_ID_SINT32);
            cbw.putInt(((Integer) getData(aRowNo, Integer.class)).intValue());
            break;

        case 5:
            cbw.putByte(CMT_ID_SINT16);
            cbw.putShort((Short) getData(aRowNo, Short.class));
            break;

        case 31:
            cbw.putByte(CMT_ID_UINT64);
            // LOBs are sent as their locator under the unsigned 64-bit tag, not as content.
            cbw.putLong(((Blob)getData(aRowNo, Blob.class)).locator());
            break;

        case 41:
            cbw.putByte(CMT_ID_UINT64);
            cbw.putLong(((Clob)getData(aRowNo, Clob.class)).locator());
            break;
        case 16:
            cbw.putByte(CMT_ID_UINT8);
            cbw.putByte((Byte) getData(aRowNo, Byte.class));
            break;
        case 20001:
        case 30:
        case -2: {
            ByteBuffer bb = (ByteBuffer) getData(aRowNo, ByteBuffer.class);
            if (isnull(bb)) {
                cbw.putByte(CMT_ID_NULL);
            } else {
                cbw = chn.setAny(CMT_ID_BINARY);
                // duplicate() shares the bytes but has its own position, so sending leaves the
                // stored buffer's position unchanged.
                chn.putBuffer(bb.duplicate());
            }
            break;
        }

        case 20002: {
            ByteBuffer bb = (ByteBuffer) getData(aRowNo, ByteBuffer.class);
            if (isnull(bb)) {
                cbw.putByte(CMT_ID_NULL);
            } else {
                cbw = chn.setAny(CMT_ID_NIBBLE);
                // The nibble count is twice the byte length, so a 3-byte buffer sends 6.
                cbw.putInt(bb.limit() * 2);
                chn.putBuffer(bb.duplicate());
            }
            break;
        }

        case -7:
        case -8:
            ((BitSet)getData(aRowNo, BitSet.class)).write(chn);
            break;

        default: {

            // Any type without a branch is sent as the null tag.
            cbw.putByte(CMT_ID_NULL);
            break;
        }

        }
    }
}
