/*
 * Turns each XAResource call into a request on one ABConnection, passing the transaction id, a
 * function code, the fixed rmid and the flags. Branch operations go through the private xa_trans
 * helper, which turns a negative reply into an ABXAException and a connection SQLException into
 * XAER_PROTO. start and end also set the connection's XA-started flag, so that flag is true only
 * between a successful start and the next end. recover uses a separate request and then reads one
 * Xid for each reported entry from the same connection. Two static helpers turn flag values and
 * function codes into text.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ABXAResource implements XAResource, ABXAConsts 
{ 
    static final long serialVersionUID = 11242352364797L;

    private ABConnection con;

    //constants
    private final static int rmid = 1105;

    /**
     * Only stored and read back; the value is never passed to the connection, which is why
     * setTransactionTimeout reports false.
     */
    private int timeout_ignored;

    ABXAResource(ABConnection aConnection) throws SQLException 
    {
        con = aConnection;
    }

    /** 
     * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
     */
    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException
    {

        int flags = 0;
        if (onePhase)
            flags |= TMONEPHASE;

        // Function code 6 is the one getFunToString labels as commit. Any reply other than XA_OK
        // fails here, including positive ones, because xa_trans has already thrown on negative
        // codes.
        int ret = xa_trans(xid, (byte) 6, rmid, flags);
        if (ret != XA_OK)
            throw new ABXAException(ret);
    }

    /** 
     * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
     */
    @Override
    public void end(Xid xid, int flags) throws XAException
    {
        if (xid == null)
            throw new ABXAException(XAException.XAER_INVAL);
        // Beyond the negative check inside xa_trans, the reply is ignored; the flag is cleared
        // only if that call returns without throwing.
        xa_trans(xid, (byte) 4, rmid, flags);
        con.setXaStarted(false);
    }

    /** 
     * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
     */
    @Override
    public void forget(Xid xid) throws XAException
    {
        if (xid == null)
            throw new ABXAException(XAException.XAER_INVAL);
        xa_trans(xid, (byte) 8, rmid, 0L);
    }

    /** 
     * @see javax.transaction.xa.XAResource#getTransactionTimeout()
     */
    @Override
    public int getTransactionTimeout() throws XAException
    {
        return timeout_ignored;
    }

    /** 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Every instance returns the same hash because rmid is a constant, which stays consistent
        // with the identity test in isSameRM.
        return rmid;
    }

    /** 
     * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
     */
    @Override
    public boolean isSameRM(XAResource res) throws XAException
    {
        // Only this very instance counts as the same resource manager, even if another resource
        // wraps the same connection.
        return res == this;
    }

    /** 
     * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
     */
    @Override
    public int prepare(Xid xid) throws XAException
    {
        if (xid == null)
            throw new ABXAException(XAException.XAER_INVAL);
        // Any non-negative reply code is returned to the caller unchanged as the prepare vote.
        return xa_trans(xid, (byte) 5, rmid, 0L);
    }

    @Override
    public Xid[] recover(int flag) throws XAException
    {
        Xid[] rv = new Xid[0];
        int ret;
        try
        {
            // The reply is the number of Xids that follow; 0 keeps the empty array, so the result
            // is never null.
            ret = con.xa_exec_conn(null, (byte) 9, rmid, flag, 1024L);
            if (ret < 0)
                throw new ABXAException(ret);
            if (ret > 0)
            {
                rv = new Xid[ret];
                for (int i = 0; i < ret; i++)
                {
                    // Xids are read straight after the request, in the order of the reply.
                    rv[i] = con.readXid();
                }
            }
            return rv;
        }
        catch (SQLException se)
        {
            // ABXAException thrown above is not an SQLException and passes through unchanged; only
            // connection errors are wrapped, with their text kept in the message.
            throw new ABXAException(se.toString(), XAException.XAER_PROTO);
        }
    }    
    
    /** 
     * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
     */
    @Override
    public void rollback(Xid xid) throws XAException
    {
        if (xid == null)
            throw new ABXAException(XAException.XAER_INVAL);
        xa_trans(xid, (byte) 7, rmid, 0L);
    }

    /** 
     * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
     */
    @Override
    public boolean setTransactionTimeout(int timeout) throws XAException
    {
        timeout_ignored = timeout;
        return false;
    }

    /** 
     * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
     */
    @Override
    public void start(Xid xid, int flags) throws XAException
    {
        if (xid == null)
            throw new ABXAException(XAException.XAER_INVAL);
        xa_trans(xid, (byte) 3, rmid, flags);
        // Set only after the start request succeeded; a failed start throws first and leaves the
        // flag as it was.
        con.setXaStarted(true);
    }

    /* Common call for the transaction branch operations */
    private final int xa_trans(Xid id, byte funcId, int rmid, long flags) throws XAException 
    {
	int rc;
	try 
        {
            rc = con.xa_trans(id, funcId, rmid, flags, 0L);
        }
        catch (SQLException e)
        {
            // The cause and its message are dropped; only the protocol error code reaches the
            // caller.
            throw new ABXAException(XAException.XAER_PROTO);
        }
	if (rc < 0) 
            throw new ABXAException(rc);
	return rc;
    }

    /* Accessor for rmid */
    final int rmid()
    {
        return rmid;
    }

    static final String flagsToString(long flag) 
    {
        String str;
        // The cast keeps only the low 32 bits, and only single flags match: a combined value such
        // as TMJOIN|TMRESUME hits no case and yields "UNKNOWN".
        switch((int)flag) 
        {
	case 0x80000000:    str = " TMASYNC"; break;
	case 0x40000000:    str = " TMONEPHASE"; break;
	case 0x00000000:    str = " TMNOFLAGS"; break;
	case 0x00200000:    str = " TMJOIN"; break;
	case 0x08000000:    str = " TMRESUME"; break;
	case 0x20000000:    str = " TMFAIL"; break;
	case 0x04000000:    str = " TMSUCCESS"; break;
	case 0x02000000:    str = " TMSUSPEND"; break;
	case 0x01000000:    str = " TMSTARTRSCAN"; break;
	case 0x00800000:    str = " TMENDRSCAN"; break;
	case 0x00400000:    str = " TMMULTIPLE"; break;
	case 0x00000001:    str = " TMREGISTER"; break;
	case 0x10000000:    str = " TMNOWAIT"; break;
	case 0x00000004:    str = " TMUSEASYNC"; break;
        case 0x00000002:    str = " TMNOMIGRATE"; break;	
        case 0x00100000:    str = " TMMIGRATE"; break;

	default:            str = "UNKNOWN";
        }
        return str;
    }

    /* Util for printing function id in a string */
    static final String getFunToString( int funcId ) 
    {
        // Codes with no case return this empty string, unlike the "UNKNOWN" used by flagsToString.
        String str = "";
        switch (funcId) 
        {
        case 1:     str = " MMD_FID_XA_OPEN"; break;
        case 9:     str = " MMD_FID_XA_CLOSE"; break;
        case 6:     str = " MMD_FID_XA_COMMIT"; break;
        case 5:     str = " MMD_FID_XA_PREPARE"; break;
        case 7:     str = " MMD_FID_XA_ROLLBACK"; break;
        case 8:     str = " MMD_FID_XA_FORGET"; break;
        case 2:     str = " MMD_FID_XA_RECOVER"; break;
        case 3:     str = " MMD_FID_XA_START"; break;
        case 4:     str = " MMD_FID_XA_END"; break;
        }
        return str;
    }
}
