/*
 * Reads query results through the driver's ResultSet and ResultSetMetaData against the server that
 * StandIn starts. The tests check getters by index and label for each column type, narrowing and
 * lookup errors, exact decimal conversion, column metadata, and scrolling in both directions. The
 * last test uses StandIn.held to count the statements and cursors the server keeps, and checks
 * that closing a result set, cancelling and closing a statement bring those counts back to where
 * they started.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Result sets over the fetch protocol: values of every column type, metadata, scrolling, and
 * the server's statements freed by close and cancel.
 */
public class ResultSetTest
{
    /**
     * The column list covers integer, decimal, floating, character, boolean, date-time, binary and
     * bit types; tests refer to the columns by these names.
     */
    private static final String ALL_TYPES = "CREATE TABLE rs_types (i INTEGER, s SMALLINT, b BIGINT, "
            + "n DECIMAL(10, 3), r REAL, d DOUBLE, c CHAR(4), v VARCHAR(20), t BOOLEAN, dt DATE, "
            + "tm TIME, ts TIMESTAMP, bin VARBINARY(8), bit BIT(3))";

    @Test
    public void gettersByIndexAndLabel() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            StandIn.run(con, "DROP TABLE rs_types", ALL_TYPES,
                        "INSERT INTO rs_types VALUES (7, -3, 9000000000, 12.345, 1.5, -2.25, 'ab', 'text', "
                        + "TRUE, DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-03-01 01:02:03.123456', "
                        + "X'0102FF', B'101')",
                        "INSERT INTO rs_types (i) VALUES (NULL)");
            // NULLS LAST puts the fully populated row first and the row with only a null i second.
            ResultSet rs = st.executeQuery("SELECT * FROM rs_types ORDER BY i NULLS LAST");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertEquals(7, rs.getInt("I"));
            assertEquals(-3, rs.getShort("S"));
            assertEquals(9000000000L, rs.getLong("b"));
            assertEquals(new BigDecimal("12.345"), rs.getBigDecimal("N"));
            assertEquals(1.5f, rs.getFloat("R"), 0f);
            assertEquals(-2.25, rs.getDouble("D"), 0);
            // CHAR(4) pads 'ab' with two spaces, and getString returns the padding.
            assertEquals("ab  ", rs.getString("C"));
            assertEquals("text", rs.getString("V"));
            assertTrue(rs.getBoolean("T"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
            assertEquals(Time.valueOf("13:14:15").toString(), rs.getTime("TM").toString());
            assertEquals(Timestamp.valueOf("2024-03-01 01:02:03.123456"), rs.getTimestamp("TS"));
            assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, rs.getBytes("BIN"));
            // The bit string B'101' is read as the text "101".
            assertEquals("101", rs.getString("BIT"));
            // The last getter read a non-null value, so wasNull is false.
            assertFalse(rs.wasNull());
            try
            {
                rs.getInt("NO_SUCH");
                fail("unknown label accepted");
            }
            catch (SQLException e)
            {
                // An unknown label fails with the column-not-found SQLState, not with a null or
                // zero.
                assertEquals("42S22", e.getSQLState());
            }
            try
            {
                // 9000000000 exceeds both the short range (32767) and the int range (2147483647),
                // so both narrowing reads must throw instead of truncating.
                rs.getShort("B");
                fail("9000000000 read as a short");
            }
            catch (SQLException e)
            {
                assertEquals("22003", e.getSQLState());
            }
            try
            {
                rs.getInt("B");
                fail("9000000000 read as an int");
            }
            catch (SQLException e)
            {
                assertEquals("22001", e.getSQLState());
            }

            assertTrue(rs.next());
            assertEquals(0, rs.getInt("I"));
            assertTrue(rs.wasNull());
            // The second row has a value only in i (and that is null), so all thirteen other
            // columns must read as null and set wasNull.
            for (int c = 2; c <= 14; c++)
            {
                assertNull(rs.getObject(c));
                assertTrue("column " + c, rs.wasNull());
            }
            assertFalse(rs.next());
        }
    }

    @Test
    public void bigDecimalIsExact() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, and 0.1 has no
            // exact binary form.
            ResultSet rs = st.executeQuery("VALUES (CAST(9007199254740993 AS BIGINT), CAST(0.1 AS DOUBLE))");
            assertTrue(rs.next());
            // The exact result shows the BIGINT value is not passed through a double on its way to
            // BigDecimal.
            assertEquals(new BigDecimal("9007199254740993"), rs.getBigDecimal(1));
            // new BigDecimal(0.1) would give the long binary expansion, so the expected "0.1"
            // means the shortest decimal text of the double is used.
            assertEquals(new BigDecimal("0.1"), rs.getBigDecimal(2));
        }
    }

    @Test
    public void metaDataDescribesColumns() throws Exception
    {
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            StandIn.run(con, "DROP TABLE rs_types", ALL_TYPES);
            // The query runs on the empty table, so the metadata has to come from the result
            // description, not from rows.
            ResultSetMetaData md = st.executeQuery("SELECT i, v AS label, n, ts, bin FROM rs_types").getMetaData();
            assertEquals(5, md.getColumnCount());
            // The alias is unquoted, so the label comes back in upper case.
            assertEquals("LABEL", md.getColumnLabel(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            // The DECIMAL(10, 3) column is reported as NUMERIC, with its precision 10 and scale 3
            // kept.
            assertEquals(Types.NUMERIC, md.getColumnType(3));
            assertEquals(Types.TIMESTAMP, md.getColumnType(4));
            assertEquals(Types.VARBINARY, md.getColumnType(5));
            assertEquals("java.lang.Integer", md.getColumnClassName(1));
            assertEquals(10, md.getPrecision(3));
            assertEquals(3, md.getScale(3));
            // "[B" is the JVM class name of byte[], the Java type for VARBINARY.
            assertEquals("[B", md.getColumnClassName(5));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));
        }
    }

    @Test
    public void scrollInsensitiveMoves() throws Exception
    {
        try (Connection con = StandIn.connect();
             Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
        {
            ResultSet rs = st.executeQuery("SELECT * FROM (VALUES (1), (2), (3), (4), (5)) AS t(x) ORDER BY x");
            assertTrue(rs.last());
            assertEquals(5, rs.getInt(1));
            assertEquals(5, rs.getRow());
            assertTrue(rs.first());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.absolute(3));
            assertEquals(3, rs.getInt(1));
            // From row 3, moving by -2 lands on row 1.
            assertTrue(rs.relative(-2));
            assertEquals(1, rs.getInt(1));
            // previous from the first row moves before the first row and returns false.
            assertFalse(rs.previous());
            assertTrue(rs.isBeforeFirst());
            // Negative absolute positions count from the end, so -1 is row 5.
            assertTrue(rs.absolute(-1));
            assertEquals(5, rs.getInt(1));
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals(5, rs.getInt(1));
            rs.beforeFirst();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // There are only five rows, so absolute(9) leaves the cursor after the last row and
            // returns false.
            assertFalse(rs.absolute(9));
            assertTrue(rs.isAfterLast());
        }
        try (Connection con = StandIn.connect(); Statement st = con.createStatement())
        {
            ResultSet rs = st.executeQuery("VALUES 1");
            rs.next();
            // A default Statement gives a forward-only result set, so moving back throws and the
            // catch below checks the invalid-cursor SQLState.
            rs.previous();
            fail("a forward-only result set moved back");
        }
        catch (SQLException e)
        {
            assertEquals("24000", e.getSQLState());
        }
    }

    @Test
    public void closeAndCancelFreeServerStatements() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // held returns the counts of server statements (index 0) and open cursors (index 1),
            // taken here as the baseline.
            int[] before = StandIn.held();
            Statement st = con.createStatement();
            // With a fetch size of 1 the three rows are not all fetched at once, so the cursor
            // stays open on the server after the first next.
            st.setFetchSize(1);
            ResultSet rs = st.executeQuery("SELECT * FROM (VALUES (1), (2), (3)) AS t(x)");
            assertTrue(rs.next());
            assertEquals(before[0] + 1, StandIn.held()[0]);
            assertEquals(before[1] + 1, StandIn.held()[1]);
            rs.close();
            // Closing the result set frees the cursor, while the statement itself stays held until
            // st.close.
            assertEquals(before[1], StandIn.held()[1]);

            st.executeQuery("SELECT * FROM (VALUES (1), (2), (3)) AS t(x)");
            // The result set is never read; cancel alone must free its cursor.
            st.cancel();
            assertEquals(before[1], StandIn.held()[1]);
            // The execute overload with a generated-keys flag goes through cancel as well and has
            // to free its cursor too.
            st.execute("SELECT * FROM (VALUES (1), (2), (3)) AS t(x)", Statement.NO_GENERATED_KEYS);
            st.cancel();
            assertEquals(before[1], StandIn.held()[1]);
            st.close();
            // Closing the statement brings the statement count back to the baseline.
            assertEquals(before[0], StandIn.held()[0]);
        }
    }
}
