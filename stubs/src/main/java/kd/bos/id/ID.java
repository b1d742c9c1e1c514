/*
 * Stand-in for the Kingdee Cosmic platform: new primary keys, large longs beyond int range and unique in this JVM.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
