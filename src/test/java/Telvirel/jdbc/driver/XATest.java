/*
 * Runs XA transaction branches through ABXADataSource, checking what a separate plain connection
 * can see. Before each test, open builds a fresh data source, XA connection and resource, plus a
 * plain connection that recreates the table; after each test, close releases them. branchWithRow
 * starts a branch, inserts one row in it and ends it, and the tests then prepare, commit, roll
 * back, recover from a second resource or forget that branch. rows counts through the plain
 * connection, so it sees only committed branch work.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XA branches through ABXADataSource: commit, rollback, recovery from another resource, forget.
 */
public class XATest
{
    /**
     * Data source, XA connection and its resource shared by all steps of one test; they are
     * rebuilt before each test.
     */
    private ABXADataSource xds;
    private XAConnection xc;
    private XAResource xr;
    /**
     * A separate non-XA connection used for setup and to count committed rows.
     */
    private Connection plain;

    @Before
    public void open() throws Exception
    {
        xds = new ABXADataSource();
        xds.setUrl(StandIn.url());
        xds.setUser("SYS");
        xds.setPassword("manager");
        xc = xds.getXAConnection();
        xr = xc.getXAResource();
        plain = StandIn.connect();
        StandIn.run(plain, "DROP TABLE xa_t", "CREATE TABLE xa_t (n INT)");
    }

    @After
    public void close() throws Exception
    {
        plain.close();
        xc.close();
        xds.close();
    }

    private int rows() throws SQLException
    {
        return Integer.parseInt(DataSourceTest.value(plain, "SELECT COUNT(*) FROM xa_t"));
    }

    /** Starts a branch, inserts a row in it and ends it. */
    private Xid branchWithRow(String gtrid) throws Exception
    {
        // Each test passes its own global id, so branches from different tests do not collide; the
        // format id and branch qualifier are the same for all of them.
        Xid x = new XID(7, gtrid.getBytes(), new byte[] { 1 });
        xr.start(x, XAResource.TMNOFLAGS);
        StandIn.run(xc.getConnection(), "INSERT INTO xa_t VALUES (1)");
        // The branch is ended with TMSUCCESS so that it can later be prepared, committed or rolled
        // back.
        xr.end(x, XAResource.TMSUCCESS);
        return x;
    }

    private static boolean listed(Xid[] found, Xid x)
    {
        for (Xid f : found)
        {
            // recover returns its own Xid objects and the Xid interface defines no equals, so the
            // format id, global id and branch qualifier are compared one by one.
            if (f.getFormatId() == x.getFormatId()
                    && Arrays.equals(f.getGlobalTransactionId(), x.getGlobalTransactionId())
                    && Arrays.equals(f.getBranchQualifier(), x.getBranchQualifier()))
                return true;
        }
        return false;
    }

    @Test
    public void branchWorkSeenOnlyAfterCommit() throws Exception
    {
        Xid x = branchWithRow("xa-commit");
        // Prepare votes XA_OK, yet the row stays invisible to the plain connection until commit.
        assertEquals(XAResource.XA_OK, xr.prepare(x));
        assertEquals(0, rows());
        // The false flag asks for the second phase of a two-phase commit, which follows the
        // prepare above.
        xr.commit(x, false);
        assertEquals(1, rows());
    }

    @Test
    public void rollbackUndoesBranch() throws Exception
    {
        Xid x = branchWithRow("xa-rollback");
        // An ended but unprepared branch can be rolled back directly.
        xr.rollback(x);
        assertEquals(0, rows());
    }

    @Test
    public void recoveredBranchCommittedByAnotherResource() throws Exception
    {
        Xid x = branchWithRow("xa-recover");
        xr.prepare(x);
        XAConnection xc2 = xds.getXAConnection();
        XAResource xr2 = xc2.getXAResource();
        // Both flags together ask for one complete scan of the branches in prepared state.
        Xid[] found = xr2.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertTrue(listed(found, x));
        // A different resource can commit the branch by its Xid alone.
        xr2.commit(x, false);
        assertEquals(1, rows());
        xc2.close();
    }

    @Test
    public void forgottenBranchNoLongerRecovered() throws Exception
    {
        Xid x = branchWithRow("xa-forget");
        xr.prepare(x);
        xr.forget(x);
        // After forget the branch must not appear in a full recovery scan.
        assertFalse(listed(xr.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN), x));
        try
        {
            xr.commit(x, false);
            fail("forgotten branch committed");
        }
        catch (XAException e)
        {
            // Committing a forgotten branch fails with XAER_NOTA, an unknown Xid.
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
    }

    @Test(timeout = 3000)
    public void closedXAConnectionFreesItsPoolSlot() throws Exception
    {
        ABXADataSource one = new ABXADataSource();
        one.setUrl(StandIn.url());
        one.setUser("SYS");
        one.setPassword("manager");
        // With a pool of one, the second getXAConnection gets a slot only if closing the first one
        // released it; the 3000 ms timeout fails the test instead of letting it hang.
        one.setMaxPoolSize(1);
        one.setPropertyCycle(1);
        one.getXAConnection().close();
        XAConnection again = one.getXAConnection();
        // The query runs on the reused slot to show the returned connection works.
        assertEquals("1", DataSourceTest.value(again.getConnection(), "VALUES 1"));
        one.close();
    }
}
