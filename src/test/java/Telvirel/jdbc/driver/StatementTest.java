/*
 * Tests connections and plain Statement use through the driver against the server that StandIn
 * starts. The covered ground includes connection properties and login failure, a refused isolation
 * level ending the session on the server, update counts and result switching, fetch size and row
 * limits, batches, and commit and rollback seen from a second connection. The static helpers
 * isolation and count are also used by other test classes: isolation reads the level the server
 * reports for the session, and count returns a table's row count.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * Connections and plain statements against the stand-in server.
 */
public class StatementTest
{
    @Test
    public void connectWithPropertiesAndDisconnect() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("user", "SYS");
        p.setProperty("password", "manager");
        // The driver reads its own property names: autocommit off, isolation level 8, and a
        // default fetch size of 2.
        p.setProperty("AUTO_COMMIT", "false");
        p.setProperty("ISOLATION_LEVEL", "8");
        p.setProperty("FETCH_ENOUGH", "2");
        Connection con = DriverManager.getConnection(StandIn.url(), p);
        assertFalse(con.getAutoCommit());
        // Level 8 is the value of Connection.TRANSACTION_SERIALIZABLE, so the property maps
        // directly onto the JDBC constant.
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
        assertEquals("SERIALIZABLE", isolation(con));
        // The FETCH_ENOUGH property becomes the fetch size of new statements.
        assertEquals(2, con.createStatement().getFetchSize());
        con.close();
        assertTrue(con.isClosed());
    }

    /** The session's isolation level as the server has it. */
    static String isolation(Connection con) throws SQLException
    {
        // The server's own view of the level is read, so the check does not rely only on the
        // driver's cached value.
        ResultSet rs = con.createStatement().executeQuery("VALUES SESSION_ISOLATION_LEVEL()");
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    public void wrongPasswordRefused() throws Exception
    {
        try
        {
            DriverManager.getConnection(StandIn.url(), "SYS", "wrong");
            fail("logged in with a wrong password");
        }
        catch (SQLException e)
        {
            // The check ignores case and looks only for the phrase, so the exact message wording
            // can vary.
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("invalid authorization"));
        }
    }

    @Test(timeout = 10000)
    public void refusedIsolationLevelEndsTheSession() throws Exception
    {
        try (Connection sys = StandIn.connect())
        {
            // A separate user is created so its sessions can be counted apart from the SYS
            // connection.
            StandIn.run(sys, "DROP USER STLEVEL", "CREATE USER STLEVEL PASSWORD 'pw'");
            Properties p = new Properties();
            p.setProperty("user", "STLEVEL");
            p.setProperty("password", "pw");
            p.setProperty("ISOLATION_LEVEL", String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED));
            try
            {
                // getConnection is called inside the failure message, so fail is reached only if
                // the connection is unexpectedly made.
                fail("read uncommitted accepted: " + DriverManager.getConnection(StandIn.url(), p));
            }
            catch (SQLException e)
            {
                assertEquals("HYC00", e.getSQLState());
            }
            // The loop polls until the server has no session left for STLEVEL; the 10000 ms test
            // timeout bounds the wait.
            String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS WHERE USER_NAME = 'STLEVEL'";
            while (!DataSourceTest.value(sys, sessions).equals("0"))
                Thread.sleep(50);
        }
    }

    @Test
    public void updatesCountRows() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            StandIn.run(con, "DROP TABLE st_count");
            // DDL reports an update count of 0.
            assertEquals(0, st.executeUpdate("CREATE TABLE st_count (id INT, v INT)"));
            assertEquals(3, st.executeUpdate("INSERT INTO st_count VALUES (1, 0), (2, 0), (3, 5)"));
            assertEquals(2, st.executeUpdate("UPDATE st_count SET v = 1 WHERE v = 0"));

            assertFalse(st.execute("DELETE FROM st_count WHERE id = 3"));
            // The delete's count is returned once; a second call gives -1, meaning no more
            // results.
            assertEquals(1, st.getUpdateCount());
            assertEquals(-1, st.getUpdateCount());
            assertNull(st.getResultSet());

            assertTrue(st.execute("SELECT id FROM st_count ORDER BY id"));
            // A query result carries no update count, so -1 is expected.
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // After the single result set there are no more results, so getMoreResults returns
            // false.
            assertFalse(st.getMoreResults());
        }
    }

    @Test
    public void queryRefusesUpdateAndUpdateRefusesQuery() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            try
            {
                st.executeUpdate("VALUES 1");
                fail("query accepted by executeUpdate");
            }
            catch (SQLException e)
            {
                assertEquals("HY010", e.getSQLState());
            }
            try
            {
                st.executeQuery("CREATE TABLE st_never (i INT)");
                fail("DDL accepted by executeQuery");
            }
            catch (SQLException e)
            {
                assertEquals("HY010", e.getSQLState());
            }
        }
    }

    @Test
    public void fetchSizeAndMaxRows() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            StandIn.run(con, "DROP TABLE st_rows", "CREATE TABLE st_rows (id INT)");
            for (int i = 1; i <= 7; i++)
                st.executeUpdate("INSERT INTO st_rows VALUES (" + i + ")");

            // Seven rows with a fetch size of 2 need several fetches, and the loop checks that ids
            // come back in order across them.
            st.setFetchSize(2);
            ResultSet rs = st.executeQuery("SELECT id FROM st_rows ORDER BY id");
            int n = 0;
            while (rs.next())
                assertEquals(++n, rs.getInt("ID"));
            assertEquals(7, n);

            // setMaxRows limits the rows given out even though the table holds seven.
            st.setMaxRows(3);
            rs = st.executeQuery("SELECT id FROM st_rows ORDER BY id");
            n = 0;
            while (rs.next())
                n++;
            assertEquals(3, n);
        }
    }

    @Test
    public void badSqlCarriesServerMessage() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            // The unknown table name is unquoted, so the server's message names it in upper case.
            st.executeQuery("SELECT * FROM st_no_such_table");
            fail("bad SQL accepted");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("ST_NO_SUCH_TABLE"));
        }
    }

    @Test
    public void batchCountsAndFailure() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            StandIn.run(con, "DROP TABLE st_batch", "CREATE TABLE st_batch (id INT PRIMARY KEY)");
            st.addBatch("INSERT INTO st_batch VALUES (1)");
            st.addBatch("INSERT INTO st_batch VALUES (2), (3)");
            // The second statement inserts two rows, so the counts are 1 and 2.
            assertArrayEquals(new int[] { 1, 2 }, st.executeBatch());
            assertNotNull(st.getWarnings());
            // the batch is reset once executeBatch returns, whether it succeeds or fails

            st.addBatch("INSERT INTO st_batch VALUES (4)");
            st.addBatch("INSERT INTO st_batch VALUES (1)");
            st.addBatch("INSERT INTO st_batch VALUES (5)");
            try
            {
                st.executeBatch();
                fail("duplicate key accepted");
            }
            catch (BatchUpdateException e)
            {
                // Unlike the prepared batch, the plain batch goes on past the duplicate id 1: ids
                // 4 and 5 each count 1 and only the middle entry is EXECUTE_FAILED.
                assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
                assertNotNull(e.getNextException());
            }
            // The earlier failure leaves the batch empty, so only this statement runs.
            st.addBatch("INSERT INTO st_batch VALUES (6)");
            assertArrayEquals(new int[] { 1 }, st.executeBatch());
            // Ids 1, 2, 3, 4, 5 and 6 give six rows.
            assertEquals(6, count(con, "st_batch"));
        }
    }

    @Test
    public void transactionsSeenFromAnotherConnection() throws Exception
    {
        try (Connection a = StandIn.connect(); Connection b = StandIn.connect())
        {
            StandIn.run(a, "DROP TABLE st_tx", "CREATE TABLE st_tx (id INT)");
            a.setAutoCommit(false);
            Statement st = a.createStatement();
            st.executeUpdate("INSERT INTO st_tx VALUES (1)");
            // With autocommit off, the uncommitted insert is not visible to connection b.
            assertEquals(0, count(b, "st_tx"));
            a.commit();
            assertEquals(1, count(b, "st_tx"));
            st.executeUpdate("INSERT INTO st_tx VALUES (2)");
            // The rollback drops only the second insert; the committed row stays, as both
            // connections see.
            a.rollback();
            assertEquals(1, count(b, "st_tx"));
            assertEquals(1, count(a, "st_tx"));

            // The transaction is ended before the isolation level changes.
            a.commit();
            a.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, a.getTransactionIsolation());
            assertEquals("SERIALIZABLE", isolation(a));
            // Changing the isolation level leaves autocommit off.
            assertFalse(a.getAutoCommit());
            try
            {
                // READ_UNCOMMITTED is refused here too, as at connect time, with the same
                // SQLState.
                a.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                fail("read uncommitted accepted");
            }
            catch (SQLException e)
            {
                assertEquals("HYC00", e.getSQLState());
            }
        }
    }

    /**
     * The table name is concatenated into the SQL, so callers pass only fixed test table names;
     * closing the statement also closes its result set.
     */
    static int count(Connection con, String table) throws SQLException
    {
        try (Statement st = con.createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table);
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    public void explainPlan() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            ((ABConnection) con).setExplainPlan(true);
            st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES");
            String plan = ((ABStatement) st).getExplainPlan();
            // The plan must mention the table the query reads; the check is case-insensitive.
            assertTrue(plan, plan.toLowerCase().contains("tables"));
        }
    }
}
