package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The Telvirel URL, <code>jdbc:Telvirel://host[:port][/database]</code>, taken apart into the
 * connection properties serverName, portNumber and databaseName, and put together again.
 */
class aTokenizer
{
    static final String PREFIX = "jdbc:Telvirel://";

    /**
     * Whether the URL names this driver. The prefix is compared without regard to case, as URL
     * schemes are; the rest is checked by parse.
     */
    static boolean accepts(String aUrl)
    {
        return aUrl != null && aUrl.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * @return serverName, and portNumber and databaseName when the URL gives them.
     * @throws SQLException
     *         for a wrong prefix, an empty host or a port that is not a number.
     */
    static Properties parse(String aUrl) throws SQLException
    {
        Properties s = new Properties();

        ex.test(!accepts(aUrl), SQLStates.ES_08001, SQLStates.mFixmsg[29] + aUrl);
        String sRest = aUrl.substring(PREFIX.length());
        int sSlash = sRest.indexOf('/');
        String sHost = sSlash < 0 ? sRest : sRest.substring(0, sSlash);
        int sColon = sHost.indexOf(':');

        if (sColon >= 0)
        {
            String sPort = sHost.substring(sColon + 1);
            try
            {
                // Parsed here only to refuse a malformed URL; ABConnection checks the range.
                Integer.parseInt(sPort);
            }
            catch (NumberFormatException e)
            {
                ex.exception(SQLStates.ES_08001, SQLStates.mFixmsg[29] + aUrl);
            }
            s.setProperty("portNumber", sPort);
            sHost = sHost.substring(0, sColon);
        }
        ex.test(sHost.length() == 0, SQLStates.ES_08001, SQLStates.mFixmsg[29] + aUrl);
        s.setProperty("serverName", sHost);
        // "host/" names no database, so the default applies as when the slash is missing.
        if (sSlash >= 0 && sSlash + 1 < sRest.length())
        {
            s.setProperty("databaseName", sRest.substring(sSlash + 1));
        }
        return s;
    }

    /**
     * The URL of a connection's properties, with the defaults of ABConnection's constructor for
     * what they lack.
     */
    static String getUrl(Properties aProp)
    {
        return PREFIX + aProp.getProperty("serverName", "localhost")
            + ":" + aProp.getProperty("portNumber", "20300")
            + "/" + aProp.getProperty("databaseName", "JDBC");
    }
}
