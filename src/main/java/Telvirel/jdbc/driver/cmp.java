/*
 * Implements the client side of a request/reply wire protocol for a database driver. Most requests
 * clear the read buffer, build one or more op-coded entries in the write buffer and send them with
 * flush(). The reply entries are then walked with op(), check() or one of the result() readers
 * until stop op 127 or an expected reply op arrives. connect() runs handshake() and a login
 * message carrying client properties, and keeps the login values so reconnect() can replay them
 * when a send fails inside the statement retry loops. Messages larger than one buffer are split by
 * next() and rejoined by remain(), which repeat and check the current op code and the any byte at
 * each buffer boundary. Statements, result sets, LOBs, session properties, transactions and XA
 * branches all share one channel, buffer pair and codec, and most request methods are synchronized
 * on this object so their exchanges do not interleave.
 */
package Telvirel.jdbc.driver;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Protocol session bound to one channel. The read and write buffers, the string codec and the op
 * code being read are shared by every request, so a request must finish reading its reply before
 * the next one begins.
 */
class cmp implements SQLStates, cm, cmo {
    
    /* ------------------------------------------------
     *  Jdbc Context Variable Definition
     * ----------------------------------------------*/
    
    private byte mCurOpCode;                   /* Current Operation Code */

    /**
     * Sends write buffers and receives read buffers; it is disconnected by reconnect() and by some
     * disconnect() outcomes.
     */
    private cmn chn;                           /* Communication Channel */
    /**
     * Current read buffer. It is replaced by each chn.recv call in flush(), op() and remain(), so
     * readers must go through this field rather than a saved reference.
     */
    private cmb cbr;                           /* MBuffer : Read  */
    /**
     * Current write buffer. chn.send returns its replacement, so the field is reassigned after
     * every send; it stays null until handshake() allocates it.
     */
    private cmb cbw;                           /* MBuffer : Write */

    /**
     * Created from the client charset in connect() and replaced if the server reports its own
     * charset.
     */
    private ABEncoder coder;
    /**
     * Reusable holder that encodes outgoing strings and decodes incoming ones through this
     * object's buffer methods; created in connect().
     */
    private ABString param;
    /**
     * Scratch buffer handed out by getTmpBuffer(); it starts at 128 bytes and only ever grows.
     */
    private ByteBuffer tmp;
    /**
     * Extra header byte that next() writes after the op code of each continuation buffer and
     * remain() strips; 0 means no extra byte, and remain() strips nothing at all when it is 1.
     */
    private byte any = 0;
    /**
     * Login values kept so reconnect() can repeat the same login.
     */
    private String mDBN;
    private String mCharset;
    private String mUID;
    private String mPWD;
    private int mTimeout;
    /**
     * Client properties from the last connect; read for AUTO_COMMIT, DATE_FORMAT, ISOLATION_LEVEL
     * and APP_INFO and replayed by reconnect().
     */
    Properties mProp;
    
    // The timestamp on the session which was used last 
    private int mTimeStamp = Integer.MAX_VALUE;   

    /**
     * Instances come from the static connect(host, port) factory. The buffers stay null until
     * handshake() allocates them, so connect() must run before any request.
     */
    private cmp(cmn channel) throws SQLException {
        chn = channel;
        // Initial scratch capacity, which is also the fixed XA identifier block size used below.
        tmp = ByteBuffer.allocate(128);
    }
    
    /* ------------------------------------------------
     *  Property Definition
     * ----------------------------------------------*/

    private final void appendProperty(byte aPropertyId, byte aProperty) throws SQLException {
        // Each property is its own op-10 entry: the property id as a short, a type tag, then the
        // value. next(op) may send the current buffer first if it is nearly full.
        next((byte)10);
        cbw.putShort(aPropertyId);
        cbw.putByte(CMT_ID_UINT8);
        cbw.putByte(aProperty);
    }

    /**
     * Same layout, with a 32-bit value under the UINT32 tag.
     */
    private final void appendProperty(byte aPropertyId, int aProperty) throws SQLException {
        next((byte)10);
        cbw.putShort(aPropertyId);
        cbw.putByte(CMT_ID_UINT32);
        cbw.putInt(aProperty);
    }

    /**
     * Same layout, with a 64-bit value under the UINT64 tag.
     */
    private final void appendProperty(byte aPropertyId, long aProperty) throws SQLException {
        next((byte)10);
        cbw.putShort(aPropertyId);
        cbw.putByte(CMT_ID_UINT64);
        cbw.putLong(aProperty);
    }

    /**
     * The string is loaded into param before the entry header is written; param.write then emits
     * it through this object after the VARIABLE tag.
     */
    private final void appendProperty(byte aPropertyId, String aProperty) throws SQLException {
        param.set(aProperty);
        next((byte)10);
        cbw.putShort(aPropertyId);
        cbw.putByte(CMT_ID_VARIABLE);
        param.write(this);
    }

    /* ------------------------------------------------
     *  Operation Definition 
     * ----------------------------------------------*/

    private final void begin(byte op) throws SQLException {
        // Starts a new request: the read buffer is cleared for the coming reply, the write buffer
        // restarts and the first op code is written. any is cleared so an earlier value is not
        // repeated in continuation headers.
        cbr.init();
        cbw.begin();
        cbw.op(op);
        any = 0;
    }
    
    /**
     * Called right after flush(), when the read position is at the first op of the reply.
     */
    private final boolean check(byte brk) throws SQLException {
        SQLException e = null; byte op = op();
        // Reads reply entries until brk arrives. Error entries are chained in arrival order. The
        // listed op codes are skipped without reading a payload, and any other op raises error ES_0A000.
        // Returns false only when the reply ends before brk with no error. Collected errors are
        // thrown even if brk was reached.
        while (op != brk) {
            switch (op) {
                case 1: e = error(e); break;
                case 127:  /* Stop */
                	if (e != null)
                    {
                		throw e;
                    }
                	else
                    {
                		return false;
                    }
                        
                case 5:
                case 7:
                case 11:
                case 42:
                case 44:
                case 46:
                case 52:
                case 55:
                case 57:
                    break;
                default          : ex.exception(ES_0A000);
            }
            op = op();
        }
        // Here the loop ended on brk. Collected errors are thrown; otherwise the result is true
        // and cbr sits at brk's payload.
        if (e != null) throw e;
        return (op == brk);
    }

    /**
     * Reads one error entry: a skipped byte, the error index, a 32-bit code and a message. Entries
     * whose code has bit 0x2000000 set are read but dropped. The others become ES_08004 exceptions
     * with text "[index]:message", appended to chain e, whose head is returned. The vendor code is
     * the code shifted right by 12, so 0x5000 gives 5.
     */
    private final SQLException error(SQLException e) throws SQLException {
        SQLException sex = null;
        cbr.get();
        short sErrorIndex = cbr.shortValue();
        int sErrorCode = cbr.intValue();
        String msg = getString();
        if((sErrorCode & 0x2000000) == 0) {
            sex = ex.exception(ES_08004,
                                  "[" + sErrorIndex + "]:" + msg,
                                  sErrorCode >> 12);
            if(e == null) e = sex;
            else e.setNextException(sex);
        }
        return e;
    }

