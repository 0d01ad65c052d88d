/*
 * Tests the plain DataSource and the pooled ABConnectionPoolDataSource against a running server.
 * Most tests build a pool with pool(), set sizes or timing, and read results back through value,
 * which returns the first column of the first row. Several assertions look straight at the pool's
 * available and used collections to see how many physical connections it holds. Fail-over tests
 * use deadUrl, a local port that was free a moment ago and has nothing listening on it.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Reference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plain and pooled data sources: settings, reuse, pool sizes, waiting, idle reclaim and fail-over.
 */
public class DataSourceTest
{
    @BeforeClass
    public static void createUser() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // POOLUSER with password pw is the second login used by getConnectionAsAnotherUser.
            StandIn.run(con, "DROP USER POOLUSER", "CREATE USER POOLUSER PASSWORD 'pw'");
        }
    }

    /** The first value of the first row of a query. */
    static String value(Connection con, String sql) throws SQLException
    {
        ResultSet rs = con.createStatement().executeQuery(sql);
        // Fails the test when the query returns no row, rather than returning null.
        assertTrue(rs.next());
        return rs.getString(1);
    }

    static ABConnectionPoolDataSource pool() throws Exception
    {
        ABConnectionPoolDataSource ds = new ABConnectionPoolDataSource();
        ds.setUrl(StandIn.url());
        ds.setUser("SYS");
        ds.setPassword("manager");
        return ds;
    }

    /** A port nobody listens on. */
    static String deadUrl() throws Exception
    {
        // Binding port 0 lets the system pick a free port; leaving the try block closes the
        // socket, so the port is free again with nothing listening.
        try (ServerSocket s = new ServerSocket(0))
        {
            return "jdbc:Telvirel://localhost:" + s.getLocalPort() + "/mydb";
        }
    }

    @Test
    public void dataSourceFromSettings() throws Exception
    {
        // Builds the connection from separate server, port, database and login settings instead of
        // a URL.
        DataSource ds = new DataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(StandIn.port());
        ds.setDatabaseName("mydb");
        ds.setUser("SYS");
        ds.setPassword("manager");
        try (Connection con = ds.getConnection())
        {
            assertEquals("SYS", value(con, "VALUES CURRENT_USER"));
        }
    }

    @Test
    public void dataSourceFromUrl() throws Exception
    {
        DataSource ds = new DataSource();
        ds.setUrl(StandIn.url());
        try (Connection con = ds.getConnection("SYS", "manager"))
        {
            assertEquals("1", value(con, "VALUES 1"));
        }
    }

    @Test
    public void poolReusesPhysicalConnection() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        // With a minimum pool size of 1, closing the logical connection c1 keeps its physical
        // connection, and the same SESSION_ID on c2 proves that c2 reuses it.
        ds.setMinPoolSize(1);
        Connection c1 = ds.getConnection();
        String session = value(c1, "VALUES SESSION_ID()");
        c1.close();
        assertTrue(c1.isClosed());
        Connection c2 = ds.getConnection();
        assertFalse(c2.isClosed());
        assertEquals(session, value(c2, "VALUES SESSION_ID()"));
        ds.close();
    }

    @Test
    public void initialAndMinPoolSizeOpenConnections() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setInitialPoolSize(2);
        // initialize opens initialPoolSize connections at once, and raising minPoolSize to 3 then
        // grows the idle set right away.
        ds.initialize();
        assertEquals(2, ds.available.size());
        ds.setMinPoolSize(3);
        assertEquals(3, ds.available.size());
        ds.close();
    }

    @Test(timeout = 10000)
    public void getConnectionWaitsAtMaxPoolSize() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setMinPoolSize(1);
        // With a single allowed connection held by c1, the second getConnection must block until
        // the closer thread returns c1 after about 300 ms.
        ds.setMaxPoolSize(1);
        ds.setPropertyCycle(1);
        Connection c1 = ds.getConnection();
        Thread closer = new Thread(() ->
        {
            try
            {
                Thread.sleep(300);
                c1.close();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        long start = System.nanoTime();
        closer.start();
        Connection c2 = ds.getConnection();
        // Checks for at least 250 ms rather than 300, leaving room for timer coarseness.
        assertTrue((System.nanoTime() - start) / 1000000 >= 250);
        assertEquals("1", value(c2, "VALUES 1"));
        ds.close();
    }

    @Test(timeout = 10000)
    public void idleConnectionReclaimedAtMaxPoolSize() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setMinPoolSize(1);
        ds.setMaxPoolSize(1);
        ds.setPropertyCycle(1);
        // An idle limit of 1 second lets the pool take back the connection that is never closed;
        // otherwise the second getConnection would wait forever at maxPoolSize 1.
        ds.setMaxIdleTime(1);
        value(ds.getConnection(), "VALUES 1");      // left open: only idleness frees it
        assertEquals("2", value(ds.getConnection(), "VALUES 2"));
        ds.close();
    }

    @Test(timeout = 20000)
    public void agingCycleReclaimsOnlyIdleConnections() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setMaxIdleTime(2);
        ds.setPropertyCycle(1);
        Connection con = ds.getConnection();
        Throwable[] died = new Throwable[1];
        // The pool itself is the Runnable that runs the aging cycle; any exception that escapes it
        // is caught here.
        Thread aging = new Thread(ds);
        aging.setUncaughtExceptionHandler((t, e) -> died[0] = e);
        aging.start();
        // Uses the connection every 500 ms for 3 seconds, longer than the 2-second idle limit, so
        // only real idleness can lead to a reclaim.
        for (int i = 0; i < 6; i++)
        {
            value(con, "VALUES 1");
            Thread.sleep(500);
        }
        assertEquals(1, ds.used.size());
        // The test timeout of 20 seconds bounds this wait.
        while (ds.used.size() > 0)      // idle now: a cycle reclaims it
            Thread.sleep(100);
        ds.close();
        // close must also end the aging thread, or join would hang.
        aging.join();
        assertNull(died[0]);
    }

    @Test
    public void refusedLoginReachesTheCaller() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setPassword("wrong");
        try
        {
            fail("a wrong password gave " + ds.getConnection());
        }
        catch (SQLException e)
        {
            // Both a wrong pool password and wrong explicit credentials must reach the caller as
            // an authorization error.
            assertTrue(e.getMessage(), e.getMessage().contains("authorization"));
        }
        ds.setPassword("manager");
        try
        {
            fail("the pool's user with a wrong password gave " + ds.getConnection("SYS", "wrong"));
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("authorization"));
        }
        ds.close();
    }

    @Test
    public void failsOverFromClosedPort() throws Exception
    {
        String dead = deadUrl();
        // The URL list can be passed as an array or as a single string separated by semicolons; in
        // both, the dead URL comes first.
        ABConnectionPoolDataSource[] pools = {
            new ABConnectionPoolDataSource(new String[] { dead, StandIn.url() }),
            new ABConnectionPoolDataSource(dead + ";" + StandIn.url()) };
        for (ABConnectionPoolDataSource ds : pools)
        {
            ds.setUser("SYS");
            ds.setPassword("manager");
            Connection con = ds.getConnection();
            assertNotNull(con);
            assertEquals("1", value(con, "VALUES 1"));
            ds.close();
        }
        ABConnectionPoolDataSource ds = new ABConnectionPoolDataSource(new String[] { dead, dead });
        // Repeated calls check that a pool with no live URL keeps failing with 08001 instead of
        // changing state after the first failure.
        for (int i = 0; i < 3; i++)
        {
            try
            {
                fail("no live URL, yet it gave " + ds.getConnection());
            }
            catch (SQLException e)
            {
                assertEquals("08001", e.getSQLState());
            }
        }
    }

    @Test
    public void getConnectionAsAnotherUser() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setMinPoolSize(1);
        // A connection for another user must not take the pooled SYS connection, and the next
        // default request must still get SYS.
        try (Connection con = ds.getConnection("POOLUSER", "pw"))
        {
            assertEquals("POOLUSER", value(con, "VALUES CURRENT_USER"));
        }
        try (Connection con = ds.getConnection())
        {
            assertEquals("SYS", value(con, "VALUES CURRENT_USER"));
        }
        ds.close();
    }

    @Test
    public void referenceCarriesSettings() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setInitialPoolSize(2);
        ds.setMinPoolSize(1);
        ds.setMaxPoolSize(5);
        ds.setMaxIdleTime(7);
        ds.setPropertyCycle(3);
        // Each setting is stored in the Reference as a string, so numbers such as 2 come back as
        // "2".
        Reference ref = ds.getReference();
        assertEquals(ABConnectionPoolDataSource.class.getName(), ref.getClassName());
        assertEquals(String.valueOf(StandIn.port()), ref.get("portNumber").getContent());
        assertEquals("mydb", ref.get("databaseName").getContent());
        assertEquals("SYS", ref.get("user").getContent());
        assertEquals("2", ref.get("initialPoolSize").getContent());
        assertEquals("1", ref.get("minPoolSize").getContent());
        assertEquals("5", ref.get("maxPoolSize").getContent());
        assertEquals("7", ref.get("maxIdleTime").getContent());
        assertEquals("3", ref.get("propertyCycle").getContent());
    }

    @Test
    public void closeEndsThePool() throws Exception
    {
        ABConnectionPoolDataSource ds = pool();
        ds.setMinPoolSize(1);
        Connection con = ds.getConnection();
        con.close();
        ds.close();
        // close drops the idle set, and later requests fail with 08003, connection does not exist.
        assertNull(ds.available);
        try
        {
            fail("closed pool, yet it gave " + ds.getPooledConnection());
        }
        catch (SQLException e)
        {
            assertEquals("08003", e.getSQLState());
        }
    }
}
