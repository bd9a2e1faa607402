/*
 * Turns FAILocation fixes and queued FLARM sentences into NMEA text and sends it over a TCP Socket
 * or a UDP DatagramSocket. getCreateNMEAString builds the location block, and every sentence body
 * goes through NMEA.decorate before it is sent. TCP sends write synchronously after a 200 ms
 * reachability check and report success. UDP sends each run on a newly started thread, so the UDP
 * methods return true before the datagram goes out, and send errors are only printed. getNMEA and
 * sendUDP pack the location and all pending FLARM lines into one datagram, while sendLocationUDP
 * and sendFLARMUDP send them separately.
 */
package com.norretro.ttlivetrack24v2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedDeque;

class GpsSender {

    // sends a ping to selected socket (TCP socket)
    public static boolean sendPing(Socket soc) {
        if (soc == null) {
            return false;
        }

        // The PING body is decorated like any other sentence, so the receiver gets it framed the
        // same way.
        String line = NMEA.decorate("PING,1");
        if (broadcastLine(line, soc)) {
            return true;
        }
        return false;
    }

    // sends a ping to selected socket (UDP socket)
    public static boolean sendPingUDP(InetAddress udpServerAddr, DatagramSocket udpsocket, int udpport) {
        // Returns true without regard to socket state or send outcome, since the actual send
        // happens later on another thread.
        String line = NMEA.decorate("PING,1");
        broadcastLineUDP(line, udpServerAddr, udpsocket, udpport);
        return true;
    }


    public static boolean sendLocation(FAILocation loc, Socket soc) {
        if (soc == null) {
            return false;
        }

        if (broadcastLine(getCreateNMEAString(loc), soc)) {
            return true;
        }
        return false;
    }

    /**
     * Joins two or three decorated sentences into one string: PDGFTL1 only when a pressure
     * altitude is present, then GPRMC and GPGGA. Both of the last two share the same time and
     * position text.
     */
    private static String getCreateNMEAString(FAILocation loc) {
        //Format NMEA location Line
        String date = NMEA.formatDate(loc);

        String time = NMEA.formatTime(loc);
        String llstring = NMEA.formatPosition(loc);

        String line = "";

        // A pressure altitude of exactly 0 is treated as absent, so no PDGFTL1 sentence is emitted
        // for it.
        if (loc.getPressureAltitude() != 0) {

            line += NMEA.decorate("PDGFTL1," +
                    NMEA.formatQNEAltitude(loc) + ","
                    + NMEA.formatPressureAltitude(loc) + ","
                    + NMEA.formatVario(loc) + ","
                    + "" + ","
                    + "" + ","
                    + "" + ","
                    + "" + ","
                    + "" + ","
                    + "" + ","
                    + "");
        }


        line += NMEA.decorate("GPRMC," +
                time + "," +
                "A" + "," + // A = valid data
                llstring + "," +
                NMEA.formatSpeedKt(loc) + "," +
                NMEA.formatBearing(loc) + "," +
                date + "," +
                "" + "," +
                "");
        // Field after the position is fix quality 1 (GPS fix). The raw getAccuracy value fills the
        // HDOP field.
        line += NMEA.decorate("GPGGA," +
                time + "," +
                llstring + "," +
                "1" + "," +
                NMEA.formatSatellites(loc) + "," + // satellite count?
                loc.getAccuracy() + "," +
                NMEA.formatWGS84Altitude(loc) + "," +
                "" + "," + // geoid altitude
                "" + "," +
                "" + "," +
                "");
        return line;
    }

