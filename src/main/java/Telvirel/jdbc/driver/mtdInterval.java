/*
 * Holds an interval as whole seconds plus a microsecond part and moves it over the channel. read
 * takes each part as a long from its own chn.remain() buffer, and write puts a type tag and both
 * longs into chn.next(). Both fields set to Long.MIN_VALUE mean SQL NULL. setSeconds and
 * setMicroseconds zero the other field when leaving that state, and getDays, getMilliseconds,
 * toString and hashCode give 0 or null for NULL.
 */
package Telvirel.jdbc.driver;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Interval value held as seconds plus microseconds; built from a
 * millisecond count like java.util.Date.getTime().
 */

public class mtdInterval implements ABSerialize, Serializable {
    static final long serialVersionUID = 111111112L;
    static final double SECOND_OF_DAY = 24 * 60 * 60;

    long mSeconds;
    long mMicroSeconds;

    mtdInterval() {
        setNull();
    }

    /**
     * Java division truncates toward zero, so both parts share the sign: 1500 ms gives 1 s and
     * 500000 µs, and -1500 ms gives -1 s and -500000 µs.
     */
    public mtdInterval(long aInterval) {
        mSeconds = aInterval / 1000;
        mMicroSeconds = (aInterval % 1000) * 1000;
    }

    public long addTimestamp(long aMilliSeconds) {
        return getMilliseconds() + aMilliSeconds;
    }

    /**
     * For example, 1 s and 500000 µs give (1 + 0.5) / 86400, about 0.0000174 days.
     */
    public double getDays() {
        double val = 0;

        if (!isNull()) {
            val = (double) mSeconds / SECOND_OF_DAY;
            val += (mMicroSeconds * 1e-6) / SECOND_OF_DAY;
        }
        return val;
    }

    public long getMicroseconds() {
        return mMicroSeconds;
    }

    public long getMilliseconds() {
        long val = 0;

        if (!isNull()) {
            // Reverses the constructor: 1 s and 500000 µs give 1000 + 500 = 1500 ms; microseconds
            // below a millisecond are dropped.
            val = (mSeconds * 1000) + (mMicroSeconds / 1000);
        }
        return val;
    }

    public long getSeconds() {
        return mSeconds;
    }

    final boolean isNull() {
        // Both fields must hold the marker, and after setSeconds or setMicroseconds on a NULL
        // value neither does.
        return (mSeconds == Long.MIN_VALUE && mMicroSeconds == Long.MIN_VALUE);
    }

    public void read(cmp chn) throws SQLException {
        cmb cbr = chn.remain();
        mSeconds = cbr.longValue();
        cbr = chn.remain();
        mMicroSeconds = cbr.longValue();
    }

    public void setMicroseconds(long aMicroSeconds) {
        if (isNull()) {
            mSeconds = 0;
        }
        mMicroSeconds = aMicroSeconds;
    }

    final void setNull() {
        mSeconds = Long.MIN_VALUE;
        mMicroSeconds = Long.MIN_VALUE;
    }

    public void setSeconds(long sec) {
        if (isNull()) {
            mMicroSeconds = 0;
        }
        mSeconds = sec;
    }


    public void write(cmp chn) throws SQLException {
        cmb cbw = chn.next();
        if (isNull()) {
            cbw.putByte(cm.CMT_ID_NULL);
        } else {
            cbw.putByte(cm.CMT_ID_DATETIME);
            cbw.putLong(mSeconds);
            cbw.putLong(mMicroSeconds);
        }
    }

    public String toString() {
        String val = null;
        if (!isNull()) {
            val = new StringBuffer().append(mSeconds).append(":").append(mMicroSeconds).toString();
        }
        return val;
    }

    /**
     * Compares the raw fields, so two NULL intervals are equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof mtdInterval &&
               ((mtdInterval) obj).getSeconds() == getSeconds() &&
               ((mtdInterval) obj).getMicroseconds() == getMicroseconds();
    }

    public int hashCode() {
        long ht = getMilliseconds();

        // Folds the 64-bit millisecond count into an int; NULL hashes to 0 and 1500 ms hashes to
        // 1500.
        return (int)ht ^ (int)(ht >> 32);
    }
}
