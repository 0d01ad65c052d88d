package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * The driver of <code>jdbc:Telvirel://host[:port][/database]</code> URLs. It is registered with
 * {@link DriverManager} when the class is loaded, by Class.forName or through
 * META-INF/services/java.sql.Driver.
 */
public class ABDriver implements java.sql.Driver
{
    static
    {
        try
        {
            DriverManager.registerDriver(new ABDriver());
        }
        catch (SQLException e)
        {
            // registerDriver throws only for a null driver.
        }
    }

    /**
     * @return a connection, or null when the URL is not a Telvirel URL, so that DriverManager
     *         goes on to the next driver.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        // A copy, so the caller's properties are not changed by the URL or by the connection
        // (which sets encoding).
        Properties s = new Properties();
        if (info != null)
        {
            s.putAll(info);
        }
        s.putAll(aTokenizer.parse(url));
        return new ABConnection(s);
    }

    public boolean acceptsURL(String url)
    {
        return aTokenizer.accepts(url);
    }

    /**
     * The properties the connection reads besides those of the URL.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        String[][] sNames = {
            { "user", "user name" },
            { "password", "password" },
            { "encoding", "charset of the session, a Java charset name; default: the JVM's" },
            { "AUTO_COMMIT", "true or false; default true" },
            { "ISOLATION_LEVEL", "2, 4 or 8 (Connection.TRANSACTION_...); default 2" },
            { "DATE_FORMAT", "date format of the session" },
            { "APP_INFO", "application information shown by the server" },
            { "FETCH_ENOUGH", "rows per fetch" } };
        DriverPropertyInfo[] s = new DriverPropertyInfo[sNames.length];

        for (int i = 0; i < sNames.length; i++)
        {
            s[i] = new DriverPropertyInfo(sNames[i][0],
                                          info == null ? null : info.getProperty(sNames[i][0]));
            s[i].description = sNames[i][1];
        }
        return s;
    }

    public int getMajorVersion()
    {
        return versionPart(0);
    }

    public int getMinorVersion()
    {
        return versionPart(1);
    }

    /** A part of version.pkgVersion: "5.1.5.24" gives 5 for 0 and 1 for 1. */
    static int versionPart(int aIndex)
    {
        return Integer.parseInt(version.pkgVersion.split("\\.")[aIndex]);
    }

    /** The driver does not pass the JDBC compliance tests (no updatable result sets, for one). */
    public boolean jdbcCompliant()
    {
        return false;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(SQLStates.msg[SQLStates.ES_0A000], SQLStates.status[SQLStates.ES_0A000]);
    }
}
