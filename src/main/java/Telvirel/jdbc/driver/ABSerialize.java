/*
 * A value that reads itself from, and writes itself to, a cmp.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;

interface ABSerialize
{
    void read(cmp chn) throws SQLException;

    void write(cmp chn) throws SQLException;
}