    /**
     * Reads an op-33 payload: a skipped int and short, the result set count and a 64-bit update
     * count. remain() runs between fields so a field may start in the next buffer. The statement's
     * result set count changes only when the reply differs from it.
     */
    private final long executeresult(ABStatement stmt) throws SQLException {
        any = 0;
        short scnt;
        cbr.intValue();
        cbr = remain();
        cbr.shortValue();
        cbr = remain();
        scnt = cbr.shortValue();
        cbr = remain();
        if(stmt.size() != scnt) stmt.setResultSetCount(scnt);
        return cbr.longValue();
    }

    /**
     * Reads an out-parameter value: a skipped int, then the row and column. The read is handed to
     * that parameter's metadata, which pulls the value itself through this object. The statement
     * must be an ABPreparedStatement for the cast to succeed.
     */
    private void dataout(ABStatement stmt) throws SQLException {
        cbr.intValue();
        short row = cbr.shortValue();
        short col = cbr.shortValue();
        BindMeta pm = ((ABPreparedStatement) stmt).param(col);
        pm.readDataFromCM(this, row);
    }

    /**
     * Each op-38 entry carries one column value. After the increment, columns count from 1. After
     * the last column the row advances and the column resets, so with 3 columns the entries fill
     * (r,1), (r,2), (r,3) and the next entry starts row r+1 at column 1.
     */
    private final void fetchResultData(ABResultSet rs) throws SQLException
    {
        any = 0;                        
        rs.incFetchedColNumber();
        BindMeta bm = rs.getMetaColumn(rs.getFetchedColNumber());  
        bm.readDataFromCM(this, rs.getFetchedRowNumber());    
        if( rs.getFetchedColNumber() == rs.getColumnCount() )
        {
            // last column of the row has been read
            rs.incFetchedRowNumber();
            rs.setFetchedColNumber((short)0);                    // Should be Reset
        }
        // Cleared both before and after the read so no any byte outlives this value.
        any = 0;
    }

    /**
     * Reads a chunked byte value into buff. Each chunk gives an offset relative to aOffset, a
     * short size, a flag byte and the bytes; a flag of 0 means another chunk follows. The result
     * is the sum of the sizes, so chunks of 100 and 50 bytes return 150. remain() runs before
     * every field because any field may start a new buffer.
     */
    private final int get(byte[] buff, int aOffset) throws SQLException {
        boolean next = true; int r = 0;
        do {
            cbr = remain();
            int offset = aOffset + cbr.intValue();
            cbr = remain();
            int size = cbr.shortValue();
            cbr = remain();
            next = (cbr.get() == 0);
            cbr = remain();
            cbr.getBytes(buff, offset, size);
            r += size;
        } while (next);
        return r;
    }

    /**
     * Unchunked variant: a 32-bit length, then that many bytes placed at aOffset; returns the
     * length.
     */
    private final int in_get(byte[] buff, int aOffset) throws SQLException {
        int size = 0;
        cbr = remain();
        size = cbr.intValue();
        cbr = remain();
        cbr.getBytes(buff, aOffset, size);
        return size;
    }

    /**
     * Builds output-column metadata from an op-17 entry, in this order: a skipped int and short,
     * column number, data type, language, arguments byte, precision, scale, nullable byte and
     * column name. It is then appended to rs with the shared encoder.
     */
    private final void getcolresult(ABResultSet rs) throws SQLException {
        int sDataType=0;
        cbr.intValue();
        cbr.shortValue();
        short col = cbr.shortValue();        
        BindMeta    bm = new BindMeta(col);
        
        bm.setInOutType(CMP_PARAM_OUTPUT);    
        
        sDataType = cbr.intValue();
        bm.setLanguage(cbr.intValue());
        bm.setArguments(cbr.get());
        int sPrecision = cbr.intValue();
        int sScale = cbr.intValue();
        bm.setNullableFlag(cbr.get());
        bm.mColumnName = getString();
        // Precision is passed for both size arguments. setDataType gives NUMERIC the precision
        // and scale of a parameter, so the server's are set after it.
        bm.setDataType(sDataType, sPrecision, sPrecision);
        bm.mPrecision = sPrecision;
        bm.setScale(sScale);
        bm.setEncoder(coder);
        rs.addMetaColumn( bm );
    }

    // Reads past a parameter info record; its values are not used
    private final void getParamInfo(ABStatement stmt) throws SQLException {
        cbr = remain();
        cbr.intValue();
        cbr.shortValue();
        cbr.intValue();
        cbr.intValue();
        cbr.get();
        cbr.intValue();
        cbr.intValue();
        cbr.get();
        cbr.get();
    }

    /**
     * Decodes through param, so it uses whatever encoder param holds at that moment.
     */
    private String getString() throws SQLException {
        param.read(this);
        return param.toString();
    }

    /**
     * Allocates both buffers from the channel and exchanges op 1 with three version bytes; it must
     * run before any begin() because begin() uses the buffers. The reply's first byte is skipped,
     * and the next two are stored in the write buffer as module id and module version.
     */
    private final void handshake() throws SQLException {
        cbw = chn.alloc(new cmb());
        cbr = chn.alloc(new cmb());
        begin((byte)1);
        cbw.putByte((byte)1);
        cbw.putByte((byte)1);
        cbw.putByte((byte)5);
        flush();
        check((byte)1);
        cbr.get();
        cbw.setModuleID(cbr.get());
        cbw.setModuleVersion(cbr.get());
    }

    /**
     * Writes a string into the current entry through param; used for the SQL text and the login
     * fields.
     */
    private final void put(String v) throws SQLException {
        param.set(v);
        param.write(this);
    }

    /**
     * Reads the reply to a fetch or meta request until stop op 127. Op 17 adds column metadata, op
     * 38 reads one column value, and ops 37 and 40 set the result set state to 1 or 2. Errors are
     * thrown only after the whole reply is read. The result is the number of rows fetched: 12
     * column values with 4 columns give 3.
     */
    private final int result(ABResultSet rs) throws SQLException {
        SQLException e = null; byte op;
        int id = rs.getStatementID();
        short sv = 0;
        int i = 0;
        op = op();
        while (op != 127) {
            switch (op) {
            case 20:                                break;
            case 35:                                break;
            case 17:                                getcolresult(rs); break;
            case 37:                                id = cbr.intValue();
                                                    cbr = remain();
                                                    sv = cbr.shortValue();
                                                    rs.setState(1); break;
            case 38:                                fetchResultData( rs ); i++; break;
            case 40:                                id = cbr.intValue();
                                                    cbr = remain();
                                                    sv = cbr.shortValue();  // Property
                                                    rs.setState(2); break;
            case 1:                                 e = error(e); break;
            default: ex.exception(ES_0A000);
            }
            op = op();
        }
        if (e != null) throw e;
        return (i > 0) ? i / rs.getColumnCount() : 0;
    }

