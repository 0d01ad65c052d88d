package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A savepoint set, rolled back to and released by SQL on its connection.
 */
class ABSavepoint implements java.sql.Savepoint
{
    /** Ids of unnamed savepoints, shared by all connections so a name is never reused. */
    private static final AtomicInteger cId = new AtomicInteger();

    private final ABConnection mConn;

    /** The name given, or null for an unnamed savepoint. */
    private final String mName;

    /** The id of an unnamed savepoint; 0 for a named one. */
    private final int mId;

    /** The name as a delimited SQL identifier. */
    private final String mIdentifier;

    /**
     * Sets the savepoint on the server.
     *
     * @param aName
     *        the name, or null for an unnamed savepoint, which gets the name "SP" + its id.
     */
    ABSavepoint(ABConnection aConn, String aName) throws SQLException
    {
        // Autocommit ends each statement's transaction, so there is nothing to set a point in.
        ex.test(aConn.getAutoCommit(), SQLStates.ES_HY010, SQLStates.mFixmsg[24]);
        mConn = aConn;
        mName = aName;
        mId = aName == null ? cId.incrementAndGet() : 0;
        // The name is an identifier, not a value, so it cannot be a parameter: it is quoted, with
        // an inner quote doubled, so that no name can end the identifier.
        String s = aName == null ? "SP" + mId : aName;
        mIdentifier = "\"" + s.replace("\"", "\"\"") + "\"";
        exec("SAVEPOINT " + mIdentifier);
    }

    /** Undoes the work done since this savepoint; the savepoint stays. */
    void rollback() throws SQLException
    {
        exec("ROLLBACK TO SAVEPOINT " + mIdentifier);
    }

    /** Releases the savepoint (Connection.releaseSavepoint). */
    void close() throws SQLException
    {
        exec("RELEASE SAVEPOINT " + mIdentifier);
    }

    private void exec(String aSql) throws SQLException
    {
        Statement s = mConn.createStatement();
        try
        {
            s.execute(aSql);
        }
        finally
        {
            s.close();
        }
    }

    /** @throws SQLException for a named savepoint, which has no id. */
    public int getSavepointId() throws SQLException
    {
        ex.test(mName != null, SQLStates.ES_HY010);
        return mId;
    }

    /** @throws SQLException for an unnamed savepoint, whose name is not the caller's. */
    public String getSavepointName() throws SQLException
    {
        ex.test(mName == null, SQLStates.ES_HY010);
        return mName;
    }
}
