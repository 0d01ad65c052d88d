/*
 * Holds one string value as encoded bytes, a length and a null flag. set fills it by encoding a
 * String, while read and in_read fill it from a cmp in chunked or length-prefixed form. write
 * sends only the first mLength bytes, and toString decodes those same bytes with the current
 * encoder, which encoder replaces. The number and date accessors parse the trimmed text and give 0
 * or null for a null value.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A string value as it travels on the wire: the bytes in the session charset. The buffer starts
 * at the size given and grows for longer values.
 */
class ABString implements ABSerialize, SQLStates
{
    private ABEncoder mEncoder;
    private byte[] mBytes;
    private int mLength;
    private boolean mNull;

    ABString(ABEncoder aEncoder, int aSize) throws SQLException
    {
        mEncoder = aEncoder;
        // The buffer is never under 16 bytes, and a new value starts as null.
        mBytes = new byte[Math.max(aSize, 16)];
        mNull = true;
    }

    final void encoder(ABEncoder aEncoder)
    {
        mEncoder = aEncoder;
    }

    final void set(String v)
    {
        if (v == null)
        {
            setNull();
            return;
        }
        // The buffer is replaced by the encoded array rather than grown, so here its length equals
        // mLength.
        mBytes = mEncoder.encode(v);
        mLength = mBytes.length;
        mNull = false;
    }

    final void setNull()
    {
        // The bytes stay in the buffer so that a later read can reuse it.
        mLength = 0;
        mNull = true;
    }

    final boolean isNull()
    {
        return mNull;
    }

    private void ensure(int aSize)
    {
        if (aSize > mBytes.length)
        {
            // The size at least doubles: a 16-byte buffer asked for 20 grows to 32, but asked for
            // 40 it grows to 40; only the mLength bytes in use are copied.
            byte[] b = new byte[Math.max(aSize, mBytes.length * 2)];
            System.arraycopy(mBytes, 0, b, 0, mLength);
            mBytes = b;
        }
    }

    /**
     * Reads the chunked form: each chunk is int offset, short size, byte flag (0 = more), bytes.
     */
    public void read(cmp chn) throws SQLException
    {
        boolean more;
        mLength = 0;
        do
        {
            int offset = chn.remain().intValue();
            // The size is an unsigned 16-bit count, so 0xFFFF gives 65535 rather than -1.
            int size = chn.remain().shortValue() & 0xFFFF;
            more = chn.remain().get() == 0;
            ensure(offset + size);
            chn.remain().getBytes(mBytes, offset, size);
            // Chunks may come at any offset, so the length is the furthest end seen: chunks at 0
            // of size 10 and at 10 of size 5 give 15.
            mLength = Math.max(mLength, offset + size);
        } while (more);
        mNull = false;
    }

    /**
     * Reads the in-line form: int size, then the bytes.
     */
    final void in_read(cmp chn) throws SQLException
    {
        int size = chn.remain().intValue();
        // ensure keeps only the old mLength bytes, which this read then overwrites from 0.
        ensure(size);
        chn.remain().getBytes(mBytes, 0, size);
        mLength = size;
        mNull = false;
    }

    public void write(cmp chn) throws SQLException
    {
        chn.putBuffer(ByteBuffer.wrap(mBytes, 0, mLength));
    }

    final byte[] getBytes()
    {
        byte[] b = new byte[mLength];
        System.arraycopy(mBytes, 0, b, 0, mLength);
        return b;
    }

    public String toString()
    {
        return mNull ? null : mEncoder.decode(mBytes, 0, mLength);
    }

    private String trimmed()
    {
        return mNull ? null : toString().trim();
    }

    /** "1" or anything starting with T or t is true, as for the connection properties. */
    final boolean isTrue()
    {
        String s = trimmed();
        // "1", "10", "true" and "T" give true, as does " t" after trimming; a null value gives
        // false.
        return s != null && (s.startsWith("1") || s.toUpperCase().startsWith("T"));
    }

    final byte byteValue()
    {
        // Text that is not a number throws NumberFormatException, which is not caught here.
        return mNull ? 0 : Byte.parseByte(trimmed());
    }

    final short shortValue()
    {
        return mNull ? 0 : Short.parseShort(trimmed());
    }

    final int intValue()
    {
        return mNull ? 0 : Integer.parseInt(trimmed());
    }

    final long longValue()
    {
        return mNull ? 0 : Long.parseLong(trimmed());
    }

    final float floatValue()
    {
        return mNull ? 0 : Float.parseFloat(trimmed());
    }

    final double doubleValue()
    {
        return mNull ? 0 : Double.parseDouble(trimmed());
    }

    final BigDecimal getNumeric()
    {
        return mNull ? null : new BigDecimal(trimmed());
    }

    final Date dateValue() throws SQLException
    {
        try
        {
            return mNull ? null : Date.valueOf(trimmed());
        }
        catch (IllegalArgumentException e)
        {
            // Text that Date.valueOf rejects, not in yyyy-[m]m-[d]d form, is passed on with
            // ES_22007 and the trimmed text.
            ex.exception(ES_22007, trimmed());
            return null;
        }
    }

    final Time timeValue() throws SQLException
    {
        try
        {
            return mNull ? null : Time.valueOf(trimmed());
        }
        catch (IllegalArgumentException e)
        {
            // Time.valueOf takes only hh:mm:ss, so any other text reaches this branch.
            ex.exception(ES_22007, trimmed());
            return null;
        }
    }

    final Timestamp timestampValue() throws SQLException
    {
        try
        {
            return mNull ? null : Timestamp.valueOf(trimmed());
        }
        catch (IllegalArgumentException e)
        {
            // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...], so a bare date also lands
            // here.
            ex.exception(ES_22007, trimmed());
            return null;
        }
    }
}
