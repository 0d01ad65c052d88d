/*
 * Stand-in CM server for tests and local use: one client session (not the product's server).
 * Decodes the driver's requests and runs them on HSQLDB: statements, transactions, properties,
 * LOB locators and XA branches.
 */
package cmstub;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one client connection: run loops reading requests from Wire, and, under the session's
 * lock, decodes each request's entries by op code and answers them, with SQL failures turned into
 * error entries by guard. Statements prepared on HSQLDB are kept by id in stmts, along with their
 * binds, values and open cursor, and LOB contents are kept by locator in lobs. Executions whose
 * LOB parameters arrive later are run once under a savepoint, then replayed by finishPending when
 * a non-LOB request comes or at logout. XA branches hold their own connections in the shared
 * CMServer map, so another session can commit or roll back a prepared one.
 */
final class Session implements Runnable {
    private static final int TMJOIN = 0x00200000, TMRESUME = 0x08000000, TMFAIL = 0x20000000;
    private static final int TMONEPHASE = 0x40000000, TMSTARTRSCAN = 0x01000000, TMENDRSCAN = 0x00800000;
    private static final int XA_RBROLLBACK = 100, XAER_RMERR = -3, XAER_NOTA = -4, XAER_PROTO = -6;
    private static final int XAER_DUPID = -8;
    private static final int LOB_PIECE = 32000;

    private final Socket sock;
    private final Wire w;
    private Connection conn;
    private String user, password;
    private boolean closing, prepareFailed, explain, putData, scanning;
    private final Map<Integer, Stmt> stmts = new HashMap<>();
    private int nextStmt = 1, lastPrepared, queryTimeout, putOff;   // lastPrepared: id 0 in this request
    private final Map<Integer, Object> props = new HashMap<>();
    private final Map<Long, Lob> lobs = new HashMap<>();
    private long nextLob = 1, putLoc;
    private Pending pending;
    private Branch branch;              // the XA branch between start and end

    /** A prepared statement with its bind info, parameter values and open cursor. */
    private static final class Stmt {
        final int id;
        String run;
        boolean call, peeked, arrayFailed;
        PreparedStatement ps;
        Connection psConn;
        int[] pjdbc, pmode;
        int[][] cols;                   // per column: type code, HSQLDB type, precision, scale, nullable
        String[] cname;
        final Map<Integer, int[]> binds = new HashMap<>();     // type, precision, scale, mode
        final Map<Integer, Object> vals = new HashMap<>();
        ResultSet rs;

        Stmt(int id) {
            this.id = id;
        }
    }

    private static final class Lob {
        byte[] buf;
        int len;
        final boolean clob;
        /** Made for a LOB parameter: until the driver uploads (51) it stands for NULL. */
        boolean awaitsUpload;
        /** Where a fetched value came from: a row and column of an updatable result set. */
        ResultSet from;
        int row, col;

        Lob(byte[] content, boolean clob) {
            buf = content;
            len = content.length;
            this.clob = clob;
        }

        void write(int off, byte[] d) {
            if (off + d.length > buf.length) buf = Arrays.copyOf(buf, Math.max(off + d.length, buf.length * 2));
            if (off > len) Arrays.fill(buf, len, off, (byte) 0);
            System.arraycopy(d, 0, buf, off, d.length);
            len = Math.max(len, off + d.length);
        }

        /** Writes the whole content back to the row it was fetched from. */
        void writeBack() throws SQLException {
            from.absolute(row);
            byte[] content = Arrays.copyOf(buf, len);
            if (clob) from.updateString(col, new String(content, StandardCharsets.UTF_8));
            else from.updateBytes(col, content);
            from.updateRow();
        }
    }

    /** Executions whose LOB parameters are still being uploaded: one, or an array's rows. */
    private record Pending(Connection c, Savepoint sp, boolean auto, List<Redo> runs) {
    }

    /** An execution to run again: its statement, parameter values and uploaded LOBs. */
    private record Redo(Stmt st, Map<Integer, Object> vals, Map<Integer, Long> uploads) {
    }

    /** An XA branch: its own HSQLDB connection, listed server-wide. */
    static final class Branch {
        final long fmt;
        final byte[] gtrid, bqual;
        final Connection c;
        Session owner;
        int state;                      // 0 active, 1 ended, 2 prepared
        boolean rollbackOnly;

