/*
 * Holds a database datetime as a java.sql.Timestamp and moves it over the channel. read fills the
 * inherited date fields and a timezone short from the buffer returned by chn.remain(). write puts
 * a type tag and the same fields into chn.next(). A millisecond time of Long.MIN_VALUE marks SQL
 * NULL: the constructor, setNull and the null-aware setters set it, isNull tests it, and sqlDate,
 * sqlTime and sqlTimestamp return null for it. The timezone in mTZ is only carried between read,
 * setTimeZone and write and is never applied to the date fields.
 */
package Telvirel.jdbc.driver;

import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * SQL date, SQL time, SQL datetime 타입을 지원한다.
 */

class mtdDate extends Timestamp implements ABSerialize, Serializable {
    static final long serialVersionUID = 111111111L;
    private static final short DATE_TIMEZONE_NULL = Short.MIN_VALUE;

    /**
     * Timezone value as sent on the wire; it starts as Short.MIN_VALUE in the constructor and is
     * replaced by each read.
     */
    short mTZ;

    mtdDate() throws SQLException {
        super(Long.MIN_VALUE);
        mTZ = DATE_TIMEZONE_NULL;
    }

    final boolean isNull() {
        return super.getTime() == Long.MIN_VALUE;
    }

    /**
     * Field order must match write: short year, then bytes for month, day, hour, minute and
     * second, then int microseconds, then short timezone; a wire month of 3 becomes the 0-based
     * month 2.
     */
    public void read(cmp chn) throws SQLException {
        cmb cbr = chn.remain();
        // Starts from a whole second on the first of a month, so no milliseconds of the old value
        // stay and no day overflows into the next month while the fields are set.
        super.setTime(0);
        super.setDate(1);
        super.setYear(cbr.shortValue() - 1900); //year - 1900
        super.setMonth(cbr.get()-1);  //month is 0 based
        super.setDate(cbr.get()); //day of month
        super.setHours(cbr.get()); //hour
        super.setMinutes(cbr.get()); //minute
        super.setSeconds(cbr.get()); //second
        super.setNanos(cbr.intValue() * 1000); //micro second -> nano second
        mTZ = cbr.shortValue();
    }

    void setDate(Date v) {
        if (v == null) {
            setNull();
        } else {
            super.setTime(v.getTime());
        }
    }

    final void setNull() {
        super.setTime(Long.MIN_VALUE);
    }

    void setTime(Time v) {
        if (v == null) {
            setNull();
        } else {
            super.setTime(v.getTime());
        }
    }

    void setTimestamp(Timestamp v) {
        if (v == null) {
            setNull();
        } else {
            super.setTime(v.getTime());
            // Timestamp.setTime keeps only millisecond precision in the nanos, so the source nanos
            // are copied after it to keep a value such as 123456789 ns whole.
            super.setNanos(v.getNanos());
        }
    }

    public final void setTimeZone(short tz) throws SQLException {
        mTZ = tz;
    }

    Date sqlDate() throws SQLException {
        Date ret = null;
        if (!isNull()) {
            ret = new Date(super.getTime());
        }
        return ret;
    }

    Time sqlTime() throws SQLException {
        Time ret = null;
        if (!isNull()) {
            ret = new Time(super.getTime());
        }
        return ret;
    }

    Timestamp sqlTimestamp() throws SQLException {
        Timestamp ret = null;
        if (!isNull()) {
            // Returns this object itself, so a later read or setter call on it changes the value
            // the caller holds.
            ret = this;
        }
        return ret;
    }

    public void write(cmp chn) throws SQLException {
        cmb cbw = chn.next();
        if (isNull()) {
            cbw.putByte(cm.CMT_ID_NULL);
        } else {
            cbw.putByte(cm.CMT_ID_DATETIME);
            cbw.putShort((short) (super.getYear() + 1900));
            cbw.putByte((byte) (super.getMonth() + 1));
            cbw.putByte((byte) (super.getDate()));
            cbw.putByte((byte) (super.getHours()));
            cbw.putByte((byte) (super.getMinutes()));
            cbw.putByte((byte) (super.getSeconds()));
            // Nanoseconds below a microsecond are dropped: 123456789 ns is sent as 123456 µs.
            cbw.putInt(super.getNanos() / 1000);
            cbw.putShort(mTZ);
        }
    }
}
