/*
 * Holds a transaction branch id that recover read from the server. The constructor keeps the
 * arrays it is given, and the id getters return clones, so a caller's changes never reach the
 * stored bytes.
 */
package Telvirel.jdbc.driver;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id as read from the server by recover.
 */
class XID implements Xid, java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private final int mFormatId;
    private final byte[] mGtrid;
    private final byte[] mBqual;

    XID(long aFormatId, byte[] aGtrid, byte[] aBqual)
    {
        // Keeps only the low 32 bits of the wire's long format id.
        mFormatId = (int) aFormatId;
        mGtrid = aGtrid;
        mBqual = aBqual;
    }

    public int getFormatId()
    {
        return mFormatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return mGtrid.clone();
    }

    public byte[] getBranchQualifier()
    {
        return mBqual.clone();
    }
}