    /**
     * Reads the reply to prepare, execute or fetch requests until op 127. rsc indexes the update
     * counts: ops 13, 33 and 1 each take the next slot, so after a prepare, two executes fill
     * slots 1 and 2. Op 1 records EXECUTE_FAILED in its slot. Op 40 sets state 2 only if no error
     * has been seen so far.
     */
    private final int result(ABStatement aStatement) throws SQLException {
        SQLException e = null; 
        byte op;
        int rsc = 0;
        int i = 0;
        for (op = op(); op != 127; op = op()) {
            switch (op) {
            case 20:                                    break;
            case 35:                                    break;
            case 13:                                    rsc++; 
                                                        rPrepare(aStatement); break;
            case 22:                                    getParamInfo(aStatement); break;                                                        
            case 17:                                    getcolresult(aStatement.getDefaultResultSet()); break;
            case 28:                                    dataout(aStatement); break;
            case 33:                                    aStatement.setUpdateCount(executeresult(aStatement),rsc++);
                                                        break;
            case 37:
                cbr.intValue(); // statement id
                cbr = remain();
                cbr.shortValue();  // other property
                aStatement.getDefaultResultSet().setState(1);
                break;
            case 38:                                    fetchResultData( aStatement.getDefaultResultSet() ); i++; break;
            case 40:                                    cbr.intValue(); // statement id
                                                        cbr = remain();
                                                        cbr.shortValue();   // other property
                                                        if( e == null ) aStatement.getDefaultResultSet().setState(2);
                                                        break;
            case 1:                                     e = error(e); 
                                                        aStatement.setUpdateCount(Statement.EXECUTE_FAILED,rsc++);
                                                        break;
            // Op 0 carries a warning message, which is attached to the statement without stopping
            // the read.
            case 0:                                     aStatement.wn.warning(ES_00000,getString()); break;
            case 24:                                    break;
            default:                                    ex.exception(ES_0A000);
            }
        }
        
        // With fetched values, the fetch position is set and the row count returned. Otherwise the
        // number of slots used is returned, so a prepare plus one execute returns 2.
        if (e != null) throw e;
        if( i > 0 ) {
            aStatement.getDefaultResultSet().initFetchPosition( i / aStatement.getDefaultResultSet().getColumnCount() );
            return i / aStatement.getDefaultResultSet().getColumnCount();  // fetch
        } else {
            return rsc;  // execute
        }
    }

    /**
     * Reads an op-13 payload in order: statement id, statement type, parameter count, result set
     * count. exec() reads the id set here after a separate prepare.
     */
    private final int rPrepare(ABStatement stmt) throws SQLException {
        stmt.setID(cbr.intValue());
        
        int sStmtType = cbr.intValue();
        stmt.setStmtType(sStmtType);        
        
        short sParamsCount = cbr.shortValue();                      // parameter's count
        short sResultSetCount = cbr.shortValue();
        stmt.setResultSetCount(sResultSetCount);
        stmt.setParamsCount(sParamsCount);
        return sStmtType;
    }

    /* ------------------------------------------------
     *  Low Level Operation Definition 
     * ----------------------------------------------*/

    final void begin() throws SQLException {
        // Starts a request without an op code; the caller must follow with next(op) or
        // appendProperty so that the first entry gets its op.
        cbr.init();
        cbw.begin();
    }

    /**
     * An id of 0 sends nothing.
     */
    synchronized void cancel(int id) throws SQLException {
        // Closes the open cursors of the statement; the statement itself stays prepared.
        if (id != 0) {
            // Unlike close(rs), the result set field is -1 instead of one result set's id; the
            // read ends at reply op 42.
            begin((byte)41);
            cbw.putInt(id);
            cbw.putShort((short)-1);
            cbw.putByte(STMT_CLOSE);
            flush();
            check((byte)42);
        }
    }

    /**
     * Closes one result set, named by statement id and result set id. If the reply stops before op
     * 42 and carries no error, it returns quietly.
     */
    synchronized void close(ABResultSet rs) throws SQLException {
        begin((byte)41);
        cbw.putInt(rs.getStatementID());
        cbw.putShort(rs.getResultSetID());
        cbw.putByte(STMT_CLOSE);
        flush();
        check((byte)42);
    }

    /**
     * Ends and sends the write buffer, then receives the first reply buffer, so the reply is ready
     * for op(). The timestamp is the current second plus one: a clock of 5500 ms gives 6.
     */
    private final void flush() throws SQLException {
        cbw.end();
        cbw = chn.send(cbw);
        cbr = chn.recv(cbr);
        mTimeStamp = (int)((System.currentTimeMillis()/1000L)+1);
    }

    /**
     * Sends without receiving; used by lobFree, which reads no reply, so the read buffer keeps its
     * old contents until the next begin() clears it.
     */
    private final void flushOnly() throws SQLException {
        cbw.end();
        cbw = chn.send(cbw);
        mTimeStamp = (int)((System.currentTimeMillis()/1000L)+1);
    }

    
    /**
     * Reads a chunked value into bb's backing array, starting at its position. The position is
     * left unchanged and the limit set to position plus bytes read, so position 4 and 20 bytes
     * give limit 24. bb must be array-backed.
     */
    final ByteBuffer get(ByteBuffer bb) throws SQLException {
        int offset = bb.position();
        int limit = get(bb.array(), offset) + offset;
        return bb.limit(limit);
    }

    /**
     * Same, for an unchunked value.
     */
    final ByteBuffer in_get(ByteBuffer bb) throws SQLException {
        int offset = bb.position();
        int limit = in_get(bb.array(), offset) + offset;
        return bb.limit(limit);
    }

    /**
     * Reads a one-byte value and keeps it in any, so continuation buffers of the same value are
     * expected to carry it after the op code.
     */
    final byte getAny() throws SQLException {
        cbr = remain();
        any = cbr.get();
        return any;
    }

    final ABEncoder getEncoder() {
        return coder;
    }

    /**
     * Sends op 14 with the statement id. Reply op 15 must echo that id, else ES_08S01 is raised,
     * and the plan text is read as one string.
     */
    final synchronized String getExplainPlan(int id) throws SQLException {
        begin((byte)14);
        cbw.putInt(id);
        flush();
        check((byte)15);
        ex.test(id != cbr.intValue(), ES_08S01);
        return this.getString();
    }

