/*
 * Holds a SQL numeric value as a sign flag, an unsigned big-endian magnitude, a scale and a
 * precision, and converts it to BigDecimal or BigInteger for the Number accessors. A value is null
 * while size is negative or mag is unset, so a new instance stays null until a set or read call.
 * The set overloads fill the fields from Java numbers, and read and write move the same fields
 * through cmp channels in one fixed order.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class mtdNumeric extends Number
        implements Comparable, ABSerialize, SQLStates
{
    static final byte   BYTE_PRECISION   = 2;  
    static final byte   SHORT_PRECISION  = 4;  
    static final byte   INT_PRECISION    = 9;  
    static final byte   LONG_PRECISION   = 18; 
    static final byte   REAL_PRECISION   = 7;  
    static final byte   DOUBLE_PRECISION = 15; 

    static final byte PRECISION_MIN = 0;
    static final byte PRECISION_MAX = 38;

    byte                 precision; 
    short                scale;     
    byte                 size;      
    byte                 sign;      
    byte[]               mag;

    /**
     * Starts in the null state, since size is -1.
     */
    mtdNumeric(int aPrecision) throws SQLException
    {
        setPrecision(aPrecision);
        scale =  0;
        size  = -1;
    }
    final void  setPrecision(int aPrecision) throws SQLException
    {

        ex.test( ( aPrecision > PRECISION_MAX && aPrecision > PRECISION_MIN ), ES_22003 );
        precision = (byte)aPrecision;
    }

    
    public  int       compareTo(Object aO)                              { return 0; }
    
    /**
     * Null yields 0.0; otherwise BigDecimal.doubleValue rounds to the nearest double.
     */
    public  double    doubleValue()
    {
        BigDecimal bd;
        bd = getBigDecimal();
        if( bd != null ) return bd.doubleValue();
        else return 0.0;
    }
    
    public float      floatValue()
    {
        BigDecimal bd;
        bd = getBigDecimal();
        if( bd != null ) return bd.floatValue();
        else return 0;
    }

    
    /**
     * A positive scale divides the magnitude by ten to that power, so 12345 with scale 2 gives
     * 123.45. A zero or negative scale shifts the point right instead, so 12 with scale -3 gives
     * 12000.
     */
    final BigDecimal  getBigDecimal()
    {
        int bscale;

        if( isNull() ) return null;

        bscale   = scale;
        if( bscale > 0 )
            return new BigDecimal( getBigInteger(), bscale );                 
        else
            return new BigDecimal( getBigInteger() ).movePointRight(-bscale);
    }
    /**
     * Only sign 1 is positive; any other sign byte makes the value negative. mag is read as
     * unsigned, so a leading zero byte does not change the value.
     */
    final BigInteger  getBigInteger()
    {
        if( isNull() ) return null;
        
		int bsign  = (sign == 1)?1:-1;  
		return new BigInteger(bsign, mag);
    }
    
    /**
     * BigDecimal.intValue drops the fraction and keeps the low 32 bits, so 123.45 gives 123.
     */
    public int        intValue()
    {
        BigDecimal bd;
        bd = getBigDecimal();
        if( bd != null ) return bd.intValue();
        else return 0;
    }        

    final  boolean      isNull() { return  size < 0 || mag == null;  }

    public long       longValue()
    {
        BigDecimal bd;
        bd = getBigDecimal();
        if( bd != null ) return bd.longValue();
        else return 0L;
    }

    /**
     * The fields are read in the same order that write emits them after its type byte; mag is
     * sized from the size byte just read.
     */
    public  void      read(cmp chn) throws SQLException
    {
        cmb bb = chn.remain();
        size = bb.get();
        precision = bb.get();
        scale = bb.shortValue();
        sign = bb.get();
        mag = new byte[size];
        bb.getBytes( mag, 0, size );
    }
    
    // Returns the first length bytes of source in reverse order
    final static  byte[]  swap( byte[]  source, // 원본
                                byte    length )// 길이
    {
        byte[] result = null;
        byte  index   = 0;
        result = new byte[length];
        // Fills from both ends toward the middle: length 4 turns {a,b,c,d} into {d,c,b,a}, and
        // with an odd length the middle byte is copied onto itself.
        while( true ) {
            length--;
            if( index > length ) return result;
            result[length] = source[index];
            result[index] = source[length];
            index++;
        }
    } 

    final void  set(BigDecimal aBigDecimal) throws SQLException
    {
        set(aBigDecimal.unscaledValue(), aBigDecimal.scale());
    }

    final void  set(BigInteger  aBigInteger, int   aScale ) throws SQLException
    {
        // Zero takes sign 0 and is negated, which leaves it zero.
        if( aBigInteger.signum() > 0 ) sign = 1;
        else
        {
            sign        = 0;
            aBigInteger = aBigInteger.negate();
        }
        // toByteArray is two's complement, so 128 gives {0x00,0x80}, two bytes, and the check
        // below counts that extra sign byte.
        mag = aBigInteger.toByteArray();

        // Magnitudes over 16 bytes fail with error ES_22003.
        ex.test( ( mag.length > 16 ), ES_22003 );

        // Precision is always set to 38 here, whatever the number of digits.
        precision = PRECISION_MAX;
        size      = (byte)(mag.length);
        scale     = (short)aScale;
    }
    
    final void set(byte  aByte) { set( (int) aByte);}
    /**
     * BigDecimal.valueOf goes through the decimal string of the double, so 0.1 becomes unscaled 1
     * with scale 1.
     */
    final void set(double aDouble) throws SQLException{ set( BigDecimal.valueOf(aDouble) ); }
    /**
     * Widening happens first, so 0.1f arrives as 0.10000000149011612.
     */
    final void set(float  aFloat)  throws SQLException { set( (double) aFloat ); }
    /**
     * mag must already hold four bytes. Sign 1 is positive and the magnitude big-endian, as
     * getBigInteger reads them. Negating Integer.MIN_VALUE leaves it negative, but the unsigned
     * shifts still give the bytes of 2^31.
     */
    final void set(int   aInt)
    {
        sign  = 1;
        if( aInt < 0 )
        {
            aInt = -aInt;
            sign = 0;
        }
        mag[0] = (byte)(aInt>>>24);
        mag[1] = (byte)(aInt>>>16);
        mag[2] = (byte)(aInt>>>8);
        mag[3] = (byte)(aInt);
        size   = 4;
        scale  = 0;
        precision = 10;
    }
    /**
     * Like set(int) but needs eight bytes in mag; Long.MIN_VALUE stays negative when negated, yet
     * the shifts still give the bytes of 2^63.
     */
    final void set(long  aLong)
    {
        sign  = 1;
        if( aLong < 0 )
        {
            aLong = -aLong;
            sign  = 0;
        }
        mag[0] = (byte)(aLong>>>56);
        mag[1] = (byte)(aLong>>>48);
        mag[2] = (byte)(aLong>>>40);
        mag[3] = (byte)(aLong>>>32);
        mag[4] = (byte)(aLong>>>24);
        mag[5] = (byte)(aLong>>>16);
        mag[6] = (byte)(aLong>>>8);
        mag[7] = (byte)(aLong);

        size   = 8;
        scale  = 0;
        precision = 19;
    }
    final void set(short aShort) { set( (int) aShort); }

    final void  setNull()  { size = -1; }

    final Object  getObject() 
    {
        Object obj = null;
        if( !isNull() )
            obj = getBigDecimal();
        return obj;
    }
    /**
     * A null value prints as "null".
     */
    public String  toString() 
    { 
        return String.valueOf(getObject()); 
    }
    /**
     * A null value writes only the null marker, with no size or other fields.
     */
    public  void    write(cmp chn) throws SQLException
    {
        cmb cbw = chn.next();
        if( isNull() ) cbw.putByte( cm.CMT_ID_NULL );
        else
        {
            cbw.putByte( cm.CMT_ID_NUMERIC );
            cbw.putByte( size );
            cbw.putByte( precision );
            cbw.putShort( scale );
            cbw.putByte( sign );
            cbw.putBytes( mag, 0, size );
        }
    }
    static final long serialVersionUID = 1L;
}
