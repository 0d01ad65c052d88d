/*
 * Stand-in CM server for tests and local use: it speaks the driver's CM protocol on the loopback
 * interface and hands the SQL to an in-memory HSQLDB database. It is not the product's server.
 *
 * Settings (system properties read by main): cmstub.port (default 20300); cmstub.password
 * (default "manager"), the password of SYS, the user that creates the database.
 */
package cmstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CMServer {
    static final String URL = "jdbc:hsqldb:mem:cmstub";

    /** XA branches of all sessions, so a prepared branch can be finished from another session. */
    static final Map<String, Session.Branch> BRANCHES = new ConcurrentHashMap<>();

    private static Connection admin;

    private final ServerSocket server;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private CMServer(ServerSocket server) {
        this.server = server;
    }

    /** Starts serving on the loopback port (0 picks a free one); returns once it listens. */
    public static CMServer start(int port) throws Exception {
        database(System.getProperty("cmstub.password", "manager"));
        CMServer s = new CMServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(s::accept, "cmstub-accept-" + s.getPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    /**
     * Creates the shared database on first use. The first user of a new HSQLDB database is its
     * admin, so that is SYS with the password setting; the connection is kept open.
     */
    private static synchronized void database(String password) throws SQLException {
        if (admin != null && !admin.isClosed()) return;
        admin = DriverManager.getConnection(URL, "SYS", password);
        try (Statement st = admin.createStatement()) {
            st.execute("SET DATABASE TRANSACTION CONTROL MVCC");    // readers don't wait for writers
        } catch (SQLException e) {
            // a database in use keeps its setting
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket sock = server.accept();
                sock.setTcpNoDelay(true);
                Session s = new Session(sock);
                sessions.add(s);
                Thread t = new Thread(() -> {
                    try {
                        s.run();
                    } finally {
                        sessions.remove(s);
                    }
                }, "cmstub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or one failed accept: go on until closed
            }
        }
    }

    /** Statements, then open cursors, that the sessions hold: tests see what the driver freed. */
    public int[] held() {
        int[] n = new int[2];
        sessions.forEach(s -> s.held(n));
        return n;
    }

    /** Stops listening and ends the open sessions; the database stays for a later start. */
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        sessions.forEach(Session::close);
    }

    public static void main(String[] args) throws Exception {
        CMServer s = start(Integer.getInteger("cmstub.port", 20300));
        System.out.println("cmstub listening on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
