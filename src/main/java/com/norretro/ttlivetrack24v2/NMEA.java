package com.norretro.ttlivetrack24v2;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fields and framing of the NMEA sentences GpsSender sends. Numbers always use a decimal point.
 */
class NMEA {

    /** "$" + body + "*" + the XOR of the body's characters in two hex digits + CR LF. */
    static String decorate(String body) {
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            // Only the body is summed; "$" and "*" are left out. Masking to 8 bits keeps the
            // checksum at two hex digits.
            checksum ^= body.charAt(i);
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, checksum & 0xFF);
    }

    private static String formatUTC(Location loc, String pattern) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
        // time is always printed in UTC.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(loc.getTime()));
    }

    static String formatTime(Location loc) {
        return formatUTC(loc, "HHmmss");
    }

    static String formatDate(Location loc) {
        return formatUTC(loc, "ddMMyy");
    }

    /** One coordinate as degrees and minutes with four decimals, then its hemisphere letter. */
    private static String formatAngle(double angle, String degrees, char positive, char negative) {
        // Rounding the whole value to ten-thousandths of a minute first lets 59.99996' carry over
        // to the next degree. For example, 46.5 gives 27900000. Dividing by 600000 gives 46, and
        // the remainder 300000 / 10000.0 is 30.0000, so the result is "4630.0000,N".
        long tenThousandthsOfMinute = Math.round(Math.abs(angle) * 60 * 10000);
        return String.format(Locale.US, degrees + "%07.4f,%c", tenThousandthsOfMinute / 600000,
                (tenThousandthsOfMinute % 600000) / 10000.0, angle < 0 ? negative : positive);
    }

    /** ddmm.mmmm,N,dddmm.mmmm,E */
    static String formatPosition(Location loc) {
        return formatAngle(loc.getLatitude(), "%02d", 'N', 'S') + ","
                + formatAngle(loc.getLongitude(), "%03d", 'E', 'W');
    }

    /** Ground speed in knots, from metres per second. */
    static String formatSpeedKt(Location loc) {
        // 1 m/s is 3600/1852 ≈ 1.944 kt, so 10 m/s prints "19.4".
        return String.format(Locale.US, "%.1f", loc.getSpeed() * 3600 / 1852.0);
    }

    static String formatBearing(Location loc) {
        return String.format(Locale.US, "%.1f", loc.getBearing());
    }

    static String formatSatellites(FAILocation loc) {
        return String.format(Locale.US, "%02d", loc.getnSatellites());
    }

    /** The altitude and its unit, two GPGGA fields. */
    static String formatWGS84Altitude(FAILocation loc) {
        return String.format(Locale.US, "%.1f,M", loc.getwgs84_altitude());
    }

    /** PDGFTL1 altitudes are whole metres. */
    static String formatQNEAltitude(FAILocation loc) {
        return Long.toString(Math.round(loc.getqne_altitude()));
    }

    static String formatPressureAltitude(FAILocation loc) {
        return Long.toString(Math.round(loc.getPressureAltitude()));
    }

    /** PDGFTL1 vario is in cm/s. */
    static String formatVario(FAILocation loc) {
        // For example, 1.234 m/s gives "123".
        return Long.toString(Math.round(loc.getvario() * 100));
    }
}
