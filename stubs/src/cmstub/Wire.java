/*
 * Stand-in CM server for tests and local use: packet framing of the CM protocol (not the product's
 * server). Reads requests packet by packet, stripping continuation headers as the driver writes
 * them, and lays reply entries out in packets so the driver's reader can follow them.
 */
package cmstub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Wire {
    static final int HEADER = 16, PAYLOAD_MAX = 32688;
    static final byte VERSION = 4, MODULE_ID = 1, MODULE_VERSION = 5;

    private final DataInputStream in;
    private final OutputStream out;

    /** Mirror of the driver's single any byte, shared by its reading and its writing. */
    int any;

    private final ByteBuffer rb = ByteBuffer.allocate(PAYLOAD_MAX);
    private final byte[] rhead = new byte[HEADER];
    private boolean rLast = true;
    private int rSeq, curOp;

    private final ByteBuffer wb = ByteBuffer.allocate(HEADER + PAYLOAD_MAX);
    private final ByteBuffer fx = ByteBuffer.allocate(256);
    private int wSeq, entries;
    /** Start of the trailing run of entries that must not end a non-last packet, or -1. */
    private int fragileFrom = -1;
    private boolean lastOpen;

    Wire(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    // ------------------------------------------------------------------ reading

    private boolean readPacket(boolean first) throws IOException {
        try {
            in.readFully(rhead);
        } catch (EOFException e) {
            if (first) return false;
            throw e;
        }
        ByteBuffer h = ByteBuffer.wrap(rhead);
        if (h.get(0) != VERSION) throw new IOException("Invalid CMP header version " + h.get(0));
        int seq = h.getInt(4);
        if (seq != (first ? 0 : rSeq + 1)) throw new IOException("Broken packet sequence " + seq);
        rSeq = seq;
        rLast = h.get(1) == 1;
        int len = h.getShort(2) & 0xFFFF;
        if (len > PAYLOAD_MAX) throw new IOException("Packet too long: " + len);
        rb.clear().limit(len);
        in.readFully(rb.array(), 0, len);
        return true;
    }

    /** Waits for the first packet of the next request; false when the peer has gone. */
    boolean nextRequest() throws IOException {
        return readPacket(true);
    }

    /** The op byte of the next entry, or -1 at the end of the request. */
    int op() throws IOException {
        while (!rb.hasRemaining()) {
            if (rLast) return -1;
            readPacket(false);
        }
        curOp = rb.get();
        return curOp;
    }

    /** Before each field inside an entry: step into the continuation packet when needed. */
    private void need() throws IOException {
        if (rb.hasRemaining()) return;
        if (rLast) throw new IOException("Request ends inside entry " + curOp);
        readPacket(false);
        byte op = rb.get();
        if (op != curOp) throw new IOException("Continuation of entry " + curOp + " carries op " + op);
        if (any != 0) rb.get();
    }

    /** Skips whatever is left of the request. */
    void drain() throws IOException {
        rb.position(rb.limit());
        while (!rLast) readPacket(false);
    }

    byte u8() throws IOException { need(); return rb.get(); }
    short s16() throws IOException { need(); return rb.getShort(); }
    int i32() throws IOException { need(); return rb.getInt(); }
    long i64() throws IOException { need(); return rb.getLong(); }
    float f32() throws IOException { need(); return rb.getFloat(); }
    double f64() throws IOException { need(); return rb.getDouble(); }

    byte[] bytes(int n) throws IOException {
        byte[] b = new byte[n];
        if (n > 0) {
            need();
            rb.get(b);
        }
        return b;
    }

    /** A chunked value: chunks are taken in order, each from one packet. */
    byte[] chunks() throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        boolean more;
        do {
            i32();
            int size = s16() & 0xFFFF;
            more = u8() == 0;
            buf.write(bytes(size), 0, size);
        } while (more);
        return buf.toByteArray();
    }

    String str() throws IOException {
        return new String(chunks(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ writing

    void startReply() {
        wb.clear().position(HEADER);
        wSeq = 0;
        entries = 0;
        fragileFrom = -1;
        lastOpen = false;
    }

    private int room() {
        return wb.capacity() - wb.position();
    }

    private void send(boolean last) throws IOException {
        int len = wb.position() - HEADER;
        wb.put(0, VERSION).put(1, (byte) (last ? 1 : 0)).putShort(2, (short) len).putInt(4, wSeq)
          .put(8, MODULE_ID).put(9, MODULE_VERSION);
        for (int i = 10; i < HEADER; i++) wb.put(i, (byte) 0);
        out.write(wb.array(), 0, wb.position());
        wSeq++;
        wb.clear().position(HEADER);
    }

    /**
     * Ends the packet at an entry boundary. Entries after which the driver would look into the
     * next packet (a lone op byte, an empty last chunk) move to the new packet.
     */
    private void breakPacket() throws IOException {
        byte[] moved = null;
        if (fragileFrom > HEADER) {
            moved = new byte[wb.position() - fragileFrom];
            wb.position(fragileFrom);
            wb.get(moved);
            wb.position(fragileFrom);
        } else if (fragileFrom == HEADER) {
            wb.put((byte) 0);   // the driver drops a lone byte left at an entry boundary
        }
        send(false);
        if (moved != null) {
            wb.put(moved);
            fragileFrom = HEADER;
        } else {
            fragileFrom = -1;
        }
    }

    /** The scratch buffer for the fixed part of the next entry. */
    ByteBuffer fixed() {
        return fx.clear();
    }

    /** An entry with no payload. */
    void put(int op) throws IOException {
        fx.clear();
        put(op, null, any);
    }

    /**
     * Writes op, the fixed part from fixed(), then data as chunks when data is not null. While
     * the driver reads the chunks its any byte is anyDuring, which shapes continuation headers.
     */
    void put(int op, byte[] data, int anyDuring) throws IOException {
        int fixedLen = fx.position();
        int need = 1 + fixedLen + (data == null ? 0 : 7 + data.length);
        boolean fragile = (data == null && fixedLen == 0) || (data != null && data.length == 0 && anyDuring != 1);
        if (need > room() && (need <= PAYLOAD_MAX || room() < need - data.length + 1)) breakPacket();
        if (fragile) {
            if (fragileFrom < 0) fragileFrom = wb.position();
        } else {
            fragileFrom = -1;
        }
        wb.put((byte) op);
        wb.put(fx.array(), 0, fixedLen);
        entries++;
        lastOpen = data != null && data.length == 0;
        if (data == null) return;
        int off = 0;
        while (true) {
            int n = Math.min(data.length - off, room() - 7);
            boolean last = off + n == data.length;
            wb.putInt(off).putShort((short) n).put((byte) (last ? 1 : 0)).put(data, off, n);
            off += n;
            if (last) return;
            send(false);
            if (anyDuring != 1) {
                wb.put((byte) op);
                if (anyDuring != 0) wb.put((byte) anyDuring);
            }
        }
    }

    /** Sends the reply; a request whose entries answer nothing gets no reply at all. */
    void endReply() throws IOException {
        if (entries > 0) {
            send(true);
            out.flush();
            if (lastOpen) any = 0;      // the driver's remain() at the end of the last packet clears it
        }
    }
}
