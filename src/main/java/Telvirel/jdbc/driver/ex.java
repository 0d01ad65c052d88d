package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Error and warning maker of the driver. The short code is an ES_ index of SQLStates: the
 * SQLState is status[code] and the text msg[code] followed by the given text.
 */
class ex implements SQLStates
{
    private SQLWarning mWarnings;

    /**
     * Throws the exception of the code when the condition holds.
     */
    static void test(boolean aCondition, short aCode) throws SQLException
    {
        if (aCondition)
            exception(aCode);
    }

    static void test(boolean aCondition, short aCode, String aText) throws SQLException
    {
        if (aCondition)
            exception(aCode, aText);
    }

    static void exception(short aCode) throws SQLException
    {
        throw exception(aCode, null, 0);
    }

    static void exception(short aCode, String aText) throws SQLException
    {
        throw exception(aCode, aText, 0);
    }

    /**
     * Builds the exception without throwing it, so a caller can chain several.
     */
    static SQLException exception(short aCode, String aText, int aVendorCode)
    {
        return new SQLException(text(aCode, aText), status[aCode], aVendorCode);
    }

    private static String text(short aCode, String aText)
    {
        if (aText == null)
            return msg[aCode];
        return msg[aCode].length() == 0 ? aText : msg[aCode] + " " + aText;
    }

    /**
     * Adds a warning to the chain of this instance.
     */
    void warning(short aCode, String aText)
    {
        SQLWarning w = new SQLWarning(text(aCode, aText), status[aCode]);
        if (mWarnings == null)
            mWarnings = w;
        else
            mWarnings.setNextWarning(w);
    }

    SQLWarning getWarnings()
    {
        return mWarnings;
    }

    void clearWarnings()
    {
        mWarnings = null;
    }
}
