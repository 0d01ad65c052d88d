package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB value. A fetched one (or an out parameter) is a locator on the server, read and written
 * through the cmp lob* calls. One made by a PreparedStatement setter holds the client-side data
 * (its link: a byte array or a stream) until the execution hands it a locator, then uploads it.
 */
class Blob implements java.sql.Blob
{
    // The server's handle of the value; 0 until init().
    private long mLocator;

    // The session the locator belongs to; null while the value is only client-side.
    private cmp mChannel;

    // The client-side data: byte[] or InputStream, null when none.
    private Object mLink;

    // The bytes to take from a stream link; -1 means up to its end.
    private long mLinkLength = -1;

    // The server length, -1 until asked. Writes through the locator drop it.
    private long mLength = -1;

    private boolean mNull;

    /**
     * An empty value; BindMeta fills it with init() or setNull() from the wire.
     */
    Blob()
    {
    }

    /**
     * A value held on the client until it is uploaded.
     *
     * @param aLink byte[] or InputStream.
     * @param aLength the bytes to take from a stream, -1 for all.
     */
    Blob(Object aLink, long aLength)
    {
        mLink = aLink;
        mLinkLength = aLength;
    }

    /**
     * Binds the value to a locator the server sent (tag 23).
     */
    final void init(long aLocator, cmp aChannel)
    {
        mLocator = aLocator;
        mChannel = aChannel;
        mLength = -1;
        mNull = false;
    }

    /**
     * Readies the value for reading: a row may hold the same object across fetches, so the length
     * is asked again rather than taken from an earlier value.
     */
    final void open()
    {
        mLength = -1;
    }

    final long locator()
    {
        return mLocator;
    }

    /**
     * The client-side data still to upload, or null.
     */
    final Object link()
    {
        return mLink;
    }

    final boolean isNull()
    {
        return mNull;
    }

    final void setNull()
    {
        mNull = true;
        mLocator = 0;
        mChannel = null;
        mLink = null;
    }

    /**
     * Writes the client-side data through the locator the execution has just sent back. The
     * server's LOB for a bound parameter is new and empty, so the data goes at offset 0 with
     * current length 0: lobPut then takes the new size from the data.
     */
    final void upload() throws SQLException
    {
        if (mLink == null)
        {
            return;
        }
        ex.test(mChannel == null, SQLStates.ES_0F001);
        mChannel.lobPut(mLocator, 0, 0, ByteBuffer.wrap(data()));
        mLength = -1;
    }

    /**
     * The client-side data as bytes. A stream can be read once only, so what it gave replaces it
     * as the link.
     */
    private byte[] data() throws SQLException
    {
        if (mLink instanceof InputStream)
        {
            InputStream s = (InputStream) mLink;
            try
            {
                mLink = (mLinkLength < 0) ? s.readAllBytes() : s.readNBytes((int) mLinkLength);
            }
            catch (IOException e)
            {
                ex.exception(SQLStates.ES_HY000, e.getMessage());
            }
        }
        return (byte[]) mLink;
    }

    /* ------------------------------------------------
     *  java.sql.Blob
     * ----------------------------------------------*/

    public long length() throws SQLException
    {
        if (mNull)
        {
            return 0;
        }
        if (mChannel == null)
        {
            return data().length;
        }
        if (mLength < 0)
        {
            mLength = mChannel.lobSize(mLocator);
        }
        return mLength;
    }

    /**
     * @param aPos the first byte, from 1.
     * @return the bytes read, fewer when the value ends first; null for a null value.
     */
    public byte[] getBytes(long aPos, int aLength) throws SQLException
    {
        if (mNull)
        {
            return null;
        }
        if (mChannel == null)
        {
            byte[] s = data();
            int sFrom = (int) Math.min(aPos - 1, s.length);
            return Arrays.copyOfRange(s, sFrom, (int) Math.min((long) sFrom + aLength, s.length));
        }
        byte[] s = new byte[aLength];
        // Wire offsets are 0-based.
        int sRead = mChannel.lobGet(mLocator, aPos - 1, s, 0, aLength);
        return (sRead == aLength) ? s : Arrays.copyOf(s, sRead);
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return getBinaryStream(1, length());
    }

    public InputStream getBinaryStream(long aPos, long aLength) throws SQLException
    {
        byte[] s = getBytes(aPos, (int) aLength);
        return (s == null) ? null : new ByteArrayInputStream(s);
    }

    public int setBytes(long aPos, byte[] aBytes) throws SQLException
    {
        return setBytes(aPos, aBytes, 0, aBytes.length);
    }

    /**
     * Writes over the value from aPos (from 1) through the locator; bytes past the written ones
     * stay.
     */
    public int setBytes(long aPos, byte[] aBytes, int aOffset, int aLength) throws SQLException
    {
        ex.test(mChannel == null, SQLStates.ES_0F001);
        mChannel.lobPut(mLocator, aPos - 1, length(), ByteBuffer.wrap(aBytes, aOffset, aLength));
        mLength = -1;
        return aLength;
    }

    public void truncate(long aLength) throws SQLException
    {
        ex.test(mChannel == null, SQLStates.ES_0F001);
        mChannel.lobTruncate(mLocator, length(), aLength);
        mLength = -1;
    }

    public void free() throws SQLException
    {
        if (mChannel != null)
        {
            mChannel.lobFree(mLocator);
        }
        mChannel = null;
        mLocator = 0;
        mLink = null;
    }

    // Not supported.
    public long position(byte[] pattern, long start) throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public long position(java.sql.Blob pattern, long start) throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public OutputStream setBinaryStream(long pos) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
}
