/*
 * Stand-in CM server for tests and local use: value conversion between the CM protocol's tagged
 * values and HSQLDB's JDBC values (not the product's server).
 */
package cmstub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.Arrays;

/**
 * Converts values between the CM wire format of tagged values and the JDBC values of an
 * HSQLDB-backed stub server. `code` and `precision` map a JDBC column or parameter type to the CM
 * type code and the precision it announces. `read` decodes one tagged parameter from a `Wire`, and
 * `bind` then sets it on a `PreparedStatement`, reshaping date-times and byte arrays for the
 * target type and falling back to `setString` when `setObject` fails. `get` reads a column or OUT
 * value, turning `Blob` and `Clob` into their content. `encode` writes a result value as a tag
 * with its fixed payload plus optional data, registering LOB content through the `LobMaker` unless
 * the value is already a `Locator`.
 */
final class Values {
    private Values() {
    }

    /** A value that names a LOB in the session's locator table. */
    record Locator(long id) {
    }

    /** An encoded value: the tag and its fixed payload, then chunked data or null. */
    record Enc(byte[] fixed, byte[] data) {
        int tag() {
            return fixed[0];
        }
    }

    interface LobMaker {
        long newLob(byte[] content, boolean clob);
    }

    /** The CM type code (BindMeta.mDataType) for an HSQLDB column or parameter type. */
    static int code(int jdbc, String name) {
        return switch (jdbc) {
            case Types.CHAR, Types.NCHAR -> 1;
            case Types.CLOB, Types.NCLOB -> 41;
            case Types.NUMERIC, Types.DECIMAL -> 2;
            case Types.FLOAT -> 6;
            case Types.REAL -> 7;
            case Types.DOUBLE -> 8;
            case Types.INTEGER -> 4;
            case Types.SMALLINT, Types.TINYINT -> 5;
            case Types.BIGINT -> -5;
            case Types.BOOLEAN -> 16;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> 9;
            case Types.BINARY -> -2;
            case Types.VARBINARY, Types.LONGVARBINARY -> 30;
            case Types.BLOB -> 31;
            case Types.BIT -> name != null && name.toUpperCase().contains("VARYING") ? -8 : -7;
            default -> 12;          // character types, and anything else as its text
        };
    }

    /**
     * The precision to announce for a type code: the declared size for binary and bit types (the
     * driver sizes its buffers by it), at most 65536 for character types (it preallocates that).
     */
    static int precision(int code, long declared) {
        return switch (code) {
            case 4 -> 10;
            case 5 -> 5;
            case -5 -> 19;
            case 7 -> 7;
            case 8 -> 15;
            case 16 -> 1;
            case 9 -> 30;
            case 31, 41 -> 19;
            case 2, 6 -> declared > 0 && declared <= 38 ? (int) declared : 38;
            case 1, 12 -> (int) Math.max(1, Math.min(declared, 65536));
            default -> (int) Math.max(1, Math.min(declared, Integer.MAX_VALUE));
        };
    }