        Branch(long fmt, byte[] gtrid, byte[] bqual, Connection c) {
            this.fmt = fmt;
            this.gtrid = gtrid;
            this.bqual = bqual;
            this.c = c;
        }
    }

    Session(Socket sock) throws IOException {
        this.sock = sock;
        this.w = new Wire(sock.getInputStream(), sock.getOutputStream());
    }

    void close() {
        quiet(sock);
    }

    @Override
    public void run() {
        try {
            while (!closing && w.nextRequest()) {
                synchronized (this) {
                    w.startReply();
                    request();
                    w.endReply();
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or broke the protocol: the session ends
        } finally {
            logout();
            close();
        }
    }

    private static boolean in(int op, int... ops) {
        for (int o : ops) if (o == op) return true;
        return false;
    }

    private static boolean isLobOp(int op) {
        return in(op, 47, 49, 51, 53, 54, 56, 64, 66, 67, 69);
    }

    private void request() throws IOException {
        int op = w.op();
        // requests the driver starts with begin(op) clear its any byte
        if (in(op, 1, 4, 6, 8, 12, 14, 41, 45, 47, 49, 51, 56, 64, 66, 67, 69)) w.any = 0;
        if (pending != null && !isLobOp(op)) finishPending();
        lastPrepared = 0;
        prepareFailed = false;
        boolean connect = op == 4, loginFailed = false;
        for (; op >= 0; op = w.op()) {
            if (op == 4) {
                loginFailed = !connect();
            } else if (op == 10 && connect) {   // properties sent with the login: no reply each
                int id = w.s16();
                Object v = readProp(w.u8());
                if (!loginFailed) guard(() -> setProp(id, v));
            } else if (op == 8 && loginFailed) {
                w.s16();
            } else if (!entry(op)) {
                w.drain();
                return;
            }
        }
    }

    private interface Work {
        void run() throws SQLException, IOException;
    }

    private void guard(Work work) throws IOException {
        try {
            work.run();
        } catch (SQLException e) {
            error((Math.abs(e.getErrorCode()) & 0x1FFF) << 12, e.getMessage() != null ? e.getMessage() : e.toString());
        } catch (RuntimeException e) {
            error(0, String.valueOf(e));
        }
    }

    private void error(int code, String msg) throws IOException {
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);
        w.fixed().put((byte) 0).putShort((short) 0).putInt(code);
        w.put(1, m.length > 4000 ? Arrays.copyOf(m, 4000) : m, w.any);
    }

    private static SQLException fail(String msg) {
        return new SQLException(msg, "HY000", 0);
    }

    /** One request entry; false when the op is unknown and the rest of the request is dropped. */
    private boolean entry(int op) throws IOException {
        switch (op) {
            case 1 -> {
                w.bytes(3);
                w.fixed().put((byte) 0).put(Wire.MODULE_ID).put(Wire.MODULE_VERSION);
                w.put(1, null, w.any);
            }
            case 6 -> {
                closing = w.u8() == 0;
                logout();
                w.put(7);
            }
            case 8 -> {
                int id = w.s16();
                guard(() -> getProp(id));
            }
            case 10 -> {
                int id = w.s16();
                Object v = readProp(w.u8());
                guard(() -> {
                    setProp(id, v);
                    w.put(11);
                });
            }
            case 12 -> {
                int id = w.i32();
                String sql = w.str();
                w.u8();
                guard(() -> prepare(id, sql));
            }
            case 14 -> {
                int id = w.i32();
                guard(() -> plan(id));
            }
            case 16 -> {
                int id = w.i32(), rs = w.s16(), col = w.s16();
                if (!skip(id)) guard(() -> columns(stmt(id)));
            }
            case 23 -> {
                int id = w.i32(), p = w.s16(), type = w.i32(), lang = w.i32(), args = w.u8();
                int[] info = { type, w.i32(), w.i32(), w.u8() };
                if (!skip(id)) guard(() -> stmt(id).binds.put(p, info));
                w.put(24);
            }
            case 27 -> {
                int id = w.i32(), p = w.s16();
                Object v = Values.read(w);
                if (!skip(id)) guard(() -> stmt(id).vals.put(p, v));
            }
            case 32 -> {
                int id = w.i32(), row = w.s16(), option = w.u8();
                if (!skip(id)) guard(() -> execute(stmt(id), row, option));
            }
            case 36 -> {
                int id = w.i32(), rs = w.s16(), size = w.s16(), from = w.s16(), to = w.s16();
                if (!skip(id)) guard(() -> fetch(stmt(id), size));
            }
            case 41 -> {
                int id = w.i32(), rs = w.s16(), option = w.u8();
                Stmt st = stmts.get(id);
                if (st != null) {
                    closeRs(st);
                    if (option == 1) closeStmt(stmts.remove(id));
                }
                w.put(42);
            }
            case 45 -> {
                int what = w.u8();
                guard(() -> {
                    if (branch != null) throw fail("commit and rollback are not allowed inside an XA branch");
                    if (what == 1) session().commit();
                    else session().rollback();
                    w.put(46);
                });
            }
            case 60 -> {
                int func = w.u8(), rmid = w.i32();
                long flags = w.i64(), arg = w.i64();
                xaRecover(func, flags);
            }
            case 63 -> {
                int func = w.u8(), rmid = w.i32();
                long flags = w.i64(), arg = w.i64(), fmt = w.i64();
                int glen = (int) w.i64(), blen = (int) w.i64();
                byte[] block = w.chunks();
                int g = Math.max(0, Math.min(glen, block.length)), e = Math.max(g, Math.min(g + blen, block.length));
                int rc;
                synchronized (CMServer.BRANCHES) {
                    rc = xa(func, (int) flags, fmt, Arrays.copyOf(block, g), Arrays.copyOfRange(block, g, e));
                }
                w.fixed().put((byte) func).putInt(rc);
                w.put(62, null, w.any);
            }
            default -> {
                if (!isLobOp(op)) {
                    error(0, "Unknown request op " + op);
                    return false;
                }
                lobEntry(op);
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ login and properties

    private boolean connect() throws IOException {
        w.str();                        // the database name: there is one database
        String u = w.str(), p = w.str();
        w.s16();
        logout();
        guard(() -> {
            conn = open(u, p);
            user = conn.getMetaData().getUserName();
            password = p;
            w.put(5);
        });
        return conn != null;
    }

    /** Logs in to HSQLDB, so HSQLDB itself refuses a wrong password. */
    private static Connection open(String u, String p) throws SQLException {
        String url = CMServer.URL + ";ifexists=true";
        try {
            return DriverManager.getConnection(url, u, p);
        } catch (SQLException e) {
            if (u.equals(u.toUpperCase())) throw e;
            try {
                return DriverManager.getConnection(url, u.toUpperCase(), p);
            } catch (SQLException e2) {
                throw e;
            }
        }
    }

    private void logout() {
        if (pending != null) {
            try {
                finishPending();
            } catch (IOException e) {
                // nothing is sent from here
            }
        }
        for (Stmt st : stmts.values()) closeStmt(st);
        stmts.clear();
        lobs.clear();
        synchronized (CMServer.BRANCHES) {
            CMServer.BRANCHES.values().removeIf(b -> b.owner == this && b.state != 2 && end(b.c));
        }
        branch = null;
        if (conn != null) end(conn);
        conn = null;
    }

    /** Rolls back what is open and closes the connection; true for removeIf. */
    private static boolean end(Connection c) {
        try {
            if (!c.getAutoCommit()) c.rollback();
        } catch (SQLException e) {
            // closing anyway
        }
        quiet(c);
        return true;
    }

    private Connection session() throws SQLException {
        if (conn == null) throw fail("not connected");
        return conn;
    }

    /** The connection the session's SQL runs on: the active XA branch, else the login's. */
    private Connection active() throws SQLException {
        return branch != null ? branch.c : session();
    }

    private Object readProp(int type) throws IOException {
        return switch (type) {
            case 0, 1 -> null;
            case 2, 3 -> w.u8();
            case 4, 5 -> w.s16();
            case 6, 7 -> w.i32();
            case 8, 9 -> w.i64();
            case 10 -> w.f32();
            case 11 -> w.f64();
            case 15 -> w.str();
            default -> throw new IOException("Unknown property type " + type);
        };
    }

    private void setProp(int id, Object v) throws SQLException {
        int n = v instanceof Number x ? x.intValue() : 0;
        switch (id) {
            case 6 -> session().setAutoCommit(n != 0);
            case 7 -> explain = n != 0;
            case 8 -> session().setTransactionIsolation(n);
            case 13 -> queryTimeout = Math.max(0, n);
            default -> { }
        }
        props.put(id, v);
    }

    private void getProp(int id) throws SQLException, IOException {
        Object v = switch (id) {
            case 5 -> "UTF8";
            case 6 -> (byte) (session().getAutoCommit() ? 1 : 0);
            case 8 -> session().getTransactionIsolation();
            default -> props.get(id);
        };
        var f = w.fixed().putShort((short) id);
        byte[] data = null;
        if (v == null) f.put((byte) 1);
        else if (v instanceof Byte b) f.put((byte) 3).put(b);
        else if (v instanceof Short s) f.put((byte) 5).putShort(s);
        else if (v instanceof Integer i) f.put((byte) 7).putInt(i);
        else if (v instanceof Long l) f.put((byte) 9).putLong(l);
        else if (v instanceof Float x) f.put((byte) 10).putFloat(x);
        else if (v instanceof Double x) f.put((byte) 11).putDouble(x);
        else {
            f.put((byte) 15);
            data = v.toString().getBytes(StandardCharsets.UTF_8);
        }
        w.put(9, data, w.any);
    }

    // ------------------------------------------------------------------ statements

    /** Entries naming id 0 after a failed prepare in the same request are dropped silently. */
    private boolean skip(int id) {
        return id == 0 && lastPrepared == 0 && prepareFailed;
    }

    private Stmt stmt(int id) throws SQLException {
        Stmt st = stmts.get(id == 0 ? lastPrepared : id);
        if (st == null) throw fail("statement " + id + " not found");
        return st;
    }

    private static void quiet(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
            // gone already
        }
    }

    /**
     * An updatable result set stays open for writes through the locators of its values; HSQLDB
     * closes it with its statement, at its next execution, or at the end of the transaction.
     */
    private static void closeRs(Stmt st) {
        try {
            if (st.rs != null && st.rs.getConcurrency() != ResultSet.CONCUR_UPDATABLE) st.rs.close();
        } catch (SQLException e) {
            // gone already
        }
        st.rs = null;
        st.peeked = false;
    }

    synchronized void held(int[] n) {
        for (Stmt st : stmts.values()) {
            n[0]++;
            if (st.rs != null) n[1]++;
        }
    }

    private static void closeStmt(Stmt st) {
        closeRs(st);
        quiet(st.ps);
        st.ps = null;
    }

    private void prepare(int id, String sql) throws SQLException, IOException {
        String run = sql.trim();
        boolean call = run.regionMatches(true, 0, "call ", 0, 5);
        if (run.regionMatches(true, 0, "execute ", 0, 8)) {
            run = "CALL " + run.substring(8).trim();
            call = true;
        }
        // The driver's isolation SQL sets the session's level, which HSQLDB spells this way.
        if (run.regionMatches(true, 0, "set transaction isolation level ", 0, 32)) {
            run = "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + run.substring(32).trim();
        }
        Stmt st = stmts.remove(id);
        if (st == null) st = new Stmt(id != 0 ? id : nextStmt);
        nextStmt = Math.max(nextStmt, st.id + 1);
        closeStmt(st);
        Connection c = active();
        st.run = run;
        st.call = call;
        st.cols = null;
        try {
            st.ps = prepare(c, st);
        } catch (SQLException e) {
            prepareFailed = true;
            throw e;
        }
        st.psConn = c;
        stmts.put(st.id, st);
        lastPrepared = st.id;

        ParameterMetaData pm = st.ps.getParameterMetaData();
        int n = pm.getParameterCount();
        st.pjdbc = new int[n];
        st.pmode = new int[n];
        for (int i = 0; i < n; i++) {
            st.pjdbc[i] = pm.getParameterType(i + 1);
            st.pmode[i] = pm.getParameterMode(i + 1);
        }
        ResultSetMetaData md = st.ps.getMetaData();
        int cols = md == null ? 0 : md.getColumnCount();
        st.cols = new int[cols][];
        st.cname = new String[cols];
        for (int i = 1; i <= cols; i++) {
            int code = Values.code(md.getColumnType(i), md.getColumnTypeName(i));
            st.cols[i - 1] = new int[] { code, md.getColumnType(i), Values.precision(code, md.getPrecision(i)),
                md.getScale(i), md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1 };
            st.cname[i - 1] = md.getColumnLabel(i);
        }
        if (lobColumns(st)) {
            quiet(st.ps);
            st.ps = prepare(c, st);
        }

        w.fixed().putInt(st.id).putInt(cols > 0 ? 65536 : 1).putShort((short) n).putShort((short) (cols > 0 ? 1 : 0));
        w.put(13, null, w.any);
        for (int i = 0; i < n; i++) {
            int code = Values.code(st.pjdbc[i], pm.getParameterTypeName(i + 1));
            int mode = st.pmode[i] == ParameterMetaData.parameterModeUnknown ? 1 : st.pmode[i];
            w.fixed().putInt(st.id).putShort((short) (i + 1)).putInt(code).putInt(0).put((byte) 0)
             .putInt(Values.precision(code, pm.getPrecision(i + 1))).putInt(pm.getScale(i + 1))
             .put((byte) (pm.isNullable(i + 1) == ParameterMetaData.parameterNoNulls ? 0 : 1)).put((byte) mode);
            w.put(22, null, w.any);
        }
    }

    private static boolean lobColumns(Stmt st) {
        return st.cols != null && Arrays.stream(st.cols).anyMatch(k -> k[0] == 31 || k[0] == 41);
    }

    /**
     * A query with LOB columns is opened updatable, so that a put through a locator of its values
     * reaches the row; HSQLDB keeps one that it can't update read-only, with a warning.
     */
    private static PreparedStatement prepare(Connection c, Stmt st) throws SQLException {
        if (st.call) return c.prepareCall(st.run);
        if (!lobColumns(st)) return c.prepareStatement(st.run);
        PreparedStatement ps = c.prepareStatement(st.run, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ps.clearWarnings();
        return ps;
    }

    private void plan(int id) throws SQLException, IOException {
        Stmt st = stmt(id);
        StringBuilder sb = new StringBuilder();
        if (explain) {
            try (PreparedStatement ps = active().prepareStatement("EXPLAIN PLAN FOR " + st.run);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) sb.append(sb.length() > 0 ? "\n" : "").append(rs.getString(1));
            }
        }
        w.fixed().putInt(st.id);
        w.put(15, sb.toString().getBytes(StandardCharsets.UTF_8), w.any);
    }

    private void columns(Stmt st) throws IOException {
        for (int i = 0; i < st.cols.length; i++) {
            int[] c = st.cols[i];
            w.fixed().putInt(st.id).putShort((short) 0).putShort((short) (i + 1)).putInt(c[0]).putInt(0)
             .put((byte) 0).putInt(c[2]).putInt(c[3]).put((byte) c[4]);
            w.put(17, st.cname[i].getBytes(StandardCharsets.UTF_8), w.any);
        }
    }

    /**
     * Binds every parameter and returns the OUT parameters to read. LOB parameters that the
     * driver uploads after the execution (type 31/41, mode 4, no data) are bound to the LOBs in
     * uploads; with create set, a new empty LOB is made for each first.
     */
    private List<Integer> bindAll(Stmt st, Map<Integer, Long> uploads, boolean create) throws SQLException {
        List<Integer> outs = new ArrayList<>();
        for (int i = 1; i <= st.pjdbc.length; i++) {
            int[] b = st.binds.get(i);
            int jdbc = st.pjdbc[i - 1], hmode = st.pmode[i - 1];
            int code = b != null ? b[0] : Values.code(jdbc, null);
            boolean out = hmode == ParameterMetaData.parameterModeOut || hmode == ParameterMetaData.parameterModeInOut;
            boolean lob = code == 31 || code == 41;
            if (lob && b != null && b[3] == 4 && !out) {
                if (create) {
                    uploads.put(i, newLob(new byte[0], code == 41));
                    lobs.get(uploads.get(i)).awaitsUpload = true;
                }
                bindLob(st.ps, i, uploads.get(i), code, jdbc);
                continue;
            }
            if (st.call && out) {
                ((CallableStatement) st.ps).registerOutParameter(i, jdbc);
                outs.add(i);
                if (hmode == ParameterMetaData.parameterModeOut) continue;
            }
            Object v = st.vals.get(i);
            if (lob && v instanceof Long l) bindLob(st.ps, i, l, code, jdbc);
            else if (v instanceof Values.Locator l) bindLob(st.ps, i, l.id(), code, jdbc);
            else Values.bind(st.ps, i, v, code, jdbc);
        }
        return outs;
    }

    private void bindLob(PreparedStatement ps, int i, Long loc, int code, int jdbc) throws SQLException {
        Lob l = loc == null ? null : lobs.get(loc);
        if (l == null || l.awaitsUpload) ps.setNull(i, jdbc);
        else if (code == 41 || Values.isChar(jdbc)) {
            ps.setString(i, new String(l.buf, 0, l.len, StandardCharsets.UTF_8));
        }
        else ps.setBytes(i, Arrays.copyOf(l.buf, l.len));
    }

    /** Option 1 executes; 3 starts an array execution, 2 runs one row of it, 4 ends it. */
    private void execute(Stmt st, int row, int option) throws SQLException, IOException {
        if (option == 3 || option == 4) {
            st.arrayFailed = false;
            return;
        }
        if (option == 2 && st.arrayFailed) return;      // the rows after a failing one are skipped
        try {
            run(st, row, option == 1);
        } catch (SQLException e) {
            st.arrayFailed = option == 2;
            throw e;
        }
    }

    private void run(Stmt st, int row, boolean single) throws SQLException, IOException {
        Connection c = active();
        closeRs(st);
        if (st.ps == null || st.psConn != c) {
            closeStmt(st);
            st.ps = prepare(c, st);
            st.psConn = c;
        }
        Map<Integer, Long> uploads = new HashMap<>();
        List<Integer> outs = bindAll(st, uploads, true);
        st.ps.setQueryTimeout(queryTimeout);
        boolean auto = c.getAutoCommit();
        Savepoint sp = null;
        if (!uploads.isEmpty() && pending == null) {
            // run now for the count and errors; run again with the uploaded LOBs later
            c.setAutoCommit(false);
            sp = c.setSavepoint();
        }
        boolean hasRs;
        long count;
        try {
            hasRs = st.ps.execute();
            count = hasRs ? -1 : st.ps.getUpdateCount();
        } catch (SQLException e) {
            if (sp != null) {
                c.rollback(sp);
                c.setAutoCommit(auto);
            }
            throw e;
        }
        if (hasRs) st.rs = st.ps.getResultSet();
        if (single) {
            for (int i : outs) {
                int[] b = st.binds.get(i);
                int jdbc = st.pjdbc[i - 1];
                Object v = Values.get(null, (CallableStatement) st.ps, i, jdbc);
                out(st, row, i, Values.encode(b != null ? b[0] : Values.code(jdbc, null), v, this::newLob));
            }
            for (SQLWarning wn = st.ps.getWarnings(); wn != null; wn = wn.getNextWarning()) {
                w.fixed();
                w.put(0, String.valueOf(wn.getMessage()).getBytes(StandardCharsets.UTF_8), w.any);
            }
            st.ps.clearWarnings();
        }
        for (Map.Entry<Integer, Long> u : uploads.entrySet()) {
            out(st, row, u.getKey(), Values.encode(41, new Values.Locator(u.getValue()), null));
        }
        if (sp != null) pending = new Pending(c, sp, auto, new ArrayList<>());
        // an array's later rows are run again too, since the rollback to the savepoint undoes them
        if (pending != null) pending.runs().add(new Redo(st, new HashMap<>(st.vals), uploads));
        w.any = 0;
        w.fixed().putInt(st.id).putShort((short) row).putShort((short) (hasRs ? 1 : 0)).putLong(count);
        w.put(33, null, 0);
    }

    private void out(Stmt st, int row, int param, Values.Enc e) throws IOException {
        w.fixed().putInt(st.id).putShort((short) row).putShort((short) param).put(e.fixed());
        w.any = e.tag();
        w.put(28, e.data(), e.tag());
    }

    /** Runs the executions again with the uploaded LOB contents, in place of the first runs. */
    private void finishPending() throws IOException {
        Pending p = pending;
        pending = null;
        guard(() -> {
            try {
                p.c().rollback(p.sp());         // this also ends the savepoint
                for (Redo r : p.runs()) {
                    closeRs(r.st());
                    r.st().vals.putAll(r.vals());
                    bindAll(r.st(), r.uploads(), false);
                    r.st().ps.execute();
                }
                if (p.auto()) p.c().commit();
            } finally {
                p.c().setAutoCommit(p.auto());
            }
        });
    }

    private void fetch(Stmt st, int size) throws SQLException, IOException {
        if (st.cols.length == 0) return;       // not a query: the driver has no result set for 40
        if (st.rs != null) {
            boolean updatable = st.rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;
            w.fixed().putInt(st.id).putShort((short) 0);
            w.put(37, null, w.any);
            try {
                for (int r = 0; r < (size > 0 ? size : 50); r++) {
                    if (!st.peeked && !st.rs.next()) {
                        closeRs(st);
                        break;
                    }
                    st.peeked = false;
                    Values.Enc[] row = new Values.Enc[st.cols.length];
                    int at = updatable ? st.rs.getRow() : 0;
                    for (int j = 0; j < row.length; j++) {
                        Object v = Values.get(st.rs, null, j + 1, st.cols[j][1]);
                        row[j] = Values.encode(st.cols[j][0], v, updatable ? from(st.rs, at, j + 1) : this::newLob);
                    }
                    for (Values.Enc e : row) {      // the driver sets its any to the tag, then to 0
                        w.fixed().put(e.fixed());
                        w.put(38, e.data(), e.tag());
                        w.any = 0;
                    }
                }
                if (st.rs != null && !(st.peeked = st.rs.next())) closeRs(st);
            } catch (SQLException | RuntimeException e) {
                closeRs(st);
                throw e;
            }
        }
        if (st.rs == null) {
            w.fixed().putInt(st.id).putShort((short) 0);
            w.put(40, null, w.any);
        }
    }

    // ------------------------------------------------------------------ LOB locators

    private long newLob(byte[] content, boolean clob) {
        lobs.put(nextLob, new Lob(content, clob));
        return nextLob++;
    }

    /** Makes the LOBs of a row and column of rs, which a put writes back to. */
    private Values.LobMaker from(ResultSet rs, int row, int col) {
        return (content, clob) -> {
            long id = newLob(content, clob);
            Lob l = lobs.get(id);
            l.from = rs;
            l.row = row;
            l.col = col;
            return id;
        };
    }

    private Lob lob(long id) throws SQLException {
        Lob l = lobs.get(id);
        if (l == null) throw fail("invalid LOB locator " + id);
        return l;
    }

    /** From byte p: the end byte and the chars (UTF-16 units) of at most maxChars in maxBytes. */
    private static int[] span(Lob l, int p, long maxChars, int maxBytes) {
        int start = p, chars = 0;
        while (p < l.len) {
            int u = l.buf[p] & 0xFF;
            int s = u < 0xC0 ? 1 : u < 0xE0 ? 2 : u < 0xF0 ? 3 : 4;
            int c = s == 4 ? 2 : 1;
            if (chars + c > maxChars || p + s - start > maxBytes) break;
            p = Math.min(p + s, l.len);
            chars += c;
        }
        return new int[] { p, chars };
    }

    private void lobEntry(int op) throws IOException {
        long loc = w.i64();
        switch (op) {
            case 47, 69 -> guard(() -> {
                Lob l = lob(loc);
                w.fixed().putLong(loc).putInt(op == 47 ? l.len : span(l, 0, Long.MAX_VALUE, Integer.MAX_VALUE)[1]);
                w.put(op + 1, null, w.any);
            });
            case 49 -> {
                int off = w.i32(), len = w.i32();
                guard(() -> {
                    Lob l = lob(loc);
                    int p = Math.max(0, Math.min(off, l.len));
                    int end = (int) Math.min(l.len, (long) p + Math.max(0, len));
                    do {
                        int k = Math.min(LOB_PIECE, end - p);
                        w.fixed().putLong(loc).putInt(k);
                        w.put(50, Arrays.copyOfRange(l.buf, p, p + k), w.any);
                        p += k;
                    } while (p < end);
                });
            }
            case 64, 66 -> {
                int pos = w.i32(), count = w.i32();
                guard(() -> {
                    Lob l = lob(loc);
                    int p = op == 64 ? Math.max(0, Math.min(pos, l.len))
                                     : span(l, 0, Math.max(0, pos), Integer.MAX_VALUE)[0];
                    long left = Math.max(0, count);
                    int[] s;
                    do {
                        s = span(l, p, left, LOB_PIECE);
                        w.fixed().putLong(loc).putInt(s[0] - p).putInt(s[1]);
                        w.put(65, Arrays.copyOfRange(l.buf, p, s[0]), w.any);
                        left -= s[1];
                        p = s[0];
                    } while (s[1] > 0 && left > 0 && p < l.len);
                });
            }
            case 67 -> {
                int pos = w.i32();
                guard(() -> {
                    w.fixed().putLong(loc).putInt(span(lob(loc), 0, Math.max(0, pos), Integer.MAX_VALUE)[0]);
                    w.put(68, null, w.any);
                });
            }
            case 51 -> {                // put: offset, length, new size; then 53s, then 54
                putOff = w.i32();
                w.bytes(8);
                putLoc = loc;
                putData = false;
                if (lobs.containsKey(loc)) lobs.get(loc).awaitsUpload = false;
            }
            case 53 -> {
                int off = w.i32();
                byte[] d = w.chunks();
                putData = true;
                guard(() -> lob(loc).write(off, d));
            }
            case 54 -> guard(() -> {
                Lob l = lob(loc);
                if (putLoc == loc && !putData) l.len = Math.max(0, Math.min(l.len, putOff));    // truncate
                putLoc = 0;
                if (l.from != null) l.writeBack();
                w.put(55);
            });
            default -> lobs.remove(loc);       // 56: free, answered with nothing
        }
    }

    // ------------------------------------------------------------------ XA

    /** 60: open 1 and close 2 just answer; recover 9 lists the prepared branches. */
    private void xaRecover(int func, long flags) throws IOException {
        List<Branch> found = new ArrayList<>();
        if (func == 9) {
            boolean start = (flags & TMSTARTRSCAN) != 0;
            synchronized (CMServer.BRANCHES) {
                if (start || !scanning) {
                    CMServer.BRANCHES.values().stream().filter(b -> b.state == 2).forEach(found::add);
                }
            }
            scanning = (start || scanning) && (flags & TMENDRSCAN) == 0;
        }
        w.fixed().put((byte) func).putInt(found.size());
        w.put(62, null, w.any);
        for (Branch b : found) {
            byte[] block = Arrays.copyOf(b.gtrid, 128);
            System.arraycopy(b.bqual, 0, block, b.gtrid.length, b.bqual.length);
            w.fixed().putLong(b.fmt).putLong(b.gtrid.length).putLong(b.bqual.length);
            w.put(62, block, w.any);
        }
    }

    /** 63: start 3, end 4, prepare 5, commit 6, rollback 7, forget 8; returns the XA code. */
    private int xa(int func, int flags, long fmt, byte[] g, byte[] bq) {
        String k = fmt + ":" + Arrays.toString(g) + ":" + Arrays.toString(bq);
        Branch b = CMServer.BRANCHES.get(k);
        if (func != 3 && b == null) return XAER_NOTA;
        try {
            switch (func) {
                case 3:
                    if (branch != null) return XAER_PROTO;
                    if ((flags & (TMJOIN | TMRESUME)) != 0) {
                        if (b == null) return XAER_NOTA;
                        if (b.state != 1) return XAER_PROTO;
                    } else {
                        if (b != null) return XAER_DUPID;
                        Connection c = open(user, password);
                        c.setAutoCommit(false);
                        c.setTransactionIsolation(session().getTransactionIsolation());
                        b = new Branch(fmt, g, bq, c);
                        CMServer.BRANCHES.put(k, b);
                    }
                    b.owner = this;
                    b.state = 0;
                    branch = b;
                    return 0;
                case 4:
                    if (b != branch) return XAER_PROTO;
                    branch = null;
                    b.state = 1;
                    b.rollbackOnly |= (flags & TMFAIL) != 0;
                    return 0;
                case 5:
                    if (b.state != 1) return XAER_PROTO;
                    if (b.rollbackOnly) return drop(k, b, XA_RBROLLBACK);
                    b.state = 2;
                    return 0;
                case 6:
                    if (b.state == 0 || (b.state == 1 && (flags & TMONEPHASE) == 0)) return XAER_PROTO;
                    if (b.rollbackOnly) return drop(k, b, XA_RBROLLBACK);
                    b.c.commit();
                    return drop(k, b, 0);
                case 7, 8:
                    if (b.state == 0 && b != branch) return XAER_PROTO;
                    return drop(k, b, 0);
                default:
                    return XAER_PROTO;
            }
        } catch (SQLException e) {
            return b != null && func == 6 ? drop(k, b, XAER_RMERR) : XAER_RMERR;
        }
    }

    private int drop(String k, Branch b, int rc) {
        CMServer.BRANCHES.remove(k);
        if (branch == b) branch = null;
        end(b.c);
        return rc;
    }
}
