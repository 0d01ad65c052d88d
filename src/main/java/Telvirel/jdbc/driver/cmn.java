package Telvirel.jdbc.driver;

import java.sql.SQLException;

/**
 * A communication channel of the CM protocol: it carries packets (cmb) to and from the server.
 */
abstract class cmn implements cm, SQLStates
{
    /** Seconds a read may wait, 0 for no limit. */
    int timeout;

    /** Prepares a packet buffer for this channel. */
    cmb alloc(cmb aBuffer)
    {
        aBuffer.init();
        return aBuffer;
    }

    /** Opens the channel, waiting at most aTimeout seconds (0: no limit). */
    abstract void connect(int aTimeout) throws SQLException;

    /** Sets the read timeout in seconds. */
    abstract void timeout(int aTimeout) throws SQLException;

    abstract boolean isConnected();

    abstract void disconnect();

    /** Sends one packet and hands the buffer back. */
    abstract cmb send(cmb aBuffer) throws SQLException;

    /** Reads one packet into the buffer and hands it back. */
    abstract cmb recv(cmb aBuffer) throws SQLException;
}