    /**
     * Op 8 asks for one property; readProperty then decodes reply op 9 and checks the echoed id.
     */
    synchronized Object getProperty(byte aPropertyId) throws SQLException {
        begin((byte)8);
        cbw.putShort(aPropertyId);
        flush();
        check((byte)9);
        return readProperty(aPropertyId);
    }

    /**
     * Same request as getExplainPlan, but an id mismatch raises ES_08007 and the plan is read as
     * raw chunked bytes into bb.
     */
    synchronized ByteBuffer getQueryPlan(ABStatement stmt, ByteBuffer bb) throws SQLException {
        begin((byte)14);
        cbw.putInt(stmt.getID());
        flush();
        check((byte)15);
        ex.test(cbr.intValue() != stmt.getID(), ES_08007);
        return this.get(bb);
    }
    
    // The timestamp on the session which was used last
    final int getTimeStamp()
    {
        return mTimeStamp;
    }

    /**
     * Returns the shared scratch buffer, cleared and limited to size. It is replaced only when
     * size exceeds its capacity: asking for 200 after 128 allocates 200, and later smaller
     * requests reuse it. Callers share it, so its contents last only until the next call.
     */
    final ByteBuffer getTmpBuffer(int size) {
        if (size > tmp.capacity()) {
            tmp = ByteBuffer.allocate(size);
        }
        tmp.clear().limit(size);
        return tmp;
    }

    /**
     * Checks the connected state of the channel.
     * @return true if the channel is connected
     */
    boolean isConnected()
    {
        return chn.isConnected();
    }


    /**
     * Sends op 56 for the locator and reads no reply.
     */
    synchronized void lobFree(long aLobLocator) throws SQLException {
        begin((byte)56);
        cbw.putLong(aLobLocator);
        flushOnly();
    }

    synchronized int lobGet(long aLobLocator, long aLobPosition, byte b[], int aOffset, int length) throws SQLException {
        int offset, r; r = 0;
        begin((byte)49);
        cbw.putLong(aLobLocator);
        cbw.putInt(aLobPosition);
        cbw.putInt(length);
        flush();
        offset = aOffset;
        // Every reply entry must carry the same locator, else error ES_08007. The return value is the
        // total bytes over all entries.
        while (check((byte)50)) {
            ex.test(cbr.longValue() != aLobLocator, ES_08007);
            cbr.intValue();                           // length = signed int
            r = get(b, offset);
            offset += r;
        }
        return (offset - aOffset);
    }

    /**
     * Reads LOB data starting at a byte position, for a given number of characters.
     * The number of characters read is returned in aRetCharLength[0].
     */
    synchronized int lobGet2(long aLobLocator, long aBytePosition, byte[] aByteArr,
                             int aOffset, int aCharLength, int[] aRetCharLength )
        throws SQLException
    {
        int offset, r;

        r = 0;

        // Op 64 sends a byte position and a character count. Reply entries are op 65, and each
        // adds its character count to aRetCharLength[0], so entries of 10 and 6 characters give
        // 16.
        begin((byte)64);
        cbw.putLong(aLobLocator);
        cbw.putInt(aBytePosition);
        cbw.putInt(aCharLength);

        flush();                     // send packets

        aRetCharLength[0] = 0;       // init
        
        offset = aOffset;

        while( check((byte)65) )
        {
            ex.test((cbr.longValue() != aLobLocator), ES_08007);
                                  
            cbr.intValue();                         // length = signed int
            aRetCharLength[0] += cbr.intValue();    // store the applied character length
            
            r = get(aByteArr,offset);
            
            offset += r;
        }

        return (offset - aOffset); // total read data-size
    }

    /* see lobGet2; starts at a character position */
    synchronized int lobGet3(long    aLobLocator,
                             long    aCharPosition,
                             byte[]  aByteArr,
                             int     aOffset, 
                             int     aCharLength,
                             int[]   aRetCharLength)
        throws SQLException
    {
        int offset, r;

        r = 0;

        // Op 66 takes a character position instead of a byte position; the reply is read entry by
        // entry, as in lobGet2.
        begin((byte)66);
        cbw.putLong(aLobLocator);
        cbw.putInt(aCharPosition);
        cbw.putInt(aCharLength);
        flush();

        aRetCharLength[0] = 0;
        
        offset = aOffset;

        while( check((byte)65) )
        {
            ex.test((cbr.longValue() != aLobLocator), ES_08007);
                                  
            cbr.intValue();                                         // length:signed int
            aRetCharLength[0] += cbr.intValue();
            
            r = get(aByteArr,offset);
        
            offset += r;
        }

        return (offset - aOffset); // total read data-size
    }
    
    final synchronized long lobPut(long aLobLocator, long aLobPosition, long aLobLength, ByteBuffer aBuffer)
                    throws SQLException
    {
        // newSize is the buffer size when the write would pass aLobLength, otherwise the distance
        // from the position to aLobLength. With length 100 and 30 bytes, position 10 gives 90 and
        // position 90 gives 30.
        long newSize = ( ( aLobPosition + aBuffer.remaining() ) > aLobLength )? aBuffer.remaining() : aLobLength - aLobPosition;
        long writtenLength = 0;
        
        // The op-51 header holds the locator, start position, write length and new size. The data
        // follows as op-53 entries and op 54 closes the request, all in one message.
        begin((byte)51);
        cbw.putLong(aLobLocator);
        cbw.putInt(aLobPosition);
        cbw.putInt(aLobLength - aLobPosition); // write length   
        cbw.putInt(newSize);                     // new LOB size  (by byte)
        
        // send the data in chunks of at most 32000 bytes
        int sRemainedDataSize = aBuffer.remaining();
        int sCurrentPos = (int)aLobPosition;
        while ( sRemainedDataSize > 0 )
        {
        	next((byte)53);
        	cbw.putLong(aLobLocator);
        	cbw.putInt( sCurrentPos ); 
        	
        	int sendDataSize = (sRemainedDataSize > CMB_DATA_SIZE )? CMB_DATA_SIZE : sRemainedDataSize;
                        // The limit is cut to the chunk end, so putBufferWithSlice writes only
                        // this chunk and moves the position past it. With 2.5 times CMB_DATA_SIZE
                        // bytes, two full chunks and a half chunk are sent, each with its own
                        // start position.
                        aBuffer.limit(aBuffer.position() + sendDataSize);
                        
            sCurrentPos += sendDataSize;
            sRemainedDataSize -= sendDataSize;
            
            putBufferWithSlice(aBuffer);
            writtenLength += sendDataSize;
        }
        
        next((byte)54);
        cbw.putLong(aLobLocator);                   // check writing size
        flush(); 
        check((byte)55);
        // The count returned is the number of bytes queued, not a size reported by the reply.
        return writtenLength;
    }

