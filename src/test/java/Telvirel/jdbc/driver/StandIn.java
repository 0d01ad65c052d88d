package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import cmstub.CMServer;

/**
 * Starts the stand-in CM server once for all tests, on a free loopback port.
 */
final class StandIn
{
    private static CMServer server;

    static synchronized int port() throws Exception
    {
        if (server == null)
            server = CMServer.start(0);
        return server.getPort();
    }

    /** Statements and open cursors the server holds. */
    static int[] held()
    {
        return server.held();
    }

    static String url() throws Exception
    {
        return "jdbc:Telvirel://localhost:" + port() + "/mydb";
    }

    static Connection connect() throws Exception
    {
        return DriverManager.getConnection(url(), "SYS", "manager");
    }

    /** Runs each statement, ignoring failures (for DROP of what may not exist). */
    static void run(Connection con, String... sql) throws SQLException
    {
        try (Statement st = con.createStatement())
        {
            for (String s : sql)
            {
                try
                {
                    st.execute(s);
                }
                catch (SQLException e)
                {
                    if (!s.startsWith("DROP"))
                        throw e;
                }
            }
        }
    }
}
