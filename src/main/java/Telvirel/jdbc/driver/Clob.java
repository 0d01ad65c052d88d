package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A CLOB value. A fetched one (or an out parameter) is a locator on the server, read and written
 * through the cmp lob* calls, its bytes in the session charset. One made by a PreparedStatement
 * setter holds the client-side text (its link: a String or a Reader) until the execution hands it
 * a locator, then uploads it. Positions and lengths are in characters, as JDBC has them; the
 * server is asked for the byte position where a write or a truncation needs one.
 */
class Clob implements java.sql.Clob
{
    // The server's handle of the value; 0 until setLocator().
    private long mLocator;

    // The session the locator belongs to; null while the value is only client-side.
    private cmp mChannel;

    // The client-side text: String or Reader, null when none.
    private Object mLink;

    // The characters to take from a reader; -1 means up to its end.
    private long mLinkLength = -1;

    private boolean mNull;

    /**
     * An empty value; BindMeta fills it with setLocator() or setNull() from the wire.
     */
    Clob()
    {
    }

    /**
     * A value held on the client until it is uploaded.
     *
     * @param aLink String or Reader.
     * @param aLength the characters to take from a reader, -1 for all.
     */
    Clob(Object aLink, long aLength)
    {
        mLink = aLink;
        mLinkLength = aLength;
    }

    /**
     * Binds the value to a locator the server sent (tag 23).
     */
    final void setLocator(long aLocator, cmp aChannel)
    {
        mLocator = aLocator;
        mChannel = aChannel;
        mNull = false;
    }

    final long locator()
    {
        return mLocator;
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
     * Writes the client-side text, encoded in the session charset, through the locator the
     * execution has just sent back. The server's LOB for a bound parameter is new and empty, so
     * the data goes at offset 0 with current length 0: lobPut then takes the new size from the
     * data.
     */
    final void upload() throws SQLException
    {
        if (mLink == null)
        {
            return;
        }
        ex.test(mChannel == null, SQLStates.ES_0F001);
        mChannel.lobPut(mLocator, 0, 0, ByteBuffer.wrap(mChannel.getEncoder().encode(text())));
    }

    /**
     * The client-side text as a String. A reader can be read once only, so what it gave replaces
     * it as the link.
     */
    private String text() throws SQLException
    {
        if (mLink instanceof Reader)
        {
            Reader r = (Reader) mLink;
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            try
            {
                while (mLinkLength < 0 || sb.length() < mLinkLength)
                {
                    long sWant = (mLinkLength < 0) ? buf.length : mLinkLength - sb.length();
                    int n = r.read(buf, 0, (int) Math.min(buf.length, sWant));
                    if (n < 0)
                    {
                        break;
                    }
                    sb.append(buf, 0, n);
                }
            }
            catch (IOException e)
            {
                ex.exception(SQLStates.ES_HY000, e.getMessage());
            }
            mLink = sb.toString();
        }
        return (String) mLink;
    }

    /**
     * The byte position of a character position (both 0-based) on the server.
     */
    private long bytePos(long aCharPos) throws SQLException
    {
        return (aCharPos == 0) ? 0 : mChannel.lobBytePos(mLocator, aCharPos);
    }

    /**
     * The whole value, so that BindMeta.getString reads a CLOB column as its text; null for a null
     * value.
     */
    public String toString()
    {
        try
        {
            return mNull ? null : getSubString(1, (int) length());
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /* ------------------------------------------------
     *  java.sql.Clob
     * ----------------------------------------------*/

    /**
     * @return the length in characters.
     */
    public long length() throws SQLException
    {
        if (mNull)
        {
            return 0;
        }
        if (mChannel == null)
        {
            return text().length();
        }
        return mChannel.lobCharLength(mLocator);
    }

    /**
     * @param aPos the first character, from 1.
     * @return the text read, shorter when the value ends first; null for a null value.
     */
    public String getSubString(long aPos, int aLength) throws SQLException
    {
        if (mNull)
        {
            return null;
        }
        if (mChannel == null)
        {
            String s = text();
            int sFrom = (int) Math.min(aPos - 1, s.length());
            return s.substring(sFrom, (int) Math.min((long) sFrom + aLength, s.length()));
        }
        ABEncoder sEncoder = mChannel.getEncoder();
        byte[] s = new byte[aLength * sEncoder.maxBytesPerChar()];
        int[] sChars = new int[1];
        // Wire positions are 0-based.
        int sRead = mChannel.lobGet3(mLocator, aPos - 1, s, 0, aLength, sChars);
        return sEncoder.decode(s, 0, sRead);
    }

    public Reader getCharacterStream() throws SQLException
    {
        return getCharacterStream(1, length());
    }

    public Reader getCharacterStream(long aPos, long aLength) throws SQLException
    {
        String s = getSubString(aPos, (int) aLength);
        return (s == null) ? null : new StringReader(s);
    }

    public InputStream getAsciiStream() throws SQLException
    {
        String s = getSubString(1, (int) length());
        return (s == null) ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public int setString(long aPos, String aStr) throws SQLException
    {
        return setString(aPos, aStr, 0, aStr.length());
    }

    /**
     * Writes over the value from character aPos (from 1) through the locator; the text past the
     * written bytes stays.
     */
    public int setString(long aPos, String aStr, int aOffset, int aLength) throws SQLException
    {
        ex.test(mChannel == null, SQLStates.ES_0F001);
        byte[] s = mChannel.getEncoder().encode(aStr.substring(aOffset, aOffset + aLength));
        long sBytePos = bytePos(aPos - 1);
        mChannel.lobPut(mLocator, sBytePos, mChannel.lobSize(mLocator), ByteBuffer.wrap(s));
        return aLength;
    }

    /**
     * @param aLength the characters to keep.
     */
    public void truncate(long aLength) throws SQLException
    {
        ex.test(mChannel == null, SQLStates.ES_0F001);
        long sBytePos = bytePos(aLength);
        mChannel.lobTruncate(mLocator, mChannel.lobSize(mLocator), sBytePos);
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
    public long position(String searchstr, long start) throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public long position(java.sql.Clob searchstr, long start) throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public OutputStream setAsciiStream(long pos) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public Writer setCharacterStream(long pos) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
}
