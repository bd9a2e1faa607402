/*
 * Tests SkyLinesTrackingWriter and its CRC. CRC16CCITT is checked against standard check values.
 * One fix sent over UDP to the host and port in the skylines.* system properties is decoded field
 * by field. A second fix within the interval must be dropped, and one after it sent.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyLinesTrackingWriterTest {

    @Test
    public void crcIsCcittWithoutReflection() {
        // "123456789" with start 0 gives 0x31C3 and with 0xFFFF gives 0x29B1, the check values of
        // the non-reflected CRC-16 CCITT variants.
        assertEquals(0x31C3, CRC16CCITT.update("123456789".getBytes(), (short) 0));
        assertEquals(0x29B1, CRC16CCITT.update("123456789".getBytes(), (short) 0xFFFF));
    }

    @Test
    public void sendsOneFixPerInterval() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(3000);
            System.setProperty("skylines.host", "127.0.0.1");
            System.setProperty("skylines.port", Integer.toString(receiver.getLocalPort()));
            // The 5 matches the five seconds the main looper is advanced further down.
            SkyLinesTrackingWriter writer = new SkyLinesTrackingWriter(0x1234567890ABCDEFL, 5);
            // 14 July 2016 12:30:05.250 UTC
            writer.emitPosition(1468499405250L, 46.1234567, -7.5, 1500.7f, 270, 36f);

            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            receiver.receive(packet);
            assertEquals(48, packet.getLength());
            ByteBuffer fix = ByteBuffer.wrap(Arrays.copyOf(packet.getData(), 48));
            assertEquals(0x5DF4B67B, fix.getInt(0));
            assertEquals(3, fix.getShort(6));
            assertEquals(0x1234567890ABCDEFL, fix.getLong(8));
            assertEquals(0x17, fix.getInt(16));
            // Milliseconds of the day: 12 × 3600000 + 30 × 60000 + 5250 = 45005250.
            assertEquals(45005250, fix.getInt(20));
            // Degrees times one million, truncated: 46.1234567 becomes 46123456, not 46123457.
            assertEquals(46123456, fix.getInt(24));
            assertEquals(-7500000, fix.getInt(28));
            assertEquals(270, fix.getShort(36));
            // The 36f argument arrives as 10, that is 36 / 3.6.
            assertEquals(10, fix.getShort(38));
            // The altitude 1500.7 is truncated to 1500.
            assertEquals(1500, fix.getShort(42));
            int crc = fix.getShort(4) & 0xFFFF;
            // The CRC covers all 48 bytes with its own field zeroed, starting from 0.
            fix.putShort(4, (short) 0);
            assertEquals(crc, CRC16CCITT.update(fix.array(), (short) 0) & 0xFFFF);

            receiver.setSoTimeout(300);
            // Only one second later, and the 300 ms timeout shows no datagram was sent.
            writer.emitPosition(1468499406250L, 46.2, -7.5, 1500f, 270, 36f);
            try {
                receiver.receive(packet);
                fail("a second fix inside the interval was sent");
            } catch (SocketTimeoutException expected) {
            }
            // Advances the main looper's clock five seconds before the next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            writer.emitPosition(1468499410250L, 46.2, -7.5, 1500f, 270, 36f);
            receiver.receive(packet);
            assertEquals(46200000, ByteBuffer.wrap(packet.getData()).getInt(24));
        }
    }
}
