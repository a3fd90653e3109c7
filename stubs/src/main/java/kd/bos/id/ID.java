// Stand-in for the platform's id generator: ids are (millis - EPOCH) << 22 | sequence, so they give back their time.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

public class ID {
    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
    private static final int SEQ_BITS = 22;
    private static long lastMillis;
    private static long seq;

    public static synchronized long genLongId() {
        long now = System.currentTimeMillis();
        if (now <= lastMillis) {
            now = lastMillis;
            if (++seq >> SEQ_BITS != 0) { // sequence used up: borrow the next millisecond
                now++;
                seq = 0;
            }
        } else {
            seq = 0;
        }
        lastMillis = now;
        return (now - EPOCH) << SEQ_BITS | seq;
    }

    public static Date getCreateTime(long id) {
        return new Date((id >> SEQ_BITS) + EPOCH);
    }

    /** The ids of the local calendar day of the given date. */
    public static IDRange getIDRangeOfDay(Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new IDRange((c.getTimeInMillis() - EPOCH) << SEQ_BITS);
    }
}
