/*
 * Sends position fixes as fixed-layout binary UDP datagrams to a tracking server, at most once per
 * configured interval. send hands a location to a background AsyncTask, which calls emitPosition.
 * emitPosition checks the throttle, converts the fix time to milliseconds since midnight UTC and
 * calls sendFix. sendFix builds the packet into a byte buffer through writeFix, writeHeader and
 * writeGeoPoint, patches a CRC into it and sends it over the one socket opened in the constructor.
 * The throttle time, the calendar and the reused datagram are instance state shared by every call.
 */
package com.norretro.ttlivetrack24v2;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SkyLinesTrackingWriter {
    private static final int FLAG_LOCATION = 0x01;
    private static final int FLAG_TRACK = 0x02;
    private static final int FLAG_GROUND_SPEED = 0x04;
    private static final int FLAG_AIRSPEED = 0x08;
    private static final int FLAG_ALTITUDE = 0x10;
    private static final int FLAG_VARIO = 0x20;
    private static final int FLAG_ENL = 0x40;

    private static final short TYPE_FIX = 3;
    private static final int MAGIC = 0x5DF4B67B;

    private DatagramSocket socket;
    private SocketAddress serverAddress;
    private long key;
    private int intervalMS;

    /**
     * Starts at construction time, so the first emitPosition call is never throttled.
     */
    private long nextUpdateTime = SystemClock.elapsedRealtime();

    /**
     * Fixed to GMT so the time of day sent is UTC whatever the device's time zone.
     */
    private Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    public SkyLinesTrackingWriter(long key, int intervalS)
            throws SocketException, UnknownHostException {
        this.key = key;
        // For example, intervalS 5 gives 5000 ms between sent fixes.
        this.intervalMS = intervalS*1000;
        this.socket = new DatagramSocket();

        // Host and port come from the skylines.host and skylines.port system properties, falling
        // back to the built-in defaults; resolving the name can throw UnknownHostException out of
        // the constructor.
        final InetAddress inetAddress = InetAddress.getByName(System.getProperty("skylines.host", "95.128.34.172"));
        serverAddress = new InetSocketAddress(inetAddress, Integer.getInteger("skylines.port", 5597));
    }


    public void emitProlog() {
    }

    public void emitEpilog() {
    }

    private DatagramPacket datagram;

    /**
     * The header is big-endian, as DataOutputStream writes it: magic at bytes 0-3, a zero
     * placeholder for the CRC at bytes 4-5, the packet type at 6-7 and the key at 8-15. The
     * placeholder must be zero because calculateCRC later runs over the whole buffer, including
     * those two bytes.
     */
    private void writeHeader(DataOutputStream dos, short type)
            throws IOException {
        dos.writeInt(MAGIC);
        dos.writeShort(0);
        dos.writeShort(type);
        dos.writeLong(key);
    }

    /**
     * Computes the CRC over the finished packet starting from 0 and stores it big-endian in bytes
     * 4 and 5, overwriting the placeholder; it must run after every field is written.
     */
    private void calculateCRC(byte[] buffer) {
        int crc16 = CRC16CCITT.update(buffer, (short) 0);
        buffer[4] = (byte) (crc16 >> 8);
        buffer[5] = (byte) crc16;
    }

    private void writeAngle(DataOutputStream dos, double angle) throws IOException {
        // Scales degrees to millionths and truncates toward zero, e.g. 59.5 becomes 59500000 and
        // -10.1234567 becomes -10123456.
        dos.writeInt((int) (angle * 1e6));
    }

    private void writeGeoPoint(DataOutputStream dos, double latitude,
                               double longitude) throws IOException {
        writeAngle(dos, latitude);
        writeAngle(dos, longitude);
    }

    private void writeFix(DataOutputStream dos, int timeOfDayMS,
                          double latitude, double longitude, int track,
                          int groundSpeed, int altitude)
            throws IOException {
        writeHeader(dos, TYPE_FIX);

        // Only location, track, ground speed and altitude are flagged; airspeed, vario and ENL are
        // still written as zeros below so the body keeps its fixed layout.
        int flags = FLAG_LOCATION | FLAG_TRACK | FLAG_GROUND_SPEED
                | FLAG_ALTITUDE;
        dos.writeInt(flags);

        dos.writeInt(timeOfDayMS);
        writeGeoPoint(dos, latitude, longitude);

        dos.writeInt(0); // no Qualifier

        // writeShort keeps only the low 16 bits of each int value.
        dos.writeShort(track); // track in degrees
        dos.writeShort(groundSpeed); // ground speed
        dos.writeShort(0); // airspeed

        dos.writeShort(altitude); // altitude (m)
        dos.writeShort(0); // vario (cm/s)
        dos.writeShort(0); // enl (%)
    }

    private void sendFix(int timeOfDayMS,
                         double latitude, double longitude, int track,
                         int groundSpeed, int altitude)
            throws IOException {
        // The packet is 16 header bytes plus 32 body bytes (five ints, then six shorts), so 48
        // bytes fit exactly without the stream growing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(48);
        DataOutputStream dos = new DataOutputStream(baos);
        writeFix(dos, timeOfDayMS, latitude, longitude, track, groundSpeed, altitude);

        byte[] buffer = baos.toByteArray();
        calculateCRC(buffer);

        // The packet object is built once and then reused with each new buffer; setData also
        // resets its length to that buffer's length.
        if (datagram == null)
            datagram = new DatagramPacket(buffer, buffer.length, serverAddress);
        else
            datagram.setData(buffer);

        socket.send(datagram);
    }

    public void emitPosition(long loct,
                             double latitude, double longitude, float altitude,
                             int track, float tas) {
        try {
            final long now = SystemClock.elapsedRealtime();
            // Fixes that arrive before the interval has passed are dropped, not queued.
            if (now < nextUpdateTime)
                return;

            calendar.setTimeInMillis(loct);
            // For example, 13:05:07.250 UTC gives 13*3600+5*60+7 = 47107 seconds, then
            // 47107*1000+250 = 47107250 ms.
            int timeOfDayMS = calendar.get(Calendar.HOUR_OF_DAY) * 3600
                    + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);
            timeOfDayMS = timeOfDayMS * 1000 + calendar.get(Calendar.MILLISECOND);

            // Speed is divided by 3.6 and truncated, so 36 becomes 10; altitude is truncated to a
            // whole number.
            sendFix(timeOfDayMS, latitude, longitude, track, (int)(tas/3.6), (int)altitude);
            // This is only advanced after a successful send, so after an IOException the next call
            // tries again at once.
            nextUpdateTime = now + intervalMS;
        } catch (IOException e) {
            android.util.Log.e("SkyLines", "Error", e);
        }
    }

    public void send(FAILocation mLocation){
        // Each call starts a new task; the throttle in emitPosition then decides whether anything
        // is sent.
        new SendSocketTask().execute(mLocation);
    }

    private class SendSocketTask extends AsyncTask<FAILocation, Void, Void> {

        @Override
        protected Void  doInBackground(FAILocation... params) {
            // Runs on the task's background thread, so the socket send happens off the calling
            // thread; bearing is truncated to whole degrees.
            emitPosition(params[0].getTime(), params[0].getLatitude(), params[0].getLongitude(), (float) params[0].getAltitude(), (int) params[0].getBearing(), params[0].getSpeed());
            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

}
