/*
 * Tests driver behaviour that is mostly reached without a server: the version banner, URL parsing
 * and rebuilding, refusals of bad or foreign URLs and low ports, and a closed port. Only
 * nativeSqlConvertsCallEscape opens a connection, to check how JDBC escape syntax is rewritten.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * The driver's start: version line, URLs, and the refusals that need no server.
 */
public class DriverTest
{
    @Test
    public void versionMainPrintsDriverInfo()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures System.out, and the finally block restores it so later tests print normally
        // even if main throws.
        System.setOut(new PrintStream(buf));
        try
        {
            version.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().startsWith(
                " JDBC Driver Info :  Telvirel Ver = 5.1.5.24 for JavaVM v1.4, CMP:5.4.5, $Revision: 14502 $"));
    }

    @Test
    public void urlParsedAndBuiltBack() throws SQLException
    {
        // parse splits the URL into serverName, portNumber and databaseName properties, and getUrl
        // puts them back together unchanged.
        Properties p = aTokenizer.parse("jdbc:Telvirel://db.example:21000/sales");
        assertEquals("db.example", p.getProperty("serverName"));
        assertEquals("21000", p.getProperty("portNumber"));
        assertEquals("sales", p.getProperty("databaseName"));
        assertEquals("jdbc:Telvirel://db.example:21000/sales", aTokenizer.getUrl(p));

        Properties hostOnly = aTokenizer.parse("jdbc:Telvirel://h");
        assertEquals("h", hostOnly.getProperty("serverName"));
        assertNull(hostOnly.getProperty("portNumber"));
        // Without port or database, getUrl fills in port 20300 and database JDBC, though parse set
        // no portNumber.
        assertEquals("jdbc:Telvirel://h:20300/JDBC", aTokenizer.getUrl(hostOnly));
    }

    @Test
    public void badAndForeignUrls() throws SQLException
    {
        try
        {
            aTokenizer.parse("jdbc:Telvirel://h:port/db");
            fail("non-numeric port accepted");
        }
        catch (SQLException e)
        {
            // The message is compared to the fixed text at index 29 instead of a literal.
            assertTrue(e.getMessage().contains(SQLStates.mFixmsg[29]));
        }
        // A URL of another subprotocol yields null, as the JDBC Driver contract requires, so
        // DriverManager can try other drivers.
        assertNull(new ABDriver().connect("jdbc:other://h/db", new Properties()));
    }

    @Test
    public void portBelow1024RefusedWithoutNetwork()
    {
        // The host can't be resolved: reaching the network would fail in another way.
        try
        {
            DriverManager.getConnection("jdbc:Telvirel://no-such-host.invalid:1023/mydb", "SYS", "manager");
            fail("port 1023 accepted");
        }
        catch (SQLException e)
        {
            // HY024 must come before any lookup of the host, which the .invalid name would make
            // fail differently.
            assertEquals("HY024", e.getSQLState());
        }
    }

    @Test
    public void closedPortEndsInSQLException() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        try
        {
            DriverManager.getConnection("jdbc:Telvirel://localhost:" + port + "/mydb", "SYS", "manager");
            fail("connected to a closed port");
        }
        catch (SQLException e)
        {
            // 08001 means the client could not establish the connection.
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    public void nativeSqlConvertsCallEscape() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // The call escape becomes execute, leading blanks are dropped and braces inside a
            // quoted string stay as they are.
            assertEquals("execute p(?, 'a{b}')", con.nativeSQL("  {call p(?, 'a{b}')}"));
            // Text after the closing brace of a call escape is dropped, as "tail" shows.
            assertEquals("execute q", con.nativeSQL("{ CALL q} tail"));
            assertEquals("select '{call x}' from t", con.nativeSQL("select '{call x}' from t"));
            assertEquals("select '2020-01-02'", con.nativeSQL("select {d '2020-01-02'}"));
            assertEquals("values ucase('x')", con.nativeSQL("values {fn ucase('x')}"));
            // A date escape with no literal yields nothing in its place.
            assertEquals("select ", con.nativeSQL("select {d}"));
        }
    }
}
