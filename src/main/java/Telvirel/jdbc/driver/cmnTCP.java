/*
 * Carries protocol packets over a plain TCP socket, connecting to the host and port given at
 * construction. connect opens the socket and wraps it in buffered streams sized CMB_BLOCK_SIZE,
 * and send and recv then hand each packet buffer to those streams. The socket is the shared state:
 * it is non-null only after a successful connect, and any I/O failure in send or recv closes it
 * and sets it to null. Every failure becomes an SQLException raised through ex, which always
 * throws, so nothing after a failing catch block runs.
 */
package Telvirel.jdbc.driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * The CM channel over a TCP socket.
 */
class cmnTCP extends cmn
{
    private final String mHost;
    private final int mPort;
    /**
     * Set only once connect succeeds and reset to null by disconnect; isConnected depends on it.
     */
    private Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;

    cmnTCP(String aHost, int aPort)
    {
        mHost = aHost;
        mPort = aPort;
    }

    void connect(int aTimeout) throws SQLException
    {
        // Nagle's algorithm is switched off before connecting so small request packets are sent at
        // once instead of being held back for coalescing.
        Socket s = new Socket();
        try
        {
            s.setTcpNoDelay(true);
            // The timeout is in seconds and the socket wants milliseconds; 0 stays 0, which Java
            // treats as no limit.
            s.connect(new InetSocketAddress(mHost, mPort), aTimeout * 1000);
        }
        catch (UnknownHostException e)
        {
            ex.exception(ES_08001, mFixmsg[36] + mHost);
        }
        catch (IOException e)
        {
            ex.exception(ES_08001, mHost + ":" + mPort + " " + e.getMessage());
        }
        // Reached only when connect succeeded, because each catch above throws through
        // ex.exception.
        mSocket = s;
        try
        {
            mIn = new DataInputStream(new BufferedInputStream(s.getInputStream(), CMB_BLOCK_SIZE));
            mOut = new BufferedOutputStream(s.getOutputStream(), CMB_BLOCK_SIZE);
        }
        catch (IOException e)
        {
            // Closes the socket that did connect, so a half-opened channel is not left behind.
            disconnect();
            ex.exception(ES_08S01, e.getMessage());
        }
        // Reuses the connect timeout as the read timeout and records it in the inherited field.
        timeout(aTimeout);
    }

    void timeout(int aTimeout) throws SQLException
    {
        timeout = aTimeout;
        try
        {
            mSocket.setSoTimeout(aTimeout * 1000);
        }
        catch (IOException e)
        {
            ex.exception(ES_08S01, e.getMessage());
        }
    }

    boolean isConnected()
    {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    void disconnect()
    {
        try
        {
            if (mSocket != null)
                mSocket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
        // Nulling the socket makes isConnected false, so later send or recv calls fail with
        // ES_08003 instead of using a closed socket.
        mSocket = null;
    }

    cmb send(cmb aBuffer) throws SQLException
    {
        // Refuses to write on a channel that was never opened or has been dropped.
        ex.test(!isConnected(), ES_08003);
        try
        {
            aBuffer.writeTo(mOut);
        }
        catch (IOException e)
        {
            // Any write error drops the whole channel, since the stream state after a partial
            // write is unknown.
            disconnect();
            ex.exception(ES_08S01, e.getMessage());
        }
        return aBuffer;
    }

    cmb recv(cmb aBuffer) throws SQLException
    {
        ex.test(!isConnected(), ES_08003);
        try
        {
            aBuffer.readFrom(mIn);
        }
        catch (IOException e)
        {
            // A read error, including a read timeout, drops the channel the same way.
            disconnect();
            ex.exception(ES_08S01, e.getMessage());
        }
        return aBuffer;
    }
}
