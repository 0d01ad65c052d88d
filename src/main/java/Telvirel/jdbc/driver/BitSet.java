package Telvirel.jdbc.driver;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * A class representing bit string.
 * Original one does not allow null to be passed into methods as argument.
 *
 */
public class BitSet extends java.util.BitSet implements ABSerialize
{
    static final long serialVersionUID = 3354354352423523647L;
    //----------------
    // The next fields are used for serialization of the class.
    //----------------
    /** Bits count */
    private int precision = 0;

    //----------------
    // Constructors.
    //----------------
    /**
     * Constructs a BitSet containing 0 bits.
     *
     * @param nbits Initial size of the bitset.
     */
    public BitSet(int nbits)
    {
        super(nbits);
        // Precision 0 marks a null value, so a new BitSet(int) is null until set.
        precision = 0;
    }

    /**
     * @param v a string of '0' and '1's.
     * @throws SQLException on invalid characters in the string.
     */
    public BitSet(String v) throws SQLException
    {
        // An empty string gives precision 0, that is, a null value.
        super(v.length());
        set(v);
    }

    //----------------
    // Special.
    //----------------
    /**
     * @return true if null value.
     */
    final boolean isNull()
    {
        // Precision 0 is the null marker, so a non-null bit string of length zero cannot be
        // represented.
        return precision == 0;
    }

    //----------------
    // cm Protocol Serialization.
    //----------------
    public void read(cmp in) throws SQLException
    {
        cmb rem = in.remain();
        int precision = rem.intValue();
        // Bits are packed eight per byte, rounded up: precision 10 reads 2 bytes.
        ByteBuffer bb = in.getTmpBuffer((precision+7) >>> 3);
        in.get(bb);
        set(bb.array(), 0, bb.limit(), precision);
    }

    public void in_read(cmp in) throws SQLException
    {
        cmb rem = in.remain();
        int precision = rem.intValue();
        ByteBuffer bb = in.getTmpBuffer((precision+7) >>> 3);
        in.in_get(bb);
        set(bb.array(), 0, bb.limit(), precision);
    }

    /**
     * @see java.util.BitSet#valueOf(byte[])
     */
    final void set(byte[] v) throws SQLException
    {
        if (v == null)
            super.clear();
        else
            set(v, 0, v.length, v.length * 8);
    }

    /**
     * @param v BitSet as array of bytes
     * @param from
     * @param to
     * @param prc bits count.
     */
    final void set(byte[] v, int from, int to, int prc) throws SQLException
    {
        super.clear();
        int b = 0; // v[] bit position
        // Bits are read most significant bit first: byte 0xA0 with precision 3 gives bits 1, 0, 1.
        // v must hold a byte at index from even when no bits are wanted.
        byte byt = v[from];
        // count only value bytes
        while(to > from)
        {
            for (int mask = 0x80;mask != 0;mask >>>= 1)
            {
                super.set(b, (byt & mask) != 0);
                if (++b == prc)
                {
                    precision = prc;
                    return;
                }
            }
            byt = v[++from];
        }
        precision = prc;
    }
    //----------------
    // Helper methods.
    //----------------
    /**
     * @param v the BitSet as a bit field.
     * @param scale the count of the meaningful bits starting from LSB.
     * @throws SQLException if scale is greater than actual bits count.
     */
    public final void set(java.util.BitSet v, int scale) throws SQLException
    {
        super.clear();
        // size() is the capacity in bits, not the highest set bit, so scale is checked against
        // capacity. A null v leaves all bits clear but still takes the given precision.
        ex.test(v != null && scale > v.size(), SQLStates.ES_22026);
        if(v != null)
            super.or(v);
        precision = scale;
    }

    /**
     * Parses the String parameter and sets the BitSet accordingly.
     * 
     * @param v
     *            the String is a sequence of '0' and '1' characters.
     * 
     * @exception SQLException
     *                on invalid characters in the String.
     */
    public final void set(String v) throws SQLException
    {
        int precision = v.length();
        super.clear();
        for (int i = 0; i < precision; i++)
        {
            switch (v.charAt(i))
            {
            case '0':
                super.clear(i);
                break;
            case '1':
                super.set(i);
                break;
            default:
                super.clear();
                ex.exception(SQLStates.ES_22018);
                break;
            }
        }
        // Assigned only after the whole string has been parsed.
        this.precision = precision;
    }

    /**
     * Converts the value to null. Intended only for set* methods.
     */
    public final void setNull()
    {
        super.clear();
        precision = 0;
    }

    /**
     * @return the constructed String representation of the BitSet.
     */
    public String toString()
    {
        if (precision > 0)
        {
            StringBuffer sb = new StringBuffer(precision);
            for(int c = 0; c < precision; c++)
            {
                sb.append(get(c) ? '1' : '0');
            }
            return sb.toString();
        }
        // A null value gives null rather than an empty string. Otherwise bit 0 is the first
        // character.
        return null;
    }

    //----------------
    // cm Protocol Serialization.
    //----------------
    public void write(cmp out) throws SQLException
    {
        cmb next = out.next();
        if (!isNull())
        {
            // Packed most significant bit first, as read() expects: precision 10 writes 2 bytes,
            // with bits 0–7 in the first one from 0x80 downward.
            ByteBuffer bb = out.getTmpBuffer((precision+7) >>> 3);
            next.putByte(cm.CMT_ID_BIT);
            next.putInt(precision);
            // build byte[]
            int b = 0;
            do
            {
                int byt = 0;
                for (int mask = 0x80; mask != 0; mask >>>= 1)
                {
                    if(super.get(b)) byt |= mask;
                    if (b++ >= precision) break;
                }
                bb.put((byte)byt);
            }while(b < precision);
            // Rewinds so the buffer is handed over from its first byte.
            bb.position(0);
            out.putBuffer(bb);
        }
        else
        {
            next.putByte(cm.CMT_ID_NULL);
        }
    }
}
