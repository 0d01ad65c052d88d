package Telvirel.jdbc.driver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One CM packet: a 16-byte header (version, last flag, payload length, sequence number, module
 * id and version) followed by at most CMB_PAYLOAD_MAX bytes of payload, big-endian. The same
 * class serves writing (put*) and reading (get* and *Value).
 */
class cmb implements cm, SQLStates
{
    private final byte[] mBlock = new byte[CMB_BLOCK_SIZE];
    private final ByteBuffer mPayload = ByteBuffer.wrap(mBlock, CMP_HEADER_SIZE, CMB_PAYLOAD_MAX).slice();
    private boolean mLast = true;
    private int mSequence;
    private byte mModuleID = CMP_MODULE_DB;
    private byte mModuleVersion = CMP_MODULE_DB_VER;

    /** Op code of the entry being written, repeated at the head of a continuation packet. */
    byte op;

    /* ------------------------------------------------
     *  Packet state
     * ----------------------------------------------*/

    /** Starts the first packet of a new request. */
    final void begin()
    {
        mSequence = 0;
        mPayload.clear();
    }

    /** Starts the following packet of the same request. */
    final void next()
    {
        mSequence++;
        mPayload.clear();
    }

    /** Empties the buffer before a reply is read. */
    final void init()
    {
        mSequence = -1;
        mPayload.clear().limit(0);
        mLast = true;
    }

    /** Marks the packet as the last one of its request. */
    final void end()
    {
        mLast = true;
    }

    /** Marks the packet as one that more packets follow. */
    final void flush()
    {
        mLast = false;
    }

    final boolean isLast()
    {
        return mLast;
    }

    final int remaining()
    {
        return mPayload.remaining();
    }

    final void setModuleID(byte aModuleID)
    {
        mModuleID = aModuleID;
    }

    final void setModuleVersion(byte aModuleVersion)
    {
        mModuleVersion = aModuleVersion;
    }

    /** Writes the header and the payload written so far. */
    final void writeTo(OutputStream aOut) throws IOException
    {
        ByteBuffer h = ByteBuffer.wrap(mBlock, 0, CMP_HEADER_SIZE);
        h.put(CMP_HEADER_VERSION).put(mLast ? TRUE : FALSE).putShort((short) mPayload.position());
        h.putInt(mSequence).put(mModuleID).put(mModuleVersion).putShort((short) 0).putInt(0);
        aOut.write(mBlock, 0, CMP_HEADER_SIZE + mPayload.position());
        aOut.flush();
    }

    /** Reads one packet; its sequence number must follow the one read before. */
    final void readFrom(DataInputStream aIn) throws IOException, SQLException
    {
        boolean first = mLast;
        aIn.readFully(mBlock, 0, CMP_HEADER_SIZE);
        ByteBuffer h = ByteBuffer.wrap(mBlock, 0, CMP_HEADER_SIZE);
        ex.test(h.get() != CMP_HEADER_VERSION, ES_08S01, mFixmsg[34]);
        mLast = h.get() != FALSE;
        int length = h.getShort() & 0xFFFF;
        int sequence = h.getInt();
        ex.test(length > CMB_PAYLOAD_MAX, ES_08S01, mFixmsg[35]);
        ex.test(sequence != (first ? 0 : mSequence + 1), ES_08S01, mBugmsg[1]);
        mSequence = sequence;
        aIn.readFully(mBlock, CMP_HEADER_SIZE, length);
        mPayload.clear().limit(length);
    }

    /* ------------------------------------------------
     *  Writing
     * ----------------------------------------------*/

    /** Writes an op code and keeps it for continuation packets. */
    final void op(byte aOp)
    {
        op = aOp;
        mPayload.put(aOp);
    }

    final void putByte(byte v)
    {
        mPayload.put(v);
    }

    final void putShort(short v)
    {
        mPayload.putShort(v);
    }

    final void putInt(int v)
    {
        mPayload.putInt(v);
    }

    /** Writes the low 32 bits. */
    final void putInt(long v)
    {
        mPayload.putInt((int) v);
    }

    final void putLong(long v)
    {
        mPayload.putLong(v);
    }

    final void putFloat(float v)
    {
        mPayload.putFloat(v);
    }

    final void putDouble(double v)
    {
        mPayload.putDouble(v);
    }

    final void putBytes(byte[] v, int aOffset, int aLength)
    {
        mPayload.put(v, aOffset, aLength);
    }

    /**
     * Writes one chunk of aBuffer, as much as this packet holds: int offset (the buffer's
     * position), short size, byte flag (0 = more chunks follow), then the bytes.
     *
     * @return true when bytes of aBuffer remain for another chunk.
     */
    final boolean put(ByteBuffer aBuffer)
    {
        int size = Math.min(remaining() - 7, aBuffer.remaining());
        boolean more = size < aBuffer.remaining();
        ByteBuffer chunk = aBuffer.duplicate();
        chunk.limit(chunk.position() + size);
        mPayload.putInt(aBuffer.position()).putShort((short) size).put(more ? FALSE : TRUE);
        mPayload.put(chunk);
        aBuffer.position(chunk.position());
        return more;
    }

    /* ------------------------------------------------
     *  Reading
     * ----------------------------------------------*/

    final byte get()
    {
        return mPayload.get();
    }

    final Byte getByte()
    {
        return mPayload.get();
    }

    final Short getShort()
    {
        return mPayload.getShort();
    }

    final Integer getInteger()
    {
        return mPayload.getInt();
    }

    final Long getLong()
    {
        return mPayload.getLong();
    }

    final Float getFloat()
    {
        return mPayload.getFloat();
    }

    final Double getDouble()
    {
        return mPayload.getDouble();
    }

    final short shortValue()
    {
        return mPayload.getShort();
    }

    final int intValue()
    {
        return mPayload.getInt();
    }

    final long longValue()
    {
        return mPayload.getLong();
    }

    final float floatValue()
    {
        return mPayload.getFloat();
    }

    final double doubleValue()
    {
        return mPayload.getDouble();
    }

    final void getBytes(byte[] b, int aOffset, int aLength)
    {
        mPayload.get(b, aOffset, aLength);
    }

    /**
     * Reads a datetime field (short year, byte month, day, hour, minute, second, int
     * microseconds, short time zone) in the zone of aCalendar, or the default zone when null.
     */
    final Timestamp getTimestamp(Calendar aCalendar)
    {
        Calendar c = aCalendar == null ? Calendar.getInstance() : (Calendar) aCalendar.clone();
        c.clear();
        c.set(mPayload.getShort(), mPayload.get() - 1, mPayload.get(), mPayload.get(),
              mPayload.get(), mPayload.get());
        Timestamp ts = new Timestamp(c.getTimeInMillis());
        ts.setNanos(mPayload.getInt() * 1000);
        mPayload.getShort();
        return ts;
    }
}
