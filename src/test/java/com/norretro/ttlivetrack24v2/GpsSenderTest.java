/*
 * Tests the NMEA text that GpsSender builds from one known FAILocation. It covers the UDP
 * datagrams, the TCP stream, getNMEA with and without pressure altitude and FLARM lines, and
 * NMEA's field formatting. fix() supplies the position, receive() reads one datagram, and
 * sentences() splits a reply at CRLF and checks every sentence's checksum. The assertions compare
 * only the text up to '*', so checksums are verified only through sentences().
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsSenderTest {
    /**
     * Expected for fix(): 10:30:05 on 140716; 46.5125 N is 46 degrees 30.75 minutes, giving
     * "4630.7500,N"; 7.25 W gives "00715.0000,W"; 10 m/s becomes 19.4 knots (10 × 1.9438).
     */
    static final String RMC = "$GPRMC,103005,A,4630.7500,N,00715.0000,W,19.4,123.4,140716,,*";
    /**
     * The 1300.5 and 7 passed to FAILocation in fix() are expected here as "1300.5,M" and "07".
     */
    static final String GGA = "$GPGGA,103005,4630.7500,N,00715.0000,W,1,07,5.0,1300.5,M,,,,*";

    /** 14 July 2016 10:30:05 UTC, 46.5125 N 7.25 W, 10 m/s on 123.4 degrees. */
    static FAILocation fix(double pressureAltitude) {
        Location l = new Location("gps");
        l.setTime(1468492205000L);
        l.setLatitude(46.5125);
        l.setLongitude(-7.25);
        l.setSpeed(10);
        l.setBearing(123.4f);
        l.setAccuracy(5);
        return new FAILocation(l, pressureAltitude, 1300.5, 1250, 1250.6, 1.25, 7);
    }

    /** Splits the text into sentences and checks each one's checksum. */
    static String[] sentences(String text) {
        // split drops trailing empty strings, so the CRLF after the last sentence adds no empty
        // entry.
        String[] lines = text.split("\r\n");
        for (String line : lines) {
            int sum = 0;
            // The checksum is the XOR of every character between the leading '$' and '*'. It is
            // compared as two uppercase hex digits with the text after '*'. A line without '*'
            // makes substring throw, so every line must be a complete sentence.
            for (char c : line.substring(1, line.indexOf('*')).toCharArray())
                sum ^= c;
            assertEquals(line, String.format("%02X", sum), line.substring(line.indexOf('*') + 1));
        }
        return lines;
    }

    static String receive(DatagramSocket socket) throws Exception {
        // A datagram longer than 2048 bytes would be cut to that length.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void sendsPressureAltitudePositionAndFixOverUdp() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket sender = new DatagramSocket()) {
            // A missing datagram fails the test with SocketTimeoutException after 5 s instead of
            // hanging.
            receiver.setSoTimeout(5000);
            GpsSender.sendLocationUDP(fix(1234.4), InetAddress.getLoopbackAddress(), sender, receiver.getLocalPort());
            String[] s = sentences(receive(receiver));

            assertEquals(3, s.length);
            // The pressure altitude 1234.4 is expected as 1234, and PDGFTL1 comes before RMC and
            // GGA.
            assertTrue(s[0], s[0].startsWith("$PDGFTL1,1251,1234,125,,,,,,,*"));
            assertTrue(s[1], s[1].startsWith(RMC));
            assertTrue(s[2], s[2].startsWith(GGA));

            ConcurrentLinkedDeque<String> flarm = new ConcurrentLinkedDeque<String>();
            flarm.add("PFLAU,3,1,2,1,0,,0,,");
            flarm.add("PFLAA,0,-1234,1234,220,2,DD8F12,180,,30,-1.4,1");
            // sendFLARMUDP empties the deque and sends each line as its own datagram, hence two
            // receives. Their order is not assumed, so the checks search the joined text.
            GpsSender.sendFLARMUDP(flarm, InetAddress.getLoopbackAddress(), sender, receiver.getLocalPort());
            String first = receive(receiver);
            String second = receive(receiver);
            assertTrue(flarm.isEmpty());
            assertTrue((first + second).contains("$PFLAU,3,1,2,1,0,,0,,*"));
            assertTrue((first + second).contains("$PFLAA,0,-1234,1234,220,2,DD8F12,180,,30,-1.4,1*"));
            sentences(first);
            sentences(second);
        }
    }

    @Test
    public void getNMEALeavesOutPDGFTL1WithoutPressureAltitudeAndAppendsFlarmLines() {
        ConcurrentLinkedDeque<String> flarm = new ConcurrentLinkedDeque<String>();
        flarm.add("PFLAU,3,1,2,1,0,,0,,");
        // A pressure altitude of 0 leaves PDGFTL1 out, so RMC comes first. The FLARM line follows
        // GGA with '$' and a checksum added.
        String[] s = sentences(GpsSender.getNMEA(fix(0), flarm, null, null, 0));
        assertEquals(3, s.length);
        assertTrue(s[0].startsWith(RMC));
        assertTrue(s[1].startsWith(GGA));
        assertTrue(s[2].startsWith("$PFLAU,3,1,2,1,0,,0,,*"));

        // With no location, getNMEA still yields a GGA with empty position fields, quality 0, 00
        // satellites and 99.99.
        assertEquals("$GPGGA,,,,,,0,00,99.99,,,,,,*48", sentences(GpsSender.getNMEA(null, null, null, null, 0))[0]);
    }

    @Test
    public void sendsTheSentencesOverTcp() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            // Pressure altitude 0 here, so only RMC and GGA are expected on the stream.
            assertTrue(GpsSender.sendLocation(fix(0), client));
            // Shutting down the client's output lets readAllBytes on the peer reach end of stream
            // and return.
            client.shutdownOutput();
            InputStream in = peer.getInputStream();
            String[] s = sentences(new String(in.readAllBytes()));
            assertEquals(2, s.length);
            assertTrue(s[0].startsWith(RMC));
        }
    }

    @Test
    public void nmeaFieldsFollowTheStandard() {
        // decorate adds the leading '$', then '*', the checksum and CRLF to the bare sentence
        // body.
        assertEquals("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n",
                NMEA.decorate("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
        Location l = new Location("gps");
        l.setLatitude(-33.99999999);
        l.setLongitude(151.2093);
        // -33.99999999 is 33 degrees 59.9999994 minutes; rounding to four decimals gives 60
        // minutes, which must carry into 34 degrees. 151.2093 gives 0.2093 × 60 = 12.558 minutes
        // with three-digit degrees.
        assertEquals("3400.0000,S,15112.5580,E", NMEA.formatPosition(l));
    }
}
