/*
 * Tests connection features against a running server reached through StandIn: savepoints,
 * metadata, switching login and catalog, and refused isolation levels. The savepoint tests each
 * start from a freshly created table with autocommit off, and count its rows through
 * DataSourceTest.value to see which inserts survive. The login test depends on the user CFUSER
 * that createUser makes once before any test in the class runs.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Savepoints, database metadata, and switching the login and catalog of a connection.
 */
public class ConnectionFeaturesTest
{
    /**
     * Drops CFUSER before creating it, so every run starts with the known password pw used by
     * setConnectLogsInAsAnotherUser.
     */
    @BeforeClass
    public static void createUser() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP USER CFUSER", "CREATE USER CFUSER PASSWORD 'pw'");
        }
    }

    private static int rows(Connection con) throws SQLException
    {
        // COUNT(*) comes back as text through DataSourceTest.value and is parsed here.
        return Integer.parseInt(DataSourceTest.value(con, "SELECT COUNT(*) FROM cf_sp"));
    }

    /** A connection out of autocommit over an empty table cf_sp. */
    private static Connection savepointTable() throws Exception
    {
        Connection con = StandIn.connect();
        StandIn.run(con, "DROP TABLE cf_sp", "CREATE TABLE cf_sp (n INT)");
        // Autocommit must be off, because savepoints are refused in autocommit mode, as
        // savepointRefusedInAutocommit checks.
        con.setAutoCommit(false);
        return con;
    }

    @Test
    public void rollbackToSavepointUndoesOnlyLaterWork() throws Exception
    {
        try (Connection con = savepointTable())
        {
            StandIn.run(con, "INSERT INTO cf_sp VALUES (1)");
            // The name holds a double quote, to check that such a name reaches the server and
            // comes back unchanged.
            Savepoint named = con.setSavepoint("a\"b");
            StandIn.run(con, "INSERT INTO cf_sp VALUES (2)");
            Savepoint unnamed = con.setSavepoint();
            StandIn.run(con, "INSERT INTO cf_sp VALUES (3)");
            assertEquals("a\"b", named.getSavepointName());
            // Trace: rows 1, 2 and 3 exist; rolling back to the unnamed savepoint removes 3,
            // leaving 2 rows, and rolling back to the named one then removes 2, leaving 1, which
            // commit keeps.
            con.rollback(unnamed);
            assertEquals(2, rows(con));
            con.rollback(named);
            assertEquals(1, rows(con));
            con.commit();
            assertEquals(1, rows(con));
        }
    }

    @Test
    public void releasedSavepointIsGone() throws Exception
    {
        try (Connection con = savepointTable())
        {
            Savepoint sp = con.setSavepoint("cf");
            con.releaseSavepoint(sp);
            try
            {
                // Any SQLException passes; the test asserts no particular SQLState.
                con.rollback(sp);
                fail("rolled back to a released savepoint");
            }
            catch (SQLException e)
            {
                // expected
            }
        }
    }

    @Test
    public void savepointRefusedInAutocommit() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            con.setSavepoint();
            fail("savepoint set in autocommit mode");
        }
        catch (SQLException e)
        {
            // HY010 is the SQLState for a function sequence error.
            assertEquals("HY010", e.getSQLState());
        }
    }

    @Test
    public void metaDataDescribesConnectionAndDriver() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            DatabaseMetaData md = con.getMetaData();
            assertEquals(StandIn.url(), md.getURL());
            assertEquals("SYS", md.getUserName());
            assertEquals("Telvirel JDBC Driver", md.getDriverName());
            assertEquals(version.pkgVersion, md.getDriverVersion());
            // Major and minor versions must match the first two dot-separated parts of pkgVersion;
            // for example 2.7.0 would give 2 and 7.
            assertEquals(version.pkgVersion.split("\\.")[0], String.valueOf(md.getDriverMajorVersion()));
            assertEquals(version.pkgVersion.split("\\.")[1], String.valueOf(md.getDriverMinorVersion()));
        }
    }

    @Test
    public void metaDataListsTableColumnsAndKeys() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE cf_meta",
                        "CREATE TABLE cf_meta (id INT, k2 INT, name VARCHAR(20) NOT NULL, PRIMARY KEY (k2, id))");
            DatabaseMetaData md = con.getMetaData();
            // The table was created unquoted, so its name is looked up in upper case; the final
            // assertFalse proves exactly one table matched.
            ResultSet rs = md.getTables(null, null, "CF_META", new String[] { "TABLE" });
            assertTrue(rs.next());
            assertEquals("CF_META", rs.getString("TABLE_NAME"));
            assertEquals("TABLE", rs.getString("TABLE_TYPE"));
            assertFalse(rs.next());

            // Columns come back in declaration order, and NOT NULL on NAME must show up as
            // columnNoNulls.
            rs = md.getColumns(null, null, "CF_META", null);
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            assertEquals("K2", rs.getString("COLUMN_NAME"));
            assertTrue(rs.next());
            assertEquals("NAME", rs.getString("COLUMN_NAME"));
            assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(20, rs.getInt("COLUMN_SIZE"));
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertEquals(3, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());

            rs = md.getPrimaryKeys(null, null, "CF_META");
            assertTrue(rs.next());
            // Keys are listed by column name, ID before K2, while KEY_SEQ keeps the order of
            // PRIMARY KEY (k2, id): K2 is 1 and ID is 2.
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(2, rs.getShort("KEY_SEQ"));
            assertTrue(rs.next());
            assertEquals("K2", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getShort("KEY_SEQ"));
            assertFalse(rs.next());
        }
    }

    private static String user(Connection con) throws SQLException
    {
        return DataSourceTest.value(con, "VALUES CURRENT_USER");
    }

    @Test
    public void setConnectLogsInAsAnotherUser() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            ((ABConnection) con).setConnect("CFUSER", "pw");
            // The session, the connection object and its metadata must all report the new login.
            assertEquals("CFUSER", user(con));
            assertEquals("CFUSER", ((ABConnection) con).getUser());
            assertEquals("CFUSER", con.getMetaData().getUserName());
            ((ABConnection) con).setConnect("SYS", "manager");
            assertEquals("SYS", user(con));
        }
        // This second connection is opened with a password but no user property, and setConnect
        // must still switch it to CFUSER.
        java.util.Properties p = new java.util.Properties();
        p.setProperty("password", "manager");
        try (Connection con = DriverManager.getConnection(StandIn.url(), p))
        {
            ((ABConnection) con).setConnect("CFUSER", "pw");
            assertEquals("CFUSER", user(con));
        }
    }

    @Test
    public void catalogIsTheDatabaseConnectedTo() throws Exception
    {
        // The catalog is taken from the database part of the URL, here salesdb instead of mydb.
        try (Connection con = DriverManager.getConnection(StandIn.url().replace("/mydb", "/salesdb"), "SYS", "manager"))
        {
            assertEquals("salesdb", con.getCatalog());
            con.setCatalog("cfcat");
            assertEquals("cfcat", con.getCatalog());
        }
    }

    @Test
    public void refusedIsolationLevelKeepsAutocommit() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            try
            {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                fail("read uncommitted accepted");
            }
            catch (SQLException e)
            {
                // HYC00 is the SQLState for an optional feature that is not implemented.
                assertEquals("HYC00", e.getSQLState());
            }
            // The refused call must not have switched autocommit off.
            assertTrue(con.getAutoCommit());
        }
    }
}
