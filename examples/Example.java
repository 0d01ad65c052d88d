/*
 * Creates example_item if it is absent, empties it, and inserts three rows through one prepared
 * statement whose two parameters are rebound for each row. It then prints each row as its id and
 * name, in id order.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The README's example: connects through DriverManager, creates a table, inserts with a
 * PreparedStatement and prints a query. Argument: the server's port (default 20300).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String port = args.length > 0 ? args[0] : "20300";
        try (Connection con = DriverManager.getConnection("jdbc:Telvirel://localhost:" + port + "/mydb",
                                                         "SYS", "manager");
             Statement st = con.createStatement())
        {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS example_item (id INTEGER PRIMARY KEY, name VARCHAR(40))");
            // Emptying the table first lets the example run again. Without it, a second run would
            // insert ids 1 to 3 again and repeat primary keys.
            st.executeUpdate("DELETE FROM example_item");
            PreparedStatement ps = con.prepareStatement("INSERT INTO example_item VALUES (?, ?)");
            String[] names = { "bolt", "nut", "washer" };
            for (int i = 0; i < names.length; i++)
            {
                // The ids run 1, 2, 3 for bolt, nut and washer.
                ps.setInt(1, i + 1);
                ps.setString(2, names[i]);
                ps.executeUpdate();
            }
            ps.close();
            ResultSet rs = st.executeQuery("SELECT id, name FROM example_item ORDER BY id");
            while (rs.next())
            {
                // This prints lines such as "1 bolt".
                System.out.println(rs.getInt(1) + " " + rs.getString("name"));
            }
            rs.close();
        }
    }
}