    /**
     * Op 47 returns the LOB size after the echoed locator is checked; if the reply stops first, 0
     * is returned.
     */
    synchronized long lobSize(long aLobLocator) throws SQLException {
        long v = 0;
        begin((byte)47);
        cbw.putLong(aLobLocator);
        flush();
        if (check((byte)48)) {
            ex.test(cbr.longValue() != aLobLocator, ES_08007);
            v = cbr.intValue();
        }
        return v;
    }

    /**
     * Same exchange with ops 69 and 70, returning the length in characters.
     */
    synchronized long lobCharLength(long aLobLocator) throws SQLException {
        long v = 0;
        begin((byte)69);
        cbw.putLong(aLobLocator);
        flush();
        if (check((byte)70)) {
            ex.test(cbr.longValue() != aLobLocator, ES_08007);
            v = cbr.intValue();
        }
        return v;
    }

    /* returns the byte position in the LOB for the character position aCharPos */
    synchronized long lobBytePos(long aLobLocator, long aCharPos) throws SQLException {
        // Ops 67 and 68. The character position is sent as a 32-bit int, and the result is 0 when
        // the reply stops first.
        long result = 0L;
        begin((byte)67);
        cbw.putLong(aLobLocator);
        cbw.putInt((int)aCharPos);
        flush();

        if (check((byte)68))
        {
            ex.test(cbr.longValue() != aLobLocator, ES_08007); 
            result = cbr.intValue();
        } /* if */

        return result;
    }

    /**
     * Truncate a LOB to a new (shorter) length
     * @param aLobLocator LOB locator
     * @param aLobLength current LOB length
     * @param aNewLength new length of LOB
     * @return true on success, false on failure
     */
    final synchronized boolean lobTruncate(long aLobLocator, long aLobLength, long aNewLength) throws SQLException {
        /*
         * To truncate a LOB, we mimic an lobPut that writes a zero
         * length buffer at position aNewLength.
         */
        boolean success = false;
        
        // Only a shorter length is sent; otherwise false is returned and no request is made.
        // Length 100 and new length 40 send position 40, write length 60 and new size 0, with no
        // data entries before op 54.
        if (aNewLength < aLobLength)
        {
            begin((byte)51);
            cbw.putLong(aLobLocator);
            cbw.putInt(aNewLength);
            cbw.putInt(aLobLength - aNewLength);     // write length
            cbw.putInt(0);                                  // new LOB size
            next((byte)54);
            cbw.putLong(aLobLocator);                       // check writing size
            flush();                                        // send packet to server
            success = check((byte)55);
        }
        
        return success;
    }

    /**
     * Requests column metadata for one result set, with column 0; result(rs) adds the op-17
     * entries to rs.
     */
    synchronized void meta(ABResultSet rs) throws SQLException {
			begin((byte) 16);
			cbw.putInt(rs.getStatementID());
			cbw.putShort(rs.getResultSetID());
			cbw.putShort((short) 0);
			flush();
			result(rs);
    }

    /**
     * Called before more of the current entry is written. If fewer than CMB_BLOCK_THRESHOLD bytes
     * are free, the buffer is sent and a fresh one starts with the same op code, followed by any
     * when it is non-zero. remain() expects exactly this header on the reading side.
     */
    final cmb next() throws SQLException {
        if (cbw.remaining() < CMB_BLOCK_THRESHOLD) {
            cbw.flush();
            cbw = chn.send(cbw);
            cbw.next();
            cbw.op(cbw.op);
            if (any != 0) cbw.putByte(any);
        }
        return cbw;
    }

    /**
     * Starts a new entry. A nearly full buffer is sent first with no repeated header, because the
     * new op code follows immediately.
     */
    final cmb next(byte op) throws SQLException {
        if (cbw.remaining() < CMB_BLOCK_THRESHOLD) {
            cbw.flush();
            cbw = chn.send(cbw);
            cbw.next();
        }
        cbw.op(op);
        return cbw;
    }

    /**
     * Returns the next reply op code and records it in mCurOpCode for remain(). It returns 127
     * when the last buffer is used up and reads a new buffer when a non-last one is. With one byte
     * left, that byte is taken as the op code if it is the final byte of the last buffer.
     */
    final byte op() throws SQLException {
        mCurOpCode=127;
        if(cbr.remaining()==1) mCurOpCode=cbr.get();
        if (cbr.remaining() == 0) {
            if (cbr.isLast()) return mCurOpCode;
            cbr = chn.recv(cbr);
        }
        mCurOpCode=cbr.get();
        return mCurOpCode;
    }

    /**
     * Sends op 12 with the statement id, the SQL text and a 0 byte. A failed send reconnects and
     * rebuilds the whole request from begin; a failed reconnect ends the loop with its exception.
     * result() then stores the id and counts from op 13.
     */
    synchronized boolean writePrepareProtocol(ABPreparedStatement aStatement) throws SQLException {
        String sql = aStatement.mQueryString;
        int stmtId = aStatement.getID();
        while (true)
        {
            begin((byte)12);
            cbw.putInt(stmtId);
            
            put(sql);
            
            cbw.putByte((byte)0);
            
            try
            {
                flush();
            }
            catch(SQLException e)
            {
                reconnect();
                continue;
            }
            result(aStatement);
            break;
        } /* end while */
        
        return aStatement.isSelect();
    }

    /**
     * A statement with no id is prepared alone first, and the id from that reply goes into a fresh
     * execute message; a statement with an id has prepare and execute sent in one message. A send
     * failure in either step reconnects and restarts the loop with the current stmtId.
     */
    synchronized int exec(ABStatement stmt) throws SQLException {
        String sql = stmt.mQueryString;
        int stmtId = stmt.getID();
        while (true)
        {
            begin((byte)12);
            cbw.putInt(stmtId);
            put(sql);
            cbw.putByte((byte)0);
            if (stmtId == 0)
            {
                // prepare first to obtain the statement id
                try {flush();} catch(SQLException e) {reconnect();continue;}
                result(stmt);
                stmtId = stmt.getID();
                begin((byte)32);
            }
            else
            {
                next((byte)32);
            }
            cbw.putInt(stmtId);
            // Row index 0 and flag 1 follow the statement id, as in the other single executes;
            // execArray uses flags 3, 2 and 4 instead.
            cbw.putShort((short) 0);
            cbw.putByte((byte)1);
            try {flush();} catch(SQLException e) {reconnect();continue;}
            return result(stmt);
        } /* end while */
    }

    /**
     * bind and write emit the parameter entries first, then op 32 executes them in the same
     * message. A send failure reconnects and rebuilds the message.
     */
    synchronized int exec(ABPreparedStatement aStatement) throws SQLException {                
                
        while (true) 
        {
            begin();
            aStatement.bind(this);
            aStatement.write(this);
            next((byte)32);
            cbw.putInt(aStatement.getID());
            cbw.putShort((short) 0);
            cbw.putByte((byte)1);
            try {flush();} catch(SQLException e) {reconnect();continue;}
            return result(aStatement);
        } /* end while */
    }
    
