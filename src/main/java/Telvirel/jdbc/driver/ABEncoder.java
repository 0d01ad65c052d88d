package Telvirel.jdbc.driver;

import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * The session's character set: turns strings into the bytes sent on the wire and back.
 */
class ABEncoder implements SQLStates
{
    private final Charset mCharset;

    /**
     * @param aCharset a Java charset name such as "UTF8", or null for the JVM default.
     */
    ABEncoder(String aCharset) throws SQLException
    {
        Charset cs = null;
        try
        {
            cs = aCharset == null ? Charset.defaultCharset() : Charset.forName(aCharset.trim());
        }
        catch (IllegalArgumentException e)
        {
            ex.exception(ES_2C000, mFixmsg[43] + " " + aCharset);
        }
        mCharset = cs;
    }

    final byte[] encode(String aString)
    {
        return aString.getBytes(mCharset);
    }

    final String decode(byte[] aBytes, int aOffset, int aLength)
    {
        return new String(aBytes, aOffset, aLength, mCharset);
    }

    /** The most bytes one character can take. */
    final int maxBytesPerChar()
    {
        return (int) Math.ceil(mCharset.newEncoder().maxBytesPerChar());
    }

    final String name()
    {
        return mCharset.name();
    }
}