    static boolean isChar(int jdbc) {
        return switch (jdbc) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCHAR, Types.NVARCHAR,
                 Types.LONGNVARCHAR, Types.NCLOB -> true;
            default -> false;
        };
    }

    /** Reads a tagged parameter value; the null markers of the fixed-size tags read as null. */
    static Object read(Wire w) throws IOException {
        int tag = w.u8();
        return switch (tag) {
            case 0, 1 -> null;
            case 2, 3 -> orNull(w.u8(), Byte.MIN_VALUE);
            case 4, 5 -> orNull(w.s16(), Short.MIN_VALUE);
            case 6, 7 -> orNull(w.i32(), Integer.MIN_VALUE);
            case 8, 9 -> orNull(w.i64(), Long.MIN_VALUE);
            case 10 -> orNull(w.f32(), Float.NaN);
            case 11 -> orNull(w.f64(), Double.NaN);
            case 12 -> {
                int y = w.s16(), mo = w.u8(), d = w.u8(), h = w.u8(), mi = w.u8(), s = w.u8(), micros = w.i32();
                w.s16();
                yield LocalDateTime.of(y, mo, d, h, mi, s, micros * 1000);
            }
            case 13 -> java.time.Duration.ofSeconds(w.i64(), w.i64() * 1000);
            case 14 -> {
                int size = w.u8(), precision = w.u8(), scale = w.s16(), sign = w.u8();
                yield new BigDecimal(new BigInteger(sign == 1 ? 1 : -1, w.bytes(size)), scale);
            }
            case 15, 17, 21 -> {        // the driver writes these with setAny(tag)
                w.any = tag;
                if (tag == 21) w.i32();
                byte[] b = w.chunks();
                yield tag == 15 ? new String(b, StandardCharsets.UTF_8) : b;
            }
            case 16, 18 -> {
                byte[] b = w.bytes(w.i32());
                w.u8();
                yield tag == 16 ? new String(b, StandardCharsets.UTF_8) : b;
            }
            case 19 -> {                // bit count, then the bits packed from 0x80 down
                int bits = w.i32();
                byte[] packed = w.chunks();
                StringBuilder sb = new StringBuilder(bits);
                for (int i = 0; i < bits && i / 8 < packed.length; i++) {
                    sb.append((packed[i / 8] & (0x80 >>> (i % 8))) != 0 ? '1' : '0');
                }
                yield sb.toString();
            }
            case 23 -> {
                Locator l = new Locator(w.i64());
                w.i32();
                yield l;
            }
            default -> throw new IOException("Unknown value tag " + tag);
        };
    }

    private static Object orNull(Object v, Object nullMarker) {
        return v.equals(nullMarker) ? null : v;
    }

    /** Binds a parameter value, converted to what the HSQLDB parameter type takes. */
    static void bind(PreparedStatement ps, int i, Object v, int code, int jdbc) throws SQLException {
        if (v == null) {
            ps.setNull(i, jdbc);
        } else if (v instanceof LocalDateTime t) {
            OffsetDateTime o = t.atZone(ZoneId.systemDefault()).toOffsetDateTime();
            switch (jdbc) {
                case Types.DATE -> ps.setObject(i, t.toLocalDate());
                case Types.TIME -> ps.setObject(i, t.toLocalTime());
                case Types.TIME_WITH_TIMEZONE -> ps.setObject(i, o.toOffsetTime());
                case Types.TIMESTAMP_WITH_TIMEZONE -> ps.setObject(i, o);
                default -> {
                    if (isChar(jdbc)) ps.setString(i, Timestamp.valueOf(t).toString());
                    else ps.setTimestamp(i, Timestamp.valueOf(t));
                }
            }
        } else if (v instanceof byte[] b && isChar(jdbc)) {
            ps.setString(i, new String(b, StandardCharsets.UTF_8));
        } else {
            if (code == 16 && v instanceof Number n) v = n.intValue() != 0;
            try {
                ps.setObject(i, v);
            } catch (SQLException e) {
                ps.setString(i, v.toString());
            }
        }
    }

    /** Reads a column or OUT value; BIT as its bit string, LOBs as their content. */
    static Object get(ResultSet rs, CallableStatement cs, int i, int jdbc) throws SQLException {
        Object v = jdbc == Types.BIT ? (rs != null ? rs.getString(i) : cs.getString(i))
                                     : (rs != null ? rs.getObject(i) : cs.getObject(i));
        if (v instanceof Blob b) return b.getBytes(1, (int) b.length());
        if (v instanceof Clob c) return c.getSubString(1, (int) c.length());
        return v;
    }

    /** Encodes v with the tag that the driver's BindMeta reads for type code t. */
    static Enc encode(int t, Object v, LobMaker lobs) {
        ByteBuffer f = ByteBuffer.allocate(64);
        byte[] data = null;
        if (v == null || v instanceof Double d && (d.isNaN() || d.isInfinite()) && (t == 2 || t == 6)) {
            f.put((byte) 1);
        } else {
            switch (t) {
                case 4 -> f.put((byte) 6).putInt(num(v).intValue());
                case 5 -> f.put((byte) 4).putShort(num(v).shortValue());
                case -5 -> f.put((byte) 8).putLong(num(v).longValue());
                case 7 -> f.put((byte) 10).putFloat(num(v).floatValue());
                case 8 -> f.put((byte) 11).putDouble(num(v).doubleValue());
                case 2, 6 -> {
                    BigDecimal n = num(v);
                    if (n.precision() > 38) n = n.round(new MathContext(38));
                    byte[] mag = n.unscaledValue().abs().toByteArray();
                    f.put((byte) 14).put((byte) mag.length).put((byte) Math.min(n.precision(), 38))
                     .putShort((short) n.scale()).put((byte) (n.signum() > 0 ? 1 : 0)).put(mag);
                }
                case 16 -> f.put((byte) 2).put((byte) (bool(v) ? 1 : 0));
                case 9 -> {
                    LocalDateTime d = datetime(v);
                    f.put((byte) 12).putShort((short) d.getYear()).put((byte) d.getMonthValue())
                     .put((byte) d.getDayOfMonth()).put((byte) d.getHour()).put((byte) d.getMinute())
                     .put((byte) d.getSecond()).putInt(d.getNano() / 1000).putShort(Short.MIN_VALUE);
                }
                case -2, 30, 20001 -> {
                    f.put((byte) 17);
                    data = bytes(v);
                }
                case 20002 -> {
                    data = bytes(v);
                    f.put((byte) 21).putInt(data.length * 2);
                }
                case -7, -8 -> {
                    String s = v instanceof Boolean b ? (b ? "1" : "0") : v.toString();
                    data = new byte[(s.length() + 7) / 8];
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '1') data[i / 8] |= (byte) (0x80 >>> (i % 8));
                    }
                    f.put((byte) 19).putInt(s.length());
                }
                case 31, 41 -> {
                    long id = v instanceof Locator l ? l.id() : lobs.newLob(bytes(v), t == 41);
                    f.put((byte) 23).putLong(id).putInt(0);
                }
                default -> {
                    f.put((byte) 15);
                    data = text(v).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return new Enc(Arrays.copyOf(f.array(), f.position()), data);
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal b) return b;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number n) return BigDecimal.valueOf(n.longValue());
        if (v instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        return new BigDecimal(v.toString().trim());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        return v.toString().trim().equalsIgnoreCase("true") || v.toString().trim().equals("1");
    }

    /** Local wall-clock fields; DATE at 00:00:00, TIME on 1970-01-01. */
    private static LocalDateTime datetime(Object v) {
        LocalDate epoch = LocalDate.of(1970, 1, 1);
        if (v instanceof Timestamp ts) return ts.toLocalDateTime();
        if (v instanceof java.sql.Date d) return d.toLocalDate().atStartOfDay();
        if (v instanceof java.sql.Time tm) {
            return epoch.atTime(tm.toLocalTime().withNano((int) Math.floorMod(tm.getTime(), 1000L) * 1000000));
        }
        if (v instanceof LocalDateTime l) return l;
        if (v instanceof LocalDate l) return l.atStartOfDay();
        if (v instanceof LocalTime l) return epoch.atTime(l);
        if (v instanceof OffsetDateTime o) return o.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        if (v instanceof OffsetTime o) return epoch.atTime(o.toLocalTime());
        return Timestamp.valueOf(v.toString().trim()).toLocalDateTime();
    }

    private static byte[] bytes(Object v) {
        return v instanceof byte[] b ? b : text(v).getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal b) return b.toPlainString();
        if (v instanceof byte[] b) {
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02X", x));
            return sb.toString();
        }
        return v.toString();
    }
}