    /*
     * Sends bind, execute and fetch requests for a prepared statement in one round trip.
     */ 
    synchronized int writePrepareExecuteFetchReq(ABPreparedStatement aStatement) throws SQLException {
        
        // The message holds bind, parameter data, execute, a metadata request the first time only,
        // and fetch op 36. The fetch fields are result set 0, the statement's fetch size, from
        // position 1 and to position 0.
        int sStmtID = aStatement.getID();
        short sResultSetID = 0;                          // default result set
        short sFromPos = 1;
        short sToPos = 0;
        short sFetchSize = (short)aStatement.getFetchSize();

        while (true)                                 
        {
            begin();
            aStatement.bind(this);
            aStatement.write(this);
            next((byte)32);
            cbw.putInt(sStmtID);
            cbw.putShort((short) 0);
            cbw.putByte((byte)1);
            if( aStatement.getDefaultResultSet().checkAndAllocateMeta() )
            {
                next((byte)16);  
                cbw.putInt(sStmtID);
                cbw.putShort(sResultSetID);
                cbw.putShort((short) 0);
            }
            
            next((byte)36);
            cbw.putInt(sStmtID);
            cbw.putShort( sResultSetID );               // referencing resultset index
                    
            cbw.putShort( sFetchSize );                     // from here, needed at fetch protocol
            cbw.putShort( sFromPos );
            cbw.putShort( sToPos );
            
            try { flush(); } catch (SQLException e){ reconnect(); continue; } 
                            
            // we make fetch stuff stand ready...
            aStatement.getDefaultResultSet().setFetchedRowNumber(0);        
            aStatement.getDefaultResultSet().setFetchedColNumber((short)0);  
            
            // The row limit and fetch size are copied from the statement before result() fills the
            // default result set through fetchResultData.
            aStatement.getDefaultResultSet().setMaxRows(aStatement.getMaxRows());   
            aStatement.getDefaultResultSet().setFetchSize(aStatement.getFetchSize());
            return result(aStatement);
        }
        
    }
    
    /*
     * Sends prepare, execute, bind and fetch requests for a statement in one round trip.
     */
    synchronized int writeDirectExecuteAndFetchReq(ABStatement aStatement) throws SQLException {
        
        // Unlike the prepared path, the metadata request is always included, and the SQL text is
        // sent each time so the prepare travels in the same message.
        String sSqlString = aStatement.mQueryString;
        int sStmtID = aStatement.getID();
        short sResultSetID = 0;                          // default result set
        short sFromPos = 1;
        short sToPos = 0;
        short sFetchSize = (short)aStatement.getFetchSize();

        while (true)                                 
        {
            /* sql text */
            begin((byte)12);
            cbw.putInt(sStmtID);
            put(sSqlString);
            cbw.putByte((byte)0);

            /* Execute */
            next((byte)32);
            cbw.putInt(sStmtID);
            cbw.putShort((short) 0);
            cbw.putByte((byte)1);

            /* binding */
            next((byte)16);  
            cbw.putInt(sStmtID);
            cbw.putShort(sResultSetID);
            cbw.putShort((short) 0);
            
            /* fetch */
            next((byte)36);
            cbw.putInt(sStmtID);
            cbw.putShort( sResultSetID );               // referencing resultset index
                    
            cbw.putShort( sFetchSize );                 // from there, required at fetch protocol
            cbw.putShort( sFromPos );
            cbw.putShort( sToPos );
            
            try { flush(); } catch (SQLException e) { reconnect(); continue; } 

            return result(aStatement);
        }

    }

    /*
     * Sends a batch execution (begin, one append per row, end) in one round trip.
     */
    synchronized int execArray(ABPreparedStatement stmt) throws SQLException {
        // Batch message: op 32 with flag 3 opens it, each row adds its data plus op 32 with its
        // index and flag 2, and flag 4 closes it. For 3 rows the indexes are 0, 1 and 2, and i is
        // reset to 0 for the closing entry.
        int id = stmt.getID();
        short i = 0, size = stmt.getBatchCount();

        while (true)
        {
            begin();        
            stmt.bind(this);

            next((byte)32);
            cbw.putInt(id);
            cbw.putShort(i=0);
            cbw.putByte((byte)3);
            for (; i < size; i++) {
                stmt.write(this);
                next((byte)32);
                cbw.putInt(id);
                cbw.putShort(i);
                cbw.putByte((byte)2);
            }
            next((byte)32);
            cbw.putInt(id);
            cbw.putShort(i=0);
            cbw.putByte((byte)4);
            try {flush();} catch(SQLException e) {reconnect();continue;}

            return result(stmt);
        } /* end while */
    }

    /**
     * Fetches the next block with no retry, so a send failure propagates. The metadata request is
     * added only when checkAndAllocateMeta asks for it. The fetch counters are reset after the
     * send and before result() reads the rows.
     */
    synchronized int writeFetchRequest(ABResultSet aResultSet) throws SQLException {
        int sStmtID = aResultSet.getStatementID();
        short sResultSetID = aResultSet.getResultSetID();
        short sFromPos = 1;
        short sToPos = 0;
        short sFetchSize = (short)aResultSet.getFetchSize();
        
        begin();
        
        if( aResultSet.checkAndAllocateMeta() )           
        {
            next((byte)16);
            cbw.putInt(sStmtID);
            cbw.putShort(sResultSetID);
            cbw.putShort((short) 0);            // ColumnIndex 
        }
                        
        next((byte)36);
        cbw.putInt(sStmtID);
        cbw.putShort(sResultSetID);              

        cbw.putShort( sFetchSize );
        cbw.putShort( sFromPos );
        cbw.putShort( sToPos );

        flush(); 

        aResultSet.initFetchedRowAndColNumber();
        
        return result(aResultSet);
    }
    
    /**
     * The id is cleared before sending, so the statement reads as unprepared even if the drop
     * fails. A drop is sent when the old id is non-zero or getMoreResults is true, and the read
     * ends at reply op 42.
     */
    synchronized void free(ABStatement aStatement) throws SQLException {        
        int sStmtID = aStatement.getID();
        aStatement.setID(0);
        if (aStatement.getMoreResults() || sStmtID != 0) 
        {
            begin((byte)41);
            cbw.putInt(sStmtID);
            cbw.putShort( (short)-1 );
            cbw.putByte(STMT_DROP);
            flush();
            
            check((byte)42);
        }
    }
    
    /**
     * Writes the remaining bytes of aBuffer to the write buffer.
     */
    final void putBuffer(ByteBuffer aBuffer) throws SQLException
    {
        if ( aBuffer.position() > 0 )
        {
            putBufferDirectly(aBuffer);
        }
        else
        {
            putBufferWithSlice(aBuffer);    
        }    
    }
    
