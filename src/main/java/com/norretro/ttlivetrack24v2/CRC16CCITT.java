/*
 * Computes a CRC-16-CCITT bit by bit, most significant bit first, continuing from the caller's
 * register value.
 */
package com.norretro.ttlivetrack24v2;

/**
 * CRC-16-CCITT: polynomial 0x1021, no reflection, no final XOR.
 */
class CRC16CCITT {

    static int update(byte[] data, short initial) {
        int crc = initial & 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Drops the bits shifted above bit 15.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
