/*
 * Tests BLOB and CLOB columns: large values written from streams, read back whole and in pieces,
 * passed on from one row to another, changed in place through their locators, and written in a
 * batch. Each test opens its own connection and recreates its tables first. Positions in Blob and
 * Clob calls are 1-based, so position p matches array or string index p - 1.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

/**
 * BLOB and CLOB values: uploaded after execution, read and changed through their locators.
 */
public class LobTest
{
    /**
     * Values wrap modulo 256 in the byte cast; for i = 37, 259 becomes 3.
     */
    private static byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7);
        return b;
    }

    /**
     * The result has n letters cycling a to z followed by three non-ASCII characters, n + 3 in
     * all, so both single and multi-byte UTF-8 characters appear.
     */
    private static String text(int n)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append((char) ('a' + i % 26));
        return sb.append("éü한").toString();
    }

    @Test
    public void insertAndReadBack() throws Exception
    {
        // Both values are longer than 65535 units, 70000 bytes and 40003 characters.
        byte[] data = bytes(70000);
        String text = text(40000);
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE lob_t", "CREATE TABLE lob_t (id INT PRIMARY KEY, bl BLOB, cl CLOB)");
            PreparedStatement ins = con.prepareStatement("INSERT INTO lob_t VALUES (?, ?, ?)");
            ins.setInt(1, 1);
            ins.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
            ins.setCharacterStream(3, new StringReader(text), text.length());
            assertEquals(1, ins.executeUpdate());
            ins.setInt(1, 2);
            ins.setNull(2, Types.BLOB);
            ins.setNull(3, Types.CLOB);
            assertEquals(1, ins.executeUpdate());

            PreparedStatement sel = con.prepareStatement("SELECT bl, cl FROM lob_t WHERE id = ?");
            sel.setInt(1, 1);
            ResultSet rs = sel.executeQuery();
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            assertEquals(data.length, b.length());
            // Position 65001 is index 65000, so the three bytes at indexes 65000 to 65002 are
            // expected.
            assertArrayEquals(Arrays.copyOfRange(data, 65000, 65003), b.getBytes(65001, 3));
            assertArrayEquals(data, b.getBinaryStream().readAllBytes());
            assertArrayEquals(data, rs.getBytes(1));
            Clob c = rs.getClob(2);
            assertEquals(text.length(), c.length());
            // Position 40000 is index 39999: the last letter plus the three non-ASCII characters
            // at the end.
            assertEquals(text.substring(39999, 40003), c.getSubString(40000, 4));
            StringWriter w = new StringWriter();
            c.getCharacterStream().transferTo(w);
            assertEquals(text, w.toString());
            assertEquals(text, rs.getString(2));

            // a fetched LOB handed to setBlob/setClob
            ins.setInt(1, 3);
            // Locators fetched from row 1 are stored into row 3, whose full contents must then
            // equal the originals.
            ins.setBlob(2, b);
            ins.setClob(3, c);
            assertEquals(1, ins.executeUpdate());

            sel.setInt(1, 3);
            rs = sel.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(data, rs.getBytes(1));
            assertEquals(text, rs.getString(2));

            sel.setInt(1, 2);
            rs = sel.executeQuery();
            assertTrue(rs.next());
            // A NULL BLOB reads as null and sets wasNull.
            assertNull(rs.getBlob(1));
            assertTrue(rs.wasNull());
            assertNull(rs.getString(2));
        }
    }

    @Test
    public void changeThroughLocator() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE lob_w", "CREATE TABLE lob_w (bl BLOB, cl CLOB)");
            PreparedStatement ins = con.prepareStatement("INSERT INTO lob_w VALUES (?, ?)");
            ins.setBlob(1, new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }));
            ins.setClob(2, new StringReader("abcdéf"));
            ins.executeUpdate();

            ResultSet rs = con.createStatement().executeQuery("SELECT bl, cl FROM lob_w");
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            // Trace: truncating to 3 leaves 1, 2, 3; writing 9, 9 at position 3 overwrites the 3
            // and grows the value to 4 bytes.
            b.truncate(3);
            assertEquals(3, b.length());
            b.setBytes(3, new byte[] { 9, 9 });
            assertArrayEquals(new byte[] { 1, 2, 9, 9 }, b.getBytes(1, (int) b.length()));

            Clob c = rs.getClob(2);
            // Writing at position 5 replaces é and f and appends !, giving 7 characters.
            c.setString(5, "ÉF!");
            assertEquals("abcdÉF!", c.getSubString(1, (int) c.length()));
            c.truncate(2);
            assertEquals("ab", c.getSubString(1, (int) c.length()));
        }
    }

    @Test
    public void writesThroughLocatorReachTheRow() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE doc", "CREATE TABLE doc (id INT PRIMARY KEY, pic BLOB, body CLOB)",
                        "INSERT INTO doc VALUES (2, X'070707', 'short text')");
            con.setAutoCommit(false);
            String sql = "SELECT pic, body FROM doc WHERE id = 2";
            ResultSet rs = con.createStatement().executeQuery(sql);
            assertTrue(rs.next());
            // The stored value is three bytes of 7; writing four bytes at position 2 keeps the
            // first and yields 7, 1, 2, 3, 4.
            rs.getBlob(1).setBytes(2, new byte[] { 1, 2, 3, 4 });
            // Position 7 starts at text in short text, so the write replaces those four letters
            // and appends !.
            rs.getClob(2).setString(7, "TEXT!");
            con.commit();
            rs = con.createStatement().executeQuery(sql);
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 7, 1, 2, 3, 4 }, rs.getBytes(1));
            assertEquals("short TEXT!", rs.getString(2));

            // The truncation is made after the commit and then rolled back, so the re-read must
            // still see the committed value.
            rs.getClob(2).truncate(5);
            con.rollback();
            rs = con.createStatement().executeQuery(sql);
            assertTrue(rs.next());
            assertEquals("short TEXT!", rs.getString(2));
        }
    }

    @Test
    public void lobParametersInABatch() throws Exception
    {
        try (Connection con = StandIn.connect())
        {
            StandIn.run(con, "DROP TABLE lb", "CREATE TABLE lb (id INT, c CLOB, b BLOB)");
            PreparedStatement ps = con.prepareStatement("INSERT INTO lb VALUES (?, ?, ?)");
            ps.setInt(1, 1);
            ps.setClob(2, new StringReader("first"));
            ps.setBlob(3, new ByteArrayInputStream(new byte[] { 1 }));
            ps.addBatch();
            ps.setInt(1, 2);
            ps.setCharacterStream(2, new StringReader("second"), 6);
            ps.setBinaryStream(3, new ByteArrayInputStream(new byte[] { 2, 2 }), 2);
            ps.addBatch();
            // Each batched insert reports one row, whether its LOBs came from setClob and setBlob
            // or from stream setters with lengths.
            assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
            ResultSet rs = con.createStatement().executeQuery("SELECT c, b FROM lb ORDER BY id");
            assertTrue(rs.next());
            assertEquals("first", rs.getString(1));
            assertArrayEquals(new byte[] { 1 }, rs.getBytes(2));
            assertTrue(rs.next());
            assertEquals("second", rs.getString(1));
            assertArrayEquals(new byte[] { 2, 2 }, rs.getBytes(2));
        }
    }
}
