// Stand-in for the host platform's time service: the local clock and the JVM default time zone.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.TimeZone;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static SysTimeZone getSysTimeZone() {
        return new SysTimeZone(TimeZone.getDefault());
    }

    public static class SysTimeZone {
        private final TimeZone timeZone;

        public SysTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