    /**
     * Writes from a slice so the write buffer sees a buffer starting at index 0, then moves
     * aBuffer's position forward by the slice's position, that is, by what was written.
     */
    private void putBufferWithSlice(ByteBuffer aBuffer) throws SQLException
    {
        ByteBuffer sSlice = aBuffer.slice();
        
        putBufferDirectly(sSlice);
        
        aBuffer.position(aBuffer.position() + sSlice.position());
    }
    
    /**
     * next() runs before each put, so a buffer with too little room is sent and continued under
     * the current op code; the loop ends when cbw.put returns false.
     */
    private void putBufferDirectly(ByteBuffer aBuffer) throws SQLException
    {
        while (true)
        {
            next();
        
            if ( cbw.put(aBuffer) == false )
            {
                break;
            }
        }
    }
    
    Object readProperty(short aPropertyId) throws SQLException {
        // The reply must echo the requested property id, else error ES_08000. The type byte picks the
        // Java type, and paired codes give the same type.
        ex.test(aPropertyId != cbr.shortValue(), ES_08000);
        switch (cbr.get()) {
            case CMT_ID_NONE: return null;
            case CMT_ID_NULL: return null;
            case CMT_ID_SINT8: return cbr.getByte();
            case CMT_ID_UINT8: return cbr.getByte();
            case CMT_ID_SINT16: return cbr.getShort();
            case CMT_ID_UINT16: return cbr.getShort();
            case CMT_ID_SINT32: return cbr.getInteger();
            case CMT_ID_UINT32: return cbr.getInteger();
            case CMT_ID_SINT64: return cbr.getLong();
            case CMT_ID_UINT64: return cbr.getLong();
            case CMT_ID_FLOAT32: return cbr.getFloat();
            case CMT_ID_FLOAT64: return cbr.getDouble();
            case CMT_ID_DATETIME: return cbr.getTimestamp(null);
            case CMT_ID_VARIABLE: return getString();
            default : ex.exception(ES_08000);
        }
        return null;
    }

    /**
     * Call before reading a field that may lie in the next buffer. An empty last buffer is
     * returned as it is, with any cleared.
     */
    final cmb remain() throws SQLException {
        
        if (cbr.remaining() == 0) {
            if (cbr.isLast()) {
                any = 0;
            } else {
                cbr = chn.recv(cbr);
                // Each continuation buffer repeats the current op code, followed by the any byte
                // when any is not 0, as next() writes them. The repeated op code must match or
                // error ES_08S01 is raised. When any is 1, no header is stripped.
                if(any != 1) {
                    byte sNewOpCode = cbr.get();
                    
                    ex.test(sNewOpCode != mCurOpCode, ES_08S01, SQLStates.mBugmsg[2]);
                    mCurOpCode=sNewOpCode;
                    
                    if (any != 0) cbr.get();
                }
            }
        }
        return cbr;
    }

    /**
     * Writes a one-byte value and remembers it as any, so next() repeats it after the op code of
     * continuation buffers.
     */
    final cmb setAny(byte any) throws SQLException {
        cbw.putByte((this.any = any));
        return cbw;
    }

    /**
     * Each setter sends a single op-10 entry and waits for reply op 11.
     */
    synchronized void setProperty(byte aPropertyId, byte aProperty) throws SQLException {
        begin();
        appendProperty(aPropertyId, aProperty);
        flush();
        check((byte)11);
    }

    synchronized void setProperty(byte aPropertyId, int aProperty) throws SQLException {
        begin();
        appendProperty(aPropertyId, aProperty);
        flush();
        check((byte)11);
    }

    synchronized void setProperty(byte aPropertyId, long aProperty) throws SQLException {
        begin();
        appendProperty(aPropertyId, aProperty);
        flush();
        check((byte)11);
    }

    synchronized void setProperty(byte aPropertyId, String aProperty) throws SQLException {
        begin();
        appendProperty(aPropertyId, aProperty);
        flush();
        check((byte)11);
    }

    void setProperty(int stmtId, byte aPropertyId, int aProperty) throws SQLException {
        setProperty(aPropertyId, aProperty);
    }

    int timeout() throws SQLException {
        return chn.timeout;
    }

    /**
     * Op 45 carries one transaction byte, and the read ends at reply op 46.
     */
    synchronized void transaction(byte op) throws SQLException {
        begin((byte)45);
        cbw.putByte(op);
        flush();
        check((byte)46);
    }
    
    /*------------------------------------------------------
     * XA for Jdbc
     *****************************************************/

    final void xa_conn (Xid xid, byte func, int rmid, long flags, long arg) throws SQLException {
        // Appends an op-60 entry with function, resource manager id, flags and argument, without
        // sending; xa_exec_conn sends it.
        next((byte)60);
        cbw.putByte(func);
        cbw.putInt(rmid);
        cbw.putLong(flags);
        cbw.putLong(arg);
    }

    /**
     * Appends an op-63 entry with the transaction identifier. The global id and the branch
     * qualifier may each be at most 64 bytes, else XAER_NOTA is thrown before anything is written.
     * Both are packed into the scratch buffer and zero-padded to 128 bytes, so 10 and 5 bytes get
     * 113 padding bytes.
     */
    final void xa_transaction (Xid xid, byte func, int rmid, long flags, long arg) 
        throws SQLException, XAException {
        byte[]        sBqualData = xid.getBranchQualifier();
        byte[]        sGtridData = xid.getGlobalTransactionId();
        ByteBuffer    sXidData = getTmpBuffer(128);
        long          sGtridDataLen = sGtridData.length;
        long          sBqualDataLen = sBqualData.length;

        if ((sGtridDataLen <= 64L) && (sBqualDataLen <= 64L)) {
            next((byte)63);
            cbw.putByte(func);
            cbw.putInt(rmid);
            cbw.putLong(flags);
            cbw.putLong(arg);
            cbw.putLong(xid.getFormatId());
            cbw.putLong(sGtridDataLen);
            cbw.putLong(sBqualDataLen);

            for (int i = 0; i < sGtridDataLen; i++) {
                sXidData.put(sGtridData[i]);
            }
            for (int i = 0; i < sBqualDataLen; i++) {
                sXidData.put(sBqualData[i]);
            }
            // pad the xid data to a fixed 128 bytes
            for (int i = (int)(sGtridDataLen + sBqualDataLen); i < 128; i++) {
                sXidData.put( (byte)0 );
            }
            
            // flip sets position 0 and limit 128, so putBuffer takes the slice path and writes the
            // whole block.
            sXidData.flip();
            putBuffer(sXidData);
        } else {
            throw new XAException( XAException.XAER_NOTA );
        }
    }

