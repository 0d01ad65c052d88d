/*
 * Drives the driver's prepared and callable statements through JDBC against the server that
 * StandIn starts, and checks what comes back. Each test opens its own connection through
 * StandIn.connect and drops and recreates its table or procedure with StandIn.run, so a test does
 * not depend on what earlier runs left behind. The tests cover setters for each column type,
 * re-execution with kept and cleared parameters, batches that succeed or stop at a failure, IN,
 * OUT and INOUT parameters, errors raised at prepare time, and a batch fixing the row layout.
 * Several tests pin exact SQLStates, so a driver change to an error code shows up here.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Prepared and callable statements: parameters of every type, re-execution, array execution
 * and OUT parameters.
 */
public class PreparedStatementTest
{
    /**
     * The column order here fixes the parameter positions used below: position 1 is the integer
     * key and positions 2 to 12 follow the columns from s to ts.
     */
    private static final String TABLE = "CREATE TABLE ps_types (id INTEGER PRIMARY KEY, s SMALLINT, "
            + "b BIGINT, r REAL, d DOUBLE, n DECIMAL(12, 3), v VARCHAR(40), t BOOLEAN, bin VARBINARY(8), "
            + "dt DATE, tm TIME, ts TIMESTAMP)";

    @Test
    public void settersRoundTripAndReExecute() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // StandIn.run ignores a failing DROP, so the first run against a fresh server still
            // creates the table.
            StandIn.run(con, "DROP TABLE ps_types", TABLE);
            PreparedStatement ins = con.prepareStatement("INSERT INTO ps_types VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ins.setInt(1, 1);
            ins.setShort(2, (short) -7);
            ins.setLong(3, 1234567890123L);
            ins.setFloat(4, 1.5f);
            ins.setDouble(5, -2.25);
            ins.setBigDecimal(6, new BigDecimal("-123.456"));
            ins.setString(7, "héllo");
            ins.setBoolean(8, true);
            ins.setBytes(9, new byte[] { 1, 2, 3 });
            ins.setDate(10, Date.valueOf("2024-02-29"));
            ins.setTime(11, Time.valueOf("12:34:56"));
            ins.setTimestamp(12, Timestamp.valueOf("2024-02-29 12:34:56.123456"));
            // Each row carries one value for each column type, so a read-back mismatch points at a
            // single setter or getter.
            assertEquals(1, ins.executeUpdate());
            // the same values again, but for the key: they stay set
            ins.setInt(1, 2);
            // Only parameter 1 changes, so this checks that the other eleven values stay bound
            // after an execution.
            assertEquals(1, ins.executeUpdate());
            // After clearParameters every position must be set again, which is why each of the
            // eleven non-key positions gets an explicit setNull.
            ins.clearParameters();
            ins.setInt(1, 3);
            for (int i = 2; i <= 12; i++)
                ins.setNull(i, Types.NULL);
            // execute returns false for an update, so the update count (1) is compared; if a
            // result set came back, -1 makes the assertion fail.
            assertEquals(1, ins.execute() ? -1 : ins.getUpdateCount());

            PreparedStatement sel = con.prepareStatement("SELECT * FROM ps_types WHERE id = ?");
            // The column count is asked for before the query runs, so the driver has to describe
            // the result from the prepare alone.
            assertEquals(12, sel.getMetaData().getColumnCount());
            ParameterMetaData pm = ins.getParameterMetaData();
            assertEquals(12, pm.getParameterCount());
            // Parameter 1 is bound to the INTEGER primary key, so its reported type comes from the
            // table definition.
            assertEquals(Types.INTEGER, pm.getParameterType(1));
            // Rows 1 and 2 must read back the same, which proves the second insert reused all
            // eleven kept values.
            for (int id = 1; id <= 2; id++)
            {
                sel.setInt(1, id);
                ResultSet rs = sel.executeQuery();
                assertTrue(rs.next());
                assertEquals(-7, rs.getShort("S"));
                assertEquals(1234567890123L, rs.getLong("B"));
                assertEquals(1.5f, rs.getFloat("R"), 0f);
                assertEquals(-2.25, rs.getDouble("D"), 0);
                assertEquals(new BigDecimal("-123.456"), rs.getBigDecimal("N"));
                assertEquals("héllo", rs.getString("V"));
                assertTrue(rs.getBoolean("T"));
                assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes("BIN"));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
                // Comparing toString checks only hours, minutes and seconds, so a difference in
                // the date part of the underlying milliseconds does not fail the test.
                assertEquals(Time.valueOf("12:34:56").toString(), rs.getTime("TM").toString());
                // The literal carries six fractional digits, so equality shows the microseconds
                // survive the round trip.
                assertEquals(Timestamp.valueOf("2024-02-29 12:34:56.123456"), rs.getTimestamp("TS"));
                assertFalse(rs.next());
            }
            sel.setInt(1, 3);
            ResultSet rs = sel.executeQuery();
            assertTrue(rs.next());
            // Row 3 was written after clearParameters with every non-key column null, so getObject
            // must return null for columns 2 to 12.
            for (int c = 2; c <= 12; c++)
                assertNull("column " + c, rs.getObject(c));
        }
    }

    @Test
    public void misuseRefused() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // The statement has exactly one parameter marker, so index 2 is out of range.
            PreparedStatement ps = con.prepareStatement("VALUES CAST(? AS INT)");
            try
            {
                ps.setInt(2, 1);
                fail("parameter 2 of 1 accepted");
            }
            catch (SQLException e)
            {
                // The bad index is refused when the setter is called, not later at execution.
                assertEquals("07009", e.getSQLState());
            }
            ps.setInt(1, 1);
            try
            {
                // The statement is a VALUES query, so running it as an update is refused with a
                // sequence error rather than running it.
                ps.executeUpdate();
                fail("a query ran as an update");
            }
            catch (SQLException e)
            {
                assertEquals("HY010", e.getSQLState());
            }
            try
            {
                con.createStatement().executeQuery("VALUES CAST(? AS INT)");
                fail("a plain statement took a parameter");
            }
            catch (SQLException e)
            {
                // A plain Statement cannot bind markers; the check looks only at the end of the
                // message, which is a fixed text the driver takes from SQLStates.mFixmsg.
                assertTrue(e.getMessage(), e.getMessage().endsWith(SQLStates.mFixmsg[28]));
            }
        }
    }

    @Test
    public void arrayExecutionCountsRowsAndStopsAtFailure() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE ps_batch", "CREATE TABLE ps_batch (id INT PRIMARY KEY, v VARCHAR(10))");
            PreparedStatement ps = con.prepareStatement("INSERT INTO ps_batch VALUES (?, ?)");
            for (int i = 1; i <= 3; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, "v" + i);
                ps.addBatch();
            }
            // Each of the three batched rows inserts one row, so the counts come back as one per
            // row.
            assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());

            PreparedStatement upd = con.prepareStatement("UPDATE ps_batch SET v = ? WHERE id <= ?");
            upd.setString(1, "x");
            upd.setInt(2, 2);
            upd.addBatch();
            upd.setString(1, "y");
            upd.setInt(2, 0);
            upd.addBatch();
            // The first entry updates ids 1 and 2 (id <= 2), and the second matches nothing (id <=
            // 0), giving 2 and 0.
            assertArrayEquals(new int[] { 2, 0 }, upd.executeBatch());

            // Id 2 already exists, so the middle row of this batch breaks the primary key.
            for (int id : new int[] { 4, 2, 5 })
            {
                ps.setInt(1, id);
                ps.setString(2, "w");
                ps.addBatch();
            }
            try
            {
                ps.executeBatch();
                fail("duplicate key accepted");
            }
            catch (BatchUpdateException e)
            {
                // Id 4 is inserted (1); the duplicate id 2 fails (-3, Statement.EXECUTE_FAILED);
                // id 5 is also reported as failed, so execution stops at the first failure.
                assertArrayEquals(new int[] { 1, -3, -3 }, e.getUpdateCounts());
            }
            // The table holds ids 1, 2, 3 and 4 (four rows): the batch before the failure is kept
            // and id 5 never went in.
            assertEquals(4, StatementTest.count(con, "ps_batch"));
        }
    }

    @Test
    public void callableInOutAndInOutParameters() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // The procedure writes b from a and adds a to the INOUT c, so both outputs depend on
            // the inputs.
            StandIn.run(con, "DROP PROCEDURE ps_p",
                        "CREATE PROCEDURE ps_p(IN a INT, OUT b VARCHAR(20), INOUT c INT) "
                        + "BEGIN ATOMIC SET b = 'got ' || a; SET c = c + a; END");
            CallableStatement cs = con.prepareCall("{call ps_p(?, ?, ?)}");
            cs.setInt(1, 5);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.registerOutParameter(3, Types.INTEGER);
            // The INOUT parameter is both registered for output and given an input value.
            cs.setInt(3, 10);
            cs.execute();
            assertEquals("got 5", cs.getString(2));
            // c goes in as 10 and comes out as 10 + 5 = 15.
            assertEquals(15, cs.getInt(3));
            assertFalse(cs.wasNull());

            // The OUT registrations from the first run stay in force, so only the inputs are set
            // again.
            cs.setInt(1, 1);
            cs.setNull(3, Types.INTEGER);
            cs.execute();
            assertEquals("got 1", cs.getString(2));
            // A null INOUT input makes c + a null in SQL, so getInt gives 0 and only wasNull tells
            // it apart from a real zero.
            assertEquals(0, cs.getInt(3));
            assertTrue(cs.wasNull());
        }
    }

    @Test
    public void refusedPrepareGivesTheServersError() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            // The misspelled keyword makes the server reject the text, whether it is executed or
            // prepared.
            String sql = "SELEC id FROM ps_types WHERE id = ?";
            String message = null;
            try
            {
                con.createStatement().executeQuery(sql);
                fail("a typo ran");
            }
            catch (SQLException e)
            {
                message = e.getMessage();
            }
            try
            {
                // The error must come from prepareStatement itself, not from a later execute, and
                // must carry the same server message as direct execution.
                con.prepareStatement(sql);
                fail("a typo was prepared");
            }
            catch (SQLException e)
            {
                assertEquals(message, e.getMessage());
            }
            try
            {
                con.prepareCall("{call no_such_procedure(?)}");
                fail("a missing procedure was prepared");
            }
            catch (SQLException e)
            {
                // The server reports the unquoted procedure name in upper case, which is why the
                // check looks for the upper-case form.
                assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_PROCEDURE"));
            }
        }
    }

    @Test
    public void nullOutValuesReadAsNull() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP PROCEDURE ps_nulls",
                        "CREATE PROCEDURE ps_nulls(OUT b BIGINT, OUT bo BOOLEAN) "
                        + "BEGIN ATOMIC SET b = NULL; SET bo = NULL; END");
            CallableStatement cs = con.prepareCall("{call ps_nulls(?, ?)}");
            cs.registerOutParameter(1, Types.BIGINT);
            cs.registerOutParameter(2, Types.BOOLEAN);
            cs.execute();
            // getBigDecimal on a null BIGINT output returns null rather than zero.
            assertNull(cs.getBigDecimal(1));
            assertTrue(cs.wasNull());
            // Both getObject and getString must give null for a null BOOLEAN output; wasNull then
            // reflects the last of those reads.
            assertNull(cs.getObject(2));
            assertNull(cs.getString(2));
            assertTrue(cs.wasNull());

            StandIn.run(con, "DROP PROCEDURE ps_num",
                        "CREATE PROCEDURE ps_num(OUT n NUMERIC(10,2)) BEGIN ATOMIC SET n = 12.5; END");
            cs = con.prepareCall("{call ps_num(?)}");
            cs.registerOutParameter(1, Types.NUMERIC);
            // Before execution no output value exists, so the getter returns 0 and wasNull reports
            // null.
            assertEquals(0, cs.getInt(1));      // not executed yet
            assertTrue(cs.wasNull());
            cs.execute();
            // BigDecimal.equals compares scale, so the NUMERIC(10,2) output has to come back as
            // 12.50 with scale 2; 12.5 would not match.
            assertEquals(new java.math.BigDecimal("12.50"), cs.getBigDecimal(1));
        }
    }

    @Test
    public void layoutChangeRefusedOnceARowIsBatched() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE ps_bin", "CREATE TABLE ps_bin (v VARBINARY(8))");
            PreparedStatement ps = con.prepareStatement("INSERT INTO ps_bin (v) VALUES (?)");
            // The first batched row fixes the binary parameter at three bytes.
            ps.setBytes(1, new byte[] { 1, 2, 3 });
            ps.addBatch();
            try
            {
                // A five-byte value would change the row layout while a row is batched, so the
                // setter refuses it with HY096.
                ps.setBytes(1, new byte[] { 4, 5, 6, 7, 8 });
                fail("a row of another length was batched");
            }
            catch (SQLException e)
            {
                assertEquals("HY096", e.getSQLState());
            }
            // The refused setter leaves the batched three-byte row intact, so the batch still
            // inserts one row.
            assertArrayEquals(new int[] { 1 }, ps.executeBatch());
            // once the batch is gone, the new length is taken
            ps.setBytes(1, new byte[] { 4, 5, 6, 7, 8 });
            assertEquals(1, ps.executeUpdate());
            // ORDER BY v puts the row starting with byte 1 before the row starting with byte 4, so
            // the three-byte row is read first.
            ResultSet rs = con.createStatement().executeQuery("SELECT v FROM ps_bin ORDER BY v");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 4, 5, 6, 7, 8 }, rs.getBytes(1));
        }
    }
}