    /**
     * Returns false on any exception or when the peer is not reachable within 200 ms. The line is
     * written as the platform-default bytes with no added terminator.
     */
    public static boolean broadcastLine(String line, Socket soc) {
        DataOutputStream dos;
        try {
            if (!soc.getInetAddress().isReachable(200)) {
                return false;
            }

            OutputStream outToServer = soc.getOutputStream();
            dos = new DataOutputStream(outToServer);
            dos.write(line.getBytes());

            Log.d("CLIENT", "SENDED '" + line + "'");
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("CLIENT", "ERROR SENDING  ");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized on the class together with sendLocationUDP, so the two never build and dispatch
     * at the same time. A null or empty queue returns true without sending.
     */
    public static synchronized boolean sendFLARMUDP(ConcurrentLinkedDeque<String> flarmPackets, InetAddress udpServerAddr, DatagramSocket udpsocket, int udpport) {

        if (flarmPackets == null) {
            return true;
        }

        if (flarmPackets.isEmpty()) {
            return true;
        }

        // Drains the queue until empty and sends each FLARM line as its own datagram; lines added
        // by other threads during the loop are sent too.
        while (!flarmPackets.isEmpty()) {
            String nmeaLine = flarmPackets.pop();
            String line = NMEA.decorate(nmeaLine);
            Log.d("NMEA", line);
            broadcastLineUDP(line, udpServerAddr, udpsocket, udpport);
        }

        return true;
    }

    public static synchronized boolean sendLocationUDP(FAILocation loc, InetAddress udpServerAddr, DatagramSocket udpsocket, int udpport) {

        if (loc != null) {

            String line = getCreateNMEAString(loc);
            broadcastLineUDP(line, udpServerAddr, udpsocket, udpport);

            Log.d("NMEA", line);

        } else {
            // With no location, a GGA is sent with empty time and position, fix quality 0, 00
            // satellites and HDOP 99.99, so the receiver sees "no fix".
            String line = NMEA.decorate("GPGGA,,,,,,0,00,99.99,,,,,,");
            Log.d("NMEA", line);
            broadcastLineUDP(line, udpServerAddr, udpsocket, udpport);
        }
        return true;
    }

    private static boolean broadcastLineUDP(final String line, final InetAddress udpServerAddr, final DatagramSocket udpsocket, final int udpport) {

        Thread sendThread = new Thread() {
            public void run() {
                try {
                    // Checked inside the thread, so a null socket silently drops the line while
                    // the caller still gets true.
                    if (udpsocket==null) return;

                    byte[] buf = line.getBytes();
                    DatagramPacket datagram = new DatagramPacket(buf, buf.length, udpServerAddr, udpport);
                    udpsocket.send(datagram);
                    Log.d("CLIENT", "SENDED UDP '" + line + "'");
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();

        return true;
    }

    /**
     * Sends location plus all queued FLARM lines as one concatenated datagram, emptying the queue.
     */
    public static void sendUDP(FAILocation lastLocation, ConcurrentLinkedDeque<String> flarmPackets, InetAddress udpServerAddr, DatagramSocket udpsocket, int udpport) {
        broadcastLineUDP(getNMEA(lastLocation, flarmPackets, udpServerAddr, udpsocket, udpport), udpServerAddr, udpsocket, udpport);
    }

    /**
     * Builds the text only; the address, socket and port arguments do not affect the result. The
     * location block (or no-fix GGA) always comes first, followed by each queued FLARM line
     * decorated in pop order.
     */
    public static String getNMEA(FAILocation loc, ConcurrentLinkedDeque<String> flarmPackets, InetAddress udpServerAddr, DatagramSocket udpsocket, int udpport) {
        String line = "";

        if (loc != null) {
            String locLine = getCreateNMEAString(loc);
            line += locLine;
            Log.d("NMEA", locLine);
        } else {
            String locLine = NMEA.decorate("GPGGA,,,,,,0,00,99.99,,,,,,");
            Log.d("NMEA", locLine);
            line += locLine;
        }

        if (flarmPackets == null) {
            return line;
        }

        if (flarmPackets.isEmpty()) {
            return line;
        }

        while (!flarmPackets.isEmpty()) {
            String flarmLine = flarmPackets.pop();
            flarmLine = NMEA.decorate(flarmLine);
            line += flarmLine;
            Log.d("NMEA", flarmLine);
        }

        return line;
    }
}