    /**
     * Sends the queued entry and reads reply entries until an op 62 carries a function byte equal
     * to func, then returns its 32-bit code. Errors seen on the way are thrown after that, and any
     * op other than 1, 44, 46 or 62 raises ES_08000.
     */
    final int xa_exec_result (byte func) throws SQLException {
        SQLException e = null;
        int rc = 0;
        byte fc = 2;
        flush();
        do {
            switch (op()) {
                case 62:                                fc = cbr.get();
                                                        rc = cbr.intValue(); break;
                case 1:                                 e = error(e); break;
                case 44:                                break;
                case 46:                                break;
                
                default: ex.exception(ES_08000);
            }
        } while (fc != func);
        if (e != null) throw e;
        return rc;
    }
    
    /**
     * Reads one identifier from the current reply: the op code, the format id, two lengths, then a
     * chunked block holding the global id followed by the branch qualifier. Lengths over 64 give
     * XAER_NOTA, and any SQLException while reading becomes XAER_RMERR.
     */
    final XID readXid() throws XAException {
        XID      xid = null;
        long     sFormatId;
        long     sGLength;
        long     sBLength;

        try
        {
            op();
            sFormatId = cbr.longValue();
            sGLength  = cbr.longValue();
            sBLength  = cbr.longValue();
            
            if ((sGLength > 64L) || (sBLength > 64L))
            {
                throw new XAException(XAException.XAER_NOTA); 
            }
            else
            {
                ByteBuffer xaData = getTmpBuffer(128);
                
                get(xaData);
                
                byte[] sGtridData = new byte[(int)sGLength];
                byte[] sBqualData = new byte[(int)sBLength];
                
                // get() left the position at 0, so the two ids are read in order from the start of
                // the block.
                xaData.get(sGtridData);
                xaData.get(sBqualData);
                
                xid = new XID(sFormatId, sGtridData, sBqualData);
            }    
        }
        catch (SQLException se)
        {            
            throw new ABXAException( XAException.XAER_RMERR );    
        }
        
        return(xid);
    }

    /**
     * Builds a fresh request holding one XA connection entry and waits for its result.
     */
    final synchronized int xa_exec_conn( Xid xid, byte func, int rmid, long flags, long arg )
        throws SQLException 
    {
        begin();
        xa_conn(xid, func, rmid, flags, arg);    
        return xa_exec_result(func);
    }
    
    /**
     * Builds a fresh request holding one XA transaction entry and waits for its result.
     */
    final synchronized int xa_trans(Xid xid, byte func, int rmid, long flags, long arg) 
        throws SQLException, XAException 
    {
        begin();
        xa_transaction(xid, func, rmid, flags, arg);
        return xa_exec_result(func);
    }
    
    // Creates a protocol instance over a new TCP channel.
    static cmp connect(String host, int port) throws SQLException {
        // Pairs with the instance connect(), which runs the handshake when the channel reports it
        // is not connected.
        return new cmp(new cmnTCP(host, port));
    }

    /**
     * Drops the channel and logs in again with the values and Properties saved by the last
     * connect; the statement retry loops call it.
     */
    synchronized void reconnect() throws SQLException {
        chn.disconnect();
        connect(mDBN, mCharset, mUID, mPWD, mTimeout, mProp);
    }

    /**
     * Logs in. The codec and param are created first because put() needs them. The handshake runs
     * only on an unconnected channel; otherwise only the timeout is updated. The login message is
     * op 4 with database, user, password and a short 0, followed by property entries.
     */
    synchronized void connect(String aDBN, String charset, String aUID, String aPWD, int timeout, Properties aProp) throws SQLException 
	{
        mDBN = aDBN; mCharset = charset; mUID = aUID; mPWD = aPWD; mTimeout = timeout;
        coder = new ABEncoder(charset);
        param = new ABString(coder, 4096);
            if(!chn.isConnected()) { chn.connect(timeout); handshake(); }
            else                     chn.timeout(timeout);
            begin((byte)4);
            put(aDBN);
            put(aUID);
            put(aPWD);
            cbw.putShort((short) 0);
            // Property ids 0 to 3 and 10 are always sent; the ones below are sent only when aProp
            // holds them.
            appendProperty((byte)0, version.pkgVersion);
            appendProperty((byte)1, CM_PROTOCOL_VERSION);
            appendProperty((byte)2, Thread.currentThread().hashCode());
            appendProperty((byte)3, "JDBC");
            
            appendProperty((byte)10, 1);
            
            mProp = aProp;
            
            String sPropValue = null;
            
            sPropValue = mProp.getProperty( "AUTO_COMMIT" );    
            if( sPropValue != null )
            {
                byte sAutoCommit;     
                // Values starting with 1, or with T in either case, give 1, so "true" and "1" give
                // 1 while "yes" and "false" give 0.
                if( sPropValue.startsWith("1") || sPropValue.toUpperCase().startsWith("T") )
                    sAutoCommit = 1;
                else
                    sAutoCommit = 0;
                appendProperty( (byte)6, sAutoCommit );
            }
            
            sPropValue = mProp.getProperty( "DATE_FORMAT" );
            if( sPropValue != null )
            {
                appendProperty( (byte)16, sPropValue );
            }
            
            sPropValue = mProp.getProperty( "ISOLATION_LEVEL" );
            if( sPropValue != null )
            {
                // A non-numeric value throws NumberFormatException out of connect.
                int sIsolationLevel = Integer.parseInt( sPropValue );          // Integer value
                appendProperty( (byte)8, sIsolationLevel );
            }
            
            sPropValue = mProp.getProperty( "APP_INFO" );
            if( sPropValue != null )
            {
                appendProperty( (byte)4, sPropValue );
            }
            
            // no client charset given: ask the server for its charset
			if (charset == null)
			{
				cbw.putByte((byte) 8);
				cbw.putShort((short) 5);
			}
			    
			flush();
			// Reply op 9 carries the server charset as property 5. If the reply stops first, the
			// client charset is kept, and param gets the final encoder either way.
			if (check((byte) 9))
            {
				charset = (String) readProperty((short) 5);
				coder = new ABEncoder(charset);
			}
            	
			param.encoder(coder);
    }

    /**
     * Sends op 6 with the option and receives the reply before acting on the option.
     */
    synchronized void disconnect(byte aOption) throws SQLException
    {
        begin((byte)6);
        cbw.putByte(aOption);
        flush();
        switch(aOption)
        {
            case CMP_DISCONN_FREE:
                // The channel is dropped only after the server has replied.
                chn.disconnect();
                break;
            case CMP_DISCONN_KEEP:
                // Option 1 expects reply byte 7. Otherwise the channel is dropped and error ES_08S01
                // raised. Any other option is sent to the server first, then rejected with error
                // ES_IM000.
                if( cbr.get() != 7 )
                {
                    chn.disconnect();
                    ex.exception( ES_08S01 );
                }
                break;
            default:
                ex.exception( ES_IM000 );
        }
    }
}
